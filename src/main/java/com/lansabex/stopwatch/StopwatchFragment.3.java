/*
 * Drives a stopwatch screen: it resets, displays and saves the timing state, and lays out lap text
 * and the big-time button bar. The static state field and the fields startTime, lapCount,
 * currentLapTime and elapsed are written to the "MainActivity" shared preferences by the save
 * methods, and each save is followed by a refresh of all home-screen widgets. updateDisplay pushes
 * each elapsed value onto the UI thread, where it picks a text path by focusViewMode and
 * orientation, updates the dial view and recolours the current lap. Layout methods read measured
 * sizes, and when those are still zero they re-post themselves to run after the next layout pass.
 * M0 unregisters the receivers and the sensor listener, then saves synchronously.
 */
package com.lansabex.stopwatch;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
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
import com.lansabex.stopwatch.widget.StopwatchWidgetProvider;
import unnamed.HostActivity;
import unnamed.ElapsedTimer;
import unnamed.StopwatchState;
import unnamed.ThemeColors;
import unnamed.ViewUtils;

/**
 * The fragment is its own touch and sensor listener, and M0 removes it from sensorManager. The
 * static state field is shared by every instance and read by updateDisplay and both save methods.
 */
public class StopwatchFragment extends Fragment implements View.OnTouchListener, SensorEventListener {
    // ---------------------------------------------------------------------------------------------
    // Static Members
    // ---------------------------------------------------------------------------------------------
    public static StopwatchState state;

    // ---------------------------------------------------------------------------------------------
    // UI Components
    // ---------------------------------------------------------------------------------------------
    public HSWMaterialView stopwatchView;
    /**
     * Set to null in M0 together with centerNumber.
     */
    public DelayStartArcView delayArcView;
    public TextView bigTimeView;
    public TextView timeText;
    public TextView currentLapView;
    public TextView elapsedLabel;
    public TextView prevLapText;
    public TextView currentLapText;
    public TextView flipCurrentLapCard;
    public ImageButton lapButton;
    public ImageButton resetButton;
    public ImageView startPauseButton;
    public LinearLayout flipLapRow;
    public FrameLayout stopwatchContainer;
    /**
     * If still null, refreshBigTimeBar looks it up by R.id.retro_big_time_button_bar.
     */
    public View bigTimeButtonBar;

    // ---------------------------------------------------------------------------------------------
    // State Values
    // ---------------------------------------------------------------------------------------------
    public boolean focusMode = false;
    /**
     * saveUiLocked stores this under "swUiLocked".
     */
    public boolean lockEnabled = false;

    // ---------------------------------------------------------------------------------------------
    // Timing Values
    // ---------------------------------------------------------------------------------------------
    public long startTime;
    /**
     * Total elapsed time at the last lap. updateDisplay subtracts it from the new elapsed value to
     * get the running lap time, and it is saved as LAST_LAP_TOTAL_TIME only while non-null.
     */
    public Long elapsed;
    /**
     * Saved as LAST_LAP_TIME. updateDisplay compares the running lap against it to choose the
     * slower-lap colour.
     */
    public long currentLapTime;
    /**
     * Holds the last value passed to updateDisplay, or 0 after a reset.
     */
    public Long elapsedMillis;

    // ---------------------------------------------------------------------------------------------
    // Lap Management
    // ---------------------------------------------------------------------------------------------
    public int lapCount;
    public int bottomBtnHeight;

    // ---------------------------------------------------------------------------------------------
    // Utilities
    // ---------------------------------------------------------------------------------------------
    public ElapsedTimer elapsedTimer;
    public SensorManager sensorManager;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the fragment. M0
     * removes tickRunnable from it.
     */
    public final Handler handler;
    public TextView centerNumber;
    public int basePaddingBottom;
    public int basePaddingLeft;
    public int basePaddingRight;

    // ---------------------------------------------------------------------------------------------
    // Zen mode / Parameters
    // ---------------------------------------------------------------------------------------------
    public long lastDisplayedSecond;
    public int focusViewMode;
    public boolean delayPending;

    public int lastWidth;

    // ---------------------------------------------------------------------------------------------
    // Other UI elements
    // ---------------------------------------------------------------------------------------------
    public int activePointerId;
    /**
     * These flags let M0 skip unregistering a receiver that was never registered.
     */
    public boolean isTimeReceiverRegistered;
    public boolean isTickReceiverRegistered;
    /**
     * updateDisplay reassigns this from t() on every call, and saveUiLocked reads it without
     * calling t() again.
     */
    public HostActivity hostActivity;

    public int baseRightMarginEnd;

    public int baseBottomPaddingRight;

    public StopwatchFragment() {
        handler = new Handler();
        lapCount = 0;
        lastDisplayedSecond = 0L;
        focusViewMode = 0; // 0 = Default mode, 1 = Big-time-mode
        // No pointer is being tracked until a touch assigns an id.
        activePointerId = MotionEvent.INVALID_POINTER_ID;
        isTimeReceiverRegistered = false;
        isTickReceiverRegistered = false;
    }

    public final void layoutTimeViews(boolean fullWidth, float shiftX, float shiftY) {
        // In zen mode the separate lap row stays hidden.
        if (focusMode && flipLapRow != null) {
            flipLapRow.setVisibility(View.GONE);
        }
        // This is the same test as isBigTimeFocusActive. Outside big-time focus layout, the method
        // stops once the lap row has been hidden.
        if (!isFocusLayoutActive() || focusViewMode != 1 || focusMode) {
            return;
        }
        // With no laps recorded, both the inline lap views and the lap row stay hidden.
        if (lapCount <= 0) {
            setLapViewsVisibility(View.GONE);
            if (flipLapRow != null) {
                flipLapRow.setVisibility(View.GONE);
            }
            return;
        }
        // In this branch the laps appear as a single compact row under the timer instead of as
        // separate inline views.
        if (isFeatureDisabled()) {
            setLapViewsVisibility(View.GONE);
            if (flipLapRow != null) {
                ViewGroup.LayoutParams lp = flipLapRow.getLayoutParams();
                // j is pointed at txt_stopwatch_time, the other constraint fields get -1 or 0, all
                // margins become zero, and G and H become 0.5.
                if (lp instanceof ConstraintLayout.b) {
                    ConstraintLayout.b clp = (ConstraintLayout.b) lp;
                    clp.i = -1;
                    clp.j = R.id.txt_stopwatch_time;
                    clp.t = 0;
                    clp.s = -1;
                    clp.u = -1;
                    clp.v = 0;
                    clp.k = -1;
                    clp.l = -1;
                    clp.width = ConstraintLayout.LayoutParams.WRAP_CONTENT;
                    clp.leftMargin = 0;
                    clp.rightMargin = 0;
                    clp.topMargin = 0;
                    clp.bottomMargin = 0;
                    clp.G = 0.5f;
                    clp.H = 0.5f;
                    flipLapRow.setLayoutParams(clp);
                }
                if (flipCurrentLapCard != null) {
                    ViewGroup.LayoutParams cardLp = flipCurrentLapCard.getLayoutParams();
                    if (cardLp instanceof LinearLayout.LayoutParams) {
                        LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) cardLp;
                        llp.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                        // The height comes from the same bottom_btn_height dimension that
                        // styleBottomButton uses.
                        llp.height = U().getDimensionPixelSize(R.dimen.bottom_btn_height);
                        flipCurrentLapCard.setLayoutParams(llp);
                    }
                    // Compact lap pill next to the timer.
                    int dpPadV = dpToPixels(3);
                    int dpPadL = dpToPixels(8);
                    int dpPadR = dpToPixels(10);
                    flipCurrentLapCard.setPadding(dpPadL, dpPadV, dpPadR, dpPadV);
                    flipCurrentLapCard.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                    flipCurrentLapCard.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                }
                flipLapRow.setVisibility(View.VISIBLE);
                // Only the vertical shift is applied. X is reset to 0 so the row keeps its
                // constrained position.
                flipLapRow.setTranslationX(0f);
                flipLapRow.setTranslationY(shiftY);
                updateLapLabel();
            }
            return;
        }
        if (flipLapRow != null) {
            flipLapRow.setVisibility(View.GONE);
        }
        // Inline branch: the compact row is hidden and the separate lap views are shown.
        setLapViewsVisibility(View.VISIBLE);
        if (currentLapView == null) {
            return;
        }
        // The separator is looked up on every call and may be absent, so its translation below is
        // guarded.
        View lapInlineSeparator = d0() != null
                ? d0().findViewById(R.id.lap_inline_separator)
                : null;
        ViewGroup.LayoutParams currentLp = currentLapView.getLayoutParams();
        if (currentLp instanceof ConstraintLayout.b) {
            ConstraintLayout.b clp = (ConstraintLayout.b) currentLp;
            clp.i = -1;
            // j points at the seconds view in the full-width layout and at the main time view
            // otherwise.
            clp.j = fullWidth ? R.id.txt_stopwatch_time_seconds : R.id.txt_stopwatch_time;
            clp.topMargin = 0;
            currentLapView.setLayoutParams(clp);
        }
        // All inline lap views share one X offset: the left edge of timeText plus shiftX, clamped
        // at zero. For example, left 40 and shiftX -60 give -20, which is clamped to 0.
        float addedTranslationX = (timeText != null ? timeText.getLeft() : 0f) + shiftX;
        addedTranslationX = Math.max(0f, addedTranslationX);
        if (currentLapView != null) {
            currentLapView.setTranslationX(addedTranslationX);
            currentLapView.setTranslationY(shiftY);
        }
        if (prevLapText != null) {
            prevLapText.setTranslationX(addedTranslationX);
            prevLapText.setTranslationY(shiftY);
        }
        if (lapInlineSeparator != null) {
            lapInlineSeparator.setTranslationX(addedTranslationX);
            lapInlineSeparator.setTranslationY(shiftY);
        }
        if (elapsedLabel != null) {
            elapsedLabel.setTranslationX(addedTranslationX);
            elapsedLabel.setTranslationY(shiftY);
        }
        if (currentLapText != null) {
            currentLapText.setTranslationX(addedTranslationX);
            currentLapText.setTranslationY(shiftY);
        }
    }

    /**
     * The timer is stopped first, then every timing field and the dial view's copies are zeroed.
     * After that, updateDisplay(0) redraws the text and both lap texts show 0 in the inactive
     * colour. Because state is static, other instances see STOPPED as well.
     */
    public final void resetStopwatch(boolean reschedule) {
        stopTimer();
        state = StopwatchState.STOPPED;
        Long zero = 0L;
        elapsedMillis = zero;
        startTime = 0L;
        lapCount = 0;
        currentLapTime = 0L;
        elapsed = zero;
        if (stopwatchView != null) {
            stopwatchView.lapCount = 0;
            stopwatchView.lastLapTime = 0L;
            stopwatchView.lastLapTotalTime = 0L;
            stopwatchView.currentLapTime = 0L;
            stopwatchView.elapsedTime = 0L;
            stopwatchView.handAngle = 0.0;
            stopwatchView.lapHandAngle = 0.0;
            stopwatchView.invalidate();
        }
        // lapCount is already 0 here, so the lap-colour branch inside updateDisplay is skipped.
        updateDisplay(zero);
        if (prevLapText != null) {
            setLapTime(prevLapText, 0L, ThemeColors.inactiveColor);
        }
        if (currentLapText != null) {
            setLapTime(currentLapText, 0L, ThemeColors.inactiveColor);
        }
        // Pass true to call scheduleTick after the reset.
        if (reschedule) {
            scheduleTick();
        }
    }

    public final boolean isBigTimeFocusActive() {
        return isFocusLayoutActive() && focusViewMode == 1 && !focusMode;
    }

    public final void saveFocusViewMode() {
        if (t() == null) {
            return;
        }
        SharedPreferences.Editor editor = t().getPreferences(Context.MODE_PRIVATE).edit();
        // The key is read back elsewhere to restore the chosen focus view on the next launch.
        editor.putInt("sw_focus_view_mode", focusViewMode);
        editor.apply();
    }

    public final void notifyMainActivity() {
        if (!(t() instanceof MainActivity)) {
            return;
        }
        // The ads call gets true only in big-time mode (focusViewMode 1), and 0 is always passed
        // as its second argument.
        final boolean hide = focusViewMode == 1;
        ((MainActivity) t()).applyAdVisibilityForMode(hide, 0);
    }

    public final void positionButtons() {
        if (!i0() || A() == null) return;
        if (!isBigTimeAllowed()) return;
        if (bigTimeButtonBar == null || lapButton == null || resetButton == null) return;

        ViewGroup.LayoutParams lp = bigTimeButtonBar.getLayoutParams();
        if (!(lp instanceof ConstraintLayout.b)) return;

        ConstraintLayout.b clp = (ConstraintLayout.b) lp;
        int buttonSize = getBottomBtnHeight();

        // An unset or wrap height gives 0 or less, so a 66dp fallback is used. At density 3, a
        // 198px bar with a 144px button gives (198-144)/2 = 27, which beats the 18px floor of 6dp.
        int barH = clp.height;
        if (barH <= 0) barH = dpToPixels(66);

        int centeredTopMargin = Math.max(dpToPixels(6), (barH - buttonSize) / 2);
        int topMargin = centeredTopMargin + clp.bottomMargin;

        int parentW = 0;
        View parent = (View) bigTimeButtonBar.getParent();
        if (parent != null) parentW = parent.getWidth();

        int barW = clp.width;
        if (barW <= 0) barW = bigTimeButtonBar.getWidth();

        // A width of 0 means the parent or the bar has not been measured yet, and centering would
        // then compute from zero.
        if (isBigTimeFocusActive() && (parentW <= 0 || barW <= 0)) {
            // Re-apply after the next layout pass.
            bigTimeButtonBar.post(this::refreshBigTimeBar);
            return;
        }

        int desiredCenterOffset = 0;
        if (isBigTimeFocusActive() && parentW > 0 && barW > 0) {
            // With parent 1080 and bar 900, the offset is 90, so each outer button sits 90 plus
            // centeredTopMargin from its edge.
            desiredCenterOffset = Math.max(0, (parentW - barW) / 2);
        }

        // Outside big-time focus, the bar's own left and right margins are kept.
        int leftMarginStart = isBigTimeFocusActive() ? desiredCenterOffset : clp.leftMargin;
        int rightMarginEnd = !isBigTimeFocusActive() ? clp.rightMargin : desiredCenterOffset;

        // centeredTopMargin is reused as an extra horizontal inset, so the side gap matches the
        // vertical gap.
        layoutButton(lapButton, leftMarginStart + centeredTopMargin, 0, topMargin);
        layoutButton(resetButton, 0, rightMarginEnd + centeredTopMargin, topMargin);
        applyCenterLayout(topMargin);
    }

    public final void layoutLapText(boolean belowLapNumber, boolean fullWidth) {
        if (timeText == null) {
            return;
        }
        ViewGroup.LayoutParams lp = timeText.getLayoutParams();
        if (!(lp instanceof ConstraintLayout.b)) {
            return;
        }
        // Every constraint field and margin is reset first, so a previous mode's anchors never
        // carry over into the branch chosen below.
        ConstraintLayout.b clp = (ConstraintLayout.b) lp;
        clp.i = 0;
        clp.j = -1;
        clp.l = 0;
        clp.k = -1;
        clp.t = 0;
        clp.s = -1;
        clp.u = -1;
        clp.v = 0;
        clp.leftMargin = 0;
        clp.topMargin = 0;
        clp.rightMargin = 0;
        clp.bottomMargin = 0;
        // The vertical bias sets the text's height in its space: 0.34 for full width, 0.4 under
        // the lap number, 0 in big-time focus, and 0.5 otherwise.
        if (fullWidth) {
            clp.H = 0.34f;
            clp.j = -1;
        } else if (belowLapNumber) {
            clp.H = 0.4f;
            clp.i = -1;
            clp.j = R.id.prev_lap_number;
            // Converts 8dp to px with truncation: at density 2.75 this gives 22.
            clp.topMargin = (int) (8.0f * U().getDisplayMetrics().density);
        } else {
            if (isFocusLayoutActive() && focusViewMode == 1) {
                clp.l = -1;
                clp.k = -1;
                clp.i = 0;
                clp.j = -1;
                clp.topMargin = (int) (6.0f * U().getDisplayMetrics().density);
                clp.H = 0.0f;
                // A width of 0 lets the constraints stretch the view across the space between its
                // anchors.
                clp.width = 0; // MATCH_CONSTRAINT
                clp.height = ConstraintLayout.LayoutParams.WRAP_CONTENT;
            } else {
                clp.H = 0.5f;
            }
        }
        timeText.setLayoutParams(clp);
        timeText.setSingleLine(false);
        // Both min and max lines are 3, so the view's height stays fixed whatever the text length.
        timeText.setMaxLines(3);
        timeText.setMinLines(3);
        // The lap views are realigned using the same belowLapNumber flag.
        alignCurrentLapViews(belowLapNumber);
    }

    public final boolean isPrimaryMode() {
        return isLapLayoutEnabled() && !isFocusLayoutActive();
    }

    public final void saveStateToPrefs() {
        Context ctx = t();
        if (ctx == null) return;

        SharedPreferences.Editor editor = ctx
                .getSharedPreferences("MainActivity", Context.MODE_PRIVATE)
                .edit();

        // String.valueOf writes the text "null" if state was never assigned.
        editor.putString("STOPWATCH_STATE", String.valueOf(state));

        // While the timer runs, its own start time is saved in place of the field, which may be
        // stale.
        if (elapsedTimer != null && elapsedTimer.isRunning()) {
            editor.putLong("START_TIME", elapsedTimer.getStartTime());
        } else {
            editor.putLong("START_TIME", startTime);
        }

        editor.putInt("LAP_COUNTER", lapCount);
        editor.putLong("LAST_LAP_TIME", currentLapTime);
        if (elapsed != null) editor.putLong("LAST_LAP_TOTAL_TIME", elapsed);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so the widget refresh in the same process already sees the new values.
        editor.apply();
        StopwatchWidgetProvider.refreshAllWidgets(ctx.getApplicationContext());
    }

    public final void refreshBigTimeBar() {
        if (!i0() || A() == null || d0() == null) return;
        if (bigTimeButtonBar == null) {
            bigTimeButtonBar = d0().findViewById(R.id.retro_big_time_button_bar);
        }
        if (bigTimeButtonBar == null) return;
        // The bar is shown only when big-time is allowed and zen mode is off. In every other case
        // it is set to GONE.
        if (isBigTimeAllowed() && !focusMode) {
            styleButtonBackground();
            adjustLayoutWidth();
            bigTimeButtonBar.setVisibility(View.VISIBLE);

            positionButtons();
            bringControlsToFront();

            // A second pass runs after the pending layout, once widths are measured. It rechecks
            // attachment, because the fragment may detach before the runnable runs.
            bigTimeButtonBar.post(() -> {
                if (i0() && A() != null && d0() != null) {
                    adjustLayoutWidth();
                    positionButtons();
                    bringControlsToFront();
                }
            });
        } else {
            bigTimeButtonBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void M0() {
        super.M0();

        // Each receiver is unregistered in its own try block, so a failure on one does not skip
        // the other. IllegalArgumentException means the receiver was not registered, and the flag
        // is cleared in that case too.
        try {
            if (isTimeReceiverRegistered) {
                hostActivity.unregisterReceiver(timeReceiver);
                isTimeReceiverRegistered = false;
            }
        } catch (IllegalArgumentException ignored) {
            isTimeReceiverRegistered = false;
        }
        try {
            if (isTickReceiverRegistered && hostActivity != null) {
                hostActivity.unregisterReceiver(tickReceiver);
                isTickReceiverRegistered = false;
            }
        } catch (IllegalArgumentException ignored) {
            isTickReceiverRegistered = false;
        }

        centerNumber = null;
        delayArcView = null;

        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
            handler.removeCallbacks(tickRunnable);
        }
        // Saves with commit() so the state is on disk before the fragment is torn down.
        saveStateSync();
    }

    public final void styleBottomButton(View b) {
        if (b == null) return;
        // When the big-time bar is disabled, the button's layout is left as it is.
        if (ThemeColors.bigTimeBarDisabled) return;

        ViewGroup.LayoutParams lp = b.getLayoutParams();
        if (!(lp instanceof ConstraintLayout.b)) return;

        ConstraintLayout.b clp = (ConstraintLayout.b) lp;

        clp.l = 0;
        // The bottom margin equals the delay icon size, and the size comes from the bottom button
        // dimensions.
        clp.bottomMargin = getDelayIconSize();
        clp.width = U().getDimensionPixelSize(R.dimen.bottom_btn_width);
        clp.height = U().getDimensionPixelSize(R.dimen.bottom_btn_height);

        b.setLayoutParams(clp);
    }

    public final void clearSavedState() {
        Context ctx = t();
        if (ctx == null) return;

        SharedPreferences.Editor e = ctx
                .getSharedPreferences("MainActivity", Context.MODE_PRIVATE)
                .edit();

        // The keys are overwritten with stopped defaults and the saved lap list is removed.
        // commit() writes them before the lap dialog refreshes and the UI resets.
        e.putString("STOPWATCH_STATE", StopwatchState.STOPPED.name());
        e.putLong("START_TIME", 0L);
        e.putInt("LAP_COUNTER", 0);
        e.putLong("LAST_LAP_TIME", 0L);
        e.putLong("LAST_LAP_TOTAL_TIME", 0L);
        e.remove("lapList");
        e.commit();
        refreshLapDialog();
        // Reset the UI to its initial state.
        resetStopwatch(true);
    }

    public final boolean isBigTimeAllowed() {
        // Unlike isBigTimeFocusActive, this ignores focusMode and isFocusLayoutActive.
        return !ThemeColors.bigTimeBarDisabled && focusViewMode == 1;
    }

    /**
     * Same as {@link #saveStateToPrefs()}, but written synchronously with commit().
     */
    public final void saveStateSync() {
        Context ctx = t();
        if (ctx == null) return;

        SharedPreferences.Editor editor = ctx
                .getSharedPreferences("MainActivity", Context.MODE_PRIVATE)
                .edit();

        editor.putString("STOPWATCH_STATE", String.valueOf(state));

        if (elapsedTimer != null && elapsedTimer.isRunning()) {
            editor.putLong("START_TIME", elapsedTimer.getStartTime());
        } else {
            editor.putLong("START_TIME", startTime);
        }

        editor.putInt("LAP_COUNTER", lapCount);
        editor.putLong("LAST_LAP_TIME", currentLapTime);

        if (elapsed != null) editor.putLong("LAST_LAP_TOTAL_TIME", elapsed);

        // commit() blocks the calling thread until the write finishes.
        editor.commit();
        StopwatchWidgetProvider.refreshAllWidgets(ctx.getApplicationContext());
    }

    // ---------------------------------------------------------------------------------------------
    // Display Logic
    // ---------------------------------------------------------------------------------------------
    public void updateDisplay(Long elapsed) {
        // The activity is refreshed into the field on each call. All work runs on the UI thread,
        // so this may be called from a timer thread, and an update is dropped when no activity is
        // present.
        hostActivity = t();
        if (hostActivity == null) return;

        hostActivity.runOnUiThread(() -> {
            // Strong guard: activity gone or view not ready
            if (t() == null || !i0() || d0() == null) return;

            if (focusViewMode == 1) {
                // During a delayed start, the countdown is shown in place of elapsed time.
                // Otherwise portrait uses updateTimeText2 and landscape uses updateTimeText.
                if (isDelayStartActive()) {
                    updateTimeDisplay(getDelayStartMillis());
                } else {
                    if (i0() && U().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        resetTimeView();
                        updateTimeText2(elapsed);

                    } else {
                        resetTimeView();
                        updateTimeText(elapsed);
                    }
                }

            } else {
                // In the default mode on landscape, both timeText and bigTimeView get the same
                // formatted time. bigTimeView copies timeText's pixel size and has its translation
                // reset, so the two line up.
                if (i0() && U().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    resetTimeView();
                    cancelAnimation();
                    if (bigTimeView != null) {
                        bigTimeView.setTranslationX(0);
                        bigTimeView.setTranslationY(0);
                    }
                    if (timeText != null)
                        ThemeColors.setTimeText(ThemeColors.formatTime(elapsed), timeText, false);
                    if (bigTimeView != null) {
                        if (timeText != null && timeText.getTextSize() > 0) {
                            bigTimeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, timeText.getTextSize());
                        }
                        ThemeColors.setBigTimeText(ThemeColors.formatTime(elapsed), bigTimeView,
                                ThemeColors.textColor);
                    }
                } else {
                    resetTimeView();
                    cancelAnimation();
                    if (timeText != null)
                        ThemeColors.setTimeTextWithColor(ThemeColors.formatTime(elapsed), timeText,
                                ThemeColors.textColor, false);
                }
            }
            if (stopwatchView != null) {
                stopwatchView.elapsedTime = elapsed;
                stopwatchView.invalidate();
            }
            elapsedMillis = elapsed;
            // Integer division by 1000, so 61999 ms gives second 61.
            long seconds = elapsed / 1000;

            // Once per second while running
            if (state == StopwatchState.RUNNING) {
                // lastDisplayedSecond advances only when the feedback actually fires, so a skipped
                // tick retries on the next update. When the watch is not running it is kept in
                // step, so resuming does not fire at once for the current second.
                if (seconds != lastDisplayedSecond) {
                    if (MainActivity.tickFeedbackEnabled && MainActivity.appVisible
                            && (MainActivity.viewPager.getCurrentItem() == 0)) {
                        lastDisplayedSecond = seconds;
                        ThemeColors.onSecondTick(A());
                    }
                }
            } else {
                lastDisplayedSecond = seconds;
            }
            // The lambda parameter elapsed shadows the field, and this.elapsed is the total at the
            // last lap. With a last total of 90000, a previous lap of 30000 and a current 125000,
            // the lap is 35000 ≥ 30000, so the slower colour is used.
            if (lapCount > 0) {
                if (elapsed - (this.elapsed) >= currentLapTime) {
                    // When stopped and the lap is already over the previous one, the lap text is
                    // left unchanged.
                    if (state != StopwatchState.STOPPED) {
                        setLapTime(
                                currentLapText,
                                elapsed - this.elapsed,
                                ThemeColors.slowerLapColor);
                    }
                } else {
                    setLapTime(
                            currentLapText,
                            elapsed - this.elapsed,
                            ThemeColors.textColor);
                }
                if (stopwatchView != null)
                    stopwatchView.currentLapTime =
                            elapsed - this.elapsed;
            }
        });
    }

    public final void pulseTimeView() {
        if (timeText == null) return;
        // Cancelling and resetting rotation and scale lets a pulse that starts mid-animation still
        // begin from normal size.
        timeText.animate().cancel();
        timeText.setRotationX(0f);
        timeText.setScaleX(1f);
        timeText.setScaleY(1f);

        // The view grows to 116% in 120ms and returns to 100% in 180ms. The end action checks for
        // null in case the view was cleared meanwhile.
        timeText.animate()
                .scaleX(1.16f)
                .scaleY(1.16f)
                .setDuration(120L)
                .withEndAction(() -> {
                    if (timeText == null) return;
                    timeText.animate()
                            .scaleX(1f)
                            .scaleY(1f)
                            .setDuration(180L)
                            .start();
                })
                .start();
    }

    public final void setupInsets(View view) {
        if (view == null) return;
        // Turning off padding clipping lets children draw into the inset padding.
        if (view instanceof ViewGroup) ((ViewGroup) view).setClipToPadding(false);

        ViewUtils.setOnApplyWindowInsetsListener(view, (target, insets) -> {
            applyContentPadding(insets);
            // The insets are returned unconsumed, so child views still receive them.
            // requestApplyInsets below triggers the first dispatch.
            return insets;
        });

        ViewUtils.requestApplyInsets(view);
    }

    public final boolean isAttached() {
        return i0() && A() != null;
    }

    public final void saveUiLocked() {
        // Uses the hostActivity field, last set by updateDisplay.
        SharedPreferences.Editor e = hostActivity
                .getPreferences(Context.MODE_PRIVATE)
                .edit();

        e.putBoolean("swUiLocked", lockEnabled);
        e.apply();
    }

    public final void applyTextSizes() {
        if (!i0() || d0() == null || !isFocusLayoutActive()) return;
        // Only the default focus layout is resized here. Big-time or zen mode only updates the
        // margins.
        if (focusViewMode != 0 || focusMode) {
            updateTextMargins();
            return;
        }

        View root = d0();
        int availableHeight = root.getHeight();
        // A root height of 0 means it is not measured yet, so the method re-posts itself.
        if (availableHeight <= 0) {
            root.post(this::applyTextSizes);
            return;
        }

        // Shrink the lap texts on short screens.
        float heightDp = availableHeight / U().getDisplayMetrics().density;
        final float referenceHeightDp = 500f;
        float factor = 0f;
        if (heightDp < referenceHeightDp) {
            // The factor rises from 0 at 500dp to 1 at 240dp. For example, 1200px at density 3 is
            // 400dp, which gives a factor of 100/260 ≈ 0.385.
            factor = (referenceHeightDp - heightDp) / 260f;
            if (factor < 0f) factor = 0f;
            if (factor > 1f) factor = 1f;
        }

        // At factor 0.385 this gives a label size of 10.83 and a lap size of 27.31. Margins are
        // 3dp on top and 43dp on the bottom, with a -5dp text offset.
        float lapLabelSize = 11f - 0.45f * factor;
        float currentLapSize = 28f - 1.8f * factor;

        int currentLapTop = dpToPixels(2 + Math.round(2f * factor));
        int currentLapBottom = dpToPixels(30 + Math.round(34f * factor));
        float lapTextOffset = -dpToPixels(2 + Math.round(factor * 8f));

        styleTextView(currentLapView, true, lapLabelSize, lapTextOffset);
        styleTextView(elapsedLabel, false, lapLabelSize, lapTextOffset);
        styleTextViewWithMargins(prevLapText, true, currentLapSize, currentLapTop, currentLapBottom, lapTextOffset);
        styleTextViewWithMargins(currentLapText, false, currentLapSize, currentLapTop, currentLapBottom, lapTextOffset);
    }

    public final CharSequence buildLapSummary() {
        // A negative lap count is shown as 0.
        String lapNumber = String.valueOf(Math.max(0, lapCount));
        CharSequence prevLap = getTextOrDefault(prevLapText);
        CharSequence currentLap = getTextOrDefault(currentLapText);
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(lapNumber);
        int numStart = 0;
        int numEnd = builder.length();
        builder.append(" ");
        int prevStart = builder.length();
        builder.append(prevLap);
        int prevEnd = builder.length();
        int separatorStart = builder.length();
        builder.append(" / ");
        int separatorEnd = builder.length();
        int currentStart = builder.length();
        builder.append(currentLap);
        int currentEnd = builder.length();
        // The pill is in the accent colour once laps exist and in the inactive colour before. Its
        // text colour is the contrast of the fill.
        int pillColor = lapCount > 0
                ? ThemeColors.accentColor
                : ThemeColors.inactiveColor;
        int pillTextColor = contrastColor(pillColor);
        // The span indices follow the appended text. With lap 3, "0:12.3" and "0:05.1" the result
        // is "3 0:12.3 / 0:05.1", with spans 0–1, 2–8, 8–11 and 11–17. The space after the number
        // has no span.
        builder.setSpan(new PillSpan(lapNumber, pillColor, pillTextColor,
                dpToPixels(7), dpToPixels(2), 0.68f, dpToPixels(50), dpToPixels(8)), numStart, numEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new RelativeSizeSpan(0.92f), prevStart, prevEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new RelativeSizeSpan(0.9f), separatorStart, separatorEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new RelativeSizeSpan(0.92f), currentStart, currentEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return builder;
    }

    /**
     * This tests the square that bounds the dial, not the circle, with the left and top edges
     * inclusive and the right and bottom edges exclusive. With centre (500,500) and radius 100, x
     * 400 is inside and x 600 is not.
     */
    public final boolean isTouchOnCenter(int x, int y) {
        if (stopwatchView == null) return false;

        final int cx = stopwatchView.centerX;
        final int cy = stopwatchView.centerY;
        float radius = stopwatchView.radius;

        float px = x;
        float centerX = cx;
        if (px >= centerX - radius && px < centerX + radius) {
            float py = y;
            float centerY = cy;
            return py >= centerY - radius && py < centerY + radius;
        }
        return false;
    }

    public final void scheduleLayoutRefresh() {
        // Only big-time mode (focusViewMode 1 with zen mode off) is refreshed.
        if (focusMode || focusViewMode != 1) {
            return;
        }
        // The runnable is posted to the first view that exists: the bar, the start button, then
        // the root.
        View target = bigTimeButtonBar;
        if (target == null) {
            target = startPauseButton;
        }
        if (target == null) {
            target = d0();
        }
        if (target == null) {
            return;
        }
        target.post(() -> {
            // Mode and attachment are checked again because they may change before the posted
            // runnable runs.
            if (!i0() || focusMode || focusViewMode != 1) {
                return;
            }
            // With the sensor active the watch resumes through resumeStopwatch2. Otherwise only
            // the button layout is updated. In both cases the time, the bar and the offsets are
            // then refreshed.
            if (isSensorActive()) {
                resumeStopwatch2();
            } else {
                updateButtonLayout();
            }
            refreshTimeDisplay();
            refreshBigTimeBar();
            resetLayoutOffsets();
        });
    }

}
