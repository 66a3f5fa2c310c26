package unnamed;

import java.util.AbstractSet;
import java.util.Iterator;

/**
 * Entry view of a CompactMap; size reads map.size live, so later changes show.
 */
public final class MapEntrySet extends AbstractSet {
	public final CompactMap map;

	public MapEntrySet(CompactMap map) {
		this.map = map;
	}

	@Override
	public final int size() {
		return this.map.size;
	}

	@Override
	public final Iterator iterator() {
		return new EntryIterator(this.map);
	}
}
