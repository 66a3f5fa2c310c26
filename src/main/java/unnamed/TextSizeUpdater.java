/*
 * Applies a stored text size to the lens overlay's text view when run, and does nothing if the
 * service has no text view at that moment.
 */
package unnamed;

import android.widget.TextView;

import com.tortano.keyboard.lens.LensOverlayService;

public final class TextSizeUpdater implements Runnable {
    public final LensOverlayService service;
    public final int size;

    public TextSizeUpdater(final LensOverlayService service, int size) {
        this.service = service;
        this.size = size;
    }

    @Override
    public void run() {
        final TextView textView = service.textView;
        if (textView == null)
            return;
        // A plain number passed to setTextSize is read as scaled pixels (sp).
        textView.setTextSize(this.size);
    }
}
