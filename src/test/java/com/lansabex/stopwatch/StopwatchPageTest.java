/*
 * Drives the stopwatch page of MainActivity through its buttons, dial, menus, volume keys,
 * proximity sensor and home-screen widget, and checks what each action leaves behind: the page's
 * fields, the static StopwatchFragment.state, the run and delay preferences, the lap and session
 * store, the services started or stopped, and the posted notification. Each test opens the
 * activity through the inherited open or openRunning and leaves it to the inherited tearDown to
 * destroy it. The ticking thread runs on the real clock, so tests wait with awaitShown and then
 * call idle so that posted label updates land. Services do not run by themselves here: a test
 * takes the started intent from the shadow application and builds the service from it.
 */
package com.lansabex.stopwatch;

import static com.lansabex.stopwatch.TestSupport.addProximitySensor;
import static com.lansabex.stopwatch.TestSupport.proximity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.app.Dialog;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.media.ToneGenerator;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.lansabex.stopwatch.widget.StopwatchWidgetProvider;
import com.ncorti.slidetoact.SlideToActView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToneGenerator;

import java.util.ArrayList;
import java.util.List;

import unnamed.Lap;
import unnamed.LapStore;
import unnamed.LapsFragment;
import unnamed.SessionRecord;
import unnamed.StopwatchState;
import unnamed.ThemeColors;

/**
 * The seven jobs of the stopwatch page, each driven through MainActivity's page 0.
 */
@RunWith(RobolectricTestRunner.class)
public class StopwatchPageTest extends StopwatchPageSupport {

    /**
     * Only current after idle has run what the ticking thread posted to the main looper.
     */
    private String shownTime() {
        return page.timeText.getText().toString();
    }

    /**
     * Sends a lone ACTION_UP, with no ACTION_DOWN before it, at the dial's own centre coordinates;
     * this is what the page takes as a tap on the dial.
     */
    private void tapDialCentre() {
        long t = SystemClock.uptimeMillis();
        MotionEvent up = MotionEvent.obtain(t, t, MotionEvent.ACTION_UP,
                page.stopwatchView.centerX, page.stopwatchView.centerY, 0);
        page.stopwatchView.dispatchTouchEvent(up);
        idle();
    }

    /**
     * Idles first so that a dialog opened by a menu click is shown before ShadowDialog reports it;
     * the cast fails if the latest dialog is not an appcompat AlertDialog.
     */
    private AlertDialog latestAlert() {
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Drains the shadow's queue of stopped services, so a second call in the same test only sees
     * stops made after the first.
     */
    private List<String> stoppedServices() {
        List<String> names = new ArrayList<>();
        for (Intent next; (next = shadowOf(app).getNextStoppedService()) != null; ) {
            names.add(next.getComponent().getClassName());
        }
        return names;
    }

    /**
     * Covers start from the main button, pause from a dial tap and resume from the main button,
     * checking that the paused time holds still and the resumed run counts on from it.
     */
    @Test
    public void mainButtonAndDialTapStartPauseResume_timeAdvancesOnlyWhileRunning() throws Exception {
        open();
        assertEquals("00:00:00.00", shownTime());

        page.startPauseButton.performClick();
        assertEquals(StopwatchState.RUNNING, StopwatchFragment.state);
        awaitShown(1);

        // Kept before the pause so the test can join it: the pause ends the thread, and the join
        // makes sure it posts nothing later that could change the paused label.
        Thread ticking = page.timerThread;
        tapDialCentre();
        assertEquals(StopwatchState.PAUSED, StopwatchFragment.state);
        ticking.join(30_000);
        idle();
        // A real-time sleep followed by idle must leave the label as it was, which shows that
        // nothing ticks while paused.
        String paused = shownTime();
        Thread.sleep(30);
        idle();
        assertEquals(paused, shownTime());
        // While paused, startTime holds the elapsed milliseconds and not a wall-clock start, and
        // the same number is stored under START_TIME.
        long pausedMillis = page.startTime;
        assertEquals(pausedMillis, runPrefs().getLong("START_TIME", -1));

        // Read before the click so it is a lower bound: with 1 234 ms paused and the click at time
        // T or later, the stored start must be at least T − 1 234.
        long beforeResume = System.currentTimeMillis();
        page.startPauseButton.performClick();
        assertEquals(StopwatchState.RUNNING, StopwatchFragment.state);
        // Counts on from the paused time: the run is back-dated by it, not by the pause as well.
        assertTrue(runPrefs().getLong("START_TIME", 0) >= beforeResume - pausedMillis);
        // Waiting past the paused time shows the count went on from it rather than from zero; the
        // label must then match formatTime of the same value.
        awaitShown(pausedMillis + 1);
        assertEquals(ThemeColors.formatTime(page.elapsedMillis), shownTime());
    }

    @Test
    public void startWithBeepOnStartPlaysTheTone() {
        // Committed before open so the page reads the setting when it is created; the first tone
        // the shadow records must be the beep.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("start_beep_key", true).commit();
        open();
        page.startPauseButton.performClick();
        assertEquals(ToneGenerator.TONE_PROP_BEEP, ShadowToneGenerator.getPlayedTones().get(0).type());
    }

    /**
     * Takes two laps and follows them to the page's previous-lap label, the laps page, the stored
     * laps and the notification text.
     */
    @Test
    public void lapShowsOnPageLapsPageAndNotification() throws Exception {
        openRunning();
        page.lapButton.performClick();
        // The second lap is only taken once the display has moved at least 1 ms past the first, so
        // the two totals differ.
        awaitShown(page.elapsedMillis + 1);
        page.lapButton.performClick();

        LapsFragment lapsPage = TestSupport.page(activity, 1);
        List<Lap> laps = lapsPage.getLaps();
        assertEquals(2, laps.size());
        Lap second = laps.get(1);
        assertEquals(2, second.getNumber());
        // A lap time is the difference of successive totals: totals of 120 and 250 give lap 2 a
        // time of 130.
        assertEquals(second.getTotalTime() - laps.get(0).getTotalTime(), second.getLapTime());
        assertEquals(ThemeColors.formatTime(second.getLapTime()), page.prevLapText.getText().toString());
        assertEquals(2, LapStore.load(runPrefs()).size());

        // The notification service receives the start and both laps; it shows the last lap.
        Intent start = shadowOf(app).getNextStartedService();
        // The first started intent is the start request; the service is built from it, and every
        // later intent is fed to the same instance in order, as repeated start commands.
        assertEquals(StopwatchApplication.ACTION_START_NOTIFY_SERVICE, start.getAction());
        ServiceController<NotifyUpdateServiceStopwatch> service =
                Robolectric.buildService(NotifyUpdateServiceStopwatch.class, start).create().startCommand(0, 1);
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            service.withIntent(next).startCommand(0, 2);
        }
        Notification shown = TestSupport.posted(1);
        String lapLines = String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_BIG_TEXT));
        // The expected big text begins with the finished second lap and its lap time, followed by
        // a line for Lap 3.
        assertTrue(lapLines, lapLines.startsWith("Lap 2  -  " + ThemeColors.formatTime(second.getLapTime()) + "\nLap 3  -  "));
        service.destroy();
    }

    /**
     * Reset from the page button and then from the widget; each must stop the run, clear laps and
     * save one session.
     */
    @Test
    public void resetClearsLapsAndSavesSession_alsoFromWidget() throws Exception {
        openRunning();
        page.lapButton.performClick();
        page.resetButton.performClick();
        idle();

        assertEquals(StopwatchState.STOPPED, StopwatchFragment.state);
        // Reset drops the elapsed timer object instead of keeping a stopped one.
        assertNull(page.elapsedTimer);
        assertEquals("00:00:00.00", shownTime());
        assertEquals(0, page.lapCount);
        assertTrue(LapStore.load(runPrefs()).isEmpty());
        // One session is saved, and it carries the one lap taken before the reset.
        List<SessionRecord> sessions = LapStore.getInstance(app).getSessions();
        assertEquals(1, sessions.size());
        assertEquals(1, sessions.get(0).lapCount);
        assertEquals(1, sessions.get(0).laps.size());
        assertTrue(stoppedServices().contains(NotifyUpdateServiceStopwatch.class.getName()));

        // The widget's reset button: its broadcast reaches the provider, which saves and clears,
        // and the page follows.
        page.startPauseButton.performClick();
        // The run is live again when the widget's reset arrives, so the test shows the broadcast
        // stops a running stopwatch.
        awaitShown(1);
        widgetButton("RESET_STOPWATCH", 1003);
        assertEquals(StopwatchState.STOPPED, StopwatchFragment.state);
        assertNull(page.elapsedTimer);
        assertEquals("00:00:00.00", shownTime());
        // A second saved session shows the widget path saves just as the page's button does.
        assertEquals(2, LapStore.getInstance(app).getSessions().size());
    }

    /**
     * Sets a two-second delay, then checks the countdown, its cancel by reset, and the run it
     * starts when left to finish.
     */
    @Test
    public void delayStartCountsDownThenStartsFromZero_cancelStopsIt() throws Exception {
        open();
        shadowOf(activity).clickMenuItem(R.id.action_delay_countdown);
        AlertDialog picker = latestAlert();
        ((NumberPicker) picker.findViewById(R.id.repeat_picker)).setValue(2);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The picker value is stored and shown as whole seconds: 2 is stored as 2 and shown as
        // "2".
        assertEquals(2L, delayPrefs().getLong("DELAY_START_TIME", 0));
        assertEquals("2", page.centerNumber.getText().toString());
        assertEquals(View.VISIBLE, page.centerNumber.getVisibility());

        // Start runs the countdown service instead of the stopwatch.
        page.startPauseButton.performClick();
        // With a delay set, start leaves the state STOPPED and starts HSWDelayStartService in
        // place of the stopwatch.
        assertEquals(StopwatchState.STOPPED, StopwatchFragment.state);
        Intent countdownIntent = shadowOf(app).getNextStartedService();
        assertEquals(HSWDelayStartService.class.getName(), countdownIntent.getComponent().getClassName());
        ServiceController<HSWDelayStartService> countdown =
                Robolectric.buildService(HSWDelayStartService.class, countdownIntent).create().startCommand(0, 1);
        // The countdown moves with simulated looper time, so idle(1200) advances it exactly: 2 s
        // minus 1.2 s leaves 0.8 s, shown as "1" with less than 1000 ms on the arc.
        TestSupport.idle(1200);
        assertEquals("1", page.centerNumber.getText().toString());
        assertTrue(page.delayArcView.remainingMillis < 1000);
        assertEquals(View.VISIBLE, page.delayArcView.getVisibility());

        // Cancel: the reset stops the countdown and the number goes back to the whole delay.
        page.resetButton.performClick();
        assertTrue(stoppedServices().contains(HSWDelayStartService.class.getName()));
        // The shadow only records the stop, so the test destroys the service controller itself.
        countdown.destroy();
        idle();
        // The "" default cannot match, so the assertion only passes when the cancel has stored
        // STOPPED.
        assertEquals("STOPPED", delayPrefs().getString("DELAY_START_STATE", ""));
        assertEquals("2", page.centerNumber.getText().toString());
        assertEquals(StopwatchState.STOPPED, StopwatchFragment.state);

        // Started again and left to finish, the stopwatch starts from the end of the countdown.
        page.startPauseButton.performClick();
        countdown = Robolectric.buildService(HSWDelayStartService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        // Read before the countdown runs out, so a start time at or after it shows the run began
        // at the end of the countdown and not at the tap.
        long beforeEnd = System.currentTimeMillis();
        TestSupport.idle(2100);
        assertEquals(StopwatchState.RUNNING, StopwatchFragment.state);
        assertTrue(page.elapsedTimer.getStartTime() >= beforeEnd);
        assertEquals(View.INVISIBLE, page.centerNumber.getVisibility());
        countdown.destroy();
    }

    @Test
    public void volumeKeysAndProximityRunTheirPreferenceActions() throws Exception {
        // Committed before open: volume up is bound to start_pause, volume down to add_lap, and
        // the proximity sensor to restart.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("volume_stopwatch_switch_key", true)
                .putString("volume_up_stopwatch_key", "start_pause")
                .putString("volume_down_stopwatch_key", "add_lap")
                .putBoolean("proximity_stopwatch_switch_key", true)
                .putString("proximity_move_stopwatch_list_key", "restart")
                .commit();
        open();
        // Added after open, so only the pause and resume below give the page a chance to find the
        // sensor.
        Sensor sensor = addProximitySensor();
        controller.pause().resume();   // the page registers for the sensor on resume
        idle();

        // True means the activity consumed the key instead of letting it change the volume.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(StopwatchState.RUNNING, StopwatchFragment.state);
        awaitShown(1);
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(1, page.lapCount);

        // A reading of 0 cm, a hand over the sensor, runs the restart action; afterwards the state
        // is STOPPED, the laps are cleared and the run is saved as one session.
        proximity(sensor, 0);
        idle();
        assertEquals(StopwatchState.STOPPED, StopwatchFragment.state);
        assertEquals(0, page.lapCount);
        assertEquals(1, LapStore.getInstance(app).getSessions().size());
    }

    @Test
    public void focusModeAndLayoutAreRemembered_lockBlocksButtonsUntilUnlocked() throws Exception {
        // isPremium is static, so it is saved here and put back in finally, even when an assertion
        // fails.
        boolean premium = ThemeColors.isPremium;
        ThemeColors.isPremium = true;
        try {
            open();
            shadowOf(activity).clickMenuItem(R.id.menu_focus_layout);
            AlertDialog layouts = latestAlert();
            ListView rows = layouts.getListView();
            rows.getChildAt(1).performClick();   // analog only
            layouts.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(activity).clickMenuItem(R.id.menu_focus_mode);
            idle();
            // Focus mode also turns off the static CustomViewPager.pagingEnabled, which tearDown
            // sets back to true.
            assertTrue(page.focusMode);
            assertFalse(CustomViewPager.pagingEnabled);

            // Closing and reopening shows that both focus mode and the chosen layout come back
            // from storage.
            close();
            open();
            assertTrue(page.focusMode);
            assertEquals(StopwatchFragment.LAYOUT_MODE_PROGRESS, page.focusViewMode);
            // A tap on the page leaves focus mode, and that is remembered too.
            long t = SystemClock.uptimeMillis();
            // A lone ACTION_UP at (10, 10) on the page's container counts as a tap.
            page.container.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 10, 0));
            assertFalse(page.focusMode);
            // The default of true means false can only come from a stored value.
            assertFalse(activity.getPreferences(Context.MODE_PRIVATE).getBoolean("sw_focus_mode", true));
        } finally {
            ThemeColors.isPremium = premium;
        }

        // Lock with the dialog's default choice (start/pause, reset and lap).
        shadowOf(activity).clickMenuItem(R.id.action_lock_timers);
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(page.lockEnabled);
        // With the lock on, start and lap leave the state unchanged and open the unlock dialog
        // instead.
        page.startPauseButton.performClick();
        page.lapButton.performClick();
        idle();
        assertEquals(StopwatchState.STOPPED, StopwatchFragment.state);
        Dialog unlock = ShadowDialog.getLatestDialog();
        assertTrue(unlock.isShowing());

        ((SlideToActView) unlock.findViewById(R.id.unlock_slider)).completeSlider();
        idle();
        assertFalse(page.lockEnabled);
        assertFalse(unlock.isShowing());
        page.startPauseButton.performClick();
        assertEquals(StopwatchState.RUNNING, StopwatchFragment.state);
    }

    /**
     * Seeds a running session in the run preferences, then checks it survives reopening running
     * and paused, and that the widget and the notification follow it.
     */
    @Test
    public void stateSurvivesReopening_widgetAndNotificationFollow() throws Exception {
        // A run started 65 s ago with one lap at 20 s, as the page stores it.
        long startedAt = System.currentTimeMillis() - 65_000L;
        runPrefs().edit().putString("STOPWATCH_STATE", "RUNNING").putLong("START_TIME", startedAt)
                .putInt("LAP_COUNTER", 1).putLong("LAST_LAP_TIME", 20_000L)
                .putLong("LAST_LAP_TOTAL_TIME", 20_000L).commit();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Created before open, so the page has a widget to update from the start.
        int shown = widgets.createWidget(StopwatchWidgetProvider.class, R.layout.widget_stopwatch);
        open();
        assertEquals(StopwatchState.RUNNING, StopwatchFragment.state);
        awaitShown(65_000L);
        // 65 000 ms is 1 min 5 s, so the label starts "00:01:0"; the prefix allows up to 69.99 s
        // for a slow wait.
        assertTrue(shownTime(), shownTime().startsWith("00:01:0"));
        assertEquals(1, page.lapCount);
        assertEquals("00:00:20.00", page.prevLapText.getText().toString());
        Intent notify = shadowOf(app).getNextStartedService();
        // The notification is started with the stored start time unchanged, not a new one.
        assertEquals(startedAt, notify.getLongExtra(StopwatchApplication.EXTRA_START_TIME, 0));
        assertTrue(StopwatchWidgetProvider.readWidgetState(app).running);

        // Paused on the page, the widget shows the same paused time; reopened, so does the page.
        page.startPauseButton.performClick();
        idle();
        // Paused, startTime is the elapsed time, and the widget state stores that same number.
        long paused = page.startTime;
        StopwatchWidgetProvider.WidgetState widget = StopwatchWidgetProvider.readWidgetState(app);
        assertTrue(widget.paused);
        assertEquals(paused, widget.elapsedMillis);
        assertEquals(app.getString(R.string.stopwatch_widget_status_paused),
                ((TextView) widgets.getViewFor(shown).findViewById(R.id.widget_stopwatch_status)).getText().toString());
        close();
        open();
        assertEquals(StopwatchState.PAUSED, StopwatchFragment.state);
        assertEquals(ThemeColors.formatTime(paused), shownTime());
        assertEquals(1, page.lapCount);

        // The widget's start/pause resumes it; the page and the notification follow.
        widgetButton("START_PAUSE_STOPWATCH", 1001);
        assertEquals(StopwatchState.RUNNING, StopwatchFragment.state);
        assertNotNull(page.elapsedTimer);
        awaitShown(paused + 1);
        // Drains the started services and keeps only the last, which must carry the START_TIME
        // that the resume stored.
        Intent last = null;
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            last = next;
        }
        assertEquals(runPrefs().getLong("START_TIME", 0), last.getLongExtra(StopwatchApplication.EXTRA_START_TIME, 0));
    }
}
