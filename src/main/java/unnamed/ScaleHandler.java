package unnamed;

import android.graphics.Point;
import android.view.ScaleGestureDetector;

import com.tortano.keyboard.lens.LensOverlayService;

/**
 * Pinch on the Lens overlay: scales the frame within the limits of the resize handle (at least
 * 180 x 72 dp, at most the screen right and below the frame's corner).
 */
public final class ScaleHandler implements ScaleGestureDetector.OnScaleGestureListener {
    public final LensOverlayService service;

    public ScaleHandler(LensOverlayService service) {
        this.service = service;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        LensOverlayService overlay = service;
        Point screen = new Point();
        overlay.windowManager.getDefaultDisplay().getSize(screen);
        float factor = detector.getScaleFactor();
        overlay.layoutParams.width = Math.max(overlay.dp(180), Math.min(screen.x - overlay.layoutParams.x, Math.round(overlay.layoutParams.width * factor)));
        overlay.layoutParams.height = Math.max(overlay.dp(72), Math.min(screen.y - overlay.layoutParams.y, Math.round(overlay.layoutParams.height * factor)));
        overlay.windowManager.updateViewLayout(overlay.overlayLayout, overlay.layoutParams);
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        service.restartRefresh();
    }
}
