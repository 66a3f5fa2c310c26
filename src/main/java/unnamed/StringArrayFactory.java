/*
 * Supplies sized String arrays as an IntFunction, for example to a Stream.toArray call; both mode
 * branches return new String[x], so mode does not change the result.
 */
package unnamed;

import java.util.function.IntFunction;

/**
 * Creates String arrays of the requested size.
 */
public final class StringArrayFactory implements IntFunction<Object[]> {
    public final int mode;

    public StringArrayFactory(int mode) {
        this.mode = mode;
    }

    @Override
    public String[] apply(int x) {
        switch (mode) {
            case 0:
                return new String[x];
            default:
                return new String[x];
        }
    }
}
