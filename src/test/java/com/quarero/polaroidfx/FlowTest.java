/*
 * Drives the app end to end under Robolectric: the start activity is launched as the launcher
 * would launch it and its buttons are clicked. Each activity it starts is taken from the shadow's
 * started-activity queue and built with that same intent, and its result is fed back to the start.
 * For each hop the helpers go in the order returnTo, then next, because the start opens its
 * following screen in answer to the result it receives. A @Before step grants the camera
 * permission, and the first test revokes it itself to reach the dialog. The camera shadow from
 * CameraTest supplies the captured picture bytes.
 */
package com.quarero.polaroidfx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.support.design.R.id;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

/**
 * The photo flow from the start: camera, editor, share, as the start joins them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraTest.TestCamera.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FlowTest {

    /** Runs the activity that the start opened for a result, and hands the start its result. */
    private static <T extends Activity> T next(Activity start, Class<T> type) throws Exception {
        // getNextStartedActivity removes the oldest intent the start has started, so each call
        // uses up one hop. Checking the component class name makes a wrong screen fail here rather
        // than later.
        Intent intent = shadowOf(start).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The activity is built from the very intent the start sent, so its extras and data reach
        // onCreate as they would in the app, and setup() takes it up to resumed and visible.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        // Only an editor is passed to EditorTest.settleLoaded before it is returned; other
        // activities come back as soon as setup ends.
        if (activity instanceof EditorActivity) {
            EditorTest.settleLoaded((EditorActivity) activity);
        }
        return activity;
    }

    /**
     * Delivers the finished activity's result code and data back to start through the shadow's
     * receiveResult, matched by the intent that launched it; the isFinishing check makes sure the
     * screen closed itself before its result is handed on.
     */
    private static void returnTo(Activity start, Activity finished) {
        assertTrue(finished.isFinishing());
        shadowOf(start).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /** From the editor's save to the share screen. */
    private static ShareActivity saveAndShare(Activity start, EditorActivity editor) throws Exception {
        // toolbar_right_button is the editor's save, and the test waits until the editor has
        // called finish before reading its result.
        editor.findViewById(R.id.toolbar_right_button).performClick();
        EditorTest.settleUntil(editor::isFinishing);
        returnTo(start, editor);
        ShareActivity share = next(start, ShareActivity.class);
        // A drawable in the share image view shows that the saved file reached the share screen.
        assertTrue(((ImageView) share.findViewById(R.id.share_image_view)).getDrawable() != null);
        return share;
    }

    @Before
    public void allowTheCamera() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @Test
    public void takeAPhotoAsksForTheCameraFirst() throws Exception {
        // Denied here, after the @Before grant, so that the camera button has to ask first.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        Activity start = StartTest.launch();
        start.findViewById(R.id.main_camera_button).performClick();
        // the system's permission dialog opens, not the camera screen
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(start).getNextStartedActivity().getAction());
        String[] asked = shadowOf(start).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.CAMERA, asked[0]);
        int code = shadowOf(start).getLastRequestedPermission().requestCode;
        // A denied answer must start no screen: the null from getNextStartedActivity shows the
        // camera was not opened.
        start.onRequestPermissionsResult(code, asked, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(start).getNextStartedActivity());

        // The app-level grant comes before the second answer so that the permission state agrees
        // with the GRANTED result; the same request code is reused, and next then asserts that the
        // camera screen opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        start.onRequestPermissionsResult(code, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        next(start, CameraActivity.class);
    }

    @Test
    public void takeAPhotoFrameItAndShareIt() throws Exception {
        // Camera 0 is registered with a sensor orientation of 90 degrees, so the editor receives a
        // photo that has to be turned.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        // EditorTest.photo() is compressed to JPEG at quality 90 and given to
        // CameraTest.TestCamera as its picture bytes.
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        EditorTest.photo().compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        CameraTest.TestCamera.picture = jpeg.toByteArray();

        Activity start = StartTest.launch();
        start.findViewById(R.id.main_camera_button).performClick();
        CameraActivity camera = next(start, CameraActivity.class);
        camera.findViewById(R.id.camera_capture_button).performClick();
        returnTo(start, camera);
        EditorActivity editor = next(start, EditorActivity.class);
        // turned as the sensor lies: the red left stripe is the top, the top-left corner at the top right
        Bitmap photo = ((BitmapDrawable) EditorTest.photoView(editor).getDrawable()).getBitmap();
        // Only a few pixels are read: red above 200 near the right edge at (299, 50) and green
        // under 60 at the top centre. These loose bounds allow for JPEG loss.
        assertEquals(300, photo.getWidth());
        assertTrue(Color.red(photo.getPixel(299, 50)) > 200 && Color.green(photo.getPixel(150, 50)) < 60);
        saveAndShare(start, editor);
    }

    @Test
    public void importThreeImagesAndTheThirdPrintAsksForARating() throws Exception {
        Activity start = StartTest.launch();
        // Three full rounds run on one start activity; the rating overlay must be GONE on the
        // first two share screens and VISIBLE on the third.
        for (int print = 1; print <= 3; print++) {
            start.findViewById(R.id.main_camera_button).performClick();
            CameraActivity camera = next(start, CameraActivity.class);
            // Instead of a capture, the camera gets an activity result with request code 100 whose
            // data is a file written from EditorTest.photo().
            camera.onActivityResult(100, Activity.RESULT_OK, new Intent().setData(EditorTest.photoFile(EditorTest.photo())));
            returnTo(start, camera);
            ShareActivity share = saveAndShare(start, next(start, EditorActivity.class));
            assertEquals(print == 3 ? View.VISIBLE : View.GONE, share.findViewById(R.id.share_overlay_rate_container).getVisibility());
        }
    }

    @Test
    public void aPhotoThatCannotBeReadComesBackWithTheError() throws Exception {
        Activity start = StartTest.launch();
        start.findViewById(R.id.main_camera_button).performClick();
        CameraActivity camera = next(start, CameraActivity.class);
        // A file URI that points nowhere goes through to the editor, which has to finish on its
        // own with an error result.
        camera.onActivityResult(100, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///no/such/image.jpg")));
        returnTo(start, camera);
        EditorActivity editor = next(start, EditorActivity.class);
        // returnTo asserts that the editor has already finished, with no save clicked.
        returnTo(start, editor);
        EditorTest.settle(100);
        // The start then shows a snackbar; its text view is found through the design library's
        // snackbar_text id in the decor view, and it must name the missing file.
        TextView message = start.getWindow().getDecorView().findViewById(id.snackbar_text);
        assertTrue(message.getText().toString().contains("image.jpg"));
    }
}
