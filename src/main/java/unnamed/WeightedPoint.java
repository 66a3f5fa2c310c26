package unnamed;

public final class WeightedPoint extends Point2 
{
	/**
	 * Holds the estimated module size passed to the constructor.
	 */
	public final float radius;
	public final int index;

	public WeightedPoint(int ind, float x, float y, float estimatedModuleSize) 
	{
		super(x, y);
		this.radius = estimatedModuleSize;
		this.index = ind;
	}
}
