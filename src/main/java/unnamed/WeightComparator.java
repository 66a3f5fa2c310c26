package unnamed;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders WeightedPoint by radius, smallest first; Float.compare puts NaN after every other value.
 */
public final class WeightComparator implements Comparator, Serializable {

    @Override
    public final int compare(Object o1, Object o2) {
        WeightedPoint editDistance = (WeightedPoint) o1;
        WeightedPoint editDistance1 = (WeightedPoint) o2;
        return Float.compare(editDistance.radius, editDistance1.radius);
    }
}
