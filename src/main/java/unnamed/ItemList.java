package unnamed;

import java.util.ArrayList;

// Copy of a list tagged with an int; equality and hash ignore the tag.
public final class ItemList {
    /**
     * A shallow copy: later changes to the caller's list don't show here, but the elements are
     * shared. Changing this list changes equals and hashCode.
     */
    public final ArrayList items;
    public final int generation;

    public ItemList(ArrayList items, int generation) {
        this.items = new ArrayList(items);
        this.generation = generation;
    }

    public final boolean equals(Object obj) {
        if (!(obj instanceof ItemList)) {
            return false;
        }
        return this.items.equals(((ItemList) obj).items);
    }

    public final int hashCode() {
        return this.items.hashCode();
    }

    public final String toString() {
        return "{ " + this.items + " }";
    }
}
