/*
 * Exercises the English and Spanish word lists through real key presses on a KeyboardHost started
 * with encryption_off_v2 set. The tests check the candidate row from computeCandidates, the text
 * left in the field after a space, and the learned and custom words in DictionaryDatabase.
 */
package com.tortano.keyboard.ime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.DictionaryDatabase;

/** The keyboard's dictionary jobs: completions, autocorrect, learning, place names and case fixes. */
@RunWith(RobolectricTestRunner.class)
public class DictionaryKeyboardTest {
    private KeyboardHost host;

    private KeyboardHost plain() {
        KeyboardHost.preference("encryption_off_v2", true);
        host = KeyboardHost.start();
        return host;
    }

    /** Types text key by key, as a user does while the word list loads on its thread, and returns the candidate row. */
    private List<String> type(String text) throws Exception {
        // Iterates over code points, so a character outside the basic plane is typed as one key,
        // and waits for the word list after each one.
        for (int codePoint : text.codePoints().toArray()) {
            host.type(new String(Character.toChars(codePoint)));
            host.awaitWordList();
        }
        return Arrays.asList(host.ime.computeCandidates());
    }

    @Test
    public void completesWordsInEnglishAndSpanish() throws Exception {
        plain();
        List<String> english = type("hel");
        assertTrue(english.toString(), english.indexOf("help") >= 0 && english.indexOf("hello") >= 0);
        // Three deletes clear hel before the language switch, so Spanish starts from an empty
        // field.
        host.type("\b\b\b");
        KeyboardJobsTest.chooseLanguage(host, "Español");
        assertEquals("gracias", type("graci").get(0));
    }

    @Test
    public void autocorrectsADoubledKeyOnSpace() throws Exception {
        plain();
        type("hel");
        host.type("llo ");
        assertEquals("hello ", host.text());
    }

    @Test
    public void learnsTypedWordsAndSeesCustomWordsOfTheSettingsScreen() throws Exception {
        plain();
        type("keyboard ");
        DictionaryDatabase database = new DictionaryDatabase(host.activity, "en-US");
        // Typing keyboard and a space stores it once in the en-US learned words.
        assertEquals(1, database.getLearnedWords().get("keyboard").count);
        database.getWritableDatabase().execSQL("INSERT INTO custom_words(language, word, created_at) VALUES (?, ?, ?)",
                new Object[] {"en-US", "tortano", 1L});
        KeyboardHost.preference("english_dictionary_learning", false);
        // Restarting the input view lets the keyboard pick up the custom word and the switched-off
        // learning.
        host.ime.onStartInputView(host.ime.getCurrentInputEditorInfo(), true);
        assertEquals("tortano", type("tortan").get(0));
        // Six deletes remove tortan. Then month is typed with learning off and must not be stored.
        host.type("\b\b\b\b\b\bmonth ");
        assertFalse(database.getLearnedWords().containsKey("month"));
    }

    @Test
    public void offersPlaceNamesAndFixesCaseAndApostrophes() throws Exception {
        plain();
        assertTrue(type("zur").contains("Zürich"));
        host.type("\b\b\bdont monday ");
        assertEquals("don't Monday ", host.text());
    }
}
