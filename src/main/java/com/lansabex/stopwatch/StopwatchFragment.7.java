/*
 * Lays out and drives the stopwatch screen and the window around it. A focus mode makes the window
 * immersive and edge to edge, removes the host's own inset handling, and pads the stopwatch
 * container from captured base padding plus system insets. bindViews looks up the landscape views,
 * styles and wires the buttons, and must run before the layout methods read those view fields.
 * focusViewMode (0, 1 or 2) and focusMode decide which views are visible and which layout helper
 * runs. A delay-start dialog writes its chosen delay and state to SharedPreferences and starts or
 * stops the delay service accordingly.
 */
package com.lansabex.stopwatch;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.hardware.SensorEventListener;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.appbar.AppBarLayout;
import unnamed.SystemBarColors;
import unnamed.SystemBarsController;
import unnamed.InsetsType;
import unnamed.DrawableLoader;
import unnamed.ThemeColors;
import unnamed.HostActivity;
import unnamed.WindowInsetsHelper;
import unnamed.ViewUtils;
import unnamed.InsetsCompat;
import unnamed.AlertDialogBuilder;
import unnamed.DelayStartState;

/**
 * Registered as the touch listener of stopwatchView in bindViews; also declared as a sensor event
 * listener.
 */
public class StopwatchFragment extends Fragment implements View.OnTouchListener, SensorEventListener {

    /**
     * Static, so it is shared by every instance of the fragment. It is reloaded from the
     * "DELAY_START_STATE" preference each time the delay dialog opens, and set to INACTIVE by that
     * dialog's OFF button.
     */
    public static DelayStartState delayStartState2;
    /**
     * In updateLayoutForMode the lap row is shown only when this is above zero, and only in
     * portrait focusViewMode 1 with focusMode off.
     */
    public int lapCount = 0;
    /**
     * When true, the reset and lap click handlers check the lock flags in the activity preferences
     * before acting.
     */
    public boolean lockEnabled;
    public Context context;
    public HostActivity hostActivity;
    public FrameLayout stopwatchContainer;
    public HSWMaterialView stopwatchView;
    public TextView timeText;
    public TextView currentLapText;
    public TextView prevLapText;
    public TextView centerNumber;
    public DelayStartArcView delayArcView;
    public ImageView startPauseButton;
    public TextView bigTimeView;
    public TextView secondsLabel;
    public TextView hoursSecondsLabel;
    public TextView elapsedLabel;
    public ImageButton lapButton;
    public ImageButton resetButton;
    public View bigTimeButtonBar;
    public TextView currentLapView;
    public LinearLayout flipLapRow;
    public TextView flipLapNumberCard;
    public TextView flipCurrentLapCard;
    public SharedPreferences prefs;
    /**
     * Selects an immersive, edge-to-edge window and zeroed host padding when true. It also
     * switches applyContentPadding to fullscreen insets with no bottom padding.
     */
    public boolean focusMode;
    /**
     * Set once the container's own padding has been recorded, so later calls add insets to the
     * original padding instead of to padding that already includes earlier insets.
     */
    public boolean insetsCaptured;
    public View.OnSystemUiVisibilityChangeListener systemUiListener;
    /**
     * Animator started by animateTextAlpha; cancelled and cleared when the text length changes.
     */
    public ValueAnimator textAnimator;
    /**
     * Text currently returned for display while a digit change is animating.
     */
    public String animatedText;
    /**
     * Most recently requested text. A new value of the same length starts an animation from
     * animatedText to it.
     */
    public String animatedSecondaryText;
    /**
     * Animation progress from 0 to 1; below 1 the previous text keeps being returned.
     */
    public float animScale = 1.0f;
    /**
     * Value 1 and value 2 each select their own visibility and layout branch in
     * updateLayoutForMode, and value 2 also its own re-layout in applyContentPadding; any other
     * value takes the default branch.
     */
    public int focusViewMode = 0;
    public boolean contentInflated;
    public boolean delayPending;
    /**
     * Bottom inset padding last added to the container, clamped to zero or more.
     */
    public int bottomPadding;
    public int bottomBtnHeight;
    public int basePaddingLeft;
    public int basePaddingTop;
    public int basePaddingRight;
    public int basePaddingBottom;
    public int lastWidth;
    public int baseBottomPaddingBottom;

    /**
     * Pads the stopwatch container as the base padding plus inset-derived values. Example: with
     * focusMode off, base left 16 px and a left inset of 24 px, left padding becomes 40 px. In
     * focus mode in portrait with a 63 px top inset at density 2.625, the top becomes base + 63 +
     * 21. Returns without effect when the fragment has no view or the container is not found.
     */
    public final void applyContentPadding(InsetsType cz) {
        if (getView() == null) {
            return;
        }
        View container = getView().findViewById(com.lansabex.stopwatch.R.id.stopwatch_container);
        if (container == null) {
            return;
        }
        // Recording the base only once keeps repeated inset passes from stacking padding on
        // padding.
        if (!insetsCaptured) {
            basePaddingLeft = container.getPaddingLeft();
            basePaddingTop = container.getPaddingTop();
            basePaddingRight = container.getPaddingRight();
            basePaddingBottom = container.getPaddingBottom();
            insetsCaptured = true;
        }
        // A null argument falls back to the insets currently on the container's root.
        if (cz == null) {
            cz = ViewUtils.getRootInsets(container);
        }
        InsetsCompat insets = getSystemBarInsets(container, cz);
        int pl, pt, pr, pb;
        if (focusMode) {
            InsetsCompat display = getFullscreenInsets(container, cz);
            pl = display.left;
            // Landscape gets no top padding in focus mode; portrait adds 8 dp below the status bar
            // inset, with a negative inset treated as zero.
            pt = isLandscapeLayout() ? 0 : Math.max(0, insets.top) + dpToPixels(8);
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
        // Negative bottom values are clamped so the padding never shrinks below the base.
        bottomPadding = Math.max(0, pb);
        container.setPadding(basePaddingLeft + pl, basePaddingTop + pt,
                basePaddingRight + pr, basePaddingBottom + bottomPadding);

        // Offsets are cleared before the mode 2 layouts run again, so those layouts are computed
        // against the newly applied padding.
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

    /**
     * Returns the string the caller should display. Animation applies only when tv is non-null,
     * digit animation is enabled and focusViewMode is 1; otherwise any animation is cancelled and
     * newText is returned unchanged. newText must be non-null on the animating path. Example: the
     * last request was "00:12" and now "00:13" arrives, so animatedText becomes "00:12", the
     * target becomes "00:13", the scale resets to 0 and "00:12" is returned while the fade runs. A
     * length change such as "9:59" to "10:00" skips the animation and returns the new text at
     * once.
     */
    public final CharSequence animateTextChange(String newText, TextView tv) {
        if (tv != null && ThemeColors.digitAnimation && focusViewMode == 1) {
            if (animatedSecondaryText != null && animatedSecondaryText.length() == newText.length()) {
                if (newText.equals(animatedSecondaryText)) {
                    // While an animation is running, keep showing the previous text
                    if (animScale >= 1f || animatedText == null) return newText;
                    return animatedText;
                } else {
                    animatedText = animatedSecondaryText;
                    animatedSecondaryText = newText;
                    animScale = 0f;
                    animateTextAlpha(tv);
                    return animatedText;
                }
            } else {
                // A first call, or a change in length, resets both strings to the new text with no
                // animation, because digits of different widths cannot be cross-faded position by
                // position.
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
     * Writes layout params only when the height actually differs, so unchanged values trigger no
     * layout pass. A null view or null params makes this a no-op.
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
     * Takes inset handling away from the host activity's drawer, main content and pager by turning
     * off fitsSystemWindows and zeroing their padding, so only applyContentPadding applies insets.
     * Any of the three views may be absent and is then skipped.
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
                // Removing the coordinator behavior lets the pager fill the screen instead of
                // sitting below the app bar while in focus mode.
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
                    // Outside focus mode the scrolling behavior is restored, so the pager is laid
                    // out below the app bar again.
                    coordLp.setBehavior(new AppBarLayout.ScrollingViewBehavior());
                    pager.setLayoutParams(coordLp);
                }
            }
        }

        // Asks for insets to be dispatched again so the new fitsSystemWindows and padding settings
        // take effect without waiting for a configuration change.
        if (drawer != null) drawer.requestApplyInsets();
        if (mainContent != null) mainContent.requestApplyInsets();
        if (pager != null) {
            pager.requestApplyInsets();
            pager.requestLayout();
        }
    }

    /**
     * Shows a number picker from 0 to 60 for the start delay, starting at the stored
     * "DELAY_START_TIME" (3 when nothing is stored). One preferences editor is shared by all the
     * button callbacks. OK with a value above zero stores the state STOPPED and invalidates the
     * menu and stopwatch view. OK with zero stores INACTIVE and stops the delay service. Cancel
     * changes nothing.
     */
    public final void showDelayStartDialog() {
        @SuppressLint("CommitPrefEdits") final SharedPreferences.Editor editor = prefs.edit();
        @SuppressLint("InflateParams") View numPickerView = getLayoutInflater().inflate(com.lansabex.stopwatch.R.layout.numberpicker_custom_delay, null);
        final NumberPicker numPicker = numPickerView.findViewById(com.lansabex.stopwatch.R.id.repeat_picker);
        View circleView = numPickerView.findViewById(com.lansabex.stopwatch.R.id.delay_picker_circle);

        // setTextColor and setSelectionDividerHeight on NumberPicker exist only from API 29.
        if (Build.VERSION.SDK_INT >= 29) {
            numPicker.setTextColor(Color.WHITE);
            numPicker.setSelectionDividerHeight(0);
        }
        circleView.getBackground().setTint(ThemeColors.accentColor);
        numPicker.setMinValue(0);
        numPicker.setMaxValue(60);
        // The preference is stored as a long but the picker takes an int.
        numPicker.setValue((int) prefs.getLong("DELAY_START_TIME", 3));
        numPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                MainActivity.pickerValueChanged();
            }
        });
        int buttonColor = ThemeColors.isDarkColor(ThemeColors.backgroundColor) ? ThemeColors.backgroundColor : ThemeColors.textColor;

        AlertDialogBuilder delayDialog = new AlertDialogBuilder(context)
                .setTitle(a0(com.lansabex.stopwatch.R.string.delay_start))
                .setIcon(com.lansabex.stopwatch.R.drawable.baseline_timelapse_24)
                .setView(numPickerView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The picked value goes through setDelayStartTime, and the value then read
                        // back by getDelayStartTime is what gets persisted.
                        setDelayStartTime(StopwatchFragment.this, numPicker.getValue());
                        editor.putLong("DELAY_START_TIME", getDelayStartTime(StopwatchFragment.this));
                        // Example: picking 5 stores STOPPED and calls stopDelayService. Picking 0
                        // counts as turning the delay off and goes to the else branch.
                        if (numPicker.getValue() > 0) {
                            editor.putString("DELAY_START_STATE", String.valueOf(DelayStartState.STOPPED));
                            editor.apply();
                            stopDelayService();
                            getHostActivity(StopwatchFragment.this).invalidateOptionsMenu();
                            if (getStopwatchView(StopwatchFragment.this) != null) {
                                getStopwatchView(StopwatchFragment.this).invalidate();
                            }
                        } else {
                            editor.putString("DELAY_START_STATE", String.valueOf(DelayStartState.INACTIVE));
                            editor.apply();
                            Intent delayServiceIntent = new Intent(StopwatchFragment.this.getContext(), HSWDelayStartService.class);
                            getHostActivity(StopwatchFragment.this).stopService(delayServiceIntent);
                            onDelayStartCancelled(StopwatchFragment.this);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        DelayStartState inactive = DelayStartState.INACTIVE;
        // Enum.valueOf throws IllegalArgumentException if the stored string is not the name of a
        // constant.
        delayStartState2 = DelayStartState.valueOf(prefs.getString("DELAY_START_STATE", String.valueOf(inactive)));
        // The OFF button is offered only when a delay is already set up, meaning the stored state
        // is anything other than INACTIVE.
        if (!delayStartState2.equals(inactive)) {
            delayDialog.setNeutralButton("OFF", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    delayStartState2 = DelayStartState.INACTIVE;
                    editor.putString("DELAY_START_STATE", String.valueOf(delayStartState2));
                    editor.apply();
                    Intent intent = new Intent(getContext(), HSWDelayStartService.class);
                    getHostActivity(StopwatchFragment.this).stopService(intent);
                    onDelayStartCancelled(StopwatchFragment.this);
                    if (getStopwatchView(StopwatchFragment.this) != null) {
                        getStopwatchView(StopwatchFragment.this).invalidate();
                    }
                    getHostActivity(StopwatchFragment.this).invalidateOptionsMenu();
                }
            });
        }
        // The background is tinted after create(): the background color is used when it is dark,
        // otherwise the text color.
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
        // Dialog buttons can be looked up only after show(), which is why the neutral button is
        // recolored here rather than in the builder.
        builtDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setTextColor(ThemeColors.accentColor);
    }

    /**
     * Takes one of two refresh paths depending on isSensorActive; it is called at the end of both
     * bindViews and updateLayoutForMode.
     */
    public final void updateViewsForMode() {
        if (isSensorActive()) {
            resumeStopwatch2();
        } else {
            refreshBigTimeBar();
        }
    }

    /**
     * Like setViewHeight: layout params are written only when the width changes, and a null view
     * or null params is ignored.
     */
    public final void setViewWidth(View view, int width) {
        if (view == null) return;
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params != null && params.width != width) {
            params.width = width;
            view.setLayoutParams(params);
        }
    }

    /**
     * In focus mode, marks MainActivity as fullscreen, draws behind transparent system bars, turns
     * off the contrast scrims on API 29 and above, and applies immersive mode. Otherwise it
     * removes the visibility listener and either lets MainActivity restore its bars or shows the
     * bars through the insets controller. Does nothing without an activity or window.
     */
    public final void applyFullscreenWindow() {
        if (getActivity() == null) return;
        Window window = getActivity().getWindow();
        if (window == null) return;
        View decorView = window.getDecorView();
        SystemBarsController insetsController = WindowInsetsHelper.getInsetsController(window, decorView);

        if (focusMode) {
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).setFullscreenFlag(true);
            }
            WindowInsetsHelper.setDecorFitsSystemWindows(window, false);
            window.addFlags(Integer.MIN_VALUE);
            window.clearFlags(67108864);
            SystemBarColors.setStatusBarColor(window, 0);
            SystemBarColors.setNavigationBarColor(window, 0);
            SystemBarColors.setNavigationBarDividerColor(window, 0);
            SystemBarColors.setDrawsSystemBarBackgrounds(window, true);

            if (Build.VERSION.SDK_INT >= 29) {
                window.setStatusBarContrastEnforced(false);
                window.setNavigationBarContrastEnforced(false);
            }

            applyImmersiveMode(window, decorView);

            // Created once and reused, so calling this repeatedly does not stack new listener
            // instances.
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
                                    // A cleared hide flag means that bar has come back. Either bar
                                    // returning triggers a re-hide, posted to the decor view so it
                                    // runs after the current visibility change finishes.
                                    boolean navVisible = (vis & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0;
                                    boolean fullscreenGone = (vis & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0;
                                    if (navVisible || fullscreenGone) {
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
            decorView.setOnSystemUiVisibilityChangeListener(null);
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).setFullscreenFlag(false);
                ((MainActivity) getActivity()).restoreSystemBars();
            } else {
                // Dark status bar icons are requested when the background is light.
                boolean iconDark = !ThemeColors.isDarkColor(ThemeColors.backgroundColor);
                if (insetsController != null) {
                    insetsController.show(InsetsType.Defaults.systemBars());
                    insetsController.setBehavior(1);
                    insetsController.setLightStatusBars(iconDark);
                    if (Build.VERSION.SDK_INT >= 26) {
                        insetsController.setLightNavigationBars(false);
                    }
                }
            }
        }
    }

    /**
     * Rounds dp times the display density, for example 8 dp at density 2.75 gives 22 px. When the
     * fragment is detached it falls back to the system display metrics.
     */
    public final int dpToPixels(int dp) {
        Context ctx = getContext();
        float density = ctx != null ? ctx.getResources().getDisplayMetrics().density
                : Resources.getSystem().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    /**
     * Works only in the landscape layout with a created view. It looks up every view field, colors
     * the labels and arc, and styles the lap and reset buttons. It then wires the start, reset and
     * lap clicks and installs the layout listener. Without holo buttons the lap and reset buttons
     * are hidden (GONE).
     */
    public final void bindViews() {
        if (isLandscapeLayout() && getView() != null) {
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
            // The lap and reset button parameters are saved right after both buttons are found and
            // before any styling or visibility changes.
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
                    lapButton.setBackground(DrawableLoader.getDrawable(getContext(), R.drawable.ic_holo_button_corner));
                    if (lapButton.getBackground() != null) {
                        // mutate gives this button its own drawable state, so later tinting does
                        // not affect other users of the same drawable.
                        lapButton.getBackground().mutate();
                    }
                }
                if (resetButton != null) {
                    resetButton.setBackground(DrawableLoader.getDrawable(getContext(), R.drawable.ic_holo_button_invert_corner));
                }
            } else {
                if (lapButton != null) {
                    lapButton.setVisibility(View.GONE);
                }
                if (resetButton != null) {
                    resetButton.setVisibility(View.GONE);
                }
            }

            // The reset background is tinted with the text color on a light background and with
            // the contrast color on a dark one.
            if (resetButton != null && ThemeColors.holoButtons && resetButton.getBackground() != null) {
                if (!ThemeColors.isDarkColor(ThemeColors.backgroundColor)) {
                    resetButton.getBackground().setColorFilter(new PorterDuffColorFilter(ThemeColors.textColor, PorterDuff.Mode.SRC_IN));
                } else {
                    resetButton.getBackground().setColorFilter(new PorterDuffColorFilter(ThemeColors.contrastColor, PorterDuff.Mode.SRC_IN));
                }
            }

            if (startPauseButton != null) {
                if (ThemeColors.holoButtons) {
                    startPauseButton.setColorFilter(ThemeColors.textColor);
                } else {
                    startPauseButton.clearColorFilter();
                }
                // The start/pause click is wired before initButtons and updateViewsForMode run.
                startPauseButton.setOnClickListener(view -> onMainButtonClick());
            }

            initButtons();
            updateViewsForMode();

            if (resetButton != null) {
                resetButton.setOnClickListener(view -> {
                    // Reset is blocked by the unlock dialog only when the lock is enabled and the
                    // "lockSwArray_1" flag in the activity's private preferences is set.
                    SharedPreferences ps = hostActivity.getPreferences(0);
                    if (lockEnabled && ps.getBoolean("lockSwArray_1", false)) {
                        showUnlockDialog();
                    } else {
                        resetStopwatch();
                    }
                });
            }

            if (lapButton != null) {
                // The lap button has its own flag, "lockSwArray_2". When that flag is not set, or
                // the lock is disabled, the click runs refreshView.
                lapButton.setOnClickListener(view -> {
                    if (lockEnabled) {
                        SharedPreferences ps = hostActivity.getPreferences(0);
                        if (ps.getBoolean("lockSwArray_2", false)) {
                            showUnlockDialog();
                            return;
                        }
                        refreshView();
                    } else {
                        refreshView();
                    }
                });
                // Whether the long click is consumed is whatever onLapLongClick returns.
                lapButton.setOnLongClickListener(view -> onLapLongClick());
            }

            installLayoutListener();
        }
    }

    /**
     * True only with holo buttons, an active and unfinished state, a bound lap button and focus
     * mode off.
     */
    public final boolean canShowLapButton() {
        return ThemeColors.holoButtons && isActiveNotFinished() && lapButton != null && !focusMode;
    }

    /**
     * Sets view visibility and sizing for the current mode. The landscape layout takes its own
     * path and returns early. Otherwise three flags are chosen. Mode 1 hides the dial, shows the
     * text and shows lap context only with the lap row. Mode 2 shows only the dial. Other modes
     * show everything. Example: mode 1 in portrait, focus off and lapCount 2 gives showStopwatch
     * false, showText true and showContext true.
     */
    public final void updateLayoutForMode() {
        if (!i0()) return;
        saveLayoutParams();
        boolean isLandscape = isLandscapeLayout();
        boolean isSensorMode = focusViewMode == 1;
        boolean isFuturaFocus = focusViewMode == 2;
        // Centered focus text applies only in mode 1, in portrait, outside focus mode.
        boolean isFocusCenterText = isSensorMode && !focusMode && !isLandscape;
        boolean showLapRow = isFocusCenterText && lapCount > 0;
        boolean showStopwatch;
        boolean showText;
        boolean showContext;

        if (isLandscape) {
            // The landscape branch inflates its content and finishes its own sizing, then returns,
            // so nothing below this block runs for landscape.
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

        // Because the landscape case returned above, isLandscape is false here, so showBig and
        // showSpan come out equal: the text is shown and the mode is not 1.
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
        // The center number is only hidden here; it is never made visible again by this method.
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
        } else if (isLandscapeLayout()) {
            applyTextLayout();
            scheduleTimeRefresh();
        } else {
            restoreLayout();
            if (!ThemeColors.holoButtons) layoutTimerView();
            alignCurrentLapViews(false);
        }

        if (!isSensorMode && isLandscapeLayout()) {
            if (bigTimeView != null) {
                bigTimeView.setTranslationX(0f);
                bigTimeView.setTranslationY(0f);
                bigTimeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 100);
                bigTimeView.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
            }
        }

        // The bottom constraint is passed true in every mode except mode 2.
        updateBottomButtonConstraint(!isFuturaFocus);

        if (isSensorMode) {
            updateButtonLayout();
        } else {
            applyStartButtonLayout();
        }
        if (!isSensorMode) {
            if (timeText != null) {
                timeText.setPadding(0, 0, 0, 0);
                // Orientation is read from the live configuration. Landscape gets 100 sp, anything
                // else the big text dimension in pixels.
                if (!i0() || getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                    timeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.big_text_size));
                } else {
                    timeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 100);
                }
            }
        }

        // These steps run after visibility is settled: lap text sizes, lap hiding, delay-start
        // restore, the mode refresh and then the bottom margins.
        applyLapTextSizes(isSensorMode);
        hideLapViews();
        restoreFromDelayStart();
        updateViewsForMode();
        applyBottomMargins();
    }

}
