/*
 * Hands the result of decoding a QR picture to the scan activity. It shows an error message when
 * decoding failed or found no code, and otherwise passes the value to handleInvite.
 */
package unnamed;

import com.tortano.keyboard.demo.R;
import com.tortano.keyboard.qr.QrScanActivity;

public final class QrDecodeTask implements Runnable {
    public final QrScanActivity activity;
    public final boolean decodeFailed;
    public final String rawValue;

    public QrDecodeTask(QrScanActivity activity, boolean decodeFailed, String rawValue) {
        this.activity = activity;
        this.decodeFailed = decodeFailed;
        this.rawValue = rawValue;
    }

    @Override
    public void run() {
        QrScanActivity activity = this.activity;
        // The activity may have closed while decoding ran, and then nothing is touched.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        // The pending image is cleared in both outcomes.
        activity.pendingImageUri = null;
        if (decodeFailed || rawValue == null) {
            // decodeFailed takes precedence over a null value. A failure shows the
            // unreadable-picture text, and a null value alone shows the no-code text.
            activity.showErrorLayout(activity.getString(decodeFailed ? R.string.qr_picture_unreadable : R.string.qr_no_code));
        } else {
            activity.handleInvite(rawValue, true);
        }
    }
}
