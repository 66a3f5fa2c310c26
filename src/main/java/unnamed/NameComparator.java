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
		// Kinds 0 and 1 both order UuidLabel by label, ignoring case. Any other kind orders
		// IdentityRecord by name.
		switch (kind) {
		case 0:
			UuidLabel uuidA = (UuidLabel) a;
			UuidLabel uuidB = (UuidLabel) b;
			return uuidA.label.compareToIgnoreCase(uuidB.label);
		case 1:
			UuidLabel a2 = (UuidLabel) a;
			UuidLabel b2 = (UuidLabel) b;
			return a2.label.compareToIgnoreCase(b2.label);
		default:
			return ((IdentityRecord) a).name.compareToIgnoreCase(((IdentityRecord) b).name);
		}
	}
}
