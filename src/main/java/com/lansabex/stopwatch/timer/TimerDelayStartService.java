/*
 * Runs the countdown before a timer starts, as a foreground service. onStartCommand reads the
 * delay in seconds, a timer map and a timer id from the intent, loads that timer's row, and starts
 * a CountDownTimer. Each tick writes the remaining milliseconds to shared preferences, refreshes
 * widgets and broadcasts progress, and once per whole second it retitles the notification. At the
 * end, unless the stored timer delay state is INACTIVE, it marks the state FINISHED, starts and
 * saves the timer, schedules its alarm and asks the application to start the timer service. The
 * service then stops itself, and onDestroy cancels any countdown and zeroes the stored remaining
 * time.
 */
package com.lansabex.stopwatch.timer;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.lansabex.stopwatch.MainActivity;
import com.lansabex.stopwatch.R;
import com.lansabex.stopwatch.StopwatchApplication;

import java.util.HashMap;

import unnamed.ThemeColors;
import unnamed.DelayStartState;

public class TimerDelayStartService extends Service {

    /**
     * At most one countdown runs: a new start command cancels the previous one before creating
     * another.
     */
    public CountDownTimer countDownTimer = null;
    public SharedPreferences prefs;
    /**
     * The whole-second value at which the notification count is next refreshed; see the check in
     * onTick.
     */
    public long remainingSeconds;
    public HashMap timerMap;
    public long selectedId;

    public static SharedPreferences getPrefs(TimerDelayStartService instance) {
        return instance.prefs;
    }

    public static TimerTable.TimerData getTimerData(TimerDelayStartService instance){
        return instance.timerData;
    }

    public static HashMap getTimerMap(TimerDelayStartService instance) {
        return instance.timerMap;
    }

    /**
     * One intent object is reused for every broadcast, so extras put on earlier ticks stay on it,
     * including in the finish broadcast.
     */
    public Intent broadcastIntent = new Intent("com.lansabex.stopwatch.timerDelayStart");
    public TimerTable.TimerData timerData;

    private static final String CHANNEL_ID = "TimerDelayStartCH";
    private static final int NOTIFICATION_ID = 1872;
    public NotificationCompat.Builder notificationBuilder;
    /**
     * The first notification update enters the foreground; later ones only repost under the same
     * id.
     */
    public boolean foregroundStarted = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Does nothing below Android O, which has no channels. The channel has low importance and no
     * sound, so the per-second title updates stay silent. It runs on every notification update.
     */
    public final void createNotificationChannel() {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            return;
        }

        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                getString(R.string.mode_timer) + " " + getString(R.string.delay_start),
                NotificationManager.IMPORTANCE_LOW
        );

        channel.setSound(null,null);
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.createNotificationChannel(channel);
        }
    }

    public final void updateNotification(String remainingSeconds) {
        createNotificationChannel();

        // The builder is made once and reused; only its title changes afterwards.
        if (notificationBuilder == null) {
            Intent notificationIntent = new Intent(getBaseContext(), MainActivity.class);
            // These flags bring an existing MainActivity to the front instead of stacking a new
            // one when the notification is tapped.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);

            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                    notificationIntent, PendingIntent.FLAG_IMMUTABLE);

            notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.drawable.baseline_timelapse_24)
                    .setContentIntent(pendingIntent)
                    .setPriority(NotificationCompat.PRIORITY_HIGH);

        }

        // timerData is still null when onCreate posts the first notification, so a generic timer
        // label is used until the row is loaded.
        String timerName = timerData != null ? timerData.name : getString(R.string.mode_timer);
        String title = timerName + " - " + getString(R.string.delay_start);
        if (remainingSeconds != null) {
            title = title + ": " + remainingSeconds;
        }
        notificationBuilder.setContentTitle(title);

        if (!foregroundStarted) {
            startForeground(NOTIFICATION_ID, notificationBuilder.build());
            foregroundStarted = true;
        } else {
            NotificationManager mNotificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (mNotificationManager != null) {
                mNotificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
            }
        }
    }

    /**
     * The context argument is not used; only the message reaches the notification.
     */
    public void notifyProgress(Context ctx, String message) {
        updateNotification(message);
    }


    @Override
    public void onCreate()
    {
        super.onCreate();
        // This is the same package-named preference file that TimerServiceBoot reads.
        prefs = getBaseContext().getSharedPreferences(getBaseContext().getPackageName(), MODE_PRIVATE);

        // Posting with no count puts the service in the foreground before onStartCommand runs.
        updateNotification(null);

        TimerWidgetProvider.updateAllWidgets(this.getApplicationContext());
    }

    @Override
    public void onDestroy() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

        if (prefs != null) {
            // Zeroing the stored remaining time before widgets refresh keeps them from showing a
            // stale countdown.
            prefs.edit().putLong("TIMER_DELAY_REMAINING_MILLIS", 0L).apply();
        }

        TimerWidgetProvider.updateAllWidgets(this.getApplicationContext());
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart can deliver a null intent. Then the delay is 3 seconds, no timer map is
        // read and selectedId stays 0.
        long delayTime = 3L;

        if (intent != null) {
            delayTime = intent.getLongExtra("TIMER_DELAY_START_TIME", 3L);
            timerMap = (HashMap) intent.getSerializableExtra("HashMap");
            selectedId = intent.getLongExtra("selectedId", 0);
        }

        // Math.max keeps the first count at 1 or more, even for a zero or negative delay.
        updateNotification(String.valueOf(Math.max(1, delayTime)));

        if (prefs != null) {
            // Seeding the full delay in milliseconds lets widgets show it before the first tick,
            // e.g. 5 s is stored as 5000.
            prefs.edit().putLong("TIMER_DELAY_REMAINING_MILLIS", delayTime * 1000L).apply();
        }

        TimerWidgetProvider.updateAllWidgets(this.getApplicationContext());

        TimerTable timerTable = new TimerTable(ThemeColors.getDatabase(getApplicationContext()));
        // If no row matches, timerData keeps its previous value, which is null in a fresh service,
        // and onFinish then logs instead of starting a timer.
        Cursor c1 = timerTable.queryById(String.valueOf(selectedId), TimerTable.TimerData.COLUMNS, null, null, null);
        if(c1 != null) {
            if(c1.moveToFirst()){
                timerData = new TimerTable.TimerData(c1);
            }
            c1.close();
        }

        // Primed to the whole seconds the first tick will see: a 5 s delay starts at 4.
        remainingSeconds = delayTime-1;

        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

        // Ticks every 16 ms, roughly 60 times a second, so widgets and listeners see smooth
        // progress; the notification is throttled separately.
        countDownTimer = new CountDownTimer(delayTime * 1000L, 16) {

            @Override
            public void onTick(long millisUntilFinished) {
                // Fires once per second. With a 5 s delay, a tick at 4984 ms gives 4, which equals
                // remainingSeconds, so the title shows 5 and remainingSeconds drops to 3; later
                // ticks in that second also give 4 and are skipped. The last second shows 1 and
                // sets -1.
                if(getRemainingSeconds(TimerDelayStartService.this) == (millisUntilFinished / 1000)){
                    notifyProgress(getBaseContext(), "" + ((millisUntilFinished / 1000) + 1));
                    remainingSeconds = (millisUntilFinished / 1000) - 1;
                }

                if (getPrefs(TimerDelayStartService.this) != null) {
                    // Negative values are clamped to 0 before storing.
                    getPrefs(TimerDelayStartService.this).edit().putLong(
                            "TIMER_DELAY_REMAINING_MILLIS",
                            Math.max(0L, millisUntilFinished)
                    ).apply();
                }

                TimerWidgetProvider.updateAllWidgets(TimerDelayStartService.this.getApplicationContext());
                broadcastIntent.putExtra("millisUntilFinished", millisUntilFinished);
                broadcastIntent.putExtra("countdownTimerRunning", true);
                sendBroadcast(broadcastIntent);
            }

            @Override
            public void onFinish() {
                SharedPreferences.Editor edit = getPrefs(TimerDelayStartService.this).edit();

                // If the delay state was reset to INACTIVE during the countdown, the timer is not
                // started, but the finish broadcast and shutdown still happen.
                if (!DelayStartState.valueOf(
                        getPrefs(TimerDelayStartService.this).getString(
                                "TIMER_DELAY_START_STATE",
                                String.valueOf(DelayStartState.INACTIVE)
                        )
                ).equals(DelayStartState.INACTIVE)) {

                    edit.putString("TIMER_DELAY_START_STATE", String.valueOf(DelayStartState.FINISHED));
                    // The wall-clock start time is stored with the FINISHED state, and the
                    // remaining time is zeroed in the same edit.
                    edit.putLong("TIMER_START_TIME", System.currentTimeMillis());
                    edit.putLong("TIMER_DELAY_REMAINING_MILLIS", 0L);
                    edit.apply();

                    if (getTimerData(TimerDelayStartService.this)  != null) {
                        // start() runs before the alarm is scheduled and the row is updated, so
                        // both use the started data.
                        getTimerData(TimerDelayStartService.this).start();
                        AlarmReceiver.scheduleAlarm(getApplicationContext(), getTimerData(TimerDelayStartService.this));
                        timerTable.update(getTimerData(TimerDelayStartService.this));
                    } else {
                        Log.e("TimerDelayStartService", "Data object is null");
                    }

                    ((StopwatchApplication) getApplication()).startTimerService(getTimerMap(TimerDelayStartService.this));
                }

                broadcastIntent.putExtra("countdownTimerFinished", true);
                sendBroadcast(broadcastIntent);

                TimerWidgetProvider.updateAllWidgets(TimerDelayStartService.this.getApplicationContext());

                // Passing true also removes the countdown notification.
                stopForeground(true);
                stopSelf();
            }
        }.start();
        // START_STICKY asks the system to recreate the service after it is killed, which is why a
        // null intent is handled above.
        return START_STICKY;
    }

    public static long getRemainingSeconds(TimerDelayStartService instance) {
        return instance.remainingSeconds;
    }

    /**
     * Returns the value it stored.
     */
    public static long setRemainingSeconds(TimerDelayStartService instance, long remainingSeconds) {
        instance.remainingSeconds = remainingSeconds;
        return remainingSeconds;
    }
}
