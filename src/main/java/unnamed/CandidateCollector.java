package unnamed;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.Reader;
import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;

import java.util.ArrayList;

/**
 * Keeps every point passed to foundPossibleResultPoint in items, in call order.
 */
public class CandidateCollector implements ResultPointCallback {

  public final Reader parent;
  public final ArrayList<ResultPoint> items = new ArrayList<ResultPoint>();

  public CandidateCollector(Reader parent) {
    this.parent = parent;
  }

  @Override
  public final void foundPossibleResultPoint(ResultPoint point) {
    this.items.add(point);
  }

  /**
   * Each call builds a new binarizer and bitmap; nothing is cached.
   */
  public BinaryBitmap createWrapper(LuminanceSource source) {
    HybridBinarizer wrapped = new HybridBinarizer(source);
    return new BinaryBitmap(wrapped);
  }
}
