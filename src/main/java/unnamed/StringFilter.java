package unnamed;

import java.util.function.Predicate;

/** Prediction filter (kind 0): accepts any non-empty word. */
public final class StringFilter implements Predicate<String> {
    public final int kind;

    public StringFilter(int kind) {
        this.kind = kind;
    }

    @Override
    public final boolean test(String word) {
        return !word.isEmpty();
    }
}
