package com.quarero.polaroidfx.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

public class BitmapLoader {

    /**
     * Decodes an image file.
     * @param mutable Whether the bitmap is to be changed in place.
     * @return null when the file can't be decoded.
     */
    public static Bitmap load(File file, boolean mutable) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = mutable;
        return BitmapFactory.decodeFile(file.getPath(), options);
    }
}
