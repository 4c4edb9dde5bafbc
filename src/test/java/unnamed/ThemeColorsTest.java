package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;

import androidx.preference.PreferenceManager;

import com.lansabex.stopwatch.MainActivity;
import com.lansabex.stopwatch.StopwatchFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The rules of ThemeColors the screens rest on: the theme read from the settings, the
 * "hh:mm:ss.cc" time text, the 24 h expiry of hidden ads.
 */
@RunWith(RobolectricTestRunner.class)
public class ThemeColorsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
        ThemeColors.initialize(context);
    }

    private MainActivity start() {
        if (controller != null) controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private StopwatchFragment stopwatchPage(MainActivity activity) {
        return (StopwatchFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(MainActivity.getFragmentTag(0));
    }

    /** A light background chosen in the settings gives dark text and light system bars. */
    @Test
    public void lightBackgroundFromSettingsPaintsMainScreen() {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("color_background_pref_key", 0xFFFAFAFA)
                .commit();

        MainActivity activity = start();

        assertEquals(0xFFFAFAFA, activity.getWindow().getStatusBarColor());
        assertEquals(0xFFFAFAFA, activity.getWindow().getNavigationBarColor());
        int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
        assertTrue((flags & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
        int dark = context.getResources().getColor(com.lansabex.stopwatch.R.color.text_on_light);
        CharSequence time = stopwatchPage(activity).timeText.getText();
        assertEquals(dark, ((Spanned) time).getSpans(0, time.length(), ForegroundColorSpan.class)[0].getForegroundColor());
    }

    /**
     * A paused run shows its stored elapsed time as "hh:mm:ss.cc", the hundredths drawn smaller:
     * 1 h 2 min 3.45 s, past the hour boundary.
     */
    @Test
    public void pausedStopwatchShowsHoursMinutesSecondsHundredths() {
        context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit()
                .putString("STOPWATCH_STATE", StopwatchState.PAUSED.name())
                .putLong("START_TIME", 3_723_450L)
                .commit();

        StopwatchFragment page = stopwatchPage(start());

        CharSequence shown = page.timeText.getText();
        assertEquals("01:02:03.45", shown.toString());
        RelativeSizeSpan[] small = ((Spanned) shown).getSpans(0, shown.length(), RelativeSizeSpan.class);
        assertEquals(".45", shown.subSequence(((Spanned) shown).getSpanStart(small[0]), shown.length()).toString());
    }

    /**
     * Ads hidden after quick repeated opens ("invalid" with its time "HA") stay hidden for 24 h,
     * and a start after that brings them back and clears the flag.
     */
    @Test
    public void hiddenAdsComeBackAfter24Hours() {
        SharedPreferences hide = context.getSharedPreferences("hide_invalid", Context.MODE_PRIVATE);
        long day = 24L * 60 * 60 * 1000;

        hide.edit().putBoolean("invalid", true).putLong("HA", System.currentTimeMillis() - day + 60_000).commit();
        start();
        assertTrue(ThemeColors.adsHidden);
        assertTrue(hide.getBoolean("invalid", false));

        hide.edit().putLong("HA", System.currentTimeMillis() - day).commit();
        start();
        assertFalse(ThemeColors.adsHidden);
        assertFalse(hide.getBoolean("invalid", true));
    }
}
