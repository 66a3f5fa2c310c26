/*
 * Immutable pair of a string and a count; note that the constructor takes the count first.
 */
package unnamed;

public final class TextCount {
   public final String text;
   public final int count;

   public TextCount(int count, String text) {
      this.text = text;
      this.count = count;
   }
}
