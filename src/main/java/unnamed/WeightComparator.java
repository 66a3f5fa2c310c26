package unnamed;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders WeightedPoint by estimated module size, smallest first; Float.compare puts NaN after every
 * other value.
 */
public final class WeightComparator implements Comparator, Serializable {

    @Override
    public final int compare(Object o1, Object o2) {
        WeightedPoint first = (WeightedPoint) o1;
        WeightedPoint second = (WeightedPoint) o2;
        return Float.compare(first.estimatedModuleSize, second.estimatedModuleSize);
    }
}
