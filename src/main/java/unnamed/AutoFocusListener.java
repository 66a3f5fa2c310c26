package unnamed;

import android.hardware.Camera;

/** Camera.AutoFocusCallback that posts the follow-up step to the owner's handler once focusing ends. */
public final class AutoFocusListener implements Camera.AutoFocusCallback {
    public final PendingAction action;

    public AutoFocusListener(PendingAction action) {
        this.action = action;
    }

    @Override
    public final void onAutoFocus(boolean success, Camera camera) {
        // The success flag is ignored. The follow-up is posted to the owner's handler whether
        // focusing worked or not.
        action.handler.post(new DispatchRunnable(0,  this));
    }

}
