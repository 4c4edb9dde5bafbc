/*
 * Renders the home-screen timer widget from the selected timer row and the delay-start
 * preferences, and turns widget taps into timer commands. Every redraw goes through updateWidget:
 * loadTimerState merges the database row with the delay-start state into one immutable TimerState,
 * and loadWidgetColors picks the colours. The RemoteViews are then filled with formatted,
 * size-fitted time text and a canvas-drawn progress button. Taps on the button come back to
 * onReceive as a private broadcast and are forwarded to AlarmReceiver through sendTimerAction. All
 * widgets are then redrawn, and since every method re-reads state from storage, no state is kept
 * between calls.
 */
package com.lansabex.stopwatch.timer;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.TypefaceSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;

import com.lansabex.stopwatch.MainActivity;
import com.lansabex.stopwatch.R;

import java.util.Locale;

import unnamed.DelayStartState;
import unnamed.SqliteTable;
import unnamed.ThemeColors;

public class TimerWidgetProvider extends AppWidgetProvider {

    /**
     * Private actions for the widget's own PendingIntents; onReceive only acts on the toggle and
     * reset actions, and the open action only tags the activity intent.
     */
    private static final String ACTION_OPEN_TIMER = "com.lansabex.stopwatch.widget.action.OPEN_TIMER";
    private static final String ACTION_TOGGLE_TIMER = "com.lansabex.stopwatch.widget.action.TOGGLE_TIMER";
    private static final String ACTION_RESET_TIMER = "com.lansabex.stopwatch.widget.action.RESET_TIMER";

    /**
     * Snapshot of everything a widget redraw needs, built once per update by loadTimerState so the
     * text, label and icon all agree on one moment's state.
     */
    public static final class TimerState {
        public final long timerId;
        public final String title;
        public final int color;
        public final boolean running;
        public final boolean paused;
        public final boolean alarmScheduled;
        public final long elapsedMillis;
        public final long displayMillis;
        public final boolean countingUp;
        public final long durationMillis;
        public final long storedElapsed;
        public final long storedRemaining;
        public final boolean hasInfoText;
        public final String infoText;
        public final boolean delayStopped;
        public final boolean delayStarting;
        /**
         * Holds the delay-start time from preferences, which the existing comment on that
         * preference marks as seconds; createActionIcon multiplies it by 1000 before dividing.
         */
        public final long delayStartMillis;
        public final long delayRemainingMillis;

        public TimerState(long timerId, String title, int color, boolean running, boolean paused, boolean alarmScheduled,
                   long elapsedMillis, long displayMillis, boolean countingUp, long durationMillis,
                   long storedElapsed, long storedRemaining, boolean hasInfoText, String infoText,
                   boolean delayStopped, boolean delayStarting, long delayStartMillis, long delayRemainingMillis) {
            this.timerId = timerId;
            this.title = title;
            this.color = color;
            this.running = running;
            this.paused = paused;
            this.alarmScheduled = alarmScheduled;
            this.elapsedMillis = elapsedMillis;
            this.displayMillis = displayMillis;
            this.countingUp = countingUp;
            this.durationMillis = durationMillis;
            this.storedElapsed = storedElapsed;
            this.storedRemaining = storedRemaining;
            this.hasInfoText = hasInfoText;
            this.infoText = infoText;
            this.delayStopped = delayStopped;
            this.delayStarting = delayStarting;
            this.delayStartMillis = delayStartMillis;
            this.delayRemainingMillis = delayRemainingMillis;
        }
    }

    /**
     * Colour set returned by loadWidgetColors; updateWidget reads each field by name for the card
     * tint, time spans, title and info text.
     */
    public static final class WidgetColors {
        public final int textColor;
        public final int accentColor;
        public final int timeColor;
        public final int zeroTimeColor;

        public WidgetColors(int textColor, int accentColor, int timeColor, int zeroTimeColor) {
            this.textColor = textColor;
            this.accentColor = accentColor;
            this.timeColor = timeColor;
            this.zeroTimeColor = zeroTimeColor;
        }
    }

    /**
     * Refreshes both the full and the compact widget classes, so a state change made from either
     * one shows on all placed widgets.
     */
    public static void updateAllWidgets(Context context) {
        if (context == null) return;

        Context appContext = context.getApplicationContext();
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(appContext);

        updateWidgetsOfClass(appContext, appWidgetManager, TimerWidgetProvider.class, R.layout.widget_timer);
        updateWidgetsOfClass(appContext, appWidgetManager, TimerCompactWidgetProvider.class, R.layout.widget_timer_compact);
    }

    /**
     * Looks up every placed instance of the given provider and rebuilds each with the given
     * layout; if none are placed the loop does nothing.
     */
    public static void updateWidgetsOfClass(Context context,
                                             AppWidgetManager appWidgetManager,
                                             Class<?> providerClass,
                                             int layoutId) {
        ComponentName componentName = new ComponentName(context, providerClass);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);

        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId, layoutId);
        }
    }

    /**
     * Rebuilds one widget from scratch, and the call order matters: state and colours come first
     * because the time text, its size, the labels and the icon all read them. The RemoteViews are
     * pushed with updateAppWidget only at the end. The compact flag is derived from the layout id
     * alone, so a caller passing any other layout gets the full-size dimensions.
     */
    public static void updateWidget(Context context,
                                     AppWidgetManager appWidgetManager,
                                     int appWidgetId,
                                     int layoutId) {
        TimerState timerState = loadTimerState(context);
        WidgetColors colors = loadWidgetColors(context, timerState.color);
        RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);

        applyCardTint(views, colors.accentColor);

        boolean compact = layoutId == R.layout.widget_timer_compact;
        String timeText = formatElapsed(timerState.displayMillis);

        views.setTextColor(R.id.widget_timer_time, colors.timeColor);
        views.setTextViewText(R.id.widget_timer_time,
                buildTimeText(timeText, timerState.countingUp, colors.textColor, colors.zeroTimeColor));
        // The size depends on the actual widget width and on whether a "+ " prefix is shown, so it
        // is recomputed on every update and on resize.
        views.setTextViewTextSize(R.id.widget_timer_time,
                TypedValue.COMPLEX_UNIT_SP,
                fitTimeTextSize(context, appWidgetManager, appWidgetId, compact, timeText, timerState.countingUp));
        views.setTextViewTextSize(R.id.widget_timer_name,
                TypedValue.COMPLEX_UNIT_SP,
                compact ? 11f : 14f);
        views.setTextViewTextSize(R.id.widget_timer_info_text,
                TypedValue.COMPLEX_UNIT_SP,
                compact ? 11f : 12f);

        // The whole widget opens the app; the primary action view gets its own intent below, so
        // that tap toggles the timer instead.
        views.setOnClickPendingIntent(R.id.widget_timer_root, createOpenAppIntent(context));
        views.setTextViewText(R.id.widget_timer_name, timerState.title);
        views.setTextColor(R.id.widget_timer_name, colors.textColor);
        // The title line is hidden whenever the info line is in use (delay start or loop info) or
        // there is no title, so the two never show together.
        views.setViewVisibility(
                R.id.widget_timer_name,
                !timerState.delayStarting && !timerState.hasInfoText && !TextUtils.isEmpty(timerState.title)
                        ? View.VISIBLE
                        : View.GONE
        );

        // The info line shows delay start in preference to loop info because loadTimerState clears
        // running and paused during a delay, and the delay label takes priority for the user.
        if (timerState.delayStarting) {
            views.setTextViewText(R.id.widget_timer_info_text, context.getString(R.string.delay_start));
            views.setTextColor(R.id.widget_timer_info_text, colors.textColor);
            views.setViewVisibility(R.id.widget_timer_info_text, View.VISIBLE);
        } else if (timerState.hasInfoText) {
            views.setTextViewText(R.id.widget_timer_info_text, timerState.infoText);
            // Loop info uses timeColor at alpha 204, which is 204/255 or 80% opacity, keeping the
            // colour's RGB through withAlpha.
            views.setTextColor(R.id.widget_timer_info_text, withAlpha(colors.timeColor, 204));
            views.setViewVisibility(R.id.widget_timer_info_text, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.widget_timer_info_text, View.GONE);
        }

        Bitmap actionIcon = createActionIcon(
                context,
                timerState,
                compact ? 42f : 48f,
                colors.accentColor
        );
        // createActionIcon returns null only when the size converts to zero pixels; the static
        // preview drawable then keeps the button visible.
        if (actionIcon != null) {
            views.setImageViewBitmap(R.id.widget_timer_primary_action, actionIcon);
        } else {
            views.setImageViewResource(
                    R.id.widget_timer_primary_action,
                    compact ? R.drawable.widget_timer_control_preview_compact : R.drawable.widget_timer_control_preview
            );
        }

        views.setContentDescription(R.id.widget_timer_primary_action, getActionLabel(context, timerState));
        // With no timer loaded the id is 0, so the button is disabled, which matches toggleTimer
        // returning early for ids of 0 or less.
        views.setBoolean(R.id.widget_timer_primary_action, "setEnabled", timerState.timerId > 0);
        views.setOnClickPendingIntent(
                R.id.widget_timer_primary_action,
                createBroadcastIntent(context, ACTION_TOGGLE_TIMER, 2101)
        );

        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Chooses the next command from the current stored state: running pauses, paused resumes,
     * anything else starts. Nothing is sent when no timer exists or while a delay start is
     * counting down, so a tap during the delay is ignored.
     */
    public static void toggleTimer(Context context) {
        TimerState timerState = loadTimerState(context);

        if (timerState.timerId <= 0) return;

        if (timerState.delayStarting) {
            return;
        }

        if (timerState.running) {
            sendTimerAction(context, "com.lansabex.stopwatch.ACTION_PAUSE_TIMER_FROM_NOTIFICATION", timerState.timerId);
        } else if (timerState.paused) {
            sendTimerAction(context, "com.lansabex.stopwatch.ACTION_RESUME_TIMER_FROM_NOTIFICATION", timerState.timerId);
        } else {
            sendTimerAction(context, "com.lansabex.stopwatch.ACTION_START_TIMER_FROM_NOTIFICATION", timerState.timerId);
        }
    }

    /**
     * Resets the selected timer; if a delay start is counting down it is cancelled first, so the
     * delay service cannot start the timer after the reset.
     */
    public static void resetTimer(Context context) {
        TimerState timerState = loadTimerState(context);

        if (timerState.timerId <= 0) return;

        if (timerState.delayStarting) {
            // Passes the delay-start time (seconds, despite the parameter name), so any configured
            // delay leaves the state STOPPED instead of INACTIVE.
            cancelDelayStart(context, timerState.delayStartMillis);
        }

        sendTimerAction(context, "com.lansabex.stopwatch.ACTION_RESET_TIMER_FROM_NOTIFICATION", timerState.timerId);
    }

    /**
     * Targets AlarmReceiver explicitly by class and carries the timer id under "dataId", the same
     * action strings that toggleTimer and resetTimer use.
     */
    public static void sendTimerAction(Context context, String action, long timerId) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction(action);
        intent.putExtra("dataId", timerId);
        context.sendBroadcast(intent);
    }

    /**
     * Stops the delay-start service and records the end state: STOPPED when a positive delay value
     * is passed, INACTIVE otherwise. The remaining millis are zeroed so loadTimerState no longer
     * sees a countdown in progress; apply() writes them asynchronously.
     */
    public static void cancelDelayStart(Context context, long lastRemainingMillis) {
        context.stopService(new Intent(context, TimerDelayStartService.class));

        DelayStartState state = lastRemainingMillis > 0
                ? DelayStartState.STOPPED
                : DelayStartState.INACTIVE;

        context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                .edit()
                .putString("TIMER_DELAY_START_STATE", String.valueOf(state))
                .putLong("TIMER_DELAY_REMAINING_MILLIS", 0L)
                .apply();
    }

    /**
     * Derives what the widget shows from the selected timer row, then lets an active delay start
     * override it. With no timer row, every numeric field stays 0 and the title and colour come
     * from resources and preferences. The final alarmScheduled flag is true only for a timer that
     * is neither running, paused nor delaying, yet that AlarmReceiver still reports as active.
     */
    public static TimerState loadTimerState(Context context) {
        ThemeColors.initialize(context);
        TimerTable.TimerData timerData = loadSelectedTimer(context);
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // When this preference is on, a timer past its deadline keeps counting upward instead of
        // stopping at zero.
        boolean countUpFinish = defaultPrefs.getBoolean("timer_count_up_finish_key", false);

        long timerId = 0;
        boolean running = false;
        boolean paused = false;
        boolean countingUp = false;
        long displayMillis = 0;
        long durationMillis = 0;
        long loopCount = 0;
        long loopTotal = 0;
        long now = System.currentTimeMillis();
        String title = context.getString(R.string.mode_timer);
        int color = defaultPrefs.getInt("color_primary_pref_key",
                context.getResources().getColor(R.color.hybridOrange));
        long elapsedMillis = 0;

        if (timerData != null) {
            timerId = timerData.id;
            title = (timerData.name != null && !timerData.name.isEmpty()) ? timerData.name : context.getString(R.string.mode_timer);
            color = timerData.color;

            // The duration column is multiplied by 1000, so it is stored in seconds; negative
            // values are clamped to 0.
            long durationFromCol = timerData.duration * 1000L;
            durationMillis = Math.max(0, durationFromCol);
            running = timerData.isRunning();
            paused = timerData.isPausing();
            loopCount = timerData.loopCount;
            loopTotal = timerData.loopTotal;

            // Example: a running timer whose deadline passed 5000 ms ago gives remaining -5000.
            // With count-up-finish on, the display is 5000 ms with countingUp set, shown as "+
            // 00:05"; with it off, the display is clamped to 0.
            if (running) {
                long remaining = timerData.deadline - now;

                if (remaining <= 0 && countUpFinish) {
                    displayMillis = Math.abs(remaining);
                    countingUp = true;
                } else {
                    displayMillis = Math.max(0, remaining);
                }
                // elapsedMillis keeps the signed remaining time, and createActionIcon uses it as
                // the arc fraction of the duration.
                elapsedMillis = remaining;
            } else if (paused) {
                long remaining = timerData.remaining;
                if (remaining <= 0 && countUpFinish) {
                    displayMillis = Math.abs(remaining);
                    countingUp = true;
                } else {
                    displayMillis = Math.max(0, remaining);
                }
                elapsedMillis = remaining;
            } else {
                displayMillis = durationMillis;
                elapsedMillis = durationMillis;
            }
        }

        SharedPreferences appPrefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        long delayStartTime = Math.max(0L, appPrefs.getLong("TIMER_DELAY_START_TIME", 0L)); // seconds
        String delayStateName = appPrefs.getString("TIMER_DELAY_START_STATE", String.valueOf(DelayStartState.INACTIVE));
        long delayRemainingMillis = Math.max(0L, appPrefs.getLong("TIMER_DELAY_REMAINING_MILLIS", 0L));
        DelayStartState delayState = parseState(delayStateName);
        boolean delayStopped = delayState == DelayStartState.STOPPED && delayStartTime > 0;
        // A delay counts as starting only in the RUNNING or IN_BACKGROUND states, and only with a
        // positive remaining value.
        boolean delayStarting =
                ((delayState == DelayStartState.RUNNING || delayState == DelayStartState.IN_BACKGROUND)
                        && delayRemainingMillis > 0);

        // When the state says the delay is active but no remaining value has been saved yet, the
        // full delay time (seconds × 1000) stands in as the remaining time.
        if (!delayStarting
                && (delayState == DelayStartState.RUNNING || delayState == DelayStartState.IN_BACKGROUND)
                && delayStartTime > 0) {
            delayStarting = true;
            delayRemainingMillis = delayStartTime * 1000L;
        }

        // During a delay the widget shows the delay countdown and clears running and paused, so
        // the label, the icon branch and toggleTimer all treat the widget as delaying.
        if (delayStarting) {
            displayMillis = delayRemainingMillis;
            elapsedMillis = delayRemainingMillis;
            running = false;
            paused = false;
            countingUp = false;
        }

        boolean hasInfoText = ThemeColors.hasLoops(loopTotal);
        String infoText = hasInfoText
                ? ThemeColors.formatLoopInfo(loopCount, loopTotal, running || paused)
                : "";

        // Evaluated after the delay override, so a delay countdown never shows the alarm icon.
        boolean alarmScheduled = timerId > 0
                && AlarmReceiver.isActiveId(timerId)
                && !running
                && !paused
                && !delayStarting;

        return new TimerState(timerId, title, color, running, paused, alarmScheduled, elapsedMillis, displayMillis,
                countingUp, durationMillis, loopCount, loopTotal, hasInfoText, infoText, delayStopped,
                delayStarting, delayStartTime, delayRemainingMillis);
    }

    /**
     * Unknown or corrupt stored names fall back to INACTIVE, so a bad preference value shows a
     * normal timer instead of throwing.
     */
    public static DelayStartState parseState(String raw) {
        try {
            return DelayStartState.valueOf(raw);
        } catch (IllegalArgumentException exception) {
            return DelayStartState.INACTIVE;
        }
    }

    /**
     * Returns the timer whose id is saved as selected, or else the first row of an unfiltered
     * query, or null when the table is empty or a query throws. The row is read into TimerData
     * before return, and the finally block then closes the cursor.
     */
    public static TimerTable.TimerData loadSelectedTimer(Context context) {
        SqliteTable table = new TimerTable(ThemeColors.getDatabase(context));
        SharedPreferences prefs = context.getSharedPreferences("timerPrefs", Context.MODE_PRIVATE);
        long selectedId = prefs.getLong("selectedTimerId", -1);
        Cursor cursor = null;

        try {
            if (selectedId > 0) {
                cursor = table.queryById(String.valueOf(selectedId), TimerTable.TimerData.COLUMNS, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    return new TimerTable.TimerData(cursor);
                }
                // The first cursor is closed and nulled before being reused, so the finally block
                // cannot close it twice or leak it.
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
            }

            cursor = table.query(TimerTable.TimerData.COLUMNS, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return new TimerTable.TimerData(cursor);
            }
        } catch (RuntimeException e) {
            // A failed query is treated as no timer.
        } finally {
            if (cursor != null) cursor.close();
        }

        return null;
    }

    /**
     * Checks state in the same priority as the icon: delay start, then running, then paused, then
     * start.
     */
    public static String getActionLabel(Context context, TimerState timerState) {
        if (timerState.delayStarting) {
            return context.getString(R.string.delay_start);
        }
        if (timerState.running) {
            return context.getString(R.string.pause);
        }
        if (timerState.paused) {
            return context.getString(R.string.resume);
        }
        return context.getString(R.string.start);
    }

    /**
     * Negative input is clamped to 0. Hours appear only when nonzero: 3725000 ms is 3725 s, giving
     * "01:02:05", while 65000 ms gives "01:05".
     */
    public static String formatElapsed(long millis) {
        long safeMillis = Math.max(0, millis);
        long totalSeconds = safeMillis / 1000;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;

        if (hours > 0) {
            return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
        }

        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    /**
     * Styles the formatted time: everything except the last two characters (the seconds) gets the
     * thin typeface, and the seconds get textColor.
     */
    public static CharSequence buildTimeText(String timeText,
                                              boolean countingUp,
                                              int textColor,
                                              int zeroTimeColor) {
        SpannableStringBuilder timeSpan = new SpannableStringBuilder(timeText);
        ForegroundColorSpan timeColorSpan = new ForegroundColorSpan(textColor);
        ForegroundColorSpan zeroTimeColorSpan = new ForegroundColorSpan(zeroTimeColor);
        TypefaceSpan thinTypeface = new TypefaceSpan("sans-serif-thin");
        // Because formatElapsed adds hours only when they are nonzero, "00:00" can only be the
        // whole string; the five-character span then dims the full zero time.
        int zeroEnd = Math.min(5, timeSpan.length());
        int dotStart = timeSpan.length() - 2;

        // Math.max guards strings shorter than two characters, where dotStart would be negative
        // and setSpan would throw.
        timeSpan.setSpan(thinTypeface, 0, Math.max(0, dotStart), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        timeSpan.setSpan(timeColorSpan, Math.max(0, dotStart), timeSpan.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        if (timeText.startsWith("00:00")) {
            timeSpan.setSpan(zeroTimeColorSpan, 0, zeroEnd, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }

        if (!countingUp) {
            return timeSpan;
        }

        // Count-up time after the deadline gets a thin "+ " prefix at 70% size; fitTimeTextSize
        // measures the same prefix so the result still fits.
        SpannableStringBuilder upPrefix = new SpannableStringBuilder("+ ");

        upPrefix.setSpan(new TypefaceSpan("sans-serif-thin"), 0, upPrefix.length(),
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        upPrefix.setSpan(new RelativeSizeSpan(0.7f), 0, upPrefix.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return TextUtils.concat(upPrefix, timeSpan);
    }

    /**
     * Picks a font size in sp from the widget's reported size, then shrinks it if the text would
     * overflow the space left beside the button. The largest of the min and max options is used;
     * missing options fall back to 220×110 dp (full) or 110×60 dp (compact).
     */
    public static float fitTimeTextSize(Context context,
                                         AppWidgetManager appWidgetManager,
                                         int appWidgetId,
                                         boolean compact,
                                         String timeText,
                                         boolean countingUp) {
        android.os.Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
        int minWidth = options != null ? options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0) : 0;
        int maxWidth = options != null ? options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 0) : 0;
        int minHeight = options != null ? options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0) : 0;
        int maxHeight = options != null ? options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0) : 0;

        int width = Math.max(minWidth, maxWidth);
        int height = Math.max(minHeight, maxHeight);
        if (width <= 0) width = compact ? 110 : 220;
        if (height <= 0) height = compact ? 60 : 110;

        // Example with the full-size defaults: min(220, 110) × 0.38 = 41.8, within 28–42, so 41.8
        // sp. In compact: min(110, 60) × 0.40 = 24, hitting the 24 sp cap.
        float size = compact ? Math.min(width, height) * 0.40f : Math.min(width, height) * 0.38f;
        float minSize = compact ? 18f : 28f;
        float maxSize = compact ? 24f : 42f;
        size = Math.max(minSize, Math.min(maxSize, size));

        String measuredText = countingUp ? "+ " + timeText : timeText;
        if (!TextUtils.isEmpty(measuredText)) {
            int timeColumnWidthDp = width > 0 ? width : (compact ? 110 : 220);
            // Subtracts a fixed dp allowance (100 full, 81 compact) for the action button and
            // padding; in compact 110 dp leaves 29 dp for the text.
            float availableWidthDp = timeColumnWidthDp - (compact ? 81f : 100f);
            if (availableWidthDp > 0) {
                float availableWidthPx = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        availableWidthDp,
                        context.getResources().getDisplayMetrics()
                );
                Paint measuredPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                measuredPaint.setTextSize(TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_SP,
                        size,
                        context.getResources().getDisplayMetrics()
                ));

                // The measurement uses a default Paint, not the thin typeface, at the candidate
                // size converted from sp to px, so it compares against the pixel width.
                float measuredWidth = measuredPaint.measureText(measuredText);
                if (measuredWidth > availableWidthPx) {
                    // Scales the size by the overflow ratio, e.g. text measuring 150 px in 120 px
                    // shrinks 41.8 sp to 33.4 sp, never below 12 sp.
                    return Math.max(12f, Math.min(size, availableWidthPx / measuredWidth * size));
                }
            }
        }

        return size;
    }

    /**
     * Chooses the accent from the timer's colour, or from preferences when that colour is 0, and
     * derives contrasting text colours from the background's darkness. Any runtime failure while
     * reading preferences or resources falls back to a fixed set with white text.
     */
    public static WidgetColors loadWidgetColors(Context context, int fallbackColor) {
        int primaryFallback = fallbackColor != 0 ? fallbackColor : -26624;
        try {
            SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            int primary = fallbackColor != 0
                    ? fallbackColor
                    : defaultPrefs.getInt("color_primary_pref_key",
                    context.getResources().getColor(R.color.hybridOrange));
            int background = defaultPrefs.getInt("color_background_pref_key",
                    context.getResources().getColor(R.color.colorBrownBackground));

            // An accent equal to the background would vanish against it, so it is lightened on a
            // dark background or darkened on a light one.
            if (background == primary) {
                primary = ThemeColors.isDarkColor(background)
                        ? ThemeColors.lighten(background, 0.2)
                        : ThemeColors.darken(background);
            }

            int textColor = ThemeColors.isDarkColor(background) ? Color.WHITE : Color.BLACK;
            int timeColor = textColor == Color.WHITE ? 0x4DFFFFFF : 0x4D424242;

            return new WidgetColors(primary, background, textColor, timeColor);
        } catch (RuntimeException e) {
            int background = 0xF21D1B19;
            return new WidgetColors(primaryFallback, background, Color.WHITE, 0x4DFFFFFF);
        }
    }

    /**
     * Replaces the alpha byte and keeps the RGB; alpha is masked to 0–255, so 300 becomes 44.
     */
    public static int withAlpha(int color, int alpha) {
        return ((alpha & 0xFF) << 24) | (color & 0x00FFFFFF);
    }

    /**
     * RemoteViews.setColorStateList exists only from Android 12 (API 31), so older versions keep
     * the card background the layout defines.
     */
    public static void applyCardTint(RemoteViews views, int accentColor) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            views.setColorStateList(
                    R.id.widget_timer_card,
                    "setBackgroundTintList",
                    ColorStateList.valueOf(accentColor)
            );
        }
    }

    /**
     * Draws the primary button as a square bitmap: a faint full ring, a progress arc in the timer
     * colour, a filled inner disc and a centred state icon. All sizes derive from the radius, so
     * the drawing scales with density and the compact size.
     */
    public static Bitmap createActionIcon(Context context,
                                           TimerState timerState,
                                           float sizeDp,
                                           int trackColor) {
        int sizePx = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                sizeDp,
                context.getResources().getDisplayMetrics()
        );

        if (sizePx <= 0) return null;

        Bitmap bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        float cx = sizePx / 2f;
        float cy = sizePx / 2f;
        float radius = Math.min(cx, cy);
        float arcStroke = radius / 8f;
        // Idle means nothing is counting or pending; the inner disc then uses the faint track
        // colour instead of the timer colour.
        boolean idle = !timerState.running
                && !timerState.delayStarting
                && !timerState.alarmScheduled;

        int emptyArcColor = ThemeColors.isDarkColor(trackColor)
                ? 0x20FFFFFF
                : 0x20000000;

        Paint arcBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arcBackgroundPaint.setStyle(Paint.Style.STROKE);
        arcBackgroundPaint.setStrokeWidth(arcStroke);
        arcBackgroundPaint.setColor(emptyArcColor);

        Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setStrokeWidth(arcStroke);
        arcPaint.setColor(timerState.color);

        Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setStyle(Paint.Style.FILL);
        if (idle) {
            backgroundPaint.setColor(emptyArcColor);
        } else {
            backgroundPaint.setColor(timerState.color);
        }

        // The ring radius is radius/1.15 ≈ 0.87r plus half the stroke (r/16 ≈ 0.06r), about 0.93r,
        // so the stroke stays inside the bitmap.
        float arcInset = radius / 1.15f;
        canvas.drawCircle(cx, cy, arcInset, arcBackgroundPaint);

        // Example: a running 60000 ms timer with 15000 ms remaining sweeps 360 × 15000 / 60000 =
        // 90°, a quarter ring starting at the top (-90°). A delay sweeps remaining millis over the
        // delay seconds × 1000.
        float sweepAngle = 0f;
        if ((timerState.running || timerState.paused) && timerState.durationMillis > 0) {
            if (timerState.elapsedMillis > 0) {
                sweepAngle = 360f * timerState.elapsedMillis / timerState.durationMillis;
            }
        } else if (timerState.delayStarting && timerState.delayStartMillis > 0) {
            sweepAngle = 360f * timerState.delayRemainingMillis / (timerState.delayStartMillis * 1000);
        }

        // Clamping keeps overtime (negative remaining) at no arc and bad data at one full circle.
        sweepAngle = Math.max(0f, Math.min(360f, sweepAngle));
        if (sweepAngle > 0f) {
            RectF oval = new RectF(cx - arcInset, cy - arcInset, cx + arcInset, cy + arcInset);
            canvas.drawArc(oval, -90f, sweepAngle, false, arcPaint);
        }

        // The inner disc radius r/1.6 stays inside the ring, leaving a gap between fill and
        // progress arc.
        canvas.drawCircle(cx, cy, radius / 1.6f, backgroundPaint);

        Drawable icon;
        boolean icondColorEnabled;
        int iconTint;
        int iconAlpha = 255;
        // Paused timers fall into the play branch unless an alarm is scheduled, and alarmScheduled
        // is never true while paused, so paused always shows play.
        if (timerState.delayStarting) {
            icon = ContextCompat.getDrawable(context, R.drawable.baseline_timelapse_24);
            iconTint = ThemeColors.isDarkColor(timerState.color) ? Color.WHITE : Color.BLACK;
            icondColorEnabled = true;
        } else if (timerState.running) {
            icon = ContextCompat.getDrawable(context, R.drawable.pause_icon_widget);
            iconTint = ThemeColors.isDarkColor(timerState.color) ? Color.WHITE : Color.BLACK;
            icondColorEnabled = true;
        } else if (!timerState.alarmScheduled) {
            icon = ContextCompat.getDrawable(context, R.drawable.play_icon_widget);
            iconTint = Color.WHITE;
            icondColorEnabled = false;
            iconAlpha = 128;
        } else {
            icon = ContextCompat.getDrawable(context, R.drawable.baseline_notifications_active_24);
            iconTint = ThemeColors.isDarkColor(timerState.color) ? Color.WHITE : Color.BLACK;
            icondColorEnabled = true;
        }

        if (icon != null) {
            // Play and pause icons shift right by r/40 px (at least 1) for optical centring; the
            // alarm icon is not shifted.
            int leftAddition = timerState.alarmScheduled
                    ? 0
                    : Math.max(1, (int) (radius / 40f));
            int iconW = Math.max(1, (int) (radius / 4f));
            int iconH = Math.max(1, (int) (radius / 4f));
            int iconPadding = Math.max(0, (int) (radius / 100f));
            int iconPadding2 = Math.max(0, (int) (radius / 60f));
            int iconLeft = (int) (cx + leftAddition - iconW) - iconPadding;
            int iconTop = (int) (cy - iconH) - iconPadding2;
            int iconRight = (int) (cx + leftAddition + iconW) + iconPadding;
            int iconBottom = (int) (cy + iconH) + iconPadding2;

            // mutate() gives this drawable its own state, so the tint and alpha set here do not
            // change other users of the same resource.
            icon = icon.mutate();
            if (icondColorEnabled) {
                icon.setTint(iconTint);
            }
            icon.setAlpha(iconAlpha);
            icon.setBounds(iconLeft, iconTop, iconRight, iconBottom);
            icon.draw(canvas);
        }

        return bitmap;
    }

    /**
     * Opens MainActivity with an extra of 2 under the open-mode key; SINGLE_TOP and
     * REORDER_TO_FRONT bring back an existing instance instead of stacking a new one.
     */
    public static PendingIntent createOpenAppIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.setAction(ACTION_OPEN_TIMER);
        intent.putExtra("com.lansabex.stopwatch.intent.extra.OPEN_MODE", 2);
        return PendingIntent.getActivity(context, 2100, intent, pendingIntentFlags());
    }

    /**
     * Broadcasts go explicitly to this provider class, so onReceive here handles the action.
     */
    public static PendingIntent createBroadcastIntent(Context context, String action, int requestCode) {
        Intent intent = new Intent(context, TimerWidgetProvider.class);
        intent.setAction(action);
        return PendingIntent.getBroadcast(context, requestCode, intent, pendingIntentFlags());
    }

    /**
     * UPDATE_CURRENT refreshes an existing PendingIntent with the same request code, and IMMUTABLE
     * is required for PendingIntents on Android 12 and later.
     */
    public static int pendingIntentFlags() {
        return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    }

    /**
     * The layout used for system-driven updates of this provider; updateAllWidgets passes layouts
     * directly instead.
     */
    public int getLayoutId() {
        return R.layout.widget_timer;
    }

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
     * Resizing changes the option sizes read by fitTimeTextSize, so the widget is rebuilt to refit
     * the time text.
     */
    @Override
    public void onAppWidgetOptionsChanged(Context context,
                                          AppWidgetManager appWidgetManager,
                                          int appWidgetId,
                                          android.os.Bundle newOptions) {
        if (context == null || appWidgetManager == null) return;
        updateWidget(context, appWidgetManager, appWidgetId, getLayoutId());
    }

    @Override
    public void onEnabled(Context context) {
        updateAllWidgets(context);
    }

    /**
     * Handles the private toggle and reset actions with the application context, then redraws
     * every widget of both classes. Any other action goes to the base class, which dispatches
     * standard widget broadcasts to onUpdate and the other callbacks.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) {
            super.onReceive(context, intent);
            return;
        }

        String action = intent.getAction();
        Context appContext = context.getApplicationContext();

        if (ACTION_TOGGLE_TIMER.equals(action)) {
            toggleTimer(appContext);
            updateAllWidgets(appContext);
            return;
        }

        if (ACTION_RESET_TIMER.equals(action)) {
            resetTimer(appContext);
            updateAllWidgets(appContext);
            return;
        }

        super.onReceive(context, intent);
    }
}
