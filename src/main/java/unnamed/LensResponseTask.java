/*
 * Runnable that delivers one result to a target chosen by kind. Kind 0 passes payload to the
 * listener of a DatabaseLoader. Any other kind applies a LensResponse to a LensOverlayService,
 * updating its overlay text, its clear timing and the shared AppState pending UUID. Responses for
 * an old request or for an overlay without a layout or text view are dropped.
 */
package unnamed;

import android.os.SystemClock;

import com.tortano.keyboard.lens.LensOverlayService;

import java.util.UUID;

public final class LensResponseTask implements Runnable {
    public final int kind;
    public final Object target;
    /**
     * In the overlay branch this must equal service.requestCounter, or the response is discarded.
     */
    public final int requestId;
    public final Object payload;

    public LensResponseTask(Object target, int requestId, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.requestId = requestId;
        this.payload =  payload;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                ((DatabaseLoader) target).listener.onResult(requestId, payload);
                return;
            default:
                LensOverlayService service = (LensOverlayService) target;
                LensResponse response =(LensResponse) payload;
                // Only the latest request updates a live overlay.
                if (requestId != service.requestCounter
                        || service.overlayLayout == null
                        || service.textView == null) {
                    return;
                }
                // Cleared only after the response passes the request and view checks.
                service.refreshPending = false;
                boolean persistent = response.persistent;
                UUID uuid = response.uuid;
                // expiresAt is compared with wall-clock time, while AppState.pendingUuidTime uses
                // elapsedRealtime. An expired result clears the text and sets nextClearTime to
                // Long.MAX_VALUE, so no clear remains due.
                if (!persistent && System.currentTimeMillis() >= response.expiresAt) {
                    service.lastKey = null;
                    service.lastUuid = null;
                    service.nextClearTime = Long.MAX_VALUE;
                    service.textView.setText("");
                    AppState.pendingUuid = null;
                    AppState.pendingUuidTime = SystemClock.elapsedRealtime();
                } else if (response.ignored) {
                    AppState.pendingUuid = null;
                    AppState.pendingUuidTime = SystemClock.elapsedRealtime();
                    // Each ignored response bumps selectedIndex; from 0 the first one gives 1,
                    // which clears the last key, UUID and text.
                    int newIgnored = service.selectedIndex + 1;
                    service.selectedIndex = newIgnored;
                    if (newIgnored >= 1) {
                        service.lastKey = null;
                        service.lastUuid = null;
                        service.textView.setText("");
                    }
                } else {
                    // Any response that is neither expired nor ignored resets the ignored count to
                    // 0.
                    service.selectedIndex = 0;
                    if (response.persistent) {
                        // A persistent response only records its UUID as pending; the text,
                        // lastKey and nextClearTime keep their previous values.
                        AppState.pendingUuid = uuid;
                        AppState.pendingUuidTime = SystemClock.elapsedRealtime();
                    } else {
                        // A shown response stores its key, time, sticky flag and UUID, and sets
                        // nextClearTime to its wall-clock expiry.
                        service.lastKey = response.key;
                        service.lastResultTime = SystemClock.elapsedRealtime();
                        service.lastSticky = response.sticky;
                        service.lastUuid = uuid;
                        service.nextClearTime = response.expiresAt;
                        service.textView.setText(response.text);
                        // Every overlay branch that returns normally sets pendingUuid and stamps
                        // pendingUuidTime with elapsedRealtime.
                        AppState.pendingUuid = service.lastUuid;
                        AppState.pendingUuidTime = SystemClock.elapsedRealtime();
                    }
                }
        }
    }
}
