/*
 * Exercises the editor's tools on a photo built by EditorTest.photo() and written to a file. Each
 * tool button is clicked through tool(), which waits until the progress bar is GONE, because
 * switching tools applies the edits of the tool being left. While a tool is open the photo view's
 * attacher is locked. Switching to the film tool unlocks it, and tests read the full photo after
 * that switch and the preview bitmaps before it. Submenu options are found by position inside
 * editor_submenu_container, so the order of the options is part of what the tests depend on.
 */
package com.quarero.polaroidfx;

import static com.quarero.polaroidfx.EditorTest.photoView;
import static com.quarero.polaroidfx.EditorTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.quarero.polaroidfx.fragments.TextOverlayFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The editor's filter, adjust and text tools, on a photo opened in the editor.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ToolsTest {

    private static EditorActivity open() throws Exception {
        return EditorTest.open(new Intent().setData(EditorTest.photoFile(EditorTest.photo()))).get();
    }

    /** Opens a tool, and waits for the edits that leaving the last one applies. */
    private static void tool(EditorActivity editor, int button) throws InterruptedException {
        editor.findViewById(button).performClick();
        waitForEdits(editor);
    }

    private static void waitForEdits(EditorActivity editor) throws InterruptedException {
        // The fixed 100 ms settle comes first so the progress bar can appear before its GONE state
        // is waited for; without it the wait could pass before any work started.
        settle(100);
        EditorTest.settleUntil(() -> editor.findViewById(R.id.editor_progress_bar).getVisibility() == View.GONE);
    }

    private static View option(EditorActivity editor, int index) {
        // Options are the children of the container's first child, indexed in layout order. In the
        // adjust tool the tests use 0 for brightness, 3 for reset and 4 for rotate.
        return ((ViewGroup) ((ViewGroup) editor.findViewById(R.id.editor_submenu_container)).getChildAt(0)).getChildAt(index);
    }

    /** The full photo's pixel at (x, y), as the photo view has it. */
    private static int photoPixel(EditorActivity editor, int x, int y) {
        return ((BitmapDrawable) photoView(editor).getDrawable()).getBitmap().getPixel(x, y);
    }

    @Test
    public void filterPreviewsThenAppliesOnLeaving() throws Exception {
        EditorActivity editor = open();
        // The pixel at (50, 150) on the untouched photo is the reference that later checks compare
        // against.
        int red = photoPixel(editor, 50, 150);
        tool(editor, R.id.editor_tool_filter_button);
        assertTrue(photoView(editor).getAttacher().locked);
        // no pick applies nothing
        tool(editor, R.id.editor_tool_film_button);
        assertFalse(photoView(editor).getAttacher().locked);
        assertEquals(red, photoPixel(editor, 50, 150));

        tool(editor, R.id.editor_tool_filter_button);
        // The first two filter thumbnails must differ at (10, 10), so each one shows its own
        // filter.
        ImageView[] choices = {(ImageView) option(editor, 0), (ImageView) option(editor, 1)};
        Bitmap first = ((BitmapDrawable) choices[0].getDrawable()).getBitmap();
        Bitmap second = ((BitmapDrawable) choices[1].getDrawable()).getBitmap();
        assertNotEquals(first.getPixel(10, 10), second.getPixel(10, 10));
        choices[1].performClick();
        // The filter preview is read as the second child of editor_container_view, and its corner
        // pixel must differ from the reference red.
        ImageView preview = (ImageView) ((ViewGroup) editor.findViewById(R.id.editor_container_view)).getChildAt(1);
        assertNotEquals(red, ((BitmapDrawable) preview.getDrawable()).getBitmap().getPixel(1, 1));

        // the adjust slider's preview keeps the picked filter
        tool(editor, R.id.editor_tool_adjust_button);
        brighten(editor);
        // mPreviewBitmap is read directly. Red above green and green above blue, each by more than
        // 10, shows that the picked filter's tint survived the brightening.
        int adjusted = editor.mPreviewBitmap.getPixel(1, 1);
        assertTrue(Color.red(adjusted) > Color.green(adjusted) + 10 && Color.green(adjusted) > Color.blue(adjusted) + 10);

        // The adjust slider was never confirmed, and leaving it for the texture tool still leaves
        // the picked filter on the full photo.
        tool(editor, R.id.editor_tool_texture_button);
        int filtered = photoPixel(editor, 50, 150);
        assertNotEquals(red, filtered);
        // the second filter of the square film is sepia: red comes out brownish grey
        assertTrue(Color.red(filtered) > Color.green(filtered) && Color.green(filtered) > Color.blue(filtered));
    }

    @Test
    public void aTurnOfTheDeviceKeepsTheOpenTool() throws Exception {
        // Each of the three tools gets a fresh editor, so a recreate in one pass cannot affect the
        // next.
        for (int button : new int[]{R.id.editor_tool_filter_button, R.id.editor_tool_adjust_button, R.id.editor_tool_text_button}) {
            ActivityController<EditorActivity> controller = EditorTest.open(new Intent().setData(EditorTest.photoFile(EditorTest.photo())));
            tool(controller.get(), button);
            // recreate() destroys and rebuilds the activity as a device turn does. The new
            // instance must settle, still mark the same tool button selected and show a photo.
            controller.recreate();
            EditorTest.settleLoaded(controller.get());
            assertTrue(controller.get().findViewById(button).isSelected());
            assertNotNull(photoView(controller.get()).getDrawable());
        }
    }

    /** Opens the brightness slider and moves it up, as a user's finger does. */
    private static void brighten(EditorActivity editor) throws InterruptedException {
        option(editor, 0).performClick();
        settle(100);
        SeekBar slider = editor.findViewById(R.id.overlay_seek_bar);
        // The listener is then called directly with fromUser true, the flag a drag would set, at
        // the same value of 150.
        slider.setProgress(150);
        shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, 150, true);
    }

    @Test
    public void adjustPreviewsSubmitsResetsAndRotates() throws Exception {
        EditorActivity editor = open();
        int red = photoPixel(editor, 50, 150);
        tool(editor, R.id.editor_tool_adjust_button);
        assertTrue(photoView(editor).getAttacher().locked);
        brighten(editor);
        assertNotEquals(red, editor.mPreviewBitmap.getPixel(1, 1));
        editor.findViewById(R.id.overlay_ok_button).performClick();
        settle(100);
        // OK closes the slider overlay, so the seek bar is no longer in the view tree.
        assertNull(editor.findViewById(R.id.overlay_seek_bar));

        // reset drops the brightness
        option(editor, 3).performClick();
        settle(100);
        // Moving to the film tool commits the reset, and the pixel must be back to the reference.
        tool(editor, R.id.editor_tool_film_button);
        assertEquals(red, photoPixel(editor, 50, 150));

        tool(editor, R.id.editor_tool_adjust_button);
        brighten(editor);
        editor.findViewById(R.id.overlay_ok_button).performClick();
        settle(100);
        // rotate: 90 degrees left, with the brightness
        option(editor, 4).performClick();
        waitForEdits(editor);
        Bitmap rotated = ((BitmapDrawable) photoView(editor).getDrawable()).getBitmap();
        // The turned photo is 300 wide. The sample at (150, 50) must have red and green above 240
        // and blue above 40, the brightened colour that lands there after the turn.
        assertEquals(300, rotated.getWidth());
        int yellow = rotated.getPixel(150, 50);
        assertTrue(Color.red(yellow) > 240 && Color.green(yellow) > 240 && Color.blue(yellow) > 40);
    }

    @Test
    public void textIsWrittenStyledAndPutIntoThePrint() throws Exception {
        EditorActivity editor = open();
        tool(editor, R.id.editor_tool_text_button);
        assertTrue(photoView(editor).getAttacher().locked);
        View overlay = ((ViewGroup) editor.findViewById(R.id.editor_overlay_container)).getChildAt(0);
        View frame = editor.findViewById(R.id.editor_frame_image_view);
        // The text overlay, the first child of editor_overlay_container, must be exactly as tall
        // as the frame image.
        assertEquals(frame.getHeight(), overlay.getHeight());

        // A tap on the overlay must bring up the text input.
        EditorTest.tap(overlay);
        EditText input = editor.findViewById(R.id.text_input);
        assertEquals(View.VISIBLE, input.getVisibility());
        input.setText("Summer");

        editor.findViewById(R.id.text_typeface_button).performClick();
        settle(50);
        ListView typefaces = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The typeface dialog lists four choices, and the second one is picked.
        assertEquals(4, typefaces.getAdapter().getCount());
        typefaces.performItemClick(typefaces.getChildAt(1), 1, 1);
        editor.findViewById(R.id.text_bold_button).performClick();
        assertTrue(editor.findViewById(R.id.text_bold_button).isSelected());
        editor.findViewById(R.id.text_color_button).performClick();

        // Each bitmap is taken right after its own button, so it reflects only the state that
        // button left.
        Bitmap centred = textBitmapAfter(editor, R.id.text_center_button);
        Bitmap reset = textBitmapAfter(editor, R.id.text_reset_button);
        // centred text crosses the middle; reset puts it back on the bottom border, keeping its words
        assertTrue(hasInk(centred, centred.getHeight() / 2));
        assertFalse(hasInk(reset, reset.getHeight() / 2));
        // The row sits 88 per cent down minus 2, with integer division; for a height of 300 that
        // is 300 * 88 / 100 - 2 = 262.
        assertTrue(hasInk(reset, reset.getHeight() * 88 / 100 - 2));

        tool(editor, R.id.editor_tool_film_button);
        assertFalse(photoView(editor).getAttacher().locked);
        // After leaving the tool, the text is drawn into editor_text_image_view.
        assertNotNull(((ImageView) editor.findViewById(R.id.editor_text_image_view)).getDrawable());

        // saved from the text tool, the text stays where it was put
        tool(editor, R.id.editor_tool_text_button);
        EditorTest.tap(((ViewGroup) editor.findViewById(R.id.editor_overlay_container)).getChildAt(0));
        ((EditText) editor.findViewById(R.id.text_input)).setText("Summer");
        editor.findViewById(R.id.text_center_button).performClick();
        // Saving while the text tool is still open must keep the centred text, so the saved bitmap
        // has ink two rows above its middle.
        editor.findViewById(R.id.toolbar_right_button).performClick();
        EditorTest.settleUntil(editor::isFinishing);
        Bitmap saved = ((BitmapDrawable) ((ImageView) editor.findViewById(R.id.editor_text_image_view)).getDrawable()).getBitmap();
        assertTrue(hasInk(saved, saved.getHeight() / 2 - 2));
    }

    /**
     * Clicks a button and returns the text bitmap of the overlay fragment found in
     * editor_overlay_container.
     */
    private static Bitmap textBitmapAfter(EditorActivity editor, int button) {
        editor.findViewById(button).performClick();
        return ((TextOverlayFragment) editor.getSupportFragmentManager().findFragmentById(R.id.editor_overlay_container)).getTextBitmap();
    }

    /**
     * Returns true at the first pixel in row y with any alpha; a row outside the bitmap makes
     * getPixel throw.
     */
    private static boolean hasInk(Bitmap bitmap, int y) {
        for (int x = 0; x < bitmap.getWidth(); x++) {
            if (Color.alpha(bitmap.getPixel(x, y)) > 0) {
                return true;
            }
        }
        return false;
    }
}
