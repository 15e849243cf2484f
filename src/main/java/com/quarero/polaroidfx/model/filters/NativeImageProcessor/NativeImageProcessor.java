package com.quarero.polaroidfx.model.filters.NativeImageProcessor;

import android.graphics.Bitmap;

/**
 * Brightness, saturation and contrast, in Java.
 */
public class NativeImageProcessor {

    /**
     * Changes the bitmap in place: brightness is added to each channel, contrast (1 keeps it)
     * stretches the channels around the middle grey, and saturation (1 keeps it, 0 is grey) moves
     * them away from the pixel's luminance.
     */
    public static void doBSC(Bitmap bitmap, int brightness, float saturation, float contrast) {
        int width = bitmap.getWidth();
        int[] row = new int[width];
        for (int y = 0; y < bitmap.getHeight(); y++) {
            bitmap.getPixels(row, 0, width, 0, y, width, 1);
            for (int x = 0; x < width; x++) {
                int pixel = row[x];
                float[] channels = new float[3];
                for (int c = 0; c < 3; c++) {
                    int value = (pixel >> (16 - 8 * c)) & 0xFF;
                    channels[c] = (value + brightness - 128) * contrast + 128;
                }
                float luminance = 0.299f * channels[0] + 0.587f * channels[1] + 0.114f * channels[2];
                int out = pixel & 0xFF000000;
                for (int c = 0; c < 3; c++) {
                    int value = Math.round(luminance + (channels[c] - luminance) * saturation);
                    out |= Math.max(0, Math.min(255, value)) << (16 - 8 * c);
                }
                row[x] = out;
            }
            bitmap.setPixels(row, 0, width, 0, y, width, 1);
        }
    }
}
