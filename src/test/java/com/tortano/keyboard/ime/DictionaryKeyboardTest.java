package com.tortano.keyboard.ime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import unnamed.DictionaryDatabase;

/** Issue 8's keyboard jobs: completions, autocorrect, learning, place names and case fixes. */
@RunWith(RobolectricTestRunner.class)
public class DictionaryKeyboardTest {
    private KeyboardHost host;

    private KeyboardHost plain() {
        KeyboardHost.preference("encryption_off_v2", true);
        host = KeyboardHost.start();
        return host;
    }

    /** Types text, letting the word list load on its thread, and returns the candidate row. */
    private List<String> type(String text) throws Exception {
        // The first key starts the word list loading on its own thread; the user's next keys come later.
        host.type(text.substring(0, 1));
        awaitWordList();
        host.type(text.substring(1));
        awaitWordList();
        return Arrays.asList(host.ime.computeCandidates());
    }

    private void awaitWordList() throws Exception {
        for (int i = 0; i < 500 && host.ime.bridge.getSession(host.ime.settings.secondaryLocale) == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper();
    }

    @After
    public void close() {
        if (host != null) host.finish();
    }

    @Test
    public void completesWordsInEnglishAndSpanish() throws Exception {
        plain();
        List<String> english = type("hel");
        assertTrue(english.toString(), english.indexOf("help") >= 0 && english.indexOf("hello") >= 0);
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
        assertEquals(1, database.getLearnedWords().get("keyboard").count);
        database.getWritableDatabase().execSQL("INSERT INTO custom_words(language, word, created_at) VALUES (?, ?, ?)",
                new Object[] {"en-US", "tortano", 1L});
        KeyboardHost.preference("english_dictionary_learning", false);
        host.ime.onStartInputView(host.ime.getCurrentInputEditorInfo(), true);
        assertEquals("tortano", type("tortan").get(0));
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
