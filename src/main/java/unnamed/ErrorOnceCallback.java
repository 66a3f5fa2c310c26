/*
 * Passes the first camera error of a barcode view on by posting the given runnable through the
 * view. Later errors and the other preview events do nothing.
 */
package unnamed;

import com.journeyapps.barcodescanner.CameraPreview;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

public final class ErrorOnceCallback implements CameraPreview.StateListener {
	public final DecoratedBarcodeView view;
	public final Runnable runnable;
	/**
	 * Set on the first error and never cleared, so the runnable is posted at most once.
	 */
	public boolean errorReported;

	public ErrorOnceCallback(DecoratedBarcodeView view, Runnable runnable) {
		this.view = view;
		this.runnable = runnable;
	}

	@Override
	public void previewSized() {
	}

	@Override
	public void cameraError(Exception exception) {
		if (errorReported)
			return;
		errorReported = true;
		view.post(runnable);
	}

	@Override
	public void previewStarted() {
	}

	@Override
	public void previewStopped() {
	}

	@Override
	public void cameraClosed() {
	}
}
