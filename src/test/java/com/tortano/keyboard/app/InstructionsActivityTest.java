/*
 * Drives the setup guide activity the way the home menu opens it. Each test starts it with an
 * instruction_language extra, finds views by tag, clicks its next, previous and action buttons,
 * and checks texts, currentPage and whether it is finishing. Status lines change after
 * pause/resume when the system's input method state, the Lens consent preference, the overlay
 * permission or LensAccessibilityService.instance change. The tests therefore set those first and
 * then cycle the controller. PickerShadow.shown and LensAccessibilityService.instance are static
 * and outlive a test, so the Lens test resets the instance in a finally block.
 */
package com.tortano.keyboard.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ScrollView;
import android.widget.TextView;
import com.tortano.keyboard.ime.TortaNoImeService;
import com.tortano.keyboard.lens.LensAccessibilityService;
import com.tortano.keyboard.lens.LensOverlayService;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputMethodManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

/** The setup guide's jobs, opened as the home menu opens it (extra instruction_language). */
@RunWith(RobolectricTestRunner.class)
public class InstructionsActivityTest {
    /**
     * Returns the controller rather than the activity so tests can pause, resume or recreate it.
     * setup runs create, start and resume.
     */
    static ActivityController<InstructionsActivity> start(String language) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InstructionsActivity.class)
                .putExtra("instruction_language", language);
        return Robolectric.buildActivity(InstructionsActivity.class, intent).setup();
    }

    static View view(InstructionsActivity activity, String tag) {
        // Searches the whole window. findViewWithTag returns null when no view has the tag, so
        // callers then fail on the cast or the click.
        return activity.getWindow().getDecorView().findViewWithTag(tag);
    }

    static String text(InstructionsActivity activity, String tag) {
        return ((TextView) view(activity, tag)).getText().toString();
    }

    /**
     * Collects the text of every TextView, subclasses included, parent before children, into the
     * given list and returns that list.
     */
    static List<String> texts(View view, List<String> out) {
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    @Test
    public void readsLiveStatusAndPagesTwoToFiveInTwoLanguages() {
        ActivityController<InstructionsActivity> controller = start("fr");
        InstructionsActivity guide = controller.get();
        // Before any system change, both keyboard steps read as not done in French and the Lens
        // step as optional.
        assertEquals("Pas encore fait", text(guide, "guide_status_enable"));
        assertEquals("Pas encore fait", text(guide, "guide_status_select"));
        assertEquals("Facultatif", text(guide, "guide_status_lens"));
        // The user enables and selects the keyboard in the system settings, then comes back.
        String ime = TortaNoImeService.class.getName();
        shadowOf(guide.getSystemService(InputMethodManager.class)).setEnabledInputMethodInfoList(
                Collections.singletonList(new InputMethodInfo(guide.getPackageName(), ime, "TortaNo", null)));
        Settings.Secure.putString(guide.getContentResolver(), "default_input_method", guide.getPackageName() + "/" + ime);
        // Pausing and resuming makes the guide read the system state again.
        controller.pause().resume();
        assertEquals("Terminé", text(guide, "guide_status_enable"));
        assertEquals("Terminé", text(guide, "guide_status_select"));
        // Titles of pages 2 to 5, indexed by page - 2; for example, page 2 uses titles[0].
        String[] titles = {"Le clavier", "Invitations QR à clé partagée", "Appairage privé", "Lire les messages"};
        for (int page = 2; page <= 5; page++) {
            // Each Next click moves one page. Page p must show its title and "Page p sur 5", and
            // the position label must read "p / 5".
            view(guide, "guide_next").performClick();
            List<String> shown = texts(view(guide, "instruction_page_" + page), new ArrayList<>());
            assertTrue(shown.toString(), shown.contains(titles[page - 2]));
            assertTrue(shown.contains("Page " + page + " sur 5"));
            assertEquals(page + " / 5", text(guide, "guide_position"));
        }
        // On the last page, Next is relabelled to finish.
        assertEquals("Terminer", text(guide, "guide_next"));

        InstructionsActivity arabic = start("ar").get();
        // Arabic lays the page out right to left.
        assertEquals(View.LAYOUT_DIRECTION_RTL, view(arabic, "instruction_page_1").getLayoutDirection());
        // The keyboard is still enabled from above.
        assertEquals("تم", text(arabic, "guide_status_enable"));
        assertTrue(texts(view(arabic, "instruction_page_1"), new ArrayList<>()).contains("إعداد لوحة المفاتيح"));
    }

    @Test
    public void nextPreviousBackAndFinish() {
        InstructionsActivity guide = start("en").get();
        // Previous is disabled on page 1.
        assertFalse(view(guide, "guide_previous").isEnabled());
        view(guide, "guide_next").performClick();
        view(guide, "guide_next").performClick();
        assertEquals(3, guide.currentPage);
        view(guide, "guide_previous").performClick();
        assertEquals(2, guide.currentPage);
        // Back goes to the previous page while there is one instead of closing.
        guide.onBackPressed();
        assertEquals(1, guide.currentPage);
        assertFalse(guide.isFinishing());
        // Four clicks from page 1 reach page 5, where Next reads Finish and a further click
        // finishes.
        for (int i = 0; i < 4; i++) {
            view(guide, "guide_next").performClick();
        }
        assertEquals("Finish", text(guide, "guide_next"));
        view(guide, "guide_next").performClick();
        assertTrue(guide.isFinishing());

        InstructionsActivity first = start("en").get();
        // On page 1, back finishes the guide.
        first.onBackPressed();
        assertTrue(first.isFinishing());
        InstructionsActivity closed = start("en").get();
        view(closed, "guide_next").performClick();
        ((ViewGroup) view(closed, "instruction_page_2")).getChildAt(0).performClick();
        assertTrue(closed.isFinishing());
    }

    @Test
    public void pageAndScrollSurviveRecreation() {
        ActivityController<InstructionsActivity> controller = start("en");
        view(controller.get(), "guide_next").performClick();
        view(controller.get(), "guide_next").performClick();
        ShadowLooper.idleMainLooper();
        ScrollView scroll = (ScrollView) view(controller.get(), "instruction_scroll");
        scroll.scrollTo(0, 300);
        assertEquals(300, scroll.getScrollY());
        // recreate destroys and rebuilds the activity through its saved state. Page 3 and the
        // scroll offset of 300 must both come back.
        controller.recreate();
        ShadowLooper.idleMainLooper();
        InstructionsActivity again = controller.get();
        assertEquals(3, again.currentPage);
        assertEquals("3 / 5", text(again, "guide_position"));
        assertEquals(300, ((ScrollView) view(again, "instruction_scroll")).getScrollY());
    }

    /** Records the system input method picker, which Robolectric's own shadow does not. */
    @Implements(InputMethodManager.class)
    public static class PickerShadow extends ShadowInputMethodManager {
        /**
         * Static, so once set true it stays true for later tests in the same JVM.
         */
        static boolean shown;

        @Implementation
        protected void showInputMethodPicker() {
            shown = true;
        }
    }

    @Test
    @Config(shadows = PickerShadow.class)
    public void setupButtonsOpenTheSystemPages() {
        InstructionsActivity guide = start("en").get();
        view(guide, "guide_action_enable").performClick();
        // The enable step opens the system's input method settings.
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(guide).getNextStartedActivity().getAction());
        view(guide, "guide_action_select").performClick();
        // The select step calls showInputMethodPicker, which only PickerShadow records.
        assertTrue(PickerShadow.shown);
        view(guide, "guide_action_lens").performClick();
        // Without consent and the service, the Lens step opens MainActivity with the OPEN_LENS
        // action.
        Intent lens = shadowOf(guide).getNextStartedActivity();
        assertEquals("com.tortano.keyboard.OPEN_LENS", lens.getAction());
        assertEquals(MainActivity.class.getName(), lens.getComponent().getClassName());
    }

    @Test
    public void lensStepIsDoneOnlyWithConsentAccessibilityAndOverlayThenStartsTheLens() {
        ActivityController<InstructionsActivity> controller = start("en");
        InstructionsActivity guide = controller.get();
        // Stores consent version 1 and grants the overlay permission. The step still stays
        // optional until the accessibility service instance is set.
        guide.getSharedPreferences("tortano_lens_consent", 0).edit().putInt("disclosure_version", 1).commit();
        ShadowSettings.setCanDrawOverlays(true);
        controller.pause().resume();
        // The accessibility service is not connected yet.
        assertEquals("Optional", text(guide, "guide_status_lens"));
        assertEquals("Set up the Lens", text(guide, "guide_action_lens"));
        // Putting a created service into the static instance makes the guide treat the service as
        // connected.
        LensAccessibilityService.instance = Robolectric.buildService(LensAccessibilityService.class).create().get();
        try {
            controller.pause().resume();
            assertEquals("Optional \u00b7 Done", text(guide, "guide_status_lens"));
            assertEquals("Open the Lens", text(guide, "guide_action_lens"));
            // With all three conditions met, the action starts LensOverlayService itself and opens
            // no activity.
            view(guide, "guide_action_lens").performClick();
            assertEquals(LensOverlayService.class.getName(),
                    shadowOf(guide).getNextStartedService().getComponent().getClassName());
            assertEquals(null, shadowOf(guide).getNextStartedActivity());
        } finally {
            // Reset so later tests do not see the Lens as on.
            LensAccessibilityService.instance = null;
        }
    }
}
