package unnamed;

public final class PreallocatedException extends eb {
  public static final PreallocatedException preallocated;

  /**
   * Returns a new instance when eb.a is true, otherwise the single shared instance.
   */
  public static PreallocatedException getInstance() {
    return eb.a ? new PreallocatedException() : preallocated;
  }

  public PreallocatedException() {}

  public PreallocatedException(Throwable cause) {
    super(cause);
  }

  static {
    // Built once, with its stack trace taken from eb.b.
    preallocated = new PreallocatedException();
    preallocated.setStackTrace(eb.b);
  }
}
