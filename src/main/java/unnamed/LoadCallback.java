package unnamed;

/** Called once the Chinese dictionary database is loaded. */
public interface LoadCallback {
    void run();
}
