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
    public final void setLightNavigationBars(boolean b) {
        Window window = this.window;
        if (b) {
            if (window != null) {
                View decorView = window.getDecorView();
                // Bit 16 is View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR. The decor flags and the
                // insets controller are both updated.
                decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | 16);
            }
            SystemBarsAppearance.setLightNavigationBars(insetsController);
        } else {
            if (window != null) {
                View decorView2 = window.getDecorView();
                // -17 is ~16, so only that bit is cleared and the other flags are kept.
                decorView2.setSystemUiVisibility(decorView2.getSystemUiVisibility() & -17);
            }
            SystemBarsAppearance.clearLightNavigationBars(insetsController);
        }
    }

    @Override
    public final void setLightStatusBars(boolean b) {
        Window window = this.window;
        if (b) {
            if (window != null) {
                View decorView = window.getDecorView();
                // Bit 8192 is View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.
                decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | 8192);
            }
            SystemBarsAppearance.setLightStatusBars(insetsController);
        } else {
            if (window != null) {
                View decorView2 = window.getDecorView();
                // -8193 is ~8192, so only that bit is cleared.
                decorView2.setSystemUiVisibility(decorView2.getSystemUiVisibility() & -8193);
            }
            SystemBarsAppearance.clearLightStatusBars(insetsController);
        }
    }
}
