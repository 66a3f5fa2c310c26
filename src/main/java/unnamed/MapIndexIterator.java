/*
 * Iterates an ArrayMap by index, returning keys in mode 0 and values in any other mode. size is
 * read once when the iterator is built, so only removals through remove() keep it in step with the
 * map. remove() is allowed once per next(), and it steps index and size back together.
 */
package unnamed;

import androidx.collection.SimpleArrayMap;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class MapIndexIterator implements Iterator {

  public boolean canRemove;
  public int index;
  public int mode;
  public int size;
  public ArrayMap source;

  /**
   * Sets only size; source and mode are set by the map constructor.
   */
  public MapIndexIterator(int size) {
    super();
    this.size = size;
  }

  @Override
  public final void remove() {
    if (!this.canRemove) {
      Preconditions.throwIllegalState("Call next() before removing an element.");
    } else {
      // Example: with size 3, one next() leaves index 1; remove deletes entry 0 and leaves index 0
      // and size 2, so next() returns the entry that shifted into slot 0.
      int i = this.index - 1;
      this.index = i;
      SimpleArrayMap source = this.source;
      switch (this.mode) {
        case 0:
          source.removeAt(i);
          break;
        default:
          source.removeAt(i);
          break;
      }
      this.size--;
      this.canRemove = false;
    }
  }

  @Override
  public final Object next() {
    if (hasNext()) {
      Object obj;
      int i = this.index;
      switch (this.mode) {
        case 0:
          obj = this.source.keyAt(i);
          break;
        default:
          obj = this.source.valueAt(i);
          break;
      }
      this.index++;
      this.canRemove = true;
      return obj;
    }
    throw new NoSuchElementException();
  }

  @Override
  public final boolean hasNext() {
    return this.index < this.size;
  }

  public MapIndexIterator(ArrayMap map, int mode) {
    this(map.size());
    this.mode = mode;
    switch (mode) {
      case 1:
        this.source = map;
        return;
      default:
        this.source = map;
        return;
    }
  }
}
