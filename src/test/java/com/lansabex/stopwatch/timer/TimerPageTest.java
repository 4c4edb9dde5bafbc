/*
 * Drives page 2 and the list rows of page 3 together through MainActivity. It checks that a timer
 * started, paused, resumed or stopped in one place shows the same state and time in the other. It
 * also covers setting the time with the dial and its plus buttons, editing the time in the dialog,
 * and the shortcuts switched on in preferences: volume keys, proximity, lock, delayed start and
 * focus mode. The current timer's state is read from the static fields of TimerFragment2, and what
 * is saved is read with stored. Elapsed time is simulated by moving deadlines back, not by
 * waiting.
 */
package com.lansabex.stopwatch.timer;

import static com.lansabex.stopwatch.TestSupport.addProximitySensor;
import static com.lansabex.stopwatch.TestSupport.idle;
import static com.lansabex.stopwatch.TestSupport.nextStarted;
import static com.lansabex.stopwatch.TestSupport.proximity;
import static com.lansabex.stopwatch.timer.TimerTestSupport.await;
import static com.lansabex.stopwatch.timer.TimerTestSupport.draw;
import static com.lansabex.stopwatch.timer.TimerTestSupport.reloadAfter;
import static com.lansabex.stopwatch.timer.TimerTestSupport.stored;
import static com.lansabex.stopwatch.timer.TimerTestSupport.tap;
import static com.lansabex.stopwatch.timer.TimerTestSupport.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.lansabex.stopwatch.MainActivity;
import com.lansabex.stopwatch.PremiumActivity;
import com.lansabex.stopwatch.R;
import com.ncorti.slidetoact.SlideToActView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import unnamed.ListenerHolder;
import unnamed.ThemeColors;
import unnamed.TimerState;

/** Page 2, the single-timer screen, with the list of page 3 behind it, driven through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class TimerPageTest {

    @Rule
    public final TimerTestSupport app = new TimerTestSupport();

    @Test
    public void timersStartPauseResumeAndResetFromTheirRowAndFromPage2() {
        app.startWith("Eggs", 300);

        // the current timer's row: its dial starts, pauses, resumes; its stop button resets;
        // page 2 follows
        View arc = app.row(0).findViewById(R.id.timer_widget_arc);
        // Clicking the arc of the current timer's row starts that timer, and the page 2 state must
        // follow.
        reloadAfter(arc::performClick);
        await(() -> stored(null).get(0).isRunning() && TimerFragment.adapter.getTimers().get(0).isRunning());
        assertEquals(TimerState.RUNNING, TimerFragment2.timerState);
        ((TimerViewHolder) app.row(0).getTag()).getTimerData().deadline -= 20_000; // as if started 20 s ago
        TimerFragment2.currentTimerTask.getTimerData().deadline -= 20_000;
        assertTrue(app.rowTime(0), app.rowTime(0).startsWith("00:00:3"));
        assertTrue(app.pageTime(), app.pageTime().startsWith("00:00:3"));
        app.row(0).findViewById(R.id.timer_widget_arc).performClick();
        await(() -> stored(null).get(0).isPausing());
        assertEquals(TimerState.PAUSED, TimerFragment2.timerState);
        // Pausing saves the remaining milliseconds, which are below 40 000 because of the 20
        // seconds taken off.
        assertTrue(stored(null).get(0).remaining < 40_000);
        assertTrue(app.rowTime(0), app.rowTime(0).startsWith("00:00:3"));
        app.row(0).findViewById(R.id.timer_widget_arc).performClick();
        await(() -> stored(null).get(0).isRunning());
        assertEquals(TimerState.RUNNING, TimerFragment2.timerState);
        // The stop button resets the timer to its full 60 seconds, both in the row and on page 2.
        app.row(0).findViewById(R.id.timer_stop).performClick();
        await(() -> !stored(null).get(0).isRunning() && !stored(null).get(0).isPausing());
        assertEquals(TimerState.STOPPED, TimerFragment2.timerState);
        assertEquals("00:01:00.00", app.rowTime(0));
        assertEquals("00:01:00.00", app.pageTime());

        // the row's "to main" button opens it on page 2
        long eggs = stored(null).get(1).id;
        View toMain = app.row(1).findViewById(R.id.timer_to_main);
        // timer_to_main makes the row's timer current and moves the pager to page 2, index 2. The
        // toolbar title shows the timer's name and the page shows its 300 seconds.
        reloadAfter(toMain::performClick);
        assertEquals(2, MainActivity.viewPager.getCurrentItem());
        assertEquals(eggs, TimerFragment2.currentTimer.id);
        assertEquals("Eggs", MainActivity.toolbar.getTitle().toString());
        assertEquals("00:05:00.00", app.pageTime());

        // page 2's start button starts, pauses and resumes it; reset stops it
        reloadAfter(() -> app.click(R.id.start_pause_button));
        assertEquals(TimerState.RUNNING, TimerFragment2.timerState);
        assertTrue(stored(null).get(1).isRunning());
        // 300 - 60 = 240 seconds minus the time elapsed, so the page shows 00:03:5x.
        TimerFragment2.currentTimerTask.getTimerData().deadline -= 60_000;
        assertTrue(app.pageTime(), app.pageTime().startsWith("00:03:5"));
        app.click(R.id.start_pause_button);
        assertEquals(TimerState.PAUSED, TimerFragment2.timerState);
        assertTrue(stored(null).get(1).isPausing());
        app.click(R.id.start_pause_button);
        assertEquals(TimerState.RUNNING, TimerFragment2.timerState);
        app.click(R.id.btn_reset);
        // Reset takes effect only after the idle, and then the timer is stopped with its full 5
        // minutes shown again.
        idle(1000);
        assertEquals(TimerState.STOPPED, TimerFragment2.timerState);
        assertFalse(stored(null).get(1).isRunning());
        assertEquals("00:05:00.00", app.pageTime());
    }

    @Test
    public void page2SetsTheTimeByDialAndPlusButtonsAndEditsInTheDialog() {
        app.startApp();
        app.showPage(2);
        HSTimerMaterialView dial = app.timerPage().timerView;
        draw(dial);
        // The plus buttons sit on the dial's horizontal centre line. +1 minute turns 1:00 into
        // 2:00, and +15 seconds then gives 2:15, saved as 135.
        tap(dial, dial.plusOneX, dial.centerY);
        assertEquals("00:02:00.00", app.pageTime());
        tap(dial, dial.plusFifteenX, dial.centerY);
        assertEquals("00:02:15.00", app.pageTime());
        assertEquals(135, stored(null).get(0).duration);

        // drag the seconds knob from 15 s (a quarter turn) to 30 s (half a turn)
        draw(dial);
        // At 15 seconds the seconds knob sits a quarter turn round, at radius/2.6 right of the
        // centre, within 2 pixels.
        assertEquals(dial.centerX + dial.radius / 2.6f, dial.secondKnobX, 2f);
        touch(dial, MotionEvent.ACTION_DOWN, dial.secondKnobX, dial.secondKnobY);
        float r = dial.radius / 2f;
        // The drag follows a circle of half the radius, from 100° to 180° (six o'clock). Half a
        // turn is 30 seconds, so 2:15 becomes 2:30, which is 150.
        for (int degrees = 100; degrees <= 180; degrees += 20) {
            double a = Math.toRadians(degrees);
            touch(dial, MotionEvent.ACTION_MOVE, (float) (dial.centerX + r * Math.sin(a)), (float) (dial.centerY - r * Math.cos(a)));
        }
        touch(dial, MotionEvent.ACTION_UP, dial.centerX, dial.centerY + r);
        assertEquals("00:02:30.00", app.pageTime());
        assertEquals(150, stored(null).get(0).duration);
        // Changing the time with the dial does not start the timer.
        assertEquals(TimerState.STOPPED, TimerFragment2.timerState);

        // edit opens the timer dialog on the current timer
        app.click(R.id.btn_edit);
        ListenerHolder dialog = (ListenerHolder) app.activity.getSupportFragmentManager().findFragmentByTag("dialog");
        assertNotNull(dialog);
        View v = dialog.getView();
        // The edit dialog opens on the current timer's minutes and seconds, 2 and 30.
        assertEquals(2, ((NumberPicker) v.findViewById(R.id.timer_edit_minutes)).getValue());
        assertEquals(30, ((NumberPicker) v.findViewById(R.id.timer_edit_seconds)).getValue());
        ((NumberPicker) v.findViewById(R.id.timer_edit_minutes)).setValue(4);
        v.findViewById(R.id.timer_edit_ok).performClick();
        idle(1000);
        // 4 minutes with the 30 seconds kept gives 4 × 60 + 30 = 270.
        assertEquals("00:04:30.00", app.pageTime());
        assertEquals(270, stored(null).get(0).duration);
    }

    @Test
    public void page2ShortcutsFollowTheirPreferences() {
        Application context = RuntimeEnvironment.getApplication();
        // All the shortcut preferences are committed before startApp, so the activity reads them
        // when it starts.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("volume_switch_key_timer", true).putString("volume_up_timer_key", "1min")
                .putString("volume_down_timer_key", "start_pause")
                .putBoolean("proximity_switch_timer_key", true).putString("proximity_move_timer_list_key", "start_pause")
                .commit();
        Sensor sensor = addProximitySensor();
        app.startApp();
        app.showPage(2);

        // volume keys: up adds a minute, down starts
        assertTrue(app.activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        // The "1min" action adds 60 seconds to the stopped 1:00 timer.
        assertEquals("00:02:00.00", app.pageTime());
        app.activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(TimerState.RUNNING, TimerFragment2.timerState);

        // proximity: a hand over the sensor pauses
        proximity(sensor, 0);
        proximity(sensor, 5);
        idle(100);
        assertEquals(TimerState.PAUSED, TimerFragment2.timerState);
        assertTrue(stored(null).get(0).isPausing());

        // lock: the start button asks to slide to unlock
        shadowOf(app.activity).clickMenuItem(R.id.action_lock_timers);
        idle(100);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.click(R.id.start_pause_button);
        assertEquals(TimerState.PAUSED, TimerFragment2.timerState);
        Dialog unlock = ShadowDialog.getLatestDialog();
        ((SlideToActView) unlock.findViewById(R.id.unlock_slider)).completeSlider();
        idle(1000);
        // Completing the slider closes the unlock dialog, and the next start click resumes the
        // timer.
        assertFalse(unlock.isShowing());
        app.click(R.id.start_pause_button);
        assertEquals(TimerState.RUNNING, TimerFragment2.timerState);
        app.click(R.id.btn_reset);
        idle(1000);

        // delay start of 3 s: the start button starts the countdown service, the timer follows
        shadowOf(app.activity).clickMenuItem(R.id.action_delay_countdown);
        idle(100);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        app.click(R.id.start_pause_button);
        // Under Robolectric, starting a service is only recorded, so the test takes the recorded
        // intent, builds TimerDelayStartService from it and runs its start command itself.
        Robolectric.buildService(TimerDelayStartService.class, nextStarted(TimerDelayStartService.class)).create().startCommand(0, 1);
        idle(1500);
        // After about 1.5 of the 3 seconds, the centre of the page counts "2", and the timer has
        // not started yet.
        assertEquals("2", app.timerPage().centerNumberText.getText().toString());
        assertEquals(TimerState.STOPPED, TimerFragment2.timerState);
        idle(2000);
        // Once the countdown has ended, the timer is running and that state is saved.
        assertEquals(TimerState.RUNNING, TimerFragment2.timerState);
        assertTrue(stored(null).get(0).isRunning());

        // focus mode: premium only
        shadowOf(app.activity).clickMenuItem(R.id.menu_focus_mode);
        // Without premium, the focus mode item opens PremiumActivity and leaves focus mode off.
        assertEquals(PremiumActivity.class.getName(), shadowOf(app.activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(app.timerPage().focusMode);
        // isPremium is static, so finally resets it even when an assertion fails.
        ThemeColors.isPremium = true;
        try {
            shadowOf(app.activity).clickMenuItem(R.id.menu_focus_mode);
            idle(100);
            assertTrue(app.timerPage().focusMode);
            // Focus mode is saved as tm_focus_mode in the activity's own preferences.
            assertTrue(app.activity.getPreferences(0).getBoolean("tm_focus_mode", false));
            // a tap on the dial of the running timer asks to slide out of focus mode
            HSTimerMaterialView dial = app.timerPage().timerView;
            // In focus mode, a tap on the centre of the running timer's dial shows the slider
            // dialog. Completing the slider turns focus mode off and saves false.
            tap(dial, dial.centerX, dial.centerY);
            ((SlideToActView) ShadowDialog.getLatestDialog().findViewById(R.id.unlock_slider)).completeSlider();
            idle(1000);
            assertFalse(app.timerPage().focusMode);
            assertFalse(app.activity.getPreferences(0).getBoolean("tm_focus_mode", true));
        } finally {
            ThemeColors.isPremium = false;
        }
    }
}
