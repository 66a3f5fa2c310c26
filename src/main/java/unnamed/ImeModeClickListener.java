package unnamed;

import android.view.View;

import com.tortano.keyboard.ime.TortaNoImeService;

/** Click listener for ime-mode toggle keys; {@code locked} decides whether auto-capitalize is turned off or on. */
public final class ImeModeClickListener implements View.OnClickListener {
	public final TortaNoImeService activity;
	public final boolean locked;

	public ImeModeClickListener(TortaNoImeService a, boolean lock) {
		activity = a;
		locked = lock;
	}

	@Override
	public void onClick(View v) {
		TransliterationSettings ts = activity.settings;
		// The branches differ only in isAutoCapitalize. The state is set before rebuildKeyboard(),
		// so the rebuild sees it.
		if (locked) {
			activity.clearCandidateView();
			ts.reversedOutput = true;
			activity.isAutoCapitalize = false;
			activity.isSearching = false;
			activity.rebuildKeyboard();
		} else {
			activity.clearCandidateView();
			ts.reversedOutput = true;
			activity.isAutoCapitalize = true;
			activity.isSearching = false;
			activity.rebuildKeyboard();
		}
	}
}
