/*
 * Handles the result of loading the launch App Open ad and writes the outcome into MainActivity's
 * shared ad state on the UI thread. A successful load stores the ad and its load time, clears the
 * loading flag and asks MainActivity to show the ad. A failed load clears the ad and the loading
 * flag and logs the message. Only while App Open ads are enabled does it also reset the pending
 * and showing flags and move on to the main screen.
 */
package com.lansabex.stopwatch;

import android.util.Log;

import unnamed.AdLoadListener;
import unnamed.AppOpenAd;
import unnamed.LoadAdError;

/** Stores the loaded launch App Open ad, or continues to the main screen when loading fails. */
public class AppOpenAdLoader implements AdLoadListener<AppOpenAd> {
    private final MainActivity activity;

    public AppOpenAdLoader(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAdLoaded(AppOpenAd appOpenAdInstance) {
        activity.runOnUiThread(() -> {
            MainActivity.setLaunchAppOpenAd(this.activity, appOpenAdInstance);
            // The load time is wall-clock milliseconds.
            MainActivity.setAppOpenLoadTime(this.activity, System.currentTimeMillis());
            MainActivity.setAdLoading(this.activity, false);
            MainActivity.showAppOpenAdIfReady(this.activity);
        });
    }

    @Override
    public void onAdFailedToLoad(LoadAdError loadAdError) {
        activity.runOnUiThread(() -> {
            MainActivity.setLaunchAppOpenAd(this.activity, null);
            MainActivity.setAdLoading(this.activity, false);
            Log.w("MainActivity", "Launch app open ad failed to load: " + loadAdError.getMessage());
            if (MainActivity.isAppOpenAdEnabled(this.activity)) {
                MainActivity.setAppOpenPending(this.activity, false);
                MainActivity.setAdShowing(this.activity, false);
                this.activity.proceedToMainScreen();
            }
        });
    }
}
