package unnamed;

import com.tortano.keyboard.app.MainActivity;

public final class MainActivityAction implements Runnable {
	public final int action;
	public final MainActivity activity;

	public MainActivityAction(MainActivity a, int t) {
		action = t;
		activity = a;
	}

	@Override
	public void run() {
		switch (action) {
		case 0:
			activity.startCameraScan();
			break;
		case 1:
			activity.finish();
			break;
		case 2:
			activity.checkKeyboardSetup();
			break;
		case 3:
			// Setup is checked only once the disclosure has been dismissed.
			if (activity.disclosureDismissed) {
				activity.checkKeyboardSetup();
			}
			break;
		case 4:
			activity.showHomeScreen();
			break;
		case 5:
			activity.checkKeyboardSetup();
			break;
		case 6:
			activity.showHomeScreen();
			break;
		case 7:
			// The mode is saved before the pairing screen is shown.
			PairingController.savePairingMode(activity, 1);
			activity.showPairingScreen(false);
			break;
		case 8:
			activity.showLensSetup();
			break;
		case 9:
			activity.handleIntent(activity.getIntent());
			break;
		default:
			// The check is skipped while a lens return or an overlay-permission result is still
			// pending.
			if (activity.disclosureDismissed && !activity.awaitingLensReturn && !activity.awaitingOverlayPermission) {
				activity.checkKeyboardSetup();
			}
		}
	}
}
