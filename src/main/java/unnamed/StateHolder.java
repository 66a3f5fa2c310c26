/*
 * Mutable holder of a node, entries and a position; the empty constructor leaves them null and
 * zero.
 */
package unnamed;

import java.util.ArrayList;

public final class StateHolder {

  public Object node;

  public Object entries;

  public int position;

  public StateHolder(StateNode node, ArrayList entries, int position) {
    this.node = node;
    this.entries = entries;
    this.position = position;
  }

  public StateHolder() {}

}
