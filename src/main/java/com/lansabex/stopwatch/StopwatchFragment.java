package com.lansabex.stopwatch;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.ReplacementSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.Insets;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.lansabex.stopwatch.widget.StopwatchWidgetProvider;
import com.ncorti.slidetoact.SlideToActView;
import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;
import unnamed.AnalyticsLogger;
import unnamed.ButtonRowItem;
import unnamed.DelayStartState;
import unnamed.ElapsedTimer;
import unnamed.LapStore;
import unnamed.LapsFragment;
import unnamed.RoundedDrawable;
import unnamed.ShareMenu;
import unnamed.StopwatchState;
import unnamed.ThemeColors;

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
    public ImageButton lapButton;
    public int defaultWidth;
    public String animatedText;
    public TextView bigTimeView;
    public String animatedSecondaryText;
    public LinearLayout flipLapRow;
    public int mainBottomAnchor;
    public TextView flipLapNumberCard;
    public ValueAnimator textAnimator;
    public TextView flipCurrentLapCard;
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
    public boolean buttonsVerticalAdjusted;
    public boolean lapButtonParamsSaved;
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
    public int lapButtonPaddingTop;
    public int lapButtonPaddingRight;
    public int lapButtonPaddingBottom;
    public TextView timeText;
    public boolean resetButtonParamsSaved;
    public int bottomPadding;
    public boolean resetButtonHorizontalAdjusted;
    public int cachedTextIdentity;
    public ElapsedTimer elapsedTimer;
    public Thread timerThread;
    public Context context;
    public int resetButtonWidth;
    public View container;
    public FragmentActivity hostActivity;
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
    public ConstraintSet constraintSet;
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
    public SensorManager sensorManager;
    public DelayStartArcView delayArcView;
    public Snackbar snackbar;
    public TextView snackbarText;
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
            FragmentActivity activity = getActivity();
            if (activity != null) {
                snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), "", 1500);
                View view = snackbar.getView();
                snackbarText = view.findViewById(R.id.snackbar_text);
                snackbarText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_pan_tool_24dp, 0, 0, 0);
                view.getBackground().setTint(ThemeColors.snackbarColor);
                snackbarText.setCompoundDrawablePadding(50);
                view.setClickable(false);
            }
            switch (MainActivity.proximityMoveStopwatch) {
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
                        startTimer();
                        snackbar.setText(getResources().getString(R.string.start));
                    }
                    break;
                case "add_lap":
                    snackbar.setText(getResources().getString(R.string.lap));
                    recordLap();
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
            if (MainActivity.proximityMoveStopwatch.equals("none")) {
                snackbar.setText(getResources().getString(R.string.none));
            }
            // Colour is applied after the text is chosen so every branch gets the same colour.
            snackbarText.setTextColor(ThemeColors.textColor);
            snackbar.show();
        }
    };

    public final BroadcastReceiver widgetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent is ignored; a reset is handled first and ends the call.
            if (intent != null) {
                String action = intent.getAction();
                if ("com.lansabex.stopwatch.widget.action.STOPWATCH_WIDGET_RESET_TRIGGERED".equals(action)) {
                    clearSavedState();
                    return;
                }
                if ("com.lansabex.stopwatch.widget.action.STOPWATCH_WIDGET_STATE_CHANGED".equals(action)) {
                    refreshStoppedState();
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
                restoreDelayStart();
                long millisUntilFinished = intent.getLongExtra("millisUntilFinished", 0L);
                if (findViews()) {
                    // Whole seconds rounded up so the last second reads 1, not 0: 2500 ms shows 3,
                    // 999 ms shows 1, and exactly 2000 ms shows 3.
                    centerNumber.setText("" + (millisUntilFinished / 1000L + 1L));
                    delayArcView.remainingMillis = millisUntilFinished;
                    delayArcView.invalidate();
                }
                if (isSensorActive() && startPauseButton != null) {
                    startPauseButton.invalidate();
                }
                if (focusViewMode == 1) {
                    // A null elapsed time is shown as zero.
                    updateDisplay(elapsedMillis != null ? elapsedMillis.longValue() : 0L);
                }
            } else if (finished) {
                restoreIdleViews();
                startTimer();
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
                    || isDelayRunning() && !isSensorActive();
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
            restoreDelayCountdown();
        } else if (delayStartState == DelayStartState.FINISHED || delayStartState == DelayStartState.INACTIVE
                || state != StopwatchState.STOPPED) {
            restoreIdleViews();
        }
        updateLapViews();
        // Lap layout applies only outside the compact layout, and the lap button is updated only
        // when laps exist.
        if (isLapLayoutEnabled() && !isCompactLayout()) {
            if (hasLaps()) {
                updateFlagButtonColor(false);
            }
            resetButtonIcons();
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
        return isAdded() && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Appends a 14 dp crown after the text when enabled; at density 2.0 the icon is 28 px square.
     */
    private CharSequence withPremiumIcon(String text) {
        if (!ThemeColors.isPremium) {
            Drawable icon = AppCompatResources.getDrawable(requireContext(), R.drawable.crown_premium_24px);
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

    private Insets computeWindowInsets(View view, WindowInsetsCompat insets) {
        if (getActivity() instanceof MainActivity) {
            return ((MainActivity) getActivity()).computeStatusInsets(view, insets);
        }
        // Without a MainActivity host, null insets give EMPTY; otherwise system bars and display
        // cutout are combined.
        if (insets == null) return Insets.NONE;
        return insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        setHasOptionsMenu(true);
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
    public void onDestroy() {
        if (getActivity() != null && getActivity().getWindow() != null) {
            View decorView = getActivity().getWindow().getDecorView();
            if (decorView != null) {
                // Drops the listener from the decor view so the window no longer holds this
                // fragment.
                decorView.setOnSystemUiVisibilityChangeListener(null);
            }
        }
        systemUiListener = null;
        super.onDestroy();
    }

    /**
     * First matching style wins: material does nothing, then flat buttons, then lap layout, then
     * round buttons.
     */
    public final void applyButtonStyles() {
        if (ThemeColors.materialStyle) return;

        if (isBigTimeAllowed()) {
            applyBigTimeButtons();
            return;
        }

        if (isLapLayoutEnabled()) {
            refreshButtons();
            return;
        }

        styleRoundButton(startPauseButton, ThemeColors.textColor);
        styleRoundButton(resetButton, ThemeColors.textColor);
        // The lap button takes the accent colour once at least one lap exists.
        styleRoundButton(lapButton, (lapCount > 0) ? ThemeColors.accentColor : ThemeColors.textColor);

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
                ThemeColors.textColor, true, false);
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
        to.topToTop = in.topToTop;
        to.topToBottom = in.topToBottom;
        to.bottomToTop = in.bottomToTop;
        to.bottomToBottom = in.bottomToBottom;
        to.startToStart = in.startToStart;
        to.startToEnd = in.startToEnd;
        to.endToStart = in.endToStart;
        to.endToEnd = in.endToEnd;

        // Margins
        to.leftMargin = in.leftMargin;
        to.topMargin = in.topMargin;
        to.rightMargin = in.rightMargin;
        to.bottomMargin = in.bottomMargin;

        to.horizontalBias = in.horizontalBias;
        to.verticalBias = in.verticalBias;

        // Dimensions
        to.width = in.width;
        to.height = in.height;

        // Reassigning the params makes the arc view lay itself out again with the copied values.
        delayArcView.setLayoutParams(to);
    }

    private static final int IMMERSIVE_SYSTEM_UI_FLAGS = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN;
    public int bigTimeOffset;
    public int bottomBtnHeight;
    public TextView centerNumber;
    public int customHeight = -1;
    public int customWidth = -1;
    public boolean resetPending;
    public int savedBottomMargin;
    public int savedBottomToBottom;
    public int savedBottomToTop;
    public int savedEndToEnd;
    public int savedEndToStart;
    public int savedLeftMargin;
    public int savedRightMargin;
    public int savedStartToEnd;
    public int savedStartToStart;
    public int savedTopMargin;
    public int savedTopToBottom;
    public int savedTopToTop;
    public int basePaddingBottom;
    public int basePaddingLeft;
    public int basePaddingRight;
    public int lastWidth;
    public int bottomBarHeight;
    public float hintBias;
    public int hintStartTarget;
    public int lastHeight;
    public boolean refreshPending;
    public int bottomMargin;
    public boolean constraintSetReady;
    public int basePaddingTop;
    private static final int LAYOUT_MODE_CLASSIC = 0;
    private static final int LAYOUT_MODE_FOCUSED = 1;
    public static final int LAYOUT_MODE_PROGRESS = 2;
    private static final String DELAY_START_STATE = "DELAY_START_STATE";
    private static final String DELAY_START_TIME = "DELAY_START_TIME";
    private static final String LAP_COUNTER = "LAP_COUNTER";
    private static final String LAST_LAP_TIME = "LAST_LAP_TIME";
    private static final String LAST_LAP_TOTAL_TIME = "LAST_LAP_TOTAL_TIME";
    private static final String START_TIME = "START_TIME";
    private static final String STOPWATCH_STATE = "STOPWATCH_STATE";
    private static final String SW_PREFS = "MainActivity";
    private static final int VIEW_MODE_NORMAL = 0;
    private static final int VIEW_MODE_RETRO = 1;
    public int hintBottomToBottom;
    public int hintBottomToTop;
    public int hintEndToEnd;
    public int hintEndToStart;
    public int hintStartToEnd;
    public int hintTopToBottom;
    public int hintTopToTop;
    public int mainBottomToBottom;
    public int mainBottomToTop;
    public int mainTopToBottom;
    public int mainTopToTop;
    public float mainVerticalBias;


    public final void applyStartButtonDrawable() {
        Drawable drawable = createStartButtonDrawable();
        ImageView button = this.startPauseButton;
        if (drawable != null) {
            applyButtonDrawable(button, drawable);
            return;
        }
        setButtonIcon(button, R.drawable.start_retro_btn, ThemeColors.accentColor, true, false);
    }


    public final void restoreIdleViews() {
        boolean viewsFound = findViews();
        updateStartButtonEnabled();
        updateControlVisibility();
        // The centre number and delay arc are hidden only when findViews reports that the views
        // were found.
        if (viewsFound) {
            centerNumber.setVisibility(View.INVISIBLE);
            delayArcView.setVisibility(View.INVISIBLE);
        }
        if (isCompactLayout()) {
            updateLapViews();
        }
        // Focus view mode 1 also redraws the display, using zero when there is no elapsed value
        // yet.
        if (focusViewMode == 1) {
            updateLandscapeLayout();
            Long elapsed = this.elapsedMillis;
            updateDisplay(elapsed != null ? elapsed.longValue() : 0L);
        }
    }


    public final void restoreFromDelayStart() {
        ensurePrefs();
        SharedPreferences prefs = this.prefs;
        if (prefs == null) {
            return;
        }
        // A missing key reads as INACTIVE. A stored name that matches no constant makes valueOf
        // throw IllegalArgumentException.
        DelayStartState dss = DelayStartState.valueOf(
                prefs.getString("DELAY_START_STATE", String.valueOf(DelayStartState.INACTIVE)));
        if (dss == DelayStartState.RUNNING) {
            restoreDelayStart();
            return;
        }
        // A stopped delay counts as a paused countdown only while the stopwatch itself is also
        // STOPPED. This rule must stay in step with isDelayStartActive.
        if (dss == DelayStartState.STOPPED && state == StopwatchState.STOPPED) {
            restoreDelayCountdown();
            return;
        }
        restoreIdleViews();
    }


    public final void setButtonIcon(View view, int drawableRes, Integer tint, boolean tinted, boolean active) {
        if (view instanceof ImageView && !ThemeColors.flipClockStyle) {
            Drawable drawable = createButtonDrawable(drawableRes, tint, tinted, active);
            if (drawable != null) {
                applyButtonDrawable(view, drawable);
            }
        }
    }


    public final void applyImmersiveMode(Window window, View view) {
        if (focusMode) {
            // Legacy flags and the insets controller are both applied. The flags cover sticky
            // immersive, layout behind the bars, and hidden bars.
            view.setSystemUiVisibility(IMMERSIVE_SYSTEM_UI_FLAGS);
            WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, view);
            if (controller != null) {
                controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                controller.setAppearanceLightStatusBars(false);
                // A light navigation bar appearance needs API 26 or later. It is chosen when the
                // background is not dark.
                if (Build.VERSION.SDK_INT >= 26) {
                    controller.setAppearanceLightNavigationBars(
                            !ThemeColors.isDarkColor(ThemeColors.backgroundColor));
                }
                controller.hide(WindowInsetsCompat.Type.systemBars());
            }
        }
    }


    public final void updateStartButtonEnabled() {
        View button = this.startPauseButton;
        if (button != null) {
            button.setEnabled(true);
            startPauseButton.setClickable(true);
            // The button stays enabled in every state. Only the retro style dims it to half alpha
            // while not running.
            if (ThemeColors.flipClockStyle) {
                if (state == StopwatchState.RUNNING) {
                    startPauseButton.setAlpha(1.0F);
                    return;
                }
                startPauseButton.setAlpha(0.5F);
            }
        }
    }


    public final void updateLapLabel() {
        // All three flip views must exist, and flip laps must be on in focus view mode 1.
        if (flipLapRow != null && flipLapNumberCard != null && flipCurrentLapCard != null
                && isAdded() && ThemeColors.flipClockStyle && focusViewMode == 1) {
            // Focus mode hides the whole flip row. Otherwise only the number card is hidden, and
            // the current lap card copies the lap text colour, or the theme colour when there is
            // no lap text.
            if (focusMode) {
                flipLapRow.setVisibility(View.GONE);
                return;
            }
            flipLapNumberCard.setVisibility(View.GONE);
            TextView lapText = this.currentLapText;
            int color = lapText != null ? lapText.getCurrentTextColor() : ThemeColors.textColor;
            flipCurrentLapCard.setTextColor(color);
            flipCurrentLapCard.setText(buildLapSummary());
        }
    }


    public final void applyButtonDrawable(View view, Drawable drawable) {
        // Does nothing in the retro style or for views that are not ImageViews; setButtonIcon has
        // the same guard.
        if (view instanceof ImageView && !ThemeColors.flipClockStyle) {
            ImageView imageView = (ImageView) view;
            // Earlier tints and filters are cleared before the new drawable is set, so they do not
            // carry over. tintIcon then applies the current tint.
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
            Drawable current = imageView.getDrawable();
            if (current != null) {
                current.invalidateSelf();
            }
            imageView.invalidate();
        }
    }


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
        // Same rule restoreFromDelayStart uses to choose between the countdown and the idle views.
        return dss == DelayStartState.STOPPED && state == StopwatchState.STOPPED;
    }


    public final void updateLandscapeLayout() {
        if (isAdded() && timeText != null) {
            // Acts only in portrait orientation with focus view mode 1. Lap text shows only
            // outside focus mode and only once there is at least one lap.
            if (focusViewMode == 1
                    && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                layoutLapText(!focusMode && lapCount > 0, !focusMode);
            }
        }
    }


    public final void applyButtonLayout(ImageView view) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if (layoutParams instanceof ConstraintLayout.LayoutParams) {
            ConstraintLayout.LayoutParams clp = (ConstraintLayout.LayoutParams) layoutParams;
            int size = getBottomBtnHeight();
            // The side margin is at least 34 dp, or 65% of the button size if that is larger. At
            // density 3 with 120 px buttons, max(102, 78) = 102 px.
            int sideMargin = Math.max(dpToPixels(34), Math.round(size * 0.65F));
            clp.width = size;
            clp.height = size;
            clp.bottomMargin = getDelayIconSize();
            clp.horizontalWeight = 0.0F;
            clp.topToTop = ConstraintLayout.LayoutParams.UNSET;
            clp.topToBottom = ConstraintLayout.LayoutParams.UNSET;
            clp.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
            clp.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
            // The lap button is anchored to the parent's start edge and reset to its end edge;
            // start/pause is centred between both. Views matching none of these keep their
            // horizontal constraints.
            if (view == lapButton) {
                clp.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
                clp.startToEnd = ConstraintLayout.LayoutParams.UNSET;
                clp.endToStart = ConstraintLayout.LayoutParams.UNSET;
                clp.endToEnd = ConstraintLayout.LayoutParams.UNSET;
                clp.leftMargin = sideMargin;
                // Both the absolute and the relative margins are set, so the result does not
                // depend on which one the layout resolves.
                clp.setMarginStart(sideMargin);
                clp.rightMargin = 0;
                clp.setMarginEnd(0);
            } else if (view == resetButton) {
                clp.startToStart = ConstraintLayout.LayoutParams.UNSET;
                clp.startToEnd = ConstraintLayout.LayoutParams.UNSET;
                clp.endToStart = ConstraintLayout.LayoutParams.UNSET;
                clp.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
                clp.rightMargin = sideMargin;
                clp.setMarginEnd(sideMargin);
                clp.leftMargin = 0;
                clp.setMarginStart(0);
            } else if (view == startPauseButton) {
                clp.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
                clp.startToEnd = ConstraintLayout.LayoutParams.UNSET;
                clp.endToStart = ConstraintLayout.LayoutParams.UNSET;
                clp.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
                clp.leftMargin = 0;
                clp.rightMargin = 0;
                clp.setMarginStart(0);
                clp.setMarginEnd(0);
            }
            view.setLayoutParams(clp);
        }
        // Elevation is cleared even when the params are not ConstraintLayout params.
        view.setElevation(0.0F);
    }


    public final boolean isDelayRunning() {
        ensurePrefs();
        SharedPreferences prefs = this.prefs;
        if (prefs == null) return false;
        return DelayStartState.valueOf(
                prefs.getString("DELAY_START_STATE", String.valueOf(DelayStartState.INACTIVE)))
                == DelayStartState.RUNNING;
    }


    public final void resumeStopwatch() {
        state = StopwatchState.RUNNING;
        timeText.clearAnimation();

        // The timer's base is taken from the wall clock at the moment of resuming.
        long baseTime = System.currentTimeMillis() - startTime;
        ElapsedTimer timer = new ElapsedTimer(getContext(), baseTime, getActivity());
        elapsedTimer = timer;
        timer.baseMillis = baseTime;
        // The timer is fully set up before its thread starts, and state is already RUNNING when
        // the thread first runs.
        timer.prepare();

        AnalyticsLogger.logEvent(getContext(), "resume", startTime, lapCount);

        (timerThread = new Thread(elapsedTimer)).start();
        updateControls();

        // The host is dereferenced here without a check, so it must be set before resuming.
        SharedPreferences mPrefs = hostActivity.getPreferences(Context.MODE_PRIVATE);
        // Locks are reapplied only when this saved flag is true; when it is absent, it defaults to
        // false.
        if (mPrefs.getBoolean("lockSwArray_3", false)) {
            restoreLocks(mPrefs);
        }

        if (getActivity() != null) {
            ((StopwatchApplication) getActivity().getApplication())
                    .startStopwatchService(elapsedTimer.baseMillis);
        }
        if (MainActivity.resumeBeep) ThemeColors.handleTimerAction(getContext());

        // State is saved last, so the stored values already reflect RUNNING and the new timer.
        saveStateToPrefs();
    }


    public final void updateStartButtonIcon() {
        DelayStartState delayState = getDelayStartState();
        if (isStoppedInState(delayState)) {
            applyStartButtonDrawable();
            return;
        }
        // The pause icon shows only while RUNNING; every other state shows the start icon.
        int drawableRes = state == StopwatchState.RUNNING
                ? R.drawable.pause_retro_btn
                : R.drawable.start_retro_btn;
        // The active look applies only when not running and canResetWithDelay allows it for this
        // delay state.
        boolean active = state != StopwatchState.RUNNING && canResetWithDelay(delayState);
        if (startPauseButton != null) {
            startPauseButton.setImageTintList(null);
            startPauseButton.clearColorFilter();
        }
        setButtonIcon(startPauseButton, drawableRes, ThemeColors.accentColor, true, active);
    }


    public final void layoutTimerView() {
        if (!isAdded() || getView() == null || stopwatchView == null
                || isCompactLayout()
                || ThemeColors.flipClockStyle
                || focusViewMode != 0) return;
        View cont = getView().findViewById(R.id.stopwatch_container);
        if (cont == null) {
            layoutCenterPortrait();
            return;
        }

        // Padding is subtracted so the ring is sized to the container's content area, not its
        // outer bounds.
        int availW = cont.getWidth() - cont.getPaddingLeft() - cont.getPaddingRight();
        int availH = cont.getHeight() - cont.getPaddingTop() - cont.getPaddingBottom();
        // A container of 2 px or less in either direction is treated as not yet measured, so only
        // the centre text is laid out and the ring keeps its current params.
        if (availW <= 2 || availH <= 2) {
            layoutCenterPortrait();
            return;
        }

        // Worked example at density 2 with a 1000 x 1200 px content area: gapPx = 12, maxH = 1188
        // and size = min(1000, 1188) = 1000. Then free = 1200 - 1000 - 12 = 188, topPx = 94 and
        // bottomPx = 94 + 12 = 106.
        int gapPx = (int) (6 * getResources().getDisplayMetrics().density);
        int maxH = Math.max(2, availH - gapPx);
        int size = Math.min(Math.max(1, availW), maxH);
        if (size < 2) size = 2;
        int free = Math.max(0, availH - size - gapPx);
        int topPx = free / 2;
        // The gap is always added below the ring, and any odd pixel from the split also goes to
        // the bottom.
        int bottomPx = free - topPx + gapPx;

        ViewGroup.LayoutParams lpSw = stopwatchView.getLayoutParams();
        if (lpSw instanceof ConstraintLayout.LayoutParams) {
            ConstraintLayout.LayoutParams clp = (ConstraintLayout.LayoutParams) lpSw;
            // In ConstraintLayout, 0 is the parent id and -1 leaves a constraint unset, so the
            // ring is centred in the parent on both axes.
            clp.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
            clp.topToBottom = ConstraintLayout.LayoutParams.UNSET;
            clp.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
            clp.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
            clp.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
            clp.startToEnd = ConstraintLayout.LayoutParams.UNSET;
            clp.endToStart = ConstraintLayout.LayoutParams.UNSET;
            clp.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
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

        copyLayoutToDelayArc();

        updateCenterSize();
        layoutCenterPortrait();
    }


    public final void reattachViews() {
        if (!isAdded() || focusMode || getView() == null) return;
        View root = getView();
        View cont = root.findViewById(R.id.stopwatch_container);
        ViewCompat.requestApplyInsets(root);
        if (cont != null) ViewCompat.requestApplyInsets(cont);
        clearSurfaceLayout();
        updateControlVisibility();
        updateControls();
        // Without an elapsed value, the display shows zero.
        if (elapsedMillis != null) updateDisplay(elapsedMillis);
        else updateDisplay(0L);
        scheduleLayoutUpdate();
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Only the compact layout is refreshed when the page becomes visible.
        if (isVisibleToUser && isAdded() && getView() != null && isCompactLayout()) {
            refreshOnLayout();
        }
    }


    public final void applyBottomMargins() {
        // Runs only for focus view modes other than 0 and 2, outside the retro style and the
        // compact layout.
        if (isAdded() && !ThemeColors.flipClockStyle && !isCompactLayout()
                && focusViewMode != 2
                && focusViewMode != 0) {
            int margin = (int) getResources().getDimension(R.dimen.custom_view_margin);
            if (stopwatchView != null) {
                ViewGroup.LayoutParams lpSw = stopwatchView.getLayoutParams();
                if (lpSw instanceof ConstraintLayout.LayoutParams) {
                    ViewGroup.MarginLayoutParams clp = (ConstraintLayout.LayoutParams) lpSw;
                    // setMargins replaces all four margins, so any top or side margin is cleared.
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


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_lock_timers) {
            showLockDialog();
        } else if (item.getItemId() == R.id.action_delay_countdown) {
            showDelayStartDialog();
        } else if (item.getItemId() == R.id.menu_focus_mode) {
            showElapsed();
        } else if (item.getItemId() == R.id.menu_focus_layout) {
            showLayoutPicker();
        }
        return super.onOptionsItemSelected(item);
    }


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
                        clp.topToTop = R.id.stopwatchView;
                        clp.topToBottom = ConstraintLayout.LayoutParams.UNSET;
                        clp.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
                        clp.bottomToBottom = R.id.stopwatchView;
                        clp.startToStart = R.id.stopwatchView;
                        clp.startToEnd = ConstraintLayout.LayoutParams.UNSET;
                        clp.endToStart = ConstraintLayout.LayoutParams.UNSET;
                        clp.endToEnd = R.id.stopwatchView;
                        clp.leftMargin = margin;
                        clp.topMargin = margin;
                        clp.rightMargin = margin;
                        clp.bottomMargin = margin;
                    } else {
                        // Outside the compact layout, the constraints and margins captured from
                        // the inflated layout are put back. This undoes any earlier switch to the
                        // compact placement.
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
                    // The retro style ignores custom sizes except in focus view mode 1.
                    boolean useDefaultSize = ThemeColors.flipClockStyle && focusViewMode != 1;
                    int width;
                    if (useDefaultSize) {
                        width = defaultWidth;
                    } else {
                        // A custom width or height of 0 or less, including the initial -1, falls
                        // back to the layout default.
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
                    // A positive lap button size overrides both dimensions and makes the button
                    // square.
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


    public final void syncLapsFragment() {
        FragmentActivity host = this.hostActivity;
        if (host != null) {
            // Looks the laps fragment up by its tag for index 1. If that fragment has not been
            // created yet, nothing is synced.
            LapsFragment lf = (LapsFragment) host.getSupportFragmentManager()
                    .findFragmentByTag(MainActivity.getFragmentTag(1));
            if (lf != null) {
                lf.syncLaps();
            }
        }
    }


    public final void applyFocusMode() {
        if (focusMode && isAdded()) {
            if (getActivity() != null) {
                // The app bar and toolbar are each looked up and hidden only if present.
                View appbar = getActivity().findViewById(R.id.app_bar);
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


    public final void resetContainerInsets() {
        // Skipped in the compact layout and in focus mode.
        if (isAdded() && getView() != null && !isCompactLayout() && !focusMode) {
            View cont = getView().findViewById(R.id.stopwatch_container);
            if (cont != null) {
                ViewCompat.requestApplyInsets(cont);
            }
            clearSurfaceLayout();
        }
    }


    // Pins the lap views to the top of the parent, or back below the time text
    public final void moveLapViewsToTop(boolean toTop) {
        if (getView() != null) {
            // The landscape check runs only while the fragment is added.
            if (isAdded()) {
                int orientation = getResources().getConfiguration().orientation;
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    return;
                }
            }
            View lapContainer = getView().findViewById(R.id.current_lap_container);
            View lapView = currentLapView;
            if (lapView != null) {
                ViewGroup.LayoutParams layoutParams = lapView.getLayoutParams();
                if (layoutParams instanceof ConstraintLayout.LayoutParams) {
                    ConstraintLayout.LayoutParams clp = (ConstraintLayout.LayoutParams) layoutParams;
                    // The current lap view, previous lap text and lap container always receive the
                    // same constraints. At the top they are 10 dp below the parent's top edge (30
                    // px at density 3); otherwise they sit directly under the time text.
                    if (toTop) {
                        clp.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
                        clp.topToBottom = ConstraintLayout.LayoutParams.UNSET;
                        clp.topMargin = (int) (getResources().getDisplayMetrics().density * 10.0F);
                    } else {
                        clp.topToTop = ConstraintLayout.LayoutParams.UNSET;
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
                        clp.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
                        clp.topToBottom = ConstraintLayout.LayoutParams.UNSET;
                        clp.topMargin = (int) (getResources().getDisplayMetrics().density * 10.0F);
                    } else {
                        clp.topToTop = ConstraintLayout.LayoutParams.UNSET;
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
                        clp.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
                        clp.topToBottom = ConstraintLayout.LayoutParams.UNSET;
                        clp.topMargin = (int) (getResources().getDisplayMetrics().density * 10.0F);
                    } else {
                        clp.topToTop = ConstraintLayout.LayoutParams.UNSET;
                        clp.topToBottom = R.id.txt_stopwatch_time;
                        clp.topMargin = 0;
                    }
                    lapContainer.setLayoutParams(clp);
                }
            }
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


    public final boolean isLapAlignEnabled() {
        return false;
    }


    public final void refreshStoppedState() {
        if (isAdded() && getActivity() != null && getView() != null) {
            restoreStopwatchState();
            syncLapsFragment();
            updateControls();
            hideResetIfIdle();
            if (state == StopwatchState.STOPPED) {
                resetStopwatch(true);
                View view = getView();
                if (view != null) {
                    // Posting defers the reset until after the current message, such as a pending
                    // layout. The condition is checked again because the fragment may have been
                    // detached, or the stopwatch started, in the meantime.
                    view.post(() -> {
                        if (isAdded() && state == StopwatchState.STOPPED) {
                            updateDisplay(0L);
                            HSWMaterialView ring = stopwatchView;
                            if (ring != null) {
                                // The ring's time and both hand angles are zeroed directly, so it
                                // redraws at rest.
                                ring.currentTime = 0L;
                                ring.clockHandAngle = 0.0;
                                ring.timerAngle = 0.0;
                                ring.invalidate();
                            }
                        }
                    });
                }
            }
        }
    }


    public final void restoreRunningButtons() {
        // resetButton, lapButton and the host are used without checks and must already be set.
        resetPending = false;
        updateControls();
        saveUiLocked();
        resetButton.setImageResource(R.drawable.ic_replay_dialog_24dp);
        lapButton.setImageResource(R.drawable.ic_flag_24dp);
        if (isSensorActive()) {
            refreshButtonLayout();
        }
        // The options menu is rebuilt so its items match the restored running state.
        hostActivity.invalidateOptionsMenu();
    }


    public final boolean showsFlipLapRow() {
        // True under the same conditions in which updateLapLabel fills the flip row instead of
        // hiding it.
        return ThemeColors.flipClockStyle && focusViewMode == 1 && !focusMode;
    }


    /**
     * The timer is stopped first so that no pending tick writes a nonzero time over the reset
     * fields.
     */
    public final void resetStopwatch(boolean reschedule) {
        stopTimerThread();
        state = StopwatchState.STOPPED;
        Long zero = 0L;
        elapsedMillis = zero;
        startTime = 0L;
        lapCount = 0;
        currentLapTime = 0L;
        elapsed = zero;
        // The view keeps its own copy of the lap and time values and angles, so it is cleared as
        // well.
        if (stopwatchView != null) {
            stopwatchView.lapCount = 0;
            stopwatchView.timerDuration = 0L;
            stopwatchView.timerTime = 0L;
            stopwatchView.elapsedTime = 0L;
            stopwatchView.currentTime = 0L;
            stopwatchView.clockHandAngle = 0.0;
            stopwatchView.timerAngle = 0.0;
            stopwatchView.invalidate();
        }
        // updateDisplay runs on the UI thread and sets the field elapsed to zero again. Lap views
        // show 0 in the inactive colour.
        updateDisplay(zero);
        if (prevLapText != null) {
            setLapTime(prevLapText, 0L, ThemeColors.inactiveColor);
        }
        if (currentLapText != null) {
            setLapTime(currentLapText, 0L, ThemeColors.inactiveColor);
        }
        if (reschedule) {
            scheduleDisplayRefresh();
        }
    }


    /**
     * Big-time layout applies only outside zen mode.
     */
    public final boolean isBigTimeFocusActive() {
        return isFocusLayoutActive() && focusViewMode == 1 && !focusMode;
    }


    public final void saveFocusViewMode() {
        if (getActivity() == null) {
            return;
        }
        SharedPreferences.Editor editor = getActivity().getPreferences(Context.MODE_PRIVATE).edit();
        editor.putInt("sw_focus_view_mode", focusViewMode);
        editor.apply();
    }


    public final void positionButtons() {
        if (!isAdded() || getContext() == null) return;
        if (!isBigTimeAllowed()) return;
        if (bigTimeButtonBar == null || lapButton == null || resetButton == null) return;

        ViewGroup.LayoutParams lp = bigTimeButtonBar.getLayoutParams();
        if (!(lp instanceof ConstraintLayout.LayoutParams)) return;

        ConstraintLayout.LayoutParams clp = (ConstraintLayout.LayoutParams) lp;
        int buttonSize = getBottomBtnHeight();

        int barH = clp.height;
        if (barH <= 0) barH = dpToPixels(66);

        // The button is centred vertically in the bar but kept at least 6 dp from its top.
        // Example: a 200 px bar with 140 px buttons gives 30 px.
        int centeredTopMargin = Math.max(dpToPixels(6), (barH - buttonSize) / 2);
        int topMargin = centeredTopMargin + clp.bottomMargin;

        int parentW = 0;
        View parent = (View) bigTimeButtonBar.getParent();
        if (parent != null) parentW = parent.getWidth();

        int barW = clp.width;
        if (barW <= 0) barW = bigTimeButtonBar.getWidth();

        // Centering needs both widths, so before the first layout the bar is refreshed again once
        // layout has run.
        if (isBigTimeFocusActive() && (parentW <= 0 || barW <= 0)) {
            // Re-apply after the next layout pass.
            bigTimeButtonBar.post(this::refreshBigTimeBar);
            return;
        }

        int desiredCenterOffset = 0;
        if (isBigTimeFocusActive() && parentW > 0 && barW > 0) {
            // Example: a 1080 px parent and a 600 px bar give a 240 px offset on each side. A bar
            // wider than its parent gives 0.
            desiredCenterOffset = Math.max(0, (parentW - barW) / 2);
        }

        int leftMarginStart = isBigTimeFocusActive() ? desiredCenterOffset : clp.leftMargin;
        int rightMarginEnd = !isBigTimeFocusActive() ? clp.rightMargin : desiredCenterOffset;

        layoutButton(lapButton, leftMarginStart + centeredTopMargin, 0, topMargin);
        layoutButton(resetButton, 0, rightMarginEnd + centeredTopMargin, topMargin);
        applyCenterLayout(topMargin);
    }


    public final void layoutLapText(boolean belowLapNumber, boolean fullWidth) {
        if (timeText == null) {
            return;
        }
        ViewGroup.LayoutParams lp = timeText.getLayoutParams();
        if (!(lp instanceof ConstraintLayout.LayoutParams)) {
            return;
        }
        ConstraintLayout.LayoutParams clp = (ConstraintLayout.LayoutParams) lp;
        clp.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        clp.topToBottom = ConstraintLayout.LayoutParams.UNSET;
        clp.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        clp.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
        clp.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
        clp.startToEnd = ConstraintLayout.LayoutParams.UNSET;
        clp.endToStart = ConstraintLayout.LayoutParams.UNSET;
        clp.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
        clp.leftMargin = 0;
        clp.topMargin = 0;
        clp.rightMargin = 0;
        clp.bottomMargin = 0;
        // A full-width time sits higher, at a bias of 0.34. Below a lap number it sits at 0.4 with
        // an 8 dp gap.
        if (fullWidth) {
            clp.verticalBias = 0.34f;
            clp.topToBottom = ConstraintLayout.LayoutParams.UNSET;
        } else if (belowLapNumber) {
            clp.verticalBias = 0.4f;
            clp.topToTop = ConstraintLayout.LayoutParams.UNSET;
            clp.topToBottom = R.id.prev_lap_number;
            clp.topMargin = (int) (8.0f * getResources().getDisplayMetrics().density);
        } else {
            if (isFocusLayoutActive() && focusViewMode == 1) {
                clp.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;
                clp.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
                clp.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
                clp.topToBottom = ConstraintLayout.LayoutParams.UNSET;
                clp.topMargin = (int) (6.0f * getResources().getDisplayMetrics().density);
                clp.verticalBias = 0.0f;
                clp.width = ConstraintLayout.LayoutParams.MATCH_CONSTRAINT;
                clp.height = ConstraintLayout.LayoutParams.WRAP_CONTENT;
            } else {
                clp.verticalBias = 0.5f;
            }
        }
        timeText.setLayoutParams(clp);
        timeText.setSingleLine(false);
        // Exactly three lines keep the time text at a fixed height, so nearby views do not jump
        // when the text wraps.
        timeText.setMaxLines(3);
        timeText.setMinLines(3);
        moveLapViewsToTop(belowLapNumber);
    }


    public final boolean isPrimaryMode() {
        return isLapLayoutEnabled() && !isFocusLayoutActive();
    }


    /**
     * This uses apply(), so the write finishes in the background. saveStateSync writes the same
     * keys with commit(). Both must keep the same keys as clearSavedState.
     */
    public final void saveStateToPrefs() {
        Context ctx = getActivity();
        if (ctx == null) return;

        SharedPreferences.Editor editor = ctx
                .getSharedPreferences("MainActivity", Context.MODE_PRIVATE)
                .edit();

        editor.putString("STOPWATCH_STATE", String.valueOf(state));

        // A running timer's own start time comes before the field, which may lag behind it.
        if (elapsedTimer != null && elapsedTimer.isRunning()) {
            editor.putLong("START_TIME", elapsedTimer.getStartTime());
        } else {
            editor.putLong("START_TIME", startTime);
        }

        editor.putInt("LAP_COUNTER", lapCount);
        editor.putLong("LAST_LAP_TIME", currentLapTime);
        // With a null total this key is not written, and the stored value from before stays.
        if (elapsed != null) editor.putLong("LAST_LAP_TOTAL_TIME", elapsed);
        editor.apply();
        StopwatchWidgetProvider.refreshAllWidgets(ctx.getApplicationContext());
    }


    public final void refreshBigTimeBar() {
        // The bar is looked up lazily because the view may not exist when the fragment is created.
        if (!isAdded() || getContext() == null || getView() == null) return;
        if (bigTimeButtonBar == null) {
            bigTimeButtonBar = getView().findViewById(R.id.retro_big_time_button_bar);
        }
        if (bigTimeButtonBar == null) return;
        if (isBigTimeAllowed() && !focusMode) {
            styleButtonBackground();
            adjustLayoutWidth();
            bigTimeButtonBar.setVisibility(View.VISIBLE);

            positionButtons();
            bringButtonsToFront();

            // Layout runs now and again after the next pass, once the bar and its parent have been
            // measured.
            bigTimeButtonBar.post(() -> {
                if (isAdded() && getContext() != null && getView() != null) {
                    adjustLayoutWidth();
                    positionButtons();
                    bringButtonsToFront();
                }
            });
        } else {
            bigTimeButtonBar.setVisibility(View.GONE);
        }
    }


    /**
     * Each receiver is unregistered only if its flag is set. An IllegalArgumentException means it
     * was not registered, and the flag is cleared either way so teardown never runs twice.
     */
    @Override
    public void onPause() {
        super.onPause();

        try {
            if (isTimeReceiverRegistered) {
                hostActivity.unregisterReceiver(countdownReceiver);
                isTimeReceiverRegistered = false;
            }
        } catch (IllegalArgumentException ignored) {
            isTimeReceiverRegistered = false;
        }
        try {
            if (isTickReceiverRegistered && hostActivity != null) {
                hostActivity.unregisterReceiver(widgetReceiver);
                isTickReceiverRegistered = false;
            }
        } catch (IllegalArgumentException ignored) {
            isTickReceiverRegistered = false;
        }

        centerNumber = null;
        delayArcView = null;

        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
            handler.removeCallbacks(hideRunnable);
        }
        // State is written synchronously here so it is stored before teardown goes on.
        saveStateSync();
    }


    /**
     * When the big-time bar is disabled, the button keeps its layout.
     */
    public final void styleBottomButton(View b) {
        if (b == null) return;
        if (ThemeColors.bigTimeBarDisabled) return;

        ViewGroup.LayoutParams lp = b.getLayoutParams();
        if (!(lp instanceof ConstraintLayout.LayoutParams)) return;

        ConstraintLayout.LayoutParams clp = (ConstraintLayout.LayoutParams) lp;

        clp.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        clp.bottomMargin = getDelayIconSize();
        clp.width = getResources().getDimensionPixelSize(R.dimen.bottom_btn_width);
        clp.height = getResources().getDimensionPixelSize(R.dimen.bottom_btn_height);

        b.setLayoutParams(clp);
    }


    /**
     * This is true only in big-time mode while the bar is enabled.
     */
    public final boolean isBigTimeAllowed() {
        return !ThemeColors.bigTimeBarDisabled && focusViewMode == 1;
    }


    /**
     * Same as {@link #saveStateToPrefs()}, but written synchronously with commit().
     */
    public final void saveStateSync() {
        Context ctx = getActivity();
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

        editor.commit();
        StopwatchWidgetProvider.refreshAllWidgets(ctx.getApplicationContext());
    }


    // ---------------------------------------------------------------------------------------------
    // Display Logic
    // ---------------------------------------------------------------------------------------------
    public void updateDisplay(Long elapsed) {
        // hostActivity is set here. saveUiLocked and the receiver code in onPause rely on it.
        hostActivity = getActivity();
        if (hostActivity == null) return;

        // Work is posted to the UI thread. The fragment can detach before it runs, so the checks
        // are made again inside.
        hostActivity.runOnUiThread(() -> {
            // Strong guard: activity gone or view not ready
            if (getActivity() == null || !isAdded() || getView() == null) return;

            if (focusViewMode == 1) {
                if (isDelayStartActive()) {
                    updateTimeDisplay(getDelayStartMillis());
                } else {
                    // In big-time mode, portrait and landscape use different text layouts.
                    if (isAdded() && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        resetTimeView();
                        updateStackedTime(elapsed);

                    } else {
                        resetTimeView();
                        renderBigTime(elapsed);
                    }
                }

            } else {
                if (isAdded() && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    resetTimeView();
                    cancelAnimation();
                    if (bigTimeView != null) {
                        bigTimeView.setTranslationX(0);
                        bigTimeView.setTranslationY(0);
                    }
                    if (timeText != null)
                        ThemeColors.setTimeText(ThemeColors.formatTime(elapsed), timeText, timeText.getCurrentTextColor(), false);
                    if (bigTimeView != null) {
                        // The big time copies the normal time's text size once that size is known.
                        if (timeText != null && timeText.getTextSize() > 0) {
                            bigTimeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, timeText.getTextSize());
                        }
                        ThemeColors.setTimeText(ThemeColors.formatTime(elapsed), bigTimeView, ThemeColors.textColor, false);
                    }
                } else {
                    resetTimeView();
                    cancelAnimation();
                    if (timeText != null)
                        ThemeColors.setTimeText(ThemeColors.formatTime(elapsed), timeText,
                                ThemeColors.textColor, false);
                }
            }
            if (stopwatchView != null) {
                stopwatchView.currentTime = elapsed;
                stopwatchView.invalidate();
            }
            elapsedMillis = elapsed;
            long seconds = elapsed / 1000;

            // Keeping the second in step while not running stops a resume from acting on a
            // second already shown.
            if (state != StopwatchState.RUNNING) {
                lastDisplayedSecond = seconds;
            }
            if (lapCount > 0) {
                // The running lap is the total minus the field elapsed, the total when the last
                // lap was taken. It is compared with currentLapTime, the previous lap's length.
                // Example: last lap 30000 ms ending at 90000 ms, total 125000 ms, so the lap is
                // 35000 ms, which is at least 30000 and gets the slower colour.
                if (elapsed - (this.elapsed) >= currentLapTime) {
                    // While stopped, a lap at or past the previous lap's length leaves the text as
                    // it was instead of recolouring it.
                    if (state != StopwatchState.STOPPED) {
                        setLapTime(
                                currentLapText,
                                elapsed - this.elapsed,
                                ThemeColors.accentColor);
                    }
                } else {
                    setLapTime(
                            currentLapText,
                            elapsed - this.elapsed,
                            ThemeColors.textColor);
                }
                if (stopwatchView != null)
                    stopwatchView.elapsedTime =
                            elapsed - this.elapsed;
            }
        });
    }


    /**
     * Any running animation is cancelled and the scale reset first, so quick repeated pulses start
     * from 1 and never compound. It grows to 1.16 over 120 ms and returns over 180 ms.
     */
    public final void pulseTimeView() {
        if (timeText == null) return;
        timeText.animate().cancel();
        timeText.setRotationX(0f);
        timeText.setScaleX(1f);
        timeText.setScaleY(1f);

        timeText.animate()
                .scaleX(1.16f)
                .scaleY(1.16f)
                .setDuration(120L)
                .withEndAction(() -> {
                    // The view can be released before the first animation ends.
                    if (timeText == null) return;
                    timeText.animate()
                            .scaleX(1f)
                            .scaleY(1f)
                            .setDuration(180L)
                            .start();
                })
                .start();
    }


    /**
     * With clipToPadding off, content can draw into the padding added for insets. Returning the
     * insets unconsumed lets child views get them too.
     */
    public final void setupInsets(View view) {
        if (view == null) return;
        if (view instanceof ViewGroup) ((ViewGroup) view).setClipToPadding(false);

        ViewCompat.setOnApplyWindowInsetsListener(view, (target, insets) -> {
            applyContentPadding(insets);
            return insets;
        });

        // This asks for insets now so the listener runs even if the view is already attached.
        ViewCompat.requestApplyInsets(view);
    }


    public final boolean isAttached() {
        return isAdded() && getContext() != null;
    }


    /**
     * Requires hostActivity to be set, which updateDisplay does.
     */
    public final void saveUiLocked() {
        SharedPreferences.Editor e = hostActivity
                .getPreferences(Context.MODE_PRIVATE)
                .edit();

        e.putBoolean("swUiLocked", lockEnabled);
        e.apply();
    }


    public final void applyTextSizes() {
        if (!isAdded() || getView() == null || !isFocusLayoutActive()) return;
        if (focusViewMode != 0 || focusMode) {
            updateTextMargins();
            return;
        }

        View root = getView();
        int availableHeight = root.getHeight();
        // With no height yet, the method reposts itself until the root has been measured.
        if (availableHeight <= 0) {
            root.post(this::applyTextSizes);
            return;
        }

        // Shrink the lap texts on short screens.
        float heightDp = availableHeight / getResources().getDisplayMetrics().density;
        // factor is 0 at 500 dp or taller and reaches 1 at 240 dp or shorter. Example: 370 dp
        // gives 0.5, label 10.775 sp, lap 27.1 sp, top 3 dp, bottom 47 dp, offset -6 dp.
        final float referenceHeightDp = 500f;
        float factor = 0f;
        if (heightDp < referenceHeightDp) {
            factor = (referenceHeightDp - heightDp) / 260f;
            if (factor < 0f) factor = 0f;
            if (factor > 1f) factor = 1f;
        }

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


    /**
     * The layout is "<lap number> <previous> / <current>". Each range is recorded as it is
     * appended so each span covers only its part.
     */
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
        // With no laps yet the pill uses the inactive colour.
        int pillColor = lapCount > 0
                ? ThemeColors.accentColor
                : ThemeColors.inactiveColor;
        int pillTextColor = contrastTextColor(pillColor);
        builder.setSpan(new PillSpan(lapNumber, pillColor, pillTextColor,
                dpToPixels(7), dpToPixels(2), 0.68f, dpToPixels(50), dpToPixels(8)), numStart, numEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new RelativeSizeSpan(0.92f), prevStart, prevEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new RelativeSizeSpan(0.9f), separatorStart, separatorEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new RelativeSizeSpan(0.92f), currentStart, currentEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return builder;
    }


    public final boolean isTouchOnCenter(int x, int y) {
        if (stopwatchView == null) return false;

        final int cx = stopwatchView.centerX;
        final int cy = stopwatchView.centerY;
        float radius = stopwatchView.dialRadius;

        float px = x;
        float centerX = cx;
        // This is a square around the centre, not a circle, with the left and top edges inclusive.
        // Example: centre 500, radius 100 accepts x from 400 to 599.
        if (px >= centerX - radius && px < centerX + radius) {
            float py = y;
            float centerY = cy;
            return py >= centerY - radius && py < centerY + radius;
        }
        return false;
    }


    /**
     * Nothing is scheduled outside big-time mode or in zen mode.
     */
    public final void scheduleLayoutRefresh() {
        if (focusMode || focusViewMode != 1) {
            return;
        }
        // The refresh posts on the first view that exists: the bar, then the start button, then
        // the root.
        View target = bigTimeButtonBar;
        if (target == null) {
            target = startPauseButton;
        }
        if (target == null) {
            target = getView();
        }
        if (target == null) {
            return;
        }
        target.post(() -> {
            // The mode can change before the posted work runs, so it is checked again.
            if (!isAdded() || focusMode || focusViewMode != 1) {
                return;
            }
            if (isSensorActive()) {
                refreshButtonLayout();
            } else {
                updateButtonLayout();
            }
            refreshTimeDisplay();
            refreshBigTimeBar();
            resetLayoutOffsets();
        });
    }


    public final void layoutTimeViews(boolean fullWidth, float shiftX, float shiftY) {
        // In zen mode the separate lap row stays hidden.
        if (focusMode && flipLapRow != null) {
            flipLapRow.setVisibility(View.GONE);
        }
        // Past this point the conditions match isBigTimeFocusActive().
        if (!isFocusLayoutActive() || focusViewMode != 1 || focusMode) {
            return;
        }
        if (lapCount <= 0) {
            setLapViewsVisibility(View.GONE);
            if (flipLapRow != null) {
                flipLapRow.setVisibility(View.GONE);
            }
            return;
        }
        // Here the laps appear as one compact pill row under the time, and the inline lap views
        // stay hidden.
        if (showsFlipLapRow()) {
            setLapViewsVisibility(View.GONE);
            if (flipLapRow != null) {
                ViewGroup.LayoutParams lp = flipLapRow.getLayoutParams();
                if (lp instanceof ConstraintLayout.LayoutParams) {
                    ConstraintLayout.LayoutParams clp = (ConstraintLayout.LayoutParams) lp;
                    clp.topToTop = ConstraintLayout.LayoutParams.UNSET;
                    clp.topToBottom = R.id.txt_stopwatch_time;
                    clp.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
                    clp.startToEnd = ConstraintLayout.LayoutParams.UNSET;
                    clp.endToStart = ConstraintLayout.LayoutParams.UNSET;
                    clp.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
                    clp.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
                    clp.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;
                    clp.width = ConstraintLayout.LayoutParams.WRAP_CONTENT;
                    clp.leftMargin = 0;
                    clp.rightMargin = 0;
                    clp.topMargin = 0;
                    clp.bottomMargin = 0;
                    clp.horizontalBias = 0.5f;
                    clp.verticalBias = 0.5f;
                    flipLapRow.setLayoutParams(clp);
                }
                if (flipCurrentLapCard != null) {
                    ViewGroup.LayoutParams cardLp = flipCurrentLapCard.getLayoutParams();
                    if (cardLp instanceof LinearLayout.LayoutParams) {
                        LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) cardLp;
                        llp.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                        llp.height = getResources().getDimensionPixelSize(R.dimen.bottom_btn_height);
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
                flipLapRow.setTranslationX(0f);
                flipLapRow.setTranslationY(shiftY);
                updateLapLabel();
            }
            return;
        }
        if (flipLapRow != null) {
            flipLapRow.setVisibility(View.GONE);
        }
        setLapViewsVisibility(View.VISIBLE);
        if (currentLapView == null) {
            return;
        }
        View lapInlineSeparator = getView() != null
                ? getView().findViewById(R.id.lap_inline_separator)
                : null;
        ViewGroup.LayoutParams currentLp = currentLapView.getLayoutParams();
        if (currentLp instanceof ConstraintLayout.LayoutParams) {
            ConstraintLayout.LayoutParams clp = (ConstraintLayout.LayoutParams) currentLp;
            clp.topToTop = ConstraintLayout.LayoutParams.UNSET;
            clp.topToBottom = fullWidth ? R.id.txt_stopwatch_time_seconds : R.id.txt_stopwatch_time;
            clp.topMargin = 0;
            currentLapView.setLayoutParams(clp);
        }
        // The inline lap views line up with the time text's left edge. Example: left 40 and shiftX
        // -60 give -20, which is clamped to 0 so they never move off to the left.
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
     * commit() writes the cleared keys, and drops the lap list, before the lap dialog refreshes
     * and the UI resets.
     */
    public final void clearSavedState() {
        Context ctx = getActivity();
        if (ctx == null) return;

        SharedPreferences.Editor e = ctx
                .getSharedPreferences("MainActivity", Context.MODE_PRIVATE)
                .edit();

        e.putString("STOPWATCH_STATE", StopwatchState.STOPPED.name());
        e.putLong("START_TIME", 0L);
        e.putInt("LAP_COUNTER", 0);
        e.putLong("LAST_LAP_TIME", 0L);
        e.putLong("LAST_LAP_TOTAL_TIME", 0L);
        e.remove("lapList");
        e.commit();
        syncLapsFragment();
        // Reset the UI to its initial state.
        resetStopwatch(true);
    }


    /**
     * Sizes the face as a square inside the stopwatch container, on phone layouts only. It does
     * nothing when the view is absent or its params are not ConstraintLayout params, so the XML
     * size stands.
     */
    public final void sizeStopwatchView() {
        if (stopwatchView == null || isLandscapeAttached()) return;

        ViewGroup.LayoutParams lpAny = stopwatchView.getLayoutParams();
        // If it's not a ConstraintLayout.LayoutParams, allow the view to stay at its XML-declared size
        if (!(lpAny instanceof ConstraintLayout.LayoutParams)) return;

        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) lpAny;

        // constraint anchors
        lp.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        lp.topToBottom = ConstraintLayout.LayoutParams.UNSET;
        lp.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        lp.bottomToTop = ConstraintLayout.LayoutParams.UNSET;

        // try to obtain the actual size of the container (guard for null)
        int availableW = 0, availableH = 0;
        // This local shadows the stopwatchContainer field. The field is neither read nor set here.
        android.view.View stopwatchContainer = (getView() != null) ? getView().findViewById(R.id.stopwatch_container) : null;
        if (stopwatchContainer != null) {
            // inner content size (exclude padding)
            availableW = stopwatchContainer.getWidth() - stopwatchContainer.getPaddingLeft() - stopwatchContainer.getPaddingRight();
            availableH = stopwatchContainer.getHeight() - stopwatchContainer.getPaddingTop() - stopwatchContainer.getPaddingBottom();
        }

        final int MIN_MARGIN_DP = 8;   // minimal left/right margin
        final int MARGIN_BOTTOM_DP = 6; // gap below the face

        int minMarginPx = (int) (getResources().getDisplayMetrics().density * MIN_MARGIN_DP);
        int bottomGapPx = (int) (getResources().getDisplayMetrics().density * MARGIN_BOTTOM_DP);

        // if the container has no size yet, fall back to the view's current size or the screen width
        if (availableW <= 0 || availableH <= 0) {
            int sideMargin = minMarginPx;
            if (stopwatchContainer != null && stopwatchContainer.getWidth() > 0) {
                sideMargin = Math.max(minMarginPx, (int) (stopwatchContainer.getWidth() * 0.035f));
            }

            int viewSize;
            // The "> 1" tests treat 0 and 1 as unset, and they also exclude MATCH_PARENT (-1) and
            // WRAP_CONTENT (-2) held in lp.width or lp.height.
            if (stopwatchView.getWidth() > 1 && stopwatchView.getHeight() > 1) {
                viewSize = Math.min(stopwatchView.getWidth(), stopwatchView.getHeight());
            } else if (lp.width > 1 && lp.height > 1) {
                viewSize = Math.min(lp.width, lp.height);
            } else {
                int screenW = getResources().getDisplayMetrics().widthPixels;
                // Example: at density 2 with a 1080px screen and no container width, sideMargin is
                // 16px and the face is 1080 - 32 = 1048px.
                viewSize = Math.max(2, screenW - sideMargin * 2);
            }

            lp.leftMargin = sideMargin;
            lp.topMargin = 0;
            lp.rightMargin = sideMargin;

            lp.bottomMargin = bottomGapPx;
            lp.verticalBias = 0.5f;

            lp.width = viewSize;
            lp.height = viewSize;

            stopwatchView.setLayoutParams(lp);
            copyLayoutToDelayArc();
            updateCenterSize();
            scheduleLayoutUpdate();
            return;
        }

        // side margin scales with the container width
        final float sideMarginFactor = 0.035f;
        // Example: at density 3 with a 1000x1200 container, sideMargin is max(24, 35) = 35, so
        // maxWidthSize is 930. The gap is 18, so maxHeightSize is 1182 and size is 930. extraSpace
        // is 252, giving a top margin of 126 and a bottom margin of 144.
        int sideMargin = Math.max(minMarginPx, (int) (availableW * sideMarginFactor));

        // maximum size allowed horizontally
        int maxWidthSize = Math.max(1, availableW - 2 * sideMargin);

        // actual bottom gap and maximum size allowed vertically
        int actualBottomGap = Math.min(bottomGapPx, Math.max(0, availableH - 2));
        int maxHeightSize = Math.max(2, availableH - actualBottomGap);

        // square size is the smaller of width/height so it stays inside the container
        int size = Math.min(maxWidthSize, Math.max(2, maxHeightSize));
        size = Math.max(2, size);

        // split the leftover height between the top and bottom margins
        int extraSpace = Math.max(0, availableH - size - actualBottomGap);
        // Odd leftovers go to the bottom: an extraSpace of 5 gives 2 on top and 3 below.
        int topShift = extraSpace / 2;
        int bottomShift = extraSpace - topShift;

        // apply margins & dims
        lp.leftMargin = sideMargin;
        lp.rightMargin = sideMargin;
        lp.topMargin = topShift;
        lp.bottomMargin = bottomShift + actualBottomGap;
        lp.verticalBias = 0.5f;

        lp.width = size;
        lp.height = size;

        stopwatchView.setLayoutParams(lp);
        copyLayoutToDelayArc();
        updateCenterSize();
    }


    /**
     * Needs elapsedMillis set whenever elapsedTimer exists, because it is unboxed. elapsed is
     * unboxed only when lapCount > 0, so it may be null before the first lap.
     */
    public final void recordLap() {
        if (elapsedTimer == null) {
            Toast.makeText(getActivity(), R.string.warning_lap_button, Toast.LENGTH_SHORT).show();
        } else {

            // A lap is the time since the previous lap's total. Example: laps taken at 30000 and
            // 75000 ms give a second lap of 45000 ms. The first lap is the whole elapsed time.
            if (lapCount > 0) {
                currentLapTime = elapsedMillis - elapsed;
            } else {
                currentLapTime = elapsedMillis;
            }

            // Shows the upcoming number before the counter moves. After the increment, the label
            // is set again from stopwatchView.lapCount.
            setLapText(lapCount + 1, true);
            if (isBigTimeAllowed()) {
                applyBigTimeButtons();
            } else if (lapButton != null && lapButton.getBackground() != null) {
                // tint the lap button when big time is off
                lapButton.getBackground().setColorFilter(new PorterDuffColorFilter(ThemeColors.secondaryColor, PorterDuff.Mode.SRC_IN));
            }

            // The increment must come before the stopwatchView fields and the dispatch, so they
            // all carry the new count.
            lapCount += 1;
            stopwatchView.timerTime = elapsedMillis;
            stopwatchView.lapCount = lapCount;
            stopwatchView.timerDuration = currentLapTime;
            setLapText(stopwatchView.lapCount, true);

            ThemeColors.lapCount = lapCount;
            setLapTime(prevLapText, currentLapTime, ThemeColors.secondaryColor);
            // Must run after currentLapTime is computed. This total is the base for the next lap.
            elapsed = elapsedMillis;
            
            if(getActivity() != null) {
                ((StopwatchApplication) getActivity().getApplication()).dispatchAddLap(lapCount, currentLapTime, elapsedTimer.totalTime);
            }

            // The lap list is looked up by tag and then cached. If it does not exist yet, the lap
            // still reaches the application and is simply not added to the list. hostActivity must
            // be non-null here.
            if (lapListFragment == null) lapListFragment = (LapsFragment) hostActivity.getSupportFragmentManager().findFragmentByTag(MainActivity.getFragmentTag(1));

            if (lapListFragment != null) lapListFragment.addLap(currentLapTime, elapsedMillis, lapCount);

            if (MainActivity.lapBeep) {
                ThemeColors.handleTimerAction(getContext());
            }

            if (MainActivity.vibrateOnTapEnabled && vibrator != null) {
                // Vibrates for 40 ms.
                vibrator.vibrate(40L);
            }

            onLapRecorded();
            updateControls();

            if (showsFlipLapRow()) {
                updateLapLabel();
            } else {
                updateLandscapeLayout();

                // Set the text content
                setLapText(lapCount, lapCount > 0);
            }
        }
    }


    /**
     * Re-applies immersive mode now and again at 120 and 260 ms, and only in focus mode.
     */
    public final void scheduleWindowLayoutUpdates(Window window, View popupView) {
        if (!focusMode) return;
        popupView.post(() -> applyImmersiveMode(window, popupView));
        popupView.postDelayed(() -> applyImmersiveMode(window, popupView), 120);
        popupView.postDelayed(() -> applyImmersiveMode(window, popupView), 260);
    }


    /**
     * Primary mode without big time puts lap and reset side by side and hides start/pause. Every
     * other case centers start/pause and sizes it.
     */
    public final void updateButtonLayout() {
        if (startPauseButton == null) return;
        if (isPrimaryMode() && !isBigTimeAllowed() && this.lapButton != null && this.resetButton != null) {
            int defaultMargin = dpToPixels(16);
            int smallMargin = dpToPixels(10);
            int bottomMargin = getDelayIconSize();
            // Both buttons get width 0 and the same value for lp.horizontalWeight, so the constraints decide
            // their widths. Both share a fixed 52dp height.
            int fixedHeight = (int) (dpToPixels(52));

            ViewGroup.LayoutParams lpLapAny = lapButton.getLayoutParams();
            if (lpLapAny instanceof ConstraintLayout.LayoutParams) {
                ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) lpLapAny;
                lp.topToTop = ConstraintLayout.LayoutParams.UNSET;
                lp.topToBottom = ConstraintLayout.LayoutParams.UNSET;
                lp.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
                lp.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
                lp.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
                lp.startToEnd = ConstraintLayout.LayoutParams.UNSET;
                lp.endToStart = R.id.btn_reset;
                lp.endToEnd = ConstraintLayout.LayoutParams.UNSET;
                lp.leftMargin = defaultMargin;
                // Half of the small margin sits on each inner side. At density 2, 10dp is 20px, so
                // 10px on each button and 20px between them.
                lp.rightMargin = smallMargin / 2;
                lp.topMargin = 0;
                lp.bottomMargin = bottomMargin;
                lp.width = ConstraintLayout.LayoutParams.MATCH_CONSTRAINT;
                lp.height = fixedHeight;
                lp.horizontalWeight = 1f;
                lapButton.setLayoutParams(lp);
            }
            ViewGroup.LayoutParams lpResetAny = resetButton.getLayoutParams();
            if (lpResetAny instanceof ConstraintLayout.LayoutParams) {
                ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) lpResetAny;
                lp.topToTop = ConstraintLayout.LayoutParams.UNSET;
                lp.topToBottom = ConstraintLayout.LayoutParams.UNSET;
                lp.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
                lp.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
                lp.startToStart = ConstraintLayout.LayoutParams.UNSET;
                lp.startToEnd = R.id.btn_lap_land;
                lp.endToStart = ConstraintLayout.LayoutParams.UNSET;
                lp.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
                lp.leftMargin = smallMargin / 2;
                lp.rightMargin = defaultMargin;
                lp.topMargin = 0;
                lp.bottomMargin = bottomMargin;
                lp.width = ConstraintLayout.LayoutParams.MATCH_CONSTRAINT;
                lp.height = fixedHeight;
                lp.horizontalWeight = 1f;
                resetButton.setLayoutParams(lp);
            }
            lapButton.setVisibility(View.VISIBLE);
            resetButton.setVisibility(View.VISIBLE);
            // GONE rather than INVISIBLE, so start/pause takes no space in that row.
            startPauseButton.setVisibility(View.GONE);
            return;
        }
        ViewGroup.LayoutParams lpAny = startPauseButton.getLayoutParams();
        if (!(lpAny instanceof ConstraintLayout.LayoutParams)) return;

        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) lpAny;
        lp.topToTop = ConstraintLayout.LayoutParams.UNSET;
        lp.topToBottom = ConstraintLayout.LayoutParams.UNSET;
        lp.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
        lp.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        lp.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
        lp.startToEnd = ConstraintLayout.LayoutParams.UNSET;
        lp.endToStart = ConstraintLayout.LayoutParams.UNSET;
        lp.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
        lp.leftMargin = 0;
        lp.topMargin = 0;
        lp.rightMargin = 0;
        boolean tc = isLandscapeAttached();

        final int bottomMargin = getDelayIconSize();
        lp.bottomMargin = bottomMargin;

        if (isBigTimeAllowed()) {
            // square button
            int size = getBottomBtnHeight();
            lp.height = size;
            lp.width = size;
            startPauseButton.setLayoutParams(lp);

            startPauseButton.setAlpha(1f);
        } else {
            int bottomBtnHeight = getResources().getDimensionPixelSize(R.dimen.bottom_btn_height);
            int bottomBtnWidth = getResources().getDimensionPixelSize(R.dimen.bottom_btn_width);

            // safe minimum (24dp)
            int minimalSizePx = (int) (24 * getResources().getDisplayMetrics().density);

            // Tablets use the full button height. Phones use 82% of it, never below 24dp. Example:
            // 112px gives round(91.84) = 92px.
            int defaultSize = tc ? bottomBtnHeight : Math.max(minimalSizePx, Math.round(bottomBtnHeight * 0.82f));

            // Round buttons are square. Otherwise the button takes the dimension width and height.
            lp.width = ThemeColors.roundButtons ? defaultSize : bottomBtnWidth;
            lp.height = ThemeColors.roundButtons ? defaultSize : bottomBtnHeight;
            startPauseButton.setLayoutParams(lp);

        }
    }


    /**
     * Returns null without a context or a base drawable. Returns the tinted base alone when
     * neither the shine nor the ring is added.
     */
    public final Drawable createButtonDrawable(int id, Integer tint, boolean shine, boolean enableDelayRing) {
        if (getContext() == null) return null;
        Drawable base = ContextCompat.getDrawable(getContext(), id);
        if (base == null) return null;
        // The retro start and pause drawables are tinted flat with SRC_IN through the wrapper.
        // Others use MULTIPLY, which keeps their shading.
        boolean flat = (id == R.drawable.start_retro_btn || id == R.drawable.pause_retro_btn);
        // mutate() keeps the tint off other users of the same drawable resource.
        Drawable mutableBase = flat ? DrawableCompat.wrap(base.mutate()) : base.mutate();
        if (tint != null) {
            PorterDuff.Mode mode = flat ? PorterDuff.Mode.SRC_IN : PorterDuff.Mode.MULTIPLY;
            if (flat) {
                DrawableCompat.setTint(mutableBase, tint);
                DrawableCompat.setTintMode(mutableBase, mode);
            }
            mutableBase.setColorFilter(tint, mode);
        } else {
            // With no tint, any earlier filter on the drawable is cleared.
            mutableBase.clearColorFilter();
        }
        List<Drawable> layers = new ArrayList<>();
        layers.add(mutableBase);
        if (shine) {
            Drawable overlay = ContextCompat.getDrawable(getContext(), R.drawable.start_btn_shine);
            if (overlay != null) layers.add(overlay.mutate());
        }
        if (enableDelayRing && prefs != null) {
            // Defaults to 3 when unset. A stored value below 1 becomes 1 second.
            long delay = prefs.getLong("DELAY_START_TIME", 3);
            int totalSeconds = (int) Math.max(1, Math.round(delay));
            CountdownRingDrawable ring = new CountdownRingDrawable(totalSeconds, ThemeColors.accentColor, getButtonTextColor());
            layers.add(ring);
        }
        if (layers.size() == 1) return layers.get(0);
        LayerDrawable ld = new LayerDrawable(layers.toArray(new Drawable[0]));
        // The ring is always the last layer. Example: with a 112px button height at density 2,
        // ringSize is 132, inset is 6, and the right and bottom insets are max(6, 132 - 6 - 44) =
        // 82.
        if (enableDelayRing && prefs != null) {
            int baseH = getResources().getDimensionPixelSize(R.dimen.bottom_btn_height);
            int ringSize = Math.round(baseH * 1.18f);
            int inset = dpToPixels(3);
            int intrinsic = Math.max(inset, ringSize - inset - dpToPixels(22));
            ld.setLayerInset(layers.size() - 1, inset, inset, intrinsic, intrinsic);
        }
        return ld;
    }


    /**
     * The views are looked up before anything is drawn. Lap values are read before the state
     * branch, because the paused path uses elapsed and currentLapTime.
     */
    public final void restoreStopwatchState() {
        Context context = getContext();
        ensurePrefs();
        Long mElapsedMillis = 0L;
        View root = getView();

        if (root != null) {
            if (stopwatchView == null) {
                stopwatchView = root.findViewById(R.id.stopwatchView);
            }
            if (lapButton == null) {
                lapButton = root.findViewById(R.id.btn_lap_land);
            }
            if (resetButton == null) {
                resetButton = root.findViewById(R.id.btn_reset);
            }
            saveFlagButtonParams();
            saveReplayButtonParams();
            if (currentLapView == null) currentLapView = root.findViewById(R.id.prev_lap_number);
            if (prevLapText == null) prevLapText = root.findViewById(R.id.tv_prevLap);
            if (currentLapText == null) currentLapText = root.findViewById(R.id.tv_currentLap);
        }

        if (getActivity() != null) {

            // This store holds the lap counter, the stopwatch state and the times. prefs holds the
            // delay-start state.
            SharedPreferences mSharedPreferences = getActivity().getSharedPreferences("MainActivity", Context.MODE_PRIVATE);

            lapCount = mSharedPreferences.getInt("LAP_COUNTER", 0);

            String mStopwatchState = mSharedPreferences.getString("STOPWATCH_STATE", String.valueOf(StopwatchState.STOPPED));
            long mCurrentLapTime = mSharedPreferences.getLong("LAST_LAP_TIME", 0L);
            // With no laps, elapsed is left as it was here.
            if (lapCount > 0) {

                elapsed = mSharedPreferences.getLong("LAST_LAP_TOTAL_TIME", 0L);
                if(stopwatchView != null) {
                    stopwatchView.timerTime = elapsed;
                    stopwatchView.timerDuration = mCurrentLapTime;
                }
                currentLapTime = mCurrentLapTime;
                setLapTime(prevLapText, mCurrentLapTime, ThemeColors.secondaryColor);
                if (lapButton != null && lapButton.getBackground() != null) {
                    lapButton.getBackground().setColorFilter(new PorterDuffColorFilter(ThemeColors.secondaryColor, PorterDuff.Mode.SRC_IN));
                }
                setLapText(lapCount, true);
            } else {
                setLapTime(prevLapText, mCurrentLapTime, ThemeColors.textColor);
                setLapTime(currentLapText, mCurrentLapTime, ThemeColors.textColor);

                if (currentLapView != null && isAdded() && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    if (currentLapView.getBackground() != null) {
                        if (ThemeColors.isDarkColor(ThemeColors.backgroundColor)) {
                            currentLapView.getBackground().setColorFilter(new PorterDuffColorFilter(ThemeColors.lapBadgeColor, PorterDuff.Mode.SRC_IN));
                        } else {
                            currentLapView.getBackground().setColorFilter(new PorterDuffColorFilter(436207616, PorterDuff.Mode.SRC_IN));
                        }
                    }
                } else if (currentLapView != null) {
                    currentLapView.setText(getResources().getString(R.string.lap) + " " + 0);

                }
                if (currentLapView != null) {

                    currentLapView.setTextColor(ThemeColors.textColor);
                }

                if (lapButton != null && lapButton.getBackground() != null) {
                    lapButton.getBackground().setColorFilter(new PorterDuffColorFilter(ThemeColors.accentColor, PorterDuff.Mode.SRC_IN));
                }
            }

            if(stopwatchView != null) stopwatchView.lapCount = lapCount;

            long mStartTime = mSharedPreferences.getLong("START_TIME", 0L);

            if (prefs != null) {
                // valueOf throws IllegalArgumentException if the stored text is not a constant
                // name.
                delayStartState = DelayStartState.valueOf(prefs.getString("DELAY_START_STATE", String.valueOf(DelayStartState.INACTIVE)));
            } else delayStartState = DelayStartState.INACTIVE;

            // FINISHED can only come from prefs, so prefs is non-null here. Its state and start
            // time are used only while the main store still says STOPPED. Writing STOPPED makes
            // this handoff happen once.
            if (delayStartState.equals(DelayStartState.FINISHED)) {
                String mStopwatchState2 = prefs.getString("STOPWATCH_STATE", String.valueOf(StopwatchState.STOPPED));
                long mStartTime2 = prefs.getLong("START_TIME", 0L);

                if (StopwatchState.STOPPED.name().equals(mStopwatchState)) {
                    mStopwatchState = mStopwatchState2;
                    mStartTime = mStartTime2;
                }
                //Reset the values
                SharedPreferences.Editor editor = prefs.edit();

                editor.putString("DELAY_START_STATE", String.valueOf(DelayStartState.STOPPED));

                editor.apply();


            }
            // stop any leftover timer unless the stopwatch is running
            if (!mStopwatchState.equals(StopwatchState.RUNNING.name()) || mStartTime == 0L) {
                if (elapsedTimer != null) {
                    stopTimerThread();
                } else if (timerThread != null && timerThread.isAlive()) {
                    stopTimerThread();
                }
            }

            if (mStopwatchState.equals(StopwatchState.RUNNING.name())) {
                if (mStartTime != 0L) {
                    // A running timer is kept; a pause leaves a stopped one, which is replaced. A
                    // stale thread is interrupted before a new one starts.
                    if (elapsedTimer == null || !elapsedTimer.isRunning()) {
                        if (timerThread != null) {
                            timerThread.interrupt();
                            timerThread = null;
                        }

                        elapsedTimer = new ElapsedTimer(context, mStartTime, getActivity());
                        timerThread = new Thread(elapsedTimer);
                        timerThread.start();
                        elapsedTimer.begin();
                        state = StopwatchState.RUNNING;
                    }
                    // The service start and the lap handoff run on every restore while running,
                    // not only when a timer is created.
                    StopwatchApplication installer = (StopwatchApplication) getActivity().getApplication();
                    installer.startStopwatchService(mStartTime);
                    if (lapCount > 0) {
                        installer.addLapWithTotal(lapCount, currentLapTime, elapsed, mStartTime);
                    }
                }
            } else if (mStopwatchState.equals(StopwatchState.PAUSED.name())) {
                    // In the paused state, START_TIME is read as the elapsed total, not as a start
                    // clock.
                    mElapsedMillis = startTime = mSharedPreferences.getLong("START_TIME", 0L);

                    state = StopwatchState.PAUSED;
                    updateDisplay(mElapsedMillis);

                    // Example: paused at 100000 ms with the last lap ending at 70000 ms and
                    // lasting 25000 ms. The current lap is 30000 ms, which is at least 25000, so
                    // it takes the text color.
                    if (lapCount > 1) {
                        if ((startTime - elapsed) >= currentLapTime) {

                            setLapTime(currentLapText, startTime - elapsed, ThemeColors.textColor);
                        } else {

                            setLapTime(currentLapText, startTime - elapsed, ThemeColors.accentColor);
                        }

                        if(stopwatchView != null) stopwatchView.elapsedTime = startTime - elapsed;
                    }

                    if(stopwatchView != null) stopwatchView.invalidate();

            } else {

                // Reset the values for the STOPPED state
                state = StopwatchState.STOPPED;
                currentLapTime = 0L;
                elapsed = 0L;
                if(stopwatchView != null) {
                    stopwatchView.lapCount = 0;
                    stopwatchView.timerTime = 0L;
                    stopwatchView.timerDuration = 0L;
                    stopwatchView.elapsedTime = 0L;
                    stopwatchView.currentTime = 0L;
                    stopwatchView.clockHandAngle = 0.0;
                    stopwatchView.timerAngle = 0.0;
                }

                long mElapsedMillis2 = 0L;
                updateDisplay(mElapsedMillis2);

                if(stopwatchView != null) stopwatchView.invalidate();

            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // restoreStopwatchState runs before the theme and the reset check, because resetStopwatch
        // depends on the state it restores.
        if (hostActivity == null) hostActivity = (FragmentActivity) getActivity();
        restoreStopwatchState();
        applyThemeColors();
        hideResetIfIdle();

        if (state == StopwatchState.STOPPED) {
            resetStopwatch(true);

        }
        if (getActivity() != null) {
            View snackbarView = null;
            int snackbarTextId = 0;
            // snackbarView stays null unless one of these controls is on, and only those branches
            // use it.
            if (MainActivity.proximityStopwatch || MainActivity.volumeStopwatch) {
                snackbarView = getActivity().findViewById(android.R.id.content);
                snackbarTextId = R.id.snackbar_text;
            }
            SharedPreferences prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
            if (prefs.getBoolean("swUiLocked", false)) {
                restoreLocks(prefs);
            }
            if (MainActivity.proximityStopwatch) {
                sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
                if (sensorManager != null) {
                    Sensor rotationV = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
                    // The proximity sensor is registered with this fragment as the listener on
                    // each resume while the control is on.
                    sensorManager.registerListener(this, rotationV, SensorManager.SENSOR_DELAY_NORMAL);
                }
                sensorSnackbar = Snackbar.make(snackbarView, "None", 2000);
                View sensorSnackbarView = sensorSnackbar.getView();
                snackbarText = sensorSnackbarView.findViewById(snackbarTextId);
                snackbarText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_pan_tool_24dp, 0, 0, 0);
                sensorSnackbarView.getBackground().setTint(ThemeColors.snackbarColor);
                snackbarText.setCompoundDrawablePadding(50);
                sensorSnackbarView.setClickable(false);
            }
            if (MainActivity.volumeStopwatch) {
                snackbar = Snackbar.make(snackbarView, "None", 2000);
                View v = snackbar.getView();
                TextView tv = v.findViewById(snackbarTextId);
                tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_volume_up_24dp, 0, 0, 0);
                tv.setTextColor(Color.WHITE);
                v.getBackground().setTint(ThemeColors.snackbarColor);
                tv.setCompoundDrawablePadding(50);
                v.setClickable(false);
            }
        }
        if (hostActivity != null) {
            // These flags keep each receiver registered only once across repeated resumes.
            if (!isTimeReceiverRegistered) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    hostActivity.registerReceiver(countdownReceiver, new IntentFilter("com.lansabex.stopwatch.delayStart"), Context.RECEIVER_EXPORTED);
                } else {
                    hostActivity.registerReceiver(countdownReceiver, new IntentFilter("com.lansabex.stopwatch.delayStart"));
                }
                isTimeReceiverRegistered = true;
            }
            if (!isTickReceiverRegistered) {
                IntentFilter filter = new IntentFilter("com.lansabex.stopwatch.widget.action.STOPWATCH_WIDGET_STATE_CHANGED");
                filter.addAction("com.lansabex.stopwatch.widget.action.STOPWATCH_WIDGET_RESET_TRIGGERED");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    hostActivity.registerReceiver(widgetReceiver, filter, Context.RECEIVER_EXPORTED);
                } else {
                    hostActivity.registerReceiver(widgetReceiver, filter);
                }
                isTickReceiverRegistered = true;
            }
        }
        // Runs last so the controls reflect the restored state and locks.
        updateControls();
    }


    // Re-applies the focus mode layout now and after short delays, once the view has settled.
    public final void scheduleFocusModeUpdates() {
        if (focusMode && isAdded()) {
            View root = container;
            if (root == null) {
                root = getView();
            }
            if (root != null) {
                root.post(() -> applyFocusMode());
                root.postDelayed(() -> applyFocusMode(), 120);
                root.postDelayed(() -> applyFocusMode(), 260);
            }
        }
    }


    public final void applyTextSize() {
        styleTimeText();

        TextView centerNumber = this.centerNumber;
        if (centerNumber == null || stopwatchView == null) {
            return;
        }

        float targetTextSize = cachedTextSize;
        // Written as !(x > 0) so the -1 marker, zero and NaN all fall back to the current text
        // size.
        if (!(targetTextSize > 0f)) {
            targetTextSize = centerNumber.getTextSize();
        }
        if (isDialReady()) {
            float ringWidth = getRingWidth();
            if (ringWidth > 0f) {
                // With the ring shown, the ring width wins outright. This replaces the size
                // styleTimeText set from the ring radius just above.
                targetTextSize = ringWidth;
            }
        } else if (stopwatchView.getDialRadius() > 0f) {
            // Only raises the size. For example, a dial radius of 350 px gives 100 px, used only
            // if larger than the current size.
            targetTextSize = Math.max(targetTextSize, stopwatchView.getDialRadius() / 3.5f);
        }
        if (targetTextSize > 0f) {
            centerNumber.setTextSize(TypedValue.COMPLEX_UNIT_PX, targetTextSize);
        }
    }


    public final Drawable createButtonBackground(int color) {
        GradientDrawable shape = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{ThemeColors.lighten(color, 0.3), color, ThemeColors.darken(color)});
        shape.setShape(GradientDrawable.OVAL);
        shape.setStroke(dpToPixels(1), ColorUtils.blendARGB(color, android.graphics.Color.BLACK, 0.45f));
        return shape;
    }


    public final void showLockDialog() {
        List<ButtonRowItem> m;

        m = new ArrayList<>();

        ButtonRowItem secondLock = new ButtonRowItem(
                getResources().getString(R.string.start) + "/" +
                        getResources().getString(R.string.pause),
                R.drawable.baseline_play_arrow_24);

        ButtonRowItem secondLock1 = new ButtonRowItem(
                getResources().getString(R.string.reset),
                R.drawable.ic_replay_dialog_24dp);
        ButtonRowItem secondLock2 = new ButtonRowItem(
                getResources().getString(R.string.lap),
                R.drawable.ic_flag_24dp);
        ButtonRowItem secondLock3 = new ButtonRowItem(
                getResources().getString(R.string.lock_start), 0);
        m.add(secondLock);
        m.add(secondLock1);
        m.add(secondLock2);
        m.add(secondLock3);

        SharedPreferences savedPreferences = hostActivity.getPreferences(Context.MODE_PRIVATE);

        // The saved size indexes straight into m, so it is expected to be at most four, the number
        // of options built above. A missing size gives 0 and the loop is skipped.
        int sizeOfEnabledButtons = savedPreferences.getInt("lockSwArray_size", 0);
        Integer totalEnabled = 0;

        Boolean[] lockSwArray = new Boolean[sizeOfEnabledButtons];
        for (int i = 0; i < sizeOfEnabledButtons; i++) {
            lockSwArray[i] =
                    savedPreferences.getBoolean("lockSwArray_" + i, false);
            if (lockSwArray[i]) {
                totalEnabled++;
            }
            m.get(i).setChecked(lockSwArray[i]);
        }
        // With nothing saved as locked, the three buttons start out checked
        if(totalEnabled <=0){

            m.get(0).setChecked(true);
            m.get(1).setChecked(true);
            m.get(2).setChecked(true);
        }

        ShareMenu listview = new ShareMenu(getContext(), m, ThemeColors.accentColor);

        int layouttextcolor = ThemeColors.isAccentReadable(ThemeColors.secondaryColor)
                ? ThemeColors.secondaryColor : ThemeColors.textColor;

        Drawable lockIcon = AppCompatResources.getDrawable(requireContext(), R.drawable.outline_lock_24);
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context)
                .setTitle(getResources().getString(R.string.lock_buttons))
                .setIcon(lockIcon)
                .setAdapter(listview,null)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(getResources().getString(R.string.cancel_btn),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int i) {

                            }
                        });
        // "OFF" is offered only while locking is on or the saved "lock start" slot is checked. It
        // clears slot 3 alone and leaves the button slots as saved.
        if (lockEnabled || m.get(3).isChecked()) {
            builder.setNeutralButton("OFF",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface di, int i) {
                            SharedPreferences.Editor editor = savedPreferences.edit();
                            m.get(3).setChecked(false);
                            editor.putBoolean("lockSwArray_" + 3, false);
                            editor.apply();
                            syncControls();
                        }
                    });


        }

       AlertDialog alertDialog = builder.create();

        if (lockIcon != null) {
            lockIcon.setTint(layouttextcolor);
        }

        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.WHITE);
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.WHITE);
                // Single-element array so the click listener and the posted runnables can share
                // and change the flag. While it is false, OK clicks are ignored.
                final boolean[] enabled = {true};
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        if (enabled[0]) {


                            SharedPreferences.Editor editor = savedPreferences.edit();
                            // The size written here is what showLockDialog reads back as
                            // "lockSwArray_size". It also bounds the "lockSwArray_i" keys.
                            editor.putInt("lockSwArray_size", listview.getCount());
                            for (int i = 0; i < listview.getCount(); i++) {
                                editor.putBoolean("lockSwArray_" + i, listview.getItem(i).isChecked());
                            }
                            // Item 3 is the "lock start" option, not a button, so it is left out
                            // of the count. Locking needs at least one of the three button rows
                            // checked.
                            int totalEnabled = listview.getCheckedItems().size();
                            if (listview.getItem(3).isChecked())
                                totalEnabled = totalEnabled - 1;

                            if (totalEnabled > 0) {

                                lockEnabled = true;

                                if (listview.getItem(0).isChecked()) {
                                    startPauseButton.setAlpha(.5f);
                                    startPauseButton.setImageResource(R.drawable.baseline_lock_24);
                                }
                                if (listview.getItem(1).isChecked()) {
                                    resetButton.setImageResource(R.drawable.outline_lock_24);
                                }
                                if (listview.getItem(2).isChecked()) {
                                    lapButton.setImageResource(R.drawable.outline_lock_24);
                                }
                                saveUiLocked();
                                // apply() updates the in-memory preferences at once, so
                                // restoreLocks below reads the new flags even before the disk
                                // write ends.
                                editor.apply();
                                hostActivity.invalidateOptionsMenu();
                                syncControls();

                                restoreLocks(savedPreferences);
                                // The dialog closes only here, after a save with at least one
                                // button locked. Otherwise it stays open.
                                alertDialog.dismiss();

                            }else{
                                // Nothing picked: flash the button rows to show what can be locked
                                enabled[0] = false;
                                listview.getItem(0).setChecked(true);
                                listview.getItem(1).setChecked(true);
                                listview.getItem(2).setChecked(true);

                                listview.notifyDataSetChanged();
                                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                    public void run() {
                                        listview.getItem(0).setChecked(false);
                                        listview.getItem(1).setChecked(false);
                                        listview.getItem(2).setChecked(false);
                                        listview.notifyDataSetChanged();

                                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                            public void run() {
                                                enabled[0] = true;
                                            }
                                        }, 150);
                                    }
                                }, 200);

                            }



                        }


                    }
                });
            }
        });

        alertDialog.show();
        alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL)
                .setTextColor(
                        ThemeColors.accentColor);

    }


    public final void scheduleLayoutUpdate() {
        // Landscape only. scheduleSecondaryLayoutUpdate covers portrait, and both skip focus mode.
        if (!isAdded() || getView() == null || !isLandscapeAttached() || focusMode) return;
        View anchor = resetButton;
        if (anchor == null) {
            anchor = getView();
        }
        if (anchor == null) return;
        // The same reset runs at once, then after 120 and 260 ms, to catch layout passes that
        // finish later.
        anchor.post(() ->     resetLayoutOffsets());
        anchor.postDelayed(() ->     resetLayoutOffsets(), 120L);
        anchor.postDelayed(() ->     resetLayoutOffsets(), 260L);
    }


    public final void styleTimeText() {

        if (centerNumber == null || stopwatchView == null) return;
        // Runs before any setTextSize in this method, so a newly inflated view caches its own
        // size, not one set here.
        cacheTextSize();
        // Removes any compound drawable, including the icon set by applyTimeIcon. Calling this
        // after applyTimeIcon drops the icon again.
        centerNumber.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        centerNumber.setGravity(Gravity.CENTER_HORIZONTAL);
        centerNumber.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

        centerNumber.setIncludeFontPadding(false);

        centerNumber.setCompoundDrawablePadding(getStrokeWidthPx());

        if (!ThemeColors.isDarkColor(ThemeColors.backgroundColor))
            centerNumber.setTextColor(-1946157056);
        else
            centerNumber.setTextColor(ThemeColors.textColor);

        float textSizePx = cachedTextSize;
        if (isDialReady()) {
            float ringWidth = getRingRadius();
            if (ringWidth > 0f) textSizePx = ringWidth;
        }
        if (textSizePx > 0f) {
            centerNumber.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx);
        }

    }


    public final void onMainButtonClick() {
        // In the alternate style's focus view 1, the main button does nothing until the watch is
        // stopped. The tap vibration is skipped too.
        if (ThemeColors.altLayoutEnabled &&
                focusMode &&
                focusViewMode == 1 &&
                state != StopwatchState.STOPPED) {
            return;
        }
        if (state == StopwatchState.RUNNING) {
            // Only lock slot 0 (start/pause) is checked here. A locked slot opens the unlock
            // dialog instead of changing state.
            if (lockEnabled) {
                SharedPreferences savedPreferences = hostActivity.getPreferences(Context.MODE_PRIVATE);
                boolean lock = savedPreferences.getBoolean("lockSwArray_" + 0, false);
                if (lock) {
                    showUnlockDialog();
                } else {
                    pauseStopwatch();
                }
            } else {
                pauseStopwatch();
            }
        } else if (state == StopwatchState.PAUSED) {
            if (lockEnabled) {
                SharedPreferences savedPreferences = hostActivity.getPreferences(Context.MODE_PRIVATE);
                boolean lock = savedPreferences.getBoolean("lockSwArray_" + 0, false);
                if (lock) {
                    showUnlockDialog();
                } else {
                    resumeStopwatch();
                }
            } else {
                resumeStopwatch();
            }
        } else {

            if (lockEnabled) {
                SharedPreferences savedPreferences = hostActivity.getPreferences(Context.MODE_PRIVATE);
                boolean lock = savedPreferences.getBoolean("lockSwArray_" + 0, false);
                if (lock) {
                    showUnlockDialog();
                } else {
                    startTimer();
                }
            } else {
                startTimer();
            }

        }
        // Vibrates for every handled tap, including ones that only opened the unlock dialog.
        if (MainActivity.vibrateOnTapEnabled) {
            if (vibrator != null)
                vibrator.vibrate(40);
        }
    }


    @Override
    public void onStop() {
        super.onStop();
        saveStateSync();
    }


    public final void pauseStopwatch() {
        // With no elapsed time, nothing is paused, but the state is still saved below.
        if (elapsedMillis != null) {
            state = StopwatchState.PAUSED;
            stopTicking();
            if (lockEnabled) {
                restoreLocks(getActivity().getPreferences(Context.MODE_PRIVATE));
            }
            stopwatchView.postInvalidate();
            // The lap is taken after ticking has stopped, so it holds the paused time.
            if (MainActivity.lapOnPause) {
                recordLap();
            }
            if (elapsedTimer != null) {
                // startTime takes the elapsed value only when a timer exists. Otherwise the old
                // startTime is what gets logged.
                startTime = elapsedMillis;
                saveStateSync();
            }
            AnalyticsLogger.logEvent(getContext(), "pause", startTime, lapCount);
            if (getActivity() != null) {
                ((StopwatchApplication) getActivity().getApplication()).onTimerPaused();
            }
            if (MainActivity.pauseBeep) {
                ThemeColors.handleTimerAction(getContext());
            }
        }
        saveStateToPrefs();
    }


    public final void scheduleSecondaryLayoutUpdate() {
        if (!isAdded() || getView() == null || isLandscapeAttached() || focusMode) return;
        View anchor = resetButton;
        if (anchor == null) {
            anchor = getView();
        }
        if (anchor == null) return;
        anchor.post(() ->    resetContainerInsets());
        anchor.postDelayed(() ->    resetContainerInsets(), 120L);
        anchor.postDelayed(() ->    resetContainerInsets(), 260L);
    }


    public final void scheduleTimeRefresh() {
        // refreshPending folds repeated calls into one posted run. It is cleared before the checks
        // inside, so a skipped run does not block later requests.
        if (refreshPending || getView() == null) return;
        refreshPending = true;
        getView().post(() -> {
            refreshPending = false;
            if (!isAdded() || !isLandscapeAttached() || focusViewMode != 0) return;
            applyTextLayout();
            // A null elapsed time shows as 0.
            long timeForDisplay = elapsedMillis != null ? elapsedMillis : 0L;
            updateDisplay(timeForDisplay);
        });
    }


    public final void adjustLayoutWidth() {
        // Only resized while the big time bar is visible in the light theme.
        if (!isBigTimeVisible() || ThemeColors.isDarkColor(ThemeColors.backgroundColor)) return;
        if (bigTimeButtonBar == null) return;
        View parent = (View) bigTimeButtonBar.getParent();
        if (parent == null) return;
        int availableWidth = parent.getWidth();
        if (availableWidth <= 0) {
            // Not laid out yet; try again once the parent has a width
            bigTimeButtonBar.post(() ->     refreshBigTimeBar());
            return;
        }
        ViewGroup.LayoutParams params = bigTimeButtonBar.getLayoutParams();
        if(params instanceof ConstraintLayout.LayoutParams) {
            ConstraintLayout.LayoutParams constraintParams = (ConstraintLayout.LayoutParams) params;
            int gutter = dpToPixels(22);
            // Width is min(360 dp, max(1, parent − 44 dp)). A 412 dp parent gives 360 dp; a 300 dp
            // parent gives 256 dp.
            int desiredWidth = Math.min(dpToPixels(360), Math.max(1, availableWidth - (gutter * 2)));
            constraintParams.width = desiredWidth;
            constraintParams.leftMargin = 0;
            constraintParams.rightMargin = 0;
            constraintParams.setMarginStart(0);
            constraintParams.setMarginEnd(0);
            constraintParams.horizontalBias = 0.5f;
            bigTimeButtonBar.setLayoutParams(constraintParams);
        }
    }


    public final void scheduleDisplayRefresh() {
        if (!isAdded() || getView() == null) return;
        final View anchor = getView();
        anchor.post(() ->     reattachViews());
        anchor.postDelayed(() ->     reattachViews(), 120L);
    }


    public final void saveLayoutParams() {
        // Captures the inflated constraint values once, so later layout changes can be undone from
        // them. Later calls do nothing until contentInflated is cleared.
        if (contentInflated) return;
        if (stopwatchView == null || timeText == null) return;
        ViewGroup.LayoutParams mainParams = stopwatchView.getLayoutParams();
        if(mainParams instanceof ConstraintLayout.LayoutParams) {
            ConstraintLayout.LayoutParams constraintParams = (ConstraintLayout.LayoutParams) mainParams;
            mainTopToTop = constraintParams.topToTop;
            mainTopToBottom = constraintParams.topToBottom;
            mainBottomToTop = constraintParams.bottomToTop;
            mainBottomToBottom = constraintParams.bottomToBottom;
            mainLeftMargin = constraintParams.leftMargin;
            mainTopMargin = constraintParams.topMargin;
            bigTimeOffset = constraintParams.rightMargin;
            bottomBarHeight = constraintParams.bottomMargin;
            mainVerticalBias = constraintParams.verticalBias;
            mainWidth = constraintParams.width;
            mainHeight = constraintParams.height;
        }
        ViewGroup.LayoutParams hintParams = timeText.getLayoutParams();
        if (hintParams instanceof ConstraintLayout.LayoutParams) {
            ConstraintLayout.LayoutParams constraintParams = (ConstraintLayout.LayoutParams) hintParams;
            hintTopToTop = constraintParams.topToTop;
            hintTopToBottom = constraintParams.topToBottom;
            hintBottomToTop = constraintParams.bottomToTop;
            hintBottomToBottom = constraintParams.bottomToBottom;
            hintStartTarget = constraintParams.startToStart;
            hintStartToEnd = constraintParams.startToEnd;
            hintEndToStart = constraintParams.endToStart;
            hintEndToEnd = constraintParams.endToEnd;
            hintBias = constraintParams.verticalBias;
            hintLeftMargin = constraintParams.leftMargin;
            hintTopMargin = constraintParams.topMargin;
            hintRightMargin = constraintParams.rightMargin;
            hintBottomMargin = constraintParams.bottomMargin;
        }
        if (startPauseButton != null) {
            ViewGroup.LayoutParams ringParams = startPauseButton.getLayoutParams();
            if (ringParams instanceof ConstraintLayout.LayoutParams) {
                ConstraintLayout.LayoutParams constraintParams = (ConstraintLayout.LayoutParams) ringParams;

                savedTopToTop = constraintParams.topToTop;
                savedTopToBottom = constraintParams.topToBottom;
                savedBottomToTop = constraintParams.bottomToTop;
                savedBottomToBottom = constraintParams.bottomToBottom;
                savedStartToStart = constraintParams.startToStart;
                savedStartToEnd = constraintParams.startToEnd;
                savedEndToStart = constraintParams.endToStart;
                savedEndToEnd = constraintParams.endToEnd;
                savedLeftMargin = constraintParams.leftMargin;
                savedTopMargin = constraintParams.topMargin;
                savedRightMargin = constraintParams.rightMargin;
                savedBottomMargin = constraintParams.bottomMargin;
                defaultWidth = constraintParams.width;
                defaultHeight = constraintParams.height;
            }
        }
        // Set even if none of the views had constraint params, so the capture is not retried.
        contentInflated = true;
    }


    public final float measureTextWidth(TextPaint paint, String text) {
        if (!ThemeColors.altLayoutEnabled || text == null) {
            // Never returns less than 1, also for null or empty text.
            return Math.max(1f, paint.measureText(text == null ? "" : text));
        }
        // Each run of digits gets extra spacing after it
        float gap = paint.getTextSize() * 0.56f;
        float width = 0f;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (!Character.isDigit(c)) {
                width += paint.measureText(String.valueOf(c));
                continue;
            }
            int digitEnd = i;
            while (digitEnd < text.length() && Character.isDigit(text.charAt(digitEnd))) {
                digitEnd++;
            }
            width += paint.measureText(text.substring(i, digitEnd)) + gap;
            // Moves to the last digit of the run, so the loop's i++ lands on the next non-digit.
            i = digitEnd - 1;
        }
        return Math.max(1f, width);
    }


    public final void resetLayoutOffsets() {
        if (isLandscapeAttached()) {
            updateLapButton(0);
            adjustButtonWidth(0);
            adjustRightButton(0);
            return;
        }
        lastWidth = 0;
        lastHeight = 0;
        adjustButtonWidth(0);
        adjustRightButton(0);
        updateLapButton(0);
    }


    public final void cacheTextSize() {
        if (centerNumber == null) return;
        // A changed identity hash means the TextView was replaced, for example after re-inflation.
        // Its size is then read once, before this class overrides it.
        int identity = System.identityHashCode(centerNumber);
        if (cachedTextIdentity != identity) {
            cachedTextIdentity = identity;
            cachedTextSize = centerNumber.getTextSize();
        }
    }


    public final Drawable createRingDrawable(int color) {
        int base = ThemeColors.darken(ThemeColors.darken(color));
        return new StopwatchIconDrawable(base);
    }


    public final Drawable createStartButtonDrawable() {
        if (getContext() == null) return null;
        Drawable base = createButtonBackground(ThemeColors.accentColor);
        Drawable progress = createRingDrawable(ThemeColors.accentColor);
        if (base == null || progress == null) {
            return null;
        }
        Drawable icon = ContextCompat.getDrawable(getContext(), R.drawable.start_btn_shine);
        Drawable overlay = new ButtonRingDrawable(ColorUtils.blendARGB(ThemeColors.accentColor, android.graphics.Color.BLACK, 0.2f));
        LayerDrawable drawable = icon != null
                ? new LayerDrawable(new Drawable[]{base, icon.mutate(), progress, overlay})
                : new LayerDrawable(new Drawable[]{base, progress, overlay});
        // The overlay's index depends on whether the shine drawable loaded: 3 with it, 2 without.
        // The insets below follow the same split.
        int overlayLayer = icon != null ? 3 : 2;
        int height = Math.max(1, getBottomBtnHeight());
        int inset = dpToPixels(15);
        // Ring inset is 32% of the button height on top of the 15 dp base inset. At 200 px height
        // that is 64 px. The max(1, …) keeps a zero height from giving a negative size.
        int ringInset = Math.round(height * 0.32f);
        drawable.setLayerInset(0, inset, inset, inset, inset);
        if (icon != null) {
            drawable.setLayerInset(1, inset, inset, inset, inset);
            drawable.setLayerInset(2, inset + ringInset, inset + ringInset, inset + ringInset, inset + ringInset);
        } else {
            drawable.setLayerInset(1, inset + ringInset, inset + ringInset, inset + ringInset, inset + ringInset);
        }
        // The overlay alone fills the full bounds; the other layers are inset.
        drawable.setLayerInset(overlayLayer, 0, 0, 0, 0);
        return drawable;
    }


    public final void scheduleMarginUpdate() {
        // marginScheduled keeps only one chain queued. Attachment and sensor state are checked
        // again in each post, since they can change between posts.
        if (marginScheduled || !isAttached() || !isSensorActive()) return;
        final View targetView = bigTimeButtonBar != null ? bigTimeButtonBar : startPauseButton;
        if (targetView == null) return;
        marginScheduled = true;
        targetView.post(() -> {
            marginScheduled = false;
            if (!isAttached() || !isSensorActive()) return;
            updateRunState(true);
            final View postSelf = bigTimeButtonBar != null ? bigTimeButtonBar : startPauseButton;
            if (postSelf == null) return;
            // Second post so updateRunState runs once more after the work queued behind the first
            // one.
            postSelf.post(() -> {
                if (!isAttached() || !isSensorActive()) return;
                updateRunState(true);

            });
        });
    }


    public void handleVolumeKey(int keyCode) {
        if (keyCode != KeyEvent.KEYCODE_VOLUME_DOWN && keyCode != KeyEvent.KEYCODE_VOLUME_UP) {
            return;
        }
        String value = keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                ? MainActivity.volumeDownStopwatch
                : MainActivity.volumeUpStopwatch;
        // value must not be null; switching on a null String throws. Unknown values match no case,
        // and the snackbar is still shown with whatever text it already had.
        switch (value) {
            case "start_pause":
                if (state.equals(StopwatchState.RUNNING)) {
                    pauseStopwatch();
                    snackbar.setText(getResources().getString(R.string.pause));
                } else if (state.equals(StopwatchState.PAUSED)) {
                    resumeStopwatch();
                    snackbar.setText(getResources().getString(R.string.resume));
                } else if (state.equals(StopwatchState.STOPPED)) {
                    startTimer();
                    snackbar.setText(getResources().getString(R.string.start));
                }
                break;
            case "add_lap":
                recordLap();
                snackbar.setText(getResources().getString(R.string.lap));
                break;
            case "lap_restart":
                // This text stays only when stopped. Paused or running, it is replaced below.
                snackbar.setText(getResources().getString(R.string.lap_reset));
                if (state.equals(StopwatchState.PAUSED)) {
                    resetStopwatch();
                    snackbar.setText(getResources().getString(R.string.reset));
                    notifyStateChanged();
                } else if (state.equals(StopwatchState.RUNNING)) {
                    recordLap();
                    snackbar.setText(getResources().getString(R.string.lap));
                }
                break;
            case "restart":
                resetStopwatch();
                snackbar.setText(getResources().getString(R.string.reset));
                break;
            case "none":
                snackbar.setText(getResources().getString(R.string.none));
                break;
        }
        //Display informative snackbar
        snackbar.show();
    }


    public final void applyTimeIcon() {
        if (centerNumber == null) return;
        Drawable icon = ContextCompat.getDrawable(getContext(), R.drawable.baseline_timelapse_24);
        if (icon == null) return;
        int iconSize;
        if (isDialReady()) {
            iconSize = (int) getRingRadius();
        } else {
            int minSize = (int) (getResources().getDisplayMetrics().density * 20f);
            int maxSize = (int) (getResources().getDisplayMetrics().density * 26f);
            iconSize = (int) (getResources().getDisplayMetrics().density * 24f);
            if (stopwatchView != null && stopwatchView.getDialRadius() > 0f) {
                // Dial radius / 6.2, clamped to 20–26 dp. At density 3 with radius 465 px: 465 /
                // 6.2 = 75 px, inside 60–78, so 75 px. With no dial radius it stays at 24 dp = 72
                // px.
                iconSize = Math.max(minSize, Math.min(maxSize, (int) (stopwatchView.getDialRadius() / 6.2f)));
            }
        }
        icon.setBounds(0, 0, iconSize, iconSize);
        if (!ThemeColors.isDarkColor(ThemeColors.backgroundColor))
            icon.mutate().setTint(-1946157056);
        else
            icon.mutate().setTint(ThemeColors.accentColor);
        centerNumber.setCompoundDrawables(null, icon, null, null);
        centerNumber.setCompoundDrawablePadding(getStrokeWidthPx());
    }


    public final void refreshButtons() {
        // Only styles buttons when tinted buttons are off and both buttons are bound. The big-time
        // style then takes precedence over the colors below.
        if (ThemeColors.useTintedButtons || lapButton == null || resetButton == null) {
            return;
        }

        if (isBigTimeAllowed()) {
            applyBigTimeButtons();
            return;
        }

        int defaultColor = pickTextColor();

        int startPauseBg;
        // While running, the lap background switches to the active color once at least one lap
        // exists. When not running it falls back to the plain text color.
        if (state == StopwatchState.RUNNING) {
            startPauseBg = lapCount > 0 ? ThemeColors.accentColor : ThemeColors.textColor;
        } else {
            startPauseBg = defaultColor;
        }

        // The lap button shares the start/pause background. The reset button always uses the
        // default color, and each icon tint is derived from its own background.
        int lapBg = startPauseBg;

        int lapTint = getAccentTextColor(lapBg);
        int replayTint = getAccentTextColor(defaultColor);

        lapButton.setBackground(
                new RoundedDrawable(lapBg, ThemeColors.outlineColor(lapBg), false)
        );
        resetButton.setBackground(
                new RoundedDrawable(defaultColor, ThemeColors.outlineColor(defaultColor), false)
        );

        lapButton.setImageResource(R.drawable.ic_flag_24dp);
        resetButton.setImageResource(R.drawable.ic_replay_24dp);

        applyIconTint(lapButton, lapTint);
        applyIconTint(resetButton, replayTint);
    }


    public final void inflateConstraintSet() {
        // Runs at most once: constraintSetReady is set only after a successful build. If the root
        // is not a ConstraintLayout, a later call tries again.
        if (constraintSetReady || !isFlipLayout() || !isAdded()) {
            return;
        }
        // Inflated detached (null parent, not attached), so building the set never touches the
        // live view tree.
        View rootView = LayoutInflater.from(requireContext())
                .inflate(R.layout.stopwatch_main_fragment, null, false);
        if (rootView instanceof ConstraintLayout) {
            constraintSet = new ConstraintSet();
            constraintSet.clone((ConstraintLayout) rootView);
            constraintSetReady = true;
        }
    }


    public final void applyCenterLayout(int bottomMargin) {
        if (startPauseButton == null) {
            return;
        }
        ViewGroup.LayoutParams paramsRaw = startPauseButton.getLayoutParams();
        if (!(paramsRaw instanceof ConstraintLayout.LayoutParams)) {
            return;
        }

        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) paramsRaw;

        // Width and height both come from getBottomBtnHeight, so the button is always square.
        params.width = getBottomBtnHeight();
        params.height = getBottomBtnHeight();

        params.topToTop = ConstraintLayout.LayoutParams.UNSET;
        params.topToBottom = ConstraintLayout.LayoutParams.UNSET;
        params.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
        params.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        params.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
        params.startToEnd = ConstraintLayout.LayoutParams.UNSET;
        params.endToStart = ConstraintLayout.LayoutParams.UNSET;
        params.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
        params.horizontalWeight = 0f;

        params.bottomMargin = bottomMargin;

        // Both the legacy and the relative margins are cleared. Otherwise a start/end margin left
        // over from layoutButton would still apply. Only the bottom margin is kept.
        params.leftMargin = 0;
        params.rightMargin = 0;
        params.setMarginStart(0);
        params.setMarginEnd(0);

        startPauseButton.setLayoutParams(params);
    }


    public final void updateCenterSize() {
        if (stopwatchView == null) {
            return;
        }

        // Posted so it runs after the pending layout pass. The fields are checked again inside
        // because they may have changed by then.
        stopwatchView.post(() -> {
            // Compact mode (focusViewMode 1 outside focus) keeps its own size, matching the
            // compact branch of installLayoutListener.
            if (startPauseButton == null || (focusViewMode == 1 && !focusMode)) {
                return;
            }
            ViewGroup.LayoutParams paramsRaw = startPauseButton.getLayoutParams();
            if (!(paramsRaw instanceof ConstraintLayout.LayoutParams)) {
                return;
            }
            int buttonSize = getLapButtonSize();
            // A non-positive size leaves the current params untouched rather than collapsing the
            // button.
            if (buttonSize <= 0) {
                return;
            }
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) paramsRaw;
            params.width = buttonSize;
            params.height = buttonSize;
            startPauseButton.setLayoutParams(params);
        });
    }


    public final void saveFlagButtonParams() {
        // One-time snapshot. Once lapButtonParamsSaved is true, later calls cannot overwrite the
        // original sizes with values already changed by layoutButton.
        if (lapButton == null || lapButtonParamsSaved) {
            return;
        }
        ViewGroup.LayoutParams paramsRaw = lapButton.getLayoutParams();
        if (paramsRaw instanceof ConstraintLayout.LayoutParams) {
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) paramsRaw;
            lapButtonWidth = params.width;
            lapButtonHeight = params.height;
            lapButtonLeftMargin = params.leftMargin;
            lapButtonBottomMargin = params.bottomMargin;
            lapButtonMarginStart = params.getMarginStart();
        } else {
            lapButtonWidth = getResources().getDimensionPixelSize(R.dimen.bottom_btn_width);
            lapButtonHeight = getResources().getDimensionPixelSize(R.dimen.bottom_btn_height);
            lapButtonLeftMargin = lapButtonBottomMargin = lapButtonMarginStart = 0;
        }
        lapButtonPaddingLeft = lapButton.getPaddingLeft();
        lapButtonPaddingTop = lapButton.getPaddingTop();
        lapButtonPaddingRight = lapButton.getPaddingRight();
        lapButtonPaddingBottom = lapButton.getPaddingBottom();

        lapButtonParamsSaved = true;
    }


    public final void layoutButton(View view, int leftMargin, int rightMargin, int bottomMargin) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if (!(layoutParams instanceof ConstraintLayout.LayoutParams)) {
            return;
        }
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) layoutParams;

        // Square, sized from the bottom button height, the same as the center button in
        // applyCenterLayout.
        params.width = getBottomBtnHeight();
        params.height = getBottomBtnHeight();

        params.topToTop = ConstraintLayout.LayoutParams.UNSET;
        params.topToBottom = ConstraintLayout.LayoutParams.UNSET;
        params.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
        params.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        params.horizontalWeight = 0f;
        params.bottomMargin = bottomMargin;

        // Set both legacy left/right and start/end margins
        params.leftMargin = leftMargin;
        params.rightMargin = rightMargin;
        params.setMarginStart(leftMargin);
        params.setMarginEnd(rightMargin);

        // Anchor horizontally based on which button this is
        if (view == lapButton) {
            params.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
            params.startToEnd = ConstraintLayout.LayoutParams.UNSET;
            params.endToStart = ConstraintLayout.LayoutParams.UNSET;
            params.endToEnd = ConstraintLayout.LayoutParams.UNSET;
        } else if (view == resetButton) {
            params.startToStart = ConstraintLayout.LayoutParams.UNSET;
            params.startToEnd = ConstraintLayout.LayoutParams.UNSET;
            params.endToStart = ConstraintLayout.LayoutParams.UNSET;
            params.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
        }
        view.setLayoutParams(params);
    }


    public final void installLayoutListener() {
        if (startPauseButton == null || stopwatchView == null) {
            return;
        }

        // One-shot listener: it removes itself after the first layout pass, on both the compact
        // and the normal path.
        startPauseButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Returns before removal when the button is gone, because the observer to remove
                // from is reached through the button.
                if (startPauseButton == null) {
                    return;
                }

                if (focusViewMode == 1 && !focusMode) {
                    updateButtonLayout();
                    refreshBigTimeBar();
                    startPauseButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    return;
                }

                ViewGroup.LayoutParams paramsRaw = startPauseButton.getLayoutParams();

                int centerSize = getLapButtonSize();
                // A measured size wins. Otherwise a non-positive current size (MATCH_PARENT,
                // WRAP_CONTENT or 0) is turned into WRAP_CONTENT so the button still gets drawn.
                if (centerSize > 0) {
                    paramsRaw.width = centerSize;
                    paramsRaw.height = centerSize;
                } else if (paramsRaw.width <= 0 || paramsRaw.height <= 0) {
                    paramsRaw.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    paramsRaw.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                }
                startPauseButton.setLayoutParams(paramsRaw);

                int btnWidth = paramsRaw.width;
                // Only real pixel sizes are stored. A WRAP_CONTENT fallback (-2) is never cached
                // as the center size.
                if (btnWidth > 0 && paramsRaw.height > 0) {
                    customWidth = btnWidth;
                    customHeight = paramsRaw.height;
                }

                if (centerNumber != null) {
                    DelayStartState s = delayStartState;
                    // The delay display is refreshed only while a delay is actually active, not
                    // for null or INACTIVE.
                    if (s != null && !s.equals(DelayStartState.INACTIVE)) {
                        restoreFromDelayStart();
                    }
                }

                startPauseButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }


    public final void updateFlagButtonColor(boolean forceGray) {
        if (lapButton == null) {
            return;
        }

        if (isBigTimeAllowed()) {
            applyBigTimeButtons();
            return;
        }

        if (isLapLayoutEnabled()) {
            refreshButtons();
            return;
        }

        int backgroundColor = ThemeColors.textColor;

        // forceGray keeps the idle color even after laps have been recorded.
        if (lapCount > 0 && !forceGray) {
            backgroundColor = ThemeColors.accentColor;
        }

        // Without tinted buttons, the chosen color goes to the icon, not the background.
        if (!ThemeColors.useTintedButtons) {
            applyIconTint(lapButton, backgroundColor);
            return;
        }

        if (ThemeColors.useTintedButtons && lapButton.getBackground() != null) {
            // mutate() keeps the filter off other drawables inflated from the same resource, which
            // share constant state.
            lapButton.getBackground().mutate().setColorFilter(
                    new PorterDuffColorFilter(backgroundColor,
                            PorterDuff.Mode.SRC_IN));
        }
        // White on dark backgrounds and translucent black on light ones, so the icon stays
        // readable.
        int contrastColor = ThemeColors.isDarkColor(backgroundColor) ? 0xFFFFFFFF : 0x73000000;
        lapButton.setColorFilter(contrastColor, PorterDuff.Mode.SRC_IN);
    }


    public final void hideLapViews() {
        styleTextChip(currentLapView, false, true);
        styleTextChip(prevLapText, false, false);
        styleTextChip(currentLapText, false, false);
        styleTextChip(flipLapNumberCard, false, true);
        styleTextChip(flipCurrentLapCard, false, false);
        if (flipLapRow != null) {
            flipLapRow.setVisibility(View.GONE);
        }
        layoutLapViews(-1f, -1f, false);
    }


    public final void saveReplayButtonParams() {
        // One-time snapshot, the mirror of saveFlagButtonParams for the reset button. It is
        // guarded by resetButtonParamsSaved.
        if (resetButton == null || resetButtonParamsSaved) {
            return;
        }
        ViewGroup.LayoutParams layoutParams = resetButton.getLayoutParams();
        if (layoutParams instanceof ConstraintLayout.LayoutParams) {
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) layoutParams;
            resetButtonWidth = params.width;
            resetButtonHeight = params.height;
            resetButtonRightMargin = params.rightMargin;
            resetButtonBottomMargin = params.bottomMargin;
            resetButtonMarginEnd = params.getMarginEnd();
        } else {
            resetButtonWidth = getResources().getDimensionPixelSize(R.dimen.bottom_btn_width);
            resetButtonHeight = getResources().getDimensionPixelSize(R.dimen.bottom_btn_height);
            resetButtonRightMargin = resetButtonBottomMargin = resetButtonMarginEnd = 0;
        }

        resetButtonPaddingLeft = resetButton.getPaddingLeft();
        resetButtonPaddingTop = resetButton.getPaddingTop();
        resetButtonPaddingRight = resetButton.getPaddingRight();
        resetButtonPaddingBottom = resetButton.getPaddingBottom();

        resetButtonParamsSaved = true;
    }


    public final void layoutStopwatchLarge() {
        if (stopwatchView == null || getView() == null) {
            return;
        }

        // The flip layout positions the dial itself. Both this method and the posted block check
        // this, because the mode can change before the block runs.
        if (isFlipLayout()) {
            return;
        }

        stopwatchView.post(() -> {
            if (!isAdded() || focusViewMode != 2 || stopwatchView == null || getView() == null) {
                return;
            }

            if (isFlipLayout()) {
                return;
            }

            View contentArea = getView().findViewById(R.id.stopwatch_container);
            if (contentArea == null) {
                return;
            }

            int contentWidth = contentArea.getWidth() - contentArea.getPaddingLeft() - contentArea.getPaddingRight();
            int contentHeight = contentArea.getHeight() - contentArea.getPaddingTop() - contentArea.getPaddingBottom();

            if (contentWidth <= 0 || contentHeight <= 0) {
                return;
            }

            int sideMarginPx = (int) (8 * getResources().getDisplayMetrics().density);
            int minBottomGapPx = (int) (6 * getResources().getDisplayMetrics().density);
            // The side margin is at least 8dp, or 3.5% of the width if that is larger. Example at
            // density 2 and 400x800 content: max(16, 14) = 16, leaving 368 across.
            int horizontalMargin = Math.max(sideMarginPx, (int) (contentWidth * 0.035f));
            int sideBySize = Math.max(1, contentWidth - (horizontalMargin * 2));

            // The bottom gap is capped so it can never exceed the content height minus 2.
            int bottomGap = Math.min(minBottomGapPx, Math.max(0, contentHeight - 2));
            int verticalSize = Math.max(2, contentHeight - bottomGap);
            // The dial is the smaller of the usable width and height, and never below 2px. In the
            // example: min(368, 800 - 12 = 788) = 368.
            int squareSize = Math.min(sideBySize, verticalSize);
            squareSize = Math.max(2, squareSize);

            // The leftover height is split between top and bottom, with the odd pixel and the
            // bottom gap going to the bottom. In the example: 800 - 368 - 12 = 420, so top is 210
            // and bottom is 210 + 12 = 222.
            int sidePadding = Math.max(0, contentHeight - squareSize - bottomGap);
            int topPadding = sidePadding / 2;
            int bottomPadding = sidePadding - topPadding + bottomGap;

            ViewGroup.LayoutParams paramsRaw = stopwatchView.getLayoutParams();
            if (!(paramsRaw instanceof ConstraintLayout.LayoutParams)) {
                return;
            }

            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) paramsRaw;
            params.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
            params.topToBottom = ConstraintLayout.LayoutParams.UNSET;
            params.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
            params.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
            params.leftMargin = horizontalMargin;
            params.rightMargin = horizontalMargin;
            params.topMargin = topPadding;
            params.bottomMargin = bottomPadding;
            params.verticalBias = 0.5f;
            params.width = squareSize;
            params.height = squareSize;

            stopwatchView.setLayoutParams(params);

            copyLayoutToDelayArc();
            updateCenterSize();
        });
    }


    public final void layoutCenterLandscape() {
        if (stopwatchView == null || getView() == null) {
            return;
        }

        if (isFlipLayout()) {
            return;
        }

        stopwatchView.post(() -> {
            // Skipped when tinted buttons are on, and only applies in focusViewMode 2.
            if (!isAdded() || ThemeColors.useTintedButtons || focusViewMode != 2 || stopwatchView == null || getView() == null) {
                return;
            }

            if (isFlipLayout()) {
                return;
            }

            View contentArea = getView().findViewById(R.id.stopwatch_container);
            if (contentArea == null) {
                return;
            }

            int contentWidth = contentArea.getWidth() - contentArea.getPaddingLeft() - contentArea.getPaddingRight();
            int contentHeight = contentArea.getHeight() - contentArea.getPaddingTop() - contentArea.getPaddingBottom();

            // Requires more than 2px each way, because the square is clamped to at least 2px
            // below.
            if (contentWidth <= 2 || contentHeight <= 2) {
                return;
            }

            // 6dp is reserved under the dial. Example at density 3 and 900x1500 content: reserve
            // 18, square min(900, 1482) = 900, remaining 582, top 291, bottom 291 + 18 = 309.
            int verticalReservePx = (int) (6.0f * getResources().getDisplayMetrics().density);

            int verticalAreaAvail = Math.max(2, contentHeight - verticalReservePx);
            int squareSize = Math.min(Math.max(1, contentWidth), verticalAreaAvail);
            squareSize = Math.max(2, squareSize);

            int remainingHeight = Math.max(0, contentHeight - squareSize - verticalReservePx);
            int topMargin = remainingHeight / 2;
            int bottomMargin = remainingHeight - topMargin + verticalReservePx;

            ViewGroup.LayoutParams paramsRaw = stopwatchView.getLayoutParams();
            if (!(paramsRaw instanceof ConstraintLayout.LayoutParams)) {
                return;
            }

            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) paramsRaw;
            params.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
            params.topToBottom = ConstraintLayout.LayoutParams.UNSET;
            params.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
            params.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
            params.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
            params.startToEnd = ConstraintLayout.LayoutParams.UNSET;
            params.endToStart = ConstraintLayout.LayoutParams.UNSET;
            params.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
            params.leftMargin = 0;
            params.rightMargin = 0;
            params.topMargin = topMargin;
            params.bottomMargin = bottomMargin;
            params.width = squareSize;
            params.height = squareSize;
            // Both biases are 0.5, so the square is centered in whatever slack is left.
            params.horizontalBias = 0.5f;
            params.verticalBias = 0.5f;

            stopwatchView.setLayoutParams(params);

            copyLayoutToDelayArc();
            updateCenterSize();
        });
    }


    public final void layoutCenterPortrait() {
        if (stopwatchView == null || getView() == null) {
            return;
        }

        stopwatchView.post(() -> {
            // Same sizing as layoutCenterLandscape, but it applies only in focusViewMode 0 and
            // needs no flip check before posting.
            if (!isAdded() || ThemeColors.useTintedButtons || focusViewMode != 0 || stopwatchView == null || getView() == null) {
                return;
            }

            if (isFlipLayout()) {
                return;
            }

            View contentArea = getView().findViewById(R.id.stopwatch_container);
            if (contentArea == null) {
                return;
            }

            int contentWidth = contentArea.getWidth() - contentArea.getPaddingLeft() - contentArea.getPaddingRight();
            int contentHeight = contentArea.getHeight() - contentArea.getPaddingTop() - contentArea.getPaddingBottom();

            if (contentWidth <= 2 || contentHeight <= 2) {
                return;
            }

            int verticalReservePx = (int) (6.0f * getResources().getDisplayMetrics().density);

            int verticalAreaAvail = Math.max(2, contentHeight - verticalReservePx);
            int squareSize = Math.min(Math.max(1, contentWidth), verticalAreaAvail);
            squareSize = Math.max(2, squareSize);

            int remainingHeight = Math.max(0, contentHeight - squareSize - verticalReservePx);
            int topMargin = remainingHeight / 2;
            int bottomMargin = remainingHeight - topMargin + verticalReservePx;

            ViewGroup.LayoutParams paramsRaw = stopwatchView.getLayoutParams();
            if (!(paramsRaw instanceof ConstraintLayout.LayoutParams)) {
                return;
            }

            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) paramsRaw;
            params.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
            params.topToBottom = ConstraintLayout.LayoutParams.UNSET;
            params.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
            params.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
            params.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
            params.startToEnd = ConstraintLayout.LayoutParams.UNSET;
            params.endToStart = ConstraintLayout.LayoutParams.UNSET;
            params.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
            params.leftMargin = 0;
            params.rightMargin = 0;
            params.topMargin = topMargin;
            params.bottomMargin = bottomMargin;
            params.width = squareSize;
            params.height = squareSize;
            params.horizontalBias = 0.5f;
            params.verticalBias = 0.5f;

            stopwatchView.setLayoutParams(params);

            copyLayoutToDelayArc();
            updateCenterSize();
        });
    }


    public final void layoutLapViews(float lapContainerWeight, float flagActiveWeight, boolean flagHasLeftMargin) {
        if (getView() == null) return;
        if (isFlipLayout()) {
            return;
        }
        View tvTime = currentLapView;
        View containerLap = getView().findViewById(R.id.current_lap_container);
        if (flipLapRow != null) {
            flipLapRow.setVisibility(View.GONE);
        }

        // Widths go back to WRAP_CONTENT so that sizes from a previous arrangement do not carry
        // over.
        setViewWidth(tvTime, ViewGroup.LayoutParams.WRAP_CONTENT);
        setViewWidth(prevLapText, ViewGroup.LayoutParams.WRAP_CONTENT);
        setViewWidth(containerLap, ViewGroup.LayoutParams.WRAP_CONTENT);

        setViewHeight(tvTime, ViewGroup.LayoutParams.WRAP_CONTENT);
        setViewHeight(currentLapText, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (containerLap instanceof LinearLayout) {
            ((LinearLayout) containerLap).setGravity(0);
        }

        if (!isFlipLayout()) {
            // A height of 0 lets these views take their height from their constraints.
            setViewHeight(prevLapText, 0);
            setViewHeight(containerLap, 0);
        }

        if (tvTime != null) {
            ViewGroup.LayoutParams layoutParams = tvTime.getLayoutParams();
            if (layoutParams instanceof ConstraintLayout.LayoutParams) {
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) layoutParams;
                params.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
                params.endToStart = ConstraintLayout.LayoutParams.UNSET;
                params.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
                tvTime.setLayoutParams(params);
            }
        }
        if (prevLapText != null) {
            ViewGroup.LayoutParams layoutParams = prevLapText.getLayoutParams();
            if (layoutParams instanceof ConstraintLayout.LayoutParams) {
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) layoutParams;
                params.startToStart = ConstraintLayout.LayoutParams.UNSET;
                params.endToStart = R.id.prev_lap_number;
                prevLapText.setLayoutParams(params);
            }
        }
        if (containerLap != null) {
            ViewGroup.LayoutParams layoutParams = containerLap.getLayoutParams();
            if (layoutParams instanceof ConstraintLayout.LayoutParams) {
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) layoutParams;
                params.startToEnd = R.id.prev_lap_number;
                params.endToEnd = ConstraintLayout.LayoutParams.UNSET;
                containerLap.setLayoutParams(params);
            }
        }
    }


    public void restoreLocks(SharedPreferences preferences) {
        // Keys 0, 1 and 2 lock start/pause, reset and lap respectively. Only start/pause is also
        // dimmed.
        if (preferences.getBoolean("lockSwArray_0", false)) {
            // The buttons are used without null checks, so the views must already be bound before
            // this is called.
            startPauseButton.setAlpha(0.5f);
            startPauseButton.setImageResource(R.drawable.baseline_lock_24);
            lockEnabled = true;
        }
        if (preferences.getBoolean("lockSwArray_1", false)) {
            resetButton.setImageResource(R.drawable.outline_lock_24);
            lockEnabled = true;
        }
        if (preferences.getBoolean("lockSwArray_2", false)) {
            lapButton.setImageResource(R.drawable.outline_lock_24);
            lockEnabled = true;
        }
        // lockEnabled is never cleared here, so a true value from before still triggers the menu
        // refresh and the save.
        if (lockEnabled) {
            hostActivity.invalidateOptionsMenu();
            saveUiLocked();
        }
    }


    public final void setFocusMode(boolean isFocused, boolean force) {
        boolean prevMode = focusMode;
        focusMode = isFocused;

        boolean isFocusedActual = isFocused;
        // Swiping between pages is disabled while focused. The flag is static, so it affects every
        // pager that reads it.
        CustomViewPager.pagingEnabled = !isFocusedActual;
        // Only a forced change is persisted. Other calls change the mode for this session only.
        if (force && getActivity() != null) {
            SharedPreferences.Editor prefs = getActivity().getPreferences(Context.MODE_PRIVATE).edit();
            prefs.putBoolean("sw_focus_mode", focusMode);
            prefs.apply();
        }

        // Order matters: visibility first, then layout, window and insets, and only after that the
        // surface padding is cleared and the deferred updates are queued.
        updateControlVisibility();

        updateLayoutForMode();

        applyFullscreenWindow();

        applySystemWindowInsets();

        clearSurfaceLayout();

        if (focusMode) {
            scheduleFocusModeUpdates();
        }

        if (!focusMode) {
            scheduleSecondaryLayoutUpdate();
        }

        handlePendingStart();

        scheduleLayoutRefresh();

        // The display refresh runs only on the transition out of focus, not when focus stays off.
        if (prevMode && !focusMode) {
            scheduleDisplayRefresh();
        }

        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }


    public final void clearSurfaceLayout() {
        applyContentPadding(null);
    }


    public final boolean findViews() {
        if (centerNumber == null || delayArcView == null) {
            View rootView = getView();
            // The fragment's own view is searched first. The activity is a fallback, taken from
            // getActivity() only if no host activity is set yet.
            if (rootView != null) {
                if (centerNumber == null) {
                    centerNumber = rootView.findViewById(R.id.center_number_sw);
                }
                if (delayArcView == null) {
                    delayArcView = rootView.findViewById(R.id.stopwatch_delay_arc);
                }
            }
        }

        if ((centerNumber == null || delayArcView == null) && hostActivity == null) {
            hostActivity = getActivity();
        }
        if (hostActivity != null) {
            if (centerNumber == null) {
                centerNumber = hostActivity.findViewById(R.id.center_number_sw);
            }
            if (delayArcView == null) {
                delayArcView = hostActivity.findViewById(R.id.stopwatch_delay_arc);
            }
        }

        // The text size is cached whenever the number view is found, even if the arc view is still
        // missing.
        if (centerNumber != null) {
            cacheTextSize();
        }

        // True only when both views were found.
        return centerNumber != null && delayArcView != null;
    }


    public final void setLapViewsVisibility(int visibility) {
        if (currentLapView != null) currentLapView.setVisibility(visibility);
        if (prevLapText != null) prevLapText.setVisibility(visibility);

        View separator = null;
        if (getView() != null) {
            separator = getView().findViewById(R.id.lap_inline_separator);
        }
        if (separator != null) {
            separator.setVisibility(visibility);
        }

        if (currentLapText != null) currentLapText.setVisibility(visibility);

        // elapsedLabel is hidden whatever visibility was requested.
        if (elapsedLabel != null) elapsedLabel.setVisibility(View.GONE);

    }


    public final void resetButtonIcons() {
        if (!isLapLayoutEnabled()) {
            return;
        }
        if (lapButton == null || resetButton == null) {
            return;
        }
        // Icons are set here even when refreshButtons returns early because tinted buttons are on.
        lapButton.setImageResource(R.drawable.ic_flag_24dp);
        resetButton.setImageResource(R.drawable.ic_replay_24dp);
        refreshButtons();
    }


    public final void applyContentPadding(WindowInsetsCompat cz) {
        if (getView() == null) {
            return;
        }
        View container = getView().findViewById(com.lansabex.stopwatch.R.id.stopwatch_container);
        if (container == null) {
            return;
        }
        // The base padding is captured only on the first pass. Later passes add insets to that
        // saved base, so repeated inset dispatches do not stack padding on padding.
        if (!insetsCaptured) {
            basePaddingLeft = container.getPaddingLeft();
            basePaddingTop = container.getPaddingTop();
            basePaddingRight = container.getPaddingRight();
            basePaddingBottom = container.getPaddingBottom();
            insetsCaptured = true;
        }
        if (cz == null) {
            cz = ViewCompat.getRootWindowInsets(container);
        }
        Insets insets = computeWindowInsets(container, cz);
        int pl, pt, pr, pb;
        if (focusMode) {
            Insets display = getWindowInsets(container, cz);
            pl = display.left;
            // In focus mode the top padding is zero in landscape. Otherwise it is the status bar
            // inset plus 8dp. For example, at density 2.75 with a 66px inset, the top padding is
            // 66 + 22 = 88px.
            pt = isLandscapeAttached() ? 0 : Math.max(0, insets.top) + dpToPixels(8);
            pr = display.right;
            pb = 0;
        } else if (!focusMode) {
            pl = insets.left;
            pt = 0;
            pr = insets.right;
            pb = insets.bottom;
        } else {
            pl = 0;
            pt = 0;
            pr = 0;
            pb = 0;
        }
        // Negative insets are clamped to zero, and the value is kept in a field so other layout
        // code can read the current bottom padding.
        bottomPadding = Math.max(0, pb);
        container.setPadding(basePaddingLeft + pl, basePaddingTop + pt,
                basePaddingRight + pr, basePaddingBottom + bottomPadding);

        // Offsets are reset before the focus mode 2 layout runs, so that layout starts from
        // neutral positions rather than from the previous pass.
        resetLayoutOffsets();
        if (focusViewMode == 2) {
            if (ThemeColors.holoButtons) {
                layoutStopwatchLarge();
            } else {
                layoutCenterLandscape();
            }
        }
    }


    /**
     * Showing makes the button fully opaque, enabled and clickable. Hiding uses
     * INVISIBLE, so the button keeps its space in the layout.
     */
    public final void setStartButtonVisible(boolean show) {
        if (startPauseButton == null) return;
        if (show) {
            startPauseButton.setVisibility(View.VISIBLE);
            startPauseButton.setAlpha(1f);
            startPauseButton.setEnabled(true);
            startPauseButton.setClickable(true);
        } else {
            startPauseButton.setVisibility(View.INVISIBLE);
        }
    }


    public final CharSequence animateTextChange(String newText, TextView tv) {
        // Digit animation applies only when it is enabled in the theme and focusViewMode is 1. In
        // every other case any running animation is cancelled and the text is returned unchanged.
        if (tv != null && ThemeColors.animatedDigits && focusViewMode == 1) {
            // A transition runs only when the new text has the same length as the last target. For
            // example, "12:04" to "12:05" animates, but "9:59" to "10:00" switches at once with no
            // animation. On this path newText must not be null.
            if (animatedSecondaryText != null && animatedSecondaryText.length() == newText.length()) {
                if (newText.equals(animatedSecondaryText)) {
                    // While an animation is running, keep showing the previous text
                    if (animScale >= 1f || animatedText == null) return newText;
                    return animatedText;
                } else {
                    // The old target becomes the text shown during the transition, and newText
                    // becomes the new target. animScale restarts at 0 for the new run.
                    animatedText = animatedSecondaryText;
                    animatedSecondaryText = newText;
                    animScale = 0f;
                    animateTextAlpha(tv);
                    return animatedText;
                }
            } else {
                // On a length change or the first call, both fields are set to the new text and
                // any running animator is dropped. The next same-length change then animates from
                // this text.
                animatedText = newText;
                animatedSecondaryText = newText;
                animScale = 1f;
                if (textAnimator != null) { textAnimator.cancel(); textAnimator = null; }
                return newText;
            }
        } else {
            cancelAnimation();
            return newText;
        }
    }


    /**
     * Layout params are written only when the height actually changes, which avoids a needless
     * relayout.
     */
    public final void setViewHeight(View view, int height) {
        if (view == null) return;
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params != null && params.height != height) {
            params.height = height;
            view.setLayoutParams(params);
        }
    }


    /**
     * In focus mode the pager loses its scrolling behaviour, so it is no longer placed below the
     * app bar. Normal mode restores AppBarLayout.ScrollingViewBehavior. In both modes the parent
     * padding is zeroed and fitsSystemWindows is off, so only applyContentPadding adds inset
     * padding.
     */
    public final void applySystemWindowInsets() {
        if (getActivity() == null) return;
        View drawer = getActivity().findViewById(com.lansabex.stopwatch.R.id.drawer_layout);
        View mainContent = getActivity().findViewById(com.lansabex.stopwatch.R.id.main_content);
        View pager = getActivity().findViewById(com.lansabex.stopwatch.R.id.pager);

        if (focusMode) {
            if (drawer != null) drawer.setFitsSystemWindows(false);
            if (mainContent != null) {
                mainContent.setFitsSystemWindows(false);
                mainContent.setPadding(0, 0, 0, 0);
            }
            if (pager != null) {
                pager.setPadding(0, 0, 0, 0);
                ViewGroup.LayoutParams lp = pager.getLayoutParams();
                if (lp instanceof CoordinatorLayout.LayoutParams) {
                    CoordinatorLayout.LayoutParams coordLp = (CoordinatorLayout.LayoutParams) lp;
                    coordLp.setBehavior(null);
                    pager.setLayoutParams(coordLp);
                }
            }
        } else {
            if (drawer != null) {
                drawer.setFitsSystemWindows(false);
                drawer.setBackgroundColor(ThemeColors.backgroundColor);
            }
            if (mainContent != null) {
                mainContent.setFitsSystemWindows(false);
                mainContent.setPadding(0, 0, 0, 0);
                mainContent.setBackgroundColor(ThemeColors.backgroundColor);
            }
            if (pager != null) {
                pager.setPadding(0, 0, 0, 0);
                pager.setBackgroundColor(ThemeColors.backgroundColor);
                ViewGroup.LayoutParams lp = pager.getLayoutParams();
                if (lp instanceof CoordinatorLayout.LayoutParams) {
                    CoordinatorLayout.LayoutParams coordLp = (CoordinatorLayout.LayoutParams) lp;
                    coordLp.setBehavior(new AppBarLayout.ScrollingViewBehavior());
                    pager.setLayoutParams(coordLp);
                }
            }
        }

        // Insets are requested again after fitsSystemWindows and the behaviours change, so the new
        // settings take effect on the next dispatch.
        if (drawer != null) drawer.requestApplyInsets();
        if (mainContent != null) mainContent.requestApplyInsets();
        if (pager != null) {
            pager.requestApplyInsets();
            pager.requestLayout();
        }
    }


    public final void showDelayStartDialog() {
        // Edits go through one shared editor, and each button handler writes its changes with
        // apply(). Cancel writes nothing.
        @SuppressLint("CommitPrefEdits") final SharedPreferences.Editor editor = prefs.edit();
        @SuppressLint("InflateParams") View numPickerView = getLayoutInflater().inflate(com.lansabex.stopwatch.R.layout.numberpicker_custom_delay, null);
        final NumberPicker numPicker = numPickerView.findViewById(com.lansabex.stopwatch.R.id.repeat_picker);
        View circleView = numPickerView.findViewById(com.lansabex.stopwatch.R.id.delay_picker_circle);

        if (Build.VERSION.SDK_INT >= 29) {
            numPicker.setTextColor(Color.WHITE);
            numPicker.setSelectionDividerHeight(0);
        }
        circleView.getBackground().setTint(ThemeColors.accentColor);
        numPicker.setMinValue(0);
        numPicker.setMaxValue(60);
        // The stored delay defaults to 3 when it is absent. The picker range is 0 to 60.
        numPicker.setValue((int) prefs.getLong("DELAY_START_TIME", 3));
        // The dialog background is tinted with the background colour when that colour is dark, and
        // with the text colour otherwise.
        int buttonColor = ThemeColors.isDarkColor(ThemeColors.backgroundColor) ? ThemeColors.backgroundColor : ThemeColors.textColor;

        MaterialAlertDialogBuilder delayDialog = new MaterialAlertDialogBuilder(context)
                .setTitle(getString(com.lansabex.stopwatch.R.string.delay_start))
                .setIcon(com.lansabex.stopwatch.R.drawable.baseline_timelapse_24)
                .setView(numPickerView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        delayStartSeconds = numPicker.getValue();
                        // The stored value is read back from delayStartSeconds after it is set,
                        // not taken directly from the picker.
                        editor.putLong("DELAY_START_TIME", delayStartSeconds);
                        // A value of 0 turns delayed start off: the state becomes INACTIVE and the
                        // service is stopped. Any positive value stores the state STOPPED, so the
                        // delay is armed but not yet running.
                        if (numPicker.getValue() > 0) {
                            editor.putString("DELAY_START_STATE", String.valueOf(DelayStartState.STOPPED));
                            editor.apply();
                            stopDelayService();
                            hostActivity.invalidateOptionsMenu();
                            if (stopwatchView != null) {
                                stopwatchView.invalidate();
                            }
                        } else {
                            editor.putString("DELAY_START_STATE", String.valueOf(DelayStartState.INACTIVE));
                            editor.apply();
                            Intent delayServiceIntent = new Intent(StopwatchFragment.this.getContext(), HSWDelayStartService.class);
                            hostActivity.stopService(delayServiceIntent);
                            restoreIdleViews();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        DelayStartState inactive = DelayStartState.INACTIVE;
        // Enum.valueOf throws if the stored string does not match a constant name. This class
        // writes the value with String.valueOf of the enum.
        delayStartState = DelayStartState.valueOf(prefs.getString("DELAY_START_STATE", String.valueOf(inactive)));
        // The OFF button is offered only while delayed start is in some state other than INACTIVE.
        if (!delayStartState.equals(inactive)) {
            delayDialog.setNeutralButton("OFF", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    delayStartState = DelayStartState.INACTIVE;
                    editor.putString("DELAY_START_STATE", String.valueOf(delayStartState));
                    editor.apply();
                    Intent intent = new Intent(getContext(), HSWDelayStartService.class);
                    hostActivity.stopService(intent);
                    restoreIdleViews();
                    if (stopwatchView != null) {
                        stopwatchView.invalidate();
                    }
                    hostActivity.invalidateOptionsMenu();
                }
            });
        }
        // The dialog is created before its background is tinted. The neutral button's colour is
        // set only after show(), because AlertDialog buttons are not built until the dialog is
        // shown.
        AlertDialog builtDialog = delayDialog.create();
        if (delayDialog.getBackground() != null) {
            delayDialog.getBackground().setTint(buttonColor);
        }
        builtDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
            }
        });
        builtDialog.show();
        builtDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setTextColor(ThemeColors.accentColor);
    }


    public final void updateViewsForMode() {
        if (isSensorActive()) {
            refreshButtonLayout();
        } else {
            refreshBigTimeBar();
        }
    }


    /**
     * Layout params are written only when the width actually changes, which avoids a needless
     * relayout.
     */
    public final void setViewWidth(View view, int width) {
        if (view == null) return;
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params != null && params.width != width) {
            params.width = width;
            view.setLayoutParams(params);
        }
    }


    public final void applyFullscreenWindow() {
        if (getActivity() == null) return;
        Window window = getActivity().getWindow();
        if (window == null) return;
        View decorView = window.getDecorView();
        WindowInsetsControllerCompat insetsController = WindowCompat.getInsetsController(window, decorView);

        if (focusMode) {
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).setFullscreenFlag(true);
            }
            WindowCompat.setDecorFitsSystemWindows(window, false);
            window.addFlags(Integer.MIN_VALUE);
            window.clearFlags(67108864);
            window.setStatusBarColor(0);
            window.setNavigationBarColor(0);
            if (Build.VERSION.SDK_INT >= 28) {
                window.setNavigationBarDividerColor(0);
            }
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // Contrast enforcement exists only from API 29. Turning it off keeps the transparent
            // bars from getting a system scrim.
            if (Build.VERSION.SDK_INT >= 29) {
                window.setStatusBarContrastEnforced(false);
                window.setNavigationBarContrastEnforced(false);
            }

            applyImmersiveMode(window, decorView);

            // The listener is built once and re-attached on every focus-mode pass. It checks
            // focusMode when it fires, so a listener that is still attached does nothing once
            // focus mode has ended.
            if (systemUiListener == null) {
                // Re-apply immersive mode whenever the system bars come back
                systemUiListener = new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int vis) {
                        if (focusMode && getActivity() != null) {
                            Window w = getActivity().getWindow();
                            if (w != null) {
                                View dv = w.getDecorView();
                                if (dv != null) {
                                    boolean navVisible = (vis & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0;
                                    boolean fullscreenGone = (vis & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0;
                                    if (navVisible || fullscreenGone) {
                                        // Re-hiding the bars is posted so it runs after the
                                        // current visibility change has finished dispatching.
                                        dv.post(() -> applyImmersiveMode(w, dv));
                                    }
                                }
                            }
                        }
                    }
                };
            }
            decorView.setOnSystemUiVisibilityChangeListener(systemUiListener);

            scheduleWindowLayoutUpdates(window, decorView);
        } else {
            // Leaving focus mode detaches the listener so the bars are no longer hidden again
            // automatically.
            decorView.setOnSystemUiVisibilityChangeListener(null);
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).setFullscreenFlag(false);
            }
            boolean iconDark = !ThemeColors.isDarkColor(ThemeColors.backgroundColor);
            if (insetsController != null) {
                insetsController.show(WindowInsetsCompat.Type.systemBars());
                insetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_DEFAULT);
                insetsController.setAppearanceLightStatusBars(iconDark);
                if (Build.VERSION.SDK_INT >= 26) {
                    insetsController.setAppearanceLightNavigationBars(iconDark);
                }
            }
        }
    }


    /**
     * When the fragment has no context, the system display density is used instead. For example,
     * 8dp at density 2.625 rounds to 21px.
     */
    public final int dpToPixels(int dp) {
        Context ctx = getContext();
        float density = ctx != null ? ctx.getResources().getDisplayMetrics().density
                : Resources.getSystem().getDisplayMetrics().density;
        return Math.round(dp * density);
    }


    /**
     * Views are bound only in landscape layout and only while the fragment has a view. Otherwise
     * the fields keep whatever they held before.
     */
    public final void bindViews() {
        if (isLandscapeAttached() && getView() != null) {
            stopwatchView = getView().findViewById(com.lansabex.stopwatch.R.id.stopwatchView);
            if (stopwatchView != null) {
                stopwatchView.setOnTouchListener(this);
            }
            bigTimeView = getView().findViewById(com.lansabex.stopwatch.R.id.txt_stopwatch_time_seconds);
            secondsLabel = getView().findViewById(com.lansabex.stopwatch.R.id.seconds_text_label);
            hoursSecondsLabel = getView().findViewById(com.lansabex.stopwatch.R.id.hours_seconds_text_label);
            elapsedLabel = getView().findViewById(com.lansabex.stopwatch.R.id.elapsed_text_label);
            lapButton = getView().findViewById(com.lansabex.stopwatch.R.id.btn_lap_land);
            resetButton = getView().findViewById(com.lansabex.stopwatch.R.id.btn_reset);
            saveFlagButtonParams();
            saveReplayButtonParams();
            bigTimeButtonBar = getView().findViewById(com.lansabex.stopwatch.R.id.retro_big_time_button_bar);
            currentLapView = getView().findViewById(com.lansabex.stopwatch.R.id.prev_lap_number);
            flipLapRow = getView().findViewById(com.lansabex.stopwatch.R.id.flip_lap_row);
            flipLapNumberCard = getView().findViewById(com.lansabex.stopwatch.R.id.flip_lap_number_card);
            flipCurrentLapCard = getView().findViewById(com.lansabex.stopwatch.R.id.flip_current_lap_card);
            timeText = getView().findViewById(com.lansabex.stopwatch.R.id.txt_stopwatch_time);
            currentLapText = getView().findViewById(com.lansabex.stopwatch.R.id.tv_currentLap);
            prevLapText = getView().findViewById(com.lansabex.stopwatch.R.id.tv_prevLap);
            centerNumber = getView().findViewById(com.lansabex.stopwatch.R.id.center_number_sw);
            delayArcView = getView().findViewById(com.lansabex.stopwatch.R.id.stopwatch_delay_arc);
            startPauseButton = getView().findViewById(com.lansabex.stopwatch.R.id.start_pause_button_sw);
            if (delayArcView != null) {
                delayArcView.arcColor = ThemeColors.accentColor;
            }

            if (hoursSecondsLabel != null) {
                hoursSecondsLabel.setTextColor(ThemeColors.textColor);
            }
            if (elapsedLabel != null) {
                elapsedLabel.setTextColor(ThemeColors.textColor);
            }
            if (secondsLabel != null) {
                secondsLabel.setTextColor(ThemeColors.accentColor);
            }

            if (ThemeColors.holoButtons && getContext() != null) {
                if (lapButton != null) {
                    lapButton.setBackground(AppCompatResources.getDrawable(getContext(), R.drawable.ic_holo_button_corner));
                    if (lapButton.getBackground() != null) {
                        // mutate() gives this button its own drawable state, so later changes do
                        // not spread to other users of the same drawable.
                        lapButton.getBackground().mutate();
                    }
                }
                if (resetButton != null) {
                    resetButton.setBackground(AppCompatResources.getDrawable(getContext(), R.drawable.ic_holo_button_invert_corner));
                }
            } else {
                if (lapButton != null) {
                    lapButton.setVisibility(View.GONE);
                }
                if (resetButton != null) {
                    resetButton.setVisibility(View.GONE);
                }
            }

            // The reset button's background is tinted with the text colour on a light background
            // and with the contrast colour on a dark one.
            if (resetButton != null && ThemeColors.holoButtons && resetButton.getBackground() != null) {
                if (!ThemeColors.isDarkColor(ThemeColors.backgroundColor)) {
                    resetButton.getBackground().setColorFilter(new PorterDuffColorFilter(ThemeColors.textColor, PorterDuff.Mode.SRC_IN));
                } else {
                    resetButton.getBackground().setColorFilter(new PorterDuffColorFilter(ThemeColors.backgroundGradientColor, PorterDuff.Mode.SRC_IN));
                }
            }

            if (startPauseButton != null) {
                if (ThemeColors.holoButtons) {
                    startPauseButton.setColorFilter(ThemeColors.textColor);
                } else {
                    startPauseButton.clearColorFilter();
                }
                startPauseButton.setOnClickListener(view -> onMainButtonClick());
            }

            applyButtonStyles();
            updateViewsForMode();

            if (resetButton != null) {
                resetButton.setOnClickListener(view -> {
                    SharedPreferences ps = hostActivity.getPreferences(Context.MODE_PRIVATE);
                    // Reset is blocked only when locking is enabled and the lockSwArray_1 flag is
                    // set.
                    if (lockEnabled && ps.getBoolean("lockSwArray_1", false)) {
                        showUnlockDialog();
                    } else {
                        resetStopwatch();
                    }
                });
            }

            if (lapButton != null) {
                lapButton.setOnClickListener(view -> {
                    if (lockEnabled) {
                        SharedPreferences ps = hostActivity.getPreferences(Context.MODE_PRIVATE);
                        // Lap is blocked only when locking is enabled and the lockSwArray_2 flag
                        // is set. In every other case the lap action goes ahead.
                        if (ps.getBoolean("lockSwArray_2", false)) {
                            showUnlockDialog();
                            return;
                        }
                        refreshView();
                    } else {
                        refreshView();
                    }
                });
                lapButton.setOnLongClickListener(view -> onLapLongClick());
            }

            installLayoutListener();
        }
    }


    public final void updateLayoutForMode() {
        if (!isAdded()) return;
        saveLayoutParams();
        boolean isLandscape = isLandscapeAttached();
        boolean isSensorMode = focusViewMode == 1;
        boolean isFuturaFocus = focusViewMode == 2;
        boolean isFocusCenterText = isSensorMode && !focusMode && !isLandscape;
        boolean showLapRow = isFocusCenterText && lapCount > 0;
        boolean showStopwatch;
        boolean showText;
        boolean showContext;

        // The landscape branch applies its own sizing and returns early, so the visibility table
        // below applies only to portrait layouts.
        if (isLandscape) {
            inflateLandscapeContent(true);
            updateLapViews();

            if (!isSensorMode && bigTimeView != null) {
                bigTimeView.setTranslationX(0f);
                bigTimeView.setTranslationY(0f);
                bigTimeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 100);
                bigTimeView.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
            }
            if (!isSensorMode) {
                if (timeText != null) {
                    timeText.setPadding(0, 0, 0, 0);
                    timeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 100);
                }
            }
            if (isSensorMode) {
                layoutLapText(false, false);
                updateButtonLayout();
            }
            applyLapTextSizes(isSensorMode);
            hideLapViews();
            applyTextSizes();
            restoreFromDelayStart();
            return;
        } else if (isSensorMode) {
            showStopwatch = false;
            showText = !isLandscape;
            showContext = showLapRow;
        } else if (isFuturaFocus) {
            showStopwatch = true;
            showText = false;
            showContext = false;
        } else {
            showStopwatch = !isLandscape;
            showText = !isLandscape;
            showContext = true;
        }

        // Past the landscape return, isLandscape is false, so the big time and its labels show
        // only when text is shown and sensor mode is off.
        boolean showBig = showText && (!isSensorMode || isLandscape);
        boolean showSpan = showText && !isSensorMode;
        if (timeText != null) timeText.setVisibility(showText ? View.VISIBLE : View.GONE);
        if (bigTimeView != null) bigTimeView.setVisibility(showBig ? View.VISIBLE : View.GONE);
        if (hoursSecondsLabel != null)
            hoursSecondsLabel.setVisibility(showSpan ? View.VISIBLE : View.GONE);
        if (secondsLabel != null) secondsLabel.setVisibility(showSpan ? View.VISIBLE : View.GONE);
        if (stopwatchView != null)
            stopwatchView.setVisibility(showStopwatch ? View.VISIBLE : View.INVISIBLE);
        if (delayArcView != null)
            delayArcView.setVisibility(showStopwatch ? delayArcView.getVisibility() : View.INVISIBLE);
        // The centre number is only ever hidden here. Making it visible again is left to other
        // code.
        if (centerNumber != null && !showStopwatch) centerNumber.setVisibility(View.INVISIBLE);
        if (currentLapText != null)
            currentLapText.setVisibility(showContext ? View.VISIBLE : View.GONE);
        if (prevLapText != null)
            prevLapText.setVisibility(showContext ? View.VISIBLE : View.GONE);
        if (currentLapView != null)
            currentLapView.setVisibility(showContext ? View.VISIBLE : View.GONE);
        if (elapsedLabel != null)
            elapsedLabel.setVisibility(showContext ? View.VISIBLE : View.GONE);

        if (isFuturaFocus) {
            if (ThemeColors.holoButtons) {
                sizeStopwatchView();
            } else {
                updateLayoutParams();
            }
        } else if (isSensorMode) {
            layoutLapText(showLapRow, isFocusCenterText);
        } else if (isLandscapeAttached()) {
            applyTextLayout();
            scheduleTimeRefresh();
        } else {
            restoreLayout();
            if (!ThemeColors.holoButtons) layoutTimerView();
            moveLapViewsToTop(false);
        }

        if (!isSensorMode && isLandscapeAttached()) {
            if (bigTimeView != null) {
                bigTimeView.setTranslationX(0f);
                bigTimeView.setTranslationY(0f);
                bigTimeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 100);
                bigTimeView.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
            }
        }

        // The bottom-button constraint is turned off only for focus mode 2.
        updateBottomButtonConstraint(!isFuturaFocus);

        if (isSensorMode) {
            updateButtonLayout();
        } else {
            updateStartPauseButtonPosition();
        }
        if (!isSensorMode) {
            if (timeText != null) {
                timeText.setPadding(0, 0, 0, 0);
                // The time text uses the big_text_size dimension in pixels, except in landscape
                // orientation, where it is set to 100sp.
                if (!isAdded() || getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                    timeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.big_text_size));
                } else {
                    timeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 100);
                }
            }
        }

        applyLapTextSizes(isSensorMode);
        hideLapViews();
        restoreFromDelayStart();
        updateViewsForMode();
        applyBottomMargins();
    }


    public final void beginRunPhase() {
        // Switches to the focused layout for non-free builds that default to it, and saves only
        // when the mode actually changes.
        if (ThemeColors.isPremium &&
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
        // Only the landscape layout has these views; nothing is refreshed otherwise.
        if (!isLandscapeAttached()) {
            return;
        }

        updateLapViews();
        setLapTime(currentLapText, 0, ThemeColors.accentColor);

        Long currentTimeMillis = elapsedMillis;
        // A null elapsedMillis falls back to startTime when paused, since that holds the paused
        // elapsed time, and to 0 in any other state.
        if (currentTimeMillis == null && state == StopwatchState.PAUSED) {
            currentTimeMillis = startTime;
        } else if (currentTimeMillis == null) {
            currentTimeMillis = 0L;
        }

        if (lapCount > 0) {
            if (currentLapView != null) {
                currentLapView.setText(getResources().getString(R.string.lap) + " " + lapCount);
                currentLapView.setTextColor(ThemeColors.secondaryColor);
            }
            setLapTime(prevLapText, currentLapTime, ThemeColors.secondaryColor);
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
            // Time since the last lap, shown only once laps exist. Example: currentTimeMillis
            // 65000 and elapsed 60000 give 5000; the clamp keeps it from going negative.
            stopwatchView.elapsedTime = lapCount > 0 && elapsed != null ?
                    Math.max(0L, currentTimeMillis - elapsed) : 0L;
            stopwatchView.currentTime = currentTimeMillis;
            stopwatchView.invalidate();
        }

        updateControlVisibility();
        if (state != null) {
            updateStateViews();
        }
        updateDisplay(currentTimeMillis);

        Activity activity = hostActivity;
        if (activity != null) {
            SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);
            // The lock flag is reread from preferences on every refresh, and the locked icons are
            // restored only when it is set.
            lockEnabled = preferences.getBoolean("swUiLocked", false);
            if (lockEnabled) {
                restoreLocks(preferences);
            }
        }

        updateFlagButtonColor(lapCount == 0);
    }


    public final boolean canShowResetButton() {
        return ThemeColors.startButtonEnabled &&
                !isLandscapeAttached()
                && resetButton != null && !focusMode;
    }


    public final void updateControlVisibility() {
        if (!isAdded()) {
            return;
        }

        int controlVisibility = focusMode ? View.GONE : View.VISIBLE;

        // Outside the special mode the lap and reset buttons are hidden even when focus mode is
        // off.
        if (!isSpecialMode()) {
            controlVisibility = View.GONE;
        }

        if (startPauseButton != null) {
            // In focus mode the start button may be visible but never responds to taps.
            if (focusMode) {
                boolean shouldShow = ThemeColors.startButtonEnabled &&
                        focusViewMode != LAYOUT_MODE_FOCUSED &&
                        !isDelayStartActive();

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

                boolean delayStartActive = isDelayStartActive() &&
                        focusViewMode != LAYOUT_MODE_FOCUSED;

                // INVISIBLE keeps the button's space in the layout so the rest does not shift;
                // GONE removes it.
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

        // This runs after the start button block, so in this case it overrides that block and
        // hides the start button.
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

        updateStateViews();

        refreshBigTimeBar();

        if (getActivity() != null) {
            View appbar = getActivity().findViewById(R.id.app_bar);
            if (appbar != null) {
                appbar.setVisibility(focusMode ? View.GONE : View.VISIBLE);
            }
            View toolbar = getActivity().findViewById(R.id.toolbar);
            if (toolbar != null) {
                toolbar.setVisibility(focusMode ? View.GONE : View.VISIBLE);
            }
        }
    }


    public final void endRunPhase() {
        // The free version is never left in the focused layout; it falls back to classic and is
        // saved.
        if (!ThemeColors.isPremium &&
                focusViewMode ==
                        LAYOUT_MODE_FOCUSED) {
            focusViewMode = LAYOUT_MODE_CLASSIC;
            saveFocusViewMode();
        }
    }


    public final void handlePendingStart() {
        if (isSensorActive()) {
            refreshButtonLayout();
        }
    }


    public final boolean canShowLapButton() {
        return ThemeColors.startButtonEnabled && !focusMode && !isLandscapeAttached() && lapButton != null && resetButton != null;
    }


    public final boolean setPhase(int phase) {
        // The free version cannot choose the focused layout; false is returned and nothing is
        // saved.
        if (phase == 0 && !ThemeColors.isPremium) {
            return false;
        }
        // Phase numbers differ from the layout constants: phase 0 selects FOCUSED, 1 selects
        // PROGRESS and any other value selects CLASSIC.
        focusViewMode = phase == 0
                ? LAYOUT_MODE_FOCUSED
                : phase == 1
                ? LAYOUT_MODE_PROGRESS
                : LAYOUT_MODE_CLASSIC;
        saveFocusViewMode();
        return true;
    }


    public final void tintIcon(ImageView imageView) {
        if (!isSensorActive()) {
            return;
        }

        Integer tintColor = null;
        if (imageView == startPauseButton || imageView == resetButton) {
            tintColor = ThemeColors.accentColor;
        } else if (imageView == lapButton && lapCount > 0) {
            tintColor = ThemeColors.secondaryColor;
        }

        if (tintColor == null) {
            return;
        }

        Drawable drawable = imageView.getDrawable();
        if (drawable == null) {
            return;
        }

        // mutate() keeps the tint from spreading to other views that share the same drawable
        // state. In a LayerDrawable only layer 0 is tinted.
        Drawable mutated = drawable.mutate();
        if (mutated instanceof LayerDrawable) {
            LayerDrawable layers = (LayerDrawable) mutated;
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


    public void refreshOnLayout() {
        if (!isAdded() || getView() == null || !isLandscapeAttached()) {
            return;
        }

        // The checks are repeated inside the posted runnable because the view or orientation may
        // have changed before it runs.
        getView().post(() -> {
            if (!isAdded() || getView() == null || !isLandscapeAttached()) {
                return;
            }
            updateControlVisibility();
            updateLayoutForMode();
            updateDisplay(elapsedMillis != null ? elapsedMillis :
                    (state == StopwatchState.PAUSED ? startTime : 0L));
            updateStateViews();
            scheduleLayoutUpdate();
        });
    }


    public final void resetDisplayLayout() {
        if (timeText != null) {
            ViewGroup.LayoutParams params = timeText.getLayoutParams();
            if (params instanceof ConstraintLayout.LayoutParams) {
                ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) params;
                // Reattaches timeText to the parent on these constraint fields and clears every
                // margin, so it sits centred again.
                layoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
                layoutParams.topToBottom = ConstraintLayout.LayoutParams.UNSET;
                layoutParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
                layoutParams.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
                layoutParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
                layoutParams.startToEnd = ConstraintLayout.LayoutParams.UNSET;
                layoutParams.endToStart = ConstraintLayout.LayoutParams.UNSET;
                layoutParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
                layoutParams.leftMargin = 0;
                layoutParams.topMargin = 0;
                layoutParams.rightMargin = 0;
                layoutParams.bottomMargin = 0;
                layoutParams.verticalBias = 0.5f;
                timeText.setLayoutParams(layoutParams);
            }
        }
    }


    public final void ensurePrefs() {
        if (prefs == null) {
            // Falls back to getContext() when context is unset; prefs stays null if both are null. The
            // package name serves as the preferences file name.
            Context contextToUse = context != null ? context : getContext();
            if (contextToUse != null) {
                prefs = contextToUse.getSharedPreferences(
                        contextToUse.getPackageName(), Context.MODE_PRIVATE);
            }
        }
    }


    public final void resetStopwatch() {
        // Save the session if elapsed > 0
        try {
            // Elapsed time to save: while running it is now minus the timer start, clamped at 0 in
            // case the wall clock moved back; while paused startTime already holds the elapsed
            // milliseconds; otherwise 0.
            long elapsed = state == StopwatchState.RUNNING && elapsedTimer != null ?
                    Math.max(0, System.currentTimeMillis() - elapsedTimer.getStartTime()) :
                    state == StopwatchState.PAUSED ?
                            startTime : 0;
            if (elapsed > 0 && hostActivity != null) {
                // The run and its laps are read from the stored state, which is cleared only
                // further down.
                LapStore.getInstance(hostActivity).saveSession(hostActivity.getPreferences(Context.MODE_PRIVATE));
            }
        } catch (RuntimeException exception) {
            Log.e("SessionLog", "Unable to save stopwatch before reset", exception);
            Toast.makeText(getContext(), R.string.log_save_failed, Toast.LENGTH_LONG).show();
            return;
        }

        stopDelayService();
        lapCount = 0;

        if (lockEnabled) {
            resetButton.setImageResource(R.drawable.ic_replay_dialog_24dp);
            lapButton.setImageResource(R.drawable.ic_flag_24dp);
            hostActivity.invalidateOptionsMenu();
            lockEnabled = false;
        }

        // A reset counts as running if either a timer object exists or the timer thread is still
        // alive; either one is stopped first.
        boolean wasRunning = elapsedTimer != null || (timerThread != null && timerThread.isAlive());
        if (wasRunning) {
            stopTimerThread();
        }

        StopwatchState previousState = state;
        // Already stopped with no live timer: only the stopped view is redrawn. Otherwise all
        // counters, views, laps, the service and the stored "lapList" are cleared. Haptics and the
        // lap labels below run in both cases.
        if (previousState == StopwatchState.STOPPED && !wasRunning) {
            resetStopwatch(false);
        } else {
            elapsedMillis = 0L;
            startTime = 0L;

            state = StopwatchState.STOPPED;
            stopwatchView.lapCount = 0;
            stopwatchView.timerTime = 0L;
            stopwatchView.timerDuration = 0L;
            stopwatchView.elapsedTime = 0L;
            currentLapTime = 0L;
            elapsed = 0L;

            updateStateViews();
            animateReset();

            if (lapListFragment == null) {
                lapListFragment = (LapsFragment) hostActivity.getSupportFragmentManager().findFragmentByTag(MainActivity.getFragmentTag(1));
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

            if (isBigTimeAllowed()) {
                applyBigTimeButtons();
            } else if (lapButton != null && lapButton.getBackground() != null) {
                lapButton.getBackground().setColorFilter(
                        new PorterDuffColorFilter(ThemeColors.accentColor, PorterDuff.Mode.SRC_IN));
            }
            if (hostActivity != null) {
                SharedPreferences.Editor editor = hostActivity.getPreferences(Context.MODE_PRIVATE).edit();
                editor.remove("lapList");
                editor.apply();
            }

            if (MainActivity.resetBeep) {
                ThemeColors.handleTimerAction(getContext());
            }
        }

        // Haptic feedback
        if (MainActivity.vibrateOnTapEnabled && vibrator != null) {
            vibrator.vibrate(40);
        }

        if (isAdded()) {
            // Landscape shows "Lap 0"; portrait shows only the number.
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

        if (currentLapView.getBackground() != null) {
            // A dark background uses the badge colour; a light one gets a translucent black tint.
            if (ThemeColors.isDarkColor(ThemeColors.backgroundColor)) {
                currentLapView.getBackground().setColorFilter(
                        new PorterDuffColorFilter(
                                ThemeColors.lapBadgeColor,
                                PorterDuff.Mode.SRC_IN));
            } else {
                currentLapView.getBackground().setColorFilter(
                        new PorterDuffColorFilter(
                                0x1a000000,
                                PorterDuff.Mode.SRC_IN));
            }
        }

        currentLapView.setTextColor(ThemeColors.textColor);

        ThemeColors.setTimeText(ThemeColors.formatTime(0),
                currentLapText, ThemeColors.textColor, false);
        ThemeColors.setTimeText(ThemeColors.formatTime(0),
                prevLapText, ThemeColors.textColor, false);

        saveStateToPrefs();
        updateFlagButtonColor(true);
        updateLayoutForMode();
    }


    public final boolean isDelayedStartPending() {
        return isLandscapeAttached() &&
                focusViewMode ==
                        LAYOUT_MODE_FOCUSED &&
                isDelayStartActive();
    }


    public final void applyTextLayout() {
        if (!isAdded() || getView() == null) return;

        View container = getView().findViewById(R.id.stopwatch_container);
        if (container instanceof ConstraintLayout) {
            inflateConstraintSet();
            // When constraintSet is still null after inflateConstraintSet(), a fresh set is filled
            // from R.layout.stopwatch_main_fragment and applied to the container.
            if (constraintSet != null) {
                constraintSet.applyTo((ConstraintLayout) container);
            } else {
                ConstraintSet tempSet = new ConstraintSet();
                tempSet.clone(requireContext(), R.layout.stopwatch_main_fragment);
                tempSet.applyTo((ConstraintLayout) container);
            }
            container.requestLayout();
        }

        // TextView configurations
        if (timeText != null) {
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
            bigTimeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 100f);
            bigTimeView.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
            bigTimeView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            // Translations are zeroed so offsets from an earlier layout do not carry over.
            bigTimeView.setTranslationX(0f);
            bigTimeView.setTranslationY(0f);
        }

        if (secondsLabel != null) {
            secondsLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
            secondsLabel.setTranslationY(dpToPixels(4));
        }

        if (hoursSecondsLabel != null) {
            hoursSecondsLabel.setSingleLine(true);

            hoursSecondsLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
            hoursSecondsLabel.setTranslationY(dpToPixels(4));
        }

        resetTranslations();
    }


    public final void inflateLandscapeContent(boolean force) {
        View root = getView();
        if (!isLandscapeAttached() || root == null) {
            return;
        }

        FrameLayout container = root.findViewById(R.id.stopwatch_landscape_content_host);
        boolean containerChanged = stopwatchContainer != container;
        stopwatchContainer = container;
        if (stopwatchContainer == null) {
            return;
        }

        // A different host container means earlier inflation and constraint data belong to old
        // views, so they are marked stale.
        if (containerChanged) {
            inflatedLayoutId = 0;
            contentInflated = false;
            constraintSetReady = false;
        }
        int requiredLayoutId = getLandscapeLayout();
        // Reinflates when the host changed, the required layout id changed, or the host is empty.
        boolean layoutChanged = containerChanged ||
                inflatedLayoutId != requiredLayoutId ||
                stopwatchContainer.getChildCount() == 0;
        if (layoutChanged) {
            stopwatchContainer.removeAllViews();
            LayoutInflater.from(requireContext()).inflate(requiredLayoutId, stopwatchContainer, true);
            inflatedLayoutId = requiredLayoutId;
        }

        // Views are rebound after any reinflation because the old references point to removed
        // views.
        if (force || layoutChanged) {
            bindViews();
            refreshDisplay();
        }
    }


    public final void updateTextMargins() {
        if (!isAdded()) return;

        styleTextView(currentLapView, true, 11f, 0);
        styleTextView(elapsedLabel, false, 11f, 0);

        styleTextViewWithMargins(prevLapText, true, 24f,
                dpToPixels(2), dpToPixels(36), 0);

        styleTextViewWithMargins(currentLapText, false, 24f,
                dpToPixels(2), dpToPixels(36), 0);
    }


    public final void adjustButtonWidth(int additionalWidth) {
        if (lapButton == null) return;

        // Defaults are recorded before any change so that restoreLapButtonLayout() has the
        // original width, margins and padding to put back.
        saveFlagButtonParams();

        if (canShowLapButton() && additionalWidth > 0) {

            ViewGroup.LayoutParams lp = lapButton.getLayoutParams();
            if (lp instanceof ConstraintLayout.LayoutParams) {
                ConstraintLayout.LayoutParams clp = (ConstraintLayout.LayoutParams) lp;

                int baseWidth = lapButtonWidth > 0 ? lapButtonWidth
                        : getResources().getDimensionPixelSize(R.dimen.bottom_btn_width);
                clp.width = baseWidth + additionalWidth;

                clp.leftMargin = lapButtonLeftMargin - additionalWidth;
                clp.setMarginStart(lapButtonMarginStart - additionalWidth);

                lapButton.setLayoutParams(clp);

                // Width grows by additionalWidth while the margins shrink and the left padding
                // grows by the same amount, keeping the right edge and the icon in place. Example:
                // base 56, extra 20 gives width 76, margins reduced by 20 and left padding raised
                // by 20.
                lapButton.setPadding(lapButtonPaddingLeft + additionalWidth,
                        lapButtonPaddingTop,
                        lapButtonPaddingRight,
                        lapButtonPaddingBottom);

                lapButtonHorizontalAdjusted = true;
            }
        } else if (lapButtonHorizontalAdjusted) {
            restoreLapButtonLayout();
        }
    }


    /**
     * Returns whether premium features are available; otherwise opens the premium screen.
     */
    public final boolean checkPremium() {
        if (ThemeColors.isPremium) {
            return true;
        }

        // Opens the premium screen only when isAdded() holds; the free version returns false either
        // way.
        if (isAdded()) {
            Intent intent = new Intent(requireContext(), PremiumActivity.class);
            startActivity(intent);
        }
        return false;
    }


    public final void animateReset() {
        // Starts from the milliseconds within the current minute, so the digits roll back from
        // there. Example: currentTime 125430 gives 430 + 5 * 1000 = 5430, animated down to 0 over
        // 300 ms.
        ValueAnimator timeAnim = ValueAnimator.ofInt(
                (int) (stopwatchView.currentTime % 1000 +
                        (stopwatchView.currentTime / 1000 % 60) * 1000),
                0);
        timeAnim.setDuration(300);
        timeAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        timeAnim.addUpdateListener(animation -> updateDisplay(
                (long) ((Integer) animation.getAnimatedValue()).intValue()));
        timeAnim.start();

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
        return !ThemeColors.startButtonEnabled &&
                focusViewMode == LAYOUT_MODE_FOCUSED &&
                prefs != null &&
                !isSensorActive() &&
               status == DelayStartState.STOPPED &&
                state == StopwatchState.STOPPED;
    }


    public final boolean isOverlayActive() {
        if (!focusMode) {
            return false;
        }
        if (focusViewMode == LAYOUT_MODE_FOCUSED) {
            return false;
        }
        // Only relevant in focus mode outside the focused layout: active while the stopwatch is
        // not stopped, or while a delayed start exists.
        if (state != StopwatchState.STOPPED) {
            return true;
        }
        return isDelayStartActive();
    }


    public final void updateLapViews() {
        boolean disabled = showsFlipLapRow();
        if (disabled) {
            if (currentLapText != null) currentLapText.setVisibility(View.GONE);
            if (prevLapText != null) prevLapText.setVisibility(View.GONE);
            if (currentLapView != null) currentLapView.setVisibility(View.GONE);
            View sep = getView() != null ? getView().findViewById(R.id.lap_inline_separator) : null;
            if (sep != null) sep.setVisibility(View.GONE);
            if (elapsedLabel != null) elapsedLabel.setVisibility(View.GONE);
            if (flipLapRow != null) {
                // Even with the feature disabled, the flip lap row appears outside focus mode once
                // at least one lap exists.
                boolean show = !focusMode && lapCount > 0;
                flipLapRow.setVisibility(show ? View.VISIBLE : View.GONE);
                if (show) updateLapLabel();
            }
            return;
        }

        boolean showLapRow;
        // Mode 1 shows laps only outside focus mode with at least one lap, mode 2 always hides
        // them, and any other mode shows them.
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

        // A pending delayed start hides the lap row in every mode.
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
            // The elapsed label needs the lap row, and is hidden while the big time view is
            // visible.
            boolean showElapsedLabel = showLapRow && !isBigTimeVisible();
            elapsedLabel.setVisibility(showElapsedLabel ? View.VISIBLE : View.GONE);
        }
    }


    public final void resetTimeView() {
        // Skips the reset when nothing has been displayed and the text is already unscaled,
        // avoiding a needless animation cancel.
        if (lastDisplayedSeconds == Integer.MIN_VALUE
                && timeText != null
                && timeText.getScaleX() == 1.0f
                && timeText.getScaleY() == 1.0f) {
            return;
        }
        lastDisplayedSeconds = Integer.MIN_VALUE;
        lastDelayStartState = DelayStartState.INACTIVE;
        if (timeText != null) {
            timeText.animate().cancel();
            timeText.setRotationX(0f);
            timeText.setScaleX(1f);
            timeText.setScaleY(1f);
            timeText.setTranslationY(0f);
        }
    }


    public final boolean isRunningAndStopped() {
        return isStoppedInState(getDelayStartState());
    }


    /**
     * Saves the base parameters first so a later call with no extra width can restore them
     * exactly.
     */
    public final void adjustRightButton(int extraPx) {
        if (resetButton == null) return;
        saveReplayButtonParams();
        boolean shouldExpand = canShowResetButton() && extraPx > 0;
        if (shouldExpand) {
            ViewGroup.LayoutParams params = resetButton.getLayoutParams();
            if (!(params instanceof ConstraintLayout.LayoutParams)) return;
            // A cached positive width wins over the dimension resource.
            int baseWidth = resetButtonWidth > 0
                    ? resetButtonWidth
                    : getResources().getDimensionPixelSize(R.dimen.bottom_btn_width);
            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) params;
            // Width grows by extraPx while the margins shrink by the same amount, so only the
            // right edge moves. The extra right padding keeps the icon in place. For example,
            // width 56, margin 16 and extra 10 give width 66, margin 6 and right padding +10.
            lp.width = baseWidth + extraPx;
            lp.rightMargin = resetButtonRightMargin - extraPx;
            lp.setMarginEnd(resetButtonMarginEnd - extraPx);
            resetButton.setLayoutParams(lp);

            resetButton.setPadding(
                    resetButtonPaddingLeft,
                    resetButtonPaddingTop,
                    resetButtonPaddingRight + extraPx,
                    resetButtonPaddingBottom);

            // Marks the button as expanded so the next non-expanding call restores it.
            resetButtonHorizontalAdjusted = true;
        } else if (resetButtonHorizontalAdjusted) {
            restoreResetButtonLayout();
        }
    }


    public final void showElapsed() {
        if (!checkPremium()) return;

        setFocusMode(true, true);

        // A null elapsed value shows as zero.
        long showTime = elapsedMillis != null ? elapsedMillis : 0L;
        updateDisplay(showTime);
    }


    public final void resetTranslations() {
        if (!isDelayStartActive() || getView() == null) return;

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


    public final boolean isStoppedInState(DelayStartState delayState) {
        return isFocusModeArmed() && delayState == DelayStartState.RUNNING && state == StopwatchState.STOPPED;
    }


    public final void styleTextView(TextView tv, boolean alignEnd, float sizeSp, float translationY) {
        if (tv == null) return;

        tv.setIncludeFontPadding(false);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        tv.setTextAlignment(alignEnd ? View.TEXT_ALIGNMENT_VIEW_END : View.TEXT_ALIGNMENT_VIEW_START);
        tv.setGravity((alignEnd ? Gravity.END : Gravity.START) | Gravity.CENTER_VERTICAL);
        tv.setTranslationX(0f);
        tv.setTranslationY(translationY);
    }


    /**
     * Empty or missing text falls back to zero formatted as a time.
     */
    public final CharSequence getTextOrDefault(TextView tv) {
        CharSequence text = tv != null ? tv.getText() : null;
        return (text == null || text.length() == 0) ? ThemeColors.formatTime(0L) : text;
    }


    /**
     * Clears the animation and its pending text, and restores the scale factor to 1. The rotation
     * animation is only cancelled when the text is actually rotated.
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
        return ThemeColors.materialStyle || focusViewMode == 1;
    }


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
            // Layout params are reassigned only when a margin changed, because setLayoutParams
            // requests a new layout pass.
            if (cp.topMargin != topMarginPx || cp.bottomMargin != bottomMarginPx) {
                cp.topMargin = topMarginPx;
                cp.bottomMargin = bottomMarginPx;
                tv.setLayoutParams(cp);
            }
        }
    }


    public final long getDelayStartMillis() {
        if (prefs == null) return 0L;

        // The stored string must be the name of a DelayStartState constant; valueOf throws
        // IllegalArgumentException otherwise. A missing key falls back to INACTIVE.
        DelayStartState st = DelayStartState.valueOf(
                prefs.getString(DELAY_START_STATE, String.valueOf(DelayStartState.INACTIVE)));
        // While the countdown runs, the arc view's live remaining time wins. Otherwise the stored
        // delay, kept in seconds, is converted to milliseconds; for example 5 gives 5000. Negative
        // values are clamped to 0.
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
     * Vertical counterpart of adjustRightButton: height grows, and bottom margin and bottom
     * padding shift by extraPx. Base values are not saved here. The cached height is used only
     * when positive.
     */
    public final void adjustLapButton(int extraPx) {
        ViewGroup.LayoutParams params = lapButton.getLayoutParams();
        if (!(params instanceof ConstraintLayout.LayoutParams)) return;
        int baseHeight = lapButtonHeight <= 0
                ? getResources().getDimensionPixelSize(R.dimen.bottom_btn_height)
                : lapButtonHeight;
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) params;
        lp.height = baseHeight + extraPx;
        lp.bottomMargin = lapButtonBottomMargin - extraPx;
        lapButton.setLayoutParams(lp);
        lapButton.setPadding(
                lapButtonPaddingLeft,
                lapButtonPaddingTop,
                lapButtonPaddingRight,
                lapButtonPaddingBottom + extraPx);
    }


    /**
     * Returns the preferred view's width once it is laid out. Otherwise it returns the container's
     * width minus horizontal padding, and 0 when there is no container, never negative.
     */
    public final int getWidthOrFallback(View container, View preferred) {
        int width = preferred != null ? preferred.getWidth() : 0;
        if (width > 0) return width;
        if (container == null) return 0;
        return Math.max(0, container.getWidth() - container.getPaddingLeft() - container.getPaddingRight());
    }


    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }


    @Override
    public void onSensorChanged(SensorEvent event) {
        // Reacts only to the proximity sensor, and only while the first pager page is shown.
        if (event.sensor.getType() == Sensor.TYPE_PROXIMITY && MainActivity.viewPager.getCurrentItem() == 0) {
            // Treated as "near" whenever the reading is below the sensor's maximum range.
            if (event.values[0] < event.sensor.getMaximumRange()) {
                // Debounce: after one trigger, further near readings are ignored for 300 ms. The
                // snackbar is hidden by hideRunnable after 2000 ms.
                if (sensorReady) {
                    sensorReady = false;
                    // Preset to "none" so an action value not matched by the switch still leaves
                    // sensible snackbar text.
                    sensorSnackbar.setText(getResources().getString(R.string.none));
                    switch (MainActivity.proximityMoveStopwatch) {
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
                    if (MainActivity.proximityMoveStopwatch.equals("none")) {
                        sensorSnackbar.setText(getResources().getString(R.string.none));
                    }
                    snackbarText.getCompoundDrawables()[0].setAlpha(255);
                    snackbarText.setTextColor(Color.WHITE);
                    sensorSnackbar.setDuration(2000);
                    sensorSnackbar.show();
                    handler.postDelayed(hideRunnable, 2000L);
                    final StopwatchFragment self = this;
                    new Handler().postDelayed(() -> self.sensorReady = true, 300L);
                }
            } else {
                // Moving away cancels the pending hide and dims the hint icon and text to half
                // alpha (128 of 255).
                handler.removeCallbacks(hideRunnable);
                Drawable[] drawables = snackbarText.getCompoundDrawables();
                // mutate() keeps the alpha change from spreading to other users of the same
                // drawable state.
                drawables[0].mutate();
                drawables[0].setAlpha(128);
                snackbarText.setTextColor(0x80ffffff);
            }
        }
    }


    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        // In focus mode every event is consumed. Only ACTION_UP opens the slide dialog, and only
        // if no dialog is already showing.
        if (focusMode) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                view.performClick();
                if (isDialogShowing()) return true;
                showDelaySlideDialog();
            }
            return true;
        }
        view.performClick();
        // While focus mode is armed but not entered, touches are consumed without acting.
        if (isFocusModeArmed()) return true;
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (!ThemeColors.materialStyle) {
                // Hit tests use half-open bounds: left and top are inclusive, right and bottom
                // exclusive. A touch on the shared edge of two icons therefore matches only one.
                if (x >= stopwatchView.resetButtonDrawable.getBounds().left && x < stopwatchView.resetButtonDrawable.getBounds().right
                        && y >= stopwatchView.resetButtonDrawable.getBounds().top && y < stopwatchView.resetButtonDrawable.getBounds().bottom) {
                    SharedPreferences preferences = hostActivity.getPreferences(Context.MODE_PRIVATE);
                    if (lockEnabled && preferences.getBoolean("lockSwArray_1", false)) {
                        showUnlockDialog();
                    } else {
                        resetStopwatch();
                    }
                }
                if (x >= stopwatchView.lapButtonDrawable.getBounds().left && x < stopwatchView.lapButtonDrawable.getBounds().right
                        && y >= stopwatchView.lapButtonDrawable.getBounds().top && y < stopwatchView.lapButtonDrawable.getBounds().bottom) {
                    if (lockEnabled) {
                        if (hostActivity.getPreferences(Context.MODE_PRIVATE).getBoolean("lockSwArray_2", false)) {
                            showUnlockDialog();
                        } else {
                            recordLap();
                        }
                    } else {
                        recordLap();
                    }
                }
            }
            // The center check runs in both layouts and after the icon checks, so one ACTION_UP
            // can trigger an icon action and the main button.
            if (isTouchOnCenter(x, y)) {
                onMainButtonClick();
            }
        }
        return true;
    }


    public final void updateBottomButtonConstraint(boolean anchored) {
        if (lapButton == null) return;

        ViewGroup.LayoutParams p = lapButton.getLayoutParams();
        if (!(p instanceof ConstraintLayout.LayoutParams)) return;

        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) p;

        if (isAdded() && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            lp.topToTop = ConstraintLayout.LayoutParams.UNSET;
            lp.topToBottom = ConstraintLayout.LayoutParams.UNSET;
            lp.topMargin = 0;
        }
        else if (anchored) {
            lp.topToTop = ConstraintLayout.LayoutParams.UNSET;
            lp.topToBottom = R.id.stopwatchView;
            lp.topMargin = 0;
        } else {
            lp.topToTop = ConstraintLayout.LayoutParams.UNSET;
            lp.topToBottom = ConstraintLayout.LayoutParams.UNSET;
            lp.topMargin = 0;
        }

        lapButton.setLayoutParams(lp);
    }


    public final void updateTimeDisplay(long tMs) {
        if (timeText == null) return;

        // Rounds up to whole seconds so a countdown shows 1 until it reaches 0. For example 1500
        // ms gives 2, 1000 gives 1, 1 gives 1, and 0 gives 0. Negative input is clamped to 0.
        int apiSec = (int) Math.max(0L, (tMs + 999L) / 1000L);
        String curText = String.valueOf(apiSec);

        View container = getView() != null
                ? getView().findViewById(R.id.stopwatch_container)
                : null;

        int measuredWidth = getWidthOrFallback(container, timeText);
        int measuredHeight = (container != null ? container : timeText).getHeight();

        float density = getResources().getDisplayMetrics().density;
        // Side padding is the larger of 6% of the width or 16dp. For example, at 1080 px wide and
        // density 3 that is max(64, 48) = 64, leaving 952 px for the digits.
        int sidePadding = Math.max((int) (measuredWidth * 0.06f), (int) (16 * density));
        int availableWidth = Math.max(1, measuredWidth - sidePadding * 2);
        float maxDigitHeight = Math.max(1f, measuredHeight * 0.50f);

        TextPaint paint = new TextPaint(timeText.getPaint());
        paint.setFakeBoldText(true);
        // Text width scales linearly with text size, so measuring once at 100 px gives the size
        // that fills the width. For example, if the text measures 150 px at 100 px, 952 * 100 /
        // 150 ≈ 635, times 0.9 is about 571. The result is then capped at half the container
        // height.
        float refSize = 100f;
        paint.setTextSize(refSize);
        float refInset = measureTextWidth(paint, curText);
        float scaleForWidth = availableWidth * refSize / refInset;
        float fontPx = Math.min(scaleForWidth * 0.90f, maxDigitHeight);

        DelayStartState st = DelayStartState.INACTIVE;
        if (prefs != null) {
            st = DelayStartState.valueOf(
                    prefs.getString(DELAY_START_STATE, String.valueOf(DelayStartState.INACTIVE)));
        }

        int color = ThemeColors.flipClockStyle && st == DelayStartState.STOPPED
                ? pickTextColor()
                : ThemeColors.textColor;

        SpannableStringBuilder spannable = new SpannableStringBuilder(curText);
        // Must run before setText below, while timeText still holds the previous text. The
        // returned previous text is what the flip digit spans compare against.
        CharSequence prevText = animateTextChange(curText, timeText);

        spannable.setSpan(new ForegroundColorSpan(color), 0, curText.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new AbsoluteSizeSpan((int) fontPx), 0, curText.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, curText.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        if (ThemeColors.flipClockStyle) {
            int accentColor = getAccentTextColor(color);
            StopwatchFragment self = this;
            FlipDigitSpan.applyColoredDigitSpans(spannable, 0, curText.length(), accentColor, color, prevText, 0, () -> self.getScale());
        }

        timeText.setSingleLine(true);
        timeText.setMaxLines(1);
        timeText.setMinLines(1);
        timeText.setPadding(sidePadding, 0, sidePadding, 0);

        boolean isPortrait = isAdded()
                && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        if (isPortrait && ThemeColors.flipClockStyle) {
            updateBigButtonLayout();
        }

        if (!isPortrait && focusMode) {
            resetDisplayLayout();
        }

        timeText.setTranslationY(0f);
        timeText.setLineSpacing(0f, 1f);
        timeText.setText(spannable);

        // lastDelayStartState still holds the state from the previous call here, because it is only
        // updated after this block. So the pulse fires only on an already-running countdown whose
        // displayed second changed, never on the first running frame.
        if (st == DelayStartState.RUNNING) {
            if (lastDelayStartState == DelayStartState.RUNNING && apiSec != lastDisplayedSeconds) {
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

        // Recorded last so the next call can detect the running-to-running transition above.
        lastDelayStartState = st;
        // The big time view is always hidden and its offsets cleared after every update of the
        // main digits.
        if (bigTimeView != null) {
            bigTimeView.setVisibility(View.GONE);
            bigTimeView.setTranslationX(0f);
            bigTimeView.setTranslationY(0f);
        }
    }


    /**
     * Armed means the focus view mode is selected in the standard layout but focus mode has not
     * been entered yet.
     */
    public final boolean isFocusModeArmed() {
        return !ThemeColors.materialStyle && focusViewMode == 1 && !focusMode;
    }


    /**
     * Later calls end up on top, so the reset button is drawn above the others.
     */
    public final void bringButtonsToFront() {
        if (bigTimeButtonBar != null) bigTimeButtonBar.bringToFront();
        if (startPauseButton != null) startPauseButton.bringToFront();
        if (lapButton != null) lapButton.bringToFront();
        if (resetButton != null) resetButton.bringToFront();
        if (getView() != null) getView().invalidate();
    }


    /**
     * Returns the elapsed fraction of the countdown in [0, 1], or 0 when there is no positive
     * total. For example, total 10000 with remaining 2500 gives 0.75. Remaining values outside [0,
     * total] are clamped first.
     */
    public final float getArcProgress() {
        if (delayArcView == null || delayArcView.totalMillis <= 0f) return 0f;
        float elapsedArc = Math.max(0f, Math.min(delayArcView.totalMillis, delayArcView.remainingMillis));
        return Math.max(0f, Math.min(1f, 1f - elapsedArc / delayArcView.totalMillis));
    }


    public final void hideResetIfIdle() {
        Context context = getContext();
        if (context == null) return;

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
     * Leaving focus mode goes through setFocusMode. Otherwise the controls, layout, window and
     * insets are refreshed in this order.
     */
    public void resetViews() {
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


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        context = getContext();
        ensurePrefs();
        // Read focus mode from SharedPrefs
        if (getActivity() != null) {
            SharedPreferences prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
            focusMode     = prefs.getBoolean("sw_focus_mode", false);
            focusViewMode = prefs.getInt("sw_focus_view_mode", VIEW_MODE_NORMAL);
            endRunPhase();
            beginRunPhase();
        }
        inflateLandscapeContent(false);

        if (getView() != null) {
            container = getView().findViewById(R.id.stopwatch_container);
            container.setBackgroundColor(ThemeColors.backgroundColor);
            setupInsets(container);

            vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        }

        if (container != null) {
            container.setClickable(true);
            // Returning true on ACTION_UP stops the view's own click handling, so performClick is
            // called by hand on those paths. When handleMainButtonIfIdle returns false, the
            // event falls through to the view and the click listener below runs, calling
            // handleMainButtonIfIdle a second time.
            container.setOnTouchListener((v, event) -> {
                if (event.getAction() == android.view.MotionEvent.ACTION_UP) {
                    if (isOverlayActive()) return true;
                    // Focus mode takes priority — single tap leaves it
                    if (focusMode) {
                        resetViews();
                        v.performClick();
                        return true;
                    }
                    if (isRetroMode()) {
                        if (!focusMode) {
                            v.performClick();
                            return true;
                        }
                        setFocusMode(false, true);
                        v.performClick();
                        return true;
                    }
                    if (isBigTimeFocusActive()) {
                        setFocusMode(false, true);
                        v.performClick();
                        return true;
                    }
                    boolean handled = handleMainButtonIfIdle();
                    if (handled) v.performClick();
                    return handled;
                }
                return false;
            });
            // Each performClick call in the touch listener above also lands here, so these checks
            // see the state that handler left behind.
            container.setOnClickListener(v -> {
                if (isOverlayActive()) return;
                if (focusMode) return;
                if (isRetroMode()) return;
                if (ThemeColors.flipClockStyle && focusViewMode == VIEW_MODE_RETRO) return;
                if (isBigTimeFocusActive()) {
                    setFocusMode(false, true);
                    return;
                }
                handleMainButtonIfIdle();
            });
        }

        if (isLandscapeAttached()) {
            // Tablet — apply focus mode on top of tablet layout
            setFocusMode(focusMode, false);
            if (getView() != null) {
                // Deferred to a later turn of the main message queue. The block does nothing when
                // isAdded() is false.
                getView().post(() -> {
                    if (!isAdded()) return;
                    restoreFromDelayStart();
                    // elapsedMillis is a boxed Long that can still be null here; in that case 0 is
                    // shown.
                    updateDisplay(elapsedMillis != null ? elapsedMillis : 0L);
                    refreshOnLayout();
                });
            }
        }else {
            stopwatchView = getView().findViewById(R.id.stopwatchView);
            stopwatchView.setOnTouchListener(this);
            bigTimeView = getView().findViewById(R.id.txt_stopwatch_time_seconds);
            secondsLabel = getView().findViewById(R.id.seconds_text_label);
            hoursSecondsLabel = getView().findViewById(R.id.hours_seconds_text_label);
            elapsedLabel = getView().findViewById(R.id.elapsed_text_label);
            // Only hoursSecondsLabel is null-checked; elapsedLabel and secondsLabel are used
            // whenever it is present.
            if (hoursSecondsLabel != null) {
                hoursSecondsLabel.setTextColor(ThemeColors.textColor);
                elapsedLabel.setTextColor(ThemeColors.textColor);
                secondsLabel.setTextColor(ThemeColors.accentColor);
            }

            lapButton = getView().findViewById(R.id.btn_lap_land);
            resetButton = getView().findViewById(R.id.btn_reset);
            saveFlagButtonParams();
            saveReplayButtonParams();
            bigTimeButtonBar = getView().findViewById(R.id.retro_big_time_button_bar);

            ensurePrefs();
            centerNumber = getView().findViewById(R.id.center_number_sw);
            delayArcView = getView().findViewById(R.id.stopwatch_delay_arc);

            delayArcView.numberColor = ThemeColors.accentColor;

            if (ThemeColors.holoButtons) {
                if (getContext() != null) {
                    lapButton.setBackground(AppCompatResources.getDrawable(getContext(), R.drawable.ic_holo_button_corner));
                    // mutate() gives this background its own state, so later changes to it are not
                    // shared with other drawables from the same resource.
                    lapButton.getBackground().mutate();
                    resetButton.setBackground(AppCompatResources.getDrawable(getContext(), R.drawable.ic_holo_button_invert_corner));
                }
            } else {
                // Outside the holo theme the lap and reset buttons are hidden, though their
                // listeners are still set below.
                lapButton.setVisibility(View.GONE);
                resetButton.setVisibility(View.GONE);
            }




            currentLapView = getView().findViewById(R.id.prev_lap_number);

            // Initialize Stopwatch Flip Lap Row
            flipLapRow = getView().findViewById(R.id.flip_lap_row);
            flipLapNumberCard = getView().findViewById(R.id.flip_lap_number_card);
            flipCurrentLapCard = getView().findViewById(R.id.flip_current_lap_card);
            timeText = getView().findViewById(R.id.txt_stopwatch_time);

            currentLapText      = getView().findViewById(R.id.tv_currentLap);
            prevLapText         = getView().findViewById(R.id.tv_prevLap);
            // Start with clean zeros

            ThemeColors.setTimeText(ThemeColors.formatTime(0), currentLapText, ThemeColors.accentColor, false);
            ThemeColors.setTimeText(ThemeColors.formatTime(0), prevLapText, ThemeColors.accentColor, false);

            if (ThemeColors.holoButtons) {
                if(ThemeColors.isDarkColor(ThemeColors.backgroundColor))
                   resetButton.getBackground().setColorFilter(new PorterDuffColorFilter(ThemeColors.backgroundGradientColor, PorterDuff.Mode.SRC_IN));
                else resetButton.getBackground().setColorFilter(new PorterDuffColorFilter(ThemeColors.textColor, PorterDuff.Mode.SRC_IN));
            }
            startPauseButton = getView().findViewById(R.id.start_pause_button_sw);
            if (ThemeColors.holoButtons) startPauseButton.setColorFilter(ThemeColors.textColor);
            else startPauseButton.clearColorFilter();
            startPauseButton.setOnClickListener(v -> onMainButtonClick());



            applyButtonStyles();
            updateControls();

            this.startPauseButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Remove the listener to prevent multiple calls
                    startPauseButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });

            // Runs once, after a layout has given the dial a radius; every exit path removes the
            // listener. The button becomes radius / 3.8 (a 380px radius gives 100px), or the size
            // getLapButtonSize returns when that is positive.
            this.startPauseButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (isCompactLayout()) {
                        updateButtonLayout();
                        startPauseButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        return;
                    }
                    // 1 is VIEW_MODE_RETRO. In that mode, and in the alt layout, the button keeps
                    // its size and the delay-start state is not loaded here.
                    if (focusViewMode == 1) {
                        startPauseButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        return;
                    }

                    ViewGroup.LayoutParams backgroundParams = startPauseButton.getLayoutParams();

                    backgroundParams.width = (int)(stopwatchView.getDialRadius()/3.8f);
                    backgroundParams.height = (int)(stopwatchView.getDialRadius()/3.8f);
                    int fixed = getLapButtonSize();
                    if (fixed > 0) {
                        backgroundParams.width = fixed;
                        backgroundParams.height = fixed;
                    }
                    startPauseButton.setLayoutParams(backgroundParams);
                    // A zero size from an unmeasured dial leaves the stored button size unchanged.
                    if(backgroundParams.width > 0 && backgroundParams.height > 0) {
                        customWidth = backgroundParams.width;
                        customHeight = backgroundParams.height;
                    }
                    updateCenterSize();

                    if (prefs != null) {
                        // The stored string must name a DelayStartState constant, otherwise
                        // valueOf throws IllegalArgumentException. Without preferences the state
                        // is INACTIVE.
                        delayStartState = DelayStartState.valueOf(prefs.getString("DELAY_START_STATE", String.valueOf(DelayStartState.INACTIVE)));
                    } else delayStartState = DelayStartState.INACTIVE;
                    // If a delay‑start is active, show it at startup
                    if (centerNumber != null && !delayStartState.equals(DelayStartState.INACTIVE) ) {
                        restoreFromDelayStart();
                    }

                    copyLayoutToDelayArc();
                    startPauseButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });


            //RESET BUTTON
            resetButton.setOnClickListener(v -> {
                SharedPreferences prefs = StopwatchFragment.this.hostActivity.getPreferences(Context.MODE_PRIVATE);
                // Reset is blocked only when lockEnabled is set and lockSwArray_1 is true. The lap
                // button checks lockSwArray_2 the same way.
                if (lockEnabled && prefs.getBoolean("lockSwArray_1", false)) showUnlockDialog();
                else resetStopwatch();
            });
//LAP BUTTON
            lapButton.setOnClickListener(v -> {
                if (lockEnabled) {
                    SharedPreferences lapPrefs = StopwatchFragment.this.hostActivity.getPreferences(Context.MODE_PRIVATE);
                    boolean locked = lapPrefs.getBoolean("lockSwArray_2", false);
                    if (locked) showUnlockDialog();
                    else refreshView();
                } else {
                    refreshView();
                }
            });
            // The value onLapLongClick returns decides whether the long press is consumed.
            lapButton.setOnLongClickListener(v -> onLapLongClick());

            setFocusMode(focusMode, false);
            if (getView() != null) {
                getView().post(() -> {
                    if (!isAdded()) return;
                    restoreFromDelayStart();
                    updateDisplay(elapsedMillis != null ? elapsedMillis : 0L);
                });
            }
        }// !isLandscapeAttached
    }


    /* ============================
     * LAP TEXT SIZING
     * ============================ */

    public final void applyLapTextSizes(boolean v) {
        // t is the lap-time size and n the lap-number size. Both are applied with COMPLEX_UNIT_PX,
        // so they are raw pixels.
        float t = getResources().getDimension(R.dimen.left_small_text_size);
        float n = getResources().getDimension(R.dimen.lap_number_text);
        float baseLap = getResources().getDimension(R.dimen.land_secondary_times);
        float baseNum = getResources().getDimension(R.dimen.land_text_headers);
        boolean tabtablet = isLandscapeAttached();
        boolean tabletLandscape = v && isLandscapeAttached();
        // On a tablet with v false the land_* dimensions are used unscaled. On a phone with v
        // false both base dimensions stay as read.
        if (tabtablet&&! v) {
            t = baseLap;
            n = baseNum;
        } else {

            boolean shrink = tabletLandscape;
            if (shrink) {
                // t is taken from n before n is scaled below, so both end at 1.22 times the
                // lap-number dimension: n 20 gives t 24.4 and n 24.4. Swapping the two steps would
                // apply 1.22 to t twice.
                t = n * 1.22f;
            } else if (v) {
                // On a phone with v true, lap times grow by 28% and lap numbers by 35%.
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
        if (elapsedLabel != null) elapsedLabel.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, n);

        if (getView() != null) {
            View sep = getView().findViewById(R.id.lap_inline_separator);
            if (sep instanceof TextView) {
                ((TextView) sep).setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, n);
            }
        }
    }


    public final void setLapTime(TextView view, long millis, int color) {
        if (view != null) {
            ThemeColors.setTimeText(ThemeColors.formatTime(millis), view, color, false);
            // Only the current-lap view triggers updateLapLabel. A null view is ignored.
            if (view == currentLapText) {
                updateLapLabel();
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
        if (timeText == null) {
            return;
        }
        String formatted = ThemeColors.formatTime(millis);
        String fraction = "";
        // The substrings depend on fixed positions: two hour characters, a separator, two minute
        // characters, a separator, two second characters, then everything from index 8 as the
        // fraction. Strings shorter than 8 are shown unchanged at the end.
        if (formatted != null && formatted.length() >= 8) {
            String hours = formatted.substring(0, 2);
            String minutes = formatted.substring(3, 5);
            String seconds = formatted.substring(6, 8);
            if (formatted.length() > 8) {
                fraction = formatted.substring(8);
            }
            boolean noFraction = fraction.isEmpty();
            // parseInt throws NumberFormatException if the hour or minute characters are not
            // digits.
            int hourValue = Integer.parseInt(hours);
            int minuteValue = Integer.parseInt(minutes);
            // mainText is always eight characters, so the span ranges below (0-2, 2-3, 3-5, 5-6,
            // 6-8) line up with hours, colon, minutes, colon and seconds.
            String mainText = hours + ":" + minutes + ":" + seconds;
            int length = mainText.length();
            View parent;
            if (getView() != null) {
                parent = getView().findViewById(R.id.stopwatch_container);
            } else {
                parent = null;
            }
            int availWidth = getWidthOrFallback(parent, timeText);
            int height = (parent == null ? timeText : parent).getHeight();
            // Before the first layout the width or height is 0. In that case only the plain
            // mainText is set, with no spans, no sizing and no fraction view.
            if (availWidth > 0 && height > 0) {
                boolean focus = focusMode;
                // Padding is the larger of 5% of the width (3% in focus) and 14dp (10dp in focus).
                // At 1000px and density 2 that is max(50, 28) = 50, which leaves contentWidth at
                // 900.
                int sidePadding = Math.max((int) (availWidth * (focus ? 0.03F : 0.05F)),
                        (int) ((focus ? 10.0F : 14.0F) * getResources().getDisplayMetrics().density));
                // Kept at least 1 so the fitted size stays positive when the padding exceeds the
                // width.
                int contentWidth = Math.max(1, availWidth - sidePadding * 2);
                ViewGroup.LayoutParams layoutParams = timeText.getLayoutParams();
                if (layoutParams instanceof ConstraintLayout.LayoutParams) {
                    ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) layoutParams;
                    params.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
                    params.startToEnd = ConstraintLayout.LayoutParams.UNSET;
                    params.endToStart = ConstraintLayout.LayoutParams.UNSET;
                    params.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
                    params.width = ConstraintLayout.LayoutParams.MATCH_CONSTRAINT;
                    params.height = ConstraintLayout.LayoutParams.WRAP_CONTENT;
                    params.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
                    params.bottomMargin = 0;
                    if (focusMode) {
                        params.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
                        params.topToBottom = ConstraintLayout.LayoutParams.UNSET;
                        params.topMargin = 0;
                        params.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
                        params.verticalBias = 0.5F;
                    } else {
                        params.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
                        params.topToBottom = ConstraintLayout.LayoutParams.UNSET;
                        params.topMargin = 0;
                        params.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;
                        params.verticalBias = 0.0F;
                    }
                    timeText.setLayoutParams(params);
                }
                // Measure at a reference size of 100px, then scale
                TextPaint paint = new TextPaint(timeText.getPaint());
                paint.setFakeBoldText(false);
                paint.setTextSize(100.0F);
                float mainWidth = measureTextWidth(paint, mainText);
                float fractionWidth;
                if (!noFraction) {
                    fractionWidth = measureTextWidth(paint, fraction);
                } else {
                    fractionWidth = 0.0F;
                }
                float prefixWidth = measureTextWidth(paint, hours + ":" + minutes + ":");
                float secondsWidth = measureTextWidth(paint, seconds);
                TextPaint boldPaint = new TextPaint(paint);
                boldPaint.setFakeBoldText(true);
                // Only the extra width the seconds take in fake bold is added, so the fitted size
                // still leaves room for the heavier seconds.
                float boldMainWidth = mainWidth + Math.max(0.0F, measureTextWidth(boldPaint, seconds) - secondsWidth);
                boolean holo = ThemeColors.holoButtons;
                float normalFill = holo ? 0.9F : 0.84F;
                float fill = focusMode ? holo ? 0.94F : 0.88F : normalFill;
                // Widths were measured at 100px, so contentWidth * 100 / width is the size that
                // exactly fills contentWidth. For example, contentWidth 900 and boldMainWidth 450
                // give 200px, and fill 0.84 brings that to 168px.
                float scaledWidth = contentWidth * 100.0F;
                float fitSize = scaledWidth / Math.max(1.0F, boldMainWidth) * fill;
                float h = height;
                boolean focusNow = focusMode;
                // Height also caps the size: 62% of h with a fraction and 74% without, slightly
                // more in focus mode. With h 300 and a fraction the cap is 186, so the 168px width
                // fit wins.
                float textSize = Math.min(fitSize, (!noFraction ? focusNow ? 0.66F : 0.62F : focusNow ? 0.76F : 0.74F) * h);
                float fractionSize;
                if (!noFraction) {
                    // The fraction uses the smallest of 28% of the main size, 15% of the height,
                    // and the size that fills 65% of the content width. With textSize 168 and h
                    // 300, the first two give min(47.04, 45) = 45.
                    fractionSize = Math.min(Math.min(0.28F * textSize, 0.15F * h), scaledWidth / Math.max(1.0F, fractionWidth) * 0.65F);
                } else {
                    fractionSize = 0.0F;
                }
                if (!noFraction && ThemeColors.flipClockStyle) {
                    fractionSize *= 0.82F;
                }
                boolean focusShift = focusMode;
                float lift;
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
                // A negative translation lifts the text. The retro theme outside focus mode pushes
                // it back down by 7.5% of the height, or 6% without a fraction.
                float offsetY = -lift;
                if (ThemeColors.flipClockStyle && !focusShift) {
                    offsetY += h * (!noFraction ? 0.075F : 0.06F);
                }
                SpannableStringBuilder builder = new SpannableStringBuilder(mainText);
                CharSequence rolled = animateTextChange(mainText, timeText);
                // Leading zero hours/minutes are dimmed
                int minuteColor = ThemeColors.textColor;
                int hourColor;
                if (hourValue > 0) {
                    hourColor = minuteColor;
                } else {
                    hourColor = 1728053247;
                }
                int firstColonColor = hourValue > 0 ? minuteColor : 1728053247;
                // Minutes and the colon after them are dimmed only when both hours and minutes are
                // zero. The seconds are never dimmed.
                if (hourValue <= 0 && minuteValue <= 0) {
                    minuteColor = 1728053247;
                }
                int secondColonColor = hourValue <= 0 && minuteValue <= 0 ? 1728053247 : ThemeColors.accentColor;
                builder.setSpan(new ForegroundColorSpan(hourColor), 0, 2, 33);
                builder.setSpan(new ForegroundColorSpan(firstColonColor), 2, 3, 33);
                builder.setSpan(new ForegroundColorSpan(minuteColor), 3, 5, 33);
                builder.setSpan(new ForegroundColorSpan(secondColonColor), 5, 6, 33);
                builder.setSpan(new ForegroundColorSpan(ThemeColors.accentColor), 6, 8, 33);
                int sizePx = (int) textSize;
                builder.setSpan(new AbsoluteSizeSpan(sizePx), 0, length, 33);
                builder.setSpan(new AbsoluteSizeSpan(sizePx), 6, 8, 33);
                builder.setSpan(new StyleSpan(1), 6, 8, 33);
                int secondsColor;
                // In the flip style the seconds use pickTextColor whenever the stopwatch is not
                // running.
                if (ThemeColors.flipClockStyle && state != StopwatchState.RUNNING) {
                    secondsColor = pickTextColor();
                } else {
                    secondsColor = ThemeColors.accentColor;
                }
                if (ThemeColors.flipClockStyle) {
                    FlipDigitSpan.applyPlainDigitSpans(builder, 0, 2, hourColor, rolled, 0, () -> getScale());
                    FlipDigitSpan.applyPlainDigitSpans(builder, 3, 5, minuteColor, rolled, 3, () -> getScale());
                    FlipDigitSpan.applyColoredDigitSpans(builder, 6, 8, getAccentTextColor(secondsColor), secondsColor, rolled, 6, () -> getScale());
                }
                timeText.setSingleLine(true);
                timeText.setMaxLines(1);
                timeText.setMinLines(1);
                timeText.setPadding(sidePadding, 0, sidePadding, 0);
                timeText.setText(builder);
                timeText.setLineSpacing(0.0F, 1.0F);
                timeText.setTranslationY(offsetY);
                // getWidth() is the width from the last finished layout pass, not from the layout
                // params and padding just set, so these positions can lag one pass after a size
                // change.
                float sideGap = (Math.max(1, timeText.getWidth() - timeText.getPaddingLeft() - timeText.getPaddingRight()) - mainWidth / 100.0F * textSize)
                        / 2.0F;
                float textLeft = timeText.getPaddingLeft() + sideGap;
                // Right edge of the seconds digits: the text start plus the "hh:mm:" and "ss"
                // widths, each scaled from the 100px reference to textSize. It uses the regular
                // seconds width, not the bold one.
                float secondsRight = timeText.getPaddingLeft() + sideGap + prefixWidth / 100.0F * textSize + secondsWidth / 100.0F * textSize;
                if (!isMarkerPositionLocked()) {
                    alignSideButtons(textLeft, secondsRight);
                }
                // The fraction sits 22% of the main size above the main text's offset. Labels go
                // 10dp below that point, or, in retro outside focus mode, 10dp below a point 4% of
                // the main size above the offset.
                float fractionY = offsetY - 0.22F * textSize;
                float labelY = (ThemeColors.flipClockStyle && !focusMode ? offsetY - textSize * 0.04F : fractionY) + dpToPixels(10);
                TextView fractionView = this.bigTimeView;
                if (fractionView == null) {
                    layoutTimeViews(false, textLeft, labelY);
                    return;
                }
                // Translations are reset so the hidden view keeps no offset from an earlier frame.
                if (noFraction) {
                    fractionView.setVisibility(View.GONE);
                    this.bigTimeView.setTranslationX(0.0F);
                    this.bigTimeView.setTranslationY(0.0F);
                    layoutTimeViews(false, textLeft, labelY);
                    return;
                }
                fractionView.setVisibility(View.VISIBLE);
                if (ThemeColors.flipClockStyle) {
                    SpannableStringBuilder fractionBuilder = new SpannableStringBuilder(fraction);
                    FlipDigitSpan.applySpan(fractionBuilder, 0, fractionBuilder.length(), getAccentTextColor(secondsColor), secondsColor, ThemeColors.backgroundColor);
                    this.bigTimeView.setText(fractionBuilder);
                } else {
                    this.bigTimeView.setText(fraction);
                }
                this.bigTimeView.setTextColor(ThemeColors.accentColor);
                this.bigTimeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fractionSize);
                this.bigTimeView.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
                ViewGroup.LayoutParams fractionLayoutParams = this.bigTimeView.getLayoutParams();
                if (fractionLayoutParams instanceof ConstraintLayout.LayoutParams) {
                    ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) fractionLayoutParams;
                    params.baselineToBaseline = ConstraintLayout.LayoutParams.UNSET;
                    params.topToTop = ConstraintLayout.LayoutParams.UNSET;
                    params.topToBottom = R.id.txt_stopwatch_time;
                    params.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
                    params.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;
                    params.startToStart = R.id.txt_stopwatch_time;
                    params.startToEnd = ConstraintLayout.LayoutParams.UNSET;
                    params.endToStart = ConstraintLayout.LayoutParams.UNSET;
                    params.endToEnd = R.id.txt_stopwatch_time;
                    params.topMargin = 0;
                    params.width = ConstraintLayout.LayoutParams.WRAP_CONTENT;
                    params.height = ConstraintLayout.LayoutParams.WRAP_CONTENT;
                    params.horizontalBias = 0.5F;
                    this.bigTimeView.setLayoutParams(params);
                }
                // Center the fraction under the seconds digits
                float fractionX = secondsRight - fractionWidth / 100.0F * fractionSize / 2.0F - timeText.getWidth() / 2.0F;
                this.bigTimeView.setTranslationX(fractionX);
                this.bigTimeView.setTranslationY(fractionY);
                layoutTimeViews(false, textLeft, labelY);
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
        // True only on a tablet outside VIEW_MODE_RETRO whose dial already has a positive radius.
        if (isLandscapeAttached() && focusViewMode != VIEW_MODE_RETRO) {
            HSWMaterialView view = this.stopwatchView;
            if (view != null && view.getDialRadius() > 0.0F) {
                return true;
            }
        }
        return false;
    }


    /**
     * Builds the big time text from ThemeColors.formatTime, whose first eight characters must
     * be "HH:MM:SS"; anything after index 8 becomes a separate cs line. Hours are shown only when
     * non-zero: the first line is "HH:MM" with hours, otherwise just "MM", then seconds, then cs.
     */
    public final void updateStackedTime(long time) {
        if (timeText == null) return;

        final String str = ThemeColors.formatTime(time);
        final String h = str.substring(0, 2);
        final String m = str.substring(3, 5);
        final String s = str.substring(6, 8);
        final String cs = str.length() > 8 ? str.substring(8) : "";
        final boolean noCs = cs.isEmpty();
        final int hours = Integer.parseInt(h);
        final int minutes = Integer.parseInt(m);
        final boolean hasHours = hours > 0;
        final boolean compactRetroLayout = ThemeColors.flipClockStyle && !hasHours;
        final String timeStr = hasHours ? h + ":" + m : m;
        final String separator = compactRetroLayout ? "\n \n" : "\n";

        // Example without hours or retro style: "05\n07" gives hEnd 2, mStart 3, mEnd 5. The
        // compact retro layout "05\n \n07" puts a one-character placeholder at 3..4 and moves the
        // seconds to 5..7. csStart skips the "\n" after the seconds.
        final String full = noCs ? timeStr + separator + s : timeStr + separator + s + "\n" + cs;

        final int hEnd = timeStr.length();
        // -1 marks the placeholder range as unused; it is only read when compactRetroLayout is
        // set.
        final int headerStart = compactRetroLayout ? hEnd + 1 : -1;
        final int headerEnd = compactRetroLayout ? headerStart + 1 : -1;
        final int mStart = hEnd + separator.length();
        final int mEnd = mStart + s.length();
        final int csStart = noCs ? -1 : mEnd + 1;
        final int csEnd = noCs ? -1 : csStart + cs.length();

        View page = getView() != null ? getView().findViewById(com.lansabex.stopwatch.R.id.stopwatch_container) : null;
        int pageW = getWidthOrFallback(page, timeText);
        int pageH = page != null ? page.getHeight() : timeText.getHeight();
        float density = getResources().getDisplayMetrics().density;
        // Side padding is 7% of the width but never below 16dp. At 1080px wide and density 2.75
        // that is max(75, 44) = 75, leaving safeW 930. safeW never drops below 1.
        int sidePad = Math.max((int) (pageW * 0.07f), (int) (16f * density));
        int safeW = Math.max(1, pageW - 2 * sidePad);

        int availW = safeW;
        int availH = pageH;

        // Widths are measured at a 100px reference size and scaled afterwards
        TextPaint regularPaint = new TextPaint(timeText.getPaint());
        regularPaint.setFakeBoldText(false);
        regularPaint.setTextSize(100f);
        float regularTotal = measureTextWidth(regularPaint, timeStr);

        TextPaint boldPaint = new TextPaint(timeText.getPaint());
        boldPaint.setFakeBoldText(true);
        boldPaint.setTextSize(100f);
        float boldTotal = measureTextWidth(boldPaint, s);

        float widthMargin = ThemeColors.smallScreen ? 0.84f : 0.88f;
        // Scales the 100px measurement to the size that fills availW. With safeW 930 and timeStr
        // 300px wide at 100px, that is 310px, then trimmed by widthMargin and capped by a fraction
        // of the height. A measured width of 0 gives Infinity here, so the height cap wins in
        // Math.min.
        float maxHFront = availW * 100f / regularTotal;
        float maxHFull = availW * 100f / boldTotal;

        float maxHXxMm = availH * 0.115f;
        float maxHxxSec = availH * 0.245f;

        float headerSize = Math.min(maxHFront * widthMargin, maxHXxMm);
        float minuteSize = Math.min(maxHFull * widthMargin, maxHxxSec);
        // Without hours, the minutes line uses the seconds' size. With hours, "HH:MM" uses the
        // width-fitted header size.
        float lastSize = hasHours ? headerSize : minuteSize;
        // The cs line is the smaller of 12% of the page width and 5.2% of its height.
        float csSize = Math.min(pageW * 0.12f, availH * 0.052f);

        SpannableStringBuilder ssb = new SpannableStringBuilder(full);

        String expected = timeStr + separator + s;

        // series comes from the text without cs. The flip-digit spans below index into it at the
        // same offsets as ssb.
        CharSequence series = animateTextChange(expected, timeText);

        ssb.setSpan(new ForegroundColorSpan(0xCCFFFFFF), 0, hEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(new ForegroundColorSpan(ThemeColors.accentColor), mStart, mEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        final int hColor = hours > 0 ? ThemeColors.textColor : 0x66FFFFFF;
        // mColor dims the minutes only while both hours and minutes are zero.
        final int mColor = (hours > 0 || minutes > 0) ? ThemeColors.textColor : 0x66FFFFFF;

        if (hasHours) {
            // These offsets assume timeStr is "HH:MM": 0..2 hours, 2..3 the colon, 3..5 minutes.
            // They are added after the span on the same range above, so they take effect over it.
            ssb.setSpan(new ForegroundColorSpan(hColor), 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.setSpan(new ForegroundColorSpan(hColor), 2, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.setSpan(new ForegroundColorSpan(mColor), 3, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            ssb.setSpan(new ForegroundColorSpan(mColor), 0, hEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        ssb.setSpan(new AbsoluteSizeSpan((int) lastSize), 0, hEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        if (compactRetroLayout) {
            int headerSizePx = Math.max(dpToPixels(10), Math.round(minuteSize * 0.052f));
            // The placeholder line is transparent and its size is 5.2% of minuteSize, but never
            // below 10dp. This sets the height of the gap between minutes and seconds.
            ssb.setSpan(new ForegroundColorSpan(Color.TRANSPARENT), headerStart, headerEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.setSpan(new AbsoluteSizeSpan(headerSizePx), headerStart, headerEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        ssb.setSpan(new AbsoluteSizeSpan((int) minuteSize), mStart, mEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), mStart, mEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        if (!noCs) {
            ssb.setSpan(new ForegroundColorSpan(ThemeColors.accentColor), csStart, csEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.setSpan(new AbsoluteSizeSpan((int) csSize), csStart, csEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        int textColor;
        // In retro style a stopped or paused display picks black or white by the secondary color;
        // while running it uses the accent.
        if (ThemeColors.flipClockStyle && state != StopwatchState.RUNNING) {
            textColor = pickTextColor();
        } else {
            textColor = ThemeColors.accentColor;
        }

        if (ThemeColors.flipClockStyle) {
            if (hasHours) {
                FlipDigitSpan.applyPlainDigitSpans(ssb, 0, 2, hColor, series, 0, this::getScale);
                FlipDigitSpan.applyPlainDigitSpans(ssb, 3, 5, mColor, series, 3, this::getScale);
            } else {
                FlipDigitSpan.applyPlainDigitSpans(ssb, 0, hEnd, mColor, series, 0, this::getScale);
            }
            FlipDigitSpan.applyColoredDigitSpans(ssb, mStart, mEnd, getAccentTextColor(textColor), textColor, series, mStart, this::getScale);
            if (!noCs)
                FlipDigitSpan.applySpan(ssb, csStart, csEnd, getAccentTextColor(textColor), textColor, ThemeColors.secondaryColor);
        }

        // Min and max lines are equal, so the view always reserves one line per part: 2 lines, 3
        // with cs, and one more for the retro placeholder.
        int maxLines = noCs ? 2 : 3;
        if (compactRetroLayout) maxLines++;
        timeText.setSingleLine(false);
        timeText.setMaxLines(maxLines);
        timeText.setMinLines(maxLines);
        timeText.setPadding(sidePad, 0, sidePad, 0);
        timeText.setText(ssb);

        float ty = 0f;
        // Outside focus mode the text sits 1.2% of the page height lower, e.g. 24px on a 2000px
        // page.
        if (!focusMode) ty = pageH * 0.012f;
        timeText.setTranslationY(ty);

        float spacing = ThemeColors.flipClockStyle
                ? (noCs ? 0.92f : 0.86f)
                : (hasHours ? (noCs ? 0.90f : 0.96f) : (noCs ? 0.80f : 0.82f));
        timeText.setLineSpacing(0f, spacing);

        layoutLapViews(lastSize, minuteSize, hasHours);
    }


    public final int pickTextColor() {
        return ThemeColors.isDarkColor(ThemeColors.secondaryColor)
                ? ThemeColors.fallbackTextColor
                : ThemeColors.textColor;
    }


    /**
     * Each call inflates and shows a new dialog; nothing keeps a reference to it.
     */
    public void showUnlockDialog() {
        View v = LayoutInflater.from(getContext()).inflate(com.lansabex.stopwatch.R.layout.unlock_layout, null);

        SlideToActView slideButton = v.findViewById(com.lansabex.stopwatch.R.id.unlock_slider);
        slideButton.setInnerColor(ThemeColors.accentColor);
        slideButton.setOuterColor(ThemeColors.secondaryColor);
        // The slider icon sits on the accent color, so it turns white or black by contrast with
        // that color.
        if (ThemeColors.isDarkColor(ThemeColors.accentColor)) {
            slideButton.setIconColor(0xFFFFFFFF);
        } else {
            slideButton.setIconColor(0xFF000000);
        }

        slideButton.setTextColor(ThemeColors.textColor);
        // A zero animation duration makes the slider's completion animation instant.
        slideButton.setAnimDuration(0L);

        final Dialog dialog = new Dialog(getContext());

        // completeUnlock runs before the dialog is dismissed.
        slideButton.setOnSlideCompleteListener(slideToActView -> {
            completeUnlock();
            dialog.dismiss();
        });

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(v);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.show();
    }


    public final void refreshButtonLayout() {
        updateRunState(false);
    }


    public final int getDelayIconSize() {
        final Context ctx = this.getContext();
        final float density = ctx != null
                ? ctx.getResources().getDisplayMetrics().density
                : Resources.getSystem().getDisplayMetrics().density;
        // 14dp when window insets are supported, else 12dp. Uses the system density while detached
        // from a context.
        final float dp = supportsWindowInsets() ? 14f : 12f;
        return (int) (dp * density);
    }


    public final void showDelaySlideDialog() {
        // Runs only in focus mode with a context. unlockDialog blocks a second copy while one is
        // showing and is cleared on dismiss.
        if (!focusMode || getContext() == null) return;

        if (unlockDialog == null || !unlockDialog.isShowing()) {
            View v = LayoutInflater.from(getContext()).inflate(R.layout.unlock_layout, null);

            SlideToActView slideButton = v.findViewById(R.id.unlock_slider);
            slideButton.setInnerColor(ThemeColors.accentColor);
            slideButton.setOuterColor(ThemeColors.secondaryColor);
            if (ThemeColors.isDarkColor(ThemeColors.accentColor)) {
                slideButton.setIconColor(0xFFFFFFFF);
            } else {
                slideButton.setIconColor(0xFF000000);
            }
            slideButton.setTextColor(ThemeColors.textColor);
            slideButton.setAnimDuration(0L);

            final Dialog dialog = new Dialog(getContext());
            unlockDialog = dialog;

            slideButton.setOnSlideCompleteListener(view -> {
                // Completing the slide leaves focus mode.
                StopwatchFragment.this.setFocusMode(false, true);
                dialog.dismiss();
            });

            dialog.setOnDismissListener(dismissed -> unlockDialog = null);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(v);
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            }

            dialog.show();
        }
    }


    /**
     * Does nothing while detached. When isSensorActive() is false, only the big time bar is
     * refreshed. scheduleMarginUpdate is skipped when hasMaterialYou is true.
     */
    public final void updateRunState(boolean hasMaterialYou) {
        if (!isAttached()) return;
        if (!isSensorActive()) {
            refreshBigTimeBar();
            return;
        }
        updateButtonLayout();
        refreshBigTimeBar();
        if (!hasMaterialYou) scheduleMarginUpdate();
    }


    public final DelayStartState getDelayStartState() {
        if (prefs == null) return DelayStartState.INACTIVE;
        // Enum valueOf throws IllegalArgumentException if the stored string names no constant. A
        // missing key or null prefs gives INACTIVE.
        return DelayStartState.valueOf(prefs.getString("DELAY_START_STATE", String.valueOf(DelayStartState.INACTIVE)));
    }


    /**
     * focusViewMode 1 is text only, 2 is analog only, and any other value is hybrid.
     */
    public final int getLandscapeLayout() {
        if (focusViewMode == 1)
            return R.layout.stopwatch_landscape_content_text_only;
        if (focusViewMode == 2)
            return R.layout.stopwatch_landscape_content_analog_only;
        return R.layout.stopwatch_landscape_content_hybrid;
    }


    public final void showLayoutPicker() {
        if (ThemeColors.flipClockStyle) return;
        final List<ButtonRowItem> options = new ArrayList<>();
        options.add(new ButtonRowItem(withPremiumIcon(getResources().getString(com.lansabex.stopwatch.R.string.focus_mode_view_text_only)), com.lansabex.stopwatch.R.drawable.looks_two_24px));
        options.add(new ButtonRowItem(getResources().getString(com.lansabex.stopwatch.R.string.focus_mode_view_analog_only), com.lansabex.stopwatch.R.drawable.circle_circle_24px));
        options.add(new ButtonRowItem(getResources().getString(com.lansabex.stopwatch.R.string.focus_mode_view_hybrid), com.lansabex.stopwatch.R.drawable.timer_5_24px));

        // Rows are ordered text only, analog only, hybrid. Modes 1 and 2 map to rows 0 and 1;
        // every other mode maps to row 2.
        int selected = focusViewMode == 1 ? 0
                : focusViewMode == 2 ? 1 : 2;
        options.get(selected).setChecked(true);

        final StopwatchAdapter adapter = new StopwatchAdapter(getContext(), options, ThemeColors.accentColor);

        adapter.setOnItemSelectListener((position, item) -> {
            // With premiumGate set, picking the text-only row runs checkPremium and the
            // interceptor returns false for it.
            if (position == 0 && !ThemeColors.isPremium) {
                checkPremium();
                return false;
            }
            return true;
        });

        final int dialogIconColor = ThemeColors.isDarkColor(ThemeColors.secondaryColor)
                ? ThemeColors.secondaryColor : ThemeColors.textColor;
        Drawable layoutIcon = AppCompatResources.getDrawable(requireContext(), R.drawable.visibility_24px);
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context)
                .setTitle(getResources().getString(com.lansabex.stopwatch.R.string.layout_btn))
                .setIcon(layoutIcon)
                .setAdapter(adapter, null)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // If setPhase rejects the index, focus mode and the display are left as they
                    // were.
                    if (!setPhase(adapter.getSelectedPosition())) return;

                    setFocusMode(focusMode, false);
                    updateDisplay(elapsedMillis != null ? elapsedMillis : 0L);
                    updateControls();
                })
                .setNegativeButton(getResources().getString(com.lansabex.stopwatch.R.string.cancel_btn), (dialog, which) -> {
                });

        Dialog dialog = builder.create();
        // Touches outside the picker don't cancel it.
        dialog.setCanceledOnTouchOutside(false);
        if (layoutIcon != null) layoutIcon.setTint(dialogIconColor);
        dialog.show();
    }


    public final void updateBigButtonLayout() {
        ViewGroup.LayoutParams lp = timeText.getLayoutParams();
        // Leaves the layout alone unless timeText's params are ConstraintLayout.LayoutParams.
        if (!(lp instanceof ConstraintLayout.LayoutParams)) return;

        ConstraintLayout.LayoutParams clp = (ConstraintLayout.LayoutParams) lp;
        final boolean wantsBigFont = !focusMode && isBigTimeAllowed();

        // 0 anchors to the parent, -1 leaves the constraint unset
        clp.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        clp.topToBottom = ConstraintLayout.LayoutParams.UNSET;
        // With the big font, l is cleared, k points at retro_big_time_button_bar, and bottomMargin
        // is 6dp. Otherwise l anchors to the parent and k is unset. The other fields match in both
        // cases.
        clp.bottomToBottom = wantsBigFont ? -1 : 0;
        clp.bottomToTop = wantsBigFont ? R.id.retro_big_time_button_bar : -1;

        clp.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
        clp.startToEnd = ConstraintLayout.LayoutParams.UNSET;
        clp.endToStart = ConstraintLayout.LayoutParams.UNSET;
        clp.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
        clp.leftMargin = 0;
        clp.topMargin = 0;
        clp.rightMargin = 0;
        clp.bottomMargin = wantsBigFont ? dpToPixels(6) : 0;
        clp.verticalBias = 0.5f;
        timeText.setLayoutParams(clp);
    }


    public final float getRingWidth() {
        if (isDialReady()) {
            // A dial radius of 350px gives a ring width of 100px. The result is 0 while the ring
            // is hidden.
            return stopwatchView.getDialRadius() / 3.5f;
        }
        return 0f;
    }


    public final int getLapButtonSize() {
        // 0 when there is no dial view or isAdded() is false.
        if (stopwatchView == null || !isAdded()) return 0;
        int btnSize = (int) (stopwatchView.getDialRadius() / 3.8f);
        // When the radius gives nothing but the view has a real size, the shorter side / 7.6 is
        // used: 760x1000 gives 100.
        if (btnSize <= 0 && stopwatchView.getWidth() > 1 && stopwatchView.getHeight() > 1) {
            btnSize = (int) (Math.min(stopwatchView.getWidth(), stopwatchView.getHeight()) / 7.6f);
        }
        int minSize = (int) (24 * getResources().getDisplayMetrics().density);
        // The 24dp floor applies only to positive sizes; a non-positive size is returned
        // unchanged.
        return btnSize > 0 ? Math.max(minSize, btnSize) : btnSize;
    }


    public void restoreDelayStart() {
        // prefs must already be set, since this reads it without a null check.
        delayStartState = DelayStartState.valueOf(prefs.getString("DELAY_START_STATE", String.valueOf(DelayStartState.INACTIVE)));

        if (delayStartState.equals(DelayStartState.INACTIVE) || !supportsWindowInsetsAndAttached())
            return;

        // The delay defaults to 3s, so totalMillis is 3000.
        delayStartSeconds = prefs.getLong("DELAY_START_TIME", 3L);
        applyTextSize();
        delayArcView.totalMillis = delayStartSeconds * 1000L;
        final boolean textOnly = focusViewMode == 1;
        delayArcView.setVisibility(textOnly ? View.INVISIBLE : View.VISIBLE);
        centerNumber.setVisibility(textOnly ? View.INVISIBLE : View.VISIBLE);
        // In text-only mode the arc and count are hidden. The start button is shown if
        // isSensorActive(). On small screens it stays invisible but has its enabled state updated.
        // In all other cases setStartButtonVisible(false) hides it.
        if (textOnly && isSensorActive() && startPauseButton != null) {
            updateStartButtonEnabled();
            startPauseButton.setVisibility(View.VISIBLE);
            startPauseButton.setAlpha(1f);
            updateStartButtonIcon();
            updateButtonLayout();
            refreshBigTimeBar();
        } else if (textOnly && ThemeColors.smallScreen && startPauseButton != null) {
            updateStartButtonEnabled();
            startPauseButton.setVisibility(View.INVISIBLE);
        } else {
            setStartButtonVisible(false);
        }
        if (supportsWindowInsets()) {
            updateLapViews();
        }
        if (textOnly) {
            updateDisplay(elapsedMillis != null ? elapsedMillis : 0L);
        }
    }


    public final void updateLapButton(int gapPx) {
        if (lapButton == null || resetButton == null) return;
        // Current params are saved before any adjustment. buttonsVerticalAdjusted makes
        // restoreButtonLayouts run only after a call that stretched the buttons.
        saveFlagButtonParams();
        saveReplayButtonParams();
        if (canShowLapButton() && gapPx > 0) {
            adjustLapButton(gapPx);
            adjustResetButton(gapPx);
            buttonsVerticalAdjusted = true;
        } else if (buttonsVerticalAdjusted) {
            restoreButtonLayouts();
        }
    }


    public final float getRingRadius() {
        if (isDialReady()) {
            // The same 350px radius gives about 58.3px here.
            return stopwatchView.getDialRadius() / (float) 6.0;
        }
        return 0f;
    }


    public final int getAccentTextColor(int bg) {

        if (ThemeColors.isDarkColor(bg)) {
            return 0xFFFFFFFF;
        } else {
            return 0xE6000000;
        }
    }


    public void restoreDelayCountdown() {
        if (!supportsWindowInsetsAndAttached()) return;

        // Resets the arc to a full countdown: the 3s default gives total and remaining 3000ms with
        // progress 0. The arc stays invisible; centerNumber shows except in text-only mode.
        delayStartSeconds = prefs.getLong("DELAY_START_TIME", 3L);
        applyTextSize();
        centerNumber.setText("" + delayStartSeconds);
        delayArcView.progress = 0f;
        delayArcView.totalMillis = delayStartSeconds * 1000L;
        delayArcView.remainingMillis = delayStartSeconds * 1000L;
        delayArcView.invalidate();

        boolean isTxtOnly = focusViewMode == 1;
        centerNumber.setVisibility(isTxtOnly ? View.INVISIBLE : View.VISIBLE);
        delayArcView.setVisibility(View.INVISIBLE);
        if (!isTxtOnly) applyTimeIcon();

        // The start button is shown only in text-only mode outside focus mode.
        boolean showStartButton = isTxtOnly && !focusMode;
        updateStartButtonEnabled();
        startPauseButton.setVisibility(showStartButton ? View.VISIBLE : View.INVISIBLE);
        if (showStartButton) {
            // Except on small screens, refreshBigTimeBar runs both before and after
            // updateButtonLayout.
            if (!ThemeColors.smallScreen) refreshBigTimeBar();
            updateButtonLayout();
            if (!ThemeColors.smallScreen) refreshBigTimeBar();
        }

        if (supportsWindowInsets()) {
            updateLapViews();
        }
        if (isTxtOnly) {
            updateDisplay(elapsedMillis != null ? elapsedMillis : 0L);
        }
    }


    public final void setLapText(int lapNumber, boolean justAdded) {
        if (currentLapView == null) return;

        if (!isAdded() || getResources().getConfiguration().orientation != android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
            // Unless isAdded() holds in landscape, the lap shows as a numbered badge. A just-added lap
            // tints the badge with highlightColor and gets black or white text by contrast.
            int colorValue = justAdded ? ThemeColors.highlightColor : (ThemeColors.isDarkColor(ThemeColors.secondaryColor) ? ThemeColors.fallbackTextColor : 0x1A000000);
            if (currentLapView.getBackground() != null) {
                // mutate() keeps the tint from reaching other views that share this drawable's
                // state.
                currentLapView.getBackground().mutate().setColorFilter(new PorterDuffColorFilter(colorValue, PorterDuff.Mode.SRC_IN));
            }
            currentLapView.setText(String.valueOf(lapNumber));
            currentLapView.setTextColor(justAdded ? (ThemeColors.isDarkColor(colorValue) ? 0xFFFFFFFF : 0xFF000000) : ThemeColors.textColor);
        } else {
            // Landscape shows "Lap N" as plain text, with no background tint.
            String prefix = getResources().getString(R.string.lap);
            currentLapView.setText(prefix + " " + lapNumber);
            currentLapView.setTextColor(justAdded ? ThemeColors.highlightColor : ThemeColors.textColor);
        }
    }


    public final int getBottomBtnHeight() {
        final Context ctx = getContext();
        // 56dp while detached. Otherwise the dimen grown by 18%, e.g. 144px becomes 170.
        if (ctx == null) return dpToPixels(56);
        return Math.round(ctx.getResources().getDimensionPixelSize(R.dimen.bottom_btn_height) * 1.18f);
    }


    public final int getButtonTextColor() {
        return ThemeColors.isDarkColor(ThemeColors.accentColor) ? 0xFFFFFFFF : 0xDE000000;
    }


    public final void startTimer() {
        // Reread from prefs on every call; an unknown stored name throws from valueOf.
        delayStartState = DelayStartState.valueOf(prefs.getString("DELAY_START_STATE", String.valueOf(DelayStartState.INACTIVE)));

        // A STOPPED delay starts the delay service instead of the stopwatch.
        if (!delayStartState.equals(DelayStartState.INACTIVE) && delayStartState.equals(DelayStartState.STOPPED)) {
            startDelayService();
            return;
        }

        // While a delay is running nothing happens, not even saveStateToPrefs.
        if (delayStartState.equals(DelayStartState.RUNNING)) return;

        // Only a fresh start creates the timer, clears saved laps and zeroes the counters. If
        // elapsedTimer already exists, only the state is saved.
        if (elapsedTimer == null) {
            elapsedTimer = new ElapsedTimer(context, getActivity());

            // The timer runs on its own thread, and elapsedTimer.start() is called after that
            // thread starts.
            timerThread = new Thread(elapsedTimer);
            timerThread.start();
            elapsedTimer.start();

            hostActivity.getPreferences(Context.MODE_PRIVATE).edit().remove("lapList").apply();
            syncLapsFragment();

            lapCount = 0;
            elapsed = 0L;
            currentLapTime = 0L;
            stopwatchView.timerDuration = 0L;
            stopwatchView.timerTime = 0L;
            stopwatchView.elapsedTime = 0L;
            state = StopwatchState.RUNNING;

            long resolvedStartTime;

            // After a finished delay, the logged start time is START_TIME from prefs, falling back
            // to the timer's current time.
            if (delayStartState == DelayStartState.FINISHED) {
                resolvedStartTime = prefs.getLong("START_TIME", elapsedTimer.getCurrentTime());
            } else {
                resolvedStartTime = elapsedTimer.getCurrentTime();
            }
            AnalyticsLogger.logStart(getContext(), resolvedStartTime);

            updateControls();
            updateLayoutForMode();

            final SharedPreferences sharedPrefs = hostActivity.getPreferences(Context.MODE_PRIVATE);
            // Locks are restored only when lockSwArray_3 is set.
            if (sharedPrefs.getBoolean("lockSwArray_3", false)) {
                restoreLocks(sharedPrefs);
            }

            // The service starts only if the timer reports running and the fragment still has an
            // activity.
            if (elapsedTimer != null && elapsedTimer.isRunning() && getActivity() != null) {
                ((StopwatchApplication) getActivity().getApplication()).startStopwatchService(elapsedTimer.getCurrentTime());
            }

            if (MainActivity.startBeep) ThemeColors.handleTimerAction(getContext());
        }
        saveStateToPrefs();
    }


    public final void adjustResetButton(int gapPx) {
        ViewGroup.LayoutParams lp = resetButton.getLayoutParams();
        if (!(lp instanceof ConstraintLayout.LayoutParams)) return;

        // Falls back to the dimen while resetButtonHeight is unset (0 or less).
        int h = resetButtonHeight;
        if (h <= 0) h = getResources().getDimensionPixelSize(R.dimen.bottom_btn_height);

        ConstraintLayout.LayoutParams clp = (ConstraintLayout.LayoutParams) lp;
        // Height grows by gapPx and resetButtonBottomMargin shrinks by it, so their sum is unchanged. For
        // example, h 168, gap 40 and margin 24 give height 208 and margin -16. The extra bottom
        // padding below matches the added height.
        clp.height = h + gapPx;
        clp.bottomMargin = resetButtonBottomMargin - gapPx;
        resetButton.setLayoutParams(clp);

        resetButton.setPadding(resetButtonPaddingLeft, resetButtonPaddingTop, resetButtonPaddingRight, resetButtonPaddingBottom + gapPx);
    }


    public final float getScale() {
        return animScale;
    }


    public final Insets getWindowInsets(View view, WindowInsetsCompat existingInsets) {
        if (!supportsWindowInsets()) {
            return Insets.NONE;
        }

        // Passed-in insets are reused; otherwise they are looked up. NONE results when insets are
        // unsupported or none are found.
        final WindowInsetsCompat insets = existingInsets != null ? existingInsets : findWindowInsets(view);
        if (insets == null) {
            return Insets.NONE;
        }

        return insets.getInsets(WindowInsetsCompat.Type.systemBars());
    }


    public final WindowInsetsCompat findWindowInsets(View view) {
        // Tries the decor view first, then the content view, then the given view. Returns null if
        // none has insets.
        if (getActivity() != null) {
            final Window window = getActivity().getWindow();
            if (window != null) {
                final View decorView = window.getDecorView();
                if (decorView != null) {
                    final WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(decorView);
                    if (insets != null) {
                        return insets;
                    }
                }
            }

            final View contentView = getActivity().findViewById(android.R.id.content);
            if (contentView != null) {
                final WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(contentView);
                if (insets != null) {
                    return insets;
                }
            }
        }

        return view != null ? ViewCompat.getRootWindowInsets(view) : null;
    }


    /**
     * Draws a rounded "pill" with centered text in place of the spanned characters. Padding,
     * corner radius and extra width are clamped to at least 0 and textScale to at least 0.1, so a
     * zero or negative value can't give a negative or empty pill.
     */
    public static final class PillSpan extends android.text.style.ReplacementSpan {
        public final String text;
        public final int backgroundColor;
        public final int textColor;
        public final int paddingX;
        public final int paddingY;
        public final float textScale;
        public final float cornerRadius;
        public final int extraWidth;

        public PillSpan(String text, int backgroundColor, int textColor, int paddingX, int paddingY, float textScale, float cornerRadius, int extraWidth) {
            this.text = text;
            this.backgroundColor = backgroundColor;
            this.textColor = textColor;
            this.paddingX = Math.max(0, paddingX);
            this.paddingY = Math.max(0, paddingY);
            this.textScale = Math.max(0.1f, textScale);
            this.cornerRadius = Math.max(0f, cornerRadius);
            this.extraWidth = Math.max(0, extraWidth);
        }

        @Override
        public int getSize(android.graphics.Paint paint, CharSequence charSequence, int start, int end, android.graphics.Paint.FontMetricsInt fontMetricsInt) {
            // The text is measured at the scaled size, but the size is restored before the font
            // metrics are copied. The line height therefore follows the surrounding text, not the
            // smaller or larger pill text.
            float originalTextSize = paint.getTextSize();
            paint.setTextSize(originalTextSize * textScale);
            float textWidth = paint.measureText(text);
            float baselineShift = paint.getFontMetrics().descent;
            float width = textWidth + (paddingX * 2f);
            paint.setTextSize(originalTextSize);
            if (fontMetricsInt != null) {
                android.graphics.Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
                fontMetricsInt.ascent = metrics.ascent;
                fontMetricsInt.descent = metrics.descent;
                fontMetricsInt.top = metrics.top;
                fontMetricsInt.bottom = metrics.bottom;
            }
            // Width is the scaled text plus padding on both sides plus extraWidth. For example,
            // 40.3 px of text, paddingX 8 and extraWidth 4 give round(60.3) = 60 px.
            return Math.round(width + extraWidth);
        }

        @Override
        public void draw(Canvas canvas, CharSequence charSequence, int start, int end, float x, int top, int y, int bottom, android.graphics.Paint paint) {
            // The paint is shared with the rest of the line, so every property changed below is
            // saved here and restored at the end. Without this the text after the span would draw
            // in the pill's colors, size and alignment.
            android.graphics.Paint.Style originalStyle = paint.getStyle();
            int originalColor = paint.getColor();
            boolean originalAntiAlias = paint.isAntiAlias();
            android.graphics.Paint.Align originalAlign = paint.getTextAlign();
            float originalTextSize = paint.getTextSize();

            paint.setTextSize(originalTextSize * textScale);
            float textWidth = paint.measureText(text);
            android.graphics.Paint.FontMetrics metrics = paint.getFontMetrics();
            float centerY = (top + bottom) / 2f;
            float textHeight = metrics.descent - metrics.ascent;
            float rectHeight = textHeight + (paddingY * 2f);
            float rectWidth = textWidth + (paddingX * 2f);
            android.graphics.RectF rect = new android.graphics.RectF(
                    x,
                    centerY - (rectHeight / 2f),
                    x + rectWidth,
                    centerY + (rectHeight / 2f)
            );

            paint.setAntiAlias(true);
            paint.setStyle(android.graphics.Paint.Style.FILL);
            paint.setColor(backgroundColor);
            canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);

            paint.setColor(textColor);
            paint.setTextAlign(android.graphics.Paint.Align.CENTER);
            // Ascent is negative, so subtracting the mean of ascent and descent centers the glyphs
            // on centerY. With ascent -30 and descent 8 the baseline sits 11 px below the center.
            float baseline = centerY - ((metrics.ascent + metrics.descent) / 2f);
            canvas.drawText(text, x + (rectWidth / 2f), baseline, paint);

            paint.setTextAlign(originalAlign);
            paint.setStyle(originalStyle);
            paint.setColor(originalColor);
            paint.setAntiAlias(originalAntiAlias);
            paint.setTextSize(originalTextSize);
        }
    }


    public final void restoreLayout() {

        if (!contentInflated) return;

        if (stopwatchView != null) {
            ViewGroup.LayoutParams p = stopwatchView.getLayoutParams();
            if (p instanceof ConstraintLayout.LayoutParams) {
                ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) p;
                lp.topToTop = mainTopToTop;
                lp.topToBottom = mainTopToBottom;
                lp.bottomToTop = mainBottomToTop;
                lp.bottomToBottom = mainBottomToBottom;
                lp.leftMargin = mainLeftMargin;
                lp.topMargin = mainTopMargin;
                lp.rightMargin = bigTimeOffset;
                lp.bottomMargin = bottomBarHeight;
                lp.verticalBias = mainVerticalBias;
                lp.width = mainWidth;
                lp.height = mainHeight;
                stopwatchView.setLayoutParams(lp);
            }
        }

        // Restore delay layout
        copyLayoutToDelayArc();

        if (timeText != null) {
            ViewGroup.LayoutParams p = timeText.getLayoutParams();
            if (p instanceof ConstraintLayout.LayoutParams) {
                ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) p;
                lp.topToTop = hintTopToTop;
                lp.topToBottom = hintTopToBottom;
                lp.bottomToTop = hintBottomToTop;
                lp.bottomToBottom = hintBottomToBottom;
                lp.startToStart = hintStartTarget;
                lp.startToEnd = hintStartToEnd;
                lp.endToStart = hintEndToStart;
                lp.endToEnd = hintEndToEnd;
                lp.verticalBias = hintBias;
                lp.leftMargin = hintLeftMargin;
                lp.topMargin = hintTopMargin;
                lp.rightMargin = hintRightMargin;
                lp.bottomMargin = hintBottomMargin;
                timeText.setLayoutParams(lp);
            }
            timeText.setSingleLine(true);
        }
        updateStartPauseButtonPosition();
        applyBottomMargins();
    }


    /**
     * Sizes the circle as a square that fits the container above a small gap. In landscape it does
     * nothing.
     */
    public final void updateLayoutParams() {
        if (!isAdded() || getView() == null || stopwatchView == null || isLandscapeAttached()) {
            return;
        }

        View root = getView().findViewById(R.id.stopwatch_container);

        // Small spacing between circle and bottom buttons
        int bottomGapPx = (int) (6 * getResources().getDisplayMetrics().density);

        // Measured size fallback
        int measuredSize = 0;
        int mw = stopwatchView.getWidth();
        int mh = stopwatchView.getHeight();
        // Sizes of 2 px or less count as "not laid out yet" throughout this method.
        if (mw > 2 && mh > 2) {
            measuredSize = Math.min(mw, mh);
        }

        int topMargin = 0;
        int bottomMargin = bottomGapPx;

        if (root != null) {
            int contentWidth  = root.getWidth()  - root.getPaddingLeft() - root.getPaddingRight();
            int contentHeight = root.getHeight() - root.getPaddingTop()  - root.getPaddingBottom();

            contentWidth  = Math.max(1, contentWidth);
            int usableHeight = Math.max(2, contentHeight - bottomGapPx);

            if (contentWidth > 2 && contentHeight > 2) {
                // Example at density 3 with 1080x1500 of content and a 1000 px measured view: gap
                // 18, usable height 1482, size min(1000, 1080) = 1000. Spare is 1500 - 1018 = 482,
                // giving topMargin 241 and bottomMargin 18 + 241 = 259.
                int size = Math.max(2, Math.min(contentWidth, usableHeight));
                if (measuredSize > 2) size = Math.min(measuredSize, size);

                int usedHeight = size + bottomGapPx;
                int spare = Math.max(0, contentHeight - usedHeight);
                topMargin = spare / 2;
                // The odd pixel of spare goes to the bottom margin, so top and bottom always add
                // up to the spare plus the gap.
                bottomMargin = bottomGapPx + (spare - topMargin);

                measuredSize = size;
            }
        }

        // Fallback order: the measured square if the container had no usable size, then the screen
        // width. The result is never below 2 px.
        if (measuredSize <= 2 && mw > 2 && mh > 2) {
            measuredSize = Math.min(mw, mh);
        }
        if (measuredSize <= 2) {
            measuredSize = Math.max(2, getResources().getDisplayMetrics().widthPixels);
        }

        ViewGroup.LayoutParams lpAny = stopwatchView.getLayoutParams();
        if (lpAny instanceof ConstraintLayout.LayoutParams) {
            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) lpAny;

            // Parent-centered
            lp.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
            lp.topToBottom = ConstraintLayout.LayoutParams.UNSET;
            lp.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
            lp.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
            lp.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
            lp.startToEnd = ConstraintLayout.LayoutParams.UNSET;
            lp.endToStart = ConstraintLayout.LayoutParams.UNSET;
            lp.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;

            lp.leftMargin = 0;
            lp.rightMargin = 0;
            lp.topMargin = topMargin;
            lp.bottomMargin = bottomMargin;

            // Square size
            lp.width = measuredSize;
            lp.height = measuredSize;

            // Center in both directions
            lp.horizontalBias = 0.5f;
            lp.verticalBias = 0.5f;

            stopwatchView.setLayoutParams(lp);
        }

        // Keep delay arc exactly like stopwatch (same constraints + bias)
        View arcView = this.delayArcView;
        // The arc gets the same anchors, margins, size and bias as the circle so it overlays it
        // exactly. Any change above must be repeated here.
        if (arcView != null) {
            ViewGroup.LayoutParams lpArcAny = arcView.getLayoutParams();
            if (lpArcAny instanceof ConstraintLayout.LayoutParams) {
                ConstraintLayout.LayoutParams ag = (ConstraintLayout.LayoutParams) lpArcAny;

                // Use same anchors as stopwatchView
                ag.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
                ag.topToBottom = ConstraintLayout.LayoutParams.UNSET;
                ag.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
                ag.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
                ag.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
                ag.startToEnd = ConstraintLayout.LayoutParams.UNSET;
                ag.endToStart = ConstraintLayout.LayoutParams.UNSET;
                ag.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;

                // Same final margins (same as stopwatchView)
                ag.leftMargin = 0;
                ag.rightMargin = 0;
                ag.topMargin = topMargin;
                ag.bottomMargin = bottomMargin;

                // Same square size
                ag.width = measuredSize;
                ag.height = measuredSize;

                ag.horizontalBias = 0.5f;
                ag.verticalBias   = 0.5f;

                this.delayArcView.setLayoutParams(ag);
            }
        }

        updateCenterSize();
        layoutCenterLandscape();
    }


    public final int getStrokeWidthPx() {
        float dp = getResources().getDisplayMetrics().density;
        // The cast truncates: at density 1.5 this gives 1 px in landscape and 3 px in portrait.
        return (int) ((isLandscapeAttached() ? 1 : 2) * dp);
    }


    public final void animateTextAlpha(final TextView view) {
        // Cancelling first keeps a single animator writing animScale. A second call restarts the
        // value from 0.
        if (textAnimator != null) textAnimator.cancel();

        textAnimator = ValueAnimator.ofFloat(0f, 1f);
        textAnimator.setDuration(520); // 0.52 seconds
        textAnimator.setInterpolator(new AccelerateDecelerateInterpolator());

        textAnimator.addUpdateListener(animation -> {
            // Each frame stores the eased 0..1 fraction and invalidates the view so its redraw
            // sees the new value.
            animScale = (float) animation.getAnimatedValue();

            // Trigger redraw of the view
            if (view != null) view.invalidate();
        });

        textAnimator.start();
    }


    public final void styleButtonBackground() {
        if (bigTimeButtonBar == null) return;

        // Stays at 66 dp if the bar's params are not ConstraintLayout params. The corner radius
        // below is still derived from it.
        int pillHeight = dpToPixels(66);

        ViewGroup.LayoutParams lp = bigTimeButtonBar.getLayoutParams();
        if (lp instanceof ConstraintLayout.LayoutParams) {
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) lp;
            // 18% bigger
            int baseHeight = Math.round(getResources().getDimensionPixelSize(R.dimen.bottom_btn_height) * 1.18f);
            int portraitExtra = isLandscapeAttached() ? 0 : dpToPixels(6);
            // Example at density 3 with a 100 px dimension: baseHeight 118, portrait extra 18 px,
            // round(118 * 1.28) + 36 = 187, raised to the 198 px (66 dp) minimum.
            int newHeight = Math.max(dpToPixels(66), Math.round(baseHeight * 1.28f) + portraitExtra * 2);
            pillHeight = params.height = newHeight;
            params.bottomMargin = Math.max(0, getDelayIconSize() - dpToPixels(8));
            int baseMargin = Math.max(dpToPixels(34), Math.round(baseHeight * 0.65f));
            // While the icon is at least 8 dp, the icon size minus the bottom margin is exactly 8
            // dp, so this is the extra height over baseHeight less 8 dp, never below 0.
            int desiredGap = Math.max(0, params.height - baseHeight - (getDelayIconSize() - params.bottomMargin));
            int horizontalMargin = Math.max(dpToPixels(6), baseMargin - desiredGap + portraitExtra);
            params.leftMargin = horizontalMargin;
            params.rightMargin = horizontalMargin;
            // The start/end margins are set as well as left/right so both agree whichever layout
            // direction is resolved.
            params.setMarginStart(horizontalMargin);
            params.setMarginEnd(params.rightMargin);
            bigTimeButtonBar.setLayoutParams(params);
        }

        // Gradient pill with fully rounded ends
        GradientDrawable bg = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{
                        0xD6292929,
                        0xF0070707
                }
        );
        // A radius of half the height makes both ends full semicircles.
        bg.setCornerRadius(pillHeight * 0.5f);
        bg.setStroke(dpToPixels(1), 0x33000000);
        bigTimeButtonBar.setBackground(bg);

        bigTimeButtonBar.setAlpha(0.96f);
        bigTimeButtonBar.setElevation(0f);

    }


    public final void refreshView() {
        recordLap();

    }


    /**
     * Starts the DelayStartService
     */
    public void startDelayService() {
        stopRequested = false;
        // Defaults to 3 seconds when no delay has been stored. The same value is passed to the
        // service.
        delayStartSeconds = prefs.getLong("DELAY_START_TIME", 3L);

        Intent serviceIntent = new Intent(getActivity(), HSWDelayStartService.class);
        serviceIntent.putExtra("DELAY_START_TIME", delayStartSeconds);

        // From Android O on, the start goes through the foreground-start helper. Older versions
        // use a plain startService.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(hostActivity, serviceIntent);
        } else {
            hostActivity.startService(serviceIntent);
        }

        restoreDelayStart();
        SharedPreferences.Editor ed = prefs.edit();
        // RUNNING is persisted only after the service start and the countdown restore.
        ed.putString("DELAY_START_STATE", String.valueOf(DelayStartState.RUNNING));
        ed.apply();
    }


    public void stopDelayService() {
        SharedPreferences.Editor editor = prefs.edit();
        // The state is read back from preferences rather than taken from the static field, then
        // stored in the static field.
        delayStartState = DelayStartState.valueOf(prefs.getString("DELAY_START_STATE", String.valueOf(DelayStartState.INACTIVE)));
        // In the INACTIVE state the service is stopped and nothing is written, so the stored state
        // stays INACTIVE.
        if (delayStartState.equals(DelayStartState.INACTIVE)) {
            Intent serviceIntent = new Intent(getContext(), HSWDelayStartService.class);
            hostActivity.stopService(serviceIntent);
            return;
        }
        // The countdown view is reset only when the delay has not finished, the center view exists
        // and the stopwatch is stopped. In every non-INACTIVE case the state becomes STOPPED
        // below.
        if (!delayStartState.equals(DelayStartState.FINISHED)
                && centerNumber != null && state == StopwatchState.STOPPED) {
            stopRequested = true; // Set the stop request flag
            restoreDelayCountdown();
            Intent serviceIntent = new Intent(getContext(), HSWDelayStartService.class);
            hostActivity.stopService(serviceIntent);
        }
        editor.putString("DELAY_START_STATE", String.valueOf(DelayStartState.STOPPED));
        editor.apply();
    }


    /** Round arc showing the delay start progress, starting at the top. */
    public class ButtonRingDrawable extends Drawable {
        /**
         * Flag 1 is Paint.ANTI_ALIAS_FLAG.
         */
        public final Paint paint = new Paint(1);
        public final RectF arcBounds = new RectF();

        public ButtonRingDrawable(int color) {
            float strokeWidth = dpToPixels(8);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(strokeWidth);
            paint.setColor(color);
            paint.setAlpha(215);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            if (bounds.width() > 0 && bounds.height() > 0) {
                // Inset so the stroke stays inside the bounds
                float inset = Math.max(paint.getStrokeWidth() / 2.0f, dpToPixels(2));
                arcBounds.set(bounds.left + inset, bounds.top + inset, bounds.right - inset, bounds.bottom - inset);
                float progress = getArcProgress();
                // A negative progress hides the arc entirely.
                if (progress >= 0.0f && isDelayRunning()) {
                    // Starts at -90 degrees, which is 12 o'clock. The 14 degree minimum keeps a
                    // tiny progress visible, and the sweep is capped at a full circle.
                    float sweep = Math.max(14.0f, progress * 360.0f);
                    canvas.drawArc(arcBounds, -90.0f, Math.min(360.0f, sweep), false, paint);
                }
            }
        }

        @Override
        public int getOpacity() {
            // -3 is PixelFormat.TRANSLUCENT.
            return -3;
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter filter) {
            paint.setColorFilter(filter);
        }
    }


    /** Clock icon drawn on a 24x24 grid: an outlined circle with a filled wedge. */
    public static class StopwatchIconDrawable extends Drawable {
        public final Paint strokePaint = new Paint(1);
        public final Paint fillPaint = new Paint(1);
        public final Path wedgePath = new Path();
        public int alpha = 255;

        public StopwatchIconDrawable(int color) {
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeCap(Paint.Cap.ROUND);
            strokePaint.setStrokeJoin(Paint.Join.ROUND);
            strokePaint.setStrokeWidth(2.0f);
            strokePaint.setColor(color);
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setColor(color);
            // Path coordinates are in 24-unit grid space and are scaled in draw. This wedge runs
            // from 12 o'clock around to the lower left.
            wedgePath.moveTo(12.0f, 6.0f);
            wedgePath.lineTo(12.0f, 12.0f);
            wedgePath.lineTo(7.76f, 16.24f);
            wedgePath.cubicTo(10.1f, 18.58f, 13.9f, 18.58f, 16.25f, 16.24f);
            wedgePath.cubicTo(18.59f, 13.9f, 18.59f, 10.1f, 16.24f, 7.76f);
            wedgePath.cubicTo(15.07f, 6.59f, 13.54f, 6.0f, 12.0f, 6.0f);
            wedgePath.close();
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            if (bounds.width() > 0 && bounds.height() > 0) {
                // Scale the 24-unit grid to fit and center it in the bounds
                float scale = Math.min(bounds.width(), bounds.height()) / 24.0f;
                float left = bounds.left;
                float width = bounds.width();
                float size = 24.0f * scale;
                float top = bounds.top + (bounds.height() - size) / 2.0f;
                canvas.save();
                canvas.translate(left + (width - size) / 2.0f, top);
                canvas.scale(scale, scale);
                // Stroke width is in grid units, so it scales with the canvas: 2 units at 48 px
                // bounds become 4 px.
                strokePaint.setStrokeWidth(2.0f);
                // Radius 9 plus half of the 2-unit stroke reaches 10, which stays inside the
                // 24-unit grid.
                canvas.drawCircle(12.0f, 12.0f, 9.0f, strokePaint);
                canvas.drawPath(wedgePath, fillPaint);
                canvas.restore();
            }
        }

        @Override
        public int getAlpha() {
            return alpha;
        }

        @Override
        public int getOpacity() {
            return -3;
        }

        @Override
        public void setAlpha(int alpha) {
            // Alpha is kept in a field because Paint alpha is also changed by setColor, and
            // getAlpha must report what was set here.
            this.alpha = alpha;
            strokePaint.setAlpha(alpha);
            fillPaint.setAlpha(alpha);
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter filter) {
            strokePaint.setColorFilter(filter);
            fillPaint.setColorFilter(filter);
            invalidateSelf();
        }
    }


    /** Filled circle with a bold number centered in it. */
    public class CountdownRingDrawable extends Drawable {
        public final Paint circlePaint = new Paint(1);
        public final Paint textPaint = new Paint(1);
        public final String text;

        public CountdownRingDrawable(int number, int circleColor, int textColor) {
            text = String.valueOf(number);
            circlePaint.setColor(circleColor);
            textPaint.setColor(textColor);
            textPaint.setTypeface(Typeface.DEFAULT_BOLD);
            textPaint.setTextAlign(Paint.Align.CENTER);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            // The circle is anchored at the top-left of the bounds. With non-square bounds it is
            // not centered on the longer side.
            float radius = Math.min(bounds.width(), bounds.height()) / 2.0f;
            float centerX = bounds.left + radius;
            float centerY = bounds.top + radius;
            canvas.drawCircle(centerX, centerY, radius, circlePaint);
            // The text size follows the radius, so the number grows with the badge. Multi-digit
            // numbers can be wider than the circle.
            textPaint.setTextSize(radius * 1.05f);
            Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
            // Ascent is negative, so this centers the glyph box vertically on the circle's center.
            float baseline = centerY - (fontMetrics.ascent + fontMetrics.descent) / 2.0f;
            canvas.drawText(text, centerX, baseline, textPaint);
        }

        @Override
        public int getOpacity() {
            return -3;
        }

        @Override
        public void setAlpha(int alpha) {
            circlePaint.setAlpha(alpha);
            textPaint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter filter) {
            // Only the circle takes the filter. The number keeps its own color.
            circlePaint.setColorFilter(filter);
        }
    }


    /**
     * Hides the proximity snackbar. onSensorChanged posts it on handler; moving away and onPause
     * remove it again.
     */
    public final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            if (sensorSnackbar != null) {
                sensorSnackbar.dismiss();
            }
        }
    };

    /**
     * The method form of the isSensorActive flag.
     */
    public final boolean isSensorActive() {
        return isSensorActive;
    }

    /**
     * Compact mode is focus view mode 1 outside focus mode, as in updateCenterSize and
     * installLayoutListener.
     */
    public final boolean isCompactLayout() {
        return focusViewMode == 1 && !focusMode;
    }

    /**
     * The lap layout is the page's alternative layout.
     */
    public final boolean isLapLayoutEnabled() {
        return ThemeColors.altLayoutEnabled;
    }

    public final boolean isFocusLayoutActive() {
        return ThemeColors.materialStyle;
    }

    /**
     * The flip clock style places the dial itself, so the layout helpers leave it alone.
     */
    public final boolean isFlipLayout() {
        return ThemeColors.flipClockStyle;
    }

    public final boolean isRetroMode() {
        return ThemeColors.flipClockStyle;
    }

    /**
     * True under the same conditions in which refreshBigTimeBar shows the big-time bar.
     */
    public final boolean isBigTimeVisible() {
        return isBigTimeAllowed() && !focusMode;
    }

    public final boolean supportsWindowInsets() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Also requires the centre number and the delay arc, which the delay views use unchecked.
     */
    public final boolean supportsWindowInsetsAndAttached() {
        return supportsWindowInsets() && isAttached() && findViews();
    }

    public final boolean hasLaps() {
        return lapCount > 0;
    }

    /**
     * Tells the widgets and the options menu about a state change made here.
     */
    public final void notifyStateChanged() {
        if (getActivity() == null) return;
        StopwatchWidgetProvider.refreshAllWidgets(getActivity().getApplicationContext());
        getActivity().invalidateOptionsMenu();
    }

    public final void refreshIndicators() {
        if (stopwatchView != null) {
            stopwatchView.invalidate();
        }
        if (delayArcView != null) {
            delayArcView.invalidate();
        }
    }

    /**
     * While the buttons are locked, the lock icons go back over the state icons just set.
     */
    public final void syncControls() {
        if (lockEnabled && getActivity() != null) {
            restoreLocks(getActivity().getPreferences(Context.MODE_PRIVATE));
        }
    }

    /**
     * Lap and reset inside the big-time bar: plain icons on the bar's dark pill, the lap icon in
     * the active lap colour once a lap exists.
     */
    public final void applyBigTimeButtons() {
        if (lapButton == null || resetButton == null) return;
        lapButton.setBackground(null);
        resetButton.setBackground(null);
        lapButton.setImageResource(R.drawable.ic_flag_24dp);
        resetButton.setImageResource(R.drawable.ic_replay_24dp);
        applyIconTint(lapButton, lapCount > 0 ? ThemeColors.accentColor : Color.WHITE);
        applyIconTint(resetButton, Color.WHITE);
    }

    public final void applyIconTint(ImageView view, int color) {
        if (view == null) return;
        view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * The start/pause icon for the current state: pause while running, play otherwise.
     */
    public final void updateStateViews() {
        if (startPauseButton == null) return;
        if (ThemeColors.materialStyle) {
            startPauseButton.setImageResource(state == StopwatchState.RUNNING
                    ? R.drawable.pause_icon : R.drawable.play_icon);
        } else {
            updateStartButtonIcon();
        }
    }

    /**
     * Colours the bound views from the theme; runs on every resume, after the settings may have
     * changed.
     */
    public final void applyThemeColors() {
        // The dial builds its style-dependent drawables in initLayout (see HSWMaterialView).
        if (stopwatchView != null && stopwatchView.getWidth() > 1 && stopwatchView.getHeight() > 1) stopwatchView.initLayout();
        if (container != null) {
            container.setBackgroundColor(ThemeColors.backgroundColor);
        }
        if (delayArcView != null) {
            delayArcView.arcColor = ThemeColors.accentColor;
            delayArcView.numberColor = ThemeColors.accentColor;
        }
        if (centerNumber != null) {
            centerNumber.setTextColor(ThemeColors.accentColor);
        }
        if (hoursSecondsLabel != null) {
            hoursSecondsLabel.setTextColor(ThemeColors.textColor);
        }
        if (elapsedLabel != null) {
            elapsedLabel.setTextColor(ThemeColors.textColor);
        }
        if (secondsLabel != null) {
            secondsLabel.setTextColor(ThemeColors.accentColor);
        }
    }

    public final void refreshTimeDisplay() {
        updateDisplay(elapsedMillis != null ? elapsedMillis : 0L);
    }

    /**
     * A long press has no action of its own. Returning false lets it end as a click, which adds a
     * lap.
     */
    public final boolean onLapLongClick() {
        return false;
    }

    public final void showResetButton(boolean show) {
        if (resetButton != null) {
            resetButton.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    public final boolean isMarkerPositionLocked() {
        return !isLapAlignEnabled();
    }

    /**
     * Ends the lock once the unlock slider completes. The flag is cleared first, so the restored
     * buttons and the saved flag read unlocked.
     */
    public final void completeUnlock() {
        lockEnabled = false;
        restoreRunningButtons();
    }

    public final boolean isDialogShowing() {
        return unlockDialog != null && unlockDialog.isShowing();
    }

    /**
     * Stops the ticks but keeps the timer: a pause still reads its values afterwards, and a
     * resume replaces it.
     */
    public final void stopTicking() {
        if (elapsedTimer != null) elapsedTimer.stop();
        if (timerThread != null) {
            timerThread.interrupt();
            timerThread = null;
        }
    }

    /**
     * Stores the new lap count and lap times, which the widgets and a later restore read.
     */
    public final void onLapRecorded() {
        saveStateToPrefs();
    }
}
