package com.lansabex.stopwatch.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.lansabex.stopwatch.MainActivity;
import com.lansabex.stopwatch.R;
import com.lansabex.stopwatch.timer.TimerTable.TimerData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.time.Duration;
import java.util.HashMap;

import unnamed.ThemeColors;

/** The delay start of a timer, counted down by its service while the app is in the background. */
@RunWith(RobolectricTestRunner.class)
public class TimerDelayStartServiceTest {

    Application app;
    SharedPreferences prefs;
    TimerData tea;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ThemeColors.timerDatabase = null;
        MainActivity.activeInstance = null;
        TimerFragment2.currentTimer = null;
        TimerFragment2.currentTimerTask = null;
        prefs = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
        tea = new TimerData();
        tea.name = "Tea";
        tea.duration = 60;
        tea.color = 0xFF2196F3;
        new TimerTable(ThemeColors.getDatabase(app)).insert(tea);
    }

    @After
    public void tearDown() {
        if (ThemeColors.timerDatabase != null) ThemeColors.timerDatabase.close();
        ThemeColors.timerDatabase = null;
    }

    /** What the timer page does when the delay starts, and then leaves for the background. */
    ServiceController<TimerDelayStartService> startDelay(long seconds) {
        return Robolectric.buildService(TimerDelayStartService.class, delayIntent(seconds)).create().startCommand(0, 1);
    }

    Intent delayIntent(long seconds) {
        prefs.edit().putLong("TIMER_DELAY_START_TIME", seconds)
                .putString("TIMER_DELAY_START_STATE", "IN_BACKGROUND").commit();
        HashMap<Long, String[]> map = new HashMap<>();
        map.put(tea.id, new String[]{"Tea", String.valueOf(System.currentTimeMillis() + (60 + seconds) * 1000), "60", "0", "0", "0"});
        return new Intent(app, TimerDelayStartService.class)
                .putExtra("TIMER_DELAY_START_TIME", seconds)
                .putExtra("HashMap", map)
                .putExtra("selectedId", tea.id);
    }

    void elapse(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    String notificationTitle() {
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1872);
        return n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    TimerData stored() {
        return new AlarmReceiver().loadTimer(app, tea.id);
    }

    @Test
    public void theDelayCountsDownInTheBackgroundAndThenStartsTheTimer() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int widget = widgets.createWidgets(TimerWidgetProvider.class, R.layout.widget_timer, 1)[0];

        ServiceController<TimerDelayStartService> delay = startDelay(3);
        elapse(50);
        assertEquals("Tea - " + app.getString(R.string.delay_start) + ": 3", notificationTitle());
        elapse(1050);
        assertEquals("Tea - " + app.getString(R.string.delay_start) + ": 2", notificationTitle());
        View shown = widgets.getViewFor(widget);
        assertEquals("00:01", ((TextView) shown.findViewById(R.id.widget_timer_time)).getText().toString());
        assertEquals(app.getString(R.string.delay_start), ((TextView) shown.findViewById(R.id.widget_timer_info_text)).getText().toString());
        assertFalse(stored().isRunning());

        elapse(2000);
        assertTrue(stored().isRunning());
        assertNotNull(shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
        assertEquals("FINISHED", prefs.getString("TIMER_DELAY_START_STATE", ""));
        assertTrue(shadowOf(delay.get()).isStoppedBySelf());
        Intent ongoing = shadowOf(app).getNextStartedService();
        assertEquals(NotifyUpdateServiceTimer.class.getName(), ongoing.getComponent().getClassName());
        assertEquals(app.getString(R.string.pause),
                widgets.getViewFor(widget).findViewById(R.id.widget_timer_primary_action).getContentDescription());
    }

    @Test
    public void aNewStartOfTheDelayReplacesTheRunningCountdown() {
        ServiceController<TimerDelayStartService> delay = startDelay(3);
        elapse(1000);
        delay.withIntent(delayIntent(3)).startCommand(0, 2);
        elapse(2100);
        assertFalse(stored().isRunning());
        elapse(1000);
        assertTrue(stored().isRunning());
    }

    @Test
    public void theTimerWidgetsResetStopsADelayStartBeforeItStartsTheTimer() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int widget = widgets.createWidgets(TimerWidgetProvider.class, R.layout.widget_timer, 1)[0];
        ServiceController<TimerDelayStartService> delay = startDelay(3);
        elapse(1000);

        app.sendBroadcast(new Intent(app, TimerWidgetProvider.class).setAction("com.lansabex.stopwatch.widget.action.RESET_TIMER"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TimerDelayStartService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        delay.destroy();
        assertEquals("STOPPED", prefs.getString("TIMER_DELAY_START_STATE", ""));
        elapse(3000);
        assertFalse(stored().isRunning());
        View shown = widgets.getViewFor(widget);
        assertEquals("01:00", ((TextView) shown.findViewById(R.id.widget_timer_time)).getText().toString());
        assertEquals(app.getString(R.string.start), shown.findViewById(R.id.widget_timer_primary_action).getContentDescription());
    }
}
