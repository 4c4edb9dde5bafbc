package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * Records the actions of the stopwatch run in progress ("start", "pause", "resume", "stop") under
 * "sessionActions" in the "MainActivity" preferences. LapStore.saveSession takes them into the
 * saved session, which the session log shows. A start begins a new list; "lap" and "reset" add no
 * action row (laps are stored in "lapList", and the reset is the session's save).
 */
public final class AnalyticsLogger {
    private static final String KEY_ACTIONS = "sessionActions";

    private AnalyticsLogger() {
    }

    public static synchronized void logStart(Context context, long startMillis) {
        List<ActionRecord> actions = new ArrayList<>();
        actions.add(new ActionRecord("start", startMillis, 0, 0));
        writeActions(prefs(context), actions);
    }

    /**
     * @param elapsed the stopwatch time at the action
     * @param laps    the laps taken so far
     */
    public static synchronized void logEvent(Context context, String type, long elapsed, int laps) {
        if ("lap".equals(type) || "reset".equals(type)) {
            return;
        }
        SharedPreferences prefs = prefs(context);
        List<ActionRecord> actions = "start".equals(type) ? new ArrayList<>() : readActions(prefs);
        actions.add(new ActionRecord(type, System.currentTimeMillis(), elapsed, laps));
        writeActions(prefs, actions);
    }

    /**
     * Returns the recorded actions and clears them.
     */
    public static synchronized List<ActionRecord> takeActions(SharedPreferences prefs) {
        List<ActionRecord> actions = readActions(prefs);
        prefs.edit().remove(KEY_ACTIONS).apply();
        return actions;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
    }

    private static List<ActionRecord> readActions(SharedPreferences prefs) {
        List<ActionRecord> actions = new Gson().fromJson(prefs.getString(KEY_ACTIONS, ""), new TypeToken<List<ActionRecord>>() {
        }.getType());
        return actions == null ? new ArrayList<>() : actions;
    }

    private static synchronized void writeActions(SharedPreferences prefs, List<ActionRecord> actions) {
        prefs.edit().putString(KEY_ACTIONS, new Gson().toJson(actions)).apply();
    }
}
