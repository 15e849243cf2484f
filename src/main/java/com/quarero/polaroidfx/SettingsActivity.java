/*
 * Settings screen that wires six buttons to sharing, in-app web pages, a social follow menu and
 * the store rating page, and shows a fixed version label. onCreate runs setupViews first, which
 * looks up the views and stores the version label in versionText, so the label can be filled in
 * afterward. Three handlers go through openWebPage, which starts SettingsWebActivity with the URL
 * in an extra. The follow menu items go through openInBrowser to whichever app handles the link.
 * Each lifecycle callback reports itself through App.logMethod, and onResume hides the status bar
 * again and sends an analytics screen view.
 */
package com.quarero.polaroidfx;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.quarero.polaroidfx.helpers.App;
import com.quarero.polaroidfx.helpers.TypefaceHelper;
import com.quarero.polaroidfx.widgets.PfxToolbar;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class SettingsActivity extends AppCompatActivity {
	/**
	 * Assigned in setupViews and written in onCreate, so it is null until setupViews has run.
	 */
	private TextView versionText;

    @Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_settings );
		App.logMethod( new Object() {} );

		// Must run before the version label is set below, because this is the call that assigns
		// versionText.
		setupViews();

		// Get current version name (the shown text is fixed)
		try {
			// If the package lookup throws NameNotFoundException, the catch only prints the trace
			// and the label keeps whatever text the layout gave it.
			PackageInfo pInfo = getPackageManager().getPackageInfo( getPackageName(), 0 );
			String.format( "V. %s", pInfo.versionName );
            versionText.setText("V. 1.50.2\nby sample_user");
		}
		catch( PackageManager.NameNotFoundException e ) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		App.logMethod( new Object() {} );
	}

	@Override
	protected void onResume() {
		super.onResume();
		App.logMethod( new Object() {} );

		// Hide the status bar
		getWindow().getDecorView().setSystemUiVisibility( View.SYSTEM_UI_FLAG_FULLSCREEN );

		// Google Analytics
		Tracker tracker = App.getInstance().getDefaultTracker();
		// Runs on every resume, so each return to this screen sends another screen view under the
		// name Setting.
		tracker.setScreenName( "Setting" );
		tracker.send( new HitBuilders.ScreenViewBuilder().build() );
	}

	@Override
	protected void onStop() {
		super.onStop();
		App.logMethod( new Object() {} );
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		App.logMethod( new Object() {} );
	}

	// region Layout
	private void setupViews() {
		Button shareButton = findViewById( R.id.settings_share_button );
		Button suggestionsButton = findViewById( R.id.settings_suggestions_button );
		Button supportCenterButton = findViewById( R.id.settings_support_center_button );
		Button followUsButton = findViewById( R.id.settings_follow_us_button );
		Button reviewUsButton = findViewById( R.id.settings_review_us_button );
		Button privacyPolicyButton = findViewById( R.id.settings_privacy_policy_button );
		PfxToolbar toolbar = findViewById( R.id.toolbar );
		versionText = findViewById( R.id.settings_version_text );

		toolbar.showTitleText( R.string.settings_title );
		toolbar.showBackButton();

		// One typeface loaded from the assets folder is shared by all six buttons; versionText is
		// not given it.
		Typeface font = TypefaceHelper.loadFromAssets( "Sandman_Fill.ttf", this );
		shareButton.setTypeface( font );
		suggestionsButton.setTypeface( font );
		supportCenterButton.setTypeface( font );
		followUsButton.setTypeface( font );
		reviewUsButton.setTypeface( font );
		privacyPolicyButton.setTypeface( font );

		// In landscape the bottom layout is set to GONE so it takes no space; in portrait it keeps
		// the visibility the layout declares.
		if( getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ) {
            LinearLayout bottomLayout = findViewById( R.id.settings_bottom_layout );
            bottomLayout.setVisibility( View.GONE );
        }
	}

	// endregion

	// region Toolbar Event Handlers
	public void onToolbarGoBack( View v ) {
		// Just call back handler
		super.onBackPressed();
	}
	// endregion

	// region Event Handlers

	/**
	 * Share
	 */
	public void share( View v ) {
		try {
			// The store link is appended straight after the share text string, so that string must
			// supply any separator; the body then ends with a space and two newlines.
			String shareBody = getResources().getString( R.string.settings_share_text ) + "https://play.google.com/store/apps/details?id=com.quarero.polaroidfx \n\n";
			Intent sharingIntent = new Intent( android.content.Intent.ACTION_SEND );
			sharingIntent.setType( "text/plain" );
			sharingIntent.putExtra( Intent.EXTRA_SUBJECT, getResources().getString( R.string.app_name ) );
			sharingIntent.putExtra( Intent.EXTRA_TEXT, shareBody );

			// A null chooser title lets the system use its default; any exception in this block is
			// caught below and only printed.
			startActivity( Intent.createChooser( sharingIntent, null ) );
		}
		catch( Exception e ) {
			e.printStackTrace();
		}
	}

	/**
	 * Suggest new feature
	 */
	public void suggest( View v ) {
		openWebPage( "http://www.polaroidfx.com/m-contact.html" );
	}

	/**
	 * Contact support center
	 */
	public void contactSupport( View v ) {
		openWebPage( "http://www.polaroidfx.com/m-support.html" );
	}

	/**
	 * Follow us
	 */
	public void follow( View v ) {
		// The tap is logged as a custom event before the menu opens, whether or not a row is then
		// chosen.
		Answers.getInstance().logCustom( new CustomEvent( "Follow Us / Setting" ) );

		AlertDialog.Builder alertDialog = new AlertDialog.Builder( this )
				.setItems( R.array.menu_follow, new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface dialog, int which ) {
						// which is the tapped row's index in R.array.menu_follow, so the cases
						// must follow that array's order; any index above 2 does nothing.
						switch( which ) {
							case 0:
								openInBrowser( "https://www.facebook.com/PolaroidFxApp" );
								break;
							case 1:
								openInBrowser( "https://twitter.com/polaroidfx" );
								break;
							case 2:
								openInBrowser( "https://www.instagram.com/polaroidfx" );
								break;
						}
					}
				} );
				// Fires on every dismissal, including after a row is tapped, because the dialog
				// closes then too.
				alertDialog.setOnDismissListener( new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss( DialogInterface dialog ) {
						// Hide the status bar again after the menu is closed.
						getWindow().getDecorView().setSystemUiVisibility( View.SYSTEM_UI_FLAG_FULLSCREEN );
					}
				} )
				.show();
	}

	public void reviewApp( View view ) {
		Answers.getInstance().logCustom( new CustomEvent( "Rate Us / Setting" ) );

		PackageManager packageManager = getPackageManager();
		Intent rateIntent = new Intent( Intent.ACTION_VIEW, Uri.parse( "market://details?id=com.quarero.polaroidfx" ) );

		// resolveActivity returns null when no installed app handles market links; the tap then
		// does nothing instead of throwing ActivityNotFoundException.
		if( rateIntent.resolveActivity( packageManager ) != null ) {
			startActivity( rateIntent );
		}
	}

	/**
	 * Show privacy policy
	 */
	public void showPrivacyPolicy( View v ) {
		openWebPage( "http://polaroidfx.com/app/privacy.html" );
	}

	/**
	 * Keeps the page inside the app: SettingsWebActivity reads the URL back under this same extra
	 * key, so both sides must keep the key string in step.
	 */
	private void openWebPage( String url ) {
		Intent intent = new Intent( this, SettingsWebActivity.class );
		intent.putExtra( "com.quarero.polaroidfx.UrlToOpen", url );
		startActivity( intent );
	}

	/**
	 * Hands the URL to whatever app the system picks for viewing it, which moves the user out of
	 * this activity.
	 */
	private void openInBrowser( String url ) {
		Intent i = new Intent( Intent.ACTION_VIEW );
		i.setData( Uri.parse( url ) );
		startActivity( i );
	}

	// endregion
}
