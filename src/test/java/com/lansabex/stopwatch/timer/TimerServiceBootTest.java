/*
 * Checks what the app restores when ACTION_BOOT_COMPLETED arrives, using Robolectric. Each test
 * stores timer, delay-start and stopwatch state, sends the broadcast and drains the main looper,
 * then reads the results: the alarms scheduled, the preferences, the services started and the
 * timer widget's view. The first test expects an alarm aimed at AlarmReceiver at the running
 * timer's deadline, both delay starts set to STOPPED, and the stopwatch's notification service
 * started with the boot lap action. The second expects that a delay start left IN_BACKGROUND no
 * longer shows on the timer widget, and that the widget's button starts the timer. Before each
 * test, WorkManager is replaced by a test instance that runs its work on the calling thread.
 */
package com.lansabex.stopwatch.timer;

import static com.lansabex.stopwatch.timer.TimerTestSupport.add;
import static com.lansabex.stopwatch.timer.TimerTestSupport.placeTimerWidget;
import static com.lansabex.stopwatch.timer.TimerTestSupport.save;
import static com.lansabex.stopwatch.timer.TimerTestSupport.widget;
import static com.lansabex.stopwatch.timer.TimerTestSupport.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.WorkManagerImplExtKt;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.lansabex.stopwatch.NotifyUpdateServiceStopwatch;
import com.lansabex.stopwatch.R;
import com.lansabex.stopwatch.StopwatchApplication;
import com.lansabex.stopwatch.timer.TimerTable.TimerData;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.concurrent.Executor;

/** What the app restores when the phone has restarted. */
@RunWith(RobolectricTestRunner.class)
public class TimerServiceBootTest {

    /**
     * Before each test the rule resets the timers' static state, and afterwards it stops the app
     * and closes the timer database, so no test sees another's timers.
     */
    @Rule
    public final TimerTestSupport timers = new TimerTestSupport();
    /**
     * Robolectric's application: the preferences, broadcasts, alarms and services below all go
     * through it.
     */
    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // WorkManager runs the queued work on the calling thread here, so the work is done when
        // the broadcast has been handled.
        Executor direct = Runnable::run;
        Configuration configuration = new Configuration.Builder().setExecutor(direct).setTaskExecutor(direct).build();
        // setDelegate installs the test manager as the instance WorkManagerImpl.getInstance
        // returns, so any code that asks for WorkManager during the broadcast gets this one and
        // its direct executors.
        WorkManagerImpl.setDelegate(WorkManagerImplExtKt.createTestWorkManager(app, configuration,
                new WorkManagerTaskExecutor(direct)));
    }

    @After
    public void tearDown() {
        // Closes the work database the test manager opened, then clears the delegate so the next
        // test installs a fresh manager.
        WorkManagerImpl.getInstance().getWorkDatabase().close();
        WorkManagerImpl.setDelegate(null);
    }

    @Test
    public void afterARebootRunningTimersAreScheduledAgainAndDelayStartsStopped() {
        TimerData tea = add("Tea", 600);
        tea.start();
        // Only what is stored reaches the broadcast's handling; the deadline that start() set on
        // this object is what the scheduled alarm is compared with further down.
        save(tea);
        // Both delay starts are recorded as RUNNING in the preferences named after the package;
        // after the boot both must read STOPPED.
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit()
                .putString("TIMER_DELAY_START_STATE", "RUNNING").putString("DELAY_START_STATE", "RUNNING").commit();
        // A running stopwatch whose stored start lies 90 seconds in the past.
        app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit()
                .putString("STOPWATCH_STATE", "RUNNING").putLong("START_TIME", System.currentTimeMillis() - 90_000).commit();

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // sendBroadcast only queues the delivery; idling the main looper runs the receivers, and
        // with the direct executors any work they enqueue.
        shadowOf(Looper.getMainLooper()).idle();

        ShadowAlarmManager.ScheduledAlarm alarm = null;
        // Scans every scheduled alarm for one whose PendingIntent targets AlarmReceiver. If
        // several match, the last one is kept; if none does, alarm stays null and the next line
        // fails the test with a NullPointerException.
        for (ShadowAlarmManager.ScheduledAlarm scheduled : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            Intent fires = shadowOf(scheduled.operation).getSavedIntent();
            if (AlarmReceiver.class.getName().equals(fires.getComponent().getClassName())) alarm = scheduled;
        }
        assertEquals(tea.deadline, alarm.getTriggerAtMs());
        // The alarm's intent must carry the timer's id under "_id"; the default of 0 shows up when
        // the extra is missing.
        assertEquals(tea.id, shadowOf(alarm.operation).getSavedIntent().getLongExtra("_id", 0));
        assertEquals("STOPPED", app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).getString("TIMER_DELAY_START_STATE", ""));
        assertEquals("STOPPED", app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).getString("DELAY_START_STATE", ""));

        // getNextStartedService hands out the earliest started service intent not yet taken, here
        // the one started for the stopwatch.
        Intent stopwatch = shadowOf(app).getNextStartedService();
        assertEquals(NotifyUpdateServiceStopwatch.class.getName(), stopwatch.getComponent().getClassName());
        assertEquals(StopwatchApplication.ACTION_ADD_LAP_BOOT, stopwatch.getAction());
        // Only checks that a start time was passed on, not its exact value.
        assertTrue(stopwatch.getLongExtra("START_TIME", 0) > 0);
    }

    @Test
    public void aDelayStartLeftCountingInTheBackgroundNoLongerHoldsTheTimerWidgetAfterAReboot() {
        // A one-minute timer that is never started; the widget should offer to start it.
        TimerData tea = add("Tea", 60);
        // The timer page went to the background during its three-second delay start.
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit()
                .putLong("TIMER_DELAY_START_TIME", 3).putString("TIMER_DELAY_START_STATE", "IN_BACKGROUND").commit();
        // The widget is placed after the preferences are written, so its first render already sees
        // the background delay start.
        int id = placeTimerWidget();

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        View shown = widget(id);
        // A delay start still holding the widget would show its info text; GONE means the reboot
        // released it.
        assertEquals(View.GONE, shown.findViewById(R.id.widget_timer_info_text).getVisibility());
        shown.findViewById(R.id.widget_timer_primary_action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Reads the timer back from storage, so the click has to have saved the running state, not
        // just redrawn the widget.
        assertTrue(stored(tea.id).isRunning());
    }
}
