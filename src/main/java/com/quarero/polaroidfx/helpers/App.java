package com.quarero.polaroidfx.helpers;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.lang.reflect.Method;

/**
 * The application: a singleton that the screens reach for logging, messages, analytics and the
 * photo handed from the camera to the editor.
 */
public class App extends Application {

    private static final String TAG = "PolaroidFx";

    private static App instance;
    private static Tracker tracker;

    // the last photo taken by the camera, read by the editor
    private Bitmap capturedBitmap;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static App getInstance() {
        return instance;
    }

    /**
     * The caller passes an anonymous object created inside the method to log, so its class tells
     * which method that is.
     */
    public static void logMethod(Object marker) {
        Class<?> markerClass = marker.getClass();
        Method method = markerClass.getEnclosingMethod();
        log(markerClass.getEnclosingClass().getSimpleName() + "." + (method != null ? method.getName() : "<init>"));
    }

    public static void log(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    /**
     * One tracker for the whole app, made on first use.
     */
    public static synchronized Tracker getDefaultTracker() {
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(instance).newTracker(TAG);
        }
        return tracker;
    }

    public static void showMessage(Activity activity, int resId) {
        showMessage(activity, activity.getString(resId));
    }

    public static void showMessage(Activity activity, String message) {
        Snackbar.make(activity.findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG).show();
    }

    public static void showToast(Context context, int resId) {
        showToast(context, context.getString(resId));
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void showToast(String message) {
        showToast(instance, message);
    }

    public void setCapturedBitmap(Bitmap bitmap) {
        capturedBitmap = bitmap;
    }

    public Bitmap getCapturedBitmap() {
        return capturedBitmap;
    }

    public static String getMemoryUsage() {
        Runtime runtime = Runtime.getRuntime();
        long used = (runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024);
        return used + " of " + runtime.maxMemory() / (1024 * 1024) + " MB";
    }

    /**
     * Decodes a drawable resource by name at its own size: a LUT's pixels must not be scaled.
     * @return null when there is no such resource.
     */
    public static Bitmap loadBitmap(String name) {
        int resId = instance.getResources().getIdentifier(name, "drawable", instance.getPackageName());
        if (resId == 0) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        return BitmapFactory.decodeResource(instance.getResources(), resId, options);
    }
}
