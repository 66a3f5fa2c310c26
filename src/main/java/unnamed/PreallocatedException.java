package unnamed;

public final class PreallocatedException extends CachedException {
  public static final PreallocatedException preallocated;

  /**
   * Returns a new instance when CachedException.inTestRun is true, otherwise the single shared instance.
   */
  public static PreallocatedException getInstance() {
    return CachedException.inTestRun ? new PreallocatedException() : preallocated;
  }

  public PreallocatedException() {}

  public PreallocatedException(Throwable cause) {
    super(cause);
  }

  static {
    // Built once, with its stack trace taken from CachedException.EMPTY_STACK.
    preallocated = new PreallocatedException();
    preallocated.setStackTrace(CachedException.EMPTY_STACK);
  }
}
