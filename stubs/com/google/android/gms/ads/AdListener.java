package com.google.android.gms.ads;

/**
 * Stand-in for the mobile-ads listener; a() is told when the ad is closed.
 */
public abstract class AdListener {

    public void a() {
    }
}
