/*
 * Runs the stopwatch screen: it holds the screen's views as fields and sets their ConstraintLayout
 * parameters according to whether the layout is compact, whether the theme uses the retro style,
 * the value of focusViewMode and whether focusMode is on. Delay-start state is read from the
 * SharedPreferences key "DELAY_START_STATE" and combined with the static state field to choose
 * between delay-start restore, countdown restore and the idle views. resumeStopwatch sets the
 * state to RUNNING, starts an ElapsedTimer on a new thread, starts the application's stopwatch
 * service and saves the state. Most layout methods first check isAdded, getView or null views, so
 * they can be called at any point in the lifecycle and do nothing until the views exist.
 */
package com.lansabex.stopwatch;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.hardware.SensorEventListener;
import android.os.Build;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import unnamed.AnalyticsLogger;
import unnamed.DelayStartState;
import unnamed.ElapsedTimer;
import unnamed.HostActivity;
import unnamed.InsetsType;
import unnamed.LapsFragment;
import unnamed.StopwatchState;
import unnamed.SystemBarsController;
import unnamed.ThemeColors;
import unnamed.ViewUtils;
import unnamed.WindowInsetsHelper;

/**
 * The fields below are public, so their values can be read or changed from outside the fragment as
 * well as by its own methods.
 */
public class StopwatchFragment extends Fragment implements
        View.OnTouchListener,
        SensorEventListener {

    /**
     * Legacy system UI flags that applyImmersiveMode sets on the decor view before it also asks
     * the insets controller to hide the system bars; the sticky immersive flag lets bars shown by
     * a swipe hide again by themselves.
     */
    private static final int IMMERSIVE_SYSTEM_UI_FLAGS =
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN;

    /**
     * Static, so every instance shares one value; methods here read it to pick icons, button alpha
     * and the delay-start branch, and resumeStopwatch sets it to RUNNING.
     */
    public static StopwatchState state;

    public ImageButton lapButton;
    public TextView currentLapView;
    public LinearLayout flipLapRow;
    public TextView flipLapNumberCard;
    public TextView flipCurrentLapCard;
    /**
     * Cleared by restoreRunningButtons when the running controls are put back.
     */
    public boolean resetPending;
    public int prevActivePointerId;
    /**
     * When true, applyImmersiveMode and applyFocusMode take effect, the flip lap row is hidden and
     * reattachViews and resetContainerInsets return early.
     */
    public boolean focusMode;

    // Start button constraints and margins from the inflated layout
    public int savedTopToTop;
    /**
     * In these constraint fields -1 is ConstraintLayout's UNSET value and 0 is its PARENT_ID, the
     * same convention the layout methods below use.
     */
    public int savedTopToBottom;
    public int savedBottomToTop;
    public int savedBottomToBottom;
    public int savedStartToStart;
    public int savedStartToEnd;
    public int savedEndToStart;
    public int savedEndToEnd;
    public int savedLeftMargin;
    public int savedTopMargin;
    public int savedRightMargin;
    public int savedBottomMargin;

    public int baseBottomPaddingRight;
    public int baseBottomPaddingBottom;
    public TextView timeText;
    public int defaultWidth;
    public boolean lockEnabled;
    public int defaultHeight;
    public ElapsedTimer elapsedTimer;
    public Thread timerThread;
    public HostActivity host;
    public int bottomBtnHeight;
    public FrameLayout overlayFrame;
    /**
     * May be null; restoreIdleViews and reattachViews then draw 0 ms instead.
     */
    public Long elapsedMillis;
    public ImageButton resetButton;
    public HSWMaterialView stopwatchView;
    public TextView currentLapText;
    public TextView prevLapText;
    /**
     * resumeStopwatch subtracts this from the current wall-clock time to get the timer's base.
     */
    public long startTime;
    public ImageView startPauseButton;
    /**
     * updateStartPauseButtonPosition does nothing until this is true.
     */
    public boolean contentInflated;
    public TextView centerNumber;
    public DelayStartArcView delayArcView;
    public SharedPreferences prefs;
    public int bigTimeOffset;
    /**
     * Passed to analytics on resume, and lap text is only laid out for display when it is above
     * zero.
     */
    public int lapCount = 0;
    /**
     * Compared with 0, 1 and 2: 1 turns on the flip lap row and the portrait lap layout, 0 is the
     * only value for which layoutTimerView sizes the ring, and applyBottomMargins runs for any
     * value other than 0 and 2.
     */
    public int focusViewMode = 0;
    /**
     * -1 means no custom size; any value of zero or less falls back to defaultWidth or
     * defaultHeight.
     */
    public int customWidth = -1;
    public int customHeight = -1;

    /**
     * Uses the drawable from createStartButtonDrawable when there is one; otherwise it falls back
     * to the start_retro_btn resource, which setButtonIcon applies only outside the retro style.
     */
    public final void applyStartButtonDrawable() {
        Drawable drawable = createStartButtonDrawable();
        ImageView button = this.startPauseButton;
        if (drawable != null) {
            applyButtonDrawable(button, drawable);
            return;
        }
        setButtonIcon(button, R.drawable.start_retro_btn, ThemeColors.buttonTint, true, false);
    }

    /**
     * Puts the idle screen back: the center number and delay arc are hidden only when findViews
     * reports success, and in focusViewMode 1 the lap text is laid out again and the time is
     * redrawn from elapsedMillis, or from 0 when it is null.
     */
    public final void restoreIdleViews() {
        boolean viewsFound = findViews();
        updateStartButtonEnabled();
        updateControlVisibility();
        if (viewsFound) {
            centerNumber.setVisibility(View.INVISIBLE);
            delayArcView.setVisibility(View.INVISIBLE);
        }
        if (isCompactLayout()) {
            updateLapViews();
        }
        if (focusViewMode == 1) {
            updateLandscapeLayout();
            Long elapsed = this.elapsedMillis;
            updateDisplay(elapsed != null ? elapsed.longValue() : 0L);
        }
    }

    /**
     * Runs only after the content is inflated and only when the button has ConstraintLayout
     * parameters; it sets constraints, margins and size, then resizes the center with
     * updateCenterSize.
     */
    public final void updateStartPauseButtonPosition() {
        if (contentInflated) {
            View button = this.startPauseButton;
            if (button != null) {
                ViewGroup.LayoutParams layoutParams = button.getLayoutParams();
                if (layoutParams instanceof ConstraintLayout.LayoutParams) {
                    ConstraintLayout.LayoutParams clp = (ConstraintLayout.LayoutParams) layoutParams;
                    if (isCompactLayout()) {
                        // compact layout centres the button over the ring
                        int margin = (int) (getResources().getDisplayMetrics().density * 8.0F);
                        // Each edge is tied to the same edge of stopwatchView and each
                        // opposite-edge constraint is cleared with -1, so only one anchor per side
                        // is left.
                        clp.topToTop = R.id.stopwatchView;
                        clp.topToBottom = -1;
                        clp.bottomToTop = -1;
                        clp.bottomToBottom = R.id.stopwatchView;
                        clp.startToStart = R.id.stopwatchView;
                        clp.startToEnd = -1;
                        clp.endToStart = -1;
                        clp.endToEnd = R.id.stopwatchView;
                        clp.leftMargin = margin;
                        clp.topMargin = margin;
                        clp.rightMargin = margin;
                        clp.bottomMargin = margin;
                    } else {
                        // Outside the compact layout the constraints and margins saved from the
                        // inflated layout are copied back, which undoes the compact anchors set
                        // above.
                        clp.topToTop = savedTopToTop;
                        clp.topToBottom = savedTopToBottom;
                        clp.bottomToTop = savedBottomToTop;
                        clp.bottomToBottom = savedBottomToBottom;
                        clp.startToStart = savedStartToStart;
                        clp.startToEnd = savedStartToEnd;
                        clp.endToStart = savedEndToStart;
                        clp.endToEnd = savedEndToEnd;
                        clp.leftMargin = savedLeftMargin;
                        clp.topMargin = savedTopMargin;
                        clp.rightMargin = savedRightMargin;
                        clp.bottomMargin = savedBottomMargin;
                    }
                    // Retro style outside focusViewMode 1 always uses the default size; otherwise
                    // a positive custom size wins, so customWidth -1 with defaultWidth 200 gives
                    // 200.
                    boolean useDefaultSize = ThemeColors.retroStyle && focusViewMode != 1;
                    int width;
                    if (useDefaultSize) {
                        width = defaultWidth;
                    } else {
                        width = customWidth;
                        if (width <= 0) {
                            width = defaultWidth;
                        }
                    }
                    int height;
                    if (useDefaultSize) {
                        height = defaultHeight;
                    } else {
                        height = customHeight;
                        if (height <= 0) {
                            height = defaultHeight;
                        }
                    }
                    // A positive lap button size overrides both values and makes the button
                    // square; for example 120 gives 120 by 120.
                    int lapBtn = getLapButtonSize();
                    if (lapBtn > 0) {
                        width = lapBtn;
                        height = width;
                    }
                    clp.width = width;
                    clp.height = height;
                    startPauseButton.setLayoutParams(clp);
                    updateCenterSize();
                }
            }
        }
    }

    /**
     * Branches on the stored delay-start state: RUNNING restores the running delay, STOPPED
     * restores the countdown only while the stopwatch is also STOPPED, and every other case shows
     * the idle views.
     */
    public final void restoreFromDelayStart() {
        ensurePrefs();
        SharedPreferences prefs = this.prefs;
        if (prefs == null) {
            return;
        }
        // A missing key defaults to INACTIVE; Enum.valueOf throws IllegalArgumentException if the
        // stored text is not the name of a constant.
        DelayStartState dss = DelayStartState.valueOf(
                prefs.getString("DELAY_START_STATE", String.valueOf(DelayStartState.INACTIVE)));
        if (dss == DelayStartState.RUNNING) {
            restoreDelayStart();
            return;
        }
        if (dss == DelayStartState.STOPPED && state == StopwatchState.STOPPED) {
            restoreDelayCountdown();
            return;
        }
        restoreIdleViews();
    }

    /**
     * Does nothing for a view that is not an ImageView, in retro style, or when
     * createButtonDrawable returns null; otherwise the new drawable goes through
     * applyButtonDrawable.
     */
    public final void setButtonIcon(View view, int drawableRes, Integer tint, boolean tinted, boolean active) {
        if (view instanceof ImageView && !ThemeColors.retroStyle) {
            Drawable drawable = createButtonDrawable(drawableRes, tint, tinted, active);
            if (drawable != null) {
                applyButtonDrawable(view, drawable);
            }
        }
    }

    /**
     * Acts only in focus mode; the legacy flags are set first and the insets controller, when one
     * is returned, then hides the system bars.
     */
    public final void applyImmersiveMode(Window window, View view) {
        if (focusMode) {
            view.setSystemUiVisibility(IMMERSIVE_SYSTEM_UI_FLAGS);
            SystemBarsController controller = WindowInsetsHelper.getInsetsController(window, view);
            if (controller != null) {
                controller.setSystemBarsBehavior(2);
                controller.setAppearanceLightStatusBars(false);
                // Navigation bar appearance is set only on API 26 and above, and asks for light
                // appearance when the theme background is not a dark color.
                if (Build.VERSION.SDK_INT >= 26) {
                    controller.setAppearanceLightNavigationBars(
                            !ThemeColors.isDarkColor(ThemeColors.getBackgroundColor()));
                }
                controller.hide(InsetsType.Mask.systemBars());
            }
        }
    }

    /**
     * The button is always re-enabled and made clickable; in retro style it is drawn at full alpha
     * only while RUNNING and at half alpha otherwise, and outside retro style its alpha is left as
     * it is.
     */
    public final void updateStartButtonEnabled() {
        View button = this.startPauseButton;
        if (button != null) {
            button.setEnabled(true);
            startPauseButton.setClickable(true);
            if (ThemeColors.retroStyle) {
                if (state == StopwatchState.RUNNING) {
                    startPauseButton.setAlpha(1.0F);
                    return;
                }
                startPauseButton.setAlpha(0.5F);
            }
        }
    }

    /**
     * Needs all three flip views, an attached fragment, flip laps enabled and focusViewMode 1; in
     * focus mode the whole row is hidden, otherwise only the number card is hidden and the current
     * card shows the lap summary.
     */
    public final void updateLapLabel() {
        if (flipLapRow != null && flipLapNumberCard != null && flipCurrentLapCard != null
                && isAdded() && ThemeColors.flipLapEnabled && focusViewMode == 1) {
            if (focusMode) {
                flipLapRow.setVisibility(View.GONE);
                return;
            }
            flipLapNumberCard.setVisibility(View.GONE);
            TextView lapText = this.currentLapText;
            // Copies the current lap text's color so that the card matches it, falling back to the
            // theme text color when that view is null.
            int color = lapText != null ? lapText.getCurrentTextColor() : ThemeColors.textColor;
            flipCurrentLapCard.setTextColor(color);
            flipCurrentLapCard.setText(buildLapSummary());
        }
    }

    /**
     * Clears any old image tint, background tint, color filter and background before setting the
     * drawable, so earlier tints do not stay on the new image; tintIcon then runs on the new
     * drawable before the layout is fixed.
     */
    public final void applyButtonDrawable(View view, Drawable drawable) {
        if (view instanceof ImageView && !ThemeColors.retroStyle) {
            ImageView imageView = (ImageView) view;
            imageView.setImageTintList(null);
            imageView.setBackgroundTintList(null);
            imageView.clearColorFilter();
            imageView.setImageDrawable(drawable);
            imageView.setBackground(null);
            tintIcon(imageView);
            imageView.setAlpha(1.0F);
            imageView.setPadding(0, 0, 0, 0);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            applyButtonLayout(imageView);
            // The drawable and the view are both invalidated so that the new image and new
            // parameters are drawn on the next frame.
            Drawable current = imageView.getDrawable();
            if (current != null) {
                current.invalidateSelf();
            }
            imageView.invalidate();
        }
    }

    /**
     * Same test as the first two branches of restoreFromDelayStart; when there are no preferences
     * it returns false.
     */
    public final boolean isDelayStartActive() {
        ensurePrefs();
        SharedPreferences prefs = this.prefs;
        if (prefs == null) return false;
        DelayStartState dss = DelayStartState.valueOf(
                prefs.getString("DELAY_START_STATE", String.valueOf(DelayStartState.INACTIVE)));
        // active while running, or paused mid-countdown
        if (dss == DelayStartState.RUNNING) {
            return true;
        }
        return dss == DelayStartState.STOPPED && state == StopwatchState.STOPPED;
    }

    /**
     * Acts only while attached with a time view, in focusViewMode 1 and in portrait; lap text is
     * shown only outside focus mode with at least one lap, and the second flag is only the
     * focus-mode test.
     */
    public final void updateLandscapeLayout() {
        if (isAdded() && timeText != null) {
            if (focusViewMode == 1
                    && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                layoutLapText(!focusMode && lapCount > 0, !focusMode);
            }
        }
    }

    /**
     * Finds the laps fragment by its manager tag and asks it to sync; a null host or a missing
     * fragment makes this a no-op.
     */
    public final void syncLapsFragment() {
        HostActivity host = this.host;
        if (host != null) {
            LapsFragment lf = (LapsFragment) host.getSupportFragmentManager()
                    .findFragmentByTag(MainActivity.getFragmentTag(1));
            if (lf != null) {
                lf.syncLaps();
            }
        }
    }

    /**
     * Makes the button a square of getBottomBtnHeight pixels, pinned to the parent bottom with a
     * bottom margin of getDelayIconSize; horizontal anchors depend on which of the three buttons
     * it is.
     */
    public final void applyButtonLayout(ImageView view) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if (layoutParams instanceof ConstraintLayout.LayoutParams) {
            ConstraintLayout.LayoutParams clp = (ConstraintLayout.LayoutParams) layoutParams;
            int size = getBottomBtnHeight();
            // The side margin is at least 34 dp; with size 140 px at density 2, 65% gives 91,
            // which beats 68, so the margin is 91.
            int sideMargin = Math.max(dpToPixels(34), Math.round(size * 0.65F));
            clp.width = size;
            clp.height = size;
            clp.bottomMargin = getDelayIconSize();
            clp.horizontalWeight = 0.0F;
            clp.topToTop = -1;
            clp.topToBottom = -1;
            clp.bottomToTop = -1;
            clp.bottomToBottom = 0;
            // Lap goes to the parent start, reset to the parent end, and start/pause is tied to
            // both parent edges; any other view keeps its horizontal constraints.
            if (view == lapButton) {
                clp.startToStart = 0;
                clp.startToEnd = -1;
                clp.endToStart = -1;
                clp.endToEnd = -1;
                clp.leftMargin = sideMargin;
                clp.setMarginStart(sideMargin);
                clp.rightMargin = 0;
                clp.setMarginEnd(0);
            } else if (view == resetButton) {
                clp.startToStart = -1;
                clp.startToEnd = -1;
                clp.endToStart = -1;
                clp.endToEnd = 0;
                clp.rightMargin = sideMargin;
                clp.setMarginEnd(sideMargin);
                clp.leftMargin = 0;
                clp.setMarginStart(0);
            } else if (view == startPauseButton) {
                clp.startToStart = 0;
                clp.startToEnd = -1;
                clp.endToStart = -1;
                clp.endToEnd = 0;
                clp.leftMargin = 0;
                clp.rightMargin = 0;
                clp.setMarginStart(0);
                clp.setMarginEnd(0);
            }
            view.setLayoutParams(clp);
        }
        // Elevation is cleared even when the parameters are not ConstraintLayout parameters.
        view.setElevation(0.0F);
    }

    /**
     * Unlike isDelayStartActive, a countdown that is paused does not count here, only RUNNING.
     */
    public final boolean isDelayRunning() {
        ensurePrefs();
        SharedPreferences prefs = this.prefs;
        if (prefs == null) return false;
        return DelayStartState.valueOf(
                prefs.getString("DELAY_START_STATE", String.valueOf(DelayStartState.INACTIVE)))
                == DelayStartState.RUNNING;
    }

    public final void resumeStopwatch() {
        // The state is set before any other step, so refreshLapState and saveStateToPrefs below
        // see RUNNING.
        state = StopwatchState.RUNNING;
        timeText.clearAnimation();

        // For example, now 10000 and startTime 4000 give a base of 6000 ms.
        long baseTime = System.currentTimeMillis() - startTime;
        ElapsedTimer timer = new ElapsedTimer(getContext(), baseTime, getActivity());
        elapsedTimer = timer;
        timer.baseMillis = baseTime;
        // The timer is prepared before its thread starts running it.
        timer.prepare();

        AnalyticsLogger.logEvent(getContext(), "resume", startTime, lapCount);

        (timerThread = new Thread(elapsedTimer)).start();
        refreshLapState();

        // host must be set, or this line throws; the activity's private preferences are read here,
        // not the fragment's prefs field.
        SharedPreferences mPrefs = host.getPreferences(Context.MODE_PRIVATE);
        if (mPrefs.getBoolean("lockSwArray_3", false)) {
            restoreLocks(mPrefs);
        }

        // The service is started only while the fragment is attached to an activity, using the
        // base time held by the new timer.
        if (getActivity() != null) {
            ((StopwatchApplication) getActivity().getApplication())
                    .startStopwatchService(elapsedTimer.baseMillis);
        }
        if (MainActivity.beepEnabled) ThemeColors.playBeep(getContext());

        // Saved last, so the stored state includes the new timer and the RUNNING state.
        saveStateToPrefs();
    }

    /**
     * Works only while attached with an activity and a view; it restores the state and laps first,
     * then resets when the result is STOPPED.
     */
    public final void refreshStoppedState() {
        if (isAdded() && getActivity() != null && getView() != null) {
            restoreStopwatchState();
            syncLapsFragment();
            refreshLapState();
            restoreStateIfDefault();
            if (state == StopwatchState.STOPPED) {
                resetStopwatch(true);
                View view = getView();
                if (view != null) {
                    // Posted so the zeroing runs after the pending work on the view's queue; the
                    // state is checked again because it may have changed before the post runs.
                    view.post(() -> {
                        if (isAdded() && state == StopwatchState.STOPPED) {
                            updateDisplay(0L);
                            HSWMaterialView ring = stopwatchView;
                            if (ring != null) {
                                // The ring's time and both hand angles are set to zero directly,
                                // and invalidate makes it redraw.
                                ring.elapsedTime = 0L;
                                ring.handAngle = 0.0;
                                ring.lapHandAngle = 0.0;
                                ring.invalidate();
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * A stopwatch stopped in the delay state gets the custom start drawable; otherwise it shows
     * pause while running and start at other times.
     */
    public final void updateStartButtonIcon() {
        DelayStartState delayState = getDelayStartState();
        if (isStoppedInState(delayState)) {
            applyStartButtonDrawable();
            return;
        }
        int drawableRes = state == StopwatchState.RUNNING
                ? R.drawable.pause_retro_btn
                : R.drawable.start_retro_btn;
        // The active look is used only when not running and canResetWithDelay allows it.
        boolean active = state != StopwatchState.RUNNING && canResetWithDelay(delayState);
        if (startPauseButton != null) {
            // Tint and filter are cleared even when setButtonIcon then does nothing because of the
            // retro style.
            startPauseButton.setImageTintList(null);
            startPauseButton.clearColorFilter();
        }
        setButtonIcon(startPauseButton, drawableRes, ThemeColors.buttonTint, true, active);
    }

    /**
     * The same flags updateLapLabel checks, except that focus mode gives false here.
     */
    public final boolean showsFlipLapRow() {
        return ThemeColors.flipLapEnabled && focusViewMode == 1 && !focusMode;
    }

    /**
     * Runs only in focus mode while attached; it marks MainActivity, hides the app bar and toolbar
     * when found, and makes the window immersive, while the insets and surface steps run even
     * without an activity.
     */
    public final void applyFocusMode() {
        if (focusMode && isAdded()) {
            if (getActivity() != null) {
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).setFocusModeActive(true);
                }
                View appbar = getActivity().findViewById(R.id.appbar);
                if (appbar != null) {
                    appbar.setVisibility(View.GONE);
                }
                View toolbar = getActivity().findViewById(R.id.toolbar);
                if (toolbar != null) {
                    toolbar.setVisibility(View.GONE);
                }
                Window window = getActivity().getWindow();
                if (window != null) {
                    View decorView = window.getDecorView();
                    if (decorView != null) {
                        applyImmersiveMode(window, decorView);
                    }
                }
            }
            applySystemWindowInsets();
            clearSurfaceLayout();
        }
    }

    /**
     * Puts back the running controls: resetButton, lapButton and host must be non-null,
     * resumeStopwatch2 runs only when isSensorActive is true, and the options menu is rebuilt.
     */
    public final void restoreRunningButtons() {
        resetPending = false;
        refreshLapState();
        saveUiLocked();
        resetButton.setImageResource(R.drawable.ic_replay_dialog_24dp);
        lapButton.setImageResource(R.drawable.ic_flag_24dp);
        if (isSensorActive()) {
            resumeStopwatch2();
        }
        host.invalidateOptionsMenu();
    }

    /**
     * Sizes the ring only for a non-compact, non-retro layout with focusViewMode 0.
     */
    public final void layoutTimerView() {
        if (!isAdded() || getView() == null || stopwatchView == null
                || isCompactLayout()
                || ThemeColors.retroStyle
                || focusViewMode != 0) return;
        View cont = getView().findViewById(R.id.stopwatch_container);
        if (cont == null) {
            layoutCenterPortrait();
            return;
        }

        int availW = cont.getWidth() - cont.getPaddingLeft() - cont.getPaddingRight();
        int availH = cont.getHeight() - cont.getPaddingTop() - cont.getPaddingBottom();
        // Sizes of two pixels or less, for example before the first layout pass, skip the ring
        // sizing and only lay out the center.
        if (availW <= 2 || availH <= 2) {
            layoutCenterPortrait();
            return;
        }

        // With availW 1000, availH 1300 and density 3: gap 18, maxH 1282, size 1000, free 282, top
        // 141 and bottom 159, which add back up to 1300.
        int gapPx = (int) (6 * getResources().getDisplayMetrics().density);
        int maxH = Math.max(2, availH - gapPx);
        int size = Math.min(Math.max(1, availW), maxH);
        if (size < 2) size = 2;
        int free = Math.max(0, availH - size - gapPx);
        int topPx = free / 2;
        // The gap always goes below the ring, and an odd free pixel also goes to the bottom.
        int bottomPx = free - topPx + gapPx;

        ViewGroup.LayoutParams lpSw = stopwatchView.getLayoutParams();
        if (lpSw instanceof ConstraintLayout.LayoutParams) {
            ConstraintLayout.LayoutParams clp = (ConstraintLayout.LayoutParams) lpSw;
            // The ring is tied to all four parent edges (0 is PARENT_ID) and centered with 0.5
            // biases; the margins then set its vertical position.
            clp.topToTop = 0;
            clp.topToBottom = -1;
            clp.bottomToTop = -1;
            clp.bottomToBottom = 0;
            clp.startToStart = 0;
            clp.startToEnd = -1;
            clp.endToStart = -1;
            clp.endToEnd = 0;
            clp.leftMargin = 0;
            clp.rightMargin = 0;
            clp.topMargin = topPx;
            clp.bottomMargin = bottomPx;
            clp.width = size;
            clp.height = size;
            clp.horizontalBias = 0.5f;
            clp.verticalBias = 0.5f;
            stopwatchView.setLayoutParams(clp);
        }

        // The ring layout comes before updateCenterSize and layoutCenterPortrait, so the center is
        // sized from the new ring size.
        applyRingLayout();

        updateCenterSize();
        layoutCenterPortrait();
    }

    public final boolean isLapAlignEnabled() {
        return false;
    }

    /**
     * Skipped in focus mode; insets are requested again, the time is redrawn from elapsedMillis or
     * 0, and a further layout update is scheduled.
     */
    public final void reattachViews() {
        if (!isAdded() || focusMode || getView() == null) return;
        View root = getView();
        View cont = root.findViewById(R.id.stopwatch_container);
        ViewUtils.requestApplyInsets(root);
        if (cont != null) ViewUtils.requestApplyInsets(cont);
        clearSurfaceLayout();
        updateControlVisibility();
        refreshLapState();
        if (elapsedMillis != null) updateDisplay(elapsedMillis);
        else updateDisplay(0L);
        scheduleLayoutUpdate();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Refreshes only when the page becomes visible while attached, with a view and in the
        // compact layout.
        if (isVisibleToUser && isAdded() && getView() != null && isCompactLayout()) {
            refreshOnLayout();
        }
    }

    // Lines the lap and reset buttons up with the given offsets inside the time text
    public final void alignSideButtons(float startOffset, float endOffset) {
        if (isLapAlignEnabled()) {
            View lap = lapButton;
            if (lap != null && resetButton != null && timeText != null) {
                View parent = (View) lap.getParent();
                if (parent != null) {
                    int width = parent.getWidth();
                    if (width > 0) {
                        float textLeft = timeText.getLeft();
                        int startPos = Math.round(startOffset + textLeft);
                        int endPos = Math.round(textLeft + endOffset);
                        // Positions are offsets from the time text's left edge, clamped to the
                        // parent width; width 1080, textLeft 100 and endOffset 900 give endPos
                        // 1000 and a reset end margin of 80.
                        int startMargin = Math.max(0, Math.min(width, startPos));
                        int endEdge = Math.max(0, Math.min(width, endPos));
                        ViewGroup.LayoutParams lapParams = lapButton.getLayoutParams();
                        if (lapParams instanceof ConstraintLayout.LayoutParams) {
                            ViewGroup.MarginLayoutParams params = (ConstraintLayout.LayoutParams) lapParams;
                            params.setMarginStart(startMargin);
                            params.leftMargin = startMargin;
                            lapButton.setLayoutParams(params);
                        }
                        ViewGroup.LayoutParams resetParams = resetButton.getLayoutParams();
                        if (resetParams instanceof ConstraintLayout.LayoutParams) {
                            ViewGroup.MarginLayoutParams params = (ConstraintLayout.LayoutParams) resetParams;
                            int endMargin = Math.max(0, width - endEdge);
                            params.setMarginEnd(endMargin);
                            params.rightMargin = endMargin;
                            resetButton.setLayoutParams(params);
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies only in non-retro, non-compact layouts when focusViewMode is neither 0 nor 2.
     */
    public final void applyBottomMargins() {
        if (isAdded() && !ThemeColors.retroStyle && !isCompactLayout()
                && focusViewMode != 2
                && focusViewMode != 0) {
            int margin = (int) getResources().getDimension(R.dimen.custom_view_margin);
            if (stopwatchView != null) {
                ViewGroup.LayoutParams lpSw = stopwatchView.getLayoutParams();
                if (lpSw instanceof ConstraintLayout.LayoutParams) {
                    ViewGroup.MarginLayoutParams clp = (ConstraintLayout.LayoutParams) lpSw;
                    // setMargins also sets the left, top and right margins to zero; the dimension
                    // is truncated to whole pixels.
                    clp.setMargins(0, 0, 0, margin);
                    stopwatchView.setLayoutParams(clp);
                }
            }
            if (delayArcView != null) {
                ViewGroup.LayoutParams lpDv = delayArcView.getLayoutParams();
                if (lpDv instanceof ConstraintLayout.LayoutParams) {
                    ViewGroup.MarginLayoutParams dv = (ConstraintLayout.LayoutParams) lpDv;
                    dv.setMargins(0, 0, 0, margin);
                    delayArcView.setLayoutParams(dv);
                }
            }
        }
    }

    /**
     * Skipped for compact layouts and in focus mode.
     */
    public final void resetContainerInsets() {
        if (isAdded() && getView() != null && !isCompactLayout() && !focusMode) {
            View cont = getView().findViewById(R.id.stopwatch_container);
            if (cont != null) {
                ViewUtils.requestApplyInsets(cont);
            }
            clearSurfaceLayout();
        }
    }

    // Pins the lap views to the top of the parent, or back below the time text
    public final void moveLapViewsToTop(boolean toTop) {
        if (getView() != null) {
            if (isAdded()) {
                // Landscape returns early only while attached; otherwise the orientation is not
                // checked.
                int orientation = getResources().getConfiguration().orientation;
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    return;
                }
            }
            // The container may be missing from the layout, so it gets its own null check.
            View lapContainer = getView().findViewById(R.id.current_lap_container);
            View lapView = currentLapView;
            if (lapView != null) {
                ViewGroup.LayoutParams layoutParams = lapView.getLayoutParams();
                if (layoutParams instanceof ConstraintLayout.LayoutParams) {
                    ConstraintLayout.LayoutParams clp = (ConstraintLayout.LayoutParams) layoutParams;
                    if (toTop) {
                        clp.topToTop = 0;
                        clp.topToBottom = -1;
                        // 10 dp below the parent top; the same pair of rules is applied to each of
                        // the three views.
                        clp.topMargin = (int) (getResources().getDisplayMetrics().density * 10.0F);
                    } else {
                        clp.topToTop = -1;
                        // Clearing topToTop and tying the top below the time text undoes the top
                        // pin.
                        clp.topToBottom = R.id.txt_stopwatch_time;
                        clp.topMargin = 0;
                    }
                    currentLapView.setLayoutParams(clp);
                }
            }
            View prevLap = this.prevLapText;
            if (prevLap != null) {
                ViewGroup.LayoutParams layoutParams = prevLap.getLayoutParams();
                if (layoutParams instanceof ConstraintLayout.LayoutParams) {
                    ConstraintLayout.LayoutParams clp = (ConstraintLayout.LayoutParams) layoutParams;
                    if (toTop) {
                        clp.topToTop = 0;
                        clp.topToBottom = -1;
                        clp.topMargin = (int) (getResources().getDisplayMetrics().density * 10.0F);
                    } else {
                        clp.topToTop = -1;
                        clp.topToBottom = R.id.txt_stopwatch_time;
                        clp.topMargin = 0;
                    }
                    prevLapText.setLayoutParams(clp);
                }
            }
            if (lapContainer != null) {
                ViewGroup.LayoutParams layoutParams = lapContainer.getLayoutParams();
                if (layoutParams instanceof ConstraintLayout.LayoutParams) {
                    ConstraintLayout.LayoutParams clp = (ConstraintLayout.LayoutParams) layoutParams;
                    if (toTop) {
                        clp.topToTop = 0;
                        clp.topToBottom = -1;
                        clp.topMargin = (int) (getResources().getDisplayMetrics().density * 10.0F);
                    } else {
                        clp.topToTop = -1;
                        clp.topToBottom = R.id.txt_stopwatch_time;
                        clp.topMargin = 0;
                    }
                    lapContainer.setLayoutParams(clp);
                }
            }
        }
    }

    /**
     * Handles the four menu ids by calling the matching dialog or view method, then always returns
     * the superclass result, even for an id it handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_lock_ui) {
            showLockDialog();
        } else if (item.getItemId() == R.id.menu_delay_start) {
            showDelayStartDialog();
        } else if (item.getItemId() == R.id.menu_focus_mode) {
            showElapsed();
        } else if (item.getItemId() == R.id.menu_focus_layout) {
            showLayoutPicker();
        }
        return super.onOptionsItemSelected(item);
    }
}
