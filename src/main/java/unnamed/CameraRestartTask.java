/*
 * Runs a deferred step for a barcode scanner view owned by MainActivity, with the step picked by
 * action. Action 0 shows the no-camera fallback while the activity is neither finishing nor
 * destroyed. Any other action resumes the scanner, but only when the keyboard is enabled, the view
 * is attached and CAMERA is granted. Both paths do nothing if the activity's barcodeView is no
 * longer this exact view.
 */
package unnamed;

import android.content.pm.PackageManager;

import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.tortano.keyboard.app.MainActivity;

public final class CameraRestartTask implements Runnable {
    public final int action;
    public final MainActivity activity;
    public final DecoratedBarcodeView view;

    public CameraRestartTask(MainActivity activity, DecoratedBarcodeView view, int action) {
        this.action = action;
        this.activity = activity;
        this.view = view;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.action) {
            case 0: {
                MainActivity mainActivity = this.activity;
                // The identity check drops a task whose view was replaced before it ran, so an old
                // view never changes what the screen shows.
                if (!mainActivity.isFinishing() && !mainActivity.isDestroyed() && mainActivity.barcodeView == this.view) {
                    mainActivity.showNoCameraFallback();
                }
                return;
            }
            default: {
                MainActivity mainActivity = this.activity;
                // Restarts only while the keyboard is enabled, the view is attached and CAMERA is
                // granted.
                if (mainActivity.keyboardEnabled && mainActivity.barcodeView == this.view && this.view.isAttachedToWindow() && mainActivity.checkSelfPermission("android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED) {
                    this.view.resume();
                    return;
                }
                return;
            }
        }
    }
}
