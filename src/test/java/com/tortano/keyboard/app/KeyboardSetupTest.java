/*
 * Follows the home screen's keyboard setup card through three system states: neither enabled nor
 * selected, enabled only, and both. The activity re-reads the state on pause/resume. Once both
 * hold, the setup status views are gone and the Lens action is shown.
 */
package com.tortano.keyboard.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import unnamed.HelpCatalog;

/** The setup buttons open the system's settings and picker; the status follows the system. */
@RunWith(RobolectricTestRunner.class)
public class KeyboardSetupTest extends HomeTestBase {
    @Test
    public void statusFollowsEnabledAndSelectedKeyboard() {
        // Unlike home(), only the disclosure flag is stored, and the keyboard starts neither
        // enabled nor selected, so the setup card is shown.
        context.getSharedPreferences("murmurkeyboard_settings", 0).edit().putBoolean("disclosure_dismissed_v1", true).commit();
        setKeyboard(false, false);
        ActivityController<MainActivity> controller = launch(new Intent(context, MainActivity.class));
        MainActivity activity = controller.get();
        HelpCatalog help = HelpCatalog.forLanguage("en");
        assertEquals(help.getText("setup.pending"), ((TextView) tagged(activity, "setup_status_enable")).getText().toString());
        click(activity, "setup_action_enable");
        assertEquals("android.settings.INPUT_METHOD_SETTINGS", Shadows.shadowOf(activity).getNextStartedActivity().getAction());
        click(activity, "setup_action_select");
        // Tapping select while the keyboard is not enabled leaves keyboardEnabled false.
        assertFalse(activity.keyboardEnabled);

        setKeyboard(true, false);
        // Pausing and resuming re-reads the system state, and idling runs the redraw.
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
        assertEquals(help.getText("setup.done"), ((TextView) tagged(activity, "setup_status_enable")).getText().toString());
        assertEquals(help.getText("setup.pending"), ((TextView) tagged(activity, "setup_status_select")).getText().toString());

        setKeyboard(true, true);
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
        // With both steps done, the status view for enabling is no longer in the view tree.
        assertNull(tagged(activity, "setup_status_enable"));
        assertNotNull(tagged(activity, "lens_action"));
    }
}
