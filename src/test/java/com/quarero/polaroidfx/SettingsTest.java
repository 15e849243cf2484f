/*
 * Checks the settings screen by launching the start activity, clicking its settings button and
 * building SettingsActivity from the intent that click started. The click helper idles the main
 * looper after each click, so work the button posted has run. It then returns the next started
 * intent, or null when nothing was started. Each test inspects that intent, the dialog the screen
 * opened or the screen's own views, without starting any outside app.
 */
package com.quarero.polaroidfx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.quarero.polaroidfx.helpers.TypefaceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The settings screen and its web pages, opened from the start as a user does.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static Activity openSettings() throws Exception {
        Activity start = StartTest.launch();
        start.findViewById(R.id.main_settings_button).performClick();
        // The intent has to target SettingsActivity before the activity is built from it, so a
        // button wired to another screen fails here.
        Intent opened = shadowOf(start).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), opened.getComponent().getClassName());
        return Robolectric.buildActivity(SettingsActivity.class, opened).setup().get();
    }

    private static Intent click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A null result means the click started nothing, which the review test relies on.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void settingsOpensFromTheStartWithItsFontAndVersion() throws Exception {
        Activity settings = openSettings();
        assertEquals(settings.getString(R.string.settings_title),
                ((TextView) settings.findViewById(R.id.toolbar_title)).getText().toString());
        // assertSame requires every button to hold the very object the helper returns now, which
        // holds only if the helper gives back one instance per asset name.
        Typeface font = TypefaceHelper.loadFromAssets("Sandman_Fill.ttf", settings);
        for (int id : new int[]{R.id.settings_share_button, R.id.settings_suggestions_button,
                R.id.settings_support_center_button, R.id.settings_follow_us_button,
                R.id.settings_review_us_button, R.id.settings_privacy_policy_button}) {
            assertSame(font, ((Button) settings.findViewById(id)).getTypeface());
        }
        // Only the "V. " prefix is checked, so the version number after it may be anything.
        assertTrue(((TextView) settings.findViewById(R.id.settings_version_text)).getText().toString().startsWith("V. "));
        // In the default portrait configuration the bottom layout is shown; the landscape test at
        // the end checks the opposite.
        assertEquals(View.VISIBLE, settings.findViewById(R.id.settings_bottom_layout).getVisibility());
    }

    @Test
    public void shareTheAppOffersTheStoreLink() throws Exception {
        Activity settings = openSettings();
        // The share button starts a chooser wrapping a plain-text SEND intent, and the inner
        // intent is read from EXTRA_INTENT.
        Intent chooser = click(settings, R.id.settings_share_button);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(settings.getString(R.string.app_name), send.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // The text must begin with the settings_share_text string and also carry the app's store
        // page link.
        assertTrue(text.startsWith(settings.getString(R.string.settings_share_text)));
        assertTrue(text.contains("PolaroidFx: https://play.google.com/store/apps/details?id=com.quarero.polaroidfx"));
    }

    @Test
    public void webPagesOpenInTheWebScreenAndItsBackButtonClosesIt() throws Exception {
        Activity settings = openSettings();
        // buttons and pages are parallel arrays: the button at index i must open a URL ending in
        // the page at index i.
        int[] buttons = {R.id.settings_suggestions_button, R.id.settings_support_center_button,
                R.id.settings_privacy_policy_button};
        String[] pages = {"m-contact.html", "m-support.html", "privacy.html"};
        for (int i = 0; i < buttons.length; i++) {
            Intent opened = click(settings, buttons[i]);
            // The URL travels as a string extra under the package-prefixed key; the assertion
            // message prints the actual URL when the suffix is wrong.
            String url = opened.getStringExtra("com.quarero.polaroidfx.UrlToOpen");
            assertTrue(url, url.endsWith(pages[i]));

            // The web screen is built from the same intent, and the WebView shadow's last loaded
            // URL must be exactly the one passed in.
            Activity web = Robolectric.buildActivity(SettingsWebActivity.class, opened).setup().get();
            assertEquals(url, shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
            web.findViewById(R.id.toolbar_back_button).performClick();
            assertTrue(web.isFinishing());
        }
    }

    @Test
    public void followUsOffersThreeLinksAndRestoresFullScreen() throws Exception {
        Activity settings = openSettings();
        String[] links = {"facebook.com", "twitter.com", "instagram.com"};
        // Each pass reopens the menu, because picking a list item dismisses the dialog. The three
        // items are picked in order, and each must start a VIEW intent whose data contains the
        // host at the same index.
        for (int i = 0; i < links.length; i++) {
            click(settings, R.id.settings_follow_us_button);
            AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
            ListView list = menu.getListView();
            assertEquals(3, list.getAdapter().getCount());
            // The system UI flags are cleared before the pick, so the later check shows that the
            // pick itself set SYSTEM_UI_FLAG_FULLSCREEN again.
            settings.getWindow().getDecorView().setSystemUiVisibility(0);
            // performItemClick takes the child view, its position and its id, and i is passed as
            // both position and id.
            list.performItemClick(list.getChildAt(i), i, i);
            shadowOf(Looper.getMainLooper()).idle();

            Intent view = shadowOf(settings).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertTrue(view.getDataString().contains(links[i]));
            assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN, settings.getWindow().getDecorView().getSystemUiVisibility());
        }
    }

    @Test
    public void reviewUsOpensTheStoreOnlyWhenAnAppHandlesIt() throws Exception {
        Activity settings = openSettings();
        // With no app registered for the store intent, the button must start nothing.
        assertNull(click(settings, R.id.settings_review_us_button));

        // A ResolveInfo for the market URI is registered under a made-up store package, so the
        // package manager now resolves the intent and the second click starts it; only the data
        // URI is compared.
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.quarero.polaroidfx"));
        shadowOf(settings.getPackageManager()).addActivityIfNotPresent(new ComponentName("store", "store.Main"));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new android.content.pm.ActivityInfo();
        store.activityInfo.packageName = "store";
        store.activityInfo.name = "store.Main";
        shadowOf(settings.getPackageManager()).addResolveInfoForIntent(market, store);
        assertEquals(market.getData(), click(settings, R.id.settings_review_us_button).getData());
    }

    @Test
    public void toolbarBackLeavesSettings() throws Exception {
        Activity settings = openSettings();
        settings.findViewById(R.id.toolbar_back_button).performClick();
        assertTrue(settings.isFinishing());
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeHidesTheBottomLayout() throws Exception {
        // The land qualifier makes Robolectric choose landscape resources, in which the bottom
        // layout must be hidden.
        assertEquals(View.GONE, openSettings().findViewById(R.id.settings_bottom_layout).getVisibility());
    }
}
