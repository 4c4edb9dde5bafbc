/*
 * Exercises the laps page of MainActivity end to end under Robolectric: each test starts the real
 * activity, takes laps through TestSupport.runWithLaps or the home-screen widget, switches the
 * ViewPager to page 1 and checks the list rows, the fastest, slowest and average summary, the
 * chart, the options menu, the share intent and the saved preferences. A run given as totals 2000,
 * 3000 and 6000 ms yields laps of 2000, 1000 and 3000 ms, so lap 2 is the fastest, lap 3 the
 * slowest and the average is 2000 ms. The field controller holds the open activity so that close
 * can tear it down, whether a test calls close itself or the @After hook does.
 */
package unnamed;

import static com.lansabex.stopwatch.TestSupport.read;
import static com.lansabex.stopwatch.TestSupport.runWithLaps;
import static com.lansabex.stopwatch.TestSupport.share;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.db.chart.model.ChartEntry;
import com.db.chart.model.ChartSet;
import com.db.chart.model.LineSet;
import com.db.chart.model.Point;
import com.google.android.material.appbar.AppBarLayout;
import com.lansabex.stopwatch.MainActivity;
import com.lansabex.stopwatch.R;
import com.lansabex.stopwatch.StopwatchFragment;
import com.lansabex.stopwatch.TestSupport;
import com.lansabex.stopwatch.widget.StopwatchWidgetProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The laps page (MainActivity page 1) fed by the stopwatch page (page 0).
 */
@RunWith(RobolectricTestRunner.class)
public class LapsFragmentTest {

    /**
     * The activity under test; null when none is open, so close does nothing twice.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void forgetFileProviderRoots() throws Exception {
        TestSupport.forgetFileProviderRoots();
    }

    /** The next activity started for a result, past the notification permission request. */
    private static Intent startedForResult(Activity activity) {
        // Robolectric records the permission request as an activity started for a result too, so
        // those entries are skipped until the first other intent.
        Intent intent;
        do {
            intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        } while ("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction()));
        return intent;
    }

    private MainActivity start() {
        // setup runs the activity through create, start and resume, so its fragments and menu
        // exist on return.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /**
     * Destroying the activity also ends the stopwatch's ticking thread.
     */
    @After
    public void close() {
        // Also called partway through some tests; nulling controller stops the @After call from
        // destroying the same activity again.
        if (controller != null) {
            controller.pause().stop().destroy();
            controller = null;
            idle();
        }
    }

    private static void idle() {
        TestSupport.idle(300);
    }

    /**
     * Page 1 of the ViewPager is the laps page; page 0 is the stopwatch.
     */
    private static LapsFragment lapsPage(MainActivity activity) {
        return TestSupport.page(activity, 1);
    }

    private static void showLapsPage() {
        // The idle gives the pager and the page time to lay out before rows or menu items are
        // read.
        MainActivity.viewPager.setCurrentItem(1);
        idle();
    }

    /** The app on its laps page after a run with a lap at each total. */
    private MainActivity showLaps(long... totals) {
        MainActivity activity = start();
        runWithLaps(activity, totals);
        showLapsPage();
        return activity;
    }

    private static List<LapViewHolder> rows(LapsFragment page) {
        List<LapViewHolder> rows = new ArrayList<>();
        // Collects only the view holders RecyclerView has laid out as children, so the count
        // equals the lap count only while every row fits on screen.
        for (int i = 0; i < page.recyclerView.getChildCount(); i++) {
            rows.add((LapViewHolder) page.recyclerView.getChildViewHolder(page.recyclerView.getChildAt(i)));
        }
        return rows;
    }

    private static MenuItem menuItem(Activity activity, int id) {
        // The options menu as Robolectric's shadow records it, so visibility can be read without
        // opening the menu.
        return shadowOf(activity).getOptionsMenu().findItem(id);
    }

    @Test
    public void lapsTakenOnTheStopwatchAreListedWithFastestSlowestAndAverage() {
        // Totals 2000, 3000 and 6000 ms give lap times 2000, 1000 and 3000 ms.
        MainActivity activity = showLaps(2000, 3000, 6000);
        LapsFragment page = lapsPage(activity);

        List<LapViewHolder> rows = rows(page);
        assertEquals(3, rows.size());
        // Each row is lap number, lap time (this total minus the previous one) and running total.
        String[][] expected = {{"1", "00:00:02.00", "00:00:02.00"}, {"2", "00:00:01.00", "00:00:03.00"}, {"3", "00:00:03.00", "00:00:06.00"}};
        for (int i = 0; i < 3; i++) {
            assertEquals(expected[i][0], rows.get(i).lapNumber.getText().toString());
            assertEquals(expected[i][1], rows.get(i).lapTime.getText().toString());
            assertEquals(expected[i][2], rows.get(i).totalTime.getText().toString());
        }
        // Lap 2 is the fastest and lap 3 the slowest: both marked with their colour and an icon.
        assertEquals(ThemeColors.secondaryColor, rows.get(1).lapTime.getCurrentTextColor());
        assertEquals(ThemeColors.accentColor, rows.get(2).lapTime.getCurrentTextColor());
        assertEquals(ThemeColors.textColor, rows.get(0).lapTime.getCurrentTextColor());
        assertNotNull(rows.get(1).lapNumber.getCompoundDrawables()[0]);
        assertNotNull(rows.get(2).lapNumber.getCompoundDrawables()[0]);
        assertEquals(null, rows.get(0).lapNumber.getCompoundDrawables()[0]);

        // The headers name the lap number; the texts show its lap time. The average is 6000 ms
        // over 3 laps, which is 2000 ms.
        assertEquals("Fastest 2", page.fastestHeader.getText().toString());
        assertEquals("00:00:01.00", page.fastestText.getText().toString());
        assertEquals("Slowest 3", page.slowestHeader.getText().toString());
        assertEquals("00:00:03.00", page.slowestText.getText().toString());
        assertEquals("00:00:02.00", page.averageText.getText().toString());
        // With laps present the empty placeholder is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.empty_view).getVisibility());
    }

    @Test
    public void chartAndAverageLineShowTheLapsAndATapOnAPointSelectsThatLap() {
        MainActivity activity = showLaps(2000, 3000, 6000);
        LapsFragment page = lapsPage(activity);

        assertEquals(View.VISIBLE, page.chart.getVisibility());
        assertEquals(View.VISIBLE, page.chartAverage.getVisibility());
        // The chart plots lap times rather than totals: 2000, 1000, 3000.
        ChartSet laps = page.chart.getData().get(0);
        assertEquals(3, laps.size());
        assertEquals(2000f, laps.getValue(0), 0f);
        assertEquals(1000f, laps.getValue(1), 0f);
        assertEquals(3000f, laps.getValue(2), 0f);
        // The average is drawn as a flat two-point line at 2000 ms across the chart.
        ChartSet average = page.chartAverage.getData().get(0);
        assertEquals(2, average.size());
        assertEquals(2000f, average.getValue(0), 0f);
        assertEquals(2000f, average.getValue(1), 0f);

        // A tap on the point of lap 3 selects its row and pins the chart.
        ChartEntry point = laps.getEntry(2);
        // A down and an up 50 ms apart at the point's own coordinates make a tap the chart reads
        // as a click on that point.
        long now = SystemClock.uptimeMillis();
        page.chart.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, point.getX(), point.getY(), 0));
        page.chart.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, point.getX(), point.getY(), 0));
        idle();

        // Positions are zero-based, so position 2 is lap 3; its row gets an opaque background and
        // the tooltip shows its number.
        assertEquals(2, page.adapter.selectedPosition);
        assertTrue(page.recyclerView.findViewHolderForAdapterPosition(2).itemView.getBackground() instanceof ColorDrawable);
        assertTrue(((ColorDrawable) page.recyclerView.findViewHolderForAdapterPosition(2).itemView.getBackground()).getColor() != Color.TRANSPARENT);
        assertEquals("3", page.tooltipValue.getText().toString());
        // Selecting a point also pins the chart and stores that choice.
        assertTrue(activity.getPreferences(Context.MODE_PRIVATE).getBoolean("ChartFixed", false));
    }

    @Test
    public void pinKeepsTheChartFixedAndIsRemembered() {
        MainActivity activity = showLaps(2000, 3000);
        LapsFragment page = lapsPage(activity);
        assertTrue(menuItem(activity, R.id.action_fix_chart).isVisible());
        // With these flags the app bar that holds the chart scrolls away as the list scrolls.
        assertEquals(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED,
                page.appBarParams.getScrollFlags());

        shadowOf(activity).clickMenuItem(R.id.action_fix_chart);
        idle();
        assertTrue(page.chartFixed);
        // Pinned, the flags are cleared, so the chart stays in place while the list scrolls.
        assertEquals(0, page.appBarParams.getScrollFlags());
        assertTrue(activity.getPreferences(Context.MODE_PRIVATE).getBoolean("ChartFixed", false));
        // Closing and starting again proves the pin is read back from the activity preferences.
        close();

        // Reopened, the page comes back pinned.
        MainActivity reopened = start();
        assertTrue(lapsPage(reopened).chartFixed);
        assertEquals(0, lapsPage(reopened).appBarParams.getScrollFlags());

        // A second tap unpins it.
        showLapsPage();
        // The assertions follow the click with no idle, so the toggle takes effect inside the
        // click itself.
        shadowOf(reopened).clickMenuItem(R.id.action_fix_chart);
        assertFalse(lapsPage(reopened).chartFixed);
        assertTrue(lapsPage(reopened).appBarParams.getScrollFlags() != 0);
        // A default of true means this passes only if false was actually written, not if the key
        // was removed.
        assertFalse(reopened.getPreferences(Context.MODE_PRIVATE).getBoolean("ChartFixed", true));
    }

    /**
     * Laps taken with the home-screen widget while the app is away show on the laps page when the
     * user comes back to it; its share and pin items come with them.
     */
    @Test
    public void shareAndPinAppearWhenLapsArriveWhileTheLapsPageIsShown() {
        MainActivity activity = start();
        showLapsPage();
        // With no laps yet the share item stays hidden.
        assertFalse(menuItem(activity, R.id.action_lock_chart).isVisible());

        // pause and stop put the activity in the background while the widget actions run.
        controller.pause().stop();
        for (String action : new String[]{"START_PAUSE_STOPWATCH", "LAP_STOPWATCH", "LAP_STOPWATCH"}) {
            // The receiver gets the widget's own broadcast actions: one start and two laps.
            new StopwatchWidgetProvider().onReceive(activity, new Intent("com.lansabex.stopwatch.widget.action." + action));
        }
        // Restarting and resuming the activity is what makes the laps page reload the laps taken
        // meanwhile.
        controller.restart().resume();
        idle();

        // Two lap actions after the start give two rows.
        assertEquals(2, lapsPage(activity).adapter.getItemCount());
        assertTrue(menuItem(activity, R.id.action_lock_chart).isVisible());
        assertTrue(menuItem(activity, R.id.action_fix_chart).isVisible());
    }

    @Test
    public void lapsAreSharedAsTextTxtCsvAndChartImage() throws Exception {
        MainActivity activity = showLaps(2000, 3000, 6000);
        // The share item is shown once there are laps.
        assertTrue(menuItem(activity, R.id.action_lock_chart).isVisible());

        shadowOf(activity).clickMenuItem(R.id.action_lock_chart);
        idle();
        // Text is checked already; check chart image, text file and CSV file.
        share(4, 1, 2, 3);
        idle();

        Intent chooser = startedForResult(activity);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // Several attachments go out as ACTION_SEND_MULTIPLE with the catch-all type, wrapped in a
        // chooser.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals("*/*", share.getType());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        // The text gives the fastest, slowest and average first, then one line per lap as "n) lap
        // time / total time".
        assertTrue(text, text.startsWith("Fastest: \n2) 00:00:01.00 / 00:00:03.00\n\nSlowest: \n3) 00:00:03.00 / 00:00:06.00\n\n"
                + "Average: \n00:00:02.00\n\n1) 00:00:02.00 / 00:00:02.00\n2) 00:00:01.00 / 00:00:03.00\n3) 00:00:03.00 / 00:00:06.00\n"));
        ArrayList<Uri> files = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        LapsFragment page = lapsPage(activity);
        // The page keeps the files it wrote; their order matches the order of the stream URIs:
        // image, text, CSV.
        File[] written = {page.imageFile, page.textFile, page.csvFile};
        assertEquals(3, files.size());
        for (int i = 0; i < 3; i++) {
            // Each URI ends in its file's name, and each file must have content.
            assertEquals(written[i].getName(), files.get(i).getLastPathSegment());
            assertTrue(written[i].length() > 0);
        }
        assertTrue(written[0].getName().endsWith(".jpg"));
        assertTrue(read(written[1]).contains("2) 00:00:01.00 / 00:00:03.00\n"));
        // The CSV has a header row and semicolon-separated columns, one row per lap.
        assertEquals("Lap;Lap time;Total time\n1;00:00:02.00;00:00:02.00\n2;00:00:01.00;00:00:03.00\n3;00:00:03.00;00:00:06.00\n",
                read(written[2]));

        // Back from the share sheet, the temporary files are deleted.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
        // The chooser's result is what deletes the files, so none may still exist.
        idle();
        for (File file : written) {
            assertFalse(file.exists());
        }
    }

    @Test
    public void resetClearsListAndChartAndLapsSurviveReopening() {
        MainActivity activity = start();
        // The laps are taken, then the activity is closed so the next start has to restore them.
        runWithLaps(activity, 2000, 3000);
        close();

        // Reopened, the laps are back.
        activity = start();
        // Restored laps are listed and marked as before: lap 2 (1000 ms) is still the fastest.
        showLapsPage();
        LapsFragment page = lapsPage(activity);
        assertEquals(2, rows(page).size());
        assertEquals("00:00:01.00", rows(page).get(1).lapTime.getText().toString());
        assertEquals(ThemeColors.secondaryColor, rows(page).get(1).lapTime.getCurrentTextColor());
        assertEquals(2, page.chart.getData().get(0).size());

        // Reset on the stopwatch page empties the list and the chart.
        TestSupport.<StopwatchFragment>page(activity, 0).resetButton.performClick();
        // The reset on page 0 must reach the laps page, which is a separate fragment.
        idle();
        assertEquals(0, page.adapter.getItemCount());
        assertEquals(View.GONE, page.recyclerView.getVisibility());
        assertEquals(View.GONE, page.chart.getVisibility());
        assertTrue(page.chart.getData().isEmpty());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_view).getVisibility());
        assertEquals("- - -", page.fastestText.getText().toString());
        // Reset also removes the saved list, so a later start shows no laps.
        assertFalse(activity.getPreferences(Context.MODE_PRIVATE).contains("lapList"));
    }

    @Test
    public void aSingleLapIsListedUnmarkedAndTheChartWaitsForASecond() {
        // One lap of 2500 ms.
        MainActivity activity = showLaps(2500);
        LapsFragment page = lapsPage(activity);

        assertEquals(1, rows(page).size());
        assertEquals("00:00:02.50", rows(page).get(0).lapTime.getText().toString());
        // A single lap is neither fastest nor slowest, so it gets no colour and no icon.
        assertEquals(ThemeColors.textColor, rows(page).get(0).lapTime.getCurrentTextColor());
        assertEquals(null, rows(page).get(0).lapNumber.getCompoundDrawables()[0]);
        assertEquals(View.VISIBLE, page.recyclerView.getVisibility());
        // The chart and the average line stay hidden until there are two laps to plot.
        assertEquals(View.GONE, page.chart.getVisibility());
        assertEquals(View.GONE, page.chartAverage.getVisibility());
        // Sharing is offered for a single lap.
        assertTrue(menuItem(activity, R.id.action_lock_chart).isVisible());
    }

    @Test
    public void withManyLapsOnlyTheFirstLastFastestAndSlowestPointsAreLabelled() {
        long[] totals = new long[20];
        long total = 0;
        for (int i = 0; i < 20; i++) {
            // Lap 2 (index 1) at 1000 ms is the fastest and lap 10 (index 9) at 3000 ms the
            // slowest; every other lap is 1200 + 5 × index ms, between 1200 and 1295.
            total += i == 1 ? 1000 : i == 9 ? 3000 : 1200 + i * 5;
            totals[i] = total;
        }
        MainActivity activity = showLaps(totals);

        LineSet laps = (LineSet) lapsPage(activity).chart.getData().get(0);
        assertEquals(20, laps.size());
        assertTrue(laps.isSmooth());
        for (int i = 0; i < 20; i++) {
            // Only laps 1, 2, 10 and 20 carry a label; all other points have an empty one.
            String label = i == 0 || i == 1 || i == 9 || i == 19 ? String.valueOf(i + 1) : "";
            assertEquals("point " + (i + 1), label, laps.getLabel(i));
        }
        // The first and last points are drawn with a dot and a middle point such as lap 6 without
        // one.
        assertTrue(((Point) laps.getEntry(0)).getRadius() > 0);
        assertTrue(((Point) laps.getEntry(19)).getRadius() > 0);
        assertEquals(0f, ((Point) laps.getEntry(5)).getRadius(), 0f);
    }

    @Test
    public void withTheChartSwitchedOffTheShareRowsMoveUpAndNoImageIsMade() throws Exception {
        // showLapChart is static, so its value is saved and put back in finally, or it would carry
        // over into the tests that run after this one.
        boolean showLapChart = ThemeColors.showLapChart;
        ThemeColors.showLapChart = false;
        try {
            MainActivity activity = showLaps(2000, 3000);
            assertEquals(View.GONE, lapsPage(activity).chart.getVisibility());

            // With the chart off the share rows shift up, and the CSV file becomes the third row.
            shadowOf(activity).clickMenuItem(R.id.action_lock_chart);
            idle();
            // Uncheck the text, check the CSV file (now the third row).
            share(3, 0, 2);
            // Only the CSV file is left checked.
            idle();

            Intent share = startedForResult(activity).getParcelableExtra(Intent.EXTRA_INTENT);
            // A single attachment is sent as ACTION_SEND with one stream URI and no text extra.
            assertEquals(Intent.ACTION_SEND, share.getAction());
            assertFalse(share.hasExtra(Intent.EXTRA_TEXT));
            Uri csv = share.getParcelableExtra(Intent.EXTRA_STREAM);
            assertTrue(csv.getPath(), csv.getPath().endsWith(".csv"));
            // No image and no text file are written when they are not chosen.
            assertEquals(null, lapsPage(activity).imageFile);
            assertEquals(null, lapsPage(activity).textFile);
            // The activity is closed inside try so it is destroyed before the flag is restored.
            close();
        } finally {
            ThemeColors.showLapChart = showLapChart;
        }
    }
}
