package unnamed;

public final class WordToken extends RankedItem 
{
	/**
	 * Tells whether a count was given; the second constructor leaves count at 0.
	 */
	public final boolean hasCount;
	public final int count;
	public final String text;
	
	public WordToken(int pos, int cnt, String profile) 
	{
		super(pos);
		this.hasCount = true;
		this.count = cnt;
		this.text = profile;
	}

	public WordToken(int pos, String profile) 
	{
		super(pos);
		this.text = profile;
		this.hasCount = false;
		this.count = 0;
	}
}
