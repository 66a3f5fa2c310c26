/*
 * Turns a luminance image into a black-and-white BitMatrix using local thresholds. Pixels are
 * grouped into 8x8 blocks, and each block gets a black point from its own minimum, maximum and
 * mean. Each pixel is then compared with the mean black point of the 5x5 blocks around its block.
 * Sources under 40 pixels on either side go to the inherited global-histogram method. Whichever
 * path runs, the result is stored in cachedMatrix, so the work is done once per instance.
 */
package unnamed;

import com.google.zxing.Binarizer;
import com.google.zxing.LuminanceSource;
import com.google.zxing.NotFoundException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.GlobalHistogramBinarizer;

public final class HybridBinarizer extends GlobalHistogramBinarizer {
   /**
    * Set by the first successful getBlackMatrix call and returned unchanged by every later call on
    * this instance.
    */
   public BitMatrix cachedMatrix;

   public HybridBinarizer(LuminanceSource source) {
      super(source);
   }

   @Override
   public final Binarizer createBinarizer(LuminanceSource source) {
      // A new source gets a new instance, so its cache starts empty and does not reuse this one's
      // matrix.
      return new HybridBinarizer(source);
   }

   @Override
   public final BitMatrix getBlackMatrix() throws NotFoundException {
      if (this.cachedMatrix != null) {
         return this.cachedMatrix;
      } else {
         LuminanceSource source = this.getLuminanceSource();
         int width = source.getWidth();
         int height = source.getHeight();
         // The 40-pixel minimum also guarantees at least five blocks per side, which the 5x5
         // threshold window below needs.
         if (width >= 40 && height >= 40) {
            byte[] luminances = source.getMatrix();
            // Block counts round up. A width of 100 gives 100 >> 3 = 12 plus one for the 4
            // leftover pixels, so 13 block columns.
            int subWidth = width >> 3;
            if ((width & 7) != 0) {
               ++subWidth;
            }

            int subHeight = height >> 3;
            if ((height & 7) != 0) {
               ++subHeight;
            }

            // The last block row and column are clamped to start 8 pixels before the edge. With
            // width 100 the thirteenth block would start at 96 but reads from 92, overlapping its
            // neighbour instead of running past the row.
            int maxYOffset = height - 8;
            int maxXOffset = width - 8;
            int[][] blackPoints = new int[subHeight][subWidth];

            for(int y = 0; y < subHeight; ++y) {
               int yOffset = y << 3;
               if (yOffset > maxYOffset) {
                  yOffset = maxYOffset;
               }

               for(int x = 0; x < subWidth; ++x) {
                  int xOffset = x << 3;
                  if (xOffset > maxXOffset) {
                     xOffset = maxXOffset;
                  }

                  int min = 255;
                  int sum = 0;
                  int max = 0;
                  int offset = yOffset * width + xOffset;

                  for(int yy = 0; yy < 8; ++yy, offset += width) {
                     for(int xx = 0; xx < 8; ++xx) {
                        int pixel = luminances[offset + xx] & 255;
                        sum += pixel;
                        if (pixel < min) {
                           min = pixel;
                        }

                        if (pixel > max) {
                           max = pixel;
                        }
                     }

                     // Once the block is known to have contrast, only the sum of the remaining rows is needed
                     if (max - min > 24) {
                        // The header first steps past the row already summed, then adds only sums
                        // for the rest. It leaves yy at 8, which also ends the outer row loop, so
                        // min and max stop updating.
                        for(++yy, offset += width; yy < 8; ++yy, offset += width) {
                           for(int xx = 0; xx < 8; ++xx) {
                              sum += luminances[offset + xx] & 255;
                           }
                        }
                     }
                  }

                  // Shifting by 6 divides the sum by the 64 pixels in a block.
                  int average = sum >> 6;
                  if (max - min <= 24) {
                     // Low-contrast block: take half the minimum, or the neighbours' level if that is higher
                     average = min / 2;
                     if (y > 0 && x > 0) {
                        // The left neighbour counts twice and the upper and upper-left ones once
                        // each. With 30, 40 and 50 this is (60 + 40 + 50) / 4 = 37, so a block
                        // with minimum 20 gets 37 instead of 10, while a block with minimum 100
                        // keeps 50.
                        int neighborAverage = (blackPoints[y][x - 1] * 2 + blackPoints[y - 1][x] + blackPoints[y - 1][x - 1]) / 4;
                        if (min < neighborAverage) {
                           average = neighborAverage;
                        }
                     }
                  }

                  blackPoints[y][x] = average;
               }
            }

            BitMatrix newMatrix = new BitMatrix(width, height);

            for(int y = 0; y < subHeight; ++y) {
               int yOffset = y << 3;
               if (yOffset > maxYOffset) {
                  yOffset = maxYOffset;
               }

               // The window centre is clamped to the range 2 to subHeight - 3, so rows top - 2
               // through top + 2 always exist. Edge blocks borrow the nearest full window.
               int top = y < 2 ? 2 : Math.min(y, subHeight - 3);

               for(int x = 0; x < subWidth; ++x) {
                  int xOffset = x << 3;
                  if (xOffset > maxXOffset) {
                     xOffset = maxXOffset;
                  }

                  int left;
                  if (x < 2) {
                     left = 2;
                  } else {
                     left = Math.min(x, subWidth - 3);
                  }

                  // Threshold is the average over the surrounding 5x5 blocks
                  int sum = 0;
                  for(int z = -2; z <= 2; ++z) {
                     int[] row = blackPoints[top + z];
                     sum = row[left - 2] + row[left - 1] + row[left] + row[left + 1] + row[left + 2] + sum;
                  }

                  // Integer mean of the 25 block values. Pixels at or below it are set as black in
                  // the loop that follows.
                  int threshold = sum / 25;
                  int offset = yOffset * width + xOffset;

                  for(int yy = 0; yy < 8; ++yy, offset += width) {
                     for(int xx = 0; xx < 8; ++xx) {
                        if ((luminances[offset + xx] & 255) <= threshold) {
                           newMatrix.set(xOffset + xx, yOffset + yy);
                        }
                     }
                  }
               }
            }

            this.cachedMatrix = newMatrix;
            return newMatrix;
         } else {
            // The fallback matrix is cached too, so small sources also skip recomputation on later
            // calls.
            BitMatrix fallback = super.getBlackMatrix();
            this.cachedMatrix = fallback;
            return fallback;
         }
      }
   }
}
