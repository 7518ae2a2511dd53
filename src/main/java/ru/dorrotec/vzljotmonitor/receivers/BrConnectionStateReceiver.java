package ru.dorrotec.vzljotmonitor.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Polls nothing itself; it turns the connection_status code from BluetoothConnectionService into a
 * message and relays it to the screens.
 */
public class BrConnectionStateReceiver extends BroadcastReceiver {

    public BrConnectionStateReceiver() {

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String message;
        // A missing extra reads as 0, so it is shown as Bluetooth being off.
        int ConnectionState = intent.getIntExtra("connection_status", 0);
        switch (ConnectionState)
        {
            case 0: message = "Отключен Bluetooth"; break;
            case 1: message = "Включен Bluetooth"; break;
            case 2: message = "Отсутствует соединение с адаптером"; break;
            case 3: message = "Соединение с адаптером установлено"; break;
            case 4: message = "Канал связи открыт"; break;
            // Code 5 relays an empty message, while any code outside 0..5 falls to the default
            // text.
            case 5: message = ""; break;
            default: message = "Соединение отсутствует"; break;
        }
        //update activity
        Intent updateActivitiesIntent = new Intent("Dorrotec monitor.MainViewActivity");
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
