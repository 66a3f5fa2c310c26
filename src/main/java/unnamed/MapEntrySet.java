package unnamed;

import java.util.AbstractSet;
import java.util.Iterator;

/**
 * Entry view of an ArrayMap; size reads map.size() live, so later changes show.
 */
public final class MapEntrySet extends AbstractSet {
	public final ArrayMap map;

	public MapEntrySet(ArrayMap map) {
		this.map = map;
	}

	@Override
	public final int size() {
		return this.map.size();
	}

	@Override
	public final Iterator iterator() {
		return new EntryIterator(this.map);
	}
}
