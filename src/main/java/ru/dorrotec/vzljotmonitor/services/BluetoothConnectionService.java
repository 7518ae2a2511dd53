/*
 * Polls the Bluetooth adapter and link state once a second on a single background thread and
 * broadcasts the result as a status code. Static fields hold the shared state: the
 * BluetoothConnection created on each start, the last computed code, the loop flag, and a
 * disconnect flag that ACL connect and disconnect broadcasts update. onCreate must build the
 * executor before onStartCommand queues the loop. onDestroy interrupts that loop and unregisters
 * both receivers, while setCheck(false) ends the loop without stopping the service.
 */
package ru.dorrotec.vzljotmonitor.services;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import ru.dorrotec.vzljotmonitor.monitor.BluetoothConnection;
import ru.dorrotec.vzljotmonitor.monitor.Constants;

public class BluetoothConnectionService extends Service {

    /**
     * The worker thread reads this loop condition on each pass; volatile makes a change from
     * another thread visible, so the loop ends after at most one more check and sleep.
     */
    private static volatile boolean Check = true;
    public static int iState;
    private Intent intent;
    private final int PERIODIC_EVENT_TIMEOUT = 1000;
    private BluetoothAdapter mBluetoothAdapter;
    private ExecutorService es;
    private static int connection_state;
    private static volatile boolean isDisconnect = false;
    private static boolean isRunning = false;
    private static BluetoothConnection sConnection;

    public static boolean getServiceState()
    {
        return isRunning;
    }

    public static boolean getCheck()
    {
        return Check;
    }

    public static void setCheck(boolean b)
    {
        Check = b;
    }

    public static int getState()
    {
        return iState;
    }

    public static int getConnectionState()
    {
        return connection_state;
    }

    /**
     * Passing true makes later polls report CHANEL_IS_CLOSED until an ACL connect clears the flag.
     */
    public static void setConnectionState(boolean state)
    {
        isDisconnect = state;
    }

    public static BluetoothConnection getConnection()
    {
        return sConnection;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        es = Executors.newFixedThreadPool(1);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Each start replaces the shared connection that getConnection hands to
        // BluetoothTaskService; a second start also queues another loop, which waits on the
        // one-thread executor until the first ends.
        sConnection = new BluetoothConnection();
        IntentFilter filterDisconnected = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        registerReceiver(brDisconnectListener, filterDisconnected);
        IntentFilter filterConnected = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
        registerReceiver(brConnectListener, filterConnected);
        Run mr = new Run();
        es.execute(mr);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // shutdownNow interrupts the sleeping worker, and its InterruptedException handler breaks
        // the loop and clears isRunning.
        es.shutdownNow();
        unregisterReceiver(brDisconnectListener);
        unregisterReceiver(brConnectListener);
        super.onDestroy();
    }

    class Run implements Runnable{

        /**
         * Set when the task is built on the caller's thread, so getServiceState reports true even
         * before the executor starts it.
         */
        public Run(){
            isRunning = true;
        }

        @Override
        public void run() {
            // One intent is reused for every poll, and each broadcast overwrites its
            // connection_status extra.
            intent = new Intent("Dorrotec monitor.BluetoothConnectionService");
            while (Check)
            {
                CheckConnectionState();
                try {
                    TimeUnit.MILLISECONDS.sleep(PERIODIC_EVENT_TIMEOUT);
                } catch (InterruptedException e) {
                    Log.e("bt_Service", "" + e.getMessage());
                    break;
                }
            }
            stop();
        }
        void stop(){isRunning = false;}
    }


    private void CheckConnectionState()
    {
        // Checks run in priority order and only three codes come out: a missing or disabled
        // adapter gives BLUETOOTH_IS_OFF, then the disconnect flag forces CHANEL_IS_CLOSED, then
        // the connection's isConnected picks open or closed. Example: adapter on, flag false and
        // connection connected gives CHANEL_IS_OPEN.
        if(mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()){
            connection_state = Constants.BLUETOOTH_IS_OFF;
        }
        else{
            if(isDisconnect){
                connection_state = Constants.CHANEL_IS_CLOSED;
            }else{
                if(sConnection!=null){
                    if(sConnection.isConnected()){
                        connection_state = Constants.CHANEL_IS_OPEN;
                    }else{
                        connection_state = Constants.CHANEL_IS_CLOSED;
                    }
                }else{
                    connection_state = Constants.CHANEL_IS_CLOSED;
                }
            }
        }
        intent.putExtra("connection_status", connection_state);
        sendBroadcast(intent);
    }

    private final BroadcastReceiver brConnectListener = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Reacts to an ACL link to any remote device, not only the one in use, by clearing the
            // disconnect flag and closing the shared connection object.
            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                isDisconnect = false;
                try {
                    sConnection.close();
                } catch (IOException e) {
                    Log.e("BluetoothConnectionSrvs","Ошибка: "+e.getMessage());
                }
            }
        }
    };

    private final BroadcastReceiver brDisconnectListener = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                // Any ACL disconnect sets the flag before closing, so the next poll reports
                // CHANEL_IS_CLOSED even if the connection object still answers connected.
                isDisconnect = true;
                try {
                    sConnection.close();
                } catch (IOException e) {
                    Log.e("BluetoothConnectionSrvs","Ошибка: "+e.getMessage());
                }
            }
        }
    };
}
