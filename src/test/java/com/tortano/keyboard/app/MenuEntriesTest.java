/*
 * Drives MainActivity's home screen by clicking tagged views and checks each intent it starts. The
 * intents are read from the Robolectric shadow in the order they were started, so each
 * getNextStartedActivity call must follow the click that sends it. The test also launches the
 * activity from the keyboard's Lens entry point and checks that back ends it.
 */
package com.tortano.keyboard.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.tortano.keyboard.qr.QrScanActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

/** Reset, and the entries that open other screens with their extras. */
@RunWith(RobolectricTestRunner.class)
public class MenuEntriesTest extends HomeTestBase {
    @Test
    public void entriesStartTheirScreens() {
        MainActivity activity = home();
        ShadowActivity shadow = Shadows.shadowOf(activity);
        click(activity, "menu_2");
        Intent reset = shadow.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), reset.getComponent().getClassName());
        // The reset entry relaunches MainActivity itself. The mask test passes whatever other
        // flags are set, as long as FLAG_ACTIVITY_CLEAR_TOP is among them.
        assertTrue((reset.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        // Each of these three entries passes the language under its own extra name, and each reads
        // "en" here.
        click(activity, "menu_10");
        assertEquals("en", shadow.getNextStartedActivity().getStringExtra("instruction_language"));
        click(activity, "menu_14");
        Intent dictionary = shadow.getNextStartedActivity();
        assertEquals(DictionarySettingsActivity.class.getName(), dictionary.getComponent().getClassName());
        assertEquals("en", dictionary.getStringExtra("dictionary_language"));
        click(activity, "menu_16");
        assertEquals("en", shadow.getNextStartedActivity().getStringExtra("legal_language"));

        // These clicks start no activity. They lead to the point where menu_11 stores
        // SHARED_KEY_QR under active_mode_v1 in the tortano_pairing_mode preferences.
        click(activity, "menu_8");
        click(activity, "lens_skip");
        click(activity, "menu_12");
        click(activity, "menu_11");
        assertEquals("SHARED_KEY_QR", context.getSharedPreferences("tortano_pairing_mode", 0).getString("active_mode_v1", null));
        click(activity, "menu_28");
        click(activity, "menu_26");
        Intent pick = shadow.getNextStartedActivity();
        assertEquals(QrScanActivity.class.getName(), pick.getComponent().getClassName());
        assertEquals("com.tortano.keyboard.QR_PICK_IMAGE", pick.getAction());

        // From the keyboard's Lens key: the Lens setup, and back closes the activity.
        MainActivity fromKeyboard = launch(MainActivity.createInternalIntent(context, "com.tortano.keyboard.OPEN_LENS")).get();
        assertNotNull(tagged(fromKeyboard, "lens_action"));
        fromKeyboard.onBackPressed();
        assertTrue(fromKeyboard.isFinishing());
    }
}
