/*
 * Immutable float point with exact value equality, a hash built from both coordinates' bit
 * patterns, and Euclidean distance computed through ZXing's MathUtils.
 */
package unnamed;

import com.google.zxing.common.detector.MathUtils;

public class Point2 { // Two-dimensional Cartesian coordinate value.
    public final float x;
    public final float y;

    public Point2(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public static float distance(Point2 first, Point2 second) {
        return MathUtils.distance(first.x, first.y, second.x, second.y);
    }

    @Override
    public final boolean equals(Object other) {
        if (other instanceof Point2) {
            Point2 point = (Point2) other;
            return this.x == point.x && this.y == point.y;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // The hash is the bits of x times 31 plus the bits of y, and int overflow simply wraps.
        int hash = (Float.floatToIntBits(this.x) * 31);
        return hash + (Float.floatToIntBits(this.y));
    }

    @Override
    public final String toString() {
        return "(" + this.x + "," + this.y + ")";
    }

}
