package com.quarero.polaroidfx;

import android.graphics.Bitmap;

/**
 * The previews that the editor made of the photo, each before a tool changed it: the tools build
 * their own previews from the last one and leave it as it is.
 */
public class PreviewHistory {

    // a preview is made from the photo with every earlier edit in it, so only the last one is kept
    private Bitmap last;
    // the last one through the filter picked since, which the adjustments build theirs on
    private Bitmap filtered;

    public void add(Bitmap preview) {
        last = preview;
        filtered = null;
    }

    public void addFiltered(Bitmap preview) {
        filtered = preview;
    }

    public Bitmap getLast() {
        return last;
    }

    /** The last preview, through the picked filter when one is asked for and there is one. */
    public Bitmap getLast(boolean withFilter) {
        return withFilter && filtered != null ? filtered : last;
    }
}
