/*
 * Opens the editor on a generated 400 by 300 striped photo and checks loading, the film and
 * texture tools, pinch and drag, saving and leaving. The photo arrives either as a PNG file Uri in
 * the intent's data or, when the intent has no data, as the bitmap held by App. settle and
 * settleUntil alternate real sleeps with idling the main looper in 50 ms steps so background work
 * and main-thread callbacks both advance; Camera2Test reuses them. Tests turn frame pixel sizes
 * into view sizes with the frame view's image matrix scale, and touch builds multi-pointer events
 * for PhotoView's gestures. save clicks the toolbar's right button, waits for finishing and
 * decodes the written JPEG.
 */
package com.quarero.polaroidfx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.R.id;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.chrisbanes.photoview.PhotoView;
import com.quarero.polaroidfx.helpers.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The editor, opened on a photo as the start opens it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorTest {

    /** A 400x300 photo in four stripes, red, green, blue, yellow. */
    static Bitmap photo() {
        Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};
        // Stripe i spans x from 100 * i to 100 * i + 100, so red covers 0 to 99 and yellow 300 to
        // 399.
        for (int i = 0; i < colors.length; i++) {
            paint.setColor(colors[i]);
            new Canvas(photo).drawRect(i * 100, 0, i * 100 + 100, 300, paint);
        }
        return photo;
    }

    static Uri photoFile(Bitmap photo) throws IOException {
        // Always the same cache file, so each call overwrites the last; PNG keeps the colours
        // exact.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** Runs the background work and the main looper for a while. */
    static void settle(int millis) throws InterruptedException {
        // Each step sleeps 50 ms of real time so background threads run, then idles the main
        // looper by 50 ms; millis is rounded up to whole steps, so settle(120) runs three steps
        // (0, 50, 100).
        for (int waited = 0; waited < millis; waited += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Runs the background work and the main looper until the condition holds, ten seconds at most. */
    static void settleUntil(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each step; the loop ends when it holds or after 200
        // steps (10000 ms), without failing, so callers assert the outcome themselves.
        for (int waited = 0; waited < 10000 && !condition.getAsBoolean(); waited += 50) {
            settle(50);
        }
        // Two more steps after the condition holds let follow-up main-thread work finish.
        settle(100);
    }

    /** Until the editor has loaded its photo, or given up on it. */
    static void settleLoaded(EditorActivity editor) throws InterruptedException {
        // A drawable on the photo view means loaded; finishing means the load failed and the
        // editor gave up.
        settleUntil(() -> photoView(editor).getDrawable() != null || editor.isFinishing());
    }

    static ActivityController<EditorActivity> open(Intent intent) throws Exception {
        ActivityController<EditorActivity> controller = Robolectric.buildActivity(EditorActivity.class, intent).setup();
        settleLoaded(controller.get());
        return controller;
    }

    static PhotoView photoView(Activity editor) {
        return editor.findViewById(R.id.editor_photo_image_view);
    }

    /** The photo covers its view, which is the frame's window. */
    private static void assertPhotoFillsWindow(Activity editor, int windowWidth, int windowHeight) {
        PhotoView view = photoView(editor);
        // Width and height may be off by 2 from rounding; the scaled 400 by 300 photo must reach
        // at least the view's size less 1 on both axes.
        assertEquals(windowWidth, view.getWidth(), 2);
        assertEquals(windowHeight, view.getHeight(), 2);
        assertTrue(400 * view.getScale() >= view.getWidth() - 1 && 300 * view.getScale() >= view.getHeight() - 1);
        // centred: as much of the photo is cut off on the left as on the right
        assertEquals((view.getWidth() - 400 * view.getScale()) / 2, matrix(view)[Matrix.MTRANS_X], 1);
    }

    private static int frameBorderColor(Activity editor) {
        ImageView frame = editor.findViewById(R.id.editor_frame_image_view);
        // Pixel (5, 5) lies in the frame's border, so its colour reflects the chosen texture.
        return ((BitmapDrawable) frame.getDrawable()).getBitmap().getPixel(5, 5);
    }

    @Test
    public void opensAPickedImageAndACapturedPhoto() throws Exception {
        ActivityController<EditorActivity> controller = Robolectric.buildActivity(EditorActivity.class,
                new Intent().setData(photoFile(photo()))).create();
        // Checked after create() alone, before the load has been let run.
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.editor_progress_bar).getVisibility());
        controller.start().resume().visible();
        settleLoaded(controller.get());
        assertEquals(View.GONE, controller.get().findViewById(R.id.editor_progress_bar).getVisibility());
        // the square film's window: 520 of the frame's 600 pixels wide
        ImageView frame = controller.get().findViewById(R.id.editor_frame_image_view);
        // mapRadius(1) gives the frame image's display scale; at a scale of 0.5, for example, the
        // 520-pixel window becomes a 260 by 260 view.
        int window = Math.round(520 * frame.getImageMatrix().mapRadius(1));
        assertPhotoFillsWindow(controller.get(), window, window);

        // With no data in the intent the editor takes App's captured bitmap.
        App.getInstance().setCapturedBitmap(photo());
        assertPhotoFillsWindow(open(new Intent()).get(), window, window);
    }

    @Test
    public void anImageThatCannotBeReadIsReported() throws Exception {
        File broken = new File(RuntimeEnvironment.getApplication().getCacheDir(), "broken.jpg");
        // An empty file, which can't be decoded as an image.
        assertTrue(broken.createNewFile());
        EditorActivity editor = open(new Intent().setData(Uri.fromFile(broken))).get();
        assertTrue(editor.isFinishing());
        // The failure comes back as RESULT_OK with an error message extra, which the start screen
        // shows.
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertNotNull(shadowOf(editor).getResultIntent().getStringExtra("com.quarero.polaroidfx.EditorError"));
    }

    @Test
    public void filmAndTextureToolsChangeTheFrame() throws Exception {
        ActivityController<EditorActivity> controller = open(new Intent().setData(photoFile(photo())));
        EditorActivity editor = controller.get();
        View filmButton = editor.findViewById(R.id.editor_tool_film_button);
        // Film is the tool selected at start; clicking it again keeps the same submenu view
        // instead of rebuilding it.
        assertTrue(filmButton.isSelected());
        View submenu = ((android.view.ViewGroup) editor.findViewById(R.id.editor_submenu_container)).getChildAt(0);
        filmButton.performClick();
        assertSame(submenu, ((android.view.ViewGroup) editor.findViewById(R.id.editor_submenu_container)).getChildAt(0));

        // the wide film: a window 540 by 420 of 600 by 720
        int squareHeight = photoView(editor).getHeight();
        ((android.view.ViewGroup) submenu).getChildAt(1).performClick();
        settle(200);
        ImageView frame = editor.findViewById(R.id.editor_frame_image_view);
        float scale = frame.getImageMatrix().mapRadius(1);
        // At scale s the window is 540s by 420s; at 0.5, for example, 270 by 210.
        assertPhotoFillsWindow(editor, Math.round(540 * scale), Math.round(420 * scale));
        // Unlike the square film's window, this one isn't as tall as it is wide, so the view's
        // height changes.
        assertNotEquals(squareHeight, photoView(editor).getHeight());

        // The border colour before a texture is picked.
        int white = frameBorderColor(editor);
        editor.findViewById(R.id.editor_tool_texture_button).performClick();
        settle(100);
        assertTrue(editor.findViewById(R.id.editor_tool_texture_button).isSelected());
        // Selecting the texture tool deselects the film tool.
        assertFalse(filmButton.isSelected());
        ((android.view.ViewGroup) ((android.view.ViewGroup) editor.findViewById(R.id.editor_submenu_container)).getChildAt(0)).getChildAt(1).performClick();
        settle(100);
        assertNotEquals(white, frameBorderColor(editor));

        // The chosen tool survives recreate; the reloaded editor shows the texture tool selected.
        controller.recreate();
        settleLoaded(controller.get());
        assertTrue(controller.get().findViewById(R.id.editor_tool_texture_button).isSelected());
    }

    private static MotionEvent touch(long down, int action, float[]... points) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[points.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
        for (int i = 0; i < points.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[i][0];
            coords[i].y = points[i][1];
        }
        // Pointer ids follow the order of points and all pointers share one down time; the
        // trailing arguments give no meta state or buttons, precision 1, and zero device, edge
        // flags, source and flags.
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, points.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    static void tap(View view) {
        long down = SystemClock.uptimeMillis();
        // A down and an up at (20, 20) with the same down time form one short tap.
        view.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, new float[]{20, 20}));
        view.dispatchTouchEvent(touch(down, MotionEvent.ACTION_UP, new float[]{20, 20}));
    }

    private static float[] matrix(PhotoView view) {
        Matrix matrix = new Matrix();
        view.getDisplayMatrix(matrix);
        float[] values = new float[9];
        // Values come in Matrix's nine-element order, so MTRANS_X is the horizontal shift.
        matrix.getValues(values);
        return values;
    }

    /** Pinches from 20 to 270 pixels apart (more than the smallest span a pinch needs), then drags by dx. */
    static void pinchAndDrag(View view, float dx) {
        long down = SystemClock.uptimeMillis();
        float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
        view.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, new float[]{cx - 10, cy}));
        // The pointer index 1 shifted into the action marks the second finger going down.
        view.dispatchTouchEvent(touch(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new float[]{cx - 10, cy}, new float[]{cx + 10, cy}));
        for (int step = 1; step <= 5; step++) {
            SystemClock.sleep(20);
            // Each of five steps moves both fingers 25 pixels outward, from 20 apart to 270 apart
            // (cx ± 135); the 20 ms sleeps give the events distinct times.
            view.dispatchTouchEvent(touch(down, MotionEvent.ACTION_MOVE, new float[]{cx - 10 - 25 * step, cy}, new float[]{cx + 10 + 25 * step, cy}));
        }
        view.dispatchTouchEvent(touch(down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new float[]{cx - 135, cy}, new float[]{cx + 135, cy}));
        view.dispatchTouchEvent(touch(down, MotionEvent.ACTION_UP, new float[]{cx - 135, cy}));

        // A separate one-finger gesture then drags right by dx in five equal steps.
        down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, new float[]{cx, cy}));
        for (int step = 1; step <= 5; step++) {
            SystemClock.sleep(20);
            view.dispatchTouchEvent(touch(down, MotionEvent.ACTION_MOVE, new float[]{cx + dx * step / 5, cy}));
        }
        view.dispatchTouchEvent(touch(down, MotionEvent.ACTION_UP, new float[]{cx + dx, cy}));
    }

    @Test
    public void pinchAndDragMoveThePhotoInsideTheWindow() throws Exception {
        EditorActivity editor = open(new Intent().setData(photoFile(photo()))).get();
        PhotoView view = photoView(editor);
        float scale = view.getScale();
        float[] before = matrix(view);
        pinchAndDrag(view, 30);
        // The pinch raised the scale and the drag moved the horizontal shift by more than a pixel.
        assertTrue(view.getScale() > scale);
        float[] after = matrix(view);
        assertNotEquals(before[Matrix.MTRANS_X], after[Matrix.MTRANS_X], 1);
        // the picture still covers the window
        assertTrue(after[Matrix.MTRANS_X] <= 0 && after[Matrix.MTRANS_X] + 400 * view.getScale() >= view.getWidth());
    }

    private static Bitmap save(EditorActivity editor) throws Exception {
        // The toolbar's right button saves the print.
        editor.findViewById(R.id.toolbar_right_button).performClick();
        settleUntil(editor::isFinishing);
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // The result carries the print's location as a Serializable File.
        File print = (File) shadowOf(editor).getResultIntent().getSerializableExtra("com.quarero.polaroidfx.ImageFilePath");
        byte[] jpeg = java.nio.file.Files.readAllBytes(print.toPath());
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    @Test
    public void saveWritesThePrint() throws Exception {
        Bitmap image = save(open(new Intent().setData(photoFile(photo()))).get());
        // The print is written at the frame's full size, 600 by 720.
        assertEquals(600, image.getWidth());
        assertEquals(720, image.getHeight());
        // the white frame around the photo, whose middle shows in the window
        assertTrue(Color.red(image.getPixel(10, 10)) > 200 && Color.blue(image.getPixel(10, 10)) > 200);
        // Pixel (300, 300) is inside the window; white would sum to 765, so under 400 means photo,
        // not frame.
        int middle = image.getPixel(300, 300);
        assertTrue(Color.red(middle) + Color.green(middle) + Color.blue(middle) < 400);
    }

    @Test
    public void aSquarePhotoOnTheWideFilmKeepsItsShape() throws Exception {
        Bitmap square = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        square.eraseColor(Color.RED);
        EditorActivity editor = open(new Intent().setData(photoFile(square))).get();
        ((android.view.ViewGroup) ((android.view.ViewGroup) editor.findViewById(R.id.editor_submenu_container)).getChildAt(0)).getChildAt(1).performClick();
        settle(200);
        // the window is 540 by 420 from (30, 60): the photo, 420 wide, leaves 60 on either side
        Bitmap image = save(editor);
        // x = 60 lies between the window's edge at 30 and the photo's at 90, so it isn't red; x =
        // 300 is the photo's middle.
        assertTrue(Color.red(image.getPixel(300, 270)) > 200 && Color.red(image.getPixel(60, 270)) < 100);
    }

    @Test
    public void aFailedSaveSaysSoAndStays() throws Exception {
        EditorActivity editor = open(new Intent().setData(photoFile(photo()))).get();
        File cache = editor.getCacheDir();
        // The cache folder is emptied first because File.delete only removes an empty folder.
        for (File file : cache.listFiles()) {
            file.delete();
        }
        // a file in the cache folder's place: the print can't be written
        assertTrue(cache.delete() && cache.createNewFile());
        editor.findViewById(R.id.toolbar_right_button).performClick();
        // Waits for the snackbar rather than for finishing, since a failed save leaves the editor
        // open.
        settleUntil(() -> editor.getWindow().getDecorView().findViewById(id.snackbar_text) != null);
        TextView message = editor.getWindow().getDecorView().findViewById(id.snackbar_text);
        assertEquals(editor.getString(R.string.editor_save_error), message.getText().toString());
        assertFalse(editor.isFinishing());
    }

    @Test
    public void backAsksFirst() throws Exception {
        EditorActivity editor = open(new Intent().setData(photoFile(photo()))).get();
        editor.findViewById(R.id.toolbar_back_button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(editor.getString(R.string.editor_exit_confirm), shadowOf(dialog).getMessage().toString());
        // The flags are cleared first so the check below shows that dismissing the dialog sets
        // fullscreen again.
        editor.getWindow().getDecorView().setSystemUiVisibility(0);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle(50);
        assertTrue((editor.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
        assertFalse(editor.isFinishing());

        // opened from the start, the editor is not its task's root
        shadowOf(editor).setIsTaskRoot(false);
        editor.onBackPressed();
        // Confirming the dialog finishes the editor.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(50);
        assertTrue(editor.isFinishing());
    }
}
