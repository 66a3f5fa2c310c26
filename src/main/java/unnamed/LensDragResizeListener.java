/*
 * Touch listener for a floating overlay window: kind 0 drags the window, and any other kind
 * resizes it. On ACTION_DOWN each kind takes a snapshot of the window's position or size, plus the
 * raw pointer coordinates. On ACTION_MOVE it applies the pointer's movement to that snapshot and
 * pushes the result with updateViewLayout. On ACTION_UP or ACTION_CANCEL it calls restartRefresh.
 * The same start fields are reused by both kinds: they hold position when dragging and size when
 * resizing.
 */
package unnamed;

import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.tortano.keyboard.lens.LensOverlayService;

public final class LensDragResizeListener implements View.OnTouchListener {
    public final int kind;
    /**
     * Window x at touch-down when dragging; window width at touch-down when resizing.
     */
    public int startX;
    public float startRawX;
    public float startRawY;
    /**
     * Window y at touch-down when dragging; window height at touch-down when resizing.
     */
    public int startY;
    public final LensOverlayService service;

    public LensDragResizeListener(LensOverlayService service, int kind) {
        this.kind = kind;
        this.service = service;
    }

    @Override // android.view.View.OnTouchListener
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        boolean consumed = true;
        switch (this.kind) {
            case 0:
                LensOverlayService lensOverlayService = this.service;
                // The scale detector sees every event first, so pinch gestures keep working; moves
                // are skipped while it is scaling or while more than one pointer is down.
                lensOverlayService.scaleDetector.onTouchEvent(motionEvent);
                // Moves are applied as offsets from this snapshot, so the window follows the finger
                // without jumping.
                if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    this.startX = lensOverlayService.layoutParams.x;
                    this.startY = lensOverlayService.layoutParams.y;
                    this.startRawX = motionEvent.getRawX();
                    this.startRawY = motionEvent.getRawY();
                } else if (motionEvent.getActionMasked() == MotionEvent.ACTION_MOVE && motionEvent.getPointerCount() == 1 && !lensOverlayService.scaleDetector.isInProgress()) {
                    // For example, a start x of 100 and a finger moving from raw x 300 to 340
                    // gives 140. clampPosition then adjusts the position before the window is
                    // updated.
                    lensOverlayService.layoutParams.x = this.startX + Math.round(motionEvent.getRawX() - this.startRawX);
                    lensOverlayService.layoutParams.y = this.startY + Math.round(motionEvent.getRawY() - this.startRawY);
                    lensOverlayService.clampPosition();
                    lensOverlayService.windowManager.updateViewLayout(lensOverlayService.overlayLayout, lensOverlayService.layoutParams);
                } else if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP || motionEvent.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    lensOverlayService.restartRefresh();
                }
                // The drag kind consumes every event, including the first ACTION_DOWN, so the rest
                // of the gesture is delivered to it.
                return true;
            default:
                LensOverlayService overlayService = this.service;
                if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    this.startX = overlayService.layoutParams.width;
                    this.startY = overlayService.layoutParams.height;
                    this.startRawX = motionEvent.getRawX();
                    this.startRawY = motionEvent.getRawY();
                } else {
                    if (motionEvent.getActionMasked() == MotionEvent.ACTION_MOVE) {
                        Point point = new Point();
                        overlayService.windowManager.getDefaultDisplay().getSize(point);
                        // Width is capped at the space from the window's x to the display's right
                        // edge, then raised to at least 180dp. Because max is applied last, the
                        // 180dp minimum wins when less space is left. For example, display width
                        // 1080, x 200, start width 600 and a drag of +400 gives min(880, 1000) =
                        // 880.
                        overlayService.layoutParams.width = Math.max(overlayService.dp(180), Math.min(point.x - overlayService.layoutParams.x, this.startX + Math.round(motionEvent.getRawX() - this.startRawX)));
                        // Height follows the same rule, with the display's bottom edge as the cap
                        // and 72dp as the minimum.
                        overlayService.layoutParams.height = Math.max(overlayService.dp(72), Math.min(point.y - overlayService.layoutParams.y, this.startY + Math.round(motionEvent.getRawY() - this.startRawY)));
                        overlayService.windowManager.updateViewLayout(overlayService.overlayLayout, overlayService.layoutParams);
                    } else if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP || motionEvent.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                        overlayService.restartRefresh();
                    } else {
                        // Other actions, such as a second pointer going down, are not consumed by
                        // the resize kind.
                        consumed = false;
                        return consumed;
                    }
                    consumed = true;
                }
                return consumed;
        }
    }
}
