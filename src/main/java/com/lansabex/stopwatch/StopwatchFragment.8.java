/*
 * Runs a stopwatch screen. It turns the run state, lap count and lap times into text views,
 * control buttons and a custom dial view. The static state and the fields elapsedMillis,
 * startTime, elapsed, lapCount and currentLapTime are the shared data that refreshDisplay,
 * updateControlVisibility and resetStopwatch read and write. The focusViewMode field picks the
 * classic, focused or progress layout, and each mode change is persisted through
 * saveFocusViewMode. A reset first tries to save the finished session and clears timers, laps,
 * preferences and the dial only after that save succeeds. Landscape content is inflated into a
 * host frame on demand, and the views are bound again whenever the frame or the required layout
 * changes.
 */
package com.lansabex.stopwatch;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.hardware.SensorEventListener;
import android.os.Vibrator;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import unnamed.DelayStartState;
import unnamed.ElapsedTimer;
import unnamed.HostActivity;
import unnamed.LapStore;
import unnamed.LapsFragment;
import unnamed.StopwatchState;
import unnamed.ThemeColors;

/**
 * A stopwatch fragment that handles the stopwatch UI and functionalities.
 */
public class StopwatchFragment extends Fragment implements View.OnTouchListener, SensorEventListener {

    /**
     * Static, so every instance of the fragment sees the same run state. It can be null, which is
     * why refreshDisplay checks it before calling updateStateViews.
     */
    public static StopwatchState state;

    /**
     * Number of laps recorded. Zero switches the lap texts, badge and flag button to the neutral
     * text color instead of the lap color.
     */
    public int lapCount = 0;
    /**
     * Shown in prevLapText and passed to the dial as timerDuration while laps exist. Reset sets it
     * back to zero.
     */
    public long currentLapTime = 0;
    public LapsFragment lapListFragment;
    public SharedPreferences prefs;

    public ImageButton lapButton;
    public ImageButton resetButton;
    public ImageView startPauseButton;
    public Vibrator vibrator;
    public TextView timeText;

    public TextView bigTimeView;
    public TextView secondsLabel;
    public TextView hoursSecondsLabel;
    public TextView currentLapView;
    public TextView prevLapText;
    public TextView currentLapText;
    public TextView elapsedLabel;


    public HSWMaterialView stopwatchView;
    public ElapsedTimer elapsedTimer;
    /**
     * Used as the shown time when the watch is paused and elapsedMillis is null. It is also the
     * session length that resetStopwatch saves when paused.
     */
    public long startTime;
    /**
     * Nullable. Readers fall back to startTime when paused and to 0 otherwise, so null never
     * reaches the display.
     */
    public Long elapsedMillis;
    public Thread timerThread;
    /**
     * Becomes the dial's timerTime. It is also subtracted from the current time to get the time
     * run since then while laps exist.
     */
    public Long elapsed;
    /**
     * Reloaded from the "swUiLocked" preference on every refreshDisplay. resetStopwatch clears it
     * after putting back the unlocked button icons.
     */
    public boolean lockEnabled;


    public HostActivity hostActivity;
    public boolean focusMode;

    public int pendingRequestCode;
    public boolean delayPending;
    /**
     * When positive, replaces the bottom_btn_width dimension as the base width in
     * adjustButtonWidth.
     */
    public int buttonWidthOverride;
    /**
     * Lap button padding that adjustButtonWidth starts from. Only the left value grows when the
     * button is widened.
     */
    public int baseBottomPaddingLeft, baseBottomPaddingTop, baseBottomPaddingRight, baseBottomPaddingBottom;
    /**
     * Left margin and start margin from which the extra width is subtracted when the lap button is
     * widened.
     */
    public int flagLeftMargin;
    public int flagStartMargin;
    public int bottomBtnHeight;
    public int bottomBtnOffset;
    public int bigTimeOffset;
    /**
     * Set after the lap button has been widened, so that a later call that does not widen restores
     * the saved defaults once.
     */
    public boolean paddingAdjusted;
    public int bottomBarHeight;
    public ConstraintSet constraintSet;
    /**
     * Cleared whenever the landscape host frame changes, together with inflatedLayoutId and
     * contentInflated.
     */
    public boolean constraintSetReady;
    /**
     * Zero means nothing has been inflated yet. It is compared with getLandscapeLayout() to decide
     * whether to inflate again.
     */
    public int inflatedLayoutId;
    public Context context;
    public boolean contentInflated;


    public FrameLayout stopwatchContainer;

    /**
     * Only the paid build with the focused layout as default switches to focused mode here. The
     * check against the current mode means the preference is written only when the mode actually
     * changes.
     */
    public final void beginRunPhase() {
        if (!ThemeColors.freeVersion &&
                ThemeColors.defaultFocusedLayout &&
                focusViewMode != LAYOUT_MODE_FOCUSED) {
            focusViewMode = LAYOUT_MODE_FOCUSED;
            saveFocusViewMode();
        }
    }
    /**
     * Updates the lap and time views from the current state.
     */
    public final void refreshDisplay() {
        // Everything below is skipped unless isLandscapeLayout() returns true, so no view is
        // touched in the other layout.
        if (!isLandscapeLayout()) {
            return;
        }

        updateLapViews();
        // Resets the current lap text to zero in the accent color. The no-lap branch below paints
        // it again in the text color.
        setLapTime(currentLapText, 0, ThemeColors.accentColor);

        // Example: paused, elapsedMillis null and startTime 5000 gives 5000. Any other state with
        // elapsedMillis null gives 0.
        Long currentTimeMillis = elapsedMillis;
        if (currentTimeMillis == null && state == StopwatchState.PAUSED) {
            currentTimeMillis = startTime;
        } else if (currentTimeMillis == null) {
            currentTimeMillis = 0L;
        }

        if (lapCount > 0) {
            if (currentLapView != null) {
                currentLapView.setText(getResources().getString(R.string.lap) + " " + lapCount);
                currentLapView.setTextColor(ThemeColors.lapColor);
            }
            // The previous-lap text shows currentLapTime in the lap color only when at least one
            // lap exists.
            setLapTime(prevLapText, currentLapTime, ThemeColors.lapColor);
        } else {
            if (currentLapView != null) {
                currentLapView.setText(getResources().getString(R.string.lap) + " 0");
                currentLapView.setTextColor(ThemeColors.textColor);
            }
            setLapTime(prevLapText, 0, ThemeColors.textColor);
            setLapTime(currentLapText, 0, ThemeColors.textColor);
        }

        if (stopwatchView != null) {
            stopwatchView.lapCount = lapCount;
            stopwatchView.timerDuration = currentLapTime;

            stopwatchView.timerTime = elapsed != null ? elapsed : 0L;
            // Example: currentTime 65000, elapsed 60000 and two laps give elapsedTime 5000.
            // Math.max clamps a negative difference to 0, and with no laps the value is always 0.
            stopwatchView.elapsedTime = lapCount > 0 && elapsed != null ?
                    Math.max(0L, currentTimeMillis - elapsed) : 0L;
            stopwatchView.currentTime = currentTimeMillis;
            // Requests a redraw, since the dial fields were only assigned above.
            stopwatchView.invalidate();
        }

        updateControlVisibility();
        if (state != null) {
            updateStateViews();
        }
        updateDisplay(currentTimeMillis);

        Activity activity = hostActivity;
        if (activity != null) {
            // Mode 0 is Context.MODE_PRIVATE. Re-reading the lock flag on every refresh keeps the
            // lock icons in step with the stored flag.
            SharedPreferences preferences = activity.getPreferences(0);
            lockEnabled = preferences.getBoolean("swUiLocked", false);
            if (lockEnabled) {
                restoreLocks(preferences);
            }
        }

        // The flag button gets its neutral color exactly when no laps exist.
        updateFlagButtonColor(lapCount == 0);
    }

    /**
     * The reset button may show only when the start button is enabled in the theme, a reset is
     * allowed, the button exists and focus mode is off.
     */
    public final boolean canShowResetButton() {
        return ThemeColors.startButtonEnabled &&
                isResetAllowed()
                && resetButton != null && !focusMode;
    }
    public final void updateControlVisibility() {
        if (!i0()) {
            return;
        }

        // Focus mode hides the lap and reset buttons. The next check also hides them whenever
        // isSpecialMode() is false.
        int controlVisibility = focusMode ? View.GONE : View.VISIBLE;

        if (!isSpecialMode()) {
            controlVisibility = View.GONE;
        }

        if (startPauseButton != null) {
            // In focus mode the start/pause button may stay visible but is always disabled and not
            // clickable. It shows only with the start button enabled, a non-focused layout and no
            // delayed start.
            if (focusMode) {
                boolean shouldShow = ThemeColors.startButtonEnabled &&
                        focusViewMode != LAYOUT_MODE_FOCUSED &&
                        !hasDelayStart();

                startPauseButton.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
                startPauseButton.setEnabled(false);
                startPauseButton.setClickable(false);
            } else if (!ThemeColors.startButtonEnabled) {
                startPauseButton.setEnabled(true);
                startPauseButton.setClickable(true);
                boolean shouldShow = focusViewMode == LAYOUT_MODE_FOCUSED &&
                        !focusMode &&
                        (!isDelayRunning() || isRunningAndStopped());
                startPauseButton.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
            } else {
                startPauseButton.setEnabled(true);
                startPauseButton.setClickable(true);
                boolean delayFocused = focusViewMode == LAYOUT_MODE_FOCUSED && isDelayRunning();
                boolean focusedSpecialMode = focusMode &&
                        focusViewMode == LAYOUT_MODE_FOCUSED &&
                        state != StopwatchState.STOPPED;

                boolean delayStartActive = hasDelayStart() &&
                        focusViewMode != LAYOUT_MODE_FOCUSED;

                // The order matters: a running delay in the focused layout wins over the other
                // cases. INVISIBLE keeps the button's space in the layout, while GONE removes it.
                if (delayFocused) {
                    startPauseButton.setVisibility(View.INVISIBLE);
                } else if (focusedSpecialMode) {
                    startPauseButton.setVisibility(View.GONE);
                } else if (delayStartActive) {
                    startPauseButton.setVisibility(View.INVISIBLE);
                } else {
                    startPauseButton.setVisibility(View.VISIBLE);
                }
            }
        }

        // In this case the lap and reset buttons are forced visible and start/pause is hidden, so
        // controlVisibility is ignored.
        boolean specialNonFocused = !focusMode && isLapLayoutEnabled() && !isBigTimeAllowed();
        if (specialNonFocused) {
            if (lapButton != null) lapButton.setVisibility(View.VISIBLE);
            if (resetButton != null) resetButton.setVisibility(View.VISIBLE);
            if (startPauseButton != null) startPauseButton.setVisibility(View.GONE);

            if (isPrimaryMode()) {
                updateButtonLayout();
            }
        } else {
            if (lapButton != null) lapButton.setVisibility(controlVisibility);
            if (resetButton != null) resetButton.setVisibility(controlVisibility);
        }

        updateButtonIcons();

        refreshBigTimeBar();

        // The app bar and toolbar are hidden in focus mode and shown otherwise.
        if (t() != null) {
            View appbar = t().findViewById(R.id.appbar);
            if (appbar != null) {
                appbar.setVisibility(focusMode ? View.GONE : View.VISIBLE);
            }
            View toolbar = t().findViewById(R.id.toolbar);
            if (toolbar != null) {
                toolbar.setVisibility(focusMode ? View.GONE : View.VISIBLE);
            }
        }

        notifyMainActivity();
    }

    /**
     * The free version cannot keep the focused layout, so it falls back to classic and saves that.
     */
    public final void endRunPhase() {
        if (ThemeColors.freeVersion &&
                focusViewMode ==
                        LAYOUT_MODE_FOCUSED) {
            focusViewMode = LAYOUT_MODE_CLASSIC;
            saveFocusViewMode();
        }
    }

    public final void handlePendingStart() {
        // Resumes through resumeStopwatch2 only while isSensorActive() returns true; otherwise it
        // does nothing.
        if (isSensorActive()) {
            resumeStopwatch2();
        }
    }
    /**
     * Unlike the reset check, this also requires both the lap and reset buttons to exist and
     * isLandscapeLayout() to be false.
     */
    public final boolean canShowLapButton() {
        return ThemeColors.startButtonEnabled && !focusMode && !isLandscapeLayout() && lapButton != null && resetButton != null;
    }

    /**
     * Maps phase 0 to focused, 1 to progress and any other value (for example 2 or -1) to classic.
     * The phase numbers do not equal the mode constants. Phase 0 is refused on the free version,
     * which returns false without saving anything.
     */
    public final boolean setPhase(int phase) {
        if (phase == 0 && ThemeColors.freeVersion) {
            return false;
        }
        focusViewMode = phase == 0
                ? LAYOUT_MODE_FOCUSED
                : phase == 1
                ? LAYOUT_MODE_PROGRESS
                : LAYOUT_MODE_CLASSIC;
        saveFocusViewMode();
        return true;
    }

    /**
     * Start/pause and reset get the accent color, and the lap button gets the lap color once laps
     * exist. Every other case leaves the icon untouched, and nothing happens unless
     * isSensorActive() is true.
     */
    public final void tintIcon(ImageView imageView) {
        if (!isSensorActive()) {
            return;
        }

        Integer tintColor = null;
        if (imageView == startPauseButton || imageView == resetButton) {
            tintColor = ThemeColors.accentColor;
        } else if (imageView == lapButton && lapCount > 0) {
            tintColor = ThemeColors.lapColor;
        }

        if (tintColor == null) {
            return;
        }

        Drawable drawable = imageView.getDrawable();
        if (drawable == null) {
            return;
        }

        // mutate() gives this view its own drawable state, so the color filter does not spread to
        // other views that use the same resource.
        Drawable mutated = drawable.mutate();
        if (mutated instanceof LayerDrawable) {
            LayerDrawable layers = (LayerDrawable) mutated;
            // For layered icons only layer 0 is tinted, and the other layers keep their colors.
            Drawable savedWatch = layers.getDrawable(0);
            if (savedWatch != null) {
                savedWatch = savedWatch.mutate();
                savedWatch.setColorFilter(new PorterDuffColorFilter(tintColor, PorterDuff.Mode.MULTIPLY));
            }
            imageView.setImageDrawable(layers);
        } else {
            mutated.setColorFilter(new PorterDuffColorFilter(tintColor, PorterDuff.Mode.MULTIPLY));
            imageView.setImageDrawable(mutated);
        }
    }
    // Layout constants
    private static final int LAYOUT_MODE_CLASSIC = 0;
    /**
     * Stored values of focusViewMode. These differ from the phase numbers that setPhase accepts.
     */
    private static final int LAYOUT_MODE_FOCUSED = 1;
    public static final int LAYOUT_MODE_PROGRESS = 2;
    /**
     * Starts as classic and is changed only through the mode methods, which persist it.
     */
    public int focusViewMode = LAYOUT_MODE_CLASSIC;

    public void refreshOnLayout() {
        if (!i0() || d0() == null || !isLandscapeLayout()) {
            return;
        }

        // The work is posted so it runs after the current pass, and the same checks are repeated
        // inside because the fragment can change between posting and running.
        d0().post(() -> {
            if (!i0() || d0() == null || !isLandscapeLayout()) {
                return;
            }
            updateControlVisibility();
            updateLayoutForMode();
            // Uses the same fallback as refreshDisplay: elapsedMillis, else startTime when paused,
            // else 0.
            updateDisplay(elapsedMillis != null ? elapsedMillis :
                    (state == StopwatchState.PAUSED ? startTime : 0L));
            updateStateViews();
            scheduleLayoutUpdate();
        });
    }

    /**
     * True only in focus mode with a non-focused layout, and then only while the watch is not
     * stopped or a delayed start exists.
     */
    public final boolean isOverlayActive() {
        if (!focusMode) {
            return false;
        }
        if (focusViewMode == LAYOUT_MODE_FOCUSED) {
            return false;
        }
        if (state != StopwatchState.STOPPED) {
            return true;
        }
        return hasDelayStart();
    }

    /**
     * Rewrites timeText's constraint parameters in place, zeroes all four margins and applies them
     * again. It does nothing when the view is missing or its parameters are not ConstraintLayout
     * ones.
     */
    public final void resetDisplayLayout() {
        if (timeText != null) {
            ViewGroup.LayoutParams params = timeText.getLayoutParams();
            if (params instanceof ConstraintLayout.LayoutParams) {
                ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) params;
                layoutParams.i = ConstraintLayout.LayoutParams.PARENT_ID;
                layoutParams.j = ConstraintLayout.LayoutParams.UNSET;
                layoutParams.l = ConstraintLayout.LayoutParams.PARENT_ID;
                layoutParams.k = ConstraintLayout.LayoutParams.UNSET;
                layoutParams.t = ConstraintLayout.LayoutParams.PARENT_ID;
                layoutParams.s = ConstraintLayout.LayoutParams.UNSET;
                layoutParams.u = ConstraintLayout.LayoutParams.UNSET;
                layoutParams.v = ConstraintLayout.LayoutParams.PARENT_ID;
                layoutParams.leftMargin = 0;
                layoutParams.topMargin = 0;
                layoutParams.rightMargin = 0;
                layoutParams.bottomMargin = 0;
                layoutParams.H = 0.5f;
                timeText.setLayoutParams(layoutParams);
            }
        }
    }

    /**
     * Opens the preferences file named after the package, preferring the stored context. If
     * neither context is available prefs stays null, and the delay checks then return false.
     */
    public final void ensurePrefs() {
        if (prefs == null) {
            Context contextToUse = context != null ? context : A();
            if (contextToUse != null) {
                prefs = contextToUse.getSharedPreferences(
                        contextToUse.getPackageName(), Context.MODE_PRIVATE);
            }
        }
    }
    public final void resetStopwatch() {
        // Save the session if elapsed > 0
        try {
            // Example: running and started 1500 ms ago gives 1500. Paused gives startTime, and
            // stopped gives 0. This local shadows the elapsed field.
            long elapsed = state == StopwatchState.RUNNING && elapsedTimer != null ?
                    Math.max(0, System.currentTimeMillis() - elapsedTimer.getStartTime()) :
                    state == StopwatchState.PAUSED ?
                            startTime : 0;
            // A session is saved only when some time has run.
            if (elapsed > 0 && hostActivity != null) {
                LapsFragment lapsFragment = (LapsFragment) hostActivity.a0()
                        .h0(MainActivity.pagerFragmentTag(1));
                // The in-memory lap list is copied only when its size equals lapCount. Otherwise
                // the laps stored in preferences are loaded instead.
                List lapsToSave = lapsFragment != null &&
                        lapsFragment.timeList.size() == lapCount ?
                        new ArrayList<>(lapsFragment.timeList) :
                        LapStore.loadLaps(hostActivity.getPreferences(0));
                LapStore.getInstance(hostActivity).saveSession(elapsed, lapsToSave);
            }
        } catch (RuntimeException exception) {
            Log.e("SessionLog", "Unable to save stopwatch before reset", exception);
            Toast.makeText(A(), R.string.log_save_failed, Toast.LENGTH_LONG).show();
            return;
        }

        stopDelayService();
        lapCount = 0;

        // The unlocked icons and the options menu are restored before the lock flag is cleared.
        if (lockEnabled) {
            resetButton.setImageResource(R.drawable.ic_replay_dialog_24dp);
            lapButton.setImageResource(R.drawable.ic_flag_24dp);
            hostActivity.invalidateOptionsMenu();
            lockEnabled = false;
        }

        // The watch counts as running if a timer object exists or the timer thread is still alive.
        boolean wasRunning = elapsedTimer != null || (timerThread != null && timerThread.isAlive());
        if (wasRunning) {
            stopTimer();
        }

        StopwatchState previousState = state;
        // If it was already stopped with no timer left, only the stopped view is shown again.
        // Every other case goes through the full reset.
        if (previousState == StopwatchState.STOPPED && !wasRunning) {
            showStoppedState(false);
        } else {
            if (ThemeColors.freeVersion && MainActivity.resetPrompt != null) {
                MainActivity.resetPrompt.show(MainActivity.currentActivity);
            }
            ThemeColors.startedAt = null;
            ThemeColors.pausedAt = null;
            elapsedMillis = 0L;
            startTime = 0L;

            // The state is set to stopped before updateStateViews and the reset animation, so both
            // see the stopped state.
            state = StopwatchState.STOPPED;
            stopwatchView.lapCount = 0;
            stopwatchView.timerTime = 0L;
            stopwatchView.timerDuration = 0L;
            stopwatchView.elapsedTime = 0L;
            currentLapTime = 0L;
            elapsed = 0L;

            updateStateViews();
            animateReset();

            // The laps fragment is looked up lazily by its pager tag and kept for later resets.
            if (lapListFragment == null) {
                lapListFragment = (LapsFragment) hostActivity.a0()
                        .h0(MainActivity.pagerFragmentTag(1));
            }
            if (lapListFragment != null) {
                lapListFragment.clearChartData();
                lapListFragment.resetLaps();
                lapListFragment.fastestIndex = 0;
                lapListFragment.slowestIndex = 0;
            }

            if (hostActivity != null) {
                ((StopwatchApplication) hostActivity.getApplication()).stopStopwatchService();
            }

            // The lap button is tinted one of two ways, depending on isBigTimeAllowed().
            if (isBigTimeAllowed()) {
                applyLapButtonTint();
            } else if (lapButton != null && lapButton.getBackground() != null) {
                lapButton.getBackground().setColorFilter(
                        new PorterDuffColorFilter(ThemeColors.accentColor, PorterDuff.Mode.SRC_IN));
            }

            // Removing "lapList" stops old laps from being restored after the reset.
            ThemeColors.savedElapsed = 0L;
            if (hostActivity != null) {
                SharedPreferences.Editor editor = hostActivity.getPreferences(0).edit();
                editor.remove("lapList");
                editor.apply();
            }

            if (MainActivity.resetBeepEnabled) {
                ThemeColors.playResetBeep(A());
            }
        }

        // Haptic feedback
        if (MainActivity.vibrateOnTap && vibrator != null) {
            vibrator.vibrate(40);
        }

        // The landscape orientation shows "Lap 0", and every other case shows only "0".
        if (i0()) {
            if (getResources().getConfiguration().orientation ==
                    Configuration.ORIENTATION_LANDSCAPE) {
                currentLapView.setText(String.format("%s 0",
                        getResources().getString(R.string.lap)));
            } else {
                currentLapView.setText("0");
            }
        } else {
            currentLapView.setText("0");
        }

        // Dark backgrounds tint the badge with the badge color, and light ones use a fixed
        // translucent color.
        if (currentLapView.getBackground() != null) {
            if (ThemeColors.isDarkColor(ThemeColors.backgroundColor)) {
                currentLapView.getBackground().setColorFilter(
                        new PorterDuffColorFilter(
                                ThemeColors.badgeColor,
                                PorterDuff.Mode.SRC_IN));
            } else {
                currentLapView.getBackground().setColorFilter(
                        new PorterDuffColorFilter(
                                0x1a000000,
                                PorterDuff.Mode.SRC_IN));
            }
        }

        currentLapView.setTextColor(ThemeColors.textColor);

        ThemeColors.showTime(ThemeColors.formatTime(0),
                currentLapText, ThemeColors.textColor, false);
        ThemeColors.showTime(ThemeColors.formatTime(0),
                prevLapText, ThemeColors.textColor, false);

        // The cleared state is persisted first, then the flag button goes neutral and the layout
        // is updated for the current mode.
        saveStateToPrefs();
        updateFlagButtonColor(true);
        updateLayoutForMode();
    }

    /**
     * True only when isLandscapeLayout() holds, the mode is focused and the stored delayed start
     * counts as active.
     */
    public final boolean isDelayedStartPending() {
        return isLandscapeLayout() &&
                focusViewMode ==
                        LAYOUT_MODE_FOCUSED &&
                isDelayStartActive();
    }

    public final void applyTextLayout() {
        // Nothing happens unless i0() is true and d0() is not null.
        if (!i0() || d0() == null) return;

        View container = d0().findViewById(R.id.stopwatch_container);
        if (container instanceof ConstraintLayout) {
            inflateConstraintSet();
            // When constraintSet is still null after inflateConstraintSet, a new temporary
            // ConstraintSet is used instead of the cached one.
            if (constraintSet != null) {
                constraintSet.c((ConstraintLayout) container);
            } else {
                ConstraintSet tempSet = new ConstraintSet();
                tempSet.e(A1(), R.layout.stopwatch_main_fragment);
                tempSet.c((ConstraintLayout) container);
            }
            container.requestLayout();
        }

        // TextView configurations
        if (timeText != null) {
            // Forces the time text onto one line with no extra spacing or padding.
            timeText.setSingleLine(true);
            timeText.setMaxLines(1);
            timeText.setMinLines(1);
            timeText.setLineSpacing(0f, 1.0f);
            timeText.setPadding(0, 0, 0, 0);
        }

        if (bigTimeView != null) {
            bigTimeView.setSingleLine(true);
            bigTimeView.setMaxLines(1);
            bigTimeView.setMinLines(1);
            // The big time text gets a fixed 100sp size, centered, with any earlier translation
            // cleared.
            bigTimeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 100f);
            bigTimeView.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
            bigTimeView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            bigTimeView.setTranslationX(0f);
            bigTimeView.setTranslationY(0f);
        }

        if (secondsLabel != null) {
            secondsLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
            // Both small labels are shifted down by 4dp.
            secondsLabel.setTranslationY(dpToPixels(4));
        }

        if (hoursSecondsLabel != null) {
            hoursSecondsLabel.setSingleLine(true);

            hoursSecondsLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
            hoursSecondsLabel.setTranslationY(dpToPixels(4));
        }

        resetTranslations();
    }

    /**
     * force rebinds and refreshes even when nothing was inflated again.
     */
    public final void inflateLandscapeContent(boolean force) {
        View root = d0();
        if (!isLandscapeLayout() || root == null) {
            return;
        }

        FrameLayout container = (FrameLayout) root.findViewById(R.id.stopwatch_landscape_content_host);
        boolean containerChanged = stopwatchContainer != container;
        stopwatchContainer = container;
        if (stopwatchContainer == null) {
            return;
        }

        // A different host frame makes all cached inflation state invalid.
        if (containerChanged) {
            inflatedLayoutId = 0;
            contentInflated = false;
            constraintSetReady = false;
        }
        int requiredLayoutId = getLandscapeLayout();
        // Example: on the first call inflatedLayoutId is 0, so it differs from the required layout
        // and the content is inflated.
        boolean layoutChanged = containerChanged ||
                inflatedLayoutId != requiredLayoutId ||
                stopwatchContainer.getChildCount() == 0;
        if (layoutChanged) {
            stopwatchContainer.removeAllViews();
            // The content is attached straight to the host frame.
            LayoutInflater.from(A1()).inflate(requiredLayoutId, stopwatchContainer, true);
            inflatedLayoutId = requiredLayoutId;
        }

        if (force || layoutChanged) {
            bindViews();
            refreshDisplay();
        }
    }

    public final void updateTextMargins() {
        if (!i0()) return;

        // Lap texts use 11sp labels and 24sp times, with 2dp and 36dp margins.
        styleTextView(currentLapView, true, 11f, 0);
        styleTextView(elapsedLabel, false, 11f, 0);

        styleTextViewWithMargins(prevLapText, true, 24f,
                dpToPixels(2), dpToPixels(36), 0);

        styleTextViewWithMargins(currentLapText, false, 24f,
                dpToPixels(2), dpToPixels(36), 0);
    }

    /**
     * Reads DELAY_START_STATE and defaults to INACTIVE. Enum valueOf throws
     * IllegalArgumentException if the stored string is not a constant name.
     */
    public final boolean isDelayStartActive() {
        if (focusViewMode != LAYOUT_MODE_FOCUSED ||
                prefs == null) return false;

        DelayStartState delayState = DelayStartState.valueOf(prefs.getString("DELAY_START_STATE",
                String.valueOf(DelayStartState.INACTIVE)));

        // A running delay always counts. A stopped delay counts only while the stopwatch is
        // stopped too.
        return delayState == DelayStartState.RUNNING ||
                (delayState == DelayStartState.STOPPED && state == StopwatchState.STOPPED);
    }

    public final void adjustButtonWidth(int additionalWidth) {
        if (lapButton == null) return;

        // The defaults are saved before any change so that they can be restored later.
        saveLapButtonDefaults();

        if (shouldWidenLapButton() && additionalWidth > 0) {

            ViewGroup.LayoutParams lp = lapButton.getLayoutParams();
            if (lp instanceof ConstraintLayout.LayoutParams) {
                ConstraintLayout.LayoutParams clp = (ConstraintLayout.LayoutParams) lp;

                // Example: base 48 and additional 16 give width 64. The margins shrink by 16, so
                // the button grows leftward with its right edge in place, and the left padding
                // grows by 16.
                int baseWidth = buttonWidthOverride > 0 ? buttonWidthOverride
                        : getResources().getDimensionPixelSize(R.dimen.bottom_btn_width);
                clp.width = baseWidth + additionalWidth;

                clp.leftMargin = flagLeftMargin - additionalWidth;
                clp.setMarginStart(flagStartMargin - additionalWidth);

                lapButton.setLayoutParams(clp);

                lapButton.setPadding(baseBottomPaddingLeft + additionalWidth,
                        baseBottomPaddingTop,
                        baseBottomPaddingRight,
                        baseBottomPaddingBottom);

                paddingAdjusted = true;
            }
        } else if (paddingAdjusted) {
            // Restoring happens only after an earlier widening.
            restoreLapButtonDefaults();
        }
    }



    /**
     * Returns whether premium features are available; otherwise opens the premium screen.
     */
    public final boolean checkPremium() {
        if (!ThemeColors.freeVersion) {
            return true;
        }

        // The premium screen is opened only when i0() is true. On the free version the method
        // returns false either way.
        if (i0()) {
            Intent intent = new Intent(A1(), PremiumActivity.class);
            startActivity(intent);
        }
        return false;
    }
    public final void animateReset() {
        // Starts from the milliseconds within the current minute. For example, 125430 gives 430 +
        // 5 × 1000 = 5430, which is animated to 0 over 300 ms and passed to updateDisplay on each
        // frame.
        ValueAnimator timeAnim = ValueAnimator.ofInt(
                (int) (stopwatchView.currentTime % 1000 +
                        (stopwatchView.currentTime / 1000 % 60) * 1000),
                0);
        timeAnim.setDuration(300);
        timeAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        timeAnim.addUpdateListener(animation -> updateDisplay(
                (long) ((Integer) animation.getAnimatedValue()).intValue()));
        timeAnim.start();

        // The hand and arc angles fall to 0 over the same 300 ms. These listeners only assign the
        // fields.
        ValueAnimator handAnim = ValueAnimator.ofFloat(
                (float) stopwatchView.clockHandAngle,
                0f);
        handAnim.setDuration(300);
        handAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        handAnim.addUpdateListener(animation -> stopwatchView.clockHandAngle =
                ((Float) animation.getAnimatedValue()).floatValue());
        handAnim.start();

        ValueAnimator arcAnim = ValueAnimator.ofFloat(
                (float) stopwatchView.timerAngle,
                0f);
        arcAnim.setDuration(300);
        arcAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        arcAnim.addUpdateListener(animation -> stopwatchView.timerAngle =
                ((Float) animation.getAnimatedValue()).floatValue());
        arcAnim.start();
    }
    /**
     * Whether a stopped delayed start may be reset while the stopwatch is stopped.
     */
    public final boolean canResetWithDelay(DelayStartState status) {
        // All six conditions must hold, and prefs being null alone makes the result false.
        return !ThemeColors.startButtonEnabled &&
                focusViewMode == LAYOUT_MODE_FOCUSED &&
                prefs != null &&
                !isSensorActive() &&
               status == DelayStartState.STOPPED &&
                state == StopwatchState.STOPPED;
    }

}
