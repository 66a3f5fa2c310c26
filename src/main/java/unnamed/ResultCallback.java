package unnamed;

/**
 * Receives a result code together with its payload.
 */
public interface ResultCallback {
    /**
     * The meaning of what and the type of data are set by each caller.
     */
    void onResult(int what, Object data);
}
