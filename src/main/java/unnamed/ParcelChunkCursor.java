package unnamed;

import android.os.Parcel;
import android.util.SparseIntArray;

/**
 * Reads and writes keyed fields of a parcel between {@link #start} and {@link #end}. Each field
 * starts with its length and its key.
 */
public final class ParcelChunkCursor extends BaseCursor {

	public final int start;
	public final int end;
	public final String indent;
	public final Parcel parcel;
	public final SparseIntArray offsets = new SparseIntArray();

	public int position;

	/** Key of the field whose header was written last, {@code -1} if none. */
	public int lastKey = -1;

	/** Key of the field at the current read position, {@code -1} before the first read. */
	public int keyValue = -1;

	public ParcelChunkCursor(Parcel parcel, int start, int end, String indent, ArrayMap factoryMap,
			ArrayMap loaderMap, ArrayMap unloaderMap) {
		super(factoryMap, loaderMap, unloaderMap);

		this.parcel = parcel;
		this.start = start;
		this.end = end;

		position = start;

		this.indent = indent;
	}

	public ParcelChunkCursor(Parcel parcel) {
		this(parcel, parcel.dataPosition(), parcel.dataSize(), "", new ArrayMap(), new ArrayMap(),
			new ArrayMap());
	}

	/**
	 * Creates a nested cursor starting at the current parcel position.
	 */
	@Override
	public final ParcelChunkCursor copy() {
		// Before any field is read, the nested cursor runs to this cursor's end. After findKey it
		// stops at position, which is the end of the field just found.
		return new ParcelChunkCursor(parcel, parcel.dataPosition(), position == start ? end :
			position, indent + "  ", factoryMap, loaderMap, unloaderMap);
	}

	/**
	 * Finds the specified key.
	 */
	@Override
	public final boolean findKey(int key) {
		int position, keyValue, length;

		while ((position = this.position) < end) {
			keyValue = this.keyValue;
			if (keyValue == key) {
				break;
			}
			// Keys are compared as decimal strings, so fields must be sorted that way (10 before
			// 9). The initial -1 sorts before any non-negative key.
			if (String.valueOf(keyValue).compareTo(String.valueOf(key)) > 0) {
				return false;
			}
			parcel.setDataPosition(this.position);
			length = parcel.readInt();
			this.keyValue = parcel.readInt();
			// A field's length counts from the start of its header, so this lands on the next
			// header.
			this.position += length;
		}

		return this.keyValue == key;
	}

	/**
	 * Starts a field with the given key after filling in the length of the previous one.
	 */
	@Override
	public final void beginKey(int key) {
		int offset, position;

		// Patch the previous header with that field's full length: a header at 100 and a next
		// field at 124 give length 24, header included.
		if (lastKey >= 0) {
			offset = offsets.get(lastKey);
			position = parcel.dataPosition();
			parcel.setDataPosition(offset);
			parcel.writeInt(position - offset);
			parcel.setDataPosition(position);
		}
		lastKey = key;
		offsets.put(key, parcel.dataPosition());
		parcel.writeInt(0);
		parcel.writeInt(key);
	}
}
