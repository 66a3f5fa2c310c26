package unnamed;

import java.util.Map;
import java.util.function.ToIntFunction;

/** Sort key from a map: kind 0 the learned count (0 when absent), kind 1 the original position. */
public final class FrequencyComparator implements ToIntFunction<String> {
    public final int kind;
    public final Map values;

    public FrequencyComparator(int kind, Map values) {
        this.kind = kind;
        this.values = values;
    }

    @Override
    public final int applyAsInt(String word) {
        if (kind == 0) {
            return ((Integer) values.getOrDefault(word, 0)).intValue();
        }
        return ((Integer) values.get(word)).intValue();
    }
}
