/*
 * Mutable pair of an enabled flag and a text label.
 */
package unnamed;

public final class NamedFlag {
	public boolean enabled;
	public String label;
}
