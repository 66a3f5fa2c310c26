package unnamed;

/**
 * A numbered, outlined region on a guide picture (InstructionsGuideView). The edges are fractions
 * of the picture's width and height.
 */
public final class RegionSpec {
    public final int number;
    public final float left;
    public final float top;
    public final float right;
    public final float bottom;

    public RegionSpec(int number, float left, float top, float right, float bottom) {
        this.number = number;
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }
}
