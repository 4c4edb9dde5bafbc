package unnamed;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import androidx.core.graphics.ColorUtils;

/**
 * The background of chips and round buttons: a filled rounded shape with a thin outline. A pill
 * has fully round ends; otherwise the corners have a 12 dp radius. Without explicit colours it
 * takes them from the theme each time it is drawn (a light veil of ThemeColors.textColor), so
 * invalidateSelf() after a theme change redraws it in the new colours.
 */
public class RoundedDrawable extends Drawable {

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final boolean themed;
    private final boolean pill;
    private final float density = Resources.getSystem().getDisplayMetrics().density;
    private int fillColor;
    private int strokeColor;
    private int alpha = 255;

    /** A pill in the theme's colours. */
    public RoundedDrawable() {
        this(true);
    }

    /** A pill, or with pill false a rounded rectangle, in the theme's colours. */
    public RoundedDrawable(boolean pill) {
        this.themed = true;
        this.pill = pill;
        init();
    }

    /** A shape filled with fill and outlined with stroke. */
    public RoundedDrawable(int fill, int stroke, boolean pill) {
        this.themed = false;
        this.pill = pill;
        this.fillColor = fill;
        this.strokeColor = stroke;
        init();
    }

    private void init() {
        fillPaint.setStyle(Paint.Style.FILL);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(Math.max(1f, density));
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (bounds.isEmpty()) return;
        int fill = themed ? ColorUtils.setAlphaComponent(ThemeColors.textColor, 0x1F) : fillColor;
        int stroke = themed ? ColorUtils.setAlphaComponent(ThemeColors.textColor, 0x33) : strokeColor;
        fillPaint.setColor(fill);
        fillPaint.setAlpha(Color.alpha(fill) * alpha / 255);
        strokePaint.setColor(stroke);
        strokePaint.setAlpha(Color.alpha(stroke) * alpha / 255);

        float inset = strokePaint.getStrokeWidth() / 2f;
        rect.set(bounds.left + inset, bounds.top + inset, bounds.right - inset, bounds.bottom - inset);
        float radius = pill ? rect.height() / 2f : Math.min(rect.height() / 2f, 12f * density);
        canvas.drawRoundRect(rect, radius, radius, fillPaint);
        canvas.drawRoundRect(rect, radius, radius, strokePaint);
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public int getAlpha() {
        return alpha;
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        fillPaint.setColorFilter(colorFilter);
        strokePaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
