/*
 * Drives HSWDelayStartService with a Robolectric service controller and checks state through the
 * preferences file named after the package. In the first case a stored delay of 2 with no intent
 * becomes 2000 ms remaining. After 2.1 s the delay state is FINISHED, the stopwatch state is
 * RUNNING and a countdownTimerFinished broadcast is sent. In the second case the delay comes from
 * the intent and is set INACTIVE mid-count. The finish broadcast still goes out, but no stopwatch
 * state is written.
 */
package com.lansabex.stopwatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HSWDelayStartServiceTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences delayPrefs = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);

    /**
     * Takes the newest broadcast the application sent; with none sent, get(-1) throws
     * IndexOutOfBoundsException.
     */
    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    @Test
    public void countdownStartsTheRunOnlyWhileTheDelayIsOn() {
        // A sticky restart has no intent: the stored delay is counted down.
        delayPrefs.edit().putLong("DELAY_START_TIME", 2L).putString("DELAY_START_STATE", "RUNNING").commit();
        ServiceController<HSWDelayStartService> service =
                Robolectric.buildService(HSWDelayStartService.class).create();
        // A null intent is what the system passes when it restarts a sticky service, so the
        // service must fall back to the stored DELAY_START_TIME.
        service.get().onStartCommand(null, 0, 1);
        // A stored 2 becomes 2000, so the stored delay counts in seconds.
        assertEquals(2000L, delayPrefs.getLong("DELAY_START_REMAINING_MILLIS", 0));
        // 2100 ms passes the 2000 ms end with 100 ms to spare for the final tick.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("FINISHED", delayPrefs.getString("DELAY_START_STATE", ""));
        assertEquals("RUNNING", delayPrefs.getString("STOPWATCH_STATE", ""));
        assertTrue(lastBroadcast().getBooleanExtra("countdownTimerFinished", false));
        service.destroy();

        // Turned off meanwhile: the end is still announced, but no run is stored.
        delayPrefs.edit().clear().commit();
        service = Robolectric.buildService(HSWDelayStartService.class,
                new Intent().putExtra("DELAY_START_TIME", 1L)).create().startCommand(0, 1);
        // Written after the countdown has started but before its 1000 ms end.
        delayPrefs.edit().putString("DELAY_START_STATE", "INACTIVE").commit();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertFalse(delayPrefs.contains("STOPWATCH_STATE"));
        assertTrue(lastBroadcast().getBooleanExtra("countdownTimerFinished", false));
        service.destroy();
    }
}
