/*
 * Checks the rules behind the timers list by calling TimerFragment's methods directly rather than
 * through taps. It covers the seven sort modes over timers in mixed states, which timer becomes
 * current after a delete, and when an edit resets a running timer. It also covers overtime for a
 * timer whose time has run out, and when dragging is accepted. Each test starts from
 * app.startWith, which adds the named timers after the default "Timer 1". Tests that set static
 * flags restore them in a finally block so later tests are not affected.
 */
package com.lansabex.stopwatch.timer;

import static com.lansabex.stopwatch.TestSupport.idle;
import static com.lansabex.stopwatch.timer.TimerTestSupport.await;
import static com.lansabex.stopwatch.timer.TimerTestSupport.reloadAfter;
import static com.lansabex.stopwatch.timer.TimerTestSupport.shownNames;
import static com.lansabex.stopwatch.timer.TimerTestSupport.stored;
import static com.lansabex.stopwatch.timer.TimerTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import com.lansabex.stopwatch.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import unnamed.ThemeColors;

/** The rules the timers list rests on: orders, the current timer, edits of running timers. */
@RunWith(RobolectricTestRunner.class)
public class TimerListRulesTest {

    @Rule
    public final TimerTestSupport app = new TimerTestSupport();

    /**
     * Saves the mode in the preferences and sets it on the fragment before reloading, so both
     * places agree. waitFor lets the reload finish, and the assert that follows reports a failure
     * with the mode number.
     */
    void assertOrder(TimerFragment list, int mode, String... names) {
        app.activity.getSharedPreferences("timerPrefs", Context.MODE_PRIVATE).edit().putInt("selected_menu", mode).commit();
        TimerFragment.setSortMode(list, mode);
        list.reloadTimers();
        waitFor(() -> shownNames().equals(Arrays.asList(names)));
        assertEquals("mode " + mode, Arrays.asList(names), shownNames());
    }

    @Test
    public void eachSortModeOrdersTheList() {
        // The list starts as Timer 1 (60 s), beta (120 s), zeta (30 s), delta (300 s), so indexes
        // 1 to 3 are the added timers in the given order.
        TimerFragment list = app.startWith("beta", 120, "zeta", 30, "delta", 300);
        // running: zeta (ends first) and beta; paused: delta; stopped: Timer 1
        List<TimerTable.TimerData> timers = TimerFragment.adapter.getTimers();
        TimerTable.TimerData delta = timers.get(3);
        list.startTimer(timers.get(1), false);
        list.startTimer(timers.get(2), false);
        list.startTimer(delta, false);
        list.pauseTimer(delta);
        await(() -> TimerFragment.adapter.getTimers().get(3).isPausing());

        assertOrder(list, 1, "zeta", "beta", "delta", "Timer 1");
        assertOrder(list, 2, "beta", "zeta", "delta", "Timer 1");
        // Mode 3 compares names without regard to case. By code point, "Timer 1" would come before
        // "beta", yet here it sits between delta and zeta.
        assertOrder(list, 3, "beta", "delta", "Timer 1", "zeta");
        assertOrder(list, 4, "zeta", "Timer 1", "delta", "beta");
        // Modes 5 and 6 order by duration: 30, 60, 120, 300 ascending, and the reverse descending.
        // Mode 4 is names descending.
        assertOrder(list, 5, "zeta", "Timer 1", "beta", "delta");
        assertOrder(list, 6, "delta", "beta", "Timer 1", "zeta");
        // Mode 7 is the custom order, which here is still the order in which the timers were
        // added.
        assertOrder(list, 7, "Timer 1", "beta", "zeta", "delta");
    }

    @Test
    public void deletingTheCurrentTimerMakesTheFirstRowCurrent() {
        TimerFragment list = app.startWith("Tea", 180, "Eggs", 300);
        TimerTable.TimerData tea = TimerFragment.adapter.getTimers().get(1);
        list.deleteTimer(TimerFragment.adapter.getTimers().get(0));
        await(() -> shownNames().size() == 2);
        // Deleting row 0, which holds the current timer, makes Tea (now the first row) current.
        // The new current timer is also saved as selectedTimerId.
        assertEquals(tea.id, TimerFragment2.currentTimer.id);
        assertEquals(tea.id, app.activity.getSharedPreferences("timerPrefs", Context.MODE_PRIVATE).getLong("selectedTimerId", 0));
        idle(100);
        // Page 2 then shows Tea's 180 seconds as 00:03:00.00.
        assertEquals("00:03:00.00", app.timerPage().timerText.getText().toString());

        // the next start opens the same timer
        app.restartApp();
        app.showPage(2);
        assertEquals(tea.id, TimerFragment2.currentTimer.id);
    }

    @Test
    public void editingTheRunningCurrentTimerResetsItOnlyWhenItsTimingChanges() {
        TimerFragment list = app.startWith();
        TimerTable.TimerData current = TimerFragment2.currentTimer;
        list.startTimer(current, true);
        // The duration and loopTotal stay the same, and only the name and colour change, so the
        // running timer keeps running.
        list.updateTimerValues("Renamed", current.duration, current.loopTotal, 0xFF388E3C, current.vibrateSound, null, current.id);
        await(() -> shownNames().contains("Renamed"));
        assertTrue(stored(null).get(0).isRunning());
        assertEquals(0xFF388E3C, stored(null).get(0).color);

        // A new duration of 90 seconds counts as a change of timing, so the timer is stopped.
        list.updateTimerValues("Renamed", 90, current.loopTotal, 0xFF388E3C, current.vibrateSound, null, current.id);
        await(() -> !stored(null).get(0).isRunning());
        assertEquals(90, stored(null).get(0).duration);

        // a new timer with no name is named after its id
        list.updateTimerValues("", 45, 0, 0xFF388E3C, 1111, null, 0);
        // An id of 0 adds a new timer instead of editing one. Its empty name is replaced with the
        // timer string resource, a space and its new id.
        await(() -> shownNames().size() == 2);
        TimerTable.TimerData added = stored(null).get(1);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.timer) + " " + added.id, added.name);
    }

    @Test
    public void aTimerWhoseTimeRanOutStopsUnlessOvertimeCounts() {
        TimerFragment list = app.startWith("Tea", 180);
        TimerTable.TimerData tea = TimerFragment.adapter.getTimers().get(1);
        reloadAfter(() -> list.startTimer(tea, false));
        await(() -> TimerFragment.adapter.getTimers().get(1).isRunning());
        RecyclerView rows = app.activity.findViewById(R.id.timer_list);
        TimerViewHolder row = (TimerViewHolder) rows.findViewHolderForAdapterPosition(1).itemView.getTag();

        // overtimeEnabled is a static flag, so it is cleared in finally even if an assertion
        // fails.
        ThemeColors.overtimeEnabled = true;
        try {
            row.getTimerData().deadline = System.currentTimeMillis() - 5_000; // ran out 5 s ago
            idle(100);
            assertTrue(row.getTimerData().isRunning());
            // The timer ran out 5 seconds ago, and with overtime counted the row shows time past
            // zero with a leading plus, such as +00:00:05.
            assertTrue(row.durationView.getText().toString(), row.durationView.getText().toString().startsWith("+00:00:0"));
        } finally {
            ThemeColors.overtimeEnabled = false;
        }
        idle(100);
        // Once overtime is off, the next tick stops the expired timer, and the row shows its full
        // 180 seconds again.
        assertFalse(row.getTimerData().isRunning());
        assertEquals("00:03:00.00", row.durationView.getText().toString());
    }

    @Test
    public void onlyTheCustomOrderCanBeDragged() {
        app.startWith("Eggs", 300);
        // In the sort mode that startWith leaves in place, the drag changes neither the displayed
        // order nor the stored sort_order.
        app.dragDownOneRow(app.row(0));
        assertEquals(Arrays.asList("Timer 1", "Eggs"), shownNames());
        assertEquals("Timer 1", stored("sort_order ASC").get(0).name);
    }
}
