package unnamed;

public final class ResultKey {
	public final int key;
	public final int[] ints;
	public final Point2[] points;

	public ResultKey(int a, int[] b, int c, int d, int e) {
		key = a;
		ints = b;
		points = new Point2[]{new Point2(c, e), new Point2(d, e)};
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
