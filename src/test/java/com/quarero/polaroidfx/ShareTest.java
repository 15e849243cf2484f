/*
 * Tests ShareActivity on its own. print() writes a 60 by 72 JPEG named print_1.jpg into the app's
 * cache directory. open() starts the share screen with that file and a flag saying whether it came
 * from the editor. The tests then press its buttons and read the toasts, started intents and
 * Answers log lines that the shadows record. The rate overlay depends on two keys in the shared
 * preferences named after the package, EditedPhotoCount and RatePopupShown, which tests set before
 * opening the screen.
 */
package com.quarero.polaroidfx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The share screen, on a print file made here.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareTest {

    private static File print() throws Exception {
        // The fixed name means each call overwrites the same file, and the share test's content
        // URI expects exactly this name.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "print_1.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Only the 72 pixel height is checked later, so the pixel content does not matter.
            Bitmap.createBitmap(60, 72, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private static ShareActivity open(File print, boolean fromEditor) {
        // The File goes in as a Serializable extra, not as a path string.
        Intent intent = new Intent().putExtra("com.quarero.polaroidfx.ImageFilePath", print)
                .putExtra("com.quarero.polaroidfx.IsSharingFromEditor", fromEditor);
        return Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
    }

    @Test
    public void showsThePrintWithCloseOrBack() throws Exception {
        // Both entry modes must show the back button and close the screen on a click; they differ
        // only in the left margin.
        for (boolean fromEditor : new boolean[]{true, false}) {
            ShareActivity share = open(print(), fromEditor);
            ImageView image = share.findViewById(R.id.share_image_view);
            assertEquals(72, ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight());
            ImageView back = share.findViewById(R.id.toolbar_back_button);
            assertEquals(View.VISIBLE, back.getVisibility());
            // the close button is the back button moved in by 10 pixels
            assertEquals(fromEditor ? 10 : 0, ((LinearLayout.LayoutParams) back.getLayoutParams()).leftMargin);
            back.performClick();
            assertTrue(share.isFinishing());
        }
    }

    @Test
    public void saveToCameraRollAsksThenSaves() throws Exception {
        File print = print();
        ShareActivity share = open(print, true);
        // Without WRITE_EXTERNAL_STORAGE the first click opens the system permission request. The
        // test answers it directly with request code 102 and DENIED, which must produce the toast.
        share.findViewById(R.id.share_camera_roll_button).performClick();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(share).getNextStartedActivity().getAction());
        share.onRequestPermissionsResult(102, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Write permission wasn't granted", ShadowToast.getTextOfLatestToast());

        // Once the permission is granted, the click goes straight to saving. The progress overlay
        // is visible right after the click and GONE when the save is done.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        share.findViewById(R.id.share_camera_roll_button).performClick();
        View progress = share.findViewById(R.id.share_overlay_progress_container);
        assertEquals(View.VISIBLE, progress.getVisibility());
        EditorTest.settleUntil(() -> progress.getVisibility() == View.GONE);
        assertEquals(View.GONE, share.findViewById(R.id.share_overlay_progress_container).getVisibility());
        assertEquals(share.getString(R.string.share_save_completed), ShadowToast.getTextOfLatestToast());

        // Deleting the print before a third save makes the read fail. The toast must then start
        // with the main_cannot_export string followed by ": Unable to read".
        assertTrue(print.delete());
        share.findViewById(R.id.share_camera_roll_button).performClick();
        EditorTest.settleUntil(() -> progress.getVisibility() == View.GONE);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(share.getString(R.string.main_cannot_export) + ": Unable to read"));
    }

    @Test
    public void shareOffersTheFileAndHearsThePick() throws Exception {
        ShareActivity share = open(print(), true);
        share.findViewById(R.id.share_share_button).performClick();
        Intent chooser = shadowOf(share).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The chooser wraps an image/jpeg SEND whose stream is a content URI from the app's
        // provider under prints/, not a file path into the cache directory.
        assertEquals("image/jpeg", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.quarero.polaroidfx.provider/prints/print_1.jpg", uri.toString());

        // the key under which Android 15's createChooser keeps the sender that the chooser tells the pick
        IntentSender picked = chooser.getParcelableExtra("android.intent.extra.CHOOSER_RESULT_INTENT_SENDER");
        // Sending the chooser's IntentSender with EXTRA_CHOSEN_COMPONENT imitates a user choosing
        // the mail.app package. After 50 ms of settling, a log line under the Answers tag must
        // name it.
        picked.sendIntent(share, 0, new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, new ComponentName("mail.app", "mail.app.Send")), null, null);
        EditorTest.settle(50);
        // One matching line is enough; the |= keeps the flag true once it is set.
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Answers")) {
            logged |= item.msg.contains("Target=mail.app");
        }
        assertTrue(logged);
    }

    @Test
    public void ratePopupShowsOnceOnTheThirdPrint() throws Exception {
        // A count of 3 is stored before opening, so the screen behaves as it does for the third
        // print.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.quarero.polaroidfx", Context.MODE_PRIVATE)
                .edit().putInt("EditedPhotoCount", 3).apply();
        ShareActivity share = open(print(), true);
        View popup = share.findViewById(R.id.share_overlay_rate_container);
        assertEquals(View.VISIBLE, popup.getVisibility());
        // No app handles the store intent here, so rating shows the cannot-open toast and still
        // hides the popup.
        share.findViewById(R.id.share_overlay_rate_button).performClick();
        assertEquals(share.getString(R.string.share_rate_cannot_open), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, popup.getVisibility());

        // A second share screen at the same count keeps the popup hidden, so the first screen must
        // have recorded that it was shown.
        assertEquals(View.GONE, open(print(), true).findViewById(R.id.share_overlay_rate_container).getVisibility());
    }

    @Test
    public void rateOpensTheStoreAndCloseCloses() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("com.quarero.polaroidfx", Context.MODE_PRIVATE).edit().putInt("EditedPhotoCount", 3).apply();
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.quarero.polaroidfx"));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "store";
        store.activityInfo.name = "store.Main";
        // This time the market intent resolves, so the rate button starts it.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(market, store);
        ShareActivity share = open(print(), true);
        share.findViewById(R.id.share_overlay_rate_button).performClick();
        assertEquals(market.getData(), shadowOf(share).getNextStartedActivity().getData());

        // RatePopupShown is reset to false so the popup appears again on a fresh screen, this time
        // to test its close button.
        context.getSharedPreferences("com.quarero.polaroidfx", Context.MODE_PRIVATE).edit().putBoolean("RatePopupShown", false).apply();
        share = open(print(), true);
        share.findViewById(R.id.share_overlay_close_button).performClick();
        assertEquals(View.GONE, share.findViewById(R.id.share_overlay_rate_container).getVisibility());
    }
}
