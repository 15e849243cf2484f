package com.quarero.polaroidfx;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.crashlytics.android.Crashlytics;
import com.quarero.polaroidfx.databinding.EditorBinding;
import com.quarero.polaroidfx.fragments.AdjustmentToolFragment;
import com.quarero.polaroidfx.fragments.FilmToolFragment;
import com.quarero.polaroidfx.fragments.FilterToolFragment;
import com.quarero.polaroidfx.fragments.OverlayFragment;
import com.quarero.polaroidfx.fragments.TextOverlayFragment;
import com.quarero.polaroidfx.fragments.TextToolFragment;
import com.quarero.polaroidfx.fragments.TextureToolFragment;
import com.quarero.polaroidfx.helpers.App;
import com.quarero.polaroidfx.helpers.ImageHelper;
import com.quarero.polaroidfx.helpers.TypefaceHelper;
import com.quarero.polaroidfx.model.filters.NativeImageProcessor.NativeImageProcessor;
import com.quarero.polaroidfx.state.EditState;
import com.quarero.polaroidfx.state.EditState.ToolType;
import com.quarero.polaroidfx.widgets.PfxToolbar;
import com.github.chrisbanes.photoview.PhotoView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.IOException;

/**
 * Photo editor. Allows a user to edit a photo by applying all kinds of effects and filters.
 */
public class EditorActivity extends AppCompatActivity
        implements AdjustmentToolFragment.AdjustmentListener, OverlayFragment.OverlayListener,
        FilmToolFragment.FilmListener, FilterToolFragment.FilterListener,
        TextToolFragment.TextToolListener, TextOverlayFragment.TextOverlayListener,
        TextureToolFragment.TextureListener {

    /**
     * What ApplyEditsTask does once the pending edits are in mFullBitmap: REMOVE drops the preview
     * view, UPDATE refits the photo and builds a new preview, and SAVE drops the preview and then
     * starts the save task.
     */
    public enum PendingAction {
        APPLY_REMOVE_PERFORMANCE_BITMAPS, APPLY_UPDATE_PERFORMANCE_BITMAPS, SAVE
    }

    // the current edit state
    private EditState mEditState;
    // the photo view
    private PhotoView mPhotoView;
    // a view displaying the frame
    private ImageView mFrameView;
    // a view displaying the temporary filtered image
    private ImageView mFilteredView;
    // a view displaying the current text
    private ImageView mTextView;
    // the full size photo
    private Bitmap mFullBitmap;
    // the bounds of the inner bitmap from the point of view of the PhotoView
    private Rect mFrameBounds;
    // task for loading the photo
    private AsyncTask mLoadTask;
    // history of the preview bitmaps
    public PreviewHistory mHistory;
    // a temporary bitmap used for previewing during the filtering and color adjustment
    public Bitmap mPreviewBitmap;
    // reference to any adjustment fragment displayed
    private AdjustmentToolFragment mAdjustmentFragment;
    // reference to the overlay fragment being displayed
    private OverlayFragment mOverlayFragment;
    // reference to the current text tool fragment being displayed
    private TextToolFragment mTextToolFragment;
    // reference to the current text overlay fragment being displayed
    private TextOverlayFragment mTextOverlayFragment;
    // interstitial ad shown before returning the result
    private InterstitialAd mInterstitialAd;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.logMethod(new Object() {});

        mHistory = new PreviewHistory();
        EditorBinding binding = DataBindingUtil.setContentView(this, R.layout.activity_editor);
        // A missing extra counts as false, so interstitial ads are loaded unless the caller passes
        // true.
        Boolean isPrime = getIntent().getBooleanExtra("com.quarero.polaroidfx.IsPrime", false);

        mEditState = new EditState();
        binding.setEditState(mEditState);

        // On a fresh start FILM is the default tool. On recreation the selected tool comes from
        // the bundle key written in onSaveInstanceState, so both keys must stay identical.
        if (savedInstanceState == null) {
            // select the default tool
            mEditState.setSelectedTool(ToolType.FILM);
        }
        else {
            ToolType toolType = (ToolType)savedInstanceState.getSerializable("SelectedTool");
            mEditState.setSelectedTool(toolType);

            // restore the references to the overlays
            Fragment overlay = getSupportFragmentManager().findFragmentById(R.id.editor_overlay_container);
            // The fragment manager restores overlay fragments by itself, so only the references
            // are relinked here. Creating new ones would stack a second overlay in the container.
            // Only one of the two overlay types is expected in the container at a time.
            if (overlay instanceof OverlayFragment) {
                mOverlayFragment = (OverlayFragment)overlay;
            }
            else if (overlay instanceof TextOverlayFragment) {
                mTextOverlayFragment = (TextOverlayFragment)overlay;
            }
        }

        setupViews();

        // load the photo
        mLoadTask = new LoadPhotoTask().execute();

        // prepare ads
        mInterstitialAd = new InterstitialAd(this);
        if("standard".equals("standard") && !isPrime) {
            mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
            mInterstitialAd.loadAd(new AdRequest.Builder().build());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        App.logMethod(new Object() {});
        hideSystemUi();
    }

    @Override
    protected void onPause() {
        super.onPause();
        App.logMethod(new Object() {});
    }

    @Override
    protected void onResume() {
        super.onResume();
        App.logMethod(new Object() {});
        // track
        Tracker t = App.getInstance().getDefaultTracker();
        t.setScreenName("Create a Polaroid");
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onStop() {
        super.onStop();
        App.logMethod(new Object() {});
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        App.logMethod(new Object() {});

        if (mLoadTask != null) {
            mLoadTask.cancel(true);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // save the state of the selected tool
        outState.putSerializable("SelectedTool", mEditState.getSelectedTool());
    }

    @Override
    public void onBackPressed() {
        // Back never leaves directly; it always goes through the confirmation dialog.
        confirmExit();
    }

    /**
     * Sets up references to the editor's views.
     */
    private void setupViews() {
        PfxToolbar toolbar = findViewById(R.id.toolbar);

        Button filmButton = findViewById(R.id.editor_tool_film_button);
        Button textureButton = findViewById(R.id.editor_tool_texture_button);
        Button filterButton = findViewById(R.id.editor_tool_filter_button);
        Button adjustButton = findViewById(R.id.editor_tool_adjust_button);
        Button textButton = findViewById(R.id.editor_tool_text_button);
        mPhotoView = findViewById(R.id.editor_photo_image_view);
        mFrameView = findViewById(R.id.editor_frame_image_view);
        mTextView = findViewById(R.id.editor_text_image_view);

        // setup toolbar
        toolbar.showTitleText(R.string.app_name);
        toolbar.showBackButton();
        toolbar.setRightButtonIcon(R.drawable.ic_toolbar_save);

        TypefaceHelper.applyTypeface(this, filmButton, textureButton, filterButton, adjustButton, textButton);

        // set the initial display layout for the photo view
        mPhotoView.setScaleType(ImageView.ScaleType.CENTER);
    }

    /**
     * Displays or hides the progress bar
     */
    public void setProgressVisible(boolean visible) {
        findViewById(R.id.editor_progress_bar).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Sets up the size of the frame to match the container and builds the inner polaroid. Persists
     * the sampling factor of the frame.
     * @param skipLayout Don't update the layout of the views, just update the drawable. Use this every
     *                   time the view layouts don't change as a result of updating the frame.
     */
    private void setupPhotoFrame(boolean skipLayout) {
        // get the name of the drawable for the frame
        String frameName = String.format("editor_frame_%02d_%02d", mEditState.getFilm(), mEditState.getTexture());

        // calculate the optimal sample factor for decoding the drawable and load the drawable
        int samplingFactor = ImageHelper.calculateSampleSize(frameName, mFrameView);
        Drawable frameDrawable = null;

        try {
            frameDrawable = ImageHelper.loadDrawable(frameName, samplingFactor, this);
        }
        catch (OutOfMemoryError e) {
            Crashlytics.log(0, "EditorActivity", "OOME: setupPhotoFrame() | factor " + samplingFactor + ". Mem => " + App.getMemoryUsage());
            Crashlytics.logException(e);
            // On an out-of-memory error the sampling factor is doubled, which halves each side of
            // the decoded frame, e.g. 2 becomes 4. The decode is then retried once; a second
            // failure is not caught here.
            samplingFactor *= 2;
            frameDrawable = ImageHelper.loadDrawable(frameName, samplingFactor, this);
        }

        // sanity check
        assert frameDrawable != null;

        // set the frame drawable
        mFrameView.setImageDrawable(frameDrawable);
        // The factor stored here is the one actually used, including a doubled retry value.
        // getCropRect below is given the same factor.
        mEditState.setSampleSize(samplingFactor);

        // With skipLayout only the frame drawable changes. mFrameBounds, the margins and the photo
        // position stay as they were.
        if (skipLayout) {
            return;
        }

        // get the position of the inner photo
        mFrameBounds = ImageHelper.getInnerBounds(mFrameView);
        // Without inner bounds the views keep their previous layout, and mFrameBounds stays null.
        if (mFrameBounds == null) {
            App.showMessage(this, "Unable to get inner bitmap position.");
            return;
        }

        // get the crop rectangle of the photo inside the frame
        Rect crop = ImageHelper.getCropRect(mFrameView.getImageMatrix(), mEditState.getFilm(), samplingFactor);

        // get the layout params of the image views
        mPhotoView.getAttacher().resizing = true;
        FrameLayout.LayoutParams frameLp = (FrameLayout.LayoutParams)mFrameView.getLayoutParams();
        FrameLayout.LayoutParams photoLp = (FrameLayout.LayoutParams)mPhotoView.getLayoutParams();
        FrameLayout.LayoutParams textLp = (FrameLayout.LayoutParams)mTextView.getLayoutParams();

        // update the photo and text view layout inner margins
        photoLp.setMargins(
                frameLp.leftMargin + mFrameBounds.left + crop.left,
                frameLp.topMargin + mFrameBounds.top + crop.top,
                frameLp.rightMargin + mFrameBounds.left + crop.right,
                frameLp.bottomMargin + mFrameBounds.top + crop.bottom);

        mPhotoView.setLayoutParams(photoLp);

        // The text view covers the whole inner area without the film crop, so text can extend over
        // parts of the photo area that the crop hides.
        textLp.setMargins(
                frameLp.leftMargin + mFrameBounds.left,
                frameLp.topMargin + mFrameBounds.top,
                frameLp.rightMargin + mFrameBounds.left,
                frameLp.bottomMargin + mFrameBounds.top);

        mTextView.setLayoutParams(textLp);

        // wait for the photo view layout to be updated
        mPhotoView.post(() -> {
            mPhotoView.setImageBitmap(mFullBitmap);
            fitPhotoToFrame();
            mPhotoView.getAttacher().resizing = false;
        });
    }

    /**
     * Crops the bitmap display on screen. Used before applying any filters.
     * @return The cropped bitmap.
     */
    private Bitmap cropVisibleBitmap() {
        Matrix m = new Matrix();
        mPhotoView.getDisplayMatrix(m);

        float[] matrixData = new float[9];

        m.getValues(matrixData);

        float scale = mPhotoView.getScale();

        // Translation is negative when the photo is panned, so its absolute value divided by the
        // scale gives the bitmap offset. For example, scale 2, translation (-400, -300) and a
        // 1000x800 view give x=200, y=150, w=500, h=400.
        int x = (int)(Math.abs(matrixData[Matrix.MTRANS_X]) / scale);
        int y = (int)(Math.abs(matrixData[Matrix.MTRANS_Y]) / scale);
        int w = (int)(mPhotoView.getWidth() / scale);
        int h = (int)(mPhotoView.getHeight() / scale);

        // When the visible window would run past the bitmap edge, e.g. zoomed out further than the
        // bitmap covers, the full bitmap itself is returned uncropped. Callers must not modify the
        // result in place.
        if (x + w > mFullBitmap.getWidth() || y + h > mFullBitmap.getHeight()) {
            return mFullBitmap;
        }

        return Bitmap.createBitmap(mFullBitmap, x, y, w, h);
    }

    /**
     * Replace the full size bitmap and keep the current zoom and scroll position.
     * @param updatedBitmap Updated version of the full size photo.
     */
    private void replaceBitmapKeepZoom(Bitmap updatedBitmap) {
        // get the current image matrix
        Matrix m = new Matrix();
        mPhotoView.getAttacher().getSuppMatrix(m);

        // replace the full size bitmap
        mPhotoView.setImageBitmap(updatedBitmap);
        mPhotoView.getAttacher().setDisplayMatrix(m);
    }

    /**
     * Fits the full size photo to the frame displayed on screen.
     */
    private void fitPhotoToFrame() {
        float widthRatio = (float)mPhotoView.getWidth() / mFullBitmap.getWidth();
        float heightRatio = (float)mPhotoView.getHeight() / mFullBitmap.getHeight();

        // Landscape photos are scaled by height and portrait or square ones by width, so the
        // shorter side matches the view. For example, 4000x3000 in a 1000x1000 view gives 0.25,
        // making the photo 1000x750. The same photo in a 1000x600 view gives 0.2, i.e. 800x600.
        float scale = mFullBitmap.getWidth() >= mFullBitmap.getHeight() ? heightRatio : widthRatio;

        mPhotoView.setScaleLevels(scale, scale * 1.75f, scale * 3);
        mPhotoView.setScale(scale);
    }

    /**
     * Handles click events on the tool buttons.
     * @param v The view that was clicked.
     */
    public void openTool(View v) {
        // transform the view id into a tool type
        ToolType type = toolForViewId(v.getId());

        // check if the tool is not already open
        if (mEditState.getSelectedTool() == type) {
            return;
        }

        selectTool(type);
    }

    /**
     * Selects the specified tool and replaces the current menu fragment with the corresponding one.
     * @param type The type of tool to select.
     */
    private void selectTool(ToolType type) {
        // check if we need to display a temporary image for previewing
        if (type == ToolType.FILTER || type == ToolType.ADJUSTMENT) {
            if (mPreviewBitmap == null) {
                createPreview();
            }
        }
        else if (mPreviewBitmap != null) {
            resetPreview();
        }

        // check if we need to add the text overlay
        if (type == ToolType.TEXT) {
            if (mTextOverlayFragment == null) {
                mTextOverlayFragment = TextOverlayFragment.newInstance(mFrameBounds);
                getSupportFragmentManager().beginTransaction().add(R.id.editor_overlay_container, mTextOverlayFragment).commit();
            }
        }
        else if (mTextOverlayFragment != null) {
            commitTextOverlay();
        }

        // lock the photo view for the filter, adjustment and text tools so that the user doesn't
        // zoom or pan the image while previewing
        if (mPhotoView != null) {
            mPhotoView.getAttacher().locked =
                    type == ToolType.FILTER ||
                    type == ToolType.ADJUSTMENT ||
                    type == ToolType.TEXT;
        }

        // submenu being created with the new tool type
        Fragment submenu = null;

        // create the actual submenu fragment
        switch (type) {
            case FILM:
                submenu = FilmToolFragment.newInstance(mEditState.getFilm());
                break;
            case TEXTURE:
                submenu = TextureToolFragment.newInstance(mEditState.getTexture());
                break;
            case FILTER:
                submenu = FilterToolFragment.newInstance(mEditState.getFilm());
                break;
            case ADJUSTMENT:
                mAdjustmentFragment = new AdjustmentToolFragment();
                submenu = mAdjustmentFragment;
                break;
            case TEXT:
                mTextToolFragment = new TextToolFragment();
                submenu = mTextToolFragment;
                break;
        }

        // attach the fragment to the container
        getSupportFragmentManager().beginTransaction().replace(R.id.editor_submenu_container, submenu).commit();

        // update the selected tool
        mEditState.setSelectedTool(type);
    }

    /**
     * Creates the temporary filtered bitmap. The bitmap is needed only for these
     * tools: filter and adjust.
     */
    private void createPreview() {
        // copy the visible part of the full size photo
        mPreviewBitmap = cropVisibleBitmap().copy(mFullBitmap.getConfig(), true);

        // create the view if necessary
        if (mFilteredView == null) {
            mFilteredView = new ImageView(this);
            // The filtered view shares the photo view's layout params object, so it gets the same
            // margins over the frame.
            mFilteredView.setLayoutParams(mPhotoView.getLayoutParams());

            // insert the filtered view into the container
            FrameLayout vg = findViewById(R.id.editor_container_view);
            // Index 1 places the filtered view right above the container's first child and below
            // all later children.
            vg.addView(mFilteredView, 1);
        }

        // show the filtered
        mFilteredView.setImageBitmap(mPreviewBitmap);

        // add it to the history
        mHistory.add(mPreviewBitmap);
    }

    /**
     * Restores the main image view by hiding the filtered view. Pending edits are applied to the
     * full size bitmap first.
     */
    private void resetPreview() {
        // Nothing pending means the preview can simply be dropped. Otherwise the edits are applied
        // to the full size photo first, and the preview view is removed in onPostExecute.
        if (mEditState.getAdjustments().filterIndex == -1 && !mEditState.hasAdjustments() && mEditState.getAdjustments().rotation <= 0) {
            removePreviewView();
        }
        else {
            new ApplyEditsTask().execute(PendingAction.APPLY_REMOVE_PERFORMANCE_BITMAPS);
        }
    }

    /**
     * Removes the preview view.
     */
    private void removePreviewView() {
        mPreviewBitmap = null;

        if (mFilteredView != null) {
            FrameLayout vg = (FrameLayout)mFilteredView.getParent();
            vg.removeView(mFilteredView);
            mFilteredView = null;
        }
    }

    private void commitTextOverlay() {
        // update the text image view
        Bitmap textBitmap = mTextOverlayFragment.getTextBitmap();
        if (textBitmap != null) {
            mTextView.setImageBitmap(textBitmap);
        }

        // remove the fragment from the container and set it to null
        getSupportFragmentManager().beginTransaction().remove(mTextOverlayFragment).commit();
        mTextOverlayFragment = null;
    }

    private void removeOverlay() {
        // remove the fragment from the container and set it to null
        getSupportFragmentManager().beginTransaction().remove(mOverlayFragment).commit();
        mOverlayFragment = null;
    }

    /**
     * The overlay frame color changed
     * @param color The newly selected color.
     */
    @Override
    public void onFrameColorChanged(int color) {
        // update the edit state and set up the frame image
        mEditState.setFrameColor(color);
        setupPhotoFrame(true);
    }

    /**
     * The film/polaroid frame type changed
     * @param filmType The newly selected film.
     */
    @Override
    public void onFilmTypeChanged(int filmType) {
        // update the edit state and set up the frame image
        mEditState.setFilmType(filmType);
        setupPhotoFrame(false);
    }

    /**
     * A new filter has been created and needs to be previewed on screen.
     * @param previewBitmap The newly created filtered bitmap.
     * @param filterIdx The unique identifier of the filter that will be applied.
     */
    @Override
    public void onFilterPreview(Bitmap previewBitmap, int filterIdx) {
        // do the cleanup before working with the new bitmap
        mEditState.getAdjustments().reset();

        // update the current filter and display the filtered bitmap
        mEditState.getAdjustments().filterIndex = filterIdx;
        // Adjustment values are reset before the new filter index is stored, so the recorded state
        // describes only the newly chosen filter.
        mPreviewBitmap = previewBitmap;
        mFilteredView.setImageBitmap(previewBitmap);
    }

    /**
     * Change the overlay being displayed according to the current adjustment tool.
     * @param adjustmentType The type of adjustment tool being displayed.
     */
    @Override
    public void onAdjustmentSelected(AdjustmentToolFragment.AdjustmentChange adjustmentType) {
        if (mOverlayFragment == null) {
            mOverlayFragment = OverlayFragment.newInstance(mEditState.getAdjustments(), adjustmentType);
            getSupportFragmentManager().beginTransaction().add(R.id.editor_overlay_container, mOverlayFragment).commit();
        }
        else {
            mOverlayFragment.setAdjustmentChange(adjustmentType);
        }
    }

    /**
     * Resets the brightness, contrast and saturation values.
     */
    @Override
    public void onAdjustmentsReset() {
        if (mOverlayFragment != null) {
            removeOverlay();
        }
        mAdjustmentFragment.clearSelection();
        mEditState.getAdjustments().reset();

        if (mFilteredView != null) {
            // Resetting rebuilds the preview from the unchanged full size photo, discarding
            // everything drawn into the previous preview.
            mPreviewBitmap = cropVisibleBitmap().copy(mFullBitmap.getConfig(), true);
            mFilteredView.setImageBitmap(mPreviewBitmap);
        }
    }

    /**
     * Called when the adjustment values are submitted.
     * @param brightness Brightness value
     * @param saturation Saturation value
     * @param contrast Contrast value
     */
    @Override
    public void onAdjustmentsSubmitted(int brightness, float saturation, float contrast) {
        // save the adjustment values in the edit state
        mEditState.getAdjustments().brightness = brightness;
        mEditState.getAdjustments().saturation = saturation;
        mEditState.getAdjustments().contrast = contrast;

        // hide the overlay and reset the adjustment fragment selection
        removeOverlay();
        mAdjustmentFragment.clearSelection();
    }

    /**
     * Rotates the full size bitmap 90 degrees to the left.
     */
    @Override
    public void onRotate() {
        // if an overlay is currently displayed, remove it
        if (mOverlayFragment != null) {
            removeOverlay();
        }

        // reset the adjustment menu selection
        mAdjustmentFragment.clearSelection();

        // calculate the value of the new rotation angle
        int angle = mEditState.getAdjustments().rotation;
        // The angle steps down by 90 and wraps: 0, 270, 180, 90, 0. It always stays a multiple of
        // 90 in the range 0 to 270, and 0 means no rotation.
        if (angle == 0) angle = 360;
        angle -=  90;
        mEditState.getAdjustments().rotation = angle;

        // apply the rotation to the full size photo
        new ApplyEditsTask().execute(PendingAction.APPLY_UPDATE_PERFORMANCE_BITMAPS);
    }

    /**
     * Displays an updated preview bitmap.
     * @param bitmap The new preview bitmap.
     */
    @Override
    public void onPreviewUpdated(Bitmap bitmap) {
        mPreviewBitmap = bitmap;

        if (mFilteredView != null) {
            mFilteredView.setImageBitmap(bitmap);
        }
    }

    /**
     * Center the text overlay.
     */
    @Override
    public void onCenterText() {
        mTextOverlayFragment.centerText();
    }

    /**
     * Sets the text overlay back to the original state.
     */
    @Override
    public void onResetText() {
        mTextOverlayFragment.resetText();
    }

    /**
     * Set the text style.
     */
    @Override
    public void onTextStyleChanged(TextToolFragment.TextStyle style) {
        mTextOverlayFragment.setTextStyle(style);
    }

    /**
     * Hide the system bars after reverting the text fragment to tool selection.
     */
    @Override
    public void onTextToolReverted() {
        hideSystemUi();
    }

    /**
     * Show the typeface picker dialog.
     */
    @Override
    public void onShowTypefacePicker() {
        mTextToolFragment.showTypefacePicker();
    }

    /**
     * Show the keyboard.
     */
    @Override
    public void onShowKeyboard() {
        mTextToolFragment.showKeyboard();
    }

    /**
     * Asynchronous task used to load the inner photo as bitmap and display it into the photo view
     * corresponding to the current inner rectangle.
     */
    @SuppressLint("StaticFieldLeak")
    private class LoadPhotoTask extends AsyncTask<Void, Void, Bitmap> {
        private String errorMessage;

        @Override
        protected void onPreExecute() {
            setProgressVisible(true);
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            try {
                return mEditState.loadPhoto(getIntent(), EditorActivity.this);
            }
            catch (Exception e) {
                errorMessage = e.getMessage();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap photoBitmap) {
            setProgressVisible(false);

            if (photoBitmap != null) {
                // save the full size bitmap and set it up on screen
                mFullBitmap = photoBitmap;
                setupPhotoFrame(false);

                // wait a bit before creating the bitmap with the previously selected tool
                mPhotoView.post(() -> selectTool(mEditState.getSelectedTool()));
            }
            else {
                // return the error to the invoking activity
                Intent resultData = new Intent();
                // A load failure is also reported as RESULT_OK, so the caller has to check for
                // this error extra. errorMessage is null if the exception had no message.
                resultData.putExtra("com.quarero.polaroidfx.EditorError", errorMessage);
                setResult(RESULT_OK, resultData);
                finish();
            }
        }
    }

    /**
     * Asynchronous task used to perform pending edits and displays a progress dialog.
     */
    @SuppressLint("StaticFieldLeak")
    private class ApplyEditsTask extends AsyncTask<PendingAction, Void, Bitmap> {
        /**
         * The field is overwritten from the first execute argument in doInBackground, and
         * onPostExecute switches on it.
         */
        private PendingAction mAction = PendingAction.APPLY_REMOVE_PERFORMANCE_BITMAPS;
        private Bitmap mLutBitmap;
        // set when an edit could not be applied: the photo keeps only the edits made before it
        private boolean mFailed;

        @Override
        protected void onPreExecute() {
            // use window flags to disable user interaction
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

            setProgressVisible(true);

            // only load the LUT bitmap when a filter is selected
            if (mEditState.getAdjustments().filterIndex != -1) {
                // Both indices are shifted by one in the resource name, e.g. film 0 with filter 2
                // loads "editor_lut_01_03". A filterIndex of -1 means no filter, so no LUT is
                // loaded.
                int filmNumber = mEditState.getFilm() + 1;
                int filterNumber = mEditState.getAdjustments().filterIndex + 1;

                mLutBitmap = App.loadBitmap(String.format("editor_lut_%02d_%02d", filmNumber, filterNumber));
                assert mLutBitmap != null;
            }
        }

        @Override
        protected Bitmap doInBackground(PendingAction...actions) {
            // Only the first action is used; extra arguments are ignored.
            mAction = actions[0];

            final EditState.AdjustmentValues adjustmentValues = mEditState.getAdjustments();

            try {
                // update the full size photo for the current version of the applied edits
                if (adjustmentValues.filterIndex != -1 && mLutBitmap != null) {
                    ImageHelper.applyLut(mFullBitmap, mLutBitmap, false);
                }

                if (mEditState.hasAdjustments()) {
                    NativeImageProcessor.doBSC(mFullBitmap, adjustmentValues.brightness, adjustmentValues.saturation, adjustmentValues.contrast);
                }

                if (adjustmentValues.rotation > 0) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(adjustmentValues.rotation);
                    // Rotation produces a new bitmap that replaces mFullBitmap. The LUT and
                    // brightness steps above work on mFullBitmap directly.
                    mFullBitmap = Bitmap.createBitmap(mFullBitmap, 0, 0, mFullBitmap.getWidth(), mFullBitmap.getHeight(), matrix, false);
                }
            }
            catch (OutOfMemoryError | Exception e) {
                Crashlytics.log(0, "EditorActivity", "OOME: UpdateFullSizePhotoTask.doInBackground() | " + (mEditState.hasAdjustments() ? "A+" : "A-"));
                Crashlytics.logException(e);
                App.log("Unable to update the full size photo");
                mFailed = true;
            }

            return mFullBitmap;
        }

        @Override
        protected void onPostExecute(Bitmap updatedBitmap) {
            // restore the activity responsiveness to user input
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            setProgressVisible(false);
            // The edits now live in mFullBitmap, so the recorded values are cleared to keep a
            // later pass from applying them a second time.
            mEditState.getAdjustments().reset();
            replaceBitmapKeepZoom(updatedBitmap);
            if (mFailed) {
                App.showMessage(EditorActivity.this, "Unable to update the full size photo.");
            }

            switch (mAction) {
                case APPLY_REMOVE_PERFORMANCE_BITMAPS:
                    removePreviewView();
                    break;
                case APPLY_UPDATE_PERFORMANCE_BITMAPS:
                    fitPhotoToFrame();
                    createPreview();
                    break;
                case SAVE:
                    removePreviewView();
                    // after a failed edit the user is told instead, and a second save keeps the photo as it is
                    if (!mFailed) {
                        startSaveTask();
                    }
                    break;

            }
        }
    }

    /**
     * Confirm exit dialog.
     */
    private void confirmExit() {
        // show an alert dialog for confirm
        new AlertDialog.Builder(this)
                .setMessage(R.string.editor_exit_confirm)
                .setPositiveButton(R.string.yes, (dialog, which) -> super.onBackPressed())
                .setNegativeButton(R.string.no, (dialog, which) -> hideSystemUi())
                .show();
    }

    /**
     * Handles the back button in the toolbar.
     */
    public void onToolbarGoBack(View view) {
        confirmExit();
    }

    /**
     * Handles the right button in the toolbar.
     */
    public void onToolbarRightButtonClick(View view) {
        // apply any pending changes
        ToolType toolType = mEditState.getSelectedTool();

        if (toolType == ToolType.TEXT) {
            commitTextOverlay();
        }
        else if ((toolType == ToolType.FILTER || toolType == ToolType.ADJUSTMENT)
                && (mEditState.getAdjustments().filterIndex != -1 || mEditState.hasAdjustments() || mEditState.getAdjustments().rotation > 0)) {
            new ApplyEditsTask().execute(PendingAction.SAVE);
            return;
        }

        startSaveTask();
    }

    /**
     * Asynchronous task used to save the current state of the photo and build the result intent.
     */
    @SuppressLint("StaticFieldLeak")
    private class SaveTask extends AsyncTask<Void, Void, Intent> {
        @Override
        protected void onPreExecute() {
            // use window flags to disable user interaction but allow messages to be processed
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

            setProgressVisible(true);
        }

        @Override
        protected Intent doInBackground(Void... params) {
            return buildResultIntent(params);
        }

        @Override
        protected void onPostExecute(Intent data) {
            onSaveFinished(data);
        }

        protected Intent buildResultIntent(Void... params) {
            Intent data = null;

            try {
                // load the frame drawable at full size
                String frameName = String.format("editor_frame_%02d_%02d", mEditState.getFilm(), mEditState.getTexture());
                // For output the frame is decoded at full resolution (sample size 1). If that
                // yields null, the on-screen drawable is used, which may be downsampled.
                Drawable frameDrawable = ImageHelper.loadDrawable(frameName, 1, getBaseContext());

                // if the frame drawable could not be decoded, use the one from the frame view
                if (frameDrawable == null) {
                    frameDrawable = mFrameView.getDrawable();
                }

                // build the result intent
                data = mEditState.buildResult(cropVisibleBitmap(), frameDrawable, mTextView.getDrawable());
            }
            catch (IOException e) {
                e.printStackTrace();
                App.log("Unable to save edited photo: " + e.getMessage());
            }

            // A null intent is returned on IOException, and onSaveFinished shows the save error
            // instead of finishing.
            return data;
        }

        protected void onSaveFinished(Intent data) {
            // restore the activity responsiveness to user input
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            setProgressVisible(false);

            if (data != null) {
                // return the result to the invoking activity
                finishWithResult(data);
            }
            else {
                // show an error message
                App.showMessage(EditorActivity.this, getString(R.string.editor_save_error));
            }
        }
    }

    private void startSaveTask() {
        new SaveTask().execute();
    }

    /**
     * Closes the activity and returns the delivered intent as a result of the invocation.
     * @param result The result intent.
     */
    private void finishWithResult(final Intent result) {
        // show an interstitial ad if one is ready, otherwise finish directly
        if (mInterstitialAd.isLoaded()) {
            // show an interstitial ad
            mInterstitialAd.show();
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    setResult(RESULT_OK, result);
                    finish();
                }
            });
        }
        else {
            setResult(RESULT_OK, result);
            finish();
        }
    }

    /**
     * Maps the id of a tool button to the corresponding tool type.
     */
    private ToolType toolForViewId(int id) {
        switch (id) {
            case R.id.editor_tool_film_button:
                return ToolType.FILM;
            case R.id.editor_tool_texture_button:
                return ToolType.TEXTURE;
            case R.id.editor_tool_adjust_button:
                return ToolType.ADJUSTMENT;
            case R.id.editor_tool_filter_button:
                return ToolType.FILTER;
            case R.id.editor_tool_text_button:
                return ToolType.TEXT;
        }

        // Ids of any other views map to null.
        return null;
    }

    /**
     * Hides the system bars.
     */
    private void hideSystemUi() {
        // KitKat and later get sticky immersive mode with the layout kept stable; older versions
        // only hide the status bar. The flags are reapplied in onStart, when the exit dialog is
        // declined, and when the text tool is reverted.
        int uiOptions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                ? View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                : View.SYSTEM_UI_FLAG_FULLSCREEN;

        getWindow().getDecorView().setSystemUiVisibility(uiOptions);
    }
}
