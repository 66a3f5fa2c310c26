/*
 * Holds a key value with its start/end array and two points on the scan row. Equality and hash use
 * only key, so entries with the same key match in sets and maps.
 */
package unnamed;

public final class ResultKey {
	public final int key;
	public final int[] startEnd;
	public final Point2[] points;

	public ResultKey(int key, int[] startEnd, int start, int end, int rowNumber) {
		this.key = key;
		this.startEnd = startEnd;
		points = new Point2[]{new Point2(start, rowNumber), new Point2(end, rowNumber)};
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ResultKey))
			return false;
		return key == ((ResultKey) o).key;
	}

	@Override
	public int hashCode() {
		return key;
	}
}
