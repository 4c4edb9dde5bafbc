package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The stored laps of the current run and the saved sessions of the session log. The current run's
 * laps are the "lapList" JSON of the "MainActivity" preferences. Sessions are kept as one JSON list
 * in the preferences file "session_log_store", ids counting up from 1.
 */
public class LapStore {
    private static final String STORE_FILE = "session_log_store";
    private static final String KEY_SESSIONS = "sessions";
    private static final String KEY_NEXT_ID = "next_id";

    private static LapStore instance;

    private final Context appContext;
    private final SharedPreferences store;
    private final Gson gson = new Gson();

    private LapStore(Context appContext) {
        this.appContext = appContext;
        store = appContext.getSharedPreferences(STORE_FILE, Context.MODE_PRIVATE);
    }

    /**
     * One store per application context.
     */
    public static synchronized LapStore getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.appContext != appContext) {
            instance = new LapStore(appContext);
        }
        return instance;
    }

    /**
     * The laps stored under "lapList", or an empty list when there are none.
     */
    public static List<Lap> load(SharedPreferences prefs) {
        List<Lap> laps = new Gson().fromJson(prefs.getString("lapList", ""), new TypeToken<List<Lap>>() {
        }.getType());
        return laps == null ? new ArrayList<>() : laps;
    }

    /**
     * Saves the current run of the "MainActivity" preferences as a session: its elapsed time
     * (START_TIME is a wall-clock start while RUNNING and the elapsed time while PAUSED), LAP_COUNTER,
     * the laps and the actions AnalyticsLogger recorded, closed by a "stop" action. A stopped or
     * empty run saves nothing. Call it before those preferences are cleared on reset. Throws when
     * the session cannot be written.
     */
    public synchronized void saveSession(SharedPreferences prefs) {
        String state = prefs.getString("STOPWATCH_STATE", StopwatchState.STOPPED.name());
        long startTime = prefs.getLong("START_TIME", 0);
        long now = System.currentTimeMillis();
        long elapsed;
        if (StopwatchState.RUNNING.name().equals(state) && startTime > 0) {
            elapsed = Math.max(0, now - startTime);
        } else if (StopwatchState.PAUSED.name().equals(state)) {
            elapsed = Math.max(0, startTime);
        } else {
            elapsed = 0;
        }
        List<ActionRecord> actions = AnalyticsLogger.takeActions(prefs);
        if (elapsed <= 0) {
            return;
        }

        SessionRecord session = new SessionRecord();
        session.laps = load(prefs);
        session.lapCount = prefs.getInt("LAP_COUNTER", session.laps.size());
        session.duration = elapsed;
        session.endTime = now;
        session.savedAt = now;
        if (actions.isEmpty() || !"stop".equals(actions.get(actions.size() - 1).type)) {
            actions.add(new ActionRecord("stop", now, elapsed, session.lapCount));
        }
        session.actions = actions;

        long id = store.getLong(KEY_NEXT_ID, 1);
        session.id = id;
        List<SessionRecord> sessions = readSessions();
        sessions.add(session);
        write(sessions, id + 1);
    }

    public synchronized SessionRecord getSession(long id) {
        for (SessionRecord session : readSessions()) {
            if (session.id == id) {
                return session;
            }
        }
        return null;
    }

    /**
     * All sessions, newest end time first.
     */
    public synchronized List<SessionRecord> getSessions() {
        List<SessionRecord> sessions = readSessions();
        Collections.sort(sessions, (first, second) -> Long.compare(second.endTime, first.endTime));
        return sessions;
    }

    public synchronized void deleteSession(long id) {
        deleteSessions(Collections.singletonList(id));
    }

    public synchronized void deleteSessions(List<Long> ids) {
        List<SessionRecord> sessions = readSessions();
        for (Iterator<SessionRecord> iterator = sessions.iterator(); iterator.hasNext(); ) {
            if (ids.contains(iterator.next().id)) {
                iterator.remove();
            }
        }
        write(sessions, store.getLong(KEY_NEXT_ID, 1));
    }

    public synchronized void renameSession(long id, String name) {
        List<SessionRecord> sessions = readSessions();
        for (SessionRecord session : sessions) {
            if (session.id == id) {
                session.name = name == null ? "" : name;
            }
        }
        write(sessions, store.getLong(KEY_NEXT_ID, 1));
    }

    private List<SessionRecord> readSessions() {
        List<SessionRecord> sessions = gson.fromJson(store.getString(KEY_SESSIONS, ""), new TypeToken<List<SessionRecord>>() {
        }.getType());
        return sessions == null ? new ArrayList<>() : sessions;
    }

    private void write(List<SessionRecord> sessions, long nextId) {
        if (!store.edit().putString(KEY_SESSIONS, gson.toJson(sessions)).putLong(KEY_NEXT_ID, nextId).commit()) {
            throw new IllegalStateException("Session store could not be written");
        }
    }
}
