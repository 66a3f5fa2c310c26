package unnamed;

import android.graphics.Rect;

/**
 * Rates preview sizes against a surface size and places the preview on that surface.
 */
public abstract class RectScorer {

    /**
     * Scores how well a preview size suits the given surface size.
     */
    public abstract float score(Dimension previewSize, Dimension surface);
    /**
     * Returns the rectangle on the surface that the preview is drawn into.
     */
    public abstract Rect bounds(Dimension previewSize, Dimension surface);

}
