package unnamed;

import java.util.function.IntPredicate;

/**
 * Code-point tests selected by mode: visible and not a variation selector, upper case, or letter.
 */
public final class CodePointFilter implements IntPredicate {
    public final int mode;

    public CodePointFilter(int mode) {
        this.mode = mode;
    }

    @Override
    public boolean test(int codePoint) {
        int mode = this.mode;
        switch (mode) {
            case 0:
                // U+FE0E and U+FE0F are the text and emoji variation selectors; they count as not
                // visible here.
                return !Character.isWhitespace(codePoint)
                        && codePoint != 0xFE0E && codePoint != 0xFE0F;
            case 1:
                return Character.isUpperCase(codePoint);
            // Any mode other than 0 or 1 tests for a letter.
            default:
                return Character.isLetter(codePoint);
        }
    }
}
