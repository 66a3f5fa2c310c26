package unnamed;

import java.util.ArrayList;

/**
 * Keeps every point passed to onPattern in items, in call order.
 */
public class CandidateCollector implements FinderPatternCallback {

  public final m8 parent;
  public final ArrayList<Point2> items = new ArrayList<Point2>();

  public CandidateCollector(m8 parent) {
    this.parent = parent;
  }

  @Override
  public final void onPattern(Point2 point) {
    this.items.add(point);
  }

  /**
   * Each call builds a new adapter and repository; nothing is cached.
   */
  public PairingRepository createWrapper(ka source) {
    BufferedReaderAdapter wrapped = new BufferedReaderAdapter(source);
    return new PairingRepository(wrapped);
  }
}
