/*
 * Wraps a LegalActivity call as a Runnable for later execution. kind 0 shows the notice list, and
 * any other value, not just 1, shows the legal page.
 */
package unnamed;

import com.tortano.keyboard.app.LegalActivity;

// Runs one of two LegalActivity actions, chosen by kind.
public final class LegalActivityTask implements Runnable {
    public final int kind;
    public final LegalActivity activity;

    public LegalActivityTask(LegalActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                activity.showNoticeList();
                break;
            default:
                activity.showLegalPage();
                break;
        }
    }
}
