/*
 * Runs a foreground service that keeps one notification listing the countdown state of each entry
 * in a shared timer map, refreshed about once a second. onStartCommand reads the map from the
 * start intent's extras and starts a background thread (UpdateTask). Each tick, that thread builds
 * one line per timer, puts the text into the builder made by buildNotification, reposts it and
 * refreshes the timer widgets. Any other action, a failed foreground start, or notification mode 0
 * stops the service. The static foregroundActive flag records whether the service is up.
 */
package com.lansabex.stopwatch.timer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.format.DateFormat;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.lansabex.stopwatch.MainActivity;
import com.lansabex.stopwatch.R;
import com.lansabex.stopwatch.StopwatchApplication;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import unnamed.ThemeColors;

public class NotifyUpdateServiceTimer extends Service {

    /**
     * Created by buildNotification and then changed and reposted by the update thread, so it must
     * be built before postNotification runs.
     */
    public NotificationCompat.Builder notificationBuilder;
    public Thread updateThread;
    /**
     * Keyed by Long timer id; each value is a String array of name, deadline in epoch millis, an
     * interval the code multiplies by 1000 to get a period in millis, current loop, total loops
     * (-1 shows as infinite, 0 is a plain countdown) and progress. It is volatile because
     * onStartCommand replaces the whole map while the update thread reads it.
     */
    public volatile HashMap timerMap;
    public UpdateTask updateTask;
    /**
     * Loop condition of UpdateTask; clearing it ends the loop after the current tick.
     */
    public volatile boolean timerRunning;
    /**
     * Overwritten from index 5 of every entry on each tick, so it ends up holding the last entry's
     * value.
     */
    public Integer progress;
    /**
     * Set to true before the foreground attempt in onCreate, and back to false if that attempt
     * fails or the service is destroyed.
     */
    public static volatile boolean foregroundActive;

    public static boolean isForegroundActive() {
        return foregroundActive;
    }

    /**
     * Tapping the notification brings an existing MainActivity forward instead of stacking a new
     * one, and passes the custom action and OPEN_MODE extra. FLAG_CANCEL_CURRENT replaces any
     * earlier PendingIntent with request code 2.
     */
    public static PendingIntent buildOpenIntent(Context baseContext) {
        Intent intent = new Intent(baseContext, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.setAction("com.lansabex.stopwatch.action.OPEN_TIMER_FROM_NOTIFICATION");
        intent.putExtra("com.lansabex.stopwatch.intent.extra.OPEN_MODE", 2);
        return PendingIntent.getActivity(baseContext, 2, intent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * On Android O and later this registers a low-importance channel with no lights or vibration,
     * which the builder needs. Each call stores a fresh builder, so any text the update thread set
     * is lost until its next tick. setOnlyAlertOnce stops the once-a-second reposts from alerting
     * again.
     */
    public Notification buildNotification(Context context) {

        PendingIntent openApp = buildOpenIntent(context);

        NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("timer_notifY_channel", this.getResources().getString(R.string.mode_timer), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setGroup("global_group");
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
        notificationBuilder = new NotificationCompat.Builder(this, "timer_notifY_channel")
                .setColorized(false)
                .setWhen(System.currentTimeMillis())
                .setOnlyAlertOnce(true)
                .setContentIntent(openApp)
                .setContentTitle(this.getResources().getString(R.string.mode_timer))
                .setColor(ThemeColors.accentColor)
                .setPriority(NotificationCompat.PRIORITY_HIGH);
        notificationBuilder.setSmallIcon(R.drawable.ic_av_timer_24dp);

        return notificationBuilder.build();
    }

    /**
     * Matches on the class name instead of using instanceof, so it also works on API levels where
     * that exception class does not exist. It walks the whole cause chain and returns false for
     * null.
     */
    public final boolean isForegroundNotAllowed(Throwable throwable) {
        while (throwable != null) {
            if (throwable.getClass().getName().contains("ForegroundServiceStartNotAllowedException")) {
                return true;
            }
            throwable = throwable.getCause();
        }
        return false;
    }

    /**
     * Returns false only when the system refuses a foreground start; every other RuntimeException
     * is rethrown to the caller.
     */
    public final boolean startForegroundSafely() {
        try {
            startForeground(2, buildNotification(getBaseContext()));
            return true;
        } catch (RuntimeException error) {
            if (!isForegroundNotAllowed(error)) {
                throw error;
            }
            Log.w("NotifyTimerService",
                    "Foreground start not allowed; skipping timer notification service start", error);
            return false;
        }
    }

    /**
     * Uses id 2, the same id passed to startForeground, so the post replaces the foreground
     * notification instead of adding a second one.
     */
    public void postNotification(Context context) {

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.notify(2, notificationBuilder.build());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        foregroundActive = true;
        // If going foreground fails, the flag is cleared so that onStartCommand, which still runs
        // for the pending start request, drops it.
        if (!startForegroundSafely()) {
            foregroundActive = false;
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        // Clearing the flag before the widget refresh lets isForegroundActive report false during
        // that refresh.
        foregroundActive = false;
        stopUpdates();
        TimerWidgetProvider.updateAllWidgets(getApplicationContext());
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Reached after onCreate failed to go foreground; the request is dropped without being
        // redelivered.
        if (!foregroundActive) {
            stopSelf();
            return Service.START_NOT_STICKY;
        }

        String action = intent != null ? intent.getAction() : null;
        // Only this action, compared case-insensitively, keeps the service alive. A null intent or
        // any other action takes the stop branch.
        if ("com.lansabex.stopwatch.START_TIMER_NOTIFY_SERVICE".equalsIgnoreCase(action)) {
            if (!startForegroundSafely()) {
                stopSelf();
                return Service.START_NOT_STICKY;
            }

            NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                // A freshly built notification replaces the old one, so the title stays reset
                // until the update thread's next tick.
                notificationManager.notify(2, buildNotification(getBaseContext()));
            }
            Bundle options = intent.getExtras();
            if (options != null) {
                // If the extras lack this key, timerMap becomes null and the update thread posts
                // empty text.
                timerMap = (HashMap) options.getSerializable("HashMap");
            }

            // A thread that is already running picks up the new map on its next tick because it
            // rereads timerMap.
            if (!timerRunning) {
                startUpdates();
            }

            // If the system kills the service, it restarts it with this same intent, so timerMap
            // is rebuilt from the same extras.
            return START_REDELIVER_INTENT;
        } else {
            stopForeground(true);
            stopUpdates();
            stopSelf();
            return START_NOT_STICKY;
        }
    }

    /**
     * When a task already exists, stopUpdates clears it and the recursive call starts a fresh
     * thread, so this recursion goes only one level deep.
     */
    public final void startUpdates() {
        timerRunning = true;
        if (updateTask == null) {
            updateTask = new UpdateTask();
            updateThread = new Thread(updateTask);
            updateThread.start();
        } else {
            stopUpdates();
            startUpdates();
            return;
        }

    }

    public final void stopUpdates() {
        timerRunning = false;
        if (updateThread != null) {
            // The interrupt wakes the thread from its one-second sleep; the loop then exits
            // because timerRunning is false.
            updateThread.interrupt();
        }
        updateThread = null;
        updateTask = null;
    }

    public class UpdateTask implements Runnable {

        // Time at which a timer started counting past its last loop, keyed by timer id
        public Map startTimes = new HashMap();

        @Override
        public void run() {
            while (timerRunning) {

                long l = System.currentTimeMillis();
                String text = "";
                // A local copy keeps a single tick on one map even if onStartCommand swaps
                // timerMap mid-tick. Removals through the iterator still change the shared map
                // object.
                HashMap map = timerMap;
                if (map != null) {
                    Iterator iterator = map.keySet().iterator();

                    while (iterator.hasNext()) {
                        long totalSeconds;

                        Long id = (Long) iterator.next();
                        String[] info = (String[]) map.get(id);

                        // A missing value returns from run, which ends the update thread.
                        if (info == null) return;

                        String name = info[0];
                        // Negative once the deadline has passed.
                        long timeRemain = Long.parseLong(info[1]) - l;
                        long intervalMillis = Long.parseLong(info[2]);
                        long deadLine = Long.parseLong(info[1]);
                        long loop = Long.parseLong(info[3]);
                        long loopTotal = Long.parseLong(info[4]);
                        progress = Integer.valueOf(info[5]);

                        // The " (+) " prefix marks time past the end. Branches that are not in
                        // overtime clear it.
                        String AM = " (+) ";
                        // Single-run case: total loops of 1 or less, except -1. After the
                        // deadline, overtime off shows 0; overtime on shows the time elapsed since
                        // the deadline, with the prefix kept.
                        if (loopTotal <= 1 && loopTotal != -1) {
                            if (timeRemain <= 0) {
                                if (!ThemeColors.overtimeEnabled) {
                                    AM = "";
                                    timeRemain = 0;
                                    totalSeconds = 0;
                                } else {
                                    timeRemain = Math.abs(timeRemain);
                                    totalSeconds = 0;
                                }
                            } else {
                                AM = "";
                                totalSeconds = 0;
                            }
                        } else if (loop == loopTotal) {
                            timeRemain = Math.abs(timeRemain);
                            totalSeconds = loopTotal;
                        } else {
                            if (intervalMillis == 0) {
                                // Avoids a division by zero in the count below.
                                intervalMillis = 1;
                            }
                            if (timeRemain > 0 && loop > 0) {
                                loop -= 1;
                            }
                            if (timeRemain > 0 && loop <= 0) {
                                totalSeconds = 0;
                            } else {
                                // Example: interval 10, timeRemain -25000, loop 2 gives
                                // 25000/10/1000 = 2, plus 3, for a count of 5.
                                totalSeconds = Math.abs(timeRemain) / intervalMillis / 1000 + (loop + 1);
                            }

                            if (totalSeconds < loopTotal || loopTotal == -1) {
                                if (timeRemain <= 0) {
                                    long period = intervalMillis * 1000;
                                    // Wraps the time into the current period. With timeRemain
                                    // -25000 and period 10000: -25000 % 10000 = -5000, plus 10000
                                    // = 5000 ms left in this loop.
                                    timeRemain = Math.abs(timeRemain % period + period);
                                }
                                // If the deadline has changed since overtime was recorded, the
                                // stale start is dropped so a restarted timer measures overtime
                                // afresh.
                                if (ThemeColors.overtimeEnabled && startTimes.get(id) != null
                                        && Long.parseLong(info[1]) != (Long) startTimes.get(id)) {
                                    startTimes.remove(id);
                                }
                                AM = "";
                            } else {
                                if (totalSeconds == loopTotal && !ThemeColors.overtimeEnabled) {
                                    // Iterator.remove deletes the finished timer from the shared
                                    // map itself.
                                    iterator.remove();
                                }
                                if (!ThemeColors.overtimeEnabled) {
                                    if (map.isEmpty()) {
                                        ((StopwatchApplication) getApplication()).stopTimerService();
                                        return;
                                    }
                                    totalSeconds = loopTotal;
                                    AM = "";
                                    timeRemain = 0;
                                } else {
                                    if (startTimes.get(id) == null) {
                                        // The first tick after all loops finish is recorded, and
                                        // later ticks show the time elapsed since then.
                                        startTimes.put(id, l);
                                    }

                                    Long startTime = (Long) startTimes.get(id);
                                    if (startTime != null && startTime != 0) {
                                        timeRemain = System.currentTimeMillis() - startTime;
                                    }
                                    totalSeconds = loopTotal;
                                }
                            }
                        }

                        // Entries are separated by newlines; the last one gets none.
                        String line = !iterator.hasNext() ? "" : "\n";

                        String hours;
                        if (loopTotal != 0) {
                            if (totalSeconds <= 0) {
                                // A count of zero or less is replaced by ThemeColors.loopNumber's
                                // value before display.
                                totalSeconds = ThemeColors.loopNumber(loop, loopTotal, true);
                            }
                            if (loopTotal > 0) {
                                hours =
                                        name + " - "
                                                + AM
                                                + ThemeColors.formatTime(timeRemain) + "  -  "
                                                + totalSeconds + " / "
                                                + loopTotal
                                                + line;

                            } else {
                                hours =
                                        name + " - "
                                                + ThemeColors.formatTime(timeRemain) + "  -  "
                                                + totalSeconds + "  / \u221e " + line;

                            }
                        } else {

                            // With overtime off, the single-run branch already set timeRemain to 0
                            // after the deadline. So an expired timer that is the only entry stops
                            // the whole service here; among several entries it is removed below
                            // and adds no text.
                            if (map.size() <= 1 && timeRemain <= 0
                                    && !ThemeColors.overtimeEnabled) {
                                stopForeground(true);
                                stopUpdates();
                                stopSelf();
                                return;
                            }
                            if (timeRemain <= 0) {
                                iterator.remove();
                                hours = "";
                            } else {
                                String formatted = "";
                                if (ThemeColors.showEndTime) {
                                    boolean is24HourFormat = DateFormat.is24HourFormat(getBaseContext());
                                    Calendar cal1 = Calendar.getInstance();
                                    Calendar cal2 = Calendar.getInstance();
                                    cal2.setTimeInMillis(deadLine);

                                    long diff = deadLine - System.currentTimeMillis();
                                    long daysLeft = diff / (1000 * 60 * 60 * 24);

                                    SimpleDateFormat fmt;
                                    // Integer division makes daysLeft 0 for anything under 24 h.
                                    // Even then, a deadline that falls after midnight has a
                                    // different DAY_OF_YEAR and gets the month-and-day format.
                                    if (daysLeft <= 0 && cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR)) {
                                        fmt = is24HourFormat
                                                ? new SimpleDateFormat("HH:mm:ss", Locale.getDefault())
                                                : new SimpleDateFormat("hh:mm:ss a", Locale.getDefault());
                                    } else {
                                        fmt = is24HourFormat
                                                ? new SimpleDateFormat("MMM d / HH:mm:ss", Locale.getDefault())
                                                : new SimpleDateFormat("MMM d / hh:mm:ss a", Locale.getDefault());
                                    }

                                    formatted = " (" + fmt.format(deadLine) + ")";
                                }

                                hours = name + " - "
                                        + AM
                                        + ThemeColors.formatTime(timeRemain) + formatted
                                        + line;
                            }
                        }

                        text += hours;
                    }
                }

                // Mode above 1 shows all lines as expandable big text, mode 1 puts them in the
                // title, and mode 0 removes the notification and stops the service.
                if (ThemeColors.notificationMode > 1) {
                    notificationBuilder
                            .setStyle(
                                    new NotificationCompat.BigTextStyle()
                                            .bigText(text));
                } else if (ThemeColors.notificationMode == 1) {
                    notificationBuilder.setContentTitle(text);
                }

                if (ThemeColors.notificationMode != 0) {
                    postNotification(getBaseContext());
                    TimerWidgetProvider.updateAllWidgets(getApplicationContext());
                } else {
                    // Cancels id 2 and stops foreground; stopUpdates clears timerRunning, so the
                    // loop ends after this tick's sleep.
                    NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    notificationManager.cancel(2);
                    TimerWidgetProvider.updateAllWidgets(getApplicationContext());
                    stopForeground(true);
                    stopUpdates();
                    stopSelf();
                }

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // Restores the interrupt status that stopUpdates caused; the loop then exits
                    // on the cleared flag.
                    Thread.currentThread().interrupt();
                }
            }

        }
    }

}
