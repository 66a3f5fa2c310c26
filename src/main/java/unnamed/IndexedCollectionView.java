/*
 * Exposes the values of an ArrayMap as a Collection without copying them. Every query, removal and
 * iterator reads or changes the backing store directly, so changes made through the view and
 * through the map are visible to each other. Adding values is unsupported, because a value alone
 * does not supply a key for a new entry.
 */
package unnamed;

import androidx.collection.SimpleArrayMap;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;

/** Live collection view of the values in an {@link ArrayMap}. */
public final class IndexedCollectionView implements Collection {

    /**
     * Shared with whoever created the view; clearing or removing through this view deletes entries
     * from this map.
     */
    public final ArrayMap store;

    public IndexedCollectionView(ArrayMap store) {
        this.store = store;
    }

    @Override
    public final boolean add(Object item) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean addAll(Collection collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void clear() {
        this.store.clear();
    }

    @Override
    public final boolean contains(Object item) {
        return this.store.indexOfValue(item) >= 0;
    }

    /**
     * Returns true for an empty argument; otherwise each element costs one linear indexOfValue
     * scan.
     */
    @Override
    public final boolean containsAll(Collection collection) {
        Iterator iterator = collection.iterator();
        while (iterator.hasNext()) {
            if (!contains(iterator.next())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final boolean isEmpty() {
        return this.store.isEmpty();
    }

    @Override
    public final Iterator iterator() {
        return new MapIndexIterator(this.store, 1);
    }

    @Override
    public final boolean remove(Object item) {
        ArrayMap map = this.store;
        // Only the entry at the index that indexOfValue returns is removed, so other entries with an
        // equal value stay.
        int index = map.indexOfValue(item);
        if (index < 0) {
            return false;
        }
        map.removeAt(index);
        return true;
    }

    @Override
    public final boolean removeAll(Collection collection) {
        SimpleArrayMap map = this.store;
        int size = map.size();
        boolean changed = false;
        // removeAt shifts later entries down by one, so index and size both step back to test the
        // slot again. For values [a, b, c] with b removed, c moves to index 1 and is checked on
        // the next pass.
        for (int index = 0; index < size; index++) {
            if (collection.contains(map.valueAt(index))) {
                map.removeAt(index);
                index--;
                size--;
                changed = true;
            }
        }
        return changed;
    }

    @Override
    public final boolean retainAll(Collection collection) {
        SimpleArrayMap map = this.store;
        int size = map.size();
        boolean changed = false;
        for (int index = 0; index < size; index++) {
            if (!collection.contains(map.valueAt(index))) {
                map.removeAt(index);
                index--;
                size--;
                changed = true;
            }
        }
        return changed;
    }

    @Override
    public final int size() {
        return this.store.size();
    }

    @Override
    public final Object[] toArray(Object[] array) {
        SimpleArrayMap map = this.store;
        int size = map.size();
        // A too-short array is replaced by a new one of the same component type; a longer one gets
        // null just after the last value, as the Collection contract requires.
        if (array.length < size) {
            array = (Object[]) Array.newInstance(array.getClass().getComponentType(), size);
        }
        for (int index = 0; index < size; index++) {
            array[index] = map.valueAt(index);
        }
        if (array.length > size) {
            array[size] = null;
        }
        return array;
    }

    @Override
    public final Object[] toArray() {
        SimpleArrayMap map = this.store;
        int size = map.size();
        // Each call fills a new array sized to the current number of entries.
        Object[] array = new Object[size];
        for (int index = 0; index < size; index++) {
            array[index] = map.valueAt(index);
        }
        return array;
    }
}
