package unnamed;

/**
 * Reads bit fields of up to 32 bits from a byte array, most significant bit first.
 */
public final class BitReader {
	public final byte[] data;
	public int bytePos;
	public int bitPos;

	/**
	 * Creates a reader positioned at the first bit of {@code data}.
	 */
	public BitReader(byte[] data) {
		this.data = data;
	}

	/**
	 * Starts reading at the supplied byte and in-byte bit index.
	 */
	public BitReader(byte[] data, int bytePos, int bitPos) {
		this.data = data;
		this.bytePos = bytePos;
		this.bitPos = bitPos;
	}

	/**
	 * Number of unread bits in the backing buffer.
	 */
	public int bitsRemaining() {
		return (this.data.length - this.bytePos) * 8 - this.bitPos;
	}

	/**
	 * Reads count bits (1 to 32, no more than remain) most significant first. For count 32 the
	 * result can be negative.
	 */
	public int readBits(int count) {
		if (count >= 1 && count <= 32 && count <= bitsRemaining()) {
			int bitPos = this.bitPos;
			byte[] data = this.data;
			int result = 0;
			if (bitPos > 0) {
				int bitsLeft = 8 - bitPos;
				int toRead = Math.min(count, bitsLeft);
				int shift = bitsLeft - toRead;
				// Shifts bind tighter than &, so the mask is (255 >> (8 - toRead)) << shift.
				// Example: bitPos 2, count 3 gives toRead 3, shift 3 and mask 0b00111000.
				result = (data[this.bytePos] & 255 >> 8 - toRead << shift) >> shift;
				count -= toRead;
				this.bitPos = bitPos + toRead;
				if (this.bitPos == 8) {
					this.bitPos = 0;
					this.bytePos += 1;
				}
			}

			if (count > 0) {
				while (count >= 8) {
					result = result << 8 | this.data[this.bytePos] & 255;
					this.bytePos += 1;
					count -= 8;
				}

				if (count > 0) {
					int shift = 8 - count;
					// Masking with at most 255 clears sign extension of the byte. Example: count 3
					// gives shift 5 and mask 0b11100000.
					result = result << count | (this.data[this.bytePos] & 255 >> shift << shift) >> shift;
					this.bitPos += count;
				}
			}

			return result;
		} else {
			Preconditions.throwIllegalArgument(String.valueOf(count));
			return 0;
		}
	}
}
