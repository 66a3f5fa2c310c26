package unnamed;

/**
 * Subclasses describe data read from host; helper wraps the same host.
 */
public abstract class ProcessorBase {
	public final BitSequence host;
	public final FieldDecoder helper;

	public ProcessorBase(BitSequence host) {
		this.host = host;
		this.helper = new FieldDecoder(host);
	}

	public abstract String describe() throws PreallocatedException, InvalidDataException;
}
