/*
 * When the watched view detaches from its window, removes the pending callback from the service's
 * handler and sets detached[0]. Because the one-element array is shared, the code that passed it
 * in sees the flag change; attaching does nothing.
 */
package unnamed;

import android.view.View;

import com.tortano.keyboard.ime.TortaNoImeService;

public final class ViewDetachListener implements View.OnAttachStateChangeListener {
    public final TortaNoImeService service;
    public final DeferredAction callback;
    public final boolean[] detached;

    public ViewDetachListener(TortaNoImeService service, DeferredAction callback,
            boolean[] detached) {
        this.service = service;
        this.callback = callback;
        this.detached = detached;
    }

    @Override
    public final void onViewAttachedToWindow(View view) {
    }

    @Override
    public final void onViewDetachedFromWindow(View view) {
        service.handler.removeCallbacks(callback);
        detached[0] = true;
    }
}
