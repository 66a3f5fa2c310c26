package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.zxing.NotFoundException;
import com.google.zxing.common.BitArray;
import com.google.zxing.common.BitMatrix;

import org.junit.Test;

/** The barcode readers' rules on plain input: an empty Code 39 row, a dark box in a wide image. */
public class BarcodeReadersTest {

    @Test(expected = NotFoundException.class)
    public void code39WithNothingBetweenStartAndStopIsNotFoundEvenWithTheCheckCharacter() throws Exception {
        // Two '*' characters (bar first, 1 = wide) after a quiet zone, each followed by a narrow space.
        BitArray row = new BitArray(60);
        int position = 10;
        for (int copy = 0; copy < 2; copy++, position++) {
            for (int bit = 8; bit >= 0; bit--) {
                int width = (0b010010100 >> bit & 1) + 1;
                if (bit % 2 == 0) row.setRange(position, position + width);
                position += width;
            }
        }
        new Code39Reader(true).decodeRow(0, row, null);
    }

    @Test
    public void rectangleDetectorFindsTheBoxInAWideImage() throws Exception {
        BitMatrix image = new BitMatrix(200, 60);
        image.setRegion(90, 20, 20, 20);
        Point2[] corners = new RectangleDetector(image).findCorners();
        assertEquals(4, corners.length);
        for (Point2 corner : corners) {
            assertTrue(corner.x + "," + corner.y, corner.x >= 88 && corner.x <= 112 && corner.y >= 18 && corner.y <= 42);
        }
    }
}
