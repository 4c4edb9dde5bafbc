/*
 * Drives the stopwatch and timer home-screen widgets the way a launcher would, through
 * Robolectric's ShadowAppWidgetManager. Each widget is created from its provider and layout, a
 * button is clicked on its rendered view, the main looper is drained, and the view is fetched
 * again to read the text and content descriptions. Results are also checked where the app keeps
 * them: the "MainActivity" preferences, the sessions in LapStore, the timers in storage, the
 * open-mode extra of started activities, and the notification posted by
 * NotifyUpdateServiceStopwatch. Robolectric does not run a service started with startService, so
 * the notification test builds each service by hand from the intent the widget sent. The tests
 * share one stopwatch widget, kept in a field.
 */
package com.lansabex.stopwatch.widget;

import static com.lansabex.stopwatch.TestSupport.nextStarted;
import static com.lansabex.stopwatch.TestSupport.posted;
import static com.lansabex.stopwatch.TestSupport.stop;
import static com.lansabex.stopwatch.timer.TimerTestSupport.add;
import static com.lansabex.stopwatch.timer.TimerTestSupport.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.lansabex.stopwatch.HSWDelayStartService;
import com.lansabex.stopwatch.MainActivity;
import com.lansabex.stopwatch.NotifyUpdateServiceStopwatch;
import com.lansabex.stopwatch.R;
import com.lansabex.stopwatch.TestSupport;
import com.lansabex.stopwatch.timer.TimerCompactWidgetProvider;
import com.lansabex.stopwatch.timer.TimerTable;
import com.lansabex.stopwatch.timer.TimerTestSupport;
import com.lansabex.stopwatch.timer.TimerWidgetProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;

import unnamed.LapStore;
import unnamed.SessionRecord;

/** The home-screen widgets, placed and tapped as the launcher does. */
@RunWith(RobolectricTestRunner.class)
public class StopwatchWidgetProviderTest {

    /**
     * Before each test the rule resets the timers' static state, and afterwards it stops the app
     * and closes the timer database.
     */
    @Rule
    public final TimerTestSupport timers = new TimerTestSupport();
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow of the application's AppWidgetManager; the widgets created through it are the
     * ones the providers redraw.
     */
    final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    /**
     * Clicking fires the button's PendingIntent; draining the main looper lets the provider handle
     * it and redraw. The view is then fetched again instead of reusing the one clicked, so the
     * caller reads the redrawn state.
     */
    View tap(int widget, int button) {
        widgets.getViewFor(widget).findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return widgets.getViewFor(widget);
    }

    /**
     * Throws ClassCastException if the id is not a TextView in that widget.
     */
    static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    /**
     * The preferences in which the stopwatch keeps STOPWATCH_STATE and START_TIME, so a test can
     * move the start without waiting.
     */
    SharedPreferences stopwatchState() {
        return app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
    }

    /**
     * Takes the intent of the next activity started, or null if none is left.
     */
    Intent nextOpenedActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void theWidgetsShowTheStopwatchAndTimerAndTheirButtonsDriveThem() {
        // createWidgets places one widget of the given provider and layout and returns its id at
        // index 0.
        int stopwatch = widgets.createWidgets(StopwatchWidgetProvider.class, R.layout.widget_stopwatch, 1)[0];
        View shown = widgets.getViewFor(stopwatch);
        assertEquals("00:00", text(shown, R.id.widget_stopwatch_time));
        assertEquals(app.getString(R.string.stopwatch_widget_status_ready), text(shown, R.id.widget_stopwatch_status));

        shown = tap(stopwatch, R.id.widget_start_pause);
        assertEquals(app.getString(R.string.stopwatch_widget_status_running), text(shown, R.id.widget_stopwatch_status));
        // A minute and five seconds later (the stored start moved back instead of waiting):
        stopwatchState().edit().putLong("START_TIME", stopwatchState().getLong("START_TIME", 0) - 65_000).commit();
        // The lap is taken after the start was moved back, so it records about 65 seconds.
        shown = tap(stopwatch, R.id.widget_lap);
        assertEquals(View.VISIBLE, shown.findViewById(R.id.widget_stopwatch_info_row).getVisibility());
        assertTrue(text(shown, R.id.widget_stopwatch_lap), text(shown, R.id.widget_stopwatch_lap).startsWith("Lap 1 · "));
        shown = tap(stopwatch, R.id.widget_start_pause);
        assertEquals(app.getString(R.string.stopwatch_widget_status_paused), text(shown, R.id.widget_stopwatch_status));
        // The start was moved back by 65,000 ms, which is 1 minute 5 seconds. Only a moment of
        // real time passed, so the paused stopwatch reads 01:05.
        assertEquals("01:05", text(shown, R.id.widget_stopwatch_time));

        // Reset saves the run to LapStore: one lap, and at least the 65 seconds the start was
        // moved back.
        shown = tap(stopwatch, R.id.widget_reset);
        assertEquals("00:00", text(shown, R.id.widget_stopwatch_time));
        assertEquals(View.GONE, shown.findViewById(R.id.widget_stopwatch_info_row).getVisibility());
        SessionRecord saved = LapStore.getInstance(app).getSessions().get(0);
        assertEquals(1, saved.lapCount);
        assertTrue(saved.duration >= 65_000);

        // A tap on the stopwatch widget's body opens MainActivity in open mode 0; the timer
        // widget's body uses mode 2. -1 means the extra is missing.
        tap(stopwatch, R.id.widget_root);
        assertEquals(0, nextOpenedActivity().getIntExtra(MainActivity.EXTRA_OPEN_MODE, -1));

        // The timer is stored before its widget is created, so the widget's first render shows it.
        TimerTable.TimerData tea = add("Tea", 60);
        int timer = widgets.createWidgets(TimerWidgetProvider.class, R.layout.widget_timer, 1)[0];
        shown = widgets.getViewFor(timer);
        assertEquals("Tea", text(shown, R.id.widget_timer_name));
        assertEquals("01:00", text(shown, R.id.widget_timer_time));
        assertEquals(app.getString(R.string.start), shown.findViewById(R.id.widget_timer_primary_action).getContentDescription());

        // The first tap starts the timer and the next one pauses it. Each is checked both in
        // storage and in the button's description, which moves from start to pause to resume.
        shown = tap(timer, R.id.widget_timer_primary_action);
        assertTrue(stored(tea.id).isRunning());
        assertEquals("00:59", text(shown, R.id.widget_timer_time));
        assertEquals(app.getString(R.string.pause), shown.findViewById(R.id.widget_timer_primary_action).getContentDescription());
        shown = tap(timer, R.id.widget_timer_primary_action);
        assertTrue(stored(tea.id).isPausing());
        assertEquals(app.getString(R.string.resume), shown.findViewById(R.id.widget_timer_primary_action).getContentDescription());

        tap(timer, R.id.widget_timer_root);
        assertEquals(2, nextOpenedActivity().getIntExtra(MainActivity.EXTRA_OPEN_MODE, -1));
    }

    @Test
    public void theCompactWidgetsShowTheSameStateWithTheStopwatchsDelayStart() {
        // The compact layouts are placed side by side; they must show what the full widgets show.
        int stopwatch = widgets.createWidgets(StopwatchCompactWidgetProvider.class, R.layout.widget_stopwatch_compact, 1)[0];
        int timer = widgets.createWidgets(TimerCompactWidgetProvider.class, R.layout.widget_timer_compact, 1)[0];

        // The stopwatch page's delay start of five seconds, counting down in its service.
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit()
                .putString("DELAY_START_STATE", "RUNNING").commit();
        // create() and startCommand(0, 1) run the delay service's onCreate and onStartCommand with
        // the five-second delay from the intent.
        ServiceController<HSWDelayStartService> delay = Robolectric.buildService(HSWDelayStartService.class,
                new Intent(app, HSWDelayStartService.class).putExtra("DELAY_START_TIME", 5L)).create().startCommand(0, 1);
        // Advancing the clock by 1.5 seconds of the 5-second delay leaves the widget showing
        // 00:04.
        TestSupport.idle(1500);
        View shown = widgets.getViewFor(stopwatch);
        assertEquals("00:04", text(shown, R.id.widget_stopwatch_time));
        assertEquals(View.VISIBLE, shown.findViewById(R.id.widget_stopwatch_info_row_compact).getVisibility());
        // Destroying the service stops its countdown, so the timer checks below are not affected
        // by it.
        delay.destroy();

        add("Tea", 90);
        // A timer added straight to storage only reaches the widget once the widgets are redrawn;
        // 90 seconds shows as 01:30.
        TimerWidgetProvider.updateAllWidgets(app);
        assertEquals("01:30", text(widgets.getViewFor(timer), R.id.widget_timer_time));
        shown = tap(timer, R.id.widget_timer_primary_action);
        assertEquals("01:29", text(shown, R.id.widget_timer_time));
        assertEquals(app.getString(R.string.pause), shown.findViewById(R.id.widget_timer_primary_action).getContentDescription());
    }

    @Test
    public void afterAPauseTheResumedStopwatchsNotificationShowsItsLapsAgain() throws InterruptedException {
        // The start tap leaves an intent for the notification service. The service is built from
        // that intent by hand, which makes this the point where the notification first appears.
        Intent start = tapAndTakeNotificationStart(R.id.widget_start_pause);
        ServiceController<NotifyUpdateServiceStopwatch> first =
                Robolectric.buildService(NotifyUpdateServiceStopwatch.class, start).create().startCommand(0, 1);
        try {
            // withIntent hands the lap intent to the same service instance, as the second start
            // command (id 2).
            first.withIntent(tapAndTakeNotificationStart(R.id.widget_lap)).startCommand(0, 2);
            // The first line of the notification's big text is lap 1.
            String lapOne = notificationText().substring(0, notificationText().indexOf('\n'));
            assertTrue(lapOne, lapOne.startsWith("Lap 1  -  00:00:0"));

            // The pause tap must stop the notification service; the stop is checked, then the
            // service is shut down for real in the finally block.
            tap(stopwatchWidget, R.id.widget_start_pause);
            assertEquals(NotifyUpdateServiceStopwatch.class.getName(),
                    shadowOf(app).getNextStoppedService().getComponent().getClassName());
        } finally {
            // Runs even when an assertion fails, so the service and its update thread never
            // outlive the test.
            stop(first, first.get().updateThread);
        }

        // A new service instance, built from the intent the resume tap sent, has to show the laps
        // taken before the pause.
        ServiceController<NotifyUpdateServiceStopwatch> resumed = Robolectric.buildService(NotifyUpdateServiceStopwatch.class,
                tapAndTakeNotificationStart(R.id.widget_start_pause)).create().startCommand(0, 1);
        try {
            assertTrue(notificationText(), notificationText().startsWith("Lap 1  -  00:00:0"));
            // Lap 2 appears on resume because the pause itself recorded a lap, as the notification
            // shows.
            assertTrue(notificationText(), notificationText().contains("\nLap 2  -  00:00:0"));
        } finally {
            stop(resumed, resumed.get().updateThread);
        }
    }

    /**
     * Zero until the first tap creates the widget. JUnit makes a new test instance for each test,
     * so every test starts at zero.
     */
    int stopwatchWidget;

    /** Taps the stopwatch widget's button and returns what it asked of the notification service. */
    Intent tapAndTakeNotificationStart(int button) {
        if (stopwatchWidget == 0) {
            // Created on first use so that every tap in a test acts on the same widget.
            stopwatchWidget = widgets.createWidgets(StopwatchWidgetProvider.class, R.layout.widget_stopwatch, 1)[0];
        }
        tap(stopwatchWidget, button);
        // The intent the tap sent to NotifyUpdateServiceStopwatch, which the caller uses to build
        // or feed the service.
        return nextStarted(NotifyUpdateServiceStopwatch.class);
    }

    static String notificationText() {
        // Reads EXTRA_BIG_TEXT from the notification that TestSupport.posted(1) returns.
        return TestSupport.text(posted(1), Notification.EXTRA_BIG_TEXT);
    }
}
