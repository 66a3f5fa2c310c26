package unnamed;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;

import com.journeyapps.barcodescanner.BarcodeView;
import com.tortano.keyboard.demo.R;

import java.util.List;

public final class BarcodeViewMessageHandler implements Handler.Callback {
    public final int kind;
    public final BarcodeView view;

    // Kind 0 handles decoder messages; any other kind handles camera messages.
    @Override
    public final boolean handleMessage(Message message) {
        switch (kind) {
            case 0:
                BarcodeView view1 = view;
                if (message.what == R.id.zxing_decode_succeeded) {
                    SuggestionHolder result = (SuggestionHolder) message.obj;
                    // Results pass on only while C is set and B is not 1. When B is 2, the first
                    // result also sets B to 1 and clears C, so later results are dropped.
                    if (result != null && view1.C != null && view1.B != 1) {
                        view1.C.onResult(result);
                        if (view1.B == 2) {
                            view1.B = 1;
                            view1.C = null;
                            view1.j();
                        }
                    }
                } else {
                    // Failed decodes are consumed with no action; unknown message codes return
                    // false.
                    if (message.what == R.id.zxing_decode_failed) {
                        return true;
                    }
                    if (message.what != R.id.zxing_possible_result_points) {
                        return false;
                    }
                    List points = (List) message.obj;
                    if (view1.C != null && view1.B != 1) {
                        view1.C.onPossiblePoints(points);
                    }
                }
                return true;
            default:
                break;
        }
        BarcodeView barcodeView = view;
        CameraCallbackDispatcher cameraInstance = barcodeView.z;
        switch (message.what) {
            case R.id.zxing_prewiew_size_ready:
                barcodeView.n = (Dimension) message.obj;
                if (barcodeView.m != null) {
                    // Without both sizes, the derived rects are cleared so none is stale.
                    if (barcodeView.n == null || barcodeView.k == null) {
                        barcodeView.r = null;
                        barcodeView.q = null;
                        barcodeView.o = null;
                        DebugLog.log("containerSize or previewSize is not set yet");
                        return false;
                    }
                    int i = barcodeView.n.width;
                    int i2 = barcodeView.n.height;
                    int i3 = barcodeView.m.width;
                    int i4 = barcodeView.m.height;
                    Rect bestPreviewRect = ((RectScorer) barcodeView.k.entries).bounds(barcodeView.n, (Dimension) barcodeView.k.viewSize);
                    // An empty best rect leaves o, q and r unchanged.
                    if (bestPreviewRect.width() > 0 && bestPreviewRect.height() > 0) {
                        barcodeView.o = bestPreviewRect;
                        Rect rect = new Rect(0, 0, i3, i4);
                        rect.intersect(bestPreviewRect);
                        if (barcodeView.s != null) {
                            // The rect shrinks evenly toward s's size but never grows.
                            rect.inset(Math.max(0, (rect.width() - barcodeView.s.width) / 2), Math.max(0, (rect.height() - barcodeView.s.height) / 2));
                        } else {
                            // Inset by fraction t of the smaller side, then squared if taller than
                            // wide: 1080×1920 with t 0.1 becomes 864×1704, then 864×864.
                            int min = (int) Math.min(rect.width() * barcodeView.t, rect.height() * barcodeView.t);
                            rect.inset(min, min);
                            if (rect.height() > rect.width()) {
                                rect.inset(0, (rect.height() - rect.width()) / 2);
                            }
                        }
                        barcodeView.q = rect;
                        Rect rect2 = new Rect(barcodeView.q);
                        // Maps q into preview pixels: shift to o's origin, then scale by preview
                        // size over o's size.
                        rect2.offset(-barcodeView.o.left, -barcodeView.o.top);
                        barcodeView.r = new Rect((rect2.left * i) / barcodeView.o.width(), (rect2.top * i2) / barcodeView.o.height(), (rect2.right * i) / barcodeView.o.width(), (rect2.bottom * i2) / barcodeView.o.height());
                        // A rect that rounds to nothing clears r and q and skips onPreviewSized.
                        if (barcodeView.r.width() <= 0 || barcodeView.r.height() <= 0) {
                            barcodeView.r = null;
                            barcodeView.q = null;
                        } else {
                            cameraInstance.onPreviewSized();
                        }
                    }
                    barcodeView.requestLayout();
                    barcodeView.g();
                }
                return true;
            case R.id.zxing_camera_error:
                Exception exception = (Exception) message.obj;
                // The error is forwarded only while a is set.
                if (barcodeView.a != null) {
                    barcodeView.c();
                    cameraInstance.onCameraError(exception);
                }
                return false;
            case R.id.zxing_camera_closed:
                cameraInstance.onCameraClosed();
                return false;
            default:
                return false;
        }
    }

    public BarcodeViewMessageHandler(BarcodeView barcodeView, int kind) {
        this.kind = kind;
        this.view = barcodeView;
    }
}
