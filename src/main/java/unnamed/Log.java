package unnamed;

/** Pairing warnings and errors, written to the Android log under one tag. */
public final class Log {
    public static final String TAG = "TortaNoPairing";

    public static void warn(String message) {
        android.util.Log.w(TAG, message);
    }

    public static void error(String message) {
        android.util.Log.e(TAG, message);
    }
}
