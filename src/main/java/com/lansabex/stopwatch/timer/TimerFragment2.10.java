/*
 * Runs a countdown timer page: proximity sensor readings trigger start, pause, reset or add-time
 * actions, and layout helpers rewrite ConstraintLayout parameters to place the dial, separator,
 * digital text and background icon. The static timerState, currentTimer and delayStartState are
 * shared by every instance, and most methods read or change them. Delayed start runs through the
 * "TIMER_DELAY_START_STATE" and "TIMER_DELAY_START_TIME" preferences: scheduleDelayStartService
 * writes RUNNING and launches TimerDelayStartService, startDelayStart rebuilds the display from
 * that saved state, and cancelDelayStart resets it. Edits enter through updateTimerValues, which
 * changes currentTimer in place, hands it to the host TimerFragment and may end the run through
 * finishTimer.
 */
package com.lansabex.stopwatch.timer;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import com.google.android.material.snackbar.Snackbar;
import com.lansabex.stopwatch.DelayStartArcView;
import com.lansabex.stopwatch.MainActivity;
import com.lansabex.stopwatch.R;
import com.ncorti.slidetoact.SlideToActView;
import java.util.HashMap;

import unnamed.DelayStartState;
import unnamed.DrawableLoader2;
import unnamed.HostActivity;
import unnamed.ListenerHolder;
import unnamed.PromptDialog;
import unnamed.ThemeColors;
import unnamed.TimerState;

public class TimerFragment2 extends Fragment implements View.OnTouchListener, ListenerHolder.ActionListener, SensorEventListener {

    /**
     * Static, so every instance of this fragment shares one state; onSensorChanged calls equals on
     * it, so it must be set before proximity events arrive.
     */
    public static TimerState timerState;
    /**
     * The timer being shown and edited; updateTimerValues changes this object in place and passes
     * the same reference to the host's saveTimer.
     */
    public static LapInfo currentTimer;
    public static DelayStartState delayStartState;
    /**
     * Delayed-start length in seconds, read from "TIMER_DELAY_START_TIME" with a default of 3 and
     * multiplied by 1000 for the arc view.
     */
    public long baseTime;
    public SharedPreferences preferences;
    public DelayStartArcView delayArcView;
    public TextView centerNumberText;
    public TextView timerSeparator;
    public TextView labelText;
    public boolean focusMode;
    public boolean animatingFlag;
    public int currentIndex;
    public boolean initialized;
    public boolean restored;
    public ImageButton editButton;
    public TextView timerText;
    public HSTimerMaterialView timerView;
    public TimerFragment hostCallback;
    public int lastOrientation;
    public ImageView backgroundImage;
    public int textSizeIndex;
    public long lastTickTime;
    public Snackbar snackbar;
    public TextView statusText;
    public boolean wasPaused;
    public ValueAnimator animator;
    public int styleIndex;
    public TextView secondaryText;
    public Vibrator vibrator;
    public boolean isUiLocked;
    public HostActivity hostActivity;
    /**
     * Holds the pending actionRunnable, so a far reading can cancel it with removeCallbacks.
     */
    public Handler handler = new Handler();
    /**
     * Lets only one proximity action run per near reading: the first near reading sets it false,
     * and later near readings do nothing until it is set true again.
     */
    public boolean enabled = true;
    /**
     * The value 1 selects the retro layout in the delayed-start methods and in layoutDigitalBar.
     */
    public int displayMode = 0;


    /**
     * Changes in accuracy are ignored; only the readings themselves matter.
     */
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

        // Readings from every other sensor type are ignored.
        if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
            // For a proximity sensor, values[0] is the distance in centimetres.
            final float distanceInCm = event.values[0];

            // Nothing happens unless the pager is showing item 2, so covering the sensor on other
            // pages does not change the timer.
            if (MainActivity.pager.getCurrentItem() == 2) {

                // Any reading below the sensor's maximum range counts as near, so a sensor that
                // reports only 0 or its maximum still switches between the two branches.
                if (distanceInCm < event.sensor.getMaximumRange()) {
                    if (enabled) {
                        enabled = false;

                        // Sets a default text first; any case in the switch replaces it, and an
                        // action string the switch does not know keeps "none".
                        snackbar.j0(this.getResources().getString(R.string.none));

                        // A switch on a String throws NullPointerException for null, so
                        // proximityTimerMoveAction must be set.
                        switch (MainActivity.proximityTimerMoveAction) {
                            case "start_pause":

                                // Toggles by state: RUNNING pauses and saves, PAUSED resumes,
                                // STOPPED starts; any other state leaves the default text.
                                if (timerState.equals(TimerState.RUNNING)) {

                                    stopTimerAndSave();
                                    snackbar.j0(this.getResources().getString(R.string.pause));
                                } else if (timerState.equals(TimerState.PAUSED)) {

                                    restoreAfterResume();
                                    snackbar.j0(this.getResources().getString(R.string.resume));
                                } else if (timerState.equals(TimerState.STOPPED)) {

                                    restoreTimerState();
                                    snackbar.j0(this.getResources().getString(R.string.start));
                                }
                                break;
                            case "restart":
                                snackbar.j0(this.getResources().getString(R.string.reset));

                                // Passing false lets finishTimer show the prompt dialog when
                                // prompts are enabled and the timer is not stopped.
                                finishTimer(false);
                                resetAnimation();
                                if (MainActivity.resetFeedback) {

                                    // Plays the reset feedback only when the user has turned it
                                    // on.
                                    ThemeColors.playFeedback(A());
                                }
                                break;
                            case "1min":
                                snackbar.j0("+1 min");

                                // Adds 60, matching the "+1 min" text; the 15-second case below
                                // follows the same pattern.
                                addTimerDuration(60, snackbar);
                                break;
                            case "15sec":
                                snackbar.j0("+15 sec");

                                addTimerDuration(15, snackbar);
                                break;
                        }

                        // "none" has no case in the switch, so it is checked here and shows the
                        // none string again.
                        if (MainActivity.proximityTimerMoveAction.equals("none")) {

                            snackbar.j0(this.getResources().getString(R.string.none));

                        }

                        // Full alpha (255) and opaque white mark the near state; the far branch
                        // below dims both to half.
                        statusText.getCompoundDrawables()[0].setAlpha(255);
                        statusText.setTextColor(0xFFFFFFFF);
                        snackbar.R(2000);
                        snackbar.V();
                        // Runs actionRunnable after 2000 ms unless the object moves away first,
                        // since the far branch removes it from this same handler.
                        handler.postDelayed(actionRunnable, 2000);
                        // A separate Handler is used here, so the 300 ms setVisible call is not
                        // cancelled by the removeCallbacks in the far branch.
                        new Handler()
                                .postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        setVisible(TimerFragment2.this, true);
                                    }
                                }, 300);
                    }
                } else {
                    // Far reading: drops any pending actionRunnable and dims the status icon and
                    // text.
                    handler.removeCallbacks(actionRunnable);
                    Drawable[] drawables = statusText.getCompoundDrawables();
                    // mutate gives this drawable its own state, so changing its alpha does not
                    // change other drawables loaded from the same resource.
                    drawables[0].mutate();
                    // 0x80 is 128 of 255, about half opacity; the text colour 0x80ffffff is white
                    // at the same alpha.
                    drawables[0].setAlpha(0x80);
                    statusText.setTextColor(0x80ffffff);
                }
            }
        }
    }


    /**
     * Immutable holder of seven values set once in the constructor; it has no behaviour of its
     * own.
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
        // Returns without change for a null view or for params that are not ConstraintLayout.b, so
        // views outside that layout keep their layout.
        if (view == null) return;

        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (!(lp instanceof ConstraintLayout.b)) return;

        ConstraintLayout.b params = (ConstraintLayout.b) lp;

        // Match constraints
        params.width = 0;
        params.height = 0;

        // Dynamic margins
        params.leftMargin = margin;
        // Both the absolute and the relative margins are set, so the same margin applies in
        // left-to-right and right-to-left layouts.
        params.setMarginStart(margin);
        params.rightMargin = margin;
        params.setMarginEnd(margin);
        params.topMargin = topMargin;
        params.bottomMargin = bottomMargin;

        params.i = -1;
        params.k = -1;

        params.j = R.id.timer_separator;
        params.l = 0;

        params.t = 0;
        params.u = -1;
        params.s = -1;
        params.v = 0;

        // Centered bias
        params.G = 0.5f;
        params.H = 0.5f;

        // The params were changed in place; setLayoutParams hands them back so the view is laid
        // out again with the new values.
        view.setLayoutParams(params);
    }

    /**
     * Checks whether the timer can be started directly.
     *
     * @return true if focus mode is on, the timer is stopped
     *         and no delayed start is running.
     */
    public final boolean canStartTimer() {
        // All three must hold: for example, with focus mode on and the timer STOPPED, an active
        // delayed start still makes this return false.
        return focusMode
                && timerState == TimerState.STOPPED
                && !isDelayStartRunning();
    }


    /**
     * Centers the background timer icon inside the main TimerView container.
     *
     */
    public final void centerTimerIcon() {
        // Without the image, or with params that are not ConstraintLayout.b, the icon keeps its
        // current placement.
        if (backgroundImage == null) {
            return;
        }

        ViewGroup.LayoutParams lp = backgroundImage.getLayoutParams();

        if (!(lp instanceof ConstraintLayout.b)) return;

        ConstraintLayout.b p = (ConstraintLayout.b) lp;

        p.i = R.id.timerView;
        p.k = -1;
        p.t = R.id.timerView;
        p.j = -1;

        p.l = R.id.timerView;
        p.s = -1;
        p.u = -1;
        p.v = R.id.timerView;

        p.leftMargin = 0;
        p.topMargin = 0;
        p.rightMargin = 0;
        p.bottomMargin = 0;
        // With all four margins zeroed, the 0.5 biases keep the icon centred on timerView.
        p.G = 0.5f;
        p.H = 0.5f;

        backgroundImage.setLayoutParams(p);
    }

    /**
     * Wraps the separator to its content (-2 is WRAP_CONTENT) and ties it to R.id.txt_timer,
     * clearing its margins.
     */
    public final void layoutTimerText() {
        if (timerSeparator == null) return;

        ViewGroup.LayoutParams lp = timerSeparator.getLayoutParams();
        if (!(lp instanceof ConstraintLayout.b)) return;

        ConstraintLayout.b p = (ConstraintLayout.b) lp;

        p.width = -2;
        p.height = -2;

        p.i = -1;
        p.k = -1;
        p.j = R.id.txt_timer;
        p.l = -1;

        p.t = 0;
        p.s = -1;
        p.u = -1;
        p.v = 0;

        // Horizontal centering bias
        p.G = 0.5f;

        p.leftMargin = 0;
        p.topMargin = 0;
        p.rightMargin = 0;
        p.bottomMargin = 0;

        timerSeparator.setLayoutParams(p);
    }


    /**
     * Stretches the digital text across its parent (-1 is MATCH_PARENT), wraps its height and ties
     * it to the timer separator.
     */
    public final void layoutDigitalText() {
        if (timerText == null) return;

        ViewGroup.LayoutParams lp = timerText.getLayoutParams();
        if (!(lp instanceof ConstraintLayout.b)) return;

        ConstraintLayout.b p = (ConstraintLayout.b) lp;

        p.width = -1;
        p.height = -2;

        p.i = 0;
        p.j = -1;
        p.k = R.id.timer_separator;
        p.l = -1;

        p.t = 0;
        p.s = -1;
        p.u = -1;
        p.v = 0;

        // Horizontal centering bias
        p.G = 0.5f;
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
     * @param usage           Usage value of the timer.
     * @param colorIndex      Timer color.
     * @param vibrationState  Vibration and sound setting.
     * @param toneUri         Selected tone URI (optional when {@code null}).
     * @param timerId         Database identifier.
     */
    @Override
    public void updateTimerValues(final String timerName, final long completionTime, long usage, final int colorIndex, final int vibrationState, final String toneUri, final long timerId) {
        // The flag is computed before any field is overwritten, because each test compares against
        // the old values.
        boolean shouldFinish = false;

        // A change of colour alone never sets the flag; name, duration, usage, vibration setting
        // or an invalid timer do, and timerName must not be null.
        if (!timerName.equals(currentTimer.name) || completionTime != currentTimer.duration || !currentTimer.isValid() || usage != currentTimer.usage || vibrationState != currentTimer.vibrateSound) {
            shouldFinish = true;
        }

        // A null toneUri keeps the stored tone and never sets the flag; for example, same values
        // with a new tone string still ends the run.
        if (toneUri != null && !toneUri.equals(currentTimer.tone)) {
            shouldFinish = true;
        }


        currentTimer.name = timerName;
        currentTimer.duration = completionTime;
        currentTimer.usage = usage;
        currentTimer.vibrateSound = vibrationState;
        currentTimer.color = colorIndex;

        refreshTimerUi();

        if (toneUri != null) {
            currentTimer.tone = toneUri;
        }

        updateDisplay(timerName, completionTime);

        final LapInfo updated = currentTimer;

        // Finds the host fragment lazily; if none is found, the save below is skipped and the
        // local state is still updated.
        ensureTimerFragment();

        TimerFragment holder = hostCallback;
        if (holder != null) {
            holder.saveTimer(updated);
        }
        // SRC_IN keeps the shape of the button background and replaces its colour with the timer
        // colour.
        if (ThemeColors.minimalStyle) {
            if (editButton != null && editButton.getBackground() != null) {
                editButton.getBackground().setColorFilter(new PorterDuffColorFilter(currentTimer.color, PorterDuff.Mode.SRC_IN));
            }
        } else refreshControlStyles();
        // finishTimer runs last, after the new values have been stored and handed off for saving.
        if (shouldFinish) {
            finishTimer(true);
        }
    }

    /**
     * Applies the custom view margins to the timer views.
     *
     */
    public final void applyCustomViewMargins() {
        // Runs only when the timer view exists and hasNoTimerView is false; the text views are
        // placed before the views that depend on the separator.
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

        final View view = LayoutInflater.from(A()).inflate(R.layout.unlock_layout, null);
        SlideToActView unlockButton = (SlideToActView) view.findViewById(R.id.unlock_slider);
        unlockButton.setInnerColor(currentTimer.color);
        unlockButton.setOuterColor(ThemeColors.backgroundColor);
        // Picks the icon colour for contrast: -1 is opaque white on a light timer colour,
        // -16777216 is opaque black otherwise.
        if (ThemeColors.isLightColor(currentTimer.color)) unlockButton.setIconColor(-1);
        else unlockButton.setIconColor(-16777216);
        unlockButton.setTextColor(ThemeColors.textColor);
        // A duration of 0 makes the slider show no animation.
        unlockButton.setAnimDuration(0L);
        final Dialog dialog = new Dialog(A());
        // When the slide finishes, refreshVisuals runs on this fragment and the dialog closes.
        unlockButton.setOnSlideCompleteListener(new SlideToActView.b() {
            @Override
            public void a(SlideToActView slideToActView) {
                refreshVisuals(TimerFragment2.this);
                dialog.dismiss();
            }
        });
        // Feature 1 is Window.FEATURE_NO_TITLE; it must be requested before setContentView adds
        // content.
        dialog.requestWindowFeature(1);
        dialog.setContentView(view);
        // A colour of 0 is fully transparent, so only the inflated layout is visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.show();
    }

    /**
     * Converts 1 dp, or 2 dp when a timer view is present, to pixels and truncates; 2 dp at
     * density 2.75 gives 5.5, returned as 5.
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
        // With no preferences this returns INACTIVE; a stored string that is not a DelayStartState
        // name makes valueOf throw IllegalArgumentException.
        return preferences == null ? DelayStartState.INACTIVE : DelayStartState.valueOf(preferences.getString("TIMER_DELAY_START_STATE", String.valueOf(DelayStartState.INACTIVE)));
    }

    public final void resetTextView(TextView textView) {
        if (textView == null) {
            return;
        }
        // Cancels any running animation first, so it cannot overwrite the reset values that
        // follow.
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
        // 4 is View.TEXT_ALIGNMENT_CENTER.
        textView.setTextAlignment(4);
    }

    public final void layoutDigitalBar() {
        if (timerText == null) return;

        ViewGroup.LayoutParams lp = timerText.getLayoutParams();
        if (!(lp instanceof ConstraintLayout.b)) return;

        ConstraintLayout.b params = (ConstraintLayout.b) lp;

        // The large layout applies only outside minimal style with displayMode 1; it anchors the
        // text to the retro button bar and lifts it by 6 dp.
        final boolean useLarge = !ThemeColors.minimalStyle && displayMode == 1;

        params.i = 0;
        params.j = -1;

        if (useLarge) {
            params.l = -1;
            params.k = R.id.retro_big_time_button_bar;
        } else {
            params.l = 0;
            params.k = -1;
        }

        params.t = 0;
        params.s = -1;
        params.u = -1;
        params.v = 0;

        params.leftMargin = 0;
        params.topMargin = 0;
        params.rightMargin = 0;
        params.bottomMargin = useLarge ? dpToPx(6) : 0;
        params.H = 0.5f;

        timerText.setLayoutParams(params);
    }

    public final void ensureTimerFragment() {
        if (hostCallback == null && getActivity() != null) {
            // Caches the fragment found by the tag for index 3, so later calls skip the lookup; it
            // stays null while the fragment has no activity.
            hostCallback = (TimerFragment) getActivity().a0().h0(MainActivity.fragmentTag(3));
        }
    }

    public final void resendTimerUpdate() {
        if (currentTimer != null) {
            // Zeroes the remaining time and resends duration 0, so any non-zero stored duration,
            // for example 300 != 0, makes updateTimerValues call finishTimer(true) with no prompt.
            currentTimer.remaining = 0L;
            // String.valueOf turns a null name into the text "null" instead of passing null on.
            updateTimerValues(String.valueOf(currentTimer.name), 0L, currentTimer.usage, currentTimer.color, currentTimer.vibrateSound, currentTimer.tone, currentTimer.id);
        }
        // The info text is refreshed even when there is no current timer.
        updateInfoText();
    }

    /**
     * Restores the delayed-start display when a delayed start is saved in the preferences.
     *
     */
    public void startDelayStart() {
        // While the timer is active, the timer views are hidden and the saved delayed-start state
        // is not read.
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
            // A stored time of 3 gives an arc total of 3000 ms below.
            baseTime = preferences.getLong("TIMER_DELAY_START_TIME", 3L);
            applyTextSize();
            delayArcView.totalMillis = baseTime * 1000;
            boolean retro = displayMode == 1;
            // Retro mode hides the arc and the countdown number and may show the state icon
            // instead.
            delayArcView.setVisibility(retro ? View.INVISIBLE : View.VISIBLE);
            centerNumberText.setVisibility(retro ? View.INVISIBLE : View.VISIBLE);
            if (retro && isFocusSettingVisible() && backgroundImage != null) {
                backgroundImage.setVisibility(View.VISIBLE);
                backgroundImage.setAlpha(1f);
                showStateIcon(resolveAccentColor());
                layoutStartButton();
                updateBigTimeButtonBar();
            } else if (backgroundImage != null) {
                backgroundImage.setVisibility(View.INVISIBLE);
            }
            if (retro) redrawDisplay();
            else redrawDisplay();
        }
        // Runs whether or not a delayed start was restored.
        updateVisibility();
    }

    public final boolean isTimerActive2() {
        // Returns false with no side effects when the timer cannot be started directly; otherwise
        // it handles the click and clears the view clicks.
        if (!canStartTimer()) return false;
        handleTimerClick();
        clearViewClicks();
        return true;
    }

    public void cancelDelayStart() {
        if(isTimerActive()) {
            hideTimerViews();
            return;
        }
        // Unlike startDelayStart, timerView is used here without a null check, so it must already
        // be bound.
        timerView.hideProgress = false;
        timerView.invalidate();
        bindViews();
        refreshTimerUi();
        baseTime = preferences.getLong("TIMER_DELAY_START_TIME", 3L);
        applyTextStyle();
        // Shows the full delay, for example "3" for the default, with the arc reset to full:
        // remaining equals total and progress is 0.
        centerNumberText.setText("" + baseTime);
        delayArcView.progress = 0;
        delayArcView.totalMillis = baseTime * 1000;
        delayArcView.remainingMillis = baseTime * 1000;
        delayArcView.invalidate();
        boolean retro = displayMode == 1;
        centerNumberText.setVisibility(retro ? View.INVISIBLE : View.VISIBLE);
        delayArcView.setVisibility(View.INVISIBLE);
        if (!retro) applyIconDrawable();
        // The background icon is shown only in retro mode with focus mode off.
        boolean showIcon = retro && !focusMode;
        backgroundImage.setVisibility(showIcon ? View.VISIBLE : View.INVISIBLE);
        if (showIcon && !ThemeColors.minimalStyle) {
            backgroundImage.setAlpha(1f);
            if (isFocusSettingVisible()) {
                applyButtonImages();
                layoutStartButton();
            } else setLayeredIcon(R.drawable.play_icon, isDelayStartActive(), resolveAccentColor());
        }
        if (retro) redrawDisplay();
        else redrawDisplay();
        updateVisibility();
    }

    public final void onTimerClick() {
        // With no host activity, neither the lock check, the finish nor the vibration runs.
        if (hostActivity == null) return;
        SharedPreferences prefs = hostActivity.getPreferences(0);
        // The unlock dialog appears only when the UI is locked and "lockTmArray_1" is true;
        // otherwise the timer ends with the prompt allowed.
        if (isUiLocked && prefs.getBoolean("lockTmArray_1", false)) {
            showLockedMessage();
        } else {
            finishTimer(false);
        }
        // The 40 ms tap vibration fires after either branch.
        if (MainActivity.vibrateOnTap && vibrator != null) {
            vibrator.vibrate(40L);
        }
    }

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
        // One entry keyed by timer id holds six strings: name, end time, duration, remaining,
        // usage and colour; with duration 60 and baseTime 3, the end time is now + 63000 ms.
        map.put(currentTimer.id, new String[]{currentTimer.name, String.valueOf(System.currentTimeMillis() + (currentTimer.duration * 1000) + (this.baseTime * 1000)), String.valueOf(currentTimer.duration), String.valueOf(currentTimer.remaining), String.valueOf(currentTimer.usage), String.valueOf(currentTimer.color)});
        serviceIntent.putExtra("HashMap", map);
        serviceIntent.putExtra("selectedId", currentTimer.id);
        // On API 26 and later the intent goes through DrawableLoader2.startForegroundService;
        // earlier versions use startService.
        if (Build.VERSION.SDK_INT >= 26) {
            DrawableLoader2.startForegroundService(this.hostActivity, serviceIntent);
        } else {
            this.hostActivity.startService(serviceIntent);
        }
        SharedPreferences.Editor editor = this.preferences.edit();
        // Marks the delayed start as RUNNING after the service is started; startDelayStart reads
        // this value back, and apply saves it asynchronously.
        editor.putString("TIMER_DELAY_START_STATE", String.valueOf(DelayStartState.RUNNING));
        editor.apply();
    }

    /**
     * Default values for a new timer: "Timer 1", 60 seconds, not running, with the theme's default
     * colour.
     */
    public final Bundle createTimerBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("name", "Timer 1");
        bundle.putLong("duration", 60L);
        bundle.putLong("usage", 0L);
        bundle.putBoolean("pausing", false);
        bundle.putBoolean("running", false);
        bundle.putLong("remaining", 0L);
        bundle.putLong("deadline", 0L);
        bundle.putInt("color", ThemeColors.defaultColor);
        bundle.putInt("vibrate_sound", 1111);
        return bundle;
    }

    public final void finishTimer(boolean silent) {
        // The delayed-start service is cancelled, the animation reset and remaining zeroed before
        // any state check, so these run even when the method returns early.
        cancelDelayStartService();
        resetAnimation();
        LapInfo lapInfo = currentTimer;
        if (lapInfo != null) {
            lapInfo.remaining = 0L;
        }
        ValueAnimator valueAnimator = this.animator;
        // While the animator is still running, nothing is shown or saved.
        if (valueAnimator != null && valueAnimator.isRunning()) {
            return;
        }
        // A timer that is not stopped shows the prompt (unless silent or prompts are off) and
        // starts the exit animation instead of saving.
        if (timerState != TimerState.STOPPED) {
            if (ThemeColors.showPrompts) {
                PromptDialog dialog = MainActivity.promptDialog;
                if (dialog != null && !silent) {
                    dialog.show(MainActivity.currentActivity);
                }
            }
            startTimerAnimation();
            return;
        }
        // Only a stopped timer reaches this save.
        saveTimerChanges();
    }

}
