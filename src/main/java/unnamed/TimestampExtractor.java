package unnamed;

import java.util.function.ToLongFunction;

public final class TimestampExtractor implements ToLongFunction<ChineseEntry> {
	@Override
	public long applyAsLong(ChineseEntry entry) {
		// Supplies each entry's timestamp as a long key, for example for ordering.
		return entry.timestamp;
	}
}
