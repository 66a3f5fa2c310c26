package unnamed;

/**
 * Appends a prefix followed by a value left-padded with zeros to six digits.
 */
public abstract class PaddedNumberFormatter extends GtinEncoder {

	/**
	 * @param info bits to be converted to text
	 */
	public PaddedNumberFormatter(b1 info) {
		super(info);
	}

	public abstract int computeValue(int segments);

	public abstract void appendPrefix(StringBuilder buf, int segments);

	public final void appendPadded(StringBuilder buf, int offset, int bitCount) {
		int segments, value, currentChunk, chunkLength;

		segments = c0.l(offset, bitCount, (b1) decoder.bits);
		appendPrefix(buf, segments);
		value = computeValue(segments);
		// Writes one zero per power of ten above the value, down to 10. Value 42 gives 000042, and
		// values from 100000 up get no zeros.
		for (currentChunk = 100000, chunkLength = 0; chunkLength < 5; chunkLength++, currentChunk
				/= 10) {
			if ((value / currentChunk) == 0) {
				buf.append('0');
			}
		}
		buf.append(value);
	}
}
