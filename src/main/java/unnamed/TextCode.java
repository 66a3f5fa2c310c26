/*
 * Mutable pair of an int code and a text; the no-argument form leaves 0 and null.
 */
package unnamed;

public final class TextCode {

  public int code;
  public String text;

  public TextCode(int code, String text) {
    this.text = text;
    this.code = code;
  }

  public TextCode() {
  }
}
