package unnamed;

import android.widget.TextView;

import com.tortano.keyboard.lens.LensOverlayService;

public final class TextSizeUpdater implements Runnable {
    public final LensOverlayService me;
    public final int size;

    public TextSizeUpdater(final LensOverlayService me, int size) {
        this.me   = me;
        this.size = size;
    }

    @Override
    public void run() {
        final TextView t = me.textView;
        // The view may not exist yet, or may already be gone; the update is then skipped.
        if (t == null)
            return;
        // The size is in scaled pixels, the default unit of setTextSize.
        t.setTextSize(this.size);
    }
}
