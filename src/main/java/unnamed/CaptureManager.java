package unnamed;

import android.app.AlertDialog;
import android.os.Handler;

import com.journeyapps.barcodescanner.CaptureActivity;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.tortano.keyboard.demo.R;

public final class CaptureManager {
   public static final int INITIAL_STATE = 0;
   public final CaptureActivity activity;
   public final DecoratedBarcodeView barcodeView;
    public final Handler handler;
    public final InactivityTimer inactivityTimer;
   public final BeepManager beepManager;
   public int lastOrientation = -1;
   public boolean paused = false;
    public boolean active = true;
   public String lastResult = "";
   public boolean destroyed = false;
   public boolean stopped = false;
   public final ScannerState resumeRunnable = new ScannerState(2, this);
   public boolean waiting;

    /**
     * Registers a camera callback on the barcode view and sets up the inactivity timer and beeper,
     * all tied to this activity.
     */
    public CaptureManager(final CaptureActivity activity, final DecoratedBarcodeView barcodeView) {
        this.waiting = false;
        this.activity = activity;
        this.barcodeView = barcodeView;
        barcodeView.getBarcodeView().j.add(new CameraCallbackDispatcher(1, this));
        this.handler = new Handler();
        this.inactivityTimer = new InactivityTimer(activity, new FinishOrTimeoutRunnable(this, 0));
        this.beepManager = new BeepManager(activity);
    }

   public final void onPause() {
       DecoratedBarcodeView barcodeView = this.barcodeView;
      CameraController camera = barcodeView.getBarcodeView().a;
      // Finish right away unless the camera is still open; then wait until it closes.
      if (camera != null && !camera.closed) {
         this.stopped = true;
      } else {
         this.activity.finish();
      }

      barcodeView.b();
      // The inactivity timer is cancelled on every pause, whichever branch ran above.
      this.inactivityTimer.cancel();
   }

   public final void showErrorDialog(String msg) {
      CaptureActivity activity = this.activity;
      if (!activity.isFinishing()) {
         // No dialog once the manager is destroyed or stopped, or while the activity is finishing.
         if (!this.destroyed && !this.stopped) {
            String msgFinal = msg;
            // An empty message falls back to the generic camera-error string.
            if (msg.isEmpty()) {
               msgFinal = activity.getString(R.string.zxing_msg_camera_framework_bug);
            }

             AlertDialog.Builder builder = new AlertDialog.Builder(activity);
             builder.setTitle(activity.getString(R.string.zxing_app_name));
             builder.setMessage(msgFinal);
             // Both the OK button and cancelling the dialog get a listener.
             builder.setPositiveButton(R.string.zxing_button_ok, new FinishActivityClickListener(this));
             builder.setOnCancelListener(new FinishOnCancelListener(this));
             builder.show();
         }
      }
   }
}
