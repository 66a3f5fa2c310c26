/*
 * Callbacks through which a camera component reports errors, pause, resume, preview start and
 * close.
 */
package unnamed;

public interface CameraCallback {
    void onError(Exception exc);

    void onPaused();

    void onPreviewStarted();

    void onResumed();

    void onClosed();
}
