/*
 * Draws a stroked icon from paths laid out on a fixed 32 by 32 design grid, centered in the
 * drawable's bounds. The constructor fixes color, round stroke style and a preferred pixel size,
 * which is also the intrinsic width and height. draw shrinks that size when the bounds are
 * smaller, then translates and scales the canvas so the hard-coded coordinates land in place.
 * Alpha and color filter changes go to the shared paint and request a redraw.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * Draws a book-style page icon with the letter 'A' on it.
 */
public final class DocumentIcon extends Drawable {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final float size;

    public DocumentIcon(int color, float sizePx) {
        this.size = sizePx;
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        // The stroke width is applied under the canvas scale, so it is in grid units. A 64 px icon
        // scales by 2, drawing strokes 3.6 px wide.
        paint.setStrokeWidth(1.8f);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    public void draw(Canvas canvas) {
        // Shrink the icon so it fits the bounds with a margin
        float available = Math.min(getBounds().width(), getBounds().height()) * 0.85f;
        // Example: 40 by 40 bounds with size 48 give available 34, so sz is 34. The grid scale is
        // then 34 / 32 = 1.0625, and the icon starts 20 - 17 = 3 px in from the left and top.
        float sz = Math.min(size, available);

        // save and restore keep the translate and scale from affecting whatever draws on the
        // canvas afterwards.
        canvas.save();
        // Center the drawing in bounds
        float left = getBounds().centerX() - sz / 2f;
        float top = getBounds().centerY() - sz / 2f;
        canvas.translate(left, top);
        float factor = sz / 32f;
        canvas.scale(factor, factor);

        // Page outline
        Path page = new Path();
        page.moveTo(7f, 3f);
        page.lineTo(25f, 3f);
        page.quadTo(28f, 3f, 28f, 6f);
        page.lineTo(28f, 25f);
        page.lineTo(7f, 25f);
        page.cubicTo(2f, 25f, 2f, 31f, 7f, 31f);
        page.lineTo(28f, 31f);
        // Separate subpaths draw the left edge, the vertical line at x 9 and the curl at the lower
        // right, all in the same stroke.
        page.moveTo(4f, 28f);
        page.lineTo(4f, 6f);
        page.quadTo(4f, 3f, 7f, 3f);
        page.moveTo(9f, 3f);
        page.lineTo(9f, 25f);
        page.moveTo(27f, 25f);
        page.quadTo(24f, 28f, 27f, 31f);
        canvas.drawPath(page, paint);

        // Letter 'A'
        Path a = new Path();
        a.moveTo(13f, 20f);
        a.lineTo(18.5f, 8f);
        a.lineTo(24f, 20f);
        a.moveTo(15f, 16f);
        a.lineTo(22f, 16f);
        canvas.drawPath(a, paint);

        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @SuppressWarnings("deprecation")
    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() { return Math.round(size); }

    @Override
    public int getIntrinsicHeight() { return Math.round(size); }
}
