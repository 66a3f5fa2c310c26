package unnamed;

import android.hardware.Camera;

import com.tortano.keyboard.demo.R;

public final class PreviewFrameHandler implements Camera.PreviewCallback {
    public MessageCodec owner;
    public Dimension previewSize;
    public final CameraSession cameraConfig;

    public PreviewFrameHandler(CameraSession cameraSession) {
        this.cameraConfig = cameraSession;
    }

    @Override
    public final void onPreviewFrame(byte[] data, Camera camera) {
        Dimension dimension = this.previewSize;
        MessageCodec callback = this.owner;
        // With no owner the frame is dropped silently. With an owner but no preview size, the
        // owner is told the preview failed.
        if (dimension == null || callback == null) {
            if (callback != null) {
                new Exception("No resolution available");
                callback.notifyPreviewFailed();
            }
            return;
        }
        try {
            if (data != null) {
                ImageFrame frame = new ImageFrame(data, dimension.width, dimension.height,
                        camera.getParameters().getPreviewFormat(), this.cameraConfig.rotation);
                // Facing value 1 is Camera.CameraInfo.CAMERA_FACING_FRONT; front camera frames are
                // marked inverted.
                if (this.cameraConfig.cameraInfo.facing == 1) {
                    frame.inverted = true;
                }
                // The ready check and the send happen under one lock, so the flag cannot change
                // between them. Frames arriving while not ready are dropped.
                synchronized (((SuggestionPanel) callback.state).lock) {
                    if (((SuggestionPanel) callback.state).ready) {
                        ((SuggestionPanel) callback.state).workerHandler.obtainMessage(R.id.zxing_decode, frame)
                                .sendToTarget();
                    }
                }
                return;
            }
            // Null data goes through the same catch as other runtime errors and reports a failed
            // preview.
            throw new NullPointerException("No preview data received");
        } catch (RuntimeException e) {
            callback.notifyPreviewFailed();
        }
    }
}
