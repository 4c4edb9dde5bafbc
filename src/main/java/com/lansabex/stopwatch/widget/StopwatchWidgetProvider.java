/*
 * Drives a home-screen stopwatch widget whose buttons change the stopwatch state kept in shared
 * preferences and then redraw every widget instance. A tap arrives in onReceive as a broadcast,
 * which calls toggleStartPause, recordLap or resetStopwatch, and then refreshAllWidgets. Those
 * methods update the "MainActivity" preferences file, keep the delay-start state in the
 * package-named file, start or stop the notification service, and send an in-package state-changed
 * broadcast. Drawing reads both files through readWidgetState and the user's colors through
 * readColorScheme, then builds RemoteViews in updateWidget. While the stopwatch runs, START_TIME
 * holds the wall-clock start; while it is paused, START_TIME holds the elapsed milliseconds.
 */
package com.lansabex.stopwatch.widget;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.drawable.DrawableCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lansabex.stopwatch.HSWDelayStartService;
import com.lansabex.stopwatch.MainActivity;
import com.lansabex.stopwatch.NotifyUpdateServiceStopwatch;
import com.lansabex.stopwatch.R;
import com.lansabex.stopwatch.StopwatchApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import unnamed.DelayStartState;
import unnamed.Lap;
import unnamed.LapStore;
import unnamed.AnalyticsLogger;
import unnamed.StopwatchState;
import unnamed.ThemeColors;

/**
 * Serves both widget layouts: updateWidget picks the compact or full branch from the layout id it
 * is given, and refreshAllWidgets redraws the instances of this provider and of
 * StopwatchCompactWidgetProvider.
 */
public class StopwatchWidgetProvider extends AppWidgetProvider {

    /**
     * Sent through sendStateChangedBroadcast after each start, pause, lap and reset, and limited
     * to this app's package.
     */
    private static final String ACTION_STATE_CHANGED =
            "com.lansabex.stopwatch.widget.action.STOPWATCH_WIDGET_STATE_CHANGED";
    /**
     * Sent only by resetStopwatch, just before the state-changed broadcast.
     */
    private static final String ACTION_RESET_TRIGGERED =
            "com.lansabex.stopwatch.widget.action.STOPWATCH_WIDGET_RESET_TRIGGERED";

    /**
     * Stops the stopwatch notification service. When the application object is a
     * StopwatchApplication, the work goes to that object and no intent is sent. Otherwise a
     * STOP_NOTIFY_SERVICE intent is delivered to NotifyUpdateServiceStopwatch.
     */
    public static void stopNotifyService(Context context) {
        Context appContext = context.getApplicationContext();
        if (appContext instanceof StopwatchApplication) {
            ((StopwatchApplication) appContext).stopStopwatchService();
            return;
        }

        Intent serviceIntent = new Intent(appContext, NotifyUpdateServiceStopwatch.class);
        serviceIntent.setAction("com.lansabex.stopwatch.STOP_NOTIFY_SERVICE");
        appContext.startService(serviceIntent);
    }

    /**
     * Forwards a lap to the application object only when it is a StopwatchApplication. Otherwise
     * nothing happens, and the lap exists only in the preferences that recordLap already
     * committed.
     */
    public static void notifyLap(Context context, int lapCounter, long lapTime, long lapTotalTime, long startTime) {
        Context appContext = context.getApplicationContext();
        if (appContext instanceof StopwatchApplication) {
            ((StopwatchApplication) appContext).addLapWithTotal(lapCounter, lapTime, lapTotalTime, startTime);
        }
    }

    /**
     * onUpdate and onAppWidgetOptionsChanged pass this id to updateWidget. updateWidget takes its
     * compact branch only when the id equals widget_stopwatch_compact.
     */
    public int getLayoutId() {
        return R.layout.widget_stopwatch;
    }

    @Override
    public void onEnabled(Context context) {
        refreshAllWidgets(context);
    }

    /**
     * The system can deliver null arguments here, and the method then returns without drawing.
     * Otherwise each listed instance is redrawn from the current preferences.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        if (context == null || appWidgetManager == null || appWidgetIds == null) {
            return;
        }

        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId, getLayoutId());
        }
    }

    /**
     * A resize changes the size options that computeTextSize reads, so the instance is redrawn to
     * pick up the new text size.
     */
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
                                          int appWidgetId, Bundle newOptions) {
        if (context == null || appWidgetManager == null) {
            return;
        }

        updateWidget(context, appWidgetManager, appWidgetId, getLayoutId());
    }

    /**
     * Handles the three button actions set up in updateWidget. Each action changes state through
     * the application context and then redraws every instance of both providers, not only the one
     * that was tapped. Any other action goes to the superclass, which dispatches the normal widget
     * callbacks.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) {
            super.onReceive(context, intent);
            return;
        }

        String action = intent.getAction();
        Context appContext = context.getApplicationContext();

        if ("com.lansabex.stopwatch.widget.action.START_PAUSE_STOPWATCH".equals(action)) {
            toggleStartPause(appContext);
            refreshAllWidgets(appContext);
            return;
        }

        if ("com.lansabex.stopwatch.widget.action.LAP_STOPWATCH".equals(action)) {
            recordLap(appContext);
            refreshAllWidgets(appContext);
            return;
        }

        if ("com.lansabex.stopwatch.widget.action.RESET_STOPWATCH".equals(action)) {
            resetStopwatch(appContext);
            refreshAllWidgets(appContext);
            return;
        }

        super.onReceive(context, intent);
    }

    /**
     * Builds the complete RemoteViews for one instance and pushes it. The time view's base color
     * is white, and buildTimeText colors only the last field with the primary color. The compact
     * layout receives only the time, a size-fitted text size and the delay-start row, and returns
     * early. The full layout also receives the status text, a lap or delay info row, and three
     * buttons whose tints and enabled state follow the running flag.
     */
    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, int layoutId) {
        WidgetState state = readWidgetState(context);
        RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);
        boolean compactLayout = layoutId == R.layout.widget_stopwatch_compact;
        ColorScheme colorScheme = readColorScheme(context);

        views.setTextColor(R.id.widget_stopwatch_time, Color.WHITE);
        views.setTextViewText(R.id.widget_stopwatch_time, buildTimeText(state, colorScheme.primaryColor ));
        setRootTint(views, colorScheme.backgroundColor);

        views.setOnClickPendingIntent(R.id.widget_root, openAppPendingIntent(context));

        // In the compact branch, the delay-start row and its icon are shown only while a countdown
        // is active. The branch attaches no button intents.
        if (compactLayout) {
            views.setTextViewTextSize(R.id.widget_stopwatch_time, TypedValue.COMPLEX_UNIT_SP,
                    computeTextSize(appWidgetManager, appWidgetId));
            views.setTextViewText(R.id.widget_stopwatch_info_text_compact, context.getString(R.string.delay_start));
            views.setTextColor(R.id.widget_stopwatch_info_text_compact, colorScheme.primaryColor);
            setIconTinted(views, context, R.id.widget_stopwatch_info_icon_compact,
                    R.drawable.baseline_timelapse_24, colorScheme.primaryColor);
            views.setViewVisibility(R.id.widget_stopwatch_info_row_compact, state.delayStarting ? View.VISIBLE : View.GONE);
            views.setViewVisibility(R.id.widget_stopwatch_info_icon_compact, state.delayStarting ? View.VISIBLE : View.GONE);
            appWidgetManager.updateAppWidget(appWidgetId, views);
            return;
        }

        // The pause icon is shown only while the stopwatch runs. When it is not running, the
        // description reads "resume" if paused and "start" otherwise.
        views.setImageViewResource(R.id.widget_start_pause,
                state.running ? R.drawable.pause_icon_widget : R.drawable.play_icon_widget);
        views.setContentDescription(R.id.widget_start_pause,
                state.running ? context.getString(R.string.pause)
                        : (state.paused ? context.getString(R.string.resume)
                        : context.getString(R.string.start)));

        views.setTextViewText(R.id.widget_stopwatch_status, state.statusText);

        // An active countdown takes over the info row and uses the primary color. When there is no
        // countdown, the row shows the last lap in the lap color, and only after at least one lap.
        String infoText = state.delayStarting ? context.getString(R.string.delay_start) : state.lapText;
        int infoColor = state.delayStarting ? colorScheme.primaryColor : colorScheme.lapColor;
        boolean showInfo = state.delayStarting || state.lapCount > 0;
        int infoIcon = state.delayStarting
                ? R.drawable.baseline_timelapse_24
                : R.drawable.ic_flag_24dp;
        views.setTextViewText(R.id.widget_stopwatch_lap, infoText);
        views.setTextColor(R.id.widget_stopwatch_lap, infoColor);
        setIconTinted(views, context, R.id.widget_stopwatch_info_icon,
                infoIcon, infoColor);
        views.setViewVisibility(R.id.widget_stopwatch_info_row, showInfo ? View.VISIBLE : View.GONE);
        views.setViewVisibility(R.id.widget_stopwatch_info_icon, showInfo ? View.VISIBLE : View.GONE);

        views.setTextColor(R.id.widget_stopwatch_status, colorScheme.primaryColor);
        views.setInt(R.id.widget_start_pause, "setColorFilter",
                state.running ? Color.WHITE : colorScheme.primaryColor);
        // The lap button takes the lap color and is enabled only while running. recordLap also
        // returns early in any other state, so a tap that still gets through changes nothing.
        views.setInt(R.id.widget_lap, "setColorFilter",
                state.running ? colorScheme.lapColor : 0x66FFFFFF);
        views.setInt(R.id.widget_reset, "setColorFilter", 0xCCFFFFFF);

        views.setBoolean(R.id.widget_lap, "setEnabled", state.running);
        views.setContentDescription(R.id.widget_lap, context.getString(R.string.lap));
        views.setContentDescription(R.id.widget_reset, context.getString(R.string.reset));

        // Each button gets its own request code, and the open-app intent uses 1000, so each
        // PendingIntent stays separate.
        views.setOnClickPendingIntent(R.id.widget_start_pause,
                broadcastPendingIntent(context, "com.lansabex.stopwatch.widget.action.START_PAUSE_STOPWATCH", 1001));
        views.setOnClickPendingIntent(R.id.widget_lap,
                broadcastPendingIntent(context, "com.lansabex.stopwatch.widget.action.LAP_STOPWATCH", 1002));
        views.setOnClickPendingIntent(R.id.widget_reset,
                broadcastPendingIntent(context, "com.lansabex.stopwatch.widget.action.RESET_STOPWATCH", 1003));
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Redraws every placed instance of both widget providers. Each class is paired with its own
     * layout id so the compact provider gets the compact branch of updateWidget.
     */
    public static void refreshAllWidgets(Context context) {
        if (context == null) {
            return;
        }

        Context appContext = context.getApplicationContext();
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(appContext);
        updateWidgetsOfClass(appContext, appWidgetManager, StopwatchWidgetProvider.class, R.layout.widget_stopwatch);
        updateWidgetsOfClass(appContext, appWidgetManager, StopwatchCompactWidgetProvider.class, R.layout.widget_stopwatch_compact);
    }

    /**
     * getAppWidgetIds returns the instances placed for that component, and each one is redrawn
     * with the given layout.
     */
    public static void updateWidgetsOfClass(Context context, AppWidgetManager appWidgetManager,
                                            Class<?> providerClass, int layoutId) {
        ComponentName componentName = new ComponentName(context, providerClass);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId, layoutId);
        }
    }

    /**
     * Records a lap only while the state is RUNNING with a positive start time. Example: start
     * 10000, now 25000, last lap total 9000 gives a total of 15000 and a lap of 6000, and the lap
     * counter goes up by one.
     */
    public static void recordLap(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
        String stateString = sharedPref.getString("STOPWATCH_STATE", StopwatchState.STOPPED.name());
        long startTime = sharedPref.getLong("START_TIME", 0);

        if (!StopwatchState.RUNNING.name().equals(stateString) || startTime <= 0) {
            return;
        }

        // Each subtraction is clamped at zero, so a wall clock moved backwards yields a
        // zero-length lap instead of a negative one.
        long currentTime = System.currentTimeMillis();
        long lapTotalTime = Math.max(0, currentTime - startTime);
        long lastLapTotalTime = Math.max(0, sharedPref.getLong("LAST_LAP_TOTAL_TIME", 0));
        long lapTime = Math.max(0, lapTotalTime - lastLapTotalTime);

        int newLapCounter = sharedPref.getInt("LAP_COUNTER", 0) + 1;
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("LAP_COUNTER", newLapCounter);
        editor.putLong("LAST_LAP_TIME", lapTime);
        editor.putLong("LAST_LAP_TOTAL_TIME", lapTotalTime);
        // The lap is added to the JSON list through the same editor, so the counter, the last-lap
        // values and the list are committed together.
        appendLap(sharedPref, editor, newLapCounter, lapTime, lapTotalTime);
        editor.commit();

        // Runs after the commit, so anything that reacts to the lap or to the broadcast reads
        // preferences that already hold it.
        notifyLap(context, newLapCounter, lapTime, lapTotalTime, startTime);
        sendStateChangedBroadcast(context);
    }

    /**
     * Moves the stopwatch from running to paused, or from paused or stopped to running. Any active
     * delay-start countdown is ended along the way, and every transition ends with a state-changed
     * broadcast.
     */
    public static void toggleStartPause(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
        String stateString = sharedPref.getString("STOPWATCH_STATE", StopwatchState.STOPPED.name());
        long savedStartTime = sharedPref.getLong("START_TIME", 0);
        long currentTime = System.currentTimeMillis();
        SharedPreferences.Editor editor = sharedPref.edit();
        boolean delayActive = getDelayStartState(context) != DelayStartState.INACTIVE;

        // A delay start is active and the saved state says RUNNING, yet no notification service is
        // found. In that case the saved run is treated as stopped, so this tap starts a fresh run
        // with the laps cleared instead of pausing.
        if (delayActive
                && StopwatchState.RUNNING.name().equals(stateString)
                && savedStartTime > 0
                && !isServiceRunning(context)) {
            stateString = StopwatchState.STOPPED.name();
            savedStartTime = 0;
        }

        // Pausing at now 30000 with a start of 20000 stores 10000 as the elapsed time.
        if (StopwatchState.RUNNING.name().equals(stateString) && savedStartTime > 0) {
            // While paused, START_TIME holds the elapsed time instead of a timestamp
            long newStartTime = Math.max(0, currentTime - savedStartTime);
            editor.putString("STOPWATCH_STATE", StopwatchState.PAUSED.name());
            editor.putLong("START_TIME", newStartTime);
            AnalyticsLogger.logEvent(context, "pause", newStartTime,
                    sharedPref.getInt("LAP_COUNTER", 0));
            editor.apply();
            if (delayActive) {
                stopDelayStartService(context);
            }
            stopNotifyService(context);
            sendStateChangedBroadcast(context);
            return;
        }

        // Resuming back-dates the start by the stored elapsed time. With 10000 stored and now
        // 50000, the new start is 40000, so the elapsed time readWidgetState computes carries on
        // from 10000.
        if (StopwatchState.PAUSED.name().equals(stateString)) {
            currentTime = currentTime - Math.max(0, savedStartTime);
            AnalyticsLogger.logEvent(context, "resume", savedStartTime,
                    sharedPref.getInt("LAP_COUNTER", 0));
        } else {
            AnalyticsLogger.logStart(context, currentTime);
            editor.putInt("LAP_COUNTER", 0);
            editor.putLong("LAST_LAP_TIME", 0);
            editor.putLong("LAST_LAP_TOTAL_TIME", 0);
            editor.remove("lapList");
        }

        if (delayActive) {
            stopDelayStartService(context);
        }

        editor.putString("STOPWATCH_STATE", StopwatchState.RUNNING.name());
        editor.putLong("START_TIME", currentTime);
        // commit is synchronous, so the new state is on disk before the service is started and the
        // broadcast is sent.
        editor.commit();

        startNotifyService(context, currentTime);
        sendStateChangedBroadcast(context);
    }

    /**
     * Starts the notification service with the new start timestamp. It goes through
     * StopwatchApplication when the application object is one; otherwise it sends a
     * START_NOTIFY_SERVICE intent that carries START_TIME.
     */
    public static void startNotifyService(Context context, long startTime) {
        Context appContext = context.getApplicationContext();
        if (appContext instanceof StopwatchApplication) {
            ((StopwatchApplication) appContext).startStopwatchService(startTime);
            return;
        }

        Intent serviceIntent = new Intent(appContext, NotifyUpdateServiceStopwatch.class);
        serviceIntent.setAction("com.lansabex.stopwatch.START_NOTIFY_SERVICE");
        serviceIntent.putExtra("START_TIME", startTime);
        appContext.startService(serviceIntent);
    }

    /**
     * Checks NotifyUpdateServiceStopwatch's own running flag first. It then falls back to
     * searching the system's running-service list by class name, and returns false when the
     * ActivityManager is unavailable.
     */
    public static boolean isServiceRunning(Context context) {
        if (NotifyUpdateServiceStopwatch.isRunning()) {
            return true;
        }

        ActivityManager activityManager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            return false;
        }

        for (ActivityManager.RunningServiceInfo service : activityManager.getRunningServices(Integer.MAX_VALUE)) {
            if (NotifyUpdateServiceStopwatch.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Saves the current session before clearing anything. If saving throws, the failure is logged,
     * a toast is shown, and the stopwatch state is left as it was.
     */
    public static void resetStopwatch(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
        try {
            LapStore.getInstance(context).saveSession(sharedPref);
        } catch (RuntimeException exception) {
            Log.e("SessionLog", "Unable to save widget session before reset", exception);
            Toast.makeText(context, R.string.log_save_failed, Toast.LENGTH_LONG).show();
            return;
        }
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("STOPWATCH_STATE", StopwatchState.STOPPED.name());
        editor.putLong("START_TIME", 0);
        editor.putInt("LAP_COUNTER", 0);
        editor.putLong("LAST_LAP_TIME", 0);
        editor.putLong("LAST_LAP_TOTAL_TIME", 0);
        editor.remove("lapList");
        // After the commit, the stopwatch fields are back at stopped, zero start and no laps. The
        // delay start is then cleared and the service stopped, and the reset broadcast goes out
        // before the state-changed one.
        editor.commit();

        clearDelayStart(context);
        stopNotifyService(context);
        sendResetBroadcast(context);
        sendStateChangedBroadcast(context);
    }

    /**
     * Ends a delay start without touching the stopwatch preferences file. A RUNNING, FINISHED or
     * IN_BACKGROUND state becomes STOPPED when the saved DELAY_START_TIME is positive, and
     * INACTIVE when it is not. STOPPED with no positive time becomes INACTIVE, and other states
     * are kept. The delay service is stopped in every case.
     */
    public static void clearDelayStart(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        DelayStartState currentState = getDelayStartState(context);
        long delayStartTime = sharedPref.getLong("DELAY_START_TIME", 0);
        DelayStartState newState;
        if (currentState == DelayStartState.RUNNING
                || currentState == DelayStartState.FINISHED
                || currentState == DelayStartState.IN_BACKGROUND) {
            newState = delayStartTime > 0 ? DelayStartState.STOPPED : DelayStartState.INACTIVE;
        } else if (currentState == DelayStartState.STOPPED && delayStartTime <= 0) {
            newState = DelayStartState.INACTIVE;
        } else {
            newState = currentState;
        }
        // These writes go to the package-named file, and that includes the STOPWATCH_STATE and
        // START_TIME keys. The remaining countdown is zeroed, so readWidgetState stops reporting
        // delayStarting.
        sharedPref.edit()
                .putString("DELAY_START_STATE", String.valueOf(newState))
                .putString("STOPWATCH_STATE", StopwatchState.STOPPED.name())
                .putLong("START_TIME", 0)
                .putLong("DELAY_START_REMAINING_MILLIS", 0)
                .commit();

        Intent serviceIntent = new Intent(context, HSWDelayStartService.class);
        context.stopService(serviceIntent);
    }

    /**
     * Does nothing when the delay state is INACTIVE or cannot be parsed. In any other state it
     * chooses STOPPED or INACTIVE from DELAY_START_TIME, zeroes the remaining time and stops the
     * delay service.
     */
    public static void stopDelayStartService(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        String state = sharedPref.getString("DELAY_START_STATE", String.valueOf(DelayStartState.INACTIVE));
        DelayStartState currentState;
        try {
            currentState = DelayStartState.valueOf(state);
        } catch (IllegalArgumentException e) {
            currentState = DelayStartState.INACTIVE;
        }
        if (currentState == DelayStartState.INACTIVE) {
            return;
        }
        DelayStartState newState = sharedPref.getLong("DELAY_START_TIME", 0) > 0
                ? DelayStartState.STOPPED
                : DelayStartState.INACTIVE;
        sharedPref.edit()
                .putString("DELAY_START_STATE", String.valueOf(newState))
                .putLong("DELAY_START_REMAINING_MILLIS", 0)
                .apply();

        Intent serviceIntent = new Intent(context, HSWDelayStartService.class);
        context.stopService(serviceIntent);
    }

    /**
     * A missing or unrecognised stored name counts as INACTIVE, so callers never see an exception
     * from a corrupt value.
     */
    public static DelayStartState getDelayStartState(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        String state = sharedPref.getString("DELAY_START_STATE", String.valueOf(DelayStartState.INACTIVE));
        try {
            return DelayStartState.valueOf(state);
        } catch (IllegalArgumentException e) {
            return DelayStartState.INACTIVE;
        }
    }

    /**
     * Reads both preference files into one immutable snapshot for drawing. "Running" needs the
     * RUNNING state and a positive start time, while "paused" needs only the PAUSED state.
     */
    public static WidgetState readWidgetState(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
        SharedPreferences delaySharedPref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        String stateString = sharedPref.getString("STOPWATCH_STATE", StopwatchState.STOPPED.name());
        long savedStartTime = sharedPref.getLong("START_TIME", 0);
        int lapCounter = sharedPref.getInt("LAP_COUNTER", 0);
        long lastLapTime = sharedPref.getLong("LAST_LAP_TIME", 0);
        DelayStartState delayState = getDelayStartState(context);
        long delayRemainingMillis = Math.max(0,
                delaySharedPref.getLong("DELAY_START_REMAINING_MILLIS", 0));
        // A countdown counts only while the delay state is RUNNING and some time remains. It then
        // overrides both flags, so the status reads ready and the time field shows the countdown.
        boolean delayStarting = delayState == DelayStartState.RUNNING && delayRemainingMillis > 0;
        boolean running = StopwatchState.RUNNING.name().equals(stateString) && savedStartTime > 0;
        boolean paused = StopwatchState.PAUSED.name().equals(stateString);

        if (delayStarting) {
            running = false;
            paused = false;
        }

        long elapsedTime;
        // A running stopwatch's elapsed time is computed from the current clock, so it is only as
        // fresh as the last redraw. A paused one reads the stored elapsed value directly.
        if (running) {
            elapsedTime = Math.max(0, System.currentTimeMillis() - savedStartTime);
        } else if (paused) {
            elapsedTime = Math.max(0, savedStartTime);
        } else {
            elapsedTime = 0;
        }

        String statusText = running
                ? context.getString(R.string.stopwatch_widget_status_running)
                : (paused
                ? context.getString(R.string.stopwatch_widget_status_paused)
                : context.getString(R.string.stopwatch_widget_status_ready));
        String lapText = lapCounter > 0
                ? context.getString(R.string.stopwatch_widget_lap_format, lapCounter, ThemeColors.formatLapTime(lastLapTime))
                : "";

        return new WidgetState(running, paused, elapsedTime, lapCounter, statusText, lapText, delayStarting, delayRemainingMillis);
    }

    /**
     * Chooses the countdown format while a delay start is active and the elapsed format otherwise,
     * then highlights the last field.
     */
    public static CharSequence buildTimeText(WidgetState state, int primaryColor) {
        String timeText = state.delayStarting ? formatCountdown(state.delayRemainingMillis) : formatElapsed(state.elapsedMillis);
        return styleTimeText(timeText, primaryColor);
    }

    /**
     * Sizes the compact time text from the larger of each min/max option pair, using the smaller
     * side. Example: width 250 and height 110 give 110 × 0.6 = 66, which is clamped to 56. With no
     * options, 160 and 72 give 43.2. The result always lies between 24 and 56 sp.
     */
    public static float computeTextSize(AppWidgetManager appWidgetManager, int appWidgetId) {
        int minWidth = 0;
        int maxWidth = 0;
        int minHeight = 0;
        int maxHeight = 0;

        Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
        if (options != null) {
            minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0);
            maxWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 0);
            minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0);
            maxHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0);
        }

        int widthDp = Math.max(minWidth, maxWidth);
        int heightDp = Math.max(minHeight, maxHeight);

        if (widthDp <= 0) {
            widthDp = 160;
        }
        if (heightDp <= 0) {
            heightDp = 72;
        }

        float usableValue = Math.min(widthDp, heightDp);
        float textSize = usableValue * 0.60f;

        return Math.max(24f, Math.min(textSize, 56f));
    }

    /**
     * Appends one lap to the JSON list stored under lapList and puts the result in the caller's
     * editor. The caller must commit it. Gson returns null for the empty default string, so the
     * first lap starts a new list.
     */
    public static void appendLap(SharedPreferences sharedPref,
                                 SharedPreferences.Editor editor,
                                 int lapCounter,
                                 long lapTime,
                                 long totalTime) {
        Gson jsonHelper = new Gson();
        String lapListString = sharedPref.getString("lapList", "");
        List<Lap> lapList = jsonHelper.fromJson(
                lapListString, new TypeToken<List<Lap>>() {}.getType());
        if (lapList == null) {
            lapList = new ArrayList<>();
        }
        lapList.add(new Lap(lapTime, totalTime, lapCounter));
        editor.putString("lapList", jsonHelper.toJson(lapList));
    }

    /**
     * Opens MainActivity through one stable PendingIntent. SINGLE_TOP with REORDER_TO_FRONT brings
     * an existing instance forward instead of stacking a new one.
     */
    public static PendingIntent openAppPendingIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.setAction("com.lansabex.stopwatch.widget.action.OPEN_STOPWATCH");
        intent.putExtra("com.lansabex.stopwatch.intent.extra.OPEN_MODE", 0);
        return PendingIntent.getActivity(context, 1000, intent, pendingIntentFlags());
    }

    /**
     * The explicit component sends each button tap back to this provider's onReceive, where the
     * action string selects the handler.
     */
    public static PendingIntent broadcastPendingIntent(Context context, String action, int requestCode) {
        Intent intent = new Intent(context, StopwatchWidgetProvider.class);
        intent.setAction(action);
        return PendingIntent.getBroadcast(context, requestCode, intent, pendingIntentFlags());
    }

    /**
     * setPackage restricts delivery to receivers inside this app.
     */
    public static void sendStateChangedBroadcast(Context context) {
        Intent intent = new Intent(ACTION_STATE_CHANGED);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    public static void sendResetBroadcast(Context context) {
        Intent intent = new Intent(ACTION_RESET_TRIGGERED);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * Highlights the text after the last colon, or the last two characters when there is no colon,
     * in bold with the primary color. For "1:02:05" the colon is at index 4, so "05" is styled.
     * Empty or null text gives an empty result.
     */
    public static CharSequence styleTimeText(String timeText, int primaryColor) {
        if (timeText == null || timeText.isEmpty()) {
            return "";
        }

        SpannableStringBuilder builder = new SpannableStringBuilder(timeText);
        int colonIndex = timeText.lastIndexOf(':');
        int accentStart = colonIndex >= 0 ? colonIndex + 1 : Math.max(0, timeText.length() - 2);
        if (accentStart < timeText.length()) {
            builder.setSpan(new ForegroundColorSpan(primaryColor), accentStart, timeText.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setSpan(new StyleSpan(Typeface.BOLD), accentStart, timeText.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return builder;
    }

    /**
     * From Android S, an image tint list is also set. The colour filter is applied on every
     * version, first with zero and then with the requested colour.
     */
    public static void tintView(RemoteViews views, int viewId, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            views.setColorStateList(viewId, "setImageTintList",
                    android.content.res.ColorStateList.valueOf(color));
        }
        views.setInt(viewId, "setColorFilter", 0x00000000);
        views.setInt(viewId, "setColorFilter", color);
    }

    /**
     * Full opacity is restored first, then a pre-tinted bitmap is preferred. The plain resource
     * with a view tint is used only when the drawable cannot be loaded.
     */
    public static void setIconTinted(RemoteViews views, Context context, int viewId, int drawableResId, int color) {
        views.setInt(viewId, "setImageAlpha", 255);

        Bitmap iconBitmap = tintedDrawableBitmap(context, drawableResId, color);
        if (iconBitmap != null) {
            views.setImageViewBitmap(viewId, iconBitmap);
            return;
        }

        views.setImageViewResource(viewId, drawableResId);
        tintView(views, viewId, color);
    }

    /**
     * Renders the drawable, tinted, into a bitmap so the widget host receives an already colored
     * image. mutate keeps the tint from leaking into other users of the same drawable. SRC_IN
     * keeps the icon's shape and replaces its color. A drawable with no intrinsic size falls back
     * to 24dp in pixels.
     */
    public static Bitmap tintedDrawableBitmap(Context context, int drawableResId, int color) {
        Drawable drawable = AppCompatResources.getDrawable(context, drawableResId);
        if (drawable == null) {
            return null;
        }

        drawable = DrawableCompat.wrap(drawable).mutate();
        DrawableCompat.setTint(drawable, color);
        DrawableCompat.setTintMode(drawable, PorterDuff.Mode.SRC_IN);

        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        if (width <= 0) {
            width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, context.getResources().getDisplayMetrics());
        }
        if (height <= 0) {
            height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, context.getResources().getDisplayMetrics());
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Tints the root background only from Android S; older versions keep the layout's own
     * background.
     */
    public static void setRootTint(RemoteViews views, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            views.setColorStateList(R.id.widget_root, "setBackgroundTintList",
                    android.content.res.ColorStateList.valueOf(color));
        }
    }

    /**
     * Truncates to whole seconds and adds the hour field only when it is nonzero. Example: 3725000
     * ms gives "1:02:05", and 65000 ms gives "01:05". Locale.US keeps the digits ASCII.
     */
    public static String formatElapsed(long timeMillis) {
        long totalSeconds = Math.max(0, timeMillis) / 1000;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;

        if (hours > 0) {
            return String.format(
                    Locale.US,
                    "%d:%02d:%02d",
                    hours,
                    minutes,
                    seconds
            );
        }

        return String.format(
                Locale.US,
                "%02d:%02d",
                minutes,
                seconds
        );
    }

    /**
     * Rounds up to whole seconds so the countdown shows "00:01" until it reaches zero. Example:
     * 1001 ms gives 2 seconds, 1000 ms gives 1, and any negative value gives 0.
     */
    public static String formatCountdown(long timeMillis) {
        long totalSeconds = Math.max(0, (timeMillis + 999) / 1000);
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;

        if (hours > 0) {
            return String.format(
                    Locale.US,
                    "%d:%02d:%02d",
                    hours,
                    minutes,
                    seconds
            );
        }

        return String.format(
                Locale.US,
                "%02d:%02d",
                minutes,
                seconds
        );
    }

    /**
     * FLAG_UPDATE_CURRENT refreshes the extras of an existing matching PendingIntent, and
     * FLAG_IMMUTABLE stops receivers from changing the intent.
     */
    public static int pendingIntentFlags() {
        return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    }

    /**
     * Reads the three user colors from the default preferences, falling back to resource colors.
     * If reading them throws, a fixed built-in scheme is returned instead.
     */
    public static ColorScheme readColorScheme(Context context) {
        try {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            int primary = sharedPref.getInt("color_primary_pref_key",
                    context.getResources().getColor(R.color.hybridOrange));
            int lapAccent = sharedPref.getInt("color_lap_pref_key",
                    context.getResources().getColor(R.color.colorAccent));
            int background = sharedPref.getInt("color_background_pref_key",
                    context.getResources().getColor(R.color.colorBrownBackground));

            int finalPrimary = primary;
            // A primary or lap color equal to the background is replaced so it stays visible. Dark
            // backgrounds get a version brightened by 0.20; light ones get a darkened one.
            if (background == finalPrimary) {
                finalPrimary = ThemeColors.isDarkColor(background) ?
                        ThemeColors.lighten(background, 0.20)
                        : ThemeColors.darken(background);
            }

            int finalLapAccent = lapAccent;
            if (background == finalLapAccent) {
                finalLapAccent = ThemeColors.isDarkColor(background) ?
                        ThemeColors.lighten(background, 0.20)
                        : ThemeColors.darken(background);
            }

            return new ColorScheme(finalPrimary, finalLapAccent, background);
        } catch (RuntimeException exception) {
            return new ColorScheme(0xFFFF9800, 0xFFFF9800, 0xF21D1B19);
        }
    }

    /**
     * Immutable snapshot made by readWidgetState and used by updateWidget and buildTimeText. When
     * delayStarting is true, running and paused are both false and elapsedMillis is zero.
     */
    public static final class WidgetState {
        public final boolean running;
        public final boolean paused;
        public final long elapsedMillis;
        public final int lapCount;
        public final String statusText;
        public final String lapText;
        public final boolean delayStarting;
        public final long delayRemainingMillis;

        public WidgetState(boolean running,
                           boolean paused,
                           long elapsedMillis,
                           int lapCount,
                           String statusText,
                           String lapText,
                           boolean delayStarting,
                           long delayRemainingMillis) {
            this.running = running;
            this.paused = paused;
            this.elapsedMillis = elapsedMillis;
            this.lapCount = lapCount;
            this.statusText = statusText;
            this.lapText = lapText;
            this.delayStarting = delayStarting;
            this.delayRemainingMillis = delayRemainingMillis;
        }

    }

    /**
     * The colors used by one redraw, after readColorScheme has replaced any primary or lap color
     * that matched the background.
     */
    public static final class ColorScheme {
        public final int primaryColor;
        public final int lapColor;
        public final int backgroundColor;

        public ColorScheme(int primaryColor, int lapColor, int backgroundColor) {
            this.primaryColor = primaryColor;
            this.lapColor = lapColor;
            this.backgroundColor = backgroundColor;
        }
    }
}
