/*
 * Keeps MainActivity's static interstitialAd field in step with load results on the UI thread. A
 * loaded ad is stored and given an InterstitialEventCallback tied back to this loader; a failed
 * load sets the field to null.
 */
package com.lansabex.stopwatch;

import unnamed.AdLoadListener;
import unnamed.LoadAdError;
import unnamed.PromptDialog;

/** Stores the loaded interstitial and attaches its event callback. */
public class InterstitialAdLoader implements AdLoadListener<PromptDialog> {
    final MainActivity activity;

    public InterstitialAdLoader(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAdLoaded(PromptDialog interstitialAdInstance) {
        activity.runOnUiThread(() -> {
            MainActivity.interstitialAd = interstitialAdInstance;
            interstitialAdInstance.setAdEventCallback(new InterstitialEventCallback(this));
        });
    }

    @Override
    public void onAdFailedToLoad(LoadAdError loadAdError) {
        activity.runOnUiThread(() -> MainActivity.interstitialAd = null);
    }
}
