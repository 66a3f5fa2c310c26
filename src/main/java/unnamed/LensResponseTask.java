package unnamed;

import android.os.SystemClock;

import com.tortano.keyboard.lens.LensOverlayService;

import java.util.UUID;

/**
 * Delivers a posted result. Kind 0 passes it to a DatabaseLoader listener; any other kind updates
 * a LensOverlayService. A target that does not match its kind throws ClassCastException.
 */
public final class LensResponseTask implements Runnable {
    public final int kind;
    public final Object target;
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
                LensOverlayService s = (LensOverlayService) target;
                LensResponse r =(LensResponse) payload;
                // Only the latest request updates a live overlay.
                if (requestId != s.requestCounter
                        || s.overlayLayout == null
                        || s.textView == null) {
                    return;
                }
                // The pending flag is cleared only for the current request and only while the
                // overlay views exist.
                s.refreshPending = false;
                boolean persistent = r.persistent;
                UUID uuid = r.uuid;
                // expiresAt is compared with wall-clock time, while AppState.pendingUuidTime uses
                // elapsedRealtime. An expired result clears the text and sets nextClearTime to
                // Long.MAX_VALUE, so no clear remains due.
                if (!persistent && System.currentTimeMillis() >= r.expiresAt) {
                    s.lastKey = null;
                    s.lastUuid = null;
                    s.nextClearTime = Long.MAX_VALUE;
                    s.textView.setText("");
                    AppState.pendingUuid = null;
                    AppState.pendingUuidTime = SystemClock.elapsedRealtime();
                } else if (r.ignored) {
                    AppState.pendingUuid = null;
                    AppState.pendingUuidTime = SystemClock.elapsedRealtime();
                    int newIgnored = s.selectedIndex + 1;
                    s.selectedIndex = newIgnored;
                    if (newIgnored >= 1) {
                        s.lastKey = null;
                        s.lastUuid = null;
                        s.textView.setText("");
                    }
                } else {
                    // A shown result resets the count of ignored responses.
                    s.selectedIndex = 0;
                    // A persistent result changes only the active UUID and leaves the overlay text
                    // and lastKey as they were.
                    if (r.persistent) {
                        AppState.pendingUuid = uuid;
                        AppState.pendingUuidTime = SystemClock.elapsedRealtime();
                    } else {
                        s.lastKey = r.key;
                        s.lastResultTime = SystemClock.elapsedRealtime();
                        s.lastSticky = r.sticky;
                        s.lastUuid = uuid;
                        s.nextClearTime = r.expiresAt;
                        s.textView.setText(r.text);
                        AppState.pendingUuid = s.lastUuid;
                        AppState.pendingUuidTime = SystemClock.elapsedRealtime();
                    }
                }
        }
    }
}
