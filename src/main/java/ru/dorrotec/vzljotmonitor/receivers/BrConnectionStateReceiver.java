/*
 * Maps the integer connection status carried by a received broadcast to a user-facing message and
 * forwards that message, under the "MESSAGE" extra, to three screen-specific broadcast actions.
 */
package ru.dorrotec.vzljotmonitor.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ru.dorrotec.vzljotmonitor.monitor.Constants;

public class BrConnectionStateReceiver extends BroadcastReceiver {

    public BrConnectionStateReceiver() {

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String message;
        // The key matches the extra that BluetoothConnectionService's poll loop puts; if the extra
        // is absent the value is 0, which goes to whichever constant equals 0 or else to the
        // default text.
        int ConnectionState = intent.getIntExtra("connection_status", 0);
        switch (ConnectionState)
        {
            case Constants.BLUETOOTH_IS_OFF: message = "Отключен Bluetooth"; break;
            case Constants.BLUETOOTH_IS_ON: message = "Включен Bluetooth"; break;
            case Constants.REMOTE_DEVICE_IS_DISCONNECTED: message = "Отсутствует соединение с адаптером"; break;
            case Constants.REMOTE_DEVICE_IS_CONNECTED: message = "Соединение с адаптером установлено"; break;
            case Constants.CHANEL_IS_OPEN: message = "Канал связи открыт"; break;
            // A closed channel yields an empty string, so listeners still get a broadcast, with an
            // empty message.
            case Constants.CHANEL_IS_CLOSED: message = ""; break;
            default: message = "Соединение отсутствует"; break;
        }
        //update activity
        Intent updateActivitiesIntent = new Intent("Dorrotec monitor.MainViewActivity");
        // Each screen listens on its own action string, so a new Intent is built per target, all
        // carrying the same message.
        updateActivitiesIntent.putExtra("MESSAGE", message);
        context.sendBroadcast(updateActivitiesIntent);
        updateActivitiesIntent = new Intent("Dorrotec monitor.searchBluetoothDevice");
        updateActivitiesIntent.putExtra("MESSAGE", message);
        context.sendBroadcast(updateActivitiesIntent);
        updateActivitiesIntent = new Intent("Dorrotec monitor.ProjectViewerActivity");
        updateActivitiesIntent.putExtra("MESSAGE", message);
        context.sendBroadcast(updateActivitiesIntent);
    }
}
