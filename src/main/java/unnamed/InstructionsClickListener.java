package unnamed;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.tortano.keyboard.app.InstructionsActivity;
import com.tortano.keyboard.app.MainActivity;
import com.tortano.keyboard.lens.LensAccessibilityService;
import com.tortano.keyboard.lens.LensOverlayService;

/**
 * Setup guide buttons. kind 0 closes the guide, 1 opens the keyboard settings, 2 shows the input
 * method picker, 3 starts the Lens when it is ready and otherwise opens the app's Lens setup.
 */
public final class InstructionsClickListener implements View.OnClickListener {
    public final InstructionsActivity activity;
    public final int kind;

    public InstructionsClickListener(InstructionsActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
        case 0:
            activity.finish();
            break;
        case 1:
            activity.startActivity(new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS));
            break;
        case 2:
            ((InputMethodManager) activity.getSystemService("input_method")).showInputMethodPicker();
            break;
        default:
            // The same three conditions that make refreshSetupStatus show the step as done.
            if (AppState.isLensEnabled(activity) && LensAccessibilityService.isConnected() && Settings.canDrawOverlays(activity)) {
                activity.startForegroundService(new Intent(activity, LensOverlayService.class));
            } else {
                activity.startActivity(MainActivity.createInternalIntent(activity, "com.tortano.keyboard.OPEN_LENS"));
            }
        }
    }
}
