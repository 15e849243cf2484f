package com.quarero.polaroidfx;

import android.graphics.Bitmap;

/**
 * The previews that the editor made of the photo, each before a tool changed it: the tools build
 * their own previews from the last one and leave it as it is.
 */
public class PreviewHistory {

    // a preview is made from the photo with every earlier edit in it, so only the last one is kept
    private Bitmap last;

    public void add(Bitmap preview) {
        last = preview;
    }

    public Bitmap getLast() {
        return last;
    }
}
