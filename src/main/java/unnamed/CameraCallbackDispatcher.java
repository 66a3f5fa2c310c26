package unnamed;

import android.graphics.Rect;

import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.ViewfinderView;
import com.tortano.keyboard.demo.R;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * One callback type whose behaviour depends on kind. 0 forwards every event to the callbacks
 * listed on a BarcodeView, 1 acts for a CaptureManager, and any other value updates a
 * ViewfinderView. The target must have the type that matches kind, or the cast throws
 * ClassCastException.
 */
public final class CameraCallbackDispatcher implements CameraCallback {
    public final int kind;
    public final Object target;

    public CameraCallbackDispatcher(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    private final void onOpen() {
    }

    private final void onOpenError(Exception exc) {
    }

    private final void onBeforeClose() {
    }

    private final void onAfterClose() {
    }

    private final void onPause() {
    }

    private final void onResumeCamera() {
    }

    private final void onFrame() {
    }

    @Override // unnamed.CameraCallback
    public final void onPreviewStarted() {
        int i = this.kind;
        Object obj = this.target;
        switch (i) {
            case 0:
                // Callbacks run in list order. Adding to or removing from this ArrayList inside a
                // callback makes the iterator throw ConcurrentModificationException.
                Iterator it = ((ArrayList) ((BarcodeView) obj).j).iterator();
                while (it.hasNext()) {
                    ((CameraCallback) it.next()).onPreviewStarted();
                }
                return;
            case 1:
                return;
            default:
                ViewfinderView viewfinderView = (ViewfinderView) obj;
                PreviewProvider previewProvider = viewfinderView.i;
                if (previewProvider != null) {
                    Rect framingRect = previewProvider.getFramingRect();
                    PreviewSize previewSize = viewfinderView.i.getPreviewSize();
                    // The framing rect and preview size are stored only as a pair. If either is
                    // null, the previously stored values stay.
                    if (framingRect != null && previewSize != null) {
                        viewfinderView.j = framingRect;
                        viewfinderView.k = previewSize;
                    }
                }
                // Invalidated even when nothing was stored, so the view always redraws.
                viewfinderView.invalidate();
                return;
        }
    }

    @Override // unnamed.CameraCallback
    public final void onError(Exception exc) {
        int i = this.kind;
        Object obj = this.target;
        switch (i) {
            case 0:
                Iterator it = ((ArrayList) ((BarcodeView) obj).j).iterator();
                while (it.hasNext()) {
                    ((CameraCallback) it.next()).onError(exc);
                }
                return;
            case 1:
                ((CaptureManager) obj).b(((CaptureManager) obj).activity.getString(R.string.zxing_msg_camera_framework_bug));
                return;
            default:
                return;
        }
    }

    @Override // unnamed.CameraCallback
    public final void onPaused() {
        switch (this.kind) {
            case 0:
                Iterator it = ((ArrayList) ((BarcodeView) this.target).j).iterator();
                while (it.hasNext()) {
                    ((CameraCallback) it.next()).onPaused();
                }
                return;
            default:
                return;
        }
    }

    @Override // unnamed.CameraCallback
    public final void onResumed() {
        switch (this.kind) {
            case 0:
                Iterator it = ((ArrayList) ((BarcodeView) this.target).j).iterator();
                while (it.hasNext()) {
                    ((CameraCallback) it.next()).onResumed();
                }
                return;
            default:
                return;
        }
    }

    @Override // unnamed.CameraCallback
    public final void onClosed() {
        int i = this.kind;
        Object obj = this.target;
        switch (i) {
            case 0:
                Iterator it = ((ArrayList) ((BarcodeView) obj).j).iterator();
                while (it.hasNext()) {
                    ((CameraCallback) it.next()).onClosed();
                }
                return;
            case 1:
                CaptureManager captureManager = (CaptureManager) obj;
                // The activity is finished on close only while k is set; otherwise closing leaves
                // it open.
                if (captureManager.k) {
                    captureManager.activity.finish();
                    return;
                }
                return;
            default:
                return;
        }
    }
}
