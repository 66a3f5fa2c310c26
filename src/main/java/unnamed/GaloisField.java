/*
 * Arithmetic over a binary finite field of a given size, built from a power table and its inverse
 * log table, with preset instances shared as static constants. The constructor fills both tables
 * once. multiply and inverse then reduce to table lookups and index arithmetic, and
 * buildPolynomial wraps coefficients in GfPoly objects tied to this field.
 */
package unnamed;

public final class GaloisField {
   public final int size;
   public final int primitive;
   public final int[] expTable;
   public final int[] logTable;
   public final GfPoly zero;
   public final GfPoly one;
   public final int generatorBase;
   public static final GaloisField FIELD_4096 = new GaloisField(4201, 4096, 1);
   public static final GaloisField FIELD_1024 = new GaloisField(1033, 1024, 1);
   public static final GaloisField FIELD_64 = new GaloisField(67, 64, 1);
   public static final GaloisField FIELD_16 = new GaloisField(19, 16, 1);
   public static final GaloisField AZTEC_PARAM_FIELD = new GaloisField(285, 256, 0);
   public static final GaloisField QR_CODE_FIELD_256 = new GaloisField(301, 256, 1);
   public static final GaloisField QR_CODE_FIELD;
   public static final GaloisField DATA_MATRIX_FIELD;

   public GaloisField(final int primitive, final int size, final int generatorBase) {
      this.primitive = primitive;
      this.size = size;
      this.generatorBase = generatorBase;
      this.expTable = new int[size];
      this.logTable = new int[size];
      int x = 1;

      int i;
      // Each entry is 2 raised to i, found by doubling; when the value reaches size it is XORed
      // with primitive and masked to size-1 bits. For FIELD_16 the entries run 1, 2, 4, 8, and
      // then 16 becomes (16^19)&15 = 3.
      for(i = 0; i < size; ++i) {
         this.expTable[i] = x;
         x *= 2;
         if (x >= size) {
            x = (x ^ primitive) & size - 1;
         }
      }

      // Stops at size-1 because the powers repeat with period size-1; logTable[0] keeps its
      // default 0, since zero is never a power.
      for(i = 0; i < size - 1; ++i) {
         this.logTable[this.expTable[i]] = i;
      }

      this.zero = new GfPoly(this, new int[]{0});
      this.one = new GfPoly(this, new int[]{1});
   }

   public final GfPoly buildPolynomial(int degree, final int coefficient) {
      if (degree < 0) {
         throw new IllegalArgumentException();
      } else {
         GfPoly result;
         if (coefficient == 0) {
            result = this.zero;
         } else {
            // The array has length degree+1, with the coefficient in slot 0 and zeros after it; a
            // zero coefficient returns the shared zero for any degree.
            int[] coefficients = new int[degree + 1];
            coefficients[0] = coefficient;
            result = new GfPoly(this, coefficients);
         }

         return result;
      }
   }

   public final int inverse(final int a) {
      if (a == 0) {
         throw new ArithmeticException();
      } else {
         // Reads expTable at (size-1) minus log a. In FIELD_16, inverse(2) reads expTable[14] = 9,
         // and 2·9 = 18 reduces to 18^19 = 1.
         return this.expTable[this.size - this.logTable[a] - 1];
      }
   }

   public final int multiply(final int a, final int b) {
      if (a != 0 && b != 0) {
         int logA = this.logTable[a];
         int logB = this.logTable[b];
         // Adds the logs modulo size-1. In FIELD_16, multiply(8, 3) adds logs 3 and 4 and returns
         // expTable[7] = 11.
         return this.expTable[(logA + logB) % (this.size - 1)];
      } else {
         return 0;
      }
   }

   @Override
   public final String toString() {
      StringBuilder builder = new StringBuilder();
      // For FIELD_16 this prints "GF(0x13,16)".
      builder.append("GF(0x");
      builder.append(Integer.toHexString(this.primitive));
      builder.append(",");
      builder.append(this.size);
      builder.append(")");
      return builder.toString();
   }

   static {
      // These are aliases and not new fields: each name refers to the same instance as its source.
      QR_CODE_FIELD = QR_CODE_FIELD_256;
      DATA_MATRIX_FIELD = FIELD_64;
   }
}
