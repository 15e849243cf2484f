/*
 * Launches the activity the manifest marks as MAIN and LAUNCHER for this package, then draws its
 * decor view into a bitmap saved as a PNG. launch() is also what FlowTest and SettingsTest call,
 * so their flows begin from the resolved launcher activity, not from a class named in the test.
 */
package com.quarero.polaroidfx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command: opens the activity that the launcher opens and writes its screen
 * to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    /** Starts the app as the launcher does. */
    static Activity launch() throws ClassNotFoundException {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // resolveActivity looks up the activity matching MAIN and LAUNCHER in this package; when
        // none matches it returns null and the next line throws.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
        // Setting the class name makes the built activity receive the explicit intent a launcher
        // would send.
        launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        // asSubclass fails if the resolved class is not an Activity.
        return Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launcher)
                .setup().get();
    }

    @Test
    public void startShowsTheStartScreen() throws Exception {
        Activity activity = launch();
        View screen = activity.getWindow().getDecorView();
        // A positive width shows that layout has run, so the decor view has a size to draw at.
        assertTrue(screen.getWidth() > 0);

        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The path is relative to the working directory of the test run.
        File file = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_settings_button).getVisibility());
    }
}
