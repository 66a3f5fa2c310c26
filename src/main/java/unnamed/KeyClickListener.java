/*
 * Handles a key tap by passing the key and its character, after the service's applyCase, to
 * handleCandidateTap. Both branches of kind currently do the same thing.
 */
package unnamed;

import android.view.View;

import com.tortano.keyboard.ime.TortaNoImeService;

public final class KeyClickListener implements View.OnClickListener {
    public final int kind;
    public final TortaNoImeService service;
    public final AutoSizeButton key;
    public final char character;

    public KeyClickListener(TortaNoImeService service, AutoSizeButton key, char character, int kind) {
        this.kind = kind;
        this.service = service;
        this.key = key;
        this.character = character;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (kind) {
            case 0: {
                service.handleCandidateTap(key, service.applyCase(character));
                return;
            }
            default: {
                service.handleCandidateTap(key, service.applyCase(character));
                return;
            }
        }
    }
}
