package unnamed;

import android.hardware.Camera;

/**
 * Kind 0 re-posts itself as kind 1 while previewing; any other kind requests a single preview
 * frame.
 */
public final class PreviewRunnable implements Runnable {
   public final int kind;
   public final CameraController owner;
   public final MessageCodec value;

   public PreviewRunnable(CameraController owner, MessageCodec value, int kind) {
      this.kind = kind;
      this.owner = owner;
      this.value = value;
   }

   @Override
   public final void run() {
      switch (this.kind) {
         case 0: {
            CameraController controller = this.owner;
            if (controller.previewing) {
               controller.handler.post(new PreviewRunnable(controller, this.value, 1));
            }
            break;
         }
         default: {
            CameraController controller = this.owner;
            CameraSession session = controller.session;
            Camera camera = session.camera;
            // With no camera or an inactive session no callback is set and the request is dropped.
            if (camera != null && session.active) {
               PreviewFrameHandler frameHandler = session.frameHandler;
               // The codec is handed over before the callback is registered, so the frame reaches
               // it.
               frameHandler.owner = this.value;
               camera.setOneShotPreviewCallback(frameHandler);
            }
         }
      }
   }
}
