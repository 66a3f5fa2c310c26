/*
 * Runs Chinese typing end to end on a KeyboardHost. chinese() picks the language from the menu,
 * sets the full or nine-key layout and waits for the dictionary; the helpers then find candidate,
 * spelling and key views by the type of their click listener and press them. Each test types
 * pinyin, nine-key digits or zhuyin symbols and checks the candidate strip, the committed field
 * text or the ranking learned from an earlier pick.
 */
package com.tortano.keyboard.ime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import unnamed.ChineseDictionary;
import unnamed.KeyActionListener;
import unnamed.MultiClickListener;
import unnamed.MultiModeClickListener;

/** Chinese input through the keyboard: pinyin, nine-key and zhuyin candidates, committing and learning. */
@RunWith(RobolectricTestRunner.class)
public class ChineseJobsTest {

    /**
     * The keyboard in a Chinese mode of the language menu, its dictionary loaded: zh (simplified
     * pinyin), zh9 (the same on the nine-key pad), zht (traditional pinyin) or zhuyin. Also used by
     * ./start keyboard TEXT LANG.
     */
    public static KeyboardHost chinese(String lang) {
        KeyboardHost host = KeyboardJobsTest.plain();
        // Any value other than zht or zhuyin, including zh9, picks the simplified pinyin entry.
        KeyboardJobsTest.chooseLanguage(host, lang.equals("zht") ? "中文（正體拼音）"
                : lang.equals("zhuyin") ? "中文（正體注音）" : "中文（简体拼音）");
        boolean nineKey = lang.equals("zh9");
        // Action 3 is pressed only when sortedOutput is off and settings.enabled does not already
        // match nineKey. For zh9 with enabled false, for example, it is pressed once.
        if (!host.ime.settings.sortedOutput && host.ime.settings.enabled != nineKey) host.press(host.action(3));
        ChineseDictionary dictionary = host.ime.getDictionarySession();
        // The dictionary fills t9Database on another thread. This polls up to 400 times at 50 ms
        // each, 20 seconds in all, before the assertion below fails.
        for (int i = 0; i < 400 && dictionary.t9Database == null; i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("dictionary loads", dictionary.t9Database != null);
        // Runs any work posted to the main looper in the meantime before the host is handed back.
        ShadowLooper.idleMainLooper();
        return host;
    }

    /** The candidate buttons the strip shows, in order. */
    static List<TextView> candidateViews(KeyboardHost host) {
        List<TextView> found = new ArrayList<>();
        for (View v : KeyboardHost.views(host.ime.compositionColumn, v -> KeyboardHost.listener(v) instanceof MultiClickListener)) {
            // Only listeners with a position of 0 or more count as candidates. Other
            // MultiClickListener views in the column, with a negative position, are left out.
            if (((MultiClickListener) KeyboardHost.listener(v)).position >= 0) found.add((TextView) v);
        }
        return found;
    }

    static List<String> candidates(KeyboardHost host) {
        List<String> texts = new ArrayList<>();
        for (TextView v : candidateViews(host)) texts.add(v.getText().toString());
        return texts;
    }

    /**
     * Presses the first candidate whose text matches exactly and returns. If none matches, the
     * error lists what the strip offered.
     */
    static void pick(KeyboardHost host, String text) {
        for (TextView v : candidateViews(host)) {
            if (text.equals(v.getText().toString())) {
                host.press(v);
                return;
            }
        }
        throw new AssertionError("no candidate " + text + " in " + candidates(host));
    }

    /** Presses keys whose listener is a KeyActionListener of this type sending these texts. */
    public static void keys(KeyboardHost host, int type, String... texts) {
        for (String text : texts) {
            // The key list is searched again for each text, since a press can change the visible
            // layout. The first visible match is pressed.
            List<View> keys = KeyboardHost.views(host.ime.bodyLayout, v -> KeyboardHost.listener(v) instanceof KeyActionListener
                    && ((KeyActionListener) KeyboardHost.listener(v)).type == type
                    && text.equals(((KeyActionListener) KeyboardHost.listener(v)).text));
            assertFalse("key " + text, keys.isEmpty());
            host.press(keys.get(0));
        }
    }

    /** The pinyin spellings offered in the nine-key spelling bar. */
    static List<TextView> spellingViews(KeyboardHost host) {
        List<TextView> found = new ArrayList<>();
        for (View v : KeyboardHost.views(host.ime.spellingColumn, v -> KeyboardHost.listener(v) instanceof MultiModeClickListener)) {
            found.add((TextView) v);
        }
        return found;
    }

    @Test
    public void fullKeyboardPinyinOffersAndCommitsNihao() throws Exception {
        KeyboardHost host = chinese("zh");
        host.type("nihao");
        assertEquals("你好", candidates(host).get(0));
        pick(host, "你好");
        assertEquals("你好", host.text());
        // A word typed on the temporary English layout ends when pinyin comes back.
        host.press(host.action(18));
        host.type("recieve");
        host.awaitWordList();
        host.press(host.action(19));
        host.type("nihao");
        pick(host, "你好");
        host.type(" ");
        assertEquals("你好receive你好 ", host.text());
    }

    @Test
    public void nineKeyDigitsGiveCandidatesAndSpellingsAndASpellingNarrows() {
        KeyboardHost host = chinese("zh9");
        // On a phone pad 6 holds m, n and o, and 4 holds g, h and i, so these digits fit both ni
        // and mi.
        keys(host, 8, "6", "4");
        List<String> digits = candidates(host);
        assertTrue(digits.toString(), digits.contains("你") && digits.contains("米"));
        List<String> spellings = new ArrayList<>();
        TextView ni = null;
        for (TextView v : spellingViews(host)) {
            spellings.add(v.getText().toString());
            if (v.getText().toString().equals("ni")) ni = v;
        }
        assertTrue(spellings.toString(), spellings.contains("ni") && spellings.contains("mi"));
        // Choosing the ni spelling keeps 你 and drops 米, which only mi gives.
        host.press(ni);
        List<String> narrowed = candidates(host);
        assertTrue(narrowed.toString(), narrowed.contains("你") && !narrowed.contains("米"));
    }

    @Test
    public void zhuyinConvertsAndOffersCandidates() {
        KeyboardHost host = chinese("zhuyin");
        // The zhuyin symbols, with the third-tone mark after each syllable, spell ni and hao.
        keys(host, 6, "ㄋ", "ㄧ", "ˇ", "ㄏ", "ㄠ", "ˇ");
        assertEquals("你好", candidates(host).get(0));
        pick(host, "你好");
        assertEquals("你好", host.text());
    }

    @Test
    public void traditionalOutputShowsTraditionalCharacters() {
        KeyboardHost host = chinese("zht");
        host.type("zhongguo");
        assertEquals("中國", candidates(host).get(0));
        pick(host, "中國");
        assertEquals("中國", host.text());
    }

    @Test
    public void apostropheCommitsASyllablePartialPicksKeepTheRestAndAChoiceIsLearned() {
        KeyboardHost host = chinese("zh9");
        // The apostrophe key ("1") settles the digits as the spelled syllable.
        keys(host, 8, "6", "4", "1");
        assertEquals("ni'", host.ime.chineseBuffer.toString());
        // 4, 2 and 6 fit hao after the settled ni', so the strip opens with the two-character
        // word.
        keys(host, 8, "4", "2", "6");
        assertEquals("你好", candidates(host).get(0));
        // Picking the first character keeps composing the rest.
        pick(host, "你");
        assertEquals("", host.text());
        // The strip now offers what follows the picked character.
        pick(host, "好");
        assertEquals("你好", host.text());
        // A choice that was not first ranks first the next time.
        keys(host, 8, "6", "4");
        assertEquals("你", candidates(host).get(0));
        // Before this pick 你 leads the strip. Choosing 泥 instead moves it to the top on the next 6
        // 4.
        pick(host, "泥");
        keys(host, 8, "6", "4");
        assertEquals("泥", candidates(host).get(0));
        assertEquals("你好泥", host.text());
    }

    @Test
    public void withLearningSwitchedOffAChoiceIsNotLearned() {
        // The preference is written before chinese() starts the service, so learning is off from
        // the first key.
        KeyboardHost.preference("english_dictionary_learning", false);
        KeyboardHost host = chinese("zh9");
        keys(host, 8, "6", "4");
        pick(host, "泥");
        keys(host, 8, "6", "4");
        assertEquals("你", candidates(host).get(0));
    }
}
