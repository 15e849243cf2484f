package com.quarero.polaroidfx.helpers;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Asks for the storage permission that importing and saving photos need.
 */
public class PermissionHelper {

    /**
     * Runs the callback at once when the permission is held; otherwise asks for it, and the
     * activity's onRequestPermissionsResult gets the answer under the request code.
     */
    public static void requestPermission(Activity activity, int requestCode, PermissionCallback callback) {
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            callback.onGranted();
        }
        else {
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        }
    }
}
