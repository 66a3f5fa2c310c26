/*
 * A two-argument function chosen by kind: 0 returns the larger Integer, 1 returns the smaller
 * Double, and any other kind returns the smaller Integer. Arguments of the wrong boxed type throw
 * ClassCastException, and null arguments throw NullPointerException on unboxing.
 */
package unnamed;

import java.util.function.BiFunction;

public final class MinMaxOperator implements BiFunction {
    public final int kind;

    public MinMaxOperator(int kind) {
        this.kind = kind;
    }

    @Override // java.util.function.BiFunction
    public final Object apply(Object first, Object second) {
        switch (this.kind) {
            case 0:
                return Integer.valueOf(Math.max(((Integer) first).intValue(), ((Integer) second).intValue()));
            case 1:
                return Double.valueOf(Math.min(((Double) first).doubleValue(), ((Double) second).doubleValue()));
            default:
                return Integer.valueOf(Math.min(((Integer) first).intValue(), ((Integer) second).intValue()));
        }
    }
}
