package unnamed;

import android.graphics.Rect;

import com.tortano.keyboard.lens.LensOverlayService;

import java.util.UUID;

/**
 * One Lens refresh on the worker thread: reads and decodes the text under the overlay, then hands
 * the result to the main thread. A failure still answers (with an empty result), so the overlay
 * never waits for good on a pending request.
 */
public final class RefreshTask implements Runnable {
    public final LensOverlayService service;
    public final Rect bounds;
    public final String language;
    public final int textSize;
    public final String key;
    public final long time;
    public final boolean sticky;
    public final UUID uuid;
    public final int requestId;

    public RefreshTask(LensOverlayService service, Rect bounds, String language, int textSize, String key,
                       long time, boolean sticky, UUID uuid, int requestId) {
        this.service = service;
        this.bounds = bounds;
        this.language = language;
        this.textSize = textSize;
        this.key = key;
        this.time = time;
        this.sticky = sticky;
        this.uuid = uuid;
        this.requestId = requestId;
    }

    @Override
    public final void run() {
        LensResponse response;
        try {
            response = service.buildText(bounds, language, textSize, key, time, sticky, uuid);
        } catch (RuntimeException e) {
            response = new LensResponse(true, false, null, null, false, null);
        }
        service.mainHandler.post(new LensResponseTask(service, requestId, response, 1));
    }
}
