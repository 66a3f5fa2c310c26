/*
 * Finds candidate centers of QR finder patterns in a BitMatrix. A caller passes a horizontal run
 * of five black, white, black, white, black counts ending at column x of row y to
 * handlePossibleCenter. It cross-checks that run vertically, then horizontally at the refined row,
 * then diagonally. It then either merges the point into possibleCenters or appends it and reports
 * it to the optional callback. The three scans share the stateCount buffer and each clears it
 * first, and hasConfirmedCenters later judges the collected list.
 */
package unnamed;

import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.common.BitMatrix;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public final class FinderPatternFinder {
  public static final WeightComparator moduleSizeComparator = new WeightComparator();

  public final BitMatrix bitMatrix;
  /**
   * Holds WeightedPoint entries, each with a hit count, a position and an averaged module size.
   */
  public final ArrayList possibleCenters;
  public final int[] stateCount;
  public final ResultPointCallback callback;
  public boolean found;

  public FinderPatternFinder(BitMatrix bitMatrix, ResultPointCallback callback) {
    this.bitMatrix = bitMatrix;
    this.possibleCenters = new ArrayList<>();
    this.stateCount = new int[5];
    this.callback = callback;
  }


  /**
   * The run's center is end minus the last two runs minus half the middle run: runs 2,2,6,2,2
   * ending at x=30 give 30-2-2-3=23. Returns true when the point was added or merged, and false
   * when a cross-check fails.
   */
  public final boolean handlePossibleCenter(int y, int x, int[] stateCount) {
    int stateCountTotal = stateCount[0] + stateCount[1] + stateCount[2] + stateCount[3] + stateCount[4];
    int centerX = (int)centerFromEnd(stateCount, x);
    float centerY = findVerticalStateCount(y, centerX, stateCount[2], stateCountTotal);
    if (!Float.isNaN(centerY)) {
      float refinedCenterX = findHorizontalStateCount((int)centerY, centerX, stateCount[2], stateCountTotal);
      if (!Float.isNaN(refinedCenterX) && findCrossCheckState((int)centerY, (int)refinedCenterX)) {
        // A finder pattern spans 7 modules, so a total of 14 pixels gives a module size of 2.
        float moduleSize = stateCountTotal / 7f;
        int index = 0;
        while (true) {
          if (index >= this.possibleCenters.size()) {
            WeightedPoint weightedPoint = new WeightedPoint(1, refinedCenterX, centerY, moduleSize);
            this.possibleCenters.add(weightedPoint);
            ResultPointCallback callback = this.callback;
            if (callback != null) {
              callback.foundPossibleResultPoint(new ResultPoint(weightedPoint.x, weightedPoint.y));
            }
            return true;
          }
          WeightedPoint center = (WeightedPoint)this.possibleCenters.get(index);
          // An existing center matches when it lies within one module size on both axes.
          if (Math.abs(centerY - center.y) <= moduleSize && Math.abs(refinedCenterX - center.x) <= moduleSize) {
            float sizeDiff = Math.abs(moduleSize - center.estimatedModuleSize);
            // Module sizes count as compatible when they differ by at most one pixel or by at most
            // the stored size.
            if (sizeDiff <= 1f || sizeDiff <= center.estimatedModuleSize) {
              // Merge with the existing center as a count-weighted average
              int nextCount = center.count + 1;
              // For example, a center seen once at x=20 merged with x=22 gets count 2 and
              // x=(20*1+22)/2=21.
              this.possibleCenters.set(index, new WeightedPoint(nextCount, ((center.x * center.count) + refinedCenterX) / nextCount, ((center.y * center.count) + centerY) / nextCount, ((center.count * center.estimatedModuleSize) + moduleSize) / nextCount));
              return true;
            }
          }
          index++;
        }
      }
    }
    return false;
  }

  /**
   * Needs at least three centers seen twice or more. The average divides their summed module size
   * by the whole list's size, and the summed deviation of every entry must stay within 5% of that
   * sum. Three confirmed sizes of 4 and no others give a deviation of 0, which is within 0.6, so
   * the result is true.
   */
  public final boolean hasConfirmedCenters() {
    int confirmed = 0;
    float totalSum = 0.0f;
    Iterator it = this.possibleCenters.iterator();
    while (it.hasNext()) {
      WeightedPoint center = (WeightedPoint)it.next();
      if (center.count >= 2) {
        confirmed++;
        totalSum += center.estimatedModuleSize;
      }
    }
    if (confirmed < 3) {
      return false;
    }
    float average = totalSum / this.possibleCenters.size();
    float totalDeviation = 0.0f;
    Iterator deviationIt = this.possibleCenters.iterator();
    while (deviationIt.hasNext()) {
      totalDeviation += Math.abs(((WeightedPoint)deviationIt.next()).estimatedModuleSize - average);
    }
    return totalDeviation <= totalSum * 0.05f;
  }

  /**
   * Walks up from start in column x through the center, white and outer black runs, then down.
   * Each side run is capped at centerCount. Returns NaN on a failure, otherwise the center row.
   */
  private float findVerticalStateCount(int start, int x, int centerCount, int total) {
    BitMatrix bitMatrix = this.bitMatrix;
    int height = bitMatrix.getHeight();
    int[] stateCount = this.stateCount;
    Arrays.fill(stateCount, 0);
    int y = start;
    while (y >= 0 && bitMatrix.get(x, y)) {
      stateCount[2] = stateCount[2] + 1;
      y--;
    }
    // Reaching the top while still in the center run leaves no room for the outer rings.
    if (y < 0) {
      return Float.NaN;
    }
    while (y >= 0 && !bitMatrix.get(x, y) && stateCount[1] <= centerCount) {
      stateCount[1]++;
      y--;
    }
    if (y < 0 || stateCount[1] > centerCount) {
      return Float.NaN;
    }
    // The upper outer run may end at the image edge without failing.
    while (y >= 0 && bitMatrix.get(x, y) && stateCount[0] <= centerCount) {
      stateCount[0]++;
      y--;
    }
    if (stateCount[0] > centerCount) {
      return Float.NaN;
    }
    int y2 = start + 1;
    while (y2 < height && bitMatrix.get(x, y2)) {
      stateCount[2]++;
      y2++;
    }
    if (y2 == height) {
      return Float.NaN;
    }
    while (y2 < height && !bitMatrix.get(x, y2) && stateCount[3] < centerCount) {
      stateCount[3]++;
      y2++;
    }
    if (y2 == height || stateCount[3] >= centerCount) {
      return Float.NaN;
    }
    while (y2 < height && bitMatrix.get(x, y2) && stateCount[4] < centerCount) {
      stateCount[4]++;
      y2++;
    }
    // The vertical total must differ from the horizontal total by under 40%. With a total of 14,
    // the difference times 5 must stay below 28, so a difference of at most 5 passes.
    if (stateCount[4] >= centerCount || Math.abs(((((stateCount[0] + stateCount[1]) + stateCount[2]) + stateCount[3]) + stateCount[4]) - total) * 5 >= total * 2 || !hasFinderRatio(stateCount)) {
      return Float.NaN;
    }
    return centerFromEnd(stateCount, y2);
  }

  /**
   * Repeats the vertical scan along row cy, with a tighter total check.
   */
  private float findHorizontalStateCount(int cy, int start, int centerCount, int total) {
    BitMatrix bitMatrix = this.bitMatrix;
    int width = bitMatrix.getWidth();
    int[] stateCount = this.stateCount;
    Arrays.fill(stateCount, 0);
    int x = start;
    while (x >= 0 && bitMatrix.get(x, cy)) {
      stateCount[2] = stateCount[2] + 1;
      x--;
    }
    if (x < 0) {
      return Float.NaN;
    }
    while (x >= 0 && !bitMatrix.get(x, cy) && stateCount[1] <= centerCount) {
      stateCount[1]++;
      x--;
    }
    if (x < 0 || stateCount[1] > centerCount) {
      return Float.NaN;
    }
    while (x >= 0 && bitMatrix.get(x, cy) && stateCount[0] <= centerCount) {
      stateCount[0]++;
      x--;
    }
    if (stateCount[0] > centerCount) {
      return Float.NaN;
    }
    int x2 = start + 1;
    while (x2 < width && bitMatrix.get(x2, cy)) {
      stateCount[2]++;
      x2++;
    }
    if (x2 == width) {
      return Float.NaN;
    }
    while (x2 < width && !bitMatrix.get(x2, cy) && stateCount[3] < centerCount) {
      stateCount[3]++;
      x2++;
    }
    if (x2 == width || stateCount[3] >= centerCount) {
      return Float.NaN;
    }
    while (x2 < width && bitMatrix.get(x2, cy) && stateCount[4] < centerCount) {
      stateCount[4]++;
      x2++;
    }
    // Within 20% here: for a total of 14, a difference of 2 passes (10 < 14) and 3 fails (15 >=
    // 14).
    if (stateCount[4] >= centerCount || Math.abs(((((stateCount[0] + stateCount[1]) + stateCount[2]) + stateCount[3]) + stateCount[4]) - total) * 5 >= total || !hasFinderRatio(stateCount)) {
      return Float.NaN;
    }
    return centerFromEnd(stateCount, x2);
  }

  // Checks the 1:1:3:1:1 ratio along the diagonal through the center, with a looser tolerance
  private boolean findCrossCheckState(int centerY, int centerX) {
    // Scans up-left, then down-right, and needs every run to be nonzero.
    BitMatrix bitMatrix = this.bitMatrix;
    int[] stateCount = this.stateCount;
    Arrays.fill(stateCount, 0);
    int i = 0;
    while (centerY >= i && centerX >= i && bitMatrix.get(centerX - i, centerY - i)) {
      stateCount[2]++;
      i++;
    }
    if (stateCount[2] == 0) {
      return false;
    }
    while (centerY >= i && centerX >= i && !bitMatrix.get(centerX - i, centerY - i)) {
      stateCount[1]++;
      i++;
    }
    if (stateCount[1] == 0) {
      return false;
    }
    while (centerY >= i && centerX >= i && bitMatrix.get(centerX - i, centerY - i)) {
      stateCount[0]++;
      i++;
    }
    if (stateCount[0] == 0) {
      return false;
    }
    int height = bitMatrix.getHeight();
    int width = bitMatrix.getWidth();
    // Starts at 1 because the center pixel was already counted on the up-left pass.
    i = 1;
    while (centerY + i < height && centerX + i < width && bitMatrix.get(centerX + i, centerY + i)) {
      stateCount[2]++;
      i++;
    }
    while (centerY + i < height && centerX + i < width && !bitMatrix.get(centerX + i, centerY + i)) {
      stateCount[3]++;
      i++;
    }
    if (stateCount[3] == 0) {
      return false;
    }
    while (centerY + i < height && centerX + i < width && bitMatrix.get(centerX + i, centerY + i)) {
      stateCount[4]++;
      i++;
    }
    if (stateCount[4] == 0) {
      return false;
    }
    int total = 0;
    for (int k = 0; k < 5; k++) {
      int count = stateCount[k];
      if (count == 0) {
        return false;
      }
      total += count;
    }
    if (total < 7) {
      return false;
    }
    float moduleSize = total / 7f;
    // Allows about 75% of a module, against 50% in hasFinderRatio. With a total of 14, the outer
    // runs may be 1 to 3 and the center run must lie within 4.5 of 6.
    float maxVariance = moduleSize / 1.333f;
    return Math.abs(moduleSize - stateCount[0]) < maxVariance && Math.abs(moduleSize - stateCount[1]) < maxVariance && Math.abs((moduleSize * 3.0f) - stateCount[2]) < 3.0f * maxVariance && Math.abs(moduleSize - stateCount[3]) < maxVariance && Math.abs(moduleSize - stateCount[4]) < maxVariance;
  }

  /**
   * Requires five nonzero runs totalling at least 7, each outer run within half a module and the
   * center within 1.5 modules of 3. With a total of 14, the outer runs must each be exactly 2 and
   * the center run 4 to 8.
   */
  public static boolean hasFinderRatio(int[] counts) {
    int total = 0;
    for (int i = 0; i < 5; i++) {
      int count = counts[i];
      if (count == 0) {
        return false;
      }
      total += count;
    }
    if (total < 7) {
      return false;
    }
    float moduleSize = total / 7f;
    float tolerance = moduleSize / 2.0f;
    if (Math.abs(moduleSize - counts[0]) < tolerance && Math.abs(moduleSize - counts[1]) < tolerance && Math.abs((3.0f * moduleSize) - counts[2]) < 3.0f * tolerance && Math.abs(moduleSize - counts[3]) < tolerance && Math.abs(moduleSize - counts[4]) < tolerance) {
      return true;
    }
    return false;
  }

  public static float centerFromEnd(int[] stateCount, int end) {
    return (end - stateCount[4] - stateCount[3]) - (((float)stateCount[2]) / 2.0f);
  }

  /**
   * Skips the square root, so it only suits comparing distances.
   */
  public static double squaredDistance(WeightedPoint a, WeightedPoint b) {
    double dx = a.x - b.x;
    double dy = a.y - b.y;
    return (dy * dy) + (dx * dx);
  }
}
