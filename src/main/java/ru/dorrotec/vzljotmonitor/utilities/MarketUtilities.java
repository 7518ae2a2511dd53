/*
 * Offers an upgrade to the full version: a dialog titled with the app's label asks the user, and
 * the positive button opens the app's store page. The store is opened through the store app's
 * scheme first, with a web page address as the fallback when no app on the device can handle that
 * scheme.
 */
package ru.dorrotec.vzljotmonitor.utilities;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

public class MarketUtilities {
	/**
	 * Диалог покупки полной версии
	 * @param context
	 */
	public static void ShowBuyDialog(final Context context)	{
		String app_label = context.getResources().getString(context.getApplicationInfo().labelRes);
		AlertDialog.Builder alertbox = new AlertDialog.Builder(context).setTitle(app_label).setMessage("Получить полную версию?");

		alertbox.setPositiveButton("Перейти в магазин", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				GotoMarket(context);
			}
		});
		// The neutral button has no listener, so it only dismisses the dialog.
		alertbox.setNeutralButton("Отмена", null);

		alertbox.show();
	}

	/**
	 * Переходим в магазин
	 * @param context
	 */
	public static void GotoMarket(Context context) {
		String appPackageName = context.getPackageName();
		// startActivity throws ActivityNotFoundException when no app handles the store scheme; the
		// fallback opens the same package page in a browser.
		try {
			context.startActivity(new Intent( Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
		} catch (ActivityNotFoundException anfe) {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
		}
	}
}
