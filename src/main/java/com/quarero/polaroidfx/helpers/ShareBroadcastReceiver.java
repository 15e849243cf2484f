package com.quarero.polaroidfx.helpers;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

/**
 * Told by the share chooser which target the user picked; it counts the share by that app.
 */
public class ShareBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ComponentName target = intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT);
        if (target != null) {
            Answers.getInstance().logCustom(new CustomEvent("Photo Sharing").putCustomAttribute("Target", target.getPackageName()));
        }
    }
}
