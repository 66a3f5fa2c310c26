/*
 * Forwards each possible result point reported by the ZXing decoder to the current delegate, and
 * drops the point while no delegate is set.
 */
package unnamed;

import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;

public final class DelegatingListener implements ResultPointCallback {

	public CandidateCollector delegate;

	@Override public final void foundPossibleResultPoint(ResultPoint point) {
		if (delegate != null) {
			delegate.foundPossibleResultPoint(point);
		}
	}
}
