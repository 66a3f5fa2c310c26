package unnamed;

import android.view.View;

import com.tortano.keyboard.ime.TortaNoImeService;

/**
 * Shared by the key sound and key vibration setting buttons. kind picks which flag a click flips.
 */
public final class SettingToggleListener implements View.OnClickListener {
    public final int kind;
    public final TortaNoImeService owner;
    public final AutoSizeButton button;

    public SettingToggleListener(TortaNoImeService owner, AutoSizeButton button, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.button = button;
    }

    // Kind 0 toggles the key sound, any other kind the key vibration; the new value is persisted,
    // the button is refreshed and a short feedback message is shown.
    @Override
    public void onClick(View ignored) {
        TortaNoImeService ime = owner;
        AutoSizeButton button = this.button;
        switch (kind) {
            case 0: {
                // keySoundEnabled holds the key sound flag stored under "keyboard_key_sound". It is
                // flipped first so the saved value, button check state and message all show the
                // new state.
                ime.keySoundEnabled = !ime.keySoundEnabled;
                // apply() saves in the background, so this method reads the field, not the
                // preference.
                ime.preferences.edit()
                        .putBoolean("keyboard_key_sound", ime.keySoundEnabled)
                        .apply();
                ime.setCheckedButtonText(button, LocaleStrings.get(ime.settings, "key_sound", new Object[0]), ime.keySoundEnabled);
                ime.showFeedback(LocaleStrings.get(ime.settings, ime.keySoundEnabled ? "key_sound_on" : "key_sound_off"));
                break;
            }
            default: {
                ime.hapticEnabled = !ime.hapticEnabled;
                ime.preferences.edit()
                        .putBoolean("keyboard_key_haptic", ime.hapticEnabled)
                        .apply();
                ime.setCheckedButtonText(button, LocaleStrings.get(ime.settings, "key_vibration", new Object[0]), ime.hapticEnabled);
                ime.showFeedback(LocaleStrings.get(ime.settings, ime.hapticEnabled ? "key_vibration_on" : "key_vibration_off"));
                break;
            }
        }
    }
}
