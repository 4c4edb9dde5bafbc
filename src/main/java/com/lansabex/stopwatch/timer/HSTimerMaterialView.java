/*
 * Draws a square stopwatch-style timer dial in one of two looks, chosen by
 * ThemeColors.materialStyle: a vector look built from Paths and Paints, or a retro look built from
 * bitmap drawables tinted with the accent color. onSizeChanged calls initLayout, which derives all
 * geometry from the view size and builds every paint, path and drawable. setProgress supplies the
 * accent color and the progress-arc sweep. Each onDraw clears the per-frame angle caches, derives
 * the second and minute angles from elapsedMillis, and paints the layers bottom to top. Timer
 * state, the current timer and the delay-start state are read from static fields of
 * TimerFragment2, and colors from ThemeColors; nothing is drawn until initLayout has set a
 * positive radius.
 */
package com.lansabex.stopwatch.timer;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.OvershootInterpolator;

import com.lansabex.stopwatch.R;

import unnamed.DelayStartState;
import unnamed.ThemeColors;
import unnamed.TimerState;

/**
 * Most Paint, Path and Drawable fields stay null until initLayout runs with a positive size. The
 * retro drawables are created only when ThemeColors.materialStyle is false at that moment, and
 * onDraw's retro branch dereferences them without null checks.
 */
class HSTimerMaterialView extends View {
    /**
     * The thin face is used for the ordinary dial labels; the bold thin face below is used for the
     * highlighted repeat-progress label at 6 o'clock.
     */
    public static final Typeface thinTypeface = Typeface.create("sans-serif-thin", Typeface.NORMAL);
    public static final Typeface boldThinTypeface = Typeface.create("sans-serif-thin", Typeface.BOLD);
    public Paint knobShadowPaint;
    public int minuteTickLength;
    public Paint centerFillPaint;
    public int labelOffset;
    public Paint innerRingPaint;
    public int hourTickLength;
    public int radius;
    public Paint minuteKnobPaint;
    public Paint secondKnobPaint;
    public Paint innerTickPaint;
    /**
     * Degrees of the progress arc, drawn clockwise from 12 o'clock by onDraw; setProgress maps
     * progress/total onto 0–360, so a value of 90 fills a quarter of the ring.
     */
    public float sweepAngle;
    public boolean hideKnobs;
    public int minuteKnobX;
    public int minuteKnobY;
    public int hourInnerOffset;
    /**
     * Second-hand angle in degrees, measured clockwise from 12 o'clock; both canvas.rotate and the
     * knob position math in onDraw use this convention.
     */
    public double secondAngle;
    public int secondKnobX;
    public int secondKnobY;
    /**
     * While either drag flag is set, onDraw hides the progress arc and the +1/+15 buttons, draws a
     * highlight arc around the dragged knob, and drawLabels keeps the 3 and 9 o'clock labels;
     * setIdle clears both flags.
     */
    public boolean draggingMinute;
    public boolean draggingSecond;
    public Paint shadowPaint;
    public ValueAnimator secondAnimator;
    public int accentColor;
    public LinearGradient runningGradient;
    public int centerX;
    public LinearGradient pausedGradient;
    public int centerY;
    public double labelRadius;
    public Path markerPath;
    /**
     * Elapsed time in milliseconds; syncSecondAngle and updateMinuteAngle derive both hand angles
     * from it on each frame.
     */
    public long elapsedMillis;
    public double minuteTickRadius;
    public Drawable baseDrawable;
    public Drawable areaDrawable;
    public Drawable shinyDrawable;
    public Drawable pauseDrawable;
    public Paint minuteTickPaint;
    public Drawable startDrawable;
    public Paint hourTickPaint;
    public Drawable startShineDrawable;
    public Paint labelPaint;
    public Drawable secondHandDrawable;
    public Paint centerPaint;
    public Drawable startBaseDrawable;
    public Paint ringPaint;
    public Drawable minuteHandDrawable;
    public Paint secondPointerPaint;
    public Drawable resetDrawable;
    public Path secondHandPath;
    public Drawable editDrawable;
    public Path pointerPath;
    public Drawable resetShineDrawable;
    public RectF pointerBounds;
    public Paint buttonTextPaint;
    public Path minuteHandPath;
    public int plusOneX;
    public double minuteAngle;
    public int plusFifteenX;
    public Paint minutePointerPaint;
    /**
     * When set, onDraw skips the progress arc, the +1/+15 buttons and the knobs.
     */
    public boolean hideProgress;
    public Paint minuteHandPaint;
    public ShapeDrawable delayIndicator;
    public Paint progressPaint;
    public boolean idle;
    public int hourTickRadius;
    public Paint secondHandPaint;
    /**
     * Per-frame cache flags: onDraw clears both at the start of every frame, so each angle is
     * computed at most once per frame even though several draw helpers ask for it.
     */
    public boolean secondAngleReady;
    public float centerRadius;
    public boolean minuteAngleReady;
    public Path minuteTickPath = new Path();
    public Path hourTickPath = new Path();
    public Path innerTickPath = new Path();
    public RectF arcBounds = new RectF();
    /**
     * -1 means no second has been shown yet; syncSecondAngle then jumps straight to the angle
     * instead of animating there.
     */
    public int lastSecond = -1;
    public int[] secondMarks = new int[60];
    public Rect textBounds = new Rect();
    public RectF outerBounds = new RectF();
    /**
     * Gates only the retro reset, edit and reset-shine drawables.
     */
    public boolean showButtons = true;
    /**
     * Accent color last applied as a color filter to the retro drawables; onDraw compares against
     * it so the filters are set only when the color changes.
     */
    public int lastTint = Integer.MIN_VALUE;

    public HSTimerMaterialView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Normalizes the animated value with a single wrap, so any value in [-360, 720) ends in [0,
     * 360). For example, an overshoot to 362 becomes 2 and a value of -4 becomes 356.
     */
    public static void updateSecondAngle(HSTimerMaterialView view, ValueAnimator animator) {
        double angle = ((Float) animator.getAnimatedValue()).floatValue();
        view.secondAngle = angle;
        // Keep the animated angle within [0, 360)
        if (angle >= 360.0) {
            view.secondAngle = angle - 360.0;
        } else if (angle < 0.0) {
            view.secondAngle = angle + 360.0;
        }
        // Schedules a redraw on the next animation frame, so onDraw picks up the new angle.
        view.postInvalidateOnAnimation();
    }

    /**
     * The two gradients hold the same three colors in reverse order, so the running state flips
     * the vertical shading of the center disc of radius centerRadius (radius / 3.6).
     */
    public void drawCenter(Canvas canvas) {
        if (TimerFragment2.timerState == TimerState.RUNNING) {
            centerPaint.setShader(runningGradient);
        } else {
            centerPaint.setShader(pausedGradient);
        }
        canvas.drawCircle(centerX, centerY, centerRadius, centerPaint);
    }

    /**
     * Builds twelve short ticks on the inner ring, starting radius / 2.5 from the center and
     * running inward by radius / 30. With radius 450, each tick runs from 180 to 165 px. The angle
     * formula puts i = 12 at the top and i = 3 on the right, with x = cos and y = −sin because
     * canvas y grows downward.
     */
    public void buildInnerTicks() {
        innerTickPath.reset();
        for (int i = 1; i <= 12; i++) {
            int length = radius / 30;
            float outer = radius / 2.5F;
            double angle = Math.PI / 2 - i / 12.0 * 2.0 * Math.PI;
            innerTickPath.moveTo((float) (centerX + Math.cos(angle) * outer),
                    (float) (centerY - Math.sin(angle) * outer));
            double inner = outer - length;
            innerTickPath.lineTo((float) (centerX + Math.cos(angle) * inner),
                    (float) (centerY - Math.sin(angle) * inner));
        }
    }

    /**
     * Same angle layout as the inner ticks, running from hourTickRadius inward by hourTickLength.
     * With radius 450, each tick runs from 357 to 312 px from the center.
     */
    public void buildHourTicks() {
        hourTickPath.reset();
        for (int i = 1; i <= 12; i++) {
            int length = hourTickLength;
            double angle = Math.PI / 2 - i / 12.0 * 2.0 * Math.PI;
            hourTickPath.moveTo((float) (centerX + Math.cos(angle) * hourTickRadius),
                    (float) (centerY - Math.sin(angle) * hourTickRadius));
            hourTickPath.lineTo((float) (centerX + Math.cos(angle) * (hourTickRadius - length)),
                    (float) (centerY - Math.sin(angle) * (hourTickRadius - length)));
        }
    }

    /**
     * minuteHandPath is a vertical segment above the center, from radius / 1.25 to radius / 2.5.
     * Rotating the canvas about the center by minuteAngle turns it to the hand's position, so an
     * angle of 0 points at 12 o'clock.
     */
    public void drawMinuteHandLine(Canvas canvas) {
        updateMinuteAngle();
        canvas.save();
        canvas.rotate((float) minuteAngle, centerX, centerY);
        canvas.drawPath(minuteHandPath, minuteHandPaint);
        canvas.restore();
    }

    /**
     * In the material look the arrow-shaped pointerPath is drawn; otherwise the retro drawable is
     * drawn. In both cases the canvas is rotated about the center and then restored, so later
     * drawing is unaffected.
     */
    public void drawMinuteHand(Canvas canvas) {
        updateMinuteAngle();
        if (ThemeColors.materialStyle) {
            canvas.save();
            canvas.rotate((float) minuteAngle, centerX, centerY);
            // pointerBounds.width() is radius / 5, measured before initLayout rotated the path, so
            // subtracting half of it puts the pointer's tip on centerX. The vertical shift places
            // the pointer radius / 1.7 above the center; with radius 450, that is 264.7 px up.
            canvas.translate(centerX - pointerBounds.width() / 2.0F, centerY - radius / 1.7F);
            canvas.drawPath(pointerPath, minutePointerPaint);
            canvas.restore();
            return;
        }
        canvas.save();
        canvas.rotate((float) minuteAngle, centerX, centerY);
        minuteHandDrawable.draw(canvas);
        canvas.restore();
    }

    /**
     * Draws 5, 10 … 60 at the twelve hour positions. The 6 o'clock label shows the current timer's
     * repeat progress ("n / total") when it repeats, in a larger bold face. labelRadius is half of
     * the smaller canvas side plus offset. The labels sit hourTickLength inside it: a 600 px canvas with
     * offset 11 places them 281 px from the center.
     */
    public void drawLabels(Canvas canvas, int offset) {
        // Integer division of offset is done by the caller (radius / 26 in onDraw), while the half
        // side is float. With a 600 px canvas and radius 300, offset 11 gives labelRadius 311.
        labelRadius = Math.min(canvas.getWidth(), canvas.getHeight()) / 2.0F + offset;
        for (int i = 1; i <= 12; i++) {
            TimerTable.TimerData timer;
            String label;
            boolean highlighted;
            // The bottom label shows the current timer's repeat progress when it repeats
            if (i == 6 && (timer = TimerFragment2.currentTimer) != null) {
                // Only timers whose loopTotal passes hasLoops get the progress text. The last
                // argument tells formatLoopInfo whether the timer is running or paused.
                if (ThemeColors.hasLoops(timer.loopTotal)) {
                    TimerTable.TimerData current = TimerFragment2.currentTimer;
                    label = ThemeColors.formatLoopInfo(current.loopCount, current.loopTotal,
                            TimerFragment2.timerState == TimerState.RUNNING || TimerFragment2.timerState == TimerState.PAUSED);
                    highlighted = true;
                } else {
                    label = String.valueOf(i * 5);
                    highlighted = false;
                }
            } else {
                label = String.valueOf(i * 5);
                highlighted = false;
            }
            // labelPaint is shared across the loop, so the typeface, color and size are set again
            // for every label rather than only for the highlighted one.
            if (highlighted) {
                labelPaint.setTypeface(boldThinTypeface);
                labelPaint.setColor(accentColor);
                labelPaint.setTextSize(radius / 9.0F);
            } else {
                labelPaint.setTypeface(thinTypeface);
                labelPaint.setColor(ThemeColors.textColor);
                labelPaint.setTextSize(radius / 10.0F);
            }
            // Leave room for the +1 and +15 buttons
            if (TimerFragment2.timerState != TimerState.RUNNING && !draggingSecond && !draggingMinute) {
                // i = 3 and i = 9 are the right and left positions, where onDraw places the +15
                // and +1 buttons.
                if (i == 3) {
                    label = "";
                }
                if (i == 9) {
                    label = "";
                }
            }
            // textBounds is reused for every label. Subtracting half the width and adding half the
            // height centers the glyphs on the computed point, since drawText takes a baseline
            // position.
            labelPaint.getTextBounds(label, 0, label.length(), textBounds);
            int width = textBounds.width();
            int height = textBounds.height();
            double angle = Math.PI / 2 - i / 12.0 * 2.0 * Math.PI;
            // For i = 3 the angle is 0, so dx = labelRadius − hourTickLength and dy = 0, which
            // places the label straight right of the center.
            int dx = (int) (Math.cos(angle) * (labelRadius - hourTickLength));
            int dy = (int) (-Math.sin(angle) * (labelRadius - hourTickLength));
            canvas.drawText(label, centerX - width / 2.0F + dx, centerY + height / 2.0F + dy, labelPaint);
        }
    }

    /**
     * Like drawMinuteHandLine, but it only needs the second angle, so ensureSecondAngle is enough.
     */
    public void drawSecondHandLine(Canvas canvas) {
        ensureSecondAngle();
        canvas.save();
        canvas.rotate((float) secondAngle, centerX, centerY);
        canvas.drawPath(secondHandPath, secondHandPaint);
        canvas.restore();
    }

    /**
     * Same two-look structure as drawMinuteHand, using the shared pointerPath with the
     * accent-colored pointer paint.
     */
    public void drawSecondHand(Canvas canvas) {
        ensureSecondAngle();
        if (ThemeColors.materialStyle) {
            canvas.save();
            canvas.rotate((float) secondAngle, centerX, centerY);
            canvas.translate(centerX - pointerBounds.width() / 2.0F, centerY - radius / 1.7F);
            canvas.drawPath(pointerPath, secondPointerPaint);
            canvas.restore();
            return;
        }
        canvas.save();
        canvas.rotate((float) secondAngle, centerX, centerY);
        secondHandDrawable.draw(canvas);
        canvas.restore();
    }

    /**
     * Skips every fifth position (i % 5 == 0), where the hour ticks sit, so 48 minute ticks are
     * added, each of length minuteTickLength running inward from minuteTickRadius.
     */
    public void buildMinuteTicks() {
        minuteTickPath.reset();
        int length = minuteTickLength;
        for (int i = 1; i <= 60; i++) {
            if (i % 5 != 0) {
                double angle = Math.PI / 2 - i / 60.0 * 2.0 * Math.PI;
                minuteTickPath.moveTo((float) (centerX + Math.cos(angle) * minuteTickRadius),
                        (float) (centerY - Math.sin(angle) * minuteTickRadius));
                minuteTickPath.lineTo((float) (centerX + Math.cos(angle) * (minuteTickRadius - length)),
                        (float) (centerY - Math.sin(angle) * (minuteTickRadius - length)));
            }
        }
    }

    /**
     * Runs ensureSecondAngle first because the dragging correction below reads secondAngle; the
     * result is cached until onDraw clears minuteAngleReady.
     */
    public final void updateMinuteAngle() {
        ensureSecondAngle();
        if (minuteAngleReady) {
            return;
        }
        // 0.1 degree per second of elapsed time
        double angle = minuteAngle = elapsedMillis * 0.001 * 6.0 / 60.0 % 360.0;
        if (draggingMinute) {
            // While the minute knob is dragged, the second hand's share is taken back out. With
            // secondAngle 180, the minute angle drops by 3 degrees.
            minuteAngle = angle - secondAngle / 60.0;
        }
        minuteAngleReady = true;
    }

    /**
     * Lazily syncs the second angle once per frame; onDraw resets secondAngleReady so the next
     * frame computes it again.
     */
    public final void ensureSecondAngle() {
        if (!secondAngleReady) {
            syncSecondAngle();
            secondAngleReady = true;
        }
    }

    /**
     * Must run with a positive size before onDraw can draw; otherwise radius is set to 0 and
     * onDraw draws nothing. Everything is sized relative to radius, so one size change rebuilds
     * the whole dial.
     */
    public final void initLayout() {
        if (getWidth() > 0 && getHeight() > 0) {
            centerX = getWidth() / 2;
            centerY = getHeight() / 2;
            // radius is the smaller half side. For a 900 × 900 view, the center is (450, 450) and
            // radius is 450, giving hourInnerOffset 75, minuteTickLength 32, labelOffset 37 and
            // hourTickLength 45.
            radius = centerX > centerY ? centerY : centerX;
            hourInnerOffset = radius / 6;
            minuteTickLength = radius / 14;
            labelOffset = radius / 12;
            hourTickLength = radius / 10;
            int[] lightColors = {Integer.MIN_VALUE,
                    Color.parseColor(String.format("#%08X", ThemeColors.primaryColor & 0xffffff))};
            // The shadow colors depend on whether the primary color counts as dark; for dark
            // colors the same pair built for lightColors is reused.
            int[] shadowColors = !ThemeColors.isDarkColor(ThemeColors.primaryColor)
                    ? new int[]{1073741824, Color.parseColor(String.format("#%08X", ThemeColors.textColor & 0xffffff))}
                    : lightColors;
            float[] stops = {0.75F, 0.9F};
            Shader.TileMode mode = Shader.TileMode.CLAMP;
            // The radial gradient spans 0.6 × radius with stops at 0.75 and 0.9, so the color
            // shifts between 0.45r and 0.54r. With radius 450, that is 202.5 to 243 px; onDraw
            // fills a circle of radius / 1.7 (264.7 px), whose outer band is clamped to the last
            // color.
            RadialGradient gradient = new RadialGradient(getWidth() / 2.0F, getHeight() / 2.0F, radius * 0.6F,
                    shadowColors, stops, mode);

            shadowPaint = new Paint();
            shadowPaint.setDither(true);
            shadowPaint.setAntiAlias(true);
            shadowPaint.setShader(gradient);

            secondPointerPaint = new Paint();
            // The pointer paints fill and stroke the small arrow path; only the minute pointer
            // gets a fixed color here, while the second pointer takes accentColor in every onDraw.
            secondPointerPaint.setStrokeWidth(radius / 60.0F);
            secondPointerPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            secondPointerPaint.setAntiAlias(true);

            minutePointerPaint = new Paint();
            minutePointerPaint.setStrokeWidth(radius / 60.0F);
            minutePointerPaint.setColor(ThemeColors.textColor);
            minutePointerPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            minutePointerPaint.setAntiAlias(true);

            minuteHandPaint = new Paint();
            minuteHandPaint.setStyle(Paint.Style.STROKE);
            minuteHandPaint.setColor(ThemeColors.textColor);
            minuteHandPaint.setStrokeWidth(radius / 75.0F);
            minuteHandPaint.setAntiAlias(true);
            minuteHandPaint.setDither(true);

            // Its color is left unset here because onDraw sets it to accentColor on every frame.
            secondHandPaint = new Paint();
            secondHandPaint.setStyle(Paint.Style.STROKE);
            secondHandPaint.setStrokeWidth(radius / 75.0F);
            secondHandPaint.setAntiAlias(true);
            secondHandPaint.setDither(true);

            minuteTickPaint = new Paint();
            minuteTickPaint.setStyle(Paint.Style.STROKE);
            minuteTickPaint.setColor(ThemeColors.textColor);
            minuteTickPaint.setAlpha(80);
            minuteTickPaint.setStrokeWidth(1.0F);
            minuteTickPaint.setAntiAlias(true);
            minuteTickPaint.setDither(true);

            hourTickPaint = new Paint();
            hourTickPaint.setStyle(Paint.Style.STROKE);
            hourTickPaint.setColor(ThemeColors.textColor);
            hourTickPaint.setAlpha(100);
            hourTickPaint.setStrokeWidth(radius / 75.0F);
            hourTickPaint.setAntiAlias(true);
            hourTickPaint.setDither(true);

            innerTickPaint = new Paint();
            innerTickPaint.setStyle(Paint.Style.STROKE);
            if (ThemeColors.isDarkColor(ThemeColors.primaryColor)) {
                innerTickPaint.setColor(ThemeColors.highlightColor);
                innerTickPaint.setAlpha(200);
            } else {
                innerTickPaint.setColor(1073741824);
            }
            innerTickPaint.setStrokeWidth(radius / 140.0F);
            innerTickPaint.setAntiAlias(true);
            innerTickPaint.setDither(true);

            // The size, typeface and color set here are overwritten per label by drawLabels.
            labelPaint = new Paint();
            labelPaint.setColor(ThemeColors.textColor);
            labelPaint.setAlpha(200);
            labelPaint.setAntiAlias(true);
            labelPaint.setDither(true);
            labelPaint.setTextSize(radius / 9.0F);
            labelPaint.setTypeface(thinTypeface);

            // Its color is switched per button in onDraw to contrast with the knob it sits on.
            buttonTextPaint = new Paint();
            buttonTextPaint.setColor(ThemeColors.textColor);
            buttonTextPaint.setAntiAlias(true);
            buttonTextPaint.setDither(true);
            buttonTextPaint.setTextSize(radius / 13.0F);

            knobShadowPaint = new Paint();
            knobShadowPaint.setStyle(Paint.Style.FILL);
            knobShadowPaint.setColor(855638016);
            knobShadowPaint.setAntiAlias(true);

            centerFillPaint = new Paint();
            centerFillPaint.setStyle(Paint.Style.FILL);
            centerFillPaint.setColor(ThemeColors.primaryColor);
            centerFillPaint.setAntiAlias(true);

            centerPaint = new Paint();
            centerPaint.setStyle(Paint.Style.FILL);
            centerPaint.setAntiAlias(true);
            centerPaint.setDither(true);

            innerRingPaint = new Paint();
            innerRingPaint.setStyle(Paint.Style.STROKE);
            innerRingPaint.setColor(855638016);
            innerRingPaint.setAntiAlias(true);
            innerRingPaint.setStrokeWidth(radius / 65.0F);
            innerRingPaint.setDither(true);

            ringPaint = new Paint();
            ringPaint.setStyle(Paint.Style.STROKE);
            ringPaint.setStrokeWidth(radius / 13.0F);
            if (ThemeColors.isDarkColor(ThemeColors.primaryColor)) {
                // The ring gradient runs vertically across the whole view height, not just the
                // ring, so the ring samples only its middle portion.
                ringPaint.setShader(new LinearGradient(0.0F, 0.0F, 0.0F, getHeight(), ThemeColors.secondaryColor,
                        ThemeColors.primaryColor, mode));
            } else {
                ringPaint.setShader(new LinearGradient(0.0F, 0.0F, 0.0F, getHeight(), 637534208, 218103808, mode));
            }
            ringPaint.setAntiAlias(true);
            ringPaint.setDither(true);

            // The color is assigned from accentColor in each onDraw. Round caps apply only in the
            // material look.
            progressPaint = new Paint();
            progressPaint.setAntiAlias(true);
            progressPaint.setStyle(Paint.Style.STROKE);
            if (ThemeColors.materialStyle) {
                progressPaint.setStrokeCap(Paint.Cap.ROUND);
            }
            progressPaint.setStrokeWidth(radius / 13.0F);

            secondKnobPaint = new Paint();
            secondKnobPaint.setStyle(Paint.Style.FILL);
            secondKnobPaint.setStrokeWidth(radius / 15.0F);
            secondKnobPaint.setAntiAlias(true);
            secondKnobPaint.setDither(true);

            minuteKnobPaint = new Paint();
            minuteKnobPaint.setStyle(Paint.Style.FILL);
            minuteKnobPaint.setStrokeWidth(radius / 15.0F);
            minuteKnobPaint.setColor(ThemeColors.textColor);
            minuteKnobPaint.setAntiAlias(true);
            minuteKnobPaint.setDither(true);

            // The second and minute hand paths are the same vertical segment; they differ only in
            // paint and in the rotation applied at draw time.
            secondHandPath = new Path();
            secondHandPath.moveTo(centerX, centerY - radius / 1.25F);
            secondHandPath.lineTo(centerX, centerY - radius / 2.5F);

            minuteHandPath = new Path();
            minuteHandPath.moveTo(centerX, centerY - radius / 1.25F);
            minuteHandPath.lineTo(centerX, centerY - radius / 2.5F);

            // These points outline a box of radius / 5 by radius / 10 whose right edge comes to a
            // point at (radius / 5, radius / 20). The path starts implicitly at the origin because
            // the first call is lineTo.
            Point point0 = new Point(radius / 10, 0);
            Point point1 = new Point(radius / 5, radius / 20);
            Point point2 = new Point(radius / 10, radius / 10);
            Point point3 = new Point(0, radius / 10);
            Point point4 = new Point(0, 0);

            pointerPath = new Path();
            pointerPath.setFillType(Path.FillType.EVEN_ODD);
            pointerPath.lineTo(point0.x, point0.y);
            pointerPath.lineTo(point1.x, point1.y);
            pointerPath.lineTo(point2.x, point2.y);
            pointerPath.lineTo(point3.x, point3.y);
            pointerPath.lineTo(point4.x, point4.y);
            pointerPath.close();

            Matrix matrix = new Matrix();
            pointerBounds = new RectF();
            pointerPath.computeBounds(pointerBounds, true);
            // Rotating by −90° about the shape's center turns the tip from pointing right to
            // pointing up. pointerBounds keeps the pre-rotation box that drawMinuteHand and
            // drawSecondHand use for centering.
            matrix.postRotate(-90.0F, pointerBounds.centerX(), pointerBounds.centerY());
            pointerPath.transform(matrix);

            markerPath = new Path();
            markerPath.moveTo(centerX, centerY - radius / 1.3F);
            markerPath.lineTo(centerX, centerY - radius / 1.5F);

            float outer = radius / 1.23F;
            outerBounds.set(centerX - outer, centerY - outer, centerX + outer, centerY + outer);

            int minuteInset = (int) (radius / 4.5F);
            // The minute inset is cast to int before subtracting. With radius 450 on a 900 px
            // view, the inset is 100 and the radius is 350.
            minuteTickRadius = Math.min(getWidth(), getHeight()) / 2.0F - minuteInset;
            int hourInset = (int) (radius / 4.8F);
            // Halving uses integer division here. With radius 450, (int)(93.75) = 93, so
            // hourTickRadius is 357.
            hourTickRadius = Math.min(getWidth(), getHeight()) / 2 - hourInset;
            // The tick paths depend on the radii and center just computed, so they must be built
            // after them.
            buildMinuteTicks();
            buildHourTicks();
            buildInnerTicks();

            // The two center gradients use the same colors in reverse order; drawCenter picks one
            // by timer state.
            runningGradient = new LinearGradient(0.0F, 0.0F, 0.0F, getHeight(),
                    new int[]{Integer.MIN_VALUE, ThemeColors.primaryColor, ThemeColors.secondaryColor},
                    new float[]{0.0F, 0.5F, 1.0F}, mode);
            pausedGradient = new LinearGradient(0.0F, 0.0F, 0.0F, getHeight(),
                    new int[]{ThemeColors.secondaryColor, ThemeColors.primaryColor, Integer.MIN_VALUE},
                    new float[]{0.0F, 0.5F, 1.0F}, mode);

            float arcRadius;
            if (ThemeColors.materialStyle) {
                // arcBounds is shared by the progress arc and the drag highlight arcs. With radius
                // 450, its radius is 173 px in the material look and 145 px in the retro look.
                arcRadius = radius / 2.6F;
            } else {
                arcRadius = radius / 3.1F;
            }
            arcBounds.set(centerX - arcRadius, centerY - arcRadius, centerX + arcRadius, centerY + arcRadius);
            // With radius 450, this gives a center disc of 125 px.
            centerRadius = radius / 3.6F;

            // All retro drawables are created only in this branch, and onDraw's retro branch
            // assumes every one of them exists.
            if (!ThemeColors.materialStyle) {
                // New drawables carry no color filter yet, so onDraw must tint them again.
                lastTint = Integer.MIN_VALUE;
                baseDrawable = getResources().getDrawable(R.drawable.stopwatch_base_large_retro);
                baseDrawable.setBounds(centerX - radius, centerY - radius, centerX + radius, centerY + radius);

                areaDrawable = getResources().getDrawable(R.drawable.timer_area_large_retro);
                // Each size value is a half-width around the center. With radius 450, the area
                // drawable spans ±195 px and the shiny layer ±187 px.
                int areaSize = (int) (radius / 2.3F);
                areaDrawable.setBounds(centerX - areaSize, centerY - areaSize, centerX + areaSize, centerY + areaSize);

                shinyDrawable = getResources().getDrawable(R.drawable.shiny_layer_large_retro);
                int shinySize = (int) (radius / 2.4F);
                shinyDrawable.setBounds(centerX - shinySize, centerY - shinySize, centerX + shinySize,
                        centerY + shinySize);

                startBaseDrawable = getResources().getDrawable(R.drawable.start_base_btn_large_retro);
                int startBaseSize = (int) (radius / 3.25F);
                startBaseDrawable.setBounds(centerX - startBaseSize, centerY - startBaseSize,
                        centerX + startBaseSize, centerY + startBaseSize);

                pauseDrawable = getResources().getDrawable(R.drawable.pause_retro_btn);
                int pauseSize = (int) (radius / 4.25F);
                pauseDrawable.setBounds(centerX - pauseSize, centerY - pauseSize, centerX + pauseSize,
                        centerY + pauseSize);
                // mutate gives this drawable its own state, so the color filter onDraw applies
                // does not spread to other drawables loaded from the same resource. The same holds
                // for the start, second-hand and reset drawables, which are exactly the ones
                // onDraw tints.
                pauseDrawable.mutate();

                startDrawable = getResources().getDrawable(R.drawable.start_retro_btn);
                int startSize = (int) (radius / 4.25F);
                startDrawable.setBounds(centerX - startSize, centerY - startSize, centerX + startSize,
                        centerY + startSize);
                startDrawable.mutate();

                int indicatorSize = (int) (radius / 4.8F);
                // The indicator is a plain oval whose paint color is set to accentColor in every
                // retro onDraw.
                delayIndicator = new ShapeDrawable(new OvalShape());
                delayIndicator.setBounds(centerX - indicatorSize, centerY - indicatorSize, centerX + indicatorSize,
                        centerY + indicatorSize);

                startShineDrawable = getResources().getDrawable(R.drawable.start_btn_shine);
                int shineSize = (int) (radius / 4.25F);
                startShineDrawable.setBounds(centerX - shineSize, centerY - shineSize, centerX + shineSize,
                        centerY + shineSize);

                int handOffset = (int) (radius * 0.4F);
                secondHandDrawable = getResources().getDrawable(R.drawable.hand_retro);
                // The bounds are shifted up by 0.4r so the drawable sits mostly above the center,
                // around which the canvas is rotated. With radius 450, it spans x ±15 and y from
                // 387 above to 27 below the center.
                secondHandDrawable.setBounds(centerX - (int) (radius / 30.0F),
                        centerY - (int) (radius * 0.46F) - handOffset,
                        centerX + (int) (radius / 30.0F),
                        centerY + (int) (radius * 0.46F) - handOffset);
                secondHandDrawable.mutate();

                minuteHandDrawable = getResources().getDrawable(R.drawable.min_hand_large_retro);
                int minuteOffset = (int) (radius * 0.23F);
                // With radius 450, the minute hand spans x ±6 and y from 238 above to 32 below the
                // center.
                minuteHandDrawable.setBounds(centerX - (int) (radius / 65.0F),
                        centerY - (int) (radius * 0.3F) - minuteOffset,
                        centerX + (int) (radius / 65.0F),
                        centerY + (int) (radius * 0.3F) - minuteOffset);

                resetDrawable = getResources().getDrawable(R.drawable.reset_retro_btn);
                int buttonSize = (int) (radius / 5.75F);
                int buttonOffsetY = (int) (radius * 0.785F);
                int buttonOffsetX = (int) (radius * 0.655F);
                // The reset button sits bottom-right and the edit button bottom-left, at mirrored
                // horizontal offsets. With radius 450, the button half-size is 78, offsetX is 294
                // and offsetY is 353.
                resetDrawable.setBounds(centerX - buttonSize + buttonOffsetX, centerY - buttonSize + buttonOffsetY,
                        centerX + buttonSize + buttonOffsetX, centerY + buttonSize + buttonOffsetY);
                resetDrawable.mutate();

                editDrawable = getResources().getDrawable(R.drawable.edit_reto_btn);
                editDrawable.setBounds(centerX - buttonSize - buttonOffsetX, centerY - buttonSize + buttonOffsetY,
                        centerX + buttonSize - buttonOffsetX, centerY + buttonSize + buttonOffsetY);

                resetShineDrawable = getResources().getDrawable(R.drawable.start_btn_shine);
                // Uses the same bounds as the reset button, so the shine overlays it exactly.
                resetShineDrawable.setBounds(centerX - buttonSize + buttonOffsetX,
                        centerY - buttonSize + buttonOffsetY,
                        centerX + buttonSize + buttonOffsetX, centerY + buttonSize + buttonOffsetY);
            }
            return;
        }
        // A radius of 0 is the flag onDraw checks before drawing anything.
        radius = 0;
    }

    public float getRadius() {
        return radius;
    }

    /**
     * Does nothing when the value is unchanged; otherwise it also ends any drag state, so the drag
     * highlights and kept labels disappear on the redraw.
     */
    public void setIdle(boolean idle) {
        if (this.idle == idle) {
            return;
        }
        this.idle = idle;
        this.draggingSecond = false;
        this.draggingMinute = false;
        invalidate();
    }

    /**
     * Layers are painted bottom to top, so later shapes cover earlier ones: dial and ticks, hands,
     * center discs and ring, progress arc, buttons, knobs, and in the retro look the start/pause
     * controls on top.
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The radius check excludes unmeasured views; the paint checks cover frames before
        // initLayout has built the paints.
        if (radius > 0) {
            if (progressPaint != null && secondHandPaint != null && secondKnobPaint != null
                    && secondPointerPaint != null) {
                boolean delayActive = false;
                // Clearing these forces the hand angles to be recomputed from the current
                // elapsedMillis during this frame.
                secondAngleReady = false;
                minuteAngleReady = false;
                progressPaint.setColor(accentColor);
                secondHandPaint.setColor(accentColor);
                secondKnobPaint.setColor(accentColor);
                secondPointerPaint.setColor(accentColor);
                if (!ThemeColors.materialStyle) {
                    // Color filters are set again only when the accent color changes or the
                    // drawables are recreated, not on every frame.
                    if (lastTint != accentColor) {
                        PorterDuff.Mode mode = PorterDuff.Mode.MULTIPLY;
                        resetDrawable.setColorFilter(accentColor, mode);
                        pauseDrawable.setColorFilter(accentColor, mode);
                        startDrawable.setColorFilter(accentColor, mode);
                        secondHandDrawable.setColorFilter(accentColor, mode);
                        lastTint = accentColor;
                    }
                    delayIndicator.getPaint().setColor(accentColor);
                }
                if (ThemeColors.materialStyle) {
                    // radius / 26 is integer division, passed as the label-radius offset.
                    drawLabels(canvas, radius / 26);
                    canvas.drawPath(minuteTickPath, minuteTickPaint);
                    canvas.drawPath(hourTickPath, hourTickPaint);
                }
                if (!ThemeColors.materialStyle) {
                    baseDrawable.draw(canvas);
                    if (showButtons) {
                        resetDrawable.draw(canvas);
                        editDrawable.draw(canvas);
                        resetShineDrawable.draw(canvas);
                    }
                }
                if (ThemeColors.materialStyle) {
                    drawMinuteHandLine(canvas);
                    drawSecondHandLine(canvas);
                }
                // Both looks draw the hands here. These calls also compute secondAngle and
                // minuteAngle, which the knob positions below rely on for this frame.
                drawMinuteHand(canvas);
                drawSecondHand(canvas);
                if (ThemeColors.materialStyle) {
                    // These discs are painted after the hands, so they cover the inner end of each
                    // hand. The hands therefore show only between the discs and the ticks.
                    canvas.drawCircle(centerX, centerY, radius / 1.7F, shadowPaint);
                    canvas.drawCircle(centerX, centerY, radius / 2.1F, centerFillPaint);
                    canvas.drawCircle(centerX, centerY, radius / 3.5F, innerRingPaint);
                    canvas.drawCircle(centerX, centerY, radius / 2.6F, ringPaint);
                    canvas.drawPath(innerTickPath, innerTickPaint);
                    drawCenter(canvas);
                    // The progress arc starts at 12 o'clock (−90° in drawArc terms) and is hidden
                    // while a knob is dragged.
                    if (!draggingSecond && !draggingMinute && !hideProgress) {
                        canvas.drawArc(arcBounds, -90.0F, sweepAngle, false, progressPaint);
                    }
                    // +1 and +15 buttons on the left and right edges
                    if (!idle && TimerFragment2.timerState != TimerState.RUNNING && !draggingSecond && !draggingMinute
                            && !hideProgress) {
                        // plusOneX and plusFifteenX record the button centers, radius / 10 from
                        // the left and right edges. On a 900 px view with radius 450, that is x =
                        // 45 and x = 855.
                        canvas.drawCircle(plusOneX = radius / 10, centerY, radius / 10.0F, knobShadowPaint);
                        canvas.drawCircle(plusOneX, centerY, radius / 12.0F, minuteKnobPaint);
                        // The +1 text sits on a knob filled with ThemeColors.textColor, so its
                        // color is picked from the primary color's darkness.
                        if (ThemeColors.isDarkColor(ThemeColors.primaryColor)) {
                            buttonTextPaint.setColor(Color.BLACK);
                        } else {
                            buttonTextPaint.setColor(Color.WHITE);
                        }
                        canvas.drawText("+1", radius / 20.0F, centerY + radius / 35.0F, buttonTextPaint);
                        // The +15 text sits on the accent-filled knob, so its color is picked from
                        // the accent color's darkness.
                        if (ThemeColors.isDarkColor(accentColor)) {
                            buttonTextPaint.setColor(Color.WHITE);
                        } else {
                            buttonTextPaint.setColor(Color.BLACK);
                        }
                        canvas.drawCircle(plusFifteenX = getWidth() - radius / 10, centerY, radius / 10.0F,
                                knobShadowPaint);
                        canvas.drawCircle(plusFifteenX, centerY, radius / 12.0F, secondKnobPaint);
                        canvas.drawText("+15", getWidth() - radius / 6.0F, centerY + radius / 35.0F,
                                buttonTextPaint);
                    }
                }
                if (!idle && !hideKnobs && !hideProgress) {
                    // The material look puts the second knob on the progress ring (radius / 2.6,
                    // the same as arcBounds) and the minute knob further out; the retro look swaps
                    // the two lengths.
                    float secondLength = ThemeColors.materialStyle ? radius / 2.6F : radius / 1.55F;
                    // cos((θ − 90)·π / −180) reduces to sin θ, and the y term to −cos θ, matching
                    // the clockwise-from-top convention. With secondAngle 90 and radius 450, the
                    // knob lands about 173 px right of the center.
                    double secondX = Math.cos((secondAngle - 90.0) * Math.PI / -180.0) * secondLength;
                    double secondY = -Math.sin((secondAngle - 90.0) * Math.PI / -180.0) * secondLength;
                    if (draggingSecond) {
                        progressPaint.setColor(accentColor);
                        // The start angle θ − 140 with a 100° sweep gives an arc centered on the
                        // knob, 50° to each side. For θ = 0, it runs from −140° to −40°, which is
                        // centered on 12 o'clock.
                        canvas.drawArc(arcBounds, (float) (secondAngle % 360.0) - 140.0F, 100.0F, false,
                                progressPaint);
                    }
                    if (draggingMinute) {
                        progressPaint.setColor(ThemeColors.textColor);
                        canvas.drawArc(arcBounds, (float) (minuteAngle % 360.0) - 140.0F, 100.0F, false,
                                progressPaint);
                        // progressPaint is set back to the accent color because the retro progress
                        // arc, drawn later in this frame, uses it.
                        progressPaint.setColor(accentColor);
                    }
                    secondKnobX = (int) (centerX + secondX);
                    secondKnobY = (int) (centerY + secondY);
                    if (ThemeColors.materialStyle) {
                        canvas.drawCircle(secondKnobX, secondKnobY, radius / 11.0F, knobShadowPaint);
                        canvas.drawCircle(secondKnobX, secondKnobY, radius / 13.0F, secondKnobPaint);
                        canvas.drawCircle(secondKnobX, secondKnobY, radius / 19.0F, knobShadowPaint);
                    }
                    float minuteLength = ThemeColors.materialStyle ? radius / 1.55F : radius / 2.1F;
                    double minuteCos = Math.cos((minuteAngle - 90.0) * Math.PI / -180.0);
                    double minuteY = -Math.sin((minuteAngle - 90.0) * Math.PI / -180.0) * minuteLength;
                    minuteKnobX = (int) (centerX + minuteCos * minuteLength);
                    minuteKnobY = (int) (centerY + minuteY);
                    if (ThemeColors.materialStyle) {
                        canvas.drawCircle(minuteKnobX, minuteKnobY, radius / 11.0F, knobShadowPaint);
                        canvas.drawCircle(minuteKnobX, minuteKnobY, radius / 13.0F, minuteKnobPaint);
                        // knobShadowPaint is temporarily recolored for the minute knob's inner dot
                        // and reset afterward, since every other shadow circle and the next
                        // frame's buttons expect the base color.
                        if (ThemeColors.isDarkColor(ThemeColors.primaryColor)) {
                            knobShadowPaint.setColor(855638016);
                        } else {
                            knobShadowPaint.setColor(872415231);
                        }
                        canvas.drawCircle(minuteKnobX, minuteKnobY, radius / 22.0F, knobShadowPaint);
                        knobShadowPaint.setColor(855638016);
                    }
                }
                if (!ThemeColors.materialStyle) {
                    areaDrawable.draw(canvas);
                    if (!hideProgress) {
                        canvas.drawArc(arcBounds, -90.0F, sweepAngle, false, progressPaint);
                    }
                    shinyDrawable.draw(canvas);
                    startBaseDrawable.draw(canvas);
                    // delayActive is true only while the timer is stopped with a delay-start state
                    // other than INACTIVE; the start button and its shine are then left off.
                    DelayStartState delayState = TimerFragment2.delayStartState;
                    if (TimerFragment2.timerState == TimerState.STOPPED && delayState != null
                            && delayState != DelayStartState.INACTIVE) {
                        delayActive = true;
                    }
                    // A running timer shows only the pause control; returning here skips the start
                    // button, the delay indicator and the shine.
                    if (TimerFragment2.timerState == TimerState.RUNNING) {
                        pauseDrawable.draw(canvas);
                        return;
                    }
                    if (!delayActive) {
                        startDrawable.draw(canvas);
                    }
                    // The indicator shows for any active delay state unless the timer is paused;
                    // the running case has already returned above.
                    if (delayState != null && delayState != DelayStartState.INACTIVE
                            && TimerFragment2.timerState != TimerState.PAUSED) {
                        delayIndicator.draw(canvas);
                    }
                    if (!delayActive) {
                        startShineDrawable.draw(canvas);
                    }
                }
            }
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The view is forced square, with its side set to the smallest of the offered width, the
        // screen width and the offered height. For example, an offered 1080 × 900 on a 1080 px
        // screen gives 900 × 900.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
        int minSize = width;
        if (minSize > screenWidth) {
            minSize = screenWidth;
        }
        int size = minSize;
        if (minSize > height) {
            size = height;
        }
        super.onMeasure(MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY));
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Rebuilds the layout for any positive size; a zero dimension just disables drawing.
        if (w > 0 && h > 0) {
            initLayout();
        } else {
            radius = 0;
        }
    }

    /**
     * Animates from the current angle along the shorter way round. From 354 to 0, delta is −354,
     * so the target becomes 360 and the hand moves forward 6°; updateSecondAngle then wraps 360
     * back to 0.
     */
    public final void animateSecondHandTo(float target) {
        float from = (float) secondAngle;
        float delta = target - from;
        // Take the shorter way around the dial
        if (delta > 180.0F) {
            target -= 360.0F;
        } else if (delta < -180.0F) {
            target += 360.0F;
        }
        // Cancelling first prevents two animators from writing secondAngle at once.
        if (secondAnimator != null) {
            secondAnimator.cancel();
        }
        secondAnimator = ValueAnimator.ofFloat(from, target);
        // The overshoot interpolator briefly carries the value past the target, which the wrap in
        // updateSecondAngle keeps in range.
        secondAnimator.setInterpolator(new OvershootInterpolator());
        secondAnimator.setDuration(300L);
        secondAnimator.addUpdateListener(new TimerAnimatorListener(this));
        secondAnimator.start();
    }

    @Override
    public boolean performClick() {
        // Always reports the click as handled.
        super.performClick();
        return true;
    }

    /**
     * When animation is on and no drag is active, secondAngle changes only on whole-second
     * boundaries and is otherwise left to any running animation. Otherwise the angle tracks
     * elapsedMillis continuously.
     */
    public final void syncSecondAngle() {
        if (ThemeColors.animateSecondHand && !draggingSecond) {
            // For example, 12,345 ms gives second 12, which animates toward 72°.
            int second = (int) (elapsedMillis / 1000L % 60L);
            int previous = lastSecond;
            if (second != previous) {
                // The first call after construction has no previous second, so it sets the angle
                // directly with no animation.
                if (previous == -1) {
                    secondAngle = second * 6.0F;
                } else {
                    animateSecondHandTo(second * 6.0F);
                }
                lastSecond = second;
            }
            return;
        }
        // Cancelling stops a running animation from overwriting the continuous angle.
        if (secondAnimator != null) {
            secondAnimator.cancel();
        }
        long elapsed = elapsedMillis;
        // 12,345 ms gives 74.07°. lastSecond is kept current so that turning animation back on
        // does not animate from a stale second.
        secondAngle = elapsed * 0.001 * 6.0 % 360.0;
        lastSecond = (int) (elapsed / 1000L % 60L);
    }

    /**
     * Stores the accent color and knob visibility for onDraw; reset forces an empty arc. Otherwise
     * the sweep is progress / total × 360, so 30,000 of 120,000 gives 90°.
     */
    public void setProgress(long progress, long total, boolean knobsHidden, boolean clampNegative, int color,
            boolean reset) {
        accentColor = color;
        hideKnobs = knobsHidden;
        if (reset) {
            sweepAngle = 0.0F;
        } else {
            // A zero total is replaced by 1 so the float division yields a finite sweep instead of
            // infinity or NaN.
            if (total == 0L) {
                total = 1L;
            }
            // With knobs shown and no clamping, a negative progress passes through as a negative
            // sweep. When knobs are hidden or clampNegative is set, negative progress becomes 0:
            // −5,000 of 60,000 gives 0° instead of −30°.
            if (!knobsHidden && !clampNegative) {
                sweepAngle = progress * 360.0F / total;
            } else if (progress < 0L) {
                sweepAngle = 0.0F;
            } else {
                sweepAngle = progress * 360.0F / total;
            }
        }
        // Schedules a redraw so onDraw shows the new sweep and accent color.
        invalidate();
    }
}
