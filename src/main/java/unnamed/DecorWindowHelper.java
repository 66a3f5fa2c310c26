/*
 * Passes the flag straight to Window.setDecorFitsSystemWindows, an API level 30 method.
 */
package unnamed;

import android.view.Window;

public abstract class DecorWindowHelper {
    public static void setFitsSystemWindows(Window window, boolean fits) {
        window.setDecorFitsSystemWindows(fits);
    }
}
