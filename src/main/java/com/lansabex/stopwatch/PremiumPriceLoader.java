/*
 * Starts loading the yearly premium price for the paywall views. When run, it asks BillingManager
 * for product details of "hybrid_stopwatch_timer_premium" with type "subs". Every view, the
 * context and the optional callback go to a YearlyPriceCallback, which fills the views in or shows
 * the unavailable state.
 */
package com.lansabex.stopwatch;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lansabex.stopwatch.MainActivity.BillingManager;
import com.lansabex.stopwatch.MainActivity.StringIntCallback;

public class PremiumPriceLoader implements Runnable {
    private final BillingManager billingManager;
    private final TextView priceView;
    private final TextView detailView;
    private final ProgressBar progressBar;
    private final View optionView;
    private final Context context;
    /**
     * This may be null; PriceUpdateRunnable checks it before notifying.
     */
    private final StringIntCallback callback;
    public PremiumPriceLoader(BillingManager billingManager,
                              TextView priceView,
                              TextView detailView,
                              ProgressBar progressBar,
                              View optionView,
                              Context context,
                              StringIntCallback callback) {
        this.billingManager = billingManager;
        this.priceView = priceView;
        this.detailView = detailView;
        this.progressBar = progressBar;
        this.optionView = optionView;
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void run() {
        // Each run starts a new query with a fresh YearlyPriceCallback, so nothing is cached
        // between runs.
        BillingManager.queryProductDetails(this.billingManager, "hybrid_stopwatch_timer_premium",
                "subs", new YearlyPriceCallback(
                        this.billingManager,
                        priceView,
                        detailView,
                        progressBar,
                        optionView,
                        context,
                        callback));
    }
}
