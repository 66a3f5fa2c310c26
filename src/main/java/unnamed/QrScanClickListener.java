/*
 * Click listener for the QR scan screen, chosen by action. Actions 0 and 1 both finish the
 * activity and remove its task, and any other value starts the image picker.
 */
package unnamed;

import android.view.View;

import com.tortano.keyboard.qr.QrScanActivity;

public final class QrScanClickListener implements View.OnClickListener {

    public final int action;
    public final QrScanActivity activity;

    public QrScanClickListener(QrScanActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0 -> {
                QrScanActivity activity = this.activity;
                activity.finishAndRemoveTask();
            }
            case 1 -> {
                QrScanActivity activity = this.activity;
                activity.finishAndRemoveTask();
            }
            default -> {
                QrScanActivity activity = this.activity;
                activity.startImagePicker();
            }
        }
    }
}
