package com.lansabex.stopwatch;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.lansabex.stopwatch.timer.NotifyUpdateServiceTimer;

import java.util.HashMap;

import unnamed.ThemeColors;

/**
 * The application: reads the theme once for every component, creates the notification group and
 * channels of the running stopwatch and timers, and starts and stops their notification services.
 * The service methods are static so they can be called on the class or on the application object.
 */
public class StopwatchApplication extends Application {

    public static final String ACTION_START_NOTIFY_SERVICE = "com.lansabex.stopwatch.START_NOTIFY_SERVICE";
    public static final String ACTION_ADD_LAP_NOTIFY_SERVICE = "com.lansabex.stopwatch.ADD_LAP_NOTIFY_SERVICE";
    public static final String ACTION_ADD_LAP_BOOT = "com.lansabex.stopwatch.ACTION_ADD_LAP_BOOT";
    public static final String ACTION_START_TIMER_NOTIFY_SERVICE = "com.lansabex.stopwatch.START_TIMER_NOTIFY_SERVICE";

    public static final String EXTRA_START_TIME = "START_TIME";
    public static final String EXTRA_LAP_NUMBER = "LAP_NUMBER";
    public static final String EXTRA_LAP_TIME = "LAP_TIME";
    public static final String EXTRA_LAP_TOTAL_TIME = "LAP_TOTAL_TIME";
    /** NotifyUpdateServiceTimer reads its map of running timers under this key. */
    public static final String EXTRA_TIMER_MAP = "HashMap";

    public static final String GROUP_ID = "global_group";
    public static final String STOPWATCH_CHANNEL_ID = "stopwatch_notifY_channel";
    public static final String TIMER_CHANNEL_ID = "timer_notifY_channel";

    public static StopwatchApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        ThemeColors.initialize(this);
        createNotificationChannels();
    }

    /**
     * The group "global_group" holds the ongoing notifications of the stopwatch and the timers;
     * it must exist before the services put their channels in it.
     */
    public final void createNotificationChannels() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager == null) return;
        manager.createNotificationChannelGroup(
                new NotificationChannelGroup(GROUP_ID, getString(R.string.notification_group_running)));
        manager.createNotificationChannel(runningChannel(STOPWATCH_CHANNEL_ID, getString(R.string.mode_stopwatch)));
        manager.createNotificationChannel(runningChannel(TIMER_CHANNEL_ID, getString(R.string.mode_timer)));
    }

    private static NotificationChannel runningChannel(String id, String name) {
        // Low importance without lights or vibration: the notifications are reposted every second.
        NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_LOW);
        channel.setGroup(GROUP_ID);
        channel.enableLights(false);
        channel.enableVibration(false);
        return channel;
    }

    // ---------------------------------------------------------------------------------------
    // Stopwatch notification (NotifyUpdateServiceStopwatch)
    // ---------------------------------------------------------------------------------------

    /** Shows the running stopwatch that started at startTime (wall clock, ms). */
    public static void startStopwatchService(long startTime) {
        if (instance == null) return;
        Intent intent = stopwatchIntent(ACTION_START_NOTIFY_SERVICE);
        intent.putExtra(EXTRA_START_TIME, startTime);
        startNotifyService(intent);
    }

    /** Removes the stopwatch notification. */
    public static void stopStopwatchService() {
        if (instance == null) return;
        instance.stopService(new Intent(instance, NotifyUpdateServiceStopwatch.class));
    }

    /** The stopwatch was paused: its running notification goes away. */
    public static void onTimerPaused() {
        stopStopwatchService();
    }

    /**
     * Passes a new lap to the notification: its number, its time and the total time at the lap
     * (ms), with the start time of the run.
     */
    public static void addLapWithTotal(int lapNumber, long lapTime, long totalTime, long startTime) {
        if (instance == null) return;
        startNotifyService(lapIntent(ACTION_ADD_LAP_NOTIFY_SERVICE, lapNumber, lapTime, totalTime)
                .putExtra(EXTRA_START_TIME, startTime));
    }

    /** addLapWithTotal without a start time: the service takes the one it runs with. */
    public static void dispatchAddLap(int lapNumber, long lapTime, long totalTime) {
        if (instance == null) return;
        startNotifyService(lapIntent(ACTION_ADD_LAP_NOTIFY_SERVICE, lapNumber, lapTime, totalTime));
    }

    /** After a reboot: restarts the notification of a stopwatch still running, with its last lap. */
    public static void startStopwatchServiceFromBoot(long startTime, int lapCounter, long lastLapTime, long lastLapTotalTime) {
        if (instance == null) return;
        startNotifyService(lapIntent(ACTION_ADD_LAP_BOOT, lapCounter, lastLapTime, lastLapTotalTime)
                .putExtra(EXTRA_START_TIME, startTime));
    }

    /** The stopwatch service's intent for the action, carrying a lap. */
    private static Intent lapIntent(String action, int lapNumber, long lapTime, long totalTime) {
        return stopwatchIntent(action)
                .putExtra(EXTRA_LAP_NUMBER, lapNumber)
                .putExtra(EXTRA_LAP_TIME, lapTime)
                .putExtra(EXTRA_LAP_TOTAL_TIME, totalTime);
    }

    // ---------------------------------------------------------------------------------------
    // Timer notification (NotifyUpdateServiceTimer)
    // ---------------------------------------------------------------------------------------

    /**
     * Shows the running timers. Each entry maps a timer id to its values as NotifyUpdateServiceTimer
     * reads them: name, deadline, duration, loop, loop total, progress.
     */
    public static void startTimerService(HashMap<Long, String[]> timerMap) {
        if (instance == null) return;
        Intent intent = new Intent(instance, NotifyUpdateServiceTimer.class);
        intent.setAction(ACTION_START_TIMER_NOTIFY_SERVICE);
        intent.putExtra(EXTRA_TIMER_MAP, timerMap);
        startNotifyService(intent);
    }

    /** Removes the timers' notification. */
    public static void stopTimerService() {
        if (instance == null) return;
        instance.stopService(new Intent(instance, NotifyUpdateServiceTimer.class));
    }

    // ---------------------------------------------------------------------------------------

    private static Intent stopwatchIntent(String action) {
        Intent intent = new Intent(instance, NotifyUpdateServiceStopwatch.class);
        intent.setAction(action);
        return intent;
    }

    private static void startNotifyService(Intent intent) {
        try {
            ContextCompat.startForegroundService(instance, intent);
        } catch (IllegalStateException e) {
            // From API 31 a start from the background may be refused; the notification is then
            // left out.
            Log.w("StopwatchApplication", "Notification service start refused", e);
        }
    }
}
