/*
 * A text item with a position passed to RankedItem; hasCount records which constructor built it,
 * and without a given count, count stays 0.
 */
package unnamed;

public final class WordToken extends RankedItem 
{
	public final boolean hasCount;
	public final int count;
	public final String text;
	
	public WordToken(int position, int count, String text) 
	{
		super(position);
		this.hasCount = true;
		this.count = count;
		this.text = text;
	}

	public WordToken(int position, String text) 
	{
		super(position);
		this.text = text;
		this.hasCount = false;
		this.count = 0;
	}
}
