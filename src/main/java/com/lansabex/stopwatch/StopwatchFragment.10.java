/*
 * Builds and drives a stopwatch screen inside a Fragment. On creation it reads focus-mode
 * preferences, looks up its views, themes them from the ThemeColors flags and wires touch, click,
 * long-click and global-layout listeners. Tablets and phones take separate setup branches, and
 * each posts a restoreState and time refresh so they run after the views are attached.
 * renderBigTime lays out the main time from the container's measured size and then places the
 * fraction view, markers and labels relative to the digits it drew. Stopwatch and delay-start
 * states are static fields, so every instance of the fragment shares them.
 */
package com.lansabex.stopwatch;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.hardware.SensorEventListener;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import unnamed.DrawableLoader;
import unnamed.ThemeColors;
import unnamed.HostActivity;
import unnamed.DelayStartState;
import unnamed.StopwatchState;

/**
 * Fragment that shows and drives the stopwatch screen: the time display, lap rows,
 * the delay-start arc and the lap, reset and start/pause buttons.
 */
public class StopwatchFragment extends Fragment implements View.OnTouchListener, SensorEventListener {

    /** The context of the fragment, providing access to application resources. */
    public Context ctx;
    /** A reference to the activity hosting the fragment. */
    public HostActivity hostActivity;
    /** The root container view for the entire UI of the fragment. */
    public View container;
    /** Current state of the stopwatch. */
    public static StopwatchState state;
    /** Current state of the delay-start timer. */
    public static DelayStartState delayStartState;
    /** Manages the visual representation of the delay-start timer. */
    public DelayStartArcView delayArcView;
    public boolean delayPending = false;


    public HSWMaterialView stopwatchView;

    /**
     * Boxed so it can be null before any time is known; the posted refreshes pass 0 in that case.
     */
    public Long elapsedMillis;
    public Vibrator vibrator;

    public TextView timeSecondsText;
    public TextView secondsLabel;
    public TextView hoursSecondsLabel;
    public TextView elapsedLabel;
    public ImageButton lapButton;
    public ImageButton resetButton;
    public TextView timeText; // Core Stopwatch Time Text
    public TextView currentLapView;
    public TextView centerNumber;
    public LinearLayout flipLapRow; // Flip Lap Row
    public TextView flipLapNumberCard; // Flip Lap Number
    public TextView flipCurrentLapCard; // Flip Current Lap Time
    public boolean lockEnabled;
    public ImageView startPauseButton;
    public TextView currentLapText;
    public TextView prevLapText;
    public FrameLayout stopwatchContainer;
    public boolean focusMode;
    public View bigTimeButtonBar;

    public boolean isBreathingActive;

    private static final int NO_POINTER = -1;
    /**
     * Starts at NO_POINTER (-1), the marker for no pointer being tracked.
     */
    public int activePointerId = NO_POINTER;
    public int defaultHeight;
    public int baseBottomPaddingRight;
    public int lastWidth;
    public int bigTimeOffset;
    public int bottomBtnHeight;
    // ── View mode ─────────────────────────────────────────────────────────────
    private static final int VIEW_MODE_NORMAL    = 0;
    private static final int VIEW_MODE_RETRO = 1;

    /**
     * Holds one of the two view-mode constants; the layout listener below compares it with 1
     * directly, which is VIEW_MODE_RETRO.
     */
    public int focusViewMode = VIEW_MODE_NORMAL;


    @Override
    public void q0(Bundle savedInstanceState) {
        super.q0(savedInstanceState);
        // ctx is set before ensurePrefs and the rest of setup run.
        ctx = A();
        ensurePrefs();
        // Read focus mode from SharedPrefs
        if (t() != null) {
            // Both keys fall back to off and to VIEW_MODE_NORMAL when no value has been stored
            // yet.
            SharedPreferences prefs = t().getPreferences(Context.MODE_PRIVATE);
            focusMode     = prefs.getBoolean("sw_focus_mode", false);
            focusViewMode = prefs.getInt("sw_focus_view_mode", VIEW_MODE_NORMAL);
            // Called in this order, end then begin, and only when the preferences could be read.
            endRunPhase();
            beginRunPhase();
        }
        inflateLandscapeContent(false);

        if (d0() != null) {
            // The lookup result is cast to ConstraintLayout, so the view with this id must be one.
            container = (ConstraintLayout) d0().findViewById(R.id.stopwatch_container);
            container.setBackgroundColor(ThemeColors.background);
            setupInsets(container);

            vibrator = (Vibrator) t().getSystemService(Context.VIBRATOR_SERVICE);
        }

        if (container != null) {
            container.setClickable(true);
            // Returning true on ACTION_UP stops the view's own click handling, so performClick is
            // called by hand on the focus, retro and expanded paths. A plain background tap is
            // handled here directly and always consumed.
            container.setOnTouchListener((v, event) -> {
                if (event.getAction() == android.view.MotionEvent.ACTION_UP) {
                    if (isTapBlocked()) return true;
                    // Focus mode takes priority — single tap leaves it
                    if (focusMode) {
                        // performClick runs before exitFocusMode so the click listener still sees
                        // focusMode set and returns without acting a second time.
                        v.performClick();
                        exitFocusMode();
                        return true;
                    }
                    if (isRetroMode()) {
                        if (!focusMode) {
                            v.performClick();
                            return true;
                        }
                        applyFocusMode(false, true);
                        v.performClick();
                        return true;
                    }
                    if (isExpandedLayout()) {
                        applyFocusMode(false, true);
                        v.performClick();
                        return true;
                    }
                    handleBackgroundTap();
                    return true;
                }
                // Down and move events return false, so the container's own touch handling still
                // receives them.
                return false;
            });
            // Runs for clicks raised by the performClick calls above and by any other click; the
            // early returns keep focus and retro taps from triggering a background tap again.
            container.setOnClickListener(v -> {
                if (isTapBlocked()) return;
                if (focusMode) return;
                if (isRetroMode()) return;
                // Also ignores clicks when both the retro theme and the retro view mode are on,
                // even if isRetroMode returned false.
                if (ThemeColors.retroTheme && focusViewMode == VIEW_MODE_RETRO) return;
                if (isExpandedLayout()) {
                    applyFocusMode(false, true);
                    return;
                }
                handleBackgroundTap();
            });
        }

        if (isTablet()) {
            // Tablet — apply focus mode on top of tablet layout
            applyFocusMode(focusMode, false);
            if (d0() != null) {
                // Posting defers the restore until after the pending layout pass; the work is
                // skipped when i0() returns false by then.
                d0().post(() -> {
                    if (!i0()) return;
                    restoreState();
                    updateTimeDisplay(elapsedMillis != null ? elapsedMillis : 0L);
                    refreshTabletLayout();
                });
            }
        }else {
            stopwatchView = d0().findViewById(R.id.stopwatchView);
            // Touches on the dial go to this fragment's own onTouch.
            stopwatchView.setOnTouchListener(this);
            timeSecondsText = d0().findViewById(R.id.txt_stopwatch_time_seconds);
            secondsLabel = d0().findViewById(R.id.seconds_text_label);
            hoursSecondsLabel = d0().findViewById(R.id.hours_seconds_text_label);
            elapsedLabel = d0().findViewById(R.id.elapsed_text_label);
            // Colours are applied only when the hours label exists; in that case the elapsed and
            // seconds labels are used without their own null checks.
            if (hoursSecondsLabel != null) {
                hoursSecondsLabel.setTextColor(ThemeColors.textColor);
                elapsedLabel.setTextColor(ThemeColors.textColor);
                secondsLabel.setTextColor(ThemeColors.accent);
            }

            lapButton = d0().findViewById(R.id.btn_lap_land);
            resetButton = d0().findViewById(R.id.btn_reset);
            // The button parameters are saved straight after lookup, before the theme block below
            // can hide the buttons.
            saveFlagButtonParams();
            saveReplayButtonParams();
            bigTimeButtonBar = d0().findViewById(R.id.retro_big_time_button_bar);

            ensurePrefs();
            centerNumber = d0().findViewById(R.id.center_number_sw);
            delayArcView = d0().findViewById(R.id.stopwatch_delay_arc);

            delayArcView.numberColor = ThemeColors.accent;

            if (ThemeColors.holoTheme) {
                if (A() != null) {
                    lapButton.setBackground(DrawableLoader.getDrawable(A(), R.drawable.ic_holo_button_corner));
                    // mutate() gives the lap background its own drawable state, so later changes
                    // to it do not reach other users of the same drawable.
                    lapButton.getBackground().mutate();
                    resetButton.setBackground(DrawableLoader.getDrawable(A(), R.drawable.ic_holo_button_invert_corner));
                }
            } else {
                // Outside the holo theme the lap and reset buttons are removed from layout
                // entirely.
                lapButton.setVisibility(View.GONE);
                resetButton.setVisibility(View.GONE);
            }




            currentLapView = d0().findViewById(R.id.prev_lap_number);

            // Initialize Stopwatch Flip Lap Row
            flipLapRow = d0().findViewById(R.id.flip_lap_row);
            flipLapNumberCard = d0().findViewById(R.id.flip_lap_number_card);
            flipCurrentLapCard = d0().findViewById(R.id.flip_current_lap_card);
            timeText = d0().findViewById(R.id.txt_stopwatch_time);

            currentLapText      = d0().findViewById(R.id.tv_currentLap);
            prevLapText         = d0().findViewById(R.id.tv_prevLap);
            // Start with clean zeros

            ThemeColors.applyTimeText(ThemeColors.formatTime(0), currentLapText, ThemeColors.accent, false);
            ThemeColors.applyTimeText(ThemeColors.formatTime(0), prevLapText, ThemeColors.accent, false);

            if (ThemeColors.holoTheme) {
                // SRC_IN tints the reset background: contrastColor on a light background,
                // textColor otherwise.
                if(ThemeColors.isLightColor(ThemeColors.background))
                   resetButton.getBackground().setColorFilter(new PorterDuffColorFilter(ThemeColors.contrastColor, PorterDuff.Mode.SRC_IN));
                else resetButton.getBackground().setColorFilter(new PorterDuffColorFilter(ThemeColors.textColor, PorterDuff.Mode.SRC_IN));
            }
            startPauseButton = d0().findViewById(R.id.start_pause_button_sw);
            if (ThemeColors.holoTheme) startPauseButton.setColorFilter(ThemeColors.textColor);
            else startPauseButton.clearColorFilter();
            startPauseButton.setOnClickListener(v -> onStartPauseClick());



            // Button states are applied before the controls are refreshed.
            applyButtonStates();
            refreshControls();

            // This listener only unregisters itself on the first layout pass.
            this.startPauseButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Remove the listener to prevent multiple calls
                    accessStartPauseButton(StopwatchFragment.this).getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });

            // Sizing needs the dial radius, which is only known after layout, so it is done here
            // once and then the listener removes itself on every exit path.
            this.startPauseButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // With the alternate layout, that layout is applied instead and the button is
                    // not sized here.
                    if (accessUsesAltLayout(StopwatchFragment.this)) {
                        accessApplyAltLayout(StopwatchFragment.this);
                        accessStartPauseButton(StopwatchFragment.this).getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        return;
                    }
                    // In retro view mode the button keeps its layout size and delay-start state is
                    // not read here.
                    if (accessViewMode(StopwatchFragment.this) == 1) {
                        accessStartPauseButton(StopwatchFragment.this).getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        return;
                    }

                    ViewGroup.LayoutParams backgroundParams = accessStartPauseButton(StopwatchFragment.this).getLayoutParams();

                    // The button is a square one 3.8th of the dial radius, e.g. a radius of 380 px
                    // gives 100 px per side.
                    backgroundParams.width = (int)(accessStopwatchView(StopwatchFragment.this).getDialRadius()/3.8f);
                    backgroundParams.height = (int)(accessStopwatchView(StopwatchFragment.this).getDialRadius()/3.8f);
                    // A positive fixed size overrides the radius-based size; zero or less keeps
                    // it.
                    int fixed = accessButtonSize(StopwatchFragment.this);
                    if (fixed > 0) {
                        backgroundParams.width = fixed;
                        backgroundParams.height = fixed;
                    }
                    accessStartPauseButton(StopwatchFragment.this).setLayoutParams(backgroundParams);
                    // The size is stored only when both sides are positive, so a dial with no
                    // radius yet leaves the stored size unchanged.
                    if(backgroundParams.width > 0 && backgroundParams.height > 0) {
                        accessSetButtonWidth(StopwatchFragment.this, backgroundParams.width);
                        accessSetButtonHeight(StopwatchFragment.this, backgroundParams.height);
                    }
                    accessOnButtonSized(StopwatchFragment.this);

                    if (accessPreferences(StopwatchFragment.this) != null) {
                        // Defaults to INACTIVE when nothing is stored; valueOf throws
                        // IllegalArgumentException if the stored name is not a DelayStartState
                        // constant.
                        delayStartState = DelayStartState.valueOf(accessPreferences(StopwatchFragment.this).getString("DELAY_START_STATE", String.valueOf(DelayStartState.INACTIVE)));
                    } else delayStartState = DelayStartState.INACTIVE;
                    // If a delay‑start is active, show it at startup
                    if (accessDelayNumberView(StopwatchFragment.this) != null && !delayStartState.equals(DelayStartState.INACTIVE) ) {
                        accessShowDelayStart(StopwatchFragment.this);
                    }

                    accessOnLayoutDone( StopwatchFragment.this);
                    accessStartPauseButton(StopwatchFragment.this).getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });


            //RESET BUTTON
            resetButton.setOnClickListener(v -> {
                SharedPreferences prefs = StopwatchFragment.this.hostActivity.getPreferences(Context.MODE_PRIVATE);
                // Reset is blocked only when locking is on and the first lock flag is stored as
                // true; otherwise onResetClick runs.
                if (lockEnabled && prefs.getBoolean("lockSwArray_1", false)) showLockedMessage();
                else onResetClick();
            });
//LAP BUTTON
            lapButton.setOnClickListener(v -> {
                // Lap uses its own lock flag, and the preferences are read only when locking is
                // on.
                if (lockEnabled) {
                    SharedPreferences lapPrefs = StopwatchFragment.this.hostActivity.getPreferences(Context.MODE_PRIVATE);
                    boolean locked = lapPrefs.getBoolean("lockSwArray_2", false);
                    if (locked) showLockedMessage();
                    else onLapClick();
                } else {
                    onLapClick();
                }
            });
            // The listener returns whatever onLapLongClick returns, which decides whether the long
            // press is consumed.
            lapButton.setOnLongClickListener(v -> onLapLongClick());

            // Focus mode is applied before the posted restore, so the restored time is drawn into
            // the focus layout.
            applyFocusMode(focusMode, false);
            if (d0() != null) {
                d0().post(() -> {
                    if (!i0()) return;
                    restoreState();
                    updateTimeDisplay(elapsedMillis != null ? elapsedMillis : 0L);
                });
            }
        }// !isTablet
    }

    /* ============================
     * LAP TEXT SIZING
     * ============================ */

    public final void applyLapTextSizes(boolean v) {
        // getDimension returns pixels, which is why every size below is applied with
        // COMPLEX_UNIT_PX.
        float t = U().getDimension(R.dimen.left_small_text_size);
        float n = U().getDimension(R.dimen.lap_number_text);
        float baseLap = U().getDimension(R.dimen.land_secondary_times);
        float baseNum = U().getDimension(R.dimen.land_text_headers);
        boolean tabtablet = isTablet();
        boolean tabletLandscape = v && isTablet();
        // Three cases: tablet portrait takes the landscape base sizes, tablet landscape scales the
        // lap-number size by 1.22 for both values, phone landscape scales the time by 1.28 and the
        // number by 1.35, and phone portrait keeps the resource sizes.
        if (tabtablet&&! v) {
            t = baseLap;
            n = baseNum;
        } else {

            boolean shrink = tabletLandscape;
            if (shrink) {
                // t comes from n, not from its own size, e.g. n = 20 px gives t = n = 24.4 px in
                // tablet landscape.
                t = n * 1.22f;
            } else if (v) {
                t *= 1.28f;
            }
            if (shrink) {
                n = n * 1.22f;
            } else if (v) {
                n *= 1.35f;
            }
        }

        if (currentLapText != null) currentLapText.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, t);
        if (prevLapText != null) prevLapText.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, t);
        if (flipCurrentLapCard != null) flipCurrentLapCard.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, t);

        if (currentLapView != null) currentLapView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, n);
        if (flipLapNumberCard != null) flipLapNumberCard.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, n);
        // The elapsed label uses the lap-number size, not the lap-time size.
        if (elapsedLabel != null) elapsedLabel.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, n);

        if (d0() != null) {
            View sep = d0().findViewById(R.id.lap_inline_separator);
            // The separator is resized only when the id resolves to a TextView.
            if (sep instanceof TextView) {
                ((TextView) sep).setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, n);
            }
        }
    }

    /* ============================
     * BIG TIME DISPLAY
     * ============================ */

    /**
     * Lays out and renders the main "hh:mm:ss" time, sized to fit the container,
     * with the fractional part shown in the separate seconds view.
     */
    public final void renderBigTime(long millis) {
        // Nothing is drawn until the time view has been found.
        if (timeText == null) {
            return;
        }
        String formatted = ThemeColors.formatTime(millis);
        String fraction = "";
        // The first eight characters are read as "hh:mm:ss" and anything after is the fraction;
        // e.g. a value of "00:05:07.42" gives hours "00", minutes "05", seconds "07" and fraction
        // ".42". Null or shorter strings are set as they are.
        if (formatted != null && formatted.length() >= 8) {
            String hours = formatted.substring(0, 2);
            String minutes = formatted.substring(3, 5);
            String seconds = formatted.substring(6, 8);
            if (formatted.length() > 8) {
                fraction = formatted.substring(8);
            }
            boolean noFraction = fraction.isEmpty();
            // Only hours and minutes are parsed; their values choose the dimmed colours below.
            int hourValue = Integer.parseInt(hours);
            int minuteValue = Integer.parseInt(minutes);
            String mainText = hours + ":" + minutes + ":" + seconds;
            int length = mainText.length();
            View parent;
            if (d0() != null) {
                parent = d0().findViewById(R.id.stopwatch_container);
            } else {
                parent = null;
            }
            int availWidth = measureAvailableWidth(parent, timeText);
            int height = (parent == null ? timeText : parent).getHeight();
            // Before the views have a size, measurement is skipped and the plain main text is set.
            if (availWidth > 0 && height > 0) {
                boolean focus = focusMode;
                // Padding is a share of the width with a dp floor, e.g. 1000 px wide at density 2
                // gives max(50, 28) = 50 px per side and a content width of 900 px.
                int sidePadding = Math.max((int) (availWidth * (focus ? 0.03F : 0.05F)),
                        (int) ((focus ? 10.0F : 14.0F) * U().getDisplayMetrics().density));
                int contentWidth = Math.max(1, availWidth - sidePadding * 2);
                ViewGroup.LayoutParams layoutParams = timeText.getLayoutParams();
                // In ConstraintLayout 0 names the parent and -1 leaves a constraint unset; a width
                // of 0 makes the width follow the constraints, and -2 is wrap content.
                if (layoutParams instanceof ConstraintLayout.b) {
                    ConstraintLayout.b params = (ConstraintLayout.b) layoutParams;
                    params.t = 0;
                    params.s = -1;
                    params.u = -1;
                    params.v = 0;
                    params.width = 0;
                    params.height = -2;
                    params.k = -1;
                    params.bottomMargin = 0;
                    // Focus mode adds a second parent constraint with a 0.5 bias, centring the
                    // time; otherwise the time is pinned to the top with no bias.
                    if (focusMode) {
                        params.i = 0;
                        params.j = -1;
                        params.topMargin = 0;
                        params.l = 0;
                        params.H = 0.5F;
                    } else {
                        params.i = 0;
                        params.j = -1;
                        params.topMargin = 0;
                        params.l = -1;
                        params.H = 0.0F;
                    }
                    timeText.setLayoutParams(params);
                }
                // Measure at a reference size of 100px, then scale
                TextPaint paint = new TextPaint(timeText.getPaint());
                paint.setFakeBoldText(false);
                paint.setTextSize(100.0F);
                float mainWidth = measureText(paint, mainText);
                float fractionWidth;
                if (!noFraction) {
                    fractionWidth = measureText(paint, fraction);
                } else {
                    fractionWidth = 0.0F;
                }
                float prefixWidth = measureText(paint, hours + ":" + minutes + ":");
                float secondsWidth = measureText(paint, seconds);
                TextPaint boldPaint = new TextPaint(paint);
                boldPaint.setFakeBoldText(true);
                // Only the seconds are bold, so only their extra bold width is added to the main
                // width.
                float boldMainWidth = mainWidth + Math.max(0.0F, measureText(boldPaint, seconds) - secondsWidth);
                boolean holo = ThemeColors.holoTheme;
                float normalFill = holo ? 0.9F : 0.84F;
                float fill = focusMode ? holo ? 0.94F : 0.88F : normalFill;
                float scaledWidth = contentWidth * 100.0F;
                // E.g. content 900 px, bold width 400 at 100 px and fill 0.84 give 900 × 100 / 400
                // × 0.84 = 189 px.
                float fitSize = scaledWidth / Math.max(1.0F, boldMainWidth) * fill;
                float h = height;
                boolean focusNow = focusMode;
                // The width fit is capped by a share of the height, e.g. h = 300 with a fraction
                // outside focus gives min(189, 0.62 × 300 = 186) = 186 px.
                float textSize = Math.min(fitSize, (!noFraction ? focusNow ? 0.66F : 0.62F : focusNow ? 0.76F : 0.74F) * h);
                float fractionSize;
                if (!noFraction) {
                    // The fraction is the smallest of 0.28 of the time size, 0.15 of the height
                    // and a width fit at 0.65, e.g. min(52.08, 45, …) = 45 px for the numbers
                    // above.
                    fractionSize = Math.min(Math.min(0.28F * textSize, 0.15F * h), scaledWidth / Math.max(1.0F, fractionWidth) * 0.65F);
                } else {
                    fractionSize = 0.0F;
                }
                if (!noFraction && ThemeColors.retroTheme) {
                    fractionSize *= 0.82F;
                }
                boolean focusShift = focusMode;
                float lift;
                // The lift raises the text by a share of the height; the retro theme outside focus
                // then lowers it, e.g. 0.07h up and 0.075h down leaves a net 0.005h down.
                if (focusShift) {
                    if (!noFraction) {
                        lift = h * 0.024F;
                    } else {
                        lift = 0.014F * h;
                    }
                } else if (noFraction) {
                    lift = h * 0.04F;
                } else {
                    lift = 0.07F * h;
                }
                float offsetY = -lift;
                if (ThemeColors.retroTheme && !focusShift) {
                    offsetY += h * (!noFraction ? 0.075F : 0.06F);
                }
                SpannableStringBuilder builder = new SpannableStringBuilder(mainText);
                // The rolled text is taken from the view before the new text is set, so the roll
                // spans below can compare against it.
                CharSequence rolled = animateTextChange(mainText, timeText);
                // Leading zero hours/minutes are dimmed
                int minuteColor = ThemeColors.textColor;
                int hourColor;
                // Zero hours dim the hours and first colon; zero hours and minutes also dim the
                // minutes and second colon, which otherwise takes the accent colour.
                if (hourValue > 0) {
                    hourColor = minuteColor;
                } else {
                    hourColor = 1728053247;
                }
                int firstColonColor = hourValue > 0 ? minuteColor : 1728053247;
                if (hourValue <= 0 && minuteValue <= 0) {
                    minuteColor = 1728053247;
                }
                int secondColonColor = hourValue <= 0 && minuteValue <= 0 ? 1728053247 : ThemeColors.accent;
                // Flag 33 is SPAN_EXCLUSIVE_EXCLUSIVE, and the ranges 0–2, 3–5 and 6–8 are the
                // hour, minute and second digits.
                builder.setSpan(new ForegroundColorSpan(hourColor), 0, 2, 33);
                builder.setSpan(new ForegroundColorSpan(firstColonColor), 2, 3, 33);
                builder.setSpan(new ForegroundColorSpan(minuteColor), 3, 5, 33);
                builder.setSpan(new ForegroundColorSpan(secondColonColor), 5, 6, 33);
                builder.setSpan(new ForegroundColorSpan(ThemeColors.accent), 6, 8, 33);
                int sizePx = (int) textSize;
                builder.setSpan(new AbsoluteSizeSpan(sizePx), 0, length, 33);
                builder.setSpan(new AbsoluteSizeSpan(sizePx), 6, 8, 33);
                // StyleSpan(1) makes only the seconds bold, which is why the bold width was
                // measured for them alone.
                builder.setSpan(new StyleSpan(1), 6, 8, 33);
                int secondsColor;
                // In the retro theme, seconds use the paused colour whenever the stopwatch is not
                // running.
                if (ThemeColors.retroTheme && state != StopwatchState.RUNNING) {
                    secondsColor = pausedDigitColor();
                } else {
                    secondsColor = ThemeColors.accent;
                }
                if (ThemeColors.retroTheme) {
                    // The retro theme adds rolling-digit spans, with a shadow on the seconds,
                    // driven by rollProgress.
                    DigitSpans.rollSpan(builder, 0, 2, hourColor, rolled, 0, () -> rollProgress());
                    DigitSpans.rollSpan(builder, 3, 5, minuteColor, rolled, 3, () -> rollProgress());
                    DigitSpans.rollShadowSpan(builder, 6, 8, shadeColor(secondsColor), secondsColor, rolled, 6, () -> rollProgress());
                }
                timeText.setSingleLine(true);
                timeText.setMaxLines(1);
                timeText.setMinLines(1);
                timeText.setPadding(sidePadding, 0, sidePadding, 0);
                timeText.setText(builder);
                timeText.setLineSpacing(0.0F, 1.0F);
                timeText.setTranslationY(offsetY);
                // Assumes the main text is centred in the view's inner width; the scaled text
                // width is removed and the rest is split between both sides.
                float sideGap = (Math.max(1, timeText.getWidth() - timeText.getPaddingLeft() - timeText.getPaddingRight()) - mainWidth / 100.0F * textSize)
                        / 2.0F;
                float textLeft = timeText.getPaddingLeft() + sideGap;
                // The right edge of the seconds is the left edge plus the scaled widths of
                // "hh:mm:" and the seconds digits.
                float secondsRight = timeText.getPaddingLeft() + sideGap + prefixWidth / 100.0F * textSize + secondsWidth / 100.0F * textSize;
                // Markers move only while their position is not locked.
                if (!isMarkerPositionLocked()) {
                    positionTimeMarkers(textLeft, secondsRight);
                }
                // The fraction sits above the main text by 0.22 of its size; the labels go 10 dp
                // below that, or near the main text in retro outside focus.
                float fractionY = offsetY - 0.22F * textSize;
                float labelY = (ThemeColors.retroTheme && !focusMode ? offsetY - textSize * 0.04F : fractionY) + dpToPx(10);
                TextView fractionView = this.timeSecondsText;
                // Without a fraction view only the labels are placed.
                if (fractionView == null) {
                    positionLabels(false, textLeft, labelY);
                    return;
                }
                // With no fraction the view is hidden and its translations reset, so a later frame
                // with a fraction starts from zero offsets.
                if (noFraction) {
                    fractionView.setVisibility(View.GONE);
                    this.timeSecondsText.setTranslationX(0.0F);
                    this.timeSecondsText.setTranslationY(0.0F);
                    positionLabels(false, textLeft, labelY);
                    return;
                }
                fractionView.setVisibility(View.VISIBLE);
                if (ThemeColors.retroTheme) {
                    SpannableStringBuilder fractionBuilder = new SpannableStringBuilder(fraction);
                    DigitSpans.shadowSpan(fractionBuilder, 0, fractionBuilder.length(), shadeColor(secondsColor), secondsColor, ThemeColors.background);
                    this.timeSecondsText.setText(fractionBuilder);
                } else {
                    this.timeSecondsText.setText(fraction);
                }
                this.timeSecondsText.setTextColor(ThemeColors.accent);
                // Unit 0 is COMPLEX_UNIT_PX, matching the pixel size computed above.
                this.timeSecondsText.setTextSize(0, fractionSize);
                this.timeSecondsText.setTypeface(Typeface.DEFAULT, 0);
                ViewGroup.LayoutParams fractionLayoutParams = this.timeSecondsText.getLayoutParams();
                // The fraction's constraints point at the time text's id, so it is anchored to the
                // time text and not to the container.
                if (fractionLayoutParams instanceof ConstraintLayout.b) {
                    ConstraintLayout.b params = (ConstraintLayout.b) fractionLayoutParams;
                    params.m = -1;
                    params.i = -1;
                    params.j = R.id.txt_stopwatch_time;
                    params.k = -1;
                    params.l = -1;
                    params.t = R.id.txt_stopwatch_time;
                    params.s = -1;
                    params.u = -1;
                    params.v = R.id.txt_stopwatch_time;
                    params.topMargin = 0;
                    params.width = -2;
                    params.height = -2;
                    params.G = 0.5F;
                    this.timeSecondsText.setLayoutParams(params);
                }
                // Center the fraction under the seconds digits
                float fractionX = secondsRight - fractionWidth / 100.0F * fractionSize / 2.0F - timeText.getWidth() / 2.0F;
                this.timeSecondsText.setTranslationX(fractionX);
                this.timeSecondsText.setTranslationY(fractionY);
                positionLabels(false, textLeft, labelY);
                return;
            }
            timeText.setText(mainText);
            return;
        }
        timeText.setText(formatted == null ? "" : formatted);
    }

    /** White text on dark colours, black otherwise. */
    public final int contrastTextColor(int color) {
        if (ThemeColors.isDarkColor(color)) {
            return -1;
        }
        return -16777216;
    }

    public final boolean isDialReady() {
        // True only on tablets outside retro view mode once the dial has a positive radius.
        if (isTablet() && focusViewMode != VIEW_MODE_RETRO) {
            HSWMaterialView view = this.stopwatchView;
            if (view != null && view.getDialRadius() > 0.0F) {
                return true;
            }
        }
        return false;
    }

    public final void setLapTime(TextView view, long millis, int color) {
        if (view != null) {
            ThemeColors.applyTimeText(ThemeColors.formatTime(millis), view, color, false);
            // Only a change to the current-lap text triggers the follow-up callback; a null view
            // does nothing.
            if (view == currentLapText) {
                onCurrentLapTextChanged();
            }
        }
    }
}
