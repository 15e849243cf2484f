package com.quarero.polaroidfx.state;

import android.content.Context;
import android.content.Intent;
import android.databinding.BaseObservable;
import android.databinding.Bindable;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.net.Uri;

import com.quarero.polaroidfx.BR;
import com.quarero.polaroidfx.helpers.App;
import com.quarero.polaroidfx.helpers.ImageHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * What the editor has made of the photo so far: the tool in use, the film and its frame texture,
 * and the edits not yet applied to the full size photo.
 */
public class EditState extends BaseObservable {

    public enum ToolType {
        FILM, TEXTURE, FILTER, ADJUSTMENT, TEXT
    }

    public static final int FILM_COUNT = 2;
    public static final int TEXTURE_COUNT = 2;
    public static final int FILTER_COUNT = 2;
    // how far the proportions of a photo that fills the film's window may be off from rounding
    private static final float ROUNDING = 0.02f;

    /**
     * Edits waiting to be applied to the full size photo. The neutral values change nothing.
     */
    public static class AdjustmentValues {
        // the filter of the current film, -1 for none
        public int filterIndex;
        public int brightness;
        public float saturation;
        public float contrast;
        // degrees, a multiple of 90
        public int rotation;

        public AdjustmentValues() {
            reset();
        }

        public void reset() {
            filterIndex = -1;
            brightness = 0;
            saturation = 1;
            contrast = 1;
            rotation = 0;
        }
    }

    private ToolType selectedTool;
    private int film;
    private int texture;
    private int sampleSize = 1;
    private final AdjustmentValues adjustments = new AdjustmentValues();

    @Bindable
    public ToolType getSelectedTool() {
        return selectedTool;
    }

    public void setSelectedTool(ToolType selectedTool) {
        this.selectedTool = selectedTool;
        notifyPropertyChanged(BR.selectedTool);
    }

    public int getFilm() {
        return film;
    }

    public void setFilmType(int film) {
        this.film = film;
    }

    public int getTexture() {
        return texture;
    }

    /** The frame's colour is its texture. */
    public void setFrameColor(int texture) {
        this.texture = texture;
    }

    public void setSampleSize(int sampleSize) {
        this.sampleSize = sampleSize;
    }

    public AdjustmentValues getAdjustments() {
        return adjustments;
    }

    /** Whether brightness, saturation or contrast differ from their neutral values. */
    public boolean hasAdjustments() {
        return adjustments.brightness != 0 || adjustments.saturation != 1 || adjustments.contrast != 1;
    }

    /**
     * The photo to edit: the picked image that the intent names, else the one the camera took.
     * It is mutable, as the edits change it in place.
     */
    public Bitmap loadPhoto(Intent intent, Context context) throws IOException {
        Uri uri = intent.getData();
        if (uri == null) {
            Bitmap captured = App.getInstance().getCapturedBitmap();
            if (captured == null) {
                throw new IOException("No photo was taken");
            }
            // the camera's photo lies as its sensor does; turned by that, it stands as the preview showed it
            int degrees = sensorOrientation(intent.getBooleanExtra("com.quarero.polaroidfx.IsPhotoFromBackCamera", false));
            if (degrees != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(degrees);
                captured = Bitmap.createBitmap(captured, 0, 0, captured.getWidth(), captured.getHeight(), matrix, true);
            }
            return captured.isMutable() ? captured : captured.copy(Bitmap.Config.ARGB_8888, true);
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = true;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            Bitmap photo = BitmapFactory.decodeStream(in, null, options);
            if (photo == null) {
                throw new IOException("Unable to read the image " + uri);
            }
            return photo;
        }
    }

    /**
     * @return how far clockwise the sensor of the camera facing that way is turned, in degrees.
     */
    private static int sensorOrientation(boolean back) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == (back ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT)) {
                return info.orientation;
            }
        }
        return 0;
    }

    /**
     * Composes the print at the frame's size: the photo in the film's window, then the frame and
     * the text over it; writes it to a file.
     * @return the result for the editor's caller, with the file under "com.quarero.polaroidfx.ImageFilePath".
     */
    public Intent buildResult(Bitmap photo, Drawable frame, Drawable text) throws IOException {
        int width = frame.getIntrinsicWidth();
        int height = frame.getIntrinsicHeight();
        Bitmap print = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(print);

        Rect window = ImageHelper.getCropRect(new Matrix(), film, 1);
        Rect target = new Rect(window.left, window.top, width - window.right, height - window.bottom);
        // A photo that fills the window comes with the window's proportions, give or take what
        // rounding took; one that doesn't keeps its own, centred as the editor shows it.
        float ratio = (float) photo.getWidth() * target.height() / (photo.getHeight() * target.width());
        if (ratio < 1 - ROUNDING) {
            target.inset(Math.round(target.width() * (1 - ratio) / 2), 0);
        }
        else if (ratio > 1 / (1 - ROUNDING)) {
            target.inset(0, Math.round(target.height() * (1 - 1 / ratio) / 2));
        }
        canvas.drawBitmap(photo, null, target, null);
        frame.setBounds(0, 0, width, height);
        frame.draw(canvas);
        if (text != null) {
            // the text drawable is the one on screen: its place there is kept
            Rect shown = text.copyBounds();
            text.setBounds(0, 0, width, height);
            text.draw(canvas);
            text.setBounds(shown);
        }

        File file = new File(App.getInstance().getCacheDir(), "print_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            if (!print.compress(Bitmap.CompressFormat.JPEG, 95, out)) {
                throw new IOException("Unable to write " + file);
            }
        }
        return new Intent().putExtra("com.quarero.polaroidfx.ImageFilePath", file);
    }
}
