package unnamed;

/**
 * A decoded item and the position where it ends.
 */
public abstract class RankedItem {
	public final int position;

	public RankedItem(int position) {
		this.position = position;
	}
}
