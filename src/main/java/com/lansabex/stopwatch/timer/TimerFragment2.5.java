/*
 * Runs a countdown timer screen that switches between a normal and a full-screen focus mode and
 * among three view modes. It lays out the digit text, side labels, control buttons and background
 * image, and draws the delayed-start countdown as fitted, optionally flip-styled digits. It also
 * animates a reset back to the full duration and shows the unlock slider and view-mode dialogs.
 * Most methods read shared static state: timerState, currentTimer and the ThemeColors flags. The
 * public static access* methods forward to private members so that code outside the fragment can
 * call them.
 */
package com.lansabex.stopwatch.timer;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.hardware.SensorEventListener;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import com.google.android.material.snackbar.Snackbar;
import com.lansabex.stopwatch.FlipDigitSpan;
import com.lansabex.stopwatch.R;
import com.lansabex.stopwatch.StopwatchAdapter;
import com.ncorti.slidetoact.SlideToActView;

import java.util.ArrayList;
import java.util.List;
import unnamed.AlertDialogBuilder;
import unnamed.DelayStartState;
import unnamed.HostActivity;
import unnamed.ListItem;
import unnamed.ListenerHolder;
import unnamed.ThemeColors;
import unnamed.TimerState;

public class TimerFragment2 extends Fragment implements View.OnTouchListener,
        ListenerHolder.ActionListener, SensorEventListener {
    /**
     * Static, so one value is shared by every instance. animateReset sets it to STOPPED, and
     * updateVisibility compares against STOPPED.
     */
    public static TimerState timerState;
    /**
     * Static and shared. Its color is the fallback when colorOverride is 0, and its duration is in
     * seconds, as animateReset multiplies it by 1000.
     */
    public static TimerList.LapInfo currentTimer;
    public SharedPreferences preferences;
    /**
     * Zero means no override, so updateDelayCountdown falls back to currentTimer.color.
     */
    public int colorOverride;
    public ConstraintLayout timerContainer;
    /**
     * Cleared to null together with nextDigits by cancelFlipAnimation.
     */
    public String previousDigits;
    public String nextDigits;
    public TextView primaryLabel;
    /**
     * cancelFlipAnimation cancels this animator and then nulls it.
     */
    public ValueAnimator pulseAnimator;
    public TextView secondaryLabel;
    /**
     * When true, updateVisibility hides the buttons, app bar and toolbar, and only then can
     * showUnlockDialog open.
     */
    public boolean focusMode;
    public boolean transforming;
    public boolean resetModeDisabled;
    public ImageButton editButton;
    public TextView timerText;
    public HSTimerMaterialView timerView;
    public int lastSetSeconds;
    public ImageView backgroundImage;
    public long lastTickMillis;
    public int pendingInset;
    public int appliedInset;
    public Snackbar snackbar;
    public TextView snackbarTextView;
    /**
     * Set once extendResetButton has widened the reset button. While it is false, the restore
     * branch is skipped.
     */
    public boolean resetButtonExtended;
    public TextView primaryText;
    /**
     * A value of zero or less makes extendResetButton fall back to the bottom_btn_width dimension.
     * The saved margins and paddings below are the baseline that the extension offsets from.
     */
    public int savedButtonWidth;
    public ValueAnimator animator;
    public int savedRightMargin;
    public TextView statusText;
    public TextView secondaryText;
    public int savedMarginEnd;
    public int savedPaddingLeft;
    public int savedPaddingTop;
    public int savedPaddingRight;
    public int savedPaddingBottom;
    /**
     * Non-null only while the unlock dialog exists. The dialog's dismiss listener clears it, which
     * lets a later call open a new one.
     */
    public Dialog lockDialog;
    public ImageButton resetButton;
    public HostActivity hostActivity;
    public View.OnSystemUiVisibilityChangeListener systemUiListener;
    // 0: 혼합 보기, 1: 텍스트만 보기, 2: 아날로그만 보기
    public int viewMode = 0;
    /**
     * Integer.MIN_VALUE is the sentinel for no countdown second shown yet, and resetDigitScale
     * restores it.
     */
    public int lastShownSeconds = Integer.MIN_VALUE;
    /**
     * Holds the delay state of the previous updateDelayCountdown call, so a pulse needs two
     * RUNNING calls in a row.
     */
    public DelayStartState lastDelayState = DelayStartState.INACTIVE;
    /**
     * Read lazily by the flip-digit spans through getTextAlphaScale. cancelFlipAnimation puts it
     * back to 1.
     */
    public float textAlphaScale = 1.0F;

    public static final class TimerData {
        public final String timerTime;
        public final String timerTypeText;
        public final String timerEndDate;
        public final String timerCircleText;
        public final boolean isCenterText;
        public final int textColorIndex;
        public final int circleTextColorIndex;

        public TimerData(String timerTime, String timerTypeText, String timerEndDate,
                         String timerCircleText, boolean isCenterText,
                         int textColorIndex, int circleTextColorIndex) {
            this.timerTime = timerTime;
            this.timerTypeText = timerTypeText;
            this.timerEndDate = timerEndDate;
            this.timerCircleText = timerCircleText;
            this.isCenterText = isCenterText;
            this.textColorIndex = textColorIndex;
            this.circleTextColorIndex = circleTextColorIndex;
        }
    }

    /**
     * Applies focus mode and view mode to the dial, the background image, the edit and reset
     * buttons, and the activity's app bar and toolbar. It then refreshes timer state, animations
     * and info text and notifies the host. It returns at once when the fragment is not attached.
     */
    private void updateVisibility() {
        if (!isAdded()) return;
        if (timerView != null) timerView.setIdle(focusMode);

        // Buttons are GONE in focus mode, and also whenever neither control buttons nor text-only
        // mode (viewMode 1) is active.
        int buttonVisibility = focusMode ? View.GONE : View.VISIBLE;
        if (!areControlsVisible()) {
            buttonVisibility = View.GONE;
        }

        if (backgroundImage != null) {
            // In focus mode the image is never interactive. It stays visible only with control
            // buttons on, outside text-only mode and on a height that is not compact.
            if (focusMode) {
                boolean show = ThemeColors.showControlButtons && viewMode != 1 && !isCompactHeight();
                backgroundImage.setVisibility(show ? View.VISIBLE : View.GONE);
                backgroundImage.setEnabled(false);
                backgroundImage.setClickable(false);
            } else if (!ThemeColors.showControlButtons) {
                backgroundImage.setEnabled(true);
                backgroundImage.setClickable(true);
                // With control buttons off, the image appears only in text-only mode while the
                // timer is idle or paused. For example, an active timer that is not paused hides
                // it, and pausing that timer shows it again.
                boolean show = viewMode == 1 && !focusMode && !(isTimerActive() && !isTimerPaused());
                backgroundImage.setVisibility(show ? View.VISIBLE : View.GONE);
            } else {
                backgroundImage.setEnabled(true);
                backgroundImage.setClickable(true);
                boolean keepSpace = viewMode == 1 && isTimerActive();
                boolean hide = focusMode && viewMode == 1 && timerState != TimerState.STOPPED;
                boolean compactHide = isCompactHeight() && viewMode != 1;
                // INVISIBLE keeps the image's layout space and GONE removes it. The first matching
                // case wins, so running text-only keeps the space even on compact heights.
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

        // Running mode outside focus overrides the choices above by forcing the image and both
        // buttons visible. Landscape text-only instead hides the image but keeps the buttons.
        if (isRunningMode() && !focusMode) {
            if (backgroundImage != null) backgroundImage.setVisibility(View.VISIBLE);
            if (resetButton != null) resetButton.setVisibility(View.VISIBLE);
            if (editButton != null) editButton.setVisibility(View.VISIBLE);
            updateTextOnlyLayout();
        } else if (!focusMode && isLandscapeTextOnly()) {
            if (backgroundImage != null) backgroundImage.setVisibility(View.GONE);
            if (resetButton != null) resetButton.setVisibility(View.VISIBLE);
            if (editButton != null) editButton.setVisibility(View.VISIBLE);
            if (isPortraitActive()) {
                layoutControlButtons();
            }
        }

        // These three steps run on every call, whichever branch was taken.
        restoreTimerState();
        resetAnimations();
        updateInfoText();

        // 전체화면(포커스 모드)에서만 상단 바를 숨깁니다.
        if (getActivity() != null) {
            View appbar = getActivity().findViewById(R.id.appbar);
            if (appbar != null) {
                appbar.setVisibility(focusMode ? View.GONE : View.VISIBLE);
            }
            View toolbar = getActivity().findViewById(R.id.toolbar);
            if (toolbar != null) {
                toolbar.setVisibility(focusMode ? View.GONE : View.VISIBLE);
            }
        }
        // Runs after all visibility changes, so the host is notified of the final state.
        notifyMainActivity();
    }

    /**
     * Shows the remaining delayed-start time as whole seconds, sized to fit the container and
     * coloured. It adds flip-digit spans in flip style and pulses the digits when the second
     * changes during a running countdown.
     */
    private void updateDelayCountdown(long millis) {
        if (timerText == null) return;
        int color = colorOverride;
        if (color == 0) {
            color = currentTimer.color;
        }
        // Ceiling division with a floor at zero. For example, 1500 ms gives 2, 1000 ms gives 1,
        // and -2000 ms gives -1001/1000 = -1, clamped to 0.
        int seconds = (int) Math.max(0L, (millis + 999L) / 1000L);
        String text = String.valueOf(seconds);
        int contentWidth = resolveContentWidth(timerContainer, timerText);
        View reference = timerContainer;
        // Uses the container's height, or the text view's own height when there is no container.
        int availableHeight = (reference == null ? timerText : reference).getHeight();
        // Horizontal padding is the larger of 6% of the width and 16 dp. For example, a width of
        // 1080 at density 3 gives max(64, 48) = 64, leaving 1080 - 128 = 952 px.
        int padding = Math.max((int) (contentWidth * 0.06F), (int) (getResources().getDisplayMetrics().density * 16.0F));
        int availableWidth = Math.max(1, contentWidth - padding * 2);
        float maxSize = Math.max(1.0F, availableHeight * 0.5F);
        TextPaint paint = new TextPaint(timerText.getPaint());
        paint.setFakeBoldText(true);
        // Text is measured at a reference size of 100 px and scaled linearly, with a 10% margin,
        // then capped at half the height. For example, a "5" measuring 60 px gives 952 * 100 / 60
        // * 0.9 ≈ 1428, which a height of 1600 caps to 800.
        paint.setTextSize(100.0F);
        float fittedSize = Math.min(availableWidth * 100.0F / measureTimeText(paint, text) * 0.9F, maxSize);

        DelayStartState delayState = DelayStartState.INACTIVE;
        if (preferences != null) {
            // The stored state is parsed by enum name, so a stored string that matches no constant
            // makes valueOf throw IllegalArgumentException.
            delayState = DelayStartState.valueOf(preferences.getString("TIMER_DELAY_START_STATE", String.valueOf(delayState)));
        }
        int textColor = ThemeColors.flipClockStyle && delayState == DelayStartState.STOPPED ? getDelayColor() : color;
        SpannableStringBuilder spannable = new SpannableStringBuilder(text);
        // Captured before setText replaces the text, so the flip spans can compare the old digits
        // with the new ones.
        CharSequence previousText = getPreviousText(text, timerText);
        spannable.setSpan(new ForegroundColorSpan(textColor), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new AbsoluteSizeSpan((int) fittedSize), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (ThemeColors.flipClockStyle) {
            // The lambda reads textAlphaScale each time it is invoked, so later changes to the
            // field reach the spans already set.
            FlipDigitSpan.applyColoredDigitSpans(spannable, 0, text.length(),
                    getIconTintColor(textColor), textColor, previousText, 0, () -> getTextAlphaScale());
        }
        // Forced to a single line so that the fitted size is never wrapped onto a second line.
        timerText.setSingleLine(true);
        timerText.setMaxLines(1);
        timerText.setMinLines(1);
        timerText.setPadding(padding, 0, padding, 0);
        timerText.setLineSpacing(0f, 1f);

        // isAdded short-circuits first, so the configuration is read only while the fragment is
        // attached.
        boolean portrait = isAdded() && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        if (portrait && ThemeColors.flipClockStyle) {
            layoutDigitalBar();
        }
        if (!portrait && focusMode) {
            centerTimerText();
        }
        timerText.setTranslationY(0f);
        timerText.setText(spannable);

        // When the countdown is not running or in the background, any leftover scale is cancelled
        // and set back to 1. lastShownSeconds is still updated so a later RUNNING call compares
        // against it.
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
                pulseTimeText();
            }
            lastShownSeconds = seconds;
        }
        // Saved after the pulse check, so the first RUNNING call after any other state never
        // pulses.
        lastDelayState = delayState;
        // The status text is hidden, and its offsets are cleared, while the countdown digits are
        // shown.
        if (statusText != null) {
            statusText.setVisibility(View.GONE);
            statusText.setTranslationX(0f);
            statusText.setTranslationY(0f);
        }
    }

    /**
     * Side labels get 11 sp and side times get 24 sp, with 2 dp top and 36 dp bottom margins. The
     * secondary views align to the end and the primary views align to the start.
     */
    private void layoutLabels() {
        if (!isAdded()) return;
        styleSideLabel(secondaryLabel, true, 11.0F, 0.0F);
        styleSideLabel(primaryLabel, false, 11.0F, 0.0F);
        styleSideTime(secondaryText, true, 24.0F, dpToPx(2), dpToPx(36), 0.0F);
        styleSideTime(primaryText, false, 24.0F, dpToPx(2), dpToPx(36), 0.0F);
    }

    private boolean areControlsVisible() {
        return ThemeColors.showControlButtons || viewMode == 1;
    }

    /**
     * Returns the value it assigns, so a call can stand where an assignment expression would.
     */
    public static Snackbar accessSetSnackbar(TimerFragment2 fragment, Snackbar snackbar) {
        fragment.snackbar = snackbar;
        return snackbar;
    }

    /**
     * Maps a dialog position to a view mode: 0 gives text-only (1), 1 gives analog-only (2), and
     * any other position gives mixed (0). It refuses position 0 while text-only is locked and
     * returns false without saving.
     */
    private boolean selectViewMode(int position) {
        if (position == 0 && ThemeColors.textOnlyLocked) {
            return false;
        }
        if (position == 0) {
            viewMode = 1;
        } else if (position == 1) {
            viewMode = 2;
        } else {
            viewMode = 0;
        }
        saveViewMode();
        return true;
    }

    /**
     * Marks the timer STOPPED and animates the shown time from its current point up to the full
     * duration over 400 ms. completeReset then runs from the end listener.
     */
    private void animateReset() {
        timerState = TimerState.STOPPED;
        refreshStartView();
        // 리셋 애니메이션 동안 ThemeColors.tickEnabled를 끄고, 끝나면 원래 값으로 되돌립니다.
        boolean tickWasEnabled = ThemeColors.tickEnabled;
        ThemeColors.tickEnabled = false;
        long durationMillis = currentTimer.duration * 1000L;
        // Whole minutes serve as the divisor, and a duration under one minute uses 1 so the
        // division below never divides by zero.
        long minutes = durationMillis / 1000L / 60L;
        long divisor = minutes == 0L ? 1L : minutes;
        // A zero duration starts from 0, and flip style in text-only mode starts from the elapsed
        // time clamped to the duration. Otherwise, for a 120 s timer with 30000 ms elapsed: 30000
        // % 120000 / 2 = 15000, and (120000 - 15000) % 120000 = 105000.
        long from = durationMillis > 0L
                ? ThemeColors.flipClockStyle && viewMode == 1
                        ? Math.max(0L, Math.min(timerView.elapsedMillis, durationMillis))
                        : (durationMillis - timerView.elapsedMillis % durationMillis / divisor) % durationMillis
                : 0L;
        animator = ValueAnimator.ofFloat(Math.abs(from), durationMillis);
        animator.setDuration(400L);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) animation.getAnimatedValue();
                long millis = (long) value;
                // Each frame formats the animated millisecond value and writes it to the display.
                TimerFragment2.this.updateTimeText(ThemeColors.formatTime(millis), millis, false);
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animation) {
                // Restoring the saved tick flag here keeps a cancelled reset from leaving ticks
                // disabled.
                ThemeColors.tickEnabled = tickWasEnabled;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Android calls onAnimationEnd after onAnimationCancel as well, so completeReset
                // also runs when the animation is cancelled.
                ThemeColors.tickEnabled = tickWasEnabled;
                TimerFragment2.accessCompleteReset(TimerFragment2.this);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {}

            @Override
            public void onAnimationStart(Animator animation) {}
        });
        animator.start();
    }

    public static TextView accessGetSnackbarTextView(TimerFragment2 fragment) {
        return fragment.snackbarTextView;
    }

    /**
     * Skips all work when no second has been shown and the scale is already 1. Otherwise it clears
     * the countdown tracking and every digit transform.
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

    public static TextView accessSetSnackbarTextView(TimerFragment2 fragment, TextView textView) {
        fragment.snackbarTextView = textView;
        return textView;
    }

    private void centerTimerText() {
        if (timerText == null) return;
        ViewGroup.LayoutParams params = timerText.getLayoutParams();
        if (params instanceof ConstraintLayout.LayoutParams) {
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) params;
            // In ConstraintLayout 0 is PARENT_ID and -1 is UNSET. All four sides are pinned to the
            // parent, cross constraints and margins are cleared, and a 0.5 bias centres the text.
            layoutParams.topToTop = 0;
            layoutParams.topToBottom = -1;
            layoutParams.bottomToBottom = 0;
            layoutParams.bottomToTop = -1;
            layoutParams.startToStart = 0;
            layoutParams.startToEnd = -1;
            layoutParams.endToStart = -1;
            layoutParams.endToEnd = 0;
            layoutParams.leftMargin = 0;
            layoutParams.topMargin = 0;
            layoutParams.rightMargin = 0;
            layoutParams.bottomMargin = 0;
            layoutParams.verticalBias = 0.5F;
            timerText.setLayoutParams(layoutParams);
        }
    }

    /**
     * Returns 14 dp on large screens or 12 dp otherwise, in pixels, so density 2.75 gives 12 *
     * 2.75 = 33 px. When detached it uses the system density.
     */
    private int getSmallTextSizePx() {
        Context context = getContext();
        float density = context != null ? context.getResources().getDisplayMetrics().density
                : Resources.getSystem().getDisplayMetrics().density;
        return (int) ((isLargeScreen() ? 14.0F : 12.0F) * density);
    }

    public static void accessRefreshLayout(TimerFragment2 fragment) {
        fragment.refreshLayout();
    }

    /**
     * Widens the reset button to the right by extraWidth while keeping its content in place. For
     * example, a base of 200 with 40 extra and a right margin of 16 becomes width 240 and margin
     * -24, with right padding raised by 40. When the extension no longer applies, a previously
     * extended button is restored.
     */
    private void extendResetButton(int extraWidth) {
        if (resetButton == null) return;
        captureResetButtonLayout();
        if (shouldExtendResetButton() && extraWidth > 0) {
            ViewGroup.LayoutParams layoutParams = resetButton.getLayoutParams();
            if (layoutParams instanceof ConstraintLayout.LayoutParams) {
                int baseWidth = savedButtonWidth <= 0
                        ? getResources().getDimensionPixelSize(R.dimen.bottom_btn_width) : savedButtonWidth;
                ViewGroup.MarginLayoutParams params = (ConstraintLayout.LayoutParams) layoutParams;
                params.width = baseWidth + extraWidth;
                params.rightMargin = savedRightMargin - extraWidth;
                params.setMarginEnd(savedMarginEnd - extraWidth);
                resetButton.setLayoutParams(params);
                resetButton.setPadding(savedPaddingLeft, savedPaddingTop, savedPaddingRight + extraWidth, savedPaddingBottom);
                resetButtonExtended = true;
            }
        } else if (resetButtonExtended) {
            restoreResetButton();
        }
    }

    /**
     * The large offset is a third of the radius divided further, radius / 3.5, so radius 350 gives
     * 100. getSmallDialOffset uses radius / 6 and gives about 58.3. Both are 0 unless
     * hasDialOffset holds.
     */
    private float getLargeDialOffset() {
        if (hasDialOffset()) {
            return timerView.getRadius() / 3.5F;
        }
        return 0.0F;
    }

    private boolean useLargeLayout() {
        return isLargeScreen() && !focusMode;
    }

    public static void accessRefreshControls(TimerFragment2 fragment) {
        fragment.refreshControls();
    }

    private void styleSideLabel(TextView textView, boolean rightAligned, float sp, float translationY) {
        if (textView == null) return;
        textView.setIncludeFontPadding(false);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        // VIEW_END and Gravity.END follow the layout direction, so right alignment flips in
        // right-to-left locales.
        textView.setTextAlignment(rightAligned ? View.TEXT_ALIGNMENT_VIEW_END : View.TEXT_ALIGNMENT_VIEW_START);
        textView.setGravity((rightAligned ? Gravity.END : Gravity.START) | Gravity.CENTER_VERTICAL);
        textView.setTranslationX(0f);
        textView.setTranslationY(translationY);
    }

    private float getSmallDialOffset() {
        if (hasDialOffset()) {
            return timerView.getRadius() / 6.0F;
        }
        return 0.0F;
    }

    private boolean isTextOnlyLayout() {
        return !ThemeColors.showControlButtons && viewMode == 1 && !focusMode;
    }

    public static void accessStartCountdown(TimerFragment2 fragment) {
        fragment.startCountdown();
    }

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
            // Margins are written only when they differ, because setLayoutParams requests a new
            // layout pass.
            if (layoutParams.topMargin != topMargin || layoutParams.bottomMargin != bottomMargin) {
                layoutParams.topMargin = topMargin;
                layoutParams.bottomMargin = bottomMargin;
                textView.setLayoutParams(layoutParams);
            }
        }
    }

    private int getControlBarHeight() {
        Context context = getContext();
        if (context == null) {
            return dpToPx(56);
        }
        // The bar is 1.18 times the bottom button height, so 48 px gives round(56.64) = 57. It
        // falls back to 56 dp when detached.
        return Math.round(context.getResources().getDimensionPixelSize(R.dimen.bottom_btn_height) * 1.18F);
    }

    /**
     * Requires a large screen, a mode other than text-only and a dial whose radius has already
     * been measured.
     */
    private boolean hasDialOffset() {
        return isLargeScreen() && viewMode != 1 && timerView != null && timerView.getRadius() > 0.0F;
    }

    public static void accessAddTimerDuration(TimerFragment2 fragment, int seconds, Snackbar snackbar) {
        fragment.addTimerDuration(seconds, snackbar);
    }

    /**
     * Exists so the flip-span lambda can read the field's current value.
     */
    private float getTextAlphaScale() {
        return textAlphaScale;
    }

    /**
     * Stops the pulse animation, forgets the digit pair, restores full alpha and clears any
     * remaining X rotation.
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

    public static HostActivity accessGetHostActivity(TimerFragment2 fragment) {
        return fragment.hostActivity;
    }

    private void updateTextOnlyLayout() {
        updateTextOnlyLayout(false);
    }

    /**
     * Opens at most one unlock slider, and only in focus mode. Completing the slide leaves focus
     * mode and dismisses the dialog.
     */
    private void showUnlockDialog() {
        if (!focusMode || getContext() == null) return;
        if (lockDialog != null && lockDialog.isShowing()) return;
        View view = LayoutInflater.from(getContext()).inflate(R.layout.unlock_layout, null);
        SlideToActView slider = (SlideToActView) view.findViewById(R.id.unlock_slider);
        TimerList.LapInfo timer = currentTimer;
        int innerColor;
        if (timer != null) {
            innerColor = timer.color;
        } else {
            innerColor = ThemeColors.accentColor;
        }
        slider.setInnerColor(innerColor);
        slider.setOuterColor(ThemeColors.themeColor);
        // The icon is white on a dark inner colour and black on a light one, so it stays readable.
        if (ThemeColors.isDarkColor(innerColor)) {
            slider.setIconColor(Color.WHITE);
        } else {
            slider.setIconColor(Color.BLACK);
        }
        slider.setTextColor(ThemeColors.textColor);
        slider.setAnimDuration(0L);
        Dialog dialog = new Dialog(getContext());
        // Assigned before show, so a second call while the dialog is open returns early.
        lockDialog = dialog;
        slider.setOnSlideCompleteListener(sliderView -> {
            setFocusMode(false, true);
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

    public static void accessSetControlsEnabled(TimerFragment2 fragment, boolean enabled) {
        fragment.setControlsEnabled(enabled);
    }

    /**
     * Outside the text-only layout this only resets animations. Otherwise it positions the layout
     * and buttons and slides the buttons in unless skipAnimation is set.
     */
    private void updateTextOnlyLayout(boolean skipAnimation) {
        if (!isViewReady()) return;
        if (!isTextOnlyLayout()) {
            resetAnimations();
            return;
        }
        applyTextOnlyLayout();
        positionButtons();
        if (!skipAnimation) {
            animateButtonsIn();
        }
    }

    /**
     * Does nothing in flip style. The items are ordered text-only, analog-only and hybrid to match
     * selectViewMode, and the check mark reverses that mapping from viewMode.
     */
    private void showViewModeDialog() {
        if (ThemeColors.flipClockStyle) return;
        List<ListItem> items = new ArrayList<>();
        items.add(new ListItem(addLockBadge(getResources().getString(R.string.focus_mode_view_text_only)),
                R.drawable.looks_two_24px));
        items.add(new ListItem(getResources().getString(R.string.focus_mode_view_analog_only),
                R.drawable.circle_circle_24px));
        items.add(new ListItem(getResources().getString(R.string.focus_mode_view_hybrid),
                R.drawable.timer_5_24px));
        int selected;
        if (viewMode == 1) {
            selected = 0;
        } else if (viewMode == 2) {
            selected = 1;
        } else {
            selected = 2;
        }
        items.get(selected).setChecked(true);
        StopwatchAdapter adapter = new StopwatchAdapter(getContext(), items, currentTimer.color);
        // A locked text-only choice shows the upgrade prompt and returns false to reject the
        // selection.
        adapter.setOnItemSelectListener((position, item) -> {
            if (position == 0 && ThemeColors.textOnlyLocked) {
                showUpgradePrompt();
                return false;
            }
            return true;
        });
        // The icon uses the theme colour when it contrasts and the text colour otherwise, and it
        // is tinted after create.
        int tintColor = ThemeColors.isContrastingColor(ThemeColors.themeColor) ? ThemeColors.themeColor : ThemeColors.textColor;
        AlertDialogBuilder builder = new AlertDialogBuilder(hostActivity)
                .setTitle(getResources().getString(R.string.layout_btn))
                .setIcon(R.drawable.visibility_24px)
                .setAdapter(adapter, null)
                .setPositiveButton(android.R.string.ok, (dialogInterface, which) -> {
                    // selectViewMode checks the lock again. When it succeeds, focus mode is
                    // reapplied with its current value before the view is refreshed and the mode
                    // applied.
                    if (!selectViewMode(adapter.getSelectedPosition())) {
                        return;
                    }
                    setFocusMode(focusMode, false);
                    refreshStartView();
                    applyViewMode();
                })
                .setNegativeButton(getResources().getString(R.string.cancel_btn), (dialogInterface, which) -> {});
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        if (builder.getIconDrawable() != null) {
            builder.getIconDrawable().setTint(tintColor);
        }
        dialog.show();
    }

    public static void accessUpdateNotification(TimerFragment2 fragment) {
        fragment.updateNotification();
    }

    /**
     * The reset animator's end listener calls this to reach the private completeReset.
     */
    public static void accessCompleteReset(TimerFragment2 fragment) {
        fragment.completeReset();
    }
}
