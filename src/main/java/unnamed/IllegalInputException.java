/*
 * An IllegalArgumentException subtype that carries only a message.
 */
package unnamed;

public final class IllegalInputException extends IllegalArgumentException {
    public IllegalInputException(String s) {
        super(s);
    }
}
