/*
 * Finds the four corners of a dark region in a BitMatrix. It starts from a small square, by
 * default 10 pixels wide at the image centre, and pushes each side outward while that side still
 * has a set pixel. Once a full pass grows nothing, it walks short diagonals inward from each
 * corner of the box to find the nearest set pixel. It then returns four points nudged by one
 * pixel. A side reaching the image edge, or a corner search finding nothing, throws
 * NotFoundException.
 */
package unnamed;

import com.google.zxing.NotFoundException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.detector.MathUtils;

public final class RectangleDetector {
   public final BitMatrix matrix;
   public final int width;
   public final int height;
   /**
    * left, right, top and bottom keep the starting box. findCorners grows local copies, so
    * repeated calls start from the same square.
    */
   public final int left;
   public final int right;
   public final int top;
   public final int bottom;

   /**
    * Starts from a 10-pixel square centred on the image; for a 100x60 image that gives x 50 and
    * y 30.
    */
   public RectangleDetector(BitMatrix image) throws NotFoundException {
      this(image, 10, image.getWidth() / 2, image.getHeight() / 2);
   }

   public RectangleDetector(BitMatrix image, int initSize, int x, int y) throws NotFoundException {
      this.matrix = image;
      this.width = image.getWidth();
      this.height = image.getHeight();
      // Integer division floors, so initSize 10 and 11 both give a half size of 5.
      int halfsize = initSize / 2;
      this.left = x - halfsize;
      this.right = x + halfsize;
      this.top = y - halfsize;
      this.bottom = y + halfsize;
      // The starting square must lie inside the image. For a 100x60 image with initSize 10 at the
      // centre this gives left 45, right 55, top 25 and bottom 35, which passes.
      if (this.top < 0
         || this.left < 0
         || this.bottom >= this.height
         || this.right >= this.width) {
         throw NotFoundException.getNotFoundInstance();
      }
   }

   /**
    * Returns true at the first set point; start and end are both inclusive. With horizontal true
    * the loop index is the first argument of get, otherwise fixed is.
    */
   public final boolean scanLine(int start, int end, int fixed, boolean horizontal) {
      BitMatrix image = this.matrix;
      int i;
      if (horizontal) {
         for(i = start; i <= end; ++i) {
            if (image.get(i, fixed)) {
               return true;
            }
         }
      } else {
         for(i = start; i <= end; ++i) {
            if (image.get(fixed, i)) {
               return true;
            }
         }
      }

      return false;
   }

   public final Point2[] findCorners() throws NotFoundException {
      int left = this.left;
      int right = this.right;
      int top = this.top;
      int bottom = this.bottom;
      boolean sizeExceeded = false;
      boolean rightInit = false;
      boolean bottomInit = false;
      boolean leftInit = false;
      boolean topInit = false;
      // Repeats because growing one side lengthens the ranges the other sides scan, which can
      // expose new set pixels on them.
      boolean borderGrown = true;

      // Push each side outwards until none of the four borders touches a black point
      while(borderGrown) {
         borderGrown = false;

         boolean rightBorderNotFound = true;
         // The flag is true when scanLine hit a set point. Until a side has first hit one
         // (rightInit false), it keeps stepping outward past empty columns. After that it steps
         // only while points are found and stops at the first empty column.
         while((rightBorderNotFound || !rightInit) && right < this.width) {
            rightBorderNotFound = this.scanLine(top, bottom, right, false);
            if (rightBorderNotFound) {
               ++right;
               rightInit = true;
               borderGrown = true;
            } else if (!rightInit) {
               ++right;
            }
         }

         // A side reaching the image edge means the region cannot be enclosed, so the whole search
         // fails.
         if (right >= this.width) {
            sizeExceeded = true;
            break;
         }

         boolean bottomBorderNotFound = true;
         while((bottomBorderNotFound || !bottomInit) && bottom < this.height) {
            bottomBorderNotFound = this.scanLine(left, right, bottom, true);
            if (bottomBorderNotFound) {
               ++bottom;
               bottomInit = true;
               borderGrown = true;
            } else if (!bottomInit) {
               ++bottom;
            }
         }

         if (bottom >= this.height) {
            sizeExceeded = true;
            break;
         }

         boolean leftBorderNotFound = true;
         while((leftBorderNotFound || !leftInit) && left >= 0) {
            leftBorderNotFound = this.scanLine(top, bottom, left, false);
            if (leftBorderNotFound) {
               --left;
               leftInit = true;
               borderGrown = true;
            } else if (!leftInit) {
               --left;
            }
         }

         if (left < 0) {
            sizeExceeded = true;
            break;
         }

         boolean topBorderNotFound = true;
         while((topBorderNotFound || !topInit) && top >= 0) {
            topBorderNotFound = this.scanLine(left, right, top, true);
            if (topBorderNotFound) {
               --top;
               borderGrown = true;
               topInit = true;
            } else if (!topInit) {
               --top;
            }
         }

         if (top < 0) {
            sizeExceeded = true;
            break;
         }
      }

      if (sizeExceeded) {
         throw NotFoundException.getNotFoundInstance();
      }

      // maxSize is the box width. It also bounds the vertical corner searches, so a tall, narrow
      // box is searched only up to its width.
      int maxSize = right - left;
      Point2 bottomLeft = null;

      int t;
      // Tries diagonals of growing length t across the bottom-left corner; the first set point hit
      // becomes bottomLeft.
      for(t = 1; bottomLeft == null && t < maxSize; ++t) {
         // The segment runs from (left, bottom - t) to (left + t, bottom), a diagonal cutting off
         // the corner. Each larger t moves it one step further into the box.
         bottomLeft = this.findPointOnSegment(left, bottom - t, left + t, bottom);
      }

      if (bottomLeft == null) {
         throw NotFoundException.getNotFoundInstance();
      }

      Point2 topLeft = null;

      for(t = 1; topLeft == null && t < maxSize; ++t) {
         topLeft = this.findPointOnSegment(left, top + t, left + t, top);
      }

      if (topLeft == null) {
         throw NotFoundException.getNotFoundInstance();
      }

      Point2 topRight = null;

      for(t = 1; topRight == null && t < maxSize; ++t) {
         topRight = this.findPointOnSegment(right, top + t, right - t, top);
      }

      if (topRight == null) {
         throw NotFoundException.getNotFoundInstance();
      }

      Point2 bottomRight = null;

      for(t = 1; bottomRight == null && t < maxSize; ++t) {
         bottomRight = this.findPointOnSegment(right, bottom - t, right - t, bottom);
      }

      if (bottomRight == null) {
         throw NotFoundException.getNotFoundInstance();
      } else {
         float bottomRightX = bottomRight.x;
         float bottomRightY = bottomRight.y;
         float bottomLeftX = bottomLeft.x;
         float bottomLeftY = bottomLeft.y;
         float topRightX = topRight.x;
         float topRightY = topRight.y;
         float topLeftX = topLeft.x;
         float topLeftY = topLeft.y;
         // Which corner order and one-pixel nudges are used depends on whether bottomRight lies left
         // of this line.
         float centerX = this.width / 2.0F;
         // On a 100-pixel-wide image centerX is 50.0, so a bottom-right x of 49 takes the first
         // array.
         return bottomRightX < centerX
            ? new Point2[]{
               new Point2(topLeftX - 1.0F, topLeftY + 1.0F),
               new Point2(bottomLeftX + 1.0F, bottomLeftY + 1.0F),
               new Point2(topRightX - 1.0F, topRightY - 1.0F),
               new Point2(bottomRightX + 1.0F, bottomRightY - 1.0F)
            }
            : new Point2[]{
               new Point2(topLeftX + 1.0F, topLeftY + 1.0F),
               new Point2(bottomLeftX + 1.0F, bottomLeftY - 1.0F),
               new Point2(topRightX - 1.0F, topRightY + 1.0F),
               new Point2(bottomRightX - 1.0F, bottomRightY - 1.0F)
            };
      }
   }

   public final Point2 findPointOnSegment(float startX, float startY, float endX, float endY) {
      // The step count is the rounded segment length. For t = 1 the length 1.41 rounds to 1, so
      // only the start point is tested. For t = 3 the length 4.24 gives 4 steps of 0.75 on each
      // axis.
      int distance = MathUtils.round(MathUtils.distance(startX, startY, endX, endY));
      float xStep = (endX - startX) / distance;
      float yStep = (endY - startY) / distance;

      // i stays below distance, so the end point itself is never tested; the next larger diagonal
      // covers that area.
      for(int i = 0; i < distance; ++i) {
         int x = MathUtils.round(startX + i * xStep);
         int y = MathUtils.round(startY + i * yStep);
         if (this.matrix.get(x, y)) {
            return new Point2(x, y);
         }
      }

      return null;
   }
}
