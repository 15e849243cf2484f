/*
 * Holds the flash and grid toggle state that the camera layout binds to. The constructor marks
 * flash unsupported when the device lacks the flash feature. Each toggle flips its flag, notifies
 * bound views and returns the new value, which the camera activity maps to camera settings.
 */
package com.quarero.polaroidfx.viewModels;

import android.content.pm.PackageManager;

import android.databinding.BaseObservable;
import android.databinding.Bindable;

import com.quarero.polaroidfx.helpers.App;

public class CameraViewModel2 extends BaseObservable {
    private boolean isGridEnabled = false; //Default
    private boolean isFlashSupported = true;
    private boolean isFlashEnabled = false;

    public CameraViewModel2() {
        // Check if the flash is supported
        boolean hasFlash = App.getInstance().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
        if (!hasFlash) {
            isFlashSupported = false;
            notifyChange(); // notify UI to trigger update
        }
    }

    @Bindable
    public boolean isFlashSupported() {
        return isFlashSupported;
    }

    @Bindable
    public boolean isFlashEnabled() {
        return isFlashEnabled;
    }
    public boolean toggleFlashMode() {
        // Without flash hardware the state never changes and false is returned, so the camera
        // keeps flash off.
        if (!isFlashSupported) return false;
        try {
            isFlashEnabled = !isFlashEnabled;
            notifyChange(); // notify UI to trigger update
        }catch (RuntimeException e) {
            e.printStackTrace();
        }
        return isFlashEnabled;
    }

    @Bindable
    public boolean isGridEnabled() {
        return isGridEnabled;
    }
    public boolean toggleGridMode() {
        // XOR with true flips the flag, e.g. false becomes true.
        isGridEnabled ^= true;
        notifyChange(); // notify UI to trigger update
        return isGridEnabled;
    }
}
