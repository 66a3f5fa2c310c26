/*
 * Predicate whose kind picks the test: kind 0 checks a string against a segment matcher, any other
 * kind compares a label's uuid with the target.
 */
package unnamed;

import java.util.UUID;
import java.util.function.Predicate;

public final class FilterPredicate implements Predicate {
    public final int kind;
    public final Object target;

    public FilterPredicate(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final boolean test(Object obj) {
        switch (this.kind) {
            case 0:
                SegmentMatcher matcher = (SegmentMatcher) target;
                String str = (String) obj;
                // Passes only if one of the returned match ends equals the full length, e.g. 3 for
                // "abc".
                return matcher.matchEnds(str).contains(Integer.valueOf(str.length()));
            default:
                return ((UUID) target).equals(((UuidLabel) obj).uuid);
        }
    }
}
