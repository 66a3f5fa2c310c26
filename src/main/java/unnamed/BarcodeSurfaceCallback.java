package unnamed;

import android.view.SurfaceHolder;

import com.journeyapps.barcodescanner.BarcodeView;

public final class BarcodeSurfaceCallback implements SurfaceHolder.Callback {

    public final BarcodeView barcodeView;

    public BarcodeSurfaceCallback(BarcodeView barcodeView) {
        this.barcodeView = barcodeView;
    }

    /**
     * Nothing to do here; Android calls surfaceChanged after creation, and that does the setup.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (holder == null) {
            return;
        }
        // Records the new size, then restarts the preview on every size or format change.
        barcodeView.previewSize = new Dimension(width, height);
        barcodeView.restartPreview();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // A null previewSize marks that no surface exists.
        barcodeView.previewSize = null;
    }
}
