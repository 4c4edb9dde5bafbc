/*
 * Drives a timer screen inside a fragment. It reads the delay-start state, stored under the key
 * TIMER_DELAY_START_STATE in SharedPreferences, to decide which dial, arc and digital views show
 * and whether the timer is restarted. It fits the dial into its container as a centered square,
 * sizes and styles the bottom control buttons, and adjusts them for system bar insets and
 * immersive full-screen mode. Timer state lives in static fields that every instance shares. The
 * preferences and hostActivity fields must be set before restoreTimerState runs, because that
 * method uses both without null checks.
 */
package com.lansabex.stopwatch.timer;
import android.animation.ValueAnimator;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.hardware.SensorEventListener;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import com.lansabex.stopwatch.DelayStartArcView;
import com.lansabex.stopwatch.MainActivity;
import unnamed.DelayStartState;
import unnamed.HostActivity;
import unnamed.InsetValues;
import unnamed.InsetsCompat;
import unnamed.ListenerHolder;
import unnamed.RoundedDrawable;
import unnamed.SystemBarsController;
import unnamed.ThemeColors;
import unnamed.TimerState;
import unnamed.ViewUtils;
import unnamed.WindowInsetsHelper;

public class TimerFragment2 extends Fragment implements View.OnTouchListener, ListenerHolder.ActionListener, SensorEventListener {
    /**
     * Static, so every instance of this fragment and any outside caller sees the same timer state.
     * updateDelayStartViews and isDelayStartPending compare it against RUNNING, PAUSED and
     * STOPPED.
     */
    public static TimerState timerState;
    /**
     * Shared lap record that restoreTimerState passes to the host or to a new TimerViewHolder. It
     * must be non-null when that method reaches the restart path.
     */
    public static TimerModel.LapInfo dialState;
    /**
     * Set by restoreTimerState only when no hostCallback exists, so the timer can still be started
     * without a host.
     */
    public static TimerViewHolder dialTask;
    /**
     * Last delay-start state that restoreTimerState read from preferences, kept statically for
     * other code.
     */
    public static DelayStartState delayStartState;
    /**
     * Read and written here only through the static getDialMillis and setDialMillis accessors.
     */
    public long dialMillis;
    /**
     * Source of the delay-start state and the delay length. Most readers return a default when it
     * is null, but restoreTimerState dereferences it directly.
     */
    public SharedPreferences preferences;
    public DelayStartArcView delayArcView;
    public TextView digitalTime;
    public ConstraintLayout dialContainer;
    public View bigTimeButtonBar;
    public ValueAnimator progressAnimator;
    public boolean isFullScreen;
    public boolean resumePending;
    /**
     * Set after updateBottomButtons offsets the reset button for a bottom inset. It lets a later
     * call with no inset know that restoreButtonLayouts has layout changes to undo.
     */
    public boolean perferencesChanged;
    public boolean haveAdjusted;
    public ImageButton adjustButton;
    public boolean fontChecked;
    public TextView timeLabel;
    public HSTimerMaterialView dialView;
    public TimerFragment hostCallback;
    public int savedColor;
    public ImageView arcImageView;
    public long lastUpdate;
    public int lastInset;
    public ValueAnimator colorAnimator;
    /**
     * Baseline height for the reset button. applyBottomButtonOffset adds the inset to this value
     * rather than to the current height, so repeated calls do not stack offsets.
     */
    public int bottomBtnHeight;
    /**
     * Baseline bottom margin from which applyBottomButtonOffset subtracts the inset.
     */
    public int bottomBtnBottomMarginLeft;
    /**
     * The four saveButtonPadding values are the baseline padding. Only the bottom one has the
     * inset added, so the other three sides stay fixed.
     */
    public int saveButtonPaddingStart;
    public boolean isUiLocked;
    public int saveButtonPaddingTop;
    public int saveButtonPaddingEnd;
    public ImageButton resetButton;
    public int saveButtonPaddingBottom;
    public HostActivity hostActivity;
    /**
     * Chooses the landscape layout: 1 picks the text-only layout, 2 the analog-only layout, and
     * any other value the hybrid layout. A value of 1 also triggers showTextOnlyLayout in
     * hideTimerViews.
     */
    public int displayMode = 0;
    /**
     * Moved from 0 to 1 by animateTextAlpha. It starts at 1 so drawing code that reads it before
     * any animation sees the finished state.
     */
    public float animProgress = 1.0F;

    /**
     * Immutable bundle of display values for one timer entry. All seven fields are final and are
     * set once by the constructor.
     */
    public static final class TimerData {
        public final String title;
        public final String subtitle;
        public final String hint;
        public final String detail;
        public final boolean enabled;
        public final int colorIndex;
        public final int sortOrder;

        public TimerData(String title, String subtitle, String hint, String detail, boolean enabled, int colorIndex, int sortOrder) {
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
     * Does nothing until both the adjust and reset buttons exist. With side buttons shown and a
     * positive bottom padding, it stretches the reset button by that padding and records the
     * change. Otherwise it undoes an earlier stretch only if one was recorded. For example,
     * padding 48 gives a reset button 48px taller, and a later call with padding 0 restores the
     * layouts.
     */
    private void updateBottomButtons(int bottomPadding) {
        if (adjustButton == null || resetButton == null)
            return;

        saveButtonMetrics();
        bindMoreViews();

        // Returns right after applying the offset so the restore branch below cannot immediately
        // undo it in the same call.
        if (shouldShowSideButtons() && bottomPadding > 0) {
            setBottomButtonOffset(bottomPadding);
            applyBottomButtonOffset(bottomPadding);
            perferencesChanged = true;
            return;
        }
        if (perferencesChanged) {
            restoreButtonLayouts();
        }
    }

    /**
     * Gives the delay before the timer starts, in milliseconds. While a delay is RUNNING or
     * IN_BACKGROUND and the arc view still has time left, the live remaining time wins. Otherwise
     * the stored TIMER_DELAY_START_TIME in seconds is used, so a stored 15 gives 15000. A negative
     * stored value is clamped to 0.
     */
    private long getDelayStartMillis() {
        SharedPreferences preferences = this.preferences;
        if (preferences == null) {
            return 0L;
        }
        // Enum valueOf throws IllegalArgumentException if the stored string is not a
        // DelayStartState name. The default string is INACTIVE, so a missing key is handled.
        DelayStartState state = DelayStartState.valueOf(preferences.getString("TIMER_DELAY_START_STATE", String.valueOf(DelayStartState.INACTIVE)));
        if (state == DelayStartState.RUNNING || state == DelayStartState.IN_BACKGROUND) {
            DelayStartArcView view = delayArcView;
            if (view != null) {
                long remainingMillis = view.remainingMillis;
                // A remaining time of 0 means the arc has finished or never started, so the stored
                // length is used instead.
                if (remainingMillis > 0L) {
                    return remainingMillis;
                }
            }
        }
        return Math.max(0L, this.preferences.getLong("TIMER_DELAY_START_TIME", 0L) * 1000L);
    }

    /**
     * One of several static accessors that let code outside the fragment read or call its members
     * by passing the instance in.
     */
    public static ImageButton getResetButton(TimerFragment2 fragment) {
        return fragment.resetButton;
    }

    /**
     * Extends the reset button downward into the bottom inset while keeping its icon area the same
     * size. For example, a base height of 56 and an offset of 24 give a height of 80, a bottom
     * margin reduced by 24, and bottom padding increased by 24. The visible content area therefore
     * stays 56 high.
     */
    private void applyBottomButtonOffset(int offset) {
        ViewGroup.LayoutParams layoutParams = resetButton.getLayoutParams();
        if (!(layoutParams instanceof ConstraintLayout.b)) {
            return;
        }

        int bottomBtnHeight = this.bottomBtnHeight;
        // A non-positive saved height means no measurement was recorded, so the bottom_btn_height
        // dimension is used as the base.
        int baseHeight = bottomBtnHeight <= 0 ?
                getResources().getDimensionPixelSize(com.lansabex.stopwatch.R.dimen.bottom_btn_height) : bottomBtnHeight;
        ViewGroup.MarginLayoutParams layoutParams1 = (ConstraintLayout.b) layoutParams;
        layoutParams1.height = baseHeight + offset;
        layoutParams1.bottomMargin = bottomBtnBottomMarginLeft - offset;
        resetButton.setLayoutParams(layoutParams1);
        resetButton.setPadding(
                saveButtonPaddingStart,
                saveButtonPaddingTop,
                saveButtonPaddingEnd,
                saveButtonPaddingBottom + offset
        );
    }

    /**
     * Prefers the dial's measured width. When the dial is missing or not yet laid out, it falls
     * back to the container width minus its horizontal padding, for example 1080 - 24 - 24 = 1032.
     * It never returns a negative value.
     */
    private int contentWidth(View dialContainer, View dialView) {
        int measuredWidth = dialView != null ? dialView.getWidth() : 0;
        if (measuredWidth > 0)
            return measuredWidth;
        if (dialContainer == null)
            return 0;
        return Math.max(0, dialContainer.getWidth() - dialContainer.getPaddingLeft() - dialContainer.getPaddingRight());
    }

    /**
     * Reloads the delay-start state and decides whether to resume the timer. A STOPPED delay
     * schedules the delay-start service instead. A RUNNING delay, or a color animation already in
     * progress, leaves everything as it is. Otherwise it resets the views, restarts the timer
     * through the host or a standalone TimerViewHolder, and then clears a FINISHED delay.
     */
    private void restoreTimerState() {
        SharedPreferences sharedPref = this.preferences;
        DelayStartState defaultValue = DelayStartState.INACTIVE;
        delayStartState = DelayStartState.valueOf(sharedPref.getString("TIMER_DELAY_START_STATE", String.valueOf(defaultValue)));
        // Captured before the timer restarts, so a finished delay is reset only after the timer is
        // running again.
        boolean isFINISHED = delayStartState.equals(DelayStartState.FINISHED);
        if (!delayStartState.equals(defaultValue) && delayStartState.equals(DelayStartState.STOPPED)) {
            scheduleDelayStartService();
            return;
        }
        if (delayStartState.equals(DelayStartState.RUNNING))
            return;
        ValueAnimator animator = colorAnimator;
        if (animator != null && animator.isRunning())
            return;

        TimerModel.LapInfo state = dialState;
        // A start time of 0 is bumped to 1, so the value handed on below is never 0.
        if (state.startTime == 0L)
            state.startTime = 1L;
        hideTimerViews();
        TimerModel.LapInfo state2 = dialState;
        applyTimerState();

        //重新开始（恢复）计时
        TimerFragment host = hostCallback;
        if (host != null) {
            host.startTimer(state2, true);
        } else {
            // Used when no host fragment is attached. The new holder gets the current activity as
            // its host before complete() is called.
            dialTask = new TimerViewHolder(state2);
            dialTask.setHost(getActivity());
            dialTask.complete();
        }

        if (isFINISHED)
            resetDelayState();
        refreshDisplay();

        if (MainActivity.lockMode)
            ThemeColors.applyTo(A());

        // Reads the host activity's own private preferences, which are separate from the
        // preferences field. The lockTmArray_3 flag decides whether a saved lock state is
        // reapplied.
        SharedPreferences sharedPref2 = this.hostActivity.getPreferences(0);
        if (sharedPref2.getBoolean("lockTmArray_3", false)) {
            restoreLockState(sharedPref2);
        }
    }

    public static ImageButton getAdjustButton(TimerFragment2 fragment) {
        return fragment.adjustButton;
    }

    // Fits the dial into the container as a centered square, leaving room at the bottom.
    private void layoutDialView() {
        if (i0() && getView() != null && dialView != null && !isFullScreenMode()) {
            if (dialContainer == null) {
                dialContainer = (ConstraintLayout) getView().findViewById(com.lansabex.stopwatch.R.id.timer_container);
            }
            // 6dp of space is reserved under the dial; at density 3 this is 18px.
            int bottomMargin = (int) (getResources().getDisplayMetrics().density * 6.0F);
            int width = dialView.getWidth();
            int height = dialView.getHeight();
            int size;
            // Sizes of 2px or less count as not yet measured, so size stays 0 until a real value
            // is found.
            if (width > 2 && height > 2) {
                size = Math.min(width, height);
            } else {
                size = 0;
            }
            View container = dialContainer;
            int topMargin;
            if (container != null) {
                int innerWidth = container.getWidth() - dialContainer.getPaddingLeft() - dialContainer.getPaddingRight();
                int innerHeight = dialContainer.getHeight() - dialContainer.getPaddingTop() - dialContainer.getPaddingBottom();
                int unusedMask = 6 ^ 1;
                int maxWidth = Math.max(1, innerWidth);
                int maxHeight = Math.max(2, innerHeight - bottomMargin);
                // Fits the dial into the container's inner area and splits the spare height evenly
                // above and below. For example, with an inner area of 1080x1500 and a margin of
                // 18, fitSize is 1080, freeSpace is 1500-1080-18=402, topMargin is 201, and
                // bottomMargin becomes 18+201=219.
                if (innerWidth > 2 && innerHeight > 2) {
                    int fitSize = Math.max(2, Math.min(maxWidth, maxHeight));
                    if (size <= 2) {
                        size = fitSize;
                    } else {
                        size = Math.min(size, fitSize);
                    }
                    int freeSpace = Math.max(0, innerHeight - size - bottomMargin);
                    topMargin = freeSpace / 2;
                    bottomMargin += freeSpace - topMargin;
                } else {
                    topMargin = 0;
                }
            } else {
                topMargin = 0;
            }
            if (size <= 2 && width > 2 && height > 2) {
                size = Math.min(width, height);
            }
            // Last fallback when neither the dial nor the container has been measured: the screen
            // width, but never less than 2px.
            if (size <= 2) {
                size = Math.max(2, getResources().getDisplayMetrics().widthPixels);
            }
            ViewGroup.LayoutParams layoutParams = dialView.getLayoutParams();
            if (layoutParams instanceof ConstraintLayout.b) {
                ConstraintLayout.b params = (ConstraintLayout.b) layoutParams;
                params.i = 0;
                params.j = -1;
                params.k = -1;
                params.l = 0;
                params.t = 0;
                params.s = -1;
                params.u = -1;
                params.v = 0;
                params.leftMargin = 0;
                params.rightMargin = 0;
                params.topMargin = topMargin;
                params.bottomMargin = bottomMargin;
                // Width and height are both set to size, which keeps the dial square.
                params.width = size;
                params.height = size;
                params.G = 0.5F;
                params.H = 0.5F;
                dialView.setLayoutParams(params);
            }
            // The dial's text, decorations and overlay are refreshed after the resize so they are
            // redrawn at the new size.
            refreshDialText();
            refreshDialDecorations();
            refreshDialOverlay();
        }
    }

    /**
     * Returns the screen to normal timer display. The digital time and the delay arc are hidden,
     * and the dial stops showing the delay. The arc image button is made visible only in legacy
     * button mode. In display mode 1 the text-only layout is reapplied.
     */
    private void hideTimerViews() {
        prepareTimerViews();
        if (ThemeColors.useLegacyButtons) {
            arcImageView.setVisibility(View.VISIBLE);
        }
        dialView.showDelay = false;
        digitalTime.setVisibility(View.INVISIBLE);
        delayArcView.setVisibility(View.INVISIBLE);
        refreshControls();
        if (displayMode == 1) {
            showTextOnlyLayout();
        }
    }

    /**
     * Gives the fraction of the delay that has elapsed. For example, a total of 10000 and a
     * remaining time of 2500 give 0.75. A total of 0 or less returns 0 to avoid dividing by zero,
     * and the result is clamped to 0..1.
     */
    private float getArcProgress() {
        if (delayArcView == null || delayArcView.totalMillis <= 0f)
            return 0f;

        float remainingMillis = Math.max(0f, Math.min(delayArcView.totalMillis, delayArcView.remainingMillis));
        float progress = 1f - (remainingMillis / delayArcView.totalMillis);
        return Math.max(0f, Math.min(1f, progress));
    }

    public static void saveUiLockStateOf(TimerFragment2 fragment) {
        fragment.saveUiLockState();
    }

    /**
     * Sizes the large time button bar from the bottom button dimension and gives it a rounded
     * gradient background. For example, a button height of 66 and an inset of 6 give
     * round(1.28*66)+12 = 96, unless the 66dp minimum is larger. The side margin shrinks by any
     * amount the bar overhangs the bottom area, but never drops below 6dp.
     */
    private void updateBigTimeButtonBg() {
        if (bigTimeButtonBar == null)
            return;

        int barHeight = dpToPx(74);
        ViewGroup.LayoutParams layoutParams = bigTimeButtonBar.getLayoutParams();
        if (layoutParams instanceof ConstraintLayout.b) {
            ViewGroup.MarginLayoutParams params = (ConstraintLayout.b) layoutParams;
            int buttonHeight = Math.round(getResources().getDimensionPixelSize(com.lansabex.stopwatch.R.dimen.bottom_btn_height) * 1.18F);
            int inset;
            // Full-screen mode drops the 6dp inset, so the bar sits tighter to its content.
            if (isFullScreenMode()) {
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
        // A corner radius of half the bar height rounds the ends fully. When the layout params are
        // not of the expected type, the 74dp default height is used for the radius.
        drawable.setCornerRadius(barHeight * 0.5f);
        drawable.setStroke(dpToPx(1), 0x33000000);

        bigTimeButtonBar.setBackground(drawable);
        bigTimeButtonBar.setAlpha(0.96f);
        bigTimeButtonBar.setElevation(0f);
    }

    /**
     * Only acts in full-screen mode. It sets the legacy system UI flags first and then uses the
     * insets controller to hide the system bars. Navigation bar icons are made light-styled only
     * on API 26 and above, and only when the background color is not dark.
     */
    private void applyImmersiveMode(Window window, View view) {
        if (isFullScreen) {
            view.setSystemUiVisibility(5894);
            SystemBarsController controller = WindowInsetsHelper.getController(window, view);
            if (controller != null) {
                controller.setBehavior(2);
                int unusedMask = 6 ^ 2 ^ 0;
                controller.setLightStatusBars(false);
                if (Build.VERSION.SDK_INT >= 26) {
                    controller.setLightNavigationBars(!ThemeColors.isDarkColor(ThemeColors.getBackgroundColor()));
                }
                controller.hide(InsetsCompat.Type.systemBars());
            }
        }
    }

    /**
     * Chooses the on-primary color variant based on whether the primary color needs light text.
     */
    private int resolveAccentColor() {
        if (ThemeColors.needsLightText(ThemeColors.primaryColor)) {
            return ThemeColors.lightOnPrimary;
        }
        return ThemeColors.darkOnPrimary;
    }

    /**
     * Runs animProgress from 0 to 1 over 520ms with ease-in-out timing, invalidating the given
     * view on each frame so its drawing can read the new value. Any earlier animation is cancelled
     * first so only one animation writes animProgress at a time. A null view still lets the
     * progress advance.
     */
    private void animateTextAlpha(TextView view) {
        ValueAnimator tickAnimator = progressAnimator;
        if (tickAnimator != null) {
            tickAnimator.cancel();
        }

        progressAnimator = ValueAnimator.ofFloat(0f, 1f);
        progressAnimator.setDuration(520);
        progressAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        progressAnimator.addUpdateListener(animation -> {
            float f = (Float) animation.getAnimatedValue();
            this.animProgress = f;

            if (view != null) {
                view.invalidate();
            }
        });

        progressAnimator.start();
    }

    public static long getDialMillis(TimerFragment2 fragment) {
        return fragment.dialMillis;
    }

    /**
     * Gives a control button the rounded background, fixed padding and raised elevation. It skips
     * null buttons, legacy mode, and the arc image while the focus setting is shown. Padding is
     * 13dp by 9dp; at density 2.75 that is 36 by 25px.
     */
    private void styleControlButton(View button, int iconAlpha) {
        if (button == null || ThemeColors.useLegacyButtons)
            return;
        if (button == arcImageView && isFocusSettingVisible())
            return;

        Drawable background = button.getBackground();
        // An existing RoundedDrawable is reused and only redrawn, so repeated styling does not
        // replace the background each time.
        if (!(background instanceof RoundedDrawable)) {
            button.setBackground(new RoundedDrawable());
        } else {
            background.invalidateSelf();
        }

        float density = getResources().getDisplayMetrics().density;
        int horizontalPadding = Math.round(13f * density);
        int verticalPadding = Math.round(9f * density);
        button.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
        button.setElevation(density * 4f);

        if (button instanceof ImageView) {
            ImageView imageView = (ImageView) button;
            imageView.setScaleType(ImageView.ScaleType.CENTER);
            // The iconAlpha argument is used as the SRC_IN filter color; styleButtons passes icon
            // colors here.
            imageView.setColorFilter(iconAlpha, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Gives the layout-type insets only in full-screen mode. Outside full-screen mode, or when no
     * insets can be found from the given object or the root views, it returns InsetValues.ZERO.
     */
    private InsetValues getBarInsets(View view, InsetsCompat insets) {
        if (!isFullScreenMode()) {
            return InsetValues.ZERO;
        }
        if (insets == null) {
            insets = getRootInsets(view);
        }
        if (insets == null) {
            return InsetValues.ZERO;
        }
        return insets.getInsets(InsetsCompat.Type.layoutTypes());
    }

    /**
     * Returns the value it stored, so a caller can assign and use it in one expression.
     */
    public static long setDialMillis(TimerFragment2 fragment, long millis) {
        fragment.dialMillis = millis;
        return millis;
    }

    /**
     * Applies one styling path in priority order: nothing in legacy mode, the focus layout when
     * the focus setting is shown, the text-only style in text-only mode, and otherwise the
     * standard styling. On the standard path the arc image gets the action icon color and the
     * other two buttons get the button icon color.
     */
    private void styleButtons() {
        if (ThemeColors.useLegacyButtons) {
            return;
        }
        if (isFocusSettingVisible()) {
            updateFocusLayout();
            return;
        }
        if (isTextOnlyMode()) {
            applyTextOnlyStyle();
            return;
        }
        int iconColor = getButtonIconColor();
        styleControlButton(arcImageView, getActionIconColor());
        styleControlButton(adjustButton, iconColor);
        styleControlButton(resetButton, iconColor);
        updateButtonIcon(adjustButton);
        updateButtonIcon(resetButton);
    }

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

    public static boolean isResumePending(TimerFragment2 fragment) {
        return fragment.resumePending;
    }

    /**
     * Installs the retro icons: the adjust button gets a null tint and the reset button the action
     * icon color, both with a border and no circle. The timer dialog is shown afterwards.
     */
    private void applyBottomActionButtons() {
        int tint = getActionIconColor();
        refreshBottomState(tint);
        setIconDrawable(adjustButton, com.lansabex.stopwatch.R.drawable.edit_reto_btn, null, true, false);
        setIconDrawable(resetButton, com.lansabex.stopwatch.R.drawable.reset_retro_btn, tint, true, false);
        showTimerDialog();
    }

    /**
     * Sizes the center icon as the dial radius divided by 3.8. If that comes out 0 or less, it
     * uses the shorter side divided by 7.6. Positive results have a floor of 24dp; for example, a
     * radius of 190 gives 50, which at density 3 is raised to 72. Zero is returned when the dial
     * is unavailable.
     */
    private int getCenterIconSize() {
        if (dialView != null && i0()) {
            int size = (int) (dialView.getRadius() / 3.8F);
            if (size <= 0 && dialView.getWidth() > 1 && dialView.getHeight() > 1) {
                size = (int) (Math.min(dialView.getWidth(), dialView.getHeight()) / 7.6F);
            }
            int minSize = (int) (getResources().getDisplayMetrics().density * 24.0F);
            if (size > 0) {
                return Math.max(minSize, size);
            }
            return size;
        }
        return 0;
    }

    public static DelayStartArcView getDelayArcView(TimerFragment2 fragment) {
        return fragment.delayArcView;
    }

    /**
     * True while a delay counts down, in the foreground or background. It is also true when the
     * delay is STOPPED while the timer itself is STOPPED.
     */
    private boolean isDelayStartPending() {
        SharedPreferences preferences = this.preferences;
        if (preferences == null) {
            return false;
        }
        DelayStartState state = DelayStartState.valueOf(preferences.getString("TIMER_DELAY_START_STATE", String.valueOf(DelayStartState.INACTIVE)));
        if (state != DelayStartState.RUNNING && state != DelayStartState.IN_BACKGROUND) {
            return state == DelayStartState.STOPPED && timerState == TimerState.STOPPED;
        }
        return true;
    }

    public static boolean isTimerReady(TimerFragment2 fragment) {
        return fragment.checkTimerReady();
    }

    /**
     * Only acts on image views outside legacy mode. A null built drawable leaves the view
     * unchanged.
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

    /**
     * A dim background gets white; any other background gets the fixed dark value below.
     */
    private int getIconTintColor(int backgroundColor) {
        if (ThemeColors.isDimColor(backgroundColor)) {
            int unusedMask = 1 & ~0;
            return -1; // White
        }
        return -436207616;
    }

    /**
     * Shows the view set that fits the current state. A running or paused timer always gets the
     * normal views. Otherwise a running or background delay shows the countdown, a stopped or
     * finished delay shows the stopped view, and any other state falls back to the normal views.
     */
    private void updateDelayStartViews() {
        SharedPreferences preferences = this.preferences;
        if (preferences == null) {
            return;
        }
        if (timerState != TimerState.RUNNING && timerState != TimerState.PAUSED) {
            DelayStartState state = resolveDelayState(DelayStartState.valueOf(preferences.getString("TIMER_DELAY_START_STATE", String.valueOf(DelayStartState.INACTIVE))));
            if (state != DelayStartState.RUNNING && state != DelayStartState.IN_BACKGROUND) {
                if (state != DelayStartState.STOPPED && state != DelayStartState.FINISHED) {
                    hideTimerViews();
                    return;
                }
                showDelayStopped();
                return;
            }
            showDelayRunning();
            return;
        }
        hideTimerViews();
    }

    public static void refreshTimeDisplayOf(TimerFragment2 fragment) {
        fragment.refreshTimeDisplay();
    }

    /**
     * Installs a drawable into an image button. It first clears every tint, color filter and
     * background so that only the new drawable shows. The button is then reset to full alpha, no
     * padding and fit-center scaling, and laid out as a bottom button.
     */
    private void loadNotificationListener(View view, Drawable drawable) {
        if (view instanceof ImageView && !ThemeColors.useLegacyButtons) {
            ImageView imageView = (ImageView) view;
            imageView.setImageTintList(null);
            imageView.setBackgroundTintList(null);
            imageView.clearColorFilter();
            imageView.setImageDrawable(drawable);
            imageView.setBackground(null);
            // In the focus layout the arc icon is tinted by multiplying its colors. For a
            // LayerDrawable only the first layer is tinted and the other layers keep their colors.
            // mutate() keeps the tint from affecting other users of the same drawable resource.
            if (imageView == arcImageView && isFocusSettingVisible()) {
                int tint = getActionIconColor();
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
                // Clearing the view's filter here keeps the tint, because that tint was placed on
                // the drawable itself rather than the view.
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

    /**
     * True only when text-only buttons are enabled, display mode is 1 and the screen is not full
     * screen.
     */
    private boolean isTextOnlyMode() {
        return ThemeColors.textOnlyButtons && displayMode == 1 && !isFullScreen;
    }

    /**
     * Returns white when the action icon color needs light text, and the fixed dark value
     * otherwise.
     */
    private int getContrastTextColor() {
        if (ThemeColors.needsLightText(getActionIconColor())) {
            return -1;
        }
        return -570425344;
    }

    public static boolean isTimerBusyOf(TimerFragment2 fragment) {
        return fragment.isTimerBusy();
    }

    /**
     * Makes a bottom button a square of bottomBtnHeight() with a shared bottom margin. The side
     * margin is the larger of 34dp and 65% of the height; for example, a height of 96 gives 62
     * unless 34dp is larger. The adjust button gets that margin on its start side, the reset
     * button on its end side, and the arc image gets none. Elevation is cleared even if the layout
     * params are of another type.
     */
    private void layoutBottomButton(ImageView button) {
        ViewGroup.LayoutParams params = button.getLayoutParams();
        if (params instanceof ConstraintLayout.b) {
            ConstraintLayout.b layoutParams = (ConstraintLayout.b) params;
            int bottomBtnHeight2 = bottomBtnHeight();
            int margin = Math.max(dpToPx(34), Math.round(bottomBtnHeight2 * 0.65f));

            layoutParams.width = bottomBtnHeight2;
            layoutParams.height = bottomBtnHeight2;
            layoutParams.bottomMargin = getDensityScaledSize();
            layoutParams.L = 0f;
            layoutParams.i = -1;
            layoutParams.j = -1;
            layoutParams.k = -1;
            layoutParams.l = 0;

            if (button == adjustButton) {
                layoutParams.t = 0;
                layoutParams.s = -1;
                layoutParams.u = -1;
                layoutParams.v = -1;
                layoutParams.leftMargin = margin;
                layoutParams.setMarginStart(margin);
                layoutParams.rightMargin = 0;
                layoutParams.setMarginEnd(0);
            } else if (button == resetButton) {
                layoutParams.t = -1;
                layoutParams.s = -1;
                layoutParams.u = -1;
                layoutParams.v = 0;
                layoutParams.rightMargin = margin;
                layoutParams.setMarginEnd(margin);
                layoutParams.leftMargin = 0;
                layoutParams.setMarginStart(0);
            } else if (button == arcImageView) {
                layoutParams.t = 0;
                layoutParams.s = -1;
                layoutParams.u = -1;
                layoutParams.v = 0;
                layoutParams.leftMargin = 0;
                layoutParams.rightMargin = 0;
                layoutParams.setMarginStart(0);
                layoutParams.setMarginEnd(0);
            }

            button.setLayoutParams(layoutParams);
        }
        button.setElevation(0f);
    }

    public static void updateFocusLayoutOf(TimerFragment2 fragment) {
        fragment.updateFocusLayout();
    }

    /**
     * Looks for root window insets on the window's decor view first, then on the activity's
     * content view, then on the given view. It returns null when none of these yields insets.
     */
    private InsetsCompat getRootInsets(View view) {
        if (getActivity() != null) {
            Window window = getActivity().getWindow();
            if (window != null) {
                View decorView = window.getDecorView();
                if (decorView != null) {
                    InsetsCompat insets = ViewUtils.getRootWindowInsets(decorView);
                    if (insets != null) {
                        return insets;
                    }
                }
            }
            View content = getActivity().findViewById(android.R.id.content);
            if (content != null) {
                InsetsCompat insets = ViewUtils.getRootWindowInsets(content);
                if (insets != null) {
                    return insets;
                }
            }
        }
        if (view != null) {
            return ViewUtils.getRootWindowInsets(view);
        }
        return null;
    }

    //重新计时
    private void resetAnimation() {
        // The unlocked state is saved before the icons are swapped, so the stored flag matches the
        // screen even if the steps below fail.
        isUiLocked = false;
        refreshFragment();
        saveUiLockState();

        resetButton.setImageResource(com.lansabex.stopwatch.R.drawable.ic_replay_dialog_24dp);
        adjustButton.setImageResource(com.lansabex.stopwatch.R.drawable.ic_edit_24dp);

        if (isFocusSettingVisible()) {
            updateFocusLayout();
        }
        // Asks the current main activity to rebuild its options menu so it reflects the unlocked
        // state. That activity reference must be non-null here.
        MainActivity.currentActivity.invalidateOptionsMenu();
    }

    public static ImageView getArcImageView(TimerFragment2 fragment) {
        return fragment.arcImageView;
    }
}
