/*
 * Draws an analog stopwatch dial on a Canvas in one of two looks, chosen by
 * ThemeColors.materialStyle: paths and paints built in code, or drawable resources placed around
 * the center. initLayout runs from onSizeChanged and derives every size from dialRadius, then
 * builds the paints, hand paths, tick paths, arc bounds and drawables for the current theme.
 * onDraw reads the public time fields (currentTime, timerTime, elapsedTime, timerDuration,
 * lapCount) and the static state on StopwatchFragment, then draws the layers in a fixed order:
 * ticks, side arcs, hands, hub, lap arc and markers, center glow, and the retro buttons. Each hand
 * angle is computed at most once per frame, guarded by ready flags that onDraw clears at its
 * start. ValueAnimators started from onDraw write the second-hand angle and the side-arc sweeps
 * back into fields, and the next onDraw draws the new values.
 */
package com.lansabex.stopwatch;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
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
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.OvershootInterpolator;

import unnamed.DelayStartState;
import unnamed.StopwatchState;
import unnamed.ThemeColors;

@SuppressWarnings("unused")
class HSWMaterialView extends View {
    /**
     * Full span in degrees of each side arc pair. animateArcSweep runs the sweeps between 0 and
     * this value, and onDraw scales elapsed time into the same 0–60 range, so each side arc covers
     * at most a sixth of the dial.
     */
    private static final float MAX_ARC_SWEEP_LIMIT = 60f;

    /**
     * Scratch rectangle shared by drawLapMarker and drawNextLapMarker for measuring their labels,
     * so no Rect is allocated per frame.
     */
    public final Rect labelBounds = new Rect();
    /**
     * Center of the view in pixels, set in initLayout to half the width and height; every rotation
     * and position is relative to it.
     */
    public int centerX;
    public int centerY;
    public Drawable baseDrawable;
    public Drawable clockHandDrawable;
    public Drawable timerHandDrawable;
    public Drawable timerAreaDrawable;
    public Drawable minuteHandDrawable;
    public Drawable shineDrawable;
    public Drawable resetButtonDrawable;
    public Drawable pauseButtonDrawable;
    public Drawable startBaseDrawable;
    public Drawable lapButtonDrawable;
    public Paint dialGradientPaint;
    public Paint outerHubPaint;
    public Paint hubShadowPaint;
    public Paint hubGradientPaint;
    public Paint centerGlowPaint;
    public Paint clockArrowPaint;
    public Path clockHandPath;
    /**
     * Angle in degrees of the slow hand drawn by the tail methods. updateTimerAngle advances it 6
     * degrees per minute of currentTime, so it turns once per hour and keeps its last value while
     * STOPPED.
     */
    public double clockHandAngle;
    /**
     * Angle in degrees of the timer hand, 6 degrees per second of timerTime, so one turn per
     * minute. onDraw recomputes it only while the state is not STOPPED.
     */
    public double timerAngle;
    public Paint clockHandPaint;
    public Paint lapTextPaint;
    public Paint lapCountLabelPaint;
    public Paint hourMarkPaint;
    public Paint dialTextPaint;
    public Paint timerArrowPaint;
    public Paint clockHandTailPaint;
    public Paint timerHandFillPaint;
    /**
     * Smaller of centerX and centerY. All lengths, stroke widths and text sizes are fractions of
     * it, and onDraw draws nothing while it is still 0.
     */
    public int dialRadius;
    public Paint timerHandPaint;
    public Path timerHandPath;
    public Paint lapHandPaint;
    public Path lapHandPath;
    public Paint lapHandStrokePaint;
    public Paint innerArcPaint;
    public Paint timerArcPaint;
    public Paint lapIndicatorPaint;
    public Paint nextLapIndicatorPaint;
    public Paint minorTickPaint;
    public Paint majorTickPaint;
    public Path handShapePath;
    public Paint lapMarkerShadowPaint;
    public Paint nextLapLabelPaint;
    public LinearGradient runningGradient;
    public LinearGradient stoppedGradient;
    public Drawable startButtonDrawable;
    public Drawable startShineDrawable;
    /**
     * Outer radius of the 12 major ticks; minorTickRadius is the outer radius of the 48 minor
     * ticks. Both are set in initLayout.
     */
    public int tickRadius;
    public int minorTickLength;
    public int majorTickLength;
    public double minorTickRadius;
    /**
     * Length of the major ticks, also used by drawDialNumbers to pull the numbers inward.
     */
    public int largeTickLength;
    /**
     * Tick and hour-mark paths are built once per layout in material style and drawn unchanged
     * each frame.
     */
    public Path minorTickPathInit = new Path();
    public Path majorTickPathInit = new Path();
    public Path hourMarksPathInit = new Path();
    /**
     * Bounds of handShapePath before its rotation; the arrow drawing methods use its width to
     * center the shape on the hand axis.
     */
    public RectF handBounds;
    public ShapeDrawable centerDotDrawable;
    /**
     * Radius of the circle drawDialNumbers' sibling drawCenterGlow fills at the center, R/3.6.
     */
    public float centerDotRadius;
    public RectF timerArcBounds = new RectF();
    public RectF outerArcBounds = new RectF();
    /**
     * Current sweep in degrees, 0 to 60, of the right-hand and left-hand inner arcs. The arc
     * animators write these, and drawCenterGlow sets both to 0 on any frame where the state is not
     * RUNNING, so the arcs grow again after a restart.
     */
    public float clockArcSweep;
    public float timerArcSweep;
    public RectF innerArcBounds = new RectF();
    public Paint clockOuterArcPaint;
    public Paint timerOuterArcPaint;
    /**
     * Only one second-hand animator runs at a time; animateClockAngle cancels the previous one
     * before starting a new one.
     */
    public ValueAnimator clockAngleAnimator;
    /**
     * Second hand angle in degrees. onClockAngleAnimated wraps it into [0, 360), and
     * updateClockAngle sets it directly when no animation is used.
     */
    public float clockAngle;
    public Rect nextLapBounds = new Rect();
    public Rect dialTextBounds = new Rect();
    public Drawable lapShineDrawable;
    /**
     * Created only in material style, and read only in onDraw's material branch.
     */
    public Rect lapCountBounds;
    /**
     * In retro style, the reset and lap button drawables and the lap shine are drawn only while
     * this is true.
     */
    public boolean showExtraButtons = true;
    /**
     * True while a side arc animation runs for that side, so onDraw does not start another one
     * each frame; onAnimationEnd clears it.
     */
    public boolean clockAnimating;
    public boolean timerAnimating;
    /**
     * Last whole second shown by the stepping second hand; -1 means no second seen yet, so the
     * first update jumps instead of animating from 0.
     */
    public int lastSecond = -1;
    public long timerTime;
    public int lapCount;
    public long elapsedTime;
    public long currentTime;
    public long timerDuration;
    /**
     * Per-frame guards: clockAngleReady guards clockHandAngle in updateTimerAngle and
     * timerAngleReady guards clockAngle in ensureClockAngle. Two draw methods ask for each angle,
     * and the flags make the work happen once per onDraw.
     */
    public boolean clockAngleReady;
    public boolean timerAngleReady;

    public HSWMaterialView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Update listener for the second-hand animator. animateClockAngle may aim below 0 or above 360
     * to take the short way round, and the overshoot interpolator can pass the target, so the
     * value is wrapped back: 362 becomes 2 and -4 becomes 356. Then it requests a redraw on the
     * next animation frame.
     */
    public static void onClockAngleAnimated(HSWMaterialView view, ValueAnimator animator) {
        view.clockAngle = (float) animator.getAnimatedValue();
        if (view.clockAngle >= 360f)
            view.clockAngle = view.clockAngle - 360f;
        else if (view.clockAngle < 0)
            view.clockAngle = 360f + view.clockAngle;
        view.postInvalidateOnAnimation();
    }

    /**
     * Static setters used from the anonymous listeners in animateArcSweep; each stores the value
     * and returns it.
     */
    public static float setClockArcSweep(HSWMaterialView view, float newValue) {
        return view.clockArcSweep = newValue;
    }

    public static float setTimerArcSweep(HSWMaterialView view, float newValue) {
        return view.timerArcSweep = newValue;
    }

    public static boolean setClockAnimating(HSWMaterialView view, boolean newValue) {
        return view.clockAnimating = newValue;
    }

    public static boolean setTimerAnimating(HSWMaterialView view, boolean newValue) {
        return view.timerAnimating = newValue;
    }

    /**
     * Returns the int dialRadius widened to float.
     */
    public float getDialRadius() {
        return dialRadius;
    }

    /**
     * Builds a SweepGradient with the same color at both ends, so the arc paint gets one solid
     * accent color, rotated by timerAngle - 90 around the arc center. initLayout calls this before
     * it creates timerArcPaint, so on the first layout the paint is still null and the shader is
     * skipped.
     */
    public void updateTimerArcShader() {
        SweepGradient sg = new SweepGradient(timerArcBounds.centerX(), timerArcBounds.centerY(),
                ThemeColors.accentColor, ThemeColors.accentColor);
        Matrix m = new Matrix();
        m.setRotate((float) timerAngle - 90, timerArcBounds.centerX(), timerArcBounds.centerY());
        sg.setLocalMatrix(m);
        if (timerArcPaint != null)
            timerArcPaint.setShader(sg);
    }

    /**
     * Animates the second hand to newAngle over 300 ms by the shorter direction. Example: from 350
     * to 6 the difference is -344, below -180, so the target becomes 366. The animator then runs
     * 350 to 366, and onClockAngleAnimated shows 350…359 followed by 0…6.
     */
    public final void animateClockAngle(float newAngle) {
        final float currentAngle = clockAngle;
        final float angleDiff = newAngle - currentAngle;
        if (angleDiff > 180f)
            newAngle -= 360f;
        else if (angleDiff < -180f)
            newAngle += 360f;

        if (clockAngleAnimator != null)
            clockAngleAnimator.cancel();
        clockAngleAnimator = ValueAnimator.ofFloat(currentAngle, newAngle);
        clockAngleAnimator.setInterpolator(new OvershootInterpolator()); //add bounce effect
        clockAngleAnimator.setDuration(300);
        clockAngleAnimator.addUpdateListener(animation -> onClockAngleAnimated(this, animation));
        clockAngleAnimator.start();
    }

    /**
     * Sets clockAngle from currentTime in one of two modes. With animateSecondHand the hand moves
     * in 6-degree steps once per whole second: currentTime 12345 gives second 12, and the hand
     * animates to 72. Otherwise it moves continuously: 12345 × 0.001 × 6 = 74.07 degrees.
     * lastSecond is updated in both modes, so switching modes does not animate from an old second.
     */
    public final void updateClockAngle() {
        if (ThemeColors.animateSecondHand) {
            int newSecond = (int) ((this.currentTime / 1000) % 60);
            if (newSecond != lastSecond) {
                // The first call has no previous position to animate from, so it places the hand
                // directly.
                if (lastSecond == -1)   //first tick
                    clockAngle = newSecond * 6f;
                else
                    animateClockAngle(newSecond * 6f);
                lastSecond = newSecond;
            }
        } else {
            this.clockAngle = (float) ((this.currentTime * 0.001 * 6) % 360);
            lastSecond = (int) ((this.currentTime / 1000) % 60);
        }
    }

    /**
     * Runs one side arc's sweep from 0 to 60 (reverse false) or 60 to 0 (reverse true) with
     * ease-in-out. The clock flag selects the right arc (clockArcSweep) and otherwise the left arc
     * (timerArcSweep). The animating flag is set before start so onDraw does not start a second
     * run. A forward left-side run normally takes 500 ms, but takes minTime when minTime is 500 ms
     * or less.
     */
    public final void animateArcSweep(final boolean clock, final boolean reverse) {
        if (clock) clockAnimating = true;
        else timerAnimating = true;
        ValueAnimator arcAnim;
        if (reverse)
            arcAnim = ValueAnimator.ofFloat(MAX_ARC_SWEEP_LIMIT, 0f);
        else
            arcAnim = ValueAnimator.ofFloat(0f, MAX_ARC_SWEEP_LIMIT);
        // minTime is a boxed Long, so it is null-checked before unboxing.
        if ((ThemeColors.minTime != null && ThemeColors.minTime <= 500L) && !reverse && !clock)
            arcAnim.setDuration(ThemeColors.minTime);
        else
            arcAnim.setDuration(500);
        arcAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // In the short-minTime forward case the animated value is ignored, and the sweep
                // follows elapsed time directly, capped at 60. Example: elapsedTime 150 and
                // minTime 300 give 150 × 60 / 300 = 30 degrees.
                if (clock)
                    setClockArcSweep(HSWMaterialView.this, (float) animation.getAnimatedValue());
                else if (ThemeColors.minTime == null || ThemeColors.minTime > 500L || reverse)
                    setTimerArcSweep(HSWMaterialView.this, (float) animation.getAnimatedValue());
                else {
                    float triggerDeg = (elapsedTime * MAX_ARC_SWEEP_LIMIT) / ThemeColors.minTime;
                    if (triggerDeg <= MAX_ARC_SWEEP_LIMIT)
                        setTimerArcSweep(HSWMaterialView.this, (elapsedTime * MAX_ARC_SWEEP_LIMIT) / ThemeColors.minTime);
                    else
                        setTimerArcSweep(HSWMaterialView.this, MAX_ARC_SWEEP_LIMIT);
                }
            }
        });
        // Clears the matching animating flag when the run ends. After that, onDraw may start the
        // opposite run once the sweep passes its threshold.
        arcAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (clock) setClockAnimating(HSWMaterialView.this, false);
                else setTimerAnimating(HSWMaterialView.this, false);
            }
        });
        arcAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        arcAnim.start();
    }

    /**
     * Computes clockHandAngle once per frame as 6 degrees per minute of currentTime. Example:
     * 90000 ms is 1.5 minutes, giving 9 degrees. While STOPPED the old value is kept, and the flag
     * is still set so the check is not repeated this frame.
     */
    public final void updateTimerAngle() {
        if (clockAngleReady) return;
        if (StopwatchFragment.state != StopwatchState.STOPPED)
            clockHandAngle = (6d * (currentTime * 0.001) / 60d) % 360;
        clockAngleReady = true;
    }

    /**
     * Runs updateClockAngle at most once per frame, because both drawClockHandLine and
     * drawClockArrow call this.
     */
    public final void ensureClockAngle() {
        if (!timerAngleReady) {
            updateClockAngle();
            timerAngleReady = true;
        }
    }

    /**
     * Rebuilds all geometry and paints from the current size and ThemeColors. Colors set here stay
     * until the next call, except those the draw code resets each frame: the lap indicator paints,
     * the lap label paints, lapTextPaint, and centerGlowPaint's shader. Retro drawables are loaded
     * only when materialStyle is false, and tick paths are built only when it is true, so onDraw
     * expects the same style as the last layout.
     */
    @SuppressWarnings("SuspiciousNameCombination")
    public final void initLayout() {
        centerX = getWidth() / 2;
        centerY = getHeight() / 2;
        // Tick lengths for dialRadius 400: minor 28, major 33, large 40 pixels.
        dialRadius = centerX > centerY ? centerY : centerX;
        minorTickLength = dialRadius / 14;
        majorTickLength = dialRadius / 12;
        largeTickLength = dialRadius / 10;

        // radial shading of the dial
        int[] newCOLORS = {0x80000000, Color.parseColor(String.format("#%08X", (ThemeColors.backgroundColor & 0x00FFFFFF)))};
        // Masking with 0x00FFFFFF keeps the theme color's RGB and sets alpha to 0. Each gradient
        // therefore fades from translucent black to fully transparent, and the background or text
        // color is picked by whether the background is dark.
        int[] retroCOLORS = {0x40000000, Color.parseColor(String.format("#%08X", (ThemeColors.textColor & 0x00FFFFFF)))};
        // The gradient radius is 0.6R, so for R = 400 the shade is translucent black out to 180 px
        // and fades to transparent at 216 px. CLAMP keeps it transparent beyond that.
        float[] STOPS = {0.75f, 0.90f};
        final RadialGradient lightDialGradient = new RadialGradient(getWidth() / 2f, getHeight() / 2f,
                dialRadius * 0.6f, ThemeColors.isDarkColor(ThemeColors.backgroundColor) ? newCOLORS : retroCOLORS, STOPS, Shader.TileMode.CLAMP);
        dialGradientPaint = new Paint();
        dialGradientPaint.setDither(true);
        dialGradientPaint.setAntiAlias(true);
        dialGradientPaint.setShader(lightDialGradient);

        // Runs before timerArcPaint is recreated below, so the shader goes on the previous paint,
        // if one exists, and the new paint only gets a color.
        updateTimerArcShader();

        // FILL_AND_STROKE fills the small arrow shape and also thickens its outline by the stroke
        // width.
        clockArrowPaint = new Paint();
        clockArrowPaint.setStrokeWidth(dialRadius / 60f);
        clockArrowPaint.setColor(ThemeColors.accentColor);
        clockArrowPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        clockArrowPaint.setAntiAlias(true);

        timerHandFillPaint = new Paint();
        timerHandFillPaint.setStrokeWidth(dialRadius / 60f);
        timerHandFillPaint.setColor(ThemeColors.secondaryColor);
        timerHandFillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        timerHandFillPaint.setAntiAlias(true);

        timerArrowPaint = new Paint();
        timerArrowPaint.setStrokeWidth(dialRadius / 60f);
        timerArrowPaint.setColor(ThemeColors.textColor);
        timerArrowPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        timerArrowPaint.setAntiAlias(true);

        clockHandTailPaint = new Paint();
        clockHandTailPaint.setStyle(Paint.Style.STROKE);
        clockHandTailPaint.setColor(ThemeColors.textColor);
        clockHandTailPaint.setStrokeWidth(dialRadius / 75f);
        clockHandTailPaint.setAntiAlias(true);
        clockHandTailPaint.setDither(true);

        clockHandPaint = new Paint();
        clockHandPaint.setStyle(Paint.Style.STROKE);
        clockHandPaint.setColor(ThemeColors.accentColor);
        clockHandPaint.setStrokeWidth(dialRadius / 75f);
        clockHandPaint.setAntiAlias(true);
        clockHandPaint.setDither(true);

        lapHandPaint = new Paint();
        lapHandPaint.setStyle(Paint.Style.STROKE);
        lapHandPaint.setColor(ThemeColors.accentColor);
        lapHandPaint.setStrokeWidth(dialRadius / 40f);
        lapHandPaint.setAntiAlias(true);
        lapHandPaint.setDither(true);

        lapHandStrokePaint = new Paint();
        lapHandStrokePaint.setStyle(Paint.Style.STROKE);
        lapHandStrokePaint.setColor(ThemeColors.secondaryColor);
        lapHandStrokePaint.setStrokeWidth(dialRadius / 40f);
        lapHandStrokePaint.setAntiAlias(true);
        lapHandStrokePaint.setDither(true);

        timerHandPaint = new Paint();
        timerHandPaint.setStyle(Paint.Style.STROKE);
        timerHandPaint.setColor(ThemeColors.secondaryColor);
        timerHandPaint.setStrokeWidth(dialRadius / 75f);
        timerHandPaint.setAntiAlias(true);
        timerHandPaint.setDither(true);

        // Minor ticks use a hairline 1 px stroke at alpha 80, lighter than the major ticks at
        // alpha 110.
        minorTickPaint = new Paint();
        minorTickPaint.setStyle(Paint.Style.STROKE);
        minorTickPaint.setColor(ThemeColors.textColor);
        minorTickPaint.setAlpha(80);
        minorTickPaint.setStrokeWidth(1f);
        minorTickPaint.setAntiAlias(true);
        minorTickPaint.setDither(true);

        majorTickPaint = new Paint();
        majorTickPaint.setStyle(Paint.Style.STROKE);
        majorTickPaint.setColor(ThemeColors.textColor);
        majorTickPaint.setAlpha(110);
        majorTickPaint.setStrokeWidth(dialRadius / 75f);
        majorTickPaint.setAntiAlias(true);
        majorTickPaint.setDither(true);

        hourMarkPaint = new Paint();
        hourMarkPaint.setStyle(Paint.Style.STROKE);
        if (ThemeColors.isDarkColor(ThemeColors.backgroundColor)) {
            hourMarkPaint.setColor(ThemeColors.lineColor);
            hourMarkPaint.setAlpha(200);
        } else
            hourMarkPaint.setColor(0x40000000);
        hourMarkPaint.setStrokeWidth(dialRadius / 140f);
        hourMarkPaint.setAntiAlias(true);
        hourMarkPaint.setDither(true);

        dialTextPaint = new Paint();
        dialTextPaint.setColor(ThemeColors.textColor);
        dialTextPaint.setAlpha(200);
        dialTextPaint.setAntiAlias(true);
        dialTextPaint.setDither(true);
        dialTextPaint.setTextSize(dialRadius / 9f);
        dialTextPaint.setTypeface(Typeface.create("sans-serif-thin", Typeface.NORMAL));

        // Label text is white on a dark marker color and black on a light one, matching the disc
        // each label sits on: accent for the next-lap marker and secondary for the lap count.
        nextLapLabelPaint = new Paint();
        nextLapLabelPaint.setColor(ThemeColors.isDarkColor(ThemeColors.accentColor) ? Color.WHITE : Color.BLACK);
        nextLapLabelPaint.setAntiAlias(true);
        nextLapLabelPaint.setDither(true);
        nextLapLabelPaint.setTextSize(dialRadius / 13f);

        lapCountLabelPaint = new Paint();
        lapCountLabelPaint.setColor(ThemeColors.isDarkColor(ThemeColors.secondaryColor) ? Color.WHITE : Color.BLACK);
        lapCountLabelPaint.setAntiAlias(true);
        lapCountLabelPaint.setDither(true);
        lapCountLabelPaint.setTextSize(dialRadius / 13f);
        lapTextPaint = new Paint();
        lapTextPaint.setColor(ThemeColors.secondaryColor);
        lapTextPaint.setAntiAlias(true);
        lapTextPaint.setDither(true);
        lapTextPaint.setTextSize(dialRadius / 11f);

        lapMarkerShadowPaint = new Paint();
        lapMarkerShadowPaint.setStyle(Paint.Style.FILL);
        lapMarkerShadowPaint.setColor(0x20000000);
        lapMarkerShadowPaint.setAntiAlias(true);

        outerHubPaint = new Paint();
        outerHubPaint.setStyle(Paint.Style.FILL);
        outerHubPaint.setColor(ThemeColors.backgroundColor);
        outerHubPaint.setAntiAlias(true);

        centerGlowPaint = new Paint();
        centerGlowPaint.setStyle(Paint.Style.FILL);
        centerGlowPaint.setAntiAlias(true);
        centerGlowPaint.setDither(true);

        hubShadowPaint = new Paint();
        hubShadowPaint.setStyle(Paint.Style.STROKE);
        hubShadowPaint.setColor(0x33000000);
        hubShadowPaint.setAntiAlias(true);
        hubShadowPaint.setStrokeWidth(dialRadius / 65f);
        hubShadowPaint.setDither(true);

        // The hub ring's shader spans the full view height, so the ring shades from top to bottom;
        // on a light background it uses a faint black-to-fainter-black gradient.
        hubGradientPaint = new Paint();
        hubGradientPaint.setStyle(Paint.Style.STROKE);
        hubGradientPaint.setStrokeWidth(dialRadius / 13f);
        if (ThemeColors.isDarkColor(ThemeColors.backgroundColor))
            hubGradientPaint.setShader(new LinearGradient(0f, 0f, 0f, getHeight(), ThemeColors.backgroundGradientColor, ThemeColors.backgroundColor, Shader.TileMode.CLAMP));
        else
            hubGradientPaint.setShader(new LinearGradient(0f, 0f, 0f, getHeight(), 0x26000000, 0x0D000000, Shader.TileMode.CLAMP));
        hubGradientPaint.setAntiAlias(true);
        hubGradientPaint.setDither(true);

        // Retro style tints the small lap arc with the secondary color and material style with the
        // accent.
        timerArcPaint = new Paint();
        if (!ThemeColors.materialStyle)
            timerArcPaint.setColor(ThemeColors.secondaryColor);
        else
            timerArcPaint.setColor(ThemeColors.accentColor);
        timerArcPaint.setAntiAlias(true);
        timerArcPaint.setStyle(Paint.Style.STROKE);
        timerArcPaint.setStrokeWidth(dialRadius / 13f);

        innerArcPaint = new Paint();
        if (ThemeColors.isDarkColor(ThemeColors.backgroundColor))
            innerArcPaint.setColor(ThemeColors.backgroundGradientColor);
        else
            innerArcPaint.setColor(ThemeColors.lineColor);
        innerArcPaint.setAntiAlias(true);
        innerArcPaint.setStyle(Paint.Style.STROKE);
        innerArcPaint.setStrokeWidth(dialRadius / 80f);

        timerOuterArcPaint = new Paint();
        timerOuterArcPaint.setAntiAlias(true);
        timerOuterArcPaint.setStyle(Paint.Style.STROKE);
        timerOuterArcPaint.setStrokeWidth(dialRadius / 40f);
        timerOuterArcPaint.setColor(ThemeColors.secondaryColor);

        clockOuterArcPaint = new Paint();
        clockOuterArcPaint.setAntiAlias(true);
        clockOuterArcPaint.setColor(ThemeColors.accentColor);
        clockOuterArcPaint.setStyle(Paint.Style.STROKE);
        clockOuterArcPaint.setStrokeWidth(dialRadius / 40f);

        lapIndicatorPaint = new Paint();
        lapIndicatorPaint.setStyle(Paint.Style.FILL);
        lapIndicatorPaint.setStrokeWidth(dialRadius / 15f);
        lapIndicatorPaint.setColor(ThemeColors.accentColor);
        lapIndicatorPaint.setAntiAlias(true);
        lapIndicatorPaint.setDither(true);

        nextLapIndicatorPaint = new Paint();
        nextLapIndicatorPaint.setStyle(Paint.Style.FILL);
        nextLapIndicatorPaint.setStrokeWidth(dialRadius / 15f);
        nextLapIndicatorPaint.setColor(ThemeColors.secondaryColor);
        nextLapIndicatorPaint.setAntiAlias(true);
        nextLapIndicatorPaint.setDither(true);

        // Each hand line is a vertical segment above the center, from R/1.8 to R/1.26 away; for R
        // = 400 that is 222 to 317 px. The draw methods rotate the canvas to point it. The lap
        // hand path sits further out, from R/1.45 to R/1.211, which is 276 to 330 px.
        timerHandPath = new Path();
        timerHandPath.moveTo(centerX, centerY - dialRadius / 1.26f);
        timerHandPath.lineTo(centerX, centerY - dialRadius / 1.8f);

        clockHandPath = new Path();
        clockHandPath.moveTo(centerX, centerY - dialRadius / 1.26f);
        clockHandPath.lineTo(centerX, centerY - dialRadius / 1.8f);

        lapHandPath = new Path();
        lapHandPath.moveTo(centerX, centerY - dialRadius / 1.211f);
        lapHandPath.lineTo(centerX, centerY - dialRadius / 1.45f);

        // Points of an arrow outline pointing along +x. lineTo without a prior moveTo starts the
        // path at (0,0). For R = 400 the outline runs (0,0), (40,0), (80,20), (40,40), (0,40) and
        // back.
        Point o1 = new Point(dialRadius / 10, 0);
        Point o2 = new Point(dialRadius / 5, dialRadius / 20);
        Point o3 = new Point(dialRadius / 10, dialRadius / 10);
        Point o4 = new Point(0, dialRadius / 10);
        Point o5 = new Point(0, 0);

        handShapePath = new Path();
        handShapePath.setFillType(Path.FillType.EVEN_ODD);
        handShapePath.lineTo(o1.x, o1.y);
        handShapePath.lineTo(o2.x, o2.y);
        handShapePath.lineTo(o3.x, o3.y);
        handShapePath.lineTo(o4.x, o4.y);
        handShapePath.lineTo(o5.x, o5.y);
        handShapePath.close();

        // Rotating -90 degrees around the shape's center turns the tip to point up, toward the
        // dial rim. handBounds keeps the bounds from before the rotation.
        final Matrix matrix = new Matrix();
        handBounds = new RectF();
        handShapePath.computeBounds(handBounds, true);
        matrix.postRotate(-90, handBounds.centerX(), handBounds.centerY());
        handShapePath.transform(matrix);

        // onMeasure makes the view square, so half the smaller side equals dialRadius. For R =
        // 400, minor ticks start at 400 - 88 = 312 px, and major ticks at 400 - 83 = 317 px.
        int minorRadius = (int) (dialRadius / 4.5f);
        minorTickRadius = (Math.min(getWidth(), getHeight()) / (float) 2) - minorRadius;
        tickRadius = (Math.min(this.getWidth(), this.getHeight()) / 2) - (int) (dialRadius / 4.8f);

        if (ThemeColors.materialStyle) {
            buildMinorTicks();
            buildMajorTicks();
            buildHourMarks();
        }
        // The running gradient is dark at the top and the stopped one dark at the bottom, so the
        // center glow flips when the stopwatch starts or stops.
        final int[] RUNNING_COLORS = {0x80000000, ThemeColors.backgroundColor, ThemeColors.backgroundGradientColor};
        runningGradient = new LinearGradient(0f, 0f, 0f, getHeight(), RUNNING_COLORS, new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP);
        final int[] DEFAULT_COLORS = {ThemeColors.backgroundGradientColor, ThemeColors.backgroundColor, 0x80000000};
        stoppedGradient = new LinearGradient(0f, 0f, 0f, getHeight(), DEFAULT_COLORS, new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP);

        // In material style the small arc radius R/2.6 equals the radius at which onDraw places
        // the lap marker discs, so the arc runs through the disc centers.
        float rectRadius = ThemeColors.materialStyle ? dialRadius / 2.6f : dialRadius / 3.1f;
        timerArcBounds.set(centerX - rectRadius, centerY - rectRadius, centerX + rectRadius, centerY + rectRadius);
        // Side arcs use two rings: inner at R/1.19 and outer at R/1.23.
        rectRadius = dialRadius / 1.19f;
        innerArcBounds.set(centerX - rectRadius, centerY - rectRadius, centerX + rectRadius, centerY + rectRadius);
        rectRadius = dialRadius / 1.23f;
        outerArcBounds.set(centerX - rectRadius, centerY - rectRadius, centerX + rectRadius, centerY + rectRadius);

        centerDotRadius = dialRadius / 3.6f;

        // Only the material branch of onDraw measures the lap count text into this rectangle.
        if (ThemeColors.materialStyle) {
            lapCountBounds = new Rect();
        }

        // Retro drawables get fixed bounds around the center once per layout; the hands are
        // pointed later by rotating the canvas around the center.
        if (!ThemeColors.materialStyle) {
            baseDrawable = getResources().getDrawable(R.drawable.stopwatch_base_large_retro);
            baseDrawable.setBounds(centerX - dialRadius, centerY - dialRadius, centerX + dialRadius, centerY + dialRadius);

            timerAreaDrawable = getResources().getDrawable(R.drawable.timer_area_large_retro);
            int areaRadius = (int) (dialRadius / 2.3f);
            timerAreaDrawable.setBounds(centerX - areaRadius, centerY - areaRadius, centerX + areaRadius, centerY + areaRadius);

            shineDrawable = getResources().getDrawable(R.drawable.shiny_layer_large_retro);
            int shineRadius = (int) (dialRadius / 2.4f);
            shineDrawable.setBounds(
                    centerX - shineRadius, centerY - shineRadius,
                    centerX + shineRadius, centerY + shineRadius);

            startBaseDrawable = getResources().getDrawable(R.drawable.start_base_btn_large_retro);
            int r = (int) (dialRadius / 3.25f);
            startBaseDrawable.setBounds(
                    centerX - r, centerY - r,
                    centerX + r, centerY + r);

            pauseButtonDrawable = getResources().getDrawable(R.drawable.pause_retro_btn);
            pauseButtonDrawable.setColorFilter(ThemeColors.accentColor, PorterDuff.Mode.MULTIPLY);
            int size = (int)(dialRadius / 4.25f);
            pauseButtonDrawable.setBounds(centerX - size, centerY - size, centerX + size, centerY + size);

            startButtonDrawable = getResources().getDrawable(R.drawable.start_retro_btn);
            startButtonDrawable.setColorFilter(ThemeColors.accentColor, PorterDuff.Mode.MULTIPLY);

            size = (int)(dialRadius / 4.25f);
            startButtonDrawable.setBounds(centerX - size, centerY - size, centerX + size, centerY + size);

            size = (int)(dialRadius / 4.8f);
            centerDotDrawable = new ShapeDrawable(new OvalShape());
            centerDotDrawable.getPaint().setColor(ThemeColors.accentColor);
            centerDotDrawable.setBounds(centerX - size, centerY - size, centerX + size, centerY + size);

            startShineDrawable = getResources().getDrawable(R.drawable.start_btn_shine);
            size = (int)(dialRadius / 4.25f);
            startShineDrawable.setBounds(centerX - size, centerY - size, centerX + size, centerY + size);

            timerHandDrawable = getResources().getDrawable(R.drawable.hand_retro);
            timerHandDrawable.setColorFilter(ThemeColors.secondaryColor, PorterDuff.Mode.MULTIPLY);
            timerHandDrawable.mutate();

            // The hand strip is 2·R/30 wide and 0.92R tall, shifted up by 0.4R. For R = 400 it
            // spans from 344 px above the center to 24 px below it, so the canvas rotation swings
            // it around its lower end.
            int yOffset = (int)(dialRadius * 0.4f);
            timerHandDrawable.setBounds(
                    centerX - (int)(dialRadius / 30f), centerY - (int)(dialRadius * 0.46f) - yOffset,
                    centerX + (int)(dialRadius / 30f), centerY + (int)(dialRadius * 0.46f) - yOffset);

            clockHandDrawable = getResources().getDrawable(R.drawable.hand_retro);
            clockHandDrawable.setColorFilter(ThemeColors.accentColor, PorterDuff.Mode.MULTIPLY);

            yOffset = (int)(dialRadius * 0.4f);
            clockHandDrawable.setBounds(
                    centerX - (int)(dialRadius / 30f), centerY - (int)(dialRadius * 0.46f) - yOffset,
                    centerX + (int)(dialRadius / 30f), centerY + (int)(dialRadius * 0.46f) - yOffset);

            minuteHandDrawable = getResources().getDrawable(R.drawable.min_hand_large_retro);
            // The minute hand is a thinner, shorter strip, 0.6R tall and shifted up 0.23R,
            // reaching 0.53R above the center.
            yOffset = (int)(dialRadius * 0.23f);
            minuteHandDrawable.setBounds(
                    centerX - (int)(dialRadius / 65f), centerY - (int)(dialRadius * 0.30f) - yOffset,
                    centerX + (int)(dialRadius / 65f), centerY + (int)(dialRadius * 0.30f) - yOffset);

            // The reset button is centered 0.655R right of and 0.785R below the dial center, and
            // the lap button mirrors it to the left. For R = 400 that is radius 69 at offsets
            // (±262, 314). The lap shine uses the lap button's bounds so it overlays it exactly.
            resetButtonDrawable = getResources().getDrawable(R.drawable.reset_retro_btn);
            final int RESET_BTN_RADIUS = (int)(dialRadius / 5.75f);
            final int Y_OFFSET = (int)(dialRadius * 0.785f);
            final int X_OFFSET = (int)(dialRadius * 0.655f);
            resetButtonDrawable.setBounds(
                    centerX - RESET_BTN_RADIUS + X_OFFSET, centerY - RESET_BTN_RADIUS + Y_OFFSET,
                    centerX + RESET_BTN_RADIUS + X_OFFSET, centerY + RESET_BTN_RADIUS + Y_OFFSET);
            resetButtonDrawable.setColorFilter(ThemeColors.accentColor, PorterDuff.Mode.MULTIPLY);
            resetButtonDrawable.mutate();

            lapButtonDrawable = getResources().getDrawable(R.drawable.lap_retro_btn);
            lapButtonDrawable.setBounds(
                    centerX - RESET_BTN_RADIUS - X_OFFSET, centerY - RESET_BTN_RADIUS + Y_OFFSET,
                    centerX + RESET_BTN_RADIUS - X_OFFSET, centerY + RESET_BTN_RADIUS + Y_OFFSET);

            lapShineDrawable = getResources().getDrawable(R.drawable.start_btn_shine);
            lapShineDrawable.setBounds(
                    centerX - RESET_BTN_RADIUS - X_OFFSET, centerY - RESET_BTN_RADIUS + Y_OFFSET,
                    centerX + RESET_BTN_RADIUS - X_OFFSET, centerY + RESET_BTN_RADIUS + Y_OFFSET);
        }
    }

    /**
     * Rebuilds the layout on every size change; sizes of 1 px or less are skipped, leaving
     * dialRadius as it was.
     */
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 1 && h > 1)
            initLayout();
    }

    /**
     * Forces a square view. The width is capped at the screen width, and the side is the smaller
     * of that and the height, applied EXACTLY to both dimensions. Example: a 1200×900 spec on a
     * 1080 px wide screen gives width 1080 and side 900.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        width = Math.min(width, metrics.widthPixels);
        height = width <= height ? width : height;
        super.onMeasure(MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    /**
     * Layering follows the order of the calls below: later items cover earlier ones. The hub
     * covers the hand bases, the lap-count marker is drawn after the next-lap marker, and the
     * retro buttons go on top.
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // dialRadius is still 0 until initLayout has run, and none of the paints exist yet.
        if (getWidth() <= 1 || getHeight() <= 1) return;
        if (dialRadius <= 0) return;
        // Clear the per-frame guards so both hand angles are taken from this frame's time values.
        clockAngleReady = timerAngleReady = false;
        if (ThemeColors.materialStyle) {
            canvas.drawPath(minorTickPathInit, minorTickPaint);
            canvas.drawPath(majorTickPathInit, majorTickPaint);
            drawDialNumbers(canvas, dialRadius / 30);
        }
        // Side arcs appear in material style only after more than one lap. The left pair is driven
        // by minTime and the right pair by maxTime. drawArc measures 0 at three o'clock and goes
        // clockwise, so the left arcs lie between 150 and 210 degrees and the right arcs between
        // -30 and 30.
        if (elapsedTime > 0 && ThemeColors.materialStyle) {
            if (ThemeColors.minTime != null && lapCount > 1) {
                // Elapsed time scaled into the 60-degree span; for example, minTime 40000 and
                // elapsedTime 10000 give 15 degrees. While elapsedTime is within minTime the inner
                // arc grows in, and the outer arc and lap hand follow triggerDeg.
                float triggerDeg = (elapsedTime * MAX_ARC_SWEEP_LIMIT) / ThemeColors.minTime;
                if (elapsedTime <= ThemeColors.minTime) {
                    // A sweep above 55 means the arc has already grown, so no new forward run
                    // starts each frame.
                    if (!timerAnimating && timerArcSweep <= 55f) {
                        animateArcSweep(false, false);
                    }

                    canvas.drawArc(innerArcBounds, 150 + 60, -timerArcSweep, false, innerArcPaint);
                    canvas.drawArc(outerArcBounds, 150, triggerDeg, false, timerOuterArcPaint);
                    drawLapMarker(canvas, triggerDeg);
                } else {
                    // Past minTime the arc shrinks back. Drawing stops once the sweep drops below
                    // 1, so the arc disappears instead of leaving a sliver.
                    if (!timerAnimating && timerArcSweep >= 1f) {
                        animateArcSweep(false, true); //animate in reverse direction
                    }

                    if (timerArcSweep >= 1f) {
                        canvas.drawArc(innerArcBounds, 150 + 60, -timerArcSweep, false, innerArcPaint);
                        canvas.drawArc(outerArcBounds, 150, timerArcSweep, false, timerOuterArcPaint);
                        drawLapMarker(canvas, timerArcSweep);
                    }
                }
            }

            // Same scheme on the right side with maxTime, but the arcs grow only while triggerDeg
            // stays below 60. Example: maxTime 60000 and elapsedTime 30000 give 30 degrees; once
            // elapsedTime reaches maxTime the arcs shrink away.
            if (ThemeColors.maxTime != null && lapCount > 1) {
                float triggerDeg = (elapsedTime * MAX_ARC_SWEEP_LIMIT) / ThemeColors.maxTime;
                if (triggerDeg < MAX_ARC_SWEEP_LIMIT) {
                    if (!clockAnimating && clockArcSweep <= 55f) {
                        animateArcSweep(true, false);
                    }

                    canvas.drawArc(innerArcBounds, -30, clockArcSweep, false, innerArcPaint);
                    canvas.drawArc(outerArcBounds, 30, -triggerDeg, false, clockOuterArcPaint);

                    drawNextLapMarker(canvas, triggerDeg);
                } else {
                    if (!clockAnimating && clockArcSweep >= 1f) {
                        animateArcSweep(true, true); //animate in reverse direction
                    }

                    if (clockArcSweep >= 1f) {
                        canvas.drawArc(innerArcBounds, -30, clockArcSweep, false, innerArcPaint);
                        canvas.drawArc(outerArcBounds, 30, -clockArcSweep, false, clockOuterArcPaint);
                        drawNextLapMarker(canvas, clockArcSweep);
                    }
                }
            }
        }

        // The retro base must come before the hands, because it is an opaque dial face.
        if (!ThemeColors.materialStyle) {
            baseDrawable.draw(canvas);
            if (showExtraButtons) {
                resetButtonDrawable.draw(canvas);
                lapButtonDrawable.draw(canvas);
                lapShineDrawable.draw(canvas);
            }
        }

        // Multiplication and % bind left to right, so this is (6 × seconds) mod 360. For timerTime
        // 7500 that is 45 degrees. While STOPPED the hand keeps its previous angle.
        if (StopwatchFragment.state != StopwatchState.STOPPED)
            timerAngle = (6d * (timerTime * 0.001) % 360);

        // The timer hand is hidden until there is at least one lap or it has moved off 0.
        if (lapCount >= 1 || timerAngle > 0) {
            if (ThemeColors.materialStyle) drawTimerHandLine(canvas);
            drawTimerArrow(canvas);
        }
        // The slow hand is drawn before the second hand so the second hand lies over it.
        drawClockTailArrow(canvas);
        if (ThemeColors.materialStyle) {
            drawClockTailLine(canvas);
            drawClockHandLine(canvas);
        }
        drawClockArrow(canvas);

        // center hub
        if (ThemeColors.materialStyle) {
            // Hub layers, innermost last: the dial shading ring, the filled hub, a shadow ring and
            // the gradient ring. The hour marks are drawn on top of the hub.
            canvas.drawCircle(centerX, centerY, dialRadius / 1.7f, dialGradientPaint);
            canvas.drawCircle(centerX, centerY, dialRadius / 2.1f, outerHubPaint);
            canvas.drawCircle(centerX, centerY, dialRadius / 3.5f, hubShadowPaint);
            canvas.drawCircle(centerX, centerY, dialRadius / 2.6f, hubGradientPaint);

            canvas.drawPath(hourMarksPathInit, hourMarkPaint);
        }

        if (!ThemeColors.materialStyle) timerAreaDrawable.draw(canvas);

        // Lap arc and markers. baseAngle uses the same formula as timerAngle but is computed even
        // when stopped. The arc starts at baseAngle - 90 because drawArc's 0 is three o'clock
        // while dial angles start at twelve.
        if (lapCount >= 1) {
            final double baseAngle = timerTime * 0.001 * 6.0 % 360.0;
            // If elapsedTime exceeds timerDuration, the lap arc and next-lap marker are skipped
            // and only the lap-count marker remains.
            if (elapsedTime <= timerDuration) {
                // The lap arc sweeps in proportion to elapsedTime over timerDuration; for example,
                // 15000 of 60000 gives 90 degrees. A full 360 is shown as 0, so a completed lap
                // does not draw a closed ring.
                float sweepAngle = (elapsedTime * 360f) / timerDuration;
                if (sweepAngle == 360f) sweepAngle = 0f;
                if (StopwatchFragment.state == StopwatchState.PAUSED && MainActivity.lapOnPause) sweepAngle = 0f;
                canvas.drawArc(timerArcBounds, (float) (baseAngle - 90.0), sweepAngle, false, timerArcPaint);
                if (ThemeColors.materialStyle) {
                    lapIndicatorPaint.setColor(ThemeColors.accentColor);
                    nextLapLabelPaint.setColor(ThemeColors.isDarkColor(ThemeColors.accentColor) ? Color.WHITE : Color.BLACK);
                    canvas.save();
                    // The next-lap marker sits at the end of the arc. The disc is drawn at twelve
                    // o'clock on a rotated canvas, so its position needs no trigonometry.
                    final double markerAngle = sweepAngle + baseAngle;
                    canvas.rotate((float) markerAngle, centerX, centerY);
                    canvas.drawCircle(centerX, centerY - dialRadius / 2.6f, dialRadius / 9f, lapMarkerShadowPaint);
                    canvas.drawCircle(centerX, centerY - dialRadius / 2.6f, dialRadius / 11f, lapIndicatorPaint);
                    canvas.restore();
                    String nextLap = "" + (lapCount + 1);
                    nextLapLabelPaint.getTextBounds(nextLap, 0, nextLap.length(), nextLapBounds);
                    float txWidth = nextLapBounds.width(), txHeight = nextLapBounds.height();
                    final float markerRadius = dialRadius / 2.6f;
                    // The text is drawn unrotated, so its position is computed. Subtracting 90 and
                    // dividing by -180 converts a clockwise-from-twelve angle into a standard math
                    // angle in radians, and dy is negated because screen y grows downward.
                    // Example: markerAngle 90 gives radians 0, so dx = R/2.6 and dy = 0, which
                    // puts the label at three o'clock under the disc.
                    final double radians = (markerAngle - 90.0) * Math.PI / -180.0;
                    final float dx = (float) (Math.cos(radians) * markerRadius);
                    final float dy = (float) (-Math.sin(radians) * markerRadius);
                    canvas.drawText(nextLap, centerX - txWidth / 2 + (dx - dialRadius / 103f), centerY + txHeight / 2 + dy, nextLapLabelPaint);
                }
            }

            // The lap-count marker at baseAngle is drawn after the next-lap marker, so it stays on
            // top when the arc sweep is 0 and the two coincide.
            if (ThemeColors.materialStyle) {
                nextLapIndicatorPaint.setColor(ThemeColors.secondaryColor);
                lapCountLabelPaint.setColor(ThemeColors.isDarkColor(ThemeColors.secondaryColor) ? Color.WHITE : Color.BLACK);
                String lap = "" + lapCount;
                lapCountLabelPaint.getTextBounds(lap, 0, lap.length(), lapCountBounds);
                float txWidth = lapCountBounds.width(), txHeight = lapCountBounds.height();

                canvas.save();
                canvas.rotate((float) baseAngle, centerX, centerY);
                canvas.drawCircle(centerX, centerY - dialRadius / 2.6f, dialRadius / 9f, lapMarkerShadowPaint);
                canvas.drawCircle(centerX, centerY - dialRadius / 2.6f, dialRadius / 11f, nextLapIndicatorPaint);
                canvas.restore();

                final float markerRadius = dialRadius / 2.6f;
                final double radians = (baseAngle - 90.0) * Math.PI / -180.0;
                final float dx = (float) (Math.cos(radians) * markerRadius);
                final float dy = (float) (-Math.sin(radians) * markerRadius);
                canvas.drawText(lap, centerX - txWidth / 2 + (dx - dialRadius / 103f), centerY + txHeight / 2 + dy, lapCountLabelPaint);
            }
        }

        // Besides drawing the glow, this resets both side-arc sweeps whenever the state is not
        // RUNNING.
        drawCenterGlow(canvas);

        // Retro center button: pause while running, start otherwise. The accent dot shows when a
        // delayed start is neither INACTIVE nor FINISHED and the stopwatch is not paused, and the
        // shine is drawn over both.
        if (!ThemeColors.materialStyle) {
            shineDrawable.draw(canvas);
            startBaseDrawable.draw(canvas);

            if (StopwatchFragment.state == StopwatchState.RUNNING) {
                pauseButtonDrawable.draw(canvas);
            } else {
                startButtonDrawable.draw(canvas);

                if (StopwatchFragment.delayStartState != DelayStartState.INACTIVE
                        && StopwatchFragment.delayStartState != DelayStartState.FINISHED
                        && StopwatchFragment.state != StopwatchState.PAUSED)
                    centerDotDrawable.draw(canvas);

                startShineDrawable.draw(canvas);
            }
        }
    }

    /**
     * Draws the slow hand's line along clockHandPath, rotated to clockHandAngle.
     */
    public void drawClockTailLine(Canvas canvas) {
        updateTimerAngle();
        canvas.save();
        canvas.rotate((float) clockHandAngle, centerX, centerY);
        canvas.drawPath(clockHandPath, clockHandTailPaint);
        canvas.restore();
    }

    /**
     * Draws the slow hand's arrow, in material style as handShapePath near radius R/1.7 and in
     * retro style as the minute hand drawable, both rotated to clockHandAngle.
     */
    public void drawClockTailArrow(Canvas canvas) {
        updateTimerAngle();
        if (ThemeColors.materialStyle) {
            canvas.save();
            canvas.rotate((float) clockHandAngle, centerX, centerY);
            canvas.translate(centerX - handBounds.width() / 2f, centerY - (dialRadius / 1.7f));
            canvas.drawPath(handShapePath, timerArrowPaint);
            canvas.restore();
        } else {
            canvas.save();
            canvas.rotate((float) clockHandAngle, centerX, centerY);
            minuteHandDrawable.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * Draws the second hand line at clockAngle. It uses timerHandPath, whose geometry is the same
     * as clockHandPath's.
     */
    public void drawClockHandLine(Canvas canvas) {
        ensureClockAngle();
        canvas.save();
        canvas.rotate(clockAngle, centerX, centerY);
        canvas.drawPath(timerHandPath, clockHandPaint);
        canvas.restore();
    }

    /**
     * Places the labels 5 to 60 at each twelfth of the dial. The angle π/2 - i/12·2π puts i = 12
     * (60) at twelve o'clock and i = 3 (15) at three o'clock. For an 800 px canvas with R = 400
     * and offset 13, the labels are centered 413 - 40 = 373 px from the center, using their
     * measured text bounds.
     */
    public void drawDialNumbers(Canvas canvas, int offset) {
        double radius = Math.min(canvas.getWidth(), canvas.getHeight()) / 2f + offset;
        for (int i = 1; i <= 12; i++) {
            String text = (i * 5) + "";
            dialTextPaint.getTextBounds(text, 0, text.length(), dialTextBounds);
            int stopTxWidth = dialTextBounds.width(), stopTxHeight = dialTextBounds.height();
            double angle = (Math.PI / 2) - (i / (double) 12) * 2 * Math.PI;
            int dx = (int) (Math.cos(angle) * (radius - largeTickLength));
            int dy = (int) (-Math.sin(angle) * (radius - largeTickLength));
            canvas.drawText(text, centerX - stopTxWidth / 2f + dx, centerY + stopTxHeight / 2f + dy, dialTextPaint);
        }
    }

    /**
     * Draws the second-hand arrow at clockAngle; in material style, translating by half the bounds
     * width and R/1.7 upward puts the arrow near the dial rim.
     */
    public void drawClockArrow(Canvas canvas) {
        ensureClockAngle();
        if (ThemeColors.materialStyle) {
            canvas.save();
            canvas.rotate(clockAngle, centerX, centerY);
            canvas.translate(centerX - handBounds.width() / 2f, centerY - (dialRadius / 1.7f));
            canvas.drawPath(handShapePath, clockArrowPaint);
            canvas.restore();
        } else {
            canvas.save();
            canvas.rotate(clockAngle, centerX, centerY);
            clockHandDrawable.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * Draws the timer arrow at timerAngle, as the filled arrow shape or the tinted hand drawable.
     */
    public void drawTimerArrow(Canvas canvas) {
        if (ThemeColors.materialStyle) {
            canvas.save();
            canvas.rotate((float) timerAngle, centerX, centerY);
            canvas.translate(centerX - handBounds.width() / 2f, centerY - (dialRadius / 1.7f));
            canvas.drawPath(handShapePath, timerHandFillPaint);
            canvas.restore();
        } else {
            canvas.save();
            canvas.rotate((float) timerAngle, centerX, centerY);
            timerHandDrawable.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * Draws the timer line; onDraw calls this only in material style.
     */
    public void drawTimerHandLine(Canvas canvas) {
        canvas.save();
        canvas.rotate((float) timerAngle, centerX, centerY);
        canvas.drawPath(timerHandPath, timerHandPaint);
        canvas.restore();
    }

    /**
     * Builds the 48 minor ticks by skipping every fifth of the 60 positions, where the major ticks
     * go. The path is reset first because initLayout can run many times, and without the reset
     * each layout would add more ticks.
     */
    public void buildMinorTicks() {
        minorTickPathInit.reset();

        final int length = minorTickLength;
        for (int i = 1; i <= 60; i++) {
            if (i % 5 == 0) continue;
            double angle = (Math.PI / 2) - (i / (double) 60) * 2 * Math.PI;
            minorTickPathInit.moveTo((float) (centerX + Math.cos(angle) * minorTickRadius), (float) (centerY - Math.sin(angle) * minorTickRadius));
            minorTickPathInit.lineTo((float) (centerX + Math.cos(angle) * (minorTickRadius - length)), (float) (centerY - Math.sin(angle) * (minorTickRadius - length)));
        }
    }

    /**
     * Builds the 12 major ticks, each largeTickLength long, inward from tickRadius.
     */
    public void buildMajorTicks() {
        majorTickPathInit.reset();

        final int length = largeTickLength;
        for (int i = 1; i <= 12; i++) {
            double angle = (Math.PI / 2) - (i / (double) 12) * 2 * Math.PI;
            majorTickPathInit.moveTo((float) (centerX + Math.cos(angle) * tickRadius), (float) (centerY - Math.sin(angle) * tickRadius));
            majorTickPathInit.lineTo((float) (centerX + Math.cos(angle) * (tickRadius - length)), (float) (centerY - Math.sin(angle) * (tickRadius - length)));
        }
    }

    /**
     * Builds the 12 short marks on the hub, R/30 long, inward from R/2.5.
     */
    public void buildHourMarks() {
        hourMarksPathInit.reset();

        for (int i = 1; i <= 12; i++) {
            final int length = dialRadius / 30;
            final float radius = dialRadius / 2.5f;
            double angle = (Math.PI / 2) - (i / (double) 12) * 2 * Math.PI;
            hourMarksPathInit.moveTo((float) (centerX + Math.cos(angle) * radius), (float) (centerY - Math.sin(angle) * radius));
            hourMarksPathInit.lineTo((float) (centerX + Math.cos(angle) * (radius - length)), (float) (centerY - Math.sin(angle) * (radius - length)));
        }
    }


    /**
     * Draws the left-side label, ThemeColors.fastestNumber, beside the dial, and the lap hand.
     * lapHandPath points to twelve, and rotating by angle - 120 maps angle 0 to dial 240 degrees
     * (drawArc 150) and angle 60 to dial 300 degrees (drawArc 210), so the hand tracks the left
     * arcs.
     */
    public void drawLapMarker(Canvas canvas, float angle) {
        lapTextPaint.setColor(ThemeColors.secondaryColor);
        String lapCount = String.valueOf(ThemeColors.fastestNumber);
        lapTextPaint.getTextBounds(lapCount, 0, lapCount.length(), labelBounds);
        int txWidth = labelBounds.width();
        canvas.drawText(lapCount, centerX - txWidth / 2f - dialRadius / 1.06f, centerY + dialRadius / 3.8f, lapTextPaint);
        canvas.save();
        canvas.rotate(angle - 120f, centerX, centerY);
        canvas.drawPath(lapHandPath, lapHandStrokePaint);
        canvas.restore();
    }

    /**
     * Mirror of drawLapMarker on the right with ThemeColors.slowestNumber. Rotating by 120 - angle
     * maps angle 0 to dial 120 degrees (drawArc 30) and angle 60 to dial 60 degrees (drawArc -30),
     * so the hand follows the right arcs.
     */
    public void drawNextLapMarker(Canvas canvas, float angle) {
        lapTextPaint.setColor(ThemeColors.accentColor);
        String lapCount = String.valueOf(ThemeColors.slowestNumber);
        lapTextPaint.getTextBounds(lapCount, 0, lapCount.length(), labelBounds);
        int txWidth = labelBounds.width();
        canvas.drawText(lapCount, centerX - txWidth / 2f + dialRadius / 1.06f, centerY + dialRadius / 3.8f, lapTextPaint);
        canvas.save();
        canvas.rotate(120 - angle, centerX, centerY);
        canvas.drawPath(lapHandPath, lapHandPaint);
        canvas.restore();
    }

    /**
     * Fills the center circle with the running or stopped gradient. When not running it also
     * zeroes both side-arc sweeps, so this draw call changes animation state.
     */
    public void drawCenterGlow(Canvas canvas) {
        if (StopwatchFragment.state == StopwatchState.RUNNING)
            centerGlowPaint.setShader(runningGradient);
        else {
            centerGlowPaint.setShader(stoppedGradient);
            clockArcSweep = timerArcSweep = 0f;
        }
        canvas.drawCircle(centerX, centerY, centerDotRadius, centerGlowPaint);
    }

    /**
     * Lets the view be clicked for accessibility; it always reports the click as handled.
     */
    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }
}
