package unnamed;

import android.os.Bundle;

import com.tortano.keyboard.app.InstructionsActivity;
import com.tortano.keyboard.ime.TortaNoImeService;

/**
 * kind selects the body: 4 restores the setup guide's saved scroll position; 5 (on the keyboard's
 * background executor) rebuilds the pending pairing message of a pairing row and hands it to the
 * main thread.
 */
public final class LoadTask implements Runnable {
    public final Object target;
    public final Object arg;
    public final int kind;

    public LoadTask(Object target, Object arg, int kind) {
        this.target = target;
        this.arg = arg;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (this.kind) {
        case 4:
            ((InstructionsActivity) this.target).scrollView.scrollTo(0, ((Bundle) this.arg).getInt("guide_scroll", 0));
            break;
        case 5: {
            TortaNoImeService svc = (TortaNoImeService) this.target;
            UuidLabel pair = (UuidLabel) this.arg;
            try {
                // "Press to send <step>" names the step still to send; any other status has none.
                String status = svc.pairingStatusLabel(pair);
                QrEncoder restored = status.startsWith("Press to send ")
                        ? svc.buildPairingResend(pair, status.substring(14)) : null;
                svc.handler.post(new DeferredAction(svc, pair, new Object[] {status, restored}, 2));
            } catch (RuntimeException e) {
                svc.handler.post(new DeferredAction(svc, pair, e, 1));
            }
            break;
        }
        }
    }
}
