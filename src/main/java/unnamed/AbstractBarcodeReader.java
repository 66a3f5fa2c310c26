package unnamed;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitArray;
import com.google.zxing.oned.OneDReader;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;

/**
 * Common functionality for one-dimensional barcode readers, which decode the image one row at a time.
 */
public abstract class AbstractBarcodeReader extends OneDReader {

    /**
     * Attempts to decode a one-dimensional barcode from a single row of the image.
     *
     * @param rowNumber row number from the top of the image
     * @param row the black/white pixel data of the row
     * @param hints optional decode hints
     * @return the decoded barcode
     */
    public abstract Result decodeRow(int rowNumber, BitArray row, Map hints)
        throws FormatException, ChecksumException, NotFoundException;

    /**
     * Scans rows from the middle of the image outwards, trying each row forwards and reversed.
     */
    public final Result doDecode(BinaryBitmap image, Map hints) throws NotFoundException {
        int width = image.getWidth();
        int height = image.getHeight();
        BitArray row = new BitArray(width);

        // We're going to examine rows from the middle outward, searching alternately above and below the
        // middle, and farther out each time. rowStep is the number of rows between each successive
        // attempt above and below the middle. So we'd scan row middle, then middle - rowStep, then
        // middle + rowStep, then middle - (2 * rowStep), etc.
        // rowStep is bigger as the image is taller, but is always at least 1. Too small,
        // we waste time and risk missing a row with a barcode in it; too big, we risk missing
        // a barcode completely. Without TRY_HARDER at most 15 rows are examined.
        boolean tryHarder = hints != null && hints.containsKey(DecodeHintType.TRY_HARDER);
        // With a height of 480, rowStep is 480 >> 5 = 15 normally. With TRY_HARDER it is 480 >> 8
        // = 1, so every row gets a turn.
        int rowStep = Math.max(1, height >> (tryHarder ? 8 : 5));
        int maxLines;
        if (tryHarder) {
            maxLines = height; // look at all rows
        } else {
            maxLines = 15;
        }

        int middle = height / 2;
        for (int x = 0; x < maxLines; x++) {

            // Scanning from the middle out. Determine which row we're looking at next:
            int rowStepsAboveOrBelow = (x + 1) / 2;
            boolean isAbove = (x & 0x01) == 0; // i.e. is x even?
            // Even x adds and odd x subtracts. With middle 240 and rowStep 15, the rows go 240,
            // 225, 255, 210, 270, and so on.
            int rowNumber = middle + rowStep * (isAbove ? rowStepsAboveOrBelow : -rowStepsAboveOrBelow);
            if (rowNumber < 0 || rowNumber >= height) {
                // Oops, if we run off the top or bottom, stop
                break;
            }

            // Estimate black point for this row and load it:
            try {
                // A row whose black point can't be estimated is skipped rather than ending the
                // scan.
                row = image.getBlackRow(rowNumber, row);
            } catch (NotFoundException ignored) {
                continue;
            }

            // Look for a barcode
            for (int attempt = 0; attempt < 2; attempt++) {
                // The second attempt reverses the same row in place, so a barcode lying upside
                // down reads left to right.
                if (attempt == 1) { // trying again?
                    row.reverse(); // reverse the row and continue
                    // This means we will only ever draw result points *once* in the life of this method
                    // since we want to avoid drawing the wrong points after flipping the row, and,
                    // don't want to clutter with noise from every single row scan -- just the scans
                    // that start on the center line.
                    if (hints != null && hints.containsKey(DecodeHintType.NEED_RESULT_POINT_CALLBACK)) {
                        // The caller's map is copied rather than edited. Because hints is
                        // reassigned, the callback stays off for every later row and attempt.
                        Map newHints = new EnumMap<>(DecodeHintType.class);
                        newHints.putAll(hints);
                        newHints.remove(DecodeHintType.NEED_RESULT_POINT_CALLBACK);
                        hints = newHints;
                    }
                }
                try {
                    // Look for a barcode
                    Result result = decodeRow(rowNumber, row, hints);
                    // We found our barcode
                    if (attempt == 1) {
                        // But it was upside down, so note that
                        result.putMetadata(ResultMetadataType.ORIENTATION, 180);
                        // And remember to flip the result points horizontally.
                        ResultPoint[] points = result.getResultPoints();
                        if (points != null) {
                            // This mirrors x back into unreversed coordinates: with width 640, x =
                            // 10 becomes 640 - 10 - 1 = 629. Only the first two points are
                            // flipped, so a result must carry at least two.
                            points[0] = new ResultPoint(width - points[0].getX() - 1, points[0].getY());
                            points[1] = new ResultPoint(width - points[1].getX() - 1, points[1].getY());
                        }
                    }
                    return result;
                } catch (ReaderException re) {
                    // continue -- just couldn't decode this row
                }
            }
        }

        // Reached when every scanned row fails or the scan runs off the image.
        throw NotFoundException.getNotFoundInstance();
    }

    /**
     * Records the size of successive runs of white and black pixels in a row, starting at a given point.
     * The values are recorded in the given array, and the number of runs recorded is equal to the size
     * of the array. If the row starts on a white pixel at the given start point, then the first count
     * recorded is the run of white pixels starting from that point; likewise it is the count of a run
     * of black pixels if the row begin on a black pixels at that point.
     *
     * @param row row to count from
     * @param start offset into row to start at
     * @param counters array into which to record counts
     * @throws NotFoundException if counters cannot be filled entirely from row before running out
     *  of pixels
     */
    public static void recordPattern(int start, BitArray row, int[] counters) throws NotFoundException {
        int numCounters = counters.length;
        // Counters are zeroed first, so earlier contents never leak into the result.
        Arrays.fill(counters, 0, numCounters, 0);
        int end = row.getSize();
        // A start at or past the row end has no pixels to count.
        if (start >= end) {
            throw NotFoundException.getNotFoundInstance();
        }
        // isWhite holds the opposite of the current run's color. row.get is true for black, so a
        // pixel belongs to the run while get(i) != isWhite.
        boolean isWhite = !row.get(start);
        int counterPosition = 0;
        int i = start;
        while (i < end) {
            if (row.get(i) != isWhite) {
                counters[counterPosition]++;
            } else {
                // A color change closes the current run. The loop stops at the change that follows
                // the last counter.
                counterPosition++;
                if (counterPosition == numCounters) {
                    break;
                } else {
                    counters[counterPosition] = 1;
                    isWhite = !isWhite;
                }
            }
            i++;
        }
        // If we read fully the last section of pixels and filled up our counters -- or filled
        // the last counter but ran off the side of the image, OK. Otherwise, a problem.
        if (!(counterPosition == numCounters || (counterPosition == numCounters - 1 && i == end))) {
            throw NotFoundException.getNotFoundInstance();
        }
    }

    /**
     * Fills counters with the counters.length runs lying just left of the run that contains start.
     * start must lie within the row.
     */
    public static void recordPatternInReverse(int start, BitArray row, int[] counters)
        throws NotFoundException {
        // This implementation is a bit like recordPattern in reverse, but involving iterating over
        // the runs and re-using recordPattern.
        int numTransitionsLeft = counters.length;
        boolean last = row.get(start);
        // Find start of pattern
        while (start > 0 && numTransitionsLeft >= 0) {
            if (row.get(--start) != last) {
                numTransitionsLeft--;
                last = !last;
            }
        }
        // Reaching the left edge before passing counters.length + 1 color changes means there are
        // too few runs.
        if (numTransitionsLeft >= 0) {
            throw NotFoundException.getNotFoundInstance();
        }
        // start sits on the last pixel of the run before the pattern, so start + 1 is the
        // pattern's first pixel.
        recordPattern(start + 1, row, counters);
    }

    /**
     * Determines how closely a set of observed counts of runs of black/white values matches a given
     * target pattern. This is reported as the ratio of the total variance from the expected pattern
     * proportions across all pixels in the pattern to the length of the pattern.
     *
     * @param counters observed counters
     * @param pattern expected pattern
     * @param maxIndividualVariance The most any counter can differ before we give up
     * @return ratio of total variance between counters and pattern compared to total pattern size
     */
    public static float patternVariance(int[] counters, int[] pattern, float maxIndividualVariance) {
        int numCounters = counters.length;
        int total = 0;
        int patternLength = 0;
        // pattern is indexed by the counters' positions, so it must be at least as long as
        // counters.
        for (int i = 0; i < numCounters; i++) {
            total += counters[i];
            patternLength += pattern[i];
        }
        if (total < patternLength) {
            // If we don't even have one pixel per unit of bar width, assume this is too small
            // to reliably match, so fail:
            return Float.POSITIVE_INFINITY;
        }
        // Example: counters {2, 4, 2} against pattern {1, 2, 1} give 8 / 4 = 2 pixels per unit,
        // scaled targets {2, 4, 2} and a variance of 0.
        float unitBarWidth = (float) total / patternLength;
        // The limit is given in pattern units and converted to pixels here.
        maxIndividualVariance *= unitBarWidth;

        float totalVariance = 0.0f;
        for (int x = 0; x < numCounters; x++) {
            int counter = counters[x];
            float scaledPattern = pattern[x] * unitBarWidth;
            float variance = counter > scaledPattern ? (float) counter - scaledPattern : (float) scaledPattern - counter;
            if (variance > maxIndividualVariance) {
                return Float.POSITIVE_INFINITY;
            }
            totalVariance += variance;
        }
        // Dividing by total keeps the score independent of the barcode's size in pixels.
        return totalVariance / total;
    }

	/**
	 * This reader keeps no per-decode state, so there is nothing to clear.
	 */
	@Override
	public void reset() {
		// do nothing
	}

    /**
     * Decodes the image; with the TRY_HARDER hint and a rotatable source, a failed attempt is
     * retried on the image rotated counter-clockwise, and the orientation and result points
     * of that result are adjusted accordingly.
     */
	@Override
    public Result decode(BinaryBitmap image, Map hints) throws FormatException, NotFoundException {
        try {
            return doDecode(image, hints);
        } catch (NotFoundException nfe) {
            if (hints != null && hints.containsKey(DecodeHintType.TRY_HARDER)
                    && image.isRotateSupported()) {
                BinaryBitmap rotatedImage = image.rotateCounterClockwise();
                // If this retry fails, its NotFoundException propagates in place of the first one.
                Result result = doDecode(rotatedImage, hints);
                Map metadata = result.getResultMetadata();
                ResultMetadataType orientationKey = ResultMetadataType.ORIENTATION;
                int finalOrientation = 270;
                if (metadata != null && metadata.containsKey(orientationKey)) {
                    int previous = (Integer) metadata.get(orientationKey);
                    // Combines with any orientation found on the rotated image: 180 becomes (180 +
                    // 270) % 360 = 90.
                    finalOrientation = (previous + 270) % 360;
                }
                result.putMetadata(orientationKey, finalOrientation);
                ResultPoint[] points = result.getResultPoints();
                if (points != null) {
                    int height = rotatedImage.getHeight();
                    for (int j = 0; j < points.length; j++) {
                        // Maps points back to the unrotated image: with a rotated height of 640,
                        // (5, 10) becomes (640 - 10 - 1, 5) = (629, 5).
                        points[j] = new ResultPoint(height - points[j].getY() - 1, points[j].getX());
                    }
                }
                return result;
            } else {
                throw nfe;
            }
        }
    }
}
