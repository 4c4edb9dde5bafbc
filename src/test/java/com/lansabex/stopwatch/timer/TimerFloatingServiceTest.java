/*
 * Tests the floating timer window service, which is switched on from the floating switch in each
 * row of the timers list on page 3. setUp starts the app through the rule and discards the
 * activities it started; tearDown restores the saved premium flag and withdraws the overlay
 * permission. Each test builds TimerFloatingService either from the intent the switch started or
 * from one naming a timer by dataId. It then checks the window's views through floatingViews keyed
 * by timer id, the static activeTimerIds set, the stored timer and the window's shared
 * preferences.
 */
package com.lansabex.stopwatch.timer;

import static com.lansabex.stopwatch.TestSupport.idle;
import static com.lansabex.stopwatch.TestSupport.nextStarted;
import static com.lansabex.stopwatch.timer.TimerTestSupport.add;
import static com.lansabex.stopwatch.timer.TimerTestSupport.await;
import static com.lansabex.stopwatch.timer.TimerTestSupport.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.provider.Settings;
import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.app.AlertDialog;

import com.lansabex.stopwatch.PremiumActivity;
import com.lansabex.stopwatch.R;
import com.lansabex.stopwatch.timer.TimerTable.TimerData;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import unnamed.ThemeColors;

/** The floating timer window, switched on from the timers list. */
@RunWith(RobolectricTestRunner.class)
public class TimerFloatingServiceTest {

    @Rule
    public final TimerTestSupport main = new TimerTestSupport();
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test, so this captures the static premium flag before
     * the test changes it, and tearDown puts it back.
     */
    final boolean premium = ThemeColors.isPremium;

    @Before
    public void setUp() {
        main.startApp();
        idle(2000);
        // What the app's start asked for (its permission request) is not looked at here.
        while (shadowOf(app).getNextStartedActivity() != null) ;
        // The list opened here starts with one timer, named Timer 1.
        main.showPage(3);
    }

    @After
    public void tearDown() {
        ThemeColors.isPremium = premium;
        ShadowSettings.setCanDrawOverlays(false);
    }

    CompoundButton floatingSwitch() {
        // The switch is looked up again on each call rather than kept.
        return main.row(0).findViewById(R.id.floating_switch);
    }

    @Test
    public void theFloatingWindowFollowsARunningTimerForPremiumAndOtherwiseLeadsToPremium() {
        TimerData timer = TimerFragment.adapter.getTimers().get(0);
        // Without premium, a click opens PremiumActivity, the switch stays off and no service is
        // asked for.
        ThemeColors.isPremium = false;
        floatingSwitch().performClick();
        assertEquals(PremiumActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertFalse(floatingSwitch().isChecked());
        assertEquals(null, shadowOf(app).getNextStartedService());

        ThemeColors.isPremium = true;
        // With premium and the overlay permission, the click asks for the service, which is built
        // here from that request.
        ShadowSettings.setCanDrawOverlays(true);
        floatingSwitch().performClick();
        ServiceController<TimerFloatingService> floating =
                Robolectric.buildService(TimerFloatingService.class, nextStarted(TimerFloatingService.class)).create().startCommand(0, 1);
        idle(100);
        TimerFloatingService.FloatingWidget window = floating.get().floatingViews.get(timer.id);
        assertTrue(TimerFloatingService.activeTimerIds.contains(timer.id));
        // The window first shows the timer's whole duration, scaled by 1000 for formatTime.
        assertEquals(ThemeColors.formatTime(timer.duration * 1000), window.timeView.getText().toString());

        // A tap on its dial starts the timer, and the window counts down with it.
        window.timerWidget.performClick();
        idle(100);
        assertTrue(stored(timer.id).isRunning());
        String shown = window.timeView.getText().toString();
        // The formatted strings are compared directly; a string that sorts below the full duration
        // means the countdown has moved.
        assertTrue(shown, shown.compareTo(ThemeColors.formatTime(timer.duration * 1000)) < 0);
        window.timerWidget.performClick();
        idle(100);
        assertTrue(stored(timer.id).isPausing());
        // Once paused, the window shows the stored remaining time.
        assertEquals(ThemeColors.formatTime(stored(timer.id).remaining), window.timeView.getText().toString());

        // Switched off in the list, the window goes and the service stops.
        floatingSwitch().performClick();
        // Switching off asks for the service again, and that second command removes the timer and
        // makes the service stop itself.
        floating.withIntent(nextStarted(TimerFloatingService.class)).startCommand(0, 2);
        assertFalse(TimerFloatingService.activeTimerIds.contains(timer.id));
        assertTrue(shadowOf(floating.get()).isStoppedBySelf());
        // isStoppedBySelf only records the stop request; destroy runs the service's teardown.
        floating.destroy();
    }

    @Test
    public void withoutTheOverlayPermissionTheSwitchLeadsToItsSetting() {
        ThemeColors.isPremium = true;
        // With premium but no overlay permission, the switch stays off, and a dialog's positive
        // button opens the overlay permission setting for this package instead of starting the
        // service.
        ShadowSettings.setCanDrawOverlays(false);
        floatingSwitch().performClick();
        assertFalse(floatingSwitch().isChecked());
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test
    public void aTapOnTheWindowOpensItsSettingsWhichItKeeps() {
        TimerData timer = TimerFragment.adapter.getTimers().get(0);
        ServiceController<TimerFloatingService> floating = Robolectric.buildService(TimerFloatingService.class,
                new Intent(app, TimerFloatingService.class).putExtra("dataId", timer.id)).create().startCommand(0, 1);
        idle(100);
        TimerFloatingService.FloatingWidget window = floating.get().floatingViews.get(timer.id);
        // By default the window hides the timer's name.
        assertEquals(View.GONE, window.nameView.getVisibility());

        // A tap beside its dial (a tap on the dial starts the timer).
        window.container.performClick();
        idle(100);
        AlertDialog settings = (AlertDialog) ShadowDialog.getLatestDialog();
        // While the transparency slider is held, the rest of the dialog steps aside.
        View slider = settings.findViewById(R.id.alpha_slider);
        // All three events share one down time and are 50 ms apart; the move shifts the touch 20
        // px to the right of the slider's centre.
        long now = SystemClock.uptimeMillis();
        float x = slider.getWidth() / 2f, y = slider.getHeight() / 2f;
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x + 20, y, 0));
        // While the slider is held, the show-name switch and the positive button are hidden, and
        // they return on ACTION_UP.
        assertEquals(View.GONE, settings.findViewById(R.id.show_name_switch).getVisibility());
        assertEquals(View.GONE, settings.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x + 20, y, 0));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.show_name_switch).getVisibility());
        assertEquals(View.VISIBLE, settings.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());

        ((CompoundButton) settings.findViewById(R.id.show_name_switch)).performClick();
        ((CompoundButton) settings.findViewById(R.id.countup_switch)).performClick();
        // The positive button applies both toggled switches to the window.
        settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);

        assertEquals(View.VISIBLE, window.nameView.getVisibility());
        assertEquals(timer.name, window.nameView.getText().toString());
        // Counting up, a timer not yet started shows no time gone.
        assertEquals(ThemeColors.formatTime(0), window.timeView.getText().toString());
        // The count-up choice is kept in floating_timer_prefs under count_up_ followed by the
        // timer id.
        assertTrue(app.getSharedPreferences("floating_timer_prefs", 0).getBoolean("count_up_" + timer.id, false));
        floating.destroy();
    }

    @Test
    public void deletingATimerWhoseWindowFloatsKeepsTheAppRunning() {
        TimerData tea = add("Tea", 60);
        // Reloading puts the new Tea timer into the adapter, which holds two rows once the await
        // succeeds.
        main.list().reloadTimers();
        await(() -> TimerFragment.adapter.getItemCount() == 2);
        ServiceController<TimerFloatingService> floating = Robolectric.buildService(TimerFloatingService.class,
                new Intent(app, TimerFloatingService.class).putExtra("dataId", tea.id)).create().startCommand(0, 1);
        idle(100);

        // Tea is deleted from row 1 while its window floats; the list then keeps only Timer 1.
        main.row(1).findViewById(R.id.delete_timer).performClick();
        await(() -> TimerFragment.adapter.getItemCount() == 1);
        idle(1000);
        assertEquals("Timer 1", TimerFragment.adapter.getTimers().get(0).name);
        floating.destroy();
    }
}
