package com.lansabex.stopwatch.timer;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import com.google.android.material.snackbar.Snackbar;
import com.lansabex.stopwatch.DelayStartArcView;
import com.lansabex.stopwatch.MainActivity;
import com.lansabex.stopwatch.R;

import java.util.ArrayList;
import java.util.List;
import unnamed.ButtonRowItem;
import unnamed.DrawableLoader;
import unnamed.HostActivity;
import unnamed.ListenerHolder;
import unnamed.ShareMenu;
import unnamed.AlertDialogBuilder;
import unnamed.ThemeColors;
import unnamed.TimerState;
import unnamed.DelayStartState;

public class TimerFragment2 extends Fragment implements View.OnTouchListener, ListenerHolder.ActionListener, SensorEventListener {

    /**
     * Immutable value holder for one display row; all fields are set once in the constructor.
     */
    public static final class DisplayRow {
        public final String primaryText;
        public final String secondaryText;
        public final String tertiaryText;
        public final String detailText;
        public final boolean highlighted;
        public final int firstValue;
        public final int secondValue;

        public DisplayRow(String primaryText, String secondaryText, String tertiaryText, String detailText,
                boolean highlighted, int firstValue, int secondValue) {
            this.primaryText = primaryText;
            this.secondaryText = secondaryText;
            this.tertiaryText = tertiaryText;
            this.detailText = detailText;
            this.highlighted = highlighted;
            this.firstValue = firstValue;
            this.secondValue = secondValue;
        }
    }

    public static TimerState timerState;
    public static TimerList.LapInfo currentTimer;
    public static TimerController controller;
    public static DelayStartState delayStartState;
    public long startTime;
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
    public int colorOverride;
    public LinearLayout flipRepeatRow;
    public TextView elapsedLabel;
    public float initialX;
    public boolean focusMode;
    public boolean animationInitialized;
    public boolean forceText;
    public boolean receiverRegistered;
    public androidx.constraintlayout.widget.c constraintSet;
    public boolean hasConstraintSet;
    public int basePaddingLeft;
    public int basePaddingTop;
    public int basePaddingRight;
    public int basePaddingBottom;
    public boolean active;
    public int baseTextSize;
    public boolean isAnimating;
    public boolean extrasApplied;
    public ImageButton editButton;
    public boolean animatingFlag;
    public TextView timerText;
    public int repeatCount;
    public HSTimerMaterialView timerView;
    public int delayCount;
    public TimerFragment hostCallback;
    public int defaultRightMargin;
    public TextView secondaryText;
    public int defaultPaddingLeft;
    public ImageView backgroundImage;
    public int defaultPaddingTop;
    public long elapsedMillis;
    public int defaultPaddingRight;
    public long displayMillis;
    public int defaultPaddingBottom;
    public SensorManager sensorManager;
    public int buttonPaddingLeft;
    public Snackbar snackbar;
    public int buttonPaddingTop;
    public TextView statusText;
    public boolean hasSavedButtonLayout;
    public boolean buttonWidthAdjusted;
    public int buttonPaddingRight;
    public Snackbar hintSnackbar;
    public int buttonPaddingBottom;
    public TextView centerNumberText;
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
    public int savedPaddingLeft;
    public boolean isUiLocked;
    public int savedPaddingTop;
    public Dialog lockDialog;
    public int savedPaddingRight;
    public ImageButton resetButton;
    public int savedPaddingBottom;
    public HostActivity hostActivity;
    public View.OnSystemUiVisibilityChangeListener systemUiListener;
    public Handler handler = new Handler();
    public boolean enabled = true;
    public long lastUpdateTime = 0L;
    public int displayMode = 0;
    public String defaultTimeText = "00:00.000";
    public long lastTickTime = 0L;
    public float touchDownX = 0.0F;
    public float touchDownY = 0.0F;
    public int lastProgress = Integer.MIN_VALUE;
    public DelayStartState currentDialState = DelayStartState.INACTIVE;
    public float animatedAlpha = 1.0F;
    public int lastTextViewHash = -1;
    public Runnable actionRunnable = new Runnable() {
        @Override
        public void run() {
            if (getActivity() != null) {
                // The snackbar is rebuilt on every run and shown for 1500 ms. Without an activity,
                // the snackbar and text view from the earlier run are used.
                setSnackbar(TimerFragment2.this, Snackbar.make(getActivity().findViewById(android.R.id.content), "", 1500));
                View snackBarView = getSnackbar(TimerFragment2.this).getView();
                setStatusText(TimerFragment2.this, (TextView) snackBarView.findViewById(R.id.snackbar_text));
                getStatusText(TimerFragment2.this).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_pan_tool_24dp, 0, 0, 0);
                snackBarView.getBackground().setTint(ThemeColors.snackbarColor);
                getStatusText(TimerFragment2.this).setCompoundDrawablePadding(50);
                snackBarView.setClickable(false);
            }
            switch (MainActivity.gestureAction) {
                case "start_pause":
                    // The action depends on the current state. Any other state leaves the snackbar
                    // with its empty text.
                    if (timerState.equals(TimerState.RUNNING)) {
                        refreshTimerLayout(TimerFragment2.this);
                        getSnackbar(TimerFragment2.this).setText(getResources().getString(R.string.pause));
                    } else if (timerState.equals(TimerState.PAUSED)) {
                        refreshStateViews(TimerFragment2.this);
                        getSnackbar(TimerFragment2.this).setText(getResources().getString(R.string.resume));
                    } else if (timerState.equals(TimerState.STOPPED)) {
                        refreshButtons(TimerFragment2.this);
                        getSnackbar(TimerFragment2.this).setText(getResources().getString(R.string.start));
                    }
                    break;
                case "1min":
                    getSnackbar(TimerFragment2.this).setText("+1 min");
                    // Adds 60 seconds; the "15sec" case below adds 15.
                    showSnackbarProxy(TimerFragment2.this, 60, getSnackbar(TimerFragment2.this));
                    break;
                case "15sec":
                    getSnackbar(TimerFragment2.this).setText("+15 sec");
                    showSnackbarProxy(TimerFragment2.this, 15, getSnackbar(TimerFragment2.this));
                    break;
                case "restart":
                    getSnackbar(TimerFragment2.this).setText(getResources().getString(R.string.reset));
                    applyFocusFlag(TimerFragment2.this, false);
                    refreshVisuals(TimerFragment2.this);
                    if (MainActivity.gestureFeedbackEnabled) {
                        ThemeColors.playFeedback(getContext());
                    }
                    break;
            }
            // "none" has no case in the switch, so its label is set here.
            if (MainActivity.gestureAction.equals("none")) {
                getSnackbar(TimerFragment2.this).setText(getResources().getString(R.string.none));
            }
            // The snackbar text takes the current timer's colour.
            getStatusText(TimerFragment2.this).setTextColor(currentTimer.color);
            getSnackbar(TimerFragment2.this).show();
        }
    };
    public final BroadcastReceiver countdownReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final boolean boolCountdownTimerFinished = intent
                    .getBooleanExtra("countdownTimerFinished", false);
            // Tick broadcasts only update the delay-start views while the timer has not started. A
            // finished broadcast refreshes the buttons whether or not the timer has started.
            if (!boolCountdownTimerFinished && !isStarted(TimerFragment2.this)) {
                updateDelayStartViews();
                long millisUntilFinished = intent.getLongExtra("millisUntilFinished", 0L);
                // Whole seconds are rounded up, so the count never shows 0 while time remains:
                // 2500 ms gives 2 + 1 = "3", and 999 ms gives "1". An exact 1000 ms also shows
                // "2".
                getTimeView(TimerFragment2.this).setText("" + (millisUntilFinished / 1000L + 1L));
                getDelayArcView(TimerFragment2.this).remainingMillis = millisUntilFinished;
                getDelayArcView(TimerFragment2.this).invalidate();
                if (isDelayStartActive(TimerFragment2.this)) {
                    if (getArcImageView(TimerFragment2.this) != null) {
                        getArcImageView(TimerFragment2.this).invalidate();
                    }
                }
            } else if (boolCountdownTimerFinished) {
                refreshButtons(TimerFragment2.this);
            }
        }
    };

    private void applyDragMargins(float dragStartX, float dragStartY) {
        if (!areViewsReady())
            return;
        View parent = (View) editButton.getParent();
        if (parent == null)
            return;
        int width = parent.getWidth();
        // A width of 0 means the parent has not been laid out yet, and clamping against it would
        // pin both buttons to 0.
        if (width <= 0)
            return;
        float left = timerText.getLeft();
        // Both positions are offsets from timerText's left edge, clamped into the parent's width.
        // With width 1000, left 100 and an offset of -150, the result is -50, which is clamped to
        // 0.
        int desiredLeft = Math.round(dragStartX + left);
        int desiredRight = Math.round(left + dragStartY);
        int clampedLeft = Math.max(0, Math.min(width, desiredLeft));
        int clampedRight = Math.max(0, Math.min(width, desiredRight));

        ViewGroup.LayoutParams layoutParams = editButton.getLayoutParams();
        if (layoutParams instanceof ConstraintLayout.LayoutParams) {
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) layoutParams;
            params.setMarginStart(clampedLeft);
            // Start and left margins get the same value so the two never disagree.
            params.leftMargin = clampedLeft;
            editButton.setLayoutParams(params);
        }

        ViewGroup.LayoutParams layoutParams2 = resetButton.getLayoutParams();
        if (layoutParams2 instanceof ConstraintLayout.LayoutParams) {
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) layoutParams2;
            // The reset button is placed by its distance from the right edge. With clampedRight
            // 700 and width 1000, the end margin is 300.
            int endMargin = Math.max(0, width - clampedRight);
            params.setMarginEnd(endMargin);
            params.rightMargin = endMargin;
            resetButton.setLayoutParams(params);
        }
    }

    private void restoreRightButtonLayout() {
        // Nothing is restored until a layout has been saved.
        if (resetButton != null && hasSavedButtonLayout) {
            ViewGroup.LayoutParams layoutParams = resetButton.getLayoutParams();
            if (layoutParams instanceof ConstraintLayout.LayoutParams) {
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) layoutParams;
                params.width = defaultButtonWidth;
                params.rightMargin = savedRightMargin;
                // The end margin comes from baseMarginEnd, while the right margin comes from
                // savedRightMargin.
                params.setMarginEnd(baseMarginEnd);
                resetButton.setLayoutParams(params);
            }
            resetButton.setPadding(savedPaddingLeft, savedPaddingTop, savedPaddingRight, savedPaddingBottom);
            // Cleared so later code knows the reset button is back to its default width.
            buttonWidthAdjusted = false;
        }
    }

    private void updateBigTimeButtonBar() {
        if (!i0() || getContext() == null || getView() == null) {
            return;
        }
        if (bigTimeButtonBar == null) {
            bigTimeButtonBar = getView().findViewById(R.id.retro_big_time_button_bar);
        }
        if (bigTimeButtonBar == null) {
            return;
        }
        // The bar is hidden in focus mode and whenever running mode is off.
        if (!isRunningMode() || focusMode) {
            bigTimeButtonBar.setVisibility(View.GONE);
            return;
        }
        // Bar and circle are laid out before the bar becomes visible. The buttons are placed and
        // raised after that, so they sit above the bar.
        layoutBottomBar();
        layoutCircle();
        bigTimeButtonBar.setVisibility(View.VISIBLE);
        layoutBottomButtons();
        bringButtonsToFront();
        // Repeat once the bar has been measured
        bigTimeButtonBar.post(() -> {
            if (!i0() || getContext() == null || getView() == null) {
                return;
            }
            layoutCircle();
            layoutBottomButtons();
            bringButtonsToFront();
        });
    }

    private void layoutPictureView() {
        if (backgroundImage == null) {
            return;
        }
        ViewGroup.LayoutParams layoutParams = backgroundImage.getLayoutParams();
        if (!(layoutParams instanceof ConstraintLayout.LayoutParams)) {
            return;
        }
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) layoutParams;
        // In overlay layout the image is pinned on all four sides to timerView, which centres it
        // on the dial. The value -1 clears each opposing constraint so it cannot pull against
        // these.
        if (ThemeColors.overlayLayout && displayMode != 1) {
            params.topToTop = R.id.timerView;
            params.topToBottom = -1;
            params.bottomToTop = -1;
            params.bottomToBottom = R.id.timerView;
            params.startToStart = R.id.timerView;
            params.startToEnd = -1;
            params.endToStart = -1;
            params.endToEnd = R.id.timerView;
            params.leftMargin = 0;
            params.topMargin = 0;
            params.rightMargin = 0;
            params.bottomMargin = 0;
            params.horizontalBias = 0.5f;
            params.verticalBias = 0.5f;
        }

        // A positive dial size makes the image square at that size. Otherwise the overlay layout
        // wraps its content, and other layouts keep their current size.
        int baseSz = computeDialSize();
        if (baseSz > 0) {
            params.width = baseSz;
            params.height = baseSz;
        } else if (ThemeColors.overlayLayout && displayMode != 1) {
            // -2 is WRAP_CONTENT.
            params.width = -2;
            params.height = -2;
        }
        backgroundImage.setLayoutParams(params);
        resizeBackground();
    }

    private boolean isInsideDial(int x, int y) {
        if (timerView == null) {
            return false;
        }

        int centerInDial = timerView.centerX;
        int cy = timerView.centerY;
        // The hit test uses the square that bounds the hub circle, not the circle itself. The left
        // and top edges are inclusive and the right and bottom edges exclusive.
        if (x < (centerInDial - timerView.hubRadius)
                || x >= (centerInDial + timerView.hubRadius)
                || y < (cy - timerView.hubRadius)
                || y >= cy + timerView.hubRadius) {
            return false;
        }
        return true;
    }

    private void restoreAfterResume() {
        final TimerList.LapInfo timerId = currentTimer;
        ensureTimerFragment();
        hostCallback.expireTimer(timerId);

        refreshDisplay();
        if (MainActivity.feedbackEnabled) {
            ThemeColors.playFeedback(getContext());
        }
        // Mode 0 is a private preferences file. Index 3 is the "lock start" flag written by the
        // lock dialog, and the lock is restored only when it is set.
        SharedPreferences bootPrefs = hostActivity.getPreferences(0);
        if (bootPrefs.getBoolean("lockTmArray_3", false)) {
            restoreLockState(bootPrefs);
        }
    }

    private void layoutBottomButtons() {
        if (!i0() || getContext() == null || !isRunningMode()) {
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

        int buttonH = getBottomButtonHeight();
        int barHeight = barParams.height;
        // A height of 0 or less (match constraint, match parent or wrap content) has no pixel
        // value, so 66 dp is assumed.
        if (barHeight <= 0) {
            barHeight = dpToPx(66);
        }
        // Centres the buttons vertically in the bar, with at least 6 dp of padding. A 66 dp bar
        // with 48 dp buttons gives 9 dp.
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
            // Centres the buttons under a narrower bar. A 2000 px screen with a 1200 px bar gives
            // 400 px on each side.
            halfGap = Math.max(0, (screenWidth - barWidth) / 2);
        }
        // Portrait reuses the bar's own side margins, and landscape uses the computed gap.
        int startMargin = isLandscapeMode() ? halfGap : barParams.leftMargin;
        int endMargin = !isLandscapeMode() ? barParams.rightMargin : halfGap;

        applyButtonLayout(lockBtn, startMargin + verticalPad, 0, bottomMargin);
        applyButtonLayout(resetBtn, 0, endMargin + verticalPad, bottomMargin);
        layoutHalfButton(bottomMargin);
    }

    private void hideSystemBars() {
        // System bars are hidden only in focus mode.
        if (!focusMode || !i0()) {
            return;
        }
        if (getActivity() != null) {
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).setFullscreenFlag(true);
            }
            View appBar = getActivity().findViewById(R.id.appbar);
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
                    applySystemBarStyle(window, decorView);
                }
            }
        }

        updateSystemWindows();
        applyDefaultInsets();
    }

    private void layoutBottomButton(View button) {
        // Overlay layout positions this button elsewhere, so it is left untouched.
        if (button == null || ThemeColors.overlayLayout) {
            return;
        }
        ViewGroup.LayoutParams layoutParams = button.getLayoutParams();
        if (!(layoutParams instanceof ConstraintLayout.LayoutParams)) {
            return;
        }
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) layoutParams;
        // 0 is the parent id, so the button is anchored to the parent's bottom.
        params.bottomToBottom = 0;
        params.bottomMargin = getDensityScaledSize();
        params.width = getResources().getDimensionPixelSize(R.dimen.bottom_btn_width);
        params.height = getResources().getDimensionPixelSize(R.dimen.bottom_btn_height);
        button.setLayoutParams(params);
    }

    private CharSequence withPremiumIcon(String text) {
        if (!ThemeColors.premiumBadgeEnabled) {
            return text;
        }
        Drawable icon = DrawableLoader.getDrawable(requireContext(), R.drawable.crown_premium_24px);
        if (icon == null) {
            return text;
        }
        // The icon is 14 dp square, for example 42 px at density 3.
        int iconSize = (int) (getResources().getDisplayMetrics().density * 14f);
        icon.setBounds(0, 0, iconSize, iconSize);
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        builder.append("   ");
        // The ImageSpan covers only the last of the three appended spaces. The first two stay as a
        // gap between the text and the icon.
        int start = builder.length() - 1;
        builder.setSpan(new ImageSpan(icon, ImageSpan.ALIGN_BOTTOM), start, builder.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return builder;
    }

    private void showLockButtonsDialog() {
        final List<ButtonRowItem> optionList = new ArrayList<>();
        optionList.add(new ButtonRowItem(getResources().getString(R.string.start) + "/"
                + getResources().getString(R.string.pause), R.drawable.baseline_play_arrow_24));
        optionList.add(new ButtonRowItem(getResources().getString(R.string.reset),
                R.drawable.ic_replay_dialog_24dp));
        optionList.add(new ButtonRowItem(getResources().getString(R.string.edit),
                R.drawable.ic_edit_24dp));
        optionList.add(new ButtonRowItem(getResources().getString(R.string.lock_start), 0));

        final SharedPreferences prefs = MainActivity.currentActivity.getPreferences(0);
        final int count = prefs.getInt("lockTmArray_size", 0);
        Boolean[] selections = new Boolean[count];
        int enabledCount = 0;
        // Stored index i maps to the option rows in order: start/pause, reset, edit, lock start.
        for (int i = 0; i < count; i++) {
            selections[i] = prefs.getBoolean("lockTmArray_" + i, false);
            if (selections[i]) enabledCount++;
            optionList.get(i).setChecked(selections[i]);
        }

        // When nothing was stored as checked, the dialog defaults to the three button rows, with
        // "lock start" left off.
        if (enabledCount <= 0) {
            optionList.get(0).setChecked(true);
            optionList.get(1).setChecked(true);
            optionList.get(2).setChecked(true);
        }

        final ShareMenu adapter = new ShareMenu(getContext(), optionList, currentTimer.color);

        int tintValue = ThemeColors.isUsableColor(ThemeColors.accentColor) ? ThemeColors.accentColor : ThemeColors.defaultAccentColor;

        if (hostActivity != null) {
            final AlertDialogBuilder builder = new AlertDialogBuilder(hostActivity)
            .setTitle(getResources().getString(R.string.lock_buttons))
            .setIcon(R.drawable.outline_lock_24)
            .setAdapter(adapter, null)
            .setPositiveButton(android.R.string.ok, null)
            .setNegativeButton(getResources().getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                }
            });

            // OFF is offered only while the UI is locked or lock start is checked. It clears only
            // the lock-start flag (index 3).
            if (isUiLocked || optionList.get(3).isChecked()) {
                builder.setNeutralButton("OFF", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        SharedPreferences.Editor editor = prefs.edit();
                        optionList.get(3).setChecked(false);
                        editor.putBoolean("lockTmArray_3", false);
                        editor.apply();
                        refreshVisuals(TimerFragment2.this);
                    }
                });
            }
            final AlertDialog dialog = builder.create();
            if (builder.getIcon() != null) {
                builder.getIcon().setTint(tintValue);
            }
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(final DialogInterface dialogInterface) {
                    // Button colours are set in the show listener because the dialog creates its
                    // buttons when it is shown.
                    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.WHITE);
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.WHITE);
                    // Ignores taps while the empty-selection hint is flashing
                    final boolean[] interactionEnabled = {true};
                    // Replacing the positive button's click listener after show() stops
                    // AlertDialog from dismissing on its own. The dialog then stays open until
                    // dismiss() is called, which only happens in the success branch.
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (interactionEnabled[0]) {
                                // The editor collects the checkbox values here, but apply() is
                                // called only when at least one button row is selected. On the
                                // empty-selection path these edits are dropped.
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putInt("lockTmArray_size", adapter.getCount());

                                for (int i = 0; i < adapter.getCount(); i++) {
                                    editor.putBoolean("lockTmArray_" + i, adapter.getItem(i).isChecked());
                                }

                                int selectedCount = adapter.getCheckedItems().size();
                                // The "lock start" row is not a button, so it does not count
                                // towards the selection. Checking only that row still counts as an
                                // empty selection.
                                if (adapter.getItem(3).isChecked()) {
                                    selectedCount--;
                                }

                                if (selectedCount > 0) {
                                    setLocked(TimerFragment2.this, true);

                                    // Each checked row swaps in a lock icon on its own button. The
                                    // start/pause button is also dimmed to half opacity.
                                    if (adapter.getItem(0).isChecked()) {
                                        getArcImageView(TimerFragment2.this).setAlpha(0.5F);
                                        getArcImageView(TimerFragment2.this).setImageResource(R.drawable.baseline_lock_24);
                                    }

                                    if (adapter.getItem(1).isChecked()) {
                                        getResetButton(TimerFragment2.this).setImageResource(R.drawable.outline_lock_24);
                                    }

                                    if (adapter.getItem(2).isChecked()) {
                                        getEditButton(TimerFragment2.this).setImageResource(R.drawable.outline_lock_24);
                                    }

                                    refreshLayoutViews(TimerFragment2.this);
                                    editor.apply();
                                    MainActivity.currentActivity.invalidateOptionsMenu();
                                    refreshVisuals(TimerFragment2.this);
                                    restoreLockState(prefs);
                                    dialog.dismiss();
                                } else {
                                    // No button chosen: flash the three button rows as a hint
                                    interactionEnabled[0] = false;
                                    adapter.getItem(0).setChecked(true);
                                    adapter.getItem(1).setChecked(true);
                                    adapter.getItem(2).setChecked(true);
                                    adapter.notifyDataSetChanged();

                                    // The flash keeps the rows checked for 200 ms and then clears
                                    // them. Taps are accepted again 150 ms later, about 350 ms in
                                    // all.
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
            // The neutral button's colour is likewise set only after show().
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setTextColor(currentTimer.color);
        }
    }
}
