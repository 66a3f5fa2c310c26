package unnamed;

import com.journeyapps.barcodescanner.DecoratedBarcodeView;

public final class ErrorOnceCallback implements CameraCallback {
	public final DecoratedBarcodeView view;
	public final Runnable runnable;
	/**
	 * Never reset, so each instance forwards at most one error.
	 */
	public boolean errorReported;

	public ErrorOnceCallback(DecoratedBarcodeView v, Runnable r) {
		view = v;
		runnable = r;
	}

	@Override
	public void onPreviewStarted() {
	}

	@Override
	public void onError(Exception exception) {
		if (errorReported)
			return;
		errorReported = true;
		// Posting runs the runnable on the view's UI thread rather than the camera callback's
		// thread.
		view.post(runnable);
	}

	@Override
	public void onPaused() {
	}

	@Override
	public void onResumed() {
	}

	@Override
	public void onClosed() {
	}
}
