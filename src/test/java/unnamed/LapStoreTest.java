/*
 * Checks what LapStore.saveSession builds from a run written straight into the "MainActivity"
 * preferences, together with the actions AnalyticsLogger logged. A running run gets its duration
 * from its start time up to now, keeps its laps, gets a "stop" action added at its end, and its
 * actions are removed from the preferences. Stopped or empty runs save nothing, a paused run uses
 * its stored time as its duration, a logged "start" discards the actions before it, and a deleted
 * session's id is not handed out again.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * What a reset saves: the run the "MainActivity" preferences hold, with the actions AnalyticsLogger
 * recorded for it.
 */
@RunWith(RobolectricTestRunner.class)
public class LapStoreTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
    private final LapStore store = LapStore.getInstance(context);

    /**
     * Writes the run as the stopwatch stores it: state, start time, lap count and the laps as Gson
     * JSON under "lapList". For a PAUSED run the start time is read as elapsed time, as the second
     * test shows.
     */
    private void storeRun(String state, long startTime, Lap... laps) {
        prefs.edit().putString("STOPWATCH_STATE", state).putLong("START_TIME", startTime)
                .putInt("LAP_COUNTER", laps.length).putString("lapList", new Gson().toJson(Arrays.asList(laps))).commit();
    }

    /**
     * Turns each action into type@elapsed/lapNumber, for example "pause@20000/1", so a whole
     * session compares as one list.
     */
    private static List<String> types(SessionRecord session) {
        List<String> types = new ArrayList<>();
        for (ActionRecord action : session.actions) {
            types.add(action.type + "@" + action.elapsed + "/" + action.lapNumber);
        }
        return types;
    }

    @Test
    public void aRunningRunIsSavedWithItsLapsAndActionsClosedByStop() {
        // The run began 60 seconds ago, so its duration is at least 60,000 ms; the 70,000 upper
        // bound leaves room for a slow test.
        long started = System.currentTimeMillis() - 60_000;
        AnalyticsLogger.logStart(context, started);
        AnalyticsLogger.logEvent(context, "pause", 20_000, 1);
        // The "lap" action logged here is not among the saved actions the assertion below expects:
        // only start, pause, resume and the added stop are kept.
        AnalyticsLogger.logEvent(context, "lap", 21_000, 2);
        AnalyticsLogger.logEvent(context, "resume", 20_000, 1);
        storeRun("RUNNING", started, new Lap(12_000, 12_000, 1), new Lap(9_000, 21_000, 2));

        store.saveSession(prefs);

        SessionRecord session = store.getSessions().get(0);
        assertEquals(1, session.id);
        assertTrue(String.valueOf(session.duration), session.duration >= 60_000 && session.duration < 70_000);
        assertEquals(2, session.lapCount);
        assertEquals(21_000, session.laps.get(1).getTotalTime());
        // The added stop carries the session's full duration and the last lap number, 2.
        assertEquals(Arrays.asList("start@0/0", "pause@20000/1", "resume@20000/1", "stop@" + session.duration + "/2"), types(session));
        assertEquals(started, session.actions.get(0).time);
        assertEquals(session.endTime, session.actions.get(3).time);
        // The actions belong to the saved run: they are gone from the preferences.
        assertEquals(0, AnalyticsLogger.takeActions(prefs).size());
    }

    @Test
    public void stoppedOrEmptyRunsSaveNothingPausedRunsKeepTheirTimeAndIdsAreNotReused() {
        // Neither a stopped run nor a paused run with no time, laps or actions produces a session.
        storeRun("STOPPED", 0);
        store.saveSession(prefs);
        storeRun("PAUSED", 0);
        store.saveSession(prefs);
        assertEquals(0, store.getSessions().size());

        AnalyticsLogger.logStart(context, 1_000);
        // The stop is logged 5,000 ms in, matching the paused time stored next.
        AnalyticsLogger.logEvent(context, "stop", 5_000, 0);
        storeRun("PAUSED", 5_000);
        store.saveSession(prefs);
        SessionRecord paused = store.getSession(1);
        assertEquals(5_000, paused.duration);
        // A run already closed by "stop" gets no second one.
        assertEquals(Arrays.asList("start@0/0", "stop@5000/0"), types(paused));

        // A "start" begins a new list of actions.
        AnalyticsLogger.logEvent(context, "pause", 1_000, 0);
        // This start drops the pause logged just before it, so session 2 holds only this start and
        // its added stop.
        AnalyticsLogger.logEvent(context, "start", 0, 0);
        storeRun("PAUSED", 7_000);
        store.saveSession(prefs);
        assertEquals(Arrays.asList("start@0/0", "stop@7000/0"), types(store.getSession(2)));

        // After id 2 is deleted, the next save gets id 3, leaving sessions 1 and 3.
        store.deleteSession(2);
        storeRun("PAUSED", 9_000);
        store.saveSession(prefs);
        assertEquals(2, store.getSessions().size());
        assertEquals(null, store.getSession(2));
        assertEquals(9_000, store.getSession(3).duration);
    }
}
