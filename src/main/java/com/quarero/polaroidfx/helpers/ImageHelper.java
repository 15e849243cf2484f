package com.quarero.polaroidfx.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * Frames, their photo windows and colour lookup tables.
 */
public class ImageHelper {

    /**
     * Where each film's photo window sits in its full-size frame: the frame's width on the left,
     * top, right and bottom of the window, in pixels.
     */
    private static final Rect[] FILM_WINDOWS = {
            new Rect(40, 40, 40, 160),
            new Rect(30, 60, 30, 240)
    };

    /** A LUT holds LUT_SIZE levels of each colour: blue picks the tile, red and green the pixel in it. */
    private static final int LUT_SIZE = 16;

    private static int drawableId(String name, Context context) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    /**
     * The largest power of two by which the drawable can be shrunk and still cover the view.
     */
    public static int calculateSampleSize(String name, ImageView view) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(view.getResources(), drawableId(name, view.getContext()), options);

        int sampleSize = 1;
        if (view.getWidth() > 0 && view.getHeight() > 0) {
            while (options.outWidth / (sampleSize * 2) >= view.getWidth() && options.outHeight / (sampleSize * 2) >= view.getHeight()) {
                sampleSize *= 2;
            }
        }
        return sampleSize;
    }

    /**
     * Decodes a drawable resource by name, shrunk by the sample size.
     * @return null when there is no such drawable.
     */
    public static Drawable loadDrawable(String name, int sampleSize, Context context) {
        int resId = drawableId(name, context);
        if (resId == 0) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId, options);
        return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Where the view shows its drawable, in the view's coordinates.
     * @return null when there is nothing shown.
     */
    public static Rect getInnerBounds(ImageView view) {
        Drawable drawable = view.getDrawable();
        if (drawable == null || view.getWidth() == 0) {
            return null;
        }
        RectF bounds = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        view.getImageMatrix().mapRect(bounds);
        Rect inner = new Rect();
        bounds.round(inner);
        return inner;
    }

    /**
     * The film's photo window inside a frame decoded with the sample size and drawn with the
     * matrix: the frame's width on each side of the window, in drawn pixels.
     */
    public static Rect getCropRect(Matrix matrix, int film, int sampleSize) {
        float[] values = new float[9];
        matrix.getValues(values);
        float scale = values[Matrix.MSCALE_X] / sampleSize;
        Rect window = FILM_WINDOWS[film];
        return new Rect(Math.round(window.left * scale), Math.round(window.top * scale),
                Math.round(window.right * scale), Math.round(window.bottom * scale));
    }

    /**
     * Maps each pixel of the photo, in place, through the LUT.
     * @param fast Takes the nearest level instead of blending the eight around the colour.
     */
    public static void applyLut(Bitmap photo, Bitmap lut, boolean fast) {
        int[] table = new int[lut.getWidth() * lut.getHeight()];
        lut.getPixels(table, 0, lut.getWidth(), 0, 0, lut.getWidth(), lut.getHeight());
        int width = photo.getWidth();
        int[] row = new int[width];
        float step = 255f / (LUT_SIZE - 1);

        for (int y = 0; y < photo.getHeight(); y++) {
            photo.getPixels(row, 0, width, 0, y, width, 1);
            for (int x = 0; x < width; x++) {
                int pixel = row[x];
                float r = Color.red(pixel) / step, g = Color.green(pixel) / step, b = Color.blue(pixel) / step;
                if (fast) {
                    int entry = lutEntry(table, Math.round(r), Math.round(g), Math.round(b));
                    row[x] = (pixel & 0xFF000000) | (entry & 0x00FFFFFF);
                    continue;
                }
                int r0 = (int) r, g0 = (int) g, b0 = (int) b;
                int r1 = Math.min(r0 + 1, LUT_SIZE - 1), g1 = Math.min(g0 + 1, LUT_SIZE - 1), b1 = Math.min(b0 + 1, LUT_SIZE - 1);
                float fr = r - r0, fg = g - g0, fb = b - b0;
                int out = pixel & 0xFF000000;
                for (int shift = 16; shift >= 0; shift -= 8) {
                    float c00 = mix(table, r0, r1, g0, b0, fr, shift), c10 = mix(table, r0, r1, g1, b0, fr, shift);
                    float c01 = mix(table, r0, r1, g0, b1, fr, shift), c11 = mix(table, r0, r1, g1, b1, fr, shift);
                    float c0 = c00 + (c10 - c00) * fg, c1 = c01 + (c11 - c01) * fg;
                    out |= Math.round(c0 + (c1 - c0) * fb) << shift;
                }
                row[x] = out;
            }
            photo.setPixels(row, 0, width, 0, y, width, 1);
        }
    }

    private static int lutEntry(int[] table, int r, int g, int b) {
        return table[g * LUT_SIZE * LUT_SIZE + b * LUT_SIZE + r];
    }

    /** One channel (by its bit shift) blended between two red levels. */
    private static float mix(int[] table, int r0, int r1, int g, int b, float fr, int shift) {
        int c0 = (lutEntry(table, r0, g, b) >> shift) & 0xFF, c1 = (lutEntry(table, r1, g, b) >> shift) & 0xFF;
        return c0 + (c1 - c0) * fr;
    }
}
