/*
 * Schedules countdown timers, reacts when they fire or when a notification, widget or action
 * button sends a command, and drives the ringing, vibration and notifications of a finished timer.
 * scheduleAlarm hands long timers to AlarmManager.setAlarmClock and posts a main-thread Runnable
 * for short ones; both end in a broadcast to onReceive. onReceive first handles the named action
 * intents, then treats anything else as a deadline: it finishes a loop-less timer, advances and
 * reschedules a looping one, or marks its last loop through saveAndRefresh. Static fields (player,
 * vibrator, wake lock, active ids, pending Runnables, saved volume) are shared across receiver
 * instances in the process. Per-instance fields such as the notification builders, repeatTimeoutMs
 * and timeoutDisabled are set by showTimerNotification before applyAlarmEffects, playSound and
 * onPrepared read them. Stopping goes through dismissNotification, then stopAlarmSound, then
 * restoreVolume.
 */
package com.lansabex.stopwatch.timer;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Icon;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.lansabex.stopwatch.MainActivity;
import com.lansabex.stopwatch.R;
import com.lansabex.stopwatch.StopwatchApplication;
import com.lansabex.stopwatch.timer.TimerTable.TimerData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

import unnamed.SqliteTable;
import unnamed.ThemeColors;

/**
 * BroadcastReceiver responsible for:
 * - schedule timer with alarm
 * - ringing sound
 * - notifications
 */
public class AlarmReceiver extends BroadcastReceiver implements MediaPlayer.OnPreparedListener {
    /**
     * Set in onReceive when the repeat timeout preference is zero. While true,
     * showTimerNotification does not post, and onPrepared posts the notification with the sound's
     * length as its timeout.
     */
    public boolean timeoutDisabled;
    /**
     * ACTION_STOP_REPEAT_SOUND broadcast for the current timer, built in showTimerNotification.
     * The Runnables made by scheduleRepeat read this field when they run, so they send whatever
     * intent it holds at that moment.
     */
    public Intent repeatIntent;
    /**
     * Milliseconds used as the loop notification's timeout and as the delay in scheduleRepeat.
     * onReceive fills it from preferences; applyAlarmEffects, the playSound catch block and
     * onPrepared may overwrite it before it is used.
     */
    public long repeatTimeoutMs;
    public NotificationManager notificationManager;
    /**
     * Builder for the loop notification below Android O. Below O, applyAlarmEffects,
     * showTimerNotification and onPrepared call build on it, so showTimerNotification must create
     * it first.
     */
    public NotificationCompat.Builder compatBuilder;
    /**
     * Last built loop notification, posted under the id parsed from notificationTag by whichever
     * of showTimerNotification, applyAlarmEffects or onPrepared runs last.
     */
    public Notification notification;
    /**
     * Builder for the loop notification on Android O and above. applyAlarmEffects and onPrepared
     * change its timeout before it is built.
     */
    public Notification.Builder notificationBuilder;
    public NotificationCompat.Builder legacyBuilder;
    /**
     * Lets resetTimer act while ThemeColors.DEBUG_MODE is on; both reset actions in onReceive set
     * it first.
     */
    public boolean resetRequested;
    /**
     * Set by applyAlarmEffects only for an intermediate or endless loop. onPrepared and the
     * playSound failure path check it to decide whether the notification timeout follows the
     * sound.
     */
    public boolean alarmRinging;
    public long soundDataId;              // id của timer đang reset alarm lặp lại bằng Handler
    public Context soundContext;          // context dùng chung cho playSound
    /**
     * One player for the whole process: playSound releases the previous one before creating
     * another, so a new alarm cuts off the old sound.
     */
    public static MediaPlayer mediaPlayer;
    /**
     * Decimal string "8888" followed by the timer id. It is parsed to the int notification id, so
     * id 42 gives 888842.
     */
    public String notificationTag;
    /**
     * Fetched lazily in onReceive. applyAlarmEffects calls vibrate on it without a null check, so
     * it must be set before effects run.
     */
    public static Vibrator vibrator;
    /**
     * Main-looper handler that runs the Runnables for short timers posted by scheduleAlarm.
     */
    public static Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Timer id mapped to its pending short-timer Runnable. The Runnable fires only while its id is
     * still a key, so removing the entry is enough to silence it even if it stays posted.
     */
    public static Map<Long, Runnable> scheduledAlarms = new HashMap<>();

    /**
     * Finish notification timeout in milliseconds, read from the "alarm_time_out_key" preference
     * in showFinishNotification.
     */
    public int finishTimeoutMs;
    /**
     * Stream whose volume playSound raises. An unrecognised ringtone setting leaves the previous
     * value in place.
     */
    public int streamType;
    /**
     * Audio route name read from "AudiolistPref" in onReceive. playSound maps "ringtone", "alarm",
     * "media" and "notification" to a stream and usage.
     */
    public String ringtoneSetting;
    /**
     * Stream volume before playSound raised it to maximum. -1 means there is nothing to restore.
     */
    public static int savedVolume = -1;
    public static int savedStreamType = -1;
    /**
     * Application context kept so the static restoreVolume can reach AudioManager after the
     * receiver call has returned.
     */
    public static Context volumeContext;

    /**
     * Extra put on the main activity intents; handleClearNotification acts only when it is true.
     */
    public static final String EXTRA_CLEAR_NOTIFICATION =
            TimerFragment.packageName + ".intent.extra.CLEAR_NOTIFICATION";

    public static final Handler repeatHandler = new Handler(Looper.getMainLooper());
    /**
     * Timer id mapped to every compat repeat Runnable still posted for it, so cancelPendingRepeats
     * can remove all of them at once.
     */
    public static Map<Long, List<Runnable>> pendingRepeats = new java.util.HashMap<>();

    /**
     * Timer whose effects started most recently. dismissNotification stops the shared sound and
     * vibration only when the dismissed id matches it.
     */
    public static long currentAlarmId = 0;
    public static PowerManager.WakeLock wakeLock;
    /**
     * Ids of timers whose alarm is currently shown. It is synchronized because it is static and
     * read from adapters and widgets; add and remove refresh the list only when the set actually
     * changed.
     */
    public static final Set<Long> activeIds = Collections.synchronizedSet(new HashSet<>());
    /**
     * True from onPrepared's start of playback until stopAlarmSound releases the player.
     */
    public static boolean soundPlaying;
    public static Map orderedPending = new LinkedHashMap<>();
    /**
     * Channel of the most recent loop notification on O and above. applyAlarmEffects changes its
     * sound and vibration settings after showTimerNotification creates it.
     */
    public static NotificationChannel timerChannel;

    /**
     * Lập lịch hẹn giờ cho TimerData (giống AlarmManager).
     */
    public static void scheduleAlarm(Context context, TimerData timer) {
        // Below O, compat repeat tasks from an earlier loop of this timer are dropped so they
        // cannot dismiss the new loop's notification.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            cancelPendingRepeats(timer.id);
        }
        // Thời gian dài: đặt báo thức bằng setAlarmClock
        if (timer.duration > ThemeColors.shortTimerSeconds) {
            // The per-timer data URI keeps each timer's PendingIntent separate even though every
            // one uses request code 0. FLAG_UPDATE_CURRENT refreshes the extras of an existing
            // one.
            PendingIntent pendingIntent = buildTimerIntent(context, timer);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null) {
                // timer.deadline is wall-clock milliseconds, as setAlarmClock expects. The same
                // broadcast doubles as the show intent for the system's next-alarm display.
                AlarmManager.AlarmClockInfo info = new AlarmManager.AlarmClockInfo(timer.deadline, pendingIntent);
                alarmManager.setAlarmClock(info, pendingIntent);
            }
            // Removing the map entry makes any Handler Runnable still posted for this timer a
            // no-op when it runs.
            scheduledAlarms.remove(timer.id);
            return;
        }

        // Thời gian ngắn: dùng Handler để kích hoạt khi tới hạn
        final long deadline = timer.deadline;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Fires only if the entry was not cancelled and the deadline has not moved. The
                // broadcast then takes the same onReceive path as an AlarmManager delivery.
                if (scheduledAlarms.containsKey(timer.id) && deadline == timer.deadline) {
                    Intent i = new Intent(context, AlarmReceiver.class);
                    i.setData(Uri.fromParts("android-app", TimerFragment.packageName + "/" + timer.id, null));
                    i.putExtras(timer.toBundle());
                    context.sendBroadcast(i);
                    scheduledAlarms.remove(timer.id);
                }
            }
        };
        // A deadline already in the past gives a negative delay, and the Handler runs the Runnable
        // as soon as possible.
        mainHandler.postDelayed(runnable, timer.deadline - System.currentTimeMillis());
        scheduledAlarms.put(timer.id, runnable);
    }

    /**
     * Hủy tất cả repeat tasks cho timerId
     */
    public static void cancelPendingRepeats(long timerId) {
        // Each id can hold several Runnables because scheduleRepeat may be called more than once
        // per alarm; all of them are removed together.
        List<Runnable> list = pendingRepeats.get(timerId);
        if (list != null) {
            for (Runnable r : list) repeatHandler.removeCallbacks(r);
            pendingRepeats.remove(timerId);
        }
    }


    /**
     * Hủy lịch hẹn cũ (nếu có) đã đặt bằng Handler
     */
    public static void cancelScheduledAlarm(long timerId) {
        // Removes both the posted callback and the map entry, so the Runnable neither runs nor
        // passes its containsKey check.
        Runnable runnable = scheduledAlarms.get(timerId);
        if (runnable != null) {
            mainHandler.removeCallbacks(runnable);
            scheduledAlarms.remove(timerId);
        }
    }

    /**
     * Dừng hẹn giờ cho TimerData (giống AlarmManager).
     */
    public static void cancelTimer(Context context, TimerData timer) {
        // Hủy AlarmManager
        PendingIntent pendingIntent = buildAlarmIntent(context, timer);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.cancel(pendingIntent);
        }

        // Hủy Handler cũ (nếu từng schedule)
        cancelScheduledAlarm(timer.id);

        // Xóa Notification nếu có
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears a notification posted under the raw timer id, then dismissNotification clears the
        // "8888"-prefixed one and stops the sound.
        if (nm != null) nm.cancel((int) timer.id);

        // The id is built by text concatenation, so timer 7 gives 88887. Ids of up to five digits
        // fit an int; a six-digit id makes a ten-digit number above Integer.MAX_VALUE, and
        // parseInt throws NumberFormatException.
        dismissNotification(context, Integer.parseInt("8888" + timer.id), timer.id);
    }

    /**
     * Same intent as buildTimerIntent but with FLAG_CANCEL_CURRENT. It is used only to obtain a
     * matching PendingIntent for cancelling.
     */
    public static PendingIntent buildAlarmIntent(Context context, TimerData timer) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setData(Uri.fromParts("android-app", TimerFragment.packageName + "/" + timer.id, null));
        intent.putExtras(timer.toBundle());
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Used for setAlarmClock. FLAG_UPDATE_CURRENT keeps the same PendingIntent and replaces its
     * extras with the current timer state.
     */
    public static PendingIntent buildTimerIntent(Context context, TimerData timer) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setData(Uri.fromParts("android-app", TimerFragment.packageName + "/" + timer.id, null));
        intent.putExtras(timer.toBundle());
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Dismisses the notification and stops the alarm sound for a specific timer ID.
     * This method is the primary action handler for the 'Stop' button.
     * @param context The context.
     * @param notificationId The notification ID.
     * @param dataId The unique ID of the timer being stopped.
     */
    public static void dismissNotification(Context context, int notificationId, long dataId) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.cancel(notificationId);
        }

        // Ids of zero or below are ignored, and the list is refreshed only if the id was actually
        // present.
        removeActiveId(dataId);
        // The timer widgets' button shows a bell while the timer's alarm is active.
        TimerWidgetProvider.updateAllWidgets(context.getApplicationContext());

        // Stop the sound and vibration if the dismissed alarm is the currently playing one.
        if (currentAlarmId == dataId) {
            stopAlarmSound();
        }
    }

    /**
     * Stops the alarm sound and vibration regardless of the specific alarm ID.
     */
    public static void stopAlarmSound() {
        // Volume is restored first, so a raised stream goes back to its level even when no player
        // exists.
        restoreVolume();
        if (mediaPlayer != null) {
            try {
                mediaPlayer.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Nulling the field stops playSound from releasing this player a second time.
            mediaPlayer = null;
            soundPlaying = false;
        }
        // Cancels both the endless reset pattern and the single repeat buzz started by
        // applyAlarmEffects.
        if (vibrator != null) vibrator.cancel();
    }

    /**
     * Runs on the main activity intent built by buildMainActivityIntent or showFinishNotification.
     * It removes every notification of the app and clears all active ids, but does not stop the
     * sound.
     */
    public static void handleClearNotification(Context context, Intent intent) {
        if (intent.getBooleanExtra(EXTRA_CLEAR_NOTIFICATION, false)) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                // cancelAll removes every notification this app posted, including loop
                // notifications of other timers.
                nm.cancelAll();
            }
            if (!activeIds.isEmpty()) {
                activeIds.clear();
                TimerFragment.notifyAdapter();
            }
        }
    }

    public static void removeActiveId(long id) {
        if (id > 0 && activeIds.remove(id)) {
            TimerFragment.notifyAdapter();
        }
    }

    /**
     * Does nothing below O or with a null argument. If the channel's group is rejected with
     * IllegalArgumentException, it retries once without a group. Any other failure is logged, not
     * thrown, so the notification is still attempted.
     */
    public static void createChannelSafely(
            NotificationManager notificationManager,
            NotificationChannel channel
    ) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || notificationManager == null || channel == null) {
            return;
        }
        try {
            notificationManager.createNotificationChannel(channel);
        } catch (IllegalArgumentException groupError) {
            Log.w("AlarmReceiver", "Unable to create grouped timer notification channel; retrying without group", groupError);
            // Clearing the group turns a group problem into a plain channel creation.
            channel.setGroup(null);
            try {
                notificationManager.createNotificationChannel(channel);
            } catch (RuntimeException channelError) {
                Log.e("AlarmReceiver", "Unable to create timer notification channel", channelError);
            }
        } catch (RuntimeException channelError) {
            Log.e("AlarmReceiver", "Unable to create timer notification channel", channelError);
        }
    }

    /**
     * Creates the two groups that loop and no-loop channels are filed under. It runs before
     * createChannelSafely so that setGroup normally names an existing group.
     */
    public static void createChannelGroups(NotificationManager notificationManager) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || notificationManager == null) {
            return;
        }
        try {
            notificationManager.createNotificationChannelGroup(
                    new NotificationChannelGroup("timer_loop_group", "Timers repeat"));
            notificationManager.createNotificationChannelGroup(
                    new NotificationChannelGroup("timer_normal_group", "Timers no repeat"));
        } catch (RuntimeException groupError) {
            Log.w("AlarmReceiver", "Unable to create timer notification channel groups", groupError);
        }
    }

    public static boolean isActiveId(long id) {
        return activeIds.contains(id);
    }

    /**
     * Starts vibration and sound for the firing timer and adjusts the notification to match. It
     * relies on showTimerNotification having set the builders, timerChannel and notificationTag.
     */
    public void applyAlarmEffects(Context context, TimerData timer) {
        currentAlarmId = timer.id;
        // vibrateSound holds four 0/1 digits: vibrate on finish, sound on finish, vibrate on
        // repeat, sound on repeat. 1011 means vibrate on finish, silent finish, and vibrate plus
        // sound on each repeat.
        String options = String.valueOf(timer.vibrateSound);
        // Fewer than four digits falls back to 1111 (everything on); a stored 111, for example,
        // has only three digits.
        if (options.length() < 4) {
            options = String.valueOf(1111);
        }
        String isVibrateReset = options.substring(0, 1);
        String isSoundReset = options.substring(1, 2);
        String isVibrateRepeat = options.substring(2, 3);
        String isSoundRepeat = options.substring(3, 4);

        Uri uriRingToneTimer = null;
        Uri uriRingToneRepeat = null;
        try {
            if (timer.toneUri != null) {
                // toneUri is a JSON array whose first object has "uriTimer" and "uriRepeat". If
                // parsing fails, the URIs stay null and playSound's catch block handles the null
                // data source.
                JSONArray jsonArray = new JSONArray(timer.toneUri);
                uriRingToneTimer = Uri.parse(jsonArray.getJSONObject(0).getString("uriTimer"));
                uriRingToneRepeat = Uri.parse(jsonArray.getJSONObject(0).getString("uriRepeat"));
            } else {
                // Without custom tones, the two bundled raw resources are addressed as
                // android.resource URIs in this package.
                uriRingToneTimer = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + R.raw.alarm_old);
                uriRingToneRepeat = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + R.raw.alarm_cheerful);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // True only on the last loop of a counted timer, which saveAndRefresh marks by setting
        // loopCount equal to loopTotal.
        boolean isLooping = timer.loopTotal > 0 && timer.loopCount == timer.loopTotal;
        if (isLooping) {
            // The last loop uses its own timeout, "10sec" (10000 ms) by default, and clears
            // timeoutDisabled so showTimerNotification posts immediately.
            repeatTimeoutMs = getTimeoutPref(context, "auto_repeat_finish_alarm_time_out_key", "10sec", 10_000);
            timeoutDisabled = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (notificationBuilder != null) notificationBuilder.setTimeoutAfter(repeatTimeoutMs);
            }
        }

        // Intermediate loops and endless (-1) timers take the repeat settings. Timers without
        // loops (0) and the last loop take the finish settings in the else branch.
        if (timer.loopTotal != 0 && !isLooping) {
            alarmRinging = true;
            if (timer.duration <= ThemeColors.shortTimerSeconds) {
                // Only one wake lock is kept. The old one is released before replacing it, and
                // reference counting is off so a single release frees it. The acquire timeout is
                // shortTimerSeconds * 2000 ms.
                if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "HybridStopwatch::AlarmReceiverWakeLock");
                wakeLock.setReferenceCounted(false);
                wakeLock.acquire(ThemeColors.shortTimerSeconds * 2000L);
            }
            if (isVibrateRepeat.equals("1")) {
                // Repeat index -1 plays the pattern once: 10 ms wait, then one 300 ms buzz.
                long[] vibrationPattern = {10, 300};
                vibrator.vibrate(vibrationPattern, -1);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Channel vibration is turned off because the receiver vibrates by itself.
                    if (timerChannel != null) timerChannel.enableVibration(false);
                } else {
                    if (legacyBuilder != null) legacyBuilder.setVibrate(new long[]{0L});
                }
            }
            if (isSoundRepeat.equals("1")) {
                // Remembered so onPrepared can schedule the compat repeat for this timer.
                soundDataId = timer.id;
                // The sound loops unless timeoutDisabled is set. In that case it plays once and
                // onPrepared times the notification to the clip's length.
                playSound(context, uriRingToneRepeat, !timeoutDisabled);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (timerChannel != null) timerChannel.setSound(null, null);
                }
            } else {
                // Âm thanh lặp lại tắt thì chỉ hiển thị thông báo
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    // Below O there is no setTimeoutAfter, so a scheduleRepeat after 5000 ms sends
                    // the stop broadcast that dismisses the notification.
                    repeatTimeoutMs = 5000L;
                    scheduleRepeat(timer.id, context); // Khởi chạy repeat cho compat
                    notification = compatBuilder.build();
                } else {
                    // On O and above the notification removes itself 5000 ms after posting.
                    notificationBuilder.setTimeoutAfter(5000L);
                    if (timerChannel != null) timerChannel.setSound(null, null);
                    notification = notificationBuilder.build();
                }
                // Posting here matters when timeoutDisabled is set, because showTimerNotification
                // skips posting then and no sound will reach onPrepared.
                if (notificationManager != null) notificationManager.notify(Integer.parseInt(notificationTag), notification);
            }
        } else {
            if (isVibrateReset.equals("1")) {
                // Repeat index 0 loops the pattern: 300 ms buzz, 1000 ms pause, then again until
                // stopAlarmSound cancels it.
                long[] vibrationPattern = {0, 300, 1000};
                vibrator.vibrate(vibrationPattern, 0);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (timerChannel != null) timerChannel.enableVibration(false);
                }
            } else {
                if (legacyBuilder != null) legacyBuilder.setVibrate(new long[]{0L});
            }
            if (isSoundReset.equals("1")) {
                // On finish the sound always loops until the alarm is dismissed.
                playSound(context, uriRingToneTimer, Boolean.TRUE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (timerChannel != null) timerChannel.setSound(null, null);
                }
            }
        }
    }

    /**
     * Builds and, unless posting is deferred, posts the loop notification for a timer that just
     * fired, then calls applyAlarmEffects. Callers reach it through saveAndRefresh with loopCount
     * already advanced or set to loopTotal.
     */
    public final void showTimerNotification(Context context, TimerData timer) {
        PendingIntent notificationIntent = buildMainActivityIntent(context);

        String numberToCount;
        int smallIcon;
        // -1 marks an endless timer, shown as the infinity sign.
        if (timer.loopTotal == -1) {
            numberToCount = "∞";
            smallIcon = R.drawable.ic_all_inclusive_24dp;
        } else if (timer.loopCount == timer.loopTotal) {
            numberToCount = timer.loopTotal + " - " + context.getString(R.string.time_over);
            smallIcon = R.drawable.ic_repeat_24dp;
        } else {
            numberToCount = String.valueOf(timer.loopTotal);
            smallIcon = R.drawable.ic_repeat_24dp;
        }

        long elapsedShown = ThemeColors.loopNumber(timer.loopCount, timer.loopTotal, timer.isRunning() || timer.isPausing());
        String notificationText =
                timer.name
                        + (ThemeColors.hasLoops(timer.loopTotal)
                        ? " -  " + elapsedShown + " / " + numberToCount
                        : " - " + context.getString(R.string.time_over));

        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Also used to parse the int notification id, so the limit on id length noted for
        // cancelTimer applies here too.
        notificationTag = "8888" + timer.id;

        repeatIntent = new Intent(context, AlarmReceiver.class);
        repeatIntent.setAction("com.lansabex.stopwatch.ACTION_STOP_REPEAT_SOUND");
        repeatIntent.putExtra("dataId", timer.id);

        // Request code equals the notification id, so each timer gets its own stop PendingIntent.
        // It serves as both the Dismiss action and the delete intent, so swiping the notification
        // away also stops the sound.
        PendingIntent pendingRepeatIntent = PendingIntent.getBroadcast(context, Integer.parseInt(notificationTag),
                repeatIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Each timer gets its own channel, so timer 12 uses "12timer_loop_channel".
            String timerIdChannel = timer.id + "timer_loop_channel";
            // When this timer's channel does not exist yet, every channel whose id begins with
            // this timer id (not followed by another digit) is deleted first, so a timer never
            // keeps more than one channel.
            if (notificationManager != null && notificationManager.getNotificationChannel(timerIdChannel) == null) {
                List<NotificationChannel> notificationChannels = notificationManager.getNotificationChannels();
                for (NotificationChannel chl : notificationChannels) {
                    String chlId = chl.getId();
                    String idPrefix = String.valueOf(timer.id);
                    // For timer 1 this deletes "1timer_loop_channel" but keeps
                    // "12timer_loop_channel", because the character after the prefix is a digit
                    // there.
                    if (chlId.startsWith(idPrefix) && (chlId.length() == idPrefix.length()
                            || !Character.isDigit(chlId.charAt(idPrefix.length())))) {
                        notificationManager.deleteNotificationChannel(chl.getId());
                    }
                }
            }

            // A blank or whitespace-only name falls back to the mode_timer string as the channel
            // title.
            String channelTitle = TextUtils.isEmpty(timer.name) || timer.name.trim().isEmpty()
                    ? context.getString(R.string.mode_timer)
                    : timer.name;
            // Sound and vibration are off on the channel because applyAlarmEffects plays them
            // directly through MediaPlayer and Vibrator.
            timerChannel = new NotificationChannel(timerIdChannel, channelTitle, NotificationManager.IMPORTANCE_HIGH);
            timerChannel.setSound(null, null);
            timerChannel.enableVibration(false);

            if (timer.loopTotal == 0) {
                timerChannel.setGroup("timer_normal_group");
            } else {
                timerChannel.setGroup("timer_loop_group");
            }

            if (notificationManager != null) {
                createChannelGroups(notificationManager);
                createChannelSafely(notificationManager, timerChannel);
            }

            // Dismiss sends ACTION_STOP_REPEAT_SOUND for this timer.
            Notification.Action dismissAction = new Notification.Action.Builder(
                    Icon.createWithResource(context, R.drawable.ic_close_24dp),
                    context.getResources().getString(R.string.dismiss),
                    pendingRepeatIntent).build();
            // The timeout starts at the preference value from onReceive; applyAlarmEffects may
            // change it before build.
            notificationBuilder = new Notification.Builder(context, timerIdChannel)
                    .setWhen(System.currentTimeMillis())
                    .setContentTitle(notificationText)
                    .setSmallIcon(smallIcon)
                    .setColorized(true)
                    .setColor(timer.color)
                    .addAction(dismissAction)
                    .setContentIntent(notificationIntent)
                    .setDeleteIntent(pendingRepeatIntent)
                    .setTimeoutAfter(repeatTimeoutMs);
            // Must run after the builder exists because it edits the timeout and may build and
            // post by itself.
            applyAlarmEffects(context, timer);
        } else {
            NotificationCompat.Action dismissAction = new NotificationCompat.Action.Builder(
                    R.drawable.ic_close_24dp,
                    context.getResources().getString(R.string.dismiss),
                    pendingRepeatIntent).build();

            // Below O the channel id is only stored by NotificationCompat. setAutoCancel removes
            // the notification when it is tapped.
            compatBuilder = new NotificationCompat.Builder(context, "timer_loop_channel")
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(smallIcon)
                    .setPriority(Notification.PRIORITY_MAX)
                    .setAutoCancel(true)
                    .setColor(timer.color)
                    .setContentIntent(notificationIntent)
                    .setDeleteIntent(pendingRepeatIntent)
                    .addAction(dismissAction)
                    .setContentText(notificationText);

            applyAlarmEffects(context, timer);
        }

        // When timeoutDisabled is set, posting is left to onPrepared, which knows the sound
        // length, or has already happened in applyAlarmEffects if repeat sound is off.
        if (!timeoutDisabled) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                // Below O the timeout is emulated by a delayed stop broadcast after
                // repeatTimeoutMs.
                scheduleRepeat(timer.id, context);
                notification = compatBuilder.build();
            } else {
                notification = notificationBuilder.build();
            }
            // Only timers without loops are marked insistent.
            if (timer.loopTotal == 0) {
                notification.flags |= Notification.FLAG_INSISTENT;
            }
            if (notificationManager != null) {
                notificationManager.notify(Integer.parseInt(notificationTag), notification);
            }
        }
    }

    /**
     * Request code 1 is shared by every caller, and FLAG_UPDATE_CURRENT keeps one PendingIntent.
     * Opening the app through it reuses the existing activity and, through
     * EXTRA_CLEAR_NOTIFICATION, clears all notifications and active ids.
     */
    public static PendingIntent buildMainActivityIntent(Context context) {
        Intent intent = new Intent(context, com.lansabex.stopwatch.MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra(EXTRA_CLEAR_NOTIFICATION, true);
        return PendingIntent.getActivity(context, 1, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Ids of zero or below are ignored; the list refreshes only when the id is new.
     */
    public static void addActiveId(long id) {
        if (id > 0 && activeIds.add(id)) {
            TimerFragment.notifyAdapter();
        }
    }

    /**
     * On O and above it also requires the finish channel not to be blocked. Below O only the
     * app-wide switch counts.
     */
    public Boolean isNotificationEnabled(Context context) {
        boolean notificationON = NotificationManagerCompat.from(context).areNotificationsEnabled();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationON) {
            NotificationManager notificationManager = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);
            // getNotificationChannel returns null for an unknown id, so this relies on
            // showFinishNotification having created "timer_finish_channel" first.
            NotificationChannel channel = notificationManager.getNotificationChannel("timer_finish_channel");
            return channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
        }
        return notificationON;
    }

    /**
     * Posts the finish notification with a full-screen TimerAlarmWindow on O and above and does
     * nothing below O; onReceive calls it only on P and above. Sound and vibration come from
     * applyAlarmEffects, which onReceive calls afterwards.
     */
    public void showFinishNotification(final Context context, final TimerData timer) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Default "10min" maps to 600000 ms; the long is narrowed to int for setTimeoutAfter
            // and the Handler delays.
            finishTimeoutMs = (int) getTimeoutPref(context, "alarm_time_out_key", "10min", 600000L);
            Intent fullScreenIntent = new Intent(context, TimerAlarmWindow.class);
            fullScreenIntent.setData(
                    Uri.fromParts("android-app", TimerFragment.packageName + "/" + timer.id, null));
            Bundle bundle = timer.toBundle();
            fullScreenIntent.putExtras(bundle);

            Intent deleteIntent = new Intent(context, AlarmReceiver.class);
            deleteIntent.setAction("com.lansabex.stopwatch.ACTION_STOP_TIMER");
            deleteIntent.putExtras(bundle);

            int notificationId = Integer.parseInt("8888" + timer.id);
            // The activity and broadcast PendingIntents share the notification id as request code
            // but stay separate because one is an activity and the other a broadcast.
            PendingIntent pendingFullScreenIntent = PendingIntent.getActivity(context, notificationId,
                    fullScreenIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // Swiping or dismissing sends ACTION_STOP_TIMER, which onReceive turns into
            // dismissNotification.
            PendingIntent pendingDeleteIntent = PendingIntent.getBroadcast(context, notificationId,
                    deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // Channel sound and vibration stay off; the receiver produces them itself.
            NotificationChannel channel = new NotificationChannel("timer_finish_channel", "Timer finish", NotificationManager.IMPORTANCE_HIGH);
            channel.setSound(null, null);
            channel.enableVibration(false);
            Notification.Action actionDelete = new Notification.Action.Builder(
                    Icon.createWithResource(context, R.drawable.ic_close_24dp),
                    context.getResources().getString(R.string.dismiss), pendingDeleteIntent).build();
            Intent mainActivityIntent = new Intent(context, com.lansabex.stopwatch.MainActivity.class);
            mainActivityIntent.setFlags(
                    Intent.FLAG_ACTIVITY_SINGLE_TOP |
                            Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            mainActivityIntent.putExtra(EXTRA_CLEAR_NOTIFICATION, true);
            // Identical to buildMainActivityIntent, so both resolve to the same PendingIntent.
            PendingIntent pendingMainIntent = PendingIntent.getActivity(context, 1, mainActivityIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification.Builder builder = new Notification.Builder(context, "timer_finish_channel")
                    .setContentTitle(timer.name)
                    .setContentText(context.getResources().getString(R.string.time_over))
                    .setContentIntent(pendingMainIntent)
                    .setDeleteIntent(pendingDeleteIntent)
                    .setFullScreenIntent(pendingFullScreenIntent, true)
                    .setColor(timer.color)
                    .addAction(actionDelete)
                    .setCategory(Notification.CATEGORY_ALARM)
                    .setTimeoutAfter(finishTimeoutMs)
                    .setSmallIcon(R.drawable.baseline_notifications_active_24);
            // A reset button is added only in debug mode. Its different action keeps it apart from
            // the delete broadcast with the same request code.
            if (ThemeColors.DEBUG_MODE) {
                Intent resetIntent = new Intent(context, AlarmReceiver.class);
                resetIntent.setAction("com.lansabex.stopwatch.RESET_TIMER");
                resetIntent.putExtras(bundle);
                PendingIntent pendingResetIntent = PendingIntent.getBroadcast(context, notificationId,
                        resetIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                Notification.Action actionReset = new Notification.Action.Builder(
                        Icon.createWithResource(context, R.drawable.ic_replay_24dp),
                        context.getResources().getString(R.string.reset), pendingResetIntent).build();
                builder.addAction(actionReset);
            }
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
                notificationManager.notify(notificationId, builder.build());
            }

            // For very short timeouts, 2000 ms or less, a Handler also calls dismissNotification
            // so the sound stops when the notification expires. The Handler uses the looper of the
            // calling thread.
            if (finishTimeoutMs <= 2000)
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismissNotification(context, Integer.parseInt("8888" + timer.id), timer.id);
                    }
                }, finishTimeoutMs);

            // With notifications blocked nothing visible can dismiss the alarm, so a toast
            // announces the timeout and a Handler stops it after finishTimeoutMs.
            if (!this.isNotificationEnabled(context)) {
                Toast.makeText(context,
                        "(NOTIFICATION OFF) Ending " + timer.name + " in: " + finishTimeoutMs + "ms",
                        Toast.LENGTH_LONG).show();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismissNotification(context, Integer.parseInt("8888" + timer.id), timer.id);
                        Toast.makeText(context, "Alarm stopped", Toast.LENGTH_LONG).show();
                    }
                }, finishTimeoutMs);
            }
        }
    }

    /**
     * Reads one timer row by id for the action intents. A missing "dataId" extra arrives as 0 and
     * returns null, as do unknown ids and query errors. The cursor is always closed.
     */
    public final TimerData loadTimer(Context context, long timerId) {
        if (timerId <= 0) {
            return null;
        }
        SqliteTable timerTable = new TimerTable(ThemeColors.getDatabase(context));
        Cursor cursor = null;
        try {
            cursor = timerTable.queryById(timerId, TimerData.COLUMNS, null, null, null);
            return cursor != null && cursor.moveToFirst() ? new TimerData(cursor) : null;
        } catch (RuntimeException error) {
            Log.w("AlarmReceiver", "Unable to load timer for widget action id=" + timerId, error);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * When the timer screen is alive, starting is delegated to it. Otherwise the timer is started,
     * its usage count raised, saved and scheduled here. The foreground service and widgets are
     * refreshed in both cases.
     */
    public final void startTimer(Context context, TimerData timer) {
        if (timer != null) {
            // The fragment is looked up under tag index 3 in the live activity; without a running
            // activity it stays null.
            TimerFragment timerFragment = MainActivity.activeInstance != null
                    ? (TimerFragment) MainActivity.activeInstance.getSupportFragmentManager().findFragmentByTag(MainActivity.getFragmentTag(3))
                    : null;
            if (timerFragment != null) {
                timerFragment.startTimer(timer, true);
                updateStopwatchState(context);
                TimerWidgetProvider.updateAllWidgets(context.getApplicationContext());
                return;
            }
            timer.start();
            timer.usage++;
            // Saved before scheduling so a later query for running timers already sees it as
            // running.
            new TimerTable(ThemeColors.getDatabase(context)).update(timer);
            scheduleAlarm(context, timer);
        }
        updateStopwatchState(context);
        TimerWidgetProvider.updateAllWidgets(context.getApplicationContext());
    }

    public final void pauseTimer(Context context, TimerData timer) {
        if (timer != null) {
            TimerFragment timerFragment = MainActivity.activeInstance != null
                    ? (TimerFragment) MainActivity.activeInstance.getSupportFragmentManager().findFragmentByTag(MainActivity.getFragmentTag(3))
                    : null;
            // Delegates only when the fragment is showing this timer. Other timers are paused and
            // saved directly, then handed to the fragment so its list shows the change.
            if (timerFragment != null && TimerFragment2.currentTimer != null && TimerFragment2.currentTimer.id == timer.id) {
                TimerFragment2.currentTimer = timer;
                timerFragment.pauseTimer(timer);
            } else {
                timer.pause();
                new TimerTable(ThemeColors.getDatabase(context)).update(timer);
                if (timerFragment != null) {
                    timerFragment.saveTimer(timer);
                }
            }
        }
        updateStopwatchState(context);
        TimerWidgetProvider.updateAllWidgets(context.getApplicationContext());
    }

    public final void resumeTimer(Context context, TimerData timer) {
        if (timer != null) {
            TimerFragment timerFragment = MainActivity.activeInstance != null
                    ? (TimerFragment) MainActivity.activeInstance.getSupportFragmentManager().findFragmentByTag(MainActivity.getFragmentTag(3))
                    : null;
            // With the timer screen alive, resuming is handed to the fragment's expireRecord;
            // otherwise the timer is resumed, saved and scheduled here.
            if (timerFragment != null) {
                timerFragment.expireRecord(context, timer);
            } else {
                timer.resume();
                new TimerTable(ThemeColors.getDatabase(context)).update(timer);
                scheduleAlarm(context, timer);
                if (timerFragment != null) {
                    timerFragment.saveTimer(timer);
                }
            }
        }
        updateStopwatchState(context);
        TimerWidgetProvider.updateAllWidgets(context.getApplicationContext());
    }

    public final void resetTimer(Context context, TimerData timer) {
        // In debug mode a reset happens only after a reset action set resetRequested. This keeps
        // the automatic reset in onReceive from clearing a finished timer there.
        if (timer != null && (!ThemeColors.DEBUG_MODE || resetRequested)) {
            TimerFragment timerFragment = MainActivity.activeInstance != null
                    ? (TimerFragment) MainActivity.activeInstance.getSupportFragmentManager().findFragmentByTag(MainActivity.getFragmentTag(3))
                    : null;
            if (timerFragment != null && TimerFragment2.currentTimer != null && TimerFragment2.currentTimer.id == timer.id) {
                timerFragment.resetTimer(TimerFragment2.currentTimer, false);
            } else if (timerFragment != null) {
                timerFragment.saveTimer(timer);
            }
            // The stopped state is written to the database whether or not the fragment handled the
            // reset.
            timer.running = false;
            timer.pausing = false;
            new TimerTable(ThemeColors.getDatabase(context)).update(timer);
            // If the shown timer is this one, it is replaced by the reset object and its running
            // task is stopped.
            if (TimerFragment2.currentTimer != null && TimerFragment2.currentTimer.id == timer.id) {
                TimerFragment2.currentTimer = timer;
                if (TimerFragment2.currentTimerTask != null) TimerFragment2.currentTimerTask.stop();
            }
        }
        updateStopwatchState(context);
        TimerWidgetProvider.updateAllWidgets(context.getApplicationContext());
    }

    /**
     * Emulates a notification timeout below O: after repeatTimeoutMs it sends repeatIntent, which
     * onReceive handles as a stop for that timer.
     */
    public void scheduleRepeat(final long id, final Context context) {
        Runnable repeatRunnable = new Runnable() {
            @Override
            public void run() {
                // repeatIntent is read at run time, so it must still be set on this instance.
                context.sendBroadcast(repeatIntent);
                // Tự xóa khỏi map
                cancelPendingRepeats(id);
            }
        };

        // Appends to the existing list for the id, so every queued Runnable stays cancellable.
        List<Runnable> list = pendingRepeats.containsKey(id) ? pendingRepeats.get(id) : new ArrayList<Runnable>();
        list.add(repeatRunnable);
        pendingRepeats.put(id, list);

        // The delay is whatever repeatTimeoutMs holds at this call, e.g. 5000 from
        // applyAlarmEffects or the clip length from onPrepared.
        repeatHandler.postDelayed(repeatRunnable, repeatTimeoutMs);
    }

    /**
     * Prepares a new player asynchronously; onPrepared starts it and posts the notification. Any
     * failure while setting up is caught, and the notification timeout then falls back to 3000 ms.
     */
    public void playSound(Context context, Uri uri, Boolean isLoop) {
        // Lưu context dùng chung cho repeat/compat notify
        this.soundContext = context;

        try {
            // Dừng âm thanh hiện tại (nếu có)
            if (mediaPlayer != null) mediaPlayer.release();

            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(context, uri);
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            // The 0–100 preference is squared to get the player gain: 50 gives 0.5, then 0.25; 100
            // stays 1.0.
            int volumeLevel = settings.getInt("volume_preference", 100);
            float volumeRatio = volumeLevel / 100.0f;
            float volumeLog = volumeRatio * volumeRatio;
            mediaPlayer.setVolume(volumeLog, volumeLog);

            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            volumeContext = context.getApplicationContext();
            int usage;
            boolean useMaxVolume = settings.getBoolean("use_device_max_volume", false);
            String ringtone = this.ringtoneSetting;
            // An unlisted value keeps the previous streamType and uses USAGE_UNKNOWN.
            switch (ringtone) {
                case "ringtone":
                    this.streamType = AudioManager.STREAM_RING;
                    usage = AudioAttributes.USAGE_NOTIFICATION_RINGTONE;
                    break;
                case "alarm":
                    usage = AudioAttributes.USAGE_ALARM;
                    this.streamType = AudioManager.STREAM_ALARM;
                    break;
                case "media":
                    this.streamType = AudioManager.STREAM_MUSIC;
                    usage = AudioAttributes.USAGE_MEDIA;
                    break;
                case "notification":
                    usage = AudioAttributes.USAGE_NOTIFICATION;
                    this.streamType = AudioManager.STREAM_NOTIFICATION;
                    break;
                default:
                    usage = AudioAttributes.USAGE_UNKNOWN;
                    break;
            }
            if (useMaxVolume && audioManager != null) {
                // The original level is saved before raising it. If raising fails, the saved
                // values are reset so restoreVolume leaves the stream alone.
                savedVolume = audioManager.getStreamVolume(streamType);
                savedStreamType = streamType;
                int maxVolume = audioManager.getStreamMaxVolume(streamType);
                if (!setVolumeSafely(audioManager, streamType, maxVolume, 0, "set alarm to max volume")) {
                    savedVolume = -1;
                    savedStreamType = -1;
                }
            }
            // Attributes, looping and preparation happen only with an AudioManager, so without one
            // the player is never started.
            if (audioManager != null) {
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setUsage(usage)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build();
                mediaPlayer.setAudioAttributes(audioAttributes);
                mediaPlayer.setLooping(isLoop);

                mediaPlayer.setOnPreparedListener(this);
                mediaPlayer.prepareAsync();
            }
        } catch (Exception ignore) {
            // Without a prepared sound onPrepared never posts the notification, so
            // showTimerNotification posts it with the shortest sound-based timeout.
            if (alarmRinging && timeoutDisabled) {
                timeoutDisabled = false;
                repeatTimeoutMs = 3000;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationBuilder != null) {
                    notificationBuilder.setTimeoutAfter(repeatTimeoutMs);
                }
            }
        }
        if (mediaPlayer != null) {
            // Returning true marks the error as handled, so the completion listener is not called
            // on error.
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    mp.reset();
                    return true;
                }
            });
            // Only a non-looping clip completes. Its end releases the player, restores the volume
            // and cancels vibration.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    stopAlarmSound();
                }
            });
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // mp and the static mediaPlayer are the same player unless playSound replaced it during
        // preparation.
        mediaPlayer.start();
        // When the notification follows the sound, its timeout becomes the clip length with a 3000
        // ms minimum: a 1200 ms clip gives 3000, an 8000 ms clip gives 8000. An unknown length of
        // -1 also gives 3000.
        if (alarmRinging && timeoutDisabled) {
            int duration = mp.getDuration();
            if (duration <= 3000) duration = 3000;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationBuilder.setTimeoutAfter(duration);
                notification = notificationBuilder.build();
            } else {
                repeatTimeoutMs = duration;
                scheduleRepeat(soundDataId, soundContext);
                notification = compatBuilder.build();
            }
        }
        // When showTimerNotification has already posted, this reposts the same notification under
        // the same id, replacing it.
        if (notificationManager != null) {
            notificationManager.notify(Integer.parseInt(notificationTag), notification);
        }
        // This is set only once playback has started. stopAlarmSound clears it when it releases
        // the player.
        soundPlaying = true;
    }

    /**
     * Collects every running timer into a map keyed by row id, each with six string fields taken
     * by column index. It then starts or updates the app's timer service, or stops it when nothing
     * runs.
     */
    public final void updateStopwatchState(Context context) {
        if (context == null) {
            return;
        }
        HashMap<Long, String[]> runningTimers = new java.util.HashMap<>();
        SqliteTable timerTable = new TimerTable(ThemeColors.getDatabase(context));
        Cursor cursor = null;
        try {
            cursor = timerTable.query(TimerData.COLUMNS, null, null, null);
            // Non-running rows are skipped, so the map holds only timers that are counting.
            while (cursor != null && cursor.moveToNext()) {
                TimerData timer = new TimerData(cursor);
                if (!timer.isRunning()) {
                    continue;
                }
                String[] data = new String[6];
                data[0] = cursor.getString(1);
                data[1] = String.valueOf(cursor.getLong(5));
                data[2] = String.valueOf(cursor.getLong(2));
                data[3] = String.valueOf(cursor.getLong(6));
                data[4] = String.valueOf(cursor.getLong(7));
                data[5] = String.valueOf(cursor.getLong(10));
                runningTimers.put(cursor.getLong(0), data);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        Context appContext = context.getApplicationContext();
        // Any context whose application is not StopwatchApplication ends here without touching the
        // service.
        if (!(appContext instanceof StopwatchApplication)) {
            return;
        }
        StopwatchApplication application = (StopwatchApplication) appContext;
        if (runningTimers.isEmpty()) {
            application.stopTimerService();
        } else {
            application.startTimerService(runningTimers);
        }
    }

    /**
     * The saved values and context are cleared even when nothing was restored, so a second call
     * does nothing.
     */
    public static void restoreVolume() {
        if (savedVolume != -1 && volumeContext != null && savedStreamType != -1) {
            AudioManager audioManager =
                    (AudioManager) volumeContext.getSystemService(Context.AUDIO_SERVICE);
            setVolumeSafely(audioManager, savedStreamType, savedVolume, 0, "restore original volume");
        }
        savedVolume = -1;
        savedStreamType = -1;
        volumeContext = null;
    }

    /**
     * Returns whether the volume was set. A refusal such as a SecurityException is logged instead
     * of thrown, so the alarm still plays at the current level.
     */
    public static boolean setVolumeSafely(
            AudioManager audioManager,
            int streamType,
            int volume,
            int flags,
            String operation
    ) {
        if (audioManager == null) {
            return false;
        }
        try {
            audioManager.setStreamVolume(streamType, volume, flags);
            return true;
        } catch (SecurityException volumeError) {
            Log.w("AlarmReceiver",
                    "Skipping setStreamVolume (" + operation + ") due to OS restriction (DND/policy).",
                    volumeError);
        } catch (RuntimeException volumeError) {
            Log.w("AlarmReceiver",
                    "Skipping setStreamVolume (" + operation + ") due to runtime failure.",
                    volumeError);
        }
        return false;
    }

    /**
     * Maps a label such as "1min" to 60000 ms. Unknown labels return fallback, and so does a
     * stored null.
     */
    public final long getTimeoutPref(Context context, String key, String defValue, long fallback) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String timeoutVal = prefs.getString(key, defValue);
        if (timeoutVal == null) return fallback;

        switch (timeoutVal) {
            case "2sec":
                return 2_000;
            case "5sec":
                return 5_000;
            case "15sec":
                return 15_000;
            case "30sec":
                return 30_000;
            case "10sec":
                return 10_000;
            case "1min":
                return 60_000;
            case "5min":
                return 300_000;
            case "10min":
                return 600_000;
            case "30min":
                return 1_800_000;
            default:
                return fallback;
        }
    }

    /**
     * Returns the live map, so callers see and change the same entries scheduleAlarm uses.
     */
    public static Map<Long, Runnable> getScheduledAlarms() {
        return scheduledAlarms;
    }

    public static Intent getRepeatIntent(AlarmReceiver instance) {
        return instance.repeatIntent;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Taken before any other work, so the next deadline is computed against the moment of
        // delivery.
        final long currentTick = System.currentTimeMillis();

        Bundle bundle = intent.getExtras();
        TimerData timer = bundle != null ? new TimerData(bundle) : null;
        String action = intent.getAction();

        // Dismiss or swipe on the finish notification: stops the alarm for that timer and leaves
        // the timer state alone.
        if ("com.lansabex.stopwatch.ACTION_STOP_TIMER".equals(action)) {
            if (timer != null) {
                dismissNotification(context, Integer.parseInt("8888" + timer.id), timer.id);
            }
            TimerWidgetProvider.updateAllWidgets(context.getApplicationContext());
            return;
        }

        // Debug reset button: resetRequested lets resetTimer act, then the alarm is dismissed.
        if ("com.lansabex.stopwatch.RESET_TIMER".equals(action)) {
            resetRequested = true;
            resetTimer(context, timer);
            if (timer != null) {
                dismissNotification(context, Integer.parseInt("8888" + timer.id), timer.id);
            }
            TimerWidgetProvider.updateAllWidgets(context.getApplicationContext());
            return;
        }

        // Pause from a notification or widget also cancels the scheduled alarm and clears that
        // timer's notifications.
        if ("com.lansabex.stopwatch.ACTION_PAUSE_TIMER_FROM_NOTIFICATION".equals(action)) {
            TimerData pauseTarget = loadTimer(context, intent.getLongExtra("dataId", 0L));
            if (pauseTarget == null) {
                TimerWidgetProvider.updateAllWidgets(context.getApplicationContext());
                return;
            }
            pauseTimer(context, pauseTarget);
            cancelTimer(context, pauseTarget);
            TimerWidgetProvider.updateAllWidgets(context.getApplicationContext());
            return;
        }

        if ("com.lansabex.stopwatch.ACTION_RESUME_TIMER_FROM_NOTIFICATION".equals(action)) {
            TimerData resumeTarget = loadTimer(context, intent.getLongExtra("dataId", 0L));
            if (resumeTarget == null) {
                TimerWidgetProvider.updateAllWidgets(context.getApplicationContext());
                return;
            }
            resumeTimer(context, resumeTarget);
            TimerWidgetProvider.updateAllWidgets(context.getApplicationContext());
            return;
        }

        if ("com.lansabex.stopwatch.ACTION_START_TIMER_FROM_NOTIFICATION".equals(action)) {
            TimerData startTarget = loadTimer(context, intent.getLongExtra("dataId", 0L));
            if (startTarget == null) {
                TimerWidgetProvider.updateAllWidgets(context.getApplicationContext());
                return;
            }
            startTimer(context, startTarget);
            TimerWidgetProvider.updateAllWidgets(context.getApplicationContext());
            return;
        }

        // loopCount is cleared before resetting so the saved row starts from the first loop again.
        // The alarm and notifications are cancelled afterwards.
        if ("com.lansabex.stopwatch.ACTION_RESET_TIMER_FROM_NOTIFICATION".equals(action)) {
            TimerData resetTarget = loadTimer(context, intent.getLongExtra("dataId", 0L));
            if (resetTarget == null) {
                TimerWidgetProvider.updateAllWidgets(context.getApplicationContext());
                return;
            }
            resetTarget.loopCount = 0L;
            resetRequested = true;
            resetTimer(context, resetTarget);
            cancelTimer(context, resetTarget);
            TimerWidgetProvider.updateAllWidgets(context.getApplicationContext());
            return;
        }

        // A missing extra gives id 0: notification 88880 is cancelled, and removeActiveId ignores
        // 0.
        if ("com.lansabex.stopwatch.ACTION_STOP_REPEAT_SOUND".equals(action)) {
            long stopId = intent.getLongExtra("dataId", 0L);
            dismissNotification(context, Integer.parseInt("8888" + stopId), stopId);
            TimerWidgetProvider.updateAllWidgets(context.getApplicationContext());
            return;
        }

        // Everything below handles a timer deadline delivered by setAlarmClock or the short-timer
        // Runnable.
        if (timer != null) {
            addActiveId(timer.id);
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        ringtoneSetting = preferences.getString("AudiolistPref", "ringtone");
        // The first character of the stored value is dropped and the rest read as seconds, so "a0"
        // gives 0 and "x15" gives 15000. Zero turns on timeoutDisabled.
        repeatTimeoutMs = Long.parseLong(preferences.getString("repeat_alarm_time_out_key", "a0").substring(1)) * 1000;
        if (repeatTimeoutMs == 0) timeoutDisabled = true;

        // Any earlier alarm sound is stopped before the new one starts.
        stopAlarmSound();

        if (vibrator == null) {
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        }

        // Matches timers with no loops (0); -1 marks an endless timer and goes to the next branch.
        if (timer != null
                && timer.loopTotal != -1L
                && timer.loopTotal <= 0) {
            // On P and above the finish notification carries a full-screen intent and the timer is
            // reset immediately. Below P the alarm window activity is launched directly from the
            // receiver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                showFinishNotification(context, timer);
                resetTimer(context, timer);
            } else {
                Intent alarmWindow = new Intent(context, TimerAlarmWindow.class);
                alarmWindow
                        .setData(Uri.fromParts("android-app", TimerFragment.packageName + "/" + timer.id, null));
                alarmWindow.putExtras(timer.toBundle());
                alarmWindow.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(alarmWindow);
            }
            // Runs for both branches so the finish sound and vibration start either way.
            applyAlarmEffects(context, timer);
        } else if (timer != null
                && (timer.loopTotal == -1L || timer.loopTotal > timer.loopCount + 1)) {
            timer.loopCount += 1;
            long nextTick = currentTick + timer.duration * 1000L;
            // Simplifies to deadline + duration*1000, so the schedule stays anchored to the
            // original deadline instead of drifting with late delivery: 100000 with a 60-second
            // duration gives 160000.
            timer.deadline = nextTick - (nextTick - timer.deadline - timer.duration * 1000L);
            scheduleAlarm(context, timer);
            saveAndRefresh(context, timer);
        } else if (timer != null) {
            // The last loop sets loopCount to loopTotal, which showTimerNotification shows as
            // "time over" and applyAlarmEffects treats as the last loop.
            timer.loopCount = timer.loopTotal;
            saveAndRefresh(context, timer);
        }

        TimerWidgetProvider.updateAllWidgets(context.getApplicationContext());
    }

    /**
     * Shows the loop notification first, while loopCount still marks the last loop. Outside debug
     * mode it then resets a finished timer before saving. Finally it reloads all rows into the
     * list adapter.
     */
    public void saveAndRefresh(Context context, TimerData timer) {
        showTimerNotification(context, timer);

        // The reset happens after the notification was built, so the notification still shows the
        // completed count.
        if (timer.loopCount == timer.loopTotal && !ThemeColors.DEBUG_MODE) {
            timer.remaining = 0;
            timer.loopCount = 0;
            timer.running = false;
            timer.pausing = false;
            if (TimerFragment2.currentTimer != null && timer.id == TimerFragment2.currentTimer.id) {
                if (TimerFragment2.currentTimerTask != null) TimerFragment2.currentTimerTask.stop();
            }
        }

        // Keeps the in-memory timer on screen in step with the advanced loop and deadline.
        if (TimerFragment2.currentTimer != null && timer.id == TimerFragment2.currentTimer.id) {
            TimerFragment2.currentTimer.loopCount = timer.loopCount;
            TimerFragment2.currentTimer.deadline = timer.deadline;
        }

        TimerTable timerTable = new TimerTable(ThemeColors.getDatabase(context));
        timerTable.update(timer);

        Cursor cursor = null;
        // Without a saved sort order the rows come back in the table's default order.
        if (TimerFragment.getSortOrder(context) == null) {
            cursor = timerTable.query(TimerData.COLUMNS, null, null, null);
        } else {
            cursor = timerTable.query(TimerData.COLUMNS, null, null, TimerFragment.getSortOrder(context));
        }

        // The cursor is consumed only when the list adapter exists, but it is closed either way.
        if (TimerFragment.adapter != null) {
            List<TimerData> list = new ArrayList<>();
            while (cursor != null && cursor.moveToNext()) {
                list.add(new TimerData(cursor));
            }
            TimerFragment.adapter.setTimers(list);
        }
        if (cursor != null) cursor.close();
    }
}
