package unnamed;

import java.util.function.Predicate;

/**
 * Splits the words passing the match filter by the target filter: kind 0 keeps those the target
 * accepts, kind 1 those it rejects.
 */
public final class TargetSplitFilter implements Predicate<String> {
    public final PrefixFilter matches;
    public final FilterPredicate target;
    public final int kind;

    public TargetSplitFilter(PrefixFilter matches, FilterPredicate target, int kind) {
        this.matches = matches;
        this.target = target;
        this.kind = kind;
    }

    @Override
    public final boolean test(String word) {
        if (kind == 0) {
            return matches.test(word) && target.test(word);
        }
        return matches.test(word) && !target.test(word);
    }
}
