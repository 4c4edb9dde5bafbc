/*
 * Checks the side-by-side screen that compares two saved sessions, for a session without laps and
 * for an id that is not stored. Sessions are written as Gson JSON into the "session_log_store"
 * preferences before the activity is built from createIntent with two ids, and rows turns the
 * built content into one string per row so expected tables read as text.
 */
package com.lansabex.stopwatch.log;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.Lap;
import unnamed.SessionRecord;

@RunWith(RobolectricTestRunner.class)
public class SessionCompareActivityTest {

    /**
     * Also sets endTime to the duration, which gives each test session a small, distinct end time.
     */
    private static SessionRecord session(long id, long duration, Lap... laps) {
        SessionRecord session = new SessionRecord();
        session.id = id;
        session.duration = duration;
        session.endTime = duration;
        session.laps.addAll(Arrays.asList(laps));
        return session;
    }

    /** The rows of the comparison, cells joined by "|". */
    static List<String> rows(SessionCompareActivity compare) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < compare.content.getChildCount(); i++) {
            View row = compare.content.getChildAt(i);
            StringBuilder line = new StringBuilder();
            // A row that is a ViewGroup gives each child's text followed by "|", so cells a, b and
            // c give "a|b|c|"; a row that is a bare TextView, such as a message, is taken as it
            // is.
            for (int j = 0; row instanceof ViewGroup && j < ((ViewGroup) row).getChildCount(); j++) {
                line.append(((TextView) ((ViewGroup) row).getChildAt(j)).getText()).append('|');
            }
            rows.add(row instanceof ViewGroup ? line.toString() : ((TextView) row).getText().toString());
        }
        return rows;
    }

    @Test
    public void aSessionWithoutLapsShowsDashesAndAMissingSessionAMessage() {
        Context context = RuntimeEnvironment.getApplication();
        // Written in the same JSON form, under "sessions", that the log's store reads.
        context.getSharedPreferences("session_log_store", Context.MODE_PRIVATE).edit()
                .putString("sessions", new Gson().toJson(Arrays.asList(
                        session(1, 5_000),
                        session(2, 4_000, new Lap(1_500, 1_500, 1), new Lap(2_500, 4_000, 2)))))
                .commit();

        ActivityController<SessionCompareActivity> controller = Robolectric.buildActivity(SessionCompareActivity.class,
                SessionCompareActivity.createIntent(context, 1, 2)).setup();
        List<String> rows = rows(controller.get());
        // The first two rows are skipped. Session 1 has no laps, so its lap cells show an en dash
        // and the difference cell stays empty; elapsed is 4 000 − 5 000, shown as −00:01.000 with
        // a true minus sign.
        assertEquals(Arrays.asList(
                "Elapsed|00:05.000|00:04.000|\u221200:01.000|",
                "Fastest|\u2013|00:01.500||",
                "Slowest|\u2013|00:02.500||",
                "Average|\u2013|00:02.000||",
                "Lap|A|B|B \u2212 A|",
                "1|\u2013|00:01.500||",
                "2|\u2013|00:02.500||"), rows.subList(2, rows.size()));
        controller.pause().stop().destroy();

        // Id 9 was never stored, so the whole content is the one message.
        controller = Robolectric.buildActivity(SessionCompareActivity.class, SessionCompareActivity.createIntent(context, 1, 9)).setup();
        assertEquals(Arrays.asList("This session no longer exists."), rows(controller.get()));
        controller.pause().stop().destroy();
    }
}
