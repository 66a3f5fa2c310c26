/*
 * Walks through the home screen's Lens setup, opened by the OPEN_LENS internal intent, where one
 * action button moves through the steps. The first tap stores consent, enables the Lens and opens
 * accessibility settings. After the service connects and the screen resumes, the same button opens
 * the overlay permission page for this package. The tap helper finds views by tag and drains the
 * main looper, so each click's effects can be checked right away.
 */
package com.tortano.keyboard.lens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;

import com.tortano.keyboard.app.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import unnamed.AppState;

/** Lens setup of the home screen, opened by the keyboard's Lens key before setup. */
@RunWith(RobolectricTestRunner.class)
public class LensSetupTest {

    @org.junit.Before
    @org.junit.After
    public void reset() {
        LensHost.reset();
    }

    static void tap(Activity activity, String tag) {
        activity.getWindow().getDecorView().getRootView().findViewWithTag(tag).performClick();
        // Drains the main looper so any work posted by the click has run before the asserts.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void consentThenAccessibilitySettingsThenOverlayPermission() {
        com.tortano.keyboard.stubs.AndroidKeyStoreProvider.install();
        Context app = RuntimeEnvironment.getApplication();
        // Overlays start out denied, so after the accessibility step there is still a permission
        // left for the button to ask for.
        ShadowSettings.setCanDrawOverlays(false);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                MainActivity.createInternalIntent(app, "com.tortano.keyboard.OPEN_LENS")).setup();
        MainActivity activity = controller.get();
        ShadowLooper.idleMainLooper();

        tap(activity, "lens_action");
        assertEquals(1, app.getSharedPreferences("tortano_lens_consent", 0).getInt("disclosure_version", 0));
        assertTrue(AppState.isLensEnabled(app));
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, Shadows.shadowOf(activity).getNextStartedActivity().getAction());

        // The user turns the Lens service on in the system's settings and comes back.
        Robolectric.buildService(LensAccessibilityService.class).create().get().onServiceConnected();
        // Pausing and resuming makes the screen check the now connected service again, so the same
        // button moves on to the next step.
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
        tap(activity, "lens_action");
        android.content.Intent overlay = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        // The package: data points the system settings at this app's own overlay entry.
        assertEquals("package:" + app.getPackageName(), overlay.getDataString());
    }
}
