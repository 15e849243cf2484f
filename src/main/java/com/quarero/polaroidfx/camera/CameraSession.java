package com.quarero.polaroidfx.camera;

import android.databinding.BaseObservable;
import android.databinding.Bindable;
import android.hardware.Camera;

import com.quarero.polaroidfx.BR;

import java.util.List;

/**
 * The camera that the camera screen shows: which one is chosen, opening and releasing it, and the
 * flash and grid modes that the screen's buttons follow.
 */
public class CameraSession extends BaseObservable {

    private int cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
    private Camera camera;
    private String errorMessage;
    private boolean flashEnabled;
    private boolean gridEnabled;

    public int getCameraId() {
        return cameraId;
    }

    public void setCameraId(int cameraId) {
        this.cameraId = cameraId;
    }

    /**
     * The reason the camera can't be opened. It is known once an open was tried, so asking tries one.
     */
    public String getErrorMessage() {
        getCamera();
        return errorMessage;
    }

    /**
     * Opens the chosen camera when none is open.
     * @return null when it can't be opened.
     */
    public Camera getCamera() {
        if (camera == null) {
            try {
                camera = Camera.open(cameraId);
                errorMessage = null;
            }
            catch (RuntimeException e) {
                errorMessage = e.getMessage();
            }
        }
        return camera;
    }

    public void releaseCamera() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
        // a camera opened again starts with its light off
        if (flashEnabled) {
            flashEnabled = false;
            notifyPropertyChanged(BR.flashEnabled);
        }
    }

    public void flipCamera() {
        releaseCamera();
        cameraId = isBackCamera() ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
    }

    public boolean isBackCamera() {
        return cameraId == Camera.CameraInfo.CAMERA_FACING_BACK;
    }

    @Bindable
    public boolean isFlashEnabled() {
        return flashEnabled;
    }

    @Bindable
    public boolean isGridEnabled() {
        return gridEnabled;
    }

    /**
     * Turns the torch on or off, on a camera that has one.
     */
    public void toggleFlashMode() {
        Camera camera = getCamera();
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        List<String> modes = parameters.getSupportedFlashModes();
        if (modes == null || !modes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
            return;
        }
        flashEnabled = !flashEnabled;
        parameters.setFlashMode(flashEnabled ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(parameters);
        notifyPropertyChanged(BR.flashEnabled);
    }

    public void toggleGridMode() {
        gridEnabled = !gridEnabled;
        notifyPropertyChanged(BR.gridEnabled);
    }
}
