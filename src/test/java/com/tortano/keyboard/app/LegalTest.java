/*
 * Runs the French legal screen through its subscreens and outward links. The notice list has one
 * row per LicenseNotices entry, opening a notice sets screenIndex, and back steps lower it. App
 * settings opens the system details page for this package, and contact opens MainActivity with the
 * feedback form. Confirming on the delete screen clears the app's user data through
 * ActivityManager.
 */
package com.tortano.keyboard.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import unnamed.LicenseNotices;
import unnamed.LocaleStrings;

/** Legal text, notices from the assets, app info, contact, and the delete-data screen. */
@RunWith(RobolectricTestRunner.class)
public class LegalTest extends HomeTestBase {
    @Test
    public void legalPageNoticesContactAndDelete() {
        LegalActivity activity = Robolectric.buildActivity(LegalActivity.class,
                new Intent(context, LegalActivity.class).putExtra("legal_language", "fr")).setup().get();
        ShadowActivity shadow = Shadows.shadowOf(activity);
        assertNotNull(withText(activity, LocaleStrings.get("fr", "legal_body")));

        click(activity, "legal_notices");
        // One tagged row per notice, numbered from 0.
        for (int i = 0; i < LicenseNotices.NOTICES.size(); i++) assertNotNull(tagged(activity, "notice_" + i));
        click(activity, "notice_2");
        assertTrue(((android.widget.TextView) tagged(activity, "notice_text")).getText().toString().contains("GeoNames"));
        // screenIndex equals the open notice's index, 2. Each back step then lowers it, first to
        // -1 and then to -2.
        assertEquals(2, activity.screenIndex);
        activity.onBackPressed();
        assertEquals(-1, activity.screenIndex);
        activity.onBackPressed();
        assertEquals(-2, activity.screenIndex);

        click(activity, "legal_open_app_settings");
        Intent details = shadow.getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", details.getAction());
        // The details intent targets this package through a package: Uri.
        assertEquals("package:" + context.getPackageName(), details.getDataString());
        click(activity, "legal_contact");
        Intent contact = shadow.getNextStartedActivity();
        assertEquals("com.tortano.keyboard.CONTACT_DEVELOPER", contact.getAction());
        // Launching MainActivity with the contact intent shows the feedback form directly.
        MainActivity main = launch(contact).get();
        assertNotNull("feedback form", tagged(main, "feedback_message"));

        click(activity, "legal_delete_title");
        assertTrue(activity.deleteScreenShown);
        withText(activity, LocaleStrings.get("fr", "delete")).performClick();
        ShadowLooper.idleMainLooper();
        // Robolectric's ActivityManager shadow records that the app's user data was cleared.
        assertTrue(Shadows.shadowOf(context.getSystemService(ActivityManager.class)).isApplicationUserDataCleared());
    }
}
