package unnamed;

import android.app.Activity;
import android.window.OnBackInvokedCallback;

import com.tortano.keyboard.app.DictionarySettingsActivity;
import com.tortano.keyboard.app.InstructionsActivity;
import com.tortano.keyboard.app.LegalActivity;
import com.tortano.keyboard.app.MainActivity;

public final class BackInvokeDispatcher implements OnBackInvokedCallback {
	public final int type;
	public final Activity activity;

	public BackInvokeDispatcher(Activity activity, int type) {
		this.type = type;
		this.activity = activity;
	}

	@Override
	public void onBackInvoked() {
		// type must match the activity's class, or the cast throws ClassCastException.
		switch (type) {
		case 0:
			DictionarySettingsActivity page = (DictionarySettingsActivity) activity;
			if (page.showingSubpage) {
				page.showMainPage();
			} else {
				page.finish();
			}
			break;
		case 1:
			InstructionsActivity steps = (InstructionsActivity) activity;
			if (steps.currentPage > 1) {
				steps.showPage(steps.currentPage - 1);
			} else {
				steps.finish();
			}
			break;
		case 2:
			LegalActivity legal = (LegalActivity) activity;
			// For LegalActivity, an index of 0 or more returns to the notice list and -1 to the
			// legal page. Lower values go to the legal page only when the delete screen was shown,
			// and otherwise finish.
			if (legal.screenIndex >= 0) {
				legal.showNoticeList();
			} else if (legal.screenIndex == -1) {
				legal.showLegalPage();
			} else if (legal.deleteScreenShown) {
				legal.showLegalPage();
			} else {
				legal.finish();
			}
			break;
		default:
			MainActivity main = (MainActivity) activity;
			if (main.backAction != null) {
				Runnable action = main.backAction;
				// The action is cleared before it runs, so it can install a new backAction and
				// never runs twice.
				main.backAction = null;
				action.run();
			} else {
				main.finish();
			}
		}
	}
}
