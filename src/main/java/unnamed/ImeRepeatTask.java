/*
 * Runnable that the input method service posts to its handler in one of two modes fixed at
 * construction. Mode 0 loops. It calls refreshPairingView when an update is pending. While
 * LensOverlayService is running, it may select a pairing UUID recorded moments earlier. Any other
 * mode drives a held delete key: it deletes at a rate that speeds up, and once the key has been
 * held for three seconds it tries to clear the whole field. Mode 0 stops re-posting once the
 * service is destroyed, and the delete mode stops when the key view is released or the clear has
 * run.
 */
package unnamed;

import android.os.SystemClock;
import android.view.View;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;

import com.tortano.keyboard.ime.TortaNoImeService;
import com.tortano.keyboard.lens.LensOverlayService;

import java.util.UUID;

public final class ImeRepeatTask implements Runnable {
    public final int mode;
    public final TortaNoImeService service;

    public ImeRepeatTask(TortaNoImeService service, int mode) {
        this.mode = mode;
        this.service = service;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                // Periodic check, re-posted every second while the service is alive.
                if (this.service.destroyed) {
                    return;
                }
                if (this.service.isInputViewShown() && this.service.hasPendingUpdate && this.service.sessionId != null) {
                    this.service.refreshPairingView();
                }
                if (this.service.isInputViewShown() && LensOverlayService.running) {
                    UUID pendingUuid = AppState.pendingUuid;
                    long age = SystemClock.elapsedRealtime() - AppState.pendingUuidTime;
                    // A pending UUID counts only within 3.5 seconds of AppState.pendingUuidTime.
                    // Older values are ignored on every tick.
                    if (pendingUuid != null && (age < 3500L)) {
                        if (!this.service.allowAutoPair && !this.service.hasTypedText()) {
                            PairingController holder = this.service.activeKeyHolder;
                            UuidLabel selected = holder.store.getSelectedSummary(holder.isEcdhMode());
                            if (selected == null || !pendingUuid.equals(selected.uuid)) {
                                GroupStore store = holder.store;
                                // The UUID is selected only if its kind matches the holder's
                                // current mode, using 2 for a private entry and 1 otherwise. It
                                // must also pass FilterPredicate(1, uuid) in the list sorted for
                                // the current ECDH setting. The active key button is then
                                // refreshed.
                                int pairingMode = store.isPrivate(pendingUuid) ? 2 : 1;
                                if (pairingMode == holder.mode
                                        && holder.store.listSorted(holder.isEcdhMode()).stream().anyMatch(new FilterPredicate(1, pendingUuid))) {
                                    store.selectPairing(pendingUuid);
                                    this.service.updateActiveKeyButton();
                                }
                            }
                        }
                    }
                }
                this.service.handler.postDelayed(this, 1000L);
                return;
            }
            default: {
                // Repeats delete while the key is held; after three seconds clears all text.
                View keyView = this.service.currentKeyView;
                if (keyView != null && keyView.isPressed() && !this.service.destroyed) {
                    long now = SystemClock.elapsedRealtime();
                    // held is measured from the service's lastEventTime on the elapsed-time clock,
                    // which does not jump when the wall clock changes.
                    long held = now - this.service.lastEventTime;
                    this.service.inputStarted = true;
                    // At 3000 ms or more the clear branch runs once. Nothing is re-posted there,
                    // so the repeat ends.
                    if (held >= 3000L) {
                        boolean cleared = true;
                        // Clearing is tried when encryption is off or space is not held.
                        // Otherwise cleared stays true and only resetInput runs.
                        if (this.service.encryptionSettings.compact || !this.service.isSpaceHeld) {
                            InputConnection connection = this.service.getCurrentInputConnection();
                            boolean done = false;
                            if (connection != null) {
                                // The batch edit groups finishing composition, selecting and
                                // deleting so the editor applies them together. The finally block
                                // closes the batch even if a call throws.
                                connection.beginBatchEdit();
                                try {
                                    connection.finishComposingText();
                                    boolean selectedAll = connection.performContextMenuAction(android.R.id.selectAll);
                                    if (!selectedAll) {
                                        ExtractedTextRequest request = new ExtractedTextRequest();
                                        request.hintMaxChars = Integer.MAX_VALUE;
                                        request.hintMaxLines = Integer.MAX_VALUE;
                                        ExtractedText extracted = connection.getExtractedText(request, 0);
                                        // The fallback selects only when the extracted text is the
                                        // whole field: it starts at offset 0, and a negative
                                        // partialStartOffset marks a full rather than partial
                                        // extract.
                                        if (extracted != null && extracted.text != null
                                                && extracted.startOffset == 0 && extracted.partialStartOffset < 0) {
                                            selectedAll = connection.setSelection(0, extracted.text.length());
                                        }
                                    }
                                    // Deleting means committing an empty string over the
                                    // selection. done is true only when both selecting and
                                    // committing report success.
                                    done = selectedAll && connection.commitText("", 1);
                                } finally {
                                    connection.endBatchEdit();
                                }
                            }
                            cleared = done;
                        }
                        this.service.resetInput();
                        if (!cleared) {
                            this.service.showFeedback("This app did not allow clearing the text");
                        }
                    } else {
                        this.service.handleBackspace(this.service.isSpaceHeld);
                        // Repeats every 58 ms until 1250 ms of holding, then every 34 ms. The
                        // delay is cut so a run lands at the 3000 ms mark. Example: held 2980
                        // gives min(34, 20) = 20 ms.
                        long delay = held >= 1250L ? 34L : 58L;
                        this.service.handler.postDelayed(this, Math.min(delay, 3000L - held));
                    }
                }
                return;
            }
        }
    }
}
