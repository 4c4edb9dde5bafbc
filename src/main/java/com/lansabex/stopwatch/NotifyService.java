/*
 * A started foreground service that keeps a notification showing the whole hours and minutes
 * elapsed since the time passed in the "startTimeData" extra. It holds a partial wake lock from
 * onCreate until onDestroy. Each start resets the start time, posts the notification and schedules
 * a handler runnable; the runnable recomputes the elapsed time and posts again when the minute
 * reaches minutesPlus. millisFormat writes the hours, minutes and seconds fields that the start
 * methods and the runnable then read. Entering and leaving the foreground goes through methods
 * found by reflection in onCreate, or direct calls if the lookup failed.
 */
package com.lansabex.stopwatch;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class NotifyService extends Service {

	private Notification notification;
	private NotificationManager mNM;
	private String mode_stopwatch;
	private String mode_timer;
	private String hour_abb;
	private String min_abb;
	public String mode;

	/**
	 * A fixed id, so each new post replaces the notification already shown.
	 */
	private final int NotificationID = 1;

	private int hours;
	private int minutes;
	private int seconds;

	private long notifyStart;
	/**
	 * Epoch milliseconds of the stopwatch start; every elapsed time is measured from it.
	 */
	private long start;

	Intent intent;

	private final Handler handler = new Handler();

	public static final String BROADCAST_ACTION = "com.lansabex.stopwatch.update";

	private PowerManager.WakeLock ServiceWakeLock;

	public boolean timerFinished = true;

	int counter = 0;

	private NotificationManager notificationManager;

	public NotifyService() {
	}

	@Override
	public void onCreate() {

		PowerManager powerManager = (PowerManager) getBaseContext()
				.getSystemService(Context.POWER_SERVICE);
		ServiceWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				"ServiceWakeLock");
		// Acquired with no timeout, so the lock is held until onDestroy releases it.
		ServiceWakeLock.acquire();

		mode_timer = getResources().getString(R.string.mode_timer);
		mode_stopwatch = getResources().getString(R.string.mode_stopwatch);
		hour_abb = getResources().getString(R.string.hour_abb);
		min_abb = getResources().getString(R.string.min_abb);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		try {
			// getMethod also finds inherited public methods; if either lookup fails, both fields
			// are cleared and the compat methods call the platform methods directly.
			mStartForeground = getClass().getMethod("startForeground",
					mStartForegroundSignature);
			mStopForeground = getClass().getMethod("stopForeground",
					mStopForegroundSignature);
		} catch (NoSuchMethodException e) {

			// Running on an older platform.
			mStartForeground = mStopForeground = null;
		}
		intent = new Intent(BROADCAST_ACTION);
		super.onCreate();

	}

	@Override
	public IBinder onBind(Intent intent) {

		return null;
	}

	@Override
	public void onDestroy() {
		// Releasing a lock that is not held throws, hence the check.
		if (ServiceWakeLock.isHeld()) {
			ServiceWakeLock.release();
		}

		// Removes the pending runnable so it cannot repost the notification after the service
		// stops.
		handler.removeCallbacks(sendUpdatesToUI);
		stopForegroundCompat(NotificationID);
		super.onDestroy();
	}
	
	@Override
	public void onStart(Intent intent, int startId) {

		// The intent must carry extras holding "startTimeData", or getExtras returns null and this
		// throws.
		notifyStart = intent.getExtras().getLong("startTimeData");
		start = notifyStart;
		// For 3,725,000 ms elapsed, hours is 1 and minutes is 2, so the title reads "1" + hour_abb
		// + ":2" + min_abb, without zero padding.
		millisFormat(System.currentTimeMillis() - start);

		notifyBar(hours + hour_abb + ":" + minutes + min_abb, hours
				+ hour_abb + ":" + minutes + min_abb, mode_stopwatch);
		minutesPlus = minutes + 1;
		handler.removeCallbacks(sendUpdatesToUI);
		// The first check runs after 60 ms; from then on the runnable sets its own delays.
		handler.postDelayed(sendUpdatesToUI, 60);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		notifyStart = intent.getExtras().getLong("startTimeData");
		start = notifyStart;
		millisFormat(System.currentTimeMillis() - start);

		notifyBar(hours + hour_abb + ":" + minutes + min_abb, hours
				+ hour_abb + ":" + minutes + min_abb, mode_stopwatch);
		minutesPlus = minutes + 1;
		handler.removeCallbacks(sendUpdatesToUI);
		handler.postDelayed(sendUpdatesToUI, 60);

		// On a restart the system redelivers the original intent, so the same start time is kept.
		return START_REDELIVER_INTENT;
	}

	// Refreshes the notification once per elapsed minute
	private Runnable sendUpdatesToUI = new Runnable() {
		public void run() {

			millisFormat(System.currentTimeMillis() - start);
			// Posts again only when the elapsed minute reaches the target; minutes is always 0–59,
			// so a target of 60 is reset to 0 below.
			if (minutes == minutesPlus) {
				notifyBar(hours + hour_abb + ":" + minutes + min_abb, hours
				+ hour_abb + ":" + minutes + min_abb, mode_stopwatch);
				minutesPlus = minutes + 1;
			}
			if(minutesPlus >= 60)minutesPlus = 0;
			// At second 20 the next run comes 39 s later, near the end of that minute.
			handler.postDelayed(this, (59 - seconds)*1000);

		}
	};

	/**
	 * For 3,725,456 ms: millis 456, seconds 3725 % 60 = 5, minutes (3725 % 3600) / 60 = 2, hours
	 * 3,725,000 / 3,600,000 = 1, giving "01:02:05:456". The fields are set as a side effect.
	 */
	public String millisFormat(long theMillis) {

		long millis = (int) (theMillis % 1000);
		seconds = (int) ((theMillis / 1000) % 60);
		minutes = (int) ((theMillis / 1000) % 3600) / 60;
		hours = (int) ((theMillis / 1000) * 1000 / 3600000);
		return String.format("%02d:%02d:%02d:%03d", hours, minutes, seconds,
				millis);
	}

	// Important: Call this to update the status bar notification
	private void notifyBar(String tickertext, String time, String mode) {
		int icon = R.drawable.status_bar_icon;
		CharSequence tickerText = tickertext;
		long when = System.currentTimeMillis();

		CharSequence contentTitle = time;
		CharSequence contentText = mode;
		Intent notificationIntent = new Intent(getBaseContext(),
				HybridStopwatch.class);

		PendingIntent contentIntent = PendingIntent.getActivity(
				getBaseContext(), 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

		// Rebuilt on each update with the time of the first post; the fixed NotificationID makes
		// each post replace the one shown.
		notification = new NotificationCompat.Builder(getBaseContext(), StopwatchApplication.STOPWATCH_CHANNEL_ID)
				.setSmallIcon(icon).setTicker(tickerText)
				.setWhen(notification == null ? when : notification.when)
				.setContentTitle(contentTitle).setContentText(contentText)
				.setContentIntent(contentIntent).build();
		// NO_CLEAR keeps the notification from being removed by the user's clear-all action.
		notification.flags |= Notification.FLAG_NO_CLEAR;
		notification.flags |= Notification.FLAG_FOREGROUND_SERVICE;
		startForegroundCompat(NotificationID, notification);
	}
	
	/**
	 * Parameter types for the reflective lookups of startForeground(int, Notification) and
	 * stopForeground(boolean).
	 */
	private static final Class[] mStartForegroundSignature = new Class[] {
	    int.class, Notification.class};
	private static final Class[] mStopForegroundSignature = new Class[] {
	    boolean.class};

	private Method mStartForeground;
	private Method mStopForeground;
	/**
	 * Argument arrays reused on each reflective call.
	 */
	private Object[] mStartForegroundArgs = new Object[2];
	private Object[] mStopForegroundArgs = new Object[1];
	/**
	 * The elapsed minute at which the next notification update is due; each start sets it to the
	 * current minute plus one.
	 */
	private int minutesPlus = 1;

	/**
	 * Puts the service in the foreground, through reflection when the
	 * startForeground method was found.
	 */
	void startForegroundCompat(int id, Notification notification) {
	    if (mStartForeground != null) {
	        mStartForegroundArgs[0] = Integer.valueOf(id);
	        mStartForegroundArgs[1] = notification;
	        try {
	            // Failures are logged and not rethrown, and the return skips the direct path
	            // below.
	            mStartForeground.invoke(this, mStartForegroundArgs);
	        } catch (InvocationTargetException e) {
	            Log.w("MyApp", "Unable to invoke startForeground", e);
	        } catch (IllegalAccessException e) {
	            Log.w("MyApp", "Unable to invoke startForeground", e);
	        }
	        return;
	    }

	    // Otherwise call it directly and post the notification.
	    startForeground(id, notification);
		// Posts the same notification again under the same id after startForeground.
		notificationManager.notify(id, notification);
	}

	/**
	 * Takes the service out of the foreground, through reflection when the
	 * stopForeground method was found.
	 */
	void stopForegroundCompat(int id) {
	    if (mStopForeground != null) {
	        // true asks for the foreground notification to be removed as well.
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

	    // Otherwise cancel the notification and call it directly.
	    notificationManager.cancel(id);
	    // The notification is cancelled by id first, then the service leaves the foreground.
	    stopForeground(true);
	}
}
