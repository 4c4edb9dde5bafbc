/*
 * Drives the timer page: it sizes and positions the timer view, labels and control buttons, builds
 * tinted button drawables, and turns start-button presses into pause, resume or start calls on the
 * TimerFragment held in container. Run state and the selected timer live in the static fields
 * timerState and currentTimer, so every instance reads the same values. Settings are stored in
 * SharedPreferences: run status and timer for the app widget, focus view mode and the UI lock
 * flag. Many layout steps are queued with post and postDelayed at 0, 120 and 260 ms, and each
 * queued run checks its guards again. The public static methods that take a TimerFragment2 only
 * forward to its private members or fields.
 */
package com.lansabex.stopwatch.timer;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.hardware.SensorEventListener;
import android.os.Vibrator;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import com.lansabex.stopwatch.CustomViewPager;
import com.lansabex.stopwatch.MainActivity;

import java.util.ArrayList;
import unnamed.ColorBlender;
import unnamed.DrawableLoader2;
import unnamed.DrawableTintHelper;
import unnamed.HostActivity;
import unnamed.ListenerHolder;
import unnamed.ThemeColors;
import unnamed.TimerState;
import unnamed.ViewUtils;

/**
 * Implements the touch, action and sensor listener interfaces; the click, widget-sync, layout and
 * icon-tint code below all reads the static timerState and currentTimer.
 */
public class TimerFragment2 extends Fragment implements View.OnTouchListener, ListenerHolder.ActionListener, SensorEventListener {

    // Timer run state
    public static TimerState timerState;
    // Metadata for the currently displayed/selected timer.
    public static TimerList.LapInfo currentTimer;

    /**
     * Read for TIMER_DELAY_START_TIME when a delay badge is built; if it is null,
     * buildButtonDrawable adds no badge.
     */
    public SharedPreferences preferences;
    /**
     * Passed as the third argument of updateTimeText when applyTimerLayout redraws
     * defaultTimeText.
     */
    public boolean forceText;
    public TextView centerNumberText;
    public ConstraintLayout timerContainer;
    public View bigTimeButtonBar;
    public TextView elapsedLabel;
    public TextView timerSetTitle;
    /**
     * Captured from centerNumberText by updateTextSizeCache; zero or less means nothing has been
     * captured yet, and applyTextSize then falls back to the view's current size.
     */
    public float baseTextSize;
    /**
     * When true, applyTimerLayout, refreshContainerInsets and scheduleResetLayout return early,
     * while the system bar passes run only in this mode.
     */
    public boolean focusMode;
    /**
     * Stops prepareConstraintSet from capturing timerContainer more than once.
     */
    public boolean hasConstraintSet;
    public androidx.constraintlayout.widget.c constraintSet;
    public boolean animatingFlag;
    public boolean hasPendingUpdate;
    public TextView timerText;
    public HSTimerMaterialView timerView;
    public int stateCode;
    public TimerFragment container;
    public int pendingState;
    public ImageView backgroundImage;
    public long lastTickTime;
    public int layoutState;
    /**
     * Guard in bindMoreViews, so the reset button's original geometry is recorded only on the
     * first call.
     */
    public boolean hasSavedButtonLayout;
    public TextView elapsedText;
    public int defaultButtonWidth;
    public int bottomBtnHeight;
    public int savedRightMargin;
    public int bottomMarginBase;
    public TextView timerSetText;
    public int baseMarginEnd;
    public Vibrator vibrator;
    /**
     * Saved under "tmUiLocked" by saveUiLockState; together with the "lockTmArray_0" preference it
     * blocks start-button presses.
     */
    public boolean isUiLocked;
    public int savedPaddingLeft;
    public int savedPaddingTop;
    public int savedPaddingRight;
    public int savedPaddingBottom;
    public ImageButton resetButton;
    public HostActivity hostActivity;
    /**
     * Saved under "tm_focus_view_mode"; the value 1 enables scheduleFocusLayout and the retro
     * press block, and any nonzero value sends configureTimerTextLayout to layoutLabels.
     */
    public int displayMode = 0;
    // Last displayed time text
    public String defaultTimeText = "00:00.000";
    // Last displayed elapsed time
    public long displayMillis = 0L;
    /**
     * Starts at -1 so the first check always differs; holds the identityHashCode of the last
     * centerNumberText whose size was cached.
     */
    public int lastTextViewHash = -1;

    /**
     * Immutable holder: all seven fields are final and are assigned only in the constructor.
     */
    public static final class TimerData {
        public final String title;
        public final String priority;
        public final String note;
        public final String details;
        public final boolean highlighted;
        public final int type;
        public final int color;

        public TimerData(String title, String priority, String note, String details, boolean highlighted, int type, int color) {
            this.title = title;
            this.priority = priority;
            this.note = note;
            this.details = details;
            this.highlighted = highlighted;
            this.type = type;
            this.color = color;
        }
    }

    // Applies current layout configuration to all child views
    private void applyTimerLayout() {
        // Does nothing unless i0() is true, focus mode is off and d0() returns a view.
        if (!i0() || focusMode || d0() == null) {
            return;
        }

        View root = d0();
        // The container is looked up once and cached; later calls reuse the cached view.
        if (timerContainer == null) {
            timerContainer = (ConstraintLayout) root.findViewById(com.lansabex.stopwatch.R.id.timer_container);
        }

        // Insets are requested on the root first and then on the container, before
        // applyDefaultInsets applies its values.
        ViewUtils.requestApplyInsets(root);

        ConstraintLayout layout = timerContainer;
        if (layout != null) {
            ViewUtils.requestApplyInsets(layout);
        }
        applyDefaultInsets();

        updateVisibility();
        refreshFragment();

        // Redraws the last shown text with its millis; the fallback runs only when defaultTimeText
        // is null, and it formats the timer's duration times 1000, clamped at zero, so a duration
        // of 90 gives 90000 ms.
        String text = defaultTimeText;
        if (text != null) {
            updateTimeText(text, displayMillis, forceText);
        } else {
            TimerList.LapInfo timer = currentTimer;
            if (timer != null) {
                long total = Math.max(0L, timer.duration * 1000L);
                updateTimeText(ThemeColors.formatMillis(total), total, false);
            }
        }

        // Queues resetCounters passes once this layout pass is done.
        scheduleResetLayout();
    }

    // Short scale pulse on the time text
    private void pulseTimerText() {
        View text = timerText;
        if (text == null) {
            return;
        }
        // Cancelling the old animation and resetting rotation and scale makes each pulse start
        // from 1.0, so fast repeated pulses do not stack; one pulse grows to 1.12 in 120 ms and
        // shrinks back in 180 ms.
        text.animate().cancel();
        timerText.setRotationX(0.0f);
        timerText.setScaleX(1.0f);
        timerText.setScaleY(1.0f);
        timerText.animate()
                .scaleX(1.12f)
                .scaleY(1.12f)
                .setDuration(120L)
                .withEndAction(() -> {
                    // The field is read again when the end action runs, because it may be null by
                    // then.
                    View current = timerText;
                    if (current == null) {
                        return;
                    }
                    current.animate()
                            .scaleX(1.0f)
                            .scaleY(1.0f)
                            .setDuration(180L)
                            .start();
                })
                .start();
    }

    // Builds a button drawable, optionally layered with a shine and a delay-start badge
    private Drawable buildButtonDrawable(int resId, Integer tint, boolean withShine, boolean withDelayBadge) {
        // Returns null when A() is null or the resource does not load; callers must accept a null
        // drawable.
        if (A() == null) {
            return null;
        }
        Drawable drawable = DrawableLoader2.getDrawable(A(), resId);
        if (drawable == null) {
            return null;
        }
        // Retro start and pause drawables are wrapped and tinted with SRC_IN, which replaces their
        // colour; all others get a MULTIPLY filter, which darkens them by the tint. mutate() keeps
        // the tint from reaching other users of the same resource.
        boolean isRetro = resId == com.lansabex.stopwatch.R.drawable.start_retro_btn
                || resId == com.lansabex.stopwatch.R.drawable.pause_retro_btn;
        Drawable base;
        if (isRetro) {
            base = DrawableTintHelper.wrap(drawable.mutate());
        } else {
            base = drawable.mutate();
        }
        if (tint != null) {
            PorterDuff.Mode mode = isRetro ? PorterDuff.Mode.SRC_IN : PorterDuff.Mode.MULTIPLY;
            if (isRetro) {
                DrawableTintHelper.setTint(base, tint);
                DrawableTintHelper.setTintMode(base, mode);
            }
            base.setColorFilter(tint.intValue(), mode);
        } else {
            // A null tint clears any color filter on the base.
            base.clearColorFilter();
        }
        ArrayList<Drawable> layers = new ArrayList<>();
        layers.add(base);
        if (withShine) {
            Drawable shine = DrawableLoader2.getDrawable(A(), com.lansabex.stopwatch.R.drawable.start_btn_shine);
            if (shine != null) {
                layers.add(shine.mutate());
            }
        }
        if (withDelayBadge) {
            SharedPreferences prefs = preferences;
            if (prefs != null) {
                // The stored delay is rounded and clamped to at least 1, so a stored 0 shows 1;
                // the default is 3.
                int delaySeconds = Math.max(1, Math.round(prefs.getLong("TIMER_DELAY_START_TIME", 3L)));
                // The badge follows the button tint, or uses resolveAccentColor when there is no
                // tint.
                int badgeColor = tint != null ? tint.intValue() : resolveAccentColor();
                layers.add(new DelayBadgeDrawable(delaySeconds, badgeColor, getTintColor()));
            }
        }
        // With only the base layer, that drawable is returned as is and no LayerDrawable is built.
        if (layers.size() == 1) {
            return layers.get(0);
        }
        LayerDrawable layered = new LayerDrawable(layers.toArray(new Drawable[0]));
        if (withDelayBadge && !layers.isEmpty()) {
            // Keep the badge in the top-left corner of the button
            int buttonSize = Math.round(U().getDimensionPixelSize(com.lansabex.stopwatch.R.dimen.bottom_btn_height) * 1.18f);
            int inset = dpToPx(3);
            int farInset = Math.max(inset, buttonSize - inset - dpToPx(22));
            layered.setLayerInset(layers.size() - 1, inset, inset, farInset, farInset);
        }
        return layered;
    }

    // Reapplies insets when fragment becomes visible again (e.g. swipe-back from viewer)
    private void refreshContainerInsets() {
        // Returns when hasNoTimerView() is true or focus mode is on, as well as when no container
        // is cached.
        if (!i0() || timerContainer == null || hasNoTimerView() || focusMode) {
            return;
        }
        ViewUtils.requestApplyInsets(timerContainer);
        applyDefaultInsets();
    }

    // Sizes the set/elapsed labels to the available height; retries once the view is measured
    private void configureTimerTextLayout() {
        // Only runs when hasNoTimerView() is true; other display modes or focus mode are sent to
        // layoutLabels.
        if (!i0() || d0() == null || !hasNoTimerView()) {
            return;
        }

        if (displayMode != 0 || focusMode) {
            layoutLabels();
            return;
        }

        View root = d0();
        int rootHeight = root.getHeight();
        // Before the first layout the height is 0, so the method posts itself again; there is no
        // retry limit, and each run checks the guards again.
        if (rootHeight <= 0) {
            root.post(this::configureTimerTextLayout);
            return;
        }

        // compact is 0 at 500 dp or more and reaches 1 at 240 dp. Example: 370 dp gives 0.5, so
        // label size 10.775, elapsed size 27.1, top padding dpToPx(3), bottom padding dpToPx(47)
        // and line spacing -dpToPx(6).
        float rootHeightDp = rootHeight / U().getDisplayMetrics().density;
        float compact = 0f;
        if (rootHeightDp < 500f) {
            compact = Math.min(1f, Math.max(0f, (500f - rootHeightDp) / 260f));
        }

        float labelTextSize = 11f - (0.45f * compact);
        float elapsedTextSize = 28f - (1.8f * compact);
        int elapsedTopPadding = dpToPx(Math.round(2f * compact) + 2);
        int elapsedBottomPadding = dpToPx(Math.round(34f * compact) + 30);
        float timeLineSpacing = -dpToPx(Math.round(compact * 8f) + 2);

        // The boolean tells the set-side views from the elapsed-side views; both pairs get the
        // same sizes.
        styleLabel(timerSetTitle, true, labelTextSize, timeLineSpacing);
        styleLabel(elapsedLabel, false, labelTextSize, timeLineSpacing);
        styleTimeView(timerSetText, true, elapsedTextSize, elapsedTopPadding, elapsedBottomPadding, timeLineSpacing);
        styleTimeView(elapsedText, false, elapsedTextSize, elapsedTopPadding, elapsedBottomPadding, timeLineSpacing);
    }

    /**
     * Builds an oval that runs top to bottom from the colour lightened by 0.3, through the colour,
     * to the colour darkened, with a 1 dp stroke of the colour blended toward black by 0.45.
     */
    private Drawable createGradDrawable(int color) {
        GradientDrawable drawable = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{ThemeColors.lighten(color, 0.3), color, ThemeColors.darken(color)});
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setStroke(dpToPx(1), ColorBlender.blend(color, Color.BLACK, 0.45f));
        return drawable;
    }

    // Measures text width; in retro style every run of digits gets extra spacing and "+" is narrowed
    private float measureSpacedText(TextPaint paint, String text) {
        // Example at text size 20: in "12+3" each digit run is measured plus an 11.2 gap, and "+"
        // counts at 0.48 of its width; the result is never below 1.
        if (ThemeColors.retroStyle && text != null) {
            float digitGap = paint.getTextSize() * 0.56f;
            float width = 0.0f;
            for (int i = 0; i < text.length(); i++) {
                if (!Character.isDigit(text.charAt(i))) {
                    String symbol = String.valueOf(text.charAt(i));
                    width += "+".equals(symbol) ? paint.measureText(symbol) * 0.48f : paint.measureText(symbol);
                } else {
                    int end;
                    for (end = i; end < text.length() && Character.isDigit(text.charAt(end)); end++) {
                    }
                    width = width + paint.measureText(text.substring(i, end)) + digitGap;
                    // Setting i to end - 1 lets the loop increment land on the first non-digit
                    // after the run.
                    i = end - 1;
                }
            }
            return Math.max(1.0f, width);
        }
        return Math.max(1.0f, paint.measureText(text == null ? "" : text));
    }

    private void saveFocusViewMode() {
        // When t() is null nothing is saved; apply() writes the edit asynchronously.
        if (t() == null) {
            return;
        }
        SharedPreferences.Editor editor = t().getPreferences(Context.MODE_PRIVATE).edit();
        editor.putInt("tm_focus_view_mode", displayMode);
        editor.apply();
    }

    /**
     * Static forwarders like this one just delegate to the private member of the given instance.
     */
    public static void resendTimerUpdateOf(TimerFragment2 this2) {
        this2.resendTimerUpdate();
    }

    // Restores the timer view's centered constraints
    private void centerTimerView() {
        // Runs only when timerView exists and hasNoTimerView() is false; params that are not
        // ConstraintLayout.b are left unchanged.
        if (timerView == null || hasNoTimerView()) {
            return;
        }
        ViewGroup.LayoutParams params = timerView.getLayoutParams();
        if (!(params instanceof ConstraintLayout.b)) {
            return;
        }
        ConstraintLayout.b constraintParams = (ConstraintLayout.b) params;
        constraintParams.i = 0;
        constraintParams.j = -1;
        constraintParams.k = -1;
        constraintParams.l = 0;
        constraintParams.leftMargin = 0;
        constraintParams.topMargin = 0;
        constraintParams.rightMargin = 0;
        constraintParams.bottomMargin = 0;
        constraintParams.H = 0.5f;
        timerView.setLayoutParams(constraintParams);
        // Dependent layout is done again after the new params are set, so the delay-start views
        // and the timer view follow the moved position.
        syncDelayStartLayout();
        layoutTimerView();
    }

    // Writes current run state to shared preferences for the app widget.
    private void refreshDisplay() {
        Context context = A();
        TimerList.LapInfo timer = currentTimer;
        if (context == null) {
            return;
        }
        // The widget reads the "timerPrefs" file; a null state is saved as the text "null", and
        // with no selected timer the earlier id and colour stay in place.
        SharedPreferences.Editor editor = context.getSharedPreferences("timerPrefs", Context.MODE_PRIVATE).edit();
        editor.putString("timerStatus", String.valueOf(timerState));
        if (timer != null) {
            editor.putLong("selectedTimerId", timer.id);
            editor.putInt("selectedTimerColor", timer.color);
        }
        editor.apply();
        TimerWidgetProvider.updateAllWidgets(context.getApplicationContext());
    }

    public static Vibrator vibratorOf(TimerFragment2 this2) {
        return this2.vibrator;
    }

    private Drawable createRingDrawable(int color) {
        // The ring uses the colour darkened twice.
        int ringColor = ThemeColors.darken(ThemeColors.darken(color));
        return new TimerIconDrawable(ringColor);
    }

    /**
     * hostActivity must not be null here.
     */
    private void saveUiLockState() {
        hostActivity.getPreferences(Context.MODE_PRIVATE)
                .edit()
                .putBoolean("tmUiLocked", isUiLocked)
                .apply();
    }

    public static SharedPreferences preferencesOf(TimerFragment2 this2) {
        return this2.preferences;
    }

    // Caches the original text size once per text view instance
    private void updateTextSizeCache() {
        // identityHashCode tells TextView instances apart, so a newly inflated view has its size
        // captured again, while the same view keeps its first size.
        if (centerNumberText != null) {
            int viewHash = System.identityHashCode(centerNumberText);
            if (lastTextViewHash != viewHash) {
                lastTextViewHash = viewHash;
                baseTextSize = centerNumberText.getTextSize();
            }
        }
    }

    private void scheduleFocusLayout() {
        // Runs only in display mode 1, outside focus mode, while attached; the task is posted to
        // the first of bigTimeButtonBar, backgroundImage or timerContainer that exists.
        if (focusMode || displayMode != 1 || !isAttached()) {
            return;
        }
        View view = bigTimeButtonBar != null ? bigTimeButtonBar : backgroundImage;
        if (view == null) {
            view = timerContainer;
        }
        if (view == null) {
            return;
        }
        view.post(() -> {
            // The guards are checked again because the mode may change between post and run; the
            // position is set first, then styles, the button bar, info text and counters.
            if (!isAttached() || focusMode || displayMode != 1) {
                return;
            }
            if (isFocusSettingVisible()) {
                updateFocusLayout();
            } else {
                layoutStartButton();
            }
            refreshControlStyles();
            updateBigTimeButtonBar();
            updateInfoText();
            resetCounters();
        });
    }

    public static void applyTextSizeOf(TimerFragment2 this2) {
        this2.applyTextSize();
    }

    private void layoutStartButton() {
        if (backgroundImage == null) {
            return;
        }
        // In portrait, when not in running mode, the layout goes to layoutControlButtons.
        if (isPortraitActive() && !isRunningMode()) {
            layoutControlButtons();
            return;
        }
        ViewGroup.LayoutParams params = backgroundImage.getLayoutParams();
        if (!(params instanceof ConstraintLayout.b)) {
            return;
        }
        ConstraintLayout.b constraintParams = (ConstraintLayout.b) params;
        constraintParams.i = -1;
        constraintParams.j = -1;
        constraintParams.k = -1;
        constraintParams.l = 0;
        constraintParams.t = 0;
        constraintParams.s = -1;
        constraintParams.u = -1;
        constraintParams.v = 0;
        constraintParams.leftMargin = 0;
        constraintParams.topMargin = 0;
        constraintParams.rightMargin = 0;
        // The bottom margin comes from getDensityScaledSize; all other margins are zero.
        constraintParams.bottomMargin = getDensityScaledSize();
        // In running mode the button is a square of getBottomButtonHeight and its alpha goes back
        // to 1.
        if (isRunningMode()) {
            constraintParams.height = constraintParams.width = getBottomButtonHeight();
            backgroundImage.setLayoutParams(constraintParams);
            backgroundImage.setAlpha(1.0f);
            return;
        }
        int baseHeight = U().getDimensionPixelSize(com.lansabex.stopwatch.R.dimen.bottom_btn_height);
        int baseWidth = U().getDimensionPixelSize(com.lansabex.stopwatch.R.dimen.bottom_btn_width);
        // Example at density 1: a base height of 56 gives max(24, round(45.92)) = 46 when a timer
        // view exists, and the full 56 otherwise; only the colourful theme makes a square, while
        // other themes use the base width and height.
        int sizeOffset = (int) (U().getDisplayMetrics().density * 24.0f);
        int targetSize;
        if (hasNoTimerView()) {
            targetSize = baseHeight;
        } else {
            targetSize = Math.max(sizeOffset, Math.round(baseHeight * 0.82f));
        }

        boolean squareButton = ThemeColors.colorfulTheme;
        constraintParams.width = squareButton ? targetSize : baseWidth;
        constraintParams.height = squareButton ? targetSize : baseHeight;
        backgroundImage.setLayoutParams(constraintParams);
    }

    // Start/pause/resume depending on the current run state
    private void handleStartButtonClick() {
        // In retro style, in focus mode and display mode 1, presses are ignored while the timer is
        // not stopped, without any vibration.
        if (ThemeColors.retroStyle && focusMode && displayMode == 1 && timerState != TimerState.STOPPED) {
            return;
        }
        // The 40 ms vibration happens before the lock check, so a locked press still vibrates.
        if (MainActivity.vibrationEnabled) {
            Vibrator currentVibrator = vibrator;
            if (currentVibrator != null) {
                currentVibrator.vibrate(40L);
            }
        }
        // RUNNING pauses and saves, PAUSED resumes, and any other state, null included, goes to
        // restoreTimerState.
        if (CustomViewPager.timerPageSelected || focusMode) {
            if (isUiLocked && hostActivity.getPreferences(Context.MODE_PRIVATE).getBoolean("lockTmArray_0", false)) {
                showLockedMessage();
                return;
            }
            if (timerState == TimerState.RUNNING) {
                stopTimerAndSave();
                return;
            }
            if (timerState == TimerState.PAUSED) {
                restoreAfterResume();
                return;
            }
            restoreTimerState();
        }
    }

    /**
     * Applies the system bar style three times, at 0, 120 and 260 ms, and only in focus mode.
     */
    private void scheduleSystemBarStyle(Window window, View view) {
        if (!focusMode) {
            return;
        }
        view.post(() -> applySystemBarStyle(window, view));
        view.postDelayed(() -> applySystemBarStyle(window, view), 120L);
        view.postDelayed(() -> applySystemBarStyle(window, view), 260L);
    }

    public static void applyTextStyleOf(TimerFragment2 this2) {
        this2.applyTextStyle();
    }

    private void prepareConstraintSet() {
        // The first snapshot is kept: later calls do nothing even if timerContainer changes, and
        // the c instance is filled from it by f.
        if (this.hasConstraintSet || this.timerContainer == null) {
            return;
        }
        this.constraintSet = new androidx.constraintlayout.widget.c();
        this.constraintSet.f(this.timerContainer);
        this.hasConstraintSet = true;
    }

    private void scheduleHideSystemBars() {
        if (!focusMode || !i0()) {
            return;
        }
        View view = timerContainer;
        if (view == null) {
            // Uses d0() when no container is cached; hideSystemBars then runs at 0, 120 and 260
            // ms.
            view = d0();
        }
        if (view != null) {
            view.post(this::hideSystemBars);
            view.postDelayed(this::hideSystemBars, 120L);
            view.postDelayed(this::hideSystemBars, 260L);
        }
    }

    public static void applyIconDrawableOf(TimerFragment2 this2) {
        this2.applyIconDrawable();
    }

    // Applies text size to text view based on zoom state
    private void applyTextSize() {
        // applyTextStyle runs first and sets the base size, then this method may replace it.
        // Example: with no progress ring and a radius of 280, the size becomes max(base, 80).
        applyTextStyle();
        if (centerNumberText == null || timerView == null) {
            return;
        }
        float size = baseTextSize > 0.0f ? baseTextSize : centerNumberText.getTextSize();
        if (hasProgressRing()) {
            float largeTextSize = getLargeStrokeWidth();
            if (largeTextSize > 0.0f) {
                size = largeTextSize;
            }
        } else if (timerView.getRadius() > 0.0f) {
            // Scale to a fraction of view radius
            size = Math.max(size, timerView.getRadius() / 3.5f);
        }
        if (size > 0.0f) {
            centerNumberText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }

    // Remembers the reset button's original size, margins and padding
    private void bindMoreViews() {
        // Without ConstraintLayout.b params, the size comes from the dimen resources and the
        // margins are zero; padding is recorded in both cases.
        if (resetButton != null && !hasSavedButtonLayout) {
            ViewGroup.LayoutParams params = resetButton.getLayoutParams();
            if (params instanceof ConstraintLayout.b) {
                ViewGroup.MarginLayoutParams constraintParams = (ConstraintLayout.b) params;
                defaultButtonWidth = constraintParams.width;
                bottomBtnHeight = constraintParams.height;
                savedRightMargin = constraintParams.rightMargin;
                bottomMarginBase = constraintParams.bottomMargin;
                baseMarginEnd = constraintParams.getMarginEnd();
            } else {
                defaultButtonWidth = U().getDimensionPixelSize(com.lansabex.stopwatch.R.dimen.bottom_btn_width);
                bottomBtnHeight = U().getDimensionPixelSize(com.lansabex.stopwatch.R.dimen.bottom_btn_height);
                savedRightMargin = 0;
                bottomMarginBase = 0;
                baseMarginEnd = 0;
            }
            savedPaddingLeft = resetButton.getPaddingLeft();
            savedPaddingTop = resetButton.getPaddingTop();
            savedPaddingRight = resetButton.getPaddingRight();
            savedPaddingBottom = resetButton.getPaddingBottom();
            hasSavedButtonLayout = true;
        }
    }

    private void stopTimerAndSave() {
        TimerList.LapInfo selectedTimer = currentTimer;
        // currentTimer is read before ensureTimerFragment is called, and container has to be set
        // up before pauseTimer uses it.
        ensureTimerFragment();
        container.pauseTimer(selectedTimer);
        timerView.postInvalidate();
        // Syncs the widget after the pause; the pause feedback and the lock restore follow only if
        // their flags are set.
        refreshDisplay();

        if (MainActivity.pauseFeedbackEnabled) {
            ThemeColors.onTimerPaused(A());
        }
        if (isUiLocked) {
            restoreLockState(t().getPreferences(Context.MODE_PRIVATE));
        }
    }

    private void scheduleResetLayout() {
        // Uses the same guards as configureTimerTextLayout, and does nothing in focus mode.
        if (!i0() || d0() == null || !hasNoTimerView() || focusMode) {
            return;
        }
        View root = resetButton != null ? resetButton : d0();
        if (root != null) {
            root.post(this::resetCounters);
            root.postDelayed(this::resetCounters, 120L);
            root.postDelayed(this::resetCounters, 260L);
        }
    }

    public static int computeTempValue(TimerFragment2 this2, int value) {
        return this2.dpToPx(value);
    }

    // Applies display mode state to the center text view
    private void applyTextStyle() {
        if (centerNumberText == null || timerView == null) {
            return;
        }

        // The size is cached before this method changes it; clearing the compound drawables also
        // removes the icon that applyIconDrawable sets.
        updateTextSizeCache();
        centerNumberText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        centerNumberText.setGravity(Gravity.CENTER_HORIZONTAL);
        centerNumberText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        centerNumberText.setIncludeFontPadding(false);
        centerNumberText.setCompoundDrawablePadding(getStrokeWidthPx());

        if (!ThemeColors.colorfulTheme) {
            centerNumberText.setTextColor(0x8C000000);
        } else {
            centerNumberText.setTextColor(ThemeColors.textColor);
        }

        // With a progress ring, a positive small stroke width replaces the cached size; a size of
        // zero or less is not applied.
        float textSize = baseTextSize;
        if (hasProgressRing()) {
            float smallTextSize = getSmallStrokeWidth();
            if (smallTextSize > 0.0f) {
                textSize = smallTextSize;
            }
        }
        if (textSize > 0.0f) {
            centerNumberText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
    }

    private void layoutHalfButton(int bottomMargin) {
        if (backgroundImage == null) {
            return;
        }

        ViewGroup.LayoutParams params = backgroundImage.getLayoutParams();
        if (!(params instanceof ConstraintLayout.b)) {
            return;
        }

        ConstraintLayout.b constraintParams = (ConstraintLayout.b) params;
        // Makes a square of getBottomButtonHeight with the given bottom margin, and sets L and the
        // start and end margins to zero.
        constraintParams.width = getBottomButtonHeight();
        constraintParams.height = getBottomButtonHeight();
        constraintParams.i = -1;
        constraintParams.j = -1;
        constraintParams.k = -1;
        constraintParams.l = 0;
        constraintParams.t = 0;
        constraintParams.s = -1;
        constraintParams.u = -1;
        constraintParams.v = 0;
        constraintParams.L = 0.0f;
        constraintParams.bottomMargin = bottomMargin;
        constraintParams.leftMargin = 0;
        constraintParams.rightMargin = 0;
        constraintParams.setMarginStart(0);
        constraintParams.setMarginEnd(0);
        backgroundImage.setLayoutParams(constraintParams);
    }

    private void scheduleTimerRefresh() {
        if (!i0() || d0() == null) {
            return;
        }
        // The system UI is updated first, then applyTimerLayout is queued now and again at 120 ms.
        if (t() instanceof MainActivity) {
            ((MainActivity) t()).updateSystemUi();
        }
        View parentView = d0();
        parentView.post(this::applyTimerLayout);
        parentView.postDelayed(this::applyTimerLayout, 120L);
    }

    /**
     * Forwards to getArcProgress.
     */
    public static float getTempFloat(TimerFragment2 this2) {
        return this2.getArcProgress();
    }

    private void applyIconDrawable() {
        if (centerNumberText == null) {
            return;
        }

        Drawable drawable = DrawableLoader2.getDrawable(A(), com.lansabex.stopwatch.R.drawable.baseline_timelapse_24);
        if (drawable == null) {
            return;
        }

        int iconSize;
        // Example without a ring at density 2 with radius 300: 300 / 6.2 gives 48, clamped to 40
        // to 52 px, so 48; without a positive radius the size is 24 dp.
        if (hasProgressRing()) {
            iconSize = (int) getSmallStrokeWidth();
        } else {
            iconSize = (int) (24 * U().getDisplayMetrics().density);
            if (timerView != null && timerView.getRadius() > 0.0f) {
                iconSize = Math.max(
                        (int) (20 * U().getDisplayMetrics().density),
                        Math.min((int) (26 * U().getDisplayMetrics().density), (int) (timerView.getRadius() / 6.2f))
                );
            }
        }
        // setCompoundDrawables uses these bounds as given, so they have to be set first.
        drawable.setBounds(0, 0, iconSize, iconSize);

        // The icon is tinted translucent black in non-colourful themes and with the selected
        // timer's colour otherwise; mutate() keeps the tint on this copy.
        if (!ThemeColors.colorfulTheme) {
            drawable.mutate().setTint(0x8C000000);
        } else {
            drawable.mutate().setTint(currentTimer.color);
        }

        centerNumberText.setCompoundDrawables(null, drawable, null, null);
        centerNumberText.setCompoundDrawablePadding(getStrokeWidthPx());
    }
}
