package com.lansabex.stopwatch;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.lansabex.stopwatch.widget.StopwatchWidgetProvider;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** MainActivity opened on page 0, the stopwatch, and what the page stores. */
abstract class StopwatchPageSupport {

    final Application app = RuntimeEnvironment.getApplication();
    ActivityController<MainActivity> controller;
    MainActivity activity;
    StopwatchFragment page;

    @After
    public void tearDown() {
        close();
        CustomViewPager.pagingEnabled = true;
    }

    void open() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        page = TestSupport.page(activity, 0);
    }

    /** Opens the page and starts a run, which ticks. */
    void openRunning() {
        open();
        page.startPauseButton.performClick();
        awaitShown(1);
    }

    /** Destroys the activity, which ends the page's ticking thread. */
    void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The ticking thread runs on the real clock: lets it post until at least minMillis is shown. */
    void awaitShown(long minMillis) {
        assertTrue("shown " + page.elapsedMillis,
                TestSupport.waitFor(() -> page.elapsedMillis != null && page.elapsedMillis >= minMillis, 0));
    }

    /** A button of the stopwatch widget, as its pending intent sends it. */
    void widgetButton(String action, int requestCode) throws Exception {
        StopwatchWidgetProvider.broadcastPendingIntent(app,
                "com.lansabex.stopwatch.widget.action." + action, requestCode).send();
        idle();
    }

    SharedPreferences runPrefs() {
        return app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
    }

    SharedPreferences delayPrefs() {
        return app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
    }
}
