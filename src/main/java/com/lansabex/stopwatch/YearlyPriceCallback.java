/*
 * Turns the premium subscription's product details into paywall text. A failed or empty query, or
 * a first product with no yearly offer, hands the views to BillingManager.showYearlyUnavailable.
 * Otherwise the offer supplies a trial day count, a base price, localized trial text and a yearly
 * price. These are formatted into a detail line and a trial button text, and the view updates go
 * to the activity's UI thread through PriceUpdateRunnable.
 */
package com.lansabex.stopwatch;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.lansabex.stopwatch.MainActivity.BillingManager;
import com.lansabex.stopwatch.MainActivity.ProductDetailsCallback;
import com.lansabex.stopwatch.MainActivity.StringIntCallback;

import java.util.List;

public class YearlyPriceCallback implements ProductDetailsCallback {
    /**
     * Package-visible so that PriceUpdateRunnable can reach it through this callback.
     */
    final BillingManager billingManager;
    private final TextView priceView;
    private final TextView detailView;
    private final ProgressBar progressBar;
    private final View optionView;
    private final Context context;
    private final StringIntCallback callback;
    public YearlyPriceCallback(BillingManager billingManager,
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
    public void onProductDetails(BillingResult billingResult, List<ProductDetails> productDetailsList) {
        // A response code other than OK (0) and an empty list both lead to the unavailable state. The list is only
        // indexed after this check.
        if (billingResult.getResponseCode() != 0
                || productDetailsList.isEmpty()) {
            Log.w("BillingManager", "Unable to load yearly subscription: "
                    + billingResult.getDebugMessage());
            BillingManager.showYearlyUnavailable(this.billingManager, priceView, detailView,
                    progressBar, optionView);
            return;
        }
        // Only the first product is used; any later entries are ignored.
        ProductDetails productDetails =
                productDetailsList.get(0);
        ProductDetails.SubscriptionOfferDetails yearlyOffer =
                BillingManager.findYearlyOffer(this.billingManager, productDetails);
        if (yearlyOffer == null) {
            BillingManager.showYearlyUnavailable(this.billingManager, priceView, detailView,
                    progressBar, optionView);
            return;
        }
        int trialDays = BillingManager.getTrialDays(this.billingManager, yearlyOffer);
        String price = BillingManager.getBasePrice(this.billingManager, context, yearlyOffer);
        String localizedTrial = BillingManager.getTrialText(this.billingManager, context,
                yearlyOffer);
        // An empty offer price selects the shorter texts below.
        String offerPrice = BillingManager.getYearlyPrice(this.billingManager, yearlyOffer);
        // With an empty offer price the detail line is just the base price; with a non-empty one
        // it becomes the premium_yearly_then_price text that holds the offer price.
        String detailText = offerPrice.isEmpty() ? price : context.getString(
                com.lansabex.stopwatch.R.string.premium_yearly_then_price, offerPrice);
        // In the same way, the trial text uses the with_days template with only localizedTrial
        // when the offer price is empty. Otherwise it uses the then_price template with
        // localizedTrial followed by offerPrice.
        String trialText = offerPrice.isEmpty()
                ? context.getString(com.lansabex.stopwatch.R.string
                        .premium_start_free_trial_with_days, localizedTrial)
                : context.getString(com.lansabex.stopwatch.R.string
                        .premium_start_free_trial_then_price, localizedTrial, offerPrice);
        // No view is touched in this method; all updates, including the optional callback, happen
        // inside PriceUpdateRunnable on the UI thread.
        BillingManager.getActivity(this.billingManager).runOnUiThread(new PriceUpdateRunnable(
                this, priceView, price, detailView, detailText, progressBar, optionView, callback,
                trialText, trialDays));
    }
}
