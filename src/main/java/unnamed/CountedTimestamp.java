/*
 * Immutable holder pairing an int count with a long timestamp.
 */
package unnamed;

public final class CountedTimestamp {
    public final int count;
    public final long timestamp;

    public CountedTimestamp(int count, long timestamp) {
        this.count = count;
        this.timestamp = timestamp;
    }

}
