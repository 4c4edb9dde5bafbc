/*
 * Checks the rules behind page 2, the single-timer page: when the volume keys and the proximity
 * sensor act, what the lock blocks, and when a start delay is skipped. It also checks how a
 * running or paused timer is restored after a restart, and how the dial reacts to its knobs and
 * buttons. Preferences are written and committed while the app is stopped, then app.startApp or
 * restartApp launches the activity that reads them. TimerFragment2 holds static fields for the
 * current timer, its task and the timer state, and the tests read these directly. Each test that
 * changes a static ThemeColors flag resets it in finally.
 */
package com.lansabex.stopwatch.timer;

import static com.lansabex.stopwatch.TestSupport.addProximitySensor;
import static com.lansabex.stopwatch.TestSupport.idle;
import static com.lansabex.stopwatch.TestSupport.proximity;
import static com.lansabex.stopwatch.timer.TimerTestSupport.draw;
import static com.lansabex.stopwatch.timer.TimerTestSupport.reloadAfter;
import static com.lansabex.stopwatch.timer.TimerTestSupport.stored;
import static com.lansabex.stopwatch.timer.TimerTestSupport.tap;
import static com.lansabex.stopwatch.timer.TimerTestSupport.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.view.MotionEvent;
import android.view.View;
import android.view.KeyEvent;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.lansabex.stopwatch.MainActivity;
import com.lansabex.stopwatch.R;
import com.ncorti.slidetoact.SlideToActView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import unnamed.ButtonRowItem;
import unnamed.ListenerHolder;
import unnamed.ThemeColors;
import unnamed.TimerState;

/** The rules page 2 rests on: where and when its shortcuts, lock and delay act, its dial, its timer's state. */
@RunWith(RobolectricTestRunner.class)
public class TimerPageRulesTest {

    @Rule
    public final TimerTestSupport app = new TimerTestSupport();
    /**
     * The Robolectric application, used to reach the default shared preferences that the app
     * reads.
     */
    final Application context = RuntimeEnvironment.getApplication();

    /**
     * Sends a key-down event for keyCode to the activity and returns whether it consumed the key.
     * It idles 100 ms first so any posted work has run before the caller asserts.
     */
    boolean volumeKey(int keyCode) {
        boolean consumed = app.activity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        idle(100);
        return consumed;
    }

    @Test
    public void volumeKeysActOnlyWhenSwitchedOnAndAddTimeOnlyToAStoppedTimer() {
        app.startApp();
        app.showPage(2);
        // With volume_switch_key_timer unset, the key is not consumed, so the system handles the
        // volume. The default duration stays at 60.
        assertFalse(volumeKey(KeyEvent.KEYCODE_VOLUME_UP)); // off by default
        assertEquals(60, TimerFragment2.currentTimer.duration);
        // The preferences are committed while the app is stopped, so the next startApp reads them.
        app.stopApp();

        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("volume_switch_key_timer", true)
                .putString("volume_up_timer_key", "15sec").putString("volume_down_timer_key", "start_pause").commit();
        app.startApp();
        app.showPage(2);
        assertTrue(volumeKey(KeyEvent.KEYCODE_VOLUME_UP));
        // The "15sec" action adds 15 seconds to the stopped timer and saves it: 60 + 15 = 75.
        assertEquals(75, stored(null).get(0).duration);
        volumeKey(KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(TimerState.RUNNING, TimerFragment2.timerState);
        volumeKey(KeyEvent.KEYCODE_VOLUME_UP); // refused while running
        assertEquals(75, TimerFragment2.currentTimer.duration);
        // A second press of volume down pauses the timer, and in the paused state volume up adds
        // time again: 75 + 15 = 90.
        volumeKey(KeyEvent.KEYCODE_VOLUME_DOWN);
        volumeKey(KeyEvent.KEYCODE_VOLUME_UP); // paused: allowed
        assertEquals(90, stored(null).get(0).duration);
    }

    @Test
    public void proximityActsOncePerApproachAndItsHoldActionOnlyWhileCovered() {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("proximity_switch_timer_key", true)
                .putString("proximity_move_timer_list_key", "start_pause").putString("proximity_hold_timer_list_key", "restart").commit();
        // Registers a proximity sensor with the test sensor manager before the activity starts.
        Sensor sensor = addProximitySensor();
        app.startApp();
        app.showPage(3);
        // A distance of 0 counts as near the sensor and 5 as far, as the assertions that follow
        // show.
        Runnable near = () -> proximity(sensor, 0);
        Runnable far = () -> proximity(sensor, 5);

        // On page 3 the approach is ignored, even though the proximity switch is on.
        near.run(); // page 3: nothing
        far.run();
        idle(100);
        assertEquals(TimerState.STOPPED, TimerFragment2.timerState);

        MainActivity.viewPager.setCurrentItem(2);
        idle(100);
        near.run();
        // A second near reading without a far reading between them belongs to the same approach,
        // so the timer is started only once.
        near.run(); // the same approach acts once
        idle(100);
        assertEquals(TimerState.RUNNING, TimerFragment2.timerState);
        far.run(); // taken away before the hold time: no hold action
        // Idling 2.5 s after the hand is removed proves that the hold timer was cancelled by the
        // far reading.
        idle(2500);
        assertEquals(TimerState.RUNNING, TimerFragment2.timerState);

        // The approach first runs the move action, which pauses the running timer. Staying near
        // past the hold time then runs restart, which leaves the timer stopped and not paused.
        near.run(); // pauses, then held for 2 s: restart
        idle(100);
        assertEquals(TimerState.PAUSED, TimerFragment2.timerState);
        idle(2500);
        assertEquals(TimerState.STOPPED, TimerFragment2.timerState);
        assertFalse(stored(null).get(0).isPausing());
    }

    @Test
    public void theLockNeedsAButtonBlocksOnlyTheChosenOnesAndOutlivesARestart() {
        app.startApp();
        app.showPage(2);
        shadowOf(app.activity).clickMenuItem(R.id.action_lock_timers);
        idle(100);
        AlertDialog lock = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView options = lock.getListView();
        // The first three entries of the lock dialog are unchecked. With no button chosen, the
        // positive button leaves the dialog open and locks nothing.
        for (int i = 0; i < 3; i++) ((ButtonRowItem) options.getAdapter().getItem(i)).setChecked(false);
        lock.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertTrue(lock.isShowing()); // no button chosen: nothing locked
        assertFalse(app.timerPage().isUiLocked);
        // Waits 500 ms more before the dialog is used again.
        idle(500);

        // start/pause, and lock again at each start
        ((ButtonRowItem) options.getAdapter().getItem(0)).setChecked(true);
        ((ButtonRowItem) options.getAdapter().getItem(3)).setChecked(true);
        // Only entry 0 (start/pause) and entry 3 (lock again at each start) are now checked.
        lock.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertFalse(lock.isShowing());
        // btn_edit was not among the chosen buttons, so its click still opens the edit dialog
        // fragment.
        app.click(R.id.btn_edit); // not locked
        assertTrue(app.activity.getSupportFragmentManager().findFragmentByTag("dialog") != null);

        app.restartApp();
        app.showPage(2);
        // The lock is still on after restartApp.
        assertTrue(app.timerPage().isUiLocked);
        app.click(R.id.start_pause_button);
        // A locked start button leaves the timer stopped and shows the unlock slider dialog.
        assertEquals(TimerState.STOPPED, TimerFragment2.timerState);
        ((SlideToActView) ShadowDialog.getLatestDialog().findViewById(R.id.unlock_slider)).completeSlider();
        idle(1000);
        app.click(R.id.start_pause_button);
        assertEquals(TimerState.RUNNING, TimerFragment2.timerState);
        // Entry 3 turns the lock back on when the timer starts, so isUiLocked is true again right
        // after the start.
        assertTrue(app.timerPage().isUiLocked);
    }

    /**
     * Opens the delay dialog from the menu and returns it once it is the latest dialog shown.
     */
    AlertDialog delayDialog() {
        shadowOf(app.activity).clickMenuItem(R.id.action_delay_countdown);
        idle(100);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void aDelaySwitchedOffOrOfZeroSecondsStartsAtOnce() {
        app.startApp();
        app.showPage(2);
        AlertDialog delay = delayDialog();
        // While no delay is set, the OFF button is hidden.
        assertFalse(delay.getButton(DialogInterface.BUTTON_NEUTRAL).isShown()); // no OFF while none is set
        // The picker's default of 3 seconds is accepted, and the next line turns the delay off
        // through the reopened dialog.
        delay.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // 3 s
        idle(100);
        delayDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick(); // OFF
        idle(1000);
        // With the delay off, a single start click runs the timer at once.
        app.click(R.id.start_pause_button);
        assertEquals(TimerState.RUNNING, TimerFragment2.timerState);
        app.click(R.id.btn_reset);
        idle(1000);

        delay = delayDialog();
        ((android.widget.NumberPicker) delay.findViewById(R.id.repeat_picker)).setValue(0);
        delay.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        app.click(R.id.start_pause_button);
        assertEquals(TimerState.RUNNING, TimerFragment2.timerState);
        assertTrue(stored(null).get(0).isRunning());
    }

    @Test
    public void aRunningOrPausedTimerKeepsItsStateOnPage2WhenChosenAndAfterARestart() {
        app.startWith("Eggs", 300);
        View arc = app.row(1).findViewById(R.id.timer_widget_arc);
        // reloadAfter wraps clicks whose effect reaches the list through a reload, so the
        // following lookups see the updated rows.
        reloadAfter(arc::performClick);
        View toMain = app.row(1).findViewById(R.id.timer_to_main);
        reloadAfter(toMain::performClick);
        assertEquals(TimerState.RUNNING, TimerFragment2.timerState);
        // Moving the deadline 60 seconds earlier leaves 300 - 60 = 240 seconds minus the time
        // elapsed, so the page shows just under 00:04:00, that is 00:03:5x.
        TimerFragment2.currentTimerTask.getTimerData().deadline -= 60_000;
        assertTrue(app.pageTime(), app.pageTime().startsWith("00:03:5"));

        app.click(R.id.start_pause_button);
        assertEquals(TimerState.PAUSED, TimerFragment2.timerState);
        String paused = app.pageTime();
        app.restartApp();
        app.showPage(2);
        assertEquals("Eggs", TimerFragment2.currentTimer.name);
        assertEquals(TimerState.PAUSED, TimerFragment2.timerState);
        // The paused time is restored exactly as it was, not counted down during the restart.
        assertEquals(paused, app.pageTime());

        app.click(R.id.start_pause_button);
        app.restartApp();
        app.showPage(2);
        // A running timer stays running after restartApp, and its time still counts toward the
        // same deadline.
        assertEquals(TimerState.RUNNING, TimerFragment2.timerState);
        assertTrue(app.pageTime(), app.pageTime().startsWith("00:03:5"));

        // a chosen timer that is no longer stored gives way to the first row
        app.stopApp();
        // Writes an id that no stored timer has, so the next start has to fall back to the first
        // stored timer.
        RuntimeEnvironment.getApplication().getSharedPreferences("timerPrefs", Context.MODE_PRIVATE)
                .edit().putLong("selectedTimerId", 99).commit();
        app.restartApp();
        app.showPage(2);
        assertEquals(stored(null).get(0).name, TimerFragment2.currentTimer.name);
    }

    @Test
    public void theDialSetsMinutesByItsOuterKnobAndItsButtonsFollowStateAndStyle() {
        app.startApp();
        app.showPage(2);
        HSTimerMaterialView dial = app.timerPage().timerView;
        // draw lays out and draws the dial so that its knob positions, centre and radius are set
        // before the touch events.
        draw(dial);
        // the minute knob of 1:00 dragged to a quarter turn: 15 minutes
        touch(dial, MotionEvent.ACTION_DOWN, dial.minuteKnobX, dial.minuteKnobY);
        // Angles are measured clockwise from twelve o'clock: x = centerX + r·sin, y = centerY -
        // r·cos. The steps run from 20° to 90° (three o'clock), and a quarter turn of the minute
        // knob is 15 minutes, so 15 × 60 = 900 seconds.
        for (int degrees = 20; degrees <= 90; degrees += 10) {
            double a = Math.toRadians(degrees);
            touch(dial, MotionEvent.ACTION_MOVE, (float) (dial.centerX + dial.radius * Math.sin(a)), (float) (dial.centerY - dial.radius * Math.cos(a)));
        }
        touch(dial, MotionEvent.ACTION_UP, dial.centerX + dial.radius, dial.centerY);
        idle(100);
        assertEquals(900, stored(null).get(0).duration);

        // running: the +1 min button and the knobs do nothing
        app.click(R.id.start_pause_button);
        draw(dial);
        // While the timer runs, the +1 minute button on the dial does nothing, and the duration
        // stays at 900.
        tap(dial, dial.plusOneX, dial.centerY);
        assertEquals(900, TimerFragment2.currentTimer.duration);
        app.stopApp();

        // retro style: edit and reset are drawn on the dial
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("themes_list_key", "retro").commit();
        try {
            app.startApp();
            app.showPage(2);
            assertFalse(ThemeColors.materialStyle);
            dial = app.timerPage().timerView;
            draw(dial);
            // The timer started earlier is still running after the restart, so the dial's reset
            // control has a running timer to stop.
            assertEquals(TimerState.RUNNING, TimerFragment2.timerState);
            // In retro style, reset and edit are drawables on the dial, so the test taps the
            // centres of their bounds.
            android.graphics.Rect reset = dial.resetDrawable.getBounds();
            tap(dial, reset.centerX(), reset.centerY());
            idle(1000);
            assertEquals(TimerState.STOPPED, TimerFragment2.timerState);
            android.graphics.Rect edit = dial.editDrawable.getBounds();
            tap(dial, edit.centerX(), edit.centerY());
            assertTrue(app.activity.getSupportFragmentManager().findFragmentByTag("dialog") instanceof ListenerHolder);
        } finally {
            // Restores materialStyle, which is static, so later tests draw the material dial
            // again.
            ThemeColors.materialStyle = true;
        }
    }
}
