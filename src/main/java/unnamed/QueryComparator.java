/*
 * Comparator over UuidLabel entries; any other element type fails the cast with
 * ClassCastException. Every mode value currently runs the same comparison.
 */
package unnamed;

import java.util.Comparator;

/**
 * Orders entries matching the query first, then by most recent use, then by name.
 */
public final class QueryComparator implements Comparator {
	public final int mode;
	public final GroupStore store;
	public final String query;

	public QueryComparator(GroupStore store, String query, int mode) {
		this.mode = mode;
		this.store = store;
		this.query = query;
	}

	@Override
	public final int compare(Object a, Object b) {
		int result;
		String query = this.query;
		GroupStore store = this.store;
		boolean firstMatches;
		UuidLabel first;
		UuidLabel second;
		switch (this.mode) {
			case 0:
				first = (UuidLabel) a;
				second = (UuidLabel) b;
				// A match means the UUID's string form equals the query exactly and
				// case-sensitively.
				firstMatches = first.uuid.toString().equals(query);
				if (firstMatches != second.uuid.toString().equals(query)) {
					result = firstMatches ? -1 : 1;
				} else {
					// Arguments are swapped, so newer timestamps sort first; for example, 500
					// comes before 200.
					result = Long.compare(store.getLastUsed(second.uuid), store.getLastUsed(first.uuid));
					if (result == 0) {
						// The last tiebreak uses String.compareTo, so the name order is
						// case-sensitive.
						result = first.fullName.compareTo(second.fullName);
					}
				}
				break;
			default:
				first = (UuidLabel) a;
				second = (UuidLabel) b;
				firstMatches = first.uuid.toString().equals(query);
				if (firstMatches != second.uuid.toString().equals(query)) {
					result = firstMatches ? -1 : 1;
				} else {
					result = Long.compare(store.getLastUsed(second.uuid), store.getLastUsed(first.uuid));
					if (result == 0) {
						result = first.fullName.compareTo(second.fullName);
					}
				}
		}
		return result;
	}
}
