/*
 * Holds one barcode decoding result: its text, raw bytes, result points, barcode format and an
 * optional metadata map that is created on first use.
 */
package unnamed;

import com.google.zxing.BarcodeFormat;

import java.util.EnumMap;
import java.util.Map;

public final class DecodedItem {
    public final String text;

    public final byte[] rawBytes;

    public Point2[] points;

    public final BarcodeFormat format;

    public Map metadata;

    public DecodedItem(String text, byte[] rawBytes, Point2[] points, BarcodeFormat format) {
        this(text, rawBytes, points, format, 0);
    }

    public DecodedItem(String text,
                byte[] rawBytes,
                Point2[] points,
                BarcodeFormat format,
                int timestamp) {
        this.text = text;
        this.rawBytes = rawBytes;
        this.points = points;
        this.format = format;
        this.metadata = null;
        System.currentTimeMillis();
    }

    /**
     * A null map is ignored; the first map is stored itself rather than copied, and later maps are
     * merged into it with putAll, replacing values under the same key.
     */
    public void addMetadata(Map metadata) {
        if (metadata != null) {
            if (this.metadata == null) {
                this.metadata = metadata;
            } else {
                this.metadata.putAll(metadata);
            }
        }
    }

    /**
     * Creates an EnumMap keyed by ResultMetadataType when no map exists yet; otherwise it puts
     * into whatever map addMetadata stored.
     */
    public void putMetadata(ResultMetadataType key, Object value) {
        if (this.metadata == null) {
            this.metadata = new EnumMap(ResultMetadataType.class);
        }
        this.metadata.put(key, value);
    }

    @Override
    public String toString() {
        return this.text;
    }
}
