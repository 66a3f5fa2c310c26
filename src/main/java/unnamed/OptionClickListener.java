/*
 * Handles taps on option buttons. Each constructor records a mode and the data that mode needs,
 * and onClick branches on the mode. A skin choice normalises the chosen skin name, saves it to
 * shared preferences, returns to the home screen and shows a toast. A QR lifetime choice stores
 * the index on the activity and calls showCreateQrScreen. An expiry choice updates the active
 * pairing controller, rewrites the button check states, updates the invitation button and shows a
 * status message.
 */
package unnamed;

import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;
import android.widget.Button;

import com.tortano.keyboard.app.MainActivity;
import com.tortano.keyboard.ime.TortaNoImeService;

/**
 * One listener class for three uses. The constructor fixes the mode.
 */
public final class OptionClickListener implements View.OnClickListener {
    // 0: skin selection in the app, 1: invitation expiry selection in the keyboard, 2: QR lifetime
    // selection in the app
    public final int mode;
    /**
     * Typed as ContextWrapper so it can hold either the service or the activity. onClick casts it
     * back according to mode.
     */
    public final ContextWrapper context;
    /**
     * Holds the buttons in mode 1, the display labels in mode 0, and null in mode 2.
     */
    public final Object[] targets;
    /**
     * Holds the button labels in mode 1, the skin names in mode 0, and null in mode 2.
     */
    public final String[] options;
    public final int index;

    public OptionClickListener(TortaNoImeService service, int index, Button[] buttons, String[] labels) {
        this.mode = 1;
        this.context = service;
        this.index = index;
        this.targets = buttons;
        this.options = labels;
    }

    /**
     * Skin names go into options and display labels into targets, the reverse of the positional
     * order in the other constructor.
     */
    public OptionClickListener(MainActivity activity, String[] skins, int index, String[] displayLabels) {
        this.mode = 0;
        this.context = activity;
        this.options = skins;
        this.index = index;
        this.targets = displayLabels;
    }

    public OptionClickListener(MainActivity activity, int index) {
        this.mode = 2;
        this.context = activity;
        this.index = index;
        this.targets = null;
        this.options = null;
    }

    @Override
    public final void onClick(View v) {
        switch (mode) {
            case 0: {
                MainActivity activity = (MainActivity) context;
                String[] labels = (String[]) targets;
                // The same index picks both the saved skin and the label shown in the toast, so
                // the two arrays must line up.
                String newSkin = LocaleStrings.normalizeSkin(options[index]);
                activity.getSharedPreferences("murmurkeyboard_settings", Context.MODE_PRIVATE).edit()
                        .putString("keyboard_skin_v1", newSkin).apply();
                activity.showHomeScreen();
                activity.showToast(LocaleStrings.get(activity.language, "appearance_set") + " " + labels[index]);
                return;
            }
            case 2: {
                MainActivity activity = (MainActivity) context;
                activity.qrLifetimeIndex = index;
                activity.showCreateQrScreen();
                return;
            }
            default: {
                TortaNoImeService service = (TortaNoImeService) context;
                Button[] buttons = (Button[]) targets;
                PairingController controller = service.activeKeyHolder;
                // Only four choices exist. buttons and options must each have at least four entries.
                if (index >= 0 && index < 4) {
                    // While isEcdhMode() is true, the choice goes to ecdhExpiryIndex instead of
                    // sharedKeyExpiryIndex.
                    if (!controller.isEcdhMode()) {
                        controller.sharedKeyExpiryIndex = index;
                    } else {
                        controller.ecdhExpiryIndex = index;
                    }
                    // Every button is rewritten, so afterwards only the one at index shows as
                    // checked.
                    for (int i = 0; i < 4; i++) {
                        service.setCheckedButtonText(buttons[i], options[i], i == index);
                    }
                    service.updateInvitationButton();
                    // The expiry label is read after the new index has been stored on the
                    // controller.
                    Object[] formatArgs = {service.getDurationLabel(service.activeKeyHolder.currentExpiryLabel())};
                    service.showFeedback(LocaleStrings.get(service.settings, "invitation_expiry_status", formatArgs));
                } else {
                    // An index outside 0 to 3 reaches this branch before anything has been
                    // changed.
                    Preconditions.throwIllegalArgument("Invalid invitation expiry index");
                }
                return;
            }
        }
    }
}
