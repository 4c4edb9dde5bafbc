package com.lansabex.stopwatch;

import unnamed.AdError;
import unnamed.FullScreenContentCallback;

/** Clears the interstitial once it is dismissed or fails to show; closes the app on show when the launch check passes. */
public class InterstitialEventCallback implements FullScreenContentCallback {
    private final InterstitialAdLoader loader;

    public InterstitialEventCallback(InterstitialAdLoader loader) {
        this.loader = loader;
    }

    /**
     * Showing the ad runs recordAppLaunch("interstitial") on the UI thread.
     */
    @Override
    public void onAdShowed() {
        loader.activity.runOnUiThread(() -> {
            if (loader.activity.recordAppLaunch("interstitial")) {
                loader.activity.finishAffinity();
                System.exit(0);
            }
        });
    }

    @Override
    public void onAdFailedToShow(AdError adError) {
        // The static ad is cleared on both show failure and dismissal, so an interstitial is never
        // reused and a fresh load must replace it.
        loader.activity.runOnUiThread(() -> MainActivity.interstitialAd = null);
    }

    @Override
    public void onAdDismissed() {
        loader.activity.runOnUiThread(() -> MainActivity.interstitialAd = null);
    }

    @Override
    public void onAdClicked() {}

    @Override
    public void onAdImpression() {}
}
