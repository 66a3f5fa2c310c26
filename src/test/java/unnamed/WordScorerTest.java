/*
 * Robolectric checks of WordScorer, behind the Latin-layout dictionaries, and of ApostropheWords.
 * Every scorer made through scorer() is kept in a list, so the @After method can close its
 * repository and, when present, its place-name store. The tests cover word lists for every
 * KeyboardLanguage, merging an English frequency file, autocorrect scoring, reloading learned
 * words, place suggestions and case fixes.
 */
package unnamed;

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

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules under the Latin-layout dictionaries: loading, typo scoring, learning, places, case. */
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
            // places is null for languages other than English, as
            // placeNamesNeedTwoLettersAndEnglish shows.
            if (scorer.places != null) scorer.places.close();
        }
    }

    @Test
    public void everyKeyboardLanguageLoadsItsWordList() {
        for (KeyboardLanguage language : KeyboardLanguage.values()) {
            // Each list must hold at least 900 sorted words; the language name labels a failure.
            assertTrue(language.name(), scorer(language).sorted.size() >= 900);
        }
    }

    @Test
    public void englishFrequencyListAddsRareWordsOnlyWhenScowlHasThem() throws Exception {
        WordScorer scorer = scorer(KeyboardLanguage.ENGLISH);
        // Qwzrare is not added because the word is not already known, while airlock and keyboard
        // take the counts given, and airlock still stays out of topWords. Words absent from this
        // file read 65000 for helium and 1 for the.
        String lines = "# comment\nQwzrare\t20000\nairlock\t20000\nkeyboard\t3\nbad\t1\t2\n\n";
        scorer.loadDictionary(new InputStreamReader(new ByteArrayInputStream(lines.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8),
                new TextCount(1, "test.txt"));
        assertFalse(scorer.isKnownWord("qwzrare"));
        assertEquals(20000, scorer.frequencyOf("airlock"));
        assertFalse(scorer.topWords.contains("airlock"));
        assertEquals(3, scorer.frequencyOf("keyboard"));
        assertEquals(65_000, scorer.frequencyOf("helium"));
        assertEquals(1, scorer.frequencyOf("the"));
    }

    @Test
    public void autocorrectGivesTheDoubledKeyBonusToTheWordTyped() {
        WordScorer scorer = scorer(KeyboardLanguage.ENGLISH);
        assertEquals(Collections.singletonList("hello"), scorer.suggest("helllo", false));
        // Typing helllo scores hello 46000 higher than typing it exactly, the doubled-key bonus.
        // collectOneEdit, one deletion away, shows the same gap against an exact
        // addScoredCandidate.
        assertEquals(46_000, scorer.scoreCandidate("hello", "helllo") - scorer.scoreCandidate("hello", "hello"));
        HashMap<String, Integer> corrections = new HashMap<>();
        scorer.collectOneEdit(corrections, "helllo");
        HashMap<String, Integer> exact = new HashMap<>();
        scorer.addScoredCandidate(exact, "hello", "hello", false, true);
        // One code point shorter than typed: no length penalty, only the typo bonus differs.
        assertEquals(46_000, corrections.get("hello") - exact.get("hello"));
    }

    @Test
    public void learnedWordsAreDroppedOnReloadWhileLearningIsOff() {
        WordScorer scorer = scorer(KeyboardLanguage.ENGLISH);
        // Stored under a mixed-case word, the count 2 is read back under its lowercase form.
        scorer.repository.recordLearnedWord(2, "Zyxwords");
        scorer.reloadLearnedWords();
        assertEquals(2, scorer.learned.get("zyxwords").count);
        // With learning off, a reload empties the in-memory map but leaves the repository's stored
        // words in place.
        scorer.repository.preferences.edit().putBoolean("english_dictionary_learning", false).commit();
        scorer.reloadLearnedWords();
        assertTrue(scorer.learned.isEmpty());
        assertTrue(scorer.repository.getLearnedWords().containsKey("zyxwords"));
    }

    @Test
    public void placeNamesNeedTwoLettersAndEnglish() {
        WordScorer scorer = scorer(KeyboardLanguage.ENGLISH);
        // A one-letter prefix gives no place names, even with room for 8.
        assertEquals(0, scorer.places.suggestions(8, "z").length);
        assertNull(scorer(KeyboardLanguage.FRENCH).places);
    }

    @Test
    public void caseFixesRaiseOneCapitalAndSkipAmbiguousWords() {
        // may gets no capitalized form, the empty string, while je matched to a capital J becomes
        // Je.
        assertEquals("", ApostropheWords.casedSuggestion("may"));
        assertEquals("Je", scorer(KeyboardLanguage.FRENCH).matchCase("je", "J"));
    }
}
