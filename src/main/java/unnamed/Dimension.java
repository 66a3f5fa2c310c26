/*
 * Immutable width-by-height size with aspect-preserving scaling against a target, ordering by
 * area, and value equality on both sides.
 */
package unnamed;

public final class Dimension implements Comparable {
    public final int width;
    public final int height;

    public Dimension(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Keeps this aspect ratio and matches one target side so the result covers the target; e.g.
     * 1x2 against 4x4 gives 4x8. Integer division truncates.
     */
    public final Dimension scaleToFit(Dimension dimension) {
        if (this.width * dimension.height <= dimension.width * this.height) {
            return new Dimension(dimension.width, (dimension.width * this.height) / this.width);
        }
        return new Dimension((this.width * dimension.height) / this.height, dimension.height);
    }

    /**
     * Keeps this aspect ratio but picks the side so the result fits inside the target; e.g. 1x2
     * against 4x4 gives 2x4.
     */
    public final Dimension scaleToFill(Dimension dimension) {
        if (this.width * dimension.height >= dimension.width * this.height) {
            return new Dimension(dimension.width, (dimension.width * this.height) / this.width);
        }
        return new Dimension((this.width * dimension.height) / this.height, dimension.height);
    }

    /**
     * Orders by area only, so 2x3 and 3x2 compare as 0 while equals calls them different.
     */
    public final int compareTo(Object obj) {
        Dimension dimension = (Dimension) obj;
        int area = this.height * this.width;
        int otherArea = dimension.height * dimension.width;
        if (otherArea < area) {
            return 1;
        }
        return otherArea > area ? -1 : 0;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj != null) {
            if (Dimension.class != obj.getClass()) {
                return false;
            }
            Dimension dimension = (Dimension) obj;
            if (this.width == dimension.width && this.height == dimension.height) {
                return true;
            }
        }
        return false;
    }

    public final int hashCode() {
        return (this.width * 31) + this.height;
    }

    public final String toString() {
        return this.width + "x" + this.height;
    }
}
