package com.lansabex.stopwatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import unnamed.StopwatchState;

/**
 * The application starts the stopwatch's notification service with the action and extras the
 * service reads, and its channel sits in the group "global_group" the application creates.
 */
@RunWith(RobolectricTestRunner.class)
public class StopwatchApplicationTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> activity;
    private ServiceController<NotifyUpdateServiceStopwatch> service;

    @After
    public void tearDown() {
        if (service != null) service.destroy();
        if (activity != null) activity.pause().stop().destroy();
    }

    /**
     * A run stored as RUNNING (as the widget writes it) is picked up by the stopwatch page, which
     * has the application start the notification with the stored start: the notification then
     * counts from it, 1 h 2 min and some seconds here.
     */
    @Test
    public void runningStopwatchStartsNotificationCountingFromStoredStart() {
        long start = System.currentTimeMillis() - 3_723_450L;
        context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit()
                .putString("STOPWATCH_STATE", StopwatchState.RUNNING.name())
                .putLong("START_TIME", start)
                .commit();

        activity = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(NotifyUpdateServiceStopwatch.class.getName(), started.getComponent().getClassName());
        assertEquals(StopwatchApplication.ACTION_START_NOTIFY_SERVICE, started.getAction());
        assertEquals(start, started.getLongExtra(StopwatchApplication.EXTRA_START_TIME, 0L));

        service = Robolectric.buildService(NotifyUpdateServiceStopwatch.class, started).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(manager).getNotification(1);
        // The wall clock runs on while the screen is built: the seconds are only bounded.
        String title = shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
        assertTrue(title, title.matches(context.getString(R.string.mode_stopwatch) + " - 01:02:[0-5]\\d\\.\\d\\d"));

        NotificationChannel channel = manager.getNotificationChannel(shown.getChannelId());
        assertEquals("global_group", channel.getGroup());
        assertNotNull(manager.getNotificationChannelGroup("global_group"));
    }
}
