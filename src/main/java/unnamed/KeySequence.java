package unnamed;

public final class KeySequence {
    public final int kind;
    public final Object[] keys;

    public KeySequence(int kind, Point22 key) {
        this.kind = kind;
        this.keys = new Point22[]{key};
    }

    /**
     * The array is kept exactly as passed, so any later changes the caller makes to it show
     * through here.
     */
    public KeySequence(int kind, Point22... keys) {
        this.kind = kind;
        this.keys = keys;
    }

    /**
     * A two-key sequence always has kind 62.
     */
    public KeySequence(Point22 key1, Point22 key2) {
        this.kind = 62;
        this.keys = new Point22[]{key1, key2};
    }
}
