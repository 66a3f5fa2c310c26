package unnamed;

/**
 * Shared exception instance without a stack trace; a fresh one is created during test runs.
 */
public final class SilentException extends CachedException {
	/**
	 * Outside Surefire runs, every caller gets this same instance.
	 */
	public static final SilentException SHARED = new SilentException();

	static {
		// An empty array makes getStackTrace return no elements.
		SHARED.setStackTrace(CachedException.EMPTY_STACK);
	}

	public static SilentException getInstance() {
		return CachedException.inTestRun ? new SilentException() : SHARED;
	}
}
