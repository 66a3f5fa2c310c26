/*
 * Click listener whose behavior depends on the kind given at construction, with payload holding
 * the object it acts on. Kinds 0, 1 and 2 each cast the payload to Runnable and run it. Any other
 * kind casts the payload to LensOverlayService and stops that service, so the payload must match
 * the kind or the click throws.
 */
package unnamed;

import android.app.Service;
import android.view.View;

import com.tortano.keyboard.lens.LensOverlayService;

public final class ClickRunnableListener implements View.OnClickListener {

    public final int kind;
    public final Object payload;

    public ClickRunnableListener(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0 -> {
                Runnable payload = (Runnable) this.payload;
                payload.run();
            }
            case 1 -> {
                Runnable payload = (Runnable) this.payload;
                payload.run();
            }
            case 2 -> {
                Runnable payload = (Runnable) this.payload;
                payload.run();
            }
            default -> {
                Service service = (LensOverlayService) this.payload;
                service.stopSelf();
            }
        }
    }
}
