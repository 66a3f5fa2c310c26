/*
 * Static helpers over integer codes: a selector among eight row/column arithmetic tests, names for
 * two key type codes, a one-based to zero-based conversion and prefixes of a fixed 1 to 8
 * sequence.
 */
package unnamed;

public abstract class PairingUtils {
    public static final int[] sequence = {1, 2, 3, 4, 5, 6, 7, 8};

    /**
     * Rule values 1 to 7 select a test, and every other value falls to the last formula.
     */
    public static boolean matchesRule(int rule, int row, int col) {
        switch (rule) {
            case 1: return (row + col) % 2 == 0;
            case 2: return (row % 2 == 0);
            case 3: return col % 3 == 0;
            case 4: return (row + col) % 3 == 0;
            case 5: return ((row / 2 + col / 3) % 2 == 0);
            case 6: return ((row * col) % 6 == 0);
            case 7: return ((row * col) % 6 < 3);
            default: return (((row * col) % 3 + row + col) % 2 == 0);
        }
    }

    public static String keyTypeName(int type) {
        if (type == 1) return "SHARED_KEY_QR";
        if (type == 2) return "PRIVATE_ECDH";
        // Any type other than 1 or 2 throws.
        throw new NullPointerException();
    }

    /**
     * Zero is rejected, and other values, negatives included, just drop by one.
     */
    public static int toZeroBased(int record) {
        if (record == 0) throw new NullPointerException();
        return record - 1;
    }

    /**
     * Count must lie from 0 to 8, or the allocation or the copy throws.
     */
    public static int[] copyPrefix(int count) {
        int[] result = new int[count];
        System.arraycopy(sequence, 0, result, 0, count);
        return result;
    }
}
