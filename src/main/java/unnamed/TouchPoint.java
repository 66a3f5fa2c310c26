/*
 * Immutable pointer identifier paired with the x and y coordinates it carries.
 */
package unnamed;

public final class TouchPoint {
    public final int pointerId;
    public final float x;
    public final float y;

    public TouchPoint(int pointerId, float x, float y) {
        this.pointerId = pointerId;
        this.x = x;
        this.y = y;
    }
}
