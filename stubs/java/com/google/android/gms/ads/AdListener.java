package com.google.android.gms.ads;

/** Stand-in for Google Mobile Ads (not served by any registry): the ad callbacks, empty by default. */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
