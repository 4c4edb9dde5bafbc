/*
 * When run, queries product details for "hybrid_stopwatch_timer_premium" with type "subs" and lets
 * TrialOfferCallback launch the trial purchase; billingManager is package-visible for that
 * callback.
 */
package com.lansabex.stopwatch;

import com.lansabex.stopwatch.MainActivity.BillingManager;

public class TrialStartRunnable implements Runnable {
    final BillingManager billingManager;
    public TrialStartRunnable(BillingManager billingManager) {
        this.billingManager = billingManager;
    }

    @Override
    public void run() {
        BillingManager.queryProductDetails(this.billingManager, "hybrid_stopwatch_timer_premium",
                "subs", new TrialOfferCallback(this));
    }
}
