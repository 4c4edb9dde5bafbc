package com.lansabex.stopwatch.timer;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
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
import android.provider.BaseColumns;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.annotation.ColorInt;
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
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.lansabex.stopwatch.CustomViewPager;
import com.lansabex.stopwatch.DelayStartArcView;
import com.lansabex.stopwatch.FlipDigitSpan;
import com.lansabex.stopwatch.MainActivity;
import com.lansabex.stopwatch.PremiumActivity;
import com.lansabex.stopwatch.R;
import com.lansabex.stopwatch.StopwatchAdapter;
import com.ncorti.slidetoact.SlideToActView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import unnamed.ButtonRowItem;
import unnamed.DelayStartState;
import unnamed.ListenerHolder;
import unnamed.RoundedDrawable;
import unnamed.ShareMenu;
import unnamed.ThemeColors;
import unnamed.TimerState;

/**
 * Besides being the page, this fragment is the dial's touch listener, the edit dialog's
 * ActionListener (through updateTimerValues) and the proximity sensor's listener. The static
 * fields below are shared by every instance, so a value set through one page instance is seen by
 * any other.
 */
public class TimerFragment2 extends Fragment implements View.OnTouchListener, ListenerHolder.ActionListener, SensorEventListener {

    /**
     * The parts of one time text "h:mm:ss.fraction" as parseTime splits it; all fields are set
     * once in the constructor.
     */
    public static final class DisplayRow {
        /**
         * hour keeps the text as parsed, without padding, while minute and second are formatted
         * again to two digits, so "1:2:3" gives "1", "02" and "03".
         */
        public final String hour;
        public final String minute;
        public final String second;
        /**
         * The fraction keeps its leading dot, for example ".45" from "0:00:12.45", and is empty
         * when the seconds have no dot; hasFraction is true exactly when it is non-empty.
         */
        public final String fraction;
        public final boolean hasFraction;
        /**
         * Numeric hour and minute, which the text renderers use to grey out leading fields whose
         * value is zero.
         */
        public final int hourValue;
        public final int minuteValue;

        public DisplayRow(String hour, String minute, String second, String fraction,
                boolean hasFraction, int hourValue, int minuteValue) {
            this.hour = hour;
            this.minute = minute;
            this.second = second;
            this.fraction = fraction;
            this.hasFraction = hasFraction;
            this.hourValue = hourValue;
            this.minuteValue = minuteValue;
        }
    }

    /**
     * Run state of the current timer. Inside this class only animateReset writes it (to STOPPED);
     * every start, pause, resume and display path reads it to decide what to do.
     */
    public static TimerState timerState;
    /**
     * Timer shown on this page. initTimer loads it, and the dial drag, addDuration and
     * updateTimerValues change it in place; most methods use it without a null check, so initTimer
     * must have run before them.
     */
    public static TimerTable.TimerData currentTimer;
    /**
     * Task object built by initTimer and, when no host fragment is found, again by
     * restoreTimerState.
     */
    public static TimerViewHolder currentTimerTask;
    /**
     * In-memory copy of the TIMER_DELAY_START_STATE preference. Most methods read the preference
     * into it again right before deciding, so the stored preference is what counts.
     */
    public static DelayStartState delayStartState;
    public long startTime;
    /**
     * Package-named preferences, opened with the package name as file name, holding the
     * delay-start keys TIMER_DELAY_START_STATE, TIMER_DELAY_START_TIME and
     * TIMER_DELAY_REMAINING_MILLIS. Lock, focus-mode and view-mode keys live in the activity's own
     * getPreferences file instead.
     */
    public SharedPreferences preferences;
    public DelayStartArcView delayArcView;
    public boolean hasPendingUpdate;
    public TextView delayCountText;
    public boolean isRunning;
    public int stateCode;
    public ConstraintLayout rootLayout;
    public String currentText;
    public View bigTimeButtonBar;
    public String lastFormattedTime;
    public TextView titleText;
    public TextView subtitleText;
    public ValueAnimator progressAnimator;
    public TextView lapView;
    public FrameLayout landscapeContentHost;
    public TextView elapsedText;
    /**
     * Display colour of the current timer as computed by updateDisplay. A value of 0 means it has
     * not been computed, which makes updateTimeText call updateDisplay before drawing.
     */
    public int colorOverride;
    public LinearLayout flipRepeatRow;
    public TextView elapsedLabel;
    public float initialX;
    /**
     * Full-screen mode, saved as tm_focus_mode. While on, the system bars and app bar are hidden,
     * pager swiping is disabled and taps on the page go to the start or unlock logic instead of
     * the buttons.
     */
    public boolean focusMode;
    public boolean animationInitialized;
    /**
     * The flash argument of the last updateTimeText call, replayed together with defaultTimeText
     * and displayMillis by redrawDisplay and the relayout methods.
     */
    public boolean forceText;
    public boolean receiverRegistered;
    /**
     * Copy of timerContainer's constraints made once by prepareConstraintSet; applyConstraintSet
     * writes it back at the start of each refreshViews so mode-specific changes never pile up on
     * earlier ones.
     */
    public ConstraintSet constraintSet;
    public boolean hasConstraintSet;
    /**
     * Container padding without window insets, captured once in applyInsetPadding; the insets
     * chosen there are always added to these values and never to the current padding.
     */
    public int basePaddingLeft;
    public int basePaddingTop;
    public int basePaddingRight;
    public int basePaddingBottom;
    public boolean active;
    public float baseTextSize;
    /**
     * Set once applyInsetPadding has captured the base paddings, so later inset passes do not
     * capture padding that already contains insets.
     */
    public boolean isAnimating;
    public boolean extrasApplied;
    public ImageButton editButton;
    public boolean animatingFlag;
    public TextView timerText;
    /**
     * Cleared by resetCounters in portrait.
     */
    public int repeatCount;
    public HSTimerMaterialView timerView;
    public int delayCount;
    /**
     * Host TimerFragment looked up lazily by ensureTimerFragment; it carries out the actual start,
     * pause, expire, reset and save operations for the current timer.
     */
    public TimerFragment hostCallback;
    public int defaultRightMargin;
    public TextView secondaryText;
    public int defaultPaddingLeft;
    public ImageView backgroundImage;
    public int defaultPaddingTop;
    /**
     * Whole seconds of the last displayed value, stored by updateTimeText so the tick sound plays
     * only when a new second is shown.
     */
    public long elapsedMillis;
    public int defaultPaddingRight;
    /**
     * Value passed with the last updateTimeText call, replayed when layouts are rebuilt.
     */
    public long displayMillis;
    public int defaultPaddingBottom;
    public SensorManager sensorManager;
    /**
     * Original padding of the edit button, captured by cacheBottomButtonLayout and written back by
     * restoreButtonLayout and restoreButtonLayouts.
     */
    public int buttonPaddingLeft;
    public Snackbar snackbar;
    public int buttonPaddingTop;
    public TextView statusText;
    /**
     * True once bindMoreViews has stored the reset button's original width, height, margins and
     * padding; the restore methods do nothing until then.
     */
    public boolean hasSavedButtonLayout;
    /**
     * True while extendResetButton has widened the reset button, so the next call with 0 restores
     * it.
     */
    public boolean buttonWidthAdjusted;
    public int buttonPaddingRight;
    public Snackbar hintSnackbar;
    public int buttonPaddingBottom;
    public TextView centerNumberText;
    /**
     * Original width, height, right margin, bottom margin and end margin of the reset button,
     * captured by bindMoreViews.
     */
    public int defaultButtonWidth;
    public ValueAnimator animator;
    public int leftButtonWidth;
    public TextView hoursSecondsLabel;
    public int savedRightMargin;
    public TextView secondsLabel;
    public int leftButtonMargin;
    public TextView flipRepeatCard;
    public int baseMarginEnd;
    public Vibrator vibrator;
    /**
     * Original padding of the reset button, captured by bindMoreViews.
     */
    public int savedPaddingLeft;
    /**
     * Whether the button lock is on, saved as tmUiLocked. Which buttons are locked is read from
     * lockTmArray_0 to lockTmArray_2 at each tap, not from this flag.
     */
    public boolean isUiLocked;
    public int savedPaddingTop;
    /**
     * Unlock dialog while it is showing, or null; showUnlockDialog uses it to keep to one dialog
     * at a time, and its dismiss listener clears it.
     */
    public Dialog lockDialog;
    public int savedPaddingRight;
    public ImageButton resetButton;
    public int savedPaddingBottom;
    public FragmentActivity hostActivity;
    /**
     * Listener created once by applyFullScreen and attached to the decor view each time focus mode
     * starts; onDestroy detaches and clears it.
     */
    public View.OnSystemUiVisibilityChangeListener systemUiListener;
    /**
     * Handler on the thread that created the fragment. After a proximity trigger actionRunnable is
     * posted here, and it is removed when the hand moves away or the fragment pauses.
     */
    public Handler handler = new Handler();
    /**
     * Debounce for the proximity sensor: cleared on a trigger and set again 300 ms later, so a
     * single approach runs the move action only once.
     */
    public boolean enabled = true;
    /**
     * Cumulative angle in degrees of the seconds knob during a drag, at 6 degrees per second; the
     * next move event unwraps its new angle against this value.
     */
    public long lastUpdateTime = 0L;
    /**
     * Page layout, saved as tm_focus_view_mode: 0 hybrid, 1 text-only, 2 analog-only. Many methods
     * compare it with the literal values, which match the constants below.
     */
    public int displayMode = 0;
    /**
     * Text passed with the last updateTimeText call; the initial value shows until the first
     * update arrives.
     */
    public String defaultTimeText = "00:00.000";
    /**
     * Cumulative angle in degrees of the minutes knob during a drag, at 6 degrees per minute.
     */
    public long lastTickTime = 0L;
    public float touchDownX = 0.0F;
    public float touchDownY = 0.0F;
    public int lastProgress = Integer.MIN_VALUE;
    public DelayStartState currentDialState = DelayStartState.INACTIVE;
    /**
     * Progress from 0 to 1 of the current digit transition, written by animateTextAlpha;
     * animateText keeps returning the previous text while it is below 1.
     */
    public float animatedAlpha = 1.0F;
    /**
     * Identity hash of the centre number view whose size is cached in baseTextSize; -1 until the
     * first cache.
     */
    public int lastTextViewHash = -1;
    public ConstraintLayout timerContainer;
    public TextView timerSetTitle;
    public int bottomBtnHeight;
    public int bottomMarginBase;
    public TextView timerSetText;
    /**
     * Largest width in dp of the button bar in landscape, see layoutCircle.
     */
    private static final int BIG_TIME_DIALOG_MAX_WIDTH_DP = 360;
    private static final int LANDSCAPE_BUTTON_MARGIN_DP = 22;
    private static final int DISPLAY_MODE_DEFAULT = 0;
    private static final int DISPLAY_MODE_FOCUS = 1;
    private static final int DISPLAY_MODE_LANDSCAPE_CENTERED = 2;
    /**
     * Smallest dial side in pixels the centring layouts produce, also the smallest inner container
     * size they accept before giving up.
     */
    private static final int MIN_TIMER_HEIGHT_RESERVED_PX = 2;
    private static final int TIMER_HORIZONTAL_SAFE_GAP_DP = 8;
    private static final int TIMER_VERTICAL_SAFE_GAP_DP = 6;
    /**
     * Value passed to setSelectionDividerHeight; 0 removes the picker's divider.
     */
    private static final int DELAY_PICKER_HIDE_DIVIDER = 0;
    public TextView timerSeparator;
    public int bottomInset;
    public int bottomInset2;
    public boolean buttonAdjusted;
    public int bottomButtonLeftMargin;
    public String previousDigits;
    public String nextDigits;
    public TextView primaryLabel;
    public ValueAnimator pulseAnimator;
    public TextView secondaryLabel;
    public TextView primaryText;
    /**
     * Second last shown by the delay countdown. Integer.MIN_VALUE means nothing is shown, which
     * lets resetDigitScale return early.
     */
    public int lastShownSeconds = Integer.MIN_VALUE;
    public DelayStartState lastDelayState = DelayStartState.INACTIVE;
    /**
     * Alpha scale given to FlipDigitSpan through getTextAlphaScale; cancelFlipAnimation puts it
     * back to 1.
     */
    public float textAlphaScale = 1.0F;
    /**
     * Set when updateBottomButtons applies a bottom inset and never cleared afterwards, so every
     * later call without an inset writes the saved layouts back.
     */
    public boolean perferencesChanged;
    /**
     * restoreTimerState does nothing while this animator is running.
     */
    public ValueAnimator colorAnimator;
    /**
     * Horizontal start and vertical offset of the repeat row, computed by updateSingleLine and
     * reused by updateFocusLayout so the row keeps following the time text.
     */
    public float dragStartX = 0.0F;
    public float dragStartY = 0.0F;
    /**
     * Original size and margins of the edit button, captured by cacheBottomButtonLayout.
     */
    public int bottomButtonBottomMargin;
    public int bottomButtonWidth;
    public int bottomButtonHeight;
    public int bottomButtonStartMargin;
    /**
     * Volume-key snackbar built in onResume when volume shortcuts are on; handleVolumeKey uses it
     * without a null check.
     */
    public Snackbar snackbarVolume;
    /**
     * Colour for hour and minute fields whose value is zero, so leading zeros stand apart from the
     * accent colour used once they are non-zero.
     */
    private static final int DISABLED_COLOR = 0x66ffffff;
    /**
     * Side padding of the single-line time text as a share of the width, in focus mode and outside
     * it; a minimum in dp applies on top.
     */
    private static final float FOCUS_TEXT_PADDING_FACTOR = 0.03f;
    private static final float FOCUS_TEXT_PADDING_FACTOR_EXPANDED = 0.05f;
    /**
     * Share of the width-fitted size that the single-line text may use, chosen by focus mode and
     * ThemeColors.isLarge; the multi-line text uses TEXT_SCALE_NORMAL and TEXT_SCALE_NORMAL_FOCUS.
     */
    private static final float TEXT_SCALE_MAX = 0.9f;
    private static final float TEXT_SCALE_NORMAL = 0.84f;
    private static final float TEXT_SCALE_LARGE_FOCUS = 0.94f;
    private static final float TEXT_SCALE_MAX_FOCUS = 0.88f;
    private static final float TEXT_SCALE_NORMAL_FOCUS = 0.88f;
    /**
     * Delay-start length in seconds as last read from, or written to, TIMER_DELAY_START_TIME.
     */
    public long baseTime;
    public boolean isHapticEnabled;
    public boolean buttonLayoutSaved;
    /**
     * Runs 2 s after a proximity trigger unless a far reading removes it first, so holding a hand
     * over the sensor runs the proximityHoldTimer action on top of the move action.
     */
    public Runnable actionRunnable = new Runnable() {
        @Override
        public void run() {
            if (getActivity() != null) {
                // A fresh snackbar is built on every run; without an activity the one built
                // earlier is reused.
                snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), "", 1500);
                View snackBarView = snackbar.getView();
                statusText = snackBarView.findViewById(R.id.snackbar_text);
                statusText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_pan_tool_24dp, 0, 0, 0);
                snackBarView.getBackground().setTint(ThemeColors.snackbarColor);
                statusText.setCompoundDrawablePadding(50);
                snackBarView.setClickable(false);
            }
            // The actions match handleVolumeKey and onSensorChanged: start_pause toggles by run
            // state, 1min and 15sec call addDuration, and restart resets the timer, unlocks the
            // buttons and may beep.
            switch (MainActivity.proximityHoldTimer) {
                case "start_pause":
                    if (timerState.equals(TimerState.RUNNING)) {
                        stopTimerAndSave();
                        snackbar.setText(getResources().getString(R.string.pause));
                    } else if (timerState.equals(TimerState.PAUSED)) {
                        restoreAfterResume();
                        snackbar.setText(getResources().getString(R.string.resume));
                    } else if (timerState.equals(TimerState.STOPPED)) {
                        restoreTimerState();
                        snackbar.setText(getResources().getString(R.string.start));
                    }
                    break;
                case "1min":
                    snackbar.setText("+1 min");
                    addDuration(60, snackbar);
                    break;
                case "15sec":
                    snackbar.setText("+15 sec");
                    addDuration(15, snackbar);
                    break;
                case "restart":
                    snackbar.setText(getResources().getString(R.string.reset));
                    finishTimer(false);
                    resetAnimation();
                    if (MainActivity.resetBeep) {
                        ThemeColors.handleTimerAction(getContext());
                    }
                    break;
            }
            // none has no case in the switch, so its text is set here after it.
            if (MainActivity.proximityHoldTimer.equals("none")) {
                snackbar.setText(getResources().getString(R.string.none));
            }
            // The hold action's text takes the timer colour, while the move action in
            // onSensorChanged uses white.
            statusText.setTextColor(currentTimer.color);
            snackbar.show();
        }
    };
    /**
     * Receives the delay-start broadcasts on the timerDelayStart action.
     * registerDelayStartReceiver (from onResume) and unregisterDelayReceiver (from onDestroy)
     * manage it, with receiverRegistered preventing double registration.
     */
    public final BroadcastReceiver countdownReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final boolean boolCountdownTimerFinished = intent
                    .getBooleanExtra("countdownTimerFinished", false);
            // Ticks are ignored while the timer itself is running or paused; the finished flag is
            // handled in any state.
            if (!boolCountdownTimerFinished && !isTimerActive()) {
                updateDelayStartViews();
                long millisUntilFinished = intent.getLongExtra("millisUntilFinished", 0L);
                // Shows the whole seconds plus one: 2500 ms gives 3, 999 ms gives 1 and 3000 ms
                // gives 4.
                centerNumberText.setText("" + (millisUntilFinished / 1000L + 1L));
                // The arc view draws from remainingMillis, so it is redrawn once the new value is
                // in.
                delayArcView.remainingMillis = millisUntilFinished;
                delayArcView.invalidate();
                // Only in the state isDelayStartActive reports is the start button redrawn too.
                if (isDelayStartActive()) {
                    if (backgroundImage != null) {
                        backgroundImage.invalidate();
                    }
                }
            } else if (boolCountdownTimerFinished) {
                // When the countdown ends, restoreTimerState starts the timer itself; with
                // FINISHED stored it also puts the delay start back to armed.
                restoreTimerState();
            }
        }
    };

    /**
     * Aligns the edit and reset buttons with the time text in the landscape text-only layout: the
     * edit button's start edge goes to timerText's left plus dragStartX, the reset button's end
     * edge to timerText's left plus dragStartY. With parent width 1000, left 0, 120 and 700, the
     * edit start margin becomes 120 and the reset end margin 300.
     */
    private void applyDragMargins(float dragStartX, float dragStartY) {
        if (!areViewsReady())
            return;
        View parent = (View) editButton.getParent();
        if (parent == null)
            return;
        int width = parent.getWidth();
        if (width <= 0)
            return;
        float left = timerText.getLeft();
        int desiredLeft = Math.round(dragStartX + left);
        int desiredRight = Math.round(left + dragStartY);
        // Both targets are clamped into the parent width, so neither margin can go negative or
        // past the parent.
        int clampedLeft = Math.max(0, Math.min(width, desiredLeft));
        int clampedRight = Math.max(0, Math.min(width, desiredRight));

        ViewGroup.LayoutParams layoutParams = editButton.getLayoutParams();
        if (layoutParams instanceof ConstraintLayout.LayoutParams) {
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) layoutParams;
            params.setMarginStart(clampedLeft);
            params.leftMargin = clampedLeft;
            editButton.setLayoutParams(params);
        }

        ViewGroup.LayoutParams layoutParams2 = resetButton.getLayoutParams();
        if (layoutParams2 instanceof ConstraintLayout.LayoutParams) {
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) layoutParams2;
            // An end margin counts from the right edge, hence the width minus the target x.
            int endMargin = Math.max(0, width - clampedRight);
            params.setMarginEnd(endMargin);
            params.rightMargin = endMargin;
            resetButton.setLayoutParams(params);
        }
    }

    /**
     * Undoes extendResetButton with the values bindMoreViews stored; without a stored layout it
     * changes nothing.
     */
    private void restoreRightButtonLayout() {
        if (resetButton != null && hasSavedButtonLayout) {
            ViewGroup.LayoutParams layoutParams = resetButton.getLayoutParams();
            if (layoutParams instanceof ConstraintLayout.LayoutParams) {
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) layoutParams;
                params.width = defaultButtonWidth;
                params.rightMargin = savedRightMargin;
                params.setMarginEnd(baseMarginEnd);
                resetButton.setLayoutParams(params);
            }
            resetButton.setPadding(savedPaddingLeft, savedPaddingTop, savedPaddingRight, savedPaddingBottom);
            buttonWidthAdjusted = false;
        }
    }

    /**
     * Shows the rounded bar behind the start, edit and reset buttons only in running mode outside
     * focus mode; in every other case the bar is hidden.
     */
    private void updateBigTimeButtonBar() {
        if (!isAdded() || getContext() == null || getView() == null) {
            return;
        }
        if (bigTimeButtonBar == null) {
            bigTimeButtonBar = getView().findViewById(R.id.retro_big_time_button_bar);
        }
        if (bigTimeButtonBar == null) {
            return;
        }
        if (!isRunningMode() || focusMode) {
            bigTimeButtonBar.setVisibility(View.GONE);
            return;
        }
        // Order: style and size the bar, centre it in landscape, show it, then place the buttons
        // from the bar's final params and raise them above it.
        updateBigTimeButtonBg();
        layoutCircle();
        bigTimeButtonBar.setVisibility(View.VISIBLE);
        layoutBottomButtons();
        bringButtonsToFront();
        // Repeat once the bar has been measured
        bigTimeButtonBar.post(() -> {
            if (!isAdded() || getContext() == null || getView() == null) {
                return;
            }
            layoutCircle();
            layoutBottomButtons();
            bringButtonsToFront();
        });
    }

    /**
     * Centres the start button on the dial in the overlay layout and sizes it from the dial
     * radius; the size is checked again after layout through resizeBackground.
     */
    private void layoutPictureView() {
        if (backgroundImage == null) {
            return;
        }
        ViewGroup.LayoutParams layoutParams = backgroundImage.getLayoutParams();
        if (!(layoutParams instanceof ConstraintLayout.LayoutParams)) {
            return;
        }
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) layoutParams;
        // Overlay layouts outside mode 1 tie all four sides to the dial with zero margins and 0.5
        // bias, which centres the button on it.
        if (ThemeColors.overlayLayout && displayMode != 1) {
            params.topToTop = R.id.timerView;
            params.topToBottom = ConstraintLayout.LayoutParams.UNSET;
            params.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
            params.bottomToBottom = R.id.timerView;
            params.startToStart = R.id.timerView;
            params.startToEnd = ConstraintLayout.LayoutParams.UNSET;
            params.endToStart = ConstraintLayout.LayoutParams.UNSET;
            params.endToEnd = R.id.timerView;
            params.leftMargin = 0;
            params.topMargin = 0;
            params.rightMargin = 0;
            params.bottomMargin = 0;
            params.horizontalBias = 0.5f;
            params.verticalBias = 0.5f;
        }

        // Once the radius is known the button is a square of getCenterIconSize; before that the
        // overlay layout wraps its content.
        int baseSz = getCenterIconSize();
        if (baseSz > 0) {
            params.width = baseSz;
            params.height = baseSz;
        } else if (ThemeColors.overlayLayout && displayMode != 1) {
            params.width = ConstraintLayout.LayoutParams.WRAP_CONTENT;
            params.height = ConstraintLayout.LayoutParams.WRAP_CONTENT;
        }
        backgroundImage.setLayoutParams(params);
        resizeBackground();
    }

    /**
     * Square hit test around the dial centre with half side centerRadius; left and top edges
     * count, right and bottom do not. With centre (500, 500) and radius 100, x must be in 400 to
     * 599.
     */
    private boolean isInsideDial(int x, int y) {
        if (timerView == null) {
            return false;
        }

        int centerInDial = timerView.centerX;
        int cy = timerView.centerY;
        if (x < (centerInDial - timerView.centerRadius)
                || x >= (centerInDial + timerView.centerRadius)
                || y < (cy - timerView.centerRadius)
                || y >= cy + timerView.centerRadius) {
            return false;
        }
        return true;
    }

    /**
     * Resume path: hands the paused timer to hostCallback.expireTimer, updates the widgets and
     * beeps when enabled.
     */
    private void restoreAfterResume() {
        final TimerTable.TimerData timerId = currentTimer;
        ensureTimerFragment();
        hostCallback.expireTimer(timerId);

        refreshDisplay();
        if (MainActivity.resumeBeep) {
            ThemeColors.handleTimerAction(getContext());
        }
        // lockTmArray_3 is the lock-on-start row of the lock dialog; when set, the saved button
        // lock is applied again after resuming.
        SharedPreferences bootPrefs = hostActivity.getPreferences(Context.MODE_PRIVATE);
        if (bootPrefs.getBoolean("lockTmArray_3", false)) {
            restoreLockState(bootPrefs);
        }
    }

    /**
     * Places the edit button at the bar's start and the reset button at its end as squares of
     * getControlBarHeight, vertically centred in the bar, with the start button centred between
     * them.
     */
    private void layoutBottomButtons() {
        if (!isAdded() || getContext() == null || !isRunningMode()) {
            return;
        }
        final View bar = bigTimeButtonBar;
        final View lockBtn = editButton;
        final View resetBtn = resetButton;
        if (bar == null || lockBtn == null || resetBtn == null) {
            return;
        }
        ViewGroup.LayoutParams barLp = bar.getLayoutParams();
        if (!(barLp instanceof ConstraintLayout.LayoutParams)) {
            return;
        }
        ConstraintLayout.LayoutParams barParams = (ConstraintLayout.LayoutParams) barLp;

        int buttonH = getControlBarHeight();
        int barHeight = barParams.height;
        if (barHeight <= 0) {
            barHeight = dpToPx(66);
        }
        // Centring pad inside the bar, at least 6 dp. With a 150 px bar and 118 px buttons it is
        // 16 px, so each button sits 16 px above the bar's bottom margin.
        int verticalPad = Math.max(dpToPx(6), (barHeight - buttonH) / 2);
        int bottomMargin = barParams.bottomMargin + verticalPad;

        View screenHost = (View) bar.getParent();
        int screenWidth = screenHost != null ? screenHost.getWidth() : 0;
        int barWidth = barParams.width > 0 ? barParams.width : bar.getWidth();

        // Not measured yet in landscape: retry after layout
        if (isLandscapeMode() && (screenWidth <= 0 || barWidth <= 0)) {
            bar.post(() -> updateBigTimeButtonBar());
            return;
        }

        int halfGap = 0;
        if (isLandscapeMode() && screenWidth > 0 && barWidth > 0) {
            // Half the free width beside the centred bar: a 2000 px parent and a 720 px bar give
            // 640 px on each side, to which the centring pad is added.
            halfGap = Math.max(0, (screenWidth - barWidth) / 2);
        }
        int startMargin = isLandscapeMode() ? halfGap : barParams.leftMargin;
        int endMargin = !isLandscapeMode() ? barParams.rightMargin : halfGap;

        applyButtonLayout(lockBtn, startMargin + verticalPad, 0, bottomMargin);
        applyButtonLayout(resetBtn, 0, endMargin + verticalPad, bottomMargin);
        layoutHalfButton(bottomMargin);
    }

    /**
     * Hides the app bar, toolbar and system bars while focus mode is on; scheduleHideSystemBars
     * calls it several times.
     */
    private void hideSystemBars() {
        if (!focusMode || !isAdded()) {
            return;
        }
        if (getActivity() != null) {
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).setFullscreenFlag(true);
            }
            View appBar = getActivity().findViewById(R.id.app_bar);
            if (appBar != null) {
                appBar.setVisibility(View.GONE);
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

        // Fit-system-window settings and container padding are redone afterwards, since hiding the
        // bars changes the insets.
        updateSystemWindows();
        applyDefaultInsets();
    }

    /**
     * Only for non-overlay layouts: pins the button to the parent bottom with the 16 dp margin and
     * the resource width and height.
     */
    private void layoutBottomButton(View button) {
        if (button == null || ThemeColors.overlayLayout) {
            return;
        }
        ViewGroup.LayoutParams layoutParams = button.getLayoutParams();
        if (!(layoutParams instanceof ConstraintLayout.LayoutParams)) {
            return;
        }
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) layoutParams;
        params.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        params.bottomMargin = getDensityScaledSize();
        params.width = getResources().getDimensionPixelSize(R.dimen.bottom_btn_width);
        params.height = getResources().getDimensionPixelSize(R.dimen.bottom_btn_height);
        button.setLayoutParams(params);
    }

    /**
     * Marks a premium-only label with a crown for users without premium; premium users and a
     * missing icon give the plain text.
     */
    private CharSequence withPremiumIcon(String text) {
        if (ThemeColors.isPremium) {
            return text;
        }
        Drawable icon = AppCompatResources.getDrawable(requireContext(), R.drawable.crown_premium_24px);
        if (icon == null) {
            return text;
        }
        int iconSize = (int) (getResources().getDisplayMetrics().density * 14f);
        icon.setBounds(0, 0, iconSize, iconSize);
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        // Three spaces are appended and the image replaces only the last one, leaving two as a
        // gap: "Text only" (9 characters) becomes 12 with the icon over index 11.
        builder.append("   ");
        int start = builder.length() - 1;
        builder.setSpan(new ImageSpan(icon, ImageSpan.ALIGN_BOTTOM), start, builder.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return builder;
    }

    /**
     * Lets the user choose which buttons to lock: row 0 start/pause, 1 reset, 2 edit, and 3 lock
     * on start. The choice is saved as lockTmArray_size and lockTmArray_0 to lockTmArray_3 in the
     * activity preferences, where the tap handlers read it.
     */
    private void showLockButtonsDialog() {
        final List<ButtonRowItem> optionList = new ArrayList<>();
        optionList.add(new ButtonRowItem(getResources().getString(R.string.start) + "/"
                + getResources().getString(R.string.pause), R.drawable.baseline_play_arrow_24));
        optionList.add(new ButtonRowItem(getResources().getString(R.string.reset),
                R.drawable.ic_replay_dialog_24dp));
        optionList.add(new ButtonRowItem(getResources().getString(R.string.edit),
                R.drawable.ic_edit_24dp));
        optionList.add(new ButtonRowItem(getResources().getString(R.string.lock_start), 0));

        final SharedPreferences prefs = MainActivity.activeInstance.getPreferences(Context.MODE_PRIVATE);
        final int count = prefs.getInt("lockTmArray_size", 0);
        Boolean[] selections = new Boolean[count];
        int enabledCount = 0;
        // Saved choices are copied into the rows by index and counted.
        for (int i = 0; i < count; i++) {
            selections[i] = prefs.getBoolean("lockTmArray_" + i, false);
            if (selections[i]) enabledCount++;
            optionList.get(i).setChecked(selections[i]);
        }

        // With no saved row checked, the three button rows start checked as a suggestion; lock on
        // start stays unchecked.
        if (enabledCount <= 0) {
            optionList.get(0).setChecked(true);
            optionList.get(1).setChecked(true);
            optionList.get(2).setChecked(true);
        }

        final ShareMenu adapter = new ShareMenu(getContext(), optionList, currentTimer.color);

        // Dialog icon tint: the accent colour when ThemeColors finds it readable, otherwise the
        // default accent.
        int tintValue = ThemeColors.isAccentReadable(ThemeColors.accentColor) ? ThemeColors.accentColor : ThemeColors.defaultAccentColor;

        if (hostActivity != null) {
            final Drawable lockIcon = AppCompatResources.getDrawable(hostActivity, R.drawable.outline_lock_24);
            final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(hostActivity)
            .setTitle(getResources().getString(R.string.lock_buttons))
            .setIcon(lockIcon)
            .setAdapter(adapter, null)
            .setPositiveButton(android.R.string.ok, null)
            .setNegativeButton(getResources().getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                }
            });

            // OFF is offered only while a lock is on or lock on start is checked. It turns lock on
            // start off and then resetAnimation unlocks every button and restores their icons.
            if (isUiLocked || optionList.get(3).isChecked()) {
                builder.setNeutralButton("OFF", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        SharedPreferences.Editor editor = prefs.edit();
                        optionList.get(3).setChecked(false);
                        editor.putBoolean("lockTmArray_3", false);
                        editor.apply();
                        resetAnimation();
                    }
                });
            }
            final AlertDialog dialog = builder.create();
            if (lockIcon != null) {
                lockIcon.setTint(tintValue);
            }
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(final DialogInterface dialogInterface) {
                    // Dialog buttons exist only once the dialog is shown, so their colours and the
                    // OK listener are set here.
                    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.WHITE);
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.WHITE);
                    // Ignores taps while the empty-selection hint is flashing
                    final boolean[] interactionEnabled = {true};
                    // A listener set on the shown button replaces the builder's one, so the dialog
                    // stays open unless this listener dismisses it.
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (interactionEnabled[0]) {
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putInt("lockTmArray_size", adapter.getCount());

                                for (int i = 0; i < adapter.getCount(); i++) {
                                    editor.putBoolean("lockTmArray_" + i, adapter.getItem(i).isChecked());
                                }

                                // Lock on start is an option rather than a button, so it does not
                                // count toward a valid choice.
                                int selectedCount = adapter.getCheckedItems().size();
                                if (adapter.getItem(3).isChecked()) {
                                    selectedCount--;
                                }

                                if (selectedCount > 0) {
                                    // At least one of the three buttons was chosen: the lock turns
                                    // on and each chosen button shows a lock icon.
                                    isUiLocked = true;

                                    if (adapter.getItem(0).isChecked()) {
                                        backgroundImage.setAlpha(0.5F);
                                        backgroundImage.setImageResource(R.drawable.baseline_lock_24);
                                    }

                                    if (adapter.getItem(1).isChecked()) {
                                        resetButton.setImageResource(R.drawable.outline_lock_24);
                                    }

                                    if (adapter.getItem(2).isChecked()) {
                                        editButton.setImageResource(R.drawable.outline_lock_24);
                                    }

                                    saveUiLockState();
                                    // apply updates the in-memory values at once, so
                                    // restoreLockState below already reads the new rows.
                                    // resetAnimation first clears the lock and its icons, then
                                    // restoreLockState rebuilds both from the saved rows, so icons
                                    // left from an earlier choice are dropped.
                                    editor.apply();
                                    MainActivity.activeInstance.invalidateOptionsMenu();
                                    resetAnimation();
                                    restoreLockState(prefs);
                                    dialog.dismiss();
                                } else {
                                    // No button chosen: flash the three button rows as a hint
                                    interactionEnabled[0] = false;
                                    adapter.getItem(0).setChecked(true);
                                    adapter.getItem(1).setChecked(true);
                                    adapter.getItem(2).setChecked(true);
                                    adapter.notifyDataSetChanged();

                                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            adapter.getItem(0).setChecked(false);
                                            adapter.getItem(1).setChecked(false);
                                            adapter.getItem(2).setChecked(false);
                                            adapter.notifyDataSetChanged();

                                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    interactionEnabled[0] = true;
                                                }
                                            }, 150L);
                                        }
                                    }, 200L);
                                }
                            }
                        }
                    });
                }
            });
            dialog.show();
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setTextColor(currentTimer.color);
        }
    }

    // Applies current layout configuration to all child views
    private void applyTimerLayout() {
        // Redoes the non-focus layout: asks for fresh insets on the root and the container,
        // reapplies padding and visibility, refreshes the controls and redraws the last time text.
        if (!isAdded() || focusMode || getView() == null) {
            return;
        }

        View root = getView();
        if (timerContainer == null) {
            timerContainer = root.findViewById(com.lansabex.stopwatch.R.id.timer_container);
        }

        ViewCompat.requestApplyInsets(root);

        ConstraintLayout layout = timerContainer;
        if (layout != null) {
            ViewCompat.requestApplyInsets(layout);
        }
        applyDefaultInsets();

        updateVisibility();
        refreshFragment();

        // Replays the last text; with none, shows the full duration, for example 90 s as 90000 ms.
        String text = defaultTimeText;
        if (text != null) {
            updateTimeText(text, displayMillis, forceText);
        } else {
            TimerTable.TimerData timer = currentTimer;
            if (timer != null) {
                long total = Math.max(0L, timer.duration * 1000L);
                updateTimeText(ThemeColors.formatTime(total), total, false);
            }
        }

        // resetCounters runs again after later layout passes, when sizes have settled.
        scheduleResetLayout();
    }

    // Short scale pulse on the time text
    private void pulseTimerText() {
        // Grows the time text to 1.12 in 120 ms and back to 1 in 180 ms; a running animation is
        // cancelled and rotation and scale are reset first, so pulses never compound.
        View text = timerText;
        if (text == null) {
            return;
        }
        text.animate().cancel();
        timerText.setRotationX(0.0f);
        timerText.setScaleX(1.0f);
        timerText.setScaleY(1.0f);
        timerText.animate()
                .scaleX(1.12f)
                .scaleY(1.12f)
                .setDuration(120L)
                .withEndAction(() -> {
                    // The view field is read again in the end action, so a view released meanwhile
                    // is skipped.
                    View current = timerText;
                    if (current == null) {
                        return;
                    }
                    current.animate()
                            .scaleX(1.0f)
                            .scaleY(1.0f)
                            .setDuration(180L)
                            .start();
                })
                .start();
    }

    // Builds a button drawable, optionally layered with a shine and a delay-start badge
    private Drawable buildButtonDrawable(int resId, Integer tint, boolean withShine, boolean withDelayBadge) {
        // Returns the button drawable, or null without a context or resource. Layers from bottom
        // to top: the tinted base, an optional shine and an optional badge with the delay seconds.
        if (getContext() == null) {
            return null;
        }
        Drawable drawable = ContextCompat.getDrawable(getContext(), resId);
        if (drawable == null) {
            return null;
        }
        // The retro start and pause drawables are wrapped and tinted with SRC_IN, which replaces
        // their colour but keeps their shape; other drawables are multiplied with the tint, which
        // keeps their own shading.
        boolean isRetro = resId == com.lansabex.stopwatch.R.drawable.start_retro_btn
                || resId == com.lansabex.stopwatch.R.drawable.pause_retro_btn;
        Drawable base;
        if (isRetro) {
            base = DrawableCompat.wrap(drawable.mutate());
        } else {
            base = drawable.mutate();
        }
        if (tint != null) {
            PorterDuff.Mode mode = isRetro ? PorterDuff.Mode.SRC_IN : PorterDuff.Mode.MULTIPLY;
            if (isRetro) {
                DrawableCompat.setTint(base, tint);
                DrawableCompat.setTintMode(base, mode);
            }
            base.setColorFilter(tint.intValue(), mode);
        } else {
            // Without a tint any filter left on the shared drawable state is removed.
            base.clearColorFilter();
        }
        ArrayList<Drawable> layers = new ArrayList<>();
        layers.add(base);
        if (withShine) {
            Drawable shine = ContextCompat.getDrawable(getContext(), com.lansabex.stopwatch.R.drawable.start_btn_shine);
            if (shine != null) {
                layers.add(shine.mutate());
            }
        }
        if (withDelayBadge) {
            SharedPreferences prefs = preferences;
            if (prefs != null) {
                // The badge shows at least 1: a stored 0 shows 1, a stored 5 shows 5.
                int delaySeconds = Math.max(1, Math.round(prefs.getLong("TIMER_DELAY_START_TIME", 3L)));
                int badgeColor = tint != null ? tint.intValue() : resolveAccentColor();
                layers.add(new NumberBadgeDrawable(delaySeconds, badgeColor, getContrastTextColor()));
            }
        }
        // With only the base, it is returned as it is, without a LayerDrawable around it.
        if (layers.size() == 1) {
            return layers.get(0);
        }
        LayerDrawable layered = new LayerDrawable(layers.toArray(new Drawable[0]));
        if (withDelayBadge && !layers.isEmpty()) {
            // Keep the badge in the top-left corner of the button
            int buttonSize = Math.round(getResources().getDimensionPixelSize(com.lansabex.stopwatch.R.dimen.bottom_btn_height) * 1.18f);
            int inset = dpToPx(3);
            // The badge box is 22 dp square, 3 dp in from the top-left corner: at density 2 with a
            // 130 px button the inset is 6, the far inset 80, leaving 44 px.
            int farInset = Math.max(inset, buttonSize - inset - dpToPx(22));
            layered.setLayerInset(layers.size() - 1, inset, inset, farInset, farInset);
        }
        return layered;
    }

    // Sizes the set/elapsed labels to the available height; retries once the view is measured
    private void configureTimerTextLayout() {
        // Landscape only; the text-only and analog layouts and focus mode use the fixed sizes of
        // layoutLabels instead.
        if (!isAdded() || getView() == null || !hasNoTimerView()) {
            return;
        }

        if (displayMode != 0 || focusMode) {
            layoutLabels();
            return;
        }

        View root = getView();
        int rootHeight = root.getHeight();
        if (rootHeight <= 0) {
            // A root of height 0 is not measured yet, so the method runs again after the next
            // layout.
            root.post(this::configureTimerTextLayout);
            return;
        }

        float rootHeightDp = rootHeight / getResources().getDisplayMetrics().density;
        float compact = 0f;
        if (rootHeightDp < 500f) {
            // Compaction from 0 at 500 dp of height to 1 at 240 dp. At 370 dp it is 0.5, giving
            // labels of 10.775 sp, times of 27.1 sp, 3 dp top and 47 dp bottom padding and a -6 dp
            // vertical shift.
            compact = Math.min(1f, Math.max(0f, (500f - rootHeightDp) / 260f));
        }

        float labelTextSize = 11f - (0.45f * compact);
        float elapsedTextSize = 28f - (1.8f * compact);
        int elapsedTopPadding = dpToPx(Math.round(2f * compact) + 2);
        int elapsedBottomPadding = dpToPx(Math.round(34f * compact) + 30);
        float timeLineSpacing = -dpToPx(Math.round(compact * 8f) + 2);

        styleSideLabel(timerSetTitle, true, labelTextSize, timeLineSpacing);
        styleSideLabel(elapsedLabel, false, labelTextSize, timeLineSpacing);
        styleSideTime(timerSetText, true, elapsedTextSize, elapsedTopPadding, elapsedBottomPadding, timeLineSpacing);
        styleSideTime(elapsedText, false, elapsedTextSize, elapsedTopPadding, elapsedBottomPadding, timeLineSpacing);
    }

    /**
     * Oval with a vertical gradient from a 30% lighter tone through the colour to a darker one,
     * and a 1 dp edge mixed 45% toward black.
     */
    private Drawable createGradDrawable(int color) {
        GradientDrawable drawable = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{ThemeColors.lighten(color, 0.3), color, ThemeColors.darken(color)});
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setStroke(dpToPx(1), ColorUtils.blendARGB(color, Color.BLACK, 0.45f));
        return drawable;
    }

    // Measures text width; in retro style every run of digits gets extra spacing and "+" is narrowed
    private float measureSpacedText(TextPaint paint, String text) {
        // Only the non-material styles space digits: each run of digits is measured whole and gets
        // a gap of 0.56 times the text size, other characters are measured one by one, and '+'
        // counts at 48%. At 100 px, "12:34" measures both digit runs plus 56 px each, plus the
        // colon.
        if (!ThemeColors.materialStyle && text != null) {
            float digitGap = paint.getTextSize() * 0.56f;
            float width = 0.0f;
            for (int i = 0; i < text.length(); i++) {
                if (!Character.isDigit(text.charAt(i))) {
                    String symbol = String.valueOf(text.charAt(i));
                    width += "+".equals(symbol) ? paint.measureText(symbol) * 0.48f : paint.measureText(symbol);
                } else {
                    int end;
                    for (end = i; end < text.length() && Character.isDigit(text.charAt(end)); end++) {
                    }
                    width = width + paint.measureText(text.substring(i, end)) + digitGap;
                    i = end - 1;
                }
            }
            // Never below 1, because the callers divide by this width.
            return Math.max(1.0f, width);
        }
        return Math.max(1.0f, paint.measureText(text == null ? "" : text));
    }

    private void saveFocusViewMode() {
        if (getActivity() == null) {
            return;
        }
        // Saved in the activity preferences, where onActivityCreated reads it back.
        SharedPreferences.Editor editor = getActivity().getPreferences(Context.MODE_PRIVATE).edit();
        editor.putInt("tm_focus_view_mode", displayMode);
        editor.apply();
    }

    // Writes current run state to shared preferences for the app widget.
    private void refreshDisplay() {
        // Writes timerPrefs, the file initTimer reads selectedTimerId from, then refreshes all
        // widgets; nothing is written without a context.
        Context context = getContext();
        TimerTable.TimerData timer = currentTimer;
        if (context == null) {
            return;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences("timerPrefs", Context.MODE_PRIVATE).edit();
        editor.putString("timerStatus", String.valueOf(timerState));
        if (timer != null) {
            editor.putLong("selectedTimerId", timer.id);
            editor.putInt("selectedTimerColor", timer.color);
        }
        editor.apply();
        TimerWidgetProvider.updateAllWidgets(context.getApplicationContext());
    }

    private Drawable createRingDrawable(int color) {
        // Ring colour is the timer colour darkened twice.
        int ringColor = ThemeColors.darken(ThemeColors.darken(color));
        return new TimerIconDrawable(ringColor);
    }

    private void saveUiLockState() {
        hostActivity.getPreferences(Context.MODE_PRIVATE)
                .edit()
                .putBoolean("tmUiLocked", isUiLocked)
                .apply();
    }

    // Caches the original text size once per text view instance
    private void updateTextSizeCache() {
        // Caches the unscaled size once per view instance, because applyTextStyle and
        // applyTextSize overwrite the size; a view re-bound after inflation has a new identity and
        // is read again.
        if (centerNumberText != null) {
            int viewHash = System.identityHashCode(centerNumberText);
            if (lastTextViewHash != viewHash) {
                lastTextViewHash = viewHash;
                baseTextSize = centerNumberText.getTextSize();
            }
        }
    }

    /**
     * Only in the text-only layout outside focus mode. The work is posted to a view so it runs
     * after the pending layout, and the conditions are checked again at that time.
     */
    private void scheduleFocusLayout() {
        if (focusMode || displayMode != 1 || !isAttached()) {
            return;
        }
        View view = bigTimeButtonBar != null ? bigTimeButtonBar : backgroundImage;
        if (view == null) {
            view = timerContainer;
        }
        if (view == null) {
            return;
        }
        view.post(() -> {
            if (!isAttached() || focusMode || displayMode != 1) {
                return;
            }
            // The big-button layout needs the repeat row placed; otherwise the start button is
            // laid out.
            if (isFocusSettingVisible()) {
                updateFocusLayout();
            } else {
                layoutStartButton();
            }
            refreshControlStyles();
            updateBigTimeButtonBar();
            updateInfoText();
            resetCounters();
        });
    }

    /**
     * Places the start button at the bottom centre. In portrait text-only buttons mode without
     * running mode, layoutControlButtons takes over and hides it.
     */
    private void layoutStartButton() {
        if (backgroundImage == null) {
            return;
        }
        if (isPortraitActive() && !isRunningMode()) {
            layoutControlButtons();
            return;
        }
        ViewGroup.LayoutParams params = backgroundImage.getLayoutParams();
        if (!(params instanceof ConstraintLayout.LayoutParams)) {
            return;
        }
        ConstraintLayout.LayoutParams constraintParams = (ConstraintLayout.LayoutParams) params;
        constraintParams.topToTop = ConstraintLayout.LayoutParams.UNSET;
        constraintParams.topToBottom = ConstraintLayout.LayoutParams.UNSET;
        constraintParams.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
        constraintParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        constraintParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
        constraintParams.startToEnd = ConstraintLayout.LayoutParams.UNSET;
        constraintParams.endToStart = ConstraintLayout.LayoutParams.UNSET;
        constraintParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
        constraintParams.leftMargin = 0;
        constraintParams.topMargin = 0;
        constraintParams.rightMargin = 0;
        constraintParams.bottomMargin = getDensityScaledSize();
        // Running mode uses the square control-bar size so the button matches the side buttons.
        if (isRunningMode()) {
            constraintParams.height = constraintParams.width = getControlBarHeight();
            backgroundImage.setLayoutParams(constraintParams);
            backgroundImage.setAlpha(1.0f);
            return;
        }
        int baseHeight = getResources().getDimensionPixelSize(com.lansabex.stopwatch.R.dimen.bottom_btn_height);
        int baseWidth = getResources().getDimensionPixelSize(com.lansabex.stopwatch.R.dimen.bottom_btn_width);
        int sizeOffset = (int) (getResources().getDisplayMetrics().density * 24.0f);
        int targetSize;
        if (hasNoTimerView()) {
            targetSize = baseHeight;
        } else {
            // Outside landscape the button shrinks to 82% of the height, but not below 24 dp: at
            // density 2 with a 100 px height it is 82 px.
            targetSize = Math.max(sizeOffset, Math.round(baseHeight * 0.82f));
        }

        // Only the colourful theme makes the button square; other themes use the resource width
        // and height.
        boolean squareButton = ThemeColors.colorfulTheme;
        constraintParams.width = squareButton ? targetSize : baseWidth;
        constraintParams.height = squareButton ? targetSize : baseHeight;
        backgroundImage.setLayoutParams(constraintParams);
    }

    // Start/pause/resume depending on the current run state
    private void handleStartButtonClick() {
        // In the non-material focus text-only view the start button does nothing once the timer
        // has left STOPPED.
        if (!ThemeColors.materialStyle && focusMode && displayMode == 1 && timerState != TimerState.STOPPED) {
            return;
        }
        if (MainActivity.vibrateOnTapEnabled) {
            Vibrator currentVibrator = vibrator;
            if (currentVibrator != null) {
                currentVibrator.vibrate(40L);
            }
        }
        // Acts only when the timer page is selected or focus mode is on.
        if (CustomViewPager.timerPageSelected || focusMode) {
            // lockTmArray_0 is the start/pause row of the lock dialog.
            if (isUiLocked && hostActivity.getPreferences(Context.MODE_PRIVATE).getBoolean("lockTmArray_0", false)) {
                showLockedMessage();
                return;
            }
            if (timerState == TimerState.RUNNING) {
                stopTimerAndSave();
                return;
            }
            if (timerState == TimerState.PAUSED) {
                restoreAfterResume();
                return;
            }
            // A stopped timer, or an armed delay start, goes through restoreTimerState.
            restoreTimerState();
        }
    }

    /**
     * Applies immersive mode now, at 120 ms and at 260 ms; each pass checks focusMode again inside
     * applyImmersiveMode, so a pass after leaving focus mode changes nothing.
     */
    private void scheduleSystemBarStyle(Window window, View view) {
        if (!focusMode) {
            return;
        }
        view.post(() -> applyImmersiveMode(window, view));
        view.postDelayed(() -> applyImmersiveMode(window, view), 120L);
        view.postDelayed(() -> applyImmersiveMode(window, view), 260L);
    }

    /**
     * Clones the container's constraints the first time only; later calls keep that first copy.
     */
    private void prepareConstraintSet() {
        if (this.hasConstraintSet || this.timerContainer == null) {
            return;
        }
        this.constraintSet = new ConstraintSet();
        this.constraintSet.clone(this.timerContainer);
        this.hasConstraintSet = true;
    }

    /**
     * Runs hideSystemBars now and again at 120 ms and 260 ms, each run checking focus mode again.
     */
    private void scheduleHideSystemBars() {
        if (!focusMode || !isAdded()) {
            return;
        }
        View view = timerContainer;
        if (view == null) {
            view = getView();
        }
        if (view != null) {
            view.post(this::hideSystemBars);
            view.postDelayed(this::hideSystemBars, 120L);
            view.postDelayed(this::hideSystemBars, 260L);
        }
    }

    // Applies text size to text view based on zoom state
    private void applyTextSize() {
        // Applies the plain style first, then grows the centre number: in large mode to radius /
        // 3.5 (radius 350 gives 100 px), otherwise to at least that size.
        applyTextStyle();
        if (centerNumberText == null || timerView == null) {
            return;
        }
        float size = baseTextSize > 0.0f ? baseTextSize : centerNumberText.getTextSize();
        if (hasDialOffset()) {
            float largeTextSize = getLargeDialOffset();
            if (largeTextSize > 0.0f) {
                size = largeTextSize;
            }
        } else if (timerView.getRadius() > 0.0f) {
            // Scale to a fraction of view radius
            size = Math.max(size, timerView.getRadius() / 3.5f);
        }
        if (size > 0.0f) {
            centerNumberText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }

    // Remembers the reset button's original size, margins and padding
    private void bindMoreViews() {
        // Runs once; later calls keep the first captured values, so restoring always returns to
        // the original layout.
        if (resetButton != null && !hasSavedButtonLayout) {
            ViewGroup.LayoutParams params = resetButton.getLayoutParams();
            if (params instanceof ConstraintLayout.LayoutParams) {
                ViewGroup.MarginLayoutParams constraintParams = (ConstraintLayout.LayoutParams) params;
                defaultButtonWidth = constraintParams.width;
                bottomBtnHeight = constraintParams.height;
                savedRightMargin = constraintParams.rightMargin;
                bottomMarginBase = constraintParams.bottomMargin;
                baseMarginEnd = constraintParams.getMarginEnd();
            } else {
                // Params that are not ConstraintLayout ones fall back to the resource sizes and
                // zero margins.
                defaultButtonWidth = getResources().getDimensionPixelSize(com.lansabex.stopwatch.R.dimen.bottom_btn_width);
                bottomBtnHeight = getResources().getDimensionPixelSize(com.lansabex.stopwatch.R.dimen.bottom_btn_height);
                savedRightMargin = 0;
                bottomMarginBase = 0;
                baseMarginEnd = 0;
            }
            savedPaddingLeft = resetButton.getPaddingLeft();
            savedPaddingTop = resetButton.getPaddingTop();
            savedPaddingRight = resetButton.getPaddingRight();
            savedPaddingBottom = resetButton.getPaddingBottom();
            hasSavedButtonLayout = true;
        }
    }

    /**
     * Pause path: the host pauses the timer, the dial is redrawn and the widgets updated.
     */
    private void stopTimerAndSave() {
        TimerTable.TimerData selectedTimer = currentTimer;
        // Must run before hostCallback is used below.
        ensureTimerFragment();
        hostCallback.pauseTimer(selectedTimer);
        timerView.postInvalidate();
        refreshDisplay();

        if (MainActivity.pauseBeep) {
            ThemeColors.handleTimerAction(getContext());
        }
        // A pause keeps the lock; its icons are rebuilt from the saved rows.
        if (isUiLocked) {
            restoreLockState(getActivity().getPreferences(Context.MODE_PRIVATE));
        }
    }

    private void scheduleResetLayout() {
        // Landscape outside focus mode only: resetCounters runs at once and after 120 and 260 ms.
        if (!isAdded() || getView() == null || !hasNoTimerView() || focusMode) {
            return;
        }
        View root = resetButton != null ? resetButton : getView();
        if (root != null) {
            root.post(this::resetCounters);
            root.postDelayed(this::resetCounters, 120L);
            root.postDelayed(this::resetCounters, 260L);
        }
    }

    // Applies display mode state to the center text view
    private void applyTextStyle() {
        // Resets the centre number to plain centred text in the theme's colour and its cached
        // size, or radius / 6 in large mode.
        if (centerNumberText == null || timerView == null) {
            return;
        }

        updateTextSizeCache();
        centerNumberText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        centerNumberText.setGravity(Gravity.CENTER_HORIZONTAL);
        centerNumberText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        centerNumberText.setIncludeFontPadding(false);
        // Padding for a compound icon, 1 dp in landscape and 2 dp in portrait, kept for
        // applyIconDrawable, which puts an icon above the number.
        centerNumberText.setCompoundDrawablePadding(getStrokeWidthPx());

        if (!ThemeColors.colorfulTheme) {
            centerNumberText.setTextColor(0x8C000000);
        } else {
            centerNumberText.setTextColor(ThemeColors.textColor);
        }

        float textSize = baseTextSize;
        if (hasDialOffset()) {
            float smallTextSize = getSmallDialOffset();
            if (smallTextSize > 0.0f) {
                textSize = smallTextSize;
            }
        }
        if (textSize > 0.0f) {
            centerNumberText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
    }

    /**
     * Centres the start button horizontally at the given bottom margin, square at
     * getControlBarHeight, as the middle of the three bar buttons.
     */
    private void layoutHalfButton(int bottomMargin) {
        if (backgroundImage == null) {
            return;
        }

        ViewGroup.LayoutParams params = backgroundImage.getLayoutParams();
        if (!(params instanceof ConstraintLayout.LayoutParams)) {
            return;
        }

        ConstraintLayout.LayoutParams constraintParams = (ConstraintLayout.LayoutParams) params;
        constraintParams.width = getControlBarHeight();
        constraintParams.height = getControlBarHeight();
        constraintParams.topToTop = ConstraintLayout.LayoutParams.UNSET;
        constraintParams.topToBottom = ConstraintLayout.LayoutParams.UNSET;
        constraintParams.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
        constraintParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        constraintParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
        constraintParams.startToEnd = ConstraintLayout.LayoutParams.UNSET;
        constraintParams.endToStart = ConstraintLayout.LayoutParams.UNSET;
        constraintParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
        constraintParams.horizontalWeight = 0.0f;
        constraintParams.bottomMargin = bottomMargin;
        constraintParams.leftMargin = 0;
        constraintParams.rightMargin = 0;
        constraintParams.setMarginStart(0);
        constraintParams.setMarginEnd(0);
        backgroundImage.setLayoutParams(constraintParams);
    }

    /**
     * Posts applyTimerLayout now and after 120 ms; called when leaving focus mode.
     */
    private void scheduleTimerRefresh() {
        if (!isAdded() || getView() == null) {
            return;
        }
        View parentView = getView();
        parentView.post(this::applyTimerLayout);
        parentView.postDelayed(this::applyTimerLayout, 120L);
    }

    /**
     * Puts the timelapse icon above the centre number. Size: radius / 6 in large mode; otherwise
     * radius / 6.2 clamped to 20 to 26 dp, or 24 dp before the radius is known. Density 2 and
     * radius 300 give 48 px.
     */
    private void applyIconDrawable() {
        if (centerNumberText == null) {
            return;
        }

        Drawable drawable = ContextCompat.getDrawable(getContext(), com.lansabex.stopwatch.R.drawable.baseline_timelapse_24);
        if (drawable == null) {
            return;
        }

        int iconSize;
        if (hasDialOffset()) {
            iconSize = (int) getSmallDialOffset();
        } else {
            iconSize = (int) (24 * getResources().getDisplayMetrics().density);
            if (timerView != null && timerView.getRadius() > 0.0f) {
                iconSize = Math.max(
                        (int) (20 * getResources().getDisplayMetrics().density),
                        Math.min((int) (26 * getResources().getDisplayMetrics().density), (int) (timerView.getRadius() / 6.2f))
                );
            }
        }
        drawable.setBounds(0, 0, iconSize, iconSize);

        // Non-colourful themes use the same fixed tint as the number in applyTextStyle; colourful
        // ones use the timer colour.
        if (!ThemeColors.colorfulTheme) {
            drawable.mutate().setTint(0x8C000000);
        } else {
            drawable.mutate().setTint(currentTimer.color);
        }

        centerNumberText.setCompoundDrawables(null, drawable, null, null);
        centerNumberText.setCompoundDrawablePadding(getStrokeWidthPx());
    }

    /**
     * Makes the button a square of getControlBarHeight(). Layout params that aren't
     * ConstraintLayout ones are left untouched. Only editButton and resetButton get the t/s/u/v
     * values below; any other button keeps its old ones.
     */
    private void applyButtonLayout(View button, int leftMargin, int rightMargin, int bottomMargin) {
        ViewGroup.LayoutParams params = button.getLayoutParams();
        if (!(params instanceof ConstraintLayout.LayoutParams)) {
            return;
        }

        // Constraint ids: -1 is unset, 0 is the parent
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) params;
        layoutParams.width = getControlBarHeight();
        layoutParams.height = getControlBarHeight();
        layoutParams.topToTop = ConstraintLayout.LayoutParams.UNSET;
        layoutParams.topToBottom = ConstraintLayout.LayoutParams.UNSET;
        layoutParams.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
        layoutParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        layoutParams.horizontalWeight = 0F;
        layoutParams.bottomMargin = bottomMargin;
        layoutParams.leftMargin = leftMargin;
        layoutParams.rightMargin = rightMargin;
        layoutParams.setMarginStart(leftMargin);
        layoutParams.setMarginEnd(rightMargin);

        // The edit button is tied to the parent's start and the reset button to its end; any other
        // view keeps its horizontal constraints.
        if (button == editButton) {
            layoutParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
            layoutParams.startToEnd = ConstraintLayout.LayoutParams.UNSET;
            layoutParams.endToStart = ConstraintLayout.LayoutParams.UNSET;
            layoutParams.endToEnd = ConstraintLayout.LayoutParams.UNSET;
        } else if (button == resetButton) {
            layoutParams.startToStart = ConstraintLayout.LayoutParams.UNSET;
            layoutParams.startToEnd = ConstraintLayout.LayoutParams.UNSET;
            layoutParams.endToStart = ConstraintLayout.LayoutParams.UNSET;
            layoutParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
        }

        button.setLayoutParams(layoutParams);
    }

    /**
     * Portrait outside focus mode only: applyTimerLayout runs at once and after 120 and 260 ms.
     */
    private void refreshLayoutDelayed() {
        if (!isAdded() || timerContainer == null || hasNoTimerView() || focusMode) {
            return;
        }
        View source = resetButton == null ? timerContainer : resetButton;
        if (source == null) {
            return;
        }
        source.post(this::applyTimerLayout);
        source.postDelayed(this::applyTimerLayout, 120L);
        source.postDelayed(this::applyTimerLayout, 260L);
    }

    /**
     * Passing 0 to each helper means no widening, so each restores its button's saved layout if it
     * had changed it. repeatCount and delayCount are cleared only in portrait.
     */
    private void resetCounters() {
        if (hasNoTimerView()) {
            updateBottomButtons(0);
            layoutButton(0);
            extendResetButton(0);
            return;
        }

        repeatCount = 0;
        delayCount = 0;
        layoutButton(0);
        extendResetButton(0);
        updateBottomButtons(0);
    }

    /**
     * Picker from 0 to 60 seconds, saved as TIMER_DELAY_START_TIME; 0 turns the delay start off.
     */
    private void showDelayStartDialog() {
        final SharedPreferences.Editor editor = (preferences = hostActivity.getSharedPreferences(hostActivity.getPackageName(), Context.MODE_PRIVATE)).edit();
        final NumberPicker repeatPicker;
        MaterialAlertDialogBuilder modeView = new MaterialAlertDialogBuilder(getContext());
        @SuppressLint("InflateParams") View view = getLayoutInflater().inflate(R.layout.numberpicker_custom_delay, null);
        repeatPicker = view.findViewById(R.id.repeat_picker);
        final View circleBg = view.findViewById(R.id.delay_picker_circle);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            repeatPicker.setTextColor(Color.WHITE);
            // Hide the divider line on Android 10+
            repeatPicker.setSelectionDividerHeight(DELAY_PICKER_HIDE_DIVIDER);
        }

        // Tint circle
        circleBg.getBackground().setTint(currentTimer.color);
        // Timer number picker
        repeatPicker.setMinValue(0);
        repeatPicker.setMaxValue(60);
        // The stored long is narrowed to int for the picker; the default is 3 seconds.
        repeatPicker.setValue((int) preferences.getLong("TIMER_DELAY_START_TIME", 3));
        repeatPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                MainActivity.vibrateOnTap();
            }
        });

        // Falls back to ThemeColors.dialogBackgroundColor when the primary color is too dark for a
        // white surface.
        @ColorInt int whiteSurfaceColor = !ThemeColors.isDarkColor(ThemeColors.primaryColor)
                ? ThemeColors.primaryColor
                : ThemeColors.dialogBackgroundColor;
        modeView.setTitle(R.string.delay_start)
                .setIcon(R.drawable.baseline_timelapse_24)
                .setView(view)
                // Add action buttons
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        baseTime = repeatPicker.getValue();
                        editor.putLong("TIMER_DELAY_START_TIME", baseTime);
                        // A positive value arms the delay start (STOPPED): any running countdown
                        // is cancelled and the menu refreshed. A 0 marks it INACTIVE and stops the
                        // countdown service.
                        if (repeatPicker.getValue() > 0) {
                            editor.putString("TIMER_DELAY_START_STATE", String.valueOf(DelayStartState.STOPPED));
                            editor.apply();
                            cancelDelayStartService();
                            hostActivity.invalidateOptionsMenu();
                        } else {
                            editor.putString("TIMER_DELAY_START_STATE", String.valueOf(DelayStartState.INACTIVE));
                            editor.apply();
                            Intent intentService = new Intent(getContext(), TimerDelayStartService.class);
                            hostActivity.stopService(intentService);
                            refreshTimerDisplay();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        // OFF is offered only when a delay start is armed or running.
        delayStartState = DelayStartState.valueOf(preferences.getString("TIMER_DELAY_START_STATE", String.valueOf(DelayStartState.INACTIVE)));

        if (!delayStartState.equals(DelayStartState.INACTIVE))
            modeView.setNeutralButton("OFF", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // OFF also resets the timer through finishTimer, with the interstitial
                    // allowed.
                    editor.putString("TIMER_DELAY_START_STATE", String.valueOf(DelayStartState.INACTIVE));
                    editor.apply();
                    Intent intentService = new Intent(getContext(), TimerDelayStartService.class);
                    hostActivity.stopService(intentService);
                    finishTimer(false);
                    hostActivity.invalidateOptionsMenu();
                }
            });

        AlertDialog modeOptions = modeView.create();

        if (modeView.getBackground() != null) {
            modeView.getBackground().setTint(whiteSurfaceColor);
        }

        modeOptions.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
            }
        });

        modeOptions.show();

        // Adjust colors after window is shown
        modeOptions.getButton(DialogInterface.BUTTON_NEUTRAL).setTextColor(currentTimer.color);
    }

    /**
     * Analog-only landscape layout for the material style: the dial is the largest square that
     * fits the padded container minus side gaps and a bottom gap, posted so the container is
     * measured.
     */
    private void layoutTimerView() {
        if (timerView == null || timerContainer == null || hasNoTimerView()) {
            return;
        }

        timerView.post(() -> {
            if (!isAdded()
                    || displayMode != DISPLAY_MODE_LANDSCAPE_CENTERED
                    || timerView == null
                    || timerContainer == null
                    || hasNoTimerView()) {
                return;
            }

            int availableWidth = timerContainer.getWidth()
                    - timerContainer.getPaddingLeft()
                    - timerContainer.getPaddingRight();
            int availableHeight = timerContainer.getHeight()
                    - timerContainer.getPaddingTop()
                    - timerContainer.getPaddingBottom();

            if (availableWidth <= 0 || availableHeight <= 0) {
                return;
            }

            int horizontalGap = (int) (TIMER_HORIZONTAL_SAFE_GAP_DP * getResources().getDisplayMetrics().density);
            int verticalGap = (int) (TIMER_VERTICAL_SAFE_GAP_DP * getResources().getDisplayMetrics().density);
            int proportionalSideInset = (int) (availableWidth * 0.035F);
            // Side gap: at least 8 dp or 3.5% of the width. A 1200 by 600 container at density 2
            // gives gap 42, width 1116, bottom gap 12, dial 588, top margin 0 and bottom margin
            // 12.
            int adaptiveHorizontalGap = Math.max(horizontalGap, proportionalSideInset);
            int dialWidth = Math.max(1, availableWidth - adaptiveHorizontalGap * 2);
            int reservedBottom = Math.min(verticalGap, Math.max(0, availableHeight - MIN_TIMER_HEIGHT_RESERVED_PX));
            int dialHeight = Math.max(MIN_TIMER_HEIGHT_RESERVED_PX, availableHeight - reservedBottom);

            int dialSize = Math.min(dialWidth, dialHeight);
            dialSize = Math.max(MIN_TIMER_HEIGHT_RESERVED_PX, dialSize);
            int availableVerticalSpace = Math.max(0, availableHeight - dialSize - reservedBottom);
            int topMargin = availableVerticalSpace / 2;
            int bottomMargin = availableVerticalSpace - topMargin + reservedBottom;

            ViewGroup.LayoutParams params = timerView.getLayoutParams();
            if (params instanceof ConstraintLayout.LayoutParams) {
                ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) params;
                layoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
                layoutParams.topToBottom = ConstraintLayout.LayoutParams.UNSET;
                layoutParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
                layoutParams.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
                layoutParams.leftMargin = adaptiveHorizontalGap;
                layoutParams.rightMargin = adaptiveHorizontalGap;
                layoutParams.topMargin = topMargin;
                layoutParams.bottomMargin = bottomMargin;
                layoutParams.width = dialSize;
                layoutParams.height = dialSize;
                layoutParams.verticalBias = 0.5f;
                timerView.setLayoutParams(layoutParams);
                // The arc and start button follow the dial's new size.
                syncDelayStartLayout();
                layoutPictureView();
            }
        });
    }

    /**
     * Rounds to the nearest pixel: 22 dp at density 2.625 is 57.75, which gives 58. When getContext()
     * returns null, the system display density is used.
     */
    private int dpToPx(int dp) {
        Context context = getContext();
        float density = context != null
                ? context.getResources().getDisplayMetrics().density
                : Resources.getSystem().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    /**
     * Centers the timer view in the timer container, sized to fit the available space.
     */
    private void layoutTimerCentered() {
        // Non-material counterpart of layoutTimerView, without side gaps; skipped for
        // ThemeColors.legacyLayout.
        if (timerView == null || hasNoTimerView()) {
            return;
        }
        timerView.post(() -> {
            if (!isAdded() || ThemeColors.legacyLayout || displayMode != DISPLAY_MODE_LANDSCAPE_CENTERED || timerView == null || hasNoTimerView()) {
                return;
            }
            if (timerContainer == null && getView() != null) {
                timerContainer = getView().findViewById(R.id.timer_container);
            }
            if (timerContainer == null) {
                return;
            }

            int containerWidth = timerContainer.getWidth()
                    - timerContainer.getPaddingLeft()
                    - timerContainer.getPaddingRight();
            int containerHeight = timerContainer.getHeight()
                    - timerContainer.getPaddingTop()
                    - timerContainer.getPaddingBottom();
            if (containerWidth <= MIN_TIMER_HEIGHT_RESERVED_PX
                    || containerHeight <= MIN_TIMER_HEIGHT_RESERVED_PX) {
                return;
            }

            int reservedButtonSize = (int) (TIMER_VERTICAL_SAFE_GAP_DP
                    * getResources().getDisplayMetrics().density);
            // Diameter is the smaller of the width and the height minus the 6 dp reserve; the
            // leftover height splits evenly above and below, and the reserve is added below.
            int dialDiameter = Math.max(
                    MIN_TIMER_HEIGHT_RESERVED_PX,
                    Math.min(
                            Math.max(1, containerWidth),
                            Math.max(
                                    MIN_TIMER_HEIGHT_RESERVED_PX,
                                    containerHeight - reservedButtonSize)));
            int availableHeight = Math.max(0, containerHeight - dialDiameter - reservedButtonSize);
            int topMargin = availableHeight / 2;
            int bottomMargin = availableHeight - topMargin + reservedButtonSize;

            ViewGroup.LayoutParams params = timerView.getLayoutParams();
            if (params instanceof ConstraintLayout.LayoutParams) {
                ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) params;
                layoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
                layoutParams.topToBottom = ConstraintLayout.LayoutParams.UNSET;
                layoutParams.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
                layoutParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
                layoutParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
                layoutParams.startToEnd = ConstraintLayout.LayoutParams.UNSET;
                layoutParams.endToStart = ConstraintLayout.LayoutParams.UNSET;
                layoutParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
                layoutParams.leftMargin = 0;
                layoutParams.rightMargin = 0;
                layoutParams.topMargin = topMargin;
                layoutParams.bottomMargin = bottomMargin;
                layoutParams.width = dialDiameter;
                layoutParams.height = dialDiameter;
                layoutParams.horizontalBias = 0.5f;
                layoutParams.verticalBias = 0.5f;
                timerView.setLayoutParams(layoutParams);
                syncDelayStartLayout();
                layoutPictureView();
            }
        });
    }

    /**
     * Skipped in focus mode. A non-positive getCenterIconSize() leaves the current size in place.
     */
    private void resizeBackground() {
        if (timerView == null) {
            return;
        }

        timerView.post(() -> {
            if (backgroundImage == null || timerView == null || displayMode == DISPLAY_MODE_FOCUS) {
                return;
            }

            ViewGroup.LayoutParams params = backgroundImage.getLayoutParams();
            if (params instanceof ConstraintLayout.LayoutParams) {
                int size = getCenterIconSize();
                if (size > 0) {
                    ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) params;
                    layoutParams.width = size;
                    layoutParams.height = size;
                    backgroundImage.setLayoutParams(layoutParams);
                }
            }
        });
    }

    /**
     * In the landscape text-only layout the bar gets the width min(360 dp, parent minus 44 dp) and
     * is centred: an 800 dp parent gives 360 dp, a 300 dp parent 256 dp.
     */
    private void layoutCircle() {
        if (!isLandscapeMode() || ThemeColors.legacyLayout || bigTimeButtonBar == null) {
            return;
        }

        View parent = (View) bigTimeButtonBar.getParent();
        if (parent == null) {
            return;
        }

        int parentWidth = parent.getWidth();
        if (parentWidth <= 0) {
            // An unmeasured parent retries the whole bar update after layout.
            bigTimeButtonBar.post(this::updateBigTimeButtonBar);
            return;
        }

        ViewGroup.LayoutParams params = bigTimeButtonBar.getLayoutParams();
        if (params instanceof ConstraintLayout.LayoutParams) {
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) params;
            int horizontalMargins = dpToPx(LANDSCAPE_BUTTON_MARGIN_DP);
            int preferredWidth = dpToPx(BIG_TIME_DIALOG_MAX_WIDTH_DP);
            layoutParams.width = Math.min(
                    preferredWidth,
                    Math.max(1, parentWidth - horizontalMargins * 2));
            layoutParams.leftMargin = 0;
            layoutParams.rightMargin = 0;
            layoutParams.setMarginStart(0);
            layoutParams.setMarginEnd(0);
            layoutParams.horizontalBias = 0.5f;
            bigTimeButtonBar.setLayoutParams(layoutParams);
        }
    }

    /**
     * First-run default: switches to mode 1 and saves it, unless motion is reduced, animated
     * digits are off, or it is already mode 1.
     */
    private void enterFocusLayout() {
        if (ThemeColors.reduceMotion || !ThemeColors.animatedDigits || displayMode == DISPLAY_MODE_FOCUS) {
            return;
        }

        displayMode = DISPLAY_MODE_FOCUS;
        saveFocusViewMode();
    }

    /**
     * With reduced motion, a saved mode 1 falls back to mode 0 and that is saved.
     */
    private void applyPreferences() {
        if (ThemeColors.reduceMotion && displayMode == DISPLAY_MODE_FOCUS) {
            displayMode = DISPLAY_MODE_DEFAULT;
            saveFocusViewMode();
        }
    }

    /**
     * Animate text transition with alpha for smooth visual change
     */
    private CharSequence animateText(String text, TextView view) {
        // Returns the text the flip spans treat as the previous value. In mode 1 with animated
        // digits, a length change jumps straight to the new text; a new value starts a 520 ms
        // transition and returns the old one, as "0:01:05" while "0:01:04" arrives; during the
        // transition the old text keeps coming back.
        if (view != null && ThemeColors.animatedDigits && displayMode == DISPLAY_MODE_FOCUS) {
            if (currentText == null || currentText.length() != text.length()) {
                lastFormattedTime = text;
                currentText = text;
                animatedAlpha = 1.0F;

                if (progressAnimator != null) {
                    progressAnimator.cancel();
                    progressAnimator = null;
                }
                return text;
            }
            if (!text.equals(currentText)) {
                lastFormattedTime = currentText;
                currentText = text;
                animatedAlpha = 0.0F;
                animateTextAlpha(view);
                return lastFormattedTime;
            } else if (animatedAlpha < 1.0F && lastFormattedTime != null) {
                return lastFormattedTime;
            } else {
                return text;
            }
        } else {
            // Other modes draw the plain text and clear any flip state.
            cancelFlipAnimation();
            return text;
        }
    }

    /**
     * Paging is off while focus mode is on; CustomViewPager.pagingEnabled is static, so this
     * affects every pager. The mode is saved only when writePref is true and getActivity() is not null.
     */
    private void applyFocusMode(boolean focusMode, boolean writePref) {
        boolean wasFocusMode = this.focusMode;
        this.focusMode = focusMode;
        CustomViewPager.pagingEnabled = !focusMode;

        if (writePref && getActivity() != null) {
            SharedPreferences.Editor editor = getActivity().getPreferences(Context.MODE_PRIVATE).edit();
            editor.putBoolean("tm_focus_mode", this.focusMode);
            editor.apply();
        }

        // Order: view visibility, view rebuild, window flags, parent fitsSystemWindows and
        // container padding.
        updateVisibility();
        refreshViews();
        applyFullScreen();
        updateSystemWindows();
        applyDefaultInsets();
        if (this.focusMode) {
            // Entering focus mode runs scheduleHideSystemBars; leaving it schedules the delayed layout
            // refreshes instead.
            scheduleHideSystemBars();
        }
        if (!this.focusMode) {
            refreshLayoutDelayed();
        }
        maybeRefresh();
        scheduleFocusLayout();

        if (wasFocusMode && !this.focusMode) {
            scheduleTimerRefresh();
        }

        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Rebinds every view field from the landscape content, which inflateLandscapeContent replaces;
     * in portrait it does nothing.
     */
    private void setupViews() {
        if (!hasNoTimerView() || getView() == null) {
            return;
        }
        // ============ 1. 基础文字控件 ============
        timerContainer = getView().findViewById(R.id.timer_container);
        applyWindowInsets(timerContainer);
        setupTouchArea();
        editButton = getView().findViewById(R.id.btn_edit);
        timerSetText = getView().findViewById(R.id.timer_set);
        resetButton = getView().findViewById(R.id.btn_reset);

        // Original button layouts are captured before anything below changes them.
        cacheBottomButtonLayout();

        bindMoreViews();

        bigTimeButtonBar = getView().findViewById(R.id.retro_big_time_button_bar);
        centerNumberText = getView().findViewById(R.id.center_number_timer);
        delayArcView = getView().findViewById(R.id.timer_delay_arc);

        // ============ 2. 控制按钮初始化 ============
        backgroundImage = getView().findViewById(R.id.start_pause_button);
        timerView = getView().findViewById(R.id.timerView);

        timerSeparator = getView().findViewById(R.id.timer_separator);
        hoursSecondsLabel = getView().findViewById(R.id.hours_seconds_text_label);
        elapsedLabel = getView().findViewById(R.id.elapsed_text_label);
        timerSetTitle = getView().findViewById(R.id.timer_set_title);

        secondsLabel = getView().findViewById(R.id.seconds_text_label);

        timerText = getView().findViewById(R.id.txt_timer);
        secondaryText = getView().findViewById(R.id.txt_timer_time_seconds);
        lapView = getView().findViewById(R.id.txt_timer_set_time);
        elapsedText = getView().findViewById(R.id.tv_elapsed);
        flipRepeatRow = getView().findViewById(R.id.flip_repeat_row);
        flipRepeatCard = getView().findViewById(R.id.flip_repeat_card);

        clearViewClicks();

        if (timerView != null) {
            timerView.setOnTouchListener(this);
        }

        if (backgroundImage != null) {
            backgroundImage.setColorFilter(ThemeColors.textColor);
            // The start button runs start, pause or resume through handleStartButtonClick.
            backgroundImage.setOnClickListener(v -> TimerFragment2.this.handleStartButtonClick());
        }

        // Called both before and after the side button backgrounds are set; the later call sees
        // the tinted backgrounds.
        refreshControlStyles();

        // ============ 应用文字颜色 ============
        if (timerSeparator != null) timerSeparator.setTextColor(ThemeColors.textColor);
        if (hoursSecondsLabel != null) hoursSecondsLabel.setTextColor(ThemeColors.textColor);
        if (elapsedLabel != null) elapsedLabel.setTextColor(ThemeColors.textColor);

        if (timerSetTitle != null) timerSetTitle.setTextColor(ThemeColors.textColor);

        refreshTimerUi();

        // ============ 更新按钮背景 ============
        if (ThemeColors.materialStyle) {
            if (getContext() != null) {
                if (editButton != null) editButton.setBackground(AppCompatResources.getDrawable(getContext(), R.drawable.ic_holo_button_corner));

                if (resetButton != null) resetButton.setBackground(AppCompatResources.getDrawable(getContext(), R.drawable.ic_holo_button_invert_corner));
            }
            // 应用颜色滤镜
            if (editButton != null && editButton.getBackground() != null) {
                editButton.getBackground().mutate();
                editButton.getBackground().setColorFilter(new PorterDuffColorFilter(ThemeColors.accentColor, PorterDuff.Mode.SRC_IN));
            }

            if (resetButton != null && resetButton.getBackground() != null) {
                // On a dark background the reset button uses neutralColor, otherwise the
                // foreground colour.
                if (ThemeColors.isDarkColor(ThemeColors.backgroundColor)) {
                    resetButton.getBackground().setColorFilter(new PorterDuffColorFilter(ThemeColors.neutralColor, PorterDuff.Mode.SRC_IN));
                } else {
                    resetButton.getBackground().setColorFilter(new PorterDuffColorFilter(ThemeColors.textColor, PorterDuff.Mode.SRC_IN));
                }
            }
        } else {
            // Non-material styles hide the side buttons; onTouch then checks the dial's
            // resetDrawable and editDrawable bounds instead.
            if (editButton != null) editButton.setVisibility(View.GONE);
            if (resetButton != null) resetButton.setVisibility(View.GONE);
        }

        if (resetButton != null) {
            resetButton.setOnClickListener(v -> TimerFragment2.this.onTimerClick());

            resetButton.setOnLongClickListener(v -> {
                TimerFragment2 fragment = TimerFragment2.this;
                // A long press sets the duration to 0 through resendTimerUpdate, but not while the
                // timer runs.
                if (timerState != TimerState.RUNNING) {
                    fragment.resendTimerUpdate();
                }
                return true;
            });
        }

        if (editButton != null) {
            editButton.setOnClickListener(v -> {
                if (MainActivity.vibrateOnTapEnabled && TimerFragment2.this.vibrator != null) {
                    TimerFragment2.this.vibrator.vibrate(40L);
                }

                if (!TimerFragment2.this.isUiLocked) {

                    TimerFragment2.this.showTimerDialog();
                } else {
                    // While locked, editing is blocked if this preference is set
                    boolean editingLocked = hostActivity.getPreferences(Context.MODE_PRIVATE).getBoolean(
                            "lockTmArray_2", false);

                    if (editingLocked) {
                        TimerFragment2.this.showLockedMessage();
                    } else {
                        TimerFragment2.this.showTimerDialog();
                    }
                }
            });
        }

        if (currentTimer != null && editButton != null) {
            applyButtonTint();
        }


        refreshControlStyles();
    }

    /**
     * Passing null makes applyInsetPadding read the current root insets.
     */
    private void applyDefaultInsets() {
        this.applyInsetPadding(null);
    }

    /**
     * Inflates the landscape layout for the current mode into its host, replacing the old one only
     * when the mode's layout differs or the host is empty. bottomInset holds the layout resource
     * last inflated here.
     */
    private void inflateLandscapeContent(boolean forceRecreate) {
        if (!hasNoTimerView() || this.getView() == null) {
            return;
        }
        if (this.landscapeContentHost == null) {
            this.landscapeContentHost = this.getView().findViewById(R.id.timer_landscape_content_host);
        }
        if (this.landscapeContentHost != null) {
            int layoutResource = this.getLandscapeContentLayout();
            boolean needsInflation = this.bottomInset != layoutResource || this.landscapeContentHost.getChildCount() == 0;
            if (needsInflation) {
                this.landscapeContentHost.removeAllViews();
                LayoutInflater.from(this.requireContext()).inflate(layoutResource, this.landscapeContentHost, true);
                this.bottomInset = layoutResource;
            }

            // New views must be bound; forceRecreate binds again even when the layout stays.
            if (forceRecreate || needsInflation) {
                this.setupViews();
                this.applyTimerInfo();
            }

        }
    }

    /**
     * Landscape only: shows the current timer's name and duration in freshly bound views and
     * redraws the last time.
     */
    private void applyTimerInfo() {
        if (hasNoTimerView()) {
            TimerTable.TimerData t = currentTimer;
            if (t != null) {
                updateDisplay(t.name, t.duration);
                redrawDisplay();
                refreshFragment();
            }
        }

    }

    private boolean isResetVisible() {
        return ThemeColors.materialStyle && isFocusSettingVisible() && this.resetButton != null && !this.focusMode;
    }

    /**
     * Container padding = base padding + the insets chosen below; called by the insets listener
     * and, with null, by applyDefaultInsets.
     */
    private void applyInsetPadding(WindowInsetsCompat insets) {
        View container = this.timerContainer;
        if (container != null) {
            if (!this.isAnimating) {
                this.basePaddingLeft = container.getPaddingLeft();
                this.basePaddingTop = this.timerContainer.getPaddingTop();
                this.basePaddingRight = this.timerContainer.getPaddingRight();
                this.basePaddingBottom = this.timerContainer.getPaddingBottom();
                this.isAnimating = true;
            }

            if (insets == null) {
                insets = ViewCompat.getRootWindowInsets(this.timerContainer);
            }

            Insets basePinfo = this.onApplyWindowInsets(this.timerContainer, insets);
            int leftInset, topInset, rightInset, bottomInset2;
            // In focus mode the side insets come from getBarInsets and the bottom inset is
            // dropped. Outside focus mode only the bottom and side insets apply, and the top stays
            // at base padding.
            if (this.focusMode) {
                Insets resolved = this.getBarInsets(this.timerContainer, insets);
                leftInset = resolved.left;
                if (this.hasNoTimerView()) {
                    topInset = 0;
                }
                else {
                    int extraTopPx = Math.max(0, basePinfo.top);
                    // Add a small gap below the top inset
                    int gapTopPx = dpToPx(8);
                    // With a 60 px top inset at density 2 this gives 76 px.
                    topInset = extraTopPx + gapTopPx;
                }
                rightInset = resolved.right;
                bottomInset2 = 0;
            } else {
                leftInset = basePinfo.left;
                topInset = 0;
                rightInset = basePinfo.right;
                bottomInset2 = basePinfo.bottom;
            }

            this.bottomInset2 = Math.max(0, bottomInset2);
            this.timerContainer.setPadding(this.basePaddingLeft + leftInset, this.basePaddingTop + topInset, this.basePaddingRight + rightInset, this.basePaddingBottom + Math.max(0, bottomInset2));
            // Inset changes undo any button widening left over.
            this.resetCounters();
            // The analog-only dial depends on the padded size, so it is laid out again.
            if (this.displayMode == 2) {
                if (ThemeColors.materialStyle) {
                    this.layoutTimerView();
                } else {
                    this.layoutTimerCentered();
                }
            }

        }
    }

    /**
     * True for premium users; otherwise opens the premium screen when attached and returns false.
     */
    private boolean checkPremium() {
        if (ThemeColors.isPremium) {
            return true;
        } else if (!this.isAdded()) {
            return false;
        } else {
            this.startActivity(new Intent(this.requireContext(), PremiumActivity.class));
            return false;
        }
    }

    private void maybeRefresh() {
        if (this.isFocusSettingVisible()) {
            this.updateFocusLayout();
        }

    }

    private boolean shouldShowSideButtons() {
        return ThemeColors.materialStyle && !this.focusMode && !hasNoTimerView() && this.editButton != null && this.resetButton != null;
    }

    /**
     * In focus mode the pager loses the AppBarLayout scrolling behaviour, so it is not placed
     * below the hidden app bar; leaving focus mode restores the behaviour and repaints the
     * backgrounds.
     */
    private void updateSystemWindows() {
        if (this.getActivity() != null) {
            View drawerLayout = this.getActivity().findViewById(R.id.drawer_layout);
            View mainContent = this.getActivity().findViewById(R.id.main_content);
            View pagerView = this.getActivity().findViewById(R.id.pager);

            ViewGroup.LayoutParams params;
            if (this.focusMode) {
                if (drawerLayout != null) {
                    drawerLayout.setFitsSystemWindows(false);
                }

                if (mainContent != null) {
                    mainContent.setFitsSystemWindows(false);
                    mainContent.setPadding(0, 0, 0, 0);
                }

                if (pagerView != null) {
                    pagerView.setPadding(0, 0, 0, 0);
                    params = pagerView.getLayoutParams();
                    if (params instanceof CoordinatorLayout.LayoutParams) {
                        CoordinatorLayout.LayoutParams clp = (CoordinatorLayout.LayoutParams) params;
                        clp.setBehavior(null);
                        pagerView.setLayoutParams(clp);
                    }
                }
            } else {
                if (drawerLayout != null) {
                    drawerLayout.setFitsSystemWindows(false);
                    drawerLayout.setBackgroundColor(ThemeColors.backgroundColor);
                }

                if (mainContent != null) {
                    mainContent.setFitsSystemWindows(false);
                    mainContent.setPadding(0, 0, 0, 0);
                    mainContent.setBackgroundColor(ThemeColors.backgroundColor);
                }

                if (pagerView != null) {
                    pagerView.setPadding(0, 0, 0, 0);
                    pagerView.setBackgroundColor(ThemeColors.backgroundColor);
                    params = pagerView.getLayoutParams();
                    if (params instanceof CoordinatorLayout.LayoutParams) {
                        CoordinatorLayout.LayoutParams clp = (CoordinatorLayout.LayoutParams) params;
                        clp.setBehavior(new AppBarLayout.ScrollingViewBehavior());
                        pagerView.setLayoutParams(clp);
                    }
                }
            }

            // Insets and layout are requested again so the changed settings take effect.
            if (drawerLayout != null) {
                drawerLayout.requestApplyInsets();
            }

            if (mainContent != null) {
                mainContent.requestApplyInsets();
            }

            if (pagerView != null) {
                pagerView.requestApplyInsets();
                pagerView.requestLayout();
            }

        }
    }

    /**
     * Later calls end on top, so the reset button is drawn above the edit button, the start button
     * and the bar.
     */
    private void bringButtonsToFront() {
        if (this.bigTimeButtonBar != null) {
            this.bigTimeButtonBar.bringToFront();
        }

        if (this.backgroundImage != null) {
            this.backgroundImage.bringToFront();
        }

        if (this.editButton != null) {
            this.editButton.bringToFront();
        }

        if (this.resetButton != null) {
            this.resetButton.bringToFront();
        }

    }

    /**
     * Mode 1 only: true while the countdown runs (RUNNING or IN_BACKGROUND), or while armed
     * (STOPPED) with the timer stopped; armed with a paused timer gives false.
     */
    private boolean isDelayStartPending() {
        if (this.displayMode == 1 && this.preferences != null) {
            String stateStr = this.preferences.getString("TIMER_DELAY_START_STATE", String.valueOf(DelayStartState.INACTIVE));
            DelayStartState state = DelayStartState.valueOf(stateStr);
            if (state != DelayStartState.RUNNING && state != DelayStartState.IN_BACKGROUND) {
                return state == DelayStartState.STOPPED && timerState == TimerState.STOPPED;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Focus mode gets edge-to-edge transparent bars and immersive mode; otherwise the bars show
     * with default behaviour and light or dark icons chosen from the background colour.
     */
    private void applyFullScreen() {
        if (this.getActivity() != null) {
            Window window = this.getActivity().getWindow();
            if (window != null) {
                View decorView = window.getDecorView();
                WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, decorView);
                if (this.focusMode) {
                    if (this.getActivity() instanceof MainActivity) {
                        ((MainActivity) this.getActivity()).setFullscreenFlag(true);
                    }

                    WindowCompat.setDecorFitsSystemWindows(window, false);
                    window.addFlags(Integer.MIN_VALUE);
                    window.clearFlags(67108864);
                    window.setStatusBarColor(0);
                    window.setNavigationBarColor(0);
                    if (Build.VERSION.SDK_INT >= 28) {
                        window.setNavigationBarDividerColor(0);
                    }
                    if (Build.VERSION.SDK_INT >= 29) {
                        window.setStatusBarContrastEnforced(false);
                        window.setNavigationBarContrastEnforced(false);
                    }

                    this.applyImmersiveMode(window, decorView);
                    if (this.systemUiListener == null) {
                        // Built once; when the system shows a bar again during focus mode,
                        // immersive mode is posted back.
                        this.systemUiListener = (visibility) -> {
                            if (TimerFragment2.this.focusMode && TimerFragment2.this.getActivity() != null) {
                                Window w = TimerFragment2.this.getActivity().getWindow();
                                if (w != null) {
                                    View decor = w.getDecorView();
                                    if (decor != null && ((visibility & 4) == 0 || (visibility & 2) == 0)) {
                                        decor.post(() -> TimerFragment2.this.applyImmersiveMode(w, decor));
                                    }

                                }
                            }
                        };
                    }

                    decorView.setOnSystemUiVisibilityChangeListener(this.systemUiListener);
                    this.scheduleSystemBarStyle(window, decorView);
                } else {
                    decorView.setOnSystemUiVisibilityChangeListener(null);
                    if (this.getActivity() instanceof MainActivity) {
                        ((MainActivity) this.getActivity()).setFullscreenFlag(false);
                    }
                    boolean lightBars = !ThemeColors.isDarkColor(ThemeColors.backgroundColor);
                    if (controller != null) {
                        controller.show(WindowInsetsCompat.Type.systemBars());
                        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_DEFAULT);
                        controller.setAppearanceLightStatusBars(lightBars);
                        if (Build.VERSION.SDK_INT >= 26) {
                            controller.setAppearanceLightNavigationBars(lightBars);
                        }
                    }

                }
            }
        }
    }

    /**
     * Focus mode is premium-only; checkPremium opens the premium screen otherwise.
     */
    private void requestStart() {
        if (this.checkPremium()) {
            this.applyFocusMode(true, true);
            this.refreshFragment();
        }
    }

    /**
     * Rebuilds the page for the current mode and orientation: rebinds landscape views, restores
     * the cloned constraints, sets base visibility and sizes, then applies the mode's own layout.
     */
    private void refreshViews() {
        if (this.isAdded() && this.getView() != null) {
            boolean deviceHasTimerView = hasNoTimerView();
            if (deviceHasTimerView) {
                this.inflateLandscapeContent(true);
            }

            if (this.timerContainer == null) {
                this.timerContainer = this.getView().findViewById(R.id.timer_container);
            }

            if (this.timerContainer != null) {
                this.prepareConstraintSet();

                // Restoring the copy first means mode-specific changes always start from the same
                // layout.
                this.applyConstraintSet();

                deviceHasTimerView = hasNoTimerView();
                boolean isDelayStart = this.displayMode == 1;
                boolean isBigClock = this.displayMode == 2;

                if (!isDelayStart) {
                    this.resetTextViews();
                }

                if (this.timerText != null) {
                    this.timerText.setVisibility(View.VISIBLE);
                    if (deviceHasTimerView) {
                        // 100 sp is a starting size; the landscape renderers set the drawn size
                        // through spans.
                        this.timerText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 100.0f);
                    } else {
                        this.timerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimension(R.dimen.big_text_size));
                    }
                }

                if (this.secondaryText != null) {
                    this.secondaryText.setVisibility(deviceHasTimerView ? View.VISIBLE : View.GONE);
                    if (deviceHasTimerView) {
                        this.secondaryText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 100.0f);
                    }
                }

                if (hoursSecondsLabel != null) {
                    hoursSecondsLabel.setVisibility(deviceHasTimerView ? View.VISIBLE : View.GONE);
                }

                if (this.secondsLabel != null) {
                    this.secondsLabel.setVisibility(deviceHasTimerView ? View.VISIBLE : View.GONE);
                }

                if (timerSetTitle != null) {
                    timerSetTitle.setVisibility(deviceHasTimerView ? View.VISIBLE : View.GONE);
                }

                if (this.timerSetText != null) {
                    this.timerSetText.setVisibility(deviceHasTimerView ? View.VISIBLE : View.GONE);
                }

                if (elapsedLabel != null) {
                    elapsedLabel.setVisibility(deviceHasTimerView ? View.VISIBLE : View.GONE);
                }

                if (this.elapsedText != null) {
                    this.elapsedText.setVisibility(View.VISIBLE);
                }

                if (this.lapView != null) {
                    this.lapView.setVisibility(deviceHasTimerView ? View.GONE : View.VISIBLE);
                }

                if (this.timerSeparator != null) {
                    this.timerSeparator.setVisibility(deviceHasTimerView ? View.GONE : View.VISIBLE);
                }

                if (this.timerView != null) {
                    this.timerView.setVisibility(View.VISIBLE);
                }

                // Analog-only: texts hidden, dial centred by the layout of the current style.
                if (isBigClock) {
                    this.hideViews();
                    if (ThemeColors.materialStyle) {
                        this.layoutTimerView();
                    } else {
                        this.layoutTimerCentered();
                    }

                    this.layoutPictureView();
                } else if (isDelayStart) {
                    if (this.timerView != null) {
                        this.timerView.setVisibility(View.INVISIBLE);
                    }

                    if (this.delayArcView != null) {
                        this.delayArcView.setVisibility(View.INVISIBLE);
                    }

                    if (this.centerNumberText != null) {
                        this.centerNumberText.setVisibility(View.INVISIBLE);
                    }

                    if (hoursSecondsLabel != null) {
                        hoursSecondsLabel.setVisibility(View.GONE);
                    }

                    if (this.secondsLabel != null) {
                        this.secondsLabel.setVisibility(View.GONE);
                    }

                    if (this.timerSetTitle != null) {
                        timerSetTitle.setVisibility(View.GONE);
                    }

                    if (this.timerSetText != null) {
                        this.timerSetText.setVisibility(View.GONE);
                    }

                    if (elapsedLabel != null) {
                        elapsedLabel.setVisibility(View.GONE);
                    }

                    if (this.elapsedText != null) {
                        this.elapsedText.setVisibility(View.GONE);
                    }

                    if (this.lapView != null) {
                        this.lapView.setVisibility(View.GONE);
                    }

                    if (this.timerSeparator != null) {
                        this.timerSeparator.setVisibility(View.GONE);
                    }

                    this.applyTextLayout();
                    this.syncDelayStartLayout();
                } else {
                    // Hybrid: portrait material uses the resource margins, portrait non-material
                    // the square dial layout.
                    if (ThemeColors.materialStyle && !deviceHasTimerView && this.displayMode == 0) {
                        this.applyCustomViewMargins();
                    } else if (!ThemeColors.materialStyle && !deviceHasTimerView) {
                        this.layoutSquareTimerView();
                    }

                    this.layoutPictureView();
                }

                // Common finish: label sizes, no clicks on the texts, delay-start views and
                // visibility.
                this.configureTimerTextLayout();
                this.clearViewClicks();
                this.updateDelayStartViews();
                this.updateVisibility();
            }

        }
    }

    /**
     * True only for non-material text-only pages outside the big-button layout, while armed with
     * the timer stopped.
     */
    private boolean isDelayStartReady(DelayStartState state) {
        if (!ThemeColors.materialStyle && this.displayMode == 1 && this.preferences != null) {
            if (this.isFocusSettingVisible()) {
                return false;
            } else {
                return state == DelayStartState.STOPPED && timerState == TimerState.STOPPED;
            }
        } else {
            return false;
        }

    }

    /**
     * Sets which controls show for the current mode, focus state and style.
     */
    private void updateVisibility() {
        if (!isAdded()) return;
        if (timerView != null) timerView.setIdle(focusMode);

        int buttonVisibility = focusMode ? View.GONE : View.VISIBLE;
        // The edit and reset buttons show only when control buttons are enabled or the text-only
        // mode (displayMode 1) is active. Otherwise they stay hidden even outside focus mode.
        if (!areControlsVisible()) {
            buttonVisibility = View.GONE;
        }

        if (backgroundImage != null) {
            if (focusMode) {
                // In focus mode the start button never takes taps; the material style still shows
                // it outside mode 1 unless the layout is compact.
                boolean show = ThemeColors.materialStyle && displayMode != 1 && !ThemeColors.compactLayout;
                backgroundImage.setVisibility(show ? View.VISIBLE : View.GONE);
                backgroundImage.setEnabled(false);
                backgroundImage.setClickable(false);
            } else if (!ThemeColors.materialStyle) {
                backgroundImage.setEnabled(true);
                backgroundImage.setClickable(true);
                // Non-material: shown only in mode 1 outside focus mode, and hidden while the
                // timer runs; a paused timer shows it.
                boolean show = displayMode == 1 && !focusMode && !(isTimerActive() && !(timerState == TimerState.PAUSED));
                backgroundImage.setVisibility(show ? View.VISIBLE : View.GONE);
            } else {
                backgroundImage.setEnabled(true);
                backgroundImage.setClickable(true);
                // Material: while the timer is active in mode 1 it becomes INVISIBLE so its space
                // stays; compact layouts also keep the space.
                boolean keepSpace = displayMode == 1 && isTimerActive();
                boolean hide = focusMode && displayMode == 1 && timerState != TimerState.STOPPED;
                boolean compactHide = ThemeColors.compactLayout && displayMode != 1;
                if (keepSpace) {
                    backgroundImage.setVisibility(View.INVISIBLE);
                } else if (hide) {
                    backgroundImage.setVisibility(View.GONE);
                } else if (compactHide) {
                    backgroundImage.setVisibility(View.INVISIBLE);
                } else {
                    backgroundImage.setVisibility(View.VISIBLE);
                }
            }
        }

        if (editButton != null) editButton.setVisibility(buttonVisibility);
        if (resetButton != null) resetButton.setVisibility(buttonVisibility);

        // Running mode outside focus shows all three buttons over the bar.
        if (isRunningMode() && !focusMode) {
            if (backgroundImage != null) backgroundImage.setVisibility(View.VISIBLE);
            if (resetButton != null) resetButton.setVisibility(View.VISIBLE);
            if (editButton != null) editButton.setVisibility(View.VISIBLE);
            updateTextOnlyLayout();
        } else if (!focusMode && isTextOnlyMode()) {
            if (backgroundImage != null) backgroundImage.setVisibility(View.GONE);
            if (resetButton != null) resetButton.setVisibility(View.VISIBLE);
            if (editButton != null) editButton.setVisibility(View.VISIBLE);
            if (isPortraitActive()) {
                layoutControlButtons();
            }
        }

        // Any button widening is undone and flip state cleared after each visibility change.
        resetCounters();
        cancelFlipAnimation();
        updateInfoText();

        // 전체화면(포커스 모드)에서만 상단 바를 숨깁니다.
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

    /**
     * Draws the delay countdown in the time text as one bold number. Seconds round up: 2001 ms
     * gives 3, 2000 ms gives 2, 0 gives 0.
     */
    private void updateDelayCountdown(long millis) {
        if (timerText == null) return;
        int color = colorOverride;
        if (color == 0) {
            color = currentTimer.color;
        }
        int seconds = (int) Math.max(0L, (millis + 999L) / 1000L);
        String text = String.valueOf(seconds);
        int contentWidth = contentWidth(timerContainer, timerText);
        View reference = timerContainer;
        int availableHeight = (reference == null ? timerText : reference).getHeight();
        int padding = Math.max((int) (contentWidth * 0.06F), (int) (getResources().getDisplayMetrics().density * 16.0F));
        int availableWidth = Math.max(1, contentWidth - padding * 2);
        float maxSize = Math.max(1.0F, availableHeight * 0.5F);
        TextPaint paint = new TextPaint(timerText.getPaint());
        paint.setFakeBoldText(true);
        paint.setTextSize(100.0F);
        // Size fits 90% of the padded width, capped at half the height: an 800 px width, a digit
        // 60 px wide at 100 px and a 1000 px height give 1200, capped to 500.
        float fittedSize = Math.min(availableWidth * 100.0F / measureSpacedText(paint, text) * 0.9F, maxSize);

        DelayStartState delayState = DelayStartState.INACTIVE;
        if (preferences != null) {
            delayState = DelayStartState.valueOf(preferences.getString("TIMER_DELAY_START_STATE", String.valueOf(delayState)));
        }
        // In flip style an armed countdown that is not running uses the inactive colour.
        int textColor = ThemeColors.flipClockStyle && delayState == DelayStartState.STOPPED ? ThemeColors.inactiveColor : color;
        SpannableStringBuilder spannable = new SpannableStringBuilder(text);
        CharSequence previousText = animateText(text, timerText);
        spannable.setSpan(new ForegroundColorSpan(textColor), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new AbsoluteSizeSpan((int) fittedSize), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (ThemeColors.flipClockStyle) {
            FlipDigitSpan.applyColoredDigitSpans(spannable, 0, text.length(),
                    getIconTintColor(textColor), textColor, previousText, 0, () -> getTextAlphaScale());
        }
        timerText.setSingleLine(true);
        timerText.setMaxLines(1);
        timerText.setMinLines(1);
        timerText.setPadding(padding, 0, padding, 0);
        timerText.setLineSpacing(0f, 1f);

        boolean portrait = isAdded() && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        if (portrait && ThemeColors.flipClockStyle) {
            layoutDigitalBar();
        }
        if (!portrait && focusMode) {
            centerTimerText();
        }
        timerText.setTranslationY(0f);
        timerText.setText(spannable);

        // Not counting: any pulse scale is reset. Counting: the number pulses once per new second,
        // but only when the previous call had also seen RUNNING.
        if (delayState != DelayStartState.RUNNING && delayState != DelayStartState.IN_BACKGROUND) {
            if (timerText.getScaleX() != 1.0F || timerText.getScaleY() != 1.0F) {
                timerText.animate().cancel();
                timerText.setScaleX(1.0F);
                timerText.setScaleY(1.0F);
            }
            lastShownSeconds = seconds;
        } else {
            // 카운트다운이 진행 중이고 초가 바뀌었을 때만 숫자를 움직입니다.
            if (lastDelayState == DelayStartState.RUNNING && seconds != lastShownSeconds) {
                pulseTimerText();
            }
            lastShownSeconds = seconds;
        }
        lastDelayState = delayState;
        if (statusText != null) {
            statusText.setVisibility(View.GONE);
            statusText.setTranslationX(0f);
            statusText.setTranslationY(0f);
        }
    }

    /**
     * Fixed label and time sizes for the text-only and analog layouts and for focus mode.
     */
    private void layoutLabels() {
        if (!isAdded()) return;
        styleSideLabel(secondaryLabel, true, 11.0F, 0.0F);
        styleSideLabel(primaryLabel, false, 11.0F, 0.0F);
        styleSideTime(secondaryText, true, 24.0F, dpToPx(2), dpToPx(36), 0.0F);
        styleSideTime(primaryText, false, 24.0F, dpToPx(2), dpToPx(36), 0.0F);
    }

    private boolean areControlsVisible() {
        return ThemeColors.materialStyle || displayMode == 1;
    }

    /**
     * Maps the dialog row to displayMode (0 to 1, 1 to 2, anything else to 0) and saves it; row 0
     * needs premium and returns false without a change.
     */
    private boolean selectViewMode(int position) {
        if (position == 0 && !ThemeColors.isPremium) {
            return false;
        }
        if (position == 0) {
            displayMode = 1;
        } else if (position == 1) {
            displayMode = 2;
        } else {
            displayMode = 0;
        }
        saveFocusViewMode();
        return true;
    }

    /**
     * Sweeps the displayed time back to the full duration over 400 ms, after which
     * saveTimerChanges resets the timer; ticking is off meanwhile.
     */
    private void animateReset() {
        // The state is set to STOPPED first so refreshControlStyles draws the stopped controls.
        timerState = TimerState.STOPPED;
        refreshControlStyles();
        // 리셋 애니메이션 동안 ThemeColors.tickEnabled를 끄고, 끝나면 원래 값으로 되돌립니다.
        boolean tickWasEnabled = ThemeColors.tickEnabled;
        ThemeColors.tickEnabled = false;
        long durationMillis = currentTimer.duration * 1000L;
        long minutes = durationMillis / 1000L / 60L;
        long divisor = minutes == 0L ? 1L : minutes;
        // Start value: in flip text-only, the elapsed value clamped to the duration; otherwise
        // duration minus (elapsed mod duration) / minutes, mod duration. A 300 s timer with 120000
        // ms elapsed starts at 300000 minus 24000 = 276000 ms; a 0 duration starts at 0.
        long from = durationMillis > 0L
                ? ThemeColors.flipClockStyle && displayMode == 1
                        ? Math.max(0L, Math.min(timerView.elapsedMillis, durationMillis))
                        : (durationMillis - timerView.elapsedMillis % durationMillis / divisor) % durationMillis
                : 0L;
        animator = ValueAnimator.ofFloat(Math.abs(from), durationMillis);
        animator.setDuration(400L);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame formats the animated value as the time text, without flash.
                float value = (Float) animation.getAnimatedValue();
                long millis = (long) value;
                TimerFragment2.this.updateTimeText(ThemeColors.formatTime(millis), millis, false);
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animation) {
                // Android also calls onAnimationEnd after a cancel, so saveTimerChanges still runs
                // when the sweep is cancelled.
                ThemeColors.tickEnabled = tickWasEnabled;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                ThemeColors.tickEnabled = tickWasEnabled;
                saveTimerChanges();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {}

            @Override
            public void onAnimationStart(Animator animation) {}
        });
        animator.start();
    }

    /**
     * Clears the pulse state and scale; returns early when nothing was shown and the scale is
     * already 1.
     */
    private void resetDigitScale() {
        if (lastShownSeconds == Integer.MIN_VALUE) {
            if (timerText != null && timerText.getScaleX() == 1.0F && timerText.getScaleY() == 1.0F) {
                return;
            }
        }
        lastShownSeconds = Integer.MIN_VALUE;
        lastDelayState = DelayStartState.INACTIVE;
        if (timerText != null) {
            timerText.animate().cancel();
            timerText.setRotationX(0f);
            timerText.setScaleX(1f);
            timerText.setScaleY(1f);
            timerText.setTranslationY(0f);
        }
    }

    /**
     * Centres the time text in the parent; used by the delay countdown in focus mode outside
     * portrait.
     */
    private void centerTimerText() {
        if (timerText == null) return;
        ViewGroup.LayoutParams params = timerText.getLayoutParams();
        if (params instanceof ConstraintLayout.LayoutParams) {
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) params;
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
            layoutParams.verticalBias = 0.5F;
            timerText.setLayoutParams(layoutParams);
        }
    }

    /**
     * Extends the reset button toward the parent's end by extraWidth: the width grows and the end
     * margin shrinks by the same amount, and the right padding grows, so its start edge and icon
     * stay in place. Width 100, margin 40 and extra 20 give width 120 and margin 20.
     */
    private void extendResetButton(int extraWidth) {
        if (resetButton == null) return;
        // The original layout is captured before any change so restoreRightButtonLayout can return to
        // it.
        bindMoreViews();
        if (isResetVisible() && extraWidth > 0) {
            ViewGroup.LayoutParams layoutParams = resetButton.getLayoutParams();
            if (layoutParams instanceof ConstraintLayout.LayoutParams) {
                int baseWidth = defaultButtonWidth <= 0
                        ? getResources().getDimensionPixelSize(R.dimen.bottom_btn_width) : defaultButtonWidth;
                ViewGroup.MarginLayoutParams params = (ConstraintLayout.LayoutParams) layoutParams;
                params.width = baseWidth + extraWidth;
                params.rightMargin = savedRightMargin - extraWidth;
                params.setMarginEnd(baseMarginEnd - extraWidth);
                resetButton.setLayoutParams(params);
                resetButton.setPadding(savedPaddingLeft, savedPaddingTop, savedPaddingRight + extraWidth, savedPaddingBottom);
                buttonWidthAdjusted = true;
            }
        } else if (buttonWidthAdjusted) {
            restoreRightButtonLayout();
        }
    }

    /**
     * Large-mode centre number size, radius / 3.5; 0 otherwise.
     */
    private float getLargeDialOffset() {
        if (hasDialOffset()) {
            return timerView.getRadius() / 3.5F;
        }
        return 0.0F;
    }

    private void styleSideLabel(TextView textView, boolean rightAligned, float sp, float translationY) {
        if (textView == null) return;
        textView.setIncludeFontPadding(false);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        textView.setTextAlignment(rightAligned ? View.TEXT_ALIGNMENT_VIEW_END : View.TEXT_ALIGNMENT_VIEW_START);
        textView.setGravity((rightAligned ? Gravity.END : Gravity.START) | Gravity.CENTER_VERTICAL);
        textView.setTranslationX(0f);
        textView.setTranslationY(translationY);
    }

    /**
     * Large-mode icon size, radius / 6; 0 otherwise.
     */
    private float getSmallDialOffset() {
        if (hasDialOffset()) {
            return timerView.getRadius() / 6.0F;
        }
        return 0.0F;
    }

    private boolean isTextOnlyLayout() {
        return !ThemeColors.materialStyle && displayMode == 1 && !focusMode;
    }

    /**
     * Margins are written only when they differ, so repeated calls do not request layout again.
     */
    private void styleSideTime(TextView textView, boolean rightAligned, float sp, int topMargin, int bottomMargin, float translationY) {
        if (textView == null) return;
        textView.setIncludeFontPadding(false);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        textView.setTextAlignment(rightAligned ? View.TEXT_ALIGNMENT_VIEW_END : View.TEXT_ALIGNMENT_VIEW_START);
        textView.setGravity((rightAligned ? Gravity.END : Gravity.START) | Gravity.CENTER_VERTICAL);
        textView.setTranslationX(0f);
        textView.setTranslationY(translationY);
        ViewGroup.LayoutParams params = textView.getLayoutParams();
        if (params instanceof ConstraintLayout.LayoutParams) {
            ViewGroup.MarginLayoutParams layoutParams = (ConstraintLayout.LayoutParams) params;
            if (layoutParams.topMargin != topMargin || layoutParams.bottomMargin != bottomMargin) {
                layoutParams.topMargin = topMargin;
                layoutParams.bottomMargin = bottomMargin;
                textView.setLayoutParams(layoutParams);
            }
        }
    }

    /**
     * 1.18 times bottom_btn_height: 96 px gives 113 px; 56 dp when detached.
     */
    private int getControlBarHeight() {
        Context context = getContext();
        if (context == null) {
            return dpToPx(56);
        }
        return Math.round(context.getResources().getDimensionPixelSize(R.dimen.bottom_btn_height) * 1.18F);
    }

    /**
     * Large mode outside mode 1, once the dial has a radius.
     */
    private boolean hasDialOffset() {
        return ThemeColors.isLarge && displayMode != 1 && timerView != null && timerView.getRadius() > 0.0F;
    }

    private float getTextAlphaScale() {
        return textAlphaScale;
    }

    /**
     * Stops the flip pulse and clears the flip digit state and rotation.
     */
    private void cancelFlipAnimation() {
        if (pulseAnimator != null) {
            pulseAnimator.cancel();
            pulseAnimator = null;
        }
        previousDigits = null;
        nextDigits = null;
        textAlphaScale = 1.0F;
        if (timerText != null && timerText.getRotationX() != 0.0F) {
            timerText.animate().cancel();
            timerText.setRotationX(0f);
        }
    }

    private void updateTextOnlyLayout() {
        updateTextOnlyLayout(false);
    }

    /**
     * Slide-to-unlock dialog that leaves focus mode and saves that; only in focus mode and never
     * two at once.
     */
    private void showUnlockDialog() {
        if (!focusMode || getContext() == null) return;
        if (lockDialog != null && lockDialog.isShowing()) return;
        View view = LayoutInflater.from(getContext()).inflate(R.layout.unlock_layout, null);
        SlideToActView slider = view.findViewById(R.id.unlock_slider);
        TimerTable.TimerData timer = currentTimer;
        int innerColor;
        if (timer != null) {
            innerColor = timer.color;
        } else {
            innerColor = ThemeColors.accentColor;
        }
        slider.setInnerColor(innerColor);
        slider.setOuterColor(ThemeColors.backgroundColor);
        if (ThemeColors.isDarkColor(innerColor)) {
            slider.setIconColor(Color.WHITE);
        } else {
            slider.setIconColor(Color.BLACK);
        }
        slider.setTextColor(ThemeColors.textColor);
        slider.setAnimDuration(0L);
        Dialog dialog = new Dialog(getContext());
        lockDialog = dialog;
        slider.setOnSlideCompleteListener(sliderView -> {
            applyFocusMode(false, true);
            dialog.dismiss();
        });
        dialog.setOnDismissListener(dialogInterface -> lockDialog = null);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.show();
    }

    /**
     * Text-only layout for the non-material style outside focus: text, then side-by-side buttons,
     * faded in unless skipAnimation.
     */
    private void updateTextOnlyLayout(boolean skipAnimation) {
        if (!isAttached()) return;
        if (!isTextOnlyLayout()) {
            cancelFlipAnimation();
            return;
        }
        applyTextLayout();
        layoutControlButtons();
        if (!skipAnimation) {
            animateButtonsIn();
        }
    }

    /**
     * Not offered in flip-clock style.
     */
    private void showViewModeDialog() {
        if (ThemeColors.flipClockStyle) return;
        List<ButtonRowItem> items = new ArrayList<>();
        items.add(new ButtonRowItem(withPremiumIcon(getResources().getString(R.string.focus_mode_view_text_only)),
                R.drawable.looks_two_24px));
        items.add(new ButtonRowItem(getResources().getString(R.string.focus_mode_view_analog_only),
                R.drawable.circle_circle_24px));
        items.add(new ButtonRowItem(getResources().getString(R.string.focus_mode_view_hybrid),
                R.drawable.timer_5_24px));
        // This mapping must stay the inverse of selectViewMode. Rows are 0 text-only (displayMode 1),
        // 1 analog-only (displayMode 2), and 2 hybrid (displayMode 0).
        int selected;
        if (displayMode == 1) {
            selected = 0;
        } else if (displayMode == 2) {
            selected = 1;
        } else {
            selected = 2;
        }
        items.get(selected).setChecked(true);
        StopwatchAdapter adapter = new StopwatchAdapter(getContext(), items, currentTimer.color);
        // The premium row is refused for non-premium users after checkPremium has opened the
        // premium screen.
        adapter.setOnItemSelectListener((position, item) -> {
            if (position == 0 && !ThemeColors.isPremium) {
                checkPremium();
                return false;
            }
            return true;
        });
        int tintColor = ThemeColors.isAccentReadable(ThemeColors.backgroundColor) ? ThemeColors.backgroundColor : ThemeColors.textColor;
        Drawable layoutIcon = AppCompatResources.getDrawable(hostActivity, R.drawable.visibility_24px);
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(hostActivity)
                .setTitle(getResources().getString(R.string.layout_btn))
                .setIcon(layoutIcon)
                .setAdapter(adapter, null)
                .setPositiveButton(android.R.string.ok, (dialogInterface, which) -> {
                    if (!selectViewMode(adapter.getSelectedPosition())) {
                        return;
                    }
                    // Rebuilds the page without saving the focus flag, then refreshes the
                    // controls.
                    applyFocusMode(focusMode, false);
                    refreshControlStyles();
                    refreshFragment();
                })
                .setNegativeButton(getResources().getString(R.string.cancel_btn), (dialogInterface, which) -> {});
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        if (layoutIcon != null) {
            layoutIcon.setTint(tintColor);
        }
        dialog.show();
    }

    /**
     * Grows both side buttons down by bottomPadding in portrait material layouts; in this class it
     * is called only with 0 from resetCounters, which restores them.
     */
    private void updateBottomButtons(int bottomPadding) {
        if (editButton == null || resetButton == null)
            return;

        cacheBottomButtonLayout();
        bindMoreViews();

        if (shouldShowSideButtons() && bottomPadding > 0) {
            applyBottomInset(bottomPadding);
            applyBottomButtonOffset(bottomPadding);
            perferencesChanged = true;
            return;
        }
        if (perferencesChanged) {
            restoreButtonLayouts();
        }
    }

    /**
     * Milliseconds to show for the delay: the arc's remaining time while counting, otherwise the
     * configured seconds times 1000 (5 gives 5000).
     */
    private long getDelayStartMillis() {
        SharedPreferences preferences = this.preferences;
        if (preferences == null) {
            return 0L;
        }
        DelayStartState state = DelayStartState.valueOf(preferences.getString("TIMER_DELAY_START_STATE", String.valueOf(DelayStartState.INACTIVE)));
        if (state == DelayStartState.RUNNING || state == DelayStartState.IN_BACKGROUND) {
            DelayStartArcView view = delayArcView;
            if (view != null) {
                long remainingMillis = view.remainingMillis;
                if (remainingMillis > 0L) {
                    return remainingMillis;
                }
            }
        }
        return Math.max(0L, this.preferences.getLong("TIMER_DELAY_START_TIME", 0L) * 1000L);
    }

    /**
     * Grows the reset button down by offset: height up, bottom margin down and bottom padding up,
     * so the icon keeps its place.
     */
    private void applyBottomButtonOffset(int offset) {
        ViewGroup.LayoutParams layoutParams = resetButton.getLayoutParams();
        if (!(layoutParams instanceof ConstraintLayout.LayoutParams)) {
            return;
        }

        int bottomBtnHeight = this.bottomBtnHeight;
        int baseHeight = bottomBtnHeight <= 0 ?
                getResources().getDimensionPixelSize(com.lansabex.stopwatch.R.dimen.bottom_btn_height) : bottomBtnHeight;
        ViewGroup.MarginLayoutParams layoutParams1 = (ConstraintLayout.LayoutParams) layoutParams;
        layoutParams1.height = baseHeight + offset;
        layoutParams1.bottomMargin = bottomMarginBase - offset;
        resetButton.setLayoutParams(layoutParams1);
        resetButton.setPadding(
                savedPaddingLeft,
                savedPaddingTop,
                savedPaddingRight,
                savedPaddingBottom + offset
        );
    }

    /**
     * Width of the text view if measured, else the container's inner width, else 0.
     */
    private int contentWidth(View timerContainer, View timerView) {
        int measuredWidth = timerView != null ? timerView.getWidth() : 0;
        if (measuredWidth > 0)
            return measuredWidth;
        if (timerContainer == null)
            return 0;
        return Math.max(0, timerContainer.getWidth() - timerContainer.getPaddingLeft() - timerContainer.getPaddingRight());
    }

    /**
     * Start path, also used when a countdown ends.
     */
    private void restoreTimerState() {
        SharedPreferences sharedPref = this.preferences;
        DelayStartState defaultValue = DelayStartState.INACTIVE;
        delayStartState = DelayStartState.valueOf(sharedPref.getString("TIMER_DELAY_START_STATE", String.valueOf(defaultValue)));
        boolean isFINISHED = delayStartState.equals(DelayStartState.FINISHED);
        // An armed delay start starts the countdown service instead of the timer.
        if (!delayStartState.equals(defaultValue) && delayStartState.equals(DelayStartState.STOPPED)) {
            scheduleDelayStartService();
            return;
        }
        // While the countdown runs, nothing happens.
        if (delayStartState.equals(DelayStartState.RUNNING))
            return;
        ValueAnimator animator = colorAnimator;
        if (animator != null && animator.isRunning())
            return;

        TimerTable.TimerData state = currentTimer;
        // A zero duration becomes 1 s before starting.
        if (state.duration == 0L)
            state.duration = 1L;
        hideTimerViews();
        TimerTable.TimerData state2 = currentTimer;
        refreshTimerUi();

        //重新开始（恢复）计时
        ensureTimerFragment();
        TimerFragment host = hostCallback;
        // The host fragment restarts the timer when present. Otherwise a new TimerViewHolder is
        // built and kept in the static currentTimerTask.
        if (host != null) {
            host.startTimer(state2, true);
        } else {
            currentTimerTask = new TimerViewHolder(state2);
            currentTimerTask.setHost(getActivity());
            currentTimerTask.complete();
        }

        // A delay start that reached its end goes back to armed.
        if (isFINISHED)
            clearDelayStart();
        refreshDisplay();

        SharedPreferences sharedPref2 = this.hostActivity.getPreferences(Context.MODE_PRIVATE);
        // Lock on start applies the saved button lock again.
        if (sharedPref2.getBoolean("lockTmArray_3", false)) {
            restoreLockState(sharedPref2);
        }
    }

    /**
     * Takes the delay-start overlay off the dial and updates visibility.
     */
    private void hideTimerViews() {
        bindViews();
        if (ThemeColors.useLegacyButtons) {
            backgroundImage.setVisibility(View.VISIBLE);
        }
        timerView.hideProgress = false;
        centerNumberText.setVisibility(View.INVISIBLE);
        delayArcView.setVisibility(View.INVISIBLE);
        updateVisibility();
        if (displayMode == 1) {
            updateTextOnlyLayout();
        }
    }

    /**
     * Share of the countdown done, 0 to 1: total 3000 ms with 750 ms left gives 0.75; 0 without a
     * total.
     */
    private float getArcProgress() {
        if (delayArcView == null || delayArcView.totalMillis <= 0f)
            return 0f;

        float remainingMillis = Math.max(0f, Math.min(delayArcView.totalMillis, delayArcView.remainingMillis));
        float progress = 1f - (remainingMillis / delayArcView.totalMillis);
        return Math.max(0f, Math.min(1f, progress));
    }

    /**
     * Sizes the pill bar: height max(66 dp, 1.28 times the button + 2 times the inset). At density
     * 2 with a 113 px button and 12 px inset: height 169, bottom margin 16, side margin 73,
     * overflow 40, horizontal margin 45.
     */
    private void updateBigTimeButtonBg() {
        if (bigTimeButtonBar == null)
            return;

        int barHeight = dpToPx(74);
        ViewGroup.LayoutParams layoutParams = bigTimeButtonBar.getLayoutParams();
        if (layoutParams instanceof ConstraintLayout.LayoutParams) {
            ViewGroup.MarginLayoutParams params = (ConstraintLayout.LayoutParams) layoutParams;
            int buttonHeight = Math.round(getResources().getDimensionPixelSize(com.lansabex.stopwatch.R.dimen.bottom_btn_height) * 1.18F);
            int inset;
            if (focusMode) {
                inset = 0;
            } else {
                inset = dpToPx(6);
            }
            int minHeight = dpToPx(66);
            float buttonHeightF = buttonHeight;
            barHeight = params.height = Math.max(minHeight, Math.round(1.28F * buttonHeightF) + inset * 2);
            params.bottomMargin = Math.max(0, getDensityScaledSize() - dpToPx(8));
            int sideMargin = Math.max(dpToPx(34), Math.round(buttonHeightF * 0.65F));
            int overflow = Math.max(0, params.height - buttonHeight - (getDensityScaledSize() - params.bottomMargin));
            int horizontalMargin = Math.max(dpToPx(6), sideMargin - overflow + inset);
            params.leftMargin = horizontalMargin;
            params.rightMargin = horizontalMargin;
            params.setMarginStart(horizontalMargin);
            params.setMarginEnd(params.rightMargin);
            bigTimeButtonBar.setLayoutParams(params);
        }

        int[] colors = {0xD6292929, 0xF0070707};
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        // A corner radius of half the height makes the ends round.
        drawable.setCornerRadius(barHeight * 0.5f);
        drawable.setStroke(dpToPx(1), 0x33000000);

        bigTimeButtonBar.setBackground(drawable);
        bigTimeButtonBar.setAlpha(0.96f);
        bigTimeButtonBar.setElevation(0f);
    }

    private void applyImmersiveMode(Window window, View view) {
        // Applies only in full-screen mode. Nothing is undone when focusMode is false.
        if (focusMode) {
            view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN);
            WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, view);
            if (controller != null) {
                controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                controller.setAppearanceLightStatusBars(false);
                if (Build.VERSION.SDK_INT >= 26) {
                    controller.setAppearanceLightNavigationBars(!ThemeColors.isDarkColor(ThemeColors.backgroundColor));
                }
                controller.hide(WindowInsetsCompat.Type.systemBars());
            }
        }
    }

    private void animateTextAlpha(TextView view) {
        // The previous animator is cancelled so only one animator writes animatedAlpha at a time.
        // Progress runs from 0 to 1 over 520 ms, and it advances even when view is null.
        ValueAnimator tickAnimator = progressAnimator;
        if (tickAnimator != null) {
            tickAnimator.cancel();
        }

        progressAnimator = ValueAnimator.ofFloat(0f, 1f);
        progressAnimator.setDuration(520);
        progressAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        progressAnimator.addUpdateListener(animation -> {
            float f = (Float) animation.getAnimatedValue();
            this.animatedAlpha = f;

            if (view != null) {
                view.invalidate();
            }
        });

        progressAnimator.start();
    }

    /**
     * Bar and cutout insets in focus mode only; Insets.NONE otherwise or when no insets are found.
     */
    private Insets getBarInsets(View view, WindowInsetsCompat insets) {
        if (!focusMode) {
            return Insets.NONE;
        }
        if (insets == null) {
            insets = getRootInsets(view);
        }
        if (insets == null) {
            return Insets.NONE;
        }
        return insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
    }

    /**
     * Each mode has its own landscape layout; inflateLandscapeContent compares this value to
     * decide whether to inflate.
     */
    private int getLandscapeContentLayout() {
        int mode = displayMode;
        if (mode == 1) {
            return com.lansabex.stopwatch.R.layout.timer_landscape_content_text_only;
        }
        if (mode == 2) {
            return com.lansabex.stopwatch.R.layout.timer_landscape_content_analog_only;
        }
        return com.lansabex.stopwatch.R.layout.timer_landscape_content_hybrid;
    }

    /**
     * Start button size over the dial: radius / 3.8, or the shorter side / 7.6 before the radius
     * is known, at least 24 dp. Radius 300 gives 78 px; 0 when neither is known.
     */
    private int getCenterIconSize() {
        if (timerView != null && isAdded()) {
            int size = (int) (timerView.getRadius() / 3.8F);
            if (size <= 0 && timerView.getWidth() > 1 && timerView.getHeight() > 1) {
                size = (int) (Math.min(timerView.getWidth(), timerView.getHeight()) / 7.6F);
            }
            int minSize = (int) (getResources().getDisplayMetrics().density * 24.0F);
            if (size > 0) {
                return Math.max(minSize, size);
            }
            return size;
        }
        return 0;
    }

    /**
     * Builds the layered drawable and installs it, unless the view is not an image or legacy
     * buttons are used.
     */
    private void setIconDrawable(View view, int drawableRes, Integer color, boolean addBorder, boolean addCircle) {
        if (view instanceof ImageView && !ThemeColors.useLegacyButtons) {
            Drawable drawable = buildButtonDrawable(drawableRes, color, addBorder, addCircle);
            if (drawable != null) {
                loadNotificationListener(view, drawable);
            }
        }
    }

    private boolean isDelayStartRunning() {
        SharedPreferences preferences = this.preferences;
        if (preferences == null) {
            return false;
        }
        DelayStartState state = DelayStartState.valueOf(preferences.getString("TIMER_DELAY_START_STATE", String.valueOf(DelayStartState.INACTIVE)));
        return state == DelayStartState.RUNNING || state == DelayStartState.IN_BACKGROUND;
    }

    private int getIconTintColor(int backgroundColor) {
        if (ThemeColors.isDarkColor(backgroundColor)) {
            return Color.WHITE;
        }
        return -436207616;
    }

    /**
     * Picks the dial overlay from the delay state while the timer is stopped: counting shows the
     * countdown, armed or finished the armed view, inactive hides it.
     */
    private void updateDelayStartViews() {
        SharedPreferences preferences = this.preferences;
        if (preferences == null) {
            return;
        }
        if (timerState != TimerState.RUNNING && timerState != TimerState.PAUSED) {
            DelayStartState state = resolveDelayStartState(DelayStartState.valueOf(preferences.getString("TIMER_DELAY_START_STATE", String.valueOf(DelayStartState.INACTIVE))));
            if (state != DelayStartState.RUNNING && state != DelayStartState.IN_BACKGROUND) {
                if (state != DelayStartState.STOPPED && state != DelayStartState.FINISHED) {
                    hideTimerViews();
                    return;
                }
                cancelDelayStart();
                return;
            }
            startDelayStart();
            return;
        }
        hideTimerViews();
    }

    /**
     * Installs the drawable on an image view after clearing tints and background; in the
     * big-button layout the start button's base layer and the reset button's drawable are
     * multiplied with the accent colour.
     */
    private void loadNotificationListener(View view, Drawable drawable) {
        if (view instanceof ImageView && !ThemeColors.useLegacyButtons) {
            ImageView imageView = (ImageView) view;
            imageView.setImageTintList(null);
            imageView.setBackgroundTintList(null);
            imageView.clearColorFilter();
            imageView.setImageDrawable(drawable);
            imageView.setBackground(null);
            if (imageView == backgroundImage && isFocusSettingVisible()) {
                int tint = resolveAccentColor();
                Drawable current = imageView.getDrawable();
                if (current != null) {
                    Drawable mutable = current.mutate();
                    if (mutable instanceof LayerDrawable) {
                        LayerDrawable layers = (LayerDrawable) mutable;
                        Drawable baseLayer = layers.getDrawable(0);
                        if (baseLayer != null) {
                            baseLayer.mutate().setColorFilter(new PorterDuffColorFilter(tint, PorterDuff.Mode.MULTIPLY));
                        }
                        imageView.setImageDrawable(layers);
                    } else {
                        mutable.setColorFilter(new PorterDuffColorFilter(tint, PorterDuff.Mode.MULTIPLY));
                        imageView.setImageDrawable(mutable);
                    }
                }
                imageView.clearColorFilter();
            } else {
                imageView.clearColorFilter();
            }
            if (imageView == resetButton && isFocusSettingVisible()) {
                tintImage(imageView);
            }
            imageView.setAlpha(1.0F);
            imageView.setPadding(0, 0, 0, 0);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            layoutBottomButton(imageView);
            Drawable shown = imageView.getDrawable();
            if (shown != null) {
                shown.invalidateSelf();
            }
            imageView.invalidate();
        }
    }

    private boolean isTextOnlyMode() {
        return ThemeColors.textOnlyButtons && displayMode == 1 && !focusMode;
    }

    private int getContrastTextColor() {
        if (ThemeColors.isDarkColor(resolveAccentColor())) {
            return -1;
        }
        return -570425344;
    }

    /**
     * Bottom placement for image buttons: square at control-bar height, 16 dp up; edit and reset
     * sit max(34 dp, 0.65 times the height) in from their sides, the start button centred.
     */
    private void layoutBottomButton(ImageView button) {
        ViewGroup.LayoutParams params = button.getLayoutParams();
        if (params instanceof ConstraintLayout.LayoutParams) {
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) params;
            int bottomBtnHeight2 = getControlBarHeight();
            int margin = Math.max(dpToPx(34), Math.round(bottomBtnHeight2 * 0.65f));

            layoutParams.width = bottomBtnHeight2;
            layoutParams.height = bottomBtnHeight2;
            layoutParams.bottomMargin = getDensityScaledSize();
            layoutParams.horizontalWeight = 0f;
            layoutParams.topToTop = ConstraintLayout.LayoutParams.UNSET;
            layoutParams.topToBottom = ConstraintLayout.LayoutParams.UNSET;
            layoutParams.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
            layoutParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;

            if (button == editButton) {
                layoutParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
                layoutParams.startToEnd = ConstraintLayout.LayoutParams.UNSET;
                layoutParams.endToStart = ConstraintLayout.LayoutParams.UNSET;
                layoutParams.endToEnd = ConstraintLayout.LayoutParams.UNSET;
                layoutParams.leftMargin = margin;
                layoutParams.setMarginStart(margin);
                layoutParams.rightMargin = 0;
                layoutParams.setMarginEnd(0);
            } else if (button == resetButton) {
                layoutParams.startToStart = ConstraintLayout.LayoutParams.UNSET;
                layoutParams.startToEnd = ConstraintLayout.LayoutParams.UNSET;
                layoutParams.endToStart = ConstraintLayout.LayoutParams.UNSET;
                layoutParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
                layoutParams.rightMargin = margin;
                layoutParams.setMarginEnd(margin);
                layoutParams.leftMargin = 0;
                layoutParams.setMarginStart(0);
            } else if (button == backgroundImage) {
                layoutParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
                layoutParams.startToEnd = ConstraintLayout.LayoutParams.UNSET;
                layoutParams.endToStart = ConstraintLayout.LayoutParams.UNSET;
                layoutParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
                layoutParams.leftMargin = 0;
                layoutParams.rightMargin = 0;
                layoutParams.setMarginStart(0);
                layoutParams.setMarginEnd(0);
            }

            button.setLayoutParams(layoutParams);
        }
        button.setElevation(0f);
    }

    /**
     * Insets from the decor view, then the content view, then the given view.
     */
    private WindowInsetsCompat getRootInsets(View view) {
        if (getActivity() != null) {
            Window window = getActivity().getWindow();
            if (window != null) {
                View decorView = window.getDecorView();
                if (decorView != null) {
                    WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(decorView);
                    if (insets != null) {
                        return insets;
                    }
                }
            }
            View content = getActivity().findViewById(android.R.id.content);
            if (content != null) {
                WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(content);
                if (insets != null) {
                    return insets;
                }
            }
        }
        if (view != null) {
            return ViewCompat.getRootWindowInsets(view);
        }
        return null;
    }

    //重新计时
    private void resetAnimation() {
        // Turns the button lock off, saves that, restores the normal reset and edit icons and
        // refreshes the menu.
        isUiLocked = false;
        refreshFragment();
        saveUiLockState();

        resetButton.setImageResource(com.lansabex.stopwatch.R.drawable.ic_replay_dialog_24dp);
        editButton.setImageResource(com.lansabex.stopwatch.R.drawable.ic_edit_24dp);

        if (isFocusSettingVisible()) {
            updateFocusLayout();
        }
        MainActivity.activeInstance.invalidateOptionsMenu();
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needed for this fragment's menu callbacks to run.
        setHasOptionsMenu(true);
        return inflater.inflate(com.lansabex.stopwatch.R.layout.timer_main_fragment, container, false);
    }

    /**
     * Square dial for the portrait hybrid non-material layout: diameter min(width, height minus 6
     * dp). A 700 by 900 container at density 2 gives 700, top margin 94 and bottom margin 106.
     */
    private void layoutSquareTimerView() {
        if (!isAdded() || getView() == null || timerView == null) return;
        if (hasNoTimerView() || ThemeColors.compactLayout || displayMode != 0) return;

        if (timerContainer == null) {
            timerContainer = getView().findViewById(com.lansabex.stopwatch.R.id.timer_container);
        }
        if (timerContainer == null) return;

        int reservedBottomDp = (int) (getResources().getDisplayMetrics().density * 6.0f);

        int containerW = timerContainer.getWidth() - timerContainer.getPaddingLeft() - timerContainer.getPaddingRight();
        int containerH = timerContainer.getHeight() - timerContainer.getPaddingTop() - timerContainer.getPaddingBottom();

        // Not measured yet: layoutTimerCircle posts the same work for after layout.
        if (containerW <= 2 || containerH <= 2) {
            layoutTimerCircle();
            return;
        }

        int maxSide = Math.max(1, containerW);
        int maxHeightWithReserve = Math.max(2, containerH - reservedBottomDp);
        int diameter = Math.max(2, Math.min(maxSide, maxHeightWithReserve));

        int extraVertical = Math.max(0, containerH - diameter - reservedBottomDp);
        int topMargin = extraVertical / 2;
        int bottomMargin = (extraVertical - topMargin) + reservedBottomDp;

        ViewGroup.LayoutParams rawParams = timerView.getLayoutParams();
        if (!(rawParams instanceof ConstraintLayout.LayoutParams)) return;

        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) rawParams;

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

        params.width = diameter;
        params.height = diameter;

        params.horizontalBias = 0.5f;
        params.verticalBias = 0.5f;

        timerView.setLayoutParams(params);
        syncDelayStartLayout();
        layoutTimerCircle();
    }

    private boolean hasNoTimerView() {
        // True only when isAdded() holds and the orientation is landscape.
        return isAdded() && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    private boolean isLandscapeMode() {
        return hasNoTimerView() && displayMode == 1 && !focusMode;
    }

    private boolean isPortraitActive() {
        return isTextOnlyMode() && !hasNoTimerView();
    }

    /**
     * MainActivity supplies its own computation; any other host uses system bars and cutout.
     */
    private Insets onApplyWindowInsets(View v, WindowInsetsCompat insets) {
        if (getActivity() instanceof MainActivity) {
            return ((MainActivity) getActivity()).computeStatusInsets(v, insets);
        }
        if (insets == null) return Insets.NONE;
        return insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
    }

    private boolean isRunningMode() {
        return !ThemeColors.compactLayout && displayMode == 1;
    }

    private void applyConstraintSet() {
        if (hasConstraintSet && constraintSet != null && timerContainer != null) {
            constraintSet.applyTo(timerContainer);
            timerContainer.requestLayout();
        }
    }

    /**
     * Writes the saved original heights, bottom margins and paddings back to both side buttons.
     */
    private void restoreButtonLayouts() {
        if (editButton != null && buttonAdjusted) {
            ViewGroup.LayoutParams lp = editButton.getLayoutParams();
            if (lp instanceof ConstraintLayout.LayoutParams) {
                ConstraintLayout.LayoutParams b = (ConstraintLayout.LayoutParams) lp;
                b.height = bottomButtonHeight;
                b.bottomMargin = bottomButtonBottomMargin;
                editButton.setLayoutParams(b);
            }
            editButton.setPadding(buttonPaddingLeft, buttonPaddingTop, buttonPaddingRight, buttonPaddingBottom);
        }

        if (resetButton != null && hasSavedButtonLayout) {
            ViewGroup.LayoutParams oldLp = resetButton.getLayoutParams();
            if (oldLp instanceof ConstraintLayout.LayoutParams) {
                ConstraintLayout.LayoutParams b = (ConstraintLayout.LayoutParams) oldLp;
                b.height = bottomBtnHeight;
                b.bottomMargin = bottomMarginBase;
                resetButton.setLayoutParams(b);
            }
            resetButton.setPadding(savedPaddingLeft, savedPaddingTop, savedPaddingRight, savedPaddingBottom);
        }
        animatingFlag = false;
    }

    /**
     * Loads the timer whose id is stored in timerPrefs, falling back to the first row.
     */
    public final void initTimer() {
        if (getContext() == null) {
            return;
        }

        TimerTable dbHelper = new TimerTable(ThemeColors.getDatabase(getContext()));
        Cursor cursor = dbHelper.query(TimerTable.TimerData.COLUMNS, null, null, null);
        SharedPreferences prefs = getContext().getSharedPreferences("timerPrefs", Context.MODE_PRIVATE);
        long selectedId = prefs.getLong("selectedTimerId", 1L);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            int idIndex = cursor.getColumnIndex("_id");
            if (idIndex != -1 && cursor.getInt(idIndex) == selectedId) {
                break;
            }
            cursor.moveToNext();
        }
        // No row matched the stored id, so the first row is selected instead.
        if (cursor.isAfterLast()) {
            cursor.moveToFirst();
        }

        if (cursor.getCount() > 0) {
            currentTimer = new TimerTable.TimerData(cursor);
        } else if (ThemeColors.databaseExists(getContext(), "sw2")) {
            List presets = ThemeColors.getPresetDatabase(getContext()).loadPresets();
            if (presets.isEmpty()) {
                TimerTable.TimerData defaultTimer = TimerTable.TimerData.fromBundle(createTimerBundle());
                // Each insert goes after the current highest sort order.
                defaultTimer.sortOrder = dbHelper.getMaxSortOrder() + 1;
                dbHelper.insert(defaultTimer);
                currentTimer = defaultTimer;
            } else {
                for (int i = 0; i < presets.size(); i++) {
                    Bundle bundle = buildTimerBundle(((PresetDatabase.PresetOld) presets.get(i)).getLabel(), ((PresetDatabase.PresetOld) presets.get(i)).getTime() / 1000L);
                    TimerTable.TimerData timerData = TimerTable.TimerData.fromBundle(bundle);
                    timerData.sortOrder = dbHelper.getMaxSortOrder() + 1;
                    dbHelper.insert(timerData);
                    if (i == 0) {
                        currentTimer = timerData;
                    }
                }
            }
        } else {
            TimerTable.TimerData defaultTimer = TimerTable.TimerData.fromBundle(createTimerBundle());
            defaultTimer.sortOrder = dbHelper.getMaxSortOrder() + 1;
            dbHelper.insert(defaultTimer);
            currentTimer = defaultTimer;
        }
        cursor.close();
        // The task is bound to this fragment and the activity.
        currentTimerTask = new TimerViewHolder(currentTimer, this);
        currentTimerTask.setHost(getActivity());
    }

    /**
     * Returns null when getContext() is null or when either the gradient or the ring drawable is missing.
     */
    public final Drawable createButtonBackground(int color) {
        if (getContext() == null) {
            return null;
        }
        Drawable baseGradient = createGradDrawable(color);
        Drawable ring = createRingDrawable(color);
        if (baseGradient == null || ring == null) {
            return null;
        }
        Drawable sweep = ContextCompat.getDrawable(getContext(), com.lansabex.stopwatch.R.drawable.start_btn_shine);
        Drawable progress = new ProgressArcDrawable(color);
        Drawable[] layers;
        boolean sweepLayer;
        int progressIndex;
        // Layers: gradient, optional shine, ring icon, progress arc.
        if (sweep != null) {
            layers = new Drawable[]{baseGradient, sweep.mutate(), ring, progress};
            sweepLayer = true;
            progressIndex = 3;
        } else {
            layers = new Drawable[]{baseGradient, ring, progress};
            sweepLayer = false;
            progressIndex = 2;
        }

        LayerDrawable layerDrawable = new LayerDrawable(layers);
        int h = Math.max(1, getControlBarHeight());
        int dp = dpToPx(15);
        // Ring inset is 15 dp plus 32% of the bar height: 30 + 36 = 66 px at density 2 and height
        // 113; the arc keeps the full bounds.
        int swept = Math.round(h * 0.32f);

        if (sweepLayer) {
            layerDrawable.setLayerInset(0, dp, dp, dp, dp);
            layerDrawable.setLayerInset(1, dp, dp, dp, dp);
            int insetTotal = dp + swept;
            layerDrawable.setLayerInset(2, insetTotal, insetTotal, insetTotal, insetTotal);
        } else {
            layerDrawable.setLayerInset(0, dp, dp, dp, dp);
            int insetTotal = dp + swept;
            layerDrawable.setLayerInset(1, insetTotal, insetTotal, insetTotal, insetTotal);
        }
        layerDrawable.setLayerInset(progressIndex, 0, 0, 0, 0);

        return layerDrawable;
    }

    /**
     * Width of prefix plus main text at a reference size. The prefix counts at 28% because
     * applyPartialSizeSpan draws it at 0.28 of the size: main 500 and prefix 40 give 511.2.
     */
    public final float measureTextWidth(TextPaint paint, String fullText, String mainText) {
        float mainWidth = measureSpacedText(paint, mainText);
        if (fullText == null || fullText.isEmpty()) {
            return mainWidth;
        }
        if (ThemeColors.measureCombined) {
            return measureSpacedText(paint, fullText + mainText);
        }
        float fullWidth = measureSpacedText(paint, fullText);
        return Math.max(1.0f, mainWidth + (fullWidth * 0.28f));
    }

    /**
     * Shows the title in the toolbar when page 2 is current, computes colorOverride and writes the
     * full duration into lapView.
     */
    public void updateDisplay(String title, Long durationSeconds) {
        MainActivity.currentTitle = title;
        if (MainActivity.viewPager.getCurrentItem() == 2) {
            MainActivity.toolbar.setTitle(title);
        }
        int background = ThemeColors.backgroundColor;
        int timerColor = currentTimer.color;
        // A colour equal to the background is lightened 30% when dark, otherwise darkened.
        if (background == timerColor) {
            if (ThemeColors.isDarkColor(timerColor)) {
                colorOverride = ThemeColors.lighten(currentTimer.color, 0.3f);
            } else {
                colorOverride = ThemeColors.darken(currentTimer.color);
            }
        } else {
            colorOverride = timerColor;
        }
        ThemeColors.setTimeText(ThemeColors.formatTime(durationSeconds * 1000L), lapView, colorOverride, false);
        if (isFocusSettingVisible()) {
            updateFocusLayout();
        }
        updateInfoText();
    }

    /**
     * Entry point for each new time value: stores it for replay, plays the tick, then renders it
     * by displayMode.
     */
    public void updateTimeText(String text, Long valueMillis, boolean flash) {
        if (colorOverride == 0) {
            TimerTable.TimerData timer = currentTimer;
            updateDisplay(timer.name, timer.duration);
        }
        
        defaultTimeText = text;
        displayMillis = valueMillis != null ? valueMillis : 0L;
        valueMillis = displayMillis;
        forceText = flash;
		ThemeColors.timerColor = colorOverride;
        long remainingSeconds = Math.abs(valueMillis) / 1000L;
        if (timerState == TimerState.RUNNING) {
            // Play the tick once per new second while running, only when enabled
            // and the timer page (item 2) is shown.
            long second = remainingSeconds;
            if (second != elapsedMillis && ThemeColors.tickEnabled) {
				if (isResumed() && MainActivity.viewPager.getCurrentItem() == 2) {
					elapsedMillis = second;
					ThemeColors.playTickSound(getContext(), PreferenceManager.getDefaultSharedPreferences(getContext()).getString("tick_sound_key", "none"));
				}
            }
        } else {
            elapsedMillis = remainingSeconds;
        }
        
        // Mode 1: the countdown number while a delay is pending, otherwise one line in landscape
        // or several lines in portrait.
        if (displayMode == 1) {
            if (isDelayStartPending()) {
                updateDelayCountdown(getDelayStartMillis());
            } else {
                if (hasNoTimerView()) {
                    resetDigitScale();
                    updateSingleLine(text, flash);
                } else {
                    resetDigitScale();
                    updateMultiLine(text, flash);
                }
            }
            if (this.timerView != null) {
                HSTimerMaterialView hSTimerMaterialView = this.timerView;
                hSTimerMaterialView.elapsedMillis = valueMillis;
                if (timerState != TimerState.STOPPED) {
                    this.timerView.setProgress(valueMillis, currentTimer.duration * 1000L, currentTimer.isRunning(), currentTimer.isPausing(), colorOverride, flash);
                } else {
                    this.timerView.setProgress(valueMillis, currentTimer.duration * 1000L, false, false, colorOverride, flash);
                }
            }
            updateInfoText();
        } else if (displayMode == 2) {
            hideViews();
            resetDigitScale();
            cancelFlipAnimation();
            if (this.timerView != null) {
                HSTimerMaterialView hSTimerMaterialView = this.timerView;
                hSTimerMaterialView.elapsedMillis = valueMillis;
                if (timerState != TimerState.STOPPED) {
                    this.timerView.setProgress(valueMillis, currentTimer.duration * 1000L, currentTimer.isRunning(), currentTimer.isPausing(), colorOverride, flash);
                } else {
                    this.timerView.setProgress(valueMillis, currentTimer.duration * 1000L, false, false, colorOverride, flash);
                }
            }
        } else {
            // Mode 0: text and dial.
            resetDigitScale();
            cancelFlipAnimation();
            resetTextViews();
            if (isAdded() && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (timerText != null) {
                    ThemeColors.setTimeText(text, timerText, timerText.getCurrentTextColor(), flash);
                }
                if (timerSetText != null) {
                    String limitText = ThemeColors.formatTime(currentTimer.duration * 1000L);
                    ThemeColors.setTimeText(limitText, timerSetText, colorOverride, false);
                }
                if (secondsLabel != null) {
                    secondsLabel.setTextColor(colorOverride);
                }
                if (secondaryText != null) {
                    if (timerText != null && timerText.getTextSize() > 0f) {
                        secondaryText.setTextSize(TypedValue.COMPLEX_UNIT_PX, timerText.getTextSize());
                    }
                    ThemeColors.setTimeText(text, secondaryText, colorOverride, false);
                }
            } else {
                if (timerText != null) {
                    ThemeColors.setTimeText(text, timerText, colorOverride, flash);
                }
            }
            // Full run length over the repeats done so far: duration times (loopCount + 1).
            long totalLimitMillis = currentTimer.duration * (currentTimer.loopCount + 1L) * 1000L;
            if (elapsedText != null) {
                long deadline = currentTimer.deadline;
                // Before the deadline the line shows total minus value: 60 s with loopCount 1 and
                // 45000 ms gives 75000 ms.
                if (System.currentTimeMillis() < deadline) {
                    long remaining = totalLimitMillis - valueMillis;
                    ThemeColors.setTimeText(ThemeColors.formatTime(remaining), elapsedText, colorOverride, false);
                } 
                else {
					// After the deadline: total plus value, minus one duration once the set loops
					// are reached; a stopped timer shows 0.
					long totalLoop =  currentTimer.loopCount >= currentTimer.loopTotal && currentTimer.loopTotal != 0L && currentTimer.loopTotal != -1L ? currentTimer.duration * 1000L : 0L;
                    if (timerState != TimerState.STOPPED) {
                        long finish = totalLimitMillis + valueMillis - totalLoop;
                        ThemeColors.setTimeText(ThemeColors.formatTime(finish), elapsedText, colorOverride, false);
                    } 
                    else {
                        ThemeColors.setTimeText(ThemeColors.formatTime(0L), elapsedText, colorOverride, false);
                    }
                }
            }
            if (this.timerView != null) {
                HSTimerMaterialView hSTimerMaterialView = this.timerView;
                hSTimerMaterialView.elapsedMillis = valueMillis;
                if (timerState != TimerState.STOPPED) {
                    this.timerView.setProgress(valueMillis, currentTimer.duration * 1000L, currentTimer.isRunning(), currentTimer.isPausing(), colorOverride, flash);
                } else {
                    this.timerView.setProgress(valueMillis, currentTimer.duration * 1000L, false, false, colorOverride, flash);
                }
            }
            updateInfoText();
        }
    }

    /**
     * Repeat text from ThemeColors.formatLoopInfo, or "0 / 0" without a timer or repeats.
     */
    public final CharSequence getProgressText() {
        TimerTable.TimerData timer = currentTimer;
        if (timer == null) {
            return "0 / 0";
        }
        long loopTotal = timer.loopTotal;
        if (ThemeColors.hasLoops(loopTotal)) {
            boolean running = timerState == TimerState.RUNNING || timerState == TimerState.PAUSED;
            return ThemeColors.formatLoopInfo(currentTimer.loopCount, loopTotal, running);
        }
        return "0 / 0";
    }

    /**
     * Back to armed: state STOPPED, saved remaining time 0, widgets refreshed; nothing happens
     * without preferences.
     */
    public final void clearDelayStart() {
        SharedPreferences prefs = preferences;
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            DelayStartState stopped = DelayStartState.STOPPED;
            editor.putString("TIMER_DELAY_START_STATE", String.valueOf(stopped));
            editor.putLong("TIMER_DELAY_REMAINING_MILLIS", 0L);
            editor.apply();
            delayStartState = stopped;
            Context context = getContext();
            if (context != null) {
                TimerWidgetProvider.updateAllWidgets(context.getApplicationContext());
            }
        }
    }

    public final void disableClick(TextView textView) {
		if (textView == null) {
			return;
		}
		textView.setOnClickListener(null);
		textView.setClickable(false);
	}

    /**
     * Time texts take no taps, so touches reach the container's listener.
     */
    public final void clearViewClicks() {
        disableClick(timerText);
        disableClick(secondaryText);
        if (flipRepeatCard != null) {
            flipRepeatCard.setOnClickListener(null);
            flipRepeatCard.setClickable(false);
        }
    }

    public final void setupTouchArea() {
        if (timerContainer == null) return;
        // The container gets the theme background and is clickable so performClick has a target.
        timerContainer.setBackgroundColor(ThemeColors.backgroundColor);
        timerContainer.setClickable(true);
        // In focus mode every ACTION_UP is consumed; when handleStartClickIfAllowed() handles it,
        // showUnlockDialog and performClick are not called. All other events return false and
        // fall through to normal handling.
        timerContainer.setOnTouchListener((v, event) -> {
            int action = event.getActionMasked();
            if (focusMode && action == MotionEvent.ACTION_UP) {
                if (handleStartClickIfAllowed()) {
                    return true;
                }
                showUnlockDialog();
                v.performClick();
                return true;
            }
            if (action == MotionEvent.ACTION_UP && isFocusSettingVisible()) {
                v.performClick();
                return true;
            }
            return false;
        });
    }

    /**
     * Applies the last computed row position again.
     */
    public final void updateFocusLayout() {
        layoutTimerText(dragStartX, dragStartY);
    }

    /**
     * Puts the repeat row under the time text and moves it to timerText's left plus dx (at least
     * 0) and down by dy; only when hasRequiredViews holds.
     */
    public final void layoutTimerText(float dx, float dy) {
        if (!hasRequiredViews()) {
            return;
        }

        if (flipRepeatRow.getLayoutParams() instanceof ConstraintLayout.LayoutParams) {
            ConstraintLayout.LayoutParams rowParams = (ConstraintLayout.LayoutParams) flipRepeatRow.getLayoutParams();
            rowParams.topToTop = ConstraintLayout.LayoutParams.UNSET;
            rowParams.topToBottom = com.lansabex.stopwatch.R.id.txt_timer;
            rowParams.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
            rowParams.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;
            rowParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
            rowParams.startToEnd = ConstraintLayout.LayoutParams.UNSET;
            rowParams.endToStart = ConstraintLayout.LayoutParams.UNSET;
            rowParams.endToEnd = ConstraintLayout.LayoutParams.UNSET;
            rowParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            rowParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            rowParams.leftMargin = 0;
            rowParams.rightMargin = 0;
            rowParams.topMargin = 0;
            rowParams.bottomMargin = 0;
            rowParams.horizontalBias = 0.0f;
            rowParams.verticalBias = 0.5f;
            flipRepeatRow.setLayoutParams(rowParams);
        }

        if (flipRepeatCard.getLayoutParams() instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams cardParams = (LinearLayout.LayoutParams) flipRepeatCard.getLayoutParams();
            cardParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            cardParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            flipRepeatCard.setLayoutParams(cardParams);
        }
        flipRepeatCard.setBackground(null);
        flipRepeatCard.setPadding(0, 0, 0, 0);
        flipRepeatCard.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        flipRepeatCard.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);

        float targetX = (timerText != null ? timerText.getLeft() : 0.0f) + dx;
        flipRepeatRow.setTranslationX(Math.max(0.0f, targetX));
        flipRepeatRow.setTranslationY(dy);
    }

    public final boolean isAttached() {
        return isAdded() && getContext() != null;
    }

    public final void hideViews() {
        if (timerText != null) timerText.setVisibility(View.GONE);
        if (secondaryText != null) secondaryText.setVisibility(View.GONE);
        if (hoursSecondsLabel != null) hoursSecondsLabel.setVisibility(View.GONE);
        if (secondsLabel != null) secondsLabel.setVisibility(View.GONE);
        if (timerSetTitle != null) timerSetTitle.setVisibility(View.GONE);
        if (timerSetText != null) timerSetText.setVisibility(View.GONE);
        if (elapsedLabel != null) elapsedLabel.setVisibility(View.GONE);
        if (elapsedText != null) elapsedText.setVisibility(View.GONE);
        if (lapView != null) lapView.setVisibility(View.GONE);
        if (timerSeparator != null) timerSeparator.setVisibility(View.GONE);
    }

    public final boolean isTimerActive() {
        return timerState == TimerState.RUNNING || timerState == TimerState.PAUSED;
    }

    @Override
    public void onDestroy() {
		// Last widget write before the fragment goes.
		refreshDisplay();
		
		if (getActivity() != null && getActivity().getWindow() != null) {
            View decorView = getActivity().getWindow().getDecorView();
            if (decorView != null) {
                // Removes the UI visibility listener before super.onDestroy() so the decor view no longer
                // refers to this fragment.
                decorView.setOnSystemUiVisibilityChangeListener(null);
            }
        }
        systemUiListener = null;
        unregisterDelayReceiver();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the reset sweep when the view goes.
        ValueAnimator runningAnimator = this.animator;
        if (runningAnimator != null) {
            runningAnimator.cancel();
        }
    }

  /**
   * Runs the action configured for the volume up or down key
   *
   * @param keyCode code of the pressed key.
   */
  public void handleVolumeKey(int keyCode) {
    // Other keys are ignored.
    if (keyCode != KeyEvent.KEYCODE_VOLUME_DOWN && keyCode != KeyEvent.KEYCODE_VOLUME_UP) return;

    final String action = keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ? MainActivity.volumeDownTimer : MainActivity.volumeUpTimer;
    // Arrow cases do not fall through; an unknown action leaves the text as it was and still shows
    // it.
    switch (action) {
      case "start_pause" -> {
        if (timerState.equals(TimerState.RUNNING)) {
          stopTimerAndSave();
          snackbarVolume.setText(getResources().getString(R.string.pause));
        } else if (timerState.equals(TimerState.PAUSED)) {
          restoreAfterResume();
          snackbarVolume.setText(getResources().getString(R.string.resume));
        } else if (timerState.equals(TimerState.STOPPED)) {
          restoreTimerState();
          snackbarVolume.setText(getResources().getString(R.string.start));
        }
      }
      case "1min" -> {
        snackbarVolume.setText("+1 min");
        addDuration(60, snackbarVolume);
      }
      case "none" -> snackbarVolume.setText(getResources().getString(R.string.none));
      case "15sec" -> {
        snackbarVolume.setText("+15 sec");
        addDuration(15, snackbarVolume);
      }
      case "restart" -> {
        finishTimer(false);
        resetAnimation();

        if (MainActivity.resetBeep) ThemeColors.handleTimerAction(getContext());

        snackbarVolume.setText(getResources().getString(R.string.reset));
      }
      default -> {
      }
    }

    snackbarVolume.show();
  }

  /**
   * Sizes time text spans: with no leading part (highlightStart 0) or uniform sizing everything up
   * to highlightEnd gets largeSp; otherwise the leading part gets 28%. With size 200 and a
   * one-character prefix, [0, 1) is 56 px and the rest 200 px.
   */
  public final void applyPartialSizeSpan(SpannableStringBuilder span, float largeSp, int highlightStart, int highlightEnd) {
    if (highlightEnd > 0) {
      int safeStart = Math.max(0, Math.min(highlightStart, highlightEnd));
      if (safeStart <= 0 || ThemeColors.uniformTimeSize) {
        span.setSpan(new AbsoluteSizeSpan((int) largeSp), 0, highlightEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return;
      }

      if (safeStart > 0) {
        // The leading part is drawn at a reduced size
        span.setSpan(new AbsoluteSizeSpan(Math.max(1, Math.round(0.28f * largeSp))), 0, safeStart, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      }
      if (safeStart < highlightEnd) {
        span.setSpan(new AbsoluteSizeSpan((int) largeSp), safeStart, highlightEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      }
    }
  }

  /**
   * A finished delay with a stopped timer is reset to armed and reported as STOPPED; other states
   * pass through.
   */
  public final DelayStartState resolveDelayStartState(DelayStartState state) {
    if (state == DelayStartState.FINISHED && timerState == TimerState.STOPPED) {
      clearDelayStart();
      return DelayStartState.STOPPED;
    }
    return state;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.action_lock_timers) {
      showLockButtonsDialog();
    } else if (item.getItemId() == R.id.action_delay_countdown) {
      showDelayStartDialog();
    } else if (item.getItemId() == R.id.menu_focus_mode) {
      requestStart();
    } else if (item.getItemId() == R.id.menu_focus_layout) {
      showViewModeDialog();
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Stores the edit button's original size, margins and padding once.
   */
  public final void cacheBottomButtonLayout() {
    if (editButton == null || buttonLayoutSaved) return;

    ViewGroup.LayoutParams p = editButton.getLayoutParams();
    if (p instanceof ConstraintLayout.LayoutParams) {
      ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) p;
      bottomButtonWidth = lp.width;
      bottomButtonHeight = lp.height;
      bottomButtonLeftMargin = lp.leftMargin;
      bottomButtonBottomMargin = lp.bottomMargin;
      bottomButtonStartMargin = lp.getMarginStart();
    } else {
      bottomButtonWidth = getResources().getDimensionPixelSize(R.dimen.bottom_btn_width);
      bottomButtonHeight = getResources().getDimensionPixelSize(R.dimen.bottom_btn_height);
      bottomButtonLeftMargin = 0;
      bottomButtonBottomMargin = 0;
      bottomButtonStartMargin = 0;
    }

    buttonPaddingLeft = editButton.getPaddingLeft();
    buttonPaddingTop = editButton.getPaddingTop();
    buttonPaddingRight = editButton.getPaddingRight();
    buttonPaddingBottom = editButton.getPaddingBottom();
    buttonLayoutSaved = true;
  }

  /**
   * Keeps the arc colour equal to the timer colour; redraws only on a change.
   */
  public final void refreshTimerUi() {
    if (delayArcView != null) {
      int accent = (currentTimer != null) ? currentTimer.color : ThemeColors.accentColor;
      if (delayArcView.arcColor != accent) {
        delayArcView.arcColor = accent;
        delayArcView.invalidate();
      }
    }
  }

  /**
   * Splits a time text of the form "h:mm:ss[.fraction]" into its parts
   *
   * @param text the time text, optionally starting with a sign.
   * @return the parts, or null when the text can't be parsed.
   */
  public final DisplayRow parseTime(String text) {
    if (text == null) return null;
    String trimmed = text.trim();
    if (trimmed.isEmpty()) return null;

    // One leading sign is dropped before splitting, and fields after the third are ignored.
    // "1:02:03.45" gives "1", "02", "03" and ".45".
    String[] parts = (trimmed.startsWith("+") || trimmed.startsWith("-") ? trimmed.substring(1) : trimmed).split(":");
    if (parts.length < 3) return null;

    String hourText = parts[0].trim();
    String minuteText = parts[1].trim();
    String secondText = parts[2].trim();
    if (!hourText.isEmpty() && !minuteText.isEmpty() && !secondText.isEmpty()) {
      int dotIndex = secondText.indexOf('.');
      String fraction;
      if (dotIndex >= 0) {
        fraction = secondText.substring(dotIndex);
        secondText = secondText.substring(0, dotIndex);
      } else {
        fraction = "";
      }
      try {
        int hours = Integer.parseInt(hourText);
        int minutes = Integer.parseInt(minuteText);
        int seconds = Integer.parseInt(secondText);
        // Negative minutes or seconds are rejected; the hour is not range-checked.
        if (minutes >= 0 && seconds >= 0) {
          return new DisplayRow(hourText,
                  String.format(Locale.US, "%02d", minutes),
                  String.format(Locale.US, "%02d", seconds),
                  fraction, !fraction.isEmpty(), hours, minutes);
        }
      } catch (NumberFormatException ignored) {
      }
    }
    return null;
  }

  @Override
  public void onPause() {
    super.onPause();
    // A running countdown is marked IN_BACKGROUND; refreshControlStyles turns it back to RUNNING
    // on return.
    if (!delayStartState.equals(DelayStartState.INACTIVE)) {
      if (delayStartState.equals(DelayStartState.RUNNING)) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("TIMER_DELAY_START_STATE", String.valueOf(DelayStartState.IN_BACKGROUND));
        editor.apply();
      }
    }
    // The hold action is dropped together with the sensor.
    if (sensorManager != null) {
      sensorManager.unregisterListener(this);
      handler.removeCallbacks(actionRunnable);
    }
  }

  /**
   * Shows a lock icon for each saved locked button and turns the lock on if any is; it never turns
   * the lock off, which resetAnimation does.
   */
  public void restoreLockState(SharedPreferences pref) {

    if (pref.getBoolean("lockTmArray_0", false)) {
      backgroundImage.setAlpha(0.5f);
      backgroundImage.setImageResource(R.drawable.baseline_lock_24);
      isUiLocked = true;
    }
    if (pref.getBoolean("lockTmArray_1", false)) {
      resetButton.setImageResource(R.drawable.outline_lock_24);
      isUiLocked = true;
    }
    if (pref.getBoolean("lockTmArray_2", false)) {
      editButton.setImageResource(R.drawable.outline_lock_24);
      isUiLocked = true;
    }

    if (isUiLocked) {
      hostActivity.invalidateOptionsMenu();

      saveUiLockState();
    }

  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);
    // While locked, the menu item shows a lock icon in the timer colour.
    if (isUiLocked) {
      try {
        MenuItem item = menu.findItem(R.id.action_lock_timers);
        item.setIcon(R.drawable.outline_lock_24);
        menu.findItem(R.id.action_lock_timers).getIcon().mutate().setTint(currentTimer.color);
      } catch (Exception unused) {
        Log.e("Timer", "onPrepareOptionsMenu error");
      }
    }
  }

  /**
   * Finds the centre number and arc through the activity when they are not bound yet.
   */
  public final void bindViews() {
    if (centerNumberText == null) {
      centerNumberText = hostActivity.findViewById(R.id.center_number_timer);
      updateTextSizeCache();
    }

    if (delayArcView == null) delayArcView = hostActivity.findViewById(R.id.timer_delay_arc);
    refreshTimerUi();
  }

  /**
   * Grows the edit button downwards by the given inset while keeping its content in place
   *
   * @param inset extra height in pixels.
   */
  public final void applyBottomInset(int inset) {
    // Height 96 and inset 20 give height 116, a bottom margin 20 smaller and 20 more bottom
    // padding.
    ViewGroup.LayoutParams p = editButton.getLayoutParams();
    if (!(p instanceof ConstraintLayout.LayoutParams)) return;

    int height = bottomButtonHeight <= 0 ? getResources().getDimensionPixelSize(R.dimen.bottom_btn_height) : bottomButtonHeight;
    ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) p;
    lp.height = height + inset;
    lp.bottomMargin = bottomButtonBottomMargin - inset;
    editButton.setLayoutParams(lp);
    editButton.setPadding(buttonPaddingLeft, buttonPaddingTop, buttonPaddingRight, buttonPaddingBottom + inset);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Falls back to the current activity when hostActivity is not set.
    if (hostActivity == null) hostActivity = getActivity();
    if (getActivity() != null) {
      View rootView = null;
      int tvResId = 0;
      // Both shortcut snackbars attach to the content view and use its snackbar_text view.
      if (MainActivity.proximityTimer || MainActivity.volumeTimer) {
        rootView = getActivity().findViewById(android.R.id.content);
        tvResId = R.id.snackbar_text;
      }

      if (MainActivity.proximityTimer) {
        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
          Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
          sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
        // Proximity snackbar; actionRunnable builds a fresh one for the hold action.
        snackbar = Snackbar.make(rootView, "Proximity shortcut", 2000);
        View snackbarLayout = snackbar.getView();
        statusText = snackbarLayout.findViewById(tvResId);
        statusText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_pan_tool_24dp, 0, 0, 0);
        snackbarLayout.getBackground().setTint(ThemeColors.snackbarColor);
        statusText.setCompoundDrawablePadding(50);
        snackbarLayout.setClickable(false);
      }

      if (MainActivity.volumeTimer) {
        snackbarVolume = Snackbar.make(rootView, "None", 2000);
        View snackbarLayoutvolume = snackbarVolume.getView();
        TextView statusTextvolume = snackbarLayoutvolume.findViewById(tvResId);
        statusTextvolume.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_volume_up_24dp, 0, 0, 0);
        statusTextvolume.setTextColor(Color.WHITE);
        snackbarLayoutvolume.getBackground().setTint(ThemeColors.snackbarColor);
        statusTextvolume.setCompoundDrawablePadding(50);
        snackbarLayoutvolume.setClickable(false);
      }
    }

    /* Refresh fragment */
    // The dial builds its style-dependent drawables in initLayout (see HSTimerMaterialView).
    if (timerView != null) timerView.initLayout();
    refreshFragment();
    // currentTimer must be set by this point, because its name and duration are read without a
    // null check.
    TimerTable.TimerData timer = currentTimer;
    updateDisplay(timer.name, timer.duration);
    applyFocusMode(focusMode, false);

    // Get the restore state from the activity
    SharedPreferences pref = getActivity().getPreferences(Context.MODE_PRIVATE);
    // A saved lock is restored on each resume.
    if (pref.getBoolean("tmUiLocked", false)) restoreLockState(pref);

    // Guarded, so repeated resumes register only once.
    registerDelayStartReceiver();
  }

  /**
   * Square dial for portrait hybrid layouts, posted so the container is measured; same arithmetic
   * as layoutSquareTimerView.
   */
  public final void layoutTimerCircle() {
    if (timerView == null || ThemeColors.compactLayout) return;
    timerView.post(() -> {
      if (!isAdded() || ThemeColors.focusLayout || displayMode != 0 || timerView == null || ThemeColors.compactLayout) return;

      if (timerContainer == null && getView() != null) {
        timerContainer = getView().findViewById(R.id.timer_container);
      }
      if (timerContainer == null) return;

      int availableWidth = timerContainer.getWidth();
      availableWidth -= timerContainer.getPaddingLeft();
      availableWidth -= timerContainer.getPaddingRight();

      int availableHeight = timerContainer.getHeight();
      availableHeight -= timerContainer.getPaddingTop();
      availableHeight -= timerContainer.getPaddingBottom();
      if (availableWidth <= 2 || availableHeight <= 2) return;

      int gap = (int) (getResources().getDisplayMetrics().density * 6f);
      int maxByWidth = Math.max(1, availableWidth);
      int maxByHeight = Math.max(2, availableHeight - gap);
      int size = Math.max(2, Math.min(maxByWidth, maxByHeight));
      int remainingHeight = Math.max(0, availableHeight - size - gap);
      int topMargin = remainingHeight / 2;
      int bottomMargin = remainingHeight - topMargin + gap;

      ViewGroup.LayoutParams p = timerView.getLayoutParams();
      if (p instanceof ConstraintLayout.LayoutParams) {
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) p;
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
        lp.width = size;
        lp.height = size;
        lp.horizontalBias = 0.5f;
        lp.verticalBias = 0.5f;
        timerView.setLayoutParams(lp);

        syncDelayStartLayout();
      }
    });
  }

  /**
   * Edit and reset side by side at the bottom, equal width (weight 1), 16 dp from the sides with a
   * 10 dp gap split between them, 52 dp high; the start button is hidden.
   */
  public final void layoutControlButtons() {
    if (resetButton == null || editButton == null) return;
    int side = dpToPx(16);
    int gap = dpToPx(10);
    int bottom = getDensityScaledSize();
    int height = dpToPx(52);

    ViewGroup.LayoutParams editParams = editButton.getLayoutParams();
    if (editParams instanceof ConstraintLayout.LayoutParams) {
      ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) editParams;
      lp.topToTop = ConstraintLayout.LayoutParams.UNSET;
      lp.topToBottom = ConstraintLayout.LayoutParams.UNSET;
      lp.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
      lp.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
      lp.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
      lp.startToEnd = ConstraintLayout.LayoutParams.UNSET;
      lp.endToStart = R.id.btn_reset;
      lp.endToEnd = ConstraintLayout.LayoutParams.UNSET;
      lp.leftMargin = side;
      lp.rightMargin = gap / 2;
      lp.topMargin = 0;
      lp.bottomMargin = bottom;
      lp.width = ConstraintLayout.LayoutParams.MATCH_CONSTRAINT;
      lp.height = height;
      lp.horizontalWeight = 1.0f;
      editButton.setLayoutParams(lp);
    }

    ViewGroup.LayoutParams resetParams = resetButton.getLayoutParams();
    if (resetParams instanceof ConstraintLayout.LayoutParams) {
      ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) resetParams;
      lp.topToTop = ConstraintLayout.LayoutParams.UNSET;
      lp.topToBottom = ConstraintLayout.LayoutParams.UNSET;
      lp.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
      lp.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
      lp.startToStart = ConstraintLayout.LayoutParams.UNSET;
      lp.startToEnd = R.id.btn_edit;
      lp.endToStart = ConstraintLayout.LayoutParams.UNSET;
      lp.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
      lp.leftMargin = gap / 2;
      lp.rightMargin = side;
      lp.topMargin = 0;
      lp.bottomMargin = bottom;
      lp.width = ConstraintLayout.LayoutParams.MATCH_CONSTRAINT;
      lp.height = height;
      lp.horizontalWeight = 1.0f;
      resetButton.setLayoutParams(lp);
    }
    editButton.setVisibility(View.VISIBLE);
    resetButton.setVisibility(View.VISIBLE);
    if (backgroundImage != null) backgroundImage.setVisibility(View.GONE);
  }

  /**
   * Multiplies the drawable, or the first layer of a LayerDrawable, with the accent colour, then
   * clears the view's own filter.
   */
  public final void tintImage(ImageView v) {
    Drawable d = v.getDrawable();
    if (d == null) return;
    int tint = resolveAccentColor();
    Drawable wrapped = d.mutate();
    if (wrapped instanceof LayerDrawable) {
      LayerDrawable layers = (LayerDrawable) wrapped;
      Drawable top = layers.getDrawable(0);
      if (top != null) {
        top.mutate().setColorFilter(new PorterDuffColorFilter(tint, PorterDuff.Mode.MULTIPLY));
      }
      v.setImageDrawable(layers);
    } else {
      wrapped.setColorFilter(new PorterDuffColorFilter(tint, PorterDuff.Mode.MULTIPLY));
      v.setImageDrawable(wrapped);
    }
    v.clearColorFilter();
  }

  public final boolean canShowLockHint() {
    return ThemeColors.focusLayout && isFocusSettingVisible() && editButton != null && !focusMode;
  }

  /**
   * Compact layouts only: posts a full refresh and replays the last time text.
   */
  public void refreshTimerDisplay() {
    if (!isAdded() || getView() == null || !ThemeColors.compactLayout) return;
    getView().post(() -> {
      if (!isAdded() || getView() == null || !ThemeColors.compactLayout) return;
      updateVisibility();
      refreshViews();
      refreshFragment();
      if (defaultTimeText != null) {
        updateTimeText(defaultTimeText, displayMillis, forceText);
      } else if (currentTimer != null) {
        long safeMillis = Math.max(0L, currentTimer.duration * 1000L);
        updateTimeText(ThemeColors.formatTime(safeMillis), safeMillis, false);
      }
      scheduleResetLayout();
    });
  }

  /**
   * Registers once; receiverRegistered is set only on success.
   */
  public final void registerDelayStartReceiver() {
    if (receiverRegistered) return;
    FragmentActivity activity = hostActivity != null ? hostActivity : getActivity();
    if (activity == null) return;
    try {
      IntentFilter filter = new IntentFilter("com.lansabex.stopwatch.timerDelayStart");
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        activity.registerReceiver(countdownReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
      } else {
        activity.registerReceiver(countdownReceiver, filter);
      }
      hostActivity = activity;
      receiverRegistered = true;
    } catch (RuntimeException ex) {
      receiverRegistered = false;
      Log.e("Timer", "Unable to register delay start receiver", ex);
    }
  }

  public final boolean isDelayStartActive() {
    return isDelayStartReady(getDelayStartState());
  }

  /**
   * Replays the last time text with its flash flag.
   */
  public final void redrawDisplay() {
    updateTimeText(defaultTimeText, displayMillis, forceText);
  }

    /**
     * One line "h:mm:ss" with the fraction in secondaryText below. Locals: val, sign and sub hold
     * hour, minute and second text; detail the fraction; isNegative whether a fraction exists;
     * underlineColor and improvementColor the hour and minute values.
     */
    public final void updateSingleLine(String time, boolean hasAdjacentMinus) {
        if (timerText == null) return;
        DisplayRow data = parseTime(time);
        if (data == null) return;

        int textColor = colorOverride != 0 ? colorOverride : currentTimer.color;
        String val = data.hour;
        String sign = data.minute;
        String sub = data.second;
        String detail = data.fraction;
        boolean isNegative = data.hasFraction;
        int underlineColor = data.hourValue;
        int improvementColor = data.minuteValue;

        // hasAdjacentMinus adds a "+"; outside flip style a word joiner (U+2060) keeps a line
        // break from falling after it.
        String prefix = hasAdjacentMinus ? (ThemeColors.flipClockStyle ? "+" : "+\u2060") : "";
        String displayTime = prefix + val + ":" + sign + ":" + sub;

        // Span bounds: with no prefix, "1:02:03" gives 0, 1, 2, 4, 5 and 7.
        int prefixEnd = prefix.length();
        int valEnd = prefixEnd + val.length();
        int signEnd = valEnd + 1;
        int subEnd = signEnd + sign.length();
        int daysStart = subEnd + 1;
        int daysEnd = daysStart + sub.length();

        int width = contentWidth(timerContainer, timerText);
        int h = (timerContainer != null ? timerContainer : timerText).getHeight();
        // Unmeasured: plain text now; a later update does the full layout.
        if (width <= 0 || h <= 0) {
            timerText.setText(displayTime);
            if (secondaryText != null) {
                secondaryText.setVisibility(isNegative ? View.VISIBLE : View.GONE);
                secondaryText.setText(detail);
            }
            return;
        }

        // Padding: 3% of the width (at least 10 dp) in focus mode, else 5% (at least 14 dp): 1000
        // px gives 50 px and 900 px of room.
        int padding = Math.max(
                (int) (width * (focusMode ? FOCUS_TEXT_PADDING_FACTOR : FOCUS_TEXT_PADDING_FACTOR_EXPANDED)),
                (int) (getResources().getDisplayMetrics().density * (focusMode ? 10f : 14f)));
        int availW = Math.max(1, width - padding * 2);
        float targetH = h;

        ViewGroup.LayoutParams lp = timerText.getLayoutParams();
        if (lp instanceof ConstraintLayout.LayoutParams) {
            ConstraintLayout.LayoutParams l = (ConstraintLayout.LayoutParams) lp;
            l.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
            l.startToEnd = ConstraintLayout.LayoutParams.UNSET;
            l.endToStart = ConstraintLayout.LayoutParams.UNSET;
            l.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
            l.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
            l.bottomMargin = 0;
            if (focusMode) {
                l.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
                l.topToBottom = ConstraintLayout.LayoutParams.UNSET;
                l.topMargin = 0;
                l.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
                l.verticalBias = 0.5f;
            } else {
                l.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
                l.topToBottom = ConstraintLayout.LayoutParams.UNSET;
                l.topMargin = 0;
                l.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;
                l.verticalBias = 0f;
            }
            timerText.setLayoutParams(l);
        }

        // Text is measured at a reference size of 100px and scaled to fit
        TextPaint tp = new TextPaint(timerText.getPaint());
        tp.setFakeBoldText(false);
        tp.setTextSize(100f);
        float totalRef = measureTextWidth(tp, prefix, val + ":" + sign + ":" + sub);
        float detailRef = isNegative ? measureSpacedText(tp, detail) : 0f;
        float prefixRef = measureTextWidth(tp, prefix, val + ":" + sign + ":");
        float subRef = measureSpacedText(tp, sub);
        TextPaint boldPaint = new TextPaint(tp);
        boldPaint.setFakeBoldText(true);
        float boldRef = measureSpacedText(boldPaint, sub);
        // Extra width of bold seconds over regular ones, since the seconds are drawn bold.
        float bodyRef = Math.max(0f, boldRef - subRef);
        final float paddingFactor = totalRef + bodyRef;
        float maxWidthScale = focusMode ? (ThemeColors.isLarge ? TEXT_SCALE_LARGE_FOCUS : TEXT_SCALE_MAX_FOCUS)
                : (ThemeColors.isLarge ? TEXT_SCALE_MAX : TEXT_SCALE_NORMAL);
        // Size that fits the width, scaled down: 900 px of room, 400 px measured and scale 0.84
        // give 189 px; then capped by a share of the height.
        float timerSize = availW * 100f / Math.max(1f, paddingFactor) * maxWidthScale;
        float heightScale;
        if (focusMode) {
             heightScale = isNegative ? 0.66f : 0.76f;
        } else {
             heightScale = isNegative ? 0.62f : 0.74f;
        }
        float heightBound = heightScale * targetH;
        timerSize = Math.min(timerSize, heightBound);
        float detailSize = 0f;
        if (isNegative) {
            // Fraction size: at most 28% of the time size or 15% of the height, and within 65% of
            // the width.
            float detailBound = Math.min(timerSize * 0.28f, targetH * 0.15f);
            float detailWidthBound = availW * 100f / Math.max(1f, detailRef) * 0.65f;
            detailSize = Math.min(detailBound, detailWidthBound);
        }
        if (isNegative && ThemeColors.flipClockStyle) {
            detailSize *= 0.82f;
        }

        float moveYFactor;
        if (focusMode) {
            moveYFactor = isNegative ? 0.024f : 0.014f;
        } else if (isNegative) {
            moveYFactor = 0.07f;
        } else {
            moveYFactor = 0.04f;
        }
        // The text moves up by a share of the height, more with a fraction; flip style outside
        // focus moves it back down.
        float moveY = -targetH * moveYFactor;
        if (ThemeColors.flipClockStyle && !focusMode) {
            moveY += targetH * (isNegative ? 0.075f : 0.06f);
        }

        SpannableStringBuilder ssb = new SpannableStringBuilder(displayTime);
        CharSequence animFrom = animateText(displayTime, timerText);

        int overrideColor = ThemeColors.accentColor;
        if (prefixEnd > 0) {
            ssb.setSpan(new ForegroundColorSpan(overrideColor), 0, prefixEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // Hour and its colon grey when the hour is 0; minutes grey only when hour and minute are
        // both 0, and the colon after them then too; seconds always use the text colour.
        int dayColor = underlineColor > 0 ? overrideColor : DISABLED_COLOR;
        int yearColor = (underlineColor > 0 || improvementColor > 0) ? overrideColor : DISABLED_COLOR;
        int lapColor = (underlineColor > 0 || improvementColor > 0) ? textColor : DISABLED_COLOR;
        ssb.setSpan(new ForegroundColorSpan(dayColor), prefixEnd, valEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(new ForegroundColorSpan(dayColor), valEnd, signEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(new ForegroundColorSpan(yearColor), signEnd, subEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(new ForegroundColorSpan(lapColor), subEnd, daysStart, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(new ForegroundColorSpan(textColor), daysStart, daysEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        applyPartialSizeSpan(ssb, timerSize, prefixEnd, displayTime.length());

        ssb.setSpan(new StyleSpan(Typeface.BOLD), daysStart, daysEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Flip-style seconds use the background colour while not running.
        int renderColor = (ThemeColors.flipClockStyle && timerState != TimerState.RUNNING) ? ThemeColors.backgroundColor : textColor;
        if (ThemeColors.flipClockStyle) {
            if (hasAdjacentMinus) {
                FlipDigitSpan.applyTextSpan(ssb, 0, valEnd, dayColor, animFrom, 0, this::getTextAlphaScale);
            } else {
                FlipDigitSpan.applyPlainDigitSpans(ssb, prefixEnd, valEnd, dayColor, animFrom, prefixEnd, this::getTextAlphaScale);
            }
            FlipDigitSpan.applyPlainDigitSpans(ssb, signEnd, subEnd, yearColor, animFrom, signEnd, this::getTextAlphaScale);
            FlipDigitSpan.applyColoredDigitSpans(ssb, daysStart, daysEnd, getIconTintColor(renderColor), renderColor, animFrom, daysStart, this::getTextAlphaScale);
        }
        timerText.setSingleLine(true);
        timerText.setMaxLines(1);
        timerText.setMinLines(1);
        timerText.setPadding(padding, 0, padding, 0);
        timerText.setText(ssb);
        timerText.setLineSpacing(0f, 1f);
        timerText.setTranslationY(moveY);

        // Estimated left edge of the drawn text and right edge of the seconds, from the reference
        // widths; the buttons and repeat row align to these.
        int lp2 = timerText.getPaddingLeft();
        int visibleSysExtraRef = Math.max(1, timerText.getWidth() - timerText.getPaddingLeft()
                - timerText.getPaddingRight());
        float estimatedTextW = totalRef / 100f * timerSize;
        float layoutStartX = lp2 + (visibleSysExtraRef - estimatedTextW) / 2f;
        float layoutDragDx = lp2 + (visibleSysExtraRef - estimatedTextW) / 2f
                + prefixRef / 100f * timerSize + subRef / 100f * timerSize;
        applyDragMargins(layoutStartX, layoutDragDx);

        // Fraction sits above by 22% of the time size; in flip style outside focus the repeat row
        // uses 4% instead.
        float showThumb = moveY - timerSize * 0.22f;
        float anchorY = showThumb;
        if (ThemeColors.flipClockStyle && !focusMode) {
            anchorY = moveY - timerSize * 0.04f;
        }

        dragStartX = layoutStartX;
        dragStartY = anchorY;
        layoutTimerText(dragStartX, dragStartY);
        if (secondaryText != null) {
            if (isNegative) {
                secondaryText.setVisibility(View.VISIBLE);
                if (ThemeColors.flipClockStyle) {
                    SpannableStringBuilder sb = new SpannableStringBuilder(detail);
                    FlipDigitSpan.applySpan(sb, 0, sb.length(), getIconTintColor(renderColor), renderColor, ThemeColors.lineColor);
                    secondaryText.setText(sb);
                } else {
                    secondaryText.setText(detail);
                }
                secondaryText.setTextColor(textColor);
                secondaryText.setTextSize(TypedValue.COMPLEX_UNIT_PX, detailSize);
                secondaryText.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
                ViewGroup.LayoutParams secLp = secondaryText.getLayoutParams();
                if (secLp instanceof ConstraintLayout.LayoutParams) {
                    ConstraintLayout.LayoutParams secL = (ConstraintLayout.LayoutParams) secLp;
                    secL.baselineToBaseline = ConstraintLayout.LayoutParams.UNSET;
                    secL.topToTop = ConstraintLayout.LayoutParams.UNSET;
                    secL.topToBottom = R.id.txt_timer;
                    secL.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
                    secL.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;
                    secL.startToStart = R.id.txt_timer;
                    secL.startToEnd = ConstraintLayout.LayoutParams.UNSET;
                    secL.endToStart = ConstraintLayout.LayoutParams.UNSET;
                    secL.endToEnd = R.id.txt_timer;
                    secL.topMargin = 0;
                    secL.width = ConstraintLayout.LayoutParams.WRAP_CONTENT;
                    secL.height = ConstraintLayout.LayoutParams.WRAP_CONTENT;
                    secL.horizontalBias = 0.5f;
                    secondaryText.setLayoutParams(secL);
                }
                // secondaryText is centred under txt_timer, so this shift puts its right edge near
                // the seconds' right edge.
                float detailLeft = layoutDragDx - detailRef / 100f * detailSize / 2f - timerText.getWidth() / 2f;
                secondaryText.setTranslationX(detailLeft);
                secondaryText.setTranslationY(showThumb);
            } else {
                secondaryText.setVisibility(View.GONE);
                secondaryText.setTranslationX(0f);
                secondaryText.setTranslationY(0f);
            }
        }
    }

    /**
     * Edit-button counterpart of extendResetButton: widens it toward the start by lockHintWidth
     * and pads the icon back; 0 restores it.
     */
    public final void layoutButton(int lockHintWidth) {
        if (editButton == null) return;
        cacheBottomButtonLayout();
        if (canShowLockHint() && lockHintWidth > 0) {
            ViewGroup.LayoutParams layoutParams = editButton.getLayoutParams();
            if (layoutParams instanceof ConstraintLayout.LayoutParams) {
                int base = bottomButtonWidth > 0 ? bottomButtonWidth
                        : getResources().getDimensionPixelSize(R.dimen.bottom_btn_width);
                ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) layoutParams;
                lp.width = base + lockHintWidth;
                lp.leftMargin = bottomButtonLeftMargin - lockHintWidth;
                lp.setMarginStart(bottomButtonStartMargin - lockHintWidth);
                editButton.setLayoutParams(lp);
                editButton.setPadding(buttonPaddingLeft + lockHintWidth, buttonPaddingTop, buttonPaddingRight, buttonPaddingBottom);
                buttonAdjusted = true;
            }
            return;
        }
        if (buttonAdjusted) {
            restoreButtonLayout();
        }
    }

    /**
     * Portrait text-only: top line "h:mm" (or the minutes alone when the hour is 0), seconds large
     * below, then the fraction small. Locals: sub is the minute, detail the second, totalLabel the
     * fraction.
     */
    public final void updateMultiLine(String time, boolean hasAdjacentMinus) {
        if (timerText == null) return;
        DisplayRow data = parseTime(time);
        if (data == null) return;

        int textColor = colorOverride != 0 ? colorOverride : currentTimer.color;
        String val = data.hour;
        String sub = data.minute;
        String detail = data.second;
        String totalLabel = data.fraction;
        boolean isNegative = data.hasFraction;
        int underlineColor = data.hourValue;
        int improvementColor = data.minuteValue;
        boolean hasTopLabel = underlineColor > 0;

        String prefix = hasAdjacentMinus ? (ThemeColors.flipClockStyle ? "+" : "+\u2060") : "";
        String topText = hasTopLabel ? val + ":" + sub : sub;
        String topLine = prefix + topText;
        // Compact mode without the top label puts a small blank line between the two rows
        boolean hasSpacer = ThemeColors.flipClockStyle && !hasTopLabel;
        // Flip style without an hour puts a blank line between: "05" and "07" make "05\n \n07",
        // with the spacer at index 3 and the seconds at 5 to 7.
        String separator = hasSpacer ? "\n \n" : "\n";
        StringBuilder sb;
        if (isNegative) {
            sb = new StringBuilder()
                    .append(topLine)
                    .append(separator)
                    .append(detail)
                    .append("\n")
                    .append(totalLabel);
        } else {
            sb = new StringBuilder()
                    .append(topLine)
                    .append(separator)
                    .append(detail);
        }
        String displayTime = sb.toString();

        int topEnd = topLine.length();
        int spacerStart = hasSpacer ? topEnd + 1 : -1;
        int spacerEnd = hasSpacer ? spacerStart + 1 : -1;
        int topAfterSep = topEnd + separator.length();
        int detailEnd = topAfterSep + detail.length();
        int totalStart = isNegative ? detailEnd + 1 : -1;
        int totalLabelEnd = isNegative ? totalStart + totalLabel.length() : -1;

        int width = contentWidth(timerContainer, timerText);
        int h = (timerContainer != null ? timerContainer : timerText).getHeight();
        if (width <= 0 || h <= 0) {
            timerText.setSingleLine(false);
            timerText.setText(displayTime);
            if (secondaryText != null) secondaryText.setVisibility(View.GONE);
            return;
        }
        int padding = Math.max((int) (width * 0.07f), (int) (getResources().getDisplayMetrics().density * 16f));
        int availW = Math.max(1, width - padding * 2);

        TextPaint tp = new TextPaint(timerText.getPaint());
        tp.setFakeBoldText(false);
        tp.setTextSize(100f);
        float dateRef = measureTextWidth(tp, prefix, topText);
        TextPaint boldPaint = new TextPaint(timerText.getPaint());
        boldPaint.setFakeBoldText(true);
        boldPaint.setTextSize(100f);
        float timeRef = measureSpacedText(boldPaint, detail);
        float maxWidthScale = ThemeColors.isLarge ? TEXT_SCALE_NORMAL : TEXT_SCALE_NORMAL_FOCUS;
        // Top line at most 11.5% of the height and seconds 24.5%, both fitted to the width;
        // without an hour the top line takes the seconds' size.
        float underlineSize = Math.min(availW * 100f / dateRef * maxWidthScale, h * 0.115f);
        float lapSize = Math.min(availW * 100f / timeRef * maxWidthScale, h * 0.245f);
        float timerSize = hasTopLabel ? underlineSize : lapSize;
        float rippleSize = Math.min(width * 0.12f, h * 0.052f);

        SpannableStringBuilder ssb = new SpannableStringBuilder(displayTime);
        // The fraction line is left out here, so a change in the fraction alone starts no
        // transition.
        CharSequence animFrom = animateText(topLine + separator + detail, timerText);

        int overrideColor = ThemeColors.accentColor;
        int prefixEnd = prefix.length();
        int valEnd = prefixEnd + val.length();
        int signEnd = valEnd + 1;
        if (prefixEnd > 0) {
            ssb.setSpan(new ForegroundColorSpan(overrideColor), 0, prefixEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (hasTopLabel) {
            int dateColor = underlineColor > 0 ? overrideColor : DISABLED_COLOR;
            int lapColor = (underlineColor > 0 || improvementColor > 0) ? overrideColor : DISABLED_COLOR;
            ssb.setSpan(new ForegroundColorSpan(dateColor), prefixEnd, valEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.setSpan(new ForegroundColorSpan(dateColor), valEnd, signEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // valEnd + 3 covers the colon and two minute digits.
            ssb.setSpan(new ForegroundColorSpan(lapColor), signEnd, valEnd + 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            int lapColor = improvementColor > 0 ? overrideColor : DISABLED_COLOR;
            ssb.setSpan(new ForegroundColorSpan(lapColor), prefixEnd, topEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        applyPartialSizeSpan(ssb, timerSize, prefixEnd, topEnd);
        if (hasSpacer) {
            int spacerSize = Math.max(dpToPx(10), Math.round(lapSize * 0.052f));
            ssb.setSpan(new ForegroundColorSpan(Color.TRANSPARENT), spacerStart, spacerEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.setSpan(new AbsoluteSizeSpan(spacerSize), spacerStart, spacerEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        ssb.setSpan(new ForegroundColorSpan(textColor), topAfterSep, detailEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(new AbsoluteSizeSpan((int) lapSize), topAfterSep, detailEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(new StyleSpan(Typeface.BOLD), topAfterSep, detailEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (isNegative) {
            ssb.setSpan(new ForegroundColorSpan(textColor), totalStart, totalLabelEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.setSpan(new AbsoluteSizeSpan((int) rippleSize), totalStart, totalLabelEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        int renderColor = (ThemeColors.flipClockStyle && timerState != TimerState.RUNNING) ? ThemeColors.backgroundColor : textColor;
        if (ThemeColors.flipClockStyle) {
            if (hasTopLabel) {
                int signSpanColor = underlineColor > 0 ? overrideColor : DISABLED_COLOR;
                int valSpanColor = (underlineColor <= 0 && improvementColor <= 0) ? DISABLED_COLOR : overrideColor;
                if (hasAdjacentMinus) {
                    FlipDigitSpan.applyTextSpan(ssb, 0, valEnd, signSpanColor, animFrom, 0, this::getTextAlphaScale);
                } else {
                    FlipDigitSpan.applyPlainDigitSpans(ssb, prefixEnd, valEnd, signSpanColor, animFrom, prefixEnd, this::getTextAlphaScale);
                }
                FlipDigitSpan.applyPlainDigitSpans(ssb, signEnd, valEnd + 3, valSpanColor, animFrom, signEnd, this::getTextAlphaScale);
            } else {
                int skipStart = improvementColor > 0 ? overrideColor : DISABLED_COLOR;
                if (hasAdjacentMinus) {
                    FlipDigitSpan.applyTextSpan(ssb, 0, topEnd, skipStart, animFrom, 0, this::getTextAlphaScale);
                } else {
                    FlipDigitSpan.applyPlainDigitSpans(ssb, prefixEnd, topEnd, skipStart, animFrom, prefixEnd, this::getTextAlphaScale);
                }
            }
            FlipDigitSpan.applyColoredDigitSpans(ssb, topAfterSep, detailEnd, getIconTintColor(renderColor), renderColor, animFrom, topAfterSep, this::getTextAlphaScale);
            if (isNegative) {
                FlipDigitSpan.applySpan(ssb, totalStart, totalLabelEnd, getIconTintColor(renderColor), renderColor, ThemeColors.lineColor);
            }
        }
        // The line count matches the text: 2, 3 with a fraction, plus 1 for the spacer.
        int lines = isNegative ? 3 : 2;
        if (hasSpacer) {
            lines++;
        }
        timerText.setSingleLine(false);
        timerText.setMaxLines(lines);
        timerText.setMinLines(lines);
        timerText.setPadding(padding, 0, padding, 0);
        timerText.setText(ssb);
        timerText.setTranslationY(focusMode ? 0f : h * 0.012f);
        float lineSpacing;
        if (ThemeColors.flipClockStyle) {
            lineSpacing = isNegative ? 0.86f : 0.92f;
        } else if (hasTopLabel) {
            lineSpacing = isNegative ? 0.96f : 0.9f;
        } else {
            if (isNegative) {
                lineSpacing = 0.82f;
            } else {
                lineSpacing = 0.8f;
            }
        }
        timerText.setLineSpacing(0f, lineSpacing);
        if (secondaryText != null) secondaryText.setVisibility(View.GONE);
    }

    /**
     * Big-button layout, countdown running, timer stopped: the start button then shows the
     * progress background.
     */
    public final boolean canResetIn(DelayStartState state) {
        return isFocusSettingVisible() && (state == DelayStartState.RUNNING || state == DelayStartState.IN_BACKGROUND)
                && timerState == TimerState.STOPPED;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
    }

    /**
     * Handles sensor events, specifically proximity sensor triggers.
     * Depending on user settings, triggers actions like pausing/resuming
     * the timer, adding time, or resetting.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {

        // Only on page 2; a reading below the sensor's maximum range counts as near.
        if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
            final float distanceInCm = event.values[0];

            if (MainActivity.viewPager.getCurrentItem() == 2) {

                if (distanceInCm < event.sensor.getMaximumRange()) {
                    // Runs the move action once, then arms actionRunnable for 2 s and accepts
                    // triggers again after 300 ms.
                    if (enabled) {
                        enabled = false;

                        snackbar.setText(this.getResources().getString(R.string.none));

                        switch (MainActivity.proximityMoveTimer) {
                            case "start_pause":

                                if (timerState.equals(TimerState.RUNNING)) {

                                    stopTimerAndSave();
                                    snackbar.setText(this.getResources().getString(R.string.pause));
                                } else if (timerState.equals(TimerState.PAUSED)) {

                                    restoreAfterResume();
                                    snackbar.setText(this.getResources().getString(R.string.resume));
                                } else if (timerState.equals(TimerState.STOPPED)) {

                                    restoreTimerState();
                                    snackbar.setText(this.getResources().getString(R.string.start));
                                }
                                break;
                            case "restart":
                                snackbar.setText(this.getResources().getString(R.string.reset));

                                finishTimer(false);
                                resetAnimation();
                                if (MainActivity.resetBeep) {

                                    ThemeColors.handleTimerAction(getContext());
                                }
                                break;
                            case "1min":
                                snackbar.setText("+1 min");

                                addDuration(60, snackbar);
                                break;
                            case "15sec":
                                snackbar.setText("+15 sec");

                                addDuration(15, snackbar);
                                break;
                        }

                        if (MainActivity.proximityMoveTimer.equals("none")) {

                            snackbar.setText(this.getResources().getString(R.string.none));

                        }

                        statusText.getCompoundDrawables()[0].setAlpha(255);
                        statusText.setTextColor(0xFFFFFFFF);
                        snackbar.setDuration(2000);
                        snackbar.show();
                        handler.postDelayed(actionRunnable, 2000);
                        new Handler()
                                .postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        enabled = true;
                                    }
                                }, 300);
                    }
                } else {
                    // Moving away cancels the hold action and dims the snackbar icon and text.
                    handler.removeCallbacks(actionRunnable);
                    Drawable[] drawables = statusText.getCompoundDrawables();
                    drawables[0].mutate();
                    drawables[0].setAlpha(0x80);
                    statusText.setTextColor(0x80ffffff);
                }
            }
        }
    }

/*----------------------------------------------------------------------------------------------------*/
    /**
     * Lays out a view below the timer separator using constraints.
     * Applies the given horizontal margin on both sides and the given top and bottom margins.
     *
     * @param view         The view to lay out.
     * @param margin       The margin to apply on the left/start and right/end sides.
     * @param topMargin    The top margin.
     * @param bottomMargin The bottom margin.
     */
    public final void centerViewInLayout(View view, int margin, int topMargin, int bottomMargin) {
        if (view == null) return;

        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (!(lp instanceof ConstraintLayout.LayoutParams)) return;

        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) lp;

        // Match constraints
        params.width = ConstraintLayout.LayoutParams.MATCH_CONSTRAINT;
        params.height = ConstraintLayout.LayoutParams.MATCH_CONSTRAINT;

        // Dynamic margins
        params.leftMargin = margin;
        params.setMarginStart(margin);
        params.rightMargin = margin;
        params.setMarginEnd(margin);
        params.topMargin = topMargin;
        params.bottomMargin = bottomMargin;

        params.topToTop = ConstraintLayout.LayoutParams.UNSET;
        params.bottomToTop = ConstraintLayout.LayoutParams.UNSET;

        params.topToBottom = R.id.timer_separator;
        params.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;

        params.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
        params.endToStart = ConstraintLayout.LayoutParams.UNSET;
        params.startToEnd = ConstraintLayout.LayoutParams.UNSET;
        params.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;

        // Centered bias
        params.horizontalBias = 0.5f;
        params.verticalBias = 0.5f;

        view.setLayoutParams(params);
    }

    /**
     * Checks whether the timer can be started directly.
     *
     * @return true if focus mode is on, the timer is stopped
     *         and no delayed start is running.
     */
    public final boolean canStartTimer() {
        return focusMode
                && timerState == TimerState.STOPPED
                && !isDelayStartRunning();
    }

    /**
     * Centers the background timer icon inside the main TimerView container.
     *
     */
    public final void centerTimerIcon() {
        if (backgroundImage == null) {
            return;
        }

        ViewGroup.LayoutParams lp = backgroundImage.getLayoutParams();

        if (!(lp instanceof ConstraintLayout.LayoutParams)) return;

        ConstraintLayout.LayoutParams p = (ConstraintLayout.LayoutParams) lp;

        p.topToTop = R.id.timerView;
        p.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
        p.startToStart = R.id.timerView;
        p.topToBottom = ConstraintLayout.LayoutParams.UNSET;

        p.bottomToBottom = R.id.timerView;
        p.startToEnd = ConstraintLayout.LayoutParams.UNSET;
        p.endToStart = ConstraintLayout.LayoutParams.UNSET;
        p.endToEnd = R.id.timerView;

        p.leftMargin = 0;
        p.topMargin = 0;
        p.rightMargin = 0;
        p.bottomMargin = 0;
        p.horizontalBias = 0.5f;
        p.verticalBias = 0.5f;

        backgroundImage.setLayoutParams(p);
    }

    public final void layoutTimerText() {
        if (timerSeparator == null) return;

        ViewGroup.LayoutParams lp = timerSeparator.getLayoutParams();
        if (!(lp instanceof ConstraintLayout.LayoutParams)) return;

        ConstraintLayout.LayoutParams p = (ConstraintLayout.LayoutParams) lp;

        p.width = ConstraintLayout.LayoutParams.WRAP_CONTENT;
        p.height = ConstraintLayout.LayoutParams.WRAP_CONTENT;

        p.topToTop = ConstraintLayout.LayoutParams.UNSET;
        p.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
        p.topToBottom = R.id.txt_timer;
        p.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;

        p.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
        p.startToEnd = ConstraintLayout.LayoutParams.UNSET;
        p.endToStart = ConstraintLayout.LayoutParams.UNSET;
        p.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;

        // Horizontal centering bias
        p.horizontalBias = 0.5f;

        p.leftMargin = 0;
        p.topMargin = 0;
        p.rightMargin = 0;
        p.bottomMargin = 0;

        timerSeparator.setLayoutParams(p);
    }

    public final void layoutDigitalText() {
        if (timerText == null) return;

        ViewGroup.LayoutParams lp = timerText.getLayoutParams();
        if (!(lp instanceof ConstraintLayout.LayoutParams)) return;

        ConstraintLayout.LayoutParams p = (ConstraintLayout.LayoutParams) lp;

        p.width = ConstraintLayout.LayoutParams.MATCH_PARENT;
        p.height = ConstraintLayout.LayoutParams.WRAP_CONTENT;

        p.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        p.topToBottom = ConstraintLayout.LayoutParams.UNSET;
        p.bottomToTop = R.id.timer_separator;
        p.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;

        p.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
        p.startToEnd = ConstraintLayout.LayoutParams.UNSET;
        p.endToStart = ConstraintLayout.LayoutParams.UNSET;
        p.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;

        // Horizontal centering bias
        p.horizontalBias = 0.5f;
        p.leftMargin = 0;
        p.topMargin = 0;
        p.rightMargin = 0;
        p.bottomMargin = 0;

        timerText.setLayoutParams(p);
    }

    /**
     * Updates all timer values used by this instance.
     *
     * <p>The new values are stored, the display is refreshed and the timer is handed to the host
     * {@link TimerFragment} for saving. When a relevant value changed, {@link #finishTimer(boolean)}
     * is called afterwards.</p>
     *
     * @param timerName       Timer name.
     * @param completionTime  Duration in seconds.
     * @param loops           Repeat count of the timer (-1 without end).
     * @param colorIndex      Timer color.
     * @param vibrationState  Vibration and sound setting.
     * @param toneUri         Selected tone URI (optional when {@code null}).
     * @param timerId         Database identifier.
     */
    @Override
    public void updateTimerValues(final String timerName, final long completionTime, long loops, final int colorIndex, final int vibrationState, final String toneUri, final long timerId) {
        boolean shouldFinish = false;

        // Any change to name, duration, repeat count or vibration setting
        // forces a finish. A colour change alone does not. timerName must not be null.
        if (!timerName.equals(currentTimer.name) || completionTime != currentTimer.duration || loops != currentTimer.loopTotal || vibrationState != currentTimer.vibrateSound) {
            shouldFinish = true;
        }

        if (toneUri != null && !toneUri.equals(currentTimer.toneUri)) {
            shouldFinish = true;
        }


        currentTimer.name = timerName;
        currentTimer.duration = completionTime;
        currentTimer.loopTotal = loops;
        currentTimer.vibrateSound = vibrationState;
        currentTimer.color = colorIndex;

        // The arc takes the new colour.
        refreshTimerUi();

        if (toneUri != null) {
            currentTimer.toneUri = toneUri;
        }

        updateDisplay(timerName, completionTime);

        final TimerTable.TimerData updated = currentTimer;

        ensureTimerFragment();

        TimerFragment holder = hostCallback;
        if (holder != null) {
            holder.saveTimer(updated);
        }
        // Minimal style only retints the edit button; other styles refresh all controls.
        if (ThemeColors.minimalStyle) {
            if (editButton != null && editButton.getBackground() != null) {
                editButton.getBackground().setColorFilter(new PorterDuffColorFilter(currentTimer.color, PorterDuff.Mode.SRC_IN));
            }
        } else refreshControlStyles();
        if (shouldFinish) {
            finishTimer(true);
        }
    }

    /**
     * Applies the custom view margins to the timer views.
     *
     */
    public final void applyCustomViewMargins() {
        // Portrait only: text, separator below it, then dial and arc filling the space below the
        // separator.
        if (timerView != null && !hasNoTimerView()) {

            int margin = getResources().getDimensionPixelSize(R.dimen.custom_view_margin);
            int marginTop = getResources().getDimensionPixelSize(R.dimen.top_custom_view_margin);
            int marginBottom = getResources().getDimensionPixelSize(R.dimen.bottom_custom_view_margin);

            layoutDigitalText();
            layoutTimerText();

            centerViewInLayout(timerView, margin, marginTop, marginBottom);
            centerViewInLayout(delayArcView, margin, marginTop, marginBottom);
            centerTimerIcon();

        }
    }

    /**
     * Presents a modal dialog when the timer UI is locked, allowing the user to unlock it by sliding.
     */
    public void showLockedMessage() {

        // Sliding unlocks through resetAnimation.
        final View view = LayoutInflater.from(getContext()).inflate(R.layout.unlock_layout, null);
        SlideToActView unlockButton = view.findViewById(R.id.unlock_slider);
        unlockButton.setInnerColor(currentTimer.color);
        unlockButton.setOuterColor(ThemeColors.backgroundColor);
        if (ThemeColors.isDarkColor(currentTimer.color)) unlockButton.setIconColor(Color.WHITE);
        else unlockButton.setIconColor(Color.BLACK);
        unlockButton.setTextColor(ThemeColors.textColor);
        unlockButton.setAnimDuration(0L);
        final Dialog dialog = new Dialog(getContext());
        unlockButton.setOnSlideCompleteListener(new SlideToActView.OnSlideCompleteListener() {
            @Override
            public void onSlideComplete(SlideToActView slideToActView) {
                resetAnimation();
                dialog.dismiss();
            }
        });
        dialog.requestWindowFeature(1);
        dialog.setContentView(view);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.show();
    }

    /**
     * 1 dp in landscape, 2 dp in portrait, in pixels.
     */
    public final int getStrokeWidthPx() {
        float density = getResources().getDisplayMetrics().density;
        float strokeWidthDp = hasNoTimerView() ? 1.0F : 2.0F;
        return (int) (strokeWidthDp * density);
    }

    public final void resetTextViews() {
        resetTextView(timerText);
        resetTextView(secondaryText);
    }

    public final DelayStartState getDelayStartState() {
        return preferences == null ? DelayStartState.INACTIVE : DelayStartState.valueOf(preferences.getString("TIMER_DELAY_START_STATE", String.valueOf(DelayStartState.INACTIVE)));
    }

    public final void resetTextView(TextView textView) {
        if (textView == null) {
            return;
        }
        textView.animate().cancel();
        textView.setRotationX(0.0f);
        textView.setScaleX(1.0f);
        textView.setScaleY(1.0f);
        textView.setTranslationX(0.0f);
        textView.setTranslationY(0.0f);
        textView.setSingleLine(true);
        textView.setMaxLines(1);
        textView.setMinLines(1);
        textView.setPadding(0, 0, 0, 0);
        textView.setLineSpacing(0.0f, 1.0f);
        textView.setTextAlignment(4);
    }

    public final void layoutDigitalBar() {
        if (timerText == null) return;

        ViewGroup.LayoutParams lp = timerText.getLayoutParams();
        if (!(lp instanceof ConstraintLayout.LayoutParams)) return;

        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) lp;

        // Text-only outside minimal style: the text ends above the button bar with 6 dp of space;
        // otherwise it is centred in the parent.
        final boolean useLarge = !ThemeColors.minimalStyle && displayMode == 1;

        params.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        params.topToBottom = ConstraintLayout.LayoutParams.UNSET;

        if (useLarge) {
            params.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;
            params.bottomToTop = R.id.retro_big_time_button_bar;
        } else {
            params.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
            params.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
        }

        params.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
        params.startToEnd = ConstraintLayout.LayoutParams.UNSET;
        params.endToStart = ConstraintLayout.LayoutParams.UNSET;
        params.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;

        params.leftMargin = 0;
        params.topMargin = 0;
        params.rightMargin = 0;
        params.bottomMargin = useLarge ? dpToPx(6) : 0;
        params.verticalBias = 0.5f;

        timerText.setLayoutParams(params);
    }

    /**
     * Finds the host by the tag MainActivity gives index 3; stays null without an activity or
     * fragment.
     */
    public final void ensureTimerFragment() {
        if (hostCallback == null && getActivity() != null) {
            hostCallback = (TimerFragment) getActivity().getSupportFragmentManager().findFragmentByTag(MainActivity.getFragmentTag(3));
        }
    }

    /**
     * Sets remaining and the duration to 0; a changed duration makes updateTimerValues call
     * finishTimer(true), without the interstitial.
     */
    public final void resendTimerUpdate() {
        if (currentTimer != null) {
            currentTimer.remaining = 0L;
            updateTimerValues(String.valueOf(currentTimer.name), 0L, currentTimer.loopTotal, currentTimer.color, currentTimer.vibrateSound, currentTimer.toneUri, currentTimer.id);
        }
        updateInfoText();
    }

    /**
     * Restores the delayed-start display when a delayed start is saved in the preferences.
     *
     */
    public void startDelayStart() {
        // An active timer only hides the overlay.
        if(isTimerActive()) {
            hideTimerViews();
            return;
        }
        delayStartState = DelayStartState.valueOf(preferences.getString("TIMER_DELAY_START_STATE", String.valueOf(DelayStartState.INACTIVE)));
        if (!delayStartState.equals(DelayStartState.INACTIVE)) {
            bindViews();
            refreshTimerUi();
            if (timerView != null) {
                timerView.hideProgress = true;
                timerView.invalidate();
            }
            // Arc total from the configured seconds: 3 gives 3000 ms.
            baseTime = preferences.getLong("TIMER_DELAY_START_TIME", 3L);
            applyTextSize();
            delayArcView.totalMillis = baseTime * 1000;
            boolean retro = displayMode == 1;
            // Mode 1 shows the countdown in the time text, so arc and number stay hidden.
            delayArcView.setVisibility(retro ? View.INVISIBLE : View.VISIBLE);
            centerNumberText.setVisibility(retro ? View.INVISIBLE : View.VISIBLE);
            if (retro && isFocusSettingVisible() && backgroundImage != null) {
                backgroundImage.setVisibility(View.VISIBLE);
                backgroundImage.setAlpha(1f);
                updateStartButton(resolveAccentColor());
                layoutStartButton();
                updateBigTimeButtonBar();
            } else if (backgroundImage != null) {
                backgroundImage.setVisibility(View.INVISIBLE);
            }
            if (retro) redrawDisplay();
            else redrawDisplay();
        }
        updateVisibility();
    }

    public final boolean handleStartClickIfAllowed() {
        if (!canStartTimer()) return false;
        handleStartButtonClick();
        clearViewClicks();
        return true;
    }

    public void cancelDelayStart() {
        if(isTimerActive()) {
            hideTimerViews();
            return;
        }
        // Armed view: the dial shows its progress, the number shows the configured seconds and the
        // arc is full but hidden.
        timerView.hideProgress = false;
        timerView.invalidate();
        bindViews();
        refreshTimerUi();
        baseTime = preferences.getLong("TIMER_DELAY_START_TIME", 3L);
        applyTextStyle();
        centerNumberText.setText("" + baseTime);
        delayArcView.progress = 0;
        delayArcView.totalMillis = baseTime * 1000;
        delayArcView.remainingMillis = baseTime * 1000;
        delayArcView.invalidate();
        boolean retro = displayMode == 1;
        centerNumberText.setVisibility(retro ? View.INVISIBLE : View.VISIBLE);
        delayArcView.setVisibility(View.INVISIBLE);
        if (!retro) applyIconDrawable();
        // Mode 1 outside focus shows the start button instead of the number.
        boolean showIcon = retro && !focusMode;
        backgroundImage.setVisibility(showIcon ? View.VISIBLE : View.INVISIBLE);
        if (showIcon && !ThemeColors.minimalStyle) {
            backgroundImage.setAlpha(1f);
            if (isFocusSettingVisible()) {
                updateStartButton(resolveAccentColor());
                layoutStartButton();
            } else showPlayIcon(R.drawable.play_icon, isDelayStartActive(), resolveAccentColor());
        }
        if (retro) redrawDisplay();
        else redrawDisplay();
        updateVisibility();
    }

    /**
     * Reset button: blocked by lockTmArray_1 while locked, otherwise resets with the interstitial
     * allowed.
     */
    public final void onTimerClick() {
        if (hostActivity == null) return;
        SharedPreferences prefs = hostActivity.getPreferences(Context.MODE_PRIVATE);
        if (isUiLocked && prefs.getBoolean("lockTmArray_1", false)) {
            showLockedMessage();
        } else {
            finishTimer(false);
        }
        if (MainActivity.vibrateOnTapEnabled && vibrator != null) {
            vibrator.vibrate(40L);
        }
    }

    /**
     * Starts the countdown service for the current timer and marks it RUNNING.
     */
    public void scheduleDelayStartService() {
        bindViews();
        boolean retro = this.displayMode == 1;
        this.delayArcView.setVisibility(retro ? View.INVISIBLE : View.VISIBLE);
        refreshTimerUi();
        this.animatingFlag = false;
        this.timerView.hideProgress = true;
        this.timerView.invalidate();
        if (retro) {
            redrawDisplay();
        }
        this.baseTime = this.preferences.getLong("TIMER_DELAY_START_TIME", 3L);
        Intent serviceIntent = new Intent(getActivity(), TimerDelayStartService.class);
        serviceIntent.putExtra("TIMER_DELAY_START_TIME", this.baseTime);
        HashMap<Long, String[]> map = new HashMap<>();
        // Deadline in ms = now + duration*1000 + delay*1000. For example, a 60 s timer with a 3 s
        // delay ends at now + 63000. The array is positional: name, deadline, duration, loop count,
        // loop total, color.
        map.put(currentTimer.id, new String[]{currentTimer.name, String.valueOf(System.currentTimeMillis() + (currentTimer.duration * 1000) + (this.baseTime * 1000)), String.valueOf(currentTimer.duration), String.valueOf(currentTimer.loopCount), String.valueOf(currentTimer.loopTotal), String.valueOf(currentTimer.color)});
        serviceIntent.putExtra("HashMap", map);
        serviceIntent.putExtra("selectedId", currentTimer.id);
        // Foreground service start on API 26 and later.
        if (Build.VERSION.SDK_INT >= 26) {
            ContextCompat.startForegroundService(this.hostActivity, serviceIntent);
        } else {
            this.hostActivity.startService(serviceIntent);
        }
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putString("TIMER_DELAY_START_STATE", String.valueOf(DelayStartState.RUNNING));
        editor.apply();
    }

    public final Bundle createTimerBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("name", "Timer 1");
        bundle.putLong("duration", 60L);
        bundle.putLong("usage", 0L);
        bundle.putBoolean("pausing", false);
        bundle.putBoolean("running", false);
        bundle.putLong("remaining", 0L);
        bundle.putLong("deadline", 0L);
        bundle.putInt("color", ThemeColors.textColor);
        bundle.putInt("vibrate_sound", 1111);
        return bundle;
    }

    /**
     * Reset path: stops or re-arms the delay start, unlocks and clears remaining.
     */
    public final void finishTimer(boolean silent) {
        cancelDelayStartService();
        resetAnimation();
        TimerTable.TimerData lapInfo = currentTimer;
        if (lapInfo != null) {
            lapInfo.remaining = 0L;
        }
        ValueAnimator valueAnimator = this.animator;
        // A sweep already running completes the reset itself.
        if (valueAnimator != null && valueAnimator.isRunning()) {
            return;
        }
        // An active timer first sweeps back to its duration, with an interstitial unless silent; a
        // stopped one resets at once.
        if (timerState != TimerState.STOPPED) {
            if (ThemeColors.showAds) {
                InterstitialAd dialog = MainActivity.interstitialAd;
                if (dialog != null && !silent) {
                    dialog.show(MainActivity.activeInstance);
                }
            }
            animateReset();
            return;
        }
        saveTimerChanges();
    }

   @Override
   public boolean onTouch(View v, MotionEvent event) {
      // Touch point in the dial's coordinates, and the dial centre.
      int centerX = (int) event.getX();
      int centerY = (int) event.getY();
      int dx = timerView.centerX;
      int dy = timerView.centerY;
      // Focus mode consumes every touch; a lift either starts the timer or asks to unlock.
      if (focusMode) {

         int action = event.getAction();
         if (action == MotionEvent.ACTION_UP) {
            v.performClick();
            if (handleStartClickIfAllowed()) {

            } else {
               showUnlockDialog();
            }
         }
         return true;
      }
      v.performClick();
      // Big-button layout: the dial takes no touch.
      if (isFocusSettingVisible()) {

         return true;
      }
      long elapsedTime;
      long duration;
      switch (event.getAction()) {
         case MotionEvent.ACTION_DOWN:
            // Non-material, not running: a long press on the dial's reset icon sets the duration
            // to 0 if the finger is still down after the long-press timeout.
            if (timerState == TimerState.RUNNING || ThemeColors.materialStyle) {

            } else {
               active = true;

               new Handler().postDelayed(new Runnable() {
                  @Override
                  public void run() {
                     if (active) {

                        if (centerX >= timerView.resetDrawable.getBounds().left && centerX < timerView.resetDrawable.getBounds().right
                                && centerY >= timerView.resetDrawable.getBounds().top && centerY < timerView.resetDrawable.getBounds().bottom) {
                           resendTimerUpdate();
                        }

                     }
                  }
               }, ViewConfiguration.getLongPressTimeout());

            }
            if (timerState != TimerState.RUNNING) {
               // The delay overlay disables the knobs.
               if (timerView.hideProgress) {
                  break;
               }
               // Hit boxes are squares with sides of 2 * hourInnerOffset, centred on the marker.
               if (centerX >= timerView.secondKnobX - timerView.hourInnerOffset && centerX < timerView.secondKnobX + timerView.hourInnerOffset && centerY >= timerView.secondKnobY - timerView.hourInnerOffset && centerY < timerView.secondKnobY + timerView.hourInnerOffset) {
                  timerView.draggingSecond = true;
                  duration = Math.abs(timerView.elapsedMillis);
                  // Start angle from the current time: whole minutes times 360, plus 180 for
                  // leftover seconds; 2:30 (150000 ms) gives 900.
                  elapsedTime = Math.abs(duration / 1000L) % 60L == 0L ? 0L : 180L;
                  lastUpdateTime = Math.abs(duration / 60000L) * 360L + (duration <= 0L ? 0L : elapsedTime);
                  currentTimer.duration = (timerView.elapsedMillis / 1000L);
                  CustomViewPager.swipeEnabled = false;
                  if (MainActivity.vibrateOnTapEnabled) vibrator.vibrate(40);

               }
               if (centerX >= timerView.minuteKnobX - timerView.hourInnerOffset && centerX < timerView.minuteKnobX + timerView.hourInnerOffset && centerY >= timerView.minuteKnobY - timerView.hourInnerOffset && centerY < timerView.minuteKnobY + timerView.hourInnerOffset) {
                  timerView.draggingMinute = true;
                  duration = Math.abs(timerView.elapsedMillis);
                  // Minute knob start: whole hours times 360, plus 180 from one minute up: 1.5 h
                  // gives 540.
                  elapsedTime = (duration / 59999L) <= 0L ? 0L : 180L;
                  lastTickTime = Math.abs(duration / 3600000L) * 360L + elapsedTime;
                  currentTimer.duration = (timerView.elapsedMillis / 1000L);
                  CustomViewPager.swipeEnabled = false;
                  if (MainActivity.vibrateOnTapEnabled) vibrator.vibrate(40);
               }
            }

            break;

         case MotionEvent.ACTION_MOVE:
            if (timerView.draggingSecond) {
               // Angle clockwise from 12 o'clock in degrees, brought into 0 to 360.
               elapsedTime = (long) (Math.toDegrees(Math.atan2(centerX - dx, dy - centerY)));
               if (elapsedTime % 360 < 0) {
                  duration = elapsedTime + 360L;
               } else {
                  duration = elapsedTime;
               }
               // unwrap the angle so it follows the previous position across full turns
               long angle;
               // Adds or removes turns until within 180 degrees of the previous angle: previous
               // 900 and a reading of 10 give 730.
               for (angle = duration; Math.abs(angle - lastUpdateTime) > 180L; angle += angle > lastUpdateTime ? -360 : 360) {
               }
               if (angle <= 0L) {
                  angle = 0L;
               } else if (angle >= 21599997L) {
                  angle = 21599997L;
               }

               lastUpdateTime = angle;

               // The text shows the value from the previous move; the new duration, angle / 6
               // seconds, is set after. 730 gives 121 s.
               duration = Math.abs(currentTimer.duration * 1000L);
               updateTimeText(ThemeColors.formatTime(duration), duration, false);
               currentTimer.duration = (angle / 6L);
               timerView.postInvalidate();
            }
            if (timerView.draggingMinute) {
               elapsedTime = (long) (Math.toDegrees(Math.atan2(centerX - dx, dy - centerY)));
               if (elapsedTime % 360 < 0) {
                  duration = elapsedTime + 360L;
               } else {
                  duration = elapsedTime;
               }
               for (; Math.abs(duration - lastTickTime) > 180L; duration += duration > lastTickTime ? -360 : 360) {
               }
               if (duration <= 0L) {
                  duration = 0L;
               } else if (duration >= 359999L) {
                  duration = 359999L;
               }

               lastTickTime = duration;

               elapsedTime = Math.abs(currentTimer.duration * 1000L);
               long minutes = Math.abs(elapsedTime / 1000L) % 60L;
               updateTimeText(ThemeColors.formatTime(elapsedTime), elapsedTime, false);
               // Minutes = angle / 6, seconds kept: 540 gives 90 minutes plus the old seconds.
               currentTimer.duration = (duration / 6L * 60L + minutes);
               timerView.postInvalidate();
            }
            break;

         case MotionEvent.ACTION_UP:
            active = false;
            // The plus-minute and plus-quarter buttons respond only when the timer is stopped in
            // holo style and this touch was not a marker or dot drag. That is why these checks run
            // before the drag flags are cleared at the end of ACTION_UP. Each hit box is centred
            // on the button's x and the dial's centre y, with sides of 2 * hourInnerOffset.
            if (timerState != TimerState.RUNNING && ThemeColors.materialStyle && centerX >= timerView.plusOneX - timerView.hourInnerOffset && centerX < timerView.plusOneX + timerView.hourInnerOffset && centerY >= timerView.centerY - timerView.hourInnerOffset && centerY < timerView.centerY + timerView.hourInnerOffset && !timerView.draggingSecond && !timerView.draggingMinute) {
               currentTimer.duration += 60;
               saveTimerChanges();
               if (MainActivity.vibrateOnTapEnabled) {
                  vibrator.vibrate(40);
               }
            }
            if (timerState != TimerState.RUNNING && ThemeColors.materialStyle && centerX >= timerView.plusFifteenX - timerView.hourInnerOffset && centerX < timerView.plusFifteenX + timerView.hourInnerOffset && centerY >= timerView.centerY - timerView.hourInnerOffset && centerY < timerView.centerY + timerView.hourInnerOffset && !timerView.draggingSecond && !timerView.draggingMinute) {
               currentTimer.duration += 15;
               saveTimerChanges();
               if (MainActivity.vibrateOnTapEnabled) {
                  vibrator.vibrate(40);
               }
            }
            // Non-material styles: taps on the dial's reset and edit icons, checking the lock
            // rows.
            if (!ThemeColors.materialStyle) {
               if (centerX >= timerView.resetDrawable.getBounds().left && centerX < timerView.resetDrawable.getBounds().right && centerY >= timerView.resetDrawable.getBounds().top && centerY < timerView.resetDrawable.getBounds().bottom) {
                  SharedPreferences preferences = hostActivity.getPreferences(Context.MODE_PRIVATE);
                  if (!isUiLocked || !preferences.getBoolean("lockTmArray_1", false)) {
                     finishTimer(false);

                  } else {
                     showLockedMessage();
                  }
                  if (MainActivity.vibrateOnTapEnabled) {
                     vibrator.vibrate(40);
                  }
               }
               if (centerX >= timerView.editDrawable.getBounds().left && centerX < timerView.editDrawable.getBounds().right && centerY >= timerView.editDrawable.getBounds().top && centerY < timerView.editDrawable.getBounds().bottom) {
                  if (!isUiLocked) {
                     showTimerDialog();

                  } else {
                     SharedPreferences preferences = hostActivity.getPreferences(Context.MODE_PRIVATE);
                     if (!preferences.getBoolean("lockTmArray_2", false)) {
                        showTimerDialog();
                     } else {
                        showLockedMessage();
                     }
                  }
                  if (MainActivity.vibrateOnTapEnabled) {
                     vibrator.vibrate(40);
                  }
               }
            }

            // A tap inside the centre square starts or pauses.
            if (isInsideDial(centerX, centerY)) {
               handleStartButtonClick();

            }
            // A finished drag saves the new duration and turns swiping back on.
            if (timerView.draggingSecond) {
               saveTimerChanges();
               CustomViewPager.swipeEnabled = true;
            }
            if (timerView.draggingMinute) {
               saveTimerChanges();
               CustomViewPager.swipeEnabled = true;
            }
            timerView.draggingSecond = false;
            timerView.draggingMinute = false;
            break;
      }
      return true;
   }

   /**
    * Timer bundle for migrated presets, using the accent colour.
    */
   public final Bundle buildTimerBundle(String title, long durationSeconds) {
      Bundle bundle = new Bundle();
      bundle.putString("name", title);
      bundle.putLong("duration", durationSeconds);
      bundle.putLong("usage", 0L);
      bundle.putBoolean("pausing", false);
      bundle.putBoolean("running", false);
      bundle.putLong("remaining", 0L);
      bundle.putLong("deadline", 0L);
      bundle.putInt("color", ThemeColors.accentColor);
      bundle.putInt("vibrate_sound", 1111);
      return bundle;
   }

    /**
     * Unlocks, clears repeats and has the host reset the timer.
     */
    public final void saveTimerChanges() {
        resetAnimation();
        TimerTable.TimerData timer = currentTimer;
        if (timer != null) {
            timer.loopCount = 0;
        }
        updateVisibility();
        ensureTimerFragment();
        hostCallback.resetTimer(timer, true);
        timerView.postInvalidate();
        refreshDisplay();
    }

    /**
     * Text-only page outside focus with the repeat row bound.
     */
    public final boolean displayModeIsFlip() {
        return displayMode == 1 && !focusMode && flipRepeatRow != null && flipRepeatCard != null;
    }

   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);

      if (getActivity() != null) {
         hostActivity = getActivity();
         vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);

         // Focus and view mode come from the activity preferences; a missing view mode triggers
         // the first-run default.
         SharedPreferences preferences = hostActivity.getPreferences(Context.MODE_PRIVATE);
         focusMode = preferences.getBoolean("tm_focus_mode", false);
         displayMode = preferences.getInt("tm_focus_view_mode", 0);
         applyPreferences();
         if (!preferences.contains("tm_focus_view_mode")) {
            enterFocusLayout();
         }
         this.preferences = hostActivity.getSharedPreferences(hostActivity.getPackageName(), Context.MODE_PRIVATE);
      }

      // Landscape: views live in inflated content, bound by refreshViews after layout.
      if (hasNoTimerView()) {
         initTimer();
         ensureTimerFragment();
         refreshTimerUi();
         applyFocusMode(focusMode, false);
         if (getView() != null) {
            getView().post(() -> {
                if (!isAdded()) {
                    return;
                }
                refreshViews();
                refreshFragment();
                scheduleResetLayout();
            });
         }
         return;
      }

      // Loads the selected timer, or on an empty table migrates the old "sw2" presets or inserts
      // the default timer.
      initTimer();

      // Portrait: bound directly from the fragment layout.
      if (getView() != null) {
         editButton = getView().findViewById(R.id.btn_edit);
         timerSetText = getView().findViewById(R.id.timer_set);
         resetButton = getView().findViewById(R.id.btn_reset);
         cacheBottomButtonLayout();
         bindMoreViews();
         bigTimeButtonBar = getView().findViewById(R.id.retro_big_time_button_bar);

         if (ThemeColors.materialStyle) {
            if (getContext() != null) {
               editButton.setBackground(AppCompatResources.getDrawable(getContext(), R.drawable.ic_holo_button_corner));
               resetButton.setBackground(AppCompatResources.getDrawable(getContext(), R.drawable.ic_holo_button_invert_corner));
            }
            editButton.getBackground().mutate();
            editButton.getBackground().setColorFilter(new PorterDuffColorFilter(ThemeColors.accentColor, PorterDuff.Mode.SRC_IN));
            if (ThemeColors.isDarkColor(ThemeColors.secondaryColor)) {
               resetButton.getBackground().setColorFilter(new PorterDuffColorFilter(ThemeColors.neutralColor, PorterDuff.Mode.SRC_IN));
            } else {
               resetButton.getBackground().setColorFilter(new PorterDuffColorFilter(ThemeColors.textColor, PorterDuff.Mode.SRC_IN));
            }
         } else {
            editButton.setVisibility(View.GONE);
            resetButton.setVisibility(View.GONE);
         }
         preferences = hostActivity.getSharedPreferences(hostActivity.getPackageName(), Context.MODE_PRIVATE);
         centerNumberText = getView().findViewById(R.id.center_number_timer);
         delayArcView = getView().findViewById(R.id.timer_delay_arc);

         refreshTimerUi();
         resetButton.setOnClickListener(v -> {
            onTimerClick();
         });
      }

      resetButton.setOnLongClickListener(new View.OnLongClickListener() {
         @Override
         public boolean onLongClick(View p1) {
            if (timerState != TimerState.RUNNING) {
               resendTimerUpdate();
            }
            return true;
         }
      });

      editButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View p1) {
            if (MainActivity.vibrateOnTapEnabled) vibrator.vibrate(40);
            if (isUiLocked) {
               SharedPreferences preferences = hostActivity.getPreferences(Context.MODE_PRIVATE);
               boolean lockTmArray2 = preferences.getBoolean("lockTmArray_2", false);
               if (!lockTmArray2) {
                  showTimerDialog();
               } else {
                  showLockedMessage();
               }
            } else {
               showTimerDialog();
            }
         }
      });


      timerContainer = getView().findViewById(R.id.timer_container);
      applyWindowInsets(timerContainer);
      setupTouchArea();
      backgroundImage = getView().findViewById(R.id.start_pause_button);
      backgroundImage.setColorFilter(ThemeColors.textColor);
      ((View) backgroundImage).setOnClickListener(view -> {
         handleStartButtonClick();
      });
      timerView = getView().findViewById(R.id.timerView);
      timerView.setOnTouchListener(this);
      refreshControlStyles();
      timerSeparator = getView().findViewById(R.id.timer_separator);
      if (timerSeparator != null) {
         timerSeparator.setTextColor(ThemeColors.textColor);
      }
      hoursSecondsLabel = getView().findViewById(R.id.hours_seconds_text_label);
      elapsedLabel = getView().findViewById(R.id.elapsed_text_label);
      if (hoursSecondsLabel != null) {
         hoursSecondsLabel.setTextColor(ThemeColors.textColor);
         elapsedLabel.setTextColor(ThemeColors.textColor);

         timerSetTitle = getView().findViewById(R.id.timer_set_title);
         timerSetTitle.setTextColor(ThemeColors.textColor);
      }
      secondsLabel = getView().findViewById(R.id.seconds_text_label);
      timerText = getView().findViewById(R.id.txt_timer);
      secondaryText = getView().findViewById(R.id.txt_timer_time_seconds);
      lapView = getView().findViewById(R.id.txt_timer_set_time);
      elapsedText = getView().findViewById(R.id.tv_elapsed);
      flipRepeatRow = getView().findViewById(R.id.flip_repeat_row);
      flipRepeatCard = getView().findViewById(R.id.flip_repeat_card);
      clearViewClicks();

      // One shot after the first layout: in modes 0 and 2 sizes the start button to radius / 3.8
      // and restores the delay overlay; focus mode and mode 1 only remove it.
      backgroundImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
               if (focusMode) {
                  refreshControlStyles();
                  backgroundImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                  return;
               }
               if (displayMode == 1) {
                  backgroundImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                  return;
               }

               ViewGroup.LayoutParams layoutParams = (ViewGroup.LayoutParams) backgroundImage.getLayoutParams();
               layoutParams.width = (int) ((float) timerView.getRadius() / 3.8f);
               layoutParams.height = (int) ((float) timerView.getRadius() / 3.8f);
               backgroundImage.setLayoutParams(layoutParams);

               delayStartState = DelayStartState.valueOf(preferences.getString("TIMER_DELAY_START_STATE", String.valueOf(DelayStartState.INACTIVE)));
               if (!delayStartState.equals(DelayStartState.INACTIVE)) {
                  if (delayStartState.equals(DelayStartState.RUNNING)) {
                     startDelayStart();
                  } else {
                     bindViews();
                     cancelDelayStart();
                  }
               }

               // Portrait non-material dials get the custom margin at the bottom.
               if (isAdded() && getResources().getConfiguration().orientation == 1) {
                  //portrait

                  ConstraintLayout.LayoutParams layoutParams2 = (ConstraintLayout.LayoutParams) timerView.getLayoutParams();
                  if (!ThemeColors.materialStyle) {

                     layoutParams2.setMargins(0, 0, 0, (int) getResources().getDimension(R.dimen.custom_view_margin));
                  }

                  timerView.setLayoutParams(layoutParams2);
               }

               backgroundImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
      });

      refreshTimerUi();
      applyFocusMode(focusMode, false);
      if (getView() != null) {
         getView().post(() -> {
             if (!isAdded()) {
                 return;
             }
             refreshViews();
             refreshFragment();
         });
      }
   }

   /**
    * Stops an active delay start and leaves it armed: INACTIVE only stops the service; otherwise,
    * unless FINISHED, with a stopped timer and bound views it shows the armed view and stops the
    * service; then STOPPED is saved.
    */
   public void cancelDelayStartService() {
      SharedPreferences.Editor editor = preferences.edit();
      delayStartState = DelayStartState.valueOf(
              preferences.getString("TIMER_DELAY_START_STATE", String.valueOf(DelayStartState.INACTIVE))
      );

      if (delayStartState.equals(DelayStartState.INACTIVE)) {
         Intent intent = new Intent(getContext(), TimerDelayStartService.class);
         hostActivity.stopService(intent);
         return;
      }
      if (!delayStartState.equals(DelayStartState.FINISHED) && centerNumberText != null && timerState == TimerState.STOPPED) {
         isHapticEnabled = true;
         cancelDelayStart();
         Intent intent = new Intent(getContext(), TimerDelayStartService.class);
         hostActivity.stopService(intent);
      }

      editor.putString("TIMER_DELAY_START_STATE", String.valueOf(DelayStartState.STOPPED));
      editor.apply();
   }

    /**
     * Progress background when it can be built, else the retro start drawable.
     */
    public final void applyStartButtonStyle(int color) {
        Drawable drawable = createButtonBackground(color);
        ImageView image = this.backgroundImage;
        if (drawable != null) {
            loadNotificationListener(image, drawable);
            return;
        }
        setIconDrawable(image, R.drawable.start_retro_btn, color, true, false);
    }

    /**
     * Timer colour, adjusted so it stays visible.
     */
    public final int resolveAccentColor() {
        int color = colorOverride;
        if (color == 0) {
            TimerTable.TimerData timer = currentTimer;
            if (timer != null) {
                color = timer.color;
            } else {
                color = ThemeColors.defaultAccentColor;
            }
        }
        // Transparent or very bright colors fall back to the default accent
        if (Color.alpha(color) == 0 || ColorUtils.calculateLuminance(color) > 0.92F) {
            color = ThemeColors.defaultAccentColor;
        }
        // Keep the color distinguishable from the background
        if (color == ThemeColors.backgroundColor) {
            if (ThemeColors.isDarkColor(color)) {
                return ThemeColors.lighten(color, 0.3F);
            }
            color = ThemeColors.darken(color);
        }
        return color;
    }

    /**
     * Copies the dial's constraints, margins and size to the arc so the arc overlays the dial.
     */
    public final void syncDelayStartLayout() {
        if (delayArcView == null || timerView == null) {
            return;
        }
        ViewGroup.LayoutParams timerViewParams = timerView.getLayoutParams();
        ViewGroup.LayoutParams arcParams = delayArcView.getLayoutParams();
        if (!(timerViewParams instanceof ConstraintLayout.LayoutParams) || !(arcParams instanceof ConstraintLayout.LayoutParams)) {
            return;
        }
        ConstraintLayout.LayoutParams source = (ConstraintLayout.LayoutParams) timerViewParams;
        ConstraintLayout.LayoutParams target = (ConstraintLayout.LayoutParams) arcParams;
        target.leftToLeft = source.leftToLeft;
        target.leftToRight = source.leftToRight;
        target.rightToLeft = source.rightToLeft;
        target.rightToRight = source.rightToRight;
        target.startToStart = source.startToStart;
        target.startToEnd = source.startToEnd;
        target.endToStart = source.endToStart;
        target.endToEnd = source.endToEnd;
        target.topToTop = source.topToTop;
        target.topToBottom = source.topToBottom;
        target.bottomToTop = source.bottomToTop;
        target.bottomToBottom = source.bottomToBottom;
        target.leftMargin = source.leftMargin;
        target.topMargin = source.topMargin;
        target.rightMargin = source.rightMargin;
        target.bottomMargin = source.bottomMargin;
        target.horizontalBias = source.horizontalBias;
        target.verticalBias = source.verticalBias;
        target.width = source.width;
        target.height = source.height;
        delayArcView.setLayoutParams(target);
    }

    /**
     * When isAdded() is false, the row's visibility is left as it was. In every other case it is set
     * here. The row shows only when the current timer has repeats, and never in landscape while a
     * delay start is pending. The background and text color are reset on each call so that earlier
     * styling does not carry over.
     */
    public final void updateInfoText() {
        if (flipRepeatRow == null || flipRepeatCard == null) {
            return;
        }
        if (!isAdded()) {
            return;
        }
        if (!displayModeIsFlip()) {
            flipRepeatRow.setVisibility(View.GONE);
            return;
        }
        if (isLandscapeMode() && isDelayStartPending()) {
            flipRepeatRow.setVisibility(View.GONE);
            return;
        }
        TimerTable.TimerData currentTimer = TimerFragment2.currentTimer;
        if (currentTimer == null || !ThemeColors.hasLoops(currentTimer.loopTotal)) {
            flipRepeatRow.setVisibility(View.GONE);
            return;
        }

        flipRepeatRow.setVisibility(View.VISIBLE);
        flipRepeatCard.setBackground(null);
        flipRepeatCard.setTextColor(ThemeColors.textColor);
        flipRepeatCard.setText(getProgressText());
        updateFocusLayout();
    }

    public final boolean hasRequiredViews() {
        if (isLandscapeMode()
                && flipRepeatRow != null
                && flipRepeatCard != null
                && timerText != null) {
            int mask = 4 & 1;
            return true;
        }
        return false;
    }

    /**
     * Opens the edit dialog with the current timer; any dialog under the same tag is dismissed
     * first.
     */
    public final void showTimerDialog() {
        if (getActivity() != null) {
            try {
                FragmentManager fragmentRegistry = requireActivity().getSupportFragmentManager();
                Fragment fragment = fragmentRegistry.findFragmentByTag("dialog");
                if (fragment instanceof DialogFragment) {
                    ((DialogFragment) fragment).dismiss();
                }
                ListenerHolder dialog = new ListenerHolder();
                Bundle bundle = new Bundle();
                bundle.putString("name", currentTimer.name);
                bundle.putLong("duration", currentTimer.duration);
                bundle.putLong("loops", currentTimer.loopTotal);
                bundle.putInt("vibrate_sound", currentTimer.vibrateSound);
                bundle.putString("uriTones", currentTimer.toneUri);
                bundle.putInt("color", currentTimer.color);
                dialog.setArguments(bundle);
                // Target fragment with request code 300; this fragment implements
                // ListenerHolder.ActionListener.
                dialog.setTargetFragment(this, 300);
                dialog.show(fragmentRegistry, "dialog");
            } catch (IllegalStateException e) {
                Log.d("DIALOG_FRAG", "Exception", e);
            }
        }
    }

    /**
     * Start button for the big-button layout: progress background while counting with a stopped
     * timer, else start or pause, with a delay badge when armed.
     */
    public final void updateStartButton(int color) {
        DelayStartState state = getDelayStartState();
        if (canResetIn(state)) {
            applyStartButtonStyle(color);
            return;
        }
        boolean showDelay = timerState != TimerState.RUNNING && isDelayStartReady(state);
        int iconRes = timerState == TimerState.RUNNING ? R.drawable.pause_retro_btn
                : R.drawable.start_retro_btn;
        if (backgroundImage != null) {
            backgroundImage.setImageTintList(null);
            backgroundImage.clearColorFilter();
        }
        setIconDrawable(backgroundImage, iconRes, color, true, showDelay);
    }

    public final boolean areViewsReady() {
        return hasNoTimerView()
                && isTextOnlyMode()
                && !isRunningMode()
                && editButton != null
                && resetButton != null
                && timerText != null;
    }

    /**
     * Falls back to hostActivity when getActivity() gives no context. receiverRegistered is cleared on every
     * path, including having no context and a failed unregister, so a later call never tries
     * again.
     */
    public final void unregisterDelayReceiver() {
        if (receiverRegistered) {
            Context context = getActivity();
            if (context == null) {
                context = hostActivity;
            }
            if (context == null) {
                receiverRegistered = false;
                return;
            }
            try {
                context.unregisterReceiver(countdownReceiver);
            } catch (IllegalArgumentException e) {
                Log.e("Timer", "Receiver not registered", e);
            } catch (RuntimeException e) {
                Log.e("Timer", "Unable to unregister delay start receiver", e);
            } finally {
                receiverRegistered = false;
            }
        }
    }

    /**
     * With withDelayIcon: delay and play icons side by side, each inset by 24 dp + 8 dp on the far
     * side (64 px at density 2).
     */
    public final void showPlayIcon(int iconRes, boolean withDelayIcon, int color) {
        if (backgroundImage != null && withDelayIcon && getContext() != null) {
            Drawable delayIcon = ContextCompat.getDrawable(getContext(), R.drawable.baseline_timelapse_24);
            Drawable icon = ContextCompat.getDrawable(getContext(), iconRes);
            if (delayIcon != null && icon != null) {
                Drawable tintedDelayIcon = delayIcon.mutate();
                Drawable tintedIcon = icon.mutate();
                tintedDelayIcon.setTint(color);
                tintedIcon.setTint(color);
                float density = getResources().getDisplayMetrics().density;
                int gap = Math.round(8.0F * density);
                int iconSize = Math.round(density * 24.0F);
                // Delay icon on the left, play icon on the right
                LayerDrawable layers = new LayerDrawable(new Drawable[]{tintedDelayIcon, tintedIcon});
                int inset = iconSize + gap;
                layers.setLayerInset(0, 0, 0, inset, 0);
                layers.setLayerInset(1, inset, 0, 0, 0);
                backgroundImage.setImageDrawable(layers);
                return;
            }
            backgroundImage.setImageResource(iconRes);
            return;
        }
        if (backgroundImage != null) {
            backgroundImage.setImageResource(iconRes);
        }
    }

    /**
     * Restores the edit button's saved width, start margin and padding.
     */
    public final void restoreButtonLayout() {
        if (editButton != null && buttonLayoutSaved) {
            ViewGroup.LayoutParams layoutParams = editButton.getLayoutParams();
            if (layoutParams instanceof ConstraintLayout.LayoutParams) {
                ViewGroup.MarginLayoutParams params = (ConstraintLayout.LayoutParams) layoutParams;
                params.width = bottomButtonWidth;
                params.leftMargin = bottomButtonLeftMargin;
                params.setMarginStart(bottomButtonStartMargin);
                editButton.setLayoutParams(params);
            }
            editButton.setPadding(buttonPaddingLeft, buttonPaddingTop, buttonPaddingRight, buttonPaddingBottom);
            buttonAdjusted = false;
        }
    }

    /**
     * Repaints the start and edit controls for the run state, then syncs the delay overlay with
     * the saved state.
     */
    public void refreshControlStyles() {
        if (ThemeColors.materialStyle) {
            if (timerState == TimerState.RUNNING) {
                backgroundImage.setImageResource(R.drawable.pause_icon);
                backgroundImage.setAlpha(1.0F);
            } else {
                backgroundImage.setImageResource(R.drawable.play_icon);
                backgroundImage.setAlpha(0.5F);
            }
            editButton.getBackground().setColorFilter(new PorterDuffColorFilter(currentTimer.color, PorterDuff.Mode.SRC_IN));
            applyButtonTint();
        } else {
            if (displayMode == 1 && !focusMode && (!ThemeColors.compactLayout || isDelayStartActive())) {
                if (isFocusSettingVisible()) {
                    updateStartButton(resolveAccentColor());
                } else {
                    if (timerState == TimerState.RUNNING) {
                        backgroundImage.setImageResource(R.drawable.pause_icon);
                        backgroundImage.setAlpha(1.0F);
                    } else {
                        showPlayIcon(R.drawable.play_icon, isDelayStartActive(), resolveAccentColor());
                        backgroundImage.setAlpha(1.0F);
                    }
                    tintImage(backgroundImage);
                }
                backgroundImage.setVisibility(View.VISIBLE);
            } else {
                backgroundImage.setVisibility(View.GONE);
            }
            updateVisibility();
        }
        Context context = hostActivity;
        SharedPreferences prefs = preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        delayStartState = DelayStartState.valueOf(prefs.getString("TIMER_DELAY_START_STATE", String.valueOf(DelayStartState.INACTIVE)));
        // A finished delay with a stopped timer turns into armed.
        DelayStartState resolved = delayStartState = resolveDelayStartState(delayStartState);
        boolean delayRunning = resolved.equals(DelayStartState.RUNNING) || delayStartState.equals(DelayStartState.IN_BACKGROUND);
        boolean delayFinished = delayStartState.equals(DelayStartState.STOPPED) && timerState == TimerState.STOPPED;
        if (timerState != TimerState.RUNNING && timerState != TimerState.PAUSED) {
            if (delayRunning) {
                startDelayStart();
                // Returning from the background turns IN_BACKGROUND back into RUNNING.
                if (delayStartState.equals(DelayStartState.IN_BACKGROUND)) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("TIMER_DELAY_START_STATE", String.valueOf(DelayStartState.RUNNING));
                    editor.apply();
                    delayStartState = DelayStartState.RUNNING;
                }
            } else if (delayFinished) {
                cancelDelayStart();
            } else if (delayStartState.equals(DelayStartState.INACTIVE)) {
                resetDelayStartViews();
            }
        } else if (!delayStartState.equals(DelayStartState.INACTIVE)) {
            // The timer itself is active, so a pending delay start is dropped
            Intent intent = new Intent(getContext(), TimerDelayStartService.class);
            hostActivity.stopService(intent);
            resetDelayStartViews();
        }
        refreshTimerUi();
        redrawDisplay();
        updateBigTimeButtonBar();
    }

    /**
     * Landscape: 112 sp time and 48 sp fraction below it; portrait: text centred horizontally at
     * 34% down, or centred in focus mode.
     */
    public final void applyTextLayout() {
        if (timerText == null) {
            return;
        }
        if (hasNoTimerView()) {
            ViewGroup.LayoutParams timerParams = timerText.getLayoutParams();
            ViewGroup.LayoutParams secondaryParams = secondaryText != null ? secondaryText.getLayoutParams() : null;
            if (timerParams instanceof ConstraintLayout.LayoutParams && secondaryParams instanceof ConstraintLayout.LayoutParams) {
                ConstraintLayout.LayoutParams timerLayout = (ConstraintLayout.LayoutParams) timerParams;
                ConstraintLayout.LayoutParams secondaryLayout = (ConstraintLayout.LayoutParams) secondaryParams;

                timerLayout.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
                timerLayout.startToEnd = ConstraintLayout.LayoutParams.UNSET;
                timerLayout.endToStart = ConstraintLayout.LayoutParams.UNSET;
                timerLayout.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
                timerLayout.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
                timerLayout.topToBottom = ConstraintLayout.LayoutParams.UNSET;
                timerLayout.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
                timerLayout.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;
                timerLayout.leftMargin = 0;
                timerLayout.topMargin = (int) (getResources().getDisplayMetrics().density * 6f);
                timerLayout.rightMargin = 0;
                timerLayout.bottomMargin = 0;
                timerLayout.verticalBias = 0f;
                timerLayout.width = ConstraintLayout.LayoutParams.MATCH_CONSTRAINT;
                timerText.setLayoutParams(timerLayout);
                timerText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 112f);

                secondaryLayout.startToStart = R.id.txt_timer;
                secondaryLayout.startToEnd = ConstraintLayout.LayoutParams.UNSET;
                secondaryLayout.endToStart = ConstraintLayout.LayoutParams.UNSET;
                secondaryLayout.endToEnd = R.id.txt_timer;
                secondaryLayout.topToTop = ConstraintLayout.LayoutParams.UNSET;
                secondaryLayout.topToBottom = R.id.txt_timer;
                secondaryLayout.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
                secondaryLayout.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;
                secondaryLayout.baselineToBaseline = ConstraintLayout.LayoutParams.UNSET;
                secondaryLayout.leftMargin = 0;
                secondaryLayout.topMargin = 0;
                secondaryLayout.rightMargin = 0;
                secondaryLayout.bottomMargin = 0;
                secondaryLayout.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                secondaryLayout.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                secondaryLayout.horizontalBias = 0.5f;
                secondaryText.setLayoutParams(secondaryLayout);
                secondaryText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 48f);
            }
            return;
        }

        ViewGroup.LayoutParams params = timerText.getLayoutParams();
        if (!(params instanceof ConstraintLayout.LayoutParams)) {
            return;
        }
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) params;
        layoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        layoutParams.topToBottom = ConstraintLayout.LayoutParams.UNSET;
        layoutParams.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
        layoutParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        layoutParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
        layoutParams.startToEnd = ConstraintLayout.LayoutParams.UNSET;
        layoutParams.endToStart = ConstraintLayout.LayoutParams.UNSET;
        layoutParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
        layoutParams.leftMargin = 0;
        layoutParams.topMargin = 0;
        layoutParams.rightMargin = 0;
        layoutParams.bottomMargin = 0;
        if (focusMode) {
            layoutParams.verticalBias = 0.50f;
        } else {
            layoutParams.verticalBias = 0.34f;
        }
        timerText.setLayoutParams(layoutParams);
    }

    /**
     * Tint of the edit icon, chosen by how dark the timer colour is.
     */
    public final void applyButtonTint() {
        // White on dark timer colors, translucent black otherwise
        int tint = ThemeColors.isDarkColor(currentTimer.color) ? -1 : -1291845632;
        editButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Adds seconds to a stopped or paused timer and saves it; a running timer only gets a message.
     */
    public final void addDuration(int amount, Snackbar snackbar) {
        if (!timerState.equals(TimerState.STOPPED) && !timerState.equals(TimerState.PAUSED)) {
            snackbar.setText("Timer is running");
            return;
        }
        currentTimer.duration += (long) amount;
        int flags = 3 ^ 0;
        refreshTimerDisplay(false);
    }

    /**
     * Insets become padding through applyInsetPadding; clipToPadding off lets children draw into
     * it.
     */
    public final void applyWindowInsets(View view) {
        if (view == null) {
            return;
        }
        if (view instanceof ViewGroup) {
            ((ViewGroup) view).setClipToPadding(false);
        }
        ViewCompat.setOnApplyWindowInsetsListener(view, (target, insets) -> {
            applyInsetPadding(insets);
            return insets;
        });
        ViewCompat.requestApplyInsets(view);
    }

    /**
     * Delay-start progress ring; draws only while the countdown runs.
     */
    public class ProgressArcDrawable extends Drawable {
        public final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public final RectF arcBounds = new RectF();

        public ProgressArcDrawable(int color) {
            float strokeSize = dpToPx(8);
            arcPaint.setStyle(Paint.Style.STROKE);
            arcPaint.setStrokeCap(Paint.Cap.ROUND);
            arcPaint.setStrokeWidth(strokeSize);
            arcPaint.setColor(color);
            arcPaint.setAlpha(215);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            if (bounds.width() <= 0 || bounds.height() <= 0) {
                return;
            }
            // Inset by half the stroke, at least 2 dp, so the stroke stays inside.
            float inset = Math.max(arcPaint.getStrokeWidth() / 2f, dpToPx(2));
            arcBounds.set(
                    bounds.left + inset,
                    bounds.top + inset,
                    bounds.right - inset,
                    bounds.bottom - inset);
            float progress = getArcProgress();
            if (progress < 0f || !isDelayStartRunning()) {
                return;
            }
            // From 12 o'clock clockwise, at least 14 degrees: progress 0.5 gives 180.
            float sweep = Math.max(14f, progress * 360f);
            canvas.drawArc(arcBounds, -90f, Math.min(360f, sweep), false, arcPaint);
        }

        @Override
        public void setAlpha(int alpha) {
            arcPaint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            arcPaint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * Timer icon on a 24-unit grid: a ring of radius 9 and a filled wedge hand.
     */
    public static class TimerIconDrawable extends Drawable {
        public final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public final Paint handPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public final Path handPath = new Path();
        public int alphaValue = 255;

        public TimerIconDrawable(int color) {
            ringPaint.setStyle(Paint.Style.STROKE);
            ringPaint.setStrokeCap(Paint.Cap.ROUND);
            ringPaint.setStrokeJoin(Paint.Join.ROUND);
            ringPaint.setStrokeWidth(2f);
            ringPaint.setColor(color);

            handPaint.setStyle(Paint.Style.FILL);
            handPaint.setColor(color);

            handPath.moveTo(12f, 6f);
            handPath.lineTo(12f, 12f);
            handPath.lineTo(7.76f, 16.24f);
            handPath.cubicTo(10.10f, 18.58f, 13.90f, 18.58f, 16.25f, 16.24f);
            handPath.cubicTo(18.59f, 13.90f, 18.59f, 10.10f, 16.24f, 7.76f);
            handPath.cubicTo(15.07f, 6.59f, 13.54f, 6.00f, 12.00f, 6.00f);
            handPath.close();
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            if (bounds.width() <= 0 || bounds.height() <= 0) {
                return;
            }
            // The icon is drawn on a 24x24 grid, scaled and centered in the bounds
            float scale = Math.min(bounds.width(), bounds.height()) / 24f;
            // 48 by 48 bounds give scale 2 and no offset; 48 by 60 adds 6 px vertically.
            float ox = bounds.left + (bounds.width() - (24f * scale)) / 2f;
            float oy = bounds.top + (bounds.height() - (24f * scale)) / 2f;

            canvas.save();
            canvas.translate(ox, oy);
            canvas.scale(scale, scale);

            ringPaint.setStrokeWidth(2f);
            canvas.drawCircle(12f, 12f, 9f, ringPaint);
            canvas.drawPath(handPath, handPaint);
            canvas.restore();
        }

        @Override
        public void setAlpha(int alpha) {
            alphaValue = alpha;
            ringPaint.setAlpha(alpha);
            handPaint.setAlpha(alpha);
            invalidateSelf();
        }

        @Override
        public int getAlpha() {
            return alphaValue;
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            ringPaint.setColorFilter(colorFilter);
            handPaint.setColorFilter(colorFilter);
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * Round badge with a number at the top-left of its bounds.
     */
    public class NumberBadgeDrawable extends Drawable {
        public final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public final String label;

        public NumberBadgeDrawable(int number, int circleColor, int textColor) {
            this.label = String.valueOf(number);
            circlePaint.setColor(circleColor);
            textPaint.setColor(textColor);
            textPaint.setTypeface(Typeface.DEFAULT_BOLD);
            textPaint.setTextAlign(Paint.Align.CENTER);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            // Radius is half the shorter side; text is 1.05 times the radius, vertically centred
            // from font metrics.
            float radius = Math.min(bounds.width(), bounds.height()) / 2f;
            float centerX = bounds.left + radius;
            float centerY = bounds.top + radius;
            canvas.drawCircle(centerX, centerY, radius, circlePaint);
            textPaint.setTextSize(radius * 1.05f);
            Paint.FontMetrics metrics = textPaint.getFontMetrics();
            float baseline = centerY - ((metrics.ascent + metrics.descent) / 2f);
            canvas.drawText(label, centerX, baseline, textPaint);
        }

        @Override
        public void setAlpha(int alpha) {
            circlePaint.setAlpha(alpha);
            textPaint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            // Only the circle takes the filter.
            circlePaint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * Refreshes the page for the current timer state: the start, pause or resume button, the
     * delay-start views, which controls show, and the dial. TimerViewHolder calls this after it
     * starts, pauses, resumes or stops the current timer. Before the views are bound it does
     * nothing.
     */
    public void refreshFragment() {
        if (!isAdded() || getView() == null || hostActivity == null || backgroundImage == null) {
            return;
        }
        refreshControlStyles();
        updateVisibility();
        if (timerView != null) {
            timerView.invalidate();
        }
    }

    /**
     * The big-button layout of the text-only view, shown outside focus mode while running mode
     * (display mode 1) is on. The dial takes no touches then.
     */
    public final boolean isFocusSettingVisible() {
        return isRunningMode() && !focusMode;
    }

    /**
     * Bottom margin of the start button, the bottom buttons and their bar: 16 dp. The container
     * padding already holds the bottom system inset.
     */
    public final int getDensityScaledSize() {
        return dpToPx(16);
    }

    /**
     * Fades the edit and reset buttons in after the text-only layout placed them.
     */
    public final void animateButtonsIn() {
        View[] buttons = {editButton, resetButton};
        for (View button : buttons) {
            if (button == null) {
                continue;
            }
            button.animate().cancel();
            button.setAlpha(0.0f);
            button.animate().alpha(1.0f).setDuration(200L).start();
        }
    }

    /**
     * Stores and shows the current timer after addDuration changed its duration. A stopped timer
     * shows its new full duration; a paused one keeps showing what remains.
     */
    public final void refreshTimerDisplay(boolean flash) {
        TimerTable.TimerData timer = currentTimer;
        if (timer == null) {
            return;
        }
        ensureTimerFragment();
        if (hostCallback != null) {
            hostCallback.saveTimer(timer);
        }
        updateDisplay(timer.name, timer.duration);
        if (timerState == TimerState.STOPPED) {
            long millis = Math.abs(timer.duration * 1000L);
            updateTimeText(ThemeColors.formatTime(millis), millis, flash);
        }
        if (timerView != null) {
            timerView.postInvalidate();
        }
    }

    /**
     * Takes the delay-start countdown off the dial: the arc and the number are hidden and the
     * dial shows its progress again.
     */
    public final void resetDelayStartViews() {
        if (timerView != null) {
            timerView.hideProgress = false;
            timerView.invalidate();
        }
        if (centerNumberText != null) {
            centerNumberText.setVisibility(View.INVISIBLE);
        }
        if (delayArcView != null) {
            delayArcView.setVisibility(View.INVISIBLE);
        }
    }
}
