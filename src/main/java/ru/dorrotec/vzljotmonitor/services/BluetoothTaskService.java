/*
 * Executes Bluetooth jobs sent as start intents, one at a time in arrival order on a single-thread
 * executor. Each job reports its progress by broadcasting BROADCAST_ACTION with a status, the task
 * code and usually the component id. Jobs switch the adapter on or off, run device discovery, open
 * or close the connection shared by BluetoothConnectionService, or read a device's version over
 * Modbus and match it to a project. Per-device status lives in HashHelper records keyed by
 * component id; each change is fetched, edited and stored back. Jobs that finish normally end by
 * calling stopSelfResult with their own start id.
 */
package ru.dorrotec.vzljotmonitor.services;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.wimpi.modbus.ModbusException;
import net.wimpi.modbus.ModbusIOException;
import net.wimpi.modbus.ModbusSlaveException;

import ru.dorrotec.vzljotmonitor.R;
import ru.dorrotec.vzljotmonitor.activities.ConnectToDeviceActivity;
import ru.dorrotec.vzljotmonitor.activities.MainViewActivity;
import ru.dorrotec.vzljotmonitor.modbus.ModbusRegisters;
import ru.dorrotec.vzljotmonitor.monitor.BluetoothConnection;
import ru.dorrotec.vzljotmonitor.monitor.LogDorrotec;
import ru.dorrotec.vzljotmonitor.monitor.DorrotecBluetoothDevice;
import ru.dorrotec.vzljotmonitor.utilities.HashHelper;

public class BluetoothTaskService extends Service {

    /**
     * Values sent under PARAM_STATUS to mark a job's start, completion or failure.
     */
    public static final int STATUS_START=100;
    public static final int STATUS_FINISH=200;
    public static final int STATUS_ERROR=300;
    /**
     * Task codes are read from the TASK_CODE extra; a missing extra gives 0, which matches none of
     * them, so that job only stops.
     */
    public static final int SET_BLUETOOTH_ON=24;
    public static final int SET_BLUETOOTH_OFF=25;
    public static final int SEARCH_DEVICE=26;
    public static final int CONNECT=27;
    public static final int DISCONNECT=28;
    public static final int CHECK_DEV_NAME=29;
    public static final int REFRESH_MAIN_ARRAY=30;
    public static final int DISCARD_DEVICE=31;
    public static final int SET_BLUETOOTH_ON_AND_CONNECT=32;
    public static final String BROADCAST_ACTION = "Dorrotec monitor.BluetoothTaskService";
    public static final String PARAM_RESULT = "result";
    public static final String BLUETOOTH_DEVICE = "bluetoothdevice";
    public static final String PARAM_TASK = "task";
    public static final String PARAM_STATUS = "status";
    public static final String TASK_CODE = "taskcode";
    public static final String COMPONENTID = "componentid";
    public static final String BTSTATE = "btstate";

    /**
     * Assigned from BluetoothConnectionService.getConnection at the start of each CONNECT or
     * DISCONNECT job, so both services act on one connection object.
     */
    public static BluetoothConnection connection;
    private Run mr;
    private ExecutorService es;
    /**
     * Static, so other classes see the id from the most recent request.
     */
    public static int componentID;
    /**
     * Set true after a CONNECT job succeeds; nothing in this class sets it back.
     */
    public static boolean wasConnected = false;
    String sDevice;
    /**
     * Holds the version from the last CHECK_DEV_NAME job that got past the Modbus read; both
     * getters return it.
     */
    static String sDeviceVersion = "";
    public BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    boolean bluetooth_state = false;

    public static String getVersion(){
        return sDeviceVersion;
    }
    public static String getDeviceVersion(){
        return sDeviceVersion;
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
        if (intent == null)
        {
            // Android passes a null intent when it restarts a sticky service, and no job is queued
            // in that case.
            return START_STICKY;
        }
        int task = intent.getIntExtra(TASK_CODE, 0);
        // Each Run takes its own copy of these fields when it is queued.
        sDevice = intent.getStringExtra(BLUETOOTH_DEVICE);
        componentID = intent.getIntExtra(COMPONENTID, 0);
        bluetooth_state = intent.getBooleanExtra(BTSTATE, false);
        // Jobs queue behind each other because the pool has one thread; for example, a CONNECT
        // sent during a SEARCH_DEVICE waits until discovery has ended.
        mr = new Run(startId, task);
        es.execute(mr);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // shutdown lets already queued jobs run to the end instead of interrupting them.
        es.shutdown();
        super.onDestroy();
    }

    class Run implements Runnable{
        int startId;
        public int TaskCode;
        String sDevice = BluetoothTaskService.this.sDevice;
        int componentID = BluetoothTaskService.componentID;

        public Run(int startId, int TaskCode){
            this.startId = startId;
            this.TaskCode = TaskCode;
        }

        public void run() {
            // One intent serves every broadcast of a job. Each putExtra overwrites only its own
            // key, so later broadcasts also carry any extras set earlier.
            Intent intent = new Intent(BROADCAST_ACTION);
            switch (TaskCode)
            {
                case SET_BLUETOOTH_ON:
                    SendStartStatus(intent);
                    // When enable returns false the wait is skipped and FINISH with "IS ENABLE" is
                    // sent immediately, the same result as when the adapter did come on.
                    if(mBluetoothAdapter != null && mBluetoothAdapter.enable()){
                        // Busy-waits on the worker thread until the adapter reports enabled; no
                        // other job of this service runs meanwhile.
                        do {

                        }while (!mBluetoothAdapter.isEnabled());
                    }
                    SendFinishStatus(intent, "IS ENABLE");
                    break;
                case SET_BLUETOOTH_OFF:
                    SendStartStatus(intent);
                    if(mBluetoothAdapter != null){
                        // The return value of disable is not checked; the loop spins until
                        // isEnabled turns false.
                        mBluetoothAdapter.disable();
                        do {

                        }while (mBluetoothAdapter.isEnabled());
                    }
                    SendFinishStatus(intent, "IS DISABLE");
                    break;
                case SEARCH_DEVICE:
                    // If the activity reports a search already running, this job ends at once,
                    // with no START or FINISH broadcast.
                    if(ConnectToDeviceActivity.isSearching()){
                        break;
                    }
                    intent.putExtra(PARAM_STATUS, STATUS_START)
                            .putExtra(PARAM_TASK, TaskCode);
                    sendBroadcast(intent);
                    if(mBluetoothAdapter != null){
                        if(!mBluetoothAdapter.isDiscovering()){
                            mBluetoothAdapter.startDiscovery();
                            try{
                                try {
                                    // startDiscovery only begins the scan, and the loop below
                                    // waits only while isDiscovering is true, so this one-second
                                    // pause keeps the loop from ending before discovery has
                                    // started.
                                    TimeUnit.SECONDS.sleep(1);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }catch (Exception ex){
                                ex.printStackTrace();
                            }
                        }
                        // Also waits out a discovery that was already in progress when the job
                        // began.
                        do {

                        }while (mBluetoothAdapter.isDiscovering());
                    }
                    intent.putExtra(PARAM_STATUS, STATUS_FINISH)
                            .putExtra(PARAM_TASK, TaskCode);
                    sendBroadcast(intent);
                    break;
                case CONNECT:
                    // Requires a HashHelper record for this component id.
                    // BluetoothConnectionService must also have been started, so that
                    // getConnection returns its connection object.
                    DorrotecBluetoothDevice device = HashHelper.getDeviceByID(componentID);
                    device.setState("Открытие канала связи...");
                    HashHelper.setDeviceByID(device);
                    intent.putExtra(PARAM_STATUS, STATUS_START)
                            .putExtra(COMPONENTID, componentID)
                            .putExtra(PARAM_TASK, TaskCode);
                    sendBroadcast(intent);
                    try {
                        LogDorrotec.SaveLogInFile("Установка связи с модулем "+sDevice+"...");
                    } catch (IOException e) {
                        Log.e("ERROR", e.getMessage());
                    }
                    connection = BluetoothConnectionService.getConnection();
                    try{
                        LogDorrotec.SaveLogInFile("Создание соединения...");
                    } catch (IOException e) {
                        Log.e("ERROR", e.getMessage());
                    }
                    // sDevice is the address string from the start intent; the adapter turns it
                    // into a device handle.
                    BluetoothDevice dev = mBluetoothAdapter.getRemoteDevice(sDevice);
                    try {
                        // Closing first releases any channel left open before this component is
                        // connected.
                        connection.close();
                        connection.connect(dev, componentID);
                        device.setState("Канал связи открыт");
                        device.SetConnectedState(true);
                        HashHelper.setDeviceByID(device);
                        wasConnected = true;
                        intent.putExtra(PARAM_STATUS, STATUS_FINISH)
                                .putExtra(COMPONENTID, componentID)
                                .putExtra(PARAM_TASK, TaskCode);
                        sendBroadcast(intent);
                        try {
                            LogDorrotec.SaveLogInFile("Канал связи открыт");
                        } catch (IOException e) {
                            Log.e("ERROR", e.getMessage());
                        }
                    } catch (IOException e) {
                        // On failure the record is marked disconnected and an ERROR broadcast
                        // carries the exception text.
                        SendConnectionError(intent, e);
                        try {
                            LogDorrotec.SaveLogInFile("Ошибка при установке соединения: "+e.getMessage());
                        } catch (IOException ioException) {
                            Log.e("ERROR", ioException.getMessage());
                        }
                    }
                    break;
                case DISCONNECT:
                    device = HashHelper.getDeviceByID(componentID);
                    device.setState("Закрытие канала связи...");
                    HashHelper.setDeviceByID(device);
                    intent.putExtra(PARAM_STATUS, STATUS_START)
                            .putExtra(COMPONENTID, componentID)
                            .putExtra(PARAM_TASK, TaskCode);
                    sendBroadcast(intent);
                    try{
                        LogDorrotec.SaveLogInFile("Разрыв соединения...");
                    } catch (IOException e) {
                        Log.e("ERROR", e.getMessage());
                    }
                    connection = BluetoothConnectionService.getConnection();
                    try {
                        connection.close();
                        // After the close, the record is read again, its state cleared and the
                        // device marked disconnected.
                        device = HashHelper.getDeviceByID(componentID);
                        device.setState("");
                        device.SetConnectedState(false);
                        HashHelper.setDeviceByID(device);
                        intent.putExtra(PARAM_STATUS, STATUS_FINISH)
                                .putExtra(COMPONENTID, componentID)
                                .putExtra(PARAM_TASK, TaskCode);
                        sendBroadcast(intent);
                        try{
                            LogDorrotec.SaveLogInFile("");
                        } catch (IOException e) {
                            Log.e("ERROR", e.getMessage());
                        }
                    } catch (IOException e) {
                        // A failed close is reported like a failed connect, through
                        // SendConnectionError, but without a log file entry.
                        SendConnectionError(intent, e);
                    }
                    break;
                case CHECK_DEV_NAME:
                    intent.putExtra(PARAM_STATUS, STATUS_START)
                            .putExtra(COMPONENTID, componentID)
                            .putExtra(PARAM_TASK, TaskCode);
                    // START is broadcast here and again through SendStartStatus below, both with
                    // the same task and component.
                    sendBroadcast(intent);
                    device = HashHelper.getDeviceByID(componentID);
                    device.setState("Получение версии прибора...");
                    HashHelper.setDeviceByID(device);
                    SendStartStatus(intent);
                    try {
                        device = HashHelper.getDeviceByID(componentID);
                        // The version string is kept statically and is also the key used to find a
                        // matching project.
                        sDeviceVersion = ModbusRegisters.getVersion();
                        device.SetVersion(sDeviceVersion);
                        // Stays -1 when no project matches the version, and that value is sent as
                        // the FINISH result.
                        int project_id = -1;
                        HashMap<String, Object> Project = MainViewActivity.getProjectByDevName(sDeviceVersion);
                        if(Project != null){
                            // serialReg holds the register number as decimal text. For example,
                            // "40" reads unsigned 32-bit register 40 as the serial number, while
                            // non-numeric text throws NumberFormatException, which is caught
                            // below.
                            if(Project.containsKey("serialReg")){
                                device.setSlaveSerialNumber(ModbusRegisters.ReadUnsigned32Register(Integer.parseInt((String) Objects.requireNonNull(Project.get("serialReg")))));
                            }
                            device.setState("Канал связи открыт");
                            project_id = (Integer) Project.get("id");
                            device.setSlaveType((String) Project.get("caption"));
                        }
                        HashHelper.setDeviceByID(device);
                        ConnectToDeviceActivity.refresh();
                        SendFinishStatus(intent, Integer.toString(project_id));
                    } catch (NumberFormatException ex){
                        SendCheckDeviceNameError(intent, ex.getMessage());
                        Log.e("ERROR","NumberFormatException21: "+ex);
                    } catch (ModbusIOException ex){
                        SendCheckDeviceNameError(intent, ex.getMessage());
                        Log.e("ERROR","ModbusIOException: "+ex);
                    } catch (ModbusSlaveException ex){
                        SendCheckDeviceNameError(intent, ex.getMessage());
                        Log.e("ERROR","ModbusSlaveException: "+ex);
                    } catch (ModbusException ex){
                        SendCheckDeviceNameError(intent, ex.getMessage());
                        Log.e("ERROR","ModbusException: "+ex);
                    } catch (IOException ex){
                        SendCheckDeviceNameError(intent, ex.getMessage());
                        Log.e("ERROR","IOException: "+ex);
                    }
                // CHECK_DEV_NAME has no break, so after success or any caught error it continues
                // into this case, which only breaks.
                case REFRESH_MAIN_ARRAY:
                    break;
                case DISCARD_DEVICE:
                    break;
                // Same steps and result text as SET_BLUETOOTH_ON; only the task code in the
                // broadcasts differs.
                case SET_BLUETOOTH_ON_AND_CONNECT:
                    SendStartStatus(intent);
                    if(mBluetoothAdapter != null && mBluetoothAdapter.enable()){
                        do {

                        }while (!mBluetoothAdapter.isEnabled());
                    }
                    SendFinishStatus(intent, "IS ENABLE");
                    break;
                default:break;
            }
            // Runs after every case once the switch completes normally, including a skipped
            // search.
            stop();
        }

        /**
         * Adds PARAM_RESULT on top of the status, task and component extras, and receivers read
         * the job's outcome from it.
         */
        private void SendFinishStatus(Intent intent, String message) {
            intent.putExtra(PARAM_STATUS, STATUS_FINISH)
                    .putExtra(PARAM_TASK, TaskCode)
                    .putExtra(COMPONENTID, componentID)
                    .putExtra(PARAM_RESULT, message);
            sendBroadcast(intent);
        }

        private void SendStartStatus(Intent intent) {
            intent.putExtra(PARAM_STATUS, STATUS_START)
                    .putExtra(PARAM_TASK, TaskCode)
                    .putExtra(COMPONENTID, componentID);
            sendBroadcast(intent);
        }

        private void SendCheckDeviceNameError(Intent intent, String message){
            // A null exception message is replaced by the link_error string, which becomes both
            // the device's state text and the broadcast result.
            if(message == null) message = getString(R.string.link_error);
            DorrotecBluetoothDevice device;
            device = HashHelper.getDeviceByID(componentID);
            device.setState(message);
            device.SetConnectedState(false);
            HashHelper.setDeviceByID(device);
            intent.putExtra(PARAM_STATUS, STATUS_ERROR)
                    .putExtra(PARAM_TASK, TaskCode)
                    .putExtra(PARAM_RESULT, message)
                    .putExtra(COMPONENTID, componentID);
            sendBroadcast(intent);
        }

        private void SendConnectionError(Intent intent, Exception e) {
            DorrotecBluetoothDevice device;
            device = HashHelper.getDeviceByID(componentID);
            // The device shows the fixed connection_error string, while the broadcast result
            // carries the exception's own message.
            device.setState(getString(R.string.connection_error));
            device.SetConnectedState(false);
            HashHelper.setDeviceByID(device);
            intent.putExtra(PARAM_STATUS, STATUS_ERROR)
                    .putExtra(PARAM_TASK, TaskCode)
                    .putExtra(PARAM_RESULT, e.getMessage())
                    .putExtra(COMPONENTID, componentID);
            sendBroadcast(intent);
        }

        void stop() {
            // stopSelfResult runs inside the log call, so deleting this line would leave the
            // service running. It stops the service only when startId is the newest one received,
            // so with jobs queued only the last job's end stops it.
            Log.d("ERROR", "Run#" + startId + " end, stopSelfResult(" + startId + ") = " + stopSelfResult(this.startId));
        }
    }
}
