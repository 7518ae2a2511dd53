/*
 * Stand-in for the permissions library's callback (com.nabinbhandari.android:permissions, not
 * served by any registry here); see Permissions.
 */
package com.nabinbhandari.android.permissions;

import android.content.Context;

import java.util.ArrayList;

public abstract class PermissionHandler {

    public abstract void onGranted();

    public void onDenied(Context context, ArrayList<String> deniedPermissions) {
    }
}
