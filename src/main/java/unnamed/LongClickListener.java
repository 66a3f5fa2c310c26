/*
 * Handles long presses on several input method keys, with the kind fixed at construction choosing
 * the action: a message expiry chooser popup, a pairing mode switch, an invitation duration
 * chooser popup, or the language menu. The popups are built from the service's layout helpers and
 * anchored to a key view held by the service, and their buttons hand clicks to other listeners
 * carrying an index. Every branch returns true, so the long press is consumed and no click
 * follows.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.tortano.keyboard.ime.TortaNoImeService;

// Long-press dispatcher for the IME.
public final class LongClickListener implements View.OnLongClickListener {

    /**
     * Kinds 0 to 2 have distinct actions; 3 and any other value both show the language menu for
     * the pressed view.
     */
    public final int kind;
    public final TortaNoImeService service;

    public LongClickListener(TortaNoImeService service, int kind) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public final boolean onLongClick(View v) {
        switch (kind) {
            case 0: { // message expiry chooser
                TransliterationSettings settings = service.settings;
                service.showFeedback(LocaleStrings.get(settings, "choose_expiry", new Object[0]));
                String[] expiryLabels = {
                        LocaleStrings.get(settings, "15_minutes"),
                        LocaleStrings.get(settings, "one_day"),
                        LocaleStrings.get(settings, "one_week"),
                        LocaleStrings.get(settings, "one_month"),
                        LocaleStrings.get(settings, "no_expiry")
                };
                LinearLayout panel = service.createSectionLayout(LocaleStrings.get(settings, "message_expiry"));
                // The loop index is both the label position and the expiry index, so the order of
                // expiryLabels must match what IntActionListener kind 0 and scalePercent take each
                // index to mean.
                for (int i = 0; i < 5; i++) {
                    String label = expiryLabels[i];
                    // The row whose index equals the stored scalePercent is drawn selected, e.g. 1
                    // highlights one_day; a stored value outside 0 to 4 highlights none.
                    boolean selected = service.encryptionSettings.scalePercent == i;
                    Button button = service.createToggleButton(label, selected,
                            new IntActionListener(service, i, 0));
                    // Each row is 38 scaled units high.
                    panel.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, service.dimens.scaledSize(38)));
                }
                // Width is 310 dp capped at the screen width minus a 16 dp margin; a 320 dp wide
                // screen gives min(310, 304) = 304 dp, converted to pixels.
                int popupWidth = Math.min(service.dimens.dpToPx(310),
                        service.getResources().getDisplayMetrics().widthPixels - service.dimens.dpToPx(16));
                service.showPopup(panel, service.encryptionToggle, popupWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
                return true;
            }
            case 1: // toggle shared QR / ECDH
                // Switching is refused while a message is being composed or a pairing message is
                // being prepared, and while a draft exists.
                if (service.isComposing || service.restoringPairingMessage) {
                    service.showFeedback("Wait for the pairing message to finish");
                } else if (service.hasTypedText()) {
                    service.showFeedback("Finish or clear the current draft before switching pairing mode");
                } else {
                    PairingController controller = service.activeKeyHolder;
                    // Flips the mode: ECDH becomes 1, anything else becomes 2; persistMode runs
                    // after the assignment so it sees the new value.
                    controller.mode = controller.isEcdhMode() ? 1 : 2;
                    controller.persistMode();
                    service.allowAutoPair = true;
                    // The views are refreshed only after the mode and allowAutoPair are set, so
                    // they reflect the new mode.
                    service.clearCandidateView();
                    service.updateInvitationButton();
                    service.updateActiveKeyButton();
                    service.updateComposition();
                    // isEcdhMode is read again after the flip, so the message names the mode now
                    // active.
                    service.showFeedback("Switched to "
                            + (service.activeKeyHolder.isEcdhMode() ? "Private ECDH" : "Shared-key QR"));
                }
                return true;
            case 2: { // invitation duration chooser
                // The popup is anchored to the invitation key, so there is nothing to show without it.
                if (service.invitationButton == null) { return true; }
                TransliterationSettings settings = service.settings;
                LinearLayout panel = service.createSectionLayout(LocaleStrings.get(settings, "invitation_expiry"));
                ViewGroup group = service.createRowLayout();
                String[] shortLabels = new String[4];
                // The labels are built once, and the same array, along with the button array, is
                // given to every OptionClickListener.
                for (int i = 0; i < 4; i++) {
                    shortLabels[i] = service.getDurationLabel(service.activeKeyHolder.expiryLabel(i));
                }
                Button[] expiryButtons = new Button[4];
                for (int i = 0; i < 4; i++) {
                    // A button is selected when its expiry label equals the current one, so
                    // duplicate labels would mark more than one.
                    boolean selected = service.activeKeyHolder.expiryLabel(i)
                            .equals(service.activeKeyHolder.currentExpiryLabel());
                    Button button = service.createToggleButton(shortLabels[i], selected, null);
                    expiryButtons[i] = button;
                    // Passing null at creation and attaching here gives the listener the array
                    // once this button is in it; later buttons fill the same array.
                    button.setOnClickListener(new OptionClickListener(service, i, expiryButtons, shortLabels));
                    group.addView(button, service.weightedParams(38, 1.0F));
                }
                panel.addView(group, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, service.dimens.scaledSize(38)));
                // Only in ECDH mode does the panel gain the one_to_one label, the notice text and
                // a groups button wired to action 17.
                if (service.activeKeyHolder.isEcdhMode()) {
                    panel.addView(service.createLabelView(LocaleStrings.get(settings, "one_to_one")),
                            new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, service.dimens.scaledSize(34)));
                    panel.addView(service.createLabelView(LocaleStrings.get(settings, "notice")),
                            new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    panel.addView(service.createToggleButton(LocaleStrings.get(settings, "groups"), false,
                            new ActionClickListener(service, 17)),
                            new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, service.dimens.scaledSize(42)));
                }
                // Same width rule as the expiry popup, but with a 360 dp cap.
                int popupWidth = Math.min(service.dimens.dpToPx(360),
                        service.getResources().getDisplayMetrics().widthPixels - service.dimens.dpToPx(16));
                service.showPopup(panel, service.invitationButton, popupWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
                return true;
            }
            case 3:
                service.showLanguageMenu(v);
                return true;
            default:
                service.showLanguageMenu(v);
                return true;
        }
    }
}
