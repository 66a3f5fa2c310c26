/*
 * Drives the home screen's appearance choice from start to finish. Clicking the view tagged
 * menu_13 lists the theme labels with a check mark on the current one. Picking dark must store
 * "dark" under keyboard_skin_v1, set the activity's dark theme flag, leave the home menu reachable
 * and show the localized confirmation toast.
 */
package com.tortano.keyboard.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import unnamed.LocaleStrings;

/** System/light/dark stored as keyboard_skin_v1 and applied to the home screen. */
@RunWith(RobolectricTestRunner.class)
public class AppearanceTest extends HomeTestBase {
    @Test
    public void darkIsStoredAndApplied() {
        MainActivity activity = home();
        click(activity, "menu_13");
        // With no skin stored yet, "system" carries the mark: a check sign and two spaces before
        // the label. withText matches on the end of the text, so the whole marked string is
        // matched.
        assertNotNull(withText(activity, "\u2713  " + activity.getThemeLabel("system")));
        withText(activity, activity.getThemeLabel("dark")).performClick();
        // The click's work runs through the main looper, so the stored value and the theme flag
        // are checked only after idling it.
        ShadowLooper.idleMainLooper();
        assertEquals("dark", context.getSharedPreferences("murmurkeyboard_settings", 0).getString("keyboard_skin_v1", null));
        assertTrue(activity.theme.dark);
        // menu_13 is still found after the pick, which shows the home menu is on screen again.
        assertNotNull(tagged(activity, "menu_13"));
        assertEquals(LocaleStrings.get("en", "appearance_set") + " " + activity.getThemeLabel("dark"), ShadowToast.getTextOfLatestToast());
    }
}
