package unnamed;

public final class GaloisField929 {
    public static final GaloisField929 INSTANCE = new GaloisField929();

    public final int[] expTable;
    public final int[] logTable;
    public final BarcodeResultListener one;
    public final BarcodeResultListener zero;

    /**
     * Builds the exponent and logarithm tables of GF(929) with generator 3.
     */
    public GaloisField929() {
        expTable = new int[929];
        logTable = new int[929];
        int i = 1;
        int j;
        // expTable[j] = 3^j mod 929, so entries start 1, 3, 9, 27. i * 3 stays below 2787, well
        // within int.
        for (j = 0; j < 929; j++) {
            expTable[j] = i;
            i = (i * 3) % 929;
        }

        // The 928 exponents cover every nonzero element. logTable[0] is left at 0 and never read,
        // because 0 is handled separately.
        for (i = 0; i < 928; i++) {
            logTable[expTable[i]] = i;
        }

        zero = new BarcodeResultListener(this, new int[]{0});
        one = new BarcodeResultListener(this, new int[]{1});
    }

    public final int add(int a, int b) {
        // Inputs must lie in 0..928.
        return (a + b) % 929;
    }

    /**
     * @return multiplicative inverse of 'value'
     */
    public final int inverse(int value) {
        if (value == 0) {
            throw new ArithmeticException();
        } else return expTable[928 - logTable[value]];
    }

    /**
     * @return product of 'a' and 'b'
     */
    public final int multiply(int a, int b) {
        if (a == 0 || b == 0) {
            return 0;
        }
        int i = logTable[a];
        int j = logTable[b];
        // Exponents wrap modulo 928, the order of the multiplicative group.
        return expTable[(i + j) % 928];
    }

}
