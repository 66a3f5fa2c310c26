/*
 * Pairs a name with a values map that starts as the shared immutable empty map, so it must be
 * replaced rather than filled.
 */
package unnamed;

import java.util.Collections;
import java.util.Map;

public final class Attributes {
    public Map values = Collections.EMPTY_MAP;
    public final String name;

    public Attributes(String name) {
        this.name = name;
    }
}
