/*
 * Tests how the stopwatch page reacts to widget buttons, pager swipes, closing the activity,
 * premium-gated menu items, volume keys, proximity readings, laps and resets with nothing running,
 * the delay-start picker, the button lock, and a countdown that ends while the app is closed.
 * Tests reach the activity and page through the helpers of StopwatchPageSupport. They assert on
 * the static StopwatchFragment.state and on page fields such as lapCount, startTime and
 * timerThread. Settings are written to the default preferences before open(), so the page reads
 * them when it starts.
 */
package com.lansabex.stopwatch;

import static com.lansabex.stopwatch.TestSupport.addProximitySensor;
import static com.lansabex.stopwatch.TestSupport.proximity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.view.KeyEvent;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.LapStore;
import unnamed.LapsFragment;
import unnamed.StopwatchState;
import unnamed.ThemeColors;

/**
 * Rules and branches the stopwatch page's jobs rest on, driven through MainActivity's page 0.
 */
@RunWith(RobolectricTestRunner.class)
public class StopwatchPageRulesTest extends StopwatchPageSupport {

    /**
     * Calls onKeyDown directly with a down event carrying the given repeat count, so a first press
     * (0) can be told apart from auto-repeats.
     */
    private void key(int keyCode, int repeat) {
        activity.onKeyDown(keyCode, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, repeat));
    }

    /**
     * Takes the next queued started-activity intent from the application shadow and returns its
     * class name, or null if none is queued; each call consumes one intent.
     */
    private String nextStartedActivity() {
        Intent next = shadowOf(app).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void widgetResumeAfterPagePauseRestartsThePage() throws Exception {
        openRunning();
        page.startPauseButton.performClick();
        // While paused, startTime holds the elapsed milliseconds at the pause; the reset test
        // below relies on the same value.
        long paused = page.startTime;

        widgetButton("START_PAUSE_STOPWATCH", 1001);
        assertEquals(StopwatchState.RUNNING, StopwatchFragment.state);
        // The page must show a time past the paused one, so the run continues from where it
        // stopped instead of starting over.
        awaitShown(paused + 1);
    }

    @Test
    public void widgetLapAndPagerSwipeKeepThePageInStep() throws Exception {
        openRunning();
        widgetButton("LAP_STOPWATCH", 1002);
        assertEquals(1, page.lapCount);
        // The previous-lap text matches LAST_LAP_TIME, which the widget stored in the run
        // preferences, as formatted by ThemeColors.
        assertEquals(ThemeColors.formatTime(runPrefs().getLong("LAST_LAP_TIME", -1)),
                page.prevLapText.getText().toString());
        // The laps page, at pager index 1, lists the same single lap.
        LapsFragment lapsPage = TestSupport.page(activity, 1);
        assertEquals(1, lapsPage.getLaps().size());

        // Swiping to the last page takes page 0's view down; coming back it runs on.
        Thread ticking = page.timerThread;
        // Item 3 is the last page; the jump has no animation, so idle() settles it.
        MainActivity.viewPager.setCurrentItem(3, false);
        idle();
        MainActivity.viewPager.setCurrentItem(0, false);
        idle();
        assertEquals(StopwatchState.RUNNING, StopwatchFragment.state);
        // The same thread object is still ticking, so coming back did not start a second one.
        assertSame(ticking, page.timerThread);
        long before = page.elapsedMillis;
        awaitShown(before + 1);
        // Once the view is rebuilt, the time on screen matches elapsedMillis.
        assertEquals(ThemeColors.formatTime(page.elapsedMillis), page.timeText.getText().toString());
    }

    @Test
    public void closingTheActivityEndsTheTickingThread() throws Exception {
        open();
        page.startPauseButton.performClick();
        Thread ticking = page.timerThread;
        close();
        // The 30 s bound keeps a thread that never ends from hanging the test; isAlive then
        // reports it.
        ticking.join(30_000);
        assertFalse(ticking.isAlive());
    }

    @Test
    public void focusModeAndTextOnlyLayoutLeadFreeUsersToPremium() {
        // isPremium is static and shared across tests, so it is saved here and restored in
        // finally.
        boolean premium = ThemeColors.isPremium;
        ThemeColors.isPremium = false;
        try {
            open();
            shadowOf(activity).clickMenuItem(R.id.menu_focus_mode);
            idle();
            // For a free user, focus mode stays off and the premium screen starts instead.
            assertFalse(page.focusMode);
            assertEquals(PremiumActivity.class.getName(), nextStartedActivity());

            shadowOf(activity).clickMenuItem(R.id.menu_focus_layout);
            idle();
            AlertDialog layouts = (AlertDialog) ShadowDialog.getLatestDialog();
            int before = page.focusViewMode;
            layouts.getListView().getChildAt(0).performClick();   // text only
            assertEquals(PremiumActivity.class.getName(), nextStartedActivity());
            // Confirming the dialog after the gated choice leaves focusViewMode at its earlier
            // value.
            layouts.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            assertEquals(before, page.focusViewMode);
        } finally {
            ThemeColors.isPremium = premium;
        }
    }

    @Test
    public void volumeKeyRules() throws Exception {
        // Written before open so the page picks them up at start: volume up maps to start_pause
        // and volume down to lap_restart.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("volume_stopwatch_switch_key", true)
                .putString("volume_up_stopwatch_key", "start_pause")
                .putString("volume_down_stopwatch_key", "lap_restart")
                .commit();
        open();
        key(KeyEvent.KEYCODE_VOLUME_UP, 1);   // a held key's repeats do nothing
        assertEquals(StopwatchState.STOPPED, StopwatchFragment.state);
        // A first press (repeat 0) starts the run.
        key(KeyEvent.KEYCODE_VOLUME_UP, 0);
        awaitShown(1);
        key(KeyEvent.KEYCODE_VOLUME_DOWN, 0);   // running: a lap
        assertEquals(1, page.lapCount);
        assertEquals(StopwatchState.RUNNING, StopwatchFragment.state);
        key(KeyEvent.KEYCODE_VOLUME_UP, 0);
        key(KeyEvent.KEYCODE_VOLUME_DOWN, 0);   // paused: a reset
        assertEquals(StopwatchState.STOPPED, StopwatchFragment.state);
        // The reset also clears the lap count.
        assertEquals(0, page.lapCount);

        // "none" does nothing.
        MainActivity.volumeUpStopwatch = "none";
        // The mapping was changed through the static field, without reopening the page, so this
        // press now does nothing.
        key(KeyEvent.KEYCODE_VOLUME_UP, 0);
        assertEquals(StopwatchState.STOPPED, StopwatchFragment.state);
    }

    @Test
    public void proximityActsOncePerApproach() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("proximity_stopwatch_switch_key", true)
                .putString("proximity_move_stopwatch_list_key", "start_pause")
                .commit();
        open();
        // The sensor is added after open, so pausing and resuming the activity lets the page
        // register for it.
        Sensor sensor = addProximitySensor();
        controller.pause().resume();
        idle();

        proximity(sensor, 0);
        proximity(sensor, 0);
        assertEquals(StopwatchState.RUNNING, StopwatchFragment.state);   // the second reading is ignored
        proximity(sensor, 5);
        // Lets 300 ms of looper time pass before the next near reading.
        TestSupport.idle(300);
        assertEquals(StopwatchState.RUNNING, StopwatchFragment.state);   // moving away does nothing
        // A new approach after moving away counts again, and it pauses the run.
        proximity(sensor, 0);
        assertEquals(StopwatchState.PAUSED, StopwatchFragment.state);
    }

    @Test
    public void lapAndResetWhenNothingRuns() throws Exception {
        open();
        page.lapButton.performClick();
        // With nothing running, a lap tap counts nothing and shows the warning toast.
        assertEquals(0, page.lapCount);
        assertEquals(app.getString(R.string.warning_lap_button), ShadowToast.getTextOfLatestToast());
        page.resetButton.performClick();
        // Resetting a stopwatch that never ran stores no session.
        assertTrue(LapStore.getInstance(app).getSessions().isEmpty());

        // A paused run is saved with its paused time.
        page.startPauseButton.performClick();
        awaitShown(1);
        page.startPauseButton.performClick();
        long paused = page.startTime;
        page.resetButton.performClick();
        assertEquals(paused, LapStore.getInstance(app).getSessions().get(0).duration);
    }

    @Test
    public void zeroDelayTurnsDelayStartOff() {
        open();
        shadowOf(activity).clickMenuItem(R.id.action_delay_countdown);
        idle();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ((NumberPicker) picker.findViewById(R.id.repeat_picker)).setValue(0);
        // Confirming a delay of 0 sets DELAY_START_STATE to INACTIVE in the delay preferences.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("INACTIVE", delayPrefs()
                .getString("DELAY_START_STATE", ""));

        page.startPauseButton.performClick();
        assertEquals(StopwatchState.RUNNING, StopwatchFragment.state);
        // The loop drains every queued started service and checks that none of them is the
        // delay-start countdown.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            assertFalse(HSWDelayStartService.class.getName().equals(next.getComponent().getClassName()));
        }
    }

    @Test
    public void lockBlocksOnlyTheChosenButtons_andStaysOnReopen() {
        open();
        shadowOf(activity).clickMenuItem(R.id.action_lock_timers);
        idle();
        AlertDialog lock = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int row = 0; row < 3; row++) {
            lock.getListView().getChildAt(row).performClick();   // all three off
        }
        lock.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(lock.isShowing());   // nothing chosen: the dialog stays
        assertFalse(page.lockEnabled);
        // Lets 400 ms of looper time pass before choosing again.
        TestSupport.idle(400);
        lock.getListView().getChildAt(1).performClick();   // reset only
        lock.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // With at least one button chosen, the dialog closes and the lock takes effect.
        assertFalse(lock.isShowing());

        page.startPauseButton.performClick();
        assertEquals(StopwatchState.RUNNING, StopwatchFragment.state);
        close();
        open();
        // The lock survives closing and reopening; a reset tap then leaves the run going and opens
        // the unlock dialog with its slider.
        assertTrue(page.lockEnabled);
        page.resetButton.performClick();
        idle();
        assertEquals(StopwatchState.RUNNING, StopwatchFragment.state);
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.unlock_slider) != null);
    }

    @Test
    public void countdownEndingWhileClosedRunsOnReopen() {
        SharedPreferences delay = delayPrefs();
        // The smallest positive delay, stored as RUNNING and also passed to the service as its
        // extra.
        delay.edit().putLong("DELAY_START_TIME", 1L).putString("DELAY_START_STATE", "RUNNING").commit();
        ServiceController<HSWDelayStartService> countdown = Robolectric.buildService(HSWDelayStartService.class,
                new Intent().putExtra("DELAY_START_TIME", 1L)).create().startCommand(0, 1);
        // 1100 ms of looper time lets the countdown end; the delay preferences then hold the
        // moment it ended under START_TIME.
        TestSupport.idle(1100);
        countdown.destroy();
        long endedAt = delay.getLong("START_TIME", 0);

        open();
        assertEquals(StopwatchState.RUNNING, StopwatchFragment.state);
        // The reopened page counts from the moment the countdown ended, not from when it was
        // opened.
        assertEquals(endedAt, page.elapsedTimer.getStartTime());
        assertEquals("STOPPED", delay.getString("DELAY_START_STATE", ""));   // armed for the next start
    }
}
