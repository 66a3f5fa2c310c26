/*
 * Static helpers that each throw unconditionally, IllegalStateException for throwIllegalState and
 * IllegalArgumentException for the rest, with the message text followed by the index or value when
 * one is given.
 */
package unnamed;

public final class Preconditions {

  /**
   * Throws for any index it receives and performs no range test itself; for example, 5 gives a
   * message ending "but was 5".
   */
  public static void checkIndex(int index) {
    throw new IllegalArgumentException("Expected index to be within 0..size()-1, but was " + index);
  }

  public static void throwIndexError(int index, String message) {
    throw new IllegalArgumentException(new StringBuilder(message).append(index).toString());
  }

  public static void throwIllegalArgument(String message) {
    throw new IllegalArgumentException(message);
  }

  public static void throwWithValue(String message, Object value) {
    throw new IllegalArgumentException(new StringBuilder(message).append(value).toString());
  }

  public static void throwIllegalState(String message) {
    throw new IllegalStateException(message);
  }
}
