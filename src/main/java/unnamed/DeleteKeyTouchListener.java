package unnamed;

import android.media.AudioManager;
import android.os.SystemClock;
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
        TortaNoImeService s = this.service;
        int action = event.getActionMasked();
        boolean handled;
        if (action == MotionEvent.ACTION_DOWN) {
            // Drops any earlier press before this key takes over.
            s.cancelKeyPress();
            handled = s.handlingKey;
            if (handled) {
                AudioManager audioManager = s.audioManager;
                if (audioManager != null) {
                    // Effect 0 is the key click, played at 0.55 volume only when handlingKey is
                    // set.
                    audioManager.playSoundEffect(0, 0.55f);
                }
            }
            if (s.hapticEnabled) {
                // 3 is the keyboard-tap haptic constant.
                view.performHapticFeedback(3);
            }
            view.setPressed(true);
            s.currentKeyView = view;
            // Only the first pointer is tracked; moves look it up by this id.
            s.activePointerId = event.getPointerId(0);
            s.lastEventTime = SystemClock.elapsedRealtime();
            s.isSpaceHeld = !s.encryptionSettings.compact && (s.hasTypedText() || s.canShowSuggestions());
            s.handler.postDelayed(s.hidePreviewTask, 360L);
            return true;
        } else if (action == MotionEvent.ACTION_MOVE) {
            int pointerIndex = event.findPointerIndex(s.activePointerId);
            int slop = ViewConfiguration.get(s).getScaledTouchSlop();
            if (s.currentKeyView == view) {
                // A lost pointer or one beyond the view grown by touch slop cancels, e.g. width
                // 100 and slop 8 allow x in [-8, 108).
                if (pointerIndex < 0
                        || event.getX(pointerIndex) < -slop
                        || event.getX(pointerIndex) >= view.getWidth() + slop
                        || event.getY(pointerIndex) < -slop
                        || event.getY(pointerIndex) >= view.getHeight() + slop) {
                    s.cancelKeyPress();
                    return true;
                }
                return true;
            }
            return true;
        } else if (action == MotionEvent.ACTION_CANCEL
                || action == MotionEvent.ACTION_POINTER_DOWN
                || action == MotionEvent.ACTION_POINTER_UP) {
            if (s.currentKeyView == view) {
                s.cancelKeyPress();
            }
            return true;
        } else if (action == MotionEvent.ACTION_UP) {
            if (s.currentKeyView == view) {
                // Read before clearPressState so the click decision uses the value at release.
                boolean inputStarted = s.inputStarted;
                s.cancelKeyPress();
                if (!inputStarted) {
                    view.performClick();
                }
            }
            return true;
        }
        // Every event is consumed, including unlisted actions.
        return true;
    }
}
