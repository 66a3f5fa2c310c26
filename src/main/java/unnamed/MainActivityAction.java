/*
 * Runs one MainActivity step chosen by an integer code, so a single Runnable class can carry any
 * of these deferred steps.
 */
package unnamed;

import android.content.Intent;

import com.tortano.keyboard.app.MainActivity;

public final class MainActivityAction implements Runnable {
	public final int action;
	public final MainActivity activity;

	public MainActivityAction(MainActivity activity, int action) {
		this.action = action;
		this.activity = activity;
	}

	@Override
	public void run() {
		// Codes 2 and 5 both check the keyboard setup, and 4 and 6 both show the home screen. Code
		// 10 and any other unlisted code use the default branch.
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
			// Unlike code 2, this checks the setup only after the disclosure was dismissed.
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
			// The pairing mode is saved before the pairing screen is shown.
			PairingController.savePairingMode(activity, 1);
			activity.showPairingScreen(false);
			break;
		case 8:
			activity.showLensSetup();
			break;
		case 9:
			activity.handleIntent(activity.getIntent());
			break;
		case 11:
			activity.requestOverlayPermission();
			break;
		case 12:
			// Shares the exported picture of the current QR, readable by the app that takes it.
			Intent share = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, activity.exportUri)
					.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			activity.startActivity(Intent.createChooser(share, activity.localize("qr_share")));
			break;
		default:
			// The setup check runs only once the disclosure is dismissed and no lens return or
			// overlay permission is pending.
			if (activity.disclosureDismissed && !activity.awaitingLensReturn && !activity.awaitingOverlayPermission) {
				activity.checkKeyboardSetup();
			}
		}
	}
}
