/*
 * Each field picks one of two fixed colors from the dark flag at construction. Every field is
 * final, so a palette cannot change afterwards.
 */
package unnamed;

import android.graphics.Color;

/**
 * Color set for the dark or light theme.
 */
public final class ThemePalette {
	public final boolean dark;
	public final int background;
	public final int surface;
	public final int accent;
	public final int textColor;
	public final int iconColor;
	public final int highlightColor;
	public final int keyBackground;
	public final int selectedColor;

	public ThemePalette(boolean dark) {
		this.dark = dark;

		// Color.rgb yields fully opaque colors with alpha 255.
		this.background = dark ? Color.rgb(27, 29, 32) : Color.rgb(250, 250, 253);
		// The light theme uses pure white surfaces.
		this.surface = dark ? Color.rgb(43, 46, 50) : Color.WHITE;
		// In the dark theme the accent is the background color itself; the light theme uses the
		// shared border constant.
		this.accent = dark ? background : ThemeColors.LIGHT_BORDER_COLOR;
		this.textColor = dark ? Color.rgb(242, 244, 247) : Color.rgb(35, 39, 47);
		this.iconColor = dark ? Color.rgb(180, 186, 194) : Color.rgb(67, 72, 80);
		this.highlightColor = dark ? Color.rgb(84, 205, 191) : Color.rgb(20, 122, 114);
		this.keyBackground = dark ? Color.rgb(65, 69, 75) : Color.rgb(235, 237, 241);
		this.selectedColor = dark ? Color.rgb(142, 214, 207) : Color.rgb(48, 91, 111);
		if (dark) {
			Color.rgb(88, 64, 30);
		} else {
			Color.rgb(255, 242, 211);
		}
		if (dark) {
			Color.rgb(255, 214, 135);
		} else {
			Color.rgb(132, 76, 0);
		}
	}

}
