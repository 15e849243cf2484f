/*
 * Full-screen page that shows in a WebView the URL SettingsActivity.openWebPage passes under the
 * UrlToOpen extra, with a toolbar back button that acts like the system back key. onCreate reads
 * the extra and loads it once. onStart hides the status bar, and onResume sends an analytics
 * screen view.
 */
package com.quarero.polaroidfx;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quarero.polaroidfx.helpers.App;
import com.quarero.polaroidfx.widgets.PfxToolbar;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * The activity for showing web pages opened from settings
 **/
public class SettingsWebActivity extends AppCompatActivity {
	@SuppressLint({
			"SetJavaScriptEnabled"
	} )
	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_settings_web );
		App.logMethod( new Object() {} );

		// Setup views
		PfxToolbar toolbar = findViewById( R.id.toolbar );
		toolbar.showBackButton();

		// Get url to open from intent
		String url = getIntent().getStringExtra( "com.quarero.polaroidfx.UrlToOpen" );

		// Setup WebView
		WebView webView = findViewById( R.id.webView );
		WebSettings webSettings = webView.getSettings();
		// Pages that rely on scripts need this; the lint annotation on onCreate silences the
		// warning it raises.
		webSettings.setJavaScriptEnabled( true );
		// A plain WebViewClient keeps links tapped in the page inside this WebView instead of
		// handing them to an external browser.
		webView.setWebViewClient( new WebViewClient() );
		webView.loadUrl( url );
	}

	@Override
	protected void onStart() {
		super.onStart();
		App.logMethod( new Object() {} );

		// Hide the status bar
		getWindow().getDecorView().setSystemUiVisibility( View.SYSTEM_UI_FLAG_FULLSCREEN );
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Google Analytics
		Tracker tracker = App.getInstance().getDefaultTracker();
		tracker.setScreenName( "Web-Browser" );
		tracker.send( new HitBuilders.ScreenViewBuilder().build() );
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		App.logMethod( new Object() {} );
	}

	// region Toolbar Event Handlers
	public void onToolbarGoBack( View v ) {
		// Just call back handler
		super.onBackPressed();
	}
	// endregion
}
