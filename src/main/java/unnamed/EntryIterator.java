/*
 * Iterates an ArrayMap by position and doubles as the Map.Entry for the current position, so next
 * returns this iterator itself instead of a new entry. Entry methods read and write the map at the
 * current index and are valid only between next and remove. Outside that window they call
 * Preconditions.throwIllegalState.
 */
package unnamed;

import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

public final class EntryIterator implements Iterator, Map.Entry {
    public final ArrayMap map;

    /**
     * Position of the current entry; it starts at -1 so the first next lands on 0.
     */
    public int index;

    public boolean entryValid;

    /**
     * Highest valid position, size minus one; for an empty map it is -1, so hasNext is false from
     * the start.
     */
    public int last;

    public EntryIterator(ArrayMap map) {
        this.map = map;
        this.last = map.size() - 1;
        this.index = -1;
    }

    @Override
    public boolean equals(Object other) {
        if (this.entryValid) {
            if (other instanceof Map.Entry) {
                Map.Entry otherEntry = (Map.Entry) other;
                return java.util.Objects.equals(otherEntry.getKey(), this.map.keyAt(this.index))
                        && java.util.Objects.equals(otherEntry.getValue(), this.map.valueAt(this.index));
            }
            return false;
        }
        Preconditions.throwIllegalState("This container does not support retaining Map.Entry objects");
        return false;
    }

    @Override
    public Object getKey() {
        if (this.entryValid) {
            return this.map.keyAt(this.index);
        }
        Preconditions.throwIllegalState("This container does not support retaining Map.Entry objects");
        return null;
    }

    @Override
    public Object getValue() {
        if (this.entryValid) {
            return this.map.valueAt(this.index);
        }
        Preconditions.throwIllegalState("This container does not support retaining Map.Entry objects");
        return null;
    }

    @Override
    public boolean hasNext() {
        return this.index < this.last;
    }

    @Override
    public int hashCode() {
        if (this.entryValid) {
            Object key = this.map.keyAt(this.index);
            Object value = this.map.valueAt(this.index);
            // Follows the Map.Entry hash rule: the key hash XOR the value hash, with null counting
            // as 0.
            return (key == null ? 0 : key.hashCode()) ^ (value == null ? 0 : value.hashCode());
        }
        Preconditions.throwIllegalState("This container does not support retaining Map.Entry objects");
        return 0;
    }

    @Override
    public Object next() {
        if (!this.hasNext()) {
            throw new NoSuchElementException();
        }
        this.index++;
        this.entryValid = true;
        return this;
    }

    @Override
    public void remove() {
        if (!this.entryValid) {
            throw new IllegalStateException();
        }
        // Stepping index and last back by one makes the following next return the same position
        // again and keeps the bound in step with the smaller map; entryValid turns false, so a
        // second remove throws.
        this.map.removeAt(this.index);
        this.index--;
        this.last--;
        this.entryValid = false;
    }

    @Override
    public Object setValue(Object object) {
        if (this.entryValid) {
            return this.map.setValueAt(this.index, object);
        }
        Preconditions.throwIllegalState("This container does not support retaining Map.Entry objects");
        return null;
    }

    @Override
    public String toString() {
        return this.getKey() + "=" + this.getValue();
    }
}
