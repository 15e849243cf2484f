/*
 * Runs a full-screen camera screen that shows a live preview and either captures a photo or lets
 * the user pick one from the gallery, then returns the result to the calling activity. One
 * CameraSession is bound to the layout and shared by every handler. onResume builds a
 * CameraPreviewView from the session's camera, and onPause releases the camera and removes that
 * view, so the two must stay paired. A captured JPEG is decoded and stored on the App singleton
 * rather than put in the result Intent. Gallery imports go through a permission request (code 101)
 * and a pick intent (code 100).
 */
package com.quarero.polaroidfx;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.databinding.DataBindingUtil;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.quarero.polaroidfx.databinding.CameraActivityBinding;
import com.quarero.polaroidfx.camera.CameraSession;
import com.quarero.polaroidfx.helpers.App;
import com.quarero.polaroidfx.helpers.PermissionCallback;
import com.quarero.polaroidfx.helpers.PermissionHelper;
import com.quarero.polaroidfx.helpers.TypefaceHelper;
import com.quarero.polaroidfx.views.CameraFocusView;
import com.quarero.polaroidfx.views.CameraPreviewView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class CameraActivity extends AppCompatActivity implements CameraPreviewView.ICameraPreviewView {

    /**
     * Final and data-bound, so the layout bindings and the click handlers all work on the same
     * instance.
     */
    private final CameraSession cameraSession = new CameraSession();
    private CameraPreviewView preview;
    private FrameLayout previewContainer;
    /**
     * Bundle key that onSaveInstanceState writes the camera id under and onCreate reads it back
     * from.
     */
    private final String cameraIdKey = "currentCameraId";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.logMethod(new Object() {
        });
        final CameraActivityBinding binding = DataBindingUtil.setContentView(
                this, R.layout.activity_camera
        );

        binding.setCameraSession(cameraSession);
        initViews();
        // This runs before onResume, so startPreview already sees the restored camera id. If the
        // key is missing, the back-facing constant is used.
        if (savedInstanceState != null) {
            cameraSession.setCameraId(savedInstanceState.getInt(cameraIdKey, Camera.CameraInfo.CAMERA_FACING_BACK));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reapplied on every start rather than set once in onCreate.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    @Override
    protected void onPause() {
        super.onPause();
        App.logMethod(new Object() {
        });
        // Releasing here, and not in onDestroy, frees the camera whenever the screen leaves the
        // foreground.
        stopPreview();
    }

    @Override
    protected void onResume() {
        super.onResume();
        App.logMethod(new Object() {
        });
        startPreview();

        // Track in Google Analytics
        Tracker tracker = App.getInstance().getDefaultTracker();
        tracker.setScreenName("Camera");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        App.logMethod(new Object() {
        });
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // this will retain camera ID in, for example, orientation change.
        savedInstanceState.putInt(cameraIdKey, cameraSession.getCameraId());
    }

    private void initViews() {
        previewContainer = findViewById(R.id.camera_placeholder_view);
        TextView cameraFooterTextView = findViewById(R.id.camera_footer_text_view);
        TypefaceHelper.setFont(this, cameraFooterTextView);
    }

    private void startPreview() {

        String err = cameraSession.getErrorMessage();
        App.logMethod(new Object() {
        });
        // An error message or a missing camera leads to the snackbar branch. The activity finishes
        // only when the snackbar times out, so any other kind of dismissal leaves the screen open
        // with no preview.
        if (!TextUtils.isEmpty(err) || cameraSession.getCamera() == null) {

            Snackbar.make(findViewById(android.R.id.content), err, Snackbar.LENGTH_SHORT).setCallback(new Snackbar.Callback() {
                @Override
                public void onDismissed(Snackbar snackbar, int event) {
                    super.onDismissed(snackbar, event);
                    if (event == DISMISS_EVENT_TIMEOUT) {
                        finish();
                    }
                }
            }).show();

        } else {
            preview = new CameraPreviewView(this, cameraSession.getCamera(), cameraSession.getCameraId());
            // Index 0 puts the preview under the container's other children, such as the focus
            // indicators added later.
            previewContainer.addView(preview, 0);
        }
    }

    private void stopPreview() {
        // important: release the camera immediately on pause event
        cameraSession.releaseCamera();
        // Lets stopPreview run when no preview was ever added, for example after the error branch
        // or twice in a row.
        if (preview != null) {
            previewContainer.removeView(preview);
            preview = null;
        }
    }

    /**
     * takePicture passes this as its JPEG callback, so data holds compressed image bytes.
     */
    private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            handleCapturedPhoto(data);
        }
    };

    public void capturePhoto(View view) {
        Answers.getInstance().logCustom(new CustomEvent("Take a Photo"));

        // With no open camera the tap is ignored, but the analytics event above has still been
        // sent.
        if (cameraSession.getCamera() != null) {
            cameraSession.getCamera().takePicture(null, null, pictureCallback);
        }
    }

    public void closeCamera(View view) {
        finish();
    }

    public void toggleFlashMode(View view) {
        cameraSession.toggleFlashMode();
    }

    public void toggleGridMode(View view) {
        cameraSession.toggleGridMode();
    }

    public void importPhoto(View view) {
        // Request code 101 must match the check in onRequestPermissionsResult. pickImage can be
        // reached from either path.
        PermissionHelper.requestPermission(this, 101, new PermissionCallback() {
            @Override
            public void onGranted() {
                pickImage();
            }
        });
    }

    private void pickImage() {
        Intent importIntent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        importIntent.setType("image/*");
        startActivityForResult(importIntent, 100);
    }

    /**
     * The order matters: the old camera is released and its view removed before switching, so
     * startPreview builds a new view for the new id.
     */
    public void flipCamera(View view) {
        // Remove preview layout before rearranging surface view
        stopPreview();
        // Switch to the other camera
        cameraSession.flipCamera();
        // Again display preview but flip side this time
        startPreview();
    }

    /**
     * Decodes the captured photo, hands it to the app and returns to the caller.
     */
    private void handleCapturedPhoto(byte[] data) {

        App.log("Captured data size: " + data.length);


        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decoded as mutable, so the bitmap can be modified in place rather than copied first.
        options.inMutable = true;
        Bitmap capturedImageBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);

        // decodeByteArray returns null when the bytes cannot be decoded as an image.
        if (capturedImageBitmap != null) {
            // save bitmap to global singleton for later usage!
            App.getInstance().setCapturedBitmap(capturedImageBitmap);

            Intent activityResultIntent = new Intent();
            // The result holds only the back-camera flag; the bitmap itself reaches the caller
            // through the App singleton.
            activityResultIntent.putExtra("com.quarero.polaroidfx.IsPhotoFromBackCamera", cameraSession.isBackCamera());
            setResult(RESULT_OK, activityResultIntent);
            finish();
        } else {
            App.showMessage(this, R.string.camera_decode_error);
            // Waits 1500 ms so the message can be seen before the activity closes.
            findViewById(android.R.id.content).postDelayed(this::finish, 1500);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled pick leaves the camera screen open.
        if (resultCode != RESULT_OK) {
            return;
        }

        if (requestCode == 100) {
            // Passes the picker's own Intent, which carries the chosen image, back as the result,
            // marked with an extra as an import.
            setResult(RESULT_OK, data);
            data.putExtra("com.quarero.polaroidfx.ImportFromCameraView", true);
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 101) {
            // grantResults can be empty when the request is interrupted, hence the length check.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                pickImage();
            } else {
                App.log("Write permission wasn't granted (during import)");
            }
        }
    }

    @Override
    public void onPreviewFocusedOnPoint(int x, int y) {
        CameraFocusView focusIndicatorView = new CameraFocusView(this);
        // Size is in pixels. For a touch at (300, 500) the margins come out to 200 and 450, which
        // centres the 200-pixel square on the touch. Near the top or left edge the margins go
        // negative.
        int size = 200;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
        // left and top margin so it matches the touch place
        params.leftMargin = x - (size / 2);
        params.topMargin = y - (size / 2);
        focusIndicatorView.setLayoutParams(params);
        previewContainer.addView(focusIndicatorView);
    }

}
