/*
 * Captures the service's keyboard layout, shift, language and enter buttons, and spelling column
 * by reference. The key-label and accent maps are copied instead, so entries the service adds or
 * removes later are not seen here.
 */
package unnamed;

import android.widget.Button;
import android.widget.LinearLayout;

import com.tortano.keyboard.ime.TortaNoImeService;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;

/** Snapshot of the service's keyboard view references, with copies of its key maps. */
public final class ImeViewHolder {
    public final TortaNoImeService service; public final LinearLayout keyboardRoot; public final LinkedHashMap keyLabels; public final IdentityHashMap accentMap; public final Button shiftButton; public final Button languageButton; public final Button enterButton; public final LinearLayout spellingColumn;

    public ImeViewHolder(TortaNoImeService service) {
        this.service = service;
        this.keyboardRoot = service.bodyLayout;
        // The LinkedHashMap copy keeps the iteration order of service.keyLabels.
        this.keyLabels = new LinkedHashMap(service.keyLabels);
        // Still an IdentityHashMap, so keys keep matching by reference rather than equals.
        this.accentMap = new IdentityHashMap(service.accentMap);
        this.shiftButton = service.shiftButton;
        this.languageButton = service.languageButton;
        this.enterButton = service.enterButton;
        this.spellingColumn = service.spellingColumn; }
}
