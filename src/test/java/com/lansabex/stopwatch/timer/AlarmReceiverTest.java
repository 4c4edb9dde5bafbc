/*
 * Robolectric tests of a timer reaching its end. Timers are stored through TimerTestSupport and
 * started by broadcasting the start action to AlarmReceiver. The alarm the receiver scheduled with
 * the shadowed AlarmManager is then fired by hand, instead of waiting on the wall clock. Checks
 * then read the finish notification, the static AlarmReceiver.mediaPlayer, the shadowed vibrator,
 * the stored timer, the widget button, and a TimerAlarmWindow built from the notification's
 * full-screen intent. Every helper that sends something idles the main looper afterwards, so the
 * receiver's posted work has run before anything is asserted.
 */
package com.lansabex.stopwatch.timer;

import static com.lansabex.stopwatch.TestSupport.idle;
import static com.lansabex.stopwatch.TestSupport.posted;
import static com.lansabex.stopwatch.timer.TimerTestSupport.add;
import static com.lansabex.stopwatch.timer.TimerTestSupport.placeTimerWidget;
import static com.lansabex.stopwatch.timer.TimerTestSupport.save;
import static com.lansabex.stopwatch.timer.TimerTestSupport.stored;
import static com.lansabex.stopwatch.timer.TimerTestSupport.widget;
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
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lansabex.stopwatch.MainActivity;
import com.lansabex.stopwatch.R;
import com.lansabex.stopwatch.TestSupport;
import com.lansabex.stopwatch.timer.TimerTable.TimerData;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import unnamed.ThemeColors;

/** A timer reaching its end, as the alarm clock delivers it to AlarmReceiver. */
@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {

    /**
     * Supplies add, save, stored and the widget helpers, plus startApp and activity for the test
     * that opens the app.
     */
    @Rule
    public final TimerTestSupport timers = new TimerTestSupport();
    final Application app = RuntimeEnvironment.getApplication();

    /** The start action the widget, the floating window and the notifications send. */
    void start(TimerData timer) {
        // The explicit component means only AlarmReceiver gets this broadcast; dataId carries the
        // timer's id.
        app.sendBroadcast(new Intent(app, AlarmReceiver.class)
                .setAction("com.lansabex.stopwatch.ACTION_START_TIMER_FROM_NOTIFICATION")
                .putExtra("dataId", timer.id));
        // Broadcasts are delivered on the main looper, so idling runs onReceive and whatever it
        // posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The alarm clock the timer set goes off (the wall clock is not simulated here). */
    void alarmClockRings() {
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // Takes the earliest scheduled alarm; null fails with "no alarm set".
        ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
        assertNotNull("no alarm set", next);
        // fireAlarm sends the alarm's operation at once, whatever its trigger time.
        alarms.fireAlarm(next);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The notification of the timer's end. */
    static Notification finish(TimerData timer) {
        // The notification id is the digits "8888" followed by the timer id, so id 3 gives 88883;
        // an id of six or more digits goes past int range and parseInt throws.
        return posted(Integer.parseInt("8888" + timer.id));
    }

    /** The alarm window, opened as the notification's full-screen intent opens it. */
    static ActivityController<TimerAlarmWindow> alarmWindow(TimerData timer) {
        // getSavedIntent unwraps the Intent held by the full-screen PendingIntent; with no finish
        // notification this throws.
        return Robolectric.buildActivity(TimerAlarmWindow.class, shadowOf(finish(timer).fullScreenIntent).getSavedIntent()).setup();
    }

    boolean vibrating() {
        return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
    }

    boolean ringing() {
        // mediaPlayer is static and stays null until something rings.
        return AlarmReceiver.mediaPlayer != null && AlarmReceiver.mediaPlayer.isPlaying();
    }

    @Test
    public void aTimerThatEndsRingsUntilItsAlarmWindowIsDismissed() {
        TimerData tea = add("Tea", 60);
        start(tea);
        assertTrue(stored(tea.id).isRunning());

        alarmClockRings();

        Notification finish = finish(tea);
        assertNotNull(finish);
        assertEquals("Tea", finish.extras.getString(Notification.EXTRA_TITLE));
        // The first action is Dismiss.
        assertEquals(app.getString(R.string.dismiss), finish.actions[0].title.toString());
        assertTrue(ringing());
        // With no sound chosen, the player is expected to play the alarm_old raw resource through
        // an android.resource URI.
        assertEquals(DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.alarm_old)),
                shadowOf(AlarmReceiver.mediaPlayer).getDataSource());
        assertTrue(vibrating());
        assertFalse(stored(tea.id).isRunning());

        ActivityController<TimerAlarmWindow> alarm = alarmWindow(tea);
        assertEquals("Tea", ((TextView) alarm.get().findViewById(R.id.timer_alert)).getText().toString());

        // A tap anywhere on top_layout dismisses; one second of idling lets the delayed close and
        // cleanup run.
        alarm.get().findViewById(R.id.top_layout).performClick();
        idle(1000);

        assertNull(finish(tea));
        assertFalse(ringing());
        assertFalse(vibrating());
        assertTrue(alarm.get().isFinishing());
        alarm.pause().stop().destroy();
    }

    ShadowAlarmManager.ScheduledAlarm nextAlarm() {
        return shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
    }

    /**
     * Returns null when no finish notification is posted, instead of throwing as
     * finish(timer).extras would.
     */
    static String title(TimerData timer) {
        Notification n = finish(timer);
        return n == null ? null : n.extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void aRepeatingTimerRunsEachLoopFromThePreviousEndAndStopsAfterTheLast() {
        TimerData laps = add("Laps", 30);
        // loopTotal is saved before the start broadcast so the receiver sees three loops.
        laps.loopTotal = 3;
        save(laps);
        start(laps);
        long firstEnd = stored(laps.id).deadline;

        for (int loop = 1; loop <= 2; loop++) {
            alarmClockRings();
            TimerData running = stored(laps.id);
            assertTrue(running.isRunning());
            assertEquals(loop, running.loopCount);
            // Each loop runs from the previous deadline, not from when the alarm fired: loop 1
            // ends at firstEnd + 30000 and loop 2 at firstEnd + 60000.
            assertEquals(firstEnd + loop * 30_000L, running.deadline);
            assertEquals(running.deadline, nextAlarm().getTriggerAtMs());
            // The title for loop 2 is "Laps -  2 / 3", with two spaces after the dash.
            assertEquals("Laps -  " + (loop + 1) + " / 3", title(laps));
        }

        // The third ring ends the last loop: the timer stops, loopCount goes back to 0, no alarm
        // is left, and the title gains the time-over text.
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
    public void aLoopOfARepeatingTimerLeavesTheNotificationsOfOtherTimersAlone() {
        TimerData tea = add("Tea", 60);
        TimerData soup = add("Soup", 20);
        // Seven fillers make Laps the tenth timer added, which the ring comments below count as
        // timer 10.
        for (int i = 3; i < 10; i++) add("Timer " + i, 60);
        TimerData laps = add("Laps", 40);
        tea.loopTotal = 3;
        save(tea);
        laps.loopTotal = 3;
        save(laps);
        start(soup);
        start(tea);
        start(laps);

        // Alarms fire earliest first, so the rings come in order of length: Soup at 20 s, Laps at
        // 40 s, Tea at 60 s.
        alarmClockRings(); // Soup ends
        alarmClockRings(); // first loop of Laps, timer 10
        alarmClockRings(); // first loop of Tea, timer 1
        assertFalse(shadowOf(finish(soup).contentIntent).isCanceled());
        // Each looping timer gets its own channel, whose id is the timer id followed by
        // "timer_loop_channel".
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(laps.id + "timer_loop_channel"));
    }

    @Test
    public void withOvertimeOnTheAlarmWindowCountsUpFromTheEndAndResets() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("timer_count_up_finish_key", true).commit();
        ThemeColors.initialize(app);
        TimerData tea = add("Tea", 60);
        tea.start();
        // The timer ended half an hour ago (the phone was off when it ended).
        tea.deadline = System.currentTimeMillis() - 30 * 60_000;
        // The alarm is scheduled directly instead of through start(), so it uses the deadline set
        // by hand half an hour in the past.
        save(tea);
        AlarmReceiver.scheduleAlarm(app, tea);
        alarmClockRings();

        ActivityController<TimerAlarmWindow> alarm = alarmWindow(tea);
        idle(120);
        TextView time = alarm.get().findViewById(R.id.timer_alert);
        // Overtime shows as "+" and the time past the end, so 30 minutes late reads "+00:30:" and
        // then seconds; the message shows the actual text on failure.
        assertTrue(time.getText().toString(), time.getText().toString().startsWith("+00:30:"));
        assertEquals("Tea", ((TextView) alarm.get().findViewById(R.id.timer_name_alert)).getText().toString());

        alarm.get().findViewById(R.id.reset_frame_btn).performClick();
        assertFalse(ringing());
        assertFalse(stored(tea.id).isRunning());
        alarm.pause().stop().destroy();
    }

    @Test
    public void theResetButtonOfTheWindowOfATimerRunningInOvertimeStopsItAndClosesTheWindow() {
        // The static flag is set directly here, rather than through the preference and
        // ThemeColors.initialize as in the test above.
        ThemeColors.overtimeEnabled = true;
        // A timer that ended 30 s ago and counts overtime, as the alarm's full-screen intent opens it.
        TimerData eggs = add("Eggs", 30);
        // Marked running with a deadline 30 s past and no alarm scheduled; the window is built
        // straight from the timer's bundle.
        eggs.running = true;
        eggs.deadline = System.currentTimeMillis() - 30_000;
        save(eggs);
        ActivityController<TimerAlarmWindow> alarm = Robolectric.buildActivity(TimerAlarmWindow.class,
                new Intent(app, TimerAlarmWindow.class).putExtras(eggs.toBundle())).setup();
        View reset = alarm.get().findViewById(R.id.reset_frame_btn);
        assertEquals(View.VISIBLE, reset.getVisibility());
        assertTrue(stored(eggs.id).isRunning());

        reset.performClick();
        assertFalse(stored(eggs.id).isRunning());
        // Reset stops the timer at once, but the window only finishes after a delay, so it is
        // still open until the idle.
        assertFalse(alarm.get().isFinishing());
        idle(1000);
        assertTrue(alarm.get().isFinishing());
        alarm.pause().stop().destroy();
    }

    @Test
    public void theAlarmWindowClosesItselfAfterTheChosenTimeOut() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("alarm_time_out_key", "2sec").commit();
        TimerData tea = add("Tea", 60);
        start(tea);
        alarmClockRings();
        ActivityController<TimerAlarmWindow> alarm = alarmWindow(tea);
        // The window's own one-second ticks, run here instead of on its timer thread.
        TimerAlarmWindow window = alarm.get();
        window.t.cancel();
        window.t.run();
        // With a "2sec" time-out, the window stays open after one tick and closes on the second.
        assertFalse(window.isFinishing());
        window.t.run();
        assertTrue(window.isFinishing());
        alarm.pause().stop().destroy();
        // Destroying the window stops the ringing and removes the finish notification.
        assertFalse(ringing());
        assertNull(finish(tea));
    }

    @Test
    public void theNotificationsDismissStopsTheRingingAndAShortTimerEndsWithoutTheAlarmClock() throws Exception {
        TimerData egg = add("Egg", 5);
        start(egg);
        // A 5-second timer sets no alarm clock; idling 5000 ms is enough for its end to arrive
        // in-process.
        assertNull(nextAlarm());
        idle(5000);
        Notification finish = finish(egg);
        assertNotNull(finish);
        assertTrue(ringing());

        // Sends the Dismiss action's PendingIntent, as tapping the button would.
        finish.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(finish(egg));
        assertFalse(ringing());
        assertFalse(vibrating());
    }

    @Test
    public void withNotificationsBlockedTheAlarmStopsItselfAfterTheTimeOutAndSaysSo() {
        shadowOf(app.getSystemService(android.app.NotificationManager.class)).setNotificationsEnabled(false);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("alarm_time_out_key", "5sec").commit();
        TimerData tea = add("Tea", 60);
        start(tea);
        alarmClockRings();
        assertTrue(ringing());
        // With notifications blocked, the toast gives the time-out in milliseconds, so "5sec"
        // shows as 5000ms.
        assertEquals("(NOTIFICATION OFF) Ending Tea in: 5000ms", ShadowToast.getTextOfLatestToast());

        idle(5000);
        assertFalse(ringing());
        assertFalse(vibrating());
        assertEquals("Alarm stopped", ShadowToast.getTextOfLatestToast());
    }

    /**
     * NATIVE graphics mode gives these bitmaps real pixels, so sameAs compares what the button
     * actually shows.
     */
    static Bitmap widgetButton(int id) {
        ImageView button = widget(id).findViewById(R.id.widget_timer_primary_action);
        return ((BitmapDrawable) button.getDrawable()).getBitmap();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theTimerWidgetShowsTheRingingBellOnlyUntilTheAlarmWindowIsDismissed() {
        TimerData tea = add("Tea", 60);
        // The widget is placed before the start, so the button's ready image is the baseline.
        int id = placeTimerWidget();
        Bitmap ready = widgetButton(id);
        start(tea);
        alarmClockRings();
        assertFalse(widgetButton(id).sameAs(ready));

        ActivityController<TimerAlarmWindow> alarm = alarmWindow(tea);
        alarm.get().findViewById(R.id.top_layout).performClick();
        idle(1000);
        alarm.pause().stop().destroy();
        assertTrue(widgetButton(id).sameAs(ready));
    }

    @Test
    public void aTimerWithSoundAndVibrationOffOnlyShowsItsNotification() {
        TimerData quiet = add("Quiet", 60);
        // The test expects this vibrateSound value to leave only the notification, with no player
        // started and no vibration.
        quiet.vibrateSound = 8888;
        save(quiet);
        start(quiet);
        alarmClockRings();
        assertNotNull(title(quiet));
        assertFalse(ringing());
        assertFalse(vibrating());
    }

    @Test
    public void whileTheAppIsOpenATimerStartedFromOutsideCountsDownOnItsPageAndItsEndResetsThePage() {
        timers.startApp();
        // Page 2 is the timer page; one second of idling lets it settle before its current timer
        // is read.
        MainActivity.viewPager.setCurrentItem(2);
        idle(1000);
        TimerFragment2 page = TestSupport.page(timers.activity, 2);
        TimerData shown = TimerFragment2.currentTimer;

        start(shown);
        idle(500);
        assertTrue(stored(shown.id).isRunning());
        String counting = page.timerText.getText().toString();
        // Half a second into the 60-second timer, the page reads "00:00:59." and a fraction.
        assertTrue(counting, counting.startsWith("00:00:59."));

        alarmClockRings();
        assertNotNull(title(shown));
        assertTrue(ringing());
        assertFalse(stored(shown.id).isRunning());
        // When the timer ends, the page goes back to its full duration: 60 s is formatted from
        // 60000 ms.
        assertEquals(ThemeColors.formatTime(shown.duration * 1000), page.timerText.getText().toString());
    }
}
