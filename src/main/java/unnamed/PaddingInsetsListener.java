/*
 * Pads a view by its base padding plus the window insets each time insets are dispatched, so
 * content clears system bars, cutouts and mandatory gesture areas. Each side takes the larger of
 * the bar inset and the gesture inset rather than their sum. The insets are returned unconsumed,
 * so child views still receive them.
 */
package unnamed;

import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

public final class PaddingInsetsListener implements View.OnApplyWindowInsetsListener {
    // Base padding; the insets are added to it.
    public final int paddingLeft;
    public final int paddingTop;
    public final int paddingRight;
    public final int paddingBottom;

    public PaddingInsetsListener(int left, int top, int right, int bottom) {
        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;
    }

    @Override
    public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
        int l;
        int t;
        int r;
        int b;
        // API 30 and later read typed insets in one call; earlier versions use the system-window
        // getters and add gesture insets only from API 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Larger of the system-bar/cutout insets and the mandatory system gesture insets.
            android.graphics.Insets bars = insets.getInsets(
                    WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            android.graphics.Insets gestures = insets.getInsets(WindowInsets.Type.mandatorySystemGestures());
            l = Math.max(bars.left, gestures.left);
            t = Math.max(bars.top, gestures.top);
            r = Math.max(bars.right, gestures.right);
            b = Math.max(bars.bottom, gestures.bottom);
        } else {
            l = insets.getSystemWindowInsetLeft();
            t = insets.getSystemWindowInsetTop();
            r = insets.getSystemWindowInsetRight();
            b = insets.getSystemWindowInsetBottom();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            android.graphics.Insets gestures = insets.getMandatorySystemGestureInsets();
                l = Math.max(l, gestures.left);
                t = Math.max(t, gestures.top);
                r = Math.max(r, gestures.right);
                b = Math.max(b, gestures.bottom);
            }
        }
        // Adding to the stored base rather than the current padding keeps repeated dispatches from
        // piling up; for example, base bottom 16, bar 48 and gesture 60 give a bottom padding of
        // 76.
        v.setPadding(paddingLeft + l, paddingTop + t, paddingRight + r, paddingBottom + b);
        return insets;
    }
}
