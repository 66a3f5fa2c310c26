/*
 * Gives the time field of a CandidateEntry as a long key.
 */
package unnamed;

import java.util.function.ToLongFunction;

public final class TimestampExtractor implements ToLongFunction<CandidateEntry> {
	@Override
	public long applyAsLong(CandidateEntry entry) {
		return entry.time;
	}
}
