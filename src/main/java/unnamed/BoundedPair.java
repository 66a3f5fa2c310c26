package unnamed;

public final class BoundedPair extends RankedItem {
	public final int firstCount;
	public final int secondCount;

	public BoundedPair(int rank, int first, int second) throws PreallocatedException {
		super(rank);
		// Both counts must lie in 0..10 inclusive, or construction fails before any field is set.
		if (first < 0 || first > 10 || second < 0 || second > 10) {
			throw PreallocatedException.getInstance();
		}
		firstCount = first;
		secondCount = second;
	}
}
