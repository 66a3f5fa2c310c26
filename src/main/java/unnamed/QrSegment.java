package unnamed;

/**
 * A run of the source string from offset for length chars in one mode; ECI segments name the
 * charset at eciIndex.
 */
public final class QrSegment {
    public final Binarizer encoded;

    public final Mode mode;

    public final int offset;

    public final int length;

    public final int eciIndex;

    public QrSegment(Binarizer b, Mode m, int offset, int eciIndex, int len) {
        this.encoded = b;
        this.mode = m;
        this.offset = offset;
        this.eciIndex = eciIndex;
        this.length = len;
    }

    /**
     * For BYTE mode this counts bytes in the segment's charset, so "é" in UTF-8 counts 2; other
     * modes count chars.
     */
    public int encodedLength() {
        return this.mode == Mode.BYTE
            ? ((String) ((Tuple) this.encoded.data).first).substring(this.offset, this.offset + this.length).getBytes(
                ((EncoderSet) ((Tuple) this.encoded.data).second).encoders[this.eciIndex].charset()).length
            : this.length;
    }

    @Override
    public String toString() {
        StringBuilder result = (new StringBuilder()).append(this.mode).append('(');
        String seg;
        if (this.mode == Mode.ECI) {
            seg = ((EncoderSet) ((Tuple) this.encoded.data).second).encoders[this.eciIndex].charset().displayName();
        } else {
            seg = ((String) ((Tuple) this.encoded.data).first).substring(this.offset, this.offset + this.length);

            // Characters outside printable ASCII 32-126 show as '.', keeping the output on one
            // printable line.
            StringBuilder sanitized = new StringBuilder();
            for (int i = 0; i < seg.length(); ++i) {
                if (seg.charAt(i) >= 32 && seg.charAt(i) <= 126) {
                    sanitized.append(seg.charAt(i));
                } else {
                    sanitized.append('.');
                }
            }
            seg = sanitized.toString();

        }
        return result.append(seg).append(')').toString();
    }
}
