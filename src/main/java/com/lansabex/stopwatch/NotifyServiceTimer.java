/*
 * Runs a countdown timer in a foreground service, keeping an ongoing notification that shows the
 * hours and minutes left until a target time passed in the start intent. Start calls read the
 * target and loop settings, post the first notification and schedule the sendUpdatesToUI runnable
 * on a handler. The runnable then re-posts itself and rebuilds the notification each time the
 * minute count drops. In loop mode, reaching zero restarts the countdown with the stored loop
 * length and may vibrate and play the chosen sound, using preferences read once in onCreate. A
 * partial wake lock is held from onCreate until onDestroy, which also stops the sound, the updates
 * and the foreground state.
 */
package com.lansabex.stopwatch;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

@SuppressWarnings("deprecation")
public class NotifyServiceTimer extends Service {
	private static final String TAG = "NotifyServiceTimer";
	/**
	 * Created when the service is built, so the update runnable posted here runs on the service's
	 * main thread.
	 */
	private final Handler handler = new Handler();
	private final int NotificationID = 2;
	private long theSetTime;
	private boolean theLoop;
	public static final String BROADCAST_ACTION = "com.lansabex.stopwatch.update";
	Intent intent;
	private PowerManager.WakeLock ServiceWakeLock;
	public boolean timerFinished = true;
	private NotificationManager notificationManager;
	private boolean CheckboxPrefSilentTimerLoop;
	private boolean AlarmTypecheckboxPrefLoop;
	private boolean CheckboxPrefVibrateTimerLoop;
	private String PrefAudiolistLoop;
	private Uri alert;
	private MediaPlayer alarmSoundLoop;
	private NotificationManager mNM;
	private long theLaunchMillis;
	private Vibrator theVibrator;
	int counter = 0;
	long initialCount = 0;
	private SharedPreferences prefs;
	private int audioOutPut;

	/** Notification Display Parameters **/
	private Notification notification;
	private int icon;

	/**
	 * minutesPlus is the minute value at which the runnable next rebuilds the notification.
	 * minutes, seconds and hours are written by millisFormat as a side effect and read by callers
	 * right after it returns.
	 */
	private int minutes, minutesPlus = 1, seconds, hours;
	private long getfinalTimer, getstopWatchMode;
	private String mode_timer, hour_abb, min_abb;
	private long notifyStart, notifyActualMillis;

	/**
	 * Rebuilds the notification with new text, keeping the time of the first post. Each call
	 * re-enters the foreground with the same NotificationID, so the existing entry is updated
	 * rather than a new one added.
	 */
	private void notifyBar(String tickertext, String time, String mode) {

		// API 9 and later get the dedicated notification icon, and older releases fall back to the
		// status bar icon.
		if (android.os.Build.VERSION.SDK_INT >= 9) {
			icon = R.drawable.swt_notify;
		} else {
			icon = R.drawable.status_bar_icon;
		}
		CharSequence tickerText = tickertext;
		long when = System.currentTimeMillis();

		CharSequence contentTitle = time;
		CharSequence contentText = mode;

		Context context = getBaseContext();
		Intent notificationIntent = new Intent(context, HybridStopwatch.class);

		// Tapping the notification opens HybridStopwatch. FLAG_IMMUTABLE stops whoever fires the
		// pending intent from filling in or changing it.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, PendingIntent.FLAG_IMMUTABLE);

		notification = new NotificationCompat.Builder(context, StopwatchApplication.TIMER_CHANNEL_ID)
				.setSmallIcon(icon).setTicker(tickerText)
				.setWhen(notification == null ? when : notification.when)
				.setContentTitle(contentTitle).setContentText(contentText)
				.setContentIntent(pendingIntent).build();

		// Marks the entry as ongoing, so the user cannot swipe it away while the timer runs.
		notification.flags |= Notification.FLAG_ONGOING_EVENT;

		startForegroundCompat(NotificationID, notification);
	}

	/**
	 * Splits a millisecond count into hours, minutes and seconds, stores them in the shared fields
	 * and returns them as HH:MM:SS:mmm. For 3,723,456 ms, time is 3723 s and millis is 456.
	 * Seconds is 3, minutes is 123 / 60 = 2 and hours is 1, which gives 01:02:03:456.
	 */
	public String millisFormat(long theMillis) {
		final int MILLIS_PER_SECOND = 1000;
		final int SECONDS_PER_MINUTE = 60;
		final int SECONDS_PER_HOUR = 60 * 60;
		final int MILLIS_PER_HOUR = 1000 * 60 * 60;

		int time = (int) (theMillis / MILLIS_PER_SECOND);
		long millis = theMillis % MILLIS_PER_SECOND;
		seconds = (int) (time % SECONDS_PER_MINUTE);
		minutes = (int) ((time % SECONDS_PER_HOUR) / SECONDS_PER_MINUTE);
		// Hours are not reduced modulo 24, so a span of 25 hours gives 25.
		hours = (int) ((time * MILLIS_PER_SECOND) / MILLIS_PER_HOUR);

		return String.format("%02d:%02d:%02d:%03d", hours, minutes, seconds, millis);

	}

	@Override
	public IBinder onBind(Intent intent) {
		// Started only through start calls, since no binding is offered.
		return null;
	}

	@Override
	public void onCreate() {
		PowerManager pm = (PowerManager) getBaseContext().getSystemService(
				Context.POWER_SERVICE);
		// A partial wake lock keeps the CPU running with the screen off so the handler keeps
		// firing. It is released in onDestroy.
		ServiceWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				"ServiceWakeLock");
		ServiceWakeLock.acquire();

		// Load static strings
		mode_timer = getResources().getString(R.string.mode_timer);
		hour_abb = getResources().getString(R.string.hour_abb);
		min_abb = getResources().getString(R.string.min_abb);

		theVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		// Load saved preference value
		prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		CheckboxPrefVibrateTimerLoop = prefs.getBoolean(
				"VibrateTimercheckboxPrefLoop", false);
		CheckboxPrefSilentTimerLoop = prefs.getBoolean(
				"SilentTimercheckboxPrefLoop", true);
		AlarmTypecheckboxPrefLoop = prefs.getBoolean(
				"alarmTypecheckboxPrefLoop", false);
		PrefAudiolistLoop = prefs.getString("AudiolistPrefLoop", "ringtone");
		// The alert URI is resolved only when this preference is on. The alarm-type preference
		// chooses between a user-picked ringtone, which defaults to the system notification sound,
		// and the bundled beep resource.
		if (CheckboxPrefSilentTimerLoop) {
			if (AlarmTypecheckboxPrefLoop) {
				alert = Uri.parse(prefs.getString("ringtonePrefLoop",
						"content://settings/system/notification_sound"));
			} else {
				alert = Uri.parse("android.resource://com.lansabex.stopwatch/raw/beep009");
			}
		}
		notificationManager = (NotificationManager) getSystemService(
				Context.NOTIFICATION_SERVICE);
		try {
			// Looks up startForeground and stopForeground by reflection. When both are found, the
			// Compat methods below call them through these Method objects. Otherwise the Compat
			// methods use their direct fallback calls.
			mStartForeground = getClass().getMethod("startForeground",
					mStartForegroundSignature);
			mStopForeground = getClass().getMethod("stopForeground",
					mStopForegroundSignature);
		} catch (NoSuchMethodException e) {
			// Running on an older platform.
			mStartForeground = mStopForeground = null;
		}

		// Intent for UI update broadcasts
		intent = new Intent(BROADCAST_ACTION);

		super.onCreate();

	}

	@Override
	public void onDestroy() {
		// Checked first because releasing a lock that is not held throws.
		if (ServiceWakeLock.isHeld()) {
			ServiceWakeLock.release();
		}
		// Stop the alert sound
		if (alarmSoundLoop != null) {
			alarmSoundLoop.release();
			alarmSoundLoop = null;
		}
		// Removing the pending runnable ends the update loop, which would otherwise keep
		// re-posting itself.
		handler.removeCallbacks(sendUpdatesToUI);
		stopForegroundCompat(NotificationID);
		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startId) {

		// Expects extras carrying the start time, mode and target time.
		Bundle theData = intent.getExtras();
		notifyStart = theData.getLong("startTimeData");
		getstopWatchMode = theData.getInt("modeData");
		getfinalTimer = theData.getLong("finalTimerData");

		// Called for its side effect of filling hours and minutes from the time left, which the
		// first notification shows.
		millisFormat(getfinalTimer - System.currentTimeMillis());

		notifyBar(hours + hour_abb + ":" + minutes + min_abb, hours + hour_abb
				+ ":" + minutes + min_abb, mode_timer);
		// Setting minutesPlus one below the current minute makes the runnable post again only when
		// the countdown reaches the next lower minute.
		minutesPlus = minutes - 1;
		handler.removeCallbacks(sendUpdatesToUI);
		// Any pending update is removed before posting, so repeated start calls never run two
		// update loops. The first run comes after 60 ms.
		handler.postDelayed(sendUpdatesToUI, 60);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Besides the target time, this reads the loop length and loop flag that the runnable
		// needs for restarts.
		Bundle theData = intent.getExtras();
		getfinalTimer = theData.getLong("finalTimerData");
		theLaunchMillis = theData.getLong("launchMillis");
		// Full loop length, used for every restart of the countdown.
		theSetTime = theData.getLong("timerSetTime");
		theLoop = theData.getBoolean("timerLoop");

		millisFormat(getfinalTimer - System.currentTimeMillis());

		notifyBar(hours + hour_abb + ":" + minutes + min_abb, hours + hour_abb
				+ ":" + minutes + min_abb, mode_timer);
		minutesPlus = minutes - 1;
		handler.removeCallbacks(sendUpdatesToUI);
		handler.postDelayed(sendUpdatesToUI, 60);

		// If the process is killed, the system recreates the service and redelivers this intent,
		// so the same extras restore the target.
		return Service.START_REDELIVER_INTENT;
	}

	/**
	 * Runs on the handler about once a minute. It refreshes the shared time fields, restarts the
	 * countdown in loop mode and updates the notification when the minute changes.
	 */
	private Runnable sendUpdatesToUI = new Runnable() {
		private boolean beep;
		private MediaPlayer mMediaPlayer;
		private AudioManager audioManager;
		private Ringtone r;

		@Override
		public void run() {
			// Timer to do timer functions
			if (getfinalTimer - System.currentTimeMillis() <= 0 && !beep
					&& theLoop) {// restart timer

				// A restart needs the time to be up and looping to be on. The new target is the
				// current time plus the full loop length.
				getfinalTimer = System.currentTimeMillis() + theSetTime;
				millisFormat(getfinalTimer - System.currentTimeMillis());

				// Matching minutesPlus to the new minute makes the notification rebuild in this
				// same run.
				minutesPlus = minutes;
				seconds = 0;
				hours = 0;
				if (CheckboxPrefVibrateTimerLoop) {
					long[] pattern = { 0, 300, 1000 };
					// The pattern is no delay, 300 ms of vibration, then 1000 ms off. A repeat
					// index of -1 plays it once.
					theVibrator.vibrate(pattern, -1);
				}
				if (CheckboxPrefSilentTimerLoop) {
					// Any failure in setting up or playing the sound is caught and ignored, so the
					// update loop carries on.
					try {
						if (alarmSoundLoop != null) {
							// The previous player is released before a new one is built, so only
							// one is held at a time.
							alarmSoundLoop.release();
						}
						alarmSoundLoop = new MediaPlayer();
						audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
						alarmSoundLoop.setDataSource(getBaseContext(), alert);
						// Maps the stream preference to an audio stream. Any other value leaves
						// audioOutPut as it was after the last run.
						if (PrefAudiolistLoop.equals("ringtone")) {
							audioOutPut = AudioManager.STREAM_RING;
						} else if (PrefAudiolistLoop.equals("media")) {
							audioOutPut = AudioManager.STREAM_MUSIC;
						} else if (PrefAudiolistLoop.equals("alarm")) {
							audioOutPut = AudioManager.STREAM_ALARM;
						}
						// The sound plays only when the chosen stream's volume is above zero, so a
						// muted stream stays silent.
						if (audioManager.getStreamVolume(audioOutPut) != 0) {
							alarmSoundLoop.setAudioStreamType(audioOutPut);
							alarmSoundLoop.prepare();
							alarmSoundLoop.start();
						}
					} catch (Exception e) {
					}
				}
			} else {
				millisFormat(getfinalTimer - System.currentTimeMillis());
			}// End timer
			beep = false;

			// notification timer
			if (minutesPlus == minutes) {
				// Rebuilds the notification when minutes reaches the awaited value, then waits for
				// the next lower minute.
				notifyBar(hours + hour_abb + ":" + minutes + min_abb, hours
						+ hour_abb + ":" + minutes + min_abb, mode_timer);
				minutesPlus = minutes - 1;
			}
			if (minutesPlus <= -1) {
				// Wraps below zero to 59, the minute count of the next hour down. At minutes 0 the
				// awaited value becomes 59.
				minutesPlus = 59;
			}
			// The expression equals seconds times 1000, so the next run lands near a minute
			// boundary. With 5 min 42 s left, it waits 42 s and runs again near 5:00.
			handler.postDelayed(this, (59 - (59 - seconds)) * 1000);

		}
	};

	// ------------------------------------------------------------------
	// Foreground Service Compatibility
	private Method mStartForeground;
	private Method mStopForeground;
	/**
	 * Argument arrays reused for the reflective calls and filled just before each invoke.
	 */
	private Object[] mStartForegroundArgs = new Object[2];
	private Object[] mStopForegroundArgs = new Object[1];

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static final Class[] mStartForegroundSignature = new Class[] {
			int.class, Notification.class };
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static final Class[] mStopForegroundSignature = new Class[] { boolean.class };

	/**
	 * With the reflected method present, this invokes startForeground through reflection and logs
	 * any failure. Otherwise it calls startForeground directly and also posts the notification
	 * through the manager.
	 */
	void startForegroundCompat(int id, Notification notification) {
		// If we have the new startForeground API, then use it.
		if (mStartForeground != null) {
			mStartForegroundArgs[0] = Integer.valueOf(id);
			mStartForegroundArgs[1] = notification;
			try {
				mStartForeground.invoke(this, mStartForegroundArgs);
			} catch (InvocationTargetException e) {
				Log.w("MyApp", "Unable to invoke startForeground", e);
			} catch (IllegalAccessException e) {
				Log.w("MyApp", "Unable to invoke startForeground", e);
			}
			return;
		}

		// Fall back on the old API.
		startForeground(NotificationID, notification);
		notificationManager.notify(NotificationID, notification);

	}

	/**
	 * The true argument also removes the notification. Without the reflected method, this cancels
	 * the notification and calls stopForeground directly.
	 */
	void stopForegroundCompat(int id) {
		// If we have the new stopForeground API, then use it.
		if (mStopForeground != null) {
			mStopForegroundArgs[0] = Boolean.TRUE;
			try {
				mStopForeground.invoke(this, mStopForegroundArgs);
			} catch (InvocationTargetException e) {
				Log.w("MyApp", "Unable to invoke stopForeground", e);
			} catch (IllegalAccessException e) {
				Log.w("MyApp", "Unable to invoke stopForeground", e);
			}
			return;
		}

		// Fall back on the old API.
		notificationManager.cancel(NotificationID);
		stopForeground(true);
	}

}
