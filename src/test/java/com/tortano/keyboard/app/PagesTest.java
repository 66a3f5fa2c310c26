/*
 * Opens the two text pages from the home menu and leaves them, once by the on-screen back tag and
 * once by system back. It then checks the share and rating entries through the intents they start.
 */
package com.tortano.keyboard.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import unnamed.LocaleStrings;

/** Purpose and About pages with back, the share chooser and the store intent. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest extends HomeTestBase {
    @Test
    public void pagesShareAndRate() {
        MainActivity activity = home();
        click(activity, "menu_0");
        assertNotNull(withText(activity, LocaleStrings.get("en", "purpose_title")));
        click(activity, "back");
        click(activity, "menu_17");
        assertNotNull(withText(activity, LocaleStrings.get("en", "about_body")));
        // System back from About returns to the menu, which is why the menu_17 tag is found again.
        activity.onBackPressed();
        assertNotNull(tagged(activity, "menu_17"));

        click(activity, "menu_15");
        Intent chooser = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real ACTION_SEND intent in EXTRA_INTENT. Only the start of its
        // text is fixed, so more may follow the summary.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(LocaleStrings.get("en", "summary")));

        click(activity, "menu_18");
        Intent store = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.hushkeys.app", store.getDataString());
        assertEquals("com.android.vending", store.getPackage());
    }
}
