/*
 * Static helpers that turn off system bar contrast enforcement on a Window and build an ICU
 * transliterator.
 */
package unnamed;

import android.icu.text.Transliterator;
import android.view.Window;

/**
 * Helper utilities for window styling and transliterator lookup.
 */
public abstract class WindowStyleUtils {
	/**
	 * Same call as disableNavigationBarContrastEnforced. Window needs API 29 or later.
	 */
	public static void disableNavigationBarContrast(Window window) {
		window.setNavigationBarContrastEnforced(false);
	}

	public static void disableStatusBarContrast(Window window) {
		window.setStatusBarContrastEnforced(false);
	}

	public static void disableNavigationBarContrastEnforced(Window window) {
		window.setNavigationBarContrastEnforced(false);
	}

	public static Transliterator createSimplifiedToTraditional() {
		// ICU throws IllegalArgumentException if this transliterator ID is unknown.
		return Transliterator.getInstance("Simplified-Traditional");
	}
}
