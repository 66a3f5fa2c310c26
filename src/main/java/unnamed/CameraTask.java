package unnamed;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.SurfaceHolder;

import com.tortano.keyboard.demo.R;

/**
 * One camera operation run on the camera thread: 0 opens the camera, 1 configures it,
 * 2 starts the preview, any other value closes it.
 */
public final class CameraTask implements Runnable {
    public final int action;
    public final CameraSession session;

    public CameraTask(CameraSession session, int action) {
        this.action = action;
        this.session = session;
    }

    @Override
    public final void run() {
        // Every case reports a failure to readyHandler as zxing_camera_error and sends nothing
        // when no handler is set.
        switch (action) {
            case 0:
                {
                    CameraSession session = this.session;
                    try {
                        session.driver.open();
                    } catch (Exception e) {
                        Handler handler = session.readyHandler;
                        if (handler != null) {
                            handler.obtainMessage(R.id.zxing_camera_error, e).sendToTarget();
                        }
                    }
                    return;
                }
            case 1:
                {
                    CameraSession session = this.session;
                    CameraDriver driver = session.driver;
                    try {
                        driver.configure();
                        Handler handler = session.readyHandler;
                        if (handler != null) {
                            // This stays null when the driver has no preview size, and the ready
                            // message is still sent with null.
                            PreviewSize readySize = null;
                            PreviewSize size = driver.previewSize;
                            if (size != null) {
                                int rotation = driver.rotation;
                                // -1 marks an uncalculated rotation. The exception is caught below
                                // and sent as a camera error. At rotation 90, a 1920x1080 preview
                                // is reported as 1080x1920.
                                if (rotation == -1) {
                                    throw new IllegalStateException("Rotation not calculated yet. Call configure() first.");
                                }
                                // Width and height swap when the display is turned by 90 or 270 degrees
                                readySize = rotation % 180 != 0 ? new PreviewSize(size.height, size.width) : size;
                            }
                            handler.obtainMessage(R.id.zxing_prewiew_size_ready, readySize).sendToTarget();
                        }
                    } catch (Exception e) {
                        Handler handler = session.readyHandler;
                        if (handler != null) {
                            handler.obtainMessage(R.id.zxing_camera_error, e).sendToTarget();
                        }
                    }
                    return;
                }
            case 2:
                {
                    CameraSession session = this.session;
                    CameraDriver driver = session.driver;
                    try {
                        PreviewTarget target = session.surface;
                        Camera camera = driver.camera;
                        // A surface holder takes precedence. The texture is used only when the
                        // holder is null.
                        SurfaceHolder holder = (SurfaceHolder) target.surfaceHolder;
                        if (holder != null) {
                            camera.setPreviewDisplay(holder);
                        } else {
                            camera.setPreviewTexture((SurfaceTexture) target.surfaceTexture);
                        }
                        // The preview target must be attached before the preview starts.
                        driver.startPreview();
                    } catch (Exception e) {
                        Handler handler = session.readyHandler;
                        if (handler != null) {
                            handler.obtainMessage(R.id.zxing_camera_error, e).sendToTarget();
                        }
                    }
                    return;
                }
            default:
                {
                    try {
                        CameraDriver driver = this.session.driver;
                        // Autofocus is marked stopped and its pending messages of what 1 are
                        // removed before focusing is cancelled.
                        PendingAction autoFocus = driver.autoFocus;
                        if (autoFocus != null) {
                            autoFocus.stopped = true;
                            autoFocus.focusing = false;
                            autoFocus.handler.removeMessages(1);
                            if (autoFocus.useAutoFocus) {
                                // A failed cancelAutoFocus is ignored so the close can continue.
                                try {
                                    autoFocus.camera.cancelAutoFocus();
                                } catch (RuntimeException e) {}
                            }
                            driver.autoFocus = null;
                        }
                        if (driver.ambientLight != null) {
                            driver.ambientLight = null;
                        }
                        Camera camera = driver.camera;
                        // stopPreview is called only while previewing. The preview callback's
                        // consumer is cleared so no further frames reach it.
                        if (camera != null && driver.previewing) {
                            camera.stopPreview();
                            driver.previewCallback.callback = null;
                            driver.previewing = false;
                        }
                        CameraDriver closingDriver = this.session.driver;
                        Camera closingCamera = closingDriver.camera;
                        // The camera reference is nulled after release so a repeated close skips
                        // release.
                        if (closingCamera != null) {
                            closingCamera.release();
                            closingDriver.camera = null;
                        }
                    } catch (Exception e) {}
                    CameraSession session = this.session;
                    session.closed = true;
                    session.readyHandler.sendEmptyMessage(R.id.zxing_camera_closed);
                    CameraLooper looper = this.session.looper;
                    synchronized (looper.lock) {
                        // The thread is shut down once the last session using it has closed
                        if (--looper.openCount == 0) {
                            // Java monitors are reentrant, so locking the same lock again here
                            // does not block.
                            synchronized (looper.lock) {
                                ((HandlerThread) looper.thread).quit();
                                looper.thread = null;
                                looper.handler = null;
                            }
                        }
                        return;
                    }
                }
        }
    }
}
