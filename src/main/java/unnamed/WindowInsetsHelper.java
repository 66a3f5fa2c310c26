package unnamed;

import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;

// Sets light system bar appearance through the insets controller and the decor view flags.
public final class WindowInsetsHelper extends AppState {
    public final WindowInsetsController insetsController;
    public final Window window;

    public WindowInsetsHelper(Window window) {
        super();
        // Reading the controller dereferences window, so construction needs a non-null window.
        this.insetsController = window.getInsetsController();
        this.window = window;
    }

    @Override
    public final void setLightNavigationBars(boolean light) {
        Window window = this.window;
        if (light) {
            if (window != null) {
                View decorView = window.getDecorView();
                // The decor flags and the insets controller are both updated.
                decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            }
            SystemBarsAppearance.setLightNavigationBars(insetsController);
        } else {
            if (window != null) {
                View decorView = window.getDecorView();
                // Only the light navigation bar flag is cleared; the other flags are kept.
                decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            }
            SystemBarsAppearance.clearLightNavigationBars(insetsController);
        }
    }

    @Override
    public final void setLightStatusBars(boolean light) {
        Window window = this.window;
        if (light) {
            if (window != null) {
                View decorView = window.getDecorView();
                decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
            SystemBarsAppearance.setLightStatusBars(insetsController);
        } else {
            if (window != null) {
                View decorView = window.getDecorView();
                // Only the light status bar flag is cleared.
                decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
            SystemBarsAppearance.clearLightStatusBars(insetsController);
        }
    }
}
