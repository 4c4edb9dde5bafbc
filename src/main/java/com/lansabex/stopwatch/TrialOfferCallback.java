/*
 * Starts a free-trial purchase once product details for the premium subscription arrive. A failed
 * query, an empty list or a product with no yearly offer from findYearlyOffer ends with a long
 * toast, using a string resource for that case. Otherwise the purchase flow is launched through
 * BillingManager.
 */
package com.lansabex.stopwatch;

import android.widget.Toast;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.lansabex.stopwatch.MainActivity.BillingManager;
import com.lansabex.stopwatch.MainActivity.ProductDetailsCallback;

import java.util.List;

public class TrialOfferCallback implements ProductDetailsCallback{
    private final TrialStartRunnable trialStart;
    public TrialOfferCallback(TrialStartRunnable trialStart) {
        this.trialStart = trialStart;
    }

    @Override
    public void onProductDetails(BillingResult billingResult, List<ProductDetails> productDetailsList) {
        // Response code 0 is the billing library's OK; the list is read only after both checks
        // pass.
        if (billingResult.getResponseCode() != 0
                || productDetailsList.isEmpty()) {
            Toast.makeText(this.trialStart.billingManager.getMainActivity().getBaseContext(),
                    com.lansabex.stopwatch.R.string.premium_purchase_details_unavailable, Toast.LENGTH_LONG
            ).show();
            return;
        }

        ProductDetails productDetails =
                productDetailsList.get(0);
        ProductDetails.SubscriptionOfferDetails yearlyOffer =
                BillingManager.findYearlyOffer(this.trialStart.billingManager, productDetails);
        // Without a yearly offer there is no offer token to launch with, so the user is told the
        // yearly trial is unavailable.
        if (yearlyOffer == null) {
            Toast.makeText(this.trialStart.billingManager.getMainActivity().getBaseContext(),
                    com.lansabex.stopwatch.R.string.premium_yearly_trial_unavailable,
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Launches with the first product and the offer token of the offer picked by
        // findYearlyOffer.
        BillingManager.launchPurchase(this.trialStart.billingManager, productDetails,
                yearlyOffer.getOfferToken());
    }
}
