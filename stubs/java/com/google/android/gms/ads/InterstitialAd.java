package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for Google Mobile Ads (not served by any registry): a full-screen ad that never fills,
 * so it is never loaded or loading, and show() shows nothing.
 */
public final class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
    }

    public boolean isLoaded() {
        // Always false; Google's interstitial becomes loaded after a fill.
        return false;
    }

    public boolean isLoading() {
        return false;
    }

    public void show() {
    }
}
