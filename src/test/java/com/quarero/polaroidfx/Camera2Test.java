/*
 * Drives the CameraView-based camera screen through its buttons and checks the flash, grid, flip,
 * capture, import and camera-error paths. Before each test a back and a front camera, each with
 * recording profiles, are registered and the camera permission is granted. The open helper then
 * builds the screen and waits, through EditorTest.settleUntil, until the camera reports opened or
 * a snackbar appears. TorchCamera makes every camera list off and torch as flash modes. The
 * capture helper clicks the button, hands the listeners a JPEG through PictureDelivery, and waits
 * until the screen finishes.
 */
package com.quarero.polaroidfx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.quarero.polaroidfx.EditorTest.settle;
import static com.quarero.polaroidfx.EditorTest.settleUntil;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.net.Uri;
import android.support.design.R.id;
import android.view.View;
import android.widget.TextView;

import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.PictureDelivery;
import com.otaliastudios.cameraview.controls.Facing;
import com.otaliastudios.cameraview.controls.Flash;
import com.otaliastudios.cameraview.controls.Grid;
import com.quarero.polaroidfx.ui.CameraActivity2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * The second camera screen: CameraView on Robolectric's camera, which stands in for the device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Camera2Test.TorchCamera.class)
public class Camera2Test {

    /** A camera with a torch. */
    @Implements(Camera.class)
    public static class TorchCamera extends ShadowCamera {
        /**
         * Every Camera.Parameters handed out lists off and torch, so the flash button has a torch
         * to switch to; whether the button shows at all is set separately through the flash system
         * feature in open.
         */
        @Implementation
        @Override
        protected Camera.Parameters getParameters() {
            Camera.Parameters parameters = super.getParameters();
            shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
            return parameters;
        }
    }

    @Before
    public void addCameras() {
        // The camera permission is granted so the opened-camera assertions don't hinge on a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Both facings are registered so the flip button has a front camera to switch to.
        for (int facing : new int[]{Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT}) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            ShadowCamera.addCameraInfo(facing, info);
            // Each camera gets a low and a high quality profile; aCameraErrorShowsItAndCloses
            // clears them with ShadowCamcorderProfile.reset() to make the camera fail.
            for (int quality : new int[]{CamcorderProfile.QUALITY_LOW, CamcorderProfile.QUALITY_HIGH}) {
                ShadowCamcorderProfile.addProfile(facing, quality,
                        ShadowCamcorderProfile.createProfile(1, quality, 1, 1, 2, 30, 640, 480, 2, 1, 44100, 1));
            }
        }
    }

    private static ActivityController<CameraActivity2> open(boolean hasFlash) throws InterruptedException {
        // The feature is set before the activity is built; withoutAFlashTheFlashStaysOff passes
        // false to hide the flash button.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, hasFlash);
        ActivityController<CameraActivity2> controller = Robolectric.buildActivity(CameraActivity2.class).setup();
        // the camera opens on background threads, or reports its error
        settleUntil(() -> cameraView(controller.get()).isOpened() || snackbar(controller.get()) != null);
        return controller;
    }

    /**
     * Null while no snackbar is shown, which open uses as one of its two stop conditions.
     */
    private static TextView snackbar(Activity activity) {
        return activity.getWindow().getDecorView().findViewById(id.snackbar_text);
    }

    private static CameraView cameraView(Activity activity) {
        return activity.findViewById(R.id.camera_view);
    }

    /** The capture button, then the picture that the device would take. */
    private static void capture(CameraActivity2 activity) throws InterruptedException {
        activity.findViewById(R.id.camera_capture_button).performClick();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A blank 64 by 48 bitmap, the same size PictureDelivery reports, compressed to JPEG at
        // quality 90.
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        PictureDelivery.deliver(cameraView(activity), jpeg.toByteArray());
        // Stops once the activity finishes, whether after writing the photo or after showing the
        // write error; after ten seconds it gives up without failing.
        settleUntil(activity::isFinishing);
    }

    @Test
    public void opensTheCamera() throws Exception {
        assertTrue(cameraView(open(true).get()).isOpened());
    }

    @Test
    public void aCameraErrorShowsItAndCloses() throws Exception {
        // without recording profiles the camera reports an error
        ShadowCamcorderProfile.reset();
        CameraActivity2 activity = open(true).get();
        // The error text is already shown while the screen is still open; the next wait is for its
        // delayed finish.
        assertFalse(snackbar(activity).getText().toString().isEmpty());
        assertFalse(activity.isFinishing());
        settleUntil(activity::isFinishing);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void flashGridFlipAndRotation() throws Exception {
        ActivityController<CameraActivity2> controller = open(true);
        CameraActivity2 activity = controller.get();
        CameraView cameraView = cameraView(activity);
        View flash = activity.findViewById(R.id.camera_flash_button);
        flash.performClick();
        // Flash changes reach CameraView asynchronously, so each click is followed by a wait for
        // the new mode.
        settleUntil(() -> cameraView.getFlash() == Flash.TORCH);
        assertEquals(Flash.TORCH, cameraView.getFlash());
        assertTrue(flash.isSelected());
        flash.performClick();
        settleUntil(() -> cameraView.getFlash() == Flash.OFF);
        assertEquals(Flash.OFF, cameraView.getFlash());

        // The grid changes synchronously: 3x3 after one click, off after the next.
        activity.findViewById(R.id.camera_grid_button).performClick();
        assertEquals(Grid.DRAW_3X3, cameraView.getGrid());
        activity.findViewById(R.id.camera_grid_button).performClick();
        assertEquals(Grid.OFF, cameraView.getGrid());

        View flip = activity.findViewById(R.id.camera_flip_button);
        // Two clicks in a row yield a single flip: the facing checked is FRONT, not back again.
        flip.performClick();
        flip.performClick();
        settleUntil(() -> cameraView.getFacing() == Facing.FRONT);
        // a second flip would come within the debounce time
        settle(600);
        assertEquals(Facing.FRONT, cameraView.getFacing());

        // recreate destroys and rebuilds the activity; the new CameraView still faces front, so
        // the facing survives recreation.
        controller.recreate();
        assertEquals(Facing.FRONT, cameraView(controller.get()).getFacing());
    }

    @Test
    public void withoutAFlashTheFlashStaysOff() throws Exception {
        CameraActivity2 activity = open(false).get();
        View flash = activity.findViewById(R.id.camera_flash_button);
        assertEquals(View.GONE, flash.getVisibility());
        // The handler is called directly so that, even when invoked, the mode is shown to stay OFF
        // without a flash.
        activity.toggleFlashMode(flash);
        assertEquals(Flash.OFF, cameraView(activity).getFlash());
    }

    @Test
    public void captureWritesThePhotoAndReturnsIt() throws Exception {
        CameraActivity2 activity = open(true).get();
        capture(activity);
        // The photo is written as photo.jpeg in the app's files folder.
        assertTrue(new File(activity.getFilesDir(), "photo.jpeg").isFile());
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The back camera was open, so the result is flagged as a back-camera photo.
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("com.quarero.polaroidfx.IsPhotoFromBackCamera", false));
    }

    @Test
    public void aPhotoThatCannotBeWrittenShowsTheErrorAndCloses() throws Exception {
        CameraActivity2 activity = open(true).get();
        // a folder that holds a file in the photo's place: the photo can't be written
        assertTrue(new File(activity.getFilesDir(), "photo.jpeg/kept").mkdirs());
        capture(activity);
        // On a failed write the error text is shown and the screen still finishes, but with
        // RESULT_CANCELED.
        assertEquals(activity.getString(R.string.camera_decode_error), snackbar(activity).getText().toString());
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void importReturnsThePickedImage() throws Exception {
        CameraActivity2 activity = open(true).get();
        activity.findViewById(R.id.camera_import_button).performClick();
        // Without storage permission the click first requests it, which shows up as the started
        // permission activity.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivity().getAction());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant and its result are supplied by hand, since no dialog answers here; the pick
        // intent follows.
        activity.onRequestPermissionsResult(101, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});

        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Any content Uri serves; the result carries it back with the import flag.
        Intent picked = new Intent().setData(Uri.parse("content://media/external/images/media/7"));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, picked);
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("com.quarero.polaroidfx.ImportFromCameraView", false));
    }

    @Test
    public void importWithNoPickerSaysSo() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // checkActivities(true) makes startActivity fail for an intent no activity resolves, as
        // ACTION_PICK here, so the screen shows its toast and stays open.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        CameraActivity2 activity = open(true).get();
        activity.findViewById(R.id.camera_import_button).performClick();
        assertEquals(activity.getString(R.string.activity_not_found), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }
}
