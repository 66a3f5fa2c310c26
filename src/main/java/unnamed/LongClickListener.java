package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.tortano.keyboard.ime.TortaNoImeService;

// Long-press dispatcher for the IME.
public final class LongClickListener implements View.OnLongClickListener {

    /**
     * Selects the action: 0 message expiry chooser, 1 pairing mode toggle, 2 invitation duration
     * chooser, any other value the language menu.
     */
    public final int kind;
    public final TortaNoImeService service;

    public LongClickListener(TortaNoImeService service, int kind) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public final boolean onLongClick(View v) {
        // Every branch returns true, so the long press is consumed even when the action is refused
        // or skipped.
        switch (kind) {
            case 0: { // message expiry chooser
                ImeState settings = service.settings;
                service.showStatus(PinyinUtils.localize(settings, "choose_expiry", new Object[0]));
                String[] expiryLabels = {
                        PinyinUtils.localize(settings, "15_minutes"),
                        PinyinUtils.localize(settings, "one_day"),
                        PinyinUtils.localize(settings, "one_week"),
                        PinyinUtils.localize(settings, "one_month"),
                        PinyinUtils.localize(settings, "no_expiry")
                };
                LinearLayout panel = service.createPopupPanel(PinyinUtils.localize(settings, "message_expiry"));
                // The loop index is both the label position and the expiry index, so the order of
                // expiryLabels must match what ExpiryOptionClickListener and expiryIndex take each
                // index to mean.
                for (int i = 0; i < 5; i++) {
                    String label = expiryLabels[i];
                    boolean selected = service.encryptionSettings.expiryIndex == i;
                    Button button = service.createOptionButton(label, selected,
                            new ExpiryOptionClickListener(service, i, 0));
                    // -1 is MATCH_PARENT; each row is 38 scaled units high.
                    panel.addView(button, new LinearLayout.LayoutParams(-1, service.dimens.scaledHeight(38)));
                }
                // Caps the popup at 310dp but keeps 8dp free on each side. At density 1 a 300px
                // screen gets 300 - 16 = 284px.
                int popupWidth = Math.min(service.dimens.dp(310),
                        service.getResources().getDisplayMetrics().widthPixels - service.dimens.dp(16));
                service.showPopup(panel, service.deleteKey, popupWidth, -2);
                return true;
            }
            case 1: // toggle shared QR / ECDH
                // Switching is refused while a message is being composed or a key repeats, and
                // while a draft exists.
                if (service.isComposing || service.isKeyRepeating) {
                    service.showStatus("Wait for the pairing message to finish");
                } else if (service.hasTypedText()) {
                    service.showStatus("Finish or clear the current draft before switching pairing mode");
                } else {
                    PairingController c = service.activeKeyHolder;
                    // Flips the mode: from ECDH to 1, from any other mode to 2.
                    c.mode = c.isEcdhMode() ? 1 : 2;
                    c.persistMode();
                    service.allowAutoPair = true;
                    service.clearCandidateView();
                    service.refreshPairingViews();
                    service.updateActiveKeyButton();
                    service.updateComposition();
                    // Reads the mode after the switch, so the message names the new mode.
                    service.showStatus("Switched to "
                            + (service.activeKeyHolder.isEcdhMode() ? "Private ECDH" : "Shared-key QR"));
                }
                return true;
            case 2: { // invitation duration chooser
                // The popup is anchored to the space key, so there is nothing to show without it.
                if (service.spaceKey == null) { return true; }
                ImeState settings = service.settings;
                LinearLayout panel = service.createPopupPanel(PinyinUtils.localize(settings, "invitation_expiry"));
                ViewGroup group = service.createRowLayout();
                String[] shortLabels = new String[4];
                for (int i = 0; i < 4; i++) {
                    shortLabels[i] = service.getDurationLabel(service.activeKeyHolder.expiryLabel(i));
                }
                // Every listener gets this same array and the labels, so one click can reach all
                // four buttons. All four slots are filled before any click can run.
                Button[] distributionButtons = new Button[4];
                for (int i = 0; i < 4; i++) {
                    // expiryLabel(i) must not return null, because equals is called on it.
                    boolean selected = service.activeKeyHolder.expiryLabel(i)
                            .equals(service.activeKeyHolder.currentExpiryLabel());
                    // The listener is set only after the button is stored in the array.
                    Button button = service.createOptionButton(shortLabels[i], selected, null);
                    distributionButtons[i] = button;
                    button.setOnClickListener(new OptionClickListener(service, i, distributionButtons, shortLabels));
                    group.addView(button, service.weightedRowParams(38, 1.0F));
                }
                panel.addView(group, new LinearLayout.LayoutParams(-1, service.dimens.scaledHeight(38)));
                // Only ECDH mode adds the one-to-one label, the notice and the groups button.
                if (service.activeKeyHolder.isEcdhMode()) {
                    panel.addView(service.createLabel(PinyinUtils.localizeLabel(settings, "one_to_one")),
                            new LinearLayout.LayoutParams(-1, service.dimens.scaledHeight(34)));
                    panel.addView(service.createLabel(PinyinUtils.localizeLabel(settings, "notice")),
                            new LinearLayout.LayoutParams(-1, -2));
                    panel.addView(service.createOptionButton(PinyinUtils.localizeLabel(settings, "groups"), false,
                            new ActionClickListener(service, 17)),
                            new LinearLayout.LayoutParams(-1, service.dimens.scaledHeight(42)));
                }
                // Same rule as the expiry popup, but capped at 360dp.
                int popupWidth = Math.min(service.dimens.dp(360),
                        service.getResources().getDisplayMetrics().widthPixels - service.dimens.dp(16));
                service.showPopup(panel, service.spaceKey, popupWidth, -2);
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
