package unnamed;

/**
 * A numbered marker on a guide picture (InstructionsGuideView). x and y are fractions of the
 * picture's width and height.
 */
public final class MarkerSpec {
    public final int number;
    public final float x;
    public final float y;

    public MarkerSpec(int number, float x, float y) {
        this.number = number;
        this.x = x;
        this.y = y;
    }
}
