/*
 * Forwards clipboard changes to the input method service by posting an ImeActionTask with argument
 * 2 onto its compose view, so the task runs on that view's UI thread.
 */
package unnamed;

import android.content.ClipboardManager;

import com.tortano.keyboard.ime.TortaNoImeService;

public final class ClipboardChangeListener implements ClipboardManager.OnPrimaryClipChangedListener {
    public final TortaNoImeService service;

    public ClipboardChangeListener(TortaNoImeService service) {
        this.service = service;
    }

    @Override
    public void onPrimaryClipChanged() {
        // Refresh only while the input view exists and is shown.
        if (service.composeView != null && service.isInputViewShown()) {
            service.composeView.post(new ImeActionTask(service, 2));
        }
    }
}
