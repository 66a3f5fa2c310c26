package unnamed;

import java.util.Map;
import java.util.function.Predicate;

/**
 * Map-entry test for removeIf, by kind. Kind 0: true (drop) when the entry's key (a recorded
 * spelling) is no longer a prefix of the given normalized input.
 */
public final class EntryKeyFilter implements Predicate<Map.Entry> {
    public final int kind;
    public final String value;

    public EntryKeyFilter(int kind, String value) {
        this.kind = kind;
        this.value = value;
    }

    @Override
    public boolean test(Map.Entry entry) {
        return !value.startsWith((String) entry.getKey());
    }
}
