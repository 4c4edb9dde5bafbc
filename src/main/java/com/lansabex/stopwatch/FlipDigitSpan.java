/*
 * Draws text ranges as rounded two-tone tiles with a dark seam across the middle and centred bold
 * text, and can animate a tile flipping from an old string to a new one. Static helpers attach
 * spans to a SpannableStringBuilder, either one span for a whole range or one per run of digits,
 * and pair each span with the text it showed before. On each draw, a progress value from a
 * provider or a fixed default decides whether the old text, a two-stage flip or the new text is
 * shown. The paints, path and rectangles are reused across draws; draw sets bounds, topRect and
 * bottomRect first, and every drawing helper reads them, so the helpers rely on draw having run.
 */
package com.lansabex.stopwatch;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ReplacementSpan;

import unnamed.ThemeColors;

public class FlipDigitSpan extends ReplacementSpan {

    /**
     * Asked for progress on every draw, so the animation advances as the text view redraws; values
     * outside 0..1 are clamped by resolveProgress.
     */
    public interface ProgressProvider {
        float getProgress();
    }

    public final int textColor;
    /**
     * When null, theme-dependent fixed greys from resolveTopColor and resolveBottomColor are used
     * instead.
     */
    public final Integer baseColor;
    /**
     * When null or equal to the current text, no flip is drawn and the current text is shown.
     */
    public final String previousText;
    public final float defaultProgress;
    public final ProgressProvider progressProvider;
    /**
     * When null, drawOutline draws nothing.
     */
    public final Integer outlineColor;

    /**
     * Shared across draws; each helper sets style, width, colour or shader before use, because an
     * earlier helper may have changed them.
     */
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint shadePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path clipPath = new Path();

    /**
     * Set by draw on each call; topRect and bottomRect split bounds at its vertical centre and
     * serve as both clip areas and gradient ranges.
     */
    public final RectF bounds = new RectF();
    public final RectF topRect = new RectF();
    public final RectF bottomRect = new RectF();

    public FlipDigitSpan(int textColor,
                         Integer baseColor,
                         String previousText,
                         float defaultProgress,
                         ProgressProvider progressProvider,
                         Integer outlineColor) {
        this.textColor = textColor;
        this.baseColor = baseColor;
        this.previousText = previousText;
        // Clamped so that, for example, 1.3 becomes 1 and the span shows the current text.
        this.defaultProgress = Math.max(0f, Math.min(1f, defaultProgress));
        this.progressProvider = progressProvider;
        this.outlineColor = outlineColor;
    }

    /**
     * Builds a static tile with an outline: it has no previous text and progress 1, so it never
     * animates. The range is clamped to the builder, and an empty or inverted range adds no span.
     */
    public static void applySpan(SpannableStringBuilder builder,
                                 int start,
                                 int end,
                                 int textColor,
                                 int backgroundColor,
                                 int outlineColor) {
        start = Math.max(0, start);
        end = Math.min(builder.length(), end);
        if (start >= end) return;

        builder.setSpan(
                new FlipDigitSpan(textColor, backgroundColor, null, 1f, null, outlineColor),
                start,
                end,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        );
    }

    /**
     * Walks the range and adds one span per maximal run of digits, leaving other characters
     * unspanned. Each run takes its previous digits from previousText at the same relative
     * position shifted by previousOffset. If they cannot be read, the run's current digits are
     * used instead, so that run does not animate.
     */
    public static void applyDigitSpans(SpannableStringBuilder builder,
                                       int start,
                                       int end,
                                       int textColor,
                                       CharSequence previousText,
                                       int previousOffset,
                                       float progress,
                                       ProgressProvider progressProvider,
                                       Integer baseColor) {
        end = Math.min(builder.length(), end);

        int i = Math.max(0, start);
        while (i < end) {
            if (!Character.isDigit(builder.charAt(i))) {
                i++;
                continue;
            }

            int digitEnd = i;
            while (digitEnd < end && Character.isDigit(builder.charAt(digitEnd))) {
                digitEnd++;
            }

            // Offset is relative to the requested (unclamped) start
            int previousStart = previousOffset + (i - start);
            // For example, start 3, previousOffset 0 and a run at index 5 of length 2 give
            // previousStart 2, so characters 2 and 3 of previousText are read.
            String previousDigits = extractDigits(previousText, previousStart, digitEnd - i);
            // The fallback equals the current text, so draw takes its plain branch and no flip is
            // shown.
            if (previousDigits == null) {
                previousDigits = builder.subSequence(i, digitEnd).toString();
            }

            builder.setSpan(
                    new FlipDigitSpan(textColor, baseColor, previousDigits, progress, progressProvider, null),
                    i,
                    digitEnd,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            );
            // Resumes after the run, so each digit belongs to exactly one span.
            i = digitEnd;
        }
    }

    /**
     * Passes a null base colour, so tiles use theme greys. Progress 1 applies when no provider is
     * given, so the new text shows at once.
     */
    public static void applyPlainDigitSpans(SpannableStringBuilder builder,
                                            int start,
                                            int end,
                                            int textColor,
                                            CharSequence previousText,
                                            int previousOffset,
                                            ProgressProvider progressProvider) {
        applyDigitSpans(builder, start, end, textColor, previousText, previousOffset,
                1f, progressProvider, null);
    }

    /**
     * Same as the plain variant, but the tiles are tinted from backgroundColor.
     */
    public static void applyColoredDigitSpans(SpannableStringBuilder builder,
                                              int start,
                                              int end,
                                              int textColor,
                                              int backgroundColor,
                                              CharSequence previousText,
                                              int previousOffset,
                                              ProgressProvider progressProvider) {
        applyDigitSpans(builder, start, end, textColor, previousText, previousOffset,
                1f, progressProvider, backgroundColor);
    }

    /**
     * Adds a single span over the whole range whatever its characters are. The previous text is
     * taken with safeSubstring, which, unlike extractDigits, accepts any characters.
     */
    public static void applyTextSpan(SpannableStringBuilder builder,
                                     int start,
                                     int end,
                                     int textColor,
                                     CharSequence previousText,
                                     int previousOffset,
                                     ProgressProvider progressProvider) {
        start = Math.max(0, start);
        end = Math.min(builder.length(), end);
        if (start >= end) return;

        // Length is measured after clamping, so it matches the span's own text length.
        String previous = safeSubstring(previousText, previousOffset, end - start);
        if (previous == null) {
            previous = builder.subSequence(start, end).toString();
        }

        builder.setSpan(
                new FlipDigitSpan(textColor, null, previous, 1f, progressProvider, null),
                start,
                end,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        );
    }

    /**
     * Filling fm with the host paint's metrics leaves the line height unchanged. Width is the
     * label width plus 28% of the text size on each side; for example, text size 40 and label
     * width 50 give 50 + 22.4 = 72.4, rounded up to 73.
     */
    @Override
    public int getSize(
            Paint paint,
            CharSequence text,
            int start,
            int end,
            Paint.FontMetricsInt fm
    ) {
        if (fm != null) {
            paint.getFontMetricsInt(fm);
        }

        String currentText = text.subSequence(start, end).toString();
        float horizontalPadding = paint.getTextSize() * 0.28f;
        float width = measureLabel(paint, currentText) + horizontalPadding * 2f;
        return (int) Math.ceil(width);
    }

    @Override
    public void draw(
            Canvas canvas,
            CharSequence text,
            int start,
            int end,
            float x,
            int top,
            int y,
            int bottom,
            Paint paint
    ) {
        String currentText = text.subSequence(start, end).toString();
        Paint.FontMetrics metrics = paint.getFontMetrics();

        float horizontalPadding = paint.getTextSize() * 0.28f;
        // Ascent is negative, so the box reaches 90% of the ascent above the baseline and 72% of
        // the descent below it.
        float verticalTop = y + metrics.ascent * 0.90f;
        float verticalBottom = y + metrics.descent * 0.72f;
        float cornerRadius = Math.max(8f, paint.getTextSize() * 0.09f);
        float boxWidth = measureLabel(paint, currentText) + horizontalPadding * 2f;

        // Uses the same width formula as getSize, so the tile fills exactly the space reserved for
        // it.
        bounds.set(x, verticalTop, x + boxWidth, verticalBottom);
        topRect.set(bounds.left, bounds.top, bounds.right, bounds.centerY());
        bottomRect.set(bounds.left, bounds.centerY(), bounds.right, bounds.bottom);

        // Drawn first so that the tile fill covers the inner half of the centred outline stroke.
        drawOutline(canvas, cornerRadius, paint);

        float progress = resolveProgress();
        // Choice of case: with changed text, progress 0 shows the old text (handled just below), 0
        // < p < 1 flips, and 1 shows the new text. Unchanged or missing previous text always shows
        // the current text.
        boolean shouldAnimate =
                previousText != null &&
                        !previousText.equals(currentText) &&
                        progress > 0f &&
                        progress < 1f;

        if (previousText != null && !previousText.equals(currentText) && progress <= 0f) {
            drawClipped(canvas, previousText, bounds, cornerRadius, paint);
            return;
        }

        if (shouldAnimate) {
            drawFlip(canvas, previousText, currentText, cornerRadius, paint, progress);
        } else {
            drawClipped(canvas, currentText, bounds, cornerRadius, paint);
        }
    }

    public final void drawFlip(Canvas canvas,
                               String fromText,
                               String toText,
                               float cornerRadius,
                               Paint paint,
                               float progress) {
        // In the first half, the new top and old bottom sit underneath while the old top half
        // shrinks toward the centre line and darkens. In the second half, the new bottom half
        // grows from the centre and lightens. For example, progress 0.25 gives part 0.5, a
        // vertical scale of 0.5 and shade alpha 60; progress 0.75 gives the same values for the
        // bottom half.
        if (progress < 0.5f) {
            float part = progress / 0.5f;

            drawClipped(canvas, toText, topRect, cornerRadius, paint);
            drawClipped(canvas, fromText, bottomRect, cornerRadius, paint);

            canvas.save();
            // A minimum scale of 0.04 keeps a thin sliver visible instead of collapsing the half
            // to zero height.
            canvas.scale(1f, Math.max(0.04f, 1f - part), bounds.centerX(), bounds.centerY());
            drawClipped(canvas, fromText, topRect, cornerRadius, paint);
            drawShade(canvas, topRect, part);
            canvas.restore();
        } else {
            float part = (progress - 0.5f) / 0.5f;

            drawClipped(canvas, toText, topRect, cornerRadius, paint);
            drawClipped(canvas, fromText, bottomRect, cornerRadius, paint);

            canvas.save();
            canvas.scale(1f, Math.max(0.04f, part), bounds.centerX(), bounds.centerY());
            drawClipped(canvas, toText, bottomRect, cornerRadius, paint);
            drawShade(canvas, bottomRect, 1f - part);
            canvas.restore();
        }
    }

    /**
     * Draws the whole tile under a clip, so passing topRect or bottomRect shows only that half.
     * save and restore stop the clip from affecting later drawing.
     */
    public final void drawClipped(Canvas canvas,
                                  String text,
                                  RectF clip,
                                  float radius,
                                  Paint paint) {
        canvas.save();
        canvas.clipRect(clip);
        drawPill(canvas, text, radius, paint);
        canvas.restore();
    }

    /**
     * Draw order matters: first the gradient halves, then the seam and a faint border, then the
     * text, and then the seam again over the glyphs so they look cut at the hinge.
     */
    public final void drawPill(Canvas canvas,
                               String text,
                               float radius,
                               Paint paint) {
        int actualTopColor = resolveTopColor();
        int actualBottomColor = resolveBottomColor();

        fillPaint.setStyle(Paint.Style.FILL);
        // Each gradient covers only its own half vertically and runs from a slightly lighter
        // colour at the top to a darker one at the bottom.
        fillPaint.setShader(new LinearGradient(
                0f,
                topRect.top,
                0f,
                topRect.bottom,
                lighten(actualTopColor, 0.07f),
                darken(actualTopColor, 0.08f),
                Shader.TileMode.CLAMP
        ));
        drawRoundedHalf(canvas, topRect, radius, true, fillPaint);

        fillPaint.setShader(new LinearGradient(
                0f,
                bottomRect.top,
                0f,
                bottomRect.bottom,
                lighten(actualBottomColor, 0.06f),
                darken(actualBottomColor, 0.12f),
                Shader.TileMode.CLAMP
        ));
        drawRoundedHalf(canvas, bottomRect, radius, false, fillPaint);
        fillPaint.setShader(null);

        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(Math.max(1f, paint.getTextSize() * 0.012f));
        strokePaint.setColor(withAlpha(Color.BLACK, 82));
        canvas.drawLine(bounds.left, bounds.centerY(), bounds.right, bounds.centerY(), strokePaint);

        strokePaint.setStrokeWidth(Math.max(1f, paint.getTextSize() * 0.008f));
        strokePaint.setColor(withAlpha(Color.WHITE, 26));
        canvas.drawRoundRect(bounds, radius, radius, strokePaint);

        // Copies the host paint's size and other settings, then overrides colour, alignment and
        // typeface.
        textPaint.set(paint);
        textPaint.setColor(textColor);
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        textPaint.setFakeBoldText(true);

        drawLabel(canvas, text);

        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(Math.max(1.5f, paint.getTextSize() * 0.014f));
        strokePaint.setColor(withAlpha(Color.BLACK, 112));
        // A light line one stroke width above the dark seam gives the hinge an edge.
        canvas.drawLine(bounds.left, bounds.centerY(), bounds.right, bounds.centerY(), strokePaint);

        strokePaint.setStrokeWidth(Math.max(1f, paint.getTextSize() * 0.004f));
        strokePaint.setColor(withAlpha(Color.WHITE, 42));
        canvas.drawLine(
                bounds.left,
                bounds.centerY() - strokePaint.getStrokeWidth(),
                bounds.right,
                bounds.centerY() - strokePaint.getStrokeWidth(),
                strokePaint
        );
    }

    public final void drawOutline(Canvas canvas,
                                  float cornerRadius,
                                  Paint paint) {
        if (outlineColor == null) return;

        strokePaint.setShader(null);
        strokePaint.setStyle(Paint.Style.STROKE);
        // At least 5 px wide, or 14% of the text size if that is larger.
        strokePaint.setStrokeWidth(Math.max(5f, paint.getTextSize() * 0.14f));
        strokePaint.setColor(outlineColor);
        canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, strokePaint);
    }

    /**
     * The radii array holds x,y pairs for the top-left, top-right, bottom-right and bottom-left
     * corners, so topOnly rounds only the upper corners and the other case only the lower ones.
     * The path is filled, not used as a clip.
     */
    public final void drawRoundedHalf(Canvas canvas,
                                      RectF rect,
                                      float radius,
                                      boolean topOnly,
                                      Paint paint) {
        clipPath.reset();

        if (topOnly) {
            clipPath.addRoundRect(
                    rect,
                    new float[]{radius, radius, radius, radius, 0f, 0f, 0f, 0f},
                    Path.Direction.CW
            );
        } else {
            clipPath.addRoundRect(
                    rect,
                    new float[]{0f, 0f, 0f, 0f, radius, radius, radius, radius},
                    Path.Direction.CW
            );
        }

        canvas.drawPath(clipPath, paint);
    }

    public final void drawShade(Canvas canvas,
                                RectF rect,
                                float amount) {
        shadePaint.setStyle(Paint.Style.FILL);
        // Alpha rises linearly to 120 at full amount; for example, amount 0.5 gives alpha 60.
        shadePaint.setColor(withAlpha(Color.BLACK, (int) (120f * Math.max(0f, Math.min(1f, amount)))));
        canvas.drawRect(rect, shadePaint);
    }

    public final void drawLabel(Canvas canvas, String label) {
        if (!hasPlusPrefix(label)) {
            textPaint.setTextAlign(Paint.Align.CENTER);
            // Subtracting half of descent plus ascent from the centre puts the glyphs' vertical
            // middle on the box centre.
            float baseline = bounds.centerY() - (textPaint.descent() + textPaint.ascent()) / 2f;
            canvas.drawText(label, bounds.centerX(), baseline, textPaint);
            return;
        }

        float fullSize = textPaint.getTextSize();
        float markSize = fullSize * 0.48f;
        float labelWidth = measureLabel(textPaint, label);
        // The combined width of the small "+" and the rest comes from measureLabel, so the pair is
        // centred as a unit.
        float startX = bounds.centerX() - labelWidth / 2f;

        // The small "+" is vertically centered at its own size
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(markSize);
        canvas.drawText("+", startX, bounds.centerY() - (textPaint.descent() + textPaint.ascent()) / 2f, textPaint);
        float prefixWidth = textPaint.measureText("+");
        // Restored before the rest is measured and drawn at full size, so later draws also see the
        // original size.
        textPaint.setTextSize(fullSize);
        float baseline = bounds.centerY() - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(label.substring(1), startX + prefixWidth, baseline, textPaint);
    }

    /**
     * Mirrors drawLabel's layout so the widths from getSize and draw agree. It briefly changes the
     * given paint's text size and restores it before returning.
     */
    public static float measureLabel(Paint paint, String text) {
        if (text == null || text.isEmpty()) return 0f;
        if (!hasPlusPrefix(text)) {
            return paint.measureText(text);
        }

        float originalSize = paint.getTextSize();
        paint.setTextSize(originalSize * 0.48f);
        float prefixWidth = paint.measureText("+");
        paint.setTextSize(originalSize);
        return prefixWidth + paint.measureText(text, 1, text.length());
    }

    public static boolean hasPlusPrefix(String label) {
        // A lone "+" does not count as a prefix and is drawn at full size.
        return label.length() > 1 && label.charAt(0) == '+';
    }

    /**
     * A provider takes precedence over defaultProgress, and its value is clamped because it is not
     * bounded.
     */
    public final float resolveProgress() {
        float raw = progressProvider != null ? progressProvider.getProgress() : defaultProgress;
        return Math.max(0f, Math.min(1f, raw));
    }

    public final int resolveTopColor() {
        // Without a base color, fixed greys are chosen by whether the theme is dark. The top
        // half is a little lighter than the bottom one.
        return baseColor != null
                ? ThemeColors.lighten(baseColor, 0.08)
                : (ThemeColors.isDarkColor(ThemeColors.backgroundColor) ? 0xFF171819 : 0xFF1C1D1F);
    }

    public final int resolveBottomColor() {
        // The bottom half uses the base colour unchanged, while the top half is lightened.
        return baseColor != null
                ? baseColor
                : (ThemeColors.isDarkColor(ThemeColors.backgroundColor) ? 0xFF101113 : 0xFF151618);
    }

    /**
     * Scales each channel by 1 - amount and keeps alpha; for example, red 200 with amount 0.12
     * becomes 176.
     */
    public static int darken(int color, float amount) {
        float keep = 1f - amount;
        return Color.argb(
                Color.alpha(color),
                Math.max(0, Math.round(Color.red(color) * keep)),
                Math.max(0, Math.round(Color.green(color) * keep)),
                Math.max(0, Math.round(Color.blue(color) * keep))
        );
    }

    /**
     * Moves each channel toward 255 by the given fraction; for example, red 100 with amount 0.07
     * becomes 100 + round(10.85) = 111.
     */
    public static int lighten(int color, float amount) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);

        return Color.argb(
                Color.alpha(color),
                red + Math.round((255 - red) * amount),
                green + Math.round((255 - green) * amount),
                blue + Math.round((255 - blue) * amount)
        );
    }

    /**
     * Replaces the alpha byte after clamping it to 0..255; for example, Color.BLACK with alpha 82
     * becomes 0x52000000.
     */
    public static int withAlpha(int color, int alpha) {
        int clamped = Math.max(0, Math.min(255, alpha));
        return (clamped << 24) | (color & 0x00FFFFFF);
    }

    /**
     * Returns null for a null sequence or an out-of-range window, and callers then fall back to
     * the current text.
     */
    public static String safeSubstring(CharSequence sequence, int start, int length) {
        if (sequence == null || start < 0 || start + length > sequence.length()) return null;
        return sequence.subSequence(start, start + length).toString();
    }

    /**
     * Also returns null if any character in the window is not a digit, so a run aligned with a
     * separator in the old text does not animate.
     */
    public static String extractDigits(CharSequence sequence, int start, int length) {
        if (sequence == null || start < 0 || start + length > sequence.length()) return null;

        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            char value = sequence.charAt(start + i);
            if (!Character.isDigit(value)) return null;
            builder.append(value);
        }
        return builder.toString();
    }
}
