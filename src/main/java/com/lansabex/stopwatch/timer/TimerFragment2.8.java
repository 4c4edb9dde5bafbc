/*
 * Drives a countdown timer screen: it maps volume keys and menu items to timer actions, lays out
 * the timer circle and the two bottom buttons, and keeps the delay-start arc, lock icons and time
 * text in line with shared static timer state. onResume gets things ready in order: it builds the
 * optional proximity and volume snackbars, refreshes the display from currentTimer, restores the
 * lock icons and registers the delay-start receiver. onPause undoes the sensor side and saves a
 * running delay start as IN_BACKGROUND. Layout work that needs measured views is posted and checks
 * its conditions again once it runs.
 */
package com.lansabex.stopwatch.timer;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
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
import java.util.Locale;
import unnamed.DelayStartState;
import unnamed.HostActivity;
import unnamed.ListenerHolder;
import unnamed.ThemeColors;
import unnamed.TimerState;

/**
 * The type Timer Fragment.
 * To handle the UI for changing Timer
 */
public class TimerFragment2 extends Fragment implements View.OnTouchListener, ListenerHolder.ActionListener, SensorEventListener {
  /**
   * Static, so every instance and outside classes share one timer state, current preset and
   * delay-start state; onVolumeKey, onPause and resolveDelayStartState read these without null
   * checks.
   */
  public static TimerState timerState;
  public static TimerPresets.LapInfo currentTimer;
  public static DelayStartState delayStartState;

  public SharedPreferences preferences;
  public DelayStartArcView delayArcView;
  public boolean forceText;
  public TextView centerNumberText;
  public ConstraintLayout timerContainer;
  public TextView elapsedLabel;
  public TextView statusLabel;
  public TextView hintLabel;
  public boolean focusMode;
  public boolean animatingFlag;
  /**
   * Set only after registerReceiver succeeds; registerDelayStartReceiver uses it to avoid
   * registering countdownReceiver twice.
   */
  public boolean receiverRegistered;
  /**
   * Set once by cacheBottomButtonLayout so the edit button's original size, margins and padding
   * are captured one time only and later insets don't overwrite them.
   */
  public boolean hasPendingUpdate;
  public boolean hasConstraintSet;
  public ImageButton editButton;
  public TextView timerText;
  public int bottomButtonWidth;
  public HSTimerMaterialView timerView;
  public int bottomButtonHeight;
  public int bottomButtonLeftMargin;
  public int bottomButtonBottomMargin;
  public ImageView backgroundImage;
  public int bottomButtonStartMargin;
  public long lastTickTime;
  public int buttonPaddingLeft;
  public int buttonPaddingTop;
  public SensorManager sensorManager;
  public int buttonPaddingRight;
  public Snackbar snackbar;
  public int buttonPaddingBottom;
  public TextView statusText;
  public Snackbar snackbarVolume;
  public int selectedIndex;
  public boolean isUiLocked;
  public ImageButton btnReset;
  public HostActivity hostActivity;
  /**
   * The no-argument Handler binds to the Looper of the thread that builds the fragment.
   */
  public Handler handler = new Handler();
  public int displayMode = 0;
  /**
   * Last rendered text, millis and forceText, kept so redrawDisplay and refreshTimerDisplay can
   * render the same values again.
   */
  public String timeText = "00:00.000";
  public long displayMillis = 0L;

  /**
   * Result of parseTime: minute and second are zero-padded to two digits, hour is kept as typed,
   * fraction includes its leading dot, and hourValue and minuteValue hold the parsed numbers.
   */
  public static final class TimerData {
    public final String hour;
    public final String minute;
    public final String second;
    public final String fraction;
    public final boolean hasFraction;
    public final int hourValue;
    public final int minuteValue;

    public TimerData(String hour, String minute, String second, String fraction, boolean hasFraction, int hourValue, int minuteValue) {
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
   * Runs the action configured for the volume up or down key
   *
   * @param keyCode code of the pressed key.
   */
  public void onVolumeKey(int keyCode) {
    // Any key other than the two volume keys is ignored, and the snackbar is not shown.
    if (keyCode != KeyEvent.KEYCODE_VOLUME_DOWN && keyCode != KeyEvent.KEYCODE_VOLUME_UP) return;

    final String action = keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ? MainActivity.volumeDownAction : MainActivity.volumeUpAction;
    // snackbarVolume is only built in onResume when volume keys are enabled, so this method relies
    // on that having run first.
    switch (action) {
      case "start_pause" -> {
        // A start/pause press acts on the current state: running pauses and saves, paused resumes,
        // stopped starts; any other state leaves the snackbar text unchanged.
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
        addTimerDuration(60, snackbarVolume);
      }
      case "none" -> snackbarVolume.setText(getResources().getString(R.string.none));
      case "15sec" -> {
        snackbarVolume.setText("+15 sec");
        addTimerDuration(15, snackbarVolume);
      }
      case "restart" -> {
        finishTimer(false);
        resetAnimation();

        if (MainActivity.resetBeepEnabled) ThemeColors.playResetBeep(A());

        snackbarVolume.setText(getResources().getString(R.string.reset));
      }
      default -> {
      }
    }

    // Runs after every branch, including "none" and unknown actions; with an unknown action the
    // text is whatever was set last.
    snackbarVolume.V();
  }

  public final void applyPartialSizeSpan(SpannableStringBuilder span, float largeSp, int highlightStart, int highlightEnd) {
    // With highlightEnd at zero or below, no span is added and the text keeps its default size.
    if (highlightEnd > 0) {
      // The start is clamped into [0, highlightEnd]. Example: largeSp 48, start 3, end 9 gives
      // chars 0–3 at round(0.28 × 48) = 13 and chars 3–9 at 48. If start exceeds end, safeStart
      // equals end, so the whole range gets the small size and the second span is skipped.
      int safeStart = Math.max(0, Math.min(highlightStart, highlightEnd));
      // A start of zero or less, or the uniform-size setting, gives one full-size span over
      // 0..highlightEnd.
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

  public final DelayStartState resolveDelayStartState(DelayStartState state) {
    // A FINISHED delay start with the timer already stopped is cleared and reported as STOPPED;
    // every other state is returned as given.
    if (state == DelayStartState.FINISHED && timerState == TimerState.STOPPED) {
      resetDelayState();
      return DelayStartState.STOPPED;
    }
    return state;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.menu_lock_ui) {
      showLockButtonsDialog();
    } else if (item.getItemId() == R.id.menu_delay_start) {
      showDelayStartDialog();
    } else if (item.getItemId() == R.id.menu_focus_mode) {
      toggleFocusMode();
    } else if (item.getItemId() == R.id.menu_focus_layout) {
      showLayoutPicker();
    }
    // The super result is returned even when one of the four ids was handled here.
    return super.onOptionsItemSelected(item);
  }

  public final void cacheBottomButtonLayout() {
    // Runs at most once, and only after the edit button is bound.
    if (editButton == null || hasConstraintSet) return;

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

    // Padding is cached too, so applyBottomInset can add the inset to the original bottom padding
    // rather than to an already grown one.
    buttonPaddingLeft = editButton.getPaddingLeft();
    buttonPaddingTop = editButton.getPaddingTop();
    buttonPaddingRight = editButton.getPaddingRight();
    buttonPaddingBottom = editButton.getPaddingBottom();
    hasConstraintSet = true;
  }

  public final void refreshTimerUi() {
    if (delayArcView != null) {
      int accent = (currentTimer != null) ? currentTimer.color : ThemeColors.accentColor;
      // Invalidates only when the colour actually changes, which avoids needless redraws when this
      // runs on each bind.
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
  public final TimerData parseTime(String text) {
    if (text == null) return null;
    String trimmed = text.trim();
    if (trimmed.isEmpty()) return null;

    // One leading sign is dropped and is not kept in the result. Example: "-1:05:07.250" splits
    // into "1", "05", "07.250", giving hour "1", minute "05", second "07", fraction ".250",
    // hasFraction true, hourValue 1, minuteValue 5. Parts after the third are ignored.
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
        // Negative minutes or seconds are rejected, but the hour is not checked for sign; a
        // non-numeric part ends in the catch and returns null.
        if (minutes >= 0 && seconds >= 0) {
          return new TimerData(hourText,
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
    // Only a RUNNING delay start is saved, as IN_BACKGROUND; other active states leave the stored
    // value as it is.
    if (!delayStartState.equals(DelayStartState.INACTIVE)) {
      if (delayStartState.equals(DelayStartState.RUNNING)) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("TIMER_DELAY_START_STATE", String.valueOf(DelayStartState.IN_BACKGROUND));
        editor.apply();
      }
    }
    // Sensor cleanup runs only if onResume created a sensor manager, that is when the proximity
    // shortcut was on.
    if (sensorManager != null) {
      sensorManager.unregisterListener(this);
      handler.removeCallbacks(actionRunnable);
    }
  }

  public void restoreLockState(SharedPreferences pref) {

    // Each saved flag locks one control: index 0 the background image (dimmed to half alpha), 1
    // the reset button, 2 the edit button. isUiLocked is only ever set to true here.
    if (pref.getBoolean("lockTmArray_0", false)) {
      backgroundImage.setAlpha(0.5f);
      backgroundImage.setImageResource(R.drawable.baseline_lock_24);
      isUiLocked = true;
    }
    if (pref.getBoolean("lockTmArray_1", false)) {
      btnReset.setImageResource(R.drawable.outline_lock_24);
      isUiLocked = true;
    }
    if (pref.getBoolean("lockTmArray_2", false)) {
      editButton.setImageResource(R.drawable.outline_lock_24);
      isUiLocked = true;
    }

    if (isUiLocked) {
      // Invalidating the menu triggers onPrepareOptionsMenu, which swaps in the lock icon now that
      // isUiLocked is true.
      hostActivity.invalidateOptionsMenu();

      saveUiLockState();
    }

  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);
    if (isUiLocked) {
      // A missing menu item or a null currentTimer ends up in the catch and is only logged, so the
      // menu still shows.
      try {
        MenuItem item = menu.findItem(R.id.menu_lock_ui);
        item.setIcon(R.drawable.outline_lock_24);
        menu.findItem(R.id.menu_lock_ui).getIcon().mutate().setTint(currentTimer.color);
      } catch (Exception unused) {
        Log.e("Timer", "onPrepareOptionsMenu error");
      }
    }
  }

  public final void bindViews() {
    // updateTextSizeCache runs only on the first lookup of the centre text; refreshTimerUi runs on
    // every call.
    if (centerNumberText == null) {
      centerNumberText = (TextView) hostActivity.findViewById(R.id.center_number_timer);
      updateTextSizeCache();
    }

    if (delayArcView == null) delayArcView = (DelayStartArcView) hostActivity.findViewById(R.id.timer_delay_arc);
    refreshTimerUi();
  }

  /**
   * Grows the edit button downwards by the given inset while keeping its content in place
   *
   * @param inset extra height in pixels.
   */
  public final void applyBottomInset(int inset) {
    ViewGroup.LayoutParams p = editButton.getLayoutParams();
    if (!(p instanceof ConstraintLayout.LayoutParams)) return;

    // Works from cached base values, so repeated calls don't stack. Example: cached height 120,
    // bottom margin 16, inset 40 gives height 160, bottom margin −24 and 40 px more bottom
    // padding, so the visible content stays where it was. Calling this before
    // cacheBottomButtonLayout uses the dimension height with zero margin and padding.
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
    if (hostActivity == null) hostActivity = t();
    if (t() != null) {
      View rootView = null;
      int tvResId = 0;
      // The content root and snackbar text id are looked up only if one of the two snackbar
      // features is on; otherwise both stay unset.
      if (MainActivity.proximityTimerEnabled || MainActivity.volumeKeysEnabled) {
        rootView = t().findViewById(android.R.id.content);
        tvResId = R.id.snackbar_text;
      }

      if (MainActivity.proximityTimerEnabled) {
        sensorManager = (SensorManager) t().getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
          Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
          sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
        // Snackbar.make accepts a positive custom duration in milliseconds, so this snackbar shows
        // for 2 seconds.
        snackbar = Snackbar.make(rootView, "Proximity shortcut", 2000);
        View snackbarLayout = snackbar.F();
        statusText = (TextView) snackbarLayout.findViewById(tvResId);
        statusText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_pan_tool_24dp, 0, 0, 0);
        snackbarLayout.getBackground().setTint(ThemeColors.snackbarColor);
        statusText.setCompoundDrawablePadding(50);
        snackbarLayout.setClickable(false);
      }

      if (MainActivity.volumeKeysEnabled) {
        snackbarVolume = Snackbar.make(rootView, "None", 2000);
        View snackbarLayoutvolume = snackbarVolume.F();
        TextView statusTextvolume = (TextView) snackbarLayoutvolume.findViewById(tvResId);
        statusTextvolume.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_volume_up_24dp, 0, 0, 0);
        statusTextvolume.setTextColor(Color.WHITE);
        snackbarLayoutvolume.getBackground().setTint(ThemeColors.snackbarColor);
        statusTextvolume.setCompoundDrawablePadding(50);
        snackbarLayoutvolume.setClickable(false);
      }
    }

    /* Refresh fragment */
    refreshFragment();
    TimerPresets.LapInfo timer = currentTimer;
    // Needs currentTimer to be set before resume, because its label and seconds are read directly.
    updateDisplay(timer.label, timer.seconds);
    applyFocusMode(focusMode, false);

    // Get the restore state from the activity
    SharedPreferences pref = t().getPreferences(Context.MODE_PRIVATE);
    // The per-control lock flags are read only when the overall locked flag is stored.
    if (pref.getBoolean("tmUiLocked", false)) restoreLockState(pref);

    // Registration comes last, after hostActivity is resolved above, and the registered flag keeps
    // repeat resumes from registering twice.
    registerDelayStartReceiver();
  }

  public final void layoutTimerCircle() {
    if (timerView == null || isCompactLayout()) return;
    // Posted so the container has been measured; the conditions are checked again inside because
    // the fragment or mode may change before the post runs.
    timerView.post(() -> {
      if (!i0() || ThemeColors.focusLayout || displayMode != 0 || timerView == null || isCompactLayout()) return;

      if (timerContainer == null && d0() != null) {
        timerContainer = (ConstraintLayout) d0().findViewById(R.id.timer_container);
      }
      if (timerContainer == null) return;

      int availableWidth = timerContainer.getWidth();
      availableWidth -= timerContainer.getPaddingLeft();
      availableWidth -= timerContainer.getPaddingRight();

      int availableHeight = timerContainer.getHeight();
      availableHeight -= timerContainer.getPaddingTop();
      availableHeight -= timerContainer.getPaddingBottom();
      // Sizes of 2 px or less mean the container isn't laid out yet, so nothing is changed.
      if (availableWidth <= 2 || availableHeight <= 2) return;

      // A 6 dp gap stays below the circle. Example: content 1080×1400 at density 3 gives gap 18,
      // size min(1080, 1382) = 1080, remaining 302, top margin 151, bottom margin 169; 151 + 1080
      // + 169 adds up to 1400.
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
        lp.i = 0;
        lp.j = -1;
        lp.k = -1;
        lp.l = 0;
        lp.t = 0;
        lp.s = -1;
        lp.u = -1;
        lp.v = 0;
        lp.leftMargin = 0;
        lp.rightMargin = 0;
        lp.topMargin = topMargin;
        lp.bottomMargin = bottomMargin;
        lp.width = size;
        lp.height = size;
        lp.G = 0.5f;
        lp.H = 0.5f;
        timerView.setLayoutParams(lp);

        // The delay-start layout is synced after the circle's params change so the two stay
        // aligned.
        syncDelayStartLayout();
      }
    });
  }

  public final void layoutControlButtons() {
    if (btnReset == null || editButton == null) return;
    // Outer margins are 16 dp; the 10 dp gap is split as 5 dp on each button's inner side, so the
    // buttons sit 10 dp apart. Both buttons get the same 52 dp height and bottom offset.
    int side = dpToPx(16);
    int gap = dpToPx(10);
    int bottom = getDensityScaledSize();
    int height = dpToPx(52);

    ViewGroup.LayoutParams editParams = editButton.getLayoutParams();
    if (editParams instanceof ConstraintLayout.LayoutParams) {
      ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) editParams;
      lp.i = -1;
      lp.j = -1;
      lp.k = -1;
      lp.l = ConstraintLayout.LayoutParams.PARENT_ID;
      lp.t = ConstraintLayout.LayoutParams.PARENT_ID;
      lp.s = -1;
      // Each button's params reference the other button's id, and both use width 0 so
      // ConstraintLayout sizes them from their constraints.
      lp.u = R.id.btn_reset;
      lp.v = -1;
      lp.leftMargin = side;
      lp.rightMargin = gap / 2;
      lp.topMargin = 0;
      lp.bottomMargin = bottom;
      lp.width = 0;
      lp.height = height;
      lp.L = 1.0f;
      editButton.setLayoutParams(lp);
    }

    ViewGroup.LayoutParams resetParams = btnReset.getLayoutParams();
    if (resetParams instanceof ConstraintLayout.LayoutParams) {
      ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) resetParams;
      lp.i = -1;
      lp.j = -1;
      lp.k = -1;
      lp.l = ConstraintLayout.LayoutParams.PARENT_ID;
      lp.t = -1;
      lp.s = R.id.btn_edit;
      lp.u = -1;
      lp.v = ConstraintLayout.LayoutParams.PARENT_ID;
      lp.leftMargin = gap / 2;
      lp.rightMargin = side;
      lp.topMargin = 0;
      lp.bottomMargin = bottom;
      lp.width = 0;
      lp.height = height;
      lp.L = 1.0f;
      btnReset.setLayoutParams(lp);
    }
    editButton.setVisibility(View.VISIBLE);
    btnReset.setVisibility(View.VISIBLE);
    // The background image is hidden once the two buttons take over the bottom row.
    if (backgroundImage != null) backgroundImage.setVisibility(View.GONE);
  }

  public final void tintImage(ImageView v) {
    Drawable d = v.getDrawable();
    if (d == null) return;
    int tint = resolveAccentColor();
    // mutate keeps the colour filter from leaking into other views that share the same drawable
    // state.
    Drawable wrapped = d.mutate();
    if (wrapped instanceof LayerDrawable) {
      LayerDrawable layers = (LayerDrawable) wrapped;
      // For a layer list only layer 0 is tinted, multiplied by the accent colour; other layers
      // keep their colours.
      Drawable top = layers.getDrawable(0);
      if (top != null) {
        top.mutate().setColorFilter(new PorterDuffColorFilter(tint, PorterDuff.Mode.MULTIPLY));
      }
      v.setImageDrawable(layers);
    } else {
      wrapped.setColorFilter(new PorterDuffColorFilter(tint, PorterDuff.Mode.MULTIPLY));
      v.setImageDrawable(wrapped);
    }
    // Clears any view-level filter, so only the drawable's own filter tints the image.
    v.clearColorFilter();
  }

  public final boolean canShowLockHint() {
    return ThemeColors.focusLayout && shouldShowFocusHint() && editButton != null && !focusMode;
  }

  public void refreshTimerDisplay() {
    // Runs only in the compact layout, and checks again inside the post because the view may
    // detach before it runs.
    if (!i0() || d0() == null || !isCompactLayout()) return;
    d0().post(() -> {
      if (!i0() || d0() == null || !isCompactLayout()) return;
      updateVisibility();
      refreshViews();
      refreshFragment();
      if (timeText != null) {
        updateTimeText(timeText, displayMillis, forceText);
      } else if (currentTimer != null) {
        long safeMillis = Math.max(0L, currentTimer.seconds * 1000L);
        updateTimeText(ThemeColors.formatMillis(safeMillis), safeMillis, false);
      }
      scheduleResetLayout();
    });
  }

  public final void registerDelayStartReceiver() {
    if (receiverRegistered) return;
    HostActivity activity = hostActivity != null ? hostActivity : t();
    if (activity == null) return;
    try {
      IntentFilter filter = new IntentFilter("com.lansabex.stopwatch.timerDelayStart");
      // The flags overload of registerReceiver exists from API 26, so the receiver is registered
      // as not exported there and with the plain overload below.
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

  public void resetTimerViews() {
    // In focus mode only applyFocusMode(false, true) runs; the visibility, view, full-screen,
    // window and inset steps below are skipped.
    if (focusMode) {
      applyFocusMode(false, true);
      return;
    }
    updateVisibility();
    refreshViews();
    applyFullScreen();
    updateSystemWindows();
    applyDefaultInsets();
  }

  public final void redrawDisplay() {
    updateTimeText(timeText, displayMillis, forceText);
  }
}
