/*
 * On each insets dispatch, takes the larger of the navigation-bar and mandatory-gesture bottom
 * insets, stores it as the service's bottomInset and passes it with the bar to applyPanelPadding.
 * The insets are returned as received, so dispatch continues with them unchanged.
 */
package unnamed;

import android.graphics.Insets;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;
import android.widget.LinearLayout;

import com.tortano.keyboard.ime.TortaNoImeService;

public final class InsetsBottomListener implements View.OnApplyWindowInsetsListener {
    public final TortaNoImeService service;
    public final LinearLayout bottomBar;

    public InsetsBottomListener(TortaNoImeService service, LinearLayout bottomBar) {
        this.service = service;
        this.bottomBar = bottomBar;
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        int rawBottom;
        // API 30 and up read typed insets; older versions use the system window inset, raised to
        // the gesture inset from API 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Insets nav = insets.getInsets(WindowInsets.Type.navigationBars());
            Insets gest = insets.getInsets(WindowInsets.Type.mandatorySystemGestures());
            rawBottom = Math.max(nav.bottom, gest.bottom);
        } else {
            //noinspection deprecation
            rawBottom = insets.getSystemWindowInsetBottom();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Insets gestureInsets = insets.getMandatorySystemGestureInsets();
                rawBottom = Math.max(rawBottom, gestureInsets.bottom);
            }
        }

        service.bottomInset = rawBottom;
        service.applyPanelPadding(bottomBar, rawBottom);
        return insets;
    }
}
