/*
 * Drives a countdown-timer screen in a fragment: it picks the current timer from the database,
 * formats and colours its time text, feeds elapsed and limit values to the circular progress view,
 * sizes that circle to fit its container, and routes taps in focus mode. The static fields
 * currentTimer, timerState, currentTimerTask and delayStartState are shared with other code, and
 * initTimer must run before updateDisplay or updateTimeText, because both dereference currentTimer
 * without a null check. displayMode chooses the rendering path: 1 shows delay-start or
 * single/multi-line text, 2 hides the text views and keeps only the progress ring, and any other
 * value shows the full text layout.
 */
package com.lansabex.stopwatch.timer;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.hardware.SensorEventListener;
import android.os.Bundle;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import com.lansabex.stopwatch.MainActivity;
import java.util.List;
import unnamed.DelayStartState;
import unnamed.DrawableLoader2;
import unnamed.InsetsCompat;
import unnamed.InsetsType;
import unnamed.Pauseable;
import unnamed.ThemeColors;
import unnamed.TimerState;

public class TimerFragment2 extends Fragment implements View.OnTouchListener, Pauseable.ActionListener, SensorEventListener {

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated with attachToRoot false because the fragment host adds the
        // returned view to the container itself.
        I1(true);
        return inflater.inflate(com.lansabex.stopwatch.R.layout.timer_main_fragment, container, false);
    }

    public SharedPreferences preferences;

    public View.OnSystemUiVisibilityChangeListener systemUiListener;
    /**
     * Selects the branch taken in updateTimeText: 1, 2, or any other value for the full text
     * layout.
     */
    public int displayMode = 0;
    /**
     * Text and ring colour picked by updateDisplay; 0 means not yet computed, and updateTimeText
     * then calls updateDisplay before drawing.
     */
    public int colorOverride;
	public int stateCode;
    public String currentText;
    /**
     * Despite the name, holds a whole-second value that updateTimeText compares against, so the
     * tick sound plays only when the second changes.
     */
    public long elapsedMillis = 0L;
    public String defaultTimeText = "00:00.000";
    /**
     * Last value passed to updateTimeText, with null stored as 0.
     */
    public long displayMillis = 0L;
    public boolean forceText;
	public boolean active;
    public static TimerTable.TimerData currentTimer;
    public static TimerState timerState;
    public static TimerViewHolder currentTimerTask;
    public static DelayStartState delayStartState;
    public long lastTickTime;
    public long startTimeMillis;

    public HSTimerMaterialView timerView;
    public ConstraintLayout timerContainer;
    public TextView timerText;
    public TextView secondaryText;
    public TextView hoursSecondsLabel;
    public TextView secondsLabel;
    public TextView timerSetTitle;
    public TextView timerSetText;
    public TextView elapsedLabel;
    public TextView elapsedText;
    public TextView lapView;
    public TextView timerSeparator;
    public LinearLayout flipRepeatRow;
    public TextView flipRepeatCard;
    
    public boolean focusMode;
    public ImageButton editButton;
    public ImageButton resetButton;

    /**
     * Offsets added to the timer text position when updateFocusLayout places the repeat row.
     */
    public float dragStartX = 0.0F;
    public float dragStartY = 0.0F;
    public ValueAnimator animator;
	
	public boolean hasConstraintSet;
    public androidx.constraintlayout.widget.c constraintSet;
    public boolean buttonAdjusted;
    public int bottomButtonBottomMargin;
    public int editButtonBaseValue;
    public int buttonPaddingLeft;
    public int buttonPaddingTop;
    public int buttonPaddingRight;
    public int buttonPaddingBottom;

    /**
     * Set when the reset button's height, margin and padding below have been saved, so
     * restoreButtonLayouts restores them only after they were captured.
     */
    public boolean hasSavedButtonLayout;
    public int bottomBtnHeight;
    public int bottomMarginBase;
    public int savedPaddingLeft;
    public int savedPaddingTop;
    public int savedPaddingRight;
    public int savedPaddingBottom;

    public boolean hasPendingUpdate;
    public boolean animatingFlag;


    public static final class TimerData {
        public final String title;
        public final String subtitle;
        public final String hint;
        public final String detail;
        public final boolean enabled;
        public final int colorIndex;
        public final int sortOrder;

        public TimerData(String title, String subtitle, String hint, String detail,
                         boolean enabled, int colorIndex, int sortOrder) {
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
     * Sizes the timer view as the largest square that fits the container's inner width and its
     * inner height minus a 6 dp reserve, then centres it vertically with the reserve added to the
     * bottom margin. It does nothing when detached, in landscape, in compact layout or when
     * displayMode is not 0. A container of 2 px or less on either side is treated as not yet
     * measured: only layoutTimerCircle runs. Example at density 2: a 600×1000 inner area gives
     * reserve 12, diameter min(600, 988) = 600, spare height 388, top margin 194 and bottom margin
     * 194 + 12 = 206.
     */
    private void layoutTimerView3() {
        if (!i0() || d0() == null || timerView == null) return;
        if (hasNoTimerView() || ThemeColors.compactLayout || displayMode != 0) return;

        // The container is looked up lazily and cached, because this can run before it has been
        // assigned.
        if (timerContainer == null) {
            timerContainer = (ConstraintLayout) d0().findViewById(com.lansabex.stopwatch.R.id.timer_container);
        }
        if (timerContainer == null) return;

        int reservedBottomDp = (int) (U().getDisplayMetrics().density * 6.0f);

        int containerW = timerContainer.getWidth() - timerContainer.getPaddingLeft() - timerContainer.getPaddingRight();
        int containerH = timerContainer.getHeight() - timerContainer.getPaddingTop() - timerContainer.getPaddingBottom();

        if (containerW <= 2 || containerH <= 2) {
            layoutTimerCircle();
            return;
        }

        int maxSide = Math.max(1, containerW);
        int maxHeightWithReserve = Math.max(2, containerH - reservedBottomDp);
        int diameter = Math.max(2, Math.min(maxSide, maxHeightWithReserve));

        // Odd spare height goes to the bottom margin, because topMargin is the floor of half; e.g.
        // 5 spare px gives 2 on top and 3 below.
        int extraVertical = Math.max(0, containerH - diameter - reservedBottomDp);
        int topMargin = extraVertical / 2;
        int bottomMargin = (extraVertical - topMargin) + reservedBottomDp;

        ViewGroup.LayoutParams rawParams = timerView.getLayoutParams();
        // The constraint fields set below exist only on ConstraintLayout params, so any other
        // parent type leaves the view unchanged.
        if (!(rawParams instanceof ConstraintLayout.LayoutParams)) return;

        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) rawParams;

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

        params.width = diameter;
        params.height = diameter;

        params.G = 0.5f;
        params.H = 0.5f;

        timerView.setLayoutParams(params);
        // The delay-start layout and the circle are re-synced after the new size is set, so they
        // follow the resized view.
        syncDelayStartLayout();
        layoutTimerCircle();
    }

    /**
     * True only when attached and in landscape orientation; layoutTimerView3 and updateTimeText
     * use it to skip or switch the circle layout.
     */
    private boolean hasNoTimerView() {
        return i0() && U().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    private boolean isLandscapeMode() {
        return hasNoTimerView() && displayMode == 1 && !focusMode;
    }

    private boolean isPortraitActive() {
        return isLandscapeTextOnly() && !hasNoTimerView();
    }

    /**
     * Lets MainActivity compute the insets when it is the host; otherwise it combines system-bar
     * and display-cutout insets, and returns NONE when no insets are given.
     */
    private InsetsCompat onApplyWindowInsets(View v, InsetsType insets) {
        if (t() instanceof MainActivity) {
            return ((MainActivity) t()).computeStatusInsets(v, insets);
        }
        if (insets == null) return InsetsCompat.NONE;
        return insets.getInsets(InsetsType.Defaults.systemBars() | InsetsType.Defaults.displayCutout());
    }

    public static int getDisplayMode(TimerFragment2 fragment) {
        return fragment.displayMode;
    }

    public static HSTimerMaterialView getTimerView(TimerFragment2 fragment) {
        return fragment.timerView;
    }

    private boolean isRunningMode() {
        return !ThemeColors.compactLayout && displayMode == 1;
    }

    /**
     * Applies the stored constraint set only after hasConstraintSet marks it valid, then asks for
     * a new layout pass so the change shows.
     */
    private void applyConstraintSet() {
        if (hasConstraintSet && constraintSet != null && timerContainer != null) {
            constraintSet.c(timerContainer);
            timerContainer.requestLayout();
        }
    }

    /**
     * Puts both bottom buttons back to their saved height, bottom margin and padding. Each button
     * is restored only when its save flag is set, so unsaved zero values are never applied.
     * animatingFlag is cleared in every case.
     */
    private void restoreButtonLayouts() {
        if (editButton != null && buttonAdjusted) {
            ViewGroup.LayoutParams lp = editButton.getLayoutParams();
            if (lp instanceof ConstraintLayout.LayoutParams) {
                ConstraintLayout.LayoutParams b = (ConstraintLayout.LayoutParams) lp;
                b.height = editButtonBaseValue;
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

    private void notifyMainActivity() {
        if (!(t() instanceof MainActivity)) return;
        MainActivity activity = (MainActivity) t();
        // Passes whether displayMode is 1, together with the page index 2, so the activity can
        // show or hide its ad area for this mode.
        activity.applyAdVisibilityForMode(displayMode == 1, 2);
    }

    /**
     * Chooses the timer stored as selectedTimerId (default 1) and falls back to the first row when
     * that id is not found. With an empty table it either migrates old presets from the sw2
     * database or inserts one default timer. Each inserted timer gets the current maximum
     * sortOrder plus 1, so it is appended after the existing ones. The cursor is closed before the
     * view holder is built, so the holder works only from the TimerData copy.
     */
    public final void initTimer() {
        if (A() == null) {
            return;
        }

        TimerTable dbHelper = new TimerTable(ThemeColors.getDatabase(A()));
        Cursor cursor = dbHelper.query(TimerTable.TimerData.COLUMNS, null, null, null);
        SharedPreferences prefs = A().getSharedPreferences("timerPrefs", Context.MODE_PRIVATE);
        long selectedId = prefs.getLong("selectedTimerId", 1L);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            int idIndex = cursor.getColumnIndex("_id");
            if (idIndex != -1 && cursor.getInt(idIndex) == selectedId) {
                break;
            }
            cursor.moveToNext();
        }

        // Reaching the end means no row matched the saved id, so the first row is used; with an
        // empty cursor the count check below takes over.
        if (cursor.isAfterLast()) {
            cursor.moveToFirst();
        }
        if (cursor.getCount() > 0) {
            currentTimer = new TimerTable.TimerData(cursor);
        } else if (ThemeColors.databaseExists(A(), "sw2")) {
            List presets = ThemeColors.getPresetDatabase(A()).loadPresets();
            if (presets.isEmpty()) {
                TimerTable.TimerData defaultTimer = TimerTable.TimerData.fromBundle(createTimerBundle());
                defaultTimer.sortOrder = dbHelper.getMaxSortOrder() + 1;
                dbHelper.insert(defaultTimer);
                currentTimer = defaultTimer;
            } else {
                for (int i = 0; i < presets.size(); i++) {
                    // Preset times are divided by 1000 because buildTimerBundle is given seconds;
                    // e.g. 90000 becomes 90.
                    Bundle bundle = buildTimerBundle(((PresetDatabase.PresetOld) presets.get(i)).getLabel(), ((PresetDatabase.PresetOld) presets.get(i)).getTime() / 1000L);
                    TimerTable.TimerData timerData = TimerTable.TimerData.fromBundle(bundle);
                    timerData.sortOrder = dbHelper.getMaxSortOrder() + 1;
                    dbHelper.insert(timerData);
                    // Only the first migrated preset becomes current; the rest are just stored.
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
        currentTimerTask = new TimerViewHolder(currentTimer, this);
        currentTimerTask.setHost(t());
    }

    /**
     * Stacks a gradient base, an optional shine, a ring and a progress arc into one layered button
     * background, and returns null when detached or when either required drawable cannot be built.
     * The ring is inset further than the base by 32% of the bottom button height. Example: height
     * 100 gives swept 32, and if dpToPx(15) yields 30, the base is inset 30 and the ring 62 on
     * each side. The progress arc always fills the whole bounds.
     */
    public final Drawable createButtonBackground(int color) {
        if (A() == null) {
            return null;
        }
        Drawable baseGradient = createGradientBackground(color);
        Drawable ring = createRingDrawable(color);
        if (baseGradient == null || ring == null) {
            return null;
        }
        Drawable sweep = DrawableLoader2.getDrawable(A(), com.lansabex.stopwatch.R.drawable.start_btn_shine);
        Drawable progress = new ProgressArcDrawable(color);
        Drawable[] layers;
        boolean sweepLayer;
        int progressIndex;
        // Without the shine drawable the layer indexes shift down by one, so the ring is set at
        // index 1 and the progress arc at index 2.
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
        // The height is clamped to at least 1 so an unmeasured button still yields a non-negative
        // ring inset.
        int h = Math.max(1, getBottomButtonHeight());
        int dp = dpToPx(15);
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
     * Returns the width of mainText alone when there is no fullText. In combined mode it measures
     * both strings joined; otherwise it adds 28% of fullText's width. Example: main 200 and full
     * 100 give 200 + 28 = 228. The result is at least 1 only on that last path.
     */
    public final float measureTextWidth(TextPaint paint, String fullText, String mainText) {
        float mainWidth = measureTimeText(paint, mainText);
        if (fullText == null || fullText.isEmpty()) {
            return mainWidth;
        }
        if (ThemeColors.measureCombined) {
            return measureTimeText(paint, fullText + mainText);
        }
        float fullWidth = measureTimeText(paint, fullText);
        return Math.max(1.0f, mainWidth + (fullWidth * 0.28f));
    }

    /**
     * Picks a colour that stays readable on the background: when the timer colour equals the
     * background, dark colours are adjusted by 0.3 and light ones are replaced by their contrast
     * colour. It also writes the formatted limit into lapView. durationSeconds is unboxed, so it
     * must not be null.
     */
    public void updateDisplay(String title, Long durationSeconds) {
        MainActivity.currentTitle = title;
        // The activity title is changed only while the pager shows item 2, the page this
        // fragment's updates target.
        if (MainActivity.pager.getCurrentItem() == 2) {
            MainActivity.applyStatusBarStyle.setTitle(title);
        }
        int background = ThemeColors.backgroundColor;
        int timerColor = currentTimer.color;
        if (background == timerColor) {
            if (ThemeColors.isDarkColor(timerColor)) {
                colorOverride = ThemeColors.adjustColor(currentTimer.color, 0.3f);
            } else {
                colorOverride = ThemeColors.contrastColor(currentTimer.color);
            }
        } else {
            colorOverride = timerColor;
        }
        ThemeColors.setColoredText(ThemeColors.formatDuration(durationSeconds * 1000L), lapView, colorOverride, false);
        if (isFocusSettingVisible()) {
            updateFocusViews();
        }
        updateInfoText();
    }

    /**
     * Stores the latest text and value, updates the tick state, and then renders by displayMode;
     * each branch ends by sending the value, the limit in ms and the run/pause flags to the
     * progress view. When timerState is STOPPED those flags are forced to false, so the ring does
     * not draw an active state.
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
		ThemeColors.currentAccentColor = colorOverride;
        // The sign is dropped, so overtime values tick too; e.g. -2500 ms and 2500 ms both give
        // second 2.
        long remainingSeconds = Math.abs(valueMillis) / 1000L;
        if (timerState == TimerState.RUNNING) {
            // Play the tick once per new second while running, only when enabled
            // and the timer page (item 2) is shown.
            long second = remainingSeconds;
            // elapsedMillis is only updated when the tick actually plays, so returning to page 2
            // in a new second plays one tick at once.
            if (second != elapsedMillis && MainActivity.tickBeepEnabled) {
				if (MainActivity.resumed && MainActivity.pager.getCurrentItem() == 2) {
					elapsedMillis = second;
					ThemeColors.playTick(A());
				}
            }
        } else {
            // Outside RUNNING the second is kept in sync, so starting again does not tick for the
            // second already shown.
            elapsedMillis = remainingSeconds;
        }
        
        if (displayMode == 1) {
            if (isDelayStartPending()) {
                showDelayStart(getDelayStartMillis());
            } else {
                if (hasNoTimerView()) {
                    resetTimeDisplay();
                    updateSingleLine(text, flash);
                } else {
                    resetTimeDisplay();
                    updateMultiLine(text, flash);
                }
            }
            if (this.timerView != null) {
                HSTimerMaterialView hSTimerMaterialView = this.timerView;
                hSTimerMaterialView.currentMillis = valueMillis;
                if (timerState != TimerState.STOPPED) {
                    this.timerView.updateProgress(valueMillis, currentTimer.duration * 1000L, currentTimer.isRunning(), currentTimer.isPausing(), colorOverride, flash);
                } else {
                    this.timerView.updateProgress(valueMillis, currentTimer.duration * 1000L, false, false, colorOverride, flash);
                }
            }
            updateInfoText();
        } else if (displayMode == 2) {
            hideViews();
            resetTimeDisplay();
            resetAnimations();
            if (this.timerView != null) {
                HSTimerMaterialView hSTimerMaterialView = this.timerView;
                hSTimerMaterialView.currentMillis = valueMillis;
                if (timerState != TimerState.STOPPED) {
                    this.timerView.updateProgress(valueMillis, currentTimer.duration * 1000L, currentTimer.isRunning(), currentTimer.isPausing(), colorOverride, flash);
                } else {
                    this.timerView.updateProgress(valueMillis, currentTimer.duration * 1000L, false, false, colorOverride, flash);
                }
            }
        } else {
            resetTimeDisplay();
            resetAnimations();
            resetTextViews();
            // Landscape splits the time into main and secondary text, with the secondary view
            // given the main view's pixel size so both lines match.
            if (i0() && U().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (timerText != null) {
                    ThemeColors.setTimeText(text, timerText, flash);
                }
                if (timerSetText != null) {
                    String limitText = ThemeColors.formatDuration(currentTimer.duration * 1000L);
                    ThemeColors.setColoredText(limitText, timerSetText, colorOverride, false);
                }
                if (secondsLabel != null) {
                    secondsLabel.setTextColor(colorOverride);
                }
                if (secondaryText != null) {
                    if (timerText != null && timerText.getTextSize() > 0f) {
                        secondaryText.setTextSize(TypedValue.COMPLEX_UNIT_PX, timerText.getTextSize());
                    }
                    ThemeColors.setSecondaryText(text, secondaryText, colorOverride);
                }
            } else {
                if (timerText != null) {
                    ThemeColors.setColoredTimeText(text, timerText, colorOverride, flash);
                }
            }
            // Total planned time across the loops so far; e.g. a 60 s timer with loopCount 2 gives
            // 60 × 3 × 1000 = 180000 ms.
            long totalLimitMillis = currentTimer.duration * (currentTimer.loopCount + 1L) * 1000L;
            if (elapsedText != null) {
                long deadline = currentTimer.deadline;
                // Before the deadline the label shows time left in the total; after it, value is
                // added instead, so the label reads total elapsed.
                if (System.currentTimeMillis() < deadline) {
                    long remaining = totalLimitMillis - valueMillis;
                    ThemeColors.setColoredText(ThemeColors.formatDuration(remaining), elapsedText, colorOverride, false);
                } 
                else {
					// When the last of a finite number of loops is reached, one duration is taken
					// back off. loopTotal of 0 or -1 never triggers this. E.g. duration 60,
					// loopCount 3, loopTotal 3 gives 240000 + value − 60000.
					long totalLoop =  currentTimer.loopCount >= currentTimer.loopTotal && currentTimer.loopTotal != 0L && currentTimer.loopTotal != -1L ? currentTimer.duration * 1000L : 0L;
                    if (timerState != TimerState.STOPPED) {
                        long finish = totalLimitMillis + valueMillis - totalLoop;
                        ThemeColors.setColoredText(ThemeColors.formatDuration(finish), elapsedText, colorOverride, false);
                    } 
                    else {
                        ThemeColors.setColoredText(ThemeColors.formatDuration(0L), elapsedText, colorOverride, false);
                    }
                }
            }
            if (this.timerView != null) {
                HSTimerMaterialView hSTimerMaterialView = this.timerView;
                hSTimerMaterialView.currentMillis = valueMillis;
                if (timerState != TimerState.STOPPED) {
                    this.timerView.updateProgress(valueMillis, currentTimer.duration * 1000L, currentTimer.isRunning(), currentTimer.isPausing(), colorOverride, flash);
                } else {
                    this.timerView.updateProgress(valueMillis, currentTimer.duration * 1000L, false, false, colorOverride, flash);
                }
            }
            updateInfoText();
        }
    }

    /**
     * Returns "0 / 0" when no timer is loaded or it has no repeats. Otherwise the repeat count is
     * formatted, and marked as running while the state is RUNNING or PAUSED.
     */
    public final CharSequence getProgressText() {
        TimerTable.TimerData timer = currentTimer;
        if (timer == null) {
            return "0 / 0";
        }
        long loopTotal = timer.loopTotal;
        if (ThemeColors.hasRepeats(loopTotal)) {
            boolean running = timerState == TimerState.RUNNING || timerState == TimerState.PAUSED;
            return ThemeColors.formatRepeatProgress(currentTimer.loopCount, loopTotal, running);
        }
        return "0 / 0";
    }

    /**
     * Saves the STOPPED state and a zero remaining time to preferences, updates the shared static
     * state, and refreshes the home-screen widgets so they stop showing a countdown. It does
     * nothing at all while preferences is null.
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
            Context context = A();
            if (context != null) {
                TimerWidgetProvider.updateWidgets(context.getApplicationContext());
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
        timerContainer.setBackgroundColor(ThemeColors.backgroundColor);
        timerContainer.setClickable(true);
        // In focus mode a finger lift is always consumed: while the timer is active (per
        // isTimerActive2) nothing else happens, otherwise the tap is handled and a click is
        // reported. Outside focus mode only a lift with the focus setting visible is consumed. All
        // other events return false and pass on to the view.
        timerContainer.setOnTouchListener((v, event) -> {
            int action = event.getActionMasked();
            if (focusMode && action == MotionEvent.ACTION_UP) {
                if (isTimerActive2()) {
                    return true;
                }
                handleTapRelease();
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

    public final void updateFocusLayout() {
        layoutTimerText(dragStartX, dragStartY);
    }

    /**
     * Anchors the repeat row to the timer text, strips the card's background and padding so only
     * start-aligned text remains, then shifts the row by the given offsets. The horizontal
     * position is clamped at 0; e.g. a text left of 40 with dx -60 gives -20, which becomes 0. The
     * vertical offset is not clamped.
     */
    public final void layoutTimerText(float dx, float dy) {
        if (!hasRequiredViews()) {
            return;
        }

        if (flipRepeatRow.getLayoutParams() instanceof ConstraintLayout.LayoutParams) {
            ConstraintLayout.LayoutParams rowParams = (ConstraintLayout.LayoutParams) flipRepeatRow.getLayoutParams();
            rowParams.i = -1;
            rowParams.j = com.lansabex.stopwatch.R.id.txt_timer;
            rowParams.k = -1;
            rowParams.l = -1;
            rowParams.t = 0;
            rowParams.s = -1;
            rowParams.u = -1;
            rowParams.v = -1;
            rowParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            rowParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            rowParams.leftMargin = 0;
            rowParams.rightMargin = 0;
            rowParams.topMargin = 0;
            rowParams.bottomMargin = 0;
            rowParams.G = 0.0f;
            rowParams.H = 0.5f;
            flipRepeatRow.setLayoutParams(rowParams);
        }

        // The card sits in a LinearLayout row, so only LinearLayout params are resized to wrap
        // their content.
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
        return i0() && A() != null;
    }

    /**
     * Used in displayMode 2 so that only the progress view stays visible.
     */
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

    /**
     * Looks only at the shared static timerState, so every instance gives the same answer.
     */
    public final boolean isTimerActive() {
        return timerState == TimerState.RUNNING || timerState == TimerState.PAUSED;
    }

    @Override
    public void B0() {
		// Refreshes the display before teardown, then removes the system UI listener from the
		// window's decor view and unregisters the delay receiver ahead of the super call. If the
		// listener were left in place, the decor view would keep referring to this fragment.
		refreshDisplay();
		
		if (t() != null && t().getWindow() != null) {
            View decorView = t().getWindow().getDecorView();
            if (decorView != null) {
                decorView.setOnSystemUiVisibilityChangeListener(null);
            }
        }
        systemUiListener = null;
        unregisterDelayReceiver();
        super.B0();
    }

    @Override
    public void E0() {
        // Cancels any running animation after the super call, so its updates do not reach views
        // that are being torn down.
        super.E0();
        ValueAnimator runningAnimator = this.animator;
        if (runningAnimator != null) {
            runningAnimator.cancel();
        }
    }
}
