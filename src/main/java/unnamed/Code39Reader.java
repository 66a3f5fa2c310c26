/*
 * Finds and decodes a Code 39 barcode in one row of a BitArray. decodeRow measures runs of set and
 * unset bits into a nine-run window and slides that window two runs at a time. It stops when
 * patternFromThreshold reports the start pattern with a clear quiet zone before it. From there it
 * classifies nine runs per character against CODE39_PATTERNS until the stop character. The
 * counters and text buffer are instance fields that each call clears and reuses, so calls on one
 * reader must not overlap.
 */
package unnamed;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.ChecksumException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitArray;

import java.util.Arrays;
import java.util.Map;

public final class Code39Reader extends AbstractBarcodeReader {

  private static final String CODE39_ALPHABET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-. $/+%";
  public final int[] counters;

  public final StringBuilder decodedText;
  public final boolean usingChecksum;
  /**
   * Indexed in step with CODE39_ALPHABET, with 43 entries each: a pattern found at index i decodes
   * to the alphabet's character i.
   */
  public static final int[] CODE39_PATTERNS = {52, 289, 97, 352, 49, 304, 112, 37, 292, 100, 265, 73, 328, 25, 280, 88, 13, 268, 76, 28, 259, 67, 322, 19, 274, 82, 7, 262, 70, 22, 385, 193, 448, 145, 400, 208, 133, 388, 196, 168, 162, 138, 42};
  private static final int ASTERISK_PATTERN = 148;

  public Code39Reader(boolean isUsingChecksum) {
    super();
    this.usingChecksum = isUsingChecksum;
    this.decodedText = new StringBuilder(20);
    this.counters = new int[9];
  }

  /**
   * Turns nine run widths into a 9-bit number, first run in the highest bit, with a 1 for each
   * wide run. Runs wider than the smallest width above the current threshold count as wide. It
   * returns -1 when fewer than three are wide, or when one wide run is at least half the three
   * wide runs' total. Example: widths 2,2,6,2,6,2,2,6,2 give minThreshold 2, wide runs at
   * positions 2, 4 and 7 with total 18, none reaching 9, so bits 6, 4 and 1 give 82.
   */
  public static int patternFromThreshold(int[] counterValues) {
    int numCounters = counterValues.length;
    int threshold = 0;
    int k = 0;
    while (true) {
      int minThreshold = Integer.MAX_VALUE;
      for (int counter : counterValues) {
        if (counter < minThreshold && counter > threshold) {
          minThreshold = counter;
        }
      }
      int pattern = 0;
      int wideCounters = 0;
      int totalWidth = 0;
      for (int j = 0; j < numCounters; j++) {
        int value = counterValues[j];
        if (value > minThreshold) {
          pattern |= 1 << ((numCounters - 1) - j);
          wideCounters++;
          totalWidth += value;
        }
      }
      if (wideCounters == 3) {
        while (k < numCounters && wideCounters > 0) {
          int wideCounter = counterValues[k];
          if (wideCounter > minThreshold) {
            wideCounters--;
            if (wideCounter * 2 >= totalWidth) {
              return -1;
            }
          }
          k++;
        }
        return pattern;
      } else if (wideCounters <= 3) {
        return -1;
      } else {
        // More than three wide runs: the current smallest width is treated as narrow too, and the
        // loop retries with the next larger distinct width.
        threshold = minThreshold;
      }
    }
  }

  @Override
  public final Result decodeRow(int rowNumber, BitArray row, Map hints) throws ChecksumException, NotFoundException {
    // Both buffers still hold the previous call's values, so they are reset before scanning.
    int[] counters = this.counters;
    Arrays.fill(counters, 0);
    StringBuilder sb = this.decodedText;
    sb.setLength(0);
    int end = row.getSize();
    // Scanning starts at the first set bit, so the window always opens with a bar; a row with no
    // set bit makes getNextSet return the size and the loop never runs.
    int rowStart = row.getNextSet(0);
    boolean isWhite = false;
    int start = rowStart;
    int counterPosition = 0;
    int pos = rowStart;
    while (pos < end) {
      if (row.get(pos) != isWhite) {
        counters[counterPosition] = counters[counterPosition] + 1;
      } else {
        if (counterPosition == counters.length - 1) {
          // A start candidate counts only when the span of half its width just before it is white
          // (a quiet zone).
          if (patternFromThreshold(counters) == ASTERISK_PATTERN && row.isRange(Math.max(0, start - ((pos - start) / 2)), start, false)) {
            // Keeps the start pattern's span for the first result point.
            int[] startRange = {start, pos};
            int patternStart = row.getNextSet(startRange[1]);
            while (true) {
              // counters, refilled here, are classified and summed below as the widths of the
              // character at patternStart.
              recordPattern(patternStart, row, counters);
              int pattern = patternFromThreshold(counters);
              if (pattern < 0) {
                throw NotFoundException.getNotFoundInstance();
              }
              char charDecoded;
              int patternIndex = 0;
              // Linear search of the table; a pattern missing from it is accepted only as the stop
              // character '*'.
              while (true) {
                if (patternIndex >= CODE39_PATTERNS.length) {
                  if (pattern != ASTERISK_PATTERN) {
                    throw NotFoundException.getNotFoundInstance();
                  }
                  charDecoded = '*';
                  break;
                } else if (CODE39_PATTERNS[patternIndex] != pattern) {
                  patternIndex++;
                } else {
                  charDecoded = CODE39_ALPHABET.charAt(patternIndex);
                  break;
                }
              }
              sb.append(charDecoded);
              // The character ends at its start plus its nine widths; getNextSet then skips the
              // gap to the next bar.
              int nextPosition = patternStart;
              for (int counter : counters) {
                nextPosition += counter;
              }
              int nextPatternStart = row.getNextSet(nextPosition);
              if (charDecoded == '*') {
                // Drops the '*' just appended; the opening '*' was consumed as the start pattern
                // and never appended.
                sb.setLength(sb.length() - 1);
                int lastPatternSize = 0;
                for (int width : counters) {
                  lastPatternSize += width;
                }
                // Trailing quiet zone: the space after the stop pattern must be at least half its
                // width unless the row ends first. Example: a 24-wide stop pattern with a gap of
                // 10 gives 20 < 24 and fails, while a gap of 12 passes.
                if (nextPatternStart != end && ((nextPatternStart - patternStart) - lastPatternSize) * 2 < lastPatternSize) {
                  throw NotFoundException.getNotFoundInstance();
                } else if (this.usingChecksum && sb.length() > 0) {
                  // The last character must equal the alphabet entry at the sum of the other
                  // characters' indices mod 43, and is then removed. Example: in "ABL", A=10 and
                  // B=11 sum to 21, which is 'L', so the text becomes "AB".
                  int max = sb.length() - 1;
                  int total = 0;
                  for (int j = 0; j < max; j++) {
                    total += CODE39_ALPHABET.indexOf(sb.charAt(j));
                  }
                  if (sb.charAt(max) != CODE39_ALPHABET.charAt(total % 43)) {
                    throw ChecksumException.getChecksumInstance();
                  }
                  sb.setLength(max);
                }
                // A start followed directly by the stop, or a lone check character, leaves nothing
                // to report.
                if (sb.length() == 0) {
                  throw NotFoundException.getNotFoundInstance();
                }
                // The two result points are the centres of the start and stop patterns on this
                // row.
                Result result = new Result(sb.toString(), null, new ResultPoint[]{new ResultPoint((startRange[1] + startRange[0]) / 2.0f, rowNumber), new ResultPoint((lastPatternSize / 2.0f) + patternStart, rowNumber)}, BarcodeFormat.CODE_39);
                result.putMetadata(ResultMetadataType.SYMBOLOGY_IDENTIFIER, "]A0");
                return result;
              }
              patternStart = nextPatternStart;
            }
          }
          // No start here: drop the first bar and space, move start past them, and shift the other
          // seven runs left so the window again opens with a bar.
          start += counters[0] + counters[1];
          System.arraycopy(counters, 2, counters, 0, counterPosition - 1);
          counters[counterPosition - 1] = 0;
          counters[counterPosition] = 0;
          counterPosition--;
        } else {
          counterPosition++;
        }
        // The bit at pos begins a run of the opposite colour, so that run's count starts at 1.
        counters[counterPosition] = 1;
        isWhite = !isWhite;
      }
      pos++;
    }
    throw NotFoundException.getNotFoundInstance();
  }
}
