package com.lansabex.stopwatch;

import android.view.View;

import unnamed.BannerAdCallback;

/** Hides the banner view on close when the "banner" launch check passes. */
public class BannerEventCallback implements BannerAdCallback {
    private final BannerAdLoader loader;

    public BannerEventCallback(BannerAdLoader loader) {
        this.loader = loader;
    }

    @Override
    public void onAdClosed() {
        loader.activity.runOnUiThread(() -> {
            // When recordAppLaunch returns false, the banner stays visible after closing.
            if (loader.activity.recordAppLaunch("banner")) {
                MainActivity.getBannerView(loader.activity).setVisibility(View.GONE);
            }
        });
    }
}
