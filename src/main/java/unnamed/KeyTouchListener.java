/*
 * Touch handling for one key view. DOWN presses the view, optionally clicks and vibrates, and
 * schedules repeatTask on the service handler. MOVE outside the slop margin, UP and CANCEL each
 * unschedule it. longPressed and cancelled are single-element arrays, so the listener shares their
 * state by reference with whoever built it.
 */
package unnamed;

import android.media.AudioManager;
import android.os.Handler;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import com.tortano.keyboard.ime.TortaNoImeService;

public final class KeyTouchListener implements View.OnTouchListener {
	public final TortaNoImeService service;
	public final DeferredAction repeatTask;
	public final boolean[] longPressed;
	public final boolean[] cancelled;
	public final int touchSlop;

	public KeyTouchListener(TortaNoImeService service, DeferredAction repeatTask, boolean[] longPressed, boolean[] cancelled, int touchSlop) {
		this.service = service;
		this.repeatTask = repeatTask;
		this.longPressed = longPressed;
		this.cancelled = cancelled;
		this.touchSlop = touchSlop;
	}

	@Override
	public final boolean onTouch(View view, MotionEvent event) {
		Handler handler = service.handler;
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			// Clears any repeat still pending from an earlier press so that only one is ever
			// queued.
			handler.removeCallbacks(this.repeatTask);
			this.longPressed[0] = false;
			this.cancelled[0] = false;
			view.setPressed(true);
			if (service.keySoundEnabled) {
				AudioManager audioManager = service.audioManager;
				if (audioManager != null) {
					audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK, 0.55F);
				}
			}

			if (service.hapticEnabled) {
				view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_PRESS);
			}

			// If UP arrives before DEFAULT_TIMEOUT_MS, its removeCallbacks stops this task from
			// running.
			handler.postDelayed(this.repeatTask, TortaNoImeService.DEFAULT_TIMEOUT_MS);
			return true;
		} else {
			float x;
			boundsCheck:
			{
				if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
					x = event.getX();
					// With a slop of 10 and a 100 px wide view, x from -10 to 110 keeps the press
					// alive. A value of 111 cancels it.
					int slop = this.touchSlop;
					// Moving outside the view plus the slop margin cancels the press.
					if (x >= -slop && event.getY() >= -slop && event.getX() <= (float) (view.getWidth() + slop) && event.getY() <= (float) (view.getHeight() + slop)) {
						break boundsCheck;
					}

					this.cancelled[0] = true;
					handler.removeCallbacks(this.repeatTask);
					view.setPressed(false);
				}
			}

			if (event.getActionMasked() == MotionEvent.ACTION_UP) {
				handler.removeCallbacks(this.repeatTask);
				view.setPressed(false);
				// A tap becomes a click only when neither flag was raised during this gesture.
				if (!this.longPressed[0] && !this.cancelled[0]) {
					view.performClick();
				}

				// cancelled is left as it is here; the next DOWN clears it.
				this.longPressed[0] = false;
				return true;
			} else {
				if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
					handler.removeCallbacks(this.repeatTask);
					view.setPressed(false);
					this.cancelled[0] = true;
					this.longPressed[0] = false;
				}

				// Every event, whatever its action, is consumed so the view gets the whole
				// gesture.
				return true;
			}
		}
	}
}
