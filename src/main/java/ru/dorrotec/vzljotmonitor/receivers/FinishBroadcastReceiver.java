/*
 * Closes its activity on a "finish" broadcast; the action check ignores any other action routed to
 * it, so only that one broadcast ends the window.
 */
package ru.dorrotec.vzljotmonitor.receivers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Закрывает своё окно по широковещательному сообщению "finish".
 */
public class FinishBroadcastReceiver extends BroadcastReceiver {

    private final Activity activity;

    public FinishBroadcastReceiver(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("finish".equals(intent.getAction())) {
            activity.finish();
        }
    }
}
