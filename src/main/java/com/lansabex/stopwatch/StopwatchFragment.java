package com.lansabex.stopwatch;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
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
import java.util.WeakHashMap;
import unnamed.InsetsType;
import unnamed.RoundedDrawable;
import unnamed.DrawableLoader;
import unnamed.ThemeColors;
import unnamed.LapsFragment;
import unnamed.HostActivity;
import unnamed.InsetsCompat;
import unnamed.ElapsedTimer;
import unnamed.DelayStartState;
import unnamed.StopwatchState;

/**
 * Stopwatch screen that wires the buttons, the proximity sensor, the widget broadcasts and the
 * delay start countdown to one shared state.
 */
public class StopwatchFragment extends Fragment implements View.OnTouchListener, SensorEventListener {

    // Original look of a text view, restored when its chip styling is turned off
    public static final class IconState {
        public Drawable background;
        public int paddingLeft;
        public int paddingTop;
        public int paddingRight;
        public int paddingBottom;
        public int minHeight;
        public int textColor;
        public int gravity;
    }

    /**
     * Static, so every instance of this fragment reads and writes the same stopwatch and delay
     * start state.
     */
    public static StopwatchState state;
    public static DelayStartState delayStartState;

    public TextView prevLapText;
    public int defaultHeight;
    public TextView currentLapView;
    public float mainHorizontalBias;
    public ImageButton lapButton;
    public int defaultWidth;
    public String animatedText;
    public TextView bigTimeView;
    public int mainTopAnchor;
    public String animatedSecondaryText;
    public LinearLayout flipLapRow;
    public int mainBottomAnchor;
    public TextView flipLapNumberCard;
    public int mainLeftAnchor;
    public ValueAnimator textAnimator;
    public TextView flipCurrentLapCard;
    public int mainRightAnchor;
    public Vibrator vibrator;
    public int mainTopMargin;
    public boolean isSensorActive;
    public int mainBottomMargin;
    public Dialog unlockDialog;
    public int mainLeftMargin;
    public boolean focusMode;
    public int mainRightMargin;
    public boolean lockEnabled;
    public int mainHeight;
    public int mainWidth;
    public float cachedTextSize;
    public int ringTopMargin;
    public int ringBottomMargin;
    public int ringLeftMargin;
    public int ringRightMargin;
    public int ringTopAnchor;
    public int ringBottomAnchor;
    public int ringStartAnchor;
    public int ringEndAnchor;
    public boolean buttonsVerticalAdjusted;
    public int ringStartTarget;
    public boolean lapButtonParamsSaved;
    public int ringEndTarget;
    public boolean lapButtonHorizontalAdjusted;
    public int hintLeftMargin;
    public int lapButtonWidth;
    public int hintRightMargin;
    public int lapButtonHeight;
    public int hintTopMargin;
    public int lapButtonLeftMargin;
    public int hintBottomMargin;
    public int lapButtonBottomMargin;
    public int hintStartAnchor;
    public int lapButtonMarginStart;
    public int hintEndAnchor;
    public int lapButtonPaddingLeft;
    public int baseBottomMargin;
    public int lapButtonPaddingTop;
    public int baseRightMargin;
    public int lapButtonPaddingRight;
    public int baseRightMarginEnd;
    public int lapButtonPaddingBottom;
    public int pendingRequest;
    public TextView timeText;
    public boolean resetButtonParamsSaved;
    public int bottomPadding;
    public boolean resetButtonHorizontalAdjusted;
    public int cachedTextIdentity;
    public ElapsedTimer elapsedTimer;
    public int flagLeftMargin;
    public Thread timerThread;
    public int flagStartMargin;
    public Context context;
    public int resetButtonWidth;
    public View container;
    public HostActivity hostActivity;
    public int resetButtonHeight;
    public FrameLayout stopwatchContainer;
    public Long elapsed;
    public int resetButtonRightMargin;
    public int lastLayoutHeight;
    public Long elapsedMillis;
    public int resetButtonBottomMargin;
    public ImageButton resetButton;
    public int resetButtonMarginEnd;
    public View bigTimeButtonBar;
    public LapsFragment lapListFragment;
    public int resetButtonPaddingLeft;
    public boolean insetsCaptured;
    public long startTime;
    public int resetButtonPaddingTop;
    public androidx.constraintlayout.widget.c constraintSet;
    public HSWMaterialView stopwatchView;
    public int resetButtonPaddingRight;
    public boolean marginScheduled;
    public TextView hoursSecondsLabel;
    public int resetButtonPaddingBottom;
    public boolean cachedForLandscape;
    public TextView secondsLabel;
    public View.OnSystemUiVisibilityChangeListener systemUiListener;
    public long currentLapTime;
    public long delayStartSeconds;
    public ImageView startPauseButton;
    public boolean contentInflated;
    public TextView countdownText;
    public SensorManager sensorManager;
    public int buttonWidthOverride;
    public DelayStartArcView delayArcView;
    public Snackbar snackbar;
    public int leftPadding;
    public TextView snackbarText;
    public int replayPaddingRight;
    public int topPadding;
    public boolean stopRequested;
    public Snackbar sensorSnackbar;
    public int inflatedLayoutId;
    public SharedPreferences prefs;
    public TextView elapsedLabel;
    public int savedOrientation;
    public TextView currentLapText;
    public int lastLayoutWidth;
    /**
     * Created with the fragment, so it posts to the looper of the thread that constructs it.
     */
    public final Handler handler = new Handler();
    public int lapCount = 0;
    public long lastDisplayedSecond = 0L;
    public boolean sensorReady = true;
    public int focusViewMode = 0;
    public int touchStartX = -1;
    public int touchStartY = -1;
    /**
     * Weak keys, so a snapshot is dropped once its view is no longer referenced elsewhere.
     */
    public final WeakHashMap<View, IconState> styleStates = new WeakHashMap<>();
    public float lastTextSize = -1.0F;
    public int layoutMode = 0;
    public boolean isTimeReceiverRegistered = false;
    public boolean isTickReceiverRegistered = false;
    public int lastDisplayedSeconds = Integer.MIN_VALUE;
    public DelayStartState lastDelayStartState = DelayStartState.INACTIVE;
    public float animScale = 1.0F;

    // Performs the action configured for the proximity sensor and announces it in a snackbar
    public final Runnable sensorActionRunnable = new Runnable() {
        @Override
        public void run() {
            HostActivity activity = t();
            if (activity != null) {
                snackbar = Snackbar.make(t().findViewById(android.R.id.content), "", 1500);
                View view = snackbar.F();
                snackbarText = (TextView) view.findViewById(R.id.snackbar_text);
                snackbarText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_pan_tool_24dp, 0, 0, 0);
                view.getBackground().setTint(ThemeColors.snackbarColor);
                snackbarText.setCompoundDrawablePadding(50);
                view.setClickable(false);
            }
            switch (MainActivity.sensorAction) {
                // Each branch breaks so one trigger makes at most one transition, even if the call
                // it makes has already moved the state on; any other state leaves the text
                // unchanged.
                case "start_pause":
                    if (state.equals(StopwatchState.RUNNING)) {
                        pauseStopwatch();
                        snackbar.setText(getResources().getString(R.string.pause));
                        break;
                    }
                    if (state.equals(StopwatchState.PAUSED)) {
                        resumeStopwatch();
                        snackbar.setText(getResources().getString(R.string.resume));
                        break;
                    }
                    if (state.equals(StopwatchState.STOPPED)) {
                        startStopwatch();
                        snackbar.setText(getResources().getString(R.string.start));
                    }
                    break;
                case "add_lap":
                    snackbar.setText(getResources().getString(R.string.lap));
                    addLap();
                    break;
                case "restart":
                    // The text is set before the reset so the snackbar always names the action;
                    // listeners are told only after the reset is done.
                    snackbar.setText(getResources().getString(R.string.reset));
                    resetStopwatch();
                    notifyStateChanged();
                    break;
                default:
                    break;
            }
            // "none" matches no case above, so its text is set here after the switch.
            if (MainActivity.sensorAction.equals("none")) {
                snackbar.setText(getResources().getString(R.string.none));
            }
            // Colour is applied after the text is chosen so every branch gets the same colour.
            snackbarText.setTextColor(ThemeColors.defaultColor);
            snackbar.V();
        }
    };

    public final BroadcastReceiver widgetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent is ignored; a reset is handled first and ends the call.
            if (intent != null) {
                String action = intent.getAction();
                if ("com.lansabex.stopwatch.widget.action.STOPWATCH_WIDGET_RESET_TRIGGERED".equals(action)) {
                    handleWidgetReset();
                    return;
                }
                if ("com.lansabex.stopwatch.widget.action.STOPWATCH_WIDGET_STATE_CHANGED".equals(action)) {
                    syncWithWidgetState();
                }
            }
        }
    };

    // Receives the delay start countdown ticks and its end
    public final BroadcastReceiver countdownReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean finished = intent.getBooleanExtra("countdownTimerFinished", false);
            // Ticks arriving after a stop request are ignored, but the finish broadcast still
            // starts the stopwatch.
            if (!finished && !stopRequested) {
                showDelayStartViews();
                long millisUntilFinished = intent.getLongExtra("millisUntilFinished", 0L);
                if (isDelayStartVisible()) {
                    // Whole seconds rounded up so the last second reads 1, not 0: 2500 ms shows 3,
                    // 999 ms shows 1, and exactly 2000 ms shows 3.
                    countdownText.setText("" + (millisUntilFinished / 1000L + 1L));
                    delayArcView.remainingMillis = millisUntilFinished;
                    delayArcView.invalidate();
                }
                if (keepStartButtonVisible() && startPauseButton != null) {
                    startPauseButton.invalidate();
                }
                if (focusViewMode == 1) {
                    // A null elapsed time is shown as zero.
                    updateTimeDisplay(elapsedMillis != null ? elapsedMillis.longValue() : 0L);
                }
            } else if (finished) {
                hideDelayStartViews();
                startStopwatch();
            }
        }
    };

    private void updateControls() {
        if (ThemeColors.materialStyle) {
            // In focus mode with view mode 1 the button always shows the play icon and is dimmed
            // to half unless running.
            boolean focusedSingle = focusMode && focusViewMode == 1;
            if (startPauseButton != null) {
                if (focusedSingle) {
                    startPauseButton.setImageResource(R.drawable.play_icon);
                    startPauseButton.setAlpha(state != StopwatchState.RUNNING ? 0.5F : 1.0F);
                } else if (state == StopwatchState.RUNNING) {
                    startPauseButton.setImageResource(R.drawable.pause_icon);
                    startPauseButton.setAlpha(1.0F);
                } else {
                    startPauseButton.setImageResource(R.drawable.play_icon);
                    startPauseButton.setAlpha(0.5F);
                }
            }
        } else {
            // && binds tighter than ||, so the delay start check only matters when view mode is 1
            // and focus mode is off.
            boolean hideStartButton = focusViewMode != 1 || focusMode
                    || isDelayStartRunning() && !keepStartButtonVisible();
            if (startPauseButton != null) {
                if (!hideStartButton) {
                    applyRetroButtons();
                    startPauseButton.setVisibility(View.VISIBLE);
                    startPauseButton.setAlpha(1.0F);
                } else {
                    startPauseButton.setVisibility(View.GONE);
                }
            }
            applyButtonStyles();
        }
        refreshIndicators();
        if (prefs != null) {
            // Re-read on every refresh; a missing key means INACTIVE, and an unknown stored name
            // makes valueOf throw.
            delayStartState = DelayStartState.valueOf(
                    prefs.getString("DELAY_START_STATE", String.valueOf(DelayStartState.INACTIVE)));
        } else {
            delayStartState = DelayStartState.INACTIVE;
        }
        // Delay views come back only when both the delay start and the stopwatch are stopped; any
        // other delay state while the stopwatch is stopped leaves them as they are.
        if (delayStartState == DelayStartState.STOPPED && state == StopwatchState.STOPPED) {
            restoreDelayStartViews();
        } else if (delayStartState == DelayStartState.FINISHED || delayStartState == DelayStartState.INACTIVE
                || state != StopwatchState.STOPPED) {
            hideDelayStartViews();
        }
        refreshLapViews();
        // Lap layout applies only outside the compact layout, and the lap button is updated only
        // when laps exist.
        if (isLapLayoutEnabled() && !isCompactLayout()) {
            if (hasLaps()) {
                updateLapButton();
            }
            applyLapLayout();
        } else if (ThemeColors.materialStyle) {
            if (lapButton != null) {
                lapButton.setImageResource(R.drawable.ic_flag_24dp);
            }
        }
        // Display and controls are synced last, after visibility and lap views are settled.
        refreshDisplay();
        syncControls();
    }

    private boolean isLandscapeAttached() {
        return i0() && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Appends a 14 dp crown after the text when enabled; at density 2.0 the icon is 28 px square.
     */
    private CharSequence withPremiumIcon(String text) {
        if (ThemeColors.showPremiumIcon) {
            Drawable icon = DrawableLoader.load(A1(), R.drawable.crown_premium_24px);
            if (icon != null) {
                int iconSize = (int) (getResources().getDisplayMetrics().density * 14.0F);
                icon.setBounds(0, 0, iconSize, iconSize);

                // Three spaces are appended and only the last is replaced by the image, leaving
                // two spaces between text and icon.
                SpannableStringBuilder builder = new SpannableStringBuilder(text).append("   ");

                int start = builder.length() - 1;
                builder.setSpan(new ImageSpan(icon, ImageSpan.ALIGN_BOTTOM), start, builder.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                return builder;
            }
        }
        return text;
    }

    private InsetsCompat computeWindowInsets(View view, InsetsType insets) {
        if (t() instanceof MainActivity) {
            return ((MainActivity) t()).computeStatusInsets(view, insets);
        }
        // Without a MainActivity host, null insets give EMPTY; otherwise system bars and display
        // cutout are combined.
        if (insets == null) return InsetsCompat.EMPTY;
        return insets.getInsets(InsetsType.Keys.systemBars() | InsetsType.Keys.displayCutout());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        I1(true);
        return inflater.inflate(R.layout.stopwatch_main_fragment,
                container, false);
    }

    /**
     * Non-material style only. tintAttr is applied directly as a colour filter, so it must be a
     * colour value.
     */
    public final void styleRoundButton(View button, int tintAttr) {
        if (button == null || ThemeColors.materialStyle) return;

        Drawable baseBg = button.getBackground();
        // An existing RoundedDrawable is kept and redrawn instead of replaced.
        if (!(baseBg instanceof RoundedDrawable)) {
            button.setBackground(new RoundedDrawable());
        } else {
            baseBg.invalidateSelf();
        }

        float d = getResources().getDisplayMetrics().density;
        // 13 dp by 9 dp padding and 4 dp elevation; at density 3.0 that is 39 px and 27 px padding
        // and 12 px elevation.
        int padH = Math.round(13f * d);
        int padV = Math.round(9f * d);
        button.setPadding(padH, padV, padH, padV);
        button.setElevation(4f * d);

        if (button instanceof ImageView) {
            ImageView iv = (ImageView) button;
            iv.setScaleType(ImageView.ScaleType.CENTER);
            // SRC_IN paints every opaque pixel of the icon in the tint colour.
            iv.setColorFilter(tintAttr, PorterDuff.Mode.SRC_IN);
        }
    }

    public final boolean isLegacyLayout() {
        return false;
    }

    /**
     * Undoes only the horizontal changes (width, left and start margins, padding); a no-op until
     * the original values were saved.
     */
    public final void restoreLapButtonLayout() {
        if (lapButton == null || !lapButtonParamsSaved) return;
        ViewGroup.LayoutParams lp = lapButton.getLayoutParams();
        if (lp instanceof ConstraintLayout.LayoutParams) {
            ConstraintLayout.LayoutParams clp = (ConstraintLayout.LayoutParams) lp;
            clp.width = lapButtonWidth;
            clp.leftMargin = lapButtonLeftMargin;
            clp.setMarginStart(lapButtonMarginStart);
            lapButton.setLayoutParams(clp);
        }
        lapButton.setPadding(lapButtonPaddingLeft, lapButtonPaddingTop,
                lapButtonPaddingRight, lapButtonPaddingBottom);
        lapButtonHorizontalAdjusted = false;
    }

    /**
     * Stops the timer before interrupting its thread; fields are nulled so repeated calls are
     * harmless.
     */
    public final void stopTimerThread() {
        if (elapsedTimer != null) elapsedTimer.stop();
        if (timerThread != null) {
            timerThread.interrupt();
            timerThread = null;
        }
        elapsedTimer = null;
    }

    @Override
    public void B0() {
        if (t() != null && t().getWindow() != null) {
            View decorView = t().getWindow().getDecorView();
            if (decorView != null) {
                // Drops the listener from the decor view so the window no longer holds this
                // fragment.
                decorView.setOnSystemUiVisibilityChangeListener(null);
            }
        }
        systemUiListener = null;
        super.B0();
    }

    /**
     * First matching style wins: material does nothing, then flat buttons, then lap layout, then
     * round buttons.
     */
    public final void applyButtonStyles() {
        if (ThemeColors.materialStyle) return;

        if (usesFlatButtons()) {
            applyFlatButtonStyles();
            return;
        }

        if (isLapLayoutEnabled()) {
            refreshButtons();
            return;
        }

        styleRoundButton(startPauseButton, ThemeColors.defaultColor);
        styleRoundButton(resetButton, ThemeColors.defaultColor);
        // The lap button takes the accent colour once at least one lap exists.
        styleRoundButton(lapButton, (lapCount > 0) ? ThemeColors.accentColor : ThemeColors.defaultColor);

        styleBottomButton(resetButton);
        styleBottomButton(lapButton);
    }

    /**
     * Returns true only when the click was handled because the stopwatch was stopped and idle.
     */
    public final boolean handleMainButtonIfIdle() {
        if (!isStoppedIdle()) return false;
        onMainButtonClick();
        return true;
    }

    /**
     * Undoes only the vertical changes (height, bottom margin, padding) for each button whose
     * values were saved.
     */
    public final void restoreButtonLayouts() {
        if (lapButton != null && lapButtonParamsSaved) {
            ViewGroup.LayoutParams lp = lapButton.getLayoutParams();
            if (lp instanceof ConstraintLayout.LayoutParams) {
                ConstraintLayout.LayoutParams clp = (ConstraintLayout.LayoutParams) lp;
                clp.height = lapButtonHeight;
                clp.bottomMargin = lapButtonBottomMargin;
                lapButton.setLayoutParams(clp);
            }
            lapButton.setPadding(lapButtonPaddingLeft, lapButtonPaddingTop,
                    lapButtonPaddingRight, lapButtonPaddingBottom);
        }

        if (resetButton != null && resetButtonParamsSaved) {
            ViewGroup.LayoutParams lp = resetButton.getLayoutParams();
            if (lp instanceof ConstraintLayout.LayoutParams) {
                ConstraintLayout.LayoutParams clp = (ConstraintLayout.LayoutParams) lp;
                clp.height = resetButtonHeight;
                clp.bottomMargin = resetButtonBottomMargin;
                resetButton.setLayoutParams(clp);
            }
            resetButton.setPadding(resetButtonPaddingLeft, resetButtonPaddingTop,
                    resetButtonPaddingRight, resetButtonPaddingBottom);
        }
        buttonsVerticalAdjusted = false;
    }

    /**
     * Styles a text view as a chip, or with bgOn false puts back the look it had before its first
     * styling.
     */
    public final void styleTextChip(TextView chip, boolean bgOn, boolean alignStart) {
        if (chip == null) return;
        IconState snap = styleStates.get(chip);
        // The snapshot is taken once per view, so later calls always restore the very first look,
        // not the previous one.
        if (snap == null) {
            snap = new IconState();
            snap.background = chip.getBackground();
            snap.paddingLeft = chip.getPaddingLeft();
            snap.paddingTop = chip.getPaddingTop();
            snap.paddingRight = chip.getPaddingRight();
            snap.paddingBottom = chip.getPaddingBottom();
            snap.minHeight = chip.getMinHeight();
            snap.textColor = chip.getCurrentTextColor();
            snap.gravity = chip.getGravity();
            styleStates.put(chip, snap);
        }
        if (!bgOn) {
            chip.setBackground(snap.background);
            chip.setPadding(snap.paddingLeft, snap.paddingTop,
                    snap.paddingRight, snap.paddingBottom);
            chip.setMinHeight(snap.minHeight);
            chip.setTextColor(snap.textColor);
            chip.setGravity(snap.gravity);
            return;
        }
        if (alignStart) {
            // Start-aligned chips are filled with the accent colour once laps exist, otherwise the
            // inactive colour, with text coloured to match.
            int bg = lapCount > 0 ? ThemeColors.accentColor : ThemeColors.inactiveColor;
            Drawable d = new RoundedDrawable(bg,
                    ThemeColors.outlineColor(bg),
                    false);
            chip.setBackground(d);
            chip.setTextColor(getAccentTextColor(bg));
        } else if (ThemeColors.altLayoutEnabled && focusViewMode == 1
                && !isLandscapeAttached() && chip == flipCurrentLapCard) {
            chip.setBackground(new RoundedDrawable(false));
        } else if (!(chip.getBackground() instanceof RoundedDrawable)) {
            chip.setBackground(new RoundedDrawable());
        }
        float d = getResources().getDisplayMetrics().density;
        // Horizontal padding 8 dp for start-aligned chips, 12 dp otherwise; vertical 4 dp with the
        // big time visible, else 2 or 3 dp. At density 2.0 a centred chip gets 24 px by 6 px.
        int px = Math.round((alignStart ? 8f : 12f) * d);
        int py = Math.round((isBigTimeVisible() ? 4f
                : alignStart ? 2f : 3f) * d);
        chip.setPadding(px, py, px, py);
        chip.setMinHeight(Math.round(26f * d));
        // Same condition as the background choice above, so the current lap card in the alternate
        // portrait layout is start-aligned while other chips are centred.
        if (chip == flipCurrentLapCard && ThemeColors.altLayoutEnabled
                && focusViewMode == 1 && !isLandscapeAttached()) {
            chip.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            int gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            chip.setGravity(gravity);
        } else {
            chip.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            chip.setGravity(Gravity.CENTER);
        }
    }

    /**
     * The lap icon is tinted with the accent colour only when laps exist; null leaves it untinted.
     */
    public final void applyRetroButtons() {
        updateStartButtonIcon();
        setButtonIcon(lapButton, R.drawable.lap_retro_btn,
                (lapCount > 0) ? Integer.valueOf(ThemeColors.accentColor) : null, true, false);
        setButtonIcon(resetButton, R.drawable.reset_retro_btn,
                ThemeColors.defaultColor, true, false);
        refreshBigTimeBar();
    }

    /**
     * Acts only in focus mode with view mode 1, leaving focus mode; returns whether it did.
     */
    public final boolean handleFocusToggle() {
        if (!focusMode || focusViewMode != 1) return false;
        if (ThemeColors.altLayoutEnabled) {
            setFocusMode(false, true);
            return true;
        }
        setFocusMode(false, true);
        return true;
    }

    public final void restoreResetButtonLayout() {
        if (resetButton == null || !resetButtonParamsSaved) return;
        ViewGroup.LayoutParams lp = resetButton.getLayoutParams();
        if (lp instanceof ConstraintLayout.LayoutParams) {
            ConstraintLayout.LayoutParams clp = (ConstraintLayout.LayoutParams) lp;
            clp.width = resetButtonWidth;
            clp.rightMargin = resetButtonRightMargin;
            clp.setMarginEnd(resetButtonMarginEnd);
            resetButton.setLayoutParams(clp);
        }

        resetButton.setPadding(resetButtonPaddingLeft, resetButtonPaddingTop,
                resetButtonPaddingRight, resetButtonPaddingBottom);
        resetButtonHorizontalAdjusted = false;
    }

    /**
     * Makes the delay arc take the same constraints, margins and size as the stopwatch view so it
     * sits exactly over it; does nothing unless both use ConstraintLayout params.
     */
    public final void copyLayoutToDelayArc() {
        if (stopwatchView == null || delayArcView == null) return;
        ViewGroup.LayoutParams src = stopwatchView.getLayoutParams();
        ViewGroup.LayoutParams dst = delayArcView.getLayoutParams();
        if (!(src instanceof ConstraintLayout.LayoutParams) || !(dst instanceof ConstraintLayout.LayoutParams)) return;

        ConstraintLayout.LayoutParams in = (ConstraintLayout.LayoutParams) src;
        ConstraintLayout.LayoutParams to = (ConstraintLayout.LayoutParams) dst;

        // These fields are copied one to one from the stopwatch view's params.
        to.i = in.i;
        to.j = in.j;
        to.k = in.k;
        to.l = in.l;
        to.t = in.t;
        to.s = in.s;
        to.u = in.u;
        to.v = in.v;

        // Margins
        to.leftMargin = in.leftMargin;
        to.topMargin = in.topMargin;
        to.rightMargin = in.rightMargin;
        to.bottomMargin = in.bottomMargin;

        to.G = in.G;
        to.H = in.H;

        // Dimensions
        to.width = in.width;
        to.height = in.height;

        // Reassigning the params makes the arc view lay itself out again with the copied values.
        delayArcView.setLayoutParams(to);
    }

}
