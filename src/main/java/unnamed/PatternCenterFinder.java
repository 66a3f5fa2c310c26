package unnamed;

import java.util.ArrayList;
import java.util.Arrays;

public final class PatternCenterFinder {
    public final ArrayList<PatternCenter> candidates;
    public final FinderPatternCallback callback;
    public final BitGrid image;
    public final float moduleSize;
    public final int patternHeight;

    public final int patternWidth;
    public final int[] crossCheckStateCount;
    public final int startX;
    public final int startY;

    /**
     * Each run must be strictly within half a module of the estimate; with moduleSize 4, only runs
     * of 3 to 5 pass.
     */
    public final boolean matchesModuleSize(int[] stateCount) {
        float moduleSizeEst = moduleSize;
        float maxVariance = moduleSizeEst / 2.0f;
        for (int i = 0; i < 3; i++) {
            if (Math.abs(moduleSizeEst - stateCount[i]) >= maxVariance) {
                return false;
            }
        }
        return true;
    }

    // Cross-checks the column through the candidate vertically; returns a merged center
    // when it coincides with an earlier candidate, otherwise records it and returns null.
    public final PatternCenter probeCandidate(int j, int i, int[] stateCount) {
        int finderCenterY;
        int maxCount;
        int stateCountTotal = stateCount[0] + stateCount[1] + stateCount[2];
        // i lies just past the third run, so step back over it and half the middle run.
        float centerX = i - stateCount[2] - (stateCount[1] / 2.0f);
        int maxI = (int) centerX;
        // No vertical run may exceed twice the horizontal middle run.
        int maxJ = stateCount[1] * 2;
        int maxK = image.height;
        Arrays.fill(crossCheckStateCount, 0);
        int[] counts = crossCheckStateCount;
        for (finderCenterY = j; finderCenterY >= 0 && image.get(maxI, finderCenterY) && (maxCount = counts[1]) <= maxJ; finderCenterY--) {
            counts[1] = maxCount + 1;
        }
        // Reaching the top edge inside the middle run rejects the candidate.
        if (finderCenterY < 0 || counts[1] > maxJ) {
            return null;
        }
        while (finderCenterY >= 0 && !image.get(maxI, finderCenterY) && (maxCount = counts[0]) <= maxJ) {
            counts[0] = maxCount + 1;
            finderCenterY--;
        }
        if (counts[0] > maxJ) {
            return null;
        }
        for (finderCenterY = j + 1; finderCenterY < maxK && image.get(maxI, finderCenterY) && (maxCount = counts[1]) <= maxJ; finderCenterY++) {
            counts[1] = maxCount + 1;
        }
        // Likewise for the bottom edge.
        if (finderCenterY == maxK || counts[1] > maxJ) {
            return null;
        }
        while (finderCenterY < maxK && !image.get(maxI, finderCenterY) && (maxCount = counts[2]) <= maxJ) {
            counts[2] = maxCount + 1;
            finderCenterY++;
        }
        // The vertical total must stay within 40% of the horizontal one: with 15 across, only 10
        // to 20 pass.
        if (counts[2] > maxJ || Math.abs(counts[0] + counts[1] + counts[2] - stateCountTotal) * 5 >= stateCountTotal * 2 || !matchesModuleSize(counts)) {
            return null;
        }
        float centerY = finderCenterY - counts[2] - (counts[1] / 2.0f);
        float moduleSize2 = (stateCount[0] + stateCount[1] + stateCount[2]) / 3.0f;
        int size = candidates.size();
        // A center within one module of an earlier one on both axes is averaged with it and
        // returned, not stored again.
        for (int index = 0; index < size; index++) {
            PatternCenter center = candidates.get(index);
            if (Math.abs(moduleSize2 - center.moduleSize) <= 1.0f || Math.abs(moduleSize2 - center.moduleSize) <= center.moduleSize) {
                float x2 = center.x;
                float y2 = center.y;
                if (Math.abs(centerY - y2) <= moduleSize2 && Math.abs(centerX - x2) <= moduleSize2) {
                    return new PatternCenter((x2 + centerX) / 2.0f, (y2 + centerY) / 2.0f, (center.moduleSize + moduleSize2) / 2.0f);
                }
            }
        }
        // A new center is stored and reported, and null is returned until a later probe lands on
        // it.
        PatternCenter point = new PatternCenter(centerX, centerY, moduleSize2);
        candidates.add(point);
        if (callback != null) {
            callback.onFound(point);
        }
        return null;
    }

    public PatternCenterFinder(BitGrid image, int startX, int startY, int patternWidth, int patternHeight, float moduleSize, FinderPatternCallback foundPatternListener) {
        this.image = image;
        this.candidates = new ArrayList<>(5);
        this.startX = startX;
        this.startY = startY;
        this.patternWidth = patternWidth;
        this.patternHeight = patternHeight;
        this.moduleSize = moduleSize;
        this.crossCheckStateCount = new int[3];
        this.callback = foundPatternListener;
    }
}
