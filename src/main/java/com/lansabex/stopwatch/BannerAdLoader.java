package com.lansabex.stopwatch;

import android.view.View;

import unnamed.AdLoadListener;
import unnamed.BannerAd;
import unnamed.LoadAdError;

/** Attaches the event callback to a loaded banner and hides the banner view when loading fails. */
public class BannerAdLoader implements AdLoadListener<BannerAd> {
    final MainActivity activity;

    public BannerAdLoader(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAdLoaded(BannerAd adRequestInstance) {
        // Only a loaded banner gets a close callback; the view itself is left as is.
        activity.runOnUiThread(() -> adRequestInstance.setAdEventCallback(new BannerEventCallback(this)));
    }

    @Override
    public void onAdFailedToLoad(LoadAdError loadAdError) {
        // On a load failure the banner view is set to GONE, so it takes no layout space.
        activity.runOnUiThread(() -> MainActivity.getBannerView(this.activity).setVisibility(View.GONE));
    }
}
