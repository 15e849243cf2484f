package com.quarero.polaroidfx.ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.quarero.polaroidfx.CameraActivity;
import com.quarero.polaroidfx.EditorActivity;
import com.quarero.polaroidfx.R;
import com.quarero.polaroidfx.SettingsActivity;
import com.quarero.polaroidfx.ShareActivity;
import com.quarero.polaroidfx.helpers.App;

/**
 * The app's start: the camera's photo goes to the editor, and the editor's print to the share screen.
 */
public class MainActivity extends AppCompatActivity {

    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_EDITOR = 2;
    private static final int REQUEST_CAMERA_PERMISSION = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }

    public void openCamera(View view) {
        // the camera screen opens the camera at once, so the permission is asked for here first
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startActivityForResult(new Intent(this, CameraActivity.class), REQUEST_CAMERA);
        }
        else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // a refusal leaves the start as it is
        if (requestCode == REQUEST_CAMERA_PERMISSION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openCamera(null);
        }
    }

    public void openSettings(View view) {
        startActivity(new Intent(this, SettingsActivity.class));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // a cancelled step comes back here
        if (resultCode != RESULT_OK || data == null) {
            return;
        }

        if (requestCode == REQUEST_CAMERA) {
            // what the camera returned, a picked image's Uri or the flag of a taken photo, is what the editor reads
            startActivityForResult(new Intent(data).setClass(this, EditorActivity.class), REQUEST_EDITOR);
        }
        else if (data.hasExtra("com.quarero.polaroidfx.EditorError")) {
            App.showMessage(this, data.getStringExtra("com.quarero.polaroidfx.EditorError"));
        }
        else {
            // the share screen asks for a rating after a number of prints
            SharedPreferences prefs = getSharedPreferences("com.quarero.polaroidfx", Context.MODE_PRIVATE);
            prefs.edit().putInt("EditedPhotoCount", prefs.getInt("EditedPhotoCount", 0) + 1).apply();

            Intent share = new Intent(this, ShareActivity.class);
            share.putExtra("com.quarero.polaroidfx.ImageFilePath", data.getSerializableExtra("com.quarero.polaroidfx.ImageFilePath"));
            share.putExtra("com.quarero.polaroidfx.IsSharingFromEditor", true);
            startActivity(share);
        }
    }
}
