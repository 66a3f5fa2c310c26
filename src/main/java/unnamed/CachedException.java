/*
 * Abstract checked exception base whose fillInStackTrace override records no frames, so building
 * an instance skips the stack walk.
 */
package unnamed;

/**
 * Exception base that does not capture a stack trace.
 */
public abstract class CachedException extends Exception {
	/**
	 * Read once at class load; true only when the surefire.test.class.path system property is set.
	 */
	public static final boolean inTestRun = System.getProperty("surefire.test.class.path") != null;
	public static final StackTraceElement[] EMPTY_STACK = new StackTraceElement[0];

	public CachedException() {
		super();
	}

	public CachedException(Throwable cause) {
		super(cause);
	}

	@Override
	public final Throwable fillInStackTrace() {
		synchronized (this) {
			return null;
		}
	}
}
