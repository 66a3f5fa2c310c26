package unnamed;

import android.view.View;

import com.tortano.keyboard.ime.TortaNoImeService;

/**
 * Click on a button that carries one number; kind picks what it sets. 0: message expiry index
 * (KeyboardStyler.durationsMillis). 1: keyboard size in percent. 2: previous page of the pairing
 * panel. 3: next page. 4: back to that page of the pairing panel (cancel of a delete).
 */
public final class IntActionListener implements View.OnClickListener {
    public final int kind;
    public final TortaNoImeService service;
    public final int value;

    public IntActionListener(TortaNoImeService service, int value, int kind) {
        this.kind = kind;
        this.service = service;
        this.value = value;
    }

    @Override
    public void onClick(View ignored) {
        TortaNoImeService s = service;
        switch (kind) {
            case 0:
                s.encryptionSettings.scalePercent = value;
                s.preferences.edit().putInt("expiry_choice_v2", value).apply();
                s.dismissPopup2();
                s.updateEncryptionLabel();
                break;
            case 1:
                s.dimens.scalePercent = value;
                s.preferences.edit().putInt("keyboard_size_percent", value).apply();
                s.refreshKeyboardState();
                s.showSettingsPanel();
                break;
            case 2:
                s.showPairingPanel(value - 1);
                break;
            case 3:
                s.showPairingPanel(value + 1);
                break;
            default:
                s.showPairingPanel(value);
                break;
        }
    }
}
