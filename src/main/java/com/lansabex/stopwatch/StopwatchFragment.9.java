/*
 * Drives the stopwatch screen's visible state: it shows or hides the lap row and labels by
 * focus-view mode and delayed-start status, widens the bottom and right buttons to absorb extra
 * pixels, sizes the big countdown seconds text, and reacts to proximity-sensor and touch input.
 * Much of the logic reads shared state: the static stopwatch state, ThemeColors flags, and the
 * delayed-start values kept in SharedPreferences under DELAY_START_STATE and DELAY_START_TIME.
 * Resizing the reset button depends on saveReplayButtonParams capturing its base margins and
 * padding first, with flagParamsSaved recording when a restore is due. updateTimeDisplay and
 * resetTimeView share lastDisplayedSeconds and delayStartState, which decide when the countdown
 * text pulses.
 */
package com.lansabex.stopwatch;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import com.google.android.material.snackbar.Snackbar;
import unnamed.DelayStartState;
import unnamed.HostActivity;
import unnamed.StopwatchState;
import unnamed.ThemeColors;

// The stopwatch screen's fragment: view-state handling, text layout and sensor/touch reactions.
public class StopwatchFragment extends Fragment implements View.OnTouchListener, SensorEventListener {
    /**
     * SharedPreferences keys: the two delay-start keys are read from prefs, while the stopwatch
     * keys are read from the SW_PREFS file in hideResetIfIdle.
     */
    private static final String DELAY_START_TIME = "DELAY_START_TIME";
    private static final String SW_PREFS = "MainActivity";
    private static final String LAP_COUNTER = "LAP_COUNTER";
    private static final String LAST_LAP_TIME = "LAST_LAP_TIME";
    private static final String LAST_LAP_TOTAL_TIME = "LAST_LAP_TOTAL_TIME";
    private static final String DELAY_START_STATE = "DELAY_START_STATE";
    private static final String START_TIME = "START_TIME";
    private static final String STOPWATCH_STATE = "STOPWATCH_STATE";
    /**
     * Static, so every instance of the fragment shares it; sensor handling, touch handling and the
     * stopped-state checks all read it.
     */
    public static StopwatchState state;
    public TextView elapsedLabel;
    public ImageButton lapButton;
    public String animatedText;
    public TextView currentLapView;
    public String animatedSecondaryText;
    public LinearLayout flipLapRow;
    public ValueAnimator textAnimator;
    public boolean lockEnabled;
    public boolean focusMode;
    public int lastWidth;
    public boolean stopwatchStopped;
    /**
     * A positive value overrides the dimension resource as the lap button's base height in
     * adjustBottomButton; zero or less falls back to the resource.
     */
    public int cachedBottomBtnHeight;
    /**
     * Base margin and padding of the lap button; adjustBottomButton adds its extra pixels on top
     * of these.
     */
    public int baseBottomMargin;
    public int baseBottomPaddingLeft;
    public int baseBottomPaddingTop;
    public int baseBottomPaddingRight;
    public int baseBottomPaddingBottom;
    public TextView timeText;
    public boolean flagParamsSaved;
    public int animatedColor;
    /**
     * Like cachedBottomBtnHeight, a positive value replaces the resource width of the reset button
     * in adjustRightButton.
     */
    public int cachedBottomBtnWidth;
    public HostActivity hostActivity;
    public int bottomBtnHeight;
    public FrameLayout stopwatchContainer;
    public Long storedMillis;
    public int baseRightMargin;
    /**
     * May be null; showElapsed then shows zero.
     */
    public Long elapsedMillis;
    public ImageButton resetButton;
    public int baseRightMarginEnd;
    public View bigTimeButtonBar;
    /**
     * Base padding of the reset button, captured by saveReplayButtonParams before
     * adjustRightButton widens the right side.
     */
    public int replayPaddingLeft;
    public int replayPaddingTop;
    public HSWMaterialView stopwatchView;
    public int replayPaddingRight;
    public int replayPaddingBottom;
    public TextView currentLapText;
    public TextView prevLapText;
    public ImageView startPauseButton;
    public boolean sensorActive;
    public DelayStartArcView delayArcView;
    public Snackbar sensorSnackbar;
    public TextView hintView;
    public SharedPreferences prefs;
    public TextView bigTimeView;
    public final Handler handler = new Handler();
    public int lapCount = 0;
    public boolean sensorReady = true;
    public int focusViewMode = 0;
    /**
     * Integer.MIN_VALUE marks that no countdown second has been shown yet; resetTimeView puts it
     * back and also uses it to skip redundant resets.
     */
    public int lastDisplayedSeconds = Integer.MIN_VALUE;
    /**
     * Delay state seen by the previous updateTimeDisplay call, so a pulse fires only when the
     * countdown was already running on that call as well.
     */
    public DelayStartState delayStartState = DelayStartState.INACTIVE;
    public float animScale = 1.0F;

    /**
     * When the feature is disabled, every inline lap view is hidden, and only the flip lap row may
     * show, outside focus mode with at least one lap. Otherwise focusViewMode 1 shows the row only
     * unfocused with laps, mode 2 never shows it, and any other value always does. A pending
     * delayed start then hides it in all modes.
     */
    public final void updateLapViews() {
        boolean disabled = isFeatureDisabled();
        if (disabled) {
            if (currentLapText != null) currentLapText.setVisibility(View.GONE);
            if (prevLapText != null) prevLapText.setVisibility(View.GONE);
            if (currentLapView != null) currentLapView.setVisibility(View.GONE);
            // The separator has no field, so it is looked up on each call; it is null before the
            // fragment's view exists.
            View sep = getView() != null ? getView().findViewById(R.id.lap_inline_separator) : null;
            if (sep != null) sep.setVisibility(View.GONE);
            if (elapsedLabel != null) elapsedLabel.setVisibility(View.GONE);
            if (flipLapRow != null) {
                boolean show = !focusMode && lapCount > 0;
                flipLapRow.setVisibility(show ? View.VISIBLE : View.GONE);
                if (show) updateLapLabel();
            }
            return;
        }

        boolean showLapRow;
        switch (focusViewMode) {
            case 1:
                showLapRow = !focusMode && lapCount > 0;
                break;
            case 2:
                showLapRow = false;
                break;
            default:
                showLapRow = true;
                break;
        }

        if (isDelayedStartPending()) {
            showLapRow = false;
        }

        View separatorView = getView() != null ? getView().findViewById(R.id.lap_inline_separator) : null;

        if (currentLapText != null)
            currentLapText.setVisibility(showLapRow ? View.VISIBLE : View.GONE);
        if (prevLapText != null)
            prevLapText.setVisibility(showLapRow ? View.VISIBLE : View.GONE);
        if (currentLapView != null)
            currentLapView.setVisibility(showLapRow ? View.VISIBLE : View.GONE);
        if (separatorView != null)
            separatorView.setVisibility(showLapRow ? View.VISIBLE : View.GONE);

        if (elapsedLabel != null) {
            // The elapsed label joins the lap row only while the big time view is not visible, so
            // the two never show together.
            boolean showElapsedLabel = showLapRow && !isBigTimeVisible();
            elapsedLabel.setVisibility(showElapsedLabel ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * bringToFront moves each view to the end of its parent's drawing order, so within a shared
     * parent the reset button, raised last, ends up on top. The final invalidate redraws the new
     * order.
     */
    public final void bringButtonsToFront() {
        if (bigTimeButtonBar != null) bigTimeButtonBar.bringToFront();
        if (startPauseButton != null) startPauseButton.bringToFront();
        if (lapButton != null) lapButton.bringToFront();
        if (resetButton != null) resetButton.bringToFront();
        if (getView() != null) getView().invalidate();
    }

    public final void resetTimeView() {
        // Already reset when no second is recorded and the text is unscaled, so nothing is
        // touched. With a null timeText the check fails and the fields are reset anyway.
        if (lastDisplayedSeconds == Integer.MIN_VALUE
                && timeText != null
                && timeText.getScaleX() == 1.0f
                && timeText.getScaleY() == 1.0f) {
            return;
        }
        lastDisplayedSeconds = Integer.MIN_VALUE;
        // Clearing the remembered delay state means the next running updateTimeDisplay call
        // records a second without pulsing.
        delayStartState = DelayStartState.INACTIVE;
        if (timeText != null) {
            timeText.animate().cancel();
            timeText.setRotationX(0f);
            timeText.setScaleX(1f);
            timeText.setScaleY(1f);
            timeText.setTranslationY(0f);
        }
    }

    public final boolean isRunningAndStopped() {
        // Applies isStoppedInState to whatever getDelayStartState returns.
        return isStoppedInState(getDelayStartState());
    }

    /**
     * saveReplayButtonParams runs before anything else so the base values exist for both the
     * expand and the restore path. On expand, width grows by extraPx while the right and end
     * margins shrink by the same amount, so the button reaches toward the edge. Extra right
     * padding keeps the icon where it was. Example: width 100, margin 24, extraPx 24 gives width
     * 124 and margin 0. Non-constraint params return without setting flagParamsSaved. Otherwise a
     * restore happens only after an earlier expansion.
     */
    public final void adjustRightButton(int extraPx) {
        if (resetButton == null) return;
        saveReplayButtonParams();
        boolean shouldExpand = canShowResetButton() && extraPx > 0;
        if (shouldExpand) {
            ViewGroup.LayoutParams params = resetButton.getLayoutParams();
            if (!(params instanceof ConstraintLayout.LayoutParams)) return;
            int baseWidth = cachedBottomBtnWidth > 0
                    ? cachedBottomBtnWidth
                    : getResources().getDimensionPixelSize(R.dimen.bottom_btn_width);
            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) params;
            lp.width = baseWidth + extraPx;
            lp.rightMargin = baseRightMargin - extraPx;
            lp.setMarginEnd(baseRightMarginEnd - extraPx);
            resetButton.setLayoutParams(lp);

            resetButton.setPadding(
                    replayPaddingLeft,
                    replayPaddingTop,
                    replayPaddingRight + extraPx,
                    replayPaddingBottom);

            flagParamsSaved = true;
        } else if (flagParamsSaved) {
            restoreButtonLayout();
        }
    }

    /**
     * Does nothing unless checkPremium passes; it then enters focus mode and draws the stored
     * elapsed time, or zero when none is stored.
     */
    public final void showElapsed() {
        if (!checkPremium()) return;

        setFocusMode(true, true);

        long showTime = elapsedMillis != null ? elapsedMillis : 0L;
        updateDisplay(showTime);
    }

    /**
     * Only in delay mode with a created view; it clears the X and Y offsets of the lap text,
     * labels and separator so they sit back at their layout positions.
     */
    public final void resetTranslations() {
        if (!isDelayMode() || getView() == null) return;

        View separatorView = getView().findViewById(R.id.lap_inline_separator);
        if (currentLapView != null) {
            currentLapView.setTranslationX(0f);
            currentLapView.setTranslationY(0f);
        }
        if (prevLapText != null) {
            prevLapText.setTranslationX(0f);
            prevLapText.setTranslationY(0f);
        }
        if (currentLapText != null) {
            currentLapText.setTranslationX(0f);
            currentLapText.setTranslationY(0f);
        }
        if (elapsedLabel != null) {
            elapsedLabel.setTranslationX(0f);
            elapsedLabel.setTranslationY(0f);
        }
        if (separatorView != null) {
            separatorView.setTranslationX(0f);
            separatorView.setTranslationY(0f);
        }
    }

    /**
     * True only when focus mode is armed (normal layout, focusViewMode 1, not yet focused), the
     * given delay state is RUNNING and the stopwatch is STOPPED.
     */
    public final boolean isStoppedInState(DelayStartState delayState) {
        return isFocusModeArmed() && delayState == DelayStartState.RUNNING && state == StopwatchState.STOPPED;
    }

    public final void styleTextView(TextView tv, boolean alignEnd, float sizeSp, float translationY) {
        if (tv == null) return;

        // Without font padding the line height follows the text size, so the translationY offset
        // places the glyphs predictably.
        tv.setIncludeFontPadding(false);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        // Text alignment and gravity are both set so start and end follow the layout direction for
        // left-to-right and right-to-left text alike.
        tv.setTextAlignment(alignEnd ? View.TEXT_ALIGNMENT_VIEW_END : View.TEXT_ALIGNMENT_VIEW_START);
        tv.setGravity((alignEnd ? Gravity.END : Gravity.START) | Gravity.CENTER_VERTICAL);
        tv.setTranslationX(0f);
        tv.setTranslationY(translationY);
    }

    public final CharSequence getTextOrDefault(TextView tv) {
        CharSequence text = tv != null ? tv.getText() : null;
        // Null or empty text falls back to zero formatted as a time, so callers always get
        // something to show.
        return (text == null || text.length() == 0) ? ThemeColors.formatTime(0L) : text;
    }

    /**
     * Clears the animator and its cached strings and returns the scale to 1. The rotation is reset
     * only when it is not zero, so a view animation is not cancelled without need.
     */
    public final void cancelAnimation() {
        if (textAnimator != null) {
            textAnimator.cancel();
            textAnimator = null;
        }
        animatedText = null;
        animatedSecondaryText = null;
        animScale = 1.0f;

        if (timeText != null) {
            float rx = timeText.getRotationX();
            if (rx != 0f) {
                timeText.animate().cancel();
                timeText.setRotationX(0f);
            }
        }
    }

    public final boolean isSpecialMode() {
        return ThemeColors.alternateLayout || focusViewMode == 1;
    }

    /**
     * Same styling as styleTextView, plus top and bottom margins when the view sits in a
     * ConstraintLayout.
     */
    public final void styleTextViewWithMargins(TextView tv, boolean alignEnd, float sizeSp, int topMarginPx, int bottomMarginPx, float translationY) {
        if (tv == null) return;

        tv.setIncludeFontPadding(false);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        tv.setTextAlignment(alignEnd ? View.TEXT_ALIGNMENT_VIEW_END : View.TEXT_ALIGNMENT_VIEW_START);
        tv.setGravity((alignEnd ? Gravity.END : Gravity.START) | Gravity.CENTER_VERTICAL);
        tv.setTranslationX(0f);
        tv.setTranslationY(translationY);

        ViewGroup.LayoutParams lp = tv.getLayoutParams();
        if (lp instanceof ConstraintLayout.LayoutParams) {
            ConstraintLayout.LayoutParams cp = (ConstraintLayout.LayoutParams) lp;
            // Layout params are reassigned only when a margin changes, because setLayoutParams
            // requests a new layout each time.
            if (cp.topMargin != topMarginPx || cp.bottomMargin != bottomMarginPx) {
                cp.topMargin = topMarginPx;
                cp.bottomMargin = bottomMarginPx;
                tv.setLayoutParams(cp);
            }
        }
    }

    public void resetViews() {
        // In focus mode, leaving it with setFocusMode does the work; otherwise the control,
        // layout, window, inset and surface refreshes run directly, in this order.
        if (focusMode) {
            setFocusMode(false, true);
        } else {
            updateControlVisibility();
            updateLayoutForMode();
            applyFullscreenWindow();
            applySystemWindowInsets();
            clearSurfaceLayout();
        }
    }

    /**
     * Returns zero without prefs. While the stored delay state is RUNNING and the arc still has
     * time left, the arc's remaining milliseconds win. Otherwise the stored DELAY_START_TIME
     * seconds are converted: 10 gives 10000, and negatives give 0. Enum valueOf throws
     * IllegalArgumentException if the stored string names no constant.
     */
    public final long getDelayStartMillis() {
        if (prefs == null) return 0L;

        DelayStartState st = DelayStartState.valueOf(
                prefs.getString(DELAY_START_STATE, String.valueOf(DelayStartState.INACTIVE)));
        final long START = st == DelayStartState.RUNNING && delayArcView != null && delayArcView.remainingMillis > 0
                ? delayArcView.remainingMillis : Math.max(0L, prefs.getLong(DELAY_START_TIME, 0L) * 1000L);
        return START;
    }

    public final boolean isStoppedIdle() {
        return focusMode
                && state == StopwatchState.STOPPED
                && !isDelayRunning();
    }

    /**
     * Height grows by extraPx while the bottom margin shrinks by the same amount, so the button
     * extends downward and its top stays put. Example: height 56, margin 16, extraPx 16 gives
     * height 72 and margin 0. The extra bottom padding keeps the icon in place, and a negative
     * extraPx shrinks the button.
     */
    public final void adjustBottomButton(int extraPx) {
        ViewGroup.LayoutParams params = lapButton.getLayoutParams();
        if (!(params instanceof ConstraintLayout.LayoutParams)) return;
        int baseHeight = cachedBottomBtnHeight <= 0
                ? getResources().getDimensionPixelSize(R.dimen.bottom_btn_height)
                : cachedBottomBtnHeight;
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) params;
        lp.height = baseHeight + extraPx;
        lp.bottomMargin = baseBottomMargin - extraPx;
        lapButton.setLayoutParams(lp);
        lapButton.setPadding(
                baseBottomPaddingLeft,
                baseBottomPaddingTop,
                baseBottomPaddingRight,
                baseBottomPaddingBottom + extraPx);
    }

    public final void hideResetIfIdle() {
        Context context = getContext();
        if (context == null) return;

        // Reads the stopwatch values from the SW_PREFS file rather than from prefs; each missing
        // key counts as its default.
        SharedPreferences swPrefs = context.getSharedPreferences(SW_PREFS, Context.MODE_PRIVATE);
        StopwatchState stopped = StopwatchState.STOPPED;
        String savedState = swPrefs.getString(STOPWATCH_STATE, String.valueOf(stopped));
        long savedStartTime = swPrefs.getLong(START_TIME, 0L);
        int savedLapCount = swPrefs.getInt(LAP_COUNTER, 0);
        long savedLastLap = swPrefs.getLong(LAST_LAP_TIME, 0L);
        long savedLastLapTotal = swPrefs.getLong(LAST_LAP_TOTAL_TIME, 0L);
        // Nothing has been recorded yet
        if (stopped.name().equals(savedState) && savedStartTime == 0L && savedLapCount == 0
                && savedLastLap == 0L && savedLastLapTotal == 0L) {
            showResetButton(false);
        }
    }

    /**
     * Uses the preferred view's width once it is laid out, that is greater than zero. Otherwise it
     * uses the container's content width, which is never negative: 1080 with 32 padding per side
     * gives 1016. With neither view it returns 0.
     */
    public final int getWidthOrFallback(View container, View preferred) {
        int width = preferred != null ? preferred.getWidth() : 0;
        if (width > 0) return width;
        if (container == null) return 0;
        return Math.max(0, container.getWidth() - container.getPaddingLeft() - container.getPaddingRight());
    }

    public final boolean isDelayModeUnfocused() {
        return isDelayMode() && !focusMode;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Reacts only to the proximity sensor while the pager shows its first page. A reading below
     * the sensor's maximum range counts as near.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_PROXIMITY && MainActivity.pager.getCurrentItem() == 0) {
            if (event.values[0] < event.sensor.getMaximumRange()) {
                if (sensorReady) {
                    // sensorReady is cleared on each trigger and set again 300 ms later, so
                    // further near readings in that window do nothing.
                    sensorReady = false;
                    sensorSnackbar.setText(getResources().getString(R.string.none));
                    switch (MainActivity.proximityStopwatchMoveAction) {
                        case "start_pause":
                            if (state.equals(StopwatchState.RUNNING)) {
                                pauseStopwatch();
                                sensorSnackbar.setText(getResources().getString(R.string.pause));
                            } else if (state.equals(StopwatchState.PAUSED)) {
                                resumeStopwatch();
                                sensorSnackbar.setText(getResources().getString(R.string.resume));
                            } else if (state.equals(StopwatchState.STOPPED)) {
                                startTimer();
                                sensorSnackbar.setText(getResources().getString(R.string.start));
                            }
                            break;
                        case "add_lap":
                            sensorSnackbar.setText(getResources().getString(R.string.lap));
                            recordLap();
                            break;
                        case "restart":
                            sensorSnackbar.setText(getResources().getString(R.string.reset));
                            resetStopwatch();
                            break;
                    }
                    // An action of "none" ends with the none text. An unknown action keeps the
                    // none text set before the switch and runs nothing.
                    if (MainActivity.proximityStopwatchMoveAction.equals("none")) {
                        sensorSnackbar.setText(getResources().getString(R.string.none));
                    }
                    // While near, the hint icon is fully opaque and the text white; the far branch
                    // dims both to half alpha.
                    hintView.getCompoundDrawables()[0].setAlpha(255);
                    hintView.setTextColor(Color.WHITE);
                    sensorSnackbar.R(2000);
                    sensorSnackbar.V();
                    // Uses the fragment's handler so the far branch can cancel this pending
                    // runnable with removeCallbacks.
                    handler.postDelayed(hideRunnable, 2000L);
                    final StopwatchFragment self = this;
                    new Handler().postDelayed(() -> self.sensorReady = true, 300L);
                }
            } else {
                handler.removeCallbacks(hideRunnable);
                Drawable[] drawables = hintView.getCompoundDrawables();
                // mutate gives this drawable its own state, so the lowered alpha does not spread
                // to other drawables loaded from the same resource.
                drawables[0].mutate();
                drawables[0].setAlpha(128);
                hintView.setTextColor(0x80ffffff);
            }
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        if (focusMode) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                view.performClick();
                if (isDialogShowing()) return true;
                showDelaySlideDialog();
            }
            return true;
        }
        // performClick runs for every event, not only for ACTION_UP. While focus mode is armed,
        // the touch is then consumed with no action.
        view.performClick();
        if (isFocusModeArmed()) return true;
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (!ThemeColors.alternateLayout) {
                // Hit test using Rect conventions: left and top are inclusive, right and bottom
                // exclusive. Reset asks for unlock when locking is on and lockSwArray_1 is set.
                if (x >= stopwatchView.resetIcon.getBounds().left && x < stopwatchView.resetIcon.getBounds().right
                        && y >= stopwatchView.resetIcon.getBounds().top && y < stopwatchView.resetIcon.getBounds().bottom) {
                    SharedPreferences preferences = hostActivity.getPreferences(0);
                    if (lockEnabled && preferences.getBoolean("lockSwArray_1", false)) {
                        showUnlockDialog();
                    } else {
                        resetStopwatch();
                    }
                }
                if (x >= stopwatchView.lapIcon.getBounds().left && x < stopwatchView.lapIcon.getBounds().right
                        && y >= stopwatchView.lapIcon.getBounds().top && y < stopwatchView.lapIcon.getBounds().bottom) {
                    // Lap follows the same rule with lockSwArray_2; without locking it records the
                    // lap directly.
                    if (lockEnabled) {
                        if (hostActivity.getPreferences(0).getBoolean("lockSwArray_2", false)) {
                            showUnlockDialog();
                        } else {
                            recordLap();
                        }
                    } else {
                        recordLap();
                    }
                }
            }
            // Checked independently of the icon tests, so a touch inside both an icon and the
            // center triggers both actions.
            if (isTouchOnCenter(x, y)) {
                onMainButtonClick();
            }
        }
        return true;
    }

    /**
     * Zeroes the lap button's top margin and sets its i and j constraint fields. j points at the
     * stopwatch view only when anchored and the i0 landscape case does not apply. The params are
     * reassigned so the change takes effect.
     */
    public final void updateBottomButtonConstraint(boolean anchored) {
        if (lapButton == null) return;

        ViewGroup.LayoutParams p = lapButton.getLayoutParams();
        if (!(p instanceof ConstraintLayout.LayoutParams)) return;

        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) p;

        if (i0() && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            lp.i = -1;
            lp.j = -1;
            lp.topMargin = 0;
        }
        else if (anchored) {
            lp.i = -1;
            lp.j = R.id.stopwatchView;
            lp.topMargin = 0;
        } else {
            lp.i = -1;
            lp.j = -1;
            lp.topMargin = 0;
        }

        lapButton.setLayoutParams(lp);
    }

    public final void updateTimeDisplay(long tMs) {
        if (timeText == null) return;

        // Rounds up to whole seconds and never goes below zero: 1 ms gives 1, 1000 gives 1, 1001
        // gives 2, and a negative time gives 0.
        int apiSec = (int) Math.max(0L, (tMs + 999L) / 1000L);
        String curText = String.valueOf(apiSec);

        View container = getView() != null
                ? getView().findViewById(R.id.stopwatch_container)
                : null;

        int measuredWidth = getWidthOrFallback(container, timeText);
        int measuredHeight = (container != null ? container : timeText).getHeight();

        float density = getResources().getDisplayMetrics().density;
        // Side padding is the larger of 6% of the width or 16 dp. Example: width 1080 at density 3
        // gives max(64, 48) = 64, leaving 952 px for the digits.
        int sidePadding = Math.max((int) (measuredWidth * 0.06f), (int) (16 * density));
        int availableWidth = Math.max(1, measuredWidth - sidePadding * 2);
        float maxDigitHeight = Math.max(1f, measuredHeight * 0.50f);

        TextPaint paint = new TextPaint(timeText.getPaint());
        paint.setFakeBoldText(true);
        // Text width is measured once at a reference size of 100 px and scaled linearly. Example:
        // if the digits measure 120 px at 100, scaleForWidth is 952 * 100 / 120 ≈ 793 px. A 10%
        // margin brings it to ≈ 714 px, and the result is capped at half the height.
        float refSize = 100f;
        paint.setTextSize(refSize);
        float refInset = measureTextWidth(paint, curText);
        float scaleForWidth = availableWidth * refSize / refInset;
        float fontPx = Math.min(scaleForWidth * 0.90f, maxDigitHeight);

        // Read from prefs on each call; INACTIVE when prefs is missing.
        DelayStartState st = DelayStartState.INACTIVE;
        if (prefs != null) {
            st = DelayStartState.valueOf(
                    prefs.getString(DELAY_START_STATE, String.valueOf(DelayStartState.INACTIVE)));
        }

        int color = ThemeColors.styledDigits && st == DelayStartState.STOPPED
                ? pickTextColor()
                : ThemeColors.textColor;

        SpannableStringBuilder spannable = new SpannableStringBuilder(curText);
        // The previous text is obtained before the new text is set, so FlipDigitSpan can compare
        // old and new digits.
        CharSequence prevText = animateTextChange(curText, timeText);

        spannable.setSpan(new ForegroundColorSpan(color), 0, curText.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new AbsoluteSizeSpan((int) fontPx), 0, curText.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, curText.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        if (ThemeColors.styledDigits) {
            int accentColor = getAccentTextColor(color);
            StopwatchFragment self = this;
            // A supplier is passed rather than a value, so the span asks getScale each time it
            // uses the scale.
            FlipDigitSpan.applyColoredDigitSpans(spannable, 0, curText.length(), accentColor, color, prevText, 0, () -> self.getScale());
        }

        timeText.setSingleLine(true);
        timeText.setMaxLines(1);
        timeText.setMinLines(1);
        timeText.setPadding(sidePadding, 0, sidePadding, 0);

        boolean isPortrait = i0()
                && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        if (isPortrait && ThemeColors.styledDigits) {
            updateBigButtonLayout();
        }

        if (!isPortrait && focusMode) {
            resetDisplayLayout();
        }

        timeText.setTranslationY(0f);
        timeText.setLineSpacing(0f, 1f);
        timeText.setText(spannable);

        // The text pulses only when the countdown was RUNNING on both this and the previous call
        // and the shown second changed. Otherwise any leftover scale is cancelled back to 1. The
        // second is recorded in both branches.
        if (st == DelayStartState.RUNNING) {
            if (delayStartState == DelayStartState.RUNNING && apiSec != lastDisplayedSeconds) {
                pulseTimeView();
            }
            lastDisplayedSeconds = apiSec;
        } else {
            if (timeText.getScaleX() != 1.0f || timeText.getScaleY() != 1.0f) {
                timeText.animate().cancel();
                timeText.setScaleX(1f);
                timeText.setScaleY(1f);
            }
            lastDisplayedSeconds = apiSec;
        }

        // Saved for the next call's pulse check; the big time view is hidden with its offsets
        // cleared, since the countdown uses timeText.
        delayStartState = st;
        if (bigTimeView != null) {
            bigTimeView.setVisibility(View.GONE);
            bigTimeView.setTranslationX(0f);
            bigTimeView.setTranslationY(0f);
        }
    }

    /**
     * Fraction of the countdown already elapsed, in the range 0 to 1. Remaining time is clamped to
     * [0, total] first. Example: total 10000 and remaining 2500 give 0.75. Without an arc, or with
     * a total of zero or less, it is 0.
     */
    public final float getArcProgress() {
        if (delayArcView == null || delayArcView.totalMillis <= 0f) return 0f;
        float elapsedArc = Math.max(0f, Math.min(delayArcView.totalMillis, delayArcView.remainingMillis));
        return Math.max(0f, Math.min(1f, 1f - elapsedArc / delayArcView.totalMillis));
    }

    /**
     * Armed means focus mode can be entered: normal layout, focusViewMode 1 and not focused yet.
     * Touch handling ignores taps while armed.
     */
    public final boolean isFocusModeArmed() {
        return !ThemeColors.alternateLayout && focusViewMode == 1 && !focusMode;
    }
}
