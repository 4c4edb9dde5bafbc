package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Window;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;
import androidx.preference.PreferenceManager;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.lansabex.stopwatch.R;

import java.util.Locale;

/**
 * The app's holder of theme colours, settings flags and small shared functions.
 */
public final class ThemeColors {

    // ---------------------------------------------------------------------------------------
    // Theme colours. initialize(Context) reads them from the default preferences
    // (color_primary_pref_key, color_lap_pref_key, color_background_pref_key) and derives the
    // others from whether the background is dark. The initial values are the defaults, so a
    // read before initialize still gets the default theme.
    // ---------------------------------------------------------------------------------------

    /** Screen background (color_background_pref_key). */
    public static int backgroundColor = 0xFF3E2723;
    /** Main stopwatch colour: hands, buttons, the slowest lap (color_primary_pref_key). */
    public static int accentColor = 0xFFFF6D00;
    /** Lap colour: the lap hand and the fastest lap (color_lap_pref_key). */
    public static int secondaryColor = 0xFFFF9100;
    /** The theme's fixed primary colour (R.color.colorPrimary). */
    public static int primaryColor = 0xFFFF6D00;
    /** The accent to fall back on when the chosen one cannot be read against the background. */
    public static int defaultAccentColor = 0xFFFF6D00;
    /** Text, icons and dial markings drawn on the background. */
    public static int textColor = 0xFFFFFFFF;
    /** Drawer titles and icons, quieter than textColor. */
    public static int neutralColor = 0xFFE0E0E0;
    /** Disabled or finished items. */
    public static int inactiveColor = 0xFF757575;
    /** A lighter (dark theme) or darker (light theme) shade of the background, for gradients. */
    public static int backgroundGradientColor = 0xFF5A4440;
    /** Thin lines and marks on a light background. */
    public static int lineColor = 0x66FFFFFF;
    /** Highlighted rows and ticks. */
    public static int highlightColor = 0x33FFFFFF;
    /** Background of dialogs and floating dialogs. */
    public static int dialogBackgroundColor = 0xFF513C38;
    /** Background of the app's snackbars. */
    public static int snackbarColor = 0xFF5F4D49;
    /** Chart tooltip tint on a dark background. */
    public static int tooltipColorDark = 0xFF616161;
    /** Chart tooltip tint on a light background. */
    public static int tooltipColorLight = 0xFFBDBDBD;
    /** Colour of the timer shown on the timer page; the timer page writes it. */
    public static int timerColor = 0xFFFF6D00;

    // ---------------------------------------------------------------------------------------
    // Settings flags and shared state.
    // ---------------------------------------------------------------------------------------

    /** Timers shorter than this many seconds are driven with a wake lock instead of an alarm. */
    public static final int shortTimerSeconds = 10;
    /** Keeps finished timers around for testing; off in the app. */
    public static final boolean DEBUG_MODE = false;

    /** Material dials and buttons ("modern" or "flip" in themes_list_key); false for "retro". */
    public static boolean materialStyle = true;
    /** A finished timer keeps counting up (timer_count_up_finish_key). */
    public static boolean overtimeEnabled = false;
    /** The second hands move smoothly. */
    public static boolean animateSecondHand = true;
    /** The stopwatch page uses its alternative focus layout. */
    public static boolean altLayoutEnabled = false;
    /** The timer page lays its buttons over the dial. */
    public static boolean overlayLayout = false;
    /** The lap chart is shown and shared. */
    public static boolean showLapChart = true;
    /** The fastest / slowest / average lap statistics are shown and shared. */
    public static boolean showLapStats = true;
    /** The chart page offers the pin that keeps the chart open. */
    public static boolean chartLockEnabled = true;
    /** Timer notification: 0 none, 1 a title line, 2 the expanded text. */
    public static int notificationMode = 2;
    /** The timer notification shows the clock time at which each timer ends. */
    public static boolean showEndTime = true;
    /** A toast shows the deadline when a timer without repeats starts. */
    public static boolean showDeadlineToast = true;
    /** Floating timer windows are turned off. */
    public static boolean floatingDisabled = false;
    /** Every timer with a running value counts as active, even one past its deadline. */
    public static boolean countAllRunning = false;
    /** The user holds premium. Nothing here grants it; the purchase check sets it. */
    public static boolean isPremium = false;
    /** Ads are shown ("sda" in the main activity's preferences; MainActivity reads it). */
    public static boolean showAds = true;
    /** Ads are hidden for now after repeated quick opens ("invalid" in "hide_invalid"). */
    public static boolean adsHidden = false;

    /** Number of laps of the current run (the chart page publishes it). */
    public static int lapCount = 0;
    /** Number of running timers (the timer list publishes it). */
    public static int activeTimerCount = 0;
    /** Time of the fastest lap in ms, or null while there are fewer than two laps to compare. */
    public static Long minTime = null;
    /** Time of the slowest lap in ms, or null. */
    public static Long maxTime = null;
    /** 1-based number of the fastest lap. */
    public static int fastestNumber = 0;
    /** 1-based number of the slowest lap. */
    public static int slowestNumber = 0;

    /** How long after being hidden ("HA") ads come back. */
    public static final long ADS_HIDDEN_PERIOD = 24L * 60L * 60L * 1000L;

    // ---------------------------------------------------------------------------------------
    // Theme
    // ---------------------------------------------------------------------------------------

    /**
     * Reads the theme and the settings from the default preferences. Safe to call again: every
     * call re-reads them.
     */
    public static void initialize(Context context) {
        Resources res = context.getResources();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        primaryColor = res.getColor(R.color.colorPrimary);
        defaultAccentColor = res.getColor(R.color.hybridOrange);
        accentColor = prefs.getInt("color_primary_pref_key", defaultAccentColor);
        secondaryColor = prefs.getInt("color_lap_pref_key", res.getColor(R.color.colorAccent));
        backgroundColor = prefs.getInt("color_background_pref_key", res.getColor(R.color.colorBrownBackground));

        boolean dark = isDarkColor(backgroundColor);
        textColor = res.getColor(dark ? R.color.text_on_dark : R.color.text_on_light);
        neutralColor = res.getColor(dark ? R.color.neutral_on_dark : R.color.neutral_on_light);
        inactiveColor = res.getColor(dark ? R.color.inactive_on_dark : R.color.inactive_on_light);
        lineColor = res.getColor(dark ? R.color.line_on_dark : R.color.line_on_light);
        highlightColor = res.getColor(dark ? R.color.highlight_on_dark : R.color.highlight_on_light);
        tooltipColorDark = res.getColor(R.color.tooltip_on_dark);
        tooltipColorLight = res.getColor(R.color.tooltip_on_light);
        backgroundGradientColor = dark ? lighten(backgroundColor, 0.12) : darken(backgroundColor, 0.08);
        dialogBackgroundColor = lighten(backgroundColor, 0.1);
        snackbarColor = dark ? lighten(backgroundColor, 0.15) : darken(backgroundColor, 0.1);

        String theme = prefs.getString("themes_list_key", "modern");
        materialStyle = !"retro".equals(theme);
        flipClockStyle = "flip".equals(theme);
        overtimeEnabled = prefs.getBoolean("timer_count_up_finish_key", false);
    }

    /**
     * Reads the theme and paints the activity's window with it: background, status bar and
     * navigation bar.
     */
    public static void applyTheme(Activity activity) {
        initialize(activity);
        Window window = activity.getWindow();
        if (window == null) return;
        window.getDecorView().setBackgroundColor(backgroundColor);
        window.setStatusBarColor(backgroundColor);
        window.setNavigationBarColor(navigationBarColor());
    }

    /** The colour of the navigation bar: the background's. */
    public static int navigationBarColor() {
        return backgroundColor;
    }

    // ---------------------------------------------------------------------------------------
    // Colour tests and maths
    // ---------------------------------------------------------------------------------------

    /** True when the colour is dark, so text and icons on it are drawn light. */
    public static boolean isDarkColor(int color) {
        return ColorUtils.calculateLuminance(color | 0xFF000000) < 0.5;
    }

    /** True for a colour close to black. */
    public static boolean isVeryDark(int color) {
        return ColorUtils.calculateLuminance(color | 0xFF000000) < 0.05;
    }

    /** True when the colour stands out enough from the background to be read on it. */
    public static boolean isAccentReadable(int color) {
        return ColorUtils.calculateContrast(color | 0xFF000000, backgroundColor | 0xFF000000) >= 2.0;
    }

    /** The colour mixed towards white by amount (0..1); the alpha is kept. */
    public static int lighten(int color, double amount) {
        int mixed = ColorUtils.blendARGB(color, Color.WHITE, (float) amount);
        return (color & 0xFF000000) | (mixed & 0x00FFFFFF);
    }

    /** The colour mixed towards black by 0.2; the alpha is kept. */
    public static int darken(int color) {
        return darken(color, 0.2);
    }

    /** The colour mixed towards black by amount (0..1); the alpha is kept. */
    public static int darken(int color, double amount) {
        int mixed = ColorUtils.blendARGB(color, Color.BLACK, (float) amount);
        return (color & 0xFF000000) | (mixed & 0x00FFFFFF);
    }

    /** An outline that sets a filled shape apart: lighter on a dark fill, darker on a light one. */
    public static int outlineColor(int fill) {
        return isDarkColor(fill) ? lighten(fill, 0.2) : darken(fill);
    }

    /**
     * Tints a switch: when enabled, the thumb is white and the track takes the colour; when not,
     * the switch's own colours come back (the colour is ignored).
     */
    public static void tintSwitch(MaterialSwitch materialSwitch, boolean enabled, int color) {
        if (materialSwitch == null) return;
        if (enabled) {
            tintSwitch(materialSwitch, Color.WHITE, color);
        } else {
            materialSwitch.setThumbTintList(null);
            materialSwitch.setTrackTintList(null);
        }
    }

    /** Tints a switch's thumb and, while checked, its track; unchecked it is grey. */
    public static void tintSwitch(MaterialSwitch materialSwitch, int thumbColor, int trackColor) {
        if (materialSwitch == null) return;
        int[][] states = {{android.R.attr.state_checked}, {}};
        materialSwitch.setThumbTintList(new ColorStateList(states, new int[]{thumbColor, 0xFFBDBDBD}));
        materialSwitch.setTrackTintList(new ColorStateList(states, new int[]{trackColor, 0x61808080}));
    }

    // ---------------------------------------------------------------------------------------
    // Time and loop formatting
    // ---------------------------------------------------------------------------------------

    /**
     * Formats milliseconds as "hh:mm:ss.cc" (hours, minutes, seconds, hundredths), the form the
     * timer page splits at ':' and '.'; for example 3723450 gives "01:02:03.45". Hours grow past
     * two digits when needed; a negative value gets a leading '-'.
     */
    public static String formatTime(long millis) {
        String sign = millis < 0 ? "-" : "";
        long t = Math.abs(millis);
        long hours = t / 3600000L;
        long minutes = (t / 60000L) % 60L;
        long seconds = (t / 1000L) % 60L;
        long hundredths = (t % 1000L) / 10L;
        return sign + String.format(Locale.US, "%02d:%02d:%02d.%02d", hours, minutes, seconds, hundredths);
    }

    /**
     * Shows a time text in the colour; the fraction after the '.' is drawn smaller. In overtime
     * a '+' (in the view's own colour) leads the digits.
     */
    public static void setTimeText(String time, TextView view, int color, boolean overtime) {
        if (view == null || time == null) return;
        String prefix = overtime ? "+" : "";
        SpannableStringBuilder text = new SpannableStringBuilder(prefix + time);
        text.setSpan(new ForegroundColorSpan(color), prefix.length(), text.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        int dot = text.toString().lastIndexOf('.');
        if (dot >= 0) {
            text.setSpan(new RelativeSizeSpan(0.6f), dot, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        view.setText(text);
    }

    /** setTimeText with a soft shadow of the given colour under the text. */
    public static void setTimeText(String time, TextView view, int color, boolean overtime, int shadowColor) {
        if (view == null) return;
        view.setShadowLayer(4f, 0f, 2f, shadowColor);
        setTimeText(time, view, color, overtime);
    }

    /** True for a timer that repeats: loopTotal n > 0 repeats n times, -1 without end. */
    public static boolean hasLoops(long loopTotal) {
        return loopTotal != 0;
    }

    /**
     * The loop number shown as "n / total": while the timer runs or is paused, the loop in
     * progress (loopCount + 1, at most loopTotal); otherwise the loops done (loopCount).
     */
    public static long loopNumber(long loopCount, long loopTotal, boolean active) {
        if (!active) return loopCount;
        long current = loopCount + 1;
        return (loopTotal > 0 && current > loopTotal) ? loopTotal : current;
    }

    /** "n / total", or "n / ∞" for a timer that repeats without end. */
    public static String formatLoopInfo(long loopCount, long loopTotal, boolean active) {
        return loopNumber(loopCount, loopTotal, active) + " / " + (loopTotal < 0 ? "\u221e" : String.valueOf(loopTotal));
    }

    // ---------------------------------------------------------------------------------------
    // Ads
    // ---------------------------------------------------------------------------------------

    /**
     * Ads hidden by a previous run ("invalid" in "hide_invalid") come back once
     * ADS_HIDDEN_PERIOD has passed since they were hidden ("HA"); until then they stay hidden.
     */
    public static void restoreAdsHidden(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("hide_invalid", Context.MODE_PRIVATE);
        long hiddenAt = prefs.getLong("HA", 0L);
        if (System.currentTimeMillis() - hiddenAt >= ADS_HIDDEN_PERIOD) {
            adsHidden = false;
            prefs.edit().putBoolean("invalid", false).apply();
        } else {
            adsHidden = true;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Sounds and feedback
    // ---------------------------------------------------------------------------------------

    /** The short beep of a start, pause, resume, lap or reset. */
    public static void handleTimerAction(Context context) {
        playTone(ToneGenerator.TONE_PROP_BEEP, 150);
    }

    /** Plays the tick sound named by a tick_sound_key value once, as a preview; "none" is silent. */
    public static void playTickSound(Context context, String value) {
        if (value == null || value.isEmpty() || "none".equals(value) || "off".equals(value)) return;
        playTone(ToneGenerator.TONE_PROP_ACK, 60);
    }

    /** The title of the third built-in tone of the tone picker. */
    public static String getExtraSoundTitle(Context context) {
        return context.getString(R.string.extra_sound_title);
    }

    private static void playTone(int tone, int durationMs) {
        try {
            final ToneGenerator generator = new ToneGenerator(AudioManager.STREAM_MUSIC, 80);
            generator.startTone(tone, durationMs);
            new Handler(Looper.getMainLooper()).postDelayed(generator::release, durationMs + 50L);
        } catch (RuntimeException e) {
            // No audio output available: the beep is skipped.
        }
    }

    // timerlist: the timer database (table hybridTimer) and the old presets database "sw2"
    public static android.database.sqlite.SQLiteOpenHelper timerDatabase;

    public static synchronized android.database.sqlite.SQLiteOpenHelper getDatabase(android.content.Context context) {
        if (timerDatabase == null) {
            timerDatabase = new com.lansabex.stopwatch.timer.TimerTable.OpenHelper(context.getApplicationContext());
        }
        return timerDatabase;
    }

    public static com.lansabex.stopwatch.timer.PresetDatabase getPresetDatabase(android.content.Context context) {
        return new com.lansabex.stopwatch.timer.PresetDatabase(context);
    }

    public static boolean databaseExists(android.content.Context context, String name) {
        return context.getDatabasePath(name).exists();
    }

    // timerpage: timer page (TimerFragment2) layout and style flags; fixed defaults unless initialize reads them
    /** Flip-clock digits on the timer page (themes_list_key "flip"). */
    public static boolean flipClockStyle = false;
    /** Compact timer page: the big start button and its bar are not used. */
    public static boolean compactLayout = false;
    /** The timer page plays the tick sound (tick_sound_key) each second while on; the reset sweep turns it off. */
    public static boolean tickEnabled = true;
    /** Larger time text and dial offsets on the timer page. */
    public static boolean isLarge = false;
    /** The timer page keeps the buttons' own images, unstyled. */
    public static boolean useLegacyButtons = false;
    /** Minimal timer page style: only the edit button takes the timer colour. */
    public static boolean minimalStyle = false;
    /** Colourful timer page: square start button and light delay-start number. */
    public static boolean colorfulTheme = false;
    /** No animated view-mode changes on the timer page. */
    public static boolean reduceMotion = false;
    /** The timer page digits animate when they change. */
    public static boolean animatedDigits = false;
    /** The older timer page layout, without centred dial sizing. */
    public static boolean legacyLayout = false;
    /** The text-only timer page lays its repeat row beside the time text. */
    public static boolean focusLayout = false;
    /** Every part of the timer page's time text has the same size. */
    public static boolean uniformTimeSize = false;
    /** Text-only timer page with styled text buttons. */
    public static boolean textOnlyButtons = false;
    /** The timer page measures the sign and the time text together. */
    public static boolean measureCombined = false;

    // stopwatch: stopwatch page (StopwatchFragment) style flags; fixed defaults, no settings key
    /** The start/pause button shows on the stopwatch page. */
    public static boolean startButtonEnabled = true;
    /** Holo lap and reset buttons (corner backgrounds) on the stopwatch page. */
    public static boolean holoButtons = false;
    /** Round (square-sized) start/pause button on the stopwatch page. */
    public static boolean roundButtons = true;
    /** The lap and reset buttons keep their tinted backgrounds instead of the filled ones. */
    public static boolean useTintedButtons = false;
    /** The text-only stopwatch page shows no big-time button bar. */
    public static boolean bigTimeBarDisabled = false;
    /** Smaller stopwatch page: the start button stays hidden during a text-only delay start. */
    public static boolean smallScreen = false;
    /** The text-only layout is the default focus layout for premium users. */
    public static boolean defaultFocusedLayout = false;
    /** The lap number badge on a dark background. */
    public static int lapBadgeColor = 0x33FFFFFF;
    /** Text on a dark colour where the theme's text colour would not read. */
    public static int fallbackTextColor = 0xFFFFFFFF;

    /**
     * A lap time as "mm:ss.cc" (minutes, seconds, hundredths), with "h:" in front from one hour
     * up; for example 83450 gives "01:23.45" and 3723450 gives "1:02:03.45". Negative values
     * show as zero.
     */
    public static String formatLapTime(long millis) {
        long t = Math.max(0L, millis);
        long hours = t / 3600000L;
        long minutes = (t / 60000L) % 60L;
        long seconds = (t / 1000L) % 60L;
        long hundredths = (t % 1000L) / 10L;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d.%02d", hours, minutes, seconds, hundredths);
        }
        return String.format(Locale.US, "%02d:%02d.%02d", minutes, seconds, hundredths);
    }
}
