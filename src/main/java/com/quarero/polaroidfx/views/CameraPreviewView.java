package com.quarero.polaroidfx.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.quarero.polaroidfx.helpers.App;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * SurfaceView showing an android.hardware.Camera preview, with tap-to-focus on the back camera
 * only. It has no XML constructor because it needs a Camera and an id.
 */
@SuppressLint("ViewConstructor")
public final class CameraPreviewView extends SurfaceView implements SurfaceHolder.Callback, Camera.AutoFocusCallback {

    private ICameraPreviewView mListener;
    private Camera mCamera;
    private Camera.Size mPreviewSize;
    private SurfaceHolder surfaceHolder;
    private int mCurrentCameraId;

    public interface ICameraPreviewView {
        void onPreviewFocusedOnPoint(int x, int y);
    }

    public CameraPreviewView(Context context, Camera camera, int cameraId) {
        super(context);
        setCamera(camera, cameraId);
        // The context must implement ICameraPreviewView, otherwise this cast throws
        // ClassCastException.
        mListener = (ICameraPreviewView) context;

        SurfaceHolder holder = getHolder();
        holder.addCallback(this);
    }

    /**
     * Change the camera used by the preview.
     * Camera is changed if passed value is non-null and current camera isn't the same as the new one.
     */
    public void setCamera(Camera camera, int currentCameraId) {
        // The same instance means no reconfiguration. A null camera clears mCamera but keeps the
        // old id and preview size.
        if (mCamera == camera) return;
        mCamera = camera;
        if (mCamera == null) return;

        // save camera info
        mCurrentCameraId = currentCameraId;

        // get the largest possible preview size
        mPreviewSize = getBestPreviewSize(mCamera.getParameters().getSupportedPreviewSizes());

        // Before surfaceCreated the holder is null, and setup then happens in surfaceCreated
        // instead.
        if (surfaceHolder != null) {
            requestLayout();
            setupCamera();
        }
    }

    private void setupCamera() {
        if (mCamera == null) return;
        try {
            // configure preview size and orientation
            Camera.Parameters parameters = mCamera.getParameters();
            // The size always comes from getSupportedPreviewSizes, through getBestPreviewSize.
            parameters.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
            mCamera.setParameters(parameters);
            setPreviewOrientation(getDisplayRotation(), mCurrentCameraId);
            // Parameters and orientation are applied before startPreview.
            mCamera.setPreviewDisplay(surfaceHolder);
            mCamera.startPreview();
        } catch (IOException |RuntimeException e) {
            e.printStackTrace();
            App.log(e.getMessage());
        }
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int width = resolveSize(getSuggestedMinimumWidth(), widthSpec);
        int height = resolveSize(getSuggestedMinimumHeight(), heightSpec);

        if (mPreviewSize != null) {
            // scale the view to fit the preview aspect ratio while filling the parent view entirely
            float ratio;
            // ratio is long side over short side, so it is always at least 1. For example,
            // 1920x1080 gives 1.777, and a width of 1080 is measured to a height of 1919. The
            // height spec is ignored here.
            if (mPreviewSize.height >= mPreviewSize.width)
                ratio = (float) mPreviewSize.height / mPreviewSize.width;
            else
                ratio = (float) mPreviewSize.width / mPreviewSize.height;

            setMeasuredDimension(width, (int) (width * ratio));
        }
        else
            setMeasuredDimension(width, height);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        App.logMethod(new Object(){});
        surfaceHolder = holder;
        setupCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        App.logMethod(new Object(){});
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Until a new surface is created, setCamera only stores the camera and does not start a
        // preview.
        surfaceHolder = null;
        App.logMethod(new Object(){});
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (mCamera == null) {
            return true;
        }

        // intercept any touches if the user currently has the front camera selected
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(mCurrentCameraId, info);
        // Taps on the front camera are consumed without focusing.
        if (info.facing != Camera.CameraInfo.CAMERA_FACING_BACK) {
            return true; // do not forward the touch events to background
        }

        // Obtain camera properties
        Camera.Parameters params = null;
        try {
            params = mCamera.getParameters();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        if (params != null) {
            // if the camera supports focusing on custom regions of the image
            if (params.getMaxNumFocusAreas() > 0) {
                // handle the event if the use wanted to focus the image
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // get the focus point in orthogonal [0, width]x[0, height] system
                    int touchX = (int) event.getX();
                    int touchY = (int) event.getY();
                    // Negative touch coordinates are clamped to 0.
                    if (touchX < 0) touchX = 0;
                    if (touchY < 0) touchY = 0;
                    // translate to the [-1000, 1000]x[-1000,1000] system
                    int focusX = touchX * 2000 / getWidth() - 1000;
                    int focusY = touchY * 2000 / getHeight() - 1000;

                    // show a highlighted frame at the position where the focus is set
                    mListener.onPreviewFocusedOnPoint(touchX, touchY);

                    // set up a focus region where x and y are in [-1000, 1000]
                    Rect touchRect = new Rect(focusX, focusY, focusX + 200, focusY + 200);
                    if (touchRect.right > 1000) touchRect.right = 1000;
                    if (touchRect.bottom > 1000) touchRect.bottom = 1000;

                    // set up camera parameters and focus on that area
                    mCamera.cancelAutoFocus();
                    List<Camera.Area> focusList = new ArrayList<>();
                    // 1000 is the highest weight Camera.Area accepts.
                    Camera.Area focusArea = new Camera.Area(touchRect, 1000);
                    focusList.add(focusArea);

                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    params.setFocusAreas(focusList);
                    mCamera.setParameters(params);
                    mCamera.autoFocus(this);
                }
            }
        }

        // Every touch is consumed, whether or not it triggered a focus.
        return true; // do not forward any non-intercepted touch events to background
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        App.log("====> autofocus " + success);
    }



    /*
     ================
     PRIVATE METHODS
     ================
    */


    /**
     * Set the orientation of the camera's outputted video via the setDisplayOrientation function.
     * (Photographs are another topic - look around for {@link Camera.Parameters#setRotation} to fix that).
     */
    @SuppressWarnings("SuspiciousNameCombination")
    private void setPreviewOrientation(int displayRotation, int currentCameraId) {

        // find the display angle is degrees
        int degrees = 0;
        // Any other rotation value leaves degrees at 0.
        switch (displayRotation) {
            case Surface.ROTATION_0: degrees = 0; break;
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }

        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(currentCameraId, info);
        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front camera with orientation 270 at rotation 0: 270, then 90 after mirror
            // compensation.
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;  // compensate the mirror
        } else {  // back-facing
            // Back camera with orientation 90: rotation 0 gives 90, and rotation 90 gives 0.
            result = (info.orientation - degrees + 360) % 360;
        }
        mCamera.setDisplayOrientation(result);
    }

    /**
     * Get the display rotation of the current device
     */
    private int getDisplayRotation() {
        // Reads the rotation of the default display from the application-level window service.
        return ((WindowManager) App.getInstance().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
    }

    /**
     * Picks the largest width times height. On a tie the earlier entry wins. Index 0 is read
     * first, so the list must not be empty.
     */
    private Camera.Size getBestPreviewSize(List<Camera.Size> sizes) {
        Camera.Size result = sizes.get(0);
        for (int i = 1; i < sizes.size(); i += 1)
            if (sizes.get(i).width * sizes.get(i).height > result.width * result.height)
                result = sizes.get(i);

        return result;
    }
}
