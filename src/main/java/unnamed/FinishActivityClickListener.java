package unnamed;

import android.content.DialogInterface;

/**
 * Closes the host's activity whichever dialog button was pressed.
 */
public final class FinishActivityClickListener implements DialogInterface.OnClickListener {
    public final CaptureController host;

    public FinishActivityClickListener(CaptureController host) {
        this.host = host;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        host.activity.finish();
    }
}
