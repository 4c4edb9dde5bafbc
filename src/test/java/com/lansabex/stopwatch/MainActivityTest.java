/*
 * Starts MainActivity under Robolectric on a 400x1000 dp screen. It checks pages, titles, menus,
 * keys, window settings, dialogs and started intents, mostly through the activity's public static
 * fields. Every test goes through start(). start() records each controller so tearDown can destroy
 * all of them, and tearDown also resets the ThemeColors flags that tests set. Settings written
 * during a test take effect through leaveAndReturn, which takes the activity through pause and
 * stop and back to resume. Preferences written within a test are seen by a second start() in the
 * same test.
 */
package com.lansabex.stopwatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.lansabex.stopwatch.settings.SettingsActivity;
import com.lansabex.stopwatch.timer.TimerFragment2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import unnamed.DelayStartState;
import unnamed.StopwatchState;
import unnamed.ThemeColors;

/** MainActivity, the program's start: pages, drawer, menu, keys, preferences, rating, ads. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1000dp")
public class MainActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Holds every controller a test built, including second starts, so tearDown destroys them all
     * and not only the latest one.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();
    /**
     * The latest activity; leaveAndReturn and the newIntent step act on this one.
     */
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        for (ActivityController<?> c : started) {
            c.pause().stop().destroy();
        }
        // These static flags outlive the destroyed activities, so they are reset here.
        ThemeColors.isPremium = false;
        ThemeColors.adsHidden = false;
    }

    private MainActivity start(Intent intent) {
        // setup() takes the activity through create, start, post-create and resume, as a launch
        // does.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        started.add(controller);
        // Consent, ads and billing start within the first second.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // Leaves out what the start itself opened (the permission prompt).
        while (shadowOf(controller.get()).getNextStartedActivity() != null) {
        }
        return controller.get();
    }

    private MainActivity start() {
        return start(new Intent(context, MainActivity.class));
    }

    /**
     * The row's view holder must be bound, or the lookup returns null. The one-second idle lets
     * the resulting page change or activity start finish.
     */
    private static void clickDrawerRow(MainActivity activity, int row) {
        RecyclerView drawer = activity.findViewById(R.id.left_drawer);
        drawer.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.drawer_list_row_container).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /**
     * Moves in ten even steps from fromX to toX, idling 10 ms before each so event times follow
     * the clock. For example, from 40 to 360 the moves land at 72, 104, …, 360. A left-to-right
     * drag like that goes to the previous page.
     */
    private static void swipe(View pager, float fromX, float toX) {
        float y = pager.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, y, 0));
        for (int i = 1; i <= 10; i++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            pager.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * i / 10, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, toX, y, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private static String title() {
        return String.valueOf(MainActivity.toolbar.getTitle());
    }

    /**
     * Invalidating and idling rebuilds the menu for the current page and stored states. The result
     * is the visible items' resource names in menu order.
     */
    private static List<String> visibleMenuItems(MainActivity activity) {
        activity.invalidateOptionsMenu();
        ShadowLooper.idleMainLooper();
        Menu menu = shadowOf(activity).getOptionsMenu();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                names.add(activity.getResources().getResourceEntryName(menu.getItem(i).getItemId()));
            }
        }
        return names;
    }

    /**
     * Only the down event's result is returned; the up is sent so the key is not left pressed.
     */
    private static boolean volumeKey(MainActivity activity, int keyCode) {
        boolean handled = activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        ShadowLooper.idleMainLooper();
        return handled;
    }

    private SharedPreferences settings() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** The user leaves for another screen (Settings) and comes back. */
    private void leaveAndReturn() {
        // Pausing and stopping, then coming back through restart and resume, runs the resume-time
        // reading of preferences again.
        controller.pause().stop().restart().resume();
        ShadowLooper.idleMainLooper();
    }

    // -- job 1: start, pages, titles, drawer ---------------------------------------------------

    @Test
    public void opensOnLastPageAndSwipeAndDrawerRowsChangePage() {
        // "mode_state" stores the last page; 3 is the page titled timer.
        context.getSharedPreferences("mode_state", 0).edit().putInt("mode_state", 3).commit();
        ThemeColors.isPremium = true; // the drawer's premium row is there only for premium users
        MainActivity activity = start();
        // With no open-mode extra, the stored page is restored.
        assertEquals(3, MainActivity.viewPager.getCurrentItem());
        assertEquals(context.getString(R.string.timer), title());

        TestSupport.layOut(activity);
        int width = MainActivity.viewPager.getWidth();
        // A rightward drag from 10% to 90% of the width goes back one page, from 3 to 2.
        swipe(MainActivity.viewPager, width * 0.1f, width * 0.9f);
        assertEquals(2, MainActivity.viewPager.getCurrentItem());
        assertEquals(MainActivity.currentTitle, title());

        // Drawer row 2 maps to page 1, the chart; rows 5 and 6 start other activities instead of
        // changing page.
        clickDrawerRow(activity, 2);
        assertEquals(1, MainActivity.viewPager.getCurrentItem());
        assertEquals(context.getString(R.string.chart), title());

        clickDrawerRow(activity, 5);
        assertEquals(PremiumActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        clickDrawerRow(activity, 6);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void openModeExtraOpensItsPageOnceThenLastPageAgain() {
        // An open-mode extra of 2 overrides the stored page on this start.
        Intent fromWidget = new Intent(context, MainActivity.class).putExtra(MainActivity.EXTRA_OPEN_MODE, 2);
        start(fromWidget);
        assertEquals(2, MainActivity.viewPager.getCurrentItem());

        MainActivity.viewPager.setCurrentItem(1);
        leaveAndReturn();
        // After coming back, the extra is not applied again: the page the user chose (1) stays.
        assertEquals(1, MainActivity.viewPager.getCurrentItem());

        // The running app reopened from the stopwatch notification.
        controller.pause().stop();
        // The intent is delivered while stopped, and its page is applied when the activity
        // resumes.
        controller.newIntent(new Intent(context, MainActivity.class).putExtra(MainActivity.EXTRA_OPEN_MODE, 0));
        controller.restart().resume();
        assertEquals(0, MainActivity.viewPager.getCurrentItem());
        assertEquals(context.getString(R.string.stopwatch), title());
    }

    // -- job 2: the options menu per page ----------------------------------------------------

    @Test
    public void optionsMenuShowsEachPagesItems() {
        MainActivity activity = start();
        List<List<String>> perPage = new ArrayList<>();
        // Visits pages 0 to 3 and records each page's visible items; pages 0 and 2 are expected to
        // show the same five.
        for (int page = 0; page < 4; page++) {
            MainActivity.viewPager.setCurrentItem(page);
            perPage.add(visibleMenuItems(activity));
        }
        List<String> focusPage = Arrays.asList("action_lock_timers", "action_delay_countdown",
                "menu_focus_mode", "menu_focus_layout", "action_remove_ads");
        assertEquals(focusPage, perPage.get(0));
        assertEquals(Arrays.asList("action_remove_ads"), perPage.get(1));
        assertEquals(focusPage, perPage.get(2));
        assertEquals(Arrays.asList("action_save", "action_reset", "action_remove_ads"), perPage.get(3));
    }

    @Test
    public void menuIconsShowLockDelayAndPinStates() {
        MainActivity activity = start();
        // No delay start stored: the delay icon takes the text colour.
        assertEquals(new PorterDuffColorFilter(ThemeColors.textColor, PorterDuff.Mode.SRC_ATOP),
                shadowOf(activity).getOptionsMenu().findItem(R.id.action_delay_countdown).getIcon().getColorFilter());
        // The lock and pin flags live in the activity's own preferences. The delay state lives in
        // the package-named file that the delay service uses.
        activity.getPreferences(0).edit().putBoolean("swUiLocked", true).putBoolean("ChartFixed", true).commit();
        context.getSharedPreferences(context.getPackageName(), 0).edit()
                .putString("DELAY_START_STATE", DelayStartState.RUNNING.name()).commit();
        PorterDuffColorFilter accent = new PorterDuffColorFilter(ThemeColors.accentColor, PorterDuff.Mode.SRC_ATOP);

        MainActivity.viewPager.setCurrentItem(0);
        visibleMenuItems(activity);
        Menu menu = shadowOf(activity).getOptionsMenu();
        MenuItem lock = menu.findItem(R.id.action_lock_timers);
        // With swUiLocked true, the expected icon is lock_open tinted with the accent colour.
        assertEquals(R.drawable.lock_open, shadowOf(lock.getIcon()).getCreatedFromResId());
        assertEquals(accent, lock.getIcon().getColorFilter());
        assertEquals(accent, menu.findItem(R.id.action_delay_countdown).getIcon().getColorFilter());

        // The chart page shows share and pin only once the chart is there; the pin shows "fixed".
        MainActivity.viewPager.setCurrentItem(1);
        // Before the chart is shown, the chart page lists only remove-ads.
        assertFalse(visibleMenuItems(activity).contains("action_fix_chart"));
        // Marking the chart visible adds the chart lock and pin items; with ChartFixed stored, the
        // pin is fix_pin in the accent tint.
        activity.setChartVisible(true);
        assertEquals(Arrays.asList("action_lock_chart", "action_fix_chart", "action_remove_ads"), visibleMenuItems(activity));
        MenuItem pin = shadowOf(activity).getOptionsMenu().findItem(R.id.action_fix_chart);
        assertEquals(R.drawable.fix_pin, shadowOf(pin.getIcon()).getCreatedFromResId());
        assertEquals(accent, pin.getIcon().getColorFilter());
    }

    // -- job 3: volume keys ----------------------------------------------------------------

    @Test
    public void volumeKeysRunChosenActionsOnStopwatchAndTimerPagesOnly() {
        MainActivity activity = start();
        // Before the switches are on, the key is not consumed, so volume keeps its normal
        // behaviour.
        assertFalse(volumeKey(activity, KeyEvent.KEYCODE_VOLUME_UP));

        // Switched on in Settings while the app waits behind it.
        settings().edit().putBoolean("volume_stopwatch_switch_key", true)
                .putBoolean("volume_switch_key_timer", true).commit();
        leaveAndReturn();

        assertEquals(0, MainActivity.viewPager.getCurrentItem());
        assertTrue(volumeKey(activity, KeyEvent.KEYCODE_VOLUME_UP));
        // One press on page 0 starts the stopwatch.
        assertEquals(StopwatchState.RUNNING, StopwatchFragment.state);

        MainActivity.viewPager.setCurrentItem(2);
        // On page 2 each press toggles the timer: the first press gives RUNNING and the second
        // gives PAUSED.
        assertTrue(volumeKey(activity, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(unnamed.TimerState.RUNNING, TimerFragment2.timerState);
        assertTrue(volumeKey(activity, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(unnamed.TimerState.PAUSED, TimerFragment2.timerState);

        MainActivity.viewPager.setCurrentItem(1);
        // Pages 1 and 3 do not consume volume keys even with both switches on.
        assertFalse(volumeKey(activity, KeyEvent.KEYCODE_VOLUME_UP));
        MainActivity.viewPager.setCurrentItem(3);
        assertFalse(volumeKey(activity, KeyEvent.KEYCODE_VOLUME_DOWN));
    }

    // -- job 4: preferences apply on resume -------------------------------------------------

    @Test
    public void preferencesApplyOnResume() {
        MainActivity activity = start();
        WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
        // -1 is the window default, meaning no brightness override; keep-screen-on starts set.
        assertEquals(-1f, attrs.screenBrightness, 0f);
        assertTrue((attrs.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        settings().edit().putString("screen_brightness_list_key", "dim").putBoolean("keep_screen_on_key", false)
                .putString("screen_orientation_list_key", "landscape").putBoolean("start_beep_key", true)
                .putBoolean("vibrate_on_tap", true).commit();
        leaveAndReturn();

        attrs = activity.getWindow().getAttributes();
        // "dim" maps to a brightness of 0.01.
        assertEquals(0.01f, attrs.screenBrightness, 0f);
        assertEquals(0, attrs.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue(MainActivity.startBeep);
        // With vibrate_on_tap on, a tap vibrates for 40 ms.
        MainActivity.vibrateOnTap();
        assertEquals(40L, shadowOf((android.os.Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        ShadowLooper.idleMainLooper(40, TimeUnit.MILLISECONDS); // lets the next tap vibrate again
    }

    @Test
    public void orientationSettingMapsToScreenOrientations() {
        // "portrait" and "auto" use sensor-driven orientations. "device" and the unlisted
        // "sideways" both give USER, so values not listed here end up as USER.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, MainActivity.screenOrientationFromSetting("portrait"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, MainActivity.screenOrientationFromSetting("auto"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, MainActivity.screenOrientationFromSetting("device"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, MainActivity.screenOrientationFromSetting("sideways"));
    }

    // -- job 5: back and the rating dialog ---------------------------------------------------

    @Test
    public void backAsksForRatingAndBadRatingSendsFeedbackMail() {
        MainActivity activity = start();
        // The first back press shows the rating dialog instead of finishing.
        activity.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(activity.isFinishing());

        // A bad rating swaps the rating buttons for the feedback field.
        dialog.findViewById(R.id.ratingBad).performClick();
        TextView feedback = dialog.findViewById(R.id.ratingFeedback);
        assertEquals(View.VISIBLE, feedback.getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.ratingLayout).getVisibility());

        // Sending with an empty field only sets the hint and starts nothing.
        dialog.findViewById(R.id.send_feedback_email).performClick();
        assertEquals("Tap here to start writing.", String.valueOf(feedback.getHint()));
        assertNull(shadowOf(activity).getNextStartedActivity());

        feedback.setText("The laps are hard to read");
        dialog.findViewById(R.id.send_feedback_email).performClick();
        // With text, a chooser wraps a SENDTO mail whose body ends with the text and whose subject
        // contains "bad". The activity then finishes and ask_rating becomes false.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("The laps are hard to read"));
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains("bad"));
        assertTrue(activity.isFinishing());
        assertFalse(activity.getPreferences(0).getBoolean("ask_rating", true));
    }

    @Test
    public void greatRatingOpensStoreAndBackThenLeavesWithoutAsking() {
        MainActivity activity = start();
        activity.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.ratingGood).performClick();
        // A good rating opens the store package with ACTION_VIEW and finishes the activity.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("com.android.vending", store.getPackage());
        assertTrue(activity.isFinishing());

        MainActivity again = start();
        // The second start in this test finishes on its first back press with no dialog, so the
        // rating choice carries over between starts.
        again.onBackPressed();
        assertTrue(again.isFinishing());
    }

    @Test
    public void averageRatingAsksForFeedbackAndNoButtonClosesTheApp() {
        MainActivity activity = start();
        activity.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // An average rating shows the feedback field and send button, as a bad one does.
        dialog.findViewById(R.id.ratingAverage).performClick();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.ratingFeedback).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.send_feedback_email).getVisibility());

        // The no button dismisses the dialog and finishes the activity, but ask_rating still reads
        // true, so the question is not turned off.
        dialog.findViewById(R.id.noButton).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());
        assertTrue(activity.getPreferences(0).getBoolean("ask_rating", true));
    }

    // -- job 6: notification permission -----------------------------------------------------

    @Test
    public void notificationPermissionIsRequestedAtStart() {
        MainActivity activity = start();
        assertEquals(Arrays.asList(Manifest.permission.POST_NOTIFICATIONS),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
    }

    @Test
    public void rationaleShowsExplanationDialogLeadingToNotificationSettings() {
        // When a rationale is due, no request is made; an explanation dialog shows instead, and
        // its positive button opens this package's notification settings.
        shadowOf(context.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true);
        MainActivity activity = start();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS, next.getAction());
        assertEquals(context.getPackageName(), next.getStringExtra(android.provider.Settings.EXTRA_APP_PACKAGE));
    }

    // -- job 7: remove ads and the ad-abuse guard ---------------------------------------------

    @Test
    public void removeAdsAsksTheBillingClientAndUnpaidKeepsAds() {
        MainActivity activity = start();
        ShadowLog.clear();
        shadowOf(activity).clickMenuItem(R.id.action_remove_ads);
        ShadowLooper.idleMainLooper();
        // The click asked the billing client, which found no store (BILLING_UNAVAILABLE).
        assertEquals("onBillingSetupFinished() error code: 3", ShadowLog.getLogsForTag("BillingManager").get(0).msg);
        // After that failure the ads stay: the flags are still set, remove-ads is still offered
        // and an AdView is the container's first child.
        assertTrue(ThemeColors.showAds);
        assertTrue(activity.getPreferences(0).getBoolean("sda", true));
        assertTrue(visibleMenuItems(activity).contains("action_remove_ads"));
        assertTrue(((android.view.ViewGroup) activity.findViewById(R.id.linear_container)).getChildAt(0)
                instanceof com.google.android.gms.ads.AdView);
    }

    /** The app's classes are instrumented here so that their wall clock is Robolectric's. */
    @Test
    @Config(instrumentedPackages = {"com.lansabex.stopwatch", "unnamed"})
    public void twoAdOpensWithinAMinuteHideAdsAndItIsKeptForTheNextStart() {
        MainActivity activity = start();
        // The ad opens happen at 61 s, 122 s and 152 s after start. Only the last pair, 30 s
        // apart, falls within a minute, so only the third check reports blocked and stores
        // hide_invalid/invalid.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        assertFalse(activity.checkAdsBlocked("banner"));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        assertFalse(activity.checkAdsBlocked("interstitial"));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        assertTrue(activity.checkAdsBlocked("banner"));
        assertTrue(context.getSharedPreferences("hide_invalid", 0).getBoolean("invalid", false));

        // Clearing the static flag shows the next start sets it again from the stored value.
        ThemeColors.adsHidden = false;
        start();
        assertTrue(ThemeColors.adsHidden);
    }
}
