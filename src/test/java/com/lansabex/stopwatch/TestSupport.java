package com.lansabex.stopwatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** What tests of several parts do to the app: run its looper, wait for its threads, find its pages and what it started. */
public final class TestSupport {

    private TestSupport() {
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper through ms of simulated time. */
    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Runs the main looper in steps of stepMs while the app's own threads work on the real clock,
     * until done or at least 30 s have passed (slow machines); tells whether done.
     */
    public static boolean waitFor(BooleanSupplier done, long stepMs) {
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            idle(stepMs);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        return done.getAsBoolean();
    }

    public static void await(BooleanSupplier done, long stepMs) {
        assertTrue("timed out", waitFor(done, stepMs));
    }

    /** Ends a service and waits for the update thread it ran. */
    public static void stop(ServiceController<?> service, Thread loop) throws InterruptedException {
        service.destroy();
        if (loop != null) loop.join(30_000);
    }

    /** MainActivity's page n: 0 stopwatch, 1 laps, 2 timer, 3 timers list. */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T page(FragmentActivity activity, int n) {
        return (T) activity.getSupportFragmentManager().findFragmentByTag(MainActivity.getFragmentTag(n));
    }

    /** Measures and lays out the window at the screen's size, as its first frame does. */
    public static void layOut(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        int w = activity.getResources().getDisplayMetrics().widthPixels;
        int h = activity.getResources().getDisplayMetrics().heightPixels;
        decor.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, w, h);
    }

    /** The next start of a service of the given class; other services started before it are passed over. */
    public static Intent nextStarted(Class<? extends Service> type) {
        for (Intent started; (started = shadowOf(app()).getNextStartedService()) != null; ) {
            if (started.getComponent().getClassName().equals(type.getName())) return started;
        }
        throw new AssertionError("not started: " + type.getSimpleName());
    }

    /** The notification shown under the id, or null. */
    public static Notification posted(int id) {
        return shadowOf(app().getSystemService(NotificationManager.class)).getNotification(id);
    }

    /** A text of the notification; "" when there is none. */
    public static String text(Notification n, String key) {
        CharSequence value = n == null ? null : n.extras.getCharSequence(key);
        return value == null ? "" : value.toString();
    }

    /** A proximity sensor of 5 cm range, added to the phone. */
    public static Sensor addProximitySensor() {
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(proximity).setMaximumRange(5f);
        shadowOf(app().getSystemService(SensorManager.class)).addSensor(proximity);
        return proximity;
    }

    /** The sensor reads cm: 0 a hand over it, 5 nothing near. */
    public static void proximity(Sensor sensor, float cm) {
        shadowOf(app().getSystemService(SensorManager.class)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[]{cm}).build());
    }

    /**
     * Starts the stopwatch on page 0 and takes a lap at each total. The display update the ticking
     * thread would make is made right before each tap, so the times do not depend on the real clock.
     */
    public static StopwatchFragment runWithLaps(MainActivity activity, long... totals) {
        StopwatchFragment sw = page(activity, 0);
        sw.startPauseButton.performClick();
        for (long total : totals) {
            sw.updateDisplay(total);
            sw.lapButton.performClick();
        }
        idle(300);
        return sw;
    }

    /** In the share dialog shown: checks its number of rows, taps the given rows, and shares. */
    public static void share(int rows, int... taps) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        assertEquals(rows, list.getAdapter().getCount());
        for (int i : taps) list.getAdapter().getView(i, null, list).performClick();
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
    }

    /** FileProvider keeps the roots it resolved in a static cache; each test has its own data folder. */
    public static void forgetFileProviderRoots() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    public static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
