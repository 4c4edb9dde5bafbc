/*
 * Robolectric tests that drive the settings screen the way a user does. Setup starts the main
 * activity, clicks a drawer row, and finds the SettingsActivity intent among the activities that
 * were started. It then builds settings from that intent, with main paused and stopped behind it.
 * The pick helper chooses list entries through their dialogs, and backToMain destroys settings and
 * brings main back to resumed. Tests then check the static fields, flags and preferences that main
 * and ThemeColors hold, and tearDown resets the premium flag they share.
 */
package com.lansabex.stopwatch.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.recyclerview.widget.RecyclerView;

import com.lansabex.stopwatch.MainActivity;
import com.lansabex.stopwatch.PremiumActivity;
import com.lansabex.stopwatch.R;
import com.lansabex.stopwatch.StopwatchFragment;
import com.lansabex.stopwatch.TestSupport;
import com.lansabex.stopwatch.timer.TimerFragment2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import unnamed.ThemeColors;

/** The settings screen, opened from the drawer of the main screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1000dp")
public class SettingsActivityTest {

    /**
     * Used to read the "MainActivity" shared-preferences file directly, outside any activity.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> main;
    private ActivityController<SettingsActivity> settings;
    /**
     * The fragment in settings_container; a test that builds a new SettingsActivity must reassign
     * it.
     */
    private PreferenceFragmentCompat screen;

    /** The user opens the drawer's settings row; the main screen waits behind Settings. */
    @Before
    public void openSettingsFromTheDrawer() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // Two seconds of simulated main-looper time let delayed work posted during startup run
        // before the drawer is touched.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        MainActivity activity = main.get();
        // The drawer's rows must be laid out first, because findViewHolderForAdapterPosition only
        // finds rows that are already bound.
        TestSupport.layOut(activity);
        RecyclerView drawer = activity.findViewById(R.id.left_drawer);
        drawer.findViewHolderForAdapterPosition(5).itemView.findViewById(R.id.drawer_list_row_container).performClick();
        Intent intent;
        // The click may start other activities before settings, so those intents are skipped; if
        // none names SettingsActivity, the null intent makes setup throw.
        do {
            intent = shadowOf(activity).getNextStartedActivity();
        } while (!intent.getComponent().getClassName().equals(SettingsActivity.class.getName()));

        // Main goes to stopped, as when settings covers it, so backToMain can restart it.
        main.pause().stop();
        settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        // Lets the fragment transaction commit so findFragmentById finds the preference screen.
        ShadowLooper.idleMainLooper();
        screen = (PreferenceFragmentCompat) settings.get().getSupportFragmentManager().findFragmentById(R.id.settings_container);
    }

    @After
    public void tearDown() {
        // Null when backToMain already destroyed settings, so it is never destroyed twice.
        if (settings != null) settings.pause().stop().destroy();
        main.pause().stop().destroy();
        // isPremium is static and one test sets it, so it is cleared to keep later tests on the
        // free path.
        ThemeColors.isPremium = false;
    }

    /** Settings closes and the main screen comes back, reading what was set. */
    private void backToMain() {
        settings.pause().stop().destroy();
        settings = null;
        // Restart then resume moves main from stopped back to resumed, the path the assertions
        // after this helper depend on.
        main.restart().resume();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Clicks the preference, then clicks the zero-based entry at index in the dialog it shows;
     * this assumes the newest dialog is that one.
     */
    private void pick(String key, int index) {
        Preference preference = screen.findPreference(key);
        preference.performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, index, index);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Depth-first walk: groups such as categories are descended into but not added, so only leaf
     * keys are collected.
     */
    private static void collectKeys(PreferenceGroup group, Set<String> keys) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference p = group.getPreference(i);
            if (p instanceof PreferenceGroup) {
                collectKeys((PreferenceGroup) p, keys);
            } else {
                keys.add(p.getKey());
            }
        }
    }

    @Test
    public void showsEveryPreferenceAndTheAppReadsChangedValues() {
        // A TreeSet sorts and drops duplicates, so the comparison ignores row order.
        Set<String> keys = new TreeSet<>();
        collectKeys(screen.getPreferenceScreen(), keys);
        assertEquals(new TreeSet<>(Arrays.asList("themes_list_key", "tick_sound_key",
                "screen_brightness_list_key", "keep_screen_on_key", "screen_orientation_list_key",
                "start_beep_key", "pause_beep_key", "resume_beep_key", "reset_beep_key", "Lap_beep_key",
                "vibrate_on_tap", "lap_on_pause_key", "proximity_stopwatch_switch_key",
                "proximity_move_stopwatch_list_key", "proximity_hold_stopwatch_list_key",
                "proximity_switch_timer_key", "proximity_move_timer_list_key", "proximity_hold_timer_list_key",
                "volume_stopwatch_switch_key", "volume_up_stopwatch_key", "volume_down_stopwatch_key",
                "volume_switch_key_timer", "volume_up_timer_key", "volume_down_timer_key", "AudiolistPref",
                "volume_preference", "use_device_max_volume", "alarm_time_out_key", "repeat_alarm_time_out_key",
                "auto_repeat_finish_alarm_time_out_key", "timer_count_up_finish_key")), keys);
        // Every preference and its 7 category headers are rows of the list.
        assertEquals(keys.size() + 7, screen.getListView().getAdapter().getItemCount());

        // One click flips the switch; after returning, main is expected to have
        // FLAG_KEEP_SCREEN_ON cleared.
        screen.findPreference("keep_screen_on_key").performClick();
        // The stopwatch volume-up list stays disabled until its volume switch is turned on, so the
        // switch is clicked before the pick.
        assertFalse(screen.findPreference("volume_up_stopwatch_key").isEnabled());
        screen.findPreference("volume_stopwatch_switch_key").performClick();
        pick("volume_up_stopwatch_key", 1);
        assertEquals("add_lap", ((CustomListPreference) screen.findPreference("volume_up_stopwatch_key")).getValue());

        backToMain();
        // Masking isolates the keep-screen-on bit; 0 means the window no longer keeps the screen
        // on.
        assertEquals(0, main.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertTrue(MainActivity.volumeStopwatch);
        assertEquals("add_lap", MainActivity.volumeUpStopwatch);
    }

    @Test
    public void themePickerAppliesFreeThemesAndLockedFlipOpensPremium() {
        // Entry 1 stores "retro".
        pick("themes_list_key", 1);
        CustomListPreference theme = screen.findPreference("themes_list_key");
        assertEquals("retro", theme.getValue());

        // Entry 2 is the flip theme; without premium it starts PremiumActivity and the stored
        // value stays "retro".
        pick("themes_list_key", 2);
        assertEquals(PremiumActivity.class.getName(), shadowOf(settings.get()).getNextStartedActivity().getComponent().getClassName());
        assertEquals("retro", theme.getValue());

        backToMain();
        // Both styles false is what retro leaves behind.
        assertFalse(ThemeColors.materialStyle);
        assertFalse(ThemeColors.flipClockStyle);
        drawDials();

        // and back to Modern, through Settings again
        main.pause().stop();
        // Built without the drawer's intent this time, while main is again stopped behind it.
        settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        screen = (PreferenceFragmentCompat) settings.get().getSupportFragmentManager().findFragmentById(R.id.settings_container);
        // Entry 0 is Modern, which turns materialStyle back on.
        pick("themes_list_key", 0);
        backToMain();
        assertTrue(ThemeColors.materialStyle);
        drawDials();
    }

    /** The stopwatch and timer pages' dials draw their next frame in the theme now chosen. */
    private void drawDials() {
        // Nothing is read back from the 1000 by 1000 bitmap; each draw only has to finish without
        // throwing in the new theme.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888));
        ((View) ((StopwatchFragment) TestSupport.page(main.get(), 0)).stopwatchView).draw(canvas);
        ((View) ((TimerFragment2) TestSupport.page(main.get(), 2)).timerView).draw(canvas);
    }

    @Test
    public void premiumUserGetsFlipWithItsFocusViewMode() {
        // With premium set, entry 2 is stored as "flip" instead of sending the user to
        // PremiumActivity.
        ThemeColors.isPremium = true;
        pick("themes_list_key", 2);
        assertEquals("flip", ((CustomListPreference) screen.findPreference("themes_list_key")).getValue());
        // Choosing flip also writes focus view mode 1 for stopwatch and timer; the default of 0
        // makes a missing key fail.
        assertEquals(1, context.getSharedPreferences("MainActivity", 0).getInt("sw_focus_view_mode", 0));
        assertEquals(1, context.getSharedPreferences("MainActivity", 0).getInt("tm_focus_view_mode", 0));

        backToMain();
        assertTrue(ThemeColors.flipClockStyle);
    }
}
