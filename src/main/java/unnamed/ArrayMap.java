/*
 * Makes a SimpleArrayMap usable as a java.util.Map, adding bulk key operations and cached
 * collection views. Each view (entries, keys, values) is created on first request and stored in a
 * field, so later calls return the same view over this map. putAll reserves room before inserting
 * through put, and indexOfValue scans values in order.
 */
package unnamed;

import androidx.collection.SimpleArrayMap;

import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Map;
import java.util.Set;

public final class ArrayMap extends SimpleArrayMap implements Map {
    public MapEntrySet entrySetView;
    public KeySetView keySetView;
    public IndexedCollectionView valuesView;

    @Override
    public final Set entrySet() {
        MapEntrySet view = this.entrySetView;
        if (view == null) {
            view = new MapEntrySet(this);
            this.entrySetView = view;
        }
        return view;
    }

    /**
     * Checks keys only, not entries, and stops at the first missing key. An empty collection gives
     * true.
     */
    public final boolean containsAll(Collection collection) {
        for (Object key : collection) {
            if (!super.containsKey(key)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Each element is removed as a key, and absent keys are skipped. The result comes from the
     * size change, so removing three absent keys returns false.
     */
    public final boolean removeAll(Collection collection) {
        int sizeBefore = super.size();
        for (Object key : collection) {
            super.remove(key);
        }
        return sizeBefore != super.size();
    }

    @Override
    public final Set keySet() {
        KeySetView localView = this.keySetView;
        if (localView == null) {
            localView = new KeySetView(this);
            this.keySetView = localView;
        }
        return localView;
    }

    @Override
    public final void putAll(Map map) {
        // Capacity grows once for all incoming entries. Example: size 3 + 4 gives room for 7.
        int required = super.size() + map.size();
        int sizeBefore = super.size();
        this.ensureCapacity(required);
        // ensureCapacity must leave the entry count alone. A changed size is reported as
        // concurrent modification before any entry is copied.
        if (super.size() != sizeBefore) {
            throw new ConcurrentModificationException();
        }
        // Keys already present are overwritten by put, so the final size can be below the reserved
        // capacity.
        for (Map.Entry entry : ((Set<Map.Entry>) map.entrySet())) {
            this.put(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public final Collection values() {
        IndexedCollectionView view = this.valuesView;
        if (view == null) {
            view = new IndexedCollectionView(this);
            this.valuesView = view;
        }
        return view;
    }

    /** Index of the first entry whose value equals the given one, or -1. */
    public final int indexOfValue(Object value) {
        // Objects.equals lets a null argument match the first null value. The scan is linear in
        // size.
        for (int index = 0; index < size(); index++) {
            if (java.util.Objects.equals(value, valueAt(index))) {
                return index;
            }
        }
        return -1;
    }
}
