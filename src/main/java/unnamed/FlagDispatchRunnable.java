/*
 * Applies a boolean flag to a target object, choosing the action by kind. Kind 0 switches the
 * torch through a proximity listener's camera manager. Kind 3 suspends or resumes a lens overlay
 * service. Every other kind creates a pairing invitation on the input method service and posts the
 * result or the failure back through that service's handler. The target's type must match the
 * kind, or the cast throws when the runnable runs.
 */
package unnamed;

import android.os.Handler;

import com.tortano.keyboard.ime.TortaNoImeService;
import com.tortano.keyboard.lens.LensOverlayService;

public final class FlagDispatchRunnable implements Runnable {

    public final Object target;
    public final boolean flag;
    public final int kind;

    public FlagDispatchRunnable(Object target, boolean flag, int kind) {
        this.kind = kind;
        this.target = target;
        this.flag = flag;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0 -> {
                ProximitySensorListener listener = (ProximitySensorListener) this.target;
                boolean flag = this.flag;
                listener.cameraManager.setTorch(flag);
            }
            case 3 -> {
                LensOverlayService service = (LensOverlayService) this.target;
                boolean flag = this.flag;
                boolean suspended = service.suspended;
                DelayedTask task = service.refreshTask;
                Handler handler = service.mainHandler;
                // When the requested state equals the current one nothing happens, so repeating
                // the same flag leaves the counter and the timers alone.
                if (suspended != flag) {
                    service.suspended = flag;
                    ++service.requestCounter;
                    service.refreshPending = false;
                    // The queued refresh is removed on both suspend and resume, so this path
                    // leaves at most the one copy it posts, 1000 ms after the immediate refresh.
                    handler.removeCallbacks(task);
                    if (!flag) {
                        service.lastKey = null;
                        service.refresh();
                        handler.postDelayed(task, 1000L);
                    }
                }
            }
            default -> {
                TortaNoImeService target = (TortaNoImeService) this.target;
                boolean flag = this.flag;
                try {
                    GroupStore store = target.activeKeyHolder.store;

                    // The pending-invite check runs under the shared repository lock and before
                    // the flag test, so anything it throws is reported even when the flag is
                    // false.
                    synchronized (PairingRepository.LOCK) {
                        store.ensureNoPendingInvite(null, System.currentTimeMillis());
                    }

                    if (!flag) {
                        throw new IllegalArgumentException("Clear the chat field before creating an invitation");
                    }

                    // A created invitation reaches the handler as DispatchTask kind 6. Any
                    // RuntimeException from these steps, including the chat-field one above, goes
                    // as kind 7.
                    TextCode created = target.activeKeyHolder.createInvitation(System.currentTimeMillis());
                    target.handler.post(new DispatchTask(target, created, 6));
                } catch (RuntimeException e) {
                    target.handler.post(new DispatchTask(target, e, 7));
                }
            }
        }
    }
}
