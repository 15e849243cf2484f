/*
 * Full-screen camera screen built on CameraView: it either captures a photo or hands off a picked
 * gallery image, then finishes with a result for its caller. The layout is bound to a
 * CameraViewModel2, which holds the flash and grid toggle state, while this activity applies each
 * returned state to the camera. Camera open, close and destroy run on the single RxJava scheduler,
 * so they stay off the main thread and run in the order the lifecycle calls them. A captured
 * picture is written to photo.jpeg in the app's files directory, and the result says whether it
 * came from the back camera. The facing is saved in the instance state and restored on
 * re-creation.
 */
package com.quarero.polaroidfx.ui;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import android.databinding.DataBindingUtil;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.quarero.polaroidfx.helpers.App;
import com.quarero.polaroidfx.R;
import com.quarero.polaroidfx.databinding.ActivityCamera2Binding;
import com.quarero.polaroidfx.helpers.MiscUtils;
import com.quarero.polaroidfx.helpers.PermissionHelper;
import com.quarero.polaroidfx.helpers.TypefaceHelper;
import com.quarero.polaroidfx.viewModels.CameraViewModel2;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.jakewharton.rxbinding2.view.RxView;
import com.otaliastudios.cameraview.CameraException;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraOptions;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.PictureResult;
import com.otaliastudios.cameraview.controls.Facing;
import com.otaliastudios.cameraview.controls.Flash;
import com.otaliastudios.cameraview.controls.Grid;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

public class CameraActivity2 extends AppCompatActivity {
    private static final String CAMERA_ID_KEY = "currentCameraId";

    private CameraView cameraView;
    private CameraViewModel2 mViewModel;
    private CompositeDisposable compositeDisposable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mViewModel = new CameraViewModel2();
        compositeDisposable = new CompositeDisposable();

        App.logMethod(new Object(){});

        // If inflating or binding the layout throws, the activity finishes and returns at once, so
        // none of the later steps touch a null cameraView.
        try {
            ActivityCamera2Binding binding = DataBindingUtil.setContentView(this, R.layout.activity_camera2);
            binding.setViewModel(mViewModel);
            cameraView = binding.cameraView;
        } catch (RuntimeException e) {
            e.printStackTrace();
            finish();
            return;
        }
        // pick the second largest picture size (or the only one)
        cameraView.setPictureSize(list -> {
            // Sorts the sizes in descending natural order and keeps the second one. For example,
            // sizes of 4000x3000, 1920x1080 and 640x480 sort largest first and 1920x1080 is
            // picked. A one-element list yields index 0.
            Collections.sort(list, Collections.reverseOrder());
            return Collections.singletonList(list.get(list.size() <= 1 ? 0 : 1));
        });
        cameraView.addCameraListener(new CameraListener() {
            @Override
            public void onCameraOpened(@NonNull CameraOptions options) {
            }

            @Override
            public void onCameraError(@NonNull CameraException e) {
                // Any camera error shows its message and closes the screen once the snackbar times
                // out.
                CameraActivity2.this.showErrorAndClose(e.getMessage());
            }

            @Override
            public void onPictureTaken(@NonNull PictureResult result) {
                // The file name is fixed, so each capture overwrites the previous one; the saved
                // file, which may be null, is passed to onFileTaken.
                result.toFile(new File(CameraActivity2.this.getFilesDir(), "photo.jpeg"), file -> {
                    onFileTaken(file);
                });
            }
        });

        if (savedInstanceState != null) {
            // Restores the facing saved in onSaveInstanceState, with BACK as the default when the
            // key is absent.
            Facing facing = Facing.valueOf(savedInstanceState.getString(CAMERA_ID_KEY, Facing.BACK.name()));
            cameraView.setFacing(facing);
        }

        // set font on TextView
        TypefaceHelper.setFont(this, findViewById(R.id.camera_footer_text_view));

        // Debounce turns a burst of taps into one flip, emitted 400 ms after the last tap.
        // observeOn moves that emission back to the main thread, since debounce emits on a
        // background scheduler. The subscription is disposed in onDestroy.
        compositeDisposable.add(RxView.clicks(findViewById(R.id.camera_flip_button))
                .debounce(400, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(aVoid -> flipCamera()));
    }


    /**
     * Hide additional parts of the System UI.
     */
    @Override
    protected void onStart() {
        super.onStart();
        MiscUtils.makeFullScreen(getWindow());
    }


    @SuppressLint("CheckResult")
    @Override
    protected void onPause() {
        super.onPause();
        App.logMethod(new Object(){});

        // Close runs asynchronously on the same single thread as open and destroy, so a quick
        // pause and resume cannot reorder the calls. The result is ignored and errors are only
        // printed.
        Observable.fromCallable(() -> {
            cameraView.close();
            return 1;
        }).subscribeOn(Schedulers.single()) //call close() in background
                .subscribe((Integer i) -> {
                    //Everything is good
                }, Throwable::printStackTrace);
    }

    @SuppressLint("CheckResult")
    @Override
    protected void onResume() {
        super.onResume();
        App.logMethod(new Object(){});

        // Opening is queued on the single thread, behind any close still pending from onPause.
        Observable.fromCallable(() -> {
            cameraView.open();
            return 1;
        }).subscribeOn(Schedulers.single()) //call open() in background
                .subscribe((Integer i) -> {
                    //Everything is good
                }, Throwable::printStackTrace);

        // Google Analytics
        Tracker tracker = App.getDefaultTracker();
        // Records a "Camera" screen view each time the screen resumes.
        tracker.setScreenName("Camera");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @SuppressLint("CheckResult")
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Destroy is queued after any pending open or close on the same thread. The flip-click
        // subscription is disposed below.
        Observable.fromCallable(() -> {
            cameraView.destroy();
            return 1;
        }).subscribeOn(Schedulers.single()) //call destroy() in background
        .subscribe((Integer i) -> {
                    //Everything is good
                }, Throwable::printStackTrace);

        compositeDisposable.dispose();


        App.logMethod(new Object(){});
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the enum name, which onCreate turns back into a Facing with valueOf.
        outState.putString(CAMERA_ID_KEY, cameraView.getFacing().name());
    }



    ///////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////
    // XML Click Handlers
    ///////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////

    public void capturePhoto(View view) {
        //Answers event
        Answers.getInstance().logCustom(new CustomEvent("Take a Photo"));
        // The picture arrives later through onPictureTaken; a synchronous failure is only shown as
        // a toast.
        try {
            cameraView.takePicture();
        } catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Finishes without setting a result.
     */
    public void closeCamera(View view) {
        finish();
    }


    public void toggleFlashMode(View view) {
        // The view model returns the new state, which is false whenever flash is unsupported.
        // TORCH keeps the light on continuously rather than firing it at capture time.
        cameraView.setFlash(mViewModel.toggleFlashMode() ? Flash.TORCH : Flash.OFF);
    }


    public void toggleGridMode(View view) {
        // Maps the toggled grid state to a 3x3 overlay or no grid.
        cameraView.setGrid(mViewModel.toggleGridMode() ? Grid.DRAW_3X3 : Grid.OFF);
    }


    /**
     * If the permission dialog is answered, onRequestPermissionsResult with the same code 101
     * resumes the import.
     */
    public void importPhoto(View view) {
        // 101: permission request code for import
        PermissionHelper.requestPermission(this, 101, () -> importPhoto_Continue());
    }

    private void importPhoto_Continue() {
        // Opens a picker for external images; the chosen image comes back through onActivityResult
        // with the IMPORT code.
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        try {
            startActivityForResult(photoPickerIntent, RequestCode.IMPORT);
        } catch (ActivityNotFoundException ex) {
            // No app can handle the pick intent, so a message is shown and the camera stays open.
            Toast.makeText(this, R.string.activity_not_found, Toast.LENGTH_LONG).show();
        }
    }

    /*
     ================
     PRIVATE METHODS
     ================
    */

    private void flipCamera() {
        try {
            cameraView.toggleFacing();
        } catch (Exception e) {
            // A failed flip is treated like a camera error: a message, then close.
            showErrorAndClose(e.getMessage());
        }
    }

    private void onFileTaken(File file) {
        // A missing file shows a decode error, and finishing is posted 200 ms later on the camera
        // view rather than called at once.
        if (file == null || !file.exists()) {
            App.showMessage(this, R.string.camera_decode_error);
            cameraView.postDelayed(this::finish, 200);
        } else {
            Intent returnIntent = new Intent();
            // The facing is read when the file is delivered and returned so the caller knows which
            // camera took the photo.
            boolean isPhotoFromBackCamera = cameraView.getFacing() == Facing.BACK;
            returnIntent.putExtra("com.quarero.polaroidfx.IsPhotoFromBackCamera", isPhotoFromBackCamera);
            setResult(RESULT_OK, returnIntent);
            finish();    //finishing activity
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        // A cancelled or failed pick is ignored and the camera stays open.
        if (resultCode != RESULT_OK) {
            return;
        }

        // Passes the picker's intent straight back as this activity's result, marked with an extra
        // so the caller can tell an import from a capture.
        if (requestCode == RequestCode.IMPORT && imageReturnedIntent != null) {
            setResult(RESULT_OK, imageReturnedIntent);
            imageReturnedIntent.putExtra("com.quarero.polaroidfx.ImportFromCameraView", true);
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only code 101 is handled, and only the first grant result is checked.
        switch (requestCode) {
            case 101:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    importPhoto_Continue();
                } else {
                    App.log("Write permission wasn't granted (during import)");
                }
                break;
        }
    }

    private void showErrorAndClose(String message) {
        // The activity finishes only when the snackbar times out; a swipe or any other dismissal
        // leaves it open.
        Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_SHORT)
                .addCallback(new Snackbar.Callback() {
                    @Override
                    public void onDismissed(Snackbar transientBottomBar, int event) {
                        if (event == DISMISS_EVENT_TIMEOUT) {
                            finish();
                        }
                    }
                }).show();
    }

    /*
     ===========
     INNER CLASS
     ===========
    */

    private final class RequestCode {
        /**
         * Kept distinct from the permission request code 101.
         */
        static final int IMPORT = 100;
    }

}
