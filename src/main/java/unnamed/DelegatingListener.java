package unnamed;

public final class DelegatingListener implements FinderPatternCallback {

	public CandidateCollector delegate;

	@Override public final void onPointFound(Point2 point) {
		// Points found while no delegate is set are dropped.
		if (delegate != null) {
			delegate.onPointFound(point);
		}
	}
}
