/*
 * Drives the stopwatch screen: it turns an elapsed time into a sized, coloured multi-line
 * spannable, starts the timer thread and service, restores a delayed-start countdown from
 * SharedPreferences, and shows slide-to-act dialogs and a layout picker. Two static fields, state
 * and delayStartState2, are shared by every instance; startTimer sets state to RUNNING and
 * updateTimeText2 reads it to choose the retro text colour. Delayed start is stored under the
 * DELAY_START_STATE, DELAY_START_TIME and START_TIME keys. restoreDelayStart and startTimer read
 * prefs without a null check, so prefs must be assigned before they run; getDelayStartState alone
 * tolerates a null prefs. focusViewMode selects the layout: 1 is text only, 2 is analog only, and
 * any other value is hybrid.
 */
package com.lansabex.stopwatch;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.hardware.SensorEventListener;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import com.ncorti.slidetoact.SlideToActView;

import java.util.ArrayList;
import java.util.List;
import unnamed.InsetsType;
import unnamed.ThemeColors;
import unnamed.HostActivity;
import unnamed.AnalyticsLogger;
import unnamed.LayoutOption;
import unnamed.ViewUtils;
import unnamed.InsetsCompat;
import unnamed.AlertDialogBuilder;
import unnamed.ElapsedTimer;
import unnamed.DelayStartState;
import unnamed.StopwatchState;

public class StopwatchFragment extends Fragment implements View.OnTouchListener, SensorEventListener {

    /**
     * Static, so every fragment instance and any other class reads the same value; startTimer sets
     * it to RUNNING on the first start.
     */
    public static StopwatchState state;
    /**
     * Refreshed from the DELAY_START_STATE pref on each restoreDelayStart and startTimer call
     * rather than kept in sync otherwise.
     */
    public static DelayStartState delayStartState2;

    public ElapsedTimer elapsedTimer;
    public TextView timeText;
    public HSWMaterialView stopwatchView;
    public DelayStartArcView delayArcView;
    public TextView centerNumber;
    /**
     * Boxed; callers such as restoreDelayStart and the layout picker treat null as 0 ms before
     * calling updateDisplay.
     */
    public Long elapsedMillis;
    public Thread timerThread;
    public TextView currentLapView;
    public ImageButton lapButton;
    public ImageButton resetButton;
    public ImageView startPauseButton;

    public int baseBottomPaddingTop;
    public int baseRightMarginEnd;

    public FrameLayout stopwatchContainer;
    public Long elapsed;
    public int lapCount = 0;
    public boolean bottomBarShown;
    public boolean delayPending;

    public int bottomMargin, bottomBtnHeight, leftPadding;
    public int replayPaddingRight, bottomPadding2, lapIndex;

    /**
     * Holds the focus-mode slide dialog only while it exists; its dismiss listener sets it back to
     * null, so showDelaySlideDialog can tell whether one is already up.
     */
    public Dialog unlockDialog;

    public long currentLapTime;

    public boolean focusMode;
    /**
     * Read as 1 for text only and 2 for analog only, with every other value meaning hybrid;
     * showLayoutPicker maps these to list rows 0, 1 and 2.
     */
    public int focusViewMode = 0;

    public SharedPreferences prefs;
    /**
     * Returned by getScale, which the retro digit spans receive as a method reference, so a change
     * here is seen on their next draw.
     */
    public float animScale = 1f;

    public long delayStartSeconds;

    public HostActivity hostActivity;
    public Context context;

    /**
     * Cuts the formatted string at fixed offsets, expecting "hh:mm:ss" in the first 8 characters
     * and treating anything after index 8 as a third line. For "00:05:07" outside retro style,
     * timeStr is "05", full is "05\n07", hEnd 2, mStart 3 and mEnd 5. With hours, "01:02:03" gives
     * the first line "01:02", so hours and minutes share one line and seconds sit below.
     */
    public final void updateTimeText2(long time) {
        if (timeText == null) return;

        final String str = ThemeColors.formatElapsed(time);
        final String h = str.substring(0, 2);
        final String m = str.substring(3, 5);
        final String s = str.substring(6, 8);
        // A string of exactly 8 characters leaves cs empty, and then neither the third line nor
        // its spans are added.
        final String cs = str.length() > 8 ? str.substring(8) : "";
        final boolean noCs = cs.isEmpty();
        final int hours = Integer.parseInt(h);
        final int minutes = Integer.parseInt(m);
        final boolean hasHours = hours > 0;
        // Retro style without hours inserts a spacer line: separator "\n \n" turns "05" and "07"
        // into "05\n \n07", so headerStart is 3 (the space), headerEnd 4, mStart 5 and mEnd 7.
        final boolean compactRetroLayout = ThemeColors.retroStyle && !hasHours;
        final String timeStr = hasHours ? h + ":" + m : m;
        final String separator = compactRetroLayout ? "\n \n" : "\n";

        final String full = noCs ? timeStr + separator + s : timeStr + separator + s + "\n" + cs;

        final int hEnd = timeStr.length();
        // The header indices stay -1 outside the compact retro layout and are only used inside the
        // compactRetroLayout branch below.
        final int headerStart = compactRetroLayout ? hEnd + 1 : -1;
        final int headerEnd = compactRetroLayout ? headerStart + 1 : -1;
        final int mStart = hEnd + separator.length();
        // mStart..mEnd spans the seconds digits, since its length comes from s.
        final int mEnd = mStart + s.length();
        // The +1 steps over the newline that separates seconds from the trailing part.
        final int csStart = noCs ? -1 : mEnd + 1;
        final int csEnd = noCs ? -1 : csStart + cs.length();

        View page = getView() != null ? getView().findViewById(com.lansabex.stopwatch.R.id.stopwatch_container) : null;
        int pageW = getWidthOrFallback(page, timeText);
        int pageH = page != null ? page.getHeight() : timeText.getHeight();
        float density = getResources().getDisplayMetrics().density;
        // Side padding is 7% of the page width, but at least 16dp: a 1080px page at density 2.75
        // gives max(75, 44) = 75, so safeW is 930.
        int sidePad = Math.max((int) (pageW * 0.07f), (int) (16f * density));
        // The floor of 1 keeps the usable width positive even if the page has not been laid out
        // yet.
        int safeW = Math.max(1, pageW - 2 * sidePad);

        int availW = safeW;
        int availH = pageH;

        // Widths are measured at a 100px reference size and scaled afterwards
        TextPaint regularPaint = new TextPaint(timeText.getPaint());
        regularPaint.setFakeBoldText(false);
        regularPaint.setTextSize(100f);
        // Because text width grows linearly with size, availW * 100 / width below is the size at
        // which the text exactly fills the row; 930px over a 280px measure gives 332px.
        float regularTotal = measureTextWidth(regularPaint, timeStr);

        TextPaint boldPaint = new TextPaint(timeText.getPaint());
        boldPaint.setFakeBoldText(true);
        boldPaint.setTextSize(100f);
        float boldTotal = measureTextWidth(boldPaint, s);

        // The multiplier leaves 16% of the width free on small screens and 12% otherwise.
        float widthMargin = ThemeColors.smallScreen ? 0.84f : 0.88f;
        float maxHFront = availW * 100f / regularTotal;
        float maxHFull = availW * 100f / boldTotal;

        float maxHXxMm = availH * 0.115f;
        float maxHxxSec = availH * 0.245f;

        float headerSize = Math.min(maxHFront * widthMargin, maxHXxMm);
        float minuteSize = Math.min(maxHFull * widthMargin, maxHxxSec);
        // Without hours the first line holds only minutes, so it takes the seconds size and both
        // lines match; with hours the narrower header size is used.
        float lastSize = hasHours ? headerSize : minuteSize;
        float csSize = Math.min(pageW * 0.12f, availH * 0.052f);

        SpannableStringBuilder ssb = new SpannableStringBuilder(full);

        String expected = timeStr + separator + s;

        // Computed from the text without the trailing part and handed to every FlipDigitSpan call
        // below, together with the offset of each range inside that text.
        CharSequence series = animateTextChange(expected, timeText);

        // These first colour spans are followed by the hColor and mColor spans over the same range
        // of the first line.
        ssb.setSpan(new ForegroundColorSpan(0xCCFFFFFF), 0, hEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(new ForegroundColorSpan(ThemeColors.accentColor), mStart, mEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        final int hColor = hours > 0 ? ThemeColors.primaryTextColor : 0x66FFFFFF;
        // Minutes are dimmed to translucent white only while both hours and minutes are zero, for
        // example at 0:00:07.
        final int mColor = (hours > 0 || minutes > 0) ? ThemeColors.primaryTextColor : 0x66FFFFFF;

        if (hasHours) {
            // With hours the first line is "hh:mm": 0..2 is the hours, 2..3 the colon and 3..5 the
            // minutes.
            ssb.setSpan(new ForegroundColorSpan(hColor), 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.setSpan(new ForegroundColorSpan(hColor), 2, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.setSpan(new ForegroundColorSpan(mColor), 3, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            ssb.setSpan(new ForegroundColorSpan(mColor), 0, hEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        ssb.setSpan(new AbsoluteSizeSpan((int) lastSize), 0, hEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        if (compactRetroLayout) {
            // The spacer line is a transparent space whose size is 5.2% of the seconds size but
            // never below 10dp, which sets the gap between the two digit lines.
            int headerSizePx = Math.max(dpToPixels(10), Math.round(minuteSize * 0.052f));
            ssb.setSpan(new ForegroundColorSpan(Color.TRANSPARENT), headerStart, headerEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.setSpan(new AbsoluteSizeSpan(headerSizePx), headerStart, headerEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        ssb.setSpan(new AbsoluteSizeSpan((int) minuteSize), mStart, mEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), mStart, mEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        if (!noCs) {
            ssb.setSpan(new ForegroundColorSpan(ThemeColors.accentColor), csStart, csEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.setSpan(new AbsoluteSizeSpan((int) csSize), csStart, csEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        int textColor;
        // Retro style uses pickTextColor while the stopwatch is not running and the accent colour
        // while it runs; other styles always use the accent.
        if (ThemeColors.retroStyle && state != StopwatchState.RUNNING) {
            textColor = pickTextColor();
        } else {
            textColor = ThemeColors.accentColor;
        }

        if (ThemeColors.retroStyle) {
            if (hasHours) {
                FlipDigitSpan.applyPlainDigitSpans(ssb, 0, 2, hColor, series, 0, this::getScale);
                FlipDigitSpan.applyPlainDigitSpans(ssb, 3, 5, mColor, series, 3, this::getScale);
            } else {
                FlipDigitSpan.applyPlainDigitSpans(ssb, 0, hEnd, mColor, series, 0, this::getScale);
            }
            // The seconds get coloured digit spans whose foreground contrasts with textColor via
            // getAccentTextColor.
            FlipDigitSpan.applyColoredDigitSpans(ssb, mStart, mEnd, getAccentTextColor(textColor), textColor, series, mStart, this::getScale);
            if (!noCs)
                FlipDigitSpan.applySpan(ssb, csStart, csEnd, getAccentTextColor(textColor), textColor, ThemeColors.secondaryColor);
        }

        // Two lines without the trailing part, three with it, plus one for the retro spacer; min
        // and max are equal so the view height does not jump as the text changes.
        int maxLines = noCs ? 2 : 3;
        if (compactRetroLayout) maxLines++;
        timeText.setSingleLine(false);
        timeText.setMaxLines(maxLines);
        timeText.setMinLines(maxLines);
        timeText.setPadding(sidePad, 0, sidePad, 0);
        timeText.setText(ssb);

        float ty = 0f;
        // Outside focus mode the text is nudged down by 1.2% of the page height; focus mode resets
        // it to 0.
        if (!focusMode) ty = pageH * 0.012f;
        timeText.setTranslationY(ty);

        // Line spacing is tighter when there are only two lines, and tightest (0.80) for a
        // non-retro display without hours.
        float spacing = ThemeColors.retroStyle
                ? (noCs ? 0.92f : 0.86f)
                : (hasHours ? (noCs ? 0.90f : 0.96f) : (noCs ? 0.80f : 0.82f));
        timeText.setLineSpacing(0f, spacing);

        // The chosen first-line and seconds sizes are passed on so the lap views can be sized to
        // match the digits.
        layoutLapViews(lastSize, minuteSize, hasHours);
    }

    /**
     * Chooses fallbackTextColor on a dark secondary colour and primaryTextColor otherwise.
     */
    public final int pickTextColor() {
        return ThemeColors.isDarkColor(ThemeColors.secondaryColor)
                ? ThemeColors.fallbackTextColor
                : ThemeColors.primaryTextColor;
    }

    /**
     * Each call inflates a fresh slide dialog that is not stored in a field; completing the slide
     * calls completeUnlock with this fragment and then dismisses the dialog.
     */
    public void showUnlockDialog() {
        View v = LayoutInflater.from(getContext()).inflate(com.lansabex.stopwatch.R.layout.unlock_layout, null);

        SlideToActView slideButton = v.findViewById(com.lansabex.stopwatch.R.id.unlock_slider);
        slideButton.setInnerColor(ThemeColors.accentColor);
        slideButton.setOuterColor(ThemeColors.secondaryColor);
        // The slider icon is white or black depending on which one contrasts with the accent inner
        // colour.
        if (ThemeColors.needsLightContrast(ThemeColors.accentColor)) {
            slideButton.setIconColor(0xFFFFFFFF);
        } else {
            slideButton.setIconColor(0xFF000000);
        }

        slideButton.setTextColor(ThemeColors.primaryTextColor);
        // A zero animation duration makes the slider react without a visible animation.
        slideButton.setAnimDuration(0L);

        final Dialog dialog = new Dialog(getContext());

        slideButton.setOnSlideCompleteListener(slideToActView -> {
            StopwatchFragment.completeUnlock(StopwatchFragment.this);
            dialog.dismiss();
        });

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(v);

        // A transparent window background leaves only the inflated layout's own drawing visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.show();
    }

    public final void resumeStopwatch2() {
        // Passing false means updateRunState also schedules the margin update whenever the sensor
        // check passes.
        updateRunState(false);
    }

    /**
     * 14dp when window insets are supported, 12dp otherwise; at density 3 that is 42px or 36px.
     * System density is used when the fragment has no context.
     */
    public final int getDelayIconSize() {
        final Context ctx = this.getContext();
        final float density = ctx != null
                ? ctx.getResources().getDisplayMetrics().density
                : Resources.getSystem().getDisplayMetrics().density;
        final float dp = supportsWindowInsets() ? 14f : 12f;
        return (int) (dp * density);
    }

    /**
     * Returns NONE when insets are unsupported or none can be found; given insets are used first,
     * otherwise findWindowInsets looks them up, and only the system-bar insets are returned.
     */
    public final InsetsCompat getWindowInsets(View view, InsetsType existingInsets) {
        if (!supportsWindowInsets()) {
            return InsetsCompat.NONE;
        }

        final InsetsType insets = existingInsets != null ? existingInsets : findWindowInsets(view);
        if (insets == null) {
            return InsetsCompat.NONE;
        }

        return insets.getInsets(InsetsType.Defaults.systemBars());
    }

    public final void showDelaySlideDialog() {
        // Only shown in focus mode and while a context exists; completing the slide leaves focus
        // mode through setFocusMode(false, true).
        if (!focusMode || getContext() == null) return;

        // The check keeps a second dialog from stacking on one that is still showing.
        if (unlockDialog == null || !unlockDialog.isShowing()) {
            View v = LayoutInflater.from(getContext()).inflate(R.layout.unlock_layout, null);

            SlideToActView slideButton = v.findViewById(R.id.unlock_slider);
            slideButton.setInnerColor(ThemeColors.accentColor);
            slideButton.setOuterColor(ThemeColors.secondaryColor);
            if (ThemeColors.needsLightContrast(ThemeColors.accentColor)) {
                slideButton.setIconColor(0xFFFFFFFF);
            } else {
                slideButton.setIconColor(0xFF000000);
            }
            slideButton.setTextColor(ThemeColors.primaryTextColor);
            slideButton.setAnimDuration(0L);

            final Dialog dialog = new Dialog(getContext());
            unlockDialog = dialog;

            slideButton.setOnSlideCompleteListener(view -> {
                StopwatchFragment.this.setFocusMode(false, true);
                dialog.dismiss();
            });

            // Clearing the field on dismiss lets the next call build a new dialog.
            dialog.setOnDismissListener(dismissed -> unlockDialog = null);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(v);
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            }

            dialog.show();
        }
    }

    /**
     * Does nothing while detached; when isSensorActive is false only the big time bar is refreshed
     * and the method returns early.
     */
    public final void updateRunState(boolean hasMaterialYou) {
        if (!isAttached()) return;
        if (!isSensorActive()) {
            refreshBigTimeBar();
            return;
        }
        updateButtonLayout();
        refreshTimerLayout();
        if (!hasMaterialYou) scheduleMarginUpdate();
    }

    public final DelayStartState getDelayStartState() {
        if (prefs == null) return DelayStartState.INACTIVE;
        // Enum.valueOf throws IllegalArgumentException if the stored string is not a
        // DelayStartState constant name; a missing key defaults to INACTIVE.
        return DelayStartState.valueOf(prefs.getString("DELAY_START_STATE", String.valueOf(DelayStartState.INACTIVE)));
    }

    public final int getLandscapeLayout() {
        if (focusViewMode == 1)
            return R.layout.stopwatch_landscape_content_text_only;
        if (focusViewMode == 2)
            return R.layout.stopwatch_landscape_content_analog_only;
        return R.layout.stopwatch_landscape_content_hybrid;
    }

    public final void showLayoutPicker() {
        // Retro style has no layout choice, so the picker is not shown.
        if (ThemeColors.retroStyle) return;
        final List<LayoutOption> options = new ArrayList<>();
        options.add(new LayoutOption(formatTitle(getResources().getString(com.lansabex.stopwatch.R.string.focus_mode_view_text_only)), com.lansabex.stopwatch.R.drawable.looks_two_24px));
        options.add(new LayoutOption(getResources().getString(com.lansabex.stopwatch.R.string.focus_mode_view_analog_only), com.lansabex.stopwatch.R.drawable.circle_circle_24px));
        options.add(new LayoutOption(getResources().getString(com.lansabex.stopwatch.R.string.focus_mode_view_hybrid), com.lansabex.stopwatch.R.drawable.timer_5_24px));

        // Maps focusViewMode to a row index: 1 becomes row 0, 2 becomes row 1, and anything else
        // row 2 (hybrid).
        int selected = focusViewMode == 1 ? 0
                : focusViewMode == 2 ? 1 : 2;
        options.get(selected).setSelected(true);

        final StopwatchAdapter adapter = new StopwatchAdapter(getContext(), options, ThemeColors.accentColor);

        // When premiumGate is set, tapping the text-only row calls checkPremium and returns false
        // for that row; every other tap returns true.
        adapter.setInterceptor((position, item) -> {
            if (position == 0 && ThemeColors.premiumGate) {
                checkPremium();
                return false;
            }
            return true;
        });

        final int dialogIconColor = ThemeColors.isDarkColor(ThemeColors.secondaryColor)
                ? ThemeColors.secondaryColor : ThemeColors.primaryTextColor;
        AlertDialogBuilder builder = new AlertDialogBuilder(context)
                .setTitle(getResources().getString(com.lansabex.stopwatch.R.string.layout_btn))
                .setIcon(R.drawable.visibility_24px)
                .setAdapter(adapter, null)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // If setPhase returns false for the selected row, nothing is rebuilt.
                    if (!setPhase(adapter.getSelectedIndex())) return;

                    // Re-applies the current focus mode so the newly chosen layout is rebuilt,
                    // then redraws the time and timer state.
                    setFocusMode(focusMode, false);
                    updateDisplay(elapsedMillis != null ? elapsedMillis : 0L);
                    refreshTimerState();
                })
                .setNegativeButton(getResources().getString(com.lansabex.stopwatch.R.string.cancel_btn), (dialog, which) -> {
                });

        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        // The icon is tinted after create, using the secondary colour when it is dark and the
        // primary text colour otherwise.
        if (builder.getIcon() != null) builder.getIcon().setTint(dialogIconColor);
        dialog.show();
    }

    public final void updateBigButtonLayout() {
        ViewGroup.LayoutParams lp = timeText.getLayoutParams();
        // Only constraint-layout params are rewritten; any other params type leaves the time text
        // unchanged.
        if (!(lp instanceof ConstraintLayout.b)) return;

        ConstraintLayout.b clp = (ConstraintLayout.b) lp;
        // The big font is only used outside focus mode and when isBigTimeAllowed agrees.
        final boolean wantsBigFont = !focusMode && isBigTimeAllowed();

        // 0 anchors to the parent, -1 leaves the constraint unset
        clp.i = 0;
        clp.j = -1;
        clp.l = wantsBigFont ? -1 : 0;
        clp.k = wantsBigFont ? R.id.retro_big_time_button_bar : -1;

        clp.t = 0;
        clp.s = -1;
        clp.u = -1;
        clp.v = 0;
        clp.leftMargin = 0;
        clp.topMargin = 0;
        clp.rightMargin = 0;
        // With the big font the text keeps a 6dp gap from the element it is constrained to;
        // otherwise it has no bottom margin.
        clp.bottomMargin = wantsBigFont ? dpToPixels(6) : 0;
        clp.H = 0.5f;
        timeText.setLayoutParams(clp);
    }

    /**
     * A quarter-and-a-bit of the dial: radius 350 gives 100; 0 when the ring is hidden.
     */
    public final float getRingWidth() {
        if (isRingVisible()) {
            return stopwatchView.getDialRadius() / 3.5f;
        }
        return 0f;
    }

    /**
     * Uses the dial radius divided by 3.8. If that is 0 but the view has been measured, it falls
     * back to the shorter side divided by 7.6, so 760x1000 gives 100. A positive size is raised to
     * at least 24dp, while 0 stays 0.
     */
    public final int getLapButtonSize() {
        if (stopwatchView == null || !i0()) return 0;
        int btnSize = (int) (stopwatchView.getDialRadius() / 3.8f);
        if (btnSize <= 0 && stopwatchView.getWidth() > 1 && stopwatchView.getHeight() > 1) {
            btnSize = (int) (Math.min(stopwatchView.getWidth(), stopwatchView.getHeight()) / 7.6f);
        }
        int minSize = (int) (24 * getResources().getDisplayMetrics().density);
        return btnSize > 0 ? Math.max(minSize, btnSize) : btnSize;
    }

    public void restoreDelayStart() {
        // Reads prefs directly, so prefs must already be set; an unknown stored name makes valueOf
        // throw.
        delayStartState2 = DelayStartState.valueOf(prefs.getString("DELAY_START_STATE", String.valueOf(DelayStartState.INACTIVE)));

        if (delayStartState2.equals(DelayStartState.INACTIVE) || !supportsWindowInsetsAndAttached())
            return;

        // The countdown defaults to 3 seconds when no delay time is stored; the arc takes it in
        // milliseconds.
        delayStartSeconds = prefs.getLong("DELAY_START_TIME", 3L);
        applyTextSize();
        delayArcView.totalMillis = delayStartSeconds * 1000L;
        final boolean textOnly = focusViewMode == 1;
        delayArcView.setVisibility(textOnly ? View.INVISIBLE : View.VISIBLE);
        centerNumber.setVisibility(textOnly ? View.INVISIBLE : View.VISIBLE);
        // Text-only mode shows an enabled start button when the sensor check passes, hides it on
        // small screens, and every other case goes through setStartButtonVisible(false).
        if (textOnly && isSensorActive() && startPauseButton != null) {
            updateStartButtonEnabled();
            startPauseButton.setVisibility(View.VISIBLE);
            startPauseButton.setAlpha(1f);
            restoreStartButtonIcon();
            updateButtonLayout();
            refreshBigTimeBar();
        } else if (textOnly && ThemeColors.smallScreen && startPauseButton != null) {
            updateStartButtonEnabled();
            startPauseButton.setVisibility(View.INVISIBLE);
        } else {
            setStartButtonVisible(false);
        }
        if (supportsWindowInsets()) {
            updateLapViews();
        }
        if (textOnly) {
            updateDisplay(elapsedMillis != null ? elapsedMillis : 0L);
        }
    }

    /**
     * Button params are saved before they are adjusted; the bar is reset only if it was shown
     * before, so calls with a zero gap do not reset it repeatedly.
     */
    public final void updateLapButton(int gapPx) {
        if (lapButton == null || resetButton == null) return;
        saveFlagButtonParams();
        saveReplayButtonParams();
        if (canShowLapButton() && gapPx > 0) {
            adjustBottomButton(gapPx);
            adjustBottomButton2(gapPx);
            bottomBarShown = true;
        } else if (bottomBarShown) {
            resetLapBar();
        }
    }

    /**
     * One sixth of the dial radius, so radius 300 gives 50; 0 when the ring is hidden.
     */
    public final float getRingRadius() {
        if (isRingVisible()) {
            return stopwatchView.getDialRadius() / (float) 6.0;
        }
        return 0f;
    }

    /**
     * Returns opaque white on backgrounds that need light contrast, otherwise black at 0xE6 alpha.
     */
    public final int getAccentTextColor(int bg) {

        if (ThemeColors.needsLightContrast(bg)) {
            return 0xFFFFFFFF;
        } else {
            return 0xE6000000;
        }
    }

    /**
     * Resets the countdown to full: progress 0 and remaining equal to total, for example 3000 ms
     * for the default 3 seconds. The arc is hidden, and the number is shown unless in text-only
     * mode.
     */
    public void restoreDelayCountdown() {
        if (!supportsWindowInsetsAndAttached()) return;

        delayStartSeconds = prefs.getLong("DELAY_START_TIME", 3L);
        updateTextView();
        centerNumber.setText("" + delayStartSeconds);
        delayArcView.progress = 0f;
        delayArcView.totalMillis = delayStartSeconds * 1000L;
        delayArcView.remainingMillis = delayStartSeconds * 1000L;
        delayArcView.invalidate();

        boolean isTxtOnly = focusViewMode == 1;
        centerNumber.setVisibility(isTxtOnly ? View.INVISIBLE : View.VISIBLE);
        delayArcView.setVisibility(View.INVISIBLE);
        if (!isTxtOnly) applyTimerIcon();

        // The start button is shown only in text-only mode outside focus mode.
        boolean showStartButton = isTxtOnly && !focusMode;
        updateStartButtonEnabled();
        startPauseButton.setVisibility(showStartButton ? View.VISIBLE : View.INVISIBLE);
        if (showStartButton) {
            if (!ThemeColors.smallScreen) refreshTimerLayout();
            updateButtonLayout();
            if (!ThemeColors.smallScreen) refreshTimerLayout();
        }

        if (supportsWindowInsets()) {
            updateLapViews();
        }
        if (isTxtOnly) {
            updateDisplay(elapsedMillis != null ? elapsedMillis : 0L);
        }
    }

    /**
     * Outside landscape (or when i0 is false) the view is a tinted badge showing only the number;
     * in landscape with i0 true it reads as the lap string followed by the number.
     */
    public final void setLapText(int lapNumber, boolean justAdded) {
        if (currentLapView == null) return;

        if (!i0() || getResources().getConfiguration().orientation != android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
            // A newly added lap uses the highlight colour; otherwise the badge is the fallback
            // text colour on a dark secondary colour, or a 10% black wash.
            int colorValue = justAdded ? ThemeColors.highlightColor : (ThemeColors.isDarkColor(ThemeColors.secondaryColor) ? ThemeColors.fallbackTextColor : 0x1A000000);
            if (currentLapView.getBackground() != null) {
                // mutate keeps the tint from being shared with other users of the same drawable
                // state.
                currentLapView.getBackground().mutate().setColorFilter(new PorterDuffColorFilter(colorValue, PorterDuff.Mode.SRC_IN));
            }
            currentLapView.setText(String.valueOf(lapNumber));
            // For a new lap the text is white or black for contrast with the highlight; otherwise
            // it uses idleTextColor.
            currentLapView.setTextColor(justAdded ? (ThemeColors.needsLightContrast(colorValue) ? 0xFFFFFFFF : 0xFF000000) : ThemeColors.idleTextColor);
        } else {
            String prefix = getResources().getString(R.string.lap);
            currentLapView.setText(prefix + " " + lapNumber);
            currentLapView.setTextColor(justAdded ? ThemeColors.highlightColor : ThemeColors.idleTextColor);
        }
    }

    public final int getBottomBtnHeight() {
        final Context ctx = getContext();
        if (ctx == null) return dpToPixels(56);
        // 18% taller than the dimension: 48px becomes round(56.64) = 57. Without a context it
        // falls back to 56dp.
        return Math.round(ctx.getResources().getDimensionPixelSize(R.dimen.bottom_btn_height) * 1.18f);
    }

    public final int getButtonTextColor() {
        // White on a dark accent colour, otherwise black at 0xDE alpha.
        return ThemeColors.isDarkColor(ThemeColors.accentColor) ? 0xFFFFFFFF : 0xDE000000;
    }

    public final void startTimer() {
        delayStartState2 = DelayStartState.valueOf(prefs.getString("DELAY_START_STATE", String.valueOf(DelayStartState.INACTIVE)));

        // A STOPPED delay hands off to the delay service and returns before any timer is created.
        if (!delayStartState2.equals(DelayStartState.INACTIVE) && delayStartState2.equals(DelayStartState.STOPPED)) {
            startDelayService();
            return;
        }

        // While the delay is RUNNING, nothing is started or saved.
        if (delayStartState2.equals(DelayStartState.RUNNING)) return;

        // Only the first start creates the timer and thread; if a timer already exists, only
        // saveStateToPrefs runs.
        if (elapsedTimer == null) {
            elapsedTimer = new ElapsedTimer(context, getActivity());

            timerThread = new Thread(elapsedTimer);
            timerThread.start();
            elapsedTimer.start();

            // A fresh run clears the stored lap list and zeroes the lap count and every elapsed
            // value on the dial view.
            hostActivity.getPreferences(Context.MODE_PRIVATE).edit().remove("lapList").apply();
            refreshLapDialog();

            lapCount = 0;
            elapsed = 0L;
            currentLapTime = 0L;
            stopwatchView.timerDuration = 0L;
            stopwatchView.timerTime = 0L;
            stopwatchView.elapsedTime = 0L;
            state = StopwatchState.RUNNING;

            long resolvedStartTime;

            // After a FINISHED delay the logged start time comes from the START_TIME pref, falling
            // back to the timer's current time if the key is absent.
            if (delayStartState2 == DelayStartState.FINISHED) {
                resolvedStartTime = prefs.getLong("START_TIME", elapsedTimer.getCurrentTime());
            } else {
                resolvedStartTime = elapsedTimer.getCurrentTime();
            }
            AnalyticsLogger.logStopwatchStart(getContext(), resolvedStartTime);

            refreshTimerState();
            updateLayoutForMode();

            final SharedPreferences sharedPrefs = hostActivity.getPreferences(Context.MODE_PRIVATE);
            // Locks are restored only when the lockSwArray_3 flag is set in the activity
            // preferences.
            if (sharedPrefs.getBoolean("lockSwArray_3", false)) {
                restoreLocks(sharedPrefs);
            }

            // The foreground service is started only when the timer reports it is running and an
            // activity is still attached.
            if (elapsedTimer != null && elapsedTimer.isRunning() && getActivity() != null) {
                ((StopwatchApplication) getActivity().getApplication()).startStopwatchService(elapsedTimer.getCurrentTime());
            }

            if (MainActivity.hapticOnStart) ThemeColors.applyHaptic(getContext());
        }
        // Reached by every path except the two early returns for STOPPED and RUNNING delays.
        saveStateToPrefs();
    }

    /**
     * Grows the button by gapPx while lowering its bottom margin by the same amount, and adds
     * gapPx to the bottom padding so its content does not move. With height 140, margin 20 and gap
     * 30 this gives height 170, margin -10 and 30px more bottom padding.
     */
    public final void adjustBottomButton2(int gapPx) {
        ViewGroup.LayoutParams lp = resetButton.getLayoutParams();
        if (!(lp instanceof ConstraintLayout.b)) return;

        int h = bottomBtnHeight;
        // If the stored height is not positive, the bottom_btn_height dimension is used instead.
        if (h <= 0) h = getResources().getDimensionPixelSize(R.dimen.bottom_btn_height);

        ConstraintLayout.b clp = (ConstraintLayout.b) lp;
        clp.height = h + gapPx;
        clp.bottomMargin = bottomMargin - gapPx;
        resetButton.setLayoutParams(clp);

        resetButton.setPadding(leftPadding, lapIndex, replayPaddingRight, bottomPadding2 + gapPx);
    }

    public final float getScale() {
        // Passed as a method reference to the retro digit spans, so they read the current
        // animScale each time they call it.
        return animScale;
    }

    /**
     * Looks for insets on the decor view first, then the content view, then the given view, and
     * returns null if none has any.
     */
    public final InsetsType findWindowInsets(View view) {
        if (getActivity() != null) {
            final Window window = getActivity().getWindow();
            if (window != null) {
                final View decorView = window.getDecorView();
                if (decorView != null) {
                    final InsetsType insets = ViewUtils.getWindowInsetsOf(decorView);
                    if (insets != null) {
                        return insets;
                    }
                }
            }

            final View contentView = getActivity().findViewById(android.R.id.content);
            if (contentView != null) {
                final InsetsType insets = ViewUtils.getWindowInsetsOf(contentView);
                if (insets != null) {
                    return insets;
                }
            }
        }

        return view != null ? ViewUtils.getWindowInsetsOf(view) : null;
    }
}
