package unnamed;

import java.util.function.Predicate;

/**
 * Word filter chosen by kind. 2: exactly one code point (one character); 1 and 3: any non-empty
 * word (their SQL already narrows the rows).
 */
public final class CharPredicate implements Predicate<String> {
    public final int kind;

    public CharPredicate(int kind) {
        this.kind = kind;
    }

    @Override
    public final boolean test(String word) {
        switch (kind) {
            case 2:
                return word.codePointCount(0, word.length()) == 1;
            default:
                return !word.isEmpty();
        }
    }
}
