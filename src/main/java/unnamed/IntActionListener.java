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
        switch (kind) {
            case 0:
                service.encryptionSettings.scalePercent = value;
                service.preferences.edit().putInt("expiry_choice_v2", value).apply();
                service.dismissMenuPopup();
                service.updateEncryptionLabel();
                break;
            case 1:
                service.dimens.scalePercent = value;
                service.preferences.edit().putInt("keyboard_size_percent", value).apply();
                service.refreshKeyboardState();
                service.showSettingsPanel();
                break;
            case 2:
                service.showPairingPanel(value - 1);
                break;
            case 3:
                service.showPairingPanel(value + 1);
                break;
            default:
                service.showPairingPanel(value);
                break;
        }
    }
}
