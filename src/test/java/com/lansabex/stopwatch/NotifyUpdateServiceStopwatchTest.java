/*
 * Drives one instance of the stopwatch notification service under Robolectric through a fixed run
 * of commands: a start, a lap, a near-repeat start, a start with another time, and a stop. Each
 * step is checked through the notification posted under id 1, or through the service's
 * updateThread field, read before a replacing command so the old loop can be joined after it.
 */
package com.lansabex.stopwatch;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class NotifyUpdateServiceStopwatchTest {

    /**
     * The Robolectric application context, used to build every intent and to reach the
     * notification manager.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    private Intent start(long startTime) {
        return new Intent(app, NotifyUpdateServiceStopwatch.class)
                .setAction("com.lansabex.stopwatch.START_NOTIFY_SERVICE")
                .putExtra("START_TIME", startTime);
    }

    private CharSequence lapLines() {
        // The big-text extra of the notification with id 1 holds the lap lines; once a restart
        // drops the laps, the assertion below expects it to be null.
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(1);
        return shown.extras.getCharSequence(Notification.EXTRA_BIG_TEXT);
    }

    @Test
    public void restartReplacesTheRunAndItsUpdateLoop() throws Exception {
        // Ten seconds in the past; the later start times are offsets from this value.
        long startTime = System.currentTimeMillis() - 10_000;
        ServiceController<NotifyUpdateServiceStopwatch> service = Robolectric.buildService(NotifyUpdateServiceStopwatch.class,
                start(startTime)).create().startCommand(0, 1);
        // One lap of 4000 ms, with a total of 4000 ms as well.
        service.withIntent(new Intent(app, NotifyUpdateServiceStopwatch.class)
                .setAction("com.lansabex.stopwatch.ADD_LAP_NOTIFY_SERVICE")
                .putExtra("LAP_NUMBER", 1)
                .putExtra("LAP_TIME", 4000L)
                .putExtra("LAP_TOTAL_TIME", 4000L)).startCommand(0, 2);

        // A start within 1.5 s of the running one keeps the run and its laps.
        service.withIntent(start(startTime + 1000)).startCommand(0, 3);
        // The 4000 ms lap shows as 00:00:04.00 at the head of the big text.
        assertTrue(String.valueOf(lapLines()).startsWith("Lap 1  -  00:00:04.00"));

        // Another start time restarts the run: the laps go, and the old update loop ends.
        Thread oldLoop = service.get().updateThread;
        // Five seconds before the first start, which puts it well outside the 1.5 s window;
        // oldLoop was read before this command so it can still be joined afterwards.
        service.withIntent(start(startTime - 5000)).startCommand(0, 4);
        assertNull(lapLines());
        // The 30 s bound keeps a loop that never ends from hanging the test, and the isAlive check
        // then reports it.
        oldLoop.join(30_000);
        assertFalse(oldLoop.isAlive());

        // Any other action stops the service and its loop.
        Thread loop = service.get().updateThread;
        // This intent names no component; withIntent delivers it to the running service, and its
        // action is the only thing that sets it apart from a start.
        service.withIntent(new Intent("com.lansabex.stopwatch.STOP_NOTIFY_SERVICE")).startCommand(0, 5);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        loop.join(30_000);
        assertFalse(loop.isAlive());
        service.destroy();
    }
}
