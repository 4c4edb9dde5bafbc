package com.lansabex.stopwatch.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.lansabex.stopwatch.MainActivity;
import com.lansabex.stopwatch.R;
import com.lansabex.stopwatch.timer.TimerTable.TimerData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

import unnamed.ThemeColors;

/** The alarm window's reset button, shown when a finished timer counts overtime. */
@RunWith(RobolectricTestRunner.class)
public class TimerAlarmWindowTest {

    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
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
        ShadowAlarmManager.setAutoSchedule(true);
        ThemeColors.overtimeEnabled = true;
    }

    @After
    public void tearDown() {
        ShadowAlarmManager.setAutoSchedule(false);
        ThemeColors.overtimeEnabled = false;
        AlarmReceiver.stopAlarmSound();
        if (ThemeColors.timerDatabase != null) ThemeColors.timerDatabase.close();
        ThemeColors.timerDatabase = null;
    }

    @Test
    public void resetButtonInOvertimeStopsTheTimerAndClosesTheWindow() {
        // A timer that ended 30 s ago and counts overtime, as the alarm's full-screen intent opens it.
        TimerData eggs = new TimerData();
        eggs.name = "Eggs";
        eggs.duration = 30;
        eggs.color = 0xFF4CAF50;
        eggs.running = true;
        eggs.deadline = System.currentTimeMillis() - 30_000;
        new TimerTable(ThemeColors.getDatabase(app)).insert(eggs);
        Intent window = new Intent(app, TimerAlarmWindow.class).putExtras(eggs.toBundle());
        ActivityController<TimerAlarmWindow> alarm = Robolectric.buildActivity(TimerAlarmWindow.class, window).setup();
        View reset = alarm.get().findViewById(R.id.reset_frame_btn);
        assertEquals(View.VISIBLE, reset.getVisibility());
        assertTrue(new AlarmReceiver().loadTimer(app, eggs.id).isRunning());

        reset.performClick();
        assertFalse(new AlarmReceiver().loadTimer(app, eggs.id).isRunning());
        assertFalse(alarm.get().isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(alarm.get().isFinishing());
        alarm.pause().stop().destroy();
    }
}
