/*
 * Wraps a YUV byte buffer in a BitReader with its width and height, storing dataWidth in top and
 * dataHeight in left; buffers shorter than width times height throw, so 640x480 needs at least
 * 307200 bytes.
 */
package unnamed;

import android.graphics.Rect;

public final class ImageFrame {
    public final BitReader source;
    public final int top; public final int left;
    public Rect cropRect; public boolean inverted;

    public ImageFrame(byte[] yuvData, int width, int height, int dataWidth, int dataHeight) {
        this.source = new BitReader(yuvData, width, height);
        top = dataWidth;
        left = dataHeight;
        if (width * height > yuvData.length) {
            throw new IllegalArgumentException(
                    "Image data does not match the resolution. " + width + "x" + height + " > " + yuvData.length);
        }
    }
}
