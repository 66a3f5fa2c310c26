package unnamed;

/**
 * Mutable code/text pair. The no-argument constructor leaves code 0 and text null.
 */
public final class TextCode {

  public int code;
  public String text;

  public TextCode(int i, String str) {
    this.text = str;
    this.code = i;
  }

  public TextCode() {
  }
}
