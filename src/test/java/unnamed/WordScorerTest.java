package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Latin-layout dictionaries: completion, autocorrect, learning, places, case fixes. */
@RunWith(RobolectricTestRunner.class)
public class WordScorerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ArrayList<WordScorer> opened = new ArrayList<>();

    private WordScorer scorer(KeyboardLanguage language) {
        WordScorer scorer = new WordScorer(context, language);
        opened.add(scorer);
        return scorer;
    }

    @After
    public void close() {
        for (WordScorer scorer : opened) {
            scorer.repository.close();
            if (scorer.places != null) scorer.places.close();
        }
    }

    /** Prefix completions ranked by WordScorer, the way the keyboard lists them. */
    private static ArrayList<String> complete(WordScorer scorer, String typed) {
        String key = scorer.normalize(typed);
        HashMap<String, Integer> scores = new HashMap<>();
        int start = Collections.binarySearch(scorer.sorted, key);
        for (int i = start < 0 ? -start - 1 : start; i < scorer.sorted.size() && scorer.sorted.get(i).startsWith(key); i++) {
            scorer.addScoredCandidate(scores, scorer.sorted.get(i), key, false, false);
        }
        ArrayList<Map.Entry<String, Integer>> entries = new ArrayList<>(scores.entrySet());
        entries.sort((a, b) -> b.getValue() - a.getValue());
        ArrayList<String> words = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : entries) words.add(scorer.matchCase(entry.getKey(), typed));
        return words;
    }

    @Test
    public void completesEnglishAndSpanishAndEveryLanguageLoadsItsList() {
        ArrayList<String> english = complete(scorer(KeyboardLanguage.ENGLISH), "hel");
        assertTrue(english.toString(), english.subList(0, 3).contains("help") && english.contains("hello"));
        ArrayList<String> spanish = complete(scorer(KeyboardLanguage.SPANISH), "Graci");
        assertEquals("Gracias", spanish.get(0));
        for (KeyboardLanguage language : KeyboardLanguage.values()) {
            assertTrue(language.name(), scorer(language).sorted.size() >= 900);
        }
    }

    @Test
    public void englishFrequencyListAddsRareWordsOnlyWhenScowlHasThem() throws Exception {
        WordScorer scorer = scorer(KeyboardLanguage.ENGLISH);
        String lines = "# comment\nQwzrare\t20000\nzebra\t20000\nkeyboard\t3\nbad\t1\t2\n\n";
        scorer.loadDictionary(new InputStreamReader(new ByteArrayInputStream(lines.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8),
                new TextCount(1, "test.txt"));
        assertFalse(scorer.isKnownWord("qwzrare"));
        assertEquals(20000, scorer.frequencyOf("zebra"));
        assertFalse(scorer.topWords.contains("zebra"));
        assertEquals(3, scorer.frequencyOf("keyboard"));
        assertEquals(65_000, scorer.frequencyOf("helium"));
        assertEquals(1, scorer.frequencyOf("the"));
    }

    @Test
    public void autocorrectGivesTheDoubledKeyBonusToTheWordTyped() {
        WordScorer scorer = scorer(KeyboardLanguage.ENGLISH);
        assertEquals(Collections.singletonList("hello"), scorer.suggest("helllo", false));
        assertEquals(46_000, scorer.scoreCandidate("hello", "helllo") - scorer.scoreCandidate("hello", "hello"));
        HashMap<String, Integer> corrections = new HashMap<>();
        scorer.collectOneEdit(corrections, "helllo");
        HashMap<String, Integer> exact = new HashMap<>();
        scorer.addScoredCandidate(exact, "hello", "hello", false, true);
        // One code point shorter than typed: no length penalty, only the typo bonus differs.
        assertEquals(46_000, corrections.get("hello") - exact.get("hello"));
    }

    @Test
    public void learnedAndCustomWordsReachTheScorerOnlyWhileLearningIsOn() {
        WordScorer scorer = scorer(KeyboardLanguage.ENGLISH);
        scorer.repository.recordLearnedWord(2, "Zyxwords");
        scorer.repository.getWritableDatabase().execSQL(
                "INSERT INTO custom_words(language, word, created_at) VALUES (?, ?, ?)", new Object[] {"en-US", "tortano", 1L});
        scorer.reloadLearnedWords();
        assertEquals(2, scorer.learned.get("zyxwords").count);
        assertTrue(scorer.isKnownWord("tortano") && scorer.isKnownWord("zyxwords"));

        scorer.repository.preferences.edit().putBoolean("english_dictionary_learning", false).commit();
        scorer.repository.recordLearnedWord(1, "another");
        scorer.reloadLearnedWords();
        assertTrue(scorer.learned.isEmpty());
        assertFalse(scorer.repository.getLearnedWords().containsKey("another"));
        assertTrue(scorer.custom.contains("tortano"));
    }

    @Test
    public void englishOffersPlaceNamesAndOtherLanguagesNone() {
        WordScorer scorer = scorer(KeyboardLanguage.ENGLISH);
        assertArrayEquals(new String[] {"Zürich"}, scorer.places.suggestions(8, "Zur"));
        assertEquals("New York", scorer.places.suggestions(8, "new y")[0]);
        assertEquals(0, scorer.places.suggestions(8, "z").length);
        assertNull(scorer(KeyboardLanguage.FRENCH).places);
    }

    @Test
    public void fixesEnglishCapitalsAndApostrophes() {
        WordScorer scorer = scorer(KeyboardLanguage.ENGLISH);
        assertEquals("don't", ApostropheWords.casedSuggestion("dont"));
        assertEquals("Don't", ApostropheWords.casedSuggestion("Dont"));
        assertEquals("Monday", ApostropheWords.casedSuggestion("monday"));
        assertEquals("", ApostropheWords.casedSuggestion("may"));
        assertEquals("Monday", scorer.matchCase("monday", "mon"));
        assertTrue(scorer.isKnownWord("dont") || scorer.isKnownWord("don't"));
    }
}
