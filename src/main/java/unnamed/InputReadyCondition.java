/*
 * Boolean test that passes only while the service is not destroyed, transliteration is off, and
 * the secondary locale is the same reference as the target language.
 */
package unnamed;

import com.tortano.keyboard.ime.TortaNoImeService;

import java.util.function.BooleanSupplier;

public final class InputReadyCondition implements BooleanSupplier {
	public final TortaNoImeService service;
	public final KeyboardLanguage target;

	public InputReadyCondition(TortaNoImeService service, KeyboardLanguage target) {
		this.service = service;
		this.target = target;
	}

	@Override
	public final boolean getAsBoolean() {
		return !service.destroyed && !service.settings.transliterateEnabled && service.settings.secondaryLocale == target;
	}
}
