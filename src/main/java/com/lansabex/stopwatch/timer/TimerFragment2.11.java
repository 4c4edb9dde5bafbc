/*
 * Drives a countdown-timer screen: q0 binds the views, applies theme styling and saved
 * focus/display preferences, then loads the selected timer row from TimerTable into the shared
 * static currentTimer. If the table is empty, it seeds the table from legacy presets or a default
 * bundle. onTouch turns gestures on the HSTimerMaterialView dial into edits: dragging the marker
 * sets seconds (one full turn per minute), dragging the timer dot sets minutes (one full turn per
 * hour), and holo-style plus zones add 60 or 15 seconds. Reset and edit icons are also hit-tested
 * there, and each edit is committed through saveTimerChanges to hostCallback. Delay-start progress
 * is shared through the static delayStartState and persisted under the preference key
 * "TIMER_DELAY_START_STATE".
 */
package com.lansabex.stopwatch.timer;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.hardware.SensorEventListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.BaseColumns;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import com.lansabex.stopwatch.CustomViewPager;
import com.lansabex.stopwatch.DelayStartArcView;
import com.lansabex.stopwatch.MainActivity;
import com.lansabex.stopwatch.R;
import java.util.List;
import unnamed.DelayStartState;
import unnamed.DrawableLoader;
import unnamed.HostActivity;
import unnamed.ListenerHolder;
import unnamed.ThemeColors;
import unnamed.TimerState;

public class TimerFragment2 extends Fragment implements View.OnTouchListener, ListenerHolder.ActionListener, SensorEventListener {
   public HostActivity hostActivity;
   public Vibrator vibrator;
   public boolean hasPendingUpdate;
   public Handler handler = new Handler();
   public boolean enabled = true;
   public View.OnSystemUiVisibilityChangeListener systemUiListener;
   public LinearLayout flipRepeatRow;
   public TextView flipRepeatCard;
   /**
    * Read from "tm_focus_view_mode" in q0; the value 1 selects the flip layout, but only under the
    * extra conditions checked in displayModeIsFlip.
    */
   public int displayMode = 0;
   /**
    * Static, so this and the other static fields below are shared by every instance of the
    * fragment and outlive any single view.
    */
   public static DelayStartState delayStartState;
   public boolean isHapticEnabled;
   public SharedPreferences preferences;
   public static TimerState timerState;
   public boolean focusMode;
   public boolean active;
   /**
    * The timer being shown and edited; the gesture code in onTouch writes its duration field
    * directly, in seconds.
    */
   public static TimerTable.TimerData currentTimer;
   public static TimerViewHolder currentTimerTask;
   public ValueAnimator animator;
   public boolean isUiLocked;

   public HSTimerMaterialView timerView;
   /**
    * Unwrapped angle in degrees of the timer-dot drag, kept across moves so the drag can pass 12
    * o'clock without jumping; 6 degrees is one minute.
    */
   public long lastTickTime;
   /**
    * Unwrapped angle in degrees of the marker drag; 6 degrees is one second, so 360 degrees is one
    * minute.
    */
   public long lastUpdateTime;
   public ConstraintLayout timerContainer;
   public View bigTimeButtonBar;
   public TimerFragment hostCallback;
   public TextView secondaryText;
   public TextView lapView;
   public TextView elapsedText;
   public TextView timerText;
   public TextView secondsLabel;
   public TextView timerSeparator;
   public TextView hoursSecondsLabel;
   public TextView elapsedLabel;
   public TextView timerSetTitle;
   public ImageButton editButton;
   public TextView timerSetText;
   public ImageButton resetButton;
   public int bottomButtonStartMargin;
   public int buttonPaddingLeft;
   public int buttonPaddingTop;
   public int buttonPaddingRight;
   public int buttonPaddingBottom;
   public ImageView backgroundImage;
   public DelayStartArcView delayArcView;
   public TextView centerNumberText;

   /**
    * Immutable value holder whose fields are all set once in the constructor.
    */
   public static final class TimerInfo {
      public final String title;
      public final String subtitle;
      public final String hint;
      public final String detail;
      public final boolean enabled;
      public final int colorIndex;
      public final int sortOrder;

      public TimerInfo(String title, String subtitle, String hint, String detail, boolean enabled, int colorIndex, int sortOrder) {
         this.title = title;
         this.subtitle = subtitle;
         this.hint = hint;
         this.detail = detail;
         this.enabled = enabled;
         this.colorIndex = colorIndex;
         this.sortOrder = sortOrder;
      }
   }

   @Override
   public boolean onTouch(View v, MotionEvent event) {
      // Touch coordinates are truncated to int pixels so they can be compared against the int dial
      // centre and icon bounds.
      int centerX = (int) event.getX();
      int centerY = (int) event.getY();
      int dx = timerView.centerX;
      int dy = timerView.centerY;
      // Focus mode consumes every event and reacts only to the finger lifting, so none of the dial
      // gestures below run.
      if (focusMode) {

         int action = event.getAction();
         if (action == MotionEvent.ACTION_UP) {
            v.performClick();
            if (isTimerActive2()) {

            } else {
               handleTapRelease();
            }
         }
         return true;
      }
      v.performClick();
      // While the focus setting is visible, the event is consumed without any dial handling.
      if (isFocusSettingVisible()) {

         return true;
      }
      long elapsedTime;
      long duration;
      switch (event.getAction()) {
         case MotionEvent.ACTION_DOWN:
            // Long-press arming is skipped while running and in holo style, where the reset
            // control is a separate button with its own long-click listener.
            if (timerState == TimerState.RUNNING || ThemeColors.holoStyle) {

            } else {
               active = true;

               // The runnable captures the down coordinates, so the long press fires only if the
               // original touch point lay inside the reset icon once the system long-press timeout
               // has elapsed.
               new Handler().postDelayed(new Runnable() {
                  @Override
                  public void run() {
                     if (canLongPress(TimerFragment2.this)) {

                        if (centerX >= getTimerView(TimerFragment2.this).resetIcon.getBounds().left && centerX < getTimerView(TimerFragment2.this).resetIcon.getBounds().right
                                && centerY >= getTimerView(TimerFragment2.this).resetIcon.getBounds().top && centerY < getTimerView(TimerFragment2.this).resetIcon.getBounds().bottom) {
                           TimerFragment2.handleLongPress(TimerFragment2.this);
                        }

                     }
                  }
               }, ViewConfiguration.getLongPressTimeout());

            }
            if (timerState != TimerState.RUNNING) {
               if (timerView.hideProgress) {
                  break;
               }
               // Hit test is a square of side 2 * innerRadius centred on the marker, not a circle.
               if (centerX >= timerView.markerX - timerView.innerRadius && centerX < timerView.markerX + timerView.innerRadius && centerY >= timerView.markerY - timerView.innerRadius && centerY < timerView.markerY + timerView.innerRadius) {
                  timerView.dragActive = true;
                  duration = Math.abs(timerView.elapsedMillis);
                  // Adds half a turn when the duration is not a whole minute. Example: 90000 ms
                  // gives 1 minute, so 360, plus 180 because 90 % 60 is 30, so the drag starts at
                  // 540 degrees, which is 90 seconds.
                  elapsedTime = Math.abs(duration / 1000L) % 60L == 0L ? 0L : 180L;
                  lastUpdateTime = Math.abs(duration / 60000L) * 360L + (duration <= 0L ? 0L : elapsedTime);
                  currentTimer.duration = (timerView.elapsedMillis / 1000L);
                  // Stops the view pager from treating the drag as a page swipe; ACTION_UP turns
                  // swiping back on.
                  CustomViewPager.swipeEnabled = false;
                  if (MainActivity.vibrationEnabled) vibrator.vibrate(40);

               }
               if (centerX >= timerView.timerDotX - timerView.innerRadius && centerX < timerView.timerDotX + timerView.innerRadius && centerY >= timerView.timerDotY - timerView.innerRadius && centerY < timerView.timerDotY + timerView.innerRadius) {
                  timerView.tracking = true;
                  duration = Math.abs(timerView.elapsedMillis);
                  // Any duration of 59999 ms or more adds half a turn to the starting angle;
                  // shorter durations start on a whole number of turns.
                  elapsedTime = (duration / 59999L) <= 0L ? 0L : 180L;
                  // One full turn per hour. Example: 5400000 ms (90 minutes) gives 1 * 360 + 180 =
                  // 540 degrees.
                  lastTickTime = Math.abs(duration / 3600000L) * 360L + elapsedTime;
                  currentTimer.duration = (timerView.elapsedMillis / 1000L);
                  CustomViewPager.swipeEnabled = false;
                  if (MainActivity.vibrationEnabled) vibrator.vibrate(40);
               }
            }

            break;

         case MotionEvent.ACTION_MOVE:
            if (timerView.dragActive) {
               // atan2 is called with the x offset first and the upward y offset second, so 0
               // degrees is 12 o'clock and angles grow clockwise; the range -180..180 is then
               // shifted to 0..360.
               elapsedTime = (long) (Math.toDegrees(Math.atan2(centerX - dx, dy - centerY)));
               if (elapsedTime % 360 < 0) {
                  duration = elapsedTime + 360L;
               } else {
                  duration = elapsedTime;
               }
               // unwrap the angle so it follows the previous position across full turns
               long angle;
               // Steps by whole turns until within 180 degrees of the last angle. Example: last
               // 350, new reading 10 becomes 370, so the value keeps growing past the top of the
               // dial.
               for (angle = duration; Math.abs(angle - lastUpdateTime) > 180L; angle += angle > lastUpdateTime ? -360 : 360) {
               }
               if (angle <= 0L) {
                  angle = 0L;
               } else if (angle >= 21599997L) {
                  angle = 21599997L;
               }

               lastUpdateTime = angle;

               // The text is refreshed from the duration stored before this move, and then the new
               // value derived from the angle is stored.
               duration = Math.abs(currentTimer.duration * 1000L);
               updateTimeText(ThemeColors.formatTime(duration), duration, false);
               // 6 degrees per second. Example: 540 degrees gives 90 seconds.
               currentTimer.duration = (angle / 6L);
               timerView.postInvalidate();
            }
            if (timerView.tracking) {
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
                  // The clamp of 359999 degrees divided by 6 caps this dial at 59999 minutes.
                  duration = 359999L;
               }

               lastTickTime = duration;

               elapsedTime = Math.abs(currentTimer.duration * 1000L);
               // Despite its name, this holds the seconds remainder of the current duration, so
               // dragging the timer dot changes only whole minutes.
               long minutes = Math.abs(elapsedTime / 1000L) % 60L;
               updateTimeText(ThemeColors.formatTime(elapsedTime), elapsedTime, false);
               // Example: angle 90 with a remainder of 20 gives 90 / 6 * 60 + 20 = 920 seconds.
               currentTimer.duration = (duration / 6L * 60L + minutes);
               timerView.postInvalidate();
            }
            break;

         case MotionEvent.ACTION_UP:
            active = false;
            // The plus zones count as taps only when no drag took place during this gesture,
            // because dragActive and tracking are still set until the end of this case.
            if (timerState != TimerState.RUNNING && ThemeColors.holoStyle && centerX >= timerView.plusMinuteX - timerView.innerRadius && centerX < timerView.plusMinuteX + timerView.innerRadius && centerY >= timerView.centerY - timerView.innerRadius && centerY < timerView.centerY + timerView.innerRadius && !timerView.dragActive && !timerView.tracking) {
               currentTimer.duration += 60;
               saveTimerChanges();
               if (MainActivity.vibrationEnabled) {
                  vibrator.vibrate(40);
               }
            }
            if (timerState != TimerState.RUNNING && ThemeColors.holoStyle && centerX >= timerView.plusQuarterX - timerView.innerRadius && centerX < timerView.plusQuarterX + timerView.innerRadius && centerY >= timerView.centerY - timerView.innerRadius && centerY < timerView.centerY + timerView.innerRadius && !timerView.dragActive && !timerView.tracking) {
               currentTimer.duration += 15;
               saveTimerChanges();
               if (MainActivity.vibrationEnabled) {
                  vibrator.vibrate(40);
               }
            }
            if (!ThemeColors.holoStyle) {
               if (centerX >= timerView.resetIcon.getBounds().left && centerX < timerView.resetIcon.getBounds().right && centerY >= timerView.resetIcon.getBounds().top && centerY < timerView.resetIcon.getBounds().bottom) {
                  SharedPreferences preferences = hostActivity.getPreferences(Context.MODE_PRIVATE);
                  // Reset is blocked only when the UI is locked and the "lockTmArray_1" preference
                  // is also set; otherwise the timer is finished.
                  if (!isUiLocked || !preferences.getBoolean("lockTmArray_1", false)) {
                     finishTimer(false);

                  } else {
                     showLockedMessage();
                  }
                  if (MainActivity.vibrationEnabled) {
                     vibrator.vibrate(40);
                  }
               }
               if (centerX >= timerView.editIcon.getBounds().left && centerX < timerView.editIcon.getBounds().right && centerY >= timerView.editIcon.getBounds().top && centerY < timerView.editIcon.getBounds().bottom) {
                  // Edit follows the same rule as reset, but it checks "lockTmArray_2".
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
                  if (MainActivity.vibrationEnabled) {
                     vibrator.vibrate(40);
                  }
               }
            }

            if (isInsideDial(centerX, centerY)) {
               handleTimerClick();

            }
            // A drag ends with a single save and with pager swiping restored; both flags are then
            // cleared so the next gesture starts fresh.
            if (timerView.dragActive) {
               saveTimerChanges();
               CustomViewPager.swipeEnabled = true;
            }
            if (timerView.tracking) {
               saveTimerChanges();
               CustomViewPager.swipeEnabled = true;
            }
            timerView.dragActive = false;
            timerView.tracking = false;
            break;
      }
      return true;
   }


   /**
    * Describes a new, idle timer, with durationSeconds in seconds and usage, remaining and
    * deadline all set to zero. The migration in q0 uses it to convert each legacy preset by
    * dividing its millisecond time by 1000.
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
     * Commits an edit: the loop count of the current timer is reset to zero, the views are
     * updated, and the timer is handed to hostCallback.resetTimer before the dial is redrawn.
     */
    public final void saveTimerChanges() {
        resetAnimation();
        TimerTable.TimerData timer = currentTimer;
        if (timer != null) {
            timer.loopCount = 0;
        }
        updateViews();
        hostCallback.resetTimer(timer, true);
        timerView.postInvalidate();
        refreshDisplay();
    }

    /**
     * True only when mode 1 is selected, focus mode is off, and both flip views were found in the
     * layout, which q0 binds.
     */
    public final boolean displayModeIsFlip() {
        return displayMode == 1 && !focusMode && flipRepeatRow != null && flipRepeatCard != null;
    }


   @Override
   public void q0(Bundle savedInstanceState) {
      super.q0(savedInstanceState);

      if (getActivity() != null) {
         hostActivity = getActivity();
         vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);

         SharedPreferences preferences = hostActivity.getPreferences(Context.MODE_PRIVATE);
         focusMode = preferences.getBoolean("tm_focus_mode", false);
         displayMode = preferences.getInt("tm_focus_view_mode", 0);
         applyPreferences();
         enterFocusLayout();
         this.preferences = hostActivity.getSharedPreferences(hostActivity.getPackageName(), Context.MODE_PRIVATE);
      }

      // The alternate layout path initialises and refreshes its own UI and returns, so none of the
      // view binding or database loading below runs for it.
      if (hasNoTimerView()) {
         initTimer(true);
         ensureTimerFragment();
         refreshTimerUi();
         setFullscreenFlag(focusMode, false);
         if (getView() != null) {
            // Work is deferred until the view has been laid out, and the isAdded check skips it if
            // the fragment was detached in the meantime.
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

      if (getView() != null) {
         editButton = getView().findViewById(R.id.btn_edit);
         timerSetText = getView().findViewById(R.id.timer_set);
         resetButton = getView().findViewById(R.id.btn_reset);
         cacheBottomButtonLayout();
         bindMoreViews();
         bigTimeButtonBar = getView().findViewById(R.id.retro_big_time_button_bar);

         // Holo style tints the edit button with the accent colour and picks a reset tint that
         // contrasts with the secondary colour; other styles hide both buttons and rely on the
         // icons drawn on the dial.
         if (ThemeColors.holoStyle) {
            if (getContext() != null) {
               editButton.setBackground(DrawableLoader.getDrawable(getContext(), R.drawable.ic_holo_button_corner));
               resetButton.setBackground(DrawableLoader.getDrawable(getContext(), R.drawable.ic_holo_button_invert_corner));
            }
            // The background is mutated before tinting so the colour filter does not apply to
            // other users of the same drawable.
            editButton.getBackground().mutate();
            editButton.getBackground().setColorFilter(new PorterDuffColorFilter(ThemeColors.accentColor, PorterDuff.Mode.SRC_IN));
            if (ThemeColors.isLightColor(ThemeColors.secondaryColor)) {
               resetButton.getBackground().setColorFilter(new PorterDuffColorFilter(ThemeColors.invertedColor, PorterDuff.Mode.SRC_IN));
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

      // A long press resets only while the timer is not running.
      resetButton.setOnLongClickListener(new View.OnLongClickListener() {
         @Override
         public boolean onLongClick(View p1) {
            if (timerState != TimerState.RUNNING) {
               handleLongPress(TimerFragment2.this);
            }
            return true;
         }
      });

      editButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View p1) {
            if (MainActivity.vibrationEnabled) getVibrator(TimerFragment2.this).vibrate(40);
            // When a timer is running, the primary action is blocked only if the "lockTmArray_2"
            // preference is set.
            if (isAnyTimerRunning(TimerFragment2.this)) {
               SharedPreferences preferences = getHost(TimerFragment2.this).getPreferences(Context.MODE_PRIVATE);
               boolean lockTmArray2 = preferences.getBoolean("lockTmArray_2", false);
               if (!lockTmArray2) {
                  performPrimaryAction(TimerFragment2.this);
               } else {
                  showLockedMessage();
               }
            } else {
               performPrimaryAction(TimerFragment2.this);
            }
         }
      });


      timerContainer = getView().findViewById(R.id.timer_container);
      bindContainer(timerContainer);
      setupTouchArea();
      backgroundImage = getView().findViewById(R.id.start_pause_button);
      backgroundImage.setColorFilter(ThemeColors.textColor);
      ((View) backgroundImage).setOnClickListener(view -> {
         handleTimerClick();
      });
      refreshControlStyles();
      timerView = (HSTimerMaterialView) getView().findViewById(R.id.timerView);
      timerView.setOnTouchListener(this);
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

      // One-shot layout hook. Each exit path calls removeOnGlobalLayoutListener(this), so the
      // sizing and delay-start restore happen at most once per registration.
      backgroundImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
               if (hasDelayState(TimerFragment2.this)) {
                  applyIconStyle(TimerFragment2.this);
                  getArcImageView(TimerFragment2.this).getViewTreeObserver().removeOnGlobalLayoutListener(this);
                  return;
               }
               // A layout pass value of 1 skips the resizing and delay-start restore entirely.
               if (getLayoutPass(TimerFragment2.this) == 1) {
                  getArcImageView(TimerFragment2.this).getViewTreeObserver().removeOnGlobalLayoutListener(this);
                  return;
               }

               ViewGroup.LayoutParams layoutParams = (ViewGroup.LayoutParams) getArcImageView(TimerFragment2.this).getLayoutParams();
               // The arc image is sized to the dial size divided by 3.8. Example: a 380 px dial
               // gives a 100 px square.
               layoutParams.width = (int) ((float) getTimerView(TimerFragment2.this).getDialSize() / 3.8f);
               layoutParams.height = (int) ((float) getTimerView(TimerFragment2.this).getDialSize() / 3.8f);
               getArcImageView(TimerFragment2.this).setLayoutParams(layoutParams);

               // valueOf needs the stored string to be an exact DelayStartState constant name; if
               // the key is missing, the default is INACTIVE and nothing is restored.
               delayStartState = DelayStartState.valueOf(getPreferences2(TimerFragment2.this).getString("TIMER_DELAY_START_STATE", String.valueOf(DelayStartState.INACTIVE)));
               if (!delayStartState.equals(DelayStartState.INACTIVE)) {
                  // A countdown that was already running is resumed; any other non-inactive state
                  // is prepared and scheduled again.
                  if (delayStartState.equals(DelayStartState.RUNNING)) {
                     resumeDelayStart(TimerFragment2.this);
                  } else {
                     prepareDelayStart(TimerFragment2.this);
                     scheduleDelayStart(TimerFragment2.this);
                  }
               }

               if (isAdded() && getResources().getConfiguration().orientation == 1) {
                  //portrait

                  ConstraintLayout.LayoutParams layoutParams2 = (ConstraintLayout.LayoutParams) getTimerView(TimerFragment2.this).getLayoutParams();
                  if (!ThemeColors.holoStyle) {

                     layoutParams2.setMargins(0, 0, 0, (int) (float) getResources().getDimension(R.dimen.custom_view_margin));
                  }

                  getTimerView(TimerFragment2.this).setLayoutParams(layoutParams2);
               }

               getArcImageView(TimerFragment2.this).getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
      });


      TimerTable timerTable = new TimerTable(ThemeColors.getDatabase(getContext()));
      Cursor cursor2 = timerTable.query(TimerTable.TimerData.COLUMNS, null, null, null);

      // The selected timer id defaults to 1 when no selection has been saved.
      long timerId = getContext().getSharedPreferences("timerPrefs", Context.MODE_PRIVATE).getLong("selectedTimerId", 1L);
      cursor2.moveToFirst();
      // Scans all rows for the selected _ID. If none matches, the cursor ends after the last row.
      for (; !cursor2.isAfterLast(); cursor2.moveToNext()) {
         int columnNumber = cursor2.getColumnIndex(BaseColumns._ID);
         if (columnNumber != -1) {
            if (cursor2.getInt(columnNumber) == timerId) break;
         }
      }
      if (cursor2.getCount() > 0) {
         // Get the currently selected timer_set from the database
         if (cursor2.isAfterLast()) cursor2.moveToFirst();
         currentTimer = new TimerTable.TimerData(cursor2);
      } else {
         // An empty table is seeded. If the legacy "sw2" database exists, each of its presets is
         // migrated; otherwise one default timer is inserted.
         if (ThemeColors.databaseExists(getContext(), "sw2")) {
            List presets = ThemeColors.getPresetDatabase(getContext()).getPresets();
            if (presets.isEmpty()) {
               currentTimer = TimerTable.TimerData.fromBundle(createTimerBundle());
               // Each inserted timer gets sortOrder one past the current maximum, so the new rows
               // are ordered after the existing ones.
               currentTimer.sortOrder = timerTable.getMaxSortOrder() + 1;
               timerTable.insert(currentTimer);
            } else {
               for (int index = 0; index < presets.size(); index++) {
                  Bundle timerBundle = buildTimerBundle(((PresetDatabase.PresetOld) presets.get(index)).getLabel(), ((PresetDatabase.PresetOld) presets.get(index)).getTime() / 1000L);
                  TimerTable.TimerData timer = TimerTable.TimerData.fromBundle(timerBundle);
                  timer.sortOrder = timerTable.getMaxSortOrder() + 1;

                  timerTable.insert(timer);


                  // The first migrated preset becomes the current timer.
                  if (index == 0) {
                     currentTimer = timer;
                  }


               }
            }
         } else {
            currentTimer = TimerTable.TimerData.fromBundle(createTimerBundle());
            currentTimer.sortOrder = timerTable.getMaxSortOrder() + 1;
            timerTable.insert(currentTimer);

         }

      }
      cursor2.close();
      // The holder is rebuilt around the timer loaded from the database, with this fragment as its
      // owner.
      currentTimerTask = new TimerViewHolder(currentTimer, this);
      currentTimerTask.setHost(getActivity());



      refreshTimerUi();
      setFullscreenFlag(focusMode, false);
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
    * Reconciles the persisted delay-start state. INACTIVE only stops the service and writes
    * nothing. Any other state is overwritten with STOPPED, and it is actively cancelled only when
    * not FINISHED, the centre number view is bound, and the timer is STOPPED.
    */
   public void cancelDelayStartService() {
      SharedPreferences.Editor editor = preferences.edit();
      // DelayStartState.valueOf throws IllegalArgumentException if the stored string is not one of
      // its constant names.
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

      // The STOPPED state is written for every state other than INACTIVE, including FINISHED and
      // states that were not cancelled above.
      editor.putString("TIMER_DELAY_START_STATE", String.valueOf(DelayStartState.STOPPED));
      editor.apply();
   }
}
