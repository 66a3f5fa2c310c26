/*
 * Mutable int slot that starts at -1 until a caller sets index.
 */
package unnamed;

public final class IndexHolder {

    public int index = -1;
}
