/*
 * Restores timing state when the app starts again, run once as a WorkManager job. It marks delay
 * countdowns left RUNNING as STOPPED and restarts the stopwatch service if the stopwatch was
 * running. It reschedules alarms for every running timer and collects those timers into a map for
 * the timer service, then refreshes widgets. enqueue builds and submits the one-time job,
 * initialising WorkManager itself when needed.
 */
package com.lansabex.stopwatch.timer;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Configuration;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.lansabex.stopwatch.StopwatchApplication;

import java.util.HashMap;

import unnamed.ThemeColors;
import unnamed.DelayStartState;

public class TimerServiceBoot extends Worker {

    public TimerServiceBoot(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    /**
     * ThemeColors.initialize runs before the work request is built and enqueued. The app's
     * manifest has no startup provider to initialise WorkManager, so it is initialised here on
     * first use.
     */
    public static void enqueue(@NonNull Context ctx) {
        ThemeColors.initialize(ctx);
        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(TimerServiceBoot.class).build();
        if (!WorkManager.isInitialized()) {
            WorkManager.initialize(ctx.getApplicationContext(), new Configuration.Builder().build());
        }
        WorkManager.getInstance(ctx).enqueue(workRequest);
    }

    @NonNull
    @Override
    public Result doWork() {
        SharedPreferences prefs = getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE);

        // Two separate keys hold the state: DELAY_START_STATE for the stopwatch's delayed start
        // and TIMER_DELAY_START_STATE for the timer's. A missing key counts as INACTIVE.
        DelayStartState delayStartFlag = DelayStartState.valueOf(prefs.getString("DELAY_START_STATE", String.valueOf(DelayStartState.INACTIVE)));
        DelayStartState timerDelayStartFlag = DelayStartState.valueOf(prefs.getString("TIMER_DELAY_START_STATE", String.valueOf(DelayStartState.INACTIVE)));

        // A delay countdown exists only inside TimerDelayStartService, so a RUNNING state found
        // here (IN_BACKGROUND for the timer: its page left during the countdown) cannot resume
        // and is marked STOPPED.
        if (delayStartFlag.equals(DelayStartState.RUNNING)) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("DELAY_START_STATE", String.valueOf(DelayStartState.STOPPED));
            edit.apply();
        }

        if (timerDelayStartFlag.equals(DelayStartState.RUNNING) || timerDelayStartFlag.equals(DelayStartState.IN_BACKGROUND)) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("TIMER_DELAY_START_STATE", String.valueOf(DelayStartState.STOPPED));
            edit.apply();
        }

        // Stopwatch state lives in a separate preference file named MainActivity.
        SharedPreferences mainPrefs = getApplicationContext().getSharedPreferences("MainActivity", Context.MODE_PRIVATE);

        long startTimeStopwatch = mainPrefs.getLong("START_TIME", 0L);
        int lapCounterStopwatch = mainPrefs.getInt("LAP_COUNTER", 0);
        long lastLapTimeStopwatch = mainPrefs.getLong("LAST_LAP_TIME", 0);
        long lastLapTotalTimeStopwatch = mainPrefs.getLong("LAST_LAP_TOTAL_TIME", 0);
        String stopWatchState = mainPrefs.getString("STOPWATCH_STATE", "");

        // Both a positive start time and the RUNNING state are needed; a zero start time means
        // there is no run to resume.
        if (startTimeStopwatch > 0 && stopWatchState.equals("RUNNING")) {
            ((StopwatchApplication) getApplicationContext()).startStopwatchServiceFromBoot(startTimeStopwatch, lapCounterStopwatch, lastLapTimeStopwatch, lastLapTotalTimeStopwatch);
        }

        // Keyed by column 0; each value holds columns 1, 5, 2, 6, 7 and 10 as strings, in that
        // order.
        HashMap<Long, String[]> timerMap = new HashMap<>();

        TimerTable timerTable = new TimerTable(ThemeColors.getDatabase(getApplicationContext()));
        // With no selection, every timer row is visited; the cursor is closed after the loop.
        Cursor c1 = timerTable.query(TimerTable.TimerData.COLUMNS, null, null, null);
        TimerTable.TimerData timerData;
        if (c1.moveToFirst()) {
            do {
                timerData = new TimerTable.TimerData(c1);

                if(timerData.isRunning()) {
                    // Alarms are rescheduled for each running timer even when the service start
                    // below is skipped, so they exist on Android 12 and later too.
                    AlarmReceiver.scheduleAlarm(getApplicationContext(), timerData);
                    timerMap.put(c1.getLong(0), new String[]{c1.getString(1), String.valueOf(c1.getLong(5)), String.valueOf(c1.getLong(2)), String.valueOf(c1.getLong(6)),String.valueOf(c1.getLong(7)),String.valueOf(c1.getLong(10))});
                }
            } while (c1.moveToNext());
        }
        c1.close();

        // The timer service starts only when at least one timer is running, and only below Android
        // 12 (S).
        if (timerMap.size() > 0) {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                Log.w("TimerServiceBoot", "Skipping timer notification foreground start on Android 12+ from boot/package flow; restrictions may reject startForeground.");
            } else {
                ((StopwatchApplication) getApplicationContext()).startTimerService(timerMap);
            }
        }

        // Widgets are refreshed whether or not anything was restored.
        TimerWidgetProvider.updateAllWidgets(getApplicationContext());

        // The job always reports success, so WorkManager does not retry it.
        return Result.success();
    }
}
