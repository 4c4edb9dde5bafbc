package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' AdListener (classic SDK), with the callbacks the app overrides.
 */
public abstract class AdListener {

    public void onAdFailedToLoad(LoadAdError adError) {
    }

    public void onAdOpened() {
    }
}
