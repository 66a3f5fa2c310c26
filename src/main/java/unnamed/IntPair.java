/*
 * Immutable pair of ints with value equality, printed as first(second), e.g. 3(4).
 */
package unnamed;

public class IntPair {
    public final int first;
    public final int second;

    public IntPair(int first, int second) {
        this.first = first;
        this.second = second;
    }

    public final boolean equals(Object obj) {
        if (!(obj instanceof IntPair)) {
            return false;
        }
        IntPair intPair = (IntPair) obj;
        return this.first == intPair.first && this.second == intPair.second;
    }

    public final int hashCode() {
        // XOR hash: swapped pairs such as (1,2) and (2,1) share hash 3, and any (n,n) hashes to 0.
        return this.first ^ this.second;
    }

    public final String toString() {
        return this.first + "(" + this.second + ')';
    }
}
