/*
 * Carries two ints through IntPair, plus a source ResultKey and a count starting at zero.
 */
package unnamed;

public final class CountedOrder extends IntPair {

  public int count;
  public final ResultKey source;

  public CountedOrder(int from, int to, ResultKey source) {
    super(from, to);
    this.source = source;
  }
}
