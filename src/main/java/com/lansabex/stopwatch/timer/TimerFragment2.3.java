/*
 * Drives the timer screen's layout and controls. It sizes and places the dial, background image,
 * button bar and edit/reset buttons inside a ConstraintLayout according to displayMode,
 * orientation and ThemeColors flags. It runs a delay-start dialog that saves the chosen delay and
 * a DelayStartState to SharedPreferences and stops or cancels the delay-start service. It also
 * switches focus mode, which turns off view-pager paging and saves a flag. Most layout work is
 * posted to a view or done in a one-shot global layout listener, so sizes are read only after
 * measurement; each posted runnable checks its conditions again. Static currentTimer and
 * delayStartState are shared with the static accessors and listeners.
 */
package com.lansabex.stopwatch.timer;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.hardware.SensorEventListener;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import com.lansabex.stopwatch.CustomViewPager;
import com.lansabex.stopwatch.MainActivity;
import com.lansabex.stopwatch.R;
import unnamed.DelayStartState;
import unnamed.HostActivity;
import unnamed.ListenerHolder;
import unnamed.RoundedDrawable;
import unnamed.AlertDialogBuilder;
import unnamed.ThemeColors;

public class TimerFragment2 extends Fragment implements View.OnTouchListener, ListenerHolder.ActionListener, SensorEventListener {
    /**
     * Upper bound, in dp, on the button bar width in layoutCircle; narrower parents get a smaller
     * width.
     */
    private static final int BIG_TIME_DIALOG_MAX_WIDTH_DP = 360;
    /**
     * Margin in dp taken from each side of the parent width in layoutCircle before it is compared
     * with the upper bound.
     */
    private static final int LANDSCAPE_BUTTON_MARGIN_DP = 22;
    private static final int DISPLAY_MODE_DEFAULT = 0;
    /**
     * In this mode resizeBackground leaves the background alone, and animateText may crossfade
     * digits.
     */
    private static final int DISPLAY_MODE_FOCUS = 1;
    /**
     * Only this mode lets layoutTimerView and layoutTimerCentered run their posted layout code.
     */
    private static final int DISPLAY_MODE_LANDSCAPE_CENTERED = 2;
    /**
     * Smallest dial size in px. It is also the size a container must exceed in
     * layoutTimerCentered.
     */
    private static final int MIN_TIMER_HEIGHT_RESERVED_PX = 2;
    /**
     * Side gap in dp for layoutTimerView; a gap of 3.5% of the available width is used instead
     * when that is larger.
     */
    private static final int TIMER_HORIZONTAL_SAFE_GAP_DP = 8;
    /**
     * Vertical space in dp kept below the dial by both centered layouts.
     */
    private static final int TIMER_VERTICAL_SAFE_GAP_DP = 6;
    /**
     * Passed to setSelectionDividerHeight so the picker shows no divider line.
     */
    private static final int DELAY_PICKER_HIDE_DIVIDER = 0;

    public HostActivity hostActivity;
    public SharedPreferences preferences;
    /**
     * Static, so all instances share one timer; its color tints the delay dialog's circle and its
     * neutral button.
     */
    public static TimerTable.TimerData currentTimer;
    /**
     * Text returned while a digit fade is pending; after a change it holds the previous text.
     */
    public String lastFormattedTime;
    public ValueAnimator progressAnimator;

    public int stateCode;
    public int repeatCount;
    public int delayCount;
    public boolean isUiLocked;
    public long lastTickTime;

    public ImageView backgroundImage;
    public TextView timerText;
    public TextView centerNumberText;
    public ImageButton editButton;
    public ImageButton resetButton;
    public ConstraintLayout timerContainer;
    public HSTimerMaterialView timerView;
    public View bigTimeButtonBar;
    public boolean isPortrait;
    /**
     * True while scheduleRefresh has a runnable queued, so repeat calls do not stack more posts.
     */
    public boolean animatingFlag;

    /**
     * Static copy of the saved delay-start state, read again from preferences before each use.
     */
    public static DelayStartState delayStartState;

    /**
     * Mirrors the "tm_focus_mode" preference when applyFocusMode is called with writePref true.
     */
    public boolean focusMode;
    public int displayMode = DISPLAY_MODE_DEFAULT;
    /**
     * Newest text passed to animateText, compared by content and length with the next call.
     */
    public String currentText;
    /**
     * 0 after a digit change starts a fade, 1 when text can be shown directly.
     */
    public float animatedAlpha = 1.0F;
    public int buttonPaddingLeft;

    /**
     * Immutable value holder.
     */
    public static final class TimerData {
        public final String title;
        public final String subtitle;
        public final String hint;
        public final String detail;
        public final boolean enabled;
        public final int colorIndex;
        public final int sortOrder;

        public TimerData(
                String title,
                String subtitle,
                String hint,
                String detail,
                boolean enabled,
                int colorIndex,
                int sortOrder) {
            this.title = title;
            this.subtitle = subtitle;
            this.hint = hint;
            this.detail = detail;
            this.enabled = enabled;
            this.colorIndex = colorIndex;
            this.sortOrder = sortOrder;
        }
    }

    /**
     * Makes the button a square of getBottomButtonHeight() pixels pinned to the bottom of the
     * parent. Both absolute and start/end margins get the same values. The edit button is anchored
     * through t and the reset button through v. Any other button keeps its t, s, u and v values.
     * If the params are not ConstraintLayout.b, the method returns and nothing changes.
     */
    private void applyButtonLayout(View button, int leftMargin, int rightMargin, int bottomMargin) {
        ViewGroup.LayoutParams params = button.getLayoutParams();
        if (!(params instanceof ConstraintLayout.b)) {
            return;
        }

        // Constraint ids: -1 is unset, 0 is the parent
        ConstraintLayout.b layoutParams = (ConstraintLayout.b) params;
        layoutParams.width = getBottomButtonHeight();
        layoutParams.height = getBottomButtonHeight();
        layoutParams.i = -1;
        layoutParams.j = -1;
        layoutParams.k = -1;
        layoutParams.l = 0;
        layoutParams.L = 0F;
        layoutParams.bottomMargin = bottomMargin;
        layoutParams.leftMargin = leftMargin;
        layoutParams.rightMargin = rightMargin;
        layoutParams.setMarginStart(leftMargin);
        layoutParams.setMarginEnd(rightMargin);

        if (button == editButton) {
            layoutParams.t = 0;
            layoutParams.s = -1;
            layoutParams.u = -1;
            layoutParams.v = -1;
        } else if (button == resetButton) {
            layoutParams.t = -1;
            layoutParams.s = -1;
            layoutParams.u = -1;
            layoutParams.v = 0;
        }

        button.setLayoutParams(layoutParams);
    }

    /**
     * Calls refreshFocusLayout three times: on the next frame, after 120 ms and after 260 ms, so
     * the layout is recomputed again once later layout passes settle. It does nothing when i0() is
     * false, in focus mode, or without a container or timer view.
     */
    private void refreshLayoutDelayed() {
        if (!i0() || timerContainer == null || hasNoTimerView() || focusMode) {
            return;
        }
        // The reset button is the preferred post target; the container is used when it is absent.
        View source = resetButton == null ? timerContainer : resetButton;
        if (source == null) {
            return;
        }
        source.post(this::refreshFocusLayout);
        source.postDelayed(this::refreshFocusLayout, 120L);
        source.postDelayed(this::refreshFocusLayout, 260L);
    }

    /**
     * Static accessor that delegates to isDelayStartRunning.
     */
    public static boolean isReady(TimerFragment2 view) {
        return view.isDelayStartRunning();
    }

    /**
     * Both branches lay out the buttons for state 0. Only when a timer view exists are repeatCount
     * and delayCount set to zero.
     */
    private void resetCounters() {
        if (hasNoTimerView()) {
            updateBottomButtons(0);
            layoutButton(0);
            applyButtonWidth(0);
            return;
        }

        repeatCount = 0;
        delayCount = 0;
        layoutButton(0);
        applyButtonWidth(0);
        updateBottomButtons(0);
    }

    /**
     * Builds and shows the delay-start picker. OK saves the value and a matching state, OFF
     * appears only when a delay is set, and Cancel writes nothing.
     */
    private void showDelayStartDialog() {
        // Also stores the host's package-named private preferences in the preferences field, which
        // the listeners below use.
        final SharedPreferences.Editor editor = (preferences = hostActivity.getSharedPreferences(hostActivity.getPackageName(), Context.MODE_PRIVATE)).edit();
        final NumberPicker repeatPicker;
        AlertDialogBuilder modeView = new AlertDialogBuilder(A());
        @SuppressLint("InflateParams") View view = J().inflate(R.layout.numberpicker_custom_delay, null);
        repeatPicker = view.findViewById(R.id.repeat_picker);
        final View circleBg = view.findViewById(R.id.delay_picker_circle);

        // setTextColor and setSelectionDividerHeight on NumberPicker exist only from API 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            repeatPicker.setTextColor(Color.WHITE);
            // Hide the divider line on Android 10+
            repeatPicker.setSelectionDividerHeight(DELAY_PICKER_HIDE_DIVIDER);
        }

        // Tint circle
        circleBg.getBackground().setTint(currentTimer.color);
        // Timer number picker
        repeatPicker.setMinValue(0);
        // Picker range is 0 to 60. The saved long, 3 when the key is absent, is cast to int to set
        // the start value.
        repeatPicker.setMaxValue(60);
        repeatPicker.setValue((int) preferences.getLong("TIMER_DELAY_START_TIME", 3));
        repeatPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Each step of the picker gives a short vibration.
                MainActivity.vibrateBriefly();
            }
        });

        // Tint for the dialog background: primaryColor when ThemeColors accepts it, otherwise
        // fallbackColor.
        @ColorInt int whiteSurfaceColor = ThemeColors.isUsableColor(ThemeColors.primaryColor)
                ? ThemeColors.primaryColor
                : ThemeColors.fallbackColor;
        modeView.setTitle(R.string.delay_start)
                .setIcon(R.drawable.baseline_timelapse_24)
                .setView(view)
                // Add action buttons
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    // Writes the value through setElapsedTime, then saves what getElapsedTime
                    // returns. Choosing 5 saves 5 with STOPPED and cancels the service. Choosing 0
                    // saves 0 with INACTIVE, stops TimerDelayStartService and redraws. A single
                    // apply() commits both keys.
                    public void onClick(DialogInterface dialog, int id) {
                        setElapsedTime(TimerFragment2.this, repeatPicker.getValue());
                        editor.putLong("TIMER_DELAY_START_TIME", getElapsedTime(TimerFragment2.this));
                        if (repeatPicker.getValue() > 0) {
                            editor.putString("TIMER_DELAY_START_STATE", String.valueOf(DelayStartState.STOPPED));
                            editor.apply();
                            cancelDelayStartService();
                            getHost(TimerFragment2.this).invalidateOptionsMenu();
                        } else {
                            editor.putString("TIMER_DELAY_START_STATE", String.valueOf(DelayStartState.INACTIVE));
                            editor.apply();
                            Intent intentService = new Intent(A(), TimerDelayStartService.class);
                            getHost(TimerFragment2.this).stopService(intentService);
                            refreshTimerDisplay(TimerFragment2.this);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    // Cancel closes the dialog; the editor was never given any values, so nothing
                    // is saved.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        // valueOf needs the stored string to match a DelayStartState constant name exactly;
        // INACTIVE is used when the key is missing.
        delayStartState = DelayStartState.valueOf(preferences.getString("TIMER_DELAY_START_STATE", String.valueOf(DelayStartState.INACTIVE)));

        // OFF is offered only while some delay state is active. It saves INACTIVE, stops the
        // service, clears the focus flag and refreshes the menu.
        if (!delayStartState.equals(DelayStartState.INACTIVE))
            modeView.setNeutralButton("OFF", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    editor.putString("TIMER_DELAY_START_STATE", String.valueOf(DelayStartState.INACTIVE));
                    editor.apply();
                    Intent intentService = new Intent(A(), TimerDelayStartService.class);
                    getHost(TimerFragment2.this).stopService(intentService);
                    applyFocusFlag(TimerFragment2.this, false);
                    getHost(TimerFragment2.this).invalidateOptionsMenu();
                }
            });

        // The dialog is created before the builder background is tinted and before it is shown.
        androidx.appcompat.app.a modeOptions = modeView.create();

        if (modeView.getBackground() != null) {
            modeView.getBackground().setTint(whiteSurfaceColor);
        }

        modeOptions.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
            }
        });

        // The neutral-button color is set after this call.
        modeOptions.show();

        // Adjust colors after window is shown
        modeOptions.l(DialogInterface.BUTTON_NEUTRAL).setTextColor(currentTimer.color);
    }

    /**
     * In landscape-centered mode, sizes the dial as the largest square that fits the padded
     * container less side gaps and a bottom reserve. It then centers the dial vertically. The code
     * is posted so the container has been measured.
     */
    private void layoutTimerView() {
        if (timerView == null || timerContainer == null || hasNoTimerView()) {
            return;
        }

        timerView.post(() -> {
            // Checked again inside the runnable because mode or views may change before it runs.
            if (!i0()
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

            // Example at density 2 with a 400x800 px container: gaps are 16 and 12, and 3.5% of
            // 400 is 14, so the side gap is 16. dialWidth is 368, dialHeight is 788, so dialSize
            // is 368. That leaves 420 px, giving topMargin 210 and bottomMargin 222.
            int horizontalGap = (int) (TIMER_HORIZONTAL_SAFE_GAP_DP * U().getDisplayMetrics().density);
            int verticalGap = (int) (TIMER_VERTICAL_SAFE_GAP_DP * U().getDisplayMetrics().density);
            int proportionalSideInset = (int) (availableWidth * 0.035F);
            int adaptiveHorizontalGap = Math.max(horizontalGap, proportionalSideInset);
            int dialWidth = Math.max(1, availableWidth - adaptiveHorizontalGap * 2);
            // The bottom reserve never exceeds availableHeight minus 2, so the dial keeps at least
            // 2 px.
            int reservedBottom = Math.min(verticalGap, Math.max(0, availableHeight - MIN_TIMER_HEIGHT_RESERVED_PX));
            int dialHeight = Math.max(MIN_TIMER_HEIGHT_RESERVED_PX, availableHeight - reservedBottom);

            int dialSize = Math.min(dialWidth, dialHeight);
            dialSize = Math.max(MIN_TIMER_HEIGHT_RESERVED_PX, dialSize);
            int availableVerticalSpace = Math.max(0, availableHeight - dialSize - reservedBottom);
            int topMargin = availableVerticalSpace / 2;
            // With an odd leftover, the extra pixel goes to the bottom margin, which also carries
            // the reserve.
            int bottomMargin = availableVerticalSpace - topMargin + reservedBottom;

            ViewGroup.LayoutParams params = timerView.getLayoutParams();
            if (params instanceof ConstraintLayout.b) {
                ConstraintLayout.b layoutParams = (ConstraintLayout.b) params;
                // Per the constraint ids noted in applyButtonLayout, i and l are tied to the
                // parent and j and k are cleared.
                layoutParams.i = 0;
                layoutParams.j = -1;
                layoutParams.l = 0;
                layoutParams.k = -1;
                layoutParams.leftMargin = adaptiveHorizontalGap;
                layoutParams.rightMargin = adaptiveHorizontalGap;
                layoutParams.topMargin = topMargin;
                layoutParams.bottomMargin = bottomMargin;
                layoutParams.width = dialSize;
                layoutParams.height = dialSize;
                layoutParams.H = 0.5f;
                timerView.setLayoutParams(layoutParams);
                // Run after the dial's params change so the delay-start and picture views follow
                // the new size.
                syncDelayStartLayout();
                layoutPictureView();
            }
        });
    }

    /**
     * Runs updateFocusUi(true) on the next frame and again on the one after, so the second pass
     * sees layout changes from the first. animatingFlag is cleared when the first runnable starts,
     * so a later call can queue a new pair.
     */
    private void scheduleRefresh() {
        if (animatingFlag || !isAttached() || !isFocusSettingVisible()) {
            return;
        }

        View refreshTarget = bigTimeButtonBar != null ? bigTimeButtonBar : backgroundImage;
        if (refreshTarget == null) {
            return;
        }

        animatingFlag = true;
        refreshTarget.post(() -> {
            animatingFlag = false;
            if (!isAttached() || !isFocusSettingVisible()) {
                return;
            }
            updateFocusUi(true);

            View secondRefreshTarget = bigTimeButtonBar != null ? bigTimeButtonBar : backgroundImage;
            if (secondRefreshTarget != null) {
                secondRefreshTarget.post(() -> {
                    if (isAttached() && isFocusSettingVisible()) {
                        updateFocusUi(true);
                    }
                });
            }
        });
    }

    /**
     * Static accessor that returns computeDialSize().
     */
    public static int getTimerSize(TimerFragment2 tileScalePref) {
        return tileScalePref.computeDialSize();
    }

    /**
     * Uses system display metrics when A() is null. Example: 22 dp at density 2.75 is 60.5, which
     * Math.round makes 61.
     */
    private int dpToPx(int dp) {
        Context context = A();
        float density = context != null
                ? context.getResources().getDisplayMetrics().density
                : Resources.getSystem().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    /**
     * Centers the timer view in the timer container, sized to fit the available space.
     */
    private void layoutTimerCentered() {
        if (timerView == null || hasNoTimerView()) {
            return;
        }
        // Like layoutTimerView, but with no side gap. It is also skipped under
        // ThemeColors.legacyLayout, and it looks up the container through d0() if the field is
        // still null.
        timerView.post(() -> {
            if (!i0() || ThemeColors.legacyLayout || displayMode != DISPLAY_MODE_LANDSCAPE_CENTERED || timerView == null || hasNoTimerView()) {
                return;
            }
            if (timerContainer == null && d0() != null) {
                timerContainer = d0().findViewById(R.id.timer_container);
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
            // Both padded sides must exceed 2 px, otherwise the current layout is kept.
            if (containerWidth <= MIN_TIMER_HEIGHT_RESERVED_PX
                    || containerHeight <= MIN_TIMER_HEIGHT_RESERVED_PX) {
                return;
            }

            // Example at density 2 with a 1000x600 px container: reserve 12, dialDiameter is
            // max(2, min(1000, 588)) = 588. That leaves 0 px, so topMargin is 0 and bottomMargin
            // is 12.
            int reservedButtonSize = (int) (TIMER_VERTICAL_SAFE_GAP_DP
                    * U().getDisplayMetrics().density);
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
            if (params instanceof ConstraintLayout.b) {
                ConstraintLayout.b layoutParams = (ConstraintLayout.b) params;
                // Ties both horizontal and both vertical sides to the parent, per the ids noted in
                // applyButtonLayout, so the margins and size alone decide the placement.
                layoutParams.i = 0;
                layoutParams.j = -1;
                layoutParams.k = -1;
                layoutParams.l = 0;
                layoutParams.t = 0;
                layoutParams.s = -1;
                layoutParams.u = -1;
                layoutParams.v = 0;
                layoutParams.leftMargin = 0;
                layoutParams.rightMargin = 0;
                layoutParams.topMargin = topMargin;
                layoutParams.bottomMargin = bottomMargin;
                layoutParams.width = dialDiameter;
                layoutParams.height = dialDiameter;
                layoutParams.G = 0.5f;
                layoutParams.H = 0.5f;
                timerView.setLayoutParams(layoutParams);
                syncDelayStartLayout();
                layoutPictureView();
            }
        });
    }

    /**
     * Posted so computeDialSize sees measured views. The background is sized only when the result
     * is positive and the mode is not focus.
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
            if (params instanceof ConstraintLayout.b) {
                int size = computeDialSize();
                if (size > 0) {
                    ConstraintLayout.b layoutParams = (ConstraintLayout.b) params;
                    layoutParams.width = size;
                    layoutParams.height = size;
                    backgroundImage.setLayoutParams(layoutParams);
                }
            }
        });
    }

    /**
     * Static accessor returning centerNumberText, the view addLayoutListener checks before
     * changing display state.
     */
    public static TextView getTimeView(TimerFragment2 tileScalePref) {
        return tileScalePref.centerNumberText;
    }

    /**
     * Only in landscape without legacy layout. Sets the button bar width and zeroes its margins so
     * the width alone sets the side inset.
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
        // If the parent is not measured yet, updateBigTimeButtonBar is posted instead and nothing
        // is set now.
        if (parentWidth <= 0) {
            bigTimeButtonBar.post(this::updateBigTimeButtonBar);
            return;
        }

        ViewGroup.LayoutParams params = bigTimeButtonBar.getLayoutParams();
        if (params instanceof ConstraintLayout.b) {
            ConstraintLayout.b layoutParams = (ConstraintLayout.b) params;
            // Example at density 2: margins 44 px, preferred width 720 px. A 1200 px parent gets
            // min(720, 1112) = 720; a 600 px parent gets min(720, 512) = 512.
            int horizontalMargins = dpToPx(LANDSCAPE_BUTTON_MARGIN_DP);
            int preferredWidth = dpToPx(BIG_TIME_DIALOG_MAX_WIDTH_DP);
            layoutParams.width = Math.min(
                    preferredWidth,
                    Math.max(1, parentWidth - horizontalMargins * 2));
            layoutParams.leftMargin = 0;
            layoutParams.rightMargin = 0;
            layoutParams.setMarginStart(0);
            layoutParams.setMarginEnd(0);
            layoutParams.G = 0.5f;
            bigTimeButtonBar.setLayoutParams(layoutParams);
        }
    }

    /**
     * Enters focus display only when motion is allowed and animated digits are on. If already in
     * focus mode, it returns before saveFocusViewMode.
     */
    private void enterFocusLayout() {
        if (ThemeColors.reduceMotion || !ThemeColors.animatedDigits || displayMode == DISPLAY_MODE_FOCUS) {
            return;
        }

        displayMode = DISPLAY_MODE_FOCUS;
        saveFocusViewMode();
    }

    /**
     * Registers a one-shot layout listener. Each return after the view checks removes it, while
     * the first early return keeps it so it runs again on the next layout pass.
     */
    private void addLayoutListener() {
        if (backgroundImage == null || timerView == null) {
            return;
        }

        backgroundImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (getArcImageView(TimerFragment2.this) == null
                        || getTimerView(TimerFragment2.this) == null) {
                    return;
                }

                // With a delay state present, only the icon style is applied and the dial is not
                // resized.
                if (hasDelayState(TimerFragment2.this)) {
                    applyIconStyle(TimerFragment2.this);
                    getArcImageView(TimerFragment2.this).getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    return;
                }

                // On layout pass 1 the listener stops before any resizing.
                if (getLayoutPass(TimerFragment2.this) == 1) {
                    getArcImageView(TimerFragment2.this).getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    return;
                }

                ViewGroup.LayoutParams arcLayoutParams = getArcImageView(TimerFragment2.this).getLayoutParams();

                // The arc view gets the shared dial size only when that size is positive.
                int size = getTimerSize(TimerFragment2.this);
                if (size > 0) {
                    arcLayoutParams.width = size;
                    arcLayoutParams.height = size;
                    getArcImageView(TimerFragment2.this).setLayoutParams(arcLayoutParams);
                }

                if (getTimeView(TimerFragment2.this) != null && getPreferences2(TimerFragment2.this) != null) {
                    // With an active timer the display is redrawn and the listener stops, skipping
                    // the delay-start and portrait-margin steps.
                    if (isTimerActive(TimerFragment2.this)) {
                        refreshTimerDisplay(TimerFragment2.this);
                        getArcImageView(TimerFragment2.this).getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        return;
                    }
                    // The saved state is read again. RUNNING or IN_BACKGROUND restarts the delay
                    // start, any other non-INACTIVE state cancels it, and INACTIVE does nothing
                    // here.
                    delayStartState = DelayStartState.valueOf(getPreferences2(TimerFragment2.this).getString("TIMER_DELAY_START_STATE",
                            String.valueOf(DelayStartState.INACTIVE)));
                    if (!delayStartState.equals(DelayStartState.INACTIVE)) {
                        if (getLayoutPass(TimerFragment2.this) == 1) {
                            updateDisplay(TimerFragment2.this);
                        } else if (delayStartState == DelayStartState.RUNNING
                                || delayStartState == DelayStartState.IN_BACKGROUND) {
                            startDelayStart();
                        } else {
                            cancelDelayStart();
                        }
                    }
                }

                // Check if we're in portrait mode
                if (i0() && U().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && !ThemeColors.legacyLayout) {
                    // setMargins replaces all four margins, so in portrait the dial keeps only the
                    // custom_view_margin bottom margin.
                    ViewGroup.LayoutParams params = getTimerView(TimerFragment2.this).getLayoutParams();
                    if (params instanceof ConstraintLayout.b) {
                        ConstraintLayout.b layoutParams = (ConstraintLayout.b) params;

                        // Set bottom margin in portrait mode
                        layoutParams.setMargins(
                                0,
                                0,
                                0,
                                (int) U().getDimension(R.dimen.custom_view_margin));

                        // Apply changes
                        getTimerView(TimerFragment2.this).setLayoutParams(layoutParams);
                    }
                }
                getArcImageView(TimerFragment2.this).getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

    }

    /**
     * Static accessor delegating to the instance isTimerActive().
     */
    public static boolean isTimerActive(TimerFragment2 push) {
        return push.isTimerActive();
    }

    /**
     * If reduce motion is on while in focus display, switches back to default mode and saves it.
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
            resetAnimations();
            return text;
        }
    }

    /**
     * Saves the new flag, and when writePref is true and t() is not null also writes
     * "tm_focus_mode" to t()'s private preferences. It then runs the visibility, inset and layout
     * updates in a fixed order. Leaving focus mode, a true-to-false change, also calls
     * refreshLayoutDelayed and scheduleTimerRefresh. The options menu is refreshed last.
     */
    private void applyFocusMode(boolean focusMode, boolean writePref) {
        boolean wasFocusMode = this.focusMode;
        this.focusMode = focusMode;
        // The pager can swipe only outside focus mode.
        CustomViewPager.pagingEnabled = !focusMode;

        if (writePref && t() != null) {
            SharedPreferences.Editor editor = t().getPreferences(Context.MODE_PRIVATE).edit();
            editor.putBoolean("tm_focus_mode", this.focusMode);
            editor.apply();
        }

        updateVisibility();
        refreshViews();
        applyFullScreen();
        updateSystemWindows();
        applyDefaultInsets();
        if (this.focusMode) {
            onFocusModeEnabled();
        }
        if (!this.focusMode) {
            refreshLayoutDelayed();
        }
        maybeRefresh();
        scheduleFocusLayout();

        if (wasFocusMode && !this.focusMode) {
            scheduleTimerRefresh();
        }

        if (t() != null) {
            t().invalidateOptionsMenu();
        }
    }

    /**
     * Static accessor for isUiLocked.
     */
    public static boolean isUiLockedOf(TimerFragment2 push) {
        return push.isUiLocked;
    }

    /**
     * The edit button uses the base color and the reset button the theme color. Each gets a
     * RoundedDrawable with its pressed variant, and an icon tint computed from its own background
     * color. The icons are set before styleControlButton applies that tint.
     */
    private void updateButtons() {
        if (editButton == null || resetButton == null) {
            return;
        }

        int baseColor = resolveBaseColor();
        int themeColor = getThemeColor();
        int baseIconColor = getIconTintColor(baseColor);
        int themeIconColor = getIconTintColor(themeColor);

        editButton.setBackground(new RoundedDrawable(
                baseColor,
                ThemeColors.getPressedColor(baseColor),
                false,
                false));
        resetButton.setBackground(new RoundedDrawable(
                themeColor,
                ThemeColors.getPressedColor(themeColor),
                false,
                false));

        editButton.setImageResource(R.drawable.ic_edit_24dp);
        resetButton.setImageResource(R.drawable.ic_replay_24dp);

        styleControlButton(editButton, baseIconColor);
        styleControlButton(resetButton, themeIconColor);
    }

}
