/*
 * Sets light or dark system-bar icons through the window's decor view, one system UI flag each for
 * the status bar and the navigation bar. The other visibility flags are left as they were.
 */
package unnamed;

import android.view.View;
import android.view.Window;

/** Light system bars before API 30, through the decor view's system UI flags. */
public final class LegacyInsetsController extends AppState {
    public final Window window;

    public LegacyInsetsController(Window window) {
        super();
        this.window = window;
    }

    @Override
    public final void setLightStatusBars(boolean light) {
        setFlag(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, light);
    }

    @Override
    public final void setLightNavigationBars(boolean light) {
        setFlag(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR, light);
    }

    /**
     * Turns one visibility bit on or off and leaves every other bit as it was.
     */
    public final void setFlag(int flag, boolean on) {
        View decorView = window.getDecorView();
        int flags = decorView.getSystemUiVisibility();
        // With flags 0x0010 and flag 0x2000, on gives 0x2010 and off gives 0x0010, so the other
        // bar's bit is never cleared by mistake.
        decorView.setSystemUiVisibility(on ? flags | flag : flags & ~flag);
    }
}
