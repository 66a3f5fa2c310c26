/*
 * An IllegalArgumentException subtype with only a message, so handlers for
 * IllegalArgumentException catch it too.
 */
package unnamed;

public final class ValidationException extends IllegalArgumentException {

  public ValidationException(String message) {
    super(message);
  }
}
