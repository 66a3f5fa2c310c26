package unnamed;

public abstract class BitWeights {
   public static final float[][] bitWeights;

   // Splits each bit pattern into 8 runs of equal bits and stores every run length divided by 17.
   static {
      // There is one row per BAR_PATTERNS entry, so 2787 must match that table's length.
      bitWeights = new float[2787][8];
      for (int i = 0; i < 2787; i++) {
         int pattern = PinyinUtils.BAR_PATTERNS[i];
         int lastBit = pattern & 1;
         for (int run = 0; run < 8; run++) {
            float width = 0.0F;
            int bit;
            while (true) {
               bit = pattern & 1;
               if (bit != lastBit) {
                  break;
               }
               width += 1.0F;
               pattern >>= 1;
            }
            // Runs are stored from the last slot backward, so the lowest bits end up at index 7.
            bitWeights[i][7 - run] = width / 17.0F;
            lastBit = bit;
         }
      }
   }
}
