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
        LensOverlayService s = service;
        Point screen = new Point();
        s.windowManager.getDefaultDisplay().getSize(screen);
        float factor = detector.getScaleFactor();
        s.layoutParams.width = Math.max(s.dp(180), Math.min(screen.x - s.layoutParams.x, Math.round(s.layoutParams.width * factor)));
        s.layoutParams.height = Math.max(s.dp(72), Math.min(screen.y - s.layoutParams.y, Math.round(s.layoutParams.height * factor)));
        s.windowManager.updateViewLayout(s.overlayLayout, s.layoutParams);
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
