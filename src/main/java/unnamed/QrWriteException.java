package unnamed;

/**
 * Thrown when an invitation QR cannot be drawn (MainActivity.writeQrPng). Not an IOException, so
 * callers catch it next to IOException and SecurityException.
 */
public final class QrWriteException extends Exception {
    public QrWriteException(Throwable cause) {
        super(cause);
    }
}
