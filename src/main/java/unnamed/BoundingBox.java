package unnamed;

public final class BoundingBox {

  public final int maxX;
  public final int maxY;
  public final int minX;
  public final int minY;
  public final Point2 bottomLeft;
  public final Point2 bottomRight;
  public final BitMatrix matrix;
  public final Point2 topLeft;
  public final Point2 topRight;

  /**
   * At least one complete pair is required: topLeft/topRight or bottomLeft/bottomRight.
   * rightPresent is true when a top point is null; leftPresent is true when a bottom point is
   * null.
   */
  public BoundingBox(BitMatrix bitMatrix, Point2 topLeft, Point2 topRight, Point2 bottomLeft, Point2 bottomRight) throws NotFoundException {
    boolean leftPresent = false;
    boolean rightPresent;
    Point2 topLeftPoint;
    Point2 topRightPoint;
    Point2 bottomLeftPoint;
    Point2 bottomRightPoint;
    if (topLeft == null || topRight == null) {
      rightPresent = true;
    } else {
      rightPresent = false;
    }
    if (bottomLeft == null || bottomRight == null) {
      leftPresent = true;
    }
    if (rightPresent && leftPresent) {
      throw NotFoundException.getNotFoundInstance();
    } else if (rightPresent) {
      // Missing top points are placed at x 0, taking the bottom points' y values.
      topLeftPoint = new Point2(0.0f, bottomLeft.y);
      topRightPoint = new Point2(0.0f, bottomRight.y);
      bottomLeftPoint = bottomLeft;
      bottomRightPoint = bottomRight;
    } else if (leftPresent) {
      topLeftPoint = topLeft;
      topRightPoint = topRight;
      // Missing bottom points are placed at x width-1, taking the top points' y values. Example:
      // width 100 gives x 99.
      bottomLeftPoint = new Point2(bitMatrix.width - 1, topLeft.y);
      bottomRightPoint = new Point2(bitMatrix.width - 1, topRight.y);
    } else {
      topLeftPoint = topLeft;
      topRightPoint = topRight;
      bottomLeftPoint = bottomLeft;
      bottomRightPoint = bottomRight;
    }
    this.matrix = bitMatrix;
    this.topLeft = topLeftPoint;
    this.topRight = topRightPoint;
    this.bottomLeft = bottomLeftPoint;
    this.bottomRight = bottomRightPoint;
    // Top points bound x from below and bottom points from above. Left points bound y from below
    // and right points from above.
    this.minX = (int) Math.min(topLeftPoint.x, topRightPoint.x);
    this.maxX = (int) Math.max(bottomLeftPoint.x, bottomRightPoint.x);
    this.minY = (int) Math.min(topLeftPoint.y, bottomLeftPoint.y);
    this.maxY = (int) Math.max(topRightPoint.y, bottomRightPoint.y);
  }

  /**
   * The copy shares the same matrix and Point2 instances.
   */
  public BoundingBox(BoundingBox that) {
    super();
    this.matrix = that.matrix;
    this.topLeft = that.topLeft;
    this.topRight = that.topRight;
    this.bottomLeft = that.bottomLeft;
    this.bottomRight = that.bottomRight;
    this.minX = that.minX;
    this.maxX = that.maxX;
    this.minY = that.minY;
    this.maxY = that.maxY;
  }
}
