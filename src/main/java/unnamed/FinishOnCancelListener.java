package unnamed;

import android.content.DialogInterface;

public final class FinishOnCancelListener implements DialogInterface.OnCancelListener {
  public final CaptureManager captureManager;

  public FinishOnCancelListener(CaptureManager captureManager) {
    this.captureManager = captureManager;
  }

  @Override
  public final void onCancel(DialogInterface dialog) {
    // Cancelling the dialog finishes the whole capture activity, not just the dialog.
    captureManager.activity.finish();
  }
}
