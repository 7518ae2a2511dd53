/*
 * Requests the location permissions that Bluetooth scanning needs and warns the user when GPS is
 * off. checkBluetoothPermissions is the only entry point: it asks for fine location, and on
 * Android 10 (Q) and newer it also asks for background location and checks the GPS provider.
 * Requests are asynchronous, so both dialogs can be asked for before the user answers, and results
 * go to the activity's onRequestPermissionsResult under codes 101 and 102.
 */
package ru.dorrotec.vzljotmonitor.utilities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import ru.dorrotec.vzljotmonitor.R;

public class PermissionManager {

    private static final int FINE_LOCATION_PERM_CODE = 101;
    private static final int BACKGROUND_LOCATION_PERMISSION_CODE = 102;
    private final Activity activity;

    public PermissionManager(Activity activity) {
        this.activity = activity;
    }

    public void checkBluetoothPermissions() {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    FINE_LOCATION_PERM_CODE);
        }

        // ACCESS_BACKGROUND_LOCATION exists only from API 29, so the background request and the
        // GPS check run only on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            checkBackgroundLocationPermission();
            checkLocationEnabled();
        }
    }

    private void checkBackgroundLocationPermission() {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                    BACKGROUND_LOCATION_PERMISSION_CODE);
        }
    }

    /**
     * Only informs the user with a toast; it does not open location settings or block the caller.
     */
    private void checkLocationEnabled() {
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        if (!gpsEnabled) {
            showToast(activity.getString(R.string.mes_turn_gps_on));
        }
    }

    private void showToast(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }
}
