/*
 * Defines DEFAULT_VALUE, a shared public constant equal to zero.
 */
package unnamed;

import java.util.regex.Pattern;

public abstract class Constants {
    public static final int DEFAULT_VALUE = 0;

    static {
        Pattern.compile(",");
    }
}
