package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the mobile-ads interstitial (an ad service is not rebuilt): it never has an ad.
 */
public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
    }

    /** Whether an ad is loaded: never. */
    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }

    public void setAdListener(AdListener listener) {
    }
}
