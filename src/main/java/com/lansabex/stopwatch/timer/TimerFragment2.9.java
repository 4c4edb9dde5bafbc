/*
 * Formats a timer string into one styled TextView whose font size is fitted to the container.
 * updateSingleLine joins three parsed parts with colons on one line, and can also show a detail
 * line under it in secondaryText. updateMultiLine stacks the parts over two to four lines. Both
 * methods parse the string with parseTimeString and return early if the view or the parsed data is
 * null. If the container has not been measured yet, they show plain text; otherwise they measure
 * at a 100px reference size, scale the text to fit and colour it with spans. layoutButton widens
 * editButton for a lock hint, and canReset decides from the delay-start state whether a stopped
 * timer can be reset.
 */
package com.lansabex.stopwatch.timer;

import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.SensorEventListener;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import com.lansabex.stopwatch.FlipDigitSpan;
import com.lansabex.stopwatch.R;
import unnamed.DelayStartState;
import unnamed.ListenerHolder;
import unnamed.TimerState;
import unnamed.ThemeColors;

public class TimerFragment2 extends Fragment implements View.OnTouchListener,
        ListenerHolder.ActionListener, SensorEventListener {

    /**
     * White at alpha 0x66, used for any part whose TimerData colorIndex or sortOrder flag is not
     * positive.
     */
    private static final int DISABLED_COLOR = 0x66ffffff;
    /**
     * Fraction of the container width used as horizontal padding in focus mode; the padding is
     * never less than 10dp. Example: width 1000 gives 30px, but at density 3 the floor of 30px
     * wins on a tie.
     */
    private static final float FOCUS_TEXT_PADDING_FACTOR = 0.03f; // horizontal padding
    /**
     * Outside focus mode the padding is 5% of the width with a 14dp floor. Example: width 1080 at
     * density 3 gives max(54, 42) = 54px.
     */
    private static final float FOCUS_TEXT_PADDING_FACTOR_EXPANDED = 0.05f; // horizontal padding
    /**
     * Caps on the width-fit font size, so the text fills at most this share of the available
     * width. updateSingleLine picks among all five by focusMode and ThemeColors.isLarge;
     * updateMultiLine uses only TEXT_SCALE_NORMAL or TEXT_SCALE_NORMAL_FOCUS.
     */
    private static final float TEXT_SCALE_MAX = 0.9f;
    private static final float TEXT_SCALE_NORMAL = 0.84f;
    private static final float TEXT_SCALE_LARGE_FOCUS = 0.94f;
    private static final float TEXT_SCALE_MAX_FOCUS = 0.88f;
    private static final float TEXT_SCALE_NORMAL_FOCUS = 0.88f;

    /**
     * Static, so the value is shared by every instance. Only the comparisons with
     * TimerState.RUNNING and TimerState.STOPPED below affect this code.
     */
    public static TimerState timerState;
    /**
     * Its color becomes the text colour whenever colorOverride is 0, so it must be non-null before
     * either update method runs in that case.
     */
    public static TimerModel.LapInfo currentTimer;

    /**
     * A value of 0 means "no override" and falls back to currentTimer.color.
     */
    public int colorOverride;
    public ConstraintLayout timerContainer;
    /**
     * Changes the padding factor, the scale caps, the height caps, the vertical offset, and
     * whether the single-line text is centred vertically or pinned to the top.
     */
    public boolean focusMode;
    public boolean hasPendingUpdate;
    public boolean animatingFlag;
    public ImageButton editButton;
    /**
     * Set once layoutButton has widened editButton; while it is true, a later call without a lock
     * hint restores the layout.
     */
    public boolean buttonAdjusted;
    public TextView timerText;
    /**
     * Base geometry of the bottom button that layoutButton offsets from; a width of 0 falls back
     * to R.dimen.bottom_btn_width.
     */
    public int bottomButtonWidth;
    public int bottomMarginBase;
    public int bottomButtonLeftMargin;
    public int bottomButtonBottomMargin;
    public int bottomButtonStartMargin;
    public int buttonPaddingLeft;
    public int buttonPaddingTop;
    public int buttonPaddingRight;
    public int buttonPaddingBottom;
    public TextView secondaryText;
    public int stateCode;
    public View.OnSystemUiVisibilityChangeListener systemUiListener;
    /**
     * Left edge and vertical anchor worked out by updateSingleLine and passed to layoutTimerText;
     * they stay 0 until the sized path runs once.
     */
    public float dragStartX = 0f;
    public float dragStartY = 0f;

    /**
     * Seven parsed values whose meaning depends on the reader. updateSingleLine reads title,
     * subtitle and hint as the three colon-joined parts and detail as the secondary line.
     * updateMultiLine reads title and subtitle as the top row, hint as the large row and detail as
     * the optional third row. In both, enabled adds the extra line, and a positive colorIndex or
     * sortOrder picks the accent colour over DISABLED_COLOR.
     */
    public static final class TimerData {
        public final String title;
        public final String subtitle;
        public final String hint;
        public final String detail;
        public final boolean enabled;
        public final int colorIndex;
        public final int sortOrder;

        public TimerData(String title, String subtitle, String hint, String detail, boolean enabled,
                         int colorIndex, int sortOrder) {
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
     * Lays out "val:sign:sub" on one line, optionally preceded by a "+" prefix. The last part is
     * bold. When enabled is set, detail is shown in secondaryText, positioned under the end of the
     * time.
     */
    public final void updateSingleLine(String time, boolean hasAdjacentMinus) {
        if (timerText == null) return;
        TimerData data = parseTimeString(time);
        if (data == null) return;

        int textColor = colorOverride != 0 ? colorOverride : currentTimer.color;
        String val = data.title;
        String sign = data.subtitle;
        String sub = data.hint;
        String detail = data.detail;
        boolean isNegative = data.enabled;
        int underlineColor = data.colorIndex;
        int improvementColor = data.sortOrder;

        // Outside compact mode the "+" is followed by U+2060 WORD JOINER so it cannot be separated
        // from the digits by a line break.
        String prefix = hasAdjacentMinus ? (ThemeColors.isCompact ? "+" : "+\u2060") : "";
        String displayTime = prefix + val + ":" + sign + ":" + sub;

        // Span offsets into displayTime. Example in compact mode with "+", "12", "34", "56": the
        // text is "+12:34:56", giving prefixEnd 1, valEnd 3, signEnd 4, subEnd 6, daysStart 7,
        // daysEnd 9. So signEnd and daysStart each sit just past a colon.
        int prefixEnd = prefix.length();
        int valEnd = prefixEnd + val.length();
        int signEnd = valEnd + 1;
        int subEnd = signEnd + sign.length();
        int daysStart = subEnd + 1;
        int daysEnd = daysStart + sub.length();

        int width = resolveContentWidth(timerContainer, timerText);
        int h = (timerContainer != null ? timerContainer : timerText).getHeight();
        // The view has no size yet, so nothing can be fitted; plain text is shown, and
        // secondaryText visibility still follows enabled.
        if (width <= 0 || h <= 0) {
            timerText.setText(displayTime);
            if (secondaryText != null) {
                secondaryText.setVisibility(isNegative ? View.VISIBLE : View.GONE);
                secondaryText.setText(detail);
            }
            return;
        }

        int padding = Math.max(
                (int) (width * (focusMode ? FOCUS_TEXT_PADDING_FACTOR : FOCUS_TEXT_PADDING_FACTOR_EXPANDED)),
                (int) (getResources().getDisplayMetrics().density * (focusMode ? 10f : 14f)));
        // Clamped to at least 1 so the division in the size formula stays finite when the padding
        // eats the whole width.
        int availW = Math.max(1, width - padding * 2);
        float targetH = h;

        // -1 clears a constraint and 0 targets the parent. Horizontally the text always spans the
        // parent; vertically focus mode centres it between top and bottom, while other modes pin
        // only the top.
        ViewGroup.LayoutParams lp = timerText.getLayoutParams();
        if (lp instanceof ConstraintLayout.LayoutParams) {
            ConstraintLayout.LayoutParams l = (ConstraintLayout.LayoutParams) lp;
            l.startToStart = 0;
            l.startToEnd = -1;
            l.endToStart = -1;
            l.endToEnd = 0;
            l.bottomToTop = -1;
            l.bottomMargin = 0;
            if (focusMode) {
                l.topToTop = 0;
                l.topToBottom = -1;
                l.topMargin = 0;
                l.bottomToBottom = 0;
                l.verticalBias = 0.5f;
            } else {
                l.topToTop = 0;
                l.topToBottom = -1;
                l.topMargin = 0;
                l.bottomToBottom = -1;
                l.verticalBias = 0f;
            }
            timerText.setLayoutParams(l);
        }

        // Text is measured at a reference size of 100px and scaled to fit
        TextPaint tp = new TextPaint(timerText.getPaint());
        tp.setFakeBoldText(false);
        tp.setTextSize(100f);
        // Reference widths at 100px. totalRef is the whole line; prefixRef runs through the second
        // colon; subRef is the last part. bodyRef is the extra width fake bold adds to the last
        // part, which is later made bold. paddingFactor is the total width the bold line would
        // have.
        float totalRef = measureTextWidth(tp, prefix, val + ":" + sign + ":" + sub);
        float detailRef = isNegative ? measureTimeText(tp, detail) : 0f;
        float prefixRef = measureTextWidth(tp, prefix, val + ":" + sign + ":");
        float subRef = measureTimeText(tp, sub);
        TextPaint boldPaint = new TextPaint(tp);
        boldPaint.setFakeBoldText(true);
        float boldRef = measureTimeText(boldPaint, sub);
        float bodyRef = Math.max(0f, boldRef - subRef);
        final float paddingFactor = totalRef + bodyRef;
        float maxWidthScale = focusMode ? (ThemeColors.isLarge ? TEXT_SCALE_LARGE_FOCUS : TEXT_SCALE_MAX_FOCUS)
                : (ThemeColors.isLarge ? TEXT_SCALE_MAX : TEXT_SCALE_NORMAL);
        // Width-fit size scaled from the 100px reference. Example: availW 972, paddingFactor 500,
        // scale 0.84 gives 972*100/500*0.84 ≈ 163px. Then the height bound applies: with h 400 and
        // no detail line it is 0.74*400 = 296, so 163 stays.
        float timerSize = availW * 100f / Math.max(1f, paddingFactor) * maxWidthScale;
        float heightScale;
        if (focusMode) {
             heightScale = isNegative ? 0.66f : 0.76f;
        } else {
             heightScale = isNegative ? 0.62f : 0.74f;
        }
        float heightBound = heightScale * targetH;
        timerSize = Math.min(timerSize, heightBound);
        float detailSize = 0f;
        if (isNegative) {
            // The detail size is the smallest of 28% of the time size, 15% of the height, and a
            // width fit at 65%. Example: min(45.7, 60) = 45.7, assuming the width bound is larger.
            float detailBound = Math.min(timerSize * 0.28f, targetH * 0.15f);
            float detailWidthBound = availW * 100f / Math.max(1f, detailRef) * 0.65f;
            detailSize = Math.min(detailBound, detailWidthBound);
        }
        if (isNegative && ThemeColors.isCompact) {
            detailSize *= 0.82f;
        }

        float moveYFactor;
        if (focusMode) {
            moveYFactor = isNegative ? 0.024f : 0.014f;
        } else if (isNegative) {
            moveYFactor = 0.07f;
        } else {
            moveYFactor = 0.04f;
        }
        // A negative value lifts the text. Example outside focus mode with no detail line and h
        // 400: -400*0.04 = -16. Compact mode then adds 400*0.06 = 24, for a net +8.
        float moveY = -targetH * moveYFactor;
        if (ThemeColors.isCompact && !focusMode) {
            moveY += targetH * (isNegative ? 0.075f : 0.06f);
        }

        SpannableStringBuilder ssb = new SpannableStringBuilder(displayTime);
        // Called before setText below, so it receives the view while it still holds the previous
        // text.
        CharSequence animFrom = animateText(displayTime, timerText);

        int overrideColor = ThemeColors.accentColor;
        if (prefixEnd > 0) {
            ssb.setSpan(new ForegroundColorSpan(overrideColor), 0, prefixEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // Both colons follow the neighbouring flag colours. The first part and first colon use the
        // accent colour only when colorIndex > 0. The second part uses the accent colour when
        // either flag is positive, and the second colon then takes textColor. The last part always
        // uses textColor.
        int dayColor = underlineColor > 0 ? overrideColor : DISABLED_COLOR;
        int yearColor = (underlineColor > 0 || improvementColor > 0) ? overrideColor : DISABLED_COLOR;
        int lapColor = (underlineColor > 0 || improvementColor > 0) ? textColor : DISABLED_COLOR;
        ssb.setSpan(new ForegroundColorSpan(dayColor), prefixEnd, valEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(new ForegroundColorSpan(dayColor), valEnd, signEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(new ForegroundColorSpan(yearColor), signEnd, subEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(new ForegroundColorSpan(lapColor), subEnd, daysStart, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(new ForegroundColorSpan(textColor), daysStart, daysEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The size span starts at prefixEnd, so the "+" prefix keeps the view's own text size.
        applyPartialSizeSpan(ssb, timerSize, prefixEnd, displayTime.length());

        ssb.setSpan(new StyleSpan(Typeface.BOLD), daysStart, daysEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // In compact mode, any state other than RUNNING draws the last part in the theme colour
        // instead of the timer colour.
        int renderColor = (ThemeColors.isCompact && timerState != TimerState.RUNNING) ? getThemeColor() : textColor;
        if (ThemeColors.isCompact) {
            if (hasAdjacentMinus) {
                // With a prefix, the first span starts at 0 so the "+" is drawn together with the
                // first part.
                FlipDigitSpan.applyTextSpan(ssb, 0, valEnd, dayColor, animFrom, 0, this::getTextScale);
            } else {
                FlipDigitSpan.applyPlainDigitSpans(ssb, prefixEnd, valEnd, dayColor, animFrom, prefixEnd, this::getTextScale);
            }
            FlipDigitSpan.applyPlainDigitSpans(ssb, signEnd, subEnd, yearColor, animFrom, signEnd, this::getTextScale);
            FlipDigitSpan.applyColoredDigitSpans(ssb, daysStart, daysEnd, shadeColorFor(renderColor), renderColor, animFrom, daysStart, this::getTextScale);
        }
        timerText.setSingleLine(true);
        timerText.setMaxLines(1);
        timerText.setMinLines(1);
        timerText.setPadding(padding, 0, padding, 0);
        timerText.setText(ssb);
        timerText.setLineSpacing(0f, 1f);
        timerText.setTranslationY(moveY);

        // Estimates where the centred text lands, using the view's own width rather than the
        // container's. Example: inner width 972, text 500/100*163 ≈ 816 wide, left padding 54,
        // gives layoutStartX = 54 + (972 - 816)/2 = 132. layoutDragDx adds the widths through the
        // last part, giving the estimated right end of the time.
        int lp2 = timerText.getPaddingLeft();
        int visibleSysExtraRef = Math.max(1, timerText.getWidth() - timerText.getPaddingLeft()
                - timerText.getPaddingRight());
        float estimatedTextW = totalRef / 100f * timerSize;
        float layoutStartX = lp2 + (visibleSysExtraRef - estimatedTextW) / 2f;
        float layoutDragDx = lp2 + (visibleSysExtraRef - estimatedTextW) / 2f
                + prefixRef / 100f * timerSize + subRef / 100f * timerSize;
        applyDragMargins(layoutStartX, layoutDragDx);

        // The detail line is placed 22% of the time size above moveY. In compact mode outside
        // focus, the drag anchor instead sits only 4% above.
        float showThumb = moveY - timerSize * 0.22f;
        float anchorY = showThumb;
        if (ThemeColors.isCompact && !focusMode) {
            anchorY = moveY - timerSize * 0.04f;
        }

        dragStartX = layoutStartX;
        dragStartY = anchorY;
        layoutTimerText(dragStartX, dragStartY);
        if (secondaryText != null) {
            if (isNegative) {
                secondaryText.setVisibility(View.VISIBLE);
                if (ThemeColors.isCompact) {
                    SpannableStringBuilder sb = new SpannableStringBuilder(detail);
                    FlipDigitSpan.applySpan(sb, 0, sb.length(), shadeColorFor(renderColor), renderColor, ThemeColors.detailColor);
                    secondaryText.setText(sb);
                } else {
                    secondaryText.setText(detail);
                }
                secondaryText.setTextColor(textColor);
                secondaryText.setTextSize(TypedValue.COMPLEX_UNIT_PX, detailSize);
                secondaryText.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
                // Wrap-content (-2), hung below txt_timer and centred between its start and end
                // edges, so the translation below is measured from the timer's centre.
                ViewGroup.LayoutParams secLp = secondaryText.getLayoutParams();
                if (secLp instanceof ConstraintLayout.LayoutParams) {
                    ConstraintLayout.LayoutParams secL = (ConstraintLayout.LayoutParams) secLp;
                    secL.baselineToBaseline = -1;
                    secL.topToTop = -1;
                    secL.topToBottom = R.id.txt_timer;
                    secL.bottomToTop = -1;
                    secL.bottomToBottom = -1;
                    secL.startToStart = R.id.txt_timer;
                    secL.startToEnd = -1;
                    secL.endToStart = -1;
                    secL.endToEnd = R.id.txt_timer;
                    secL.topMargin = 0;
                    secL.width = -2;
                    secL.height = -2;
                    secL.horizontalBias = 0.5f;
                    secondaryText.setLayoutParams(secL);
                }
                // The view's centre starts at the timer's centre. Subtracting half the timer width
                // and half the estimated detail width puts the detail's right edge at about
                // layoutDragDx, in line with the end of the time.
                float detailLeft = layoutDragDx - detailRef / 100f * detailSize / 2f - timerText.getWidth() / 2f;
                secondaryText.setTranslationX(detailLeft);
                secondaryText.setTranslationY(showThumb);
            } else {
                // Translations are reset so a stale offset does not return when the line is shown
                // again.
                secondaryText.setVisibility(View.GONE);
                secondaryText.setTranslationX(0f);
                secondaryText.setTranslationY(0f);
            }
        }
    }

    /**
     * Checks reset availability against the current delay-start state.
     */
    public final boolean canReset() { return canResetIn(getDelayStartState()); }

    /**
     * With a positive lockHintWidth and a shown lock hint, the button grows leftward by that
     * amount. Its width increases while its left and start margins shrink by the same amount, and
     * its left padding grows so the icon stays in place. Example: base 144, hint 60 gives width
     * 204 and margins reduced by 60.
     */
    public final void layoutButton(int lockHintWidth) {
        if (editButton == null) return;
        cacheBottomButtonLayout();
        if (canShowLockHint() && lockHintWidth > 0) {
            ViewGroup.LayoutParams layoutParams = editButton.getLayoutParams();
            if (layoutParams instanceof ConstraintLayout.LayoutParams) {
                int base = bottomButtonWidth > 0 ? bottomButtonWidth
                        : getResources().getDimensionPixelSize(R.dimen.bottom_btn_width);
                ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) layoutParams;
                lp.width = base + lockHintWidth;
                lp.leftMargin = bottomButtonLeftMargin - lockHintWidth;
                lp.setMarginStart(bottomButtonStartMargin - lockHintWidth);
                editButton.setLayoutParams(lp);
                editButton.setPadding(buttonPaddingLeft + lockHintWidth, buttonPaddingTop, buttonPaddingRight, buttonPaddingBottom);
                buttonAdjusted = true;
            }
            return;
        }
        // Only undoes a widening this method applied earlier; otherwise the layout is left alone.
        if (buttonAdjusted) {
            restoreButtonLayout();
        }
    }

    /**
     * Stacks the parts vertically. The top row is "val:sub" when colorIndex > 0, otherwise just
     * sub. The bold large row is hint. A small third row holds detail when enabled is set.
     * secondaryText is always hidden.
     */
    public final void updateMultiLine(String time, boolean hasAdjacentMinus) {
        if (timerText == null) return;
        TimerData data = parseTimeString(time);
        if (data == null) return;

        int textColor = colorOverride != 0 ? colorOverride : currentTimer.color;
        String val = data.title;
        String sub = data.subtitle;
        String detail = data.hint;
        String totalLabel = data.detail;
        boolean isNegative = data.enabled;
        int underlineColor = data.colorIndex;
        int improvementColor = data.sortOrder;
        boolean hasTopLabel = underlineColor > 0;

        String prefix = hasAdjacentMinus ? (ThemeColors.isCompact ? "+" : "+\u2060") : "";
        String topText = hasTopLabel ? val + ":" + sub : sub;
        String topLine = prefix + topText;
        // Compact mode without the top label puts a small blank line between the two rows
        boolean hasSpacer = ThemeColors.isCompact && !hasTopLabel;
        // The middle line holds a single space, which is later made transparent and given a small
        // fixed size, so it acts as a gap.
        String separator = hasSpacer ? "\n \n" : "\n";
        StringBuilder sb;
        if (isNegative) {
            sb = new StringBuilder()
                    .append(topLine)
                    .append(separator)
                    .append(detail)
                    .append("\n")
                    .append(totalLabel);
        } else {
            sb = new StringBuilder()
                    .append(topLine)
                    .append(separator)
                    .append(detail);
        }
        String displayTime = sb.toString();

        // Example with no prefix, "12", "34", hint "56:78", detail "T", enabled set:
        // "12:34\n56:78\nT". This gives topEnd 5, topAfterSep 6, detailEnd 11, totalStart 12,
        // totalLabelEnd 13. With the spacer, spacerStart is the space character.
        int topEnd = topLine.length();
        int spacerStart = hasSpacer ? topEnd + 1 : -1;
        int spacerEnd = hasSpacer ? spacerStart + 1 : -1;
        int topAfterSep = topEnd + separator.length();
        int detailEnd = topAfterSep + detail.length();
        int totalStart = isNegative ? detailEnd + 1 : -1;
        int totalLabelEnd = isNegative ? totalStart + totalLabel.length() : -1;

        int width = resolveContentWidth(timerContainer, timerText);
        int h = (timerContainer != null ? timerContainer : timerText).getHeight();
        // Before the view is measured, it shows plain multi-line text and hides secondaryText.
        if (width <= 0 || h <= 0) {
            timerText.setSingleLine(false);
            timerText.setText(displayTime);
            if (secondaryText != null) secondaryText.setVisibility(View.GONE);
            return;
        }
        // Padding is 7% of the width, with a floor of 16dp.
        int padding = Math.max((int) (width * 0.07f), (int) (getResources().getDisplayMetrics().density * 16f));
        int availW = Math.max(1, width - padding * 2);

        TextPaint tp = new TextPaint(timerText.getPaint());
        tp.setFakeBoldText(false);
        tp.setTextSize(100f);
        float dateRef = measureTextWidth(tp, prefix, topText);
        TextPaint boldPaint = new TextPaint(timerText.getPaint());
        boldPaint.setFakeBoldText(true);
        boldPaint.setTextSize(100f);
        float timeRef = measureTimeText(boldPaint, detail);
        float maxWidthScale = ThemeColors.isLarge ? TEXT_SCALE_NORMAL : TEXT_SCALE_NORMAL_FOCUS;
        // The top row fits its width but is capped at 11.5% of the height. The large row is capped
        // at 24.5%. Without a top label, the top row reuses the large-row size. The third row is
        // capped at 12% of the width and 5.2% of the height.
        float underlineSize = Math.min(availW * 100f / dateRef * maxWidthScale, h * 0.115f);
        float lapSize = Math.min(availW * 100f / timeRef * maxWidthScale, h * 0.245f);
        float timerSize = hasTopLabel ? underlineSize : lapSize;
        float rippleSize = Math.min(width * 0.12f, h * 0.052f);

        SpannableStringBuilder ssb = new SpannableStringBuilder(displayTime);
        // The third row is left out of the text handed to animateText.
        CharSequence animFrom = animateText(topLine + separator + detail, timerText);

        int overrideColor = ThemeColors.accentColor;
        int prefixEnd = prefix.length();
        int valEnd = prefixEnd + val.length();
        int signEnd = valEnd + 1;
        if (prefixEnd > 0) {
            ssb.setSpan(new ForegroundColorSpan(overrideColor), 0, prefixEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (hasTopLabel) {
            int dateColor = underlineColor > 0 ? overrideColor : DISABLED_COLOR;
            int lapColor = (underlineColor > 0 || improvementColor > 0) ? overrideColor : DISABLED_COLOR;
            ssb.setSpan(new ForegroundColorSpan(dateColor), prefixEnd, valEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.setSpan(new ForegroundColorSpan(dateColor), valEnd, signEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Spans exactly the two characters after the colon, e.g. "34" in "12:34".
            ssb.setSpan(new ForegroundColorSpan(lapColor), signEnd, valEnd + 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            int lapColor = improvementColor > 0 ? overrideColor : DISABLED_COLOR;
            ssb.setSpan(new ForegroundColorSpan(lapColor), prefixEnd, topEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // Only the top row, minus the prefix, gets timerSize; the other rows get their own
        // AbsoluteSizeSpans.
        applyPartialSizeSpan(ssb, timerSize, prefixEnd, topEnd);
        if (hasSpacer) {
            // At least 10dp; otherwise 5.2% of the large-row size, rounded.
            int spacerSize = Math.max(dpToPx(10), Math.round(lapSize * 0.052f));
            ssb.setSpan(new ForegroundColorSpan(Color.TRANSPARENT), spacerStart, spacerEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.setSpan(new AbsoluteSizeSpan(spacerSize), spacerStart, spacerEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        ssb.setSpan(new ForegroundColorSpan(textColor), topAfterSep, detailEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(new AbsoluteSizeSpan((int) lapSize), topAfterSep, detailEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(new StyleSpan(Typeface.BOLD), topAfterSep, detailEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (isNegative) {
            ssb.setSpan(new ForegroundColorSpan(textColor), totalStart, totalLabelEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.setSpan(new AbsoluteSizeSpan((int) rippleSize), totalStart, totalLabelEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // Same compact-mode colour rule as the single-line path.
        int renderColor = (ThemeColors.isCompact && timerState != TimerState.RUNNING) ? getThemeColor() : textColor;
        if (ThemeColors.isCompact) {
            if (hasTopLabel) {
                int signSpanColor = underlineColor > 0 ? overrideColor : DISABLED_COLOR;
                int valSpanColor = (underlineColor <= 0 && improvementColor <= 0) ? DISABLED_COLOR : overrideColor;
                if (hasAdjacentMinus) {
                    FlipDigitSpan.applyTextSpan(ssb, 0, valEnd, signSpanColor, animFrom, 0, this::getTextScale);
                } else {
                    FlipDigitSpan.applyPlainDigitSpans(ssb, prefixEnd, valEnd, signSpanColor, animFrom, prefixEnd, this::getTextScale);
                }
                FlipDigitSpan.applyPlainDigitSpans(ssb, signEnd, valEnd + 3, valSpanColor, animFrom, signEnd, this::getTextScale);
            } else {
                int skipStart = improvementColor > 0 ? overrideColor : DISABLED_COLOR;
                if (hasAdjacentMinus) {
                    FlipDigitSpan.applyTextSpan(ssb, 0, topEnd, skipStart, animFrom, 0, this::getTextScale);
                } else {
                    FlipDigitSpan.applyPlainDigitSpans(ssb, prefixEnd, topEnd, skipStart, animFrom, prefixEnd, this::getTextScale);
                }
            }
            FlipDigitSpan.applyColoredDigitSpans(ssb, topAfterSep, detailEnd, shadeColorFor(renderColor), renderColor, animFrom, topAfterSep, this::getTextScale);
            if (isNegative) {
                FlipDigitSpan.applySpan(ssb, totalStart, totalLabelEnd, shadeColorFor(renderColor), renderColor, ThemeColors.detailColor);
            }
        }
        // Two rows, three with the third row, plus one for the spacer. Min and max are set equal
        // so the view always reserves that many lines.
        int lines = isNegative ? 3 : 2;
        if (hasSpacer) {
            lines++;
        }
        timerText.setSingleLine(false);
        timerText.setMaxLines(lines);
        timerText.setMinLines(lines);
        timerText.setPadding(padding, 0, padding, 0);
        timerText.setText(ssb);
        timerText.setTranslationY(focusMode ? 0f : h * 0.012f);
        // Line-height multipliers chosen per layout: compact mode, top label, or neither. Each
        // case has a tighter value when the third row is present, except with a top label, where
        // it is looser (0.96 vs 0.9).
        float lineSpacing;
        if (ThemeColors.isCompact) {
            lineSpacing = isNegative ? 0.86f : 0.92f;
        } else if (hasTopLabel) {
            lineSpacing = isNegative ? 0.96f : 0.9f;
        } else {
            if (isNegative) {
                lineSpacing = 0.82f;
            } else {
                lineSpacing = 0.8f;
            }
        }
        timerText.setLineSpacing(0f, lineSpacing);
        if (secondaryText != null) secondaryText.setVisibility(View.GONE);
    }

    /**
     * True only when the focus setting is visible, the delay-start state is RUNNING or
     * IN_BACKGROUND, and the shared timerState is STOPPED.
     */
    public final boolean canResetIn(DelayStartState state) {
        return isFocusSettingVisible() && (state == DelayStartState.RUNNING || state == DelayStartState.IN_BACKGROUND)
                && timerState == TimerState.STOPPED;
    }
}
