package unnamed;

/**
 * Base of a keyed-field parcel cursor: the three caches it shares with its nested cursors, and the
 * steps each cursor provides.
 */
public abstract class BaseCursor {
	public final ArrayMap factoryMap;
	public final ArrayMap loaderMap;
	public final ArrayMap unloaderMap;

	public BaseCursor(ArrayMap factoryMap, ArrayMap loaderMap, ArrayMap unloaderMap) {
		this.factoryMap = factoryMap;
		this.loaderMap = loaderMap;
		this.unloaderMap = unloaderMap;
	}

	/** A cursor over the nested data at the current position. */
	public abstract BaseCursor copy();

	/** Moves to the field with this key; false when it is absent. */
	public abstract boolean findKey(int key);

	/** Starts writing the field with this key. */
	public abstract void beginKey(int key);
}
