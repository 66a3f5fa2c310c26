/*
 * Pairs a kind code with one or more IntPoint keys, and the two-key constructor sets kind to 62.
 */
package unnamed;

public final class KeySequence {
    public final int kind;
    public final Object[] keys;

    public KeySequence(int kind, IntPoint key) {
        this.kind = kind;
        this.keys = new IntPoint[]{key};
    }

    /**
     * Stores the varargs array itself, so the caller's array and keys are the same object.
     */
    public KeySequence(int kind, IntPoint... keys) {
        this.kind = kind;
        this.keys = keys;
    }

    public KeySequence(IntPoint key1, IntPoint key2) {
        this.kind = 62;
        this.keys = new IntPoint[]{key1, key2};
    }
}
