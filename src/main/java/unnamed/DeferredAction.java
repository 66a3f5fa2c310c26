package unnamed;

import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.Toast;

import com.tortano.keyboard.ime.TortaNoImeService;

/**
 * Work posted for later. Mode 0 turns caps lock on after a long press, mode 2 delivers a restored
 * pairing message and any other mode delivers a failed result.
 */
public final class DeferredAction implements Runnable {
    // 0: enable caps lock after a long press, 2: deliver a result, otherwise: deliver a failed result
    public final int mode;
    public final TortaNoImeService service;
    public final Object first;
    public final Object second;

    public DeferredAction(TortaNoImeService service, Object first, Object second, int mode) {
        this.mode = mode;
        this.service = service;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                boolean[] handled = (boolean[]) first;
                View view = (AutoSizeButton) second;
                TortaNoImeService s = service;
                // Marked through the shared one-element array, so the code that posted this can
                // see it ran.
                handled[0] = true;
                s.autoCapPending = true;
                // Caps lock also sets shifted, so both flags read as on.
                s.settings.trimOutput = true;
                s.settings.compactOutput = true;
                if (s.hapticEnabled) {
                    view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                }
                Toast.makeText(s, "Caps Lock on", Toast.LENGTH_SHORT).show();
                // Labels are refreshed after the state changes, so the keys show upper case.
                s.refreshKeyLabels();
                return;
            }
            case 2: {
                // second holds the status label and the rebuilt message.
                Object[] result = (Object[]) second;
                service.onPairingMessageRestored((UuidLabel) first, (String) result[0], (QrEncoder) result[1], null);
                return;
            }
            default: {
                UuidLabel key = (UuidLabel) first;
                Exception err = (Exception) second;
                // A failure carries no result values, only the error.
                service.onPairingMessageRestored(key, null, null, err);
                return;
            }
        }
    }
}
