/*
 * A two-dimensional point that also carries an estimated module size and an integer count, both
 * fixed at construction.
 */
package unnamed;

public final class WeightedPoint extends Point2 
{
	public final float estimatedModuleSize;
	public final int count;

	public WeightedPoint(int count, float x, float y, float estimatedModuleSize) 
	{
		super(x, y);
		this.estimatedModuleSize = estimatedModuleSize;
		this.count = count;
	}
}
