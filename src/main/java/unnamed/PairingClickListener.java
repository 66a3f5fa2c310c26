/*
 * Handles a tap on one pairing entry in the keyboard service. Mode 0 makes the pairing's key
 * active and, if the repository reports the pairing ready, queues a background LoadTask to prepare
 * a pairing message. Any other mode deletes the pairing. Each path then refreshes the active-key
 * button, clears the candidate view and shows localized feedback.
 */
package unnamed;

import android.view.View;

import com.tortano.keyboard.ime.TortaNoImeService;

import java.util.UUID;

public final class PairingClickListener implements View.OnClickListener {
  public final UuidLabel pairing;
  public final TortaNoImeService service;
  public final int mode;

  public PairingClickListener(TortaNoImeService service, UuidLabel pairing, int mode) {
    super();
    this.mode = mode;
    this.service = service;
    this.pairing = pairing;
  }

  @Override
  public final void onClick(View ignored) {
    // Only 0 selects the activate path; every other value, not just 1, falls through to deletion.
    switch(mode) {
      case 0: {
        TortaNoImeService svc = service;
        UuidLabel pair = pairing;
          // restoringPairingMessage marks a pairing message that is being prepared. A tap while it is set
          // only shows feedback, so this path queues at most one LoadTask at a time.
          if (svc.restoringPairingMessage) {
            svc.showFeedback("A pairing message is already being prepared");
          } else {
            boolean ready = svc.activeKeyHolder.store.pairingRepo
                .isReady(pair.uuid);
            svc.allowAutoPair = true;
            svc.activeKeyHolder.selectKey(pair.uuid);
            svc.updateActiveKeyButton();
            svc.clearCandidateView();
            // A pairing that is not ready still becomes the selected key, but no background work
            // is queued.
            if (!ready) {
              svc.showFeedback(new StringBuilder(pair.fullName).append(" \u00b7 ")
                  .append(svc.localize("active")).toString());
            } else {
              // The flag is set before the task is queued, so a second tap arriving before the
              // task runs takes the feedback-only path above.
              svc.restoringPairingMessage = true;
              svc.showFeedback("Preparing " + pair.fullName + "\u2026");
              svc.backgroundExecutor
                  .execute(new LoadTask(svc, pair, 5));
            }
          }
        } break;
      default:{
        TortaNoImeService svc = service;
        UuidLabel pair = pairing;
          PairingController controller = svc.activeKeyHolder;
          UUID uuid = pair.uuid;
          GroupStore store = controller.store;
          // Deletion holds the repository's shared lock so it cannot interleave with other code
          // synchronized on the same object.
          synchronized (PairingRepository.LOCK) {
            store.deletePairing(uuid);
          }

          svc.updateActiveKeyButton();
          svc.clearCandidateView();
          svc.showFeedback(new StringBuilder(pair.fullName).append(" ")
              .append(svc.localize("deleted")).toString());
        }
    }
  }
}
