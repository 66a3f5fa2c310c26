package unnamed;

import android.os.Build;
import android.widget.TextView;

public final class TextStyler {
    private TextStyler() {
    }

    /** Marks the view as a heading for accessibility services (API 28 and up). */
    public static void markHeading(TextView view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            view.setAccessibilityHeading(true);
        }
    }
}
