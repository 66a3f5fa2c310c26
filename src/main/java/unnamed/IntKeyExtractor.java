/*
 * Gives an int key for an object, chosen by kind: a candidate's count, a text region's top or left
 * edge, a string's length, a map entry's Integer value, or the code point count of a map entry's
 * String key.
 */
package unnamed;

import java.util.Map;
import java.util.function.ToIntFunction;

public final class IntKeyExtractor implements ToIntFunction {

    public final int kind;

    public IntKeyExtractor(int kind) {
        this.kind = kind;
    }

    @Override
    public final int applyAsInt(Object o) {
        int key;
        switch (this.kind) {
            case 0 -> {
                key = ((CandidateEntry) o).count;
            }
            case 1 -> {
                key = ((CandidateEntry) o).count;
            }
            case 2 -> {
                TextRegion region = (TextRegion) o;
                key = region.bounds.top;
            }
            case 3 -> {
                TextRegion region = (TextRegion) o;
                key = region.bounds.left;
            }
            case 4 -> {
                key = ((String) o).length();
            }
            case 5 -> {
                key = (Integer) ((Map.Entry<?, ?>) o).getValue();
            }
            default -> {
                // This counts code points rather than chars, so a key made of one supplementary
                // character such as an emoji gives 1, where length() gives 2.
                key = ((String) ((Map.Entry<?, ?>) o).getKey()).codePointCount(0, ((String) ((Map.Entry<?, ?>) o).getKey()).length());
            }
        }
        return key;
    }
}
