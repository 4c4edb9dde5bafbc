/*
 * Checks the premium screen when no billing store answers, and checks how
 * MainActivity.BillingManager chooses and prices a yearly offer from product details built out of
 * store-style JSON. Before each test a MainActivity is set up and then stopped, and the helper
 * test reads its static billingManager. The store-less test counts failed billing setups by
 * matching log lines under the BillingManager tag. ShadowLog is cleared when the screen opens, so
 * each count covers only what that screen and its buttons triggered.
 */
package com.lansabex.stopwatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Constructor;
import java.util.concurrent.TimeUnit;

import unnamed.ThemeColors;

/** The premium screen, opened with the intent the drawer row and the locked theme send. */
@RunWith(RobolectricTestRunner.class)
public class PremiumActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> main;
    private ActivityController<PremiumActivity> premium;

    @Before
    public void startApp() {
        // The billing manager of the running app serves the premium screen.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // Advances the main looper clock by two seconds and runs the tasks that come due, so the
        // activity's delayed startup work finishes before it is stopped.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // The activity is paused and stopped but not destroyed, so it stays in place until
        // tearDown.
        main.pause().stop();
    }

    @After
    public void tearDown() {
        // Only openPremium sets premium, so a test that never opens the screen skips this teardown
        // step.
        if (premium != null) premium.pause().stop().destroy();
        main.destroy();
    }

    private PremiumActivity openPremium() {
        // Clearing the log here drops MainActivity's own setup lines, so billingAnswers counts
        // only attempts made after the screen opens.
        ShadowLog.clear();
        premium = Robolectric.buildActivity(PremiumActivity.class, new Intent(context, PremiumActivity.class)).setup();
        // Runs the tasks the screen posted, such as the billing answers, before the test reads its
        // views.
        ShadowLooper.idleMainLooper();
        return premium.get();
    }

    private static int billingAnswers() {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BillingManager")) {
            // Counts only the setups that failed with BILLING_UNAVAILABLE; each one marks a
            // billing attempt that found no store.
            if (item.msg.equals("onBillingSetupFinished() error code: " + BillingClient.BillingResponseCode.BILLING_UNAVAILABLE)) n++;
        }
        return n;
    }

    @Test
    public void withoutStoreShowsUnavailableAndPurchaseAndRestoreLeaveAppUnpaid() {
        PremiumActivity activity = openPremium();
        // Lifetime and yearly products were asked for; no store answered.
        assertEquals(2, billingAnswers());
        // With no price loaded, the price view shows the unavailable text, both loaders are
        // hidden, and the yearly plan card is disabled.
        assertEquals(context.getString(R.string.premium_price_unavailable), activity.price.getText().toString());
        assertEquals(View.VISIBLE, activity.price.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.price_loader).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.yearly_price_loader).getVisibility());
        assertEquals(context.getString(R.string.premium_purchase_details_unavailable), activity.yearlyDetails.getText().toString());
        assertFalse(activity.yearlyPlanCard.isEnabled());

        // With no store, a purchase tap starts one more billing setup, which takes the count from
        // 2 to 3, and then shows the unavailable toast.
        activity.purchaseButton.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(3, billingAnswers());
        assertEquals(context.getString(R.string.premium_purchase_details_unavailable), ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.restore_purchase_button).performClick();
        ShadowLooper.idleMainLooper();
        // Restore also makes one more attempt, taking the count from 3 to 4, and reports failure.
        assertEquals(4, billingAnswers());
        assertEquals(context.getString(R.string.premium_restore_failed), ShadowToast.getTextOfLatestToast());
        // Neither button unlocks premium: the static flag stays false, and MainActivity's
        // preference "sda" reads true whether it is stored or left at its default.
        assertFalse(ThemeColors.isPremium);
        assertTrue(main.get().getPreferences(0).getBoolean("sda", true));
    }

    /** The yearly subscription as the store would answer it (billing parses the store's JSON). */
    private static ProductDetails subscription(String... offers) throws Exception {
        // Reaches the declared String constructor of ProductDetails through reflection, with
        // setAccessible, and feeds it the JSON built below.
        Constructor<ProductDetails> c = ProductDetails.class.getDeclaredConstructor(String.class);
        c.setAccessible(true);
        // The type subs marks the product as a subscription; subscriptionOfferDetails takes the
        // given offers in the order they were passed.
        return c.newInstance("{\"productId\":\"hybrid_stopwatch_timer_premium\",\"type\":\"subs\",\"title\":\"Premium\","
                + "\"name\":\"Premium\",\"description\":\"\",\"skuDetailsToken\":\"t\",\"subscriptionOfferDetails\":["
                + String.join(",", offers) + "]}");
    }

    /**
     * One pricing phase in USD with recurrenceMode 1; micros is the price times 1,000,000, so
     * 9990000 stands for $9.99.
     */
    private static String phase(String period, String price, long micros, int cycles) {
        return "{\"billingPeriod\":\"" + period + "\",\"priceCurrencyCode\":\"USD\",\"formattedPrice\":\"" + price
                + "\",\"priceAmountMicros\":" + micros + ",\"recurrenceMode\":1,\"billingCycleCount\":" + cycles + "}";
    }

    /**
     * Every offer built here has the base plan yearly and no tags; offers differ only in their
     * token and phases.
     */
    private static String offer(String token, String... phases) {
        return "{\"basePlanId\":\"yearly\",\"offerIdToken\":\"" + token + "\",\"offerTags\":[],\"pricingPhases\":["
                + String.join(",", phases) + "]}";
    }

    @Test
    public void yearlyOfferWithTrialIsPreferredAndPricedByItsPhases() throws Exception {
        // The monthly offer's only phase lasts P1M, so it has no one-year phase.
        String monthly = offer("monthly", phase("P1M", "$1.99", 1990000, 1));
        String base = offer("base", phase("P1Y", "$9.99", 9990000, 1));
        // Two free P3D cycles come before the yearly P1Y phase.
        String trial = offer("trial", phase("P3D", "Free", 0, 2), phase("P1Y", "$9.99", 9990000, 1));
        MainActivity.BillingManager billing = MainActivity.billingManager;

        ProductDetails.SubscriptionOfferDetails chosen =
                MainActivity.BillingManager.findYearlyOffer(billing, subscription(monthly, base, trial));
        // Base and trial both carry a P1Y phase, and the one with a trial is chosen even though it
        // comes last in the list.
        assertEquals("trial", chosen.getOfferToken());
        // The trial lasts 6 days: a P3D period times a cycle count of 2.
        assertEquals(6, MainActivity.BillingManager.getTrialDays(billing, chosen));
        // For the trial offer, getBasePrice gives the trial phase's Free, while getYearlyPrice
        // gives the P1Y phase's $9.99.
        assertEquals("Free", MainActivity.BillingManager.getBasePrice(billing, context, chosen));
        assertEquals("$9.99", MainActivity.BillingManager.getYearlyPrice(billing, chosen));
        // The trial text is the day count followed by -day.
        assertEquals("6-day", MainActivity.BillingManager.getTrialText(billing, context, chosen));

        chosen = MainActivity.BillingManager.findYearlyOffer(billing, subscription(monthly, base));
        assertEquals("base", chosen.getOfferToken());
        assertEquals(0, MainActivity.BillingManager.getTrialDays(billing, chosen));
        assertEquals("$9.99", MainActivity.BillingManager.getBasePrice(billing, context, chosen));
        // Without a trial, getBasePrice carries the yearly price and getYearlyPrice is empty.
        assertEquals("", MainActivity.BillingManager.getYearlyPrice(billing, chosen));

        // With only the monthly offer, no yearly offer is found and null comes back.
        assertEquals(null, MainActivity.BillingManager.findYearlyOffer(billing, subscription(monthly)));
    }
}
