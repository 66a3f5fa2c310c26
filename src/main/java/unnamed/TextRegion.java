/*
 * Pairs a text string with a Rect bounds, both stored as passed in.
 */
package unnamed;

import android.graphics.Rect;

public final class TextRegion {
    public final String text;
    public final Rect bounds;

    public TextRegion(String text, Rect bounds) {
        this.text = text;
        this.bounds = bounds;
    }
}
