/*
 * Drives a timer screen: it binds views from the inflated layout, colours them from ThemeColors,
 * wires the click, long-press and touch handlers, and fits padding and system bars to a normal or
 * a full-screen focus mode. refreshViews is the main layout pass. When hasNoTimerView() is true it
 * first calls inflateLandscapeContent, which re-inflates the landscape host if needed and then
 * calls setupViews and applyTimerInfo. It then sets view visibility from hasNoTimerView() and
 * displayMode. applyInsetPadding pads timerContainer by window insets on top of a baseline
 * captured once, while applyFullScreen and updateSystemWindows switch the window and the
 * activity's views between the two modes. timerState and currentTimer are static, so every
 * instance shares them, and the public static helpers let other classes read or set private state.
 */
package com.lansabex.stopwatch.timer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.hardware.SensorEventListener;
import android.os.Build;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.lansabex.stopwatch.DelayStartArcView;
import com.lansabex.stopwatch.MainActivity;
import com.lansabex.stopwatch.PremiumActivity;
import com.lansabex.stopwatch.R;
import unnamed.DrawableLoader;
import unnamed.DelayStartState;
import unnamed.HostActivity;
import unnamed.InsetsCompat;
import unnamed.InsetsType;
import unnamed.ListenerHolder;
import unnamed.SystemBarColors;
import unnamed.SystemBarsController;
import unnamed.ThemeColors;
import unnamed.TimerState;
import unnamed.ViewUtils;
import unnamed.WindowInsetsHelper;

/**
 * Registered in setupViews as the touch listener of timerView; the action and sensor callbacks
 * come from the implemented interfaces.
 */
public class TimerFragment2 extends Fragment implements View.OnTouchListener, ListenerHolder.ActionListener, SensorEventListener {

    /**
     * Static, so every fragment instance sees the same value. The reset long-press,
     * isDelayStartPending and isDelayStartReady all compare it against RUNNING or STOPPED.
     */
    public static TimerState timerState;
    /**
     * May be null; the edit click checks for null before the 40 ms tap vibration.
     */
    public Vibrator vibrator;
    /**
     * Static selected preset. When it is null, applyTimerInfo shows nothing and setupViews skips
     * the edit button tint.
     */
    public static TimerPresets.LapInfo currentTimer;
    public SharedPreferences preferences;
    public ImageButton editButton, resetButton;
    public ConstraintLayout timerContainer;
    /**
     * enabled is written by setVisible and active is read by canLongPress. isUiLocked, set through
     * setLocked, gates the edit dialog. focusMode picks the full-screen branch in the inset,
     * window and system-bar code.
     */
    public boolean enabled = true, active, isUiLocked, focusMode;
    public DelayStartArcView delayArcView;
    public TextView timerSetTitle, centerNumberText;
    public HSTimerMaterialView timerView;
    public TextView timerText, secondaryText, timerSetText, hoursSecondsLabel, elapsedLabel, elapsedText, timerSeparator, secondsLabel, lapView;
    public Snackbar snackbar;
    public TextView flipRepeatCard;
    public LinearLayout flipRepeatRow;
    public View bigTimeButtonBar;
    public HostActivity hostActivity;
    public View.OnSystemUiVisibilityChangeListener systemUiListener;
    public String defaultTimeText = "00:00.000";
    /**
     * Besides 1, the value 2 selects the big-clock layout in refreshViews and applyInsetPadding.
     * The value 0 is the only one for which applyCustomViewMargins runs.
     */
    public int displayMode = 0; // 1: delayed start
    /**
     * Acts as a one-time flag meaning the base paddings are captured, so repeated inset passes
     * never stack. For example, with a base left padding of 16 and an inset of 24, every call sets
     * 40, never 64.
     */
    public boolean isAnimating;
    public int basePaddingLeft, basePaddingTop, basePaddingRight, basePaddingBottom;
    /**
     * In inflateLandscapeContent this holds the resource id of the layout last inflated into the
     * landscape host, not a pixel inset.
     */
    public int bottomInset;
    /**
     * Bottom inset last added to timerContainer's padding, clamped to zero or more.
     */
    public int bottomInset2;
    public ImageView backgroundImage;
    public long lastTickTime;
    public FrameLayout landscapeContentHost;
    public boolean receiverRegistered, hasPendingUpdate, buttonAdjusted;
    public int buttonPaddingLeft, buttonPaddingTop, savedRightMargin, bottomButtonLeftMargin, stateCode;

    /**
     * Immutable value holder; every field is final and set only by the constructor.
     */
    public static final class TimerData {
        public final String title, subtitle, hint, detail;
        public final boolean enabled;
        public final int colorIndex, sortOrder;
        public TimerData(String t, String s, String h, String d, boolean e, int c, int o){title=t;subtitle=s;hint=h;detail=d;enabled=e;colorIndex=c;sortOrder=o;}
    }

    /**
     * Runs only when hasNoTimerView() is true and the root view exists. It looks up every view
     * again, which is why inflateLandscapeContent calls it after replacing the host's children:
     * the old references point into removed views.
     */
    private void setupViews() {
        if (!hasNoTimerView() || getView() == null) {
            return;
        }
        // ============ 1. 基础文字控件 ============
        timerContainer = getView().findViewById(R.id.timer_container);
        attachInsetsListener(timerContainer);
        initTimerContainer();
        editButton = getView().findViewById(R.id.btn_edit);
        timerSetText = getView().findViewById(R.id.timer_set);
        resetButton = getView().findViewById(R.id.btn_reset);

        // Runs after editButton, timerSetText and resetButton are looked up and before
        // initBottomButtons.
        cacheBottomButtonLayout();

        initBottomButtons();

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

        // Called before the listeners below are attached, so it runs ahead of every handler this
        // method installs.
        clearViewClicks();

        if (timerView != null) {
            timerView.setOnTouchListener(this);
        }

        if (backgroundImage != null) {
            // ImageView.setColorFilter(int) tints the image with SRC_ATOP using the theme
            // foreground colour.
            backgroundImage.setColorFilter(ThemeColors.foregroundColor);
            backgroundImage.setOnClickListener(v -> TimerFragment2.this.handleTimerClick());
        }

        refreshControlStyles();

        // ============ 应用文字颜色 ============
        if (timerSeparator != null) timerSeparator.setTextColor(ThemeColors.foregroundColor);
        if (hoursSecondsLabel != null) hoursSecondsLabel.setTextColor(ThemeColors.foregroundColor);
        if (elapsedLabel != null) elapsedLabel.setTextColor(ThemeColors.foregroundColor);

        if (timerSetTitle != null) timerSetTitle.setTextColor(ThemeColors.foregroundColor);

        refreshTimerUi();

        // ============ 更新按钮背景 ============
        if (ThemeColors.holoStyle) {
            if (getContext() != null) {
                if (editButton != null) editButton.setBackground(DrawableLoader.getDrawable(getContext(), R.drawable.ic_holo_button_corner));

                if (resetButton != null) resetButton.setBackground(DrawableLoader.getDrawable(getContext(), R.drawable.ic_holo_button_invert_corner));
            }
            // 应用颜色滤镜
            if (editButton != null && editButton.getBackground() != null) {
                // mutate() gives this button its own drawable state, so the accent filter does not
                // also tint other drawables loaded from the same resource.
                editButton.getBackground().mutate();
                editButton.getBackground().setColorFilter(new PorterDuffColorFilter(ThemeColors.accentColor, PorterDuff.Mode.SRC_IN));
            }

            if (resetButton != null && resetButton.getBackground() != null) {
                // On a dark background the reset button uses invertButtonColor; otherwise it uses
                // the foreground colour.
                if (ThemeColors.isDarkColor(ThemeColors.backgroundColor)) {
                    resetButton.getBackground().setColorFilter(new PorterDuffColorFilter(ThemeColors.invertButtonColor, PorterDuff.Mode.SRC_IN));
                } else {
                    resetButton.getBackground().setColorFilter(new PorterDuffColorFilter(ThemeColors.foregroundColor, PorterDuff.Mode.SRC_IN));
                }
            }
        } else {
            if (editButton != null) editButton.setVisibility(View.GONE);
            if (resetButton != null) resetButton.setVisibility(View.GONE);
        }

        if (resetButton != null) {
            // A tap calls onTimerClick. A long press always consumes the event by returning true,
            // but it resends the update only when timerState is not RUNNING.
            resetButton.setOnClickListener(v -> TimerFragment2.this.onTimerClick());

            resetButton.setOnLongClickListener(v -> {
                TimerFragment2 fragment = TimerFragment2.this;
                if (timerState != TimerState.RUNNING) {
                    fragment.resendTimerUpdate();
                }
                return true;
            });
        }

        if (editButton != null) {
            editButton.setOnClickListener(v -> {
                // The 40 ms haptic tap fires only when the global vibrateOnTap flag is set.
                if (MainActivity.vibrateOnTap && TimerFragment2.this.vibrator != null) {
                    TimerFragment2.this.vibrator.vibrate(40L);
                }

                // When unlocked the dialog always opens. When locked, it opens only if the
                // "lockTmArray_2" activity preference is absent or false; otherwise
                // showLockedMessage runs.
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

        // The tint needs a selected preset, so it is skipped until currentTimer is set.
        if (currentTimer != null && editButton != null) {
            applyButtonTint();
        }


        refreshButtonStates();
    }

    /**
     * Static bridge that lets other classes run this instance's hideTimerViews.
     */
    public static void hideTimerViewsOf(TimerFragment2 fragment) {
        fragment.hideTimerViews();
    }

    /**
     * Passing null makes applyInsetPadding fall back to the root window insets of timerContainer.
     */
    private void applyDefaultInsets() {
        this.applyInsetPadding(null);
    }

    /**
     * forceRecreate rebinds views and reapplies timer info even when no new inflation happened;
     * refreshViews always passes true.
     */
    private void inflateLandscapeContent(boolean forceRecreate) {
        if (!hasNoTimerView() || this.getView() == null) {
            return;
        }
        if (this.landscapeContentHost == null) {
            this.landscapeContentHost = this.getView().findViewById(R.id.timer_landscape_content_host);
        }
        if (this.landscapeContentHost != null) {
            int layoutResource = this.getLayoutResId();
            // Re-inflates when the layout id changes or the host is empty. For example, if the
            // stored id is A and getLayoutResId() now returns B, it inflates B; if it returns A
            // again and the host has children, it keeps the existing views.
            boolean needsInflation = this.bottomInset != layoutResource || this.landscapeContentHost.getChildCount() == 0;
            if (needsInflation) {
                this.landscapeContentHost.removeAllViews();
                // removeAllViews first, so the host never holds two copies; attachToRoot true adds
                // the inflated views straight into the host.
                LayoutInflater.from(this.requireContext()).inflate(layoutResource, this.landscapeContentHost, true);
                this.bottomInset = layoutResource;
            }

            if (forceRecreate || needsInflation) {
                this.setupViews();
                this.applyTimerInfo();
            }

        }
    }

    /**
     * Pushes the shared preset's title and duration to the display, then redraws and refreshes; it
     * does nothing without a preset or when hasNoTimerView() is false.
     */
    private void applyTimerInfo() {
        if (hasNoTimerView()) {
            TimerPresets.LapInfo t = currentTimer;
            if (t != null) {
                updateDisplay(t.title, t.duration);
                redrawDisplay();
                refreshFragment();
            }
        }

    }

    /**
     * All four conditions must hold: holo style, shouldShowFocusHint(), a bound reset button, and
     * not in focus mode.
     */
    private boolean isResetVisible() {
        return ThemeColors.holoStyle && shouldShowFocusHint() && this.resetButton != null && !this.focusMode;
    }

    /**
     * Returns its argument so a caller can set the lock and use the value in one expression.
     */
    public static boolean setLocked(TimerFragment2 fragment, boolean locked) {
        fragment.isUiLocked = locked;
        return locked;
    }

    /**
     * Padding is always base padding plus the current insets, never added to the padding already
     * on the view.
     */
    private void applyInsetPadding(InsetsType insets) {
        View container = this.timerContainer;
        if (container != null) {
            if (!this.isAnimating) {
                this.basePaddingLeft = container.getPaddingLeft();
                this.basePaddingTop = this.timerContainer.getPaddingTop();
                this.basePaddingRight = this.timerContainer.getPaddingRight();
                this.basePaddingBottom = this.timerContainer.getPaddingBottom();
                this.isAnimating = true;
            }

            // With null input, insets come from the container's root window insets.
            if (insets == null) {
                insets = ViewUtils.getRootWindowInsets(this.timerContainer);
            }

            InsetsCompat basePinfo = this.onApplyWindowInsets(this.timerContainer, insets);
            int leftInset, topInset, rightInset, bottomInset2;
            // In focus mode, left and right come from resolveWindowInsets and the bottom is 0. The
            // top is 0 when hasNoTimerView() is true; otherwise it is basePinfo.top clamped at
            // zero plus an 8 dp gap. For example, a top of 63 with dpToPx(8) at 21 gives 84.
            if (this.focusMode) {
                InsetsCompat resolved = this.resolveWindowInsets(this.timerContainer, insets);
                leftInset = resolved.left;
                if (this.hasNoTimerView()) {
                    topInset = 0;
                }
                else {
                    int extraTopPx = Math.max(0, basePinfo.top);
                    // Add a small gap below the top inset
                    int gapTopPx = dpToPx(8);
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

            // Negative bottom insets are clamped to zero, both in the stored field and in the
            // padding.
            this.bottomInset2 = Math.max(0, bottomInset2);
            this.timerContainer.setPadding(this.basePaddingLeft + leftInset, this.basePaddingTop + topInset, this.basePaddingRight + rightInset, this.basePaddingBottom + Math.max(0, bottomInset2));
            this.resetCounters();
            // The big-clock mode re-lays out its timer after the padding changes, using the holo
            // or centered variant.
            if (this.displayMode == 2) {
                if (ThemeColors.holoStyle) {
                    this.layoutTimerView();
                } else {
                    this.layoutTimerCentered();
                }
            }

        }
    }

    /**
     * Returns true only when premium is not locked. When locked and attached, it opens
     * PremiumActivity and returns false. When not attached, it returns false without navigating,
     * because requireContext would throw.
     */
    private boolean checkPremium() {
        if (!ThemeColors.premiumLocked) {
            return true;
        } else if (!this.isAdded()) {
            return false;
        } else {
            this.startActivity(new Intent(this.requireContext(), PremiumActivity.class));
            return false;
        }
    }

    /**
     * Updates the focus layout only while isFocusSettingVisible() reports true.
     */
    private void maybeRefresh() {
        if (this.isFocusSettingVisible()) {
            this.updateFocusLayout();
        }

    }

    /**
     * Side buttons need holo style, non-focus mode, hasNoTimerView() false, and both buttons
     * bound.
     */
    private boolean shouldShowSideButtons() {
        return ThemeColors.holoStyle && !this.focusMode && !hasNoTimerView() && this.editButton != null && this.resetButton != null;
    }

    /**
     * Static bridge to the private redrawDisplay for other classes.
     */
    public static void redrawDisplayOf(TimerFragment2 fragment) {
        fragment.redrawDisplay();
    }

    /**
     * Both modes turn off fitsSystemWindows and zero the padding on the host views. Focus mode
     * also drops the pager's CoordinatorLayout behavior; normal mode restores
     * ScrollingViewBehavior and paints the backgrounds with the theme colour.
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
                        // A null behavior stops the pager being positioned below the AppBarLayout,
                        // so it can fill the screen.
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

            // Insets are requested again after the fitting changes, and the pager also re-lays out
            // with its new params.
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
     * bringToFront moves each view to the end of its parent's child list. Because of this order,
     * if they share a parent, the reset button draws on top, then edit, start/pause, and the bar.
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
     * Applies only in delay-start mode (1) with preferences loaded. RUNNING or IN_BACKGROUND
     * counts as pending; STOPPED counts only if the shared timerState is also STOPPED. The stored
     * string must be an enum constant name, since valueOf throws otherwise.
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
     * Static read of active for callers outside this class.
     */
    public static boolean canLongPress(TimerFragment2 fragment) {
        return fragment.active;
    }

    /**
     * Focus mode makes the window edge-to-edge with transparent bars and keeps re-applying the bar
     * style whenever system UI visibility changes. Normal mode removes that listener and restores
     * the bars.
     */
    private void applyFullScreen() {
        if (this.getActivity() != null) {
            Window window = this.getActivity().getWindow();
            if (window != null) {
                View decorView = window.getDecorView();
                SystemBarsController controller = WindowInsetsHelper.getInsetsController(window, decorView);
                if (this.focusMode) {
                    if (this.getActivity() instanceof MainActivity) {
                        ((MainActivity) this.getActivity()).setFullscreenFlag(true);
                    }

                    WindowInsetsHelper.setDecorFitsSystemWindows(window, false);
                    window.addFlags(Integer.MIN_VALUE);
                    window.clearFlags(67108864);
                    // Colour 0 is fully transparent, so the content drawn behind the bars shows
                    // through.
                    SystemBarColors.setStatusBarColor(window, 0);
                    SystemBarColors.setNavigationBarColor(window, 0);
                    SystemBarColors.setNavigationBarDividerColor(window, 0);
                    SystemBarColors.setEdgeToEdge(window, true);
                    // Contrast enforcement exists from API 29. Turning it off stops the system
                    // adding a scrim behind the transparent bars.
                    if (Build.VERSION.SDK_INT >= 29) {
                        window.setStatusBarContrastEnforced(false);
                        window.setNavigationBarContrastEnforced(false);
                    }

                    this.applySystemBarStyle(window, decorView);
                    // Created once and reused on later calls, so repeated focus switches do not
                    // build new listeners.
                    if (this.systemUiListener == null) {
                        this.systemUiListener = (visibility) -> {
                            if (TimerFragment2.this.focusMode && TimerFragment2.this.getActivity() != null) {
                                Window w = TimerFragment2.this.getActivity().getWindow();
                                if (w != null) {
                                    View decor = w.getDecorView();
                                    // Re-styles when either bit 4 or bit 2 of the visibility is
                                    // clear. It posts to the decor view so the style is applied
                                    // after the current visibility dispatch finishes.
                                    if (decor != null && ((visibility & 4) == 0 || (visibility & 2) == 0)) {
                                        decor.post(() -> TimerFragment2.this.applySystemBarStyle(w, decor));
                                    }

                                }
                            }
                        };
                    }

                    decorView.setOnSystemUiVisibilityChangeListener(this.systemUiListener);
                    this.scheduleWindowUpdates(window, decorView);
                } else {
                    // MainActivity restores the bars itself. Other hosts show them through the
                    // controller, with light bar icons when the background is not dark.
                    decorView.setOnSystemUiVisibilityChangeListener(null);
                    if (this.getActivity() instanceof MainActivity) {
                        ((MainActivity) this.getActivity()).setFullscreenFlag(false);
                        ((MainActivity) this.getActivity()).restoreSystemBars();
                    } else {
                        boolean lightBars = !ThemeColors.isDarkColor(ThemeColors.backgroundColor);
                        if (controller != null) {
                            controller.show(InsetsType.Defaults.systemBars());
                            controller.setSystemBarsBehavior(1);
                            controller.setAppearanceLightStatusBars(lightBars);
                            // Light navigation bar appearance is applied only from API 26.
                            if (Build.VERSION.SDK_INT >= 26) {
                                controller.setAppearanceLightNavigationBars(lightBars);
                            }
                        }
                    }

                }
            }
        }
    }

    /**
     * Enters focus mode only after checkPremium passes; otherwise the premium screen may have been
     * opened instead.
     */
    private void requestStart() {
        if (this.checkPremium()) {
            this.applyFocusMode(true, true);
            this.refreshFragment();
        }
    }

    /**
     * Static setter for enabled that returns the value it stored.
     */
    public static boolean setVisible(TimerFragment2 fragment, boolean visible) {
        fragment.enabled = visible;
        return visible;
    }

    /**
     * Full layout pass; it needs the fragment attached and its view created.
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
                // The constraint set is prepared before it is applied; both run before any
                // visibility changes.
                this.prepareConstraintSet();

                this.applyConstraintSet();

                // Read again after inflation and the constraint changes, so the visibility choices
                // below use the current value.
                deviceHasTimerView = hasNoTimerView();
                boolean isDelayStart = this.displayMode == 1;
                boolean isBigClock = this.displayMode == 2;

                // Text views are reset in every mode except delay start (1).
                if (!isDelayStart) {
                    this.resetTextViews();
                }

                if (this.timerText != null) {
                    this.timerText.setVisibility(View.VISIBLE);
                    if (deviceHasTimerView) {
                        // getDimension returns pixels, so the PX unit avoids scaling the size
                        // twice; the other branch uses a fixed 100 sp.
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

                // Big clock hides views and lays out the timer (holo or centered variant), then
                // the picture view.
                if (isBigClock) {
                    this.hideViews();
                    if (ThemeColors.holoStyle) {
                        this.layoutTimerView2();
                    } else {
                        this.layoutTimerView2Centered();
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
                    this.applyDelayStartLayout();
                } else {
                    // Standard mode: holo with hasNoTimerView() false and displayMode 0 gets
                    // custom margins, non-holo with hasNoTimerView() false uses layoutTimerView3,
                    // and any other case only lays out the picture view.
                    if (ThemeColors.holoStyle && !deviceHasTimerView && this.displayMode == 0) {
                        this.applyCustomViewMargins();
                    } else if (!ThemeColors.holoStyle && !deviceHasTimerView) {
                        this.layoutTimerView3();
                    }

                    this.layoutPictureView();
                }

                // Every mode ends with text layout, click clearing, state restore and a visibility
                // update, in that order.
                this.layoutTimerTexts();
                this.clearViewClicks();
                this.restoreStateOnResume();
                this.updateVisibility();
            }

        }
    }

    /**
     * True only for non-holo style in delay-start mode with preferences loaded, when the focus
     * setting is not visible and both the given state and timerState are STOPPED.
     */
    private boolean isDelayStartReady(DelayStartState state) {
        if (!ThemeColors.holoStyle && this.displayMode == 1 && this.preferences != null) {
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
     * Static read of the current snackbar, which may be null.
     */
    public static Snackbar getSnackbar(TimerFragment2 fragment) {
        return fragment.snackbar;
    }
}
