/*
 * Part of a stopwatch fragment. It saves and reapplies ConstraintLayout anchors for the stopwatch
 * circle, the delay arc and the time text, and in portrait it sizes the circle to fit its
 * container. It styles the bottom button bar as a gradient pill, and it starts or stops the
 * delay-start service while keeping that service's state under the prefs key "DELAY_START_STATE".
 * Nested helpers draw the delay progress arc, a clock icon, a number badge and pill-shaped text
 * labels. The static stopwatchState and delayStartState are shared by every instance.
 * restoreLayout does nothing until contentInflated is true.
 */
package com.lansabex.stopwatch;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.SensorEventListener;
import android.os.Build;
import android.text.style.ReplacementSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import unnamed.HostActivity;
import unnamed.DelayStartState;
import unnamed.StopwatchState;
import unnamed.DrawableLoader2;

public class StopwatchFragment extends Fragment implements View.OnTouchListener, SensorEventListener {

    /**
     * Static fields, so every fragment instance shares them; stopDelayService reads stopwatchState
     * and overwrites delayStartState from prefs.
     */
    public static StopwatchState stopwatchState;
    public static DelayStartState delayStartState;

    /**
     * Loaded from prefs "DELAY_START_TIME" (default 3) in startDelayService and passed to the
     * service under the same extra key.
     */
    public long delayStartSeconds;
    /**
     * Cleared when a delay start begins, and set only when stopDelayService cancels a countdown
     * while the stopwatch is STOPPED.
     */
    public boolean stopRequested;

    public static final class IconState {
        public Drawable icon;
        public int iconWidth;
        public int iconHeight;
        public int paddingLeft;
        public int paddingTop;
        public int paddingRight;
        public int paddingBottom;
        public int gravity;

        public IconState() {}
    }

    /**
     * Draws its own text in place of the spanned characters, so the original characters in the
     * range are never drawn. The text sits centered on a filled rounded rectangle, drawn at
     * textScale times the surrounding text size.
     */
    public static final class PillSpan extends android.text.style.ReplacementSpan {
        public final String text;
        public final int backgroundColor;
        public final int textColor;
        public final int paddingX;
        public final int paddingY;
        public final float textScale;
        public final float cornerRadius;
        public final int extraWidth;

        public PillSpan(String text, int backgroundColor, int textColor, int paddingX, int paddingY, float textScale, float cornerRadius, int extraWidth) {
            this.text = text;
            this.backgroundColor = backgroundColor;
            this.textColor = textColor;
            // Clamps the inputs: negative padding, radius and extra width become 0, and textScale
            // is at least 0.1 (a scale of 0 becomes 0.1). The reported width is therefore never
            // less than the scaled text width.
            this.paddingX = Math.max(0, paddingX);
            this.paddingY = Math.max(0, paddingY);
            this.textScale = Math.max(0.1f, textScale);
            this.cornerRadius = Math.max(0f, cornerRadius);
            this.extraWidth = Math.max(0, extraWidth);
        }

        @Override
        public int getSize(android.graphics.Paint paint, CharSequence charSequence, int start, int end, android.graphics.Paint.FontMetricsInt fontMetricsInt) {
            // The paint is shared with the rest of the line, so its size is scaled only to measure
            // and is restored before returning.
            float originalTextSize = paint.getTextSize();
            paint.setTextSize(originalTextSize * textScale);
            float textWidth = paint.measureText(text);
            float baselineShift = paint.getFontMetrics().descent;
            float width = textWidth + (paddingX * 2f);
            paint.setTextSize(originalTextSize);
            // Line metrics are copied from the unscaled paint, so the line height follows the
            // surrounding text and not the pill.
            if (fontMetricsInt != null) {
                android.graphics.Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
                fontMetricsInt.ascent = metrics.ascent;
                fontMetricsInt.descent = metrics.descent;
                fontMetricsInt.top = metrics.top;
                fontMetricsInt.bottom = metrics.bottom;
            }
            // For example, text 40 px wide with paddingX 8 and extraWidth 4 gives 40 + 16 + 4 =
            // 60. The extra width is empty space to the right of the pill.
            return Math.round(width + extraWidth);
        }

        @Override
        public void draw(Canvas canvas, CharSequence charSequence, int start, int end, float x, int top, int y, int bottom, android.graphics.Paint paint) {
            // Every paint property changed below is saved here and put back at the end, because
            // the caller reuses this paint for later text.
            android.graphics.Paint.Style originalStyle = paint.getStyle();
            int originalColor = paint.getColor();
            boolean originalAntiAlias = paint.isAntiAlias();
            android.graphics.Paint.Align originalAlign = paint.getTextAlign();
            float originalTextSize = paint.getTextSize();

            paint.setTextSize(originalTextSize * textScale);
            float textWidth = paint.measureText(text);
            android.graphics.Paint.FontMetrics metrics = paint.getFontMetrics();
            // The pill is centered between the line's top and bottom, not on the baseline y. With
            // top 0, bottom 50, text height 20 and paddingY 5, rectHeight is 30 and the rect spans
            // 10 to 40.
            float centerY = (top + bottom) / 2f;
            float textHeight = metrics.descent - metrics.ascent;
            float rectHeight = textHeight + (paddingY * 2f);
            float rectWidth = textWidth + (paddingX * 2f);
            android.graphics.RectF rect = new android.graphics.RectF(
                    x,
                    centerY - (rectHeight / 2f),
                    x + rectWidth,
                    centerY + (rectHeight / 2f)
            );

            paint.setAntiAlias(true);
            paint.setStyle(android.graphics.Paint.Style.FILL);
            paint.setColor(backgroundColor);
            canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);

            paint.setColor(textColor);
            paint.setTextAlign(android.graphics.Paint.Align.CENTER);
            // Centers the glyph box on centerY: with ascent -16 and descent 4 the baseline is
            // centerY + 6.
            float baseline = centerY - ((metrics.ascent + metrics.descent) / 2f);
            canvas.drawText(text, x + (rectWidth / 2f), baseline, paint);

            paint.setTextAlign(originalAlign);
            paint.setStyle(originalStyle);
            paint.setColor(originalColor);
            paint.setAntiAlias(originalAntiAlias);
            paint.setTextSize(originalTextSize);
        }
    }

    public SharedPreferences prefs;

    public TextView centerNumber;

    public FrameLayout contentFrame;

    public View bigTimeButtonBar;

    public DelayStartArcView delayArcView;

    public HSWMaterialView stopwatchView;

    public TextView timeText;

    public HostActivity hostActivity;

    /**
     * Writes the saved main* values back onto the stopwatch view: bigTimeOffset becomes its right
     * margin and bottomBarHeight its bottom margin. It then restores the delay layout and the time
     * text, then the start button and bottom margins. A view whose params are not ConstraintLayout
     * params is skipped. Fields never assigned are 0, which in ConstraintLayout means PARENT_ID
     * for anchors and MATCH_CONSTRAINT for sizes.
     */
    public final void restoreLayout() {

        if (!contentInflated) return;

        if (stopwatchView != null) {
            ViewGroup.LayoutParams p = stopwatchView.getLayoutParams();
            if (p instanceof ConstraintLayout.LayoutParams) {
                ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) p;
                lp.topToTop = mainTopToTop;
                lp.topToBottom = mainTopToBottom;
                lp.bottomToTop = mainBottomToTop;
                lp.bottomToBottom = mainBottomToBottom;
                lp.leftMargin = mainLeftMargin;
                lp.topMargin = mainTopMargin;
                lp.rightMargin = bigTimeOffset;
                lp.bottomMargin = bottomBarHeight;
                lp.verticalBias = mainVerticalBias;
                lp.width = mainWidth;
                lp.height = mainHeight;
                stopwatchView.setLayoutParams(lp);
            }
        }

        // Restore delay layout
        updateDelayLayout();

        if (timeText != null) {
            ViewGroup.LayoutParams p = timeText.getLayoutParams();
            if (p instanceof ConstraintLayout.LayoutParams) {
                ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) p;
                lp.topToTop = hintTopToTop;
                lp.topToBottom = hintTopToBottom;
                lp.bottomToTop = hintBottomToTop;
                lp.bottomToBottom = hintBottomToBottom;
                lp.startToStart = hintStartTarget;
                lp.startToEnd = hintStartToEnd;
                lp.endToStart = hintEndToStart;
                lp.endToEnd = hintEndToEnd;
                lp.verticalBias = hintBias;
                lp.leftMargin = hintLeftMargin;
                lp.topMargin = hintTopMargin;
                lp.rightMargin = hintRightMargin;
                lp.bottomMargin = hintBottomMargin;
                timeText.setLayoutParams(lp);
            }
            // Reapplied on every restore, so the time text stays on one line whatever its params
            // were.
            timeText.setSingleLine(true);
        }
        applyStartButtonLayout();
        applyBottomMargins();
    }

    public int bottomBarHeight;

    public int selectedIndex = -1;
    /**
     * Kept so animateTextAlpha can cancel a running animation before it starts the next one.
     */
    public ValueAnimator textAnimator;

    // Animation scale value
    public float animScale = 1.0f;

    public int savedWidth;
    public int savedHeight;
    public int savedSize;
    public boolean layoutSaved;
    public int savedLeft;
    public int savedTop;
    public int savedOffset;

    /**
     * Portrait-only layout pass that makes the stopwatch a centered square. It returns early
     * unless i0() is true, d0() is non-null, the stopwatch view exists and the screen is not
     * landscape.
     */
    public final void updateLayoutParams() {
        if (!i0() || d0() == null || stopwatchView == null || isLandscape()) {
            return;
        }

        View root = d0().findViewById(R.id.stopwatch_container);

        // Small spacing between circle and bottom buttons
        int bottomGapPx = (int) (6 * getResources().getDisplayMetrics().density);

        // Measured size fallback
        int measuredSize = 0;
        // Sizes of 2 px or less are treated as not yet laid out, so they never become the square
        // size.
        int mw = stopwatchView.getWidth();
        int mh = stopwatchView.getHeight();
        if (mw > 2 && mh > 2) {
            measuredSize = Math.min(mw, mh);
        }

        int topMargin = 0;
        int bottomMargin = bottomGapPx;

        if (root != null) {
            int contentWidth  = root.getWidth()  - root.getPaddingLeft() - root.getPaddingRight();
            int contentHeight = root.getHeight() - root.getPaddingTop()  - root.getPaddingBottom();

            contentWidth  = Math.max(1, contentWidth);
            int usableHeight = Math.max(2, contentHeight - bottomGapPx);

            // For example, a 1080x1500 content area at density 3 gives a gap of 18, a usable
            // height of 1482 and a size of 1080 (when the measured size is not smaller). That uses
            // 1098 px, leaving 402 spare: the top margin is 201 and the bottom margin 18 + 201 =
            // 219.
            if (contentWidth > 2 && contentHeight > 2) {
                int size = Math.max(2, Math.min(contentWidth, usableHeight));
                if (measuredSize > 2) size = Math.min(measuredSize, size);

                int usedHeight = size + bottomGapPx;
                int spare = Math.max(0, contentHeight - usedHeight);
                topMargin = spare / 2;
                bottomMargin = bottomGapPx + (spare - topMargin);

                measuredSize = size;
            }
        }

        // Fallback order: the view's own smaller side, then the screen width, so the square is
        // never smaller than 2 px.
        if (measuredSize <= 2 && mw > 2 && mh > 2) {
            measuredSize = Math.min(mw, mh);
        }
        if (measuredSize <= 2) {
            measuredSize = Math.max(2, getResources().getDisplayMetrics().widthPixels);
        }

        ViewGroup.LayoutParams lpAny = stopwatchView.getLayoutParams();
        if (lpAny instanceof ConstraintLayout.LayoutParams) {
            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) lpAny;

            // Parent-centered
            lp.topToTop = 0;
            lp.topToBottom = -1;
            lp.bottomToTop = -1;
            lp.bottomToBottom = 0;
            lp.startToStart = 0;
            lp.startToEnd = -1;
            lp.endToStart = -1;
            lp.endToEnd = 0;

            lp.leftMargin = 0;
            lp.rightMargin = 0;
            lp.topMargin = topMargin;
            lp.bottomMargin = bottomMargin;

            // Square size
            lp.width = measuredSize;
            lp.height = measuredSize;

            // Center in both directions
            lp.horizontalBias = 0.5f;
            lp.verticalBias = 0.5f;

            stopwatchView.setLayoutParams(lp);
        }

        // Keep delay arc exactly like stopwatch (same constraints + bias)
        View arcView = this.delayArcView;
        if (arcView != null) {
            ViewGroup.LayoutParams lpArcAny = arcView.getLayoutParams();
            if (lpArcAny instanceof ConstraintLayout.LayoutParams) {
                ConstraintLayout.LayoutParams ag = (ConstraintLayout.LayoutParams) lpArcAny;

                // Use same anchors as stopwatchView
                ag.topToTop = 0;
                ag.topToBottom = -1;
                ag.bottomToTop = -1;
                ag.bottomToBottom = 0;
                ag.startToStart = 0;
                ag.startToEnd = -1;
                ag.endToStart = -1;
                ag.endToEnd = 0;

                // Same final margins (same as stopwatchView)
                ag.leftMargin = 0;
                ag.rightMargin = 0;
                ag.topMargin = topMargin;
                ag.bottomMargin = bottomMargin;

                // Same square size
                ag.width = measuredSize;
                ag.height = measuredSize;

                ag.horizontalBias = 0.5f;
                ag.verticalBias   = 0.5f;

                this.delayArcView.setLayoutParams(ag);
            }
        }

        // Runs only after both views have new params, so these follow-up layout steps see the
        // final square size.
        updateCenterSize();
        layoutCenterLandscape();
    }


    /**
     * 1 dp in landscape and 2 dp in portrait, truncated to an int; for example, density 2.75 in
     * portrait gives 5 px.
     */
    public final int getStrokeWidthPx() {
        float dp = getResources().getDisplayMetrics().density;
        return (int) ((isLandscape() ? 1 : 2) * dp);
    }

    /**
     * Despite the method name, only animScale is animated here: it goes from 0 to 1 over 520 ms.
     * The view is invalidated on each frame so its drawing can read animScale. Cancelling first
     * keeps two animators from writing the field at the same time.
     */
    public final void animateTextAlpha(final TextView view) {
        if (textAnimator != null) textAnimator.cancel();

        textAnimator = ValueAnimator.ofFloat(0f, 1f);
        textAnimator.setDuration(520); // 0.52 seconds
        textAnimator.setInterpolator(new AccelerateDecelerateInterpolator());

        textAnimator.addUpdateListener(animation -> {
            animScale = (float) animation.getAnimatedValue();

            // Trigger redraw of the view
            if (view != null) view.invalidate();
        });

        textAnimator.start();
    }

    /**
     * restoreLayout returns immediately until this is true.
     */
    public boolean contentInflated;

    /**
     * Sizes the button bar and gives it a rounded gradient background. For example, with
     * bottom_btn_height 56 px at density 1 in portrait: baseHeight is 66 and the height is max(66,
     * 84 + 12) = 96. If getDelayIconSize() is at least 8, bottomMargin is that size minus 8 and
     * desiredGap is 96 - 66 - 8 = 22. baseMargin is max(34, 43) = 43, so each side margin is
     * max(6, 43 - 22 + 6) = 27.
     */
    public final void styleButtonBackground() {
        if (bigTimeButtonBar == null) return;

        // The 66 dp default is only used for the corner radius when the bar's params are not
        // ConstraintLayout params.
        int pillHeight = dpToPixels(66);

        ViewGroup.LayoutParams lp = bigTimeButtonBar.getLayoutParams();
        if (lp instanceof ConstraintLayout.LayoutParams) {
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) lp;
            // 18% bigger
            int baseHeight = Math.round(getResources().getDimensionPixelSize(R.dimen.bottom_btn_height) * 1.18f);
            int portraitExtra = isLandscape() ? 0 : dpToPixels(6);
            int newHeight = Math.max(dpToPixels(66), Math.round(baseHeight * 1.28f) + portraitExtra * 2);
            pillHeight = params.height = newHeight;
            params.bottomMargin = Math.max(0, getDelayIconSize() - dpToPixels(8));
            int baseMargin = Math.max(dpToPixels(34), Math.round(baseHeight * 0.65f));
            int desiredGap = Math.max(0, params.height - baseHeight - (getDelayIconSize() - params.bottomMargin));
            int horizontalMargin = Math.max(dpToPixels(6), baseMargin - desiredGap + portraitExtra);
            params.leftMargin = horizontalMargin;
            params.rightMargin = horizontalMargin;
            // Both left/right and start/end margins get the same value, so the result does not
            // depend on layout direction.
            params.setMarginStart(horizontalMargin);
            params.setMarginEnd(params.rightMargin);
            bigTimeButtonBar.setLayoutParams(params);
        }

        // Gradient pill with fully rounded ends
        GradientDrawable bg = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{
                        0xD6292929,
                        0xF0070707
                }
        );
        // A radius of half the height gives semicircular ends, as long as the bar's drawn height
        // equals pillHeight.
        bg.setCornerRadius(pillHeight * 0.5f);
        bg.setStroke(dpToPixels(1), 0x33000000);
        bigTimeButtonBar.setBackground(bg);

        bigTimeButtonBar.setAlpha(0.96f);
        bigTimeButtonBar.setElevation(0f);

    }

    public final void refreshView() {
        recordLap();

    }

    /**
     * Layout snapshot for the stopwatch view that restoreLayout writes back. The hint* fields
     * below do the same for the time text.
     */
    public int mainWidth;
    public int mainHeight;
    public int mainTopToTop;
    public int mainTopToBottom;
    public int mainBottomToTop;
    public int mainBottomToBottom;
    public int mainLeftMargin;
    public int mainTopMargin;
    public int bigTimeOffset;

    public float mainVerticalBias;

    public int hintTopToTop;
    public int hintTopToBottom;
    public int hintBottomToTop;
    public int hintBottomToBottom;
    public int hintStartTarget;
    public int hintStartToEnd;
    public int hintEndToStart;
    public int hintEndToEnd;
    public float hintBias;
    public int hintLeftMargin;
    public int hintTopMargin;
    public int hintRightMargin;
    public int hintBottomMargin;

    /**
     * Starts the DelayStartService
     */
    public void startDelayService() {
        // Cleared before the service starts, so a stop request from an earlier countdown does not
        // carry over.
        stopRequested = false;
        delayStartSeconds = prefs.getLong("DELAY_START_TIME", 3L);

        Intent serviceIntent = new Intent(t(), HSWDelayStartService.class);
        serviceIntent.putExtra("DELAY_START_TIME", delayStartSeconds);

        // From Android 8 the start goes through startForegroundCompat; older versions use a plain
        // startService.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            DrawableLoader2.startForegroundCompat(hostActivity, serviceIntent);
        } else {
            hostActivity.startService(serviceIntent);
        }

        restoreDelayStart();
        SharedPreferences.Editor ed = prefs.edit();
        // Marks the countdown as running after the service is launched; stopDelayService reads
        // this key back.
        ed.putString("DELAY_START_STATE", String.valueOf(DelayStartState.RUNNING));
        ed.apply();
    }

    public void stopDelayService() {
        SharedPreferences.Editor editor = prefs.edit();
        // Falls back to INACTIVE when nothing is stored. Enum valueOf throws
        // IllegalArgumentException for a string that is not a constant name.
        delayStartState = DelayStartState.valueOf(prefs.getString("DELAY_START_STATE", String.valueOf(DelayStartState.INACTIVE)));
        // When INACTIVE, the service is only stopped and the method returns without writing the
        // prefs.
        if (delayStartState.equals(DelayStartState.INACTIVE)) {
            Intent serviceIntent = new Intent(A(), HSWDelayStartService.class);
            hostActivity.stopService(serviceIntent);
            return;
        }
        // The countdown is cancelled only if it has not FINISHED, centerNumber exists and the
        // stopwatch is STOPPED. Otherwise the service keeps running, yet the stored state still
        // becomes STOPPED below.
        if (!delayStartState.equals(DelayStartState.FINISHED)
                && centerNumber != null && stopwatchState == StopwatchState.STOPPED) {
            stopRequested = true; // Set the stop request flag
            restoreDelayCountdown();
            Intent serviceIntent = new Intent(A(), HSWDelayStartService.class);
            hostActivity.stopService(serviceIntent);
        }
        editor.putString("DELAY_START_STATE", String.valueOf(DelayStartState.STOPPED));
        editor.apply();
    }

    /** Round arc showing the delay start progress, starting at the top. */
    public class DelayProgressDrawable extends Drawable {
        /**
         * Flag 1 is ANTI_ALIAS_FLAG, also used by the other drawables here.
         */
        public final Paint paint = new Paint(1);
        public final RectF arcBounds = new RectF();

        public DelayProgressDrawable(int color) {
            // An 8 dp stroke with round caps, at alpha 215 until setAlpha changes it.
            float strokeWidth = StopwatchFragment.dpToPixelsOf(StopwatchFragment.this, 8);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(strokeWidth);
            paint.setColor(color);
            paint.setAlpha(215);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            if (bounds.width() > 0 && bounds.height() > 0) {
                // Inset so the stroke stays inside the bounds
                float inset = Math.max(paint.getStrokeWidth() / 2.0f, StopwatchFragment.dpToPixelsOf(StopwatchFragment.this, 2));
                arcBounds.set(bounds.left + inset, bounds.top + inset, bounds.right - inset, bounds.bottom - inset);
                // A negative progress, or the visibility check failing, draws nothing.
                float progress = StopwatchFragment.getDelayProgress(StopwatchFragment.this);
                if (progress >= 0.0f && StopwatchFragment.isDelayProgressVisible(StopwatchFragment.this)) {
                    // The sweep starts at -90 degrees (12 o'clock) and runs clockwise, from at
                    // least 14 degrees so a small progress still shows, up to 360. For example,
                    // progress 0.25 gives 90 degrees.
                    float sweep = Math.max(14.0f, progress * 360.0f);
                    canvas.drawArc(arcBounds, -90.0f, Math.min(360.0f, sweep), false, paint);
                }
            }
        }

        @Override
        public int getOpacity() {
            // -3 is PixelFormat.TRANSLUCENT, returned by each drawable here.
            return -3;
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter filter) {
            paint.setColorFilter(filter);
        }
    }

    /** Clock icon drawn on a 24x24 grid: an outlined circle with a filled wedge. */
    public static class ClockIconDrawable extends Drawable {
        public final Paint strokePaint = new Paint(1);
        public final Paint fillPaint = new Paint(1);
        public final Path wedgePath = new Path();
        /**
         * Stored separately because Paint holds no single alpha for both paints; getAlpha returns
         * it.
         */
        public int alpha = 255;

        public ClockIconDrawable(int color) {
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeCap(Paint.Cap.ROUND);
            strokePaint.setStrokeJoin(Paint.Join.ROUND);
            strokePaint.setStrokeWidth(2.0f);
            strokePaint.setColor(color);
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setColor(color);
            // The wedge path, in 24-unit grid coordinates, goes from (12,6) to the center (12,12),
            // out to (7.76,16.24), then along three cubic segments back to (12,6).
            wedgePath.moveTo(12.0f, 6.0f);
            wedgePath.lineTo(12.0f, 12.0f);
            wedgePath.lineTo(7.76f, 16.24f);
            wedgePath.cubicTo(10.1f, 18.58f, 13.9f, 18.58f, 16.25f, 16.24f);
            wedgePath.cubicTo(18.59f, 13.9f, 18.59f, 10.1f, 16.24f, 7.76f);
            wedgePath.cubicTo(15.07f, 6.59f, 13.54f, 6.0f, 12.0f, 6.0f);
            wedgePath.close();
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            if (bounds.width() > 0 && bounds.height() > 0) {
                // Scale the 24-unit grid to fit and center it in the bounds
                float scale = Math.min(bounds.width(), bounds.height()) / 24.0f;
                float left = bounds.left;
                float width = bounds.width();
                float size = 24.0f * scale;
                float top = bounds.top + (bounds.height() - size) / 2.0f;
                canvas.save();
                canvas.translate(left + (width - size) / 2.0f, top);
                canvas.scale(scale, scale);
                // The width is in grid units and scales with the canvas, so it stays 2/24 of the
                // icon size.
                strokePaint.setStrokeWidth(2.0f);
                canvas.drawCircle(12.0f, 12.0f, 9.0f, strokePaint);
                canvas.drawPath(wedgePath, fillPaint);
                canvas.restore();
            }
        }

        @Override
        public int getAlpha() {
            return alpha;
        }

        @Override
        public int getOpacity() {
            return -3;
        }

        @Override
        public void setAlpha(int alpha) {
            this.alpha = alpha;
            strokePaint.setAlpha(alpha);
            fillPaint.setAlpha(alpha);
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter filter) {
            strokePaint.setColorFilter(filter);
            fillPaint.setColorFilter(filter);
            invalidateSelf();
        }
    }

    /** Filled circle with a bold number centered in it. */
    public class NumberBadgeDrawable extends Drawable {
        public final Paint circlePaint = new Paint(1);
        public final Paint textPaint = new Paint(1);
        public final String text;

        public NumberBadgeDrawable(int number, int circleColor, int textColor) {
            text = String.valueOf(number);
            circlePaint.setColor(circleColor);
            textPaint.setColor(textColor);
            textPaint.setTypeface(Typeface.DEFAULT_BOLD);
            textPaint.setTextAlign(Paint.Align.CENTER);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            // The radius comes from the smaller side and the center is measured from the top-left
            // corner. So 40x30 bounds give radius 15 centered 15 px from the left and top, leaving
            // the extra width empty on the right.
            float radius = Math.min(bounds.width(), bounds.height()) / 2.0f;
            float centerX = bounds.left + radius;
            float centerY = bounds.top + radius;
            canvas.drawCircle(centerX, centerY, radius, circlePaint);
            // The text size follows the radius (1.05 times it), so the number scales with the
            // badge.
            textPaint.setTextSize(radius * 1.05f);
            Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
            float baseline = centerY - (fontMetrics.ascent + fontMetrics.descent) / 2.0f;
            canvas.drawText(text, centerX, baseline, textPaint);
        }

        @Override
        public int getOpacity() {
            return -3;
        }

        @Override
        public void setAlpha(int alpha) {
            // Alpha applies to both paints, but setColorFilter below sets the filter on the circle
            // paint only.
            circlePaint.setAlpha(alpha);
            textPaint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter filter) {
            circlePaint.setColorFilter(filter);
        }
    }

}
