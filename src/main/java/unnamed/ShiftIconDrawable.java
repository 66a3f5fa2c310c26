/*
 * Draws a shift-key arrow on a 32-unit grid, scaled and centred within the drawable's bounds in a
 * fixed dark colour. The arrow is stroked or filled according to filled, with an optional bar
 * beneath it. Alpha and colour filter go to the shared paint, and the intrinsic size is the
 * requested size rounded.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/** An upward-arrow glyph drawn as a vector, optionally filled and with a bar beneath it. */
public final class ShiftIconDrawable extends Drawable {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final float size;
    public final boolean filled;
    public final boolean showBar;

    public ShiftIconDrawable(boolean filled, boolean showBar, float sizePx) {
        this.filled = filled;
        this.showBar = showBar;
        this.size = sizePx;
        paint.setColor(0xFF343B4E);
    }

    @Override
    public final void draw(Canvas canvas) {
        // Caps the glyph at 85% of the shorter side: bounds of 100x60 give 51, so a requested 64
        // is drawn at 51.
        float maxSize = Math.min(getBounds().width(), getBounds().height()) * 0.85f;
        float finalSize = Math.min(size, maxSize);
        canvas.save();
        // Moves the origin so the square glyph box sits centred in the bounds.
        canvas.translate(getBounds().centerX() - finalSize / 2f, getBounds().centerY() - finalSize / 2f);
        // The path spans 0 to 32, so this maps it onto the glyph box; a size of 51 gives about
        // 1.59.
        float scale = finalSize / 32f;
        canvas.scale(scale, scale);
        Path path = new Path();
        // Outline has its tip at (16,3), a head 3 to 29 wide at y 16, and a stem 10 to 22 wide
        // reaching down to y 25.
        path.moveTo(16, 3);
        path.lineTo(29, 16);
        path.lineTo(22, 16);
        path.lineTo(22, 25);
        path.lineTo(10, 25);
        path.lineTo(10, 16);
        path.lineTo(3, 16);
        path.close();
        paint.setStyle(filled ? Paint.Style.FILL : Paint.Style.STROKE);
        // Set in grid units, so the stroke grows and shrinks with the canvas scale.
        paint.setStrokeWidth(2.5f);
        paint.setStrokeJoin(Paint.Join.ROUND);
        canvas.drawPath(path, paint);
        // The bar is always filled, at y 28 to 31 below the stem; the style is set again at the
        // start of each draw.
        if (showBar) {
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRoundRect(10, 28, 22, 31, 1, 1, paint);
        }
        canvas.restore();
    }

    @Override public final void setAlpha(int alpha) { paint.setAlpha(alpha); }
    @Override public final void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); }
    @Override public final int getOpacity() { return PixelFormat.TRANSLUCENT; }
    @Override public final int getIntrinsicWidth() { return Math.round(size); }
    @Override public final int getIntrinsicHeight() { return Math.round(size); }
}
