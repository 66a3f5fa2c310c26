package unnamed;

import java.util.Map;
import java.util.function.BiFunction;

/** Adds a quarter of a learned word's score (entry: word to confidence) to its candidate score. */
public final class EntryWeightFunction implements BiFunction {
    public final Map.Entry entry;

    public EntryWeightFunction(Map.Entry entry) {
        this.entry = entry;
    }

    @Override
    public final Object apply(Object word, Object score) {
        return ((Integer) score).intValue() + WordScorer.confidenceToScore((Double) entry.getValue()) / 4;
    }
}
