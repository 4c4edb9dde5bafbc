package com.lansabex.stopwatch.timer.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import unnamed.ThemeColors;

/**
 * Small timer dial of a list row and of the floating window: a faint ring, an arc in the timer
 * colour for the share of time left, and a play or pause sign in the middle. A ringing timer's
 * ring pulses in its colour.
 */
public class HSTimerWidget extends View {

    public long remainingMillis;
    public long totalMillis;
    public boolean running;
    public boolean paused;
    public boolean ringing;
    public int timerColor = Color.GRAY;
    public int partsColor;

    public final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF bounds = new RectF();
    public final Path path = new Path();

    public HSTimerWidget(Context context) {
        this(context, null);
    }

    public HSTimerWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        partsColor = ThemeColors.textColor != 0 ? ThemeColors.textColor : Color.WHITE;
        trackPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        iconPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * remainingMs below zero is overtime: the arc is then empty.
     */
    public void update(long remainingMs, long totalMs, boolean running, boolean paused, int color) {
        this.remainingMillis = remainingMs;
        this.totalMillis = totalMs;
        this.running = running;
        this.paused = paused;
        this.timerColor = color;
        invalidate();
    }

    public void setRinging(boolean ringing) {
        if (this.ringing == ringing) return;
        this.ringing = ringing;
        invalidate();
    }

    /**
     * White ring and sign on dark backgrounds, dark grey on light ones.
     */
    public void setUseWhiteParts(boolean white) {
        partsColor = white ? Color.WHITE : 0xFF424242;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        float size = Math.min(w, h);
        if (size <= 0) return;
        float stroke = Math.max(2f, size * 0.08f);
        float cx = getPaddingLeft() + w / 2f;
        float cy = getPaddingTop() + h / 2f;
        float radius = (size - stroke) / 2f;
        bounds.set(cx - radius, cy - radius, cx + radius, cy + radius);

        trackPaint.setStrokeWidth(stroke);
        arcPaint.setStrokeWidth(stroke);

        if (ringing) {
            // Pulse once a second between full and faint colour.
            float phase = (SystemClock.uptimeMillis() % 1000L) / 1000f;
            int alpha = (int) (80 + 175 * Math.abs(1f - 2f * phase));
            trackPaint.setColor((timerColor & 0x00FFFFFF) | (alpha << 24));
            canvas.drawOval(bounds, trackPaint);
            postInvalidateDelayed(40);
        } else {
            trackPaint.setColor((partsColor & 0x00FFFFFF) | 0x33000000);
            canvas.drawOval(bounds, trackPaint);

            float fraction = 1f;
            if (running || paused) {
                fraction = totalMillis > 0 ? Math.max(0f, Math.min(1f, (float) remainingMillis / totalMillis)) : 0f;
            }
            arcPaint.setColor(running || paused ? timerColor : (partsColor & 0x00FFFFFF) | 0x80000000);
            if (fraction > 0f) {
                canvas.drawArc(bounds, -90f, 360f * fraction, false, arcPaint);
            }
        }

        // Centre sign: pause bars while running, a play triangle otherwise.
        iconPaint.setColor(running ? timerColor : partsColor);
        float s = radius * 0.45f;
        if (running) {
            float bar = s * 0.35f;
            canvas.drawRect(cx - s * 0.6f, cy - s * 0.7f, cx - s * 0.6f + bar, cy + s * 0.7f, iconPaint);
            canvas.drawRect(cx + s * 0.6f - bar, cy - s * 0.7f, cx + s * 0.6f, cy + s * 0.7f, iconPaint);
        } else {
            path.reset();
            path.moveTo(cx - s * 0.5f, cy - s * 0.75f);
            path.lineTo(cx + s * 0.75f, cy);
            path.lineTo(cx - s * 0.5f, cy + s * 0.75f);
            path.close();
            canvas.drawPath(path, iconPaint);
        }
    }
}
