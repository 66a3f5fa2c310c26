package unnamed;

import com.google.zxing.LuminanceSource;

/**
 * A wrapper implementation around another {@link LuminanceSource} which inverts the luminances it
 * returns -- black becomes white and vice versa, and each value becomes (255-value).
 */
public final class InvertedLuminanceSource extends LuminanceSource {
    public final LuminanceSource source;

    public InvertedLuminanceSource(LuminanceSource delegate) {
        super(delegate.getWidth(), delegate.getHeight());
        source = delegate;
    }

    @Override
    public byte[] getRow(int y, byte[] row) {
        row = source.getRow(y, row);
        for (int i = 0; i < getWidth(); i++) {
            row[i] = (byte) (255 - (row[i] & 0xFF));
        }
        return row;
    }

    @Override
    public byte[] getMatrix() {
        byte[] matrix = source.getMatrix();
        int length = getWidth() * getHeight();
        byte[] invertedMatrix = new byte[length];
        for (int i = 0; i < length; i++) {
            invertedMatrix[i] = (byte) (255 - (matrix[i] & 0xFF));
        }
        return invertedMatrix;
    }

	@Override
	public boolean isRotateSupported() {
		return source.isRotateSupported();
	}

	/**
	 * @return an inverting wrapper around the rotated delegate
	 */
	@Override
    public LuminanceSource rotateCounterClockwise() {
        return new InvertedLuminanceSource(source.rotateCounterClockwise());
    }
}
