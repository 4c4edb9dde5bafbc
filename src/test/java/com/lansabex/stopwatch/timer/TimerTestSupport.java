package com.lansabex.stopwatch.timer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.lansabex.stopwatch.MainActivity;
import com.lansabex.stopwatch.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import unnamed.ThemeColors;

/** The app started as a user starts it, and what the timer pages show and store. */
class TimerTestSupport {

    ActivityController<MainActivity> controller;
    MainActivity activity;

    /** Starts MainActivity on a fresh timer database (the helper is kept in a static). */
    MainActivity startApp() {
        ThemeColors.timerDatabase = null;
        return restartApp();
    }

    /** Starts MainActivity again on the same data, as after the app was closed. */
    MainActivity restartApp() {
        if (controller != null) controller.pause().stop().destroy();
        TimerFragment.adapter = null;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    void stopApp() {
        if (controller != null) controller.pause().stop().destroy();
        controller = null;
        idle(100);
        // shortcuts a test switched on through the preferences
        MainActivity.volumeTimer = false;
        MainActivity.proximityTimer = false;
        if (ThemeColors.timerDatabase != null) ThemeColors.timerDatabase.close();
        ThemeColors.timerDatabase = null;
    }

    /** Shows a pager page and waits until the timers list has loaded. */
    void showPage(int page) {
        MainActivity.viewPager.setCurrentItem(page);
        await(() -> TimerFragment.adapter != null && TimerFragment.adapter.getItemCount() > 0);
    }

    TimerFragment list() {
        return (TimerFragment) page(3);
    }

    TimerFragment2 timerPage() {
        return (TimerFragment2) page(2);
    }

    Fragment page(int n) {
        return activity.getSupportFragmentManager().findFragmentByTag(MainActivity.getFragmentTag(n));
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

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * The list reloads on a thread of its own and posts the result to the main looper: runs the
     * looper until the expected state is there (or about 10 s have passed), and tells whether it is.
     */
    static boolean waitFor(BooleanSupplier done) {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            idle(10);
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        idle(100);
        return done.getAsBoolean();
    }

    static void await(BooleanSupplier done) {
        assertTrue("timed out", waitFor(done));
    }

    /** The rows of table hybridTimer, in the given order (null: by id). */
    static List<TimerTable.TimerData> stored(String orderBy) {
        Cursor c = new TimerTable(ThemeColors.timerDatabase).query(TimerTable.TimerData.COLUMNS, null, null, orderBy);
        List<TimerTable.TimerData> list = new ArrayList<>();
        while (c.moveToNext()) list.add(new TimerTable.TimerData(c));
        c.close();
        return list;
    }

    static List<String> shownNames() {
        List<String> names = new ArrayList<>();
        for (TimerTable.TimerData d : TimerFragment.adapter.getTimers()) names.add(d.name);
        return names;
    }
}
