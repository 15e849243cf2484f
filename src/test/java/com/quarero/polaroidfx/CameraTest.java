/*
 * Exercises the older camera screen, which puts a CameraPreviewView into a placeholder container,
 * on top of the Camera shadow. TestCamera lets a test make Camera.open throw with a chosen message
 * through openError, and makes takePicture hand the bytes in picture straight to the JPEG
 * callback. Each test registers a back and a front camera and clears openError before opening the
 * screen with a full setup. Delayed work such as removing the focus indicator or closing after an
 * error is run by idling the main looper for given times. Native graphics mode lets the JPEG bytes
 * really encode and decode.
 */
package com.quarero.polaroidfx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quarero.polaroidfx.helpers.App;
import com.quarero.polaroidfx.views.CameraFocusView;
import com.quarero.polaroidfx.views.CameraPreviewView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

/**
 * The camera screen, with Robolectric's camera standing in for the device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraTest.TestCamera.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraTest {

    /** A camera that can refuse to open and that hands the JPEG callback the given bytes. */
    @Implements(Camera.class)
    public static class TestCamera extends ShadowCamera {
        /**
         * Static, so tests set it before opening; while non-null every Camera.open throws with it
         * as the message.
         */
        static String openError;
        /**
         * The bytes the JPEG callback receives; the capture tests set it before clicking.
         */
        static byte[] picture;

        @Implementation
        protected static Camera open(int cameraId) {
            if (openError != null) {
                throw new RuntimeException(openError);
            }
            return ShadowCamera.open(cameraId);
        }

        @Implementation
        @Override
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // The callback runs inside takePicture with a null camera, so the capture click has
            // finished or failed by the time performClick returns.
            jpeg.onPictureTaken(picture, null);
        }
    }

    @Before
    public void addCameras() {
        // openError is static and would otherwise carry over into the next test.
        TestCamera.openError = null;
        for (int facing : new int[]{Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT}) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            // The facing constant is used as the camera id too, so id 0 is the back camera and 1
            // the front; getLastOpenedCameraId results are compared against these.
            ShadowCamera.addCameraInfo(facing, info);
        }
    }

    private static CameraActivity open() {
        return Robolectric.buildActivity(CameraActivity.class).setup().get();
    }

    private static ViewGroup container(Activity activity) {
        return activity.findViewById(R.id.camera_placeholder_view);
    }

    private static CameraPreviewView preview(Activity activity) {
        // The preview is the container's first child; the focus indicator, when shown, is added
        // after it as child 1.
        return (CameraPreviewView) container(activity).getChildAt(0);
    }

    private static void idle(long millis) {
        // Runs main-looper tasks due within millis, moving its clock forward by that much.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static String snackbarText(Activity activity) {
        TextView text = activity.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        return text.getText().toString();
    }

    @Test
    public void openShowsTheBackCameraFillingTheContainer() {
        CameraActivity activity = open();
        CameraPreviewView preview = preview(activity);
        assertEquals(container(activity).getWidth(), preview.getWidth());
        // The preview matches the container's width and is at least as tall as it is wide.
        assertTrue(preview.getHeight() >= preview.getWidth());
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void aCameraThatCannotOpenShowsWhyAndCloses() {
        // The thrown message is what the snackbar is expected to show.
        TestCamera.openError = "Fail to connect to camera service";
        CameraActivity activity = open();
        // After 100 ms the error shows but the screen is still open; 3000 ms later the delayed
        // finish has run.
        idle(100);
        assertEquals("Fail to connect to camera service", snackbarText(activity));
        assertFalse(activity.isFinishing());
        idle(3000);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tapToFocusShowsTheIndicatorOnTheBackCameraOnly() {
        CameraActivity activity = open();
        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        // Camera 0's parameters get one focus area before the touch.
        shadowOf(parameters).setMaxNumFocusAreas(1);
        camera.setParameters(parameters);
        long now = SystemClock.uptimeMillis();
        preview(activity).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 150, 250, 0));

        View indicator = container(activity).getChildAt(1);
        assertTrue(indicator instanceof CameraFocusView);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) indicator.getLayoutParams();
        // The touch at (150, 250) lands as left margin 50 and top margin 150, that is 100 less on
        // each axis.
        assertEquals(50, params.leftMargin);
        assertEquals(150, params.topMargin);
        // After 1100 ms the indicator has been removed again, leaving only the preview.
        idle(1100);
        assertEquals(1, container(activity).getChildCount());

        // After flipping to the front camera the same touch adds no indicator.
        activity.flipCamera(null);
        preview(activity).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 150, 250, 0));
        assertEquals(1, container(activity).getChildCount());
    }

    @Test
    public void flashGridFlipAndRotation() {
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class).setup();
        CameraActivity activity = controller.get();
        View flash = activity.findViewById(R.id.camera_flash_button);

        // no torch on this camera: the flash stays off
        flash.performClick();
        idle(10);
        assertFalse(flash.isSelected());

        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        camera.setParameters(parameters);
        flash.performClick();
        idle(10);
        assertTrue(flash.isSelected());
        // The mode is read back from camera 0's parameters after the click.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        flash.performClick();
        idle(10);
        assertFalse(flash.isSelected());
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());

        // The grid is a view that is shown and hidden, not a camera setting.
        View grid = activity.findViewById(R.id.camera_grid_view);
        activity.findViewById(R.id.camera_grid_button).performClick();
        idle(10);
        assertEquals(View.VISIBLE, grid.getVisibility());
        activity.findViewById(R.id.camera_grid_button).performClick();
        idle(10);
        assertEquals(View.GONE, grid.getVisibility());

        CameraPreviewView before = preview(activity);
        activity.findViewById(R.id.camera_flip_button).performClick();
        // Flipping puts a new preview view in the container instead of reusing the old one.
        assertNotSame(before, preview(activity));
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());

        // The facing survives recreate: the rebuilt screen opens the front camera again and adds a
        // preview.
        controller.recreate();
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
        assertNotNull(preview(controller.get()));
    }

    @Test
    public void captureHandsThePhotoToTheApp() {
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A 40 by 30 bitmap as JPEG at quality 90; the width of 40 is checked later on the decoded
        // captured bitmap.
        photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        TestCamera.picture = jpeg.toByteArray();

        CameraActivity activity = open();
        activity.findViewById(R.id.camera_capture_button).performClick();
        // No waiting is needed: TestCamera calls the callback inside takePicture, so the screen
        // has finished here.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("com.quarero.polaroidfx.IsPhotoFromBackCamera", false));
        // The decoded photo is read back from the App singleton with its encoded width of 40.
        assertEquals(40, App.getInstance().getCapturedBitmap().getWidth());
    }

    @Test
    public void bytesThatDoNotDecodeShowAnErrorAndCancel() {
        // Three bytes that aren't a JPEG, so decoding fails.
        TestCamera.picture = new byte[]{1, 2, 3};
        CameraActivity activity = open();
        activity.findViewById(R.id.camera_capture_button).performClick();
        // The error shows within 100 ms; 1500 ms later the screen has finished with
        // RESULT_CANCELED.
        idle(100);
        assertEquals(activity.getString(R.string.camera_decode_error), snackbarText(activity));
        idle(1500);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void importAsksForStorageThenPicksAnImage() {
        CameraActivity activity = open();
        activity.findViewById(R.id.camera_import_button).performClick();
        // Without storage permission the click requests WRITE_EXTERNAL_STORAGE, which shows up as
        // the started permission activity.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivity().getAction());

        // refused: the camera stays open
        activity.onRequestPermissionsResult(101, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        // getNextStartedActivity also removes the entry it returns, so null here means nothing was
        // started after the refusal.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());

        // With the permission granted the next click goes straight to the picker.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.findViewById(R.id.camera_import_button).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        // a cancelled pick keeps the camera open
        shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.camera_import_button).performClick();
        pick = shadowOf(activity).getNextStartedActivity();
        // An arbitrary item in the external images collection.
        Intent picked = new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7"));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, picked);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        // The picked Uri comes back as the result's data, with the import flag set.
        assertEquals(picked.getData(), result.getData());
        assertTrue(result.getBooleanExtra("com.quarero.polaroidfx.ImportFromCameraView", false));
    }

    @Test
    public void closeCancels() {
        CameraActivity activity = open();
        activity.findViewById(R.id.camera_close_button).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
