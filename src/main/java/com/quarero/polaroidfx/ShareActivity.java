package com.quarero.polaroidfx;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.quarero.polaroidfx.helpers.App;
import com.quarero.polaroidfx.helpers.BitmapLoader;
import com.quarero.polaroidfx.helpers.ImageProcessor;
import com.quarero.polaroidfx.helpers.PermissionCallback;
import com.quarero.polaroidfx.helpers.PermissionHelper;
import com.quarero.polaroidfx.helpers.ShareBroadcastReceiver;
import com.quarero.polaroidfx.helpers.TypefaceHelper;
import com.quarero.polaroidfx.widgets.PfxToolbar;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * The activity for sharing image
 */
public class ShareActivity extends AppCompatActivity {
	private ImageView imageView;
	private File imageFile;

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_share );
		App.logMethod( new Object() {} );

		setupViews();

		// Get parameter
		Intent intent = getIntent();
		// The extras must hold a File under this key, and getExtras() is null when the intent has
		// none. The assert only runs when assertions are enabled.
		imageFile = (File)intent.getExtras().get( "com.quarero.polaroidfx.ImageFilePath" );
		assert imageFile != null;

		Bitmap image = BitmapLoader.load( imageFile, false );
		imageView.setImageBitmap( image );

		// This must run after setupViews because it toggles the rate overlay.
		showRatePopupIfNeeded();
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
		tracker.setScreenName( "Share" );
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
		Button cameraButton = findViewById( R.id.share_camera_roll_button );
		Button shareButton = findViewById( R.id.share_share_button );
		PfxToolbar toolbar = findViewById( R.id.toolbar );
		imageView = findViewById( R.id.share_image_view );
		TextView rateTitleView = findViewById( R.id.share_overlay_rate_title );
		Button rateButton = findViewById( R.id.share_overlay_rate_button );

		toolbar.showTitleText( R.string.share_title );

		// Coming from the editor shows a close button, otherwise a back button.
		boolean fromEditor = getIntent().getBooleanExtra(
				"com.quarero.polaroidfx.IsSharingFromEditor", false );

		if( fromEditor ) {
			toolbar.showCloseButton();
		}
		else {
			toolbar.showBackButton();
		}

		Typeface font = TypefaceHelper.loadFromAssets( "Sandman_Fill.ttf", this );
		cameraButton.setTypeface( font );
		shareButton.setTypeface( font );
		rateTitleView.setTypeface( font );
		rateButton.setTypeface( font );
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
	 * Save image to camera roll
	 */
	public void onSaveToCameraRoll( View v ) {
		// Request code 102 must match the case in onRequestPermissionsResult.
		PermissionHelper.requestPermission( this, 102, new PermissionCallback() {
			@Override
			public void onGranted() {
				saveToCameraRoll();
			}
		} );
	}

	// endregion

	// region Share
	private void saveToCameraRoll() {
		new SaveImageTask( this ).execute();
	}

	public void onShare( View v ) {
		//**Adds share functionality
		//**Wrap the file as a Uri using the prepared FileProvider
		Uri uri = FileProvider.getUriForFile( this, getApplicationContext().getPackageName() + ".provider", imageFile );

		//**Setup the share intent
		Intent shareIntent = new Intent( Intent.ACTION_SEND );
		shareIntent.setType( "image/jpeg" );
		shareIntent.putExtra( Intent.EXTRA_STREAM, uri );

		// The createChooser overload with an IntentSender exists only from API 22, and it reports
		// the picked target to ShareBroadcastReceiver.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 ) {
			//**Setup the selection receiver that is told which target was picked
			Intent receiver = new Intent( this, ShareBroadcastReceiver.class );
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across shares,
			// updating its extras.
			PendingIntent pendingIntent = PendingIntent.getBroadcast( this, 0, receiver, PendingIntent.FLAG_UPDATE_CURRENT );

			//**Create and launch the chooser
			Intent chooser = Intent.createChooser( shareIntent, null, pendingIntent.getIntentSender() );
			startActivity( chooser );
		}
		else {
			// Older versions cannot report the picked target, so one generic event is logged here.
			Answers.getInstance().logCustom( new CustomEvent( "Photo Other Sharing" ) );
			startActivity( Intent.createChooser( shareIntent, null ) );
		}
	}

	// endregion

	// region Rate Popup
	public void onCloseRateView( View v ) {
		setRateViewVisible( false );
	}

	/**
	 * Rate app
	 */
	public void onRateApp( View v ) {
		Answers.getInstance().logCustom( new CustomEvent( "Rate Us/Alert" ) );
		// Check if an app can open the store link
		PackageManager packageManager = getPackageManager();
		Intent rateIntent = new Intent( Intent.ACTION_VIEW, Uri.parse( "market://details?id=com.quarero.polaroidfx" ) );
		if( rateIntent.resolveActivity( packageManager ) != null ) {
			// Store is available;
			// ok to open the store Activity.
			startActivity( rateIntent );
		}
		else {
			// Store is not available;
			// show a Toast instead.
			App.showToast( this, R.string.share_rate_cannot_open );
		}

		// The popup closes whether or not the store opened.
		onCloseRateView( v );
	}
	// endregion

	// region Helper

	private void setProgressVisible( boolean visible ) {
		ViewGroup progressContainer = findViewById( R.id.share_overlay_progress_container );
		progressContainer.setVisibility( visible ? View.VISIBLE : View.GONE );
	}

	private void setRateViewVisible( boolean visible ) {
		ViewGroup rateContainer = findViewById( R.id.share_overlay_rate_container );
		rateContainer.setVisibility( visible ? View.VISIBLE : View.GONE );
	}

	/**
	 * Show rate popup if needed
	 */
	private void showRatePopupIfNeeded() {
		SharedPreferences prefs = getSharedPreferences( "com.quarero.polaroidfx",
				Context.MODE_PRIVATE );

		// Get number of edited photos
		int editedPhotoCount = prefs.getInt( "EditedPhotoCount", 0 );

		// Show if needed
		if( !prefs.getBoolean( "RatePopupShown", false ) && editedPhotoCount == 3 ) {
			setRateViewVisible( true );

			// So that we don't show it next time
			prefs.edit().putBoolean( "RatePopupShown", true ).apply();
		}
	}
	// endregion

	// region Permissions
	@Override
	public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults ) {
		switch( requestCode ) {
			case 102: {
				// An empty grantResults means the request was interrupted, and it is treated as
				// denied.
				if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
					saveToCameraRoll();
				}
				else {
					App.showToast( "Write permission wasn't granted" );
				}
			}
		}
	}
	// endregion

	// region Classes

	/**
	 * Save image and show status.
	 * Holds the activity through a weak reference.
	 */
	private static class SaveImageTask extends AsyncTask<Void, Void, String> {
		/**
		 * A weak reference lets a finished activity be collected while saving runs, so every step
		 * checks for null.
		 */
		private WeakReference<ShareActivity> activityRef;

		SaveImageTask( ShareActivity activity ) {
			activityRef = new WeakReference<>( activity );
		}

		@Override
		protected void onPreExecute() {
			ShareActivity activity = activityRef.get();
			if( activity == null ) {
				return;
			}

			// Block touches while saving
			activity.getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
					WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE );

			activity.setProgressVisible( true );
		}

		@Override
		protected String doInBackground( Void... params ) {
			return saveImage( params );
		}

		/**
		 * This runs on the background thread. It returns null on success, or the exception message
		 * (the exception itself when it has none) on failure. It also returns null when the activity
		 * is gone, and then showSaveResult exits early.
		 */
		protected String saveImage( Void... params ) {
			ShareActivity activity = activityRef.get();
			if( activity == null ) {
				return null;
			}

			try {
				Bitmap image = ImageProcessor.getInstance().prepare( activity.imageFile );
				ImageProcessor.saveToGallery( image, activity );
				return null;
			}
			catch( Exception e ) {
				return e.getMessage() != null ? e.getMessage() : e.toString();
			}
		}

		@Override
		protected void onPostExecute( String error ) {
			showSaveResult( error );
		}

		protected void showSaveResult( String error ) {
			ShareActivity activity = activityRef.get();
			if( activity == null ) {
				return;
			}

			// The touch block is cleared first so the screen is usable whichever toast follows.
			activity.getWindow().clearFlags( WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE );
			activity.setProgressVisible( false );

			if( error == null ) {
				App.showToast( activity, R.string.share_save_completed );
			}
			else {
				// The toast text is the main_cannot_export text, then ": ", then the message, e.g.
				// "<text>: disk full".
				String message = activity.getResources()
						.getString( R.string.main_cannot_export ) + ": " + error;
				App.showToast( activity, message );
			}
		}
	}

	// endregion
}
