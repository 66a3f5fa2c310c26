/*
 * Polynomials over a Galois field, stored as coefficient arrays from highest degree down to the
 * constant. The constructor strips leading zeros, so the first entry is nonzero unless the
 * polynomial is zero, which is stored as a single 0. isZero, getDegree and getCoefficient depend
 * on that. Addition XORs aligned coefficients. The multiplications delegate coefficient products
 * to the field and return the field's zero polynomial for zero results. toString prints each
 * coefficient as a power of the generator a, using the field's log table.
 */
package unnamed;

public final class GfPoly {
    public final GaloisField field;
    public final int[] coefficients;

    public GfPoly(GaloisField field, int[] coefficients) {
        if (coefficients.length == 0) {
            throw new IllegalArgumentException();
        }
        this.field = field;
        int length = coefficients.length;
        // Example: [0, 0, 5, 3] gives firstNonZero 2 and is stored as [5, 3], degree 1. An
        // all-zero input becomes [0].
        if (length > 1 && coefficients[0] == 0) {
            int firstNonZero = 1;
            while (firstNonZero < length && coefficients[firstNonZero] == 0) {
                firstNonZero++;
            }
            if (firstNonZero == length) {
                this.coefficients = new int[]{0};
            } else {
                int[] stripped = new int[length - firstNonZero];
                this.coefficients = stripped;
                System.arraycopy(coefficients, firstNonZero, stripped, 0, stripped.length);
            }
        } else {
            // The given array is kept as is, not copied.
            this.coefficients = coefficients;
        }
    }

    public final boolean isZero() {
        // Because leading zeros were stripped, a zero first entry can only mean the single-element
        // zero polynomial.
        return coefficients[0] == 0;
    }

    public final int getDegree() {
        return coefficients.length - 1;
    }

    public final int getCoefficient(int degree) {
        // Degree is counted from the end of the array. For [5, 3], getCoefficient(1) is 5 and
        // getCoefficient(0) is 3.
        return coefficients[(coefficients.length - 1) - degree];
    }

    public final int evaluateAt(int a) {
        // At 0, only the constant term survives.
        if (a == 0) {
            return getCoefficient(0);
        }
        // At 1, every power is 1, so the value is the XOR of all coefficients.
        if (a == 1) {
            int result = 0;
            for (int coefficient : coefficients) {
                result ^= coefficient;
            }
            return result;
        }
        // Horner's method: multiply the running result by a, then XOR in the next lower
        // coefficient.
        int result = coefficients[0];
        for (int i = 1; i < coefficients.length; i++) {
            result = field.multiply(a, result) ^ coefficients[i];
        }
        return result;
    }

    public final GfPoly add(GfPoly other) {
        if (!field.equals(other.field)) {
            Preconditions.throwIllegalArgument("GenericGFPolys do not have same GenericGF field");
            return null;
        }
        if (isZero()) {
            return other;
        }
        if (other.isZero()) {
            return this;
        }
        int[] smallerCoefficients = coefficients;
        int[] largerCoefficients = other.coefficients;
        // After this swap, smallerCoefficients is the shorter array.
        if (smallerCoefficients.length > largerCoefficients.length) {
            int[] temp = smallerCoefficients;
            smallerCoefficients = largerCoefficients;
            largerCoefficients = temp;
        }
        int[] sumDiff = new int[largerCoefficients.length];
        int lengthDiff = largerCoefficients.length - smallerCoefficients.length;
        // The high-order terms of the longer polynomial are copied unchanged, and the rest,
        // aligned at the low end, are XORed. With lengths 4 and 2, lengthDiff is 2, so two entries
        // are copied and two are XORed. Leading zeros that cancel out are stripped by the
        // constructor.
        System.arraycopy(largerCoefficients, 0, sumDiff, 0, lengthDiff);
        for (int i = lengthDiff; i < largerCoefficients.length; i++) {
            sumDiff[i] = smallerCoefficients[i - lengthDiff] ^ largerCoefficients[i];
        }
        return new GfPoly(field, sumDiff);
    }

    public final GfPoly multiplyScalar(int scalar) {
        // Multiplying by 0 returns the shared zero polynomial, and multiplying by 1 returns this
        // same object.
        if (scalar == 0) {
            return field.zero;
        }
        if (scalar == 1) {
            return this;
        }
        int size = coefficients.length;
        int[] product = new int[size];
        for (int i = 0; i < size; i++) {
            product[i] = field.multiply(coefficients[i], scalar);
        }
        return new GfPoly(field, product);
    }

    public final GfPoly multiplyByMonomial(int degree, int coefficient) {
        if (degree < 0) {
            throw new IllegalArgumentException();
        }
        if (coefficient == 0) {
            return field.zero;
        }
        int size = coefficients.length;
        // The extra degree slots stay zero, which shifts every term up. [5, 3] times c·x^2 becomes
        // [5c, 3c, 0, 0].
        int[] product = new int[size + degree];
        for (int i = 0; i < size; i++) {
            product[i] = field.multiply(coefficients[i], coefficient);
        }
        return new GfPoly(field, product);
    }

    public final GfPoly multiply(GfPoly other) {
        if (!field.equals(other.field)) {
            Preconditions.throwIllegalArgument("GenericGFPolys do not have same GenericGF field");
            return null;
        }
        if (isZero() || other.isZero()) {
            return field.zero;
        }
        int[] aCoefficients = coefficients;
        int aLength = aCoefficients.length;
        int[] bCoefficients = other.coefficients;
        int bLength = bCoefficients.length;
        // Degrees add, so lengths 3 and 2 give a product of length 4.
        int[] product = new int[(aLength + bLength) - 1];
        for (int i = 0; i < aLength; i++) {
            int aCoeff = aCoefficients[i];
            for (int j = 0; j < bLength; j++) {
                // Field addition is XOR, so partial products that land on the same degree are
                // accumulated with ^=.
                product[i + j] ^= field.multiply(aCoeff, bCoefficients[j]);
            }
        }
        return new GfPoly(field, product);
    }

    @Override
    public final String toString() {
        if (isZero()) {
            return "0";
        }
        // Capacity is a guess of eight characters per degree.
        StringBuilder result = new StringBuilder(getDegree() * 8);
        for (int degree = getDegree(); degree >= 0; degree--) {
            int coefficient = getCoefficient(degree);
            if (coefficient != 0) {
                if (coefficient < 0) {
                    result.append(degree == getDegree() ? "-" : " - ");
                    coefficient = -coefficient;
                } else if (result.length() > 0) {
                    result.append(" + ");
                }
                // A coefficient of 1 on a non-constant term is left out, so 1·x^2 prints as x^2.
                if (degree == 0 || coefficient != 1) {
                    if (coefficient == 0) {
                        throw new IllegalArgumentException();
                    }
                    // The log of a coefficient gives its exponent of a. A coefficient whose log is
                    // 3, at degree 2, prints as a^3x^2.
                    int log = field.logTable[coefficient];
                    if (log == 0) {
                        result.append('1');
                    } else if (log == 1) {
                        result.append('a');
                    } else {
                        result.append("a^");
                        result.append(log);
                    }
                }
                if (degree != 0) {
                    if (degree == 1) {
                        result.append('x');
                    } else {
                        result.append("x^");
                        result.append(degree);
                    }
                }
            }
        }
        return result.toString();
    }
}
