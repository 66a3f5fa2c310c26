/*
 * Checks that each of the scan key's two menu choices starts the QR scanner activity with its own
 * action. For each choice the test opens the menu, expects the choose_qr banner, presses the entry
 * labelled through LocaleStrings, and inspects the next started intent and the banner that
 * follows.
 */
package com.tortano.keyboard.ime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.tortano.keyboard.qr.QrScanActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import unnamed.LocaleStrings;

/** The keyboard's scan key offers a picture or the camera, each opening the scanner in its mode. */
@RunWith(RobolectricTestRunner.class)
public class ScanKeysTest {
    @Test
    public void scanKeysOpenTheScannerInTheirMode() {
        KeyboardHost host = KeyboardJobsTest.plain();
        // Each row holds the LocaleStrings key of the menu entry, the expected intent action, and
        // the key of the banner shown afterwards.
        String[][] choices = {{"pick_qr", "com.tortano.keyboard.QR_PICK_IMAGE", "opening_qr_picture"},
                {"camera_qr", "com.tortano.keyboard.QR_CAMERA", "opening_camera"}};
        for (String[] choice : choices) {
            host.press(host.ime.scanButton);
            assertTrue(host.ime.feedbackBanner.textView.getText().toString().endsWith(LocaleStrings.get("en", "choose_qr")));
            host.press(KeyboardJobsTest.popupButton(host, LocaleStrings.get("en", choice[0])));
            Intent scan = Shadows.shadowOf(host.ime).getNextStartedActivity();
            assertEquals(QrScanActivity.class.getName(), scan.getComponent().getClassName());
            assertEquals(choice[1], scan.getAction());
            // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a service
            // context rather than an activity.
            assertTrue((scan.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
            assertTrue(host.ime.feedbackBanner.textView.getText().toString().endsWith(LocaleStrings.get("en", choice[2])));
        }
    }
}
