/*
 * Abstract grayscale image of fixed width and height whose subclasses supply the pixel bytes
 * through getMatrix and getRow; by default it reports no cropping support and refuses rotation,
 * and its text rendering pulls every row through getRow.
 */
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
		char c;
		byte[] row = new byte[width];
		StringBuilder sb = new StringBuilder((width + 1) * height);
		for (int y = 0; y < height; y++) 
		{
			// getRow may return a different array, so row is reassigned.
			row = getRow(y, row);
			for (int x = 0; x < width; x++) 
			{
				// Masking with 255 reads the signed byte as 0 to 255, so a stored byte of -1
				// becomes 255 and prints as a space.
				int luminance = row[x] & 255;
				if (luminance < 64) c = '#';
				else if (luminance < 128) c = '+';
				else if (luminance < 192) c = '.';
				else c = ' ';
				sb.append(c);
			}
			sb.append('\n');
		}
		return sb.toString();
	}
}
