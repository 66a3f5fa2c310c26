package unnamed;

public abstract class GtinEncoder extends ProcessorBase {
   public final void appendGtinHeader(StringBuilder builder, int position) {
      // After "(01)" comes a fixed leading 9; start marks where the 13 digits used for the check
      // begin.
      builder.append("(01)");
      int start = builder.length();
      builder.append('9');
      this.appendGtinDigits(builder, position, start);
   }

   public final void appendGtinDigits(StringBuilder builder, int position, int start) {
      int checkDigit = 0;
      int sum = 0;

      int i;
      for(i = 0; i < 4; ++i) {
         // Each 10-bit group gives 0 to 999 and is zero-padded to three digits, so 7 becomes
         // "007".
         int value = Binarizer.readBits(i * 10 + position, 10, (BinaryBitmap)this.helper.bits);
         if (value / 100 == 0) {
            builder.append('0');
         }

         if (value / 10 == 0) {
            builder.append('0');
         }

         builder.append(value);
      }

      // Check digit: digits at even offsets count three times.
      for(i = 0; i < 13; ++i) {
         int digit = builder.charAt(i + start) - 48;
         if ((i & 1) == 0) {
            digit *= 3;
         }

         sum += digit;
      }

      // A sum of 87 gives 3; a sum of 90 gives 0 instead of 10.
      int rest = 10 - sum % 10;
      if (rest != 10) {
         checkDigit = rest;
      }

      builder.append(checkDigit);
   }

   public GtinEncoder(BinaryBitmap bits) {
      super(bits);
   }
}
