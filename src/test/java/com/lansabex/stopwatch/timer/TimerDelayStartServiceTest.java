/*
 * Tests the service that counts down a timer's delay start before starting the timer. delayIntent
 * writes the delay length and the IN_BACKGROUND state to the app's preferences, as the timer page
 * does, and builds an intent with the timer map and the selected id. The tests advance time with
 * idle and then check the title of notification 1872, the timer widget, the stored timer and the
 * state left in TIMER_DELAY_START_STATE.
 */
package com.lansabex.stopwatch.timer;

import static com.lansabex.stopwatch.TestSupport.idle;
import static com.lansabex.stopwatch.TestSupport.posted;
import static com.lansabex.stopwatch.timer.TimerTestSupport.add;
import static com.lansabex.stopwatch.timer.TimerTestSupport.placeTimerWidget;
import static com.lansabex.stopwatch.timer.TimerTestSupport.widget;
import static com.lansabex.stopwatch.timer.TimerTestSupport.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.lansabex.stopwatch.R;
import com.lansabex.stopwatch.timer.TimerTable.TimerData;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;

/** The delay start of a timer, counted down by its service while the app is in the background. */
@RunWith(RobolectricTestRunner.class)
public class TimerDelayStartServiceTest {

    @Rule
    public final TimerTestSupport timers = new TimerTestSupport();
    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
    TimerData tea;

    @Before
    public void setUp() {
        // Each test starts with a stored timer named Tea whose id goes into the map and the
        // selectedId extra.
        tea = add("Tea", 60);
    }

    /** What the timer page does when the delay starts, and then leaves for the background. */
    ServiceController<TimerDelayStartService> startDelay(long seconds) {
        // Only the first command is delivered here; the returned controller lets a test send more.
        return Robolectric.buildService(TimerDelayStartService.class, delayIntent(seconds)).create().startCommand(0, 1);
    }

    Intent delayIntent(long seconds) {
        // commit writes the values before returning, so they are in place when the service is
        // built.
        prefs.edit().putLong("TIMER_DELAY_START_TIME", seconds)
                .putString("TIMER_DELAY_START_STATE", "IN_BACKGROUND").commit();
        HashMap<Long, String[]> map = new HashMap<>();
        // The end time allows for the delay: with seconds = 3 it is now + 63 000 ms, the timer's
        // 60 seconds after the 3-second delay.
        map.put(tea.id, new String[]{"Tea", String.valueOf(System.currentTimeMillis() + (60 + seconds) * 1000), "60", "0", "0", "0"});
        return new Intent(app, TimerDelayStartService.class)
                .putExtra("TIMER_DELAY_START_TIME", seconds)
                .putExtra("HashMap", map)
                .putExtra("selectedId", tea.id);
    }

    static String notificationTitle() {
        // posted returns null when nothing is posted under that id, so this throws rather than
        // returning a title.
        return posted(1872).extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    @Test
    public void theDelayCountsDownInTheBackgroundAndThenStartsTheTimer() {
        // The widget id returned here is used later to read that widget's views.
        int id = placeTimerWidget();

        ServiceController<TimerDelayStartService> delay = startDelay(3);
        // After 50 ms the first tick shows 3 seconds left, and about a second later it shows 2,
        // while the widget shows delay_start and the timer is still not running.
        idle(50);
        assertEquals("Tea - " + app.getString(R.string.delay_start) + ": 3", notificationTitle());
        idle(1050);
        assertEquals("Tea - " + app.getString(R.string.delay_start) + ": 2", notificationTitle());
        View shown = widget(id);
        assertEquals("00:01", ((TextView) shown.findViewById(R.id.widget_timer_time)).getText().toString());
        assertEquals(app.getString(R.string.delay_start), ((TextView) shown.findViewById(R.id.widget_timer_info_text)).getText().toString());
        assertFalse(stored(tea.id).isRunning());

        // About 3.1 s after the start the delay is over: the timer runs, an alarm is scheduled,
        // the state is FINISHED, the delay service has stopped itself and the ongoing timer
        // service has been asked for.
        idle(2000);
        assertTrue(stored(tea.id).isRunning());
        assertNotNull(shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
        assertEquals("FINISHED", prefs.getString("TIMER_DELAY_START_STATE", ""));
        assertTrue(shadowOf(delay.get()).isStoppedBySelf());
        Intent ongoing = shadowOf(app).getNextStartedService();
        assertEquals(NotifyUpdateServiceTimer.class.getName(), ongoing.getComponent().getClassName());
        assertEquals(app.getString(R.string.pause),
                widget(id).findViewById(R.id.widget_timer_primary_action).getContentDescription());
    }

    @Test
    public void aNewStartOfTheDelayReplacesTheRunningCountdown() {
        ServiceController<TimerDelayStartService> delay = startDelay(3);
        idle(1000);
        // A second start 1 s into the first countdown begins a fresh 3-second delay.
        delay.withIntent(delayIntent(3)).startCommand(0, 2);
        idle(2100);
        // 3.1 s after the first start the timer is still not running, which shows the first
        // countdown did not carry on; it runs once 3 s have passed since the second start.
        assertFalse(stored(tea.id).isRunning());
        idle(1000);
        assertTrue(stored(tea.id).isRunning());
    }

    @Test
    public void theTimerWidgetsResetStopsADelayStartBeforeItStartsTheTimer() {
        int id = placeTimerWidget();
        ServiceController<TimerDelayStartService> delay = startDelay(3);
        idle(1000);

        // The reset broadcast is handled when the main looper idles, and it asks for the delay
        // service to stop.
        app.sendBroadcast(new Intent(app, TimerWidgetProvider.class).setAction("com.lansabex.stopwatch.widget.action.RESET_TIMER"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TimerDelayStartService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Destroying the controller carries out that stop request, after which the state reads
        // STOPPED.
        delay.destroy();
        assertEquals("STOPPED", prefs.getString("TIMER_DELAY_START_STATE", ""));
        // Even after the 3 seconds the delay would have taken, the timer does not run, and the
        // widget is back at the full 01:00 with a start action.
        idle(3000);
        assertFalse(stored(tea.id).isRunning());
        View shown = widget(id);
        assertEquals("01:00", ((TextView) shown.findViewById(R.id.widget_timer_time)).getText().toString());
        assertEquals(app.getString(R.string.start), shown.findViewById(R.id.widget_timer_primary_action).getContentDescription());
    }
}
