package com.lansabex.stopwatch.timer;

import static com.lansabex.stopwatch.TestSupport.idle;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lansabex.stopwatch.MainActivity;
import com.lansabex.stopwatch.R;
import com.lansabex.stopwatch.TestSupport;
import com.lansabex.stopwatch.timer.TimerTable.TimerData;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;

import unnamed.ThemeColors;

/**
 * The timers' static state reset as in a new process (the app keeps it in statics, and earlier
 * tests of this JVM leave it), the app started as a user starts it, and what the timer pages show
 * and store.
 */
public class TimerTestSupport extends ExternalResource {

    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Override
    protected void before() {
        ThemeColors.timerDatabase = null;
        MainActivity.activeInstance = null;
        TimerFragment2.currentTimer = null;
        TimerFragment2.currentTimerTask = null;
        AlarmReceiver.vibrator = null;
        AlarmReceiver.mediaPlayer = null;
        AlarmReceiver.soundPlaying = false;
        AlarmReceiver.activeIds.clear();
        AlarmReceiver.scheduledAlarms.clear();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
    }

    @Override
    protected void after() {
        stopApp();
    }

    /** Starts MainActivity on a fresh timer database (the helper is kept in a static). */
    MainActivity startApp() {
        ThemeColors.timerDatabase = null;
        return restartApp();
    }

    /** Starts MainActivity again on the same data, as after the app was closed. */
    MainActivity restartApp() {
        if (controller != null) {
            controller.pause().stop().destroy();
            landReloads();
        }
        TimerFragment.adapter = null;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    void stopApp() {
        if (controller != null) {
            controller.pause().stop().destroy();
            landReloads();
        }
        controller = null;
        // what a test switched on through the preferences
        MainActivity.volumeTimer = false;
        MainActivity.proximityTimer = false;
        ThemeColors.overtimeEnabled = false;
        AlarmReceiver.stopAlarmSound();
        if (ThemeColors.timerDatabase != null) ThemeColors.timerDatabase.close();
        ThemeColors.timerDatabase = null;
    }

    /**
     * Lets the list reloads still queued on the list's reload thread post their rows, as they do
     * before a process ends, so none lands in the app started next.
     */
    static void landReloads() {
        try {
            Field executor = TimerFragment.class.getDeclaredField("reloadExecutor");
            executor.setAccessible(true);
            ((ExecutorService) executor.get(null)).submit(() -> { }).get();
        } catch (ReflectiveOperationException | InterruptedException | ExecutionException e) {
            throw new AssertionError(e);
        }
        idle(100);
    }

    /** Shows a pager page and waits until the timers list has loaded. */
    void showPage(int page) {
        MainActivity.viewPager.setCurrentItem(page);
        await(() -> TimerFragment.adapter != null && TimerFragment.adapter.getItemCount() > 0);
    }

    /** Starts the app on its default timer plus the given ones (added as the edit dialog adds them). */
    TimerFragment startWith(Object... nameAndSeconds) {
        startApp();
        showPage(3);
        TimerFragment list = list();
        for (int i = 0; i < nameAndSeconds.length; i += 2) {
            list.updateTimerValues((String) nameAndSeconds[i], (Integer) nameAndSeconds[i + 1], 0, 0xFF1976D2, 1111, null, 0);
        }
        await(() -> shownNames().size() == 1 + nameAndSeconds.length / 2);
        return list;
    }

    TimerFragment list() {
        return TestSupport.page(activity, 3);
    }

    TimerFragment2 timerPage() {
        return TestSupport.page(activity, 2);
    }

    /** The view of a row of the timers list (page 3), as laid out now. */
    View row(int position) {
        idle(100);
        RecyclerView list = activity.findViewById(R.id.timer_list);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    String rowTime(int position) {
        return ((TextView) row(position).findViewById(R.id.timer_duration)).getText().toString();
    }

    /** The time page 2 shows. */
    String pageTime() {
        idle(100);
        return timerPage().timerText.getText().toString();
    }

    /** Clicks a button of page 2. */
    void click(int id) {
        timerPage().getView().findViewById(id).performClick();
        idle(100);
    }

    /** Long-presses a row and drags it down by one row, as ItemTouchHelper sees it. */
    void dragDownOneRow(View row) {
        RecyclerView list = activity.findViewById(R.id.timer_list);
        float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        idle(1000);
        for (int i = 1; i <= 12; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y + i * row.getHeight() / 8f, 0));
            idle(20);
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y + 1.5f * row.getHeight(), 0));
        idle(1000);
    }

    /** What the screen does: the dial draws itself, placing its knobs and buttons. */
    static void draw(View dial) {
        Canvas screen = new Canvas(Bitmap.createBitmap(dial.getWidth(), dial.getHeight(), Bitmap.Config.ARGB_8888));
        dial.draw(screen);
        idle(1000); // the second hand sweeps to its place
        dial.draw(screen);
    }

    static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    static void tap(View v, float x, float y) {
        touch(v, MotionEvent.ACTION_DOWN, x, y);
        touch(v, MotionEvent.ACTION_UP, x, y);
        idle(100);
    }

    /**
     * The list reloads on a thread of its own and posts the result to the main looper: runs the
     * looper until the expected state is there, and tells whether it is.
     */
    static boolean waitFor(BooleanSupplier done) {
        TestSupport.waitFor(done, 10);
        idle(100);
        return done.getAsBoolean();
    }

    static void await(BooleanSupplier done) {
        assertTrue("timed out", waitFor(done));
    }

    /**
     * Makes a change that saves a timer, then waits for the reload of the list that follows on a
     * thread of its own: it gives the rows new copies of their timers, so a test changes the copies
     * the rows tick with only after it.
     */
    static void reloadAfter(Runnable change) {
        TimerData first = TimerFragment.adapter.getTimers().get(0);
        change.run();
        await(() -> TimerFragment.adapter.getTimers().isEmpty() || TimerFragment.adapter.getTimers().get(0) != first);
    }

    /** A timer as the edit dialog saves it (sound and vibration on), stored in table hybridTimer. */
    public static TimerData add(String name, long seconds) {
        TimerData data = new TimerData();
        data.name = name;
        data.duration = seconds;
        data.vibrateSound = 1111;
        data.color = 0xFF2196F3;
        table().insert(data);
        return data;
    }

    /** Stores what a test changed in the timer. */
    static void save(TimerData data) {
        table().update(data);
    }

    private static TimerTable table() {
        return new TimerTable(ThemeColors.getDatabase(RuntimeEnvironment.getApplication()));
    }

    /** A timer widget placed on the home screen: its id. */
    static int placeTimerWidget() {
        return widgets().createWidgets(TimerWidgetProvider.class, R.layout.widget_timer, 1)[0];
    }

    /** What the widget shows now. */
    static View widget(int id) {
        return widgets().getViewFor(id);
    }

    private static ShadowAppWidgetManager widgets() {
        return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
    }

    /** The timer as stored now. */
    public static TimerData stored(long id) {
        return new AlarmReceiver().loadTimer(RuntimeEnvironment.getApplication(), id);
    }

    /** The rows of table hybridTimer, in the given order (null: by id). */
    static List<TimerData> stored(String orderBy) {
        Cursor c = new TimerTable(ThemeColors.timerDatabase).query(TimerData.COLUMNS, null, null, orderBy);
        List<TimerData> list = new ArrayList<>();
        while (c.moveToNext()) list.add(new TimerData(c));
        c.close();
        return list;
    }

    static List<String> shownNames() {
        List<String> names = new ArrayList<>();
        for (TimerData d : TimerFragment.adapter.getTimers()) names.add(d.name);
        return names;
    }
}
