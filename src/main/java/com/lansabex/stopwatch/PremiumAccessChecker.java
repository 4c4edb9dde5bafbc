/*
 * Runs the first stage of a two-step premium check. A failed check reports failure, and a found
 * purchase resolves premium as true. Otherwise purchases of type "subs" are checked, and
 * PremiumCheckFollowUp decides the result. trialFlag passes unchanged to whichever BillingManager
 * method ends the check.
 */
package com.lansabex.stopwatch;

import com.lansabex.stopwatch.MainActivity.BillingManager;
import com.lansabex.stopwatch.MainActivity.PurchaseCheckCallback;

public class PremiumAccessChecker implements  PurchaseCheckCallback{
    private final boolean trialFlag;
    final BillingManager billingManager;
    public PremiumAccessChecker(BillingManager billingManager, boolean trialFlag) {
        this.trialFlag = trialFlag;
        this.billingManager = billingManager;
    }

    @Override
    public void onPurchaseChecked(boolean success, boolean hasPurchase) {
        if (!success) {
            BillingManager.onPremiumCheckFailed(this.billingManager, this.trialFlag);
            return;
        }
        if (hasPurchase) {
            BillingManager.onPremiumResolved(this.billingManager, true, this.trialFlag);
            return;
        }
        BillingManager.checkPurchases(this.billingManager,
                "subs",
                new PremiumCheckFollowUp(this, trialFlag));
    }
}
