/*
 * Accepts a token only if it starts with prefix and matcher.contains accepts it. The mode picks
 * the flag passed: mode 0 passes true when suffix is non-empty, and any other mode passes true
 * unless suffix ends in an apostrophe.
 */
package unnamed;

import java.util.function.Predicate;

public final class PrefixFilter implements Predicate<String> {
    public final int mode; public final String prefix; public final SegmentMatcher matcher; public final String suffix;

    public PrefixFilter(String prefix, SegmentMatcher matcher, String suffix, int mode) {
        this.mode = mode;
        this.prefix = prefix;
        this.matcher = matcher;
        this.suffix = suffix;
    }

    @Override
    public final boolean test(String token) {
        switch (mode) {
            case 0:
                return token.startsWith(prefix) && matcher.contains(token, !suffix.isEmpty());
            default:
                return token.startsWith(prefix) && matcher.contains(token, !suffix.endsWith("'"));
        }
    }
}
