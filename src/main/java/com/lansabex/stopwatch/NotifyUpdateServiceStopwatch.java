/*
 * Keeps an ongoing stopwatch notification alive as a foreground service, rewriting its title with
 * the total elapsed time and a lap breakdown once a second and refreshing the stopwatch widgets on
 * each tick. onStartCommand picks a start time and lap state from the intent action, its extras or
 * saved preferences, and starts the update thread through startStopwatch and startUpdates. The
 * background UpdateLoop and the main-thread commands share startTime, lapStart, the lap fields and
 * one notification builder. Methods that touch the builder or replace the loop lock the service
 * instance. Any action other than the three it knows stops the thread, removes the notification
 * and stops the service.
 */
package com.lansabex.stopwatch;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.lansabex.stopwatch.widget.StopwatchWidgetProvider;

import unnamed.StopwatchState;
import unnamed.ThemeColors;

public class NotifyUpdateServiceStopwatch extends Service {
    /**
     * Set in onCreate and cleared in onDestroy or when the foreground start fails; onStartCommand
     * stops the service at once while it is false.
     */
    public static volatile boolean running = false;
    /**
     * Condition of the update loop; startUpdates sets it and stopUpdates clears it.
     */
    public boolean timing = false;
    public long startTime;
    /**
     * Wall-clock milliseconds at which the current lap began; the second notification line shows
     * now minus this value.
     */
    public long lapStart;
    public int lapNumber;
    /**
     * Formatted duration of the last completed lap, or null while lapNumber is zero.
     */
    public String lapTimeText;

    /**
     * Created lazily by ensureNotification and reused for every later notify call, so each update
     * only changes title and style.
     */
    public NotificationCompat.Builder notificationBuilder;

    public Thread updateThread;

    /**
     * Identifies the one current loop; a loop that finds it no longer matches exits without
     * posting.
     */
    public UpdateLoop updateLoop;

    public static boolean isRunning() {
        return running;
    }

    /**
     * Request code 1 with FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for the same
     * request, so only the latest one stays valid.
     */
    public static PendingIntent createOpenActivityIntent(Context context) {
        final Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.setAction("com.lansabex.stopwatch.action.OPEN_STOPWATCH_FROM_NOTIFICATION");
        intent.putExtra("com.lansabex.stopwatch.intent.extra.OPEN_MODE", 0);
        final int flags = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getActivity(context, 1, intent, flags);
    }

    /**
     * Creates the channel on API 26+, stores a fresh builder in notificationBuilder and returns
     * its built notification; synchronized because the update thread uses the same builder.
     */
    public synchronized Notification buildNotification(Context context) {
        // Open Activity intent
        final PendingIntent openActivityIntent = createOpenActivityIntent(context);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "stopwatch_notifY_channel")
                .setContentTitle(context.getString(R.string.app_name))
                .setSmallIcon(R.drawable.ic_timer_24dp)
                .setContentIntent(openActivityIntent);

        final NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Create a NotificationChannel
        // if API is 26 +
        // Notification channels are required in API 26 and higher,
        // but are ignored by earlier versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = getResources().getString(R.string.mode_stopwatch);
            NotificationChannel notificationChannel = new NotificationChannel("stopwatch_notifY_channel", name, NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setGroup("global_group");
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }

        // setOnlyAlertOnce keeps the per-second notify calls from alerting again after the first.
        notificationBuilder = new NotificationCompat.Builder(NotifyUpdateServiceStopwatch.this, "stopwatch_notifY_channel")
                .setColorized(false)
                .setWhen(System.currentTimeMillis())
                .setOnlyAlertOnce(true)
                .setContentIntent(openActivityIntent)
                .setForegroundServiceBehavior(1);

        notificationBuilder.setColor(ThemeColors.accentColor);

        notificationBuilder.setSmallIcon(R.drawable.ic_timer_24dp);

        return notificationBuilder.build();
    }

    /**
     * Builds only when no builder exists yet, so updateNotification can run before startForeground
     * has built one.
     */
    public final void ensureNotification() {
        if (notificationBuilder == null) {
            buildNotification(getBaseContext());
        }
    }

    /**
     * When a loop already exists, stopUpdates clears it and the recursive call then takes the
     * first branch, so one thread is started per call.
     */
    public final void startUpdates() {
        timing = true;

        if (updateLoop == null)
        {
            updateLoop = new UpdateLoop();
            updateThread = new Thread(updateLoop);
            updateThread.start();
        }
        else
        {
            // restart the update thread
            stopUpdates();
            startUpdates();
        }
    }

    /**
     * A missing START_TIME extra means now; laps are reset, so lap time equals total time until
     * lap state is restored.
     */
    public final void startStopwatch(Intent intent) {
        ensureNotification();

        startTime = intent.getLongExtra("START_TIME", System.currentTimeMillis());
        lapNumber = 0;
        lapTimeText = null;
        lapStart = startTime;
        startUpdates();
    }

    /**
     * interrupt wakes the loop from its sleep, which ends it.
     */
    public final synchronized void stopUpdates() {
        timing = false;

        if (updateThread != null) {
            updateThread.interrupt();
        }
        updateThread = null;
        updateLoop = null;
    }

    public class UpdateLoop implements Runnable {
        @Override
        public void run() {
            // startTime and lapStart are read fresh on each pass, so adjustStartTime takes effect
            // on the next tick; e.g. start 10,000, lapStart 70,000, now 95,000 gives total 85,000
            // ms and lap 25,000 ms.
            while (timing) {
                final long actualTime = System.currentTimeMillis();
                final long time = actualTime - startTime;
                final long lTime = actualTime - lapStart;

                synchronized (NotifyUpdateServiceStopwatch.this) {
                    // stopUpdates clears updateLoop under the same lock, so once it returns, an
                    // old loop cannot post another update.
                    if (updateLoop != this) {
                        return;
                    }
                    updateNotification(getBaseContext(), ThemeColors.formatTime(time), ThemeColors.formatTime(lTime));
                }
                // Inform the stopwatch widgets with the new values
                StopwatchWidgetProvider.refreshAllWidgets(getApplicationContext());

                try {
                    // One-second tick; the interrupt from stopUpdates lands here.
                    Thread.sleep(1000);
                } catch (InterruptedException ignore) {
                    // Only stopUpdates interrupts, so the loop ends here even when a restart has
                    // already set timing again for its new loop.
                    return;
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Raised before the foreground start so onStartCommand, which runs after onCreate, sees
        // the outcome.
        running = true;

        if (!startForegroundNotification())
        {
            running = false;
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        running = false;
        // Ends the update thread so it stops posting after the service is gone.
        stopUpdates();

        super.onDestroy();
    }

    public final long getSavedStartTime() {
        // Preferences file named after the package; 0 when START_TIME is absent, which makes
        // startTiming fall back further.
        final SharedPreferences sharedPreferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        return sharedPreferences.getLong("START_TIME", 0L);
    }

    public final long getRunningStartTime() {
        final SharedPreferences sharedPreferences = getSharedPreferences("MainActivity", MODE_PRIVATE);
        final String state = sharedPreferences.getString("STOPWATCH_STATE", "");
        // The activity's saved start time is used only while its saved state is RUNNING; otherwise
        // 0 sends startTiming to the next source.
        if (!StopwatchState.RUNNING.name().equals(state)) {
            return 0L;
        }
        return sharedPreferences.getLong("START_TIME", 0L);
    }

    public final void adjustStartTime(Intent intent) {
        final long requestedStartTime = intent.getLongExtra("START_TIME", 0L);
        // Keeps the running loop and laps when the request is within 1,500 ms of the current
        // start: 100,000 versus 101,200 only replaces startTime, while 102,000 goes to
        // startStopwatch and resets the laps.
        if (timing && updateLoop != null && startTime > 0L && requestedStartTime > 0L
                && Math.abs(requestedStartTime - startTime) <= 1500L) {
            startTime = requestedStartTime;
        } else {
            startStopwatch(intent);
        }
    }

    public final void restoreLapState() {
        final SharedPreferences sharedPreferences = getSharedPreferences("MainActivity", MODE_PRIVATE);
        final long savedStartTime = sharedPreferences.getLong("START_TIME", 0L);
        // Saved laps are applied only when the saved start lies within 2,000 ms of startTime, that
        // is, to the same run.
        if (savedStartTime <= 0L || startTime <= 0L || Math.abs(savedStartTime - startTime) > 2000L) {
            return;
        }

        final int counter = sharedPreferences.getInt("LAP_COUNTER", 0);
        if (counter <= 0) {
            lapNumber = 0;
            lapTimeText = null;
            lapStart = startTime;
            return;
        }
        final long lastLapTime = sharedPreferences.getLong("LAST_LAP_TIME", 0L);
        final long lastLapTotal = sharedPreferences.getLong("LAST_LAP_TOTAL_TIME", 0L);
        lapNumber = counter;
        lapTimeText = ThemeColors.formatTime(lastLapTime);
        // e.g. startTime 50,000 and a saved lap total of 30,000 put the running lap's start at
        // 80,000.
        lapStart = startTime + lastLapTotal;
    }

    public final void updateLapState(Intent intent, boolean allowLegacyFallback) {
        lapNumber = intent.getIntExtra("LAP_NUMBER", 0);
        // A missing or non-positive LAP_NUMBER clears the lap display.
        if (lapNumber <= 0) {
            lapTimeText = null;
            lapStart = startTime;
            return;
        }

        final long lapTime = intent.getLongExtra("LAP_TIME", 0L);
        lapTimeText = ThemeColors.formatTime(lapTime);
        // Without a lap total and without the fallback, the new lap is taken to start now; with
        // the fallback, a missing total reads as 0 and the lap starts at startTime.
        if (!allowLegacyFallback && !intent.hasExtra("LAP_TOTAL_TIME")) {
            lapStart = System.currentTimeMillis();
            return;
        }
        final long lapTotal = intent.getLongExtra("LAP_TOTAL_TIME", 0L);
        lapStart = startTime + lapTotal;
    }

    public final boolean startForegroundNotification() {
        try {
            // ID 1 is the same ID updateNotification posts under, so the updates replace the
            // foreground notification.
            startForeground(1, buildNotification(getBaseContext()));
            return true;
        } catch (RuntimeException e) {
            // Only a refused foreground start is swallowed; any other runtime exception
            // propagates.
            if (!isForegroundNotAllowed(e)) {
                throw e;
            }

            Log.w("NotifyStopwatchService", "Foreground start not allowed; skipping stopwatch notification service start", e);
            return false;
        }
    }

    public final boolean isForegroundNotAllowed(Throwable throwable) {
        Throwable current = throwable;
        // Walks the cause chain, so a refusal wrapped in another exception also matches.
        while (current != null) {
            final String className = current.getClass().getName();
            if (className.contains("ForegroundServiceStartNotAllowedException")) {
                return true;
            }
            current = current.getCause();
        }
        return false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // False here means the foreground start in onCreate failed or the service is being
        // destroyed.
        if (!running) {
            stopSelf();
            return START_NOT_STICKY;
        }

        if (intent == null) {
            // the service was restarted without an intent,
            // so restore the timing state
            startTiming(null);
            // start updating UI
            updateNotification(getBaseContext(), ThemeColors.formatTime(Math.max(0L, System.currentTimeMillis() - startTime)), ThemeColors.formatTime(Math.max(0L, System.currentTimeMillis() - lapStart)));
            return START_STICKY;
        } else {
            String command = intent.getAction();

            // equalsIgnoreCase returns false for a null action, so an intent without an action
            // falls through to the stop branch.
            if ("com.lansabex.stopwatch.START_NOTIFY_SERVICE".equalsIgnoreCase(command)) {
                if (!startForegroundNotification()) {
                    stopSelf();
                    return START_NOT_STICKY;
                }
                // The start time must be settled first, because restoreLapState compares the saved
                // start with startTime.
                adjustStartTime(intent);
                restoreLapState();

                // update the UI
                updateNotification(getBaseContext(), ThemeColors.formatTime(Math.max(0L, System.currentTimeMillis() - startTime)), ThemeColors.formatTime(Math.max(0L, System.currentTimeMillis() - lapStart)));
                return START_REDELIVER_INTENT;
            }
            else if ("com.lansabex.stopwatch.ADD_LAP_NOTIFY_SERVICE".equalsIgnoreCase(command)) {
                // Does nothing to timing when the loop already runs; otherwise recovers the start
                // time first.
                startTiming(intent);
                updateLapState(intent, false);

                // update the UI
                updateNotification(getBaseContext(), ThemeColors.formatTime(Math.max(0L, System.currentTimeMillis() - startTime)), ThemeColors.formatTime(Math.max(0L, System.currentTimeMillis() - lapStart)));
                return START_REDELIVER_INTENT;
            } else if ("com.lansabex.stopwatch.ACTION_ADD_LAP_BOOT".equalsIgnoreCase(command)) {
                // boot completed
                startStopwatch(intent);
                updateLapState(intent, true);

                // update the UI
                updateNotification(getBaseContext(), ThemeColors.formatTime(Math.max(0L, System.currentTimeMillis() - startTime)), ThemeColors.formatTime(Math.max(0L, System.currentTimeMillis() - lapStart)));
                return START_REDELIVER_INTENT;
            }

            // stop updates
            stopUpdates();
            // cancel notification
            stopForeground(true);
            // stop this service too
            stopSelf();

            // Every action not matched above ends the service.
            return START_NOT_STICKY;
        }
    }
    /**
     * Callers clamp with Math.max, so a start time in the future shows zero; with lapNumber 2 the
     * text reads lap 2 with its stored time, then lap 3 with the running time.
     */
    public synchronized void updateNotification(Context context, String time, String lapTime) {
        ensureNotification();

        notificationBuilder.setContentTitle(getResources().getString(R.string.mode_stopwatch) + " - " + time);
        if (lapNumber >= 1) {
            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
            style.bigText("Lap " + lapNumber + "  -  " + lapTimeText + "\nLap " + String.valueOf(lapNumber + 1) + "  -  " + lapTime);
            notificationBuilder.setStyle(style);
        } else {
            notificationBuilder.setStyle(null);
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null)
        {
            // updated notification has the same ID
            notificationManager.notify(1, notificationBuilder.build());
        }
    }
    /**
     * Start time comes first from the intent extra, then the activity's RUNNING state, then the
     * package preferences, then now; e.g. a null intent with a saved RUNNING start of 5,000 uses
     * 5,000.
     */
    public final void startTiming(Intent intent) {
        if (timing && updateLoop != null && startTime > 0L) {
            return;
        }
        long actualStartTime = 0L;
        if (intent != null && intent.hasExtra("START_TIME")) {
            actualStartTime = intent.getLongExtra("START_TIME", 0L);
        }
        if (actualStartTime <= 0L) {
            actualStartTime = getRunningStartTime();
        }
        if (actualStartTime <= 0L) {
            actualStartTime = getSavedStartTime();
        }
        if (actualStartTime <= 0L) {
            actualStartTime = System.currentTimeMillis();
        }
        // A fresh intent carrying the chosen time makes startStopwatch use it rather than its
        // default of now.
        final Intent startIntent = new Intent();
        startIntent.putExtra("START_TIME", actualStartTime);
        startStopwatch(startIntent);
        restoreLapState();
    }
}
