/*
 * Tests the session log from end to end: sessions come either from real stopwatch runs on
 * MainActivity that end with reset, or from SessionRecord JSON written straight into the
 * "session_log_store" preferences. SessionLogActivity is then opened as the list, a session's
 * detail or the compare picker, and its items, cards, dialogs, stored data and started intents are
 * checked. The log works on its executor and posts results to the main looper, so openLog and
 * every change of search text or date filter are followed by settle. Activities the log starts do
 * not run by themselves: the test reads the next started intent and builds the target activity
 * from it. Each controller opened goes into controllers so the @After method destroys it.
 */
package com.lansabex.stopwatch.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.db.chart.view.LineChartView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lansabex.stopwatch.MainActivity;
import com.lansabex.stopwatch.R;
import com.lansabex.stopwatch.StopwatchFragment;
import com.lansabex.stopwatch.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Arrays;
import java.util.List;

import unnamed.ActionRecord;
import unnamed.Lap;
import unnamed.LapStore;
import unnamed.LapViewHolder;
import unnamed.SessionRecord;

/**
 * The session log, fed by the stopwatch's reset on MainActivity page 0.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class SessionLogActivityTest {

    /**
     * Holds every activity a test opens, so closeActivities can destroy them in the order they
     * were opened.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void forgetFileProviderRoots() throws Exception {
        // Runs before each test, so share URIs resolve against this test's own files folder.
        TestSupport.forgetFileProviderRoots();
    }

    @After
    public void closeActivities() {
        for (ActivityController<?> controller : controllers) {
            controller.pause().stop().destroy();
        }
        // Lets work that the destroyed activities posted finish before the next test.
        idle();
    }

    private static void idle() {
        TestSupport.idle(300);
    }

    /**
     * Lets the log's background work and the UI updates it posts run to the end.
     */
    private static void settle(SessionLogActivity log) throws Exception {
        for (int i = 0; i < 4; i++) {
            // Waiting on an empty task returns only once the executor has reached it; four rounds
            // of this plus idle let background work and the UI updates it posts, each able to
            // queue the next, run to the end.
            log.executor.submit(() -> { }).get();
            idle();
        }
    }

    /**
     * One stopwatch run on MainActivity: start, a lap at each total, pause at pauseAt, reset. The
     * display update the ticking thread would make is made right before each tap, so the times do
     * not depend on the real clock.
     */
    private static void stopwatchRun(MainActivity activity, long pauseAt, long... lapTotals) {
        // By the time of the pause, the display reads pauseAt, so the pause and the saved session
        // record that total.
        StopwatchFragment sw = TestSupport.runWithLaps(activity, lapTotals);
        sw.updateDisplay(pauseAt);
        // The stopwatch is running, so this click pauses it; the reset after the pause saves the
        // session.
        sw.startPauseButton.performClick();
        idle();
        sw.resetButton.performClick();
        idle();
    }

    private void runStopwatch() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        try {
            // The first run has laps at totals 2 000 and 3 000, so lap times of 2 000 and 1 000,
            // and pauses at 4 000; the second has one lap at 1 000 and pauses at 1 500. They are
            // saved as sessions #1 and #2.
            stopwatchRun(main.get(), 4000, 2000, 3000);
            stopwatchRun(main.get(), 1500, 1000);
        } finally {
            // In finally, so the activity is destroyed even when a run fails.
            main.pause().stop().destroy();
            idle();
        }
    }

    private SessionLogActivity openLog(Intent intent) throws Exception {
        ActivityController<SessionLogActivity> controller = Robolectric.buildActivity(SessionLogActivity.class, intent).setup();
        controllers.add(controller);
        // Settled before it is returned, so the list is loaded when the test reads it.
        settle(controller.get());
        return controller.get();
    }

    private SessionCompareActivity openCompare(Intent intent) {
        ActivityController<SessionCompareActivity> controller = Robolectric.buildActivity(SessionCompareActivity.class, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    /** The next activity started, past MainActivity's notification permission request. */
    private static Intent started(Activity activity) {
        Intent intent;
        do {
            intent = shadowOf(activity).getNextStartedActivity();
        } while (intent != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction()));
        return intent;
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Adds a saved session that ended at the given wall-clock time to the store, as an earlier
     * reset would have left it.
     */
    private static SessionRecord storeSession(long id, String name, long endTime, long duration) {
        // The session gets one lap that spans its whole duration, and savedAt equal to endTime.
        SessionRecord session = new SessionRecord();
        session.id = id;
        session.name = name;
        session.endTime = endTime;
        session.savedAt = endTime;
        session.duration = duration;
        session.laps.add(new Lap(duration, duration, 1));
        session.lapCount = 1;
        store(session);
        return session;
    }

    private static void store(SessionRecord session) {
        SharedPreferences store = context().getSharedPreferences("session_log_store", Context.MODE_PRIVATE);
        // Reads the stored list ("[]" when there is none), appends, and commits, so the session is
        // in storage before any activity opens.
        List<SessionRecord> sessions = new Gson().fromJson(store.getString("sessions", "[]"), new TypeToken<List<SessionRecord>>() {
        }.getType());
        sessions.add(session);
        store.edit().putString("sessions", new Gson().toJson(sessions)).commit();
    }

    /**
     * Runs the click listener of the nearest clickable view holding the given text.
     */
    private static void clickText(View root, String text) {
        View view = find(root, text);
        assertNotNull(text, view);
        // The text often sits in a child of the clickable row, so this climbs the parents until
        // one has a click listener.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    private static View find(View view, String text) {
        // Depth-first in child order, so the first matching text wins.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Depth-first search for the first EditText, used for the rename dialog's input.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static View dialogView() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** The card of the list item at the position. */
    private static View card(SessionLogActivity log, int position) {
        // The card is the first child of the item view; findViewHolderForAdapterPosition only
        // finds laid-out items, so the position must fit on the tall screen the class configures.
        return ((ViewGroup) log.list.findViewHolderForAdapterPosition(position).itemView).getChildAt(0);
    }

    /** Day headers as text, sessions as "#id". */
    private static List<String> listed(SessionLogActivity log) {
        List<String> listed = new ArrayList<>();
        for (Object item : log.items) {
            // The list mixes session records and day headers, and any other item type fails the
            // cast.
            listed.add(item instanceof SessionRecord ? "#" + ((SessionRecord) item).id : (String) item);
        }
        return listed;
    }

    private static List<Long> storedIds() {
        List<Long> ids = new ArrayList<>();
        for (SessionRecord session : LapStore.getInstance(context()).getSessions()) {
            ids.add(session.id);
        }
        return ids;
    }

    @Test
    public void resetRunsAreListedByDayNewestFirstWithSearchAndDateFilter() throws Exception {
        // Adds sessions #1 and #2, both ending today.
        runStopwatch();
        long threeDaysAgo = System.currentTimeMillis() - 3 * 86_400_000L;
        storeSession(100, "Track day", threeDaysAgo, 90_000);
        // Older sessions go under a header in the default locale's medium date format.
        String olderDay = DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(threeDaysAgo));

        SessionLogActivity log = openLog(SessionLogActivity.createIntent(context(), -1));
        // Newest first within each day: #2, the later run, comes before #1, and the older day
        // follows.
        assertEquals(Arrays.asList("Today", "#2", "#1", olderDay, "#100"), listed(log));
        assertEquals(View.VISIBLE, log.list.getVisibility());
        // A card shows the name, the duration and the lap count.
        assertNotNull(find(card(log, 1), "Unnamed session"));
        assertNotNull(find(card(log, 1), "00:00:01.50"));
        assertNotNull(find(card(log, 2), "00:00:04.00"));
        assertNotNull(find(card(log, 2), "2"));

        // The lower-case "track" must still find "Track day".
        log.searchInput.setText("track");
        settle(log);
        assertEquals(Arrays.asList(olderDay, "#100"), listed(log));

        log.searchInput.setText("");
        settle(log);
        // The filter is opened from its label; after choosing Today, only today's group is left
        // and the label reads "Today".
        clickText(log.searchBar, "All time");
        clickText(dialogView(), "Today");
        settle(log);
        assertEquals(Arrays.asList("Today", "#2", "#1"), listed(log));
        assertEquals("Today", log.rangeLabel.getText().toString());
    }

    /** The rows below the detail card: lap numbers with lap times, action labels and messages in list order. */
    private static List<String> detailRows(SessionLogActivity log) {
        List<String> rows = new ArrayList<>();
        // Starts at child 1 because child 0 is the detail card; a row that is neither a lap nor an
        // action is a message, read from its first child.
        for (int i = 1; i < log.list.getChildCount(); i++) {
            Object holder = log.list.getChildViewHolder(log.list.getChildAt(i));
            if (holder instanceof LapViewHolder) {
                rows.add(((LapViewHolder) holder).lapNumber.getText() + " " + ((LapViewHolder) holder).lapTime.getText());
            } else if (holder instanceof SessionLogActivity.ActionViewHolder) {
                rows.add(((SessionLogActivity.ActionViewHolder) holder).label.getText().toString());
            } else {
                rows.add(((TextView) ((ViewGroup) log.list.getChildAt(i)).getChildAt(0)).getText().toString());
            }
        }
        return rows;
    }

    private SessionLogActivity openDetailFromList(int position) throws Exception {
        SessionLogActivity list = openLog(SessionLogActivity.createIntent(context(), -1));
        // Tapping a card starts the detail screen, which is then opened from that intent.
        card(list, position).performClick();
        return openLog(started(list));
    }

    @Test
    public void sessionDetailShowsLapsActionsChartAndStats() throws Exception {
        runStopwatch();
        // Position 2 is #1: laps of 2 000 and 1 000 ms, paused at 4 000.
        SessionLogActivity log = openDetailFromList(2);

        assertEquals(1, log.selectedSession.id);
        assertEquals("Unnamed session", log.getSupportActionBar().getTitle().toString());
        assertNotNull(find(log.list.getChildAt(0), "00:00:04.00"));
        // Lap 2 at 1 000 ms is fastest, lap 1 at 2 000 ms is slowest, and the average is (2 000 +
        // 1 000) / 2 = 1 500.
        assertEquals("Fastest 2", ((TextView) log.findViewById(R.id.fastestHeader)).getText().toString());
        assertEquals("00:00:01.00", ((TextView) log.findViewById(R.id.fastest)).getText().toString());
        assertEquals("Slowest 1", ((TextView) log.findViewById(R.id.slowestHeader)).getText().toString());
        assertEquals("00:00:02.00", ((TextView) log.findViewById(R.id.slowest)).getText().toString());
        assertEquals("00:00:01.50", ((TextView) log.findViewById(R.id.average)).getText().toString());
        LineChartView chart = log.findViewById(R.id.chart);
        assertEquals(View.VISIBLE, chart.getVisibility());
        // The chart has one point per lap, in lap order, in milliseconds.
        assertEquals(2, chart.getData().get(0).size());
        assertEquals(2000f, chart.getData().get(0).getValue(0), 0f);
        assertEquals(1000f, chart.getData().get(0).getValue(1), 0f);
        assertEquals(1500f, ((LineChartView) log.findViewById(R.id.chartAverage)).getData().get(0).getValue(0), 0f);
        // Action rows sit between the laps in time order: Start before them, Pause and the reset's
        // Stop after.
        assertEquals(Arrays.asList("Start", "1 00:00:02.00", "2 00:00:01.00", "Pause", "Stop"), detailRows(log));

        // The actions toggle hides the action rows, and is remembered.
        log.findViewById(R.id.log_show_actions).performClick();
        idle();
        assertEquals(Arrays.asList("1 00:00:02.00", "2 00:00:01.00"), detailRows(log));
        // The default of true means false can only come from a stored value.
        assertFalse(context().getSharedPreferences("session_log_display", Context.MODE_PRIVATE).getBoolean("show_actions", true));
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void renameDeleteOneAndDeleteSeveralAreShownAndStored() throws Exception {
        runStopwatch();
        long now = System.currentTimeMillis();
        // Two older sessions, three and four days back, each get their own day header.
        storeSession(100, "Track day", now - 3 * 86_400_000L, 90_000);
        storeSession(101, "Hill day", now - 4 * 86_400_000L, 80_000);
        SessionLogActivity log = openLog(SessionLogActivity.createIntent(context(), -1));

        // Rename the newest session from its long-press menu.
        card(log, 1).performLongClick();
        clickText(dialogView(), "Rename");
        editText(dialogView()).setText("Intervals");
        confirm();
        settle(log);
        // Position 1 is the newest, #2, and the new name is written to the store as well.
        assertNotNull(find(card(log, 1), "Intervals"));
        assertEquals("Intervals", LapStore.getInstance(context()).getSession(2).name);

        // Delete one from the same menu.
        card(log, 1).performLongClick();
        clickText(dialogView(), "Delete");
        confirm();
        settle(log);
        // With #2 gone, #1 moves up under the Today header.
        assertEquals("#1", listed(log).get(1));
        assertEquals(Arrays.asList(1L, 100L, 101L), storedIds());

        // Delete several: delete mode, tap two cards, delete.
        shadowOf(log).clickMenuItem(6);
        idle();
        // The list is Today, #1, the header three days back, #100, the header four days back,
        // #101; positions 1 and 3 are #1 and #100.
        card(log, 1).performClick();
        idle();
        card(log, 3).performClick();
        idle();
        assertEquals(View.VISIBLE, log.deleteButton.getVisibility());
        log.deleteButton.performClick();
        confirm();
        settle(log);
        assertEquals(Arrays.asList(101L), storedIds());
        // Only the header and #101 are left, and delete mode is left afterwards.
        assertEquals(2, log.items.size());
        assertEquals("#101", listed(log).get(1));
        assertFalse(log.selectionMode);

        // The store keeps it: a new log shows the same.
        assertEquals(listed(log), listed(openLog(SessionLogActivity.createIntent(context(), -1))));
    }

    @Test
    public void comparingTwoSessionsShowsTheirLapsSideBySideWithStats() throws Exception {
        runStopwatch();
        SessionLogActivity log = openLog(SessionLogActivity.createIntent(context(), -1));

        shadowOf(log).clickMenuItem(4);
        idle();
        // #1 is picked first and becomes A, then #2 becomes B.
        card(log, 2).performClick();
        idle();
        card(log, 1).performClick();
        idle();
        assertTrue(log.compareButton.isEnabled());
        log.compareButton.performClick();
        Intent intent = started(log);
        assertEquals(SessionCompareActivity.class.getName(), intent.getComponent().getClassName());

        List<String> rows = SessionCompareActivityTest.rows(openCompare(intent));
        assertEquals("|A  Unnamed session|B  Unnamed session||", rows.get(0));
        // A is #1 and B is #2; elapsed differs by 1 500 − 4 000 = −2 500. B has no second lap, so
        // its cell is a dash and the difference is empty.
        assertEquals(Arrays.asList(
                "Elapsed|00:04.000|00:01.500|\u221200:02.500|",
                "Fastest|00:01.000|00:01.000|+00:00.000|",
                "Slowest|00:02.000|00:01.000|\u221200:01.000|",
                "Average|00:01.500|00:01.000|\u221200:00.500|",
                "Lap|A|B|B \u2212 A|",
                "1|00:02.000|00:01.000|\u221200:01.000|",
                "2|00:01.000|\u2013||"), rows.subList(2, rows.size()));
    }

    @Test
    public void aSessionIsSharedAsTextTxtCsvAndChartImage() throws Exception {
        runStopwatch();
        SessionLogActivity log = openDetailFromList(2);
        // The share item must be visible on the detail screen before it is clicked.
        assertTrue(log.toolbar.getMenu().findItem(2).isVisible());

        shadowOf(log).clickMenuItem(2);
        idle();
        // Four rows are checked; rows 1 to 3 are tapped and row 0 left as it is, and the result
        // below carries text, a PNG, a TXT file and a CSV file, in that order.
        TestSupport.share(4, 1, 2, 3);
        settle(log);

        Intent chooser = started(log);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("Unnamed session\n"));
        assertTrue(text, text.contains("Elapsed: 00:04.000\n"));
        // Each lap line reads lap time / total: lap 2 is 1 000 ms of a 3 000 ms total.
        assertTrue(text, text.contains("Lap 1: 00:02.000 / 00:02.000\nLap 2: 00:01.000 / 00:03.000\n"));
        ArrayList<Uri> uris = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(3, uris.size());
        File exports = new File(log.getFilesDir(), "session_exports");
        File png = new File(exports, uris.get(0).getLastPathSegment());
        assertTrue(png.getName().endsWith(".png"));
        assertNotNull(BitmapFactory.decodeFile(png.getPath()));
        // The TXT file holds exactly the text shared in the intent.
        assertEquals(text, TestSupport.read(new File(exports, uris.get(1).getLastPathSegment())));
        String[] csv = TestSupport.read(new File(exports, uris.get(2).getLastPathSegment())).split("\r\n");
        assertEquals("Session;Saved at;Session time;Event;Lap;Lap time;Total time;Occurred at", csv[0]);
        // The header plus five rows: Start, lap 1, lap 2, Pause, Stop, which is why the lap is row
        // 2 and Pause row 4.
        assertEquals(6, csv.length);
        assertTrue(csv[2], csv[2].startsWith("\"Unnamed session\";"));
        assertTrue(csv[2], csv[2].endsWith(";\"00:04.000\";Lap;1;\"00:02.000\";\"00:02.000\";"));
        assertTrue(csv[4], csv[4].contains(";\"Pause\";;;\"00:04.000\";"));
        // The MIME types in the clip data follow the same order as the stream URIs.
        assertEquals(Arrays.asList("image/png", "text/plain", "text/csv"), Arrays.asList(share.getClipData().getDescription().filterMimeTypes("*/*")));
    }

    @Test
    public void aSessionWithoutLapsShowsItsActionsAndSharesWithoutTheChartRow() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // A run with no laps, paused at 1 500 ms and then reset.
        stopwatchRun(main.get(), 1500);
        main.pause().stop().destroy();
        idle();
        SessionLogActivity log = openDetailFromList(1);

        // A message row takes the place of the laps, and the action rows follow it.
        assertEquals(Arrays.asList("No laps in this session.", "Start", "Pause", "Stop"), detailRows(log));
        assertNull(log.findViewById(R.id.chart));

        shadowOf(log).clickMenuItem(2);
        idle();
        // Uncheck the text, check the CSV file (the third row without the chart row).
        TestSupport.share(3, 0, 2);
        settle(log);

        Intent share = started(log).getParcelableExtra(Intent.EXTRA_INTENT);
        // A single file is sent with ACTION_SEND and its own type, and with the text unchecked no
        // text extra is sent.
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/csv", share.getType());
        assertFalse(share.hasExtra(Intent.EXTRA_TEXT));
        Uri csv = share.getParcelableExtra(Intent.EXTRA_STREAM);
        String[] lines = TestSupport.read(new File(new File(log.getFilesDir(), "session_exports"), csv.getLastPathSegment())).split("\r\n");
        // The header plus the Start, Pause and Stop rows.
        assertEquals(4, lines.length);
        assertTrue(lines[1], lines[1].contains(";\"Start\";;;\"00:00.000\";"));
    }

    @Test
    public void lapTimestampsFollowTheRunAcrossAPause() throws Exception {
        // 8 s of run: start at 1 000 000, pause at 1 005 000 after 5 000 ms, resume at 1 020 000,
        // stop at 1 023 000 after 8 000 ms; laps at totals 3 000 and 6 000.
        SessionRecord session = storeSession(1, "", 1_100_000, 8_000);
        session.laps.clear();
        session.laps.add(new Lap(3_000, 3_000, 1));
        session.laps.add(new Lap(3_000, 6_000, 2));
        session.lapCount = 2;
        session.actions.add(new ActionRecord("start", 1_000_000, 0, 0));
        session.actions.add(new ActionRecord("pause", 1_005_000, 5_000, 1));
        session.actions.add(new ActionRecord("resume", 1_020_000, 5_000, 1));
        session.actions.add(new ActionRecord("stop", 1_023_000, 8_000, 2));
        // Clears the copy storeSession wrote, so only this version of session 1 is stored.
        context().getSharedPreferences("session_log_store", Context.MODE_PRIVATE).edit().clear().commit();
        store(session);

        SessionLogActivity log = openLog(SessionLogActivity.createIntent(context(), 1));
        List<String> rows = detailRows(log);
        assertEquals(Arrays.asList("Start", "1 00:00:03.00", "Pause", "Resume", "2 00:00:03.00", "Stop"), rows);
        // Lap 1 at 3 s of the first span, lap 2 one second after the resume.
        assertNotNull(find(log.list.getChildAt(2), log.formatClock(1_003_000)));
        assertNotNull(find(log.list.getChildAt(5), log.formatClock(1_021_000)));
    }

    @Test
    public void comparePickingAThirdSessionDropsTheFirstPick() throws Exception {
        long now = System.currentTimeMillis();
        // All end today, seconds apart, so they list newest first: #3, #2, #1.
        storeSession(1, "First", now - 3_000, 1_000);
        storeSession(2, "Second", now - 2_000, 2_000);
        storeSession(3, "Third", now - 1_000, 3_000);
        SessionLogActivity log = openLog(SessionLogActivity.createIntent(context(), -1));
        assertEquals(Arrays.asList("Today", "#3", "#2", "#1"), listed(log));

        shadowOf(log).clickMenuItem(4);
        idle();
        // Positions 3, 2 and 1 are #1, #2 and #3; one pick alone leaves compare disabled.
        card(log, 3).performClick();
        idle();
        assertFalse(log.compareButton.isEnabled());
        card(log, 2).performClick();
        idle();
        card(log, 1).performClick();
        idle();
        // The third pick dropped #1, so #2 is now A and #3 is B.
        assertNotNull(find(card(log, 2), "A"));
        assertNotNull(find(card(log, 1), "B"));
        log.compareButton.performClick();

        SessionCompareActivity compare = openCompare(started(log));
        assertNotNull(find(compare.content, "A  Second"));
        assertNotNull(find(compare.content, "B  Third"));
    }

    @Test
    public void compareFromASessionsDetailPreselectsItAsA() throws Exception {
        long now = System.currentTimeMillis();
        storeSession(1, "First", now - 2_000, 1_000);
        storeSession(2, "Second", now - 1_000, 2_000);
        // Opens #1's detail directly, without the list.
        SessionLogActivity detail = openLog(SessionLogActivity.createIntent(context(), 1));

        shadowOf(detail).clickMenuItem(4);
        SessionLogActivity picker = openLog(started(detail));
        assertEquals("Compare sessions", picker.getSupportActionBar().getTitle().toString());
        // In the picker, #1 at position 2 is already marked A, so one more tap makes #2 B.
        assertNotNull(find(card(picker, 2), "A"));
        card(picker, 1).performClick();
        idle();
        picker.compareButton.performClick();

        SessionCompareActivity compare = openCompare(started(picker));
        assertNotNull(find(compare.content, "A  First"));
        assertNotNull(find(compare.content, "B  Second"));
    }

    @Test
    public void dateFilterYesterdayAndLastSevenDaysCountWholeDays() throws Exception {
        // Today's local midnight is the base for every date below.
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        long day = 86_400_000L;
        // #1 ends at noon yesterday; #2 ends 30 minutes after midnight seven days back, #3 an hour
        // before it, and #4 now.
        storeSession(1, "", midnight.getTimeInMillis() - day / 2, 1_000);
        storeSession(2, "", midnight.getTimeInMillis() - 7 * day + 1_800_000, 1_000);
        storeSession(3, "", midnight.getTimeInMillis() - 7 * day - 3_600_000, 1_000);
        storeSession(4, "", System.currentTimeMillis(), 1_000);
        SessionLogActivity log = openLog(SessionLogActivity.createIntent(context(), -1));

        clickText(log.searchBar, "All time");
        clickText(dialogView(), "Yesterday");
        settle(log);
        assertEquals(Arrays.asList("Yesterday", "#1"), listed(log));

        // The filter's label now reads "Yesterday", so that is the text clicked to open it again.
        clickText(log.searchBar, "Yesterday");
        clickText(dialogView(), "Last 7 days");
        settle(log);
        List<String> listed = listed(log);
        listed.removeIf(item -> !item.startsWith("#"));
        // Headers are removed; #2, 30 minutes past midnight seven days back, is counted and #3, an
        // hour before that, is not.
        assertEquals(Arrays.asList("#4", "#1", "#2"), listed);
    }
}
