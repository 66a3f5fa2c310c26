/*
 * Locates an Aztec bullseye in a binary image and samples the symbol into a square grid. detect
 * takes RectangleDetector corners around the image (or edge probes from its middle), finds a
 * tighter rectangle around their centre, then walks outward ring by ring with findEdge, checking
 * each ring's growth and its four sides with classifyTimingLine. Five rings mean compact and seven
 * full; bits read by readBitsAlongLine on the expanded ring boundary give the rotation, and
 * corrected parameter words give layers and codeword count. ringCount, compact, rotation, layers
 * and codewords are set during detect and read by getDimension, so getDimension is only meaningful
 * afterwards.
 */
package unnamed;

import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;
import com.google.zxing.aztec.AztecDetectorResult;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.GridSampler;
import com.google.zxing.common.PerspectiveTransform;
import com.google.zxing.common.detector.MathUtils;
import com.google.zxing.common.reedsolomon.ReedSolomonException;

public final class Detector {

    /**
     * Twelve-bit patterns, one per rotation; the index whose pattern differs from the read bits in
     * at most two places becomes rotation.
     */
    public static final int[] formatMasks = {3808, 476, 2107, 1799};

    public final BitMatrix image;
    /**
     * Rings passed so far; after a successful detect it is 5 or 7.
     */
    public int ringCount;
    public boolean compact;
    /**
     * Index into the boundary corners where grid sampling starts.
     */
    public int rotation;
    public int codewords;
    public int layers;

    public Detector(BitMatrix image) {
        this.image = image;
    }

    /**
     * Stretches each diagonal of the quadrilateral about its own midpoint by
     * expandedSize/baseSize. Example: base 7 and expanded 10 give ratio 10/14, so diagonal corners
     * (0,0) and (14,0) move to (-3,0) and (17,0).
     */
    public static Point2[] expandCorners(Point2[] corners, int baseSize, int expandedSize) {
        Point2[] expanded = new Point2[4];
        float ratio = expandedSize / (2.0f * baseSize);

        float centerX = (corners[0].x + corners[2].x) / 2.0f;
        float centerY = (corners[0].y + corners[2].y) / 2.0f;
        float dx = (corners[0].x - corners[2].x) * ratio;
        float dy = (corners[0].y - corners[2].y) * ratio;
        expanded[0] = new Point2(centerX + dx, centerY + dy);
        expanded[2] = new Point2(centerX - dx, centerY - dy);

        centerX = (corners[1].x + corners[3].x) / 2.0f;
        centerY = (corners[1].y + corners[3].y) / 2.0f;
        dx = (corners[1].x - corners[3].x) * ratio;
        dy = (corners[1].y - corners[3].y) * ratio;
        expanded[1] = new Point2(centerX + dx, centerY + dy);
        expanded[3] = new Point2(centerX - dx, centerY - dy);

        return expanded;
    }

    public final AztecDetectorResult detect(boolean flipColors) throws NotFoundException {
        BitMatrix image = this.image;

        Point2 corner0;
        Point2 corner1;
        Point2 corner2;
        Point2 corner3;
        try {
            RectangleDetector detector = new RectangleDetector(image);
            Point2[] outerCorners = detector.findCorners();
            corner0 = outerCorners[0];
            corner1 = outerCorners[1];
            corner2 = outerCorners[2];
            corner3 = outerCorners[3];
        } catch (NotFoundException e) {
            // Fall back to probing around the middle of the image.
            int centerX = image.getWidth() / 2;
            int centerY = image.getHeight() / 2;
            corner0 = this.findEdge(new IntPoint(centerX + 7, centerY - 7, 1), false, 1, -1).toPoint();
            corner1 = this.findEdge(new IntPoint(centerX + 7, centerY + 7, 1), false, 1, 1).toPoint();
            corner2 = this.findEdge(new IntPoint(centerX - 7, centerY + 7, 1), false, -1, 1).toPoint();
            corner3 = this.findEdge(new IntPoint(centerX - 7, centerY - 7, 1), false, -1, -1).toPoint();
        }

        // The mean of the four corners is the centre from which the tighter rectangle is searched.
        int x = MathUtils.round((corner0.x + corner3.x + corner1.x + corner2.x) / 4.0f);
        int y = MathUtils.round((corner0.y + corner3.y + corner1.y + corner2.y) / 4.0f);
        Point2 topLeft;
        Point2 topRight;
        Point2 bottomLeft;
        Point2 bottomRight;

        try {
            RectangleDetector detector = new RectangleDetector(image, 15, x, y);
            Point2[] innerCorners = detector.findCorners();
            topLeft = innerCorners[0];
            topRight = innerCorners[1];
            bottomLeft = innerCorners[2];
            bottomRight = innerCorners[3];
        } catch (NotFoundException e) {
            topLeft = this.findEdge(new IntPoint(x + 7, y - 7, 1), false, 1, -1).toPoint();
            topRight = this.findEdge(new IntPoint(x + 7, y + 7, 1), false, 1, 1).toPoint();
            bottomLeft = this.findEdge(new IntPoint(x - 7, y + 7, 1), false, -1, 1).toPoint();
            bottomRight = this.findEdge(new IntPoint(x - 7, y - 7, 1), false, -1, -1).toPoint();
        }

        // Centre recomputed from the tighter rectangle; the ring walk starts here.
        x = MathUtils.round((topLeft.x + bottomRight.x + topRight.x + bottomLeft.x) / 4.0f);
        y = MathUtils.round((topLeft.y + bottomRight.y + topRight.y + bottomLeft.y) / 4.0f);

        // Walk outwards from the center, one ring of alternating color at a time.
        IntPoint pinA = new IntPoint(x, y, 1);
        this.ringCount = 1;
        boolean color = true;
        IntPoint pinB = pinA;
        IntPoint pinC = pinB;
        IntPoint pinD = pinC;
        int pinDY;
        int pinDX;
        int pinAY;
        int pinAX;

        // Each pass moves pins A to D to the far edge of the current colour along their diagonals;
        // the previous A and D are kept to compare lengths. The walk stops at 9 rings or at the
        // first ring that fails a check, so ringCount and pins B and C describe the last ring that
        // passed.
        while (true) {
            pinDY = pinD.y;
            pinDX = pinD.x;
            pinAY = pinA.y;
            pinAX = pinA.x;
            if (this.ringCount >= 9) {
                break;
            }

            pinA = this.findEdge(pinA, color, 1, -1);
            int nextAY = pinA.y;
            int nextAX = pinA.x;
            IntPoint nextB = this.findEdge(pinB, color, 1, 1);
            IntPoint nextC = this.findEdge(pinC, color, -1, 1);
            pinD = this.findEdge(pinD, color, -1, -1);
            int nextDY = pinD.y;
            int nextDX = pinD.x;

            if (this.ringCount > 2) {
                // From the third ring on, the A to D length should grow with the ring count: new
                // length times ringCount over old length times ringCount+2 must lie in 0.75 to
                // 1.25. Example: ringCount 3 with old length 30 expects about 50.
                double diagonalRatio = MathUtils.distance(nextDX, nextDY, nextAX, nextAY) * this.ringCount
                        / (MathUtils.distance(pinDX, pinDY, pinAX, pinAY) * (this.ringCount + 2));
                if (diagonalRatio < 0.75 || diagonalRatio > 1.25) {
                    break;
                }

                // Each new corner is moved 3 pixels toward the centre and clamped into the image,
                // so the sampled sides run inside the ring rather than on its border.
                IntPoint candidate1 = new IntPoint(
                        Math.max(0, nextAX - 3),
                        Math.min(image.getHeight() - 1, nextAY + 3), 1);
                IntPoint candidate2 = new IntPoint(
                        Math.max(0, nextB.x - 3),
                        Math.max(0, nextB.y - 3), 1);
                IntPoint candidate3 = new IntPoint(
                        Math.min(image.getWidth() - 1, nextC.x + 3),
                        Math.max(0, Math.min(image.getHeight() - 1, nextC.y - 3)), 1);
                IntPoint candidate4 = new IntPoint(
                        Math.min(image.getWidth() - 1, nextDX + 3),
                        Math.min(image.getHeight() - 1, nextDY + 3), 1);

                // All four sides must be uniform with the same result; a mixed side (0) or a
                // disagreeing one ends the walk.
                int dLeft = this.classifyTimingLine(candidate4, candidate1);
                if (dLeft == 0
                        || this.classifyTimingLine(candidate1, candidate2) != dLeft
                        || this.classifyTimingLine(candidate2, candidate3) != dLeft
                        || this.classifyTimingLine(candidate3, candidate4) != dLeft) {
                    break;
                }
            }

            color = !color;
            this.ringCount++;
            pinB = nextB;
            pinC = nextC;
        }

        int size = this.ringCount;
        // Only a 5-ring (compact) or 7-ring (full) bullseye is accepted.
        if (size != 5 && size != 7) {
            throw NotFoundException.getNotFoundInstance();
        }
        this.compact = size == 5;

        // Half-pixel offsets push each corner outward to the pixel's outer corner.
        Point2[] boundary = new Point2[]{
                new Point2(pinAX + 0.5f, pinAY - 0.5f),
                new Point2(pinB.x + 0.5f, pinB.y + 0.5f),
                new Point2(pinC.x - 0.5f, pinC.y + 0.5f),
                new Point2(pinDX - 0.5f, pinDY - 0.5f)
        };

        // Scales the ring outline by 2*size/(2*size-3), 10/7 for compact, so the next reads sample
        // the band just outside the ring.
        boundary = expandCorners(boundary, 2 * size - 3, 2 * size);
        // Swapping opposite corners reverses the traversal order, so the symbol is read mirrored.
        if (flipColors) {
            Point2 tmp = boundary[0];
            boundary[0] = boundary[2];
            boundary[2] = tmp;
        }

        // Every corner must round to a pixel inside the image before any bits are sampled.
        for (Point2 corner : boundary) {
            if (!this.isInBounds(corner)) {
                throw NotFoundException.getNotFoundInstance();
            }
        }

        int[] rawOrientationBits = new int[4];
        // Each side yields 2*ringCount bits: 10 compact, 14 full.
        int bitsPerLine = 2 * this.ringCount;

        rawOrientationBits[0] = this.readBitsAlongLine(boundary[0], boundary[1], bitsPerLine);
        rawOrientationBits[1] = this.readBitsAlongLine(boundary[1], boundary[2], bitsPerLine);
        rawOrientationBits[2] = this.readBitsAlongLine(boundary[2], boundary[3], bitsPerLine);
        rawOrientationBits[3] = this.readBitsAlongLine(boundary[3], boundary[0], bitsPerLine);

        // Keeps the first two and the last bit of each side, three bits each and 12 in all, then
        // rotates the 12-bit value right by one to compare with formatMasks. Example: side bits
        // 1100000001 contribute 111.
        int sumOrientationBits = 0;
        for (int rawBits : rawOrientationBits) {
            sumOrientationBits = (sumOrientationBits << 3)
                    + ((rawBits >> (bitsPerLine - 2) << 1)
                    + (rawBits & 1));
        }
        sumOrientationBits = ((sumOrientationBits & 1) << 11) + (sumOrientationBits >> 1);

        // The first mask within two differing bits wins; if none does, detection fails.
        for (int i = 0; i < 4; i++) {
            if (Integer.bitCount(formatMasks[i] ^ sumOrientationBits) <= 2) {
                this.rotation = i;
                long parameterBits = 0L;
                // Sides are taken starting from the matched rotation. Counting from the last bit
                // read, compact sides give bits 1 to 7 (28 bits in all); full sides give bits 1 to
                // 5 and 7 to 11, skipping bit 6 (40 bits in all).
                for (int j = 0; j < 4; j++) {
                    int r = rawOrientationBits[(this.rotation + j) % 4];
                    if (this.compact) {
                        parameterBits = (parameterBits << 7) + ((r >> 1) & 0x7F);
                    } else {
                        parameterBits = (parameterBits << 10) + (((r >> 2) & 0x3E0) + ((r >> 1) & 0x1F));
                    }
                }

                int numCodewords = this.compact ? 7 : 10;
                int numDataWords = this.compact ? 2 : 4;
                int[] receivedWords = new int[numCodewords];
                // Split into 4-bit words from the low end so word 0 is the first read: 7 words
                // compact, 10 full.
                for (int kw = numCodewords - 1; kw >= 0; kw--) {
                    receivedWords[kw] = (int) parameterBits & 0xF;
                    parameterBits >>= 4;
                }

                int errorsCorrected;
                try {
                    // The trailing words are check words, 5 compact and 6 full; a failed
                    // correction means no symbol.
                    MessageCodec decoder = new MessageCodec(9, GaloisField.FIELD_16);
                    errorsCorrected = decoder.correctErrors(receivedWords, numCodewords - numDataWords);
                } catch (ReedSolomonException e) {
                    throw NotFoundException.getNotFoundInstance();
                }

                int parameterData = 0;
                for (int kw = 0; kw < numDataWords; kw++) {
                    parameterData = (parameterData << 4) + receivedWords[kw];
                }

                // Compact data is 8 bits, the top 2 giving layers-1 and the low 6 codewords-1;
                // full data is 16 bits split 5 and 11. Example: compact 01000011 gives 2 layers
                // and 4 codewords.
                if (this.compact) {
                    this.layers = (parameterData >> 6) + 1;
                    this.codewords = (parameterData & 63) + 1;
                } else {
                    this.layers = (parameterData >> 11) + 1;
                    this.codewords = (parameterData & 2047) + 1;
                }

                // Corners are taken in turn from index rotation so the grid is sampled in the
                // orientation the bits matched.
                Point2 p0 = boundary[this.rotation % 4];
                Point2 p1 = boundary[(this.rotation + 1) % 4];
                Point2 p2 = boundary[(this.rotation + 2) % 4];
                Point2 p3 = boundary[(this.rotation + 3) % 4];
                int dimension = this.getDimension();
                float center = dimension / 2.0f;
                float rings = this.ringCount;
                // The boundary spans ringCount cells either side of the grid centre; compact with
                // 1 layer has dimension 15, centre 7.5 and range 2.5 to 12.5.
                float min = center - rings;
                float max = center + rings;

                BitMatrix bitMatrix = GridSampler.getInstance().sampleGrid(
                        image,
                        dimension,
                        dimension,
                        PerspectiveTransform.quadrilateralToQuadrilateral(
                                min, min,
                                max, min,
                                max, max,
                                min, max,
                                p0.x, p0.y,
                                p1.x, p1.y,
                                p2.x, p2.y,
                                p3.x, p3.y
                        )
                );
                // The reported corners are the boundary stretched from 2*ringCount cells to the
                // full dimension.
                Point2[] expandedBoundary = expandCorners(boundary, 2 * this.ringCount, this.getDimension());
                ResultPoint[] corners = new ResultPoint[expandedBoundary.length];
                for (int c = 0; c < corners.length; c++) corners[c] = new ResultPoint(expandedBoundary[c].x, expandedBoundary[c].y);
                return new AztecDetectorResult(
                        bitMatrix,
                        corners,
                        this.compact,
                        this.codewords,
                        this.layers,
                        errorsCorrected
                );
            }
        }

        throw NotFoundException.getNotFoundInstance();
    }

    /**
     * Walks floor(distance) one-pixel steps from start toward end, counting samples whose colour
     * differs from the start pixel. Between 10% and 90% differing returns 0, as does a zero-length
     * line; otherwise +1 means the line is mostly black and -1 mostly white. Example: 1 differing
     * sample over length 20 is 5%, so a black start returns +1.
     */
    public final int classifyTimingLine(IntPoint start, IntPoint end) {
        int startX = start.x;
        int startY = start.y;
        int endX = end.x;
        int endY = end.y;

        float distance = MathUtils.distance(startX, startY, endX, endY);
        if (distance == 0.0f) {
            return 0;
        }

        float deltaX = (endX - startX) / distance;
        float deltaY = (endY - startY) / distance;
        float x = (float) startX;
        float y = (float) startY;

        BitMatrix matrix = this.image;
        boolean initial = matrix.get(startX, startY);
        int limit = (int) Math.floor(distance);
        int countTransitions = 0;

        for (int i = 0; i < limit; i++) {
            int currentX = MathUtils.round(x);
            int currentY = MathUtils.round(y);
            if (matrix.get(currentX, currentY) != initial) {
                countTransitions++;
            }
            x += deltaX;
            y += deltaY;
        }

        float transitionRatio = (float) countTransitions / distance;
        if (transitionRatio > 0.1f && transitionRatio < 0.9f) {
            return 0;
        } else {
            boolean isFramingPoint = transitionRatio <= 0.1f;
            return isFramingPoint == initial ? 1 : -1;
        }
    }

    /**
     * Compact is 11+4*layers; full is 15+4*layers plus 2 for each step of (2*layers+6)/15, so 5
     * full layers give 15+20+2 = 37.
     */
    public final int getDimension() {
        return this.compact
                ? 11 + 4 * this.layers
                : 15 + 4 * this.layers + 2 * ((2 * this.layers + 6) / 15);
    }

    /**
     * Starting one diagonal step away, moves diagonally while pixels match state, backs off one
     * step, then slides along x and finally along y while still matching, returning the last
     * matching point on each axis.
     */
    public final IntPoint findEdge(IntPoint start, boolean state, int dx, int dy) {
        int x = start.x + dx;
        int y = start.y;
        BitMatrix image = this.image;

        while (this.isInside(x, y += dy) && image.get(x, y) == state) {
            x += dx;
        }

        x -= dx;
        y -= dy;

        while (this.isInside(x, y) && image.get(x, y) == state) {
            x += dx;
        }
        x -= dx;

        while (this.isInside(x, y) && image.get(x, y) == state) {
            y += dy;
        }

        return new IntPoint(x, y - dy, 1);
    }

    public final boolean isInside(int x, int y) {
        return x >= 0 && x < this.image.getWidth() && y >= 0 && y < this.image.getHeight();
    }

    /**
     * Rounds to the nearest pixel before the bounds test.
     */
    public final boolean isInBounds(Point2 point) {
        return this.isInside(MathUtils.round(point.x), MathUtils.round(point.y));
    }

    /**
     * Samples length evenly spaced points from start toward end, start included and end excluded,
     * packing them with the first sample as the top bit; length 4 reading black, white, white,
     * black gives 1001.
     */
    public final int readBitsAlongLine(Point2 start, Point2 end, int length) {
        float startX = start.x;
        float startY = start.y;
        float endX = end.x;
        float endY = end.y;

        float totalDistance = MathUtils.distance(startX, startY, endX, endY);
        float step = totalDistance / (float) length;
        float deltaX = (endX - startX) * step / totalDistance;
        float deltaY = (endY - startY) * step / totalDistance;

        int value = 0;
        for (int i = 0; i < length; i++) {
            float fi = (float) i;

            int x = MathUtils.round(fi * deltaX + startX);
            int y = MathUtils.round(fi * deltaY + startY);

            if (this.image.get(x, y)) {
                value |= 1 << (length - i - 1);
            }
        }

        return value;
    }
}
