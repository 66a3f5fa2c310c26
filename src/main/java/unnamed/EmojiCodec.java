package unnamed;

/**
 * Bytes as emoji text: each byte b is the one code point U+1F400 + b (animals to prayer beads),
 * none of them a delimiter (🔑 🔐 🔒), whitespace or variation selector.
 */
public final class EmojiCodec {
    public static final int BASE = 0x1F400;

    public static String encode(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) out.appendCodePoint(BASE + (b & 0xFF));
        return out.toString();
    }

    public static byte[] decode(int[] codePoints, int start) {
        byte[] out = new byte[Math.max(0, codePoints.length - start)];
        for (int i = start; i < codePoints.length; i++) {
            int value = codePoints[i] - BASE;
            if (value < 0 || value > 0xFF) throw new IllegalArgumentException("Unexpected character in encrypted text");
            out[i - start] = (byte) value;
        }
        return out;
    }
}
