/*
 * Checks in one run that starting the application deletes stale shared QR exports but keeps an
 * unexpired one. It then walks MainActivity's first run from the disclosure through keyboard setup
 * and Lens setup to the home menu. Each tagged view is looked up only after the previous click or
 * resume has moved the screen on.
 */
package com.tortano.keyboard.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Process start cleanup, then disclosure, keyboard setup, Lens setup, home. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends HomeTestBase {
    @Test
    public void startCleansExportsThenWalksFirstRunToHome() throws Exception {
        File shared = new File(context.getCacheDir(), "shared");
        shared.mkdirs();
        File legacy = new File(shared, "murmurkeyboard-group-invitation.png");
        File older = new File(shared, "murmurinput-qr-AB12-5.png");
        File expired = new File(shared, "murmur-qr-00000000-0000-0000-0000-000000000001-1000-00000000-0000-0000-0000-000000000002.png");
        // In place of the expired name's 1000, this name holds the current time plus one hour, so
        // the cleanup must leave it.
        File fresh = new File(shared, "murmur-qr-00000000-0000-0000-0000-000000000001-" + (System.currentTimeMillis() + 3_600_000L)
                + "-00000000-0000-0000-0000-000000000003.png");
        assertTrue(legacy.createNewFile() && older.createNewFile() && expired.createNewFile() && fresh.createNewFile());
        Application application = RuntimeEnvironment.getApplication();
        // onCreate is called directly, after the four files exist, so the cleanup it runs sees
        // them.
        application.onCreate();
        assertFalse(legacy.exists());
        assertFalse(older.exists());
        assertFalse(expired.exists());
        assertTrue(fresh.exists());

        ActivityController<MainActivity> controller = launch(new Intent(context, MainActivity.class));
        MainActivity activity = controller.get();
        click(activity, "disclosure_continue");
        assertNotNull("keyboard setup", tagged(activity, "setup_action_enable"));
        setKeyboard(true, true);
        // Pausing and resuming, then idling the main looper, lets the activity react to the
        // keyboard being set before the Lens setup view is looked up.
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
        assertNotNull("Lens setup", tagged(activity, "lens_skip"));
        click(activity, "lens_skip");
        assertNotNull("home menu", tagged(activity, "menu_10"));
        assertTrue(context.getSharedPreferences("murmurkeyboard_settings", 0).getBoolean("disclosure_dismissed_v1", false));
    }
}
