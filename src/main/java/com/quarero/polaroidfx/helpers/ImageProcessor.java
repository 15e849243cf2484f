/*
 * A single shared, stateless instance: prepare decodes a saved print file, and the static
 * saveToGallery inserts a MediaStore image entry and writes the bitmap into it as a JPEG at
 * quality 95. Every failure is raised as an IOException, whether it is an unreadable file, a
 * refused insert, a missing stream or a failed compression.
 */
package com.quarero.polaroidfx.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Readies a saved print and puts it into the gallery.
 */
public class ImageProcessor {

    private static final ImageProcessor instance = new ImageProcessor();

    public static ImageProcessor getInstance() {
        return instance;
    }

    /** The print as a bitmap to be saved. */
    public Bitmap prepare(File file) throws IOException {
        // The image is decoded immutable, since it is only read and compressed afterwards.
        Bitmap image = BitmapLoader.load(file, false);
        if (image == null) {
            throw new IOException("Unable to read " + file.getName());
        }
        return image;
    }

    /** Adds the image to the gallery as a JPEG. */
    public static void saveToGallery(Bitmap image, Context context) throws IOException {
        ContentValues values = new ContentValues();
        // The display name comes from the current time in milliseconds, so two saves in the same
        // millisecond get the same name.
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "PolaroidFx_" + System.currentTimeMillis() + ".jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // insert returns null when the provider does not create the entry.
        if (uri == null) {
            throw new IOException("The gallery refused the image");
        }
        try (OutputStream out = context.getContentResolver().openOutputStream(uri)) {
            // The stream can be null, and compress returns false when it fails to write; both
            // count as a write failure. Try-with-resources closes the stream either way.
            if (out == null || !image.compress(Bitmap.CompressFormat.JPEG, 95, out)) {
                throw new IOException("Unable to write the image into the gallery");
            }
        }
    }
}
