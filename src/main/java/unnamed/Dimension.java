package unnamed;

public final class Dimension implements Comparable {
    public final int width;
    public final int height;

    public Dimension(int i, int i2) {
        this.width = i;
        this.height = i2;
    }

    /**
     * Keeps this aspect ratio and covers the target: one side matches and the other is at least as
     * large. 4x3 against 16x9 gives 16x12. Division truncates, and a zero width or height here
     * throws.
     */
    public final Dimension scaleToFit(Dimension dimension) {
        int i = dimension.height;
        int i2 = this.width;
        int i3 = dimension.width;
        int i4 = this.height;
        if (i2 * i <= i3 * i4) {
            return new Dimension(i3, (i3 * i4) / i2);
        }
        return new Dimension((i2 * i) / i4, i);
    }

    /**
     * Keeps this aspect ratio and fits inside the target. 4x3 against 16x9 gives 12x9.
     */
    public final Dimension scaleToFill(Dimension dimension) {
        int i = dimension.height;
        int i2 = this.width;
        int i3 = dimension.width;
        int i4 = this.height;
        if (i2 * i >= i3 * i4) {
            return new Dimension(i3, (i3 * i4) / i2);
        }
        return new Dimension((i2 * i) / i4, i);
    }

    /**
     * Orders by area only, so 2x6 and 3x4 compare as 0 while equals is false.
     */
    public final int compareTo(Object obj) {
        Dimension dimension = (Dimension) obj;
        int i = this.height * this.width;
        int i2 = dimension.height * dimension.width;
        if (i2 < i) {
            return 1;
        }
        return i2 > i ? -1 : 0;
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
