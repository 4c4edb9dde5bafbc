package com.lansabex.stopwatch;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.CountDownTimer;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.lansabex.stopwatch.widget.StopwatchWidgetProvider;

import unnamed.DelayStartState;
import unnamed.StopwatchState;

/**
 * Foreground service that runs the stopwatch's delay-start countdown. Every tick it stores the
 * remaining time for the widgets and broadcasts it as "com.lansabex.stopwatch.delayStart" with
 * millisUntilFinished; at the end it marks the delay FINISHED, stores the start of the run and
 * broadcasts countdownTimerFinished, which the stopwatch page answers by starting. Delay-start keys
 * live in the preferences file named after the package, like the widget provider's.
 */
public class HSWDelayStartService extends Service {

    public static final String ACTION_DELAY_START = "com.lansabex.stopwatch.delayStart";
    private static final String CHANNEL_ID = "StopwatchDelayStartCH";
    private static final int NOTIFICATION_ID = 1871;

    public CountDownTimer countDownTimer = null;
    public SharedPreferences prefs;
    /**
     * The whole-second value at which onTick next rewrites the notification title.
     */
    public long remainingSeconds;
    /**
     * One intent is reused for every broadcast, so the finish broadcast still carries the last
     * millisUntilFinished.
     */
    public Intent broadcastIntent = new Intent(ACTION_DELAY_START);
    public NotificationCompat.Builder notificationBuilder;
    public boolean foregroundStarted = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public final void createNotificationChannel() {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            return;
        }
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                getString(R.string.mode_stopwatch) + " " + getString(R.string.delay_start),
                NotificationManager.IMPORTANCE_LOW
        );
        // No sound on this channel, so each per-second update stays silent.
        channel.setSound(null, null);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.createNotificationChannel(channel);
        }
    }

    /**
     * Builds the notification once and then only changes its title, e.g. "Stopwatch - Delay
     * start: 5". The first call promotes the service with startForeground.
     */
    public final void updateNotification(String remaining) {
        createNotificationChannel();

        if (notificationBuilder == null) {
            Intent notificationIntent = new Intent(getBaseContext(), MainActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                    notificationIntent, PendingIntent.FLAG_IMMUTABLE);

            notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.drawable.baseline_timelapse_24)
                    .setContentIntent(pendingIntent)
                    .setOnlyAlertOnce(true);
        }

        String title = getString(R.string.mode_stopwatch) + " - " + getString(R.string.delay_start);
        if (remaining != null) {
            title = title + ": " + remaining;
        }
        notificationBuilder.setContentTitle(title);

        if (!foregroundStarted) {
            startForeground(NOTIFICATION_ID, notificationBuilder.build());
            foregroundStarted = true;
        } else {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.notify(NOTIFICATION_ID, notificationBuilder.build());
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        // Goes foreground right away; the count is added by onStartCommand.
        updateNotification(null);
    }

    @Override
    public void onDestroy() {
        // Cancelled first, so no later tick writes a remaining time back.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        if (prefs != null) {
            prefs.edit().putLong("DELAY_START_REMAINING_MILLIS", 0L).apply();
        }
        StopwatchWidgetProvider.refreshAllWidgets(getApplicationContext());
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers no intent; the stored delay is used then.
        long delayTime = prefs.getLong("DELAY_START_TIME", 3L);
        if (intent != null) {
            delayTime = intent.getLongExtra("DELAY_START_TIME", delayTime);
        }

        updateNotification(String.valueOf(Math.max(1L, delayTime)));
        prefs.edit().putLong("DELAY_START_REMAINING_MILLIS", delayTime * 1000L).apply();
        StopwatchWidgetProvider.refreshAllWidgets(getApplicationContext());

        remainingSeconds = delayTime - 1;

        // A new start replaces a running countdown instead of running two at once.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

        // The 16 ms interval lets the arc on the page move smoothly.
        countDownTimer = new CountDownTimer(delayTime * 1000L, 16) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (remainingSeconds == millisUntilFinished / 1000) {
                    updateNotification("" + (millisUntilFinished / 1000 + 1));
                    remainingSeconds = millisUntilFinished / 1000 - 1;
                }
                prefs.edit().putLong("DELAY_START_REMAINING_MILLIS", Math.max(0L, millisUntilFinished)).apply();
                StopwatchWidgetProvider.refreshAllWidgets(getApplicationContext());
                broadcastIntent.putExtra("millisUntilFinished", millisUntilFinished);
                sendBroadcast(broadcastIntent);
            }

            @Override
            public void onFinish() {
                // The run starts only if the delay was not turned off meanwhile. The page takes
                // over FINISHED when it receives the broadcast, or on its next resume.
                DelayStartState current = DelayStartState.valueOf(
                        prefs.getString("DELAY_START_STATE", String.valueOf(DelayStartState.INACTIVE)));
                if (!current.equals(DelayStartState.INACTIVE)) {
                    prefs.edit()
                            .putString("DELAY_START_STATE", String.valueOf(DelayStartState.FINISHED))
                            .putString("STOPWATCH_STATE", StopwatchState.RUNNING.name())
                            .putLong("START_TIME", System.currentTimeMillis())
                            .putLong("DELAY_START_REMAINING_MILLIS", 0L)
                            .commit();
                }

                broadcastIntent.putExtra("countdownTimerFinished", true);
                sendBroadcast(broadcastIntent);

                StopwatchWidgetProvider.refreshAllWidgets(getApplicationContext());

                stopForeground(true);
                stopSelf();
            }
        }.start();
        return START_STICKY;
    }
}
