/*
 * Every colour is chosen from the dark flag alone, so a skin's colours are fixed once it is built,
 * and two skins with the same flag differ only in name. All colours are opaque, since Color.rgb
 * sets alpha to 255.
 */
package unnamed;

import android.graphics.Color;

/**
 * Colour set of the keyboard for one skin. name is the chosen skin (system, light or dark) and
 * themeName the resolved light or dark look. Key roles 1 to 6 (KeyboardStyler.colorForRole) are
 * backgroundColor, keyColor, altKeyColor, activeKeyColor, specialKeyColor and panelColor.
 */
public final class KeyboardSkin {
    public final String name;
    public final String themeName;
    public final int backgroundColor;
    public final int keyColor;
    public final int altKeyColor;
    public final int activeKeyColor;
    public final int specialKeyColor;
    public final int panelColor;
    public final int textColor;
    public final int mutedTextColor;
    public final int secondaryTextColor;
    public final int accentColor;
    public final int highlightColor;
    public final int borderColor;
    public final int surfaceColor;
    public final int scrollThumbColor;
    public final int iconColor;

    public KeyboardSkin(String name, boolean dark) {
        this.name = name;
        // themeName follows the flag, not name, so a skin named system still resolves to light or
        // dark from the flag the caller passes.
        this.themeName = dark ? "dark" : "light";
        this.backgroundColor = dark ? Color.rgb(27, 29, 32) : Color.rgb(222, 225, 231);
        // Light keys are plain white, one step brighter than the grey background.
        this.keyColor = dark ? Color.rgb(65, 69, 75) : Color.WHITE;
        this.altKeyColor = dark ? Color.rgb(48, 51, 56) : Color.rgb(196, 201, 210);
        this.activeKeyColor = dark ? Color.rgb(36, 110, 102) : Color.rgb(176, 222, 214);
        // Both looks use the same colour for special keys.
        this.specialKeyColor = dark ? Color.rgb(20, 122, 114) : Color.rgb(20, 122, 114);
        // The panel is lighter than the background in both looks.
        this.panelColor = dark ? Color.rgb(43, 46, 50) : Color.rgb(247, 248, 250);
        this.textColor = dark ? Color.rgb(242, 244, 247) : Color.rgb(35, 39, 47);
        this.mutedTextColor = dark ? Color.rgb(150, 156, 165) : Color.rgb(110, 116, 126);
        this.secondaryTextColor = dark ? Color.rgb(180, 186, 194) : Color.rgb(74, 80, 90);
        this.accentColor = dark ? Color.rgb(84, 205, 191) : Color.rgb(18, 110, 100);
        // In the dark look the highlight equals accentColor, while in the light look it equals
        // specialKeyColor.
        this.highlightColor = dark ? Color.rgb(84, 205, 191) : Color.rgb(20, 122, 114);
        this.borderColor = dark ? Color.rgb(88, 92, 99) : Color.rgb(190, 195, 203);
        this.surfaceColor = dark ? Color.rgb(55, 59, 65) : Color.rgb(240, 242, 245);
        this.scrollThumbColor = dark ? Color.rgb(120, 126, 134) : Color.rgb(160, 166, 175);
        this.iconColor = dark ? Color.rgb(200, 205, 212) : Color.rgb(52, 59, 78);
    }
}
