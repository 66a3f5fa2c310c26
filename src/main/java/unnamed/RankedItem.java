package unnamed;

/**
 * A decoded item and the position where it ends.
 */
public abstract class RankedItem {
	public final int rank;

	public RankedItem(int rank) {
		this.rank = rank;
	}
}
