package com.quarero.polaroidfx.helpers;

/**
 * Told when a permission that was asked for is held.
 */
public interface PermissionCallback {
    void onGranted();
}
