/*
 * Handles touches on the delete key by tracking one pointer from press to release, keeping the
 * press state in fields of the input service. A press plays optional sound and haptic feedback,
 * records the view, pointer and time, and schedules a delayed task on the service handler. Moving
 * out of bounds, a second pointer or a cancel ends the press through cancelKeyPress. A release on
 * the pressed view clicks it.
 */
package unnamed;

import android.media.AudioManager;
import android.os.SystemClock;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.tortano.keyboard.ime.TortaNoImeService;

/**
 * Touch handling for the delete key: press feedback, cancelling when the touch slides off or
 * extra pointers arrive, and a click on release.
 */
public final class DeleteKeyTouchListener implements View.OnTouchListener {
    public final TortaNoImeService service;

    public DeleteKeyTouchListener(TortaNoImeService service) {
        this.service = service;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int action = event.getActionMasked();
        boolean handled;
        if (action == MotionEvent.ACTION_DOWN) {
            // Clears any press still in progress before this one takes over the shared press
            // state.
            service.cancelKeyPress();
            handled = service.keySoundEnabled;
            if (handled) {
                AudioManager audioManager = service.audioManager;
                if (audioManager != null) {
                    // The key click is played at 0.55 volume only when keySoundEnabled is set.
                    audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK, 0.55f);
                }
            }
            if (service.hapticEnabled) {
                view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
            }
            view.setPressed(true);
            service.currentKeyView = view;
            service.activePointerId = event.getPointerId(0);
            service.lastEventTime = SystemClock.elapsedRealtime();
            service.isSpaceHeld = !service.encryptionSettings.compact && (service.hasTypedText() || service.canOfferClipboard());
            service.handler.postDelayed(service.hidePreviewTask, 360L);
            return true;
        } else if (action == MotionEvent.ACTION_MOVE) {
            // findPointerIndex returns -1 once the tracked pointer is gone, and that counts as
            // leaving the key.
            int pointerIndex = event.findPointerIndex(service.activePointerId);
            int slop = ViewConfiguration.get(service).getScaledTouchSlop();
            // Moves on a view other than the one pressed are ignored.
            if (service.currentKeyView == view) {
                // Bounds are widened by the touch slop on every side: with width 120 and slop 8,
                // an x from -8 up to but not including 128 keeps the press.
                if (pointerIndex < 0
                        || event.getX(pointerIndex) < -slop
                        || event.getX(pointerIndex) >= view.getWidth() + slop
                        || event.getY(pointerIndex) < -slop
                        || event.getY(pointerIndex) >= view.getHeight() + slop) {
                    service.cancelKeyPress();
                    return true;
                }
                return true;
            }
            return true;
        } else if (action == MotionEvent.ACTION_CANCEL
                || action == MotionEvent.ACTION_POINTER_DOWN
                || action == MotionEvent.ACTION_POINTER_UP) {
            // Extra fingers going down or up, or a system cancel, end the press without a click.
            if (service.currentKeyView == view) {
                service.cancelKeyPress();
            }
            return true;
        } else if (action == MotionEvent.ACTION_UP) {
            if (service.currentKeyView == view) {
                // Read before cancelKeyPress so the click decision uses the value at release.
                boolean inputStarted = service.inputStarted;
                service.cancelKeyPress();
                if (!inputStarted) {
                    view.performClick();
                }
            }
            return true;
        }
        // Every action returns true, which consumes the whole gesture so its later events keep
        // arriving here.
        return true;
    }
}
