package unnamed;

import android.content.Intent;

/**
 * Kind 0 just closes the activity; any other kind reports a scan timeout before the host's a()
 * runs.
 */
public final class FinishOrTimeoutRunnable implements Runnable {

    public final int kind;
    public final CaptureManager host;

    public FinishOrTimeoutRunnable(CaptureManager host, int kind) {
        this.kind = kind;
        this.host = host;
    }

    @Override
    public final void run() {
        CaptureManager host = this.host;
        switch (this.kind) {
            case 0 -> {
                host.activity.finish();
            }
            default -> {
                Intent intent = new Intent("com.google.zxing.client.android.SCAN");
                intent.putExtra("TIMEOUT", true);
                // Result code 0 is the cancelled code; the TIMEOUT extra lets the caller tell a
                // timeout from a user cancel.
                host.activity.setResult(0, intent);
                host.a();
            }
        }
    }
}
