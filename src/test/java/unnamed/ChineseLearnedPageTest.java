/*
 * Drives the dictionary settings screen under Robolectric. The test records two Chinese learned
 * items through DictionaryLearner, opens DictionarySettingsActivity, finds their rows by the start
 * of their text, and clicks through deleting one. find walks the view tree depth first and returns
 * the first TextView whose text begins with the prefix, or null. The test therefore depends on
 * each row's text starting with the word followed by its spelling.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.tortano.keyboard.app.DictionarySettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The Chinese page of the dictionary settings lists learned entries and phrases and deletes one. */
@RunWith(RobolectricTestRunner.class)
public class ChineseLearnedPageTest {
    private static TextView find(View view, String prefix) {
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(prefix)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), prefix);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void chinesePageListsAndDeletesALearnedEntry() {
        Context context = RuntimeEnvironment.getApplication();
        // The active keyboard language is stored as zh before the activity is built, and the
        // Chinese rows are expected even though the intent carries en.
        context.getSharedPreferences("murmurkeyboard_settings", Context.MODE_PRIVATE).edit()
                .putString("active_keyboard_language", "zh").commit();
        DictionaryLearner learner = new DictionaryLearner(context);
        learner.recordUsage("hans", "py:ni", "泥");
        // English-mixed and pinyin commits also learn the word's letters as a phrase, which the 9-key lookup finds.
        learner.recordUsage("hans", "phrase:nihao", "你好");
        // 64426 is the 9-key form of nihao (n 6, i 4, h 4, a 2, o 6), so the recorded phrase must
        // be the first candidate for those digits.
        assertEquals("你好", ((CandidateEntry) learner.lookupWords("hans", "64426", true).get(0)).code);
        SharedPreferences learned = learner.learnedPrefs;
        // The count key is the language, a pipe, the code, U+001F and the word; one recordUsage
        // gives 1.
        String key = "hans|py:ni\u001f泥";
        assertEquals(1, learned.getInt(key, 0));

        DictionarySettingsActivity activity = Robolectric.buildActivity(DictionarySettingsActivity.class,
                new Intent().putExtra("dictionary_language", "en")).setup().get();
        TextView row = find(activity.getWindow().getDecorView(), "泥 · ni");
        assertNotNull("learned entry listed", row);
        assertNotNull("learned phrase listed", find(activity.getWindow().getDecorView(), "你好 · nihao"));
        ViewGroup line = (ViewGroup) row.getParent();
        // The last child of the row's parent line opens the confirmation page.
        line.getChildAt(line.getChildCount() - 1).performClick();
        // The confirmation page: its last view is the delete button.
        ViewGroup page = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ((Button) page.getChildAt(page.getChildCount() - 1)).performClick();
        ShadowLooper.idleMainLooper();

        // Both the count key and its @last: companion must be gone, and the row must have left the
        // page.
        assertFalse(learned.contains(key));
        assertFalse(learned.contains("@last:" + key));
        assertEquals(null, find(activity.getWindow().getDecorView(), "泥 · ni"));
    }
}
