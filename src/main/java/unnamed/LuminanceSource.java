package unnamed;

public abstract class LuminanceSource 
{
	public final int width;
	public final int height;

	public LuminanceSource(int width, int height) 
	{
		this.width = width;
		this.height = height;
	}

	public abstract byte[] getMatrix();

	public abstract byte[] getRow(int y, byte[] row);

	/**
	 * The base class supports no cropping; subclasses that crop override this.
	 */
	public boolean isCropSupported() 
	{
		return false;
	}

	public LuminanceSource rotateCounterClockwise() 
	{
		throw new UnsupportedOperationException("This luminance source does not support rotation by 90 degrees.");
	}

	// renders the luminance as text, darkest pixels as '#'
	@Override
	public final String toString() 
	{
		char charAt;
		byte[] b = new byte[width];
		StringBuilder sb = new StringBuilder((width + 1) * height);
		for (int y = 0; y < height; y++) 
		{
			// getRow may return a different array, so b is reassigned.
			b = getRow(y, b);
			for (int x = 0; x < width; x++) 
			{
				// The mask turns the signed byte into 0-255.
				int luminance = b[x] & 255;
				// Bands of 64: 0-63 '#', 64-127 '+', 128-191 '.', 192-255 blank.
				if (luminance < 64) charAt = '#';
				else if (luminance < 128) charAt = '+';
				else if (luminance < 192) charAt = '.';
				else charAt = ' ';
				sb.append(charAt);
			}
			sb.append('\n');
		}
		return sb.toString();
	}
}
