package com.lansabex.stopwatch.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.os.Vibrator;
import android.widget.ImageView;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import unnamed.ThemeColors;

/** A timer reaching its end, as the alarm clock delivers it to AlarmReceiver. */
@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {

    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Static leftovers of earlier tests in this JVM (the app keeps them for its one process).
        ThemeColors.timerDatabase = null;
        MainActivity.activeInstance = null;
        TimerFragment2.currentTimer = null;
        TimerFragment2.currentTimerTask = null;
        AlarmReceiver.vibrator = null;
        AlarmReceiver.mediaPlayer = null;
        AlarmReceiver.soundPlaying = false;
        AlarmReceiver.activeIds.clear();
        AlarmReceiver.scheduledAlarms.clear();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
    }

    @After
    public void tearDown() {
        ThemeColors.overtimeEnabled = false;
        AlarmReceiver.stopAlarmSound();
        if (ThemeColors.timerDatabase != null) ThemeColors.timerDatabase.close();
        ThemeColors.timerDatabase = null;
    }

    TimerData newTimer(String name, long seconds, long loops) {
        TimerData data = new TimerData();
        data.name = name;
        data.duration = seconds;
        data.loopTotal = loops;
        data.vibrateSound = 1111;
        data.color = 0xFF2196F3;
        new TimerTable(ThemeColors.getDatabase(app)).insert(data);
        return data;
    }

    TimerData stored(long id) {
        return new AlarmReceiver().loadTimer(app, id);
    }

    /** The start action the widget, the floating window and the notifications send. */
    void start(TimerData timer) {
        app.sendBroadcast(new Intent(app, AlarmReceiver.class)
                .setAction("com.lansabex.stopwatch.ACTION_START_TIMER_FROM_NOTIFICATION")
                .putExtra("dataId", timer.id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The alarm clock the timer set goes off (the wall clock is not simulated here). */
    void alarmClockRings() {
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
        assertNotNull("no alarm set", next);
        alarms.fireAlarm(next);
        shadowOf(Looper.getMainLooper()).idle();
    }

    NotificationManager notifications() {
        return app.getSystemService(NotificationManager.class);
    }

    boolean vibrating() {
        return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
    }

    boolean ringing() {
        return AlarmReceiver.mediaPlayer != null && AlarmReceiver.mediaPlayer.isPlaying();
    }

    @Test
    public void aTimerThatEndsRingsUntilItsAlarmWindowIsDismissed() {
        TimerData tea = newTimer("Tea", 60, 0);
        start(tea);
        assertTrue(stored(tea.id).isRunning());

        alarmClockRings();

        int id = Integer.parseInt("8888" + tea.id);
        Notification finish = shadowOf(notifications()).getNotification(id);
        assertNotNull(finish);
        assertEquals("Tea", finish.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.dismiss), finish.actions[0].title.toString());
        assertTrue(ringing());
        assertEquals(DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.alarm_old)),
                shadowOf(AlarmReceiver.mediaPlayer).getDataSource());
        assertTrue(vibrating());
        assertFalse(stored(tea.id).isRunning());

        Intent window = shadowOf(finish.fullScreenIntent).getSavedIntent();
        ActivityController<TimerAlarmWindow> alarm = Robolectric.buildActivity(TimerAlarmWindow.class, window).setup();
        assertEquals("Tea", ((TextView) alarm.get().findViewById(R.id.timer_alert)).getText().toString());

        alarm.get().findViewById(R.id.top_layout).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertNull(shadowOf(notifications()).getNotification(id));
        assertFalse(ringing());
        assertFalse(vibrating());
        assertTrue(alarm.get().isFinishing());
        alarm.pause().stop().destroy();
    }

    ShadowAlarmManager.ScheduledAlarm nextAlarm() {
        return shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
    }

    String title(TimerData timer) {
        Notification n = shadowOf(notifications()).getNotification(Integer.parseInt("8888" + timer.id));
        return n == null ? null : n.extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void aRepeatingTimerRunsEachLoopFromThePreviousEndAndStopsAfterTheLast() {
        TimerData laps = newTimer("Laps", 30, 3);
        start(laps);
        long firstEnd = stored(laps.id).deadline;

        for (int loop = 1; loop <= 2; loop++) {
            alarmClockRings();
            TimerData running = stored(laps.id);
            assertTrue(running.isRunning());
            assertEquals(loop, running.loopCount);
            assertEquals(firstEnd + loop * 30_000L, running.deadline);
            assertEquals(running.deadline, nextAlarm().getTriggerAtMs());
            assertEquals("Laps -  " + (loop + 1) + " / 3", title(laps));
        }

        alarmClockRings();
        TimerData done = stored(laps.id);
        assertFalse(done.isRunning());
        assertEquals(0, done.loopCount);
        assertNull(nextAlarm());
        assertEquals("Laps -  3 / 3 - " + app.getString(R.string.time_over), title(laps));
        assertTrue(ringing());
        assertTrue(vibrating());
    }

    @Test
    public void withOvertimeOnTheAlarmWindowCountsUpFromTheEndAndResets() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("timer_count_up_finish_key", true).commit();
        ThemeColors.initialize(app);
        TimerData tea = newTimer("Tea", 60, 0);
        tea.start();
        // The timer ended half an hour ago (the phone was off when it ended).
        tea.deadline = System.currentTimeMillis() - 30 * 60_000;
        new TimerTable(ThemeColors.getDatabase(app)).update(tea);
        AlarmReceiver.scheduleAlarm(app, tea);
        alarmClockRings();

        Notification finish = shadowOf(notifications()).getNotification(Integer.parseInt("8888" + tea.id));
        ActivityController<TimerAlarmWindow> alarm = Robolectric
                .buildActivity(TimerAlarmWindow.class, shadowOf(finish.fullScreenIntent).getSavedIntent()).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(120));
        TextView time = alarm.get().findViewById(R.id.timer_alert);
        assertTrue(time.getText().toString(), time.getText().toString().startsWith("+00:30:"));
        assertEquals("Tea", ((TextView) alarm.get().findViewById(R.id.timer_name_alert)).getText().toString());

        alarm.get().findViewById(R.id.reset_frame_btn).performClick();
        assertFalse(ringing());
        assertFalse(stored(tea.id).isRunning());
        alarm.pause().stop().destroy();
    }

    @Test
    public void theAlarmWindowClosesItselfAfterTheChosenTimeOut() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("alarm_time_out_key", "2sec").commit();
        TimerData tea = newTimer("Tea", 60, 0);
        start(tea);
        alarmClockRings();
        Notification finish = shadowOf(notifications()).getNotification(Integer.parseInt("8888" + tea.id));
        ActivityController<TimerAlarmWindow> alarm = Robolectric
                .buildActivity(TimerAlarmWindow.class, shadowOf(finish.fullScreenIntent).getSavedIntent()).setup();
        // The window's own one-second ticks, run here instead of on its timer thread.
        TimerAlarmWindow window = alarm.get();
        window.t.cancel();
        window.t.run();
        assertFalse(window.isFinishing());
        window.t.run();
        assertTrue(window.isFinishing());
        alarm.pause().stop().destroy();
        assertFalse(ringing());
        assertNull(shadowOf(notifications()).getNotification(Integer.parseInt("8888" + tea.id)));
    }

    @Test
    public void theNotificationsDismissStopsTheRingingAndAShortTimerEndsWithoutTheAlarmClock() throws Exception {
        TimerData egg = newTimer("Egg", 5, 0);
        start(egg);
        assertNull(nextAlarm());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Notification finish = shadowOf(notifications()).getNotification(Integer.parseInt("8888" + egg.id));
        assertNotNull(finish);
        assertTrue(ringing());

        finish.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(notifications()).getNotification(Integer.parseInt("8888" + egg.id)));
        assertFalse(ringing());
        assertFalse(vibrating());
    }

    @Test
    public void withNotificationsBlockedTheAlarmStopsItselfAfterTheTimeOutAndSaysSo() {
        shadowOf(notifications()).setNotificationsEnabled(false);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("alarm_time_out_key", "5sec").commit();
        TimerData tea = newTimer("Tea", 60, 0);
        start(tea);
        alarmClockRings();
        assertTrue(ringing());
        assertEquals("(NOTIFICATION OFF) Ending Tea in: 5000ms", ShadowToast.getTextOfLatestToast());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(ringing());
        assertFalse(vibrating());
        assertEquals("Alarm stopped", ShadowToast.getTextOfLatestToast());
    }

    Bitmap widgetButton(ShadowAppWidgetManager widgets, int widget) {
        ImageView button = widgets.getViewFor(widget).findViewById(R.id.widget_timer_primary_action);
        return ((BitmapDrawable) button.getDrawable()).getBitmap();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theTimerWidgetShowsTheRingingBellOnlyUntilTheAlarmWindowIsDismissed() {
        TimerData tea = newTimer("Tea", 60, 0);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int widget = widgets.createWidgets(TimerWidgetProvider.class, R.layout.widget_timer, 1)[0];
        Bitmap ready = widgetButton(widgets, widget);
        start(tea);
        alarmClockRings();
        assertFalse(widgetButton(widgets, widget).sameAs(ready));

        Notification finish = shadowOf(notifications()).getNotification(Integer.parseInt("8888" + tea.id));
        ActivityController<TimerAlarmWindow> alarm = Robolectric
                .buildActivity(TimerAlarmWindow.class, shadowOf(finish.fullScreenIntent).getSavedIntent()).setup();
        alarm.get().findViewById(R.id.top_layout).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        alarm.pause().stop().destroy();
        assertTrue(widgetButton(widgets, widget).sameAs(ready));
    }

    @Test
    public void aTimerWithSoundAndVibrationOffOnlyShowsItsNotification() {
        TimerData quiet = newTimer("Quiet", 60, 0);
        quiet.vibrateSound = 8888;
        new TimerTable(ThemeColors.getDatabase(app)).update(quiet);
        start(quiet);
        alarmClockRings();
        assertNotNull(title(quiet));
        assertFalse(ringing());
        assertFalse(vibrating());
    }

    @Test
    public void whileTheAppIsOpenATimerStartedFromOutsideCountsDownOnItsPageAndItsEndResetsThePage() {
        TimerFragment.adapter = null;
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        try {
            MainActivity.viewPager.setCurrentItem(2);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            TimerFragment2 page = (TimerFragment2) main.get().getSupportFragmentManager()
                    .findFragmentByTag(MainActivity.getFragmentTag(2));
            TimerData shown = TimerFragment2.currentTimer;

            start(shown);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertTrue(stored(shown.id).isRunning());
            String counting = page.timerText.getText().toString();
            assertTrue(counting, counting.startsWith("00:00:59."));

            alarmClockRings();
            assertNotNull(title(shown));
            assertTrue(ringing());
            assertFalse(stored(shown.id).isRunning());
            assertEquals(ThemeColors.formatTime(shown.duration * 1000), page.timerText.getText().toString());
        } finally {
            main.pause().stop().destroy();
        }
    }
}
