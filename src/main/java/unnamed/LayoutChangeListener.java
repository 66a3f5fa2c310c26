/*
 * Asks the keyboard service to lay out its toolbar's action buttons again, but only when the
 * view's width changes.
 */
package unnamed;

import android.view.View;

import com.tortano.keyboard.ime.TortaNoImeService;

/** Lays the toolbar buttons out again when the toolbar changes size. */
public final class LayoutChangeListener implements View.OnLayoutChangeListener {
    public final TortaNoImeService service;

    public LayoutChangeListener(TortaNoImeService service) {
        this.service = service;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Only the width is compared, so a height change alone, or a move that keeps the width,
        // does nothing: left 0→10 with right 100→110 keeps width 100 and skips the relayout.
        if (right - left != oldRight - oldLeft) {
            service.layoutActionButtons();
        }
    }
}
