/*
 * Compares items by label or name, ignoring case. Kinds 0 and 1 both compare UuidLabel labels, and
 * any other kind compares IdentityRecord names, so the items must be of the type that the kind
 * expects.
 */
package unnamed;

import java.util.Comparator;

public final class NameComparator implements Comparator
{
	public final int kind;

	public NameComparator(int kind) {
		this.kind = kind;
	}

	@Override
	public final int compare(Object a, Object b) {
		switch (kind) {
		case 0:
			UuidLabel uuidA = (UuidLabel) a;
			UuidLabel uuidB = (UuidLabel) b;
			return uuidA.label.compareToIgnoreCase(uuidB.label);
		case 1:
			UuidLabel labelA = (UuidLabel) a;
			UuidLabel labelB = (UuidLabel) b;
			return labelA.label.compareToIgnoreCase(labelB.label);
		default:
			return ((IdentityRecord) a).name.compareToIgnoreCase(((IdentityRecord) b).name);
		}
	}
}
