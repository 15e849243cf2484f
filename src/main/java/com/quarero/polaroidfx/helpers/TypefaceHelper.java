/*
 * Caches each Typeface by its asset file name in a static map, so each font is created from assets
 * once per process. setFont applies the app font to one view, and applyTypeface applies it to each
 * button given.
 */
package com.quarero.polaroidfx.helpers;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.widget.Button;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads the app's fonts from assets. Each font is read once: the toolbar asks on every layout pass.
 */
public class TypefaceHelper {

    private static final String APP_FONT = "Sandman_Fill.ttf";
    private static final Map<String, Typeface> typefaces = new HashMap<>();

    /**
     * synchronized keeps calls from different threads from racing on the shared HashMap.
     */
    public static synchronized Typeface loadFromAssets(String fileName, Context context) {
        Typeface typeface = typefaces.get(fileName);
        if (typeface == null) {
            // The application context is used for the assets, so the cached fonts keep no
            // reference to the calling activity.
            typeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), fileName);
            typefaces.put(fileName, typeface);
        }
        return typeface;
    }

    public static void setFont(Activity activity, TextView textView) {
        textView.setTypeface(loadFromAssets(APP_FONT, activity));
    }

    public static void applyTypeface(Activity activity, Button... buttons) {
        for (Button button : buttons) {
            setFont(activity, button);
        }
    }
}
