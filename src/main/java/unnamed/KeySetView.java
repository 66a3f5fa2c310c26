/*
 * Presents an ArrayMap's keys as a Set without copying. Size, membership, iteration and removals
 * all read or change the backing map directly, while add and addAll always throw
 * UnsupportedOperationException.
 */
package unnamed;

import androidx.collection.SimpleArrayMap;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Set;

public final class KeySetView implements Set {

  public final ArrayMap map;

  public KeySetView(ArrayMap map) {
    super();
    this.map = map;
  }

  @Override
  public final boolean add(Object obj) {
    throw new UnsupportedOperationException();
  }

  @Override
  public final boolean addAll(Collection collection) {
    throw new UnsupportedOperationException();
  }

  /**
   * Clearing the view empties the whole map, values included.
   */
  @Override
  public final void clear() {
    this.map.clear();
  }

  @Override
  public final boolean contains(Object obj) {
    return this.map.containsKey(obj);
  }

  @Override
  public final boolean containsAll(Collection collection) {
    return this.map.containsAll(collection);
  }

  /**
   * Equal when the sizes match and the map contains every element of the other set; a
   * NullPointerException or ClassCastException from that check counts as unequal.
   */
  @Override
  public final boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj instanceof Set) {
      Set set = (Set) obj;
      try {
        if (map.size() == set.size() && map.containsAll(set)) {
          return true;
        }
        return false;
      } catch (NullPointerException e) {
        return false;
      } catch (ClassCastException e) {
        return false;
      }
    } else {
      return false;
    }
  }

  /**
   * Sums key hash codes, with null as 0, following the Set hashCode rule so equal sets of other
   * classes hash alike.
   */
  @Override
  public final int hashCode() {
    SimpleArrayMap map = this.map;
    int i = map.size() - 1;
    int hash = 0;
    while (i >= 0) {
      Object key = map.keyAt(i);
      hash += key == null ? 0 : key.hashCode();
      i--;
    }
    return hash;
  }

  @Override
  public final boolean isEmpty() {
    return this.map.isEmpty();
  }

  @Override
  public final java.util.Iterator iterator() {
    // Mode 0 makes the iterator yield keys.
    return new MapIndexIterator(this.map, 0);
  }

  /**
   * Removing a key removes its whole entry; an absent key returns false.
   */
  @Override
  public final boolean remove(Object obj) {
    SimpleArrayMap map = this.map;
    int index = map.indexOfKey(obj);
    if (index < 0) {
      return false;
    }
    map.removeAt(index);
    return true;
  }

  @Override
  public final boolean removeAll(Collection collection) {
    return this.map.removeAll(collection);
  }

  /**
   * Walks from the last index down, so removeAt shifting later entries left never skips an
   * unvisited key.
   */
  @Override
  public final boolean retainAll(Collection collection) {
    SimpleArrayMap map = this.map;
    int oldSize = map.size();
    for (int index = oldSize - 1; index >= 0; index--) {
      if (!collection.contains(map.keyAt(index))) {
        map.removeAt(index);
      }
    }
    return oldSize != map.size();
  }

  @Override
  public final int size() {
    return this.map.size();
  }

  /**
   * Fills the given array when it is large enough, else a new one of the same component type. When
   * room remains, it writes null right after the last key, as Collection.toArray requires.
   */
  @Override
  public final Object[] toArray(Object[] array) {
    SimpleArrayMap map = this.map;
    int count = map.size();
    if (array.length < count) {
      array = (Object[]) Array.newInstance(array.getClass().getComponentType(), count);
    }
    for (int index = 0; index < count; index++) {
      array[index] = map.keyAt(index);
    }
    if (array.length > count) {
      array[count] = null;
    }
    return array;
  }

  @Override
  public final Object[] toArray() {
    SimpleArrayMap map = this.map;
    int count = map.size();
    Object[] array = new Object[count];
    for (int index = 0; index < count; index++) {
      array[index] = map.keyAt(index);
    }
    return array;
  }
}
