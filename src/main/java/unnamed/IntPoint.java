/*
 * Mutable integer coordinate pair with a fixed kind tag; only kind 1 prints as "<x y>", e.g. "<3
 * 7>".
 */
package unnamed;

public final class IntPoint {
     public int x; public int y;

    public final int kind;

    public IntPoint(int x, int y, int kind) {
        this.kind = kind;
        this.x = x;
        this.y = y;
    }

    public Point2 toPoint() {
        return new Point2(x, y);
    }

    @Override
    public String toString() {
        if (this.kind != 1) {
            return super.toString();
        }
        return "<" + this.x + " " + this.y + ">";
    }

    /**
     * Gives (0, 0) with kind 0, which uses Object's toString.
     */
    public IntPoint() {
        this.kind = 0;
    }

}
