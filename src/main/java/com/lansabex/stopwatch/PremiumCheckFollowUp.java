/*
 * Runs the second stage of the premium check, after the first stage found no purchase. A failed
 * check reports failure; otherwise hasPurchase, true or false, becomes the final premium result.
 * trialFlag is forwarded, and BillingManager is reached through the checker's field.
 */
package com.lansabex.stopwatch;

import com.lansabex.stopwatch.MainActivity.BillingManager;
import com.lansabex.stopwatch.MainActivity.PurchaseCheckCallback;

public class PremiumCheckFollowUp implements PurchaseCheckCallback {
    private final boolean trialFlag;
    private final PremiumAccessChecker checker;
    public PremiumCheckFollowUp(PremiumAccessChecker checker, boolean trialFlag) {
        this.trialFlag = trialFlag;
        this.checker = checker;
    }

    @Override
    public void onPurchaseChecked(boolean success, boolean hasPurchase) {
        if (!success) {
            BillingManager.onPremiumCheckFailed(this.checker.billingManager, this.trialFlag);
            return;
        }
        BillingManager.onPremiumResolved(this.checker.billingManager, hasPurchase, this.trialFlag);
    }
}
