/*
 * Carries an encoding result: raw bytes, a label and text, an optional entry list, dimensions and
 * flags. It also has settable minimum and maximum sizes and a tag.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class EncodedData {
    public final byte[] data;
    public final String label;
    public final String text;
    public final int width;
    public final int height;
    public final List entries;
    public final int flags;
    public Integer minSize;
    public Integer maxSize;
    public Object tag;

    public EncodedData(String label, String text, byte[] data) {
        // The short form leaves entries null, sets width and height to -1 and flags to 0.
        this(data, label, null, text, -1, -1, 0);
    }

    /**
     * Parameter order puts height before width.
     */
    public EncodedData(byte[] data, String label, ArrayList entries, String text,
            int height, int width, int flags) {
        this.data = data;
        this.label = label;
        this.entries = entries;
        this.text = text;
        this.width = width;
        this.height = height;
        this.flags = flags;
    }
}
