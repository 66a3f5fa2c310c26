/*
 * Opens the language list from the home menu and checks there is a row for each code in
 * MainActivity.languageCodes. It then picks German and expects "de" stored as app_language, the
 * home menu relabelled from the German strings, and a German toast ending in the language's name.
 */
package com.tortano.keyboard.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import unnamed.LocaleStrings;

/** The 12 languages, the stored app_language, the redrawn home and the toast. */
@RunWith(RobolectricTestRunner.class)
public class LanguageTest extends HomeTestBase {
    @Test
    public void pickingGermanStoresAndRedraws() {
        MainActivity activity = home();
        click(activity, "menu_1");
        for (String code : MainActivity.languageCodes) assertNotNull(code, tagged(activity, "language_" + code));
        click(activity, "language_de");
        assertEquals("de", context.getSharedPreferences("murmurkeyboard_settings", 0).getString("app_language", null));
        // menu_10's label now comes from the German strings, which shows the home screen was
        // redrawn in the new language.
        assertEquals(LocaleStrings.get("de", "menu_guide"), ((TextView) tagged(activity, "menu_10")).getText().toString());
        assertEquals(LocaleStrings.get("de", "language_set") + " Deutsch", ShadowToast.getTextOfLatestToast());
    }
}
