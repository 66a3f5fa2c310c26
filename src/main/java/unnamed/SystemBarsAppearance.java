/*
 * Thin wrappers over WindowInsetsController.setSystemBarsAppearance. Each passes a mask that
 * limits the change to one light-bar flag and leaves the other flag as it was.
 */
package unnamed;

import android.view.WindowInsetsController;

/**
 * Helpers for the light status and navigation bar appearance flags.
 */
public abstract class SystemBarsAppearance {
    /**
     * The mask is the navigation flag, so only that bit of appearance takes effect; passing
     * APPEARANCE_LIGHT_STATUS_BARS alone clears light navigation bars.
     */
    public static void setAppearance(WindowInsetsController controller, int appearance) {
        controller.setSystemBarsAppearance(appearance, WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
    }
    public static void clearLightStatusBars(WindowInsetsController controller) {
        controller.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
    }

    public static void setLightStatusBars(WindowInsetsController controller) {
        controller.setSystemBarsAppearance(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
    }

    public static void setLightNavigationBars(WindowInsetsController controller) {
        controller.setSystemBarsAppearance(WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS, WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
    }
    public static void clearLightNavigationBars(WindowInsetsController controller) {
        controller.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
    }

}
