/*
 * Reacts to the launch App Open ad's full-screen events by updating MainActivity's shared ad state
 * on the UI thread. Dismissal and a failure to show run the same steps. Each drops the stored ad,
 * clears the interstitial-pending and ad-showing flags, and calls continueAfterAd before
 * proceedToMainScreen.
 */
package com.lansabex.stopwatch;

import unnamed.AdError;
import unnamed.AppOpenFullScreenListener;

/** Clears the launch App Open ad and continues to the main screen once it is dismissed or fails to show. */
public class AppOpenContentCallback implements AppOpenFullScreenListener {
    private final MainActivity activity;

    public AppOpenContentCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAdShowed() {
        // Only the ad reference is dropped here; the flags and navigation wait for dismissal or
        // failure.
        activity.runOnUiThread(() -> MainActivity.setLaunchAppOpenAd(this.activity, null));
    }

    @Override
    public void onAdFailedToShow(AdError adError) {
        activity.runOnUiThread(() -> {
            MainActivity.setLaunchAppOpenAd(this.activity, null);
            MainActivity.setInterstitialPending(this.activity, false);
            MainActivity.setAdShowing(this.activity, false);
            MainActivity.continueAfterAd(this.activity);
            this.activity.proceedToMainScreen();
        });
    }

    @Override
    public void onAdDismissed() {
        activity.runOnUiThread(() -> {
            MainActivity.setLaunchAppOpenAd(this.activity, null);
            MainActivity.setInterstitialPending(this.activity, false);
            MainActivity.setAdShowing(this.activity, false);
            MainActivity.continueAfterAd(this.activity);
            this.activity.proceedToMainScreen();
        });
    }
}
