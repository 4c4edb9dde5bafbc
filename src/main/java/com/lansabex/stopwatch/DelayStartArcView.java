package com.lansabex.stopwatch;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The delay-start countdown drawn over the dial: a faint full ring and, on top of it, an arc from
 * 12 o'clock that shrinks clockwise as the countdown runs out. The pages set remainingMillis and
 * totalMillis and call invalidate(); progress is the elapsed fraction of the countdown.
 */
public class DelayStartArcView extends View {
    public long remainingMillis;
    public long totalMillis;
    /**
     * Elapsed fraction of the countdown, 0 at its start and 1 at its end.
     */
    public float progress;
    public int arcColor = 0xFF2196F3;
    public int numberColor = 0xFF2196F3;

    public final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF arcBounds = new RectF();

    public DelayStartArcView(Context context) {
        super(context);
        init();
    }

    public DelayStartArcView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DelayStartArcView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        trackPaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        if (size <= 0) return;

        // The remaining time wins over a progress set directly, once there is a total to compare
        // it with. Example: 2500 of 10000 ms left gives progress 0.75 and a 90 degree arc.
        if (totalMillis > 0L) {
            float remaining = Math.max(0f, Math.min(totalMillis, remainingMillis));
            progress = 1f - remaining / totalMillis;
        }
        float fraction = Math.max(0f, Math.min(1f, progress));

        float stroke = Math.max(2f, size / 28f);
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float radius = size / 2f - stroke;
        arcBounds.set(cx - radius, cy - radius, cx + radius, cy + radius);

        trackPaint.setStrokeWidth(stroke);
        trackPaint.setColor(numberColor);
        trackPaint.setAlpha(48);
        canvas.drawOval(arcBounds, trackPaint);

        arcPaint.setStrokeWidth(stroke);
        arcPaint.setColor(arcColor);
        float sweep = 360f * (1f - fraction);
        if (sweep > 0f) {
            canvas.drawArc(arcBounds, -90f, sweep, false, arcPaint);
        }
    }
}
