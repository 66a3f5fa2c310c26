package unnamed;

import android.view.HapticFeedbackConstants;

/**
 * kind selects the body: 0 scrolls the caret into view, and any other value runs the long-press
 * caret drag.
 */
public final class ViewTask implements Runnable {
	public final int kind;
	public final CaretTextView view;

	/**
	 * Creates the task with a discriminator selecting the runnable body.
	 */
	public ViewTask(CaretTextView view, int kind) {
		this.kind = kind;
		this.view = view;
	}

	@Override
	public final void run() {
		int kind = this.kind;
		CaretTextView view = this.view;
		switch (kind) {
		case 0:
			view.scrollCaretIntoView();
			break;
		default:
			// Long press while touching: start dragging the caret.
			if (view.touchActive && view.editingEnabled && view.composing && !view.moved) {
				view.dragging = true;
				if (view.getParent() != null) {
					// Keeps parents from intercepting the touch so the drag continues.
					view.getParent().requestDisallowInterceptTouchEvent(true);
				}

				view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
				view.moveCaretTo(view.touchX, view.touchY);
			}
		}

	}
}
