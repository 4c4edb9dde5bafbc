/*
 * Robolectric tests that drive the stopwatch and timer notification services and read back what
 * they post, with id 1 for the stopwatch and id 2 for the timers. In the first test a widget
 * button or broadcast makes the app ask for a service, and runStartedService builds that service
 * from the recorded intent. It keeps each controller in services so that stopServices can end
 * every service's update thread after the test. The second test builds the timer service directly
 * from hand-made timer maps (running and serviceIntent) and sends it new maps to see how ended
 * timers are shown.
 */
package com.lansabex.stopwatch.timer;

import static com.lansabex.stopwatch.TestSupport.await;
import static com.lansabex.stopwatch.TestSupport.nextStarted;
import static com.lansabex.stopwatch.TestSupport.posted;
import static com.lansabex.stopwatch.TestSupport.stop;
import static com.lansabex.stopwatch.TestSupport.text;
import static com.lansabex.stopwatch.timer.TimerTestSupport.add;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.lansabex.stopwatch.MainActivity;
import com.lansabex.stopwatch.NotifyUpdateServiceStopwatch;
import com.lansabex.stopwatch.R;
import com.lansabex.stopwatch.StopwatchApplication;
import com.lansabex.stopwatch.timer.TimerTable.TimerData;
import com.lansabex.stopwatch.widget.StopwatchWidgetProvider;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import unnamed.ThemeColors;

/** The ongoing notifications of the running stopwatch and timers, started as the app starts them. */
@RunWith(RobolectricTestRunner.class)
public class NotifyUpdateServiceTimerTest {

    @Rule
    public final TimerTestSupport timers = new TimerTestSupport();
    final Application app = RuntimeEnvironment.getApplication();
    final List<ServiceController<? extends Service>> services = new ArrayList<>();

    /** The services' update threads end with the services. */
    @After
    public void stopServices() throws InterruptedException {
        // The ternary casts anything that is not a NotifyUpdateServiceTimer to
        // NotifyUpdateServiceStopwatch, so only these two service types may be added to services.
        for (ServiceController<? extends Service> service : services) {
            stop(service, service.get() instanceof NotifyUpdateServiceTimer
                    ? ((NotifyUpdateServiceTimer) service.get()).updateThread
                    : ((NotifyUpdateServiceStopwatch) service.get()).updateThread);
        }
        // The first test calls this itself before opening MainActivity, and @After calls it again;
        // clearing the list makes that second pass loop over nothing, so no thread is stopped
        // twice.
        services.clear();
    }

    /** Starts the service the app asked for, with the intent it used. */
    <T extends Service> ServiceController<T> runStartedService(Class<T> type) {
        // nextStarted(type) gives the intent the app started for that type; startCommand(0, 1)
        // delivers it with flags 0 and start id 1.
        ServiceController<T> controller = Robolectric.buildService(type, nextStarted(type)).create().startCommand(0, 1);
        services.add(controller);
        return controller;
    }

    void widgetButton(String action) {
        new StopwatchWidgetProvider().onReceive(app, new Intent(app, StopwatchWidgetProvider.class).setAction(action));
    }

    @Test
    public void ongoingNotificationsShowTheRunningStopwatchAndTimerAndOpenTheirPage() throws Exception {
        // The stopwatch started and lapped (here from its widget).
        widgetButton("com.lansabex.stopwatch.widget.action.START_PAUSE_STOPWATCH");
        // The widget press only asked for the service; it is created and started here.
        ServiceController<NotifyUpdateServiceStopwatch> stopwatch = runStartedService(NotifyUpdateServiceStopwatch.class);
        // The title begins with the stopwatch mode's name and a time under ten seconds, since it
        // was just started; the first argument shows the real title if the check fails.
        assertTrue(text(posted(1), Notification.EXTRA_TITLE),
                text(posted(1), Notification.EXTRA_TITLE).startsWith(app.getString(R.string.mode_stopwatch) + " - 00:00:0"));
        widgetButton("com.lansabex.stopwatch.widget.action.LAP_STOPWATCH");
        // The lap press asks for the service again, so the same controller receives the new intent
        // as start id 2, after which the big text lists Lap 1 first and Lap 2 on the next line.
        stopwatch.withIntent(nextStarted(NotifyUpdateServiceStopwatch.class)).startCommand(0, 2);
        assertTrue(text(posted(1), Notification.EXTRA_BIG_TEXT), text(posted(1), Notification.EXTRA_BIG_TEXT).startsWith("Lap 1  -  00:00:0"));
        assertTrue(text(posted(1), Notification.EXTRA_BIG_TEXT).contains("\nLap 2  -  00:00:0"));

        // A timer started.
        TimerData tea = add("Tea", 60);
        // The dataId extra names the stored Tea timer that the broadcast asks to start.
        app.sendBroadcast(new Intent(app, AlarmReceiver.class)
                .setAction("com.lansabex.stopwatch.ACTION_START_TIMER_FROM_NOTIFICATION").putExtra("dataId", tea.id));
        // Idling the main looper runs the broadcast's handling before the service it requests is
        // picked up.
        shadowOf(Looper.getMainLooper()).idle();
        runStartedService(NotifyUpdateServiceTimer.class);
        // await retries the check while the timer service's thread updates notification 2; a
        // minute-long timer just started reads 00:00:5x.
        await(() -> text(posted(2), Notification.EXTRA_BIG_TEXT).startsWith("Tea - 00:00:5"), 0);

        // Tapping either notification opens the app on its page.
        assertEquals(0, shadowOf(posted(1).contentIntent).getSavedIntent().getIntExtra(MainActivity.EXTRA_OPEN_MODE, -1));
        Intent open = shadowOf(posted(2).contentIntent).getSavedIntent();
        // The services and their threads are stopped before the activity is built; the later
        // @After pass then finds the list empty.
        stopServices();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, open).setup();
        // The timer notification's intent opens MainActivity on page index 2.
        assertEquals(2, MainActivity.viewPager.getCurrentItem());
        main.pause().stop().destroy();
    }

    /** The map the app passes: name, end time, duration (s), loop, loops, colour. */
    static HashMap<Long, String[]> running(Object... timers) {
        HashMap<Long, String[]> map = new HashMap<>();
        for (int i = 0; i < timers.length; i += 2) {
            map.put((long) i + 1, new String[]{(String) timers[i], String.valueOf(timers[i + 1]), "60", "0", "0", "0"});
        }
        return map;
    }

    Intent serviceIntent(HashMap<Long, String[]> map) {
        return new Intent(app, NotifyUpdateServiceTimer.class)
                .setAction(StopwatchApplication.ACTION_START_TIMER_NOTIFY_SERVICE)
                .putExtra(StopwatchApplication.EXTRA_TIMER_MAP, map);
    }

    @Test
    public void anEndedTimerLeavesTheNotificationUnlessOvertimeCountsItUp() throws Exception {
        // Both end times are taken from one instant: Egg ended a minute ago and Tea ends in a
        // minute.
        long now = System.currentTimeMillis();
        ServiceController<NotifyUpdateServiceTimer> service = Robolectric.buildService(NotifyUpdateServiceTimer.class,
                serviceIntent(running("Egg", now - 60_000, "Tea", now + 60_000))).create().startCommand(0, 1);
        services.add(service);
        await(() -> text(posted(2), Notification.EXTRA_BIG_TEXT).startsWith("Tea - 00:00:5"), 0);
        // With overtime off, the ended Egg is left out while Tea is shown.
        assertFalse(text(posted(2), Notification.EXTRA_BIG_TEXT).contains("Egg"));

        // With overtime on, a timer that ended 30 minutes ago is counted up, shown with (+) and
        // 00:30:; the flag is static, so it is set back off right after the check.
        ThemeColors.overtimeEnabled = true;
        service.withIntent(serviceIntent(running("Egg", now - 30 * 60_000))).startCommand(0, 2);
        await(() -> text(posted(2), Notification.EXTRA_BIG_TEXT).startsWith("Egg -  (+) 00:30:"), 0);
        ThemeColors.overtimeEnabled = false;

        // With overtime off the last ended timer takes the notification and the service away.
        service.withIntent(serviceIntent(running("Egg", now - 60_000))).startCommand(0, 3);
        // When the map holds only an ended timer and overtime is off, the service stops itself and
        // posted(2) then finds no notification.
        await(() -> shadowOf(service.get()).isStoppedBySelf(), 0);
        assertNull(posted(2));
    }
}
