package com.google.android.gms.ads;

/**
 * Stand-in for the mobile-ads listener; onAdClosed() is told when the ad is closed.
 */
public abstract class AdListener {

    public void onAdClosed() {
    }
}
