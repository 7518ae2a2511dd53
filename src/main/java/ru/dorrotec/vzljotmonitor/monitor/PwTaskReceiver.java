/*
 * Broadcast receiver whose onReceive is empty, so every intent it receives is ignored.
 */
package ru.dorrotec.vzljotmonitor.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PwTaskReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
