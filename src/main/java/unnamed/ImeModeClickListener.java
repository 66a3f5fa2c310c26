package unnamed;

import android.view.View;

import com.tortano.keyboard.ime.TortaNoImeService;

/** Click listener for ime-mode toggle keys; {@code locked} decides whether the number pad is turned off or on. */
public final class ImeModeClickListener implements View.OnClickListener {
	public final TortaNoImeService service;
	public final boolean locked;

	public ImeModeClickListener(TortaNoImeService service, boolean locked) {
		this.service = service;
		this.locked = locked;
	}

	@Override
	public void onClick(View v) {
		TransliterationSettings settings = service.settings;
		// The branches differ only in numberPadMode. The state is set before rebuildKeyboard(),
		// so the rebuild sees it.
		if (locked) {
			service.clearCandidateView();
			settings.reversedOutput = true;
			service.numberPadMode = false;
			service.moreSymbolsMode = false;
			service.rebuildKeyboard();
		} else {
			service.clearCandidateView();
			settings.reversedOutput = true;
			service.numberPadMode = true;
			service.moreSymbolsMode = false;
			service.rebuildKeyboard();
		}
	}
}
