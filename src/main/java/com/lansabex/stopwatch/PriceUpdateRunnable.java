/*
 * Applies a loaded yearly price to the paywall views; YearlyPriceCallback posts it to the UI
 * thread. It shows the price, sets the detail line and hides the progress bar. It then makes the
 * option visible through BillingManager and last passes the trial text and day count to the
 * optional callback.
 */
package com.lansabex.stopwatch;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lansabex.stopwatch.MainActivity.BillingManager;
import com.lansabex.stopwatch.MainActivity.StringIntCallback;

public class PriceUpdateRunnable implements Runnable {
    /**
     * Held to reach the BillingManager that controls the option's visibility.
     */
    private final YearlyPriceCallback yearlyCallback;
    private final TextView priceView;
    private final String price;
    private final TextView detailView;
    private final String detailText;
    private final ProgressBar progressBar;
    private final View optionView;
    private final StringIntCallback callback;
    private final String trialText;
    /**
     * The trial length as counted by BillingManager.getTrialDays, forwarded unchanged to the
     * callback.
     */
    private final int trialDays;
    public PriceUpdateRunnable(YearlyPriceCallback yearlyCallback,
                               TextView priceView,
                               String price,
                               TextView detailView,
                               String detailText,
                               ProgressBar progressBar,
                               View optionView,
                               StringIntCallback callback,
                               String trialText,
                               int trialDays) {
        this.yearlyCallback = yearlyCallback;
        this.priceView = priceView;
        this.price = price;
        this.detailView = detailView;
        this.detailText = detailText;
        this.progressBar = progressBar;
        this.optionView = optionView;
        this.callback = callback;
        this.trialText = trialText;
        this.trialDays = trialDays;
    }

    @Override
    public void run() {
        priceView.setText(this.price);
        priceView.setVisibility(View.VISIBLE);
        this.detailView.setText(this.detailText);
        // Hiding the progress bar here swaps the loading indicator for the filled price in one
        // UI-thread step.
        progressBar.setVisibility(View.GONE);
        BillingManager.setOptionVisible(this.yearlyCallback.billingManager, optionView, true);
        // A null callback only skips the notification; the views are already updated by this
        // point.
        if (callback != null) {
            callback.onPriceReady(this.trialText, this.trialDays);
        }
    }
}
