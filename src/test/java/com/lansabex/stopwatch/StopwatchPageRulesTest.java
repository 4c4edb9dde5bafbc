package com.lansabex.stopwatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.lansabex.stopwatch.widget.StopwatchWidgetProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import unnamed.LapStore;
import unnamed.LapsFragment;
import unnamed.StopwatchState;
import unnamed.ThemeColors;

/**
 * Rules and branches the stopwatch page's jobs rest on, driven through MainActivity's page 0.
 */
@RunWith(RobolectricTestRunner.class)
public class StopwatchPageRulesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private StopwatchFragment page;

    @After
    public void tearDown() {
        close();
        CustomViewPager.pagingEnabled = true;
    }

    private void open() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        page = (StopwatchFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(MainActivity.getFragmentTag(0));
    }

    private void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The ticking thread runs on the real clock: lets it post until at least minMillis is shown. */
    private void awaitShown(long minMillis) throws InterruptedException {
        for (int i = 0; i < 500 && (page.elapsedMillis == null || page.elapsedMillis < minMillis); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue("shown " + page.elapsedMillis, page.elapsedMillis >= minMillis);
    }

    private SharedPreferences runPrefs() {
        return app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
    }

    private void widgetButton(String action, int requestCode) throws Exception {
        StopwatchWidgetProvider.broadcastPendingIntent(app,
                "com.lansabex.stopwatch.widget.action." + action, requestCode).send();
        idle();
    }

    private void key(int keyCode, int repeat) {
        activity.onKeyDown(keyCode, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, repeat));
    }

    private String nextStartedActivity() {
        Intent next = shadowOf(app).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void widgetResumeAfterPagePauseRestartsThePage() throws Exception {
        open();
        page.startPauseButton.performClick();
        awaitShown(1);
        page.startPauseButton.performClick();
        long paused = page.startTime;

        widgetButton("START_PAUSE_STOPWATCH", 1001);
        assertEquals(StopwatchState.RUNNING, StopwatchFragment.state);
        awaitShown(paused + 1);
    }

    @Test
    public void widgetLapAndPagerSwipeKeepThePageInStep() throws Exception {
        open();
        page.startPauseButton.performClick();
        awaitShown(1);
        widgetButton("LAP_STOPWATCH", 1002);
        assertEquals(1, page.lapCount);
        assertEquals(ThemeColors.formatTime(runPrefs().getLong("LAST_LAP_TIME", -1)),
                page.prevLapText.getText().toString());
        LapsFragment lapsPage = (LapsFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(MainActivity.getFragmentTag(1));
        assertEquals(1, lapsPage.getLaps().size());

        // Swiping to the last page takes page 0's view down; coming back it runs on.
        Thread ticking = page.timerThread;
        MainActivity.viewPager.setCurrentItem(3, false);
        idle();
        MainActivity.viewPager.setCurrentItem(0, false);
        idle();
        assertEquals(StopwatchState.RUNNING, StopwatchFragment.state);
        assertSame(ticking, page.timerThread);
        long before = page.elapsedMillis;
        awaitShown(before + 1);
        assertEquals(ThemeColors.formatTime(page.elapsedMillis), page.timeText.getText().toString());
    }

    @Test
    public void closingTheActivityEndsTheTickingThread() throws Exception {
        open();
        page.startPauseButton.performClick();
        Thread ticking = page.timerThread;
        close();
        ticking.join(2000);
        assertFalse(ticking.isAlive());
    }

    @Test
    public void focusModeAndTextOnlyLayoutLeadFreeUsersToPremium() {
        boolean premium = ThemeColors.isPremium;
        ThemeColors.isPremium = false;
        try {
            open();
            shadowOf(activity).clickMenuItem(R.id.menu_focus_mode);
            idle();
            assertFalse(page.focusMode);
            assertEquals(PremiumActivity.class.getName(), nextStartedActivity());

            shadowOf(activity).clickMenuItem(R.id.menu_focus_layout);
            idle();
            AlertDialog layouts = (AlertDialog) ShadowDialog.getLatestDialog();
            int before = page.focusViewMode;
            layouts.getListView().getChildAt(0).performClick();   // text only
            assertEquals(PremiumActivity.class.getName(), nextStartedActivity());
            layouts.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            assertEquals(before, page.focusViewMode);
        } finally {
            ThemeColors.isPremium = premium;
        }
    }

    @Test
    public void volumeKeyRules() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("volume_stopwatch_switch_key", true)
                .putString("volume_up_stopwatch_key", "start_pause")
                .putString("volume_down_stopwatch_key", "lap_restart")
                .commit();
        open();
        key(KeyEvent.KEYCODE_VOLUME_UP, 1);   // a held key's repeats do nothing
        assertEquals(StopwatchState.STOPPED, StopwatchFragment.state);
        key(KeyEvent.KEYCODE_VOLUME_UP, 0);
        awaitShown(1);
        key(KeyEvent.KEYCODE_VOLUME_DOWN, 0);   // running: a lap
        assertEquals(1, page.lapCount);
        assertEquals(StopwatchState.RUNNING, StopwatchFragment.state);
        key(KeyEvent.KEYCODE_VOLUME_UP, 0);
        key(KeyEvent.KEYCODE_VOLUME_DOWN, 0);   // paused: a reset
        assertEquals(StopwatchState.STOPPED, StopwatchFragment.state);
        assertEquals(0, page.lapCount);

        // "none" does nothing; on another page the keys are the system's.
        MainActivity.volumeUpStopwatch = "none";
        key(KeyEvent.KEYCODE_VOLUME_UP, 0);
        assertEquals(StopwatchState.STOPPED, StopwatchFragment.state);
        MainActivity.viewPager.setCurrentItem(1, false);
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
    }

    @Test
    public void proximityActsOncePerApproach() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("proximity_stopwatch_switch_key", true)
                .putString("proximity_move_stopwatch_list_key", "start_pause")
                .commit();
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(proximity).setMaximumRange(5f);
        open();
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(proximity);
        controller.pause().resume();
        idle();

        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[]{0f}).build());
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[]{0f}).build());
        assertEquals(StopwatchState.RUNNING, StopwatchFragment.state);   // the second reading is ignored
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[]{5f}).build());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(StopwatchState.RUNNING, StopwatchFragment.state);   // moving away does nothing
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[]{0f}).build());
        assertEquals(StopwatchState.PAUSED, StopwatchFragment.state);
    }

    @Test
    public void lapAndResetWhenNothingRuns() throws Exception {
        open();
        page.lapButton.performClick();
        assertEquals(0, page.lapCount);
        assertEquals(app.getString(R.string.warning_lap_button), ShadowToast.getTextOfLatestToast());
        page.resetButton.performClick();
        assertTrue(LapStore.getInstance(app).getSessions().isEmpty());

        // A paused run is saved with its paused time.
        page.startPauseButton.performClick();
        awaitShown(1);
        page.startPauseButton.performClick();
        long paused = page.startTime;
        page.resetButton.performClick();
        assertEquals(paused, LapStore.getInstance(app).getSessions().get(0).duration);
    }

    @Test
    public void zeroDelayTurnsDelayStartOff() {
        open();
        shadowOf(activity).clickMenuItem(R.id.action_delay_countdown);
        idle();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ((NumberPicker) picker.findViewById(R.id.repeat_picker)).setValue(0);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("INACTIVE", app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE)
                .getString("DELAY_START_STATE", ""));

        page.startPauseButton.performClick();
        assertEquals(StopwatchState.RUNNING, StopwatchFragment.state);
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            assertFalse(HSWDelayStartService.class.getName().equals(next.getComponent().getClassName()));
        }
    }

    @Test
    public void lockBlocksOnlyTheChosenButtons_andStaysOnReopen() {
        open();
        shadowOf(activity).clickMenuItem(R.id.action_lock_timers);
        idle();
        AlertDialog lock = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int row = 0; row < 3; row++) {
            lock.getListView().getChildAt(row).performClick();   // all three off
        }
        lock.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(lock.isShowing());   // nothing chosen: the dialog stays
        assertFalse(page.lockEnabled);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        lock.getListView().getChildAt(1).performClick();   // reset only
        lock.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(lock.isShowing());

        page.startPauseButton.performClick();
        assertEquals(StopwatchState.RUNNING, StopwatchFragment.state);
        close();
        open();
        assertTrue(page.lockEnabled);
        page.resetButton.performClick();
        idle();
        assertEquals(StopwatchState.RUNNING, StopwatchFragment.state);
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.unlock_slider) != null);
    }

    @Test
    public void countdownEndingWhileClosedRunsOnReopen() {
        SharedPreferences delay = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
        delay.edit().putLong("DELAY_START_TIME", 1L).putString("DELAY_START_STATE", "RUNNING").commit();
        ServiceController<HSWDelayStartService> countdown = Robolectric.buildService(HSWDelayStartService.class,
                new Intent().putExtra("DELAY_START_TIME", 1L)).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        countdown.destroy();
        long endedAt = delay.getLong("START_TIME", 0);

        open();
        assertEquals(StopwatchState.RUNNING, StopwatchFragment.state);
        assertEquals(endedAt, page.elapsedTimer.getStartTime());
        assertEquals("STOPPED", delay.getString("DELAY_START_STATE", ""));   // armed for the next start
    }
}
