package unnamed;

import java.util.Map;
import java.util.function.Function;

/**
 * Function chosen by kind. 0-3: index factories (any key gives a new WordCounter); 4: Map.Entry to
 * its String key; 8: a group summary (UuidLabel) to its id; 9: Suggestion to its text.
 */
public final class MapFunction implements Function {
    public final int kind;

    public MapFunction(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object apply(Object obj) {
        switch (kind) {
            case 0:
            case 1:
            case 2:
            case 3:
                return new WordCounter();
            case 4:
                return (String) ((Map.Entry) obj).getKey();
            case 8:
                return ((UuidLabel) obj).uuid.toString();
            case 9:
                return ((Suggestion) obj).text;
            default:
                throw new IllegalArgumentException("MapFunction kind " + kind);
        }
    }
}
