/*
 * Loads word-count lists for one keyboard language from app assets, then proposes and ranks
 * spelling corrections for a typed word. The constructor fills scores, baseScores, topWords and
 * sorted from each configured source, then pulls custom and learned words from the repository;
 * reloadLearnedWords can refresh those later. suggest gathers candidates by generating edits for
 * English or by banded edit-distance scans over topWords, custom and learned words. collectOneEdit
 * and addScoredCandidate build a word-to-score map in which lower counts, smaller length gaps,
 * typo patterns, user exposure and n-gram origin raise the score. Static helpers classify typos
 * and measure distances.
 */
package unnamed;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;

public final class WordScorer {
    public final KeyboardLanguage language;
    public final DictionaryConfig settings;
    public final Locale locale;
    public final DictionaryDatabase repository;
    public final PlaceDictionary places;
    /**
     * Each loaded word once, sorted alphabetically by the constructor after all sources are read.
     */
    public final ArrayList<String> sorted = new ArrayList<>();
    /**
     * Words counted at or below 12,000 in a source whose count field is 1 (a base source), or at
     * or below 50 in other sources, in load order; this is the pool that collectWithin and
     * collectOneEdit scan.
     */
    public final LinkedHashSet<String> topWords = new LinkedHashSet<>();
    /**
     * Smallest count seen for each word across all sources; also serves as a membership set for
     * isKnownWord.
     */
    public final HashMap<String, Integer> scores = new HashMap<>();
    /**
     * Smallest count from base sources only; frequencyOf reads this, so words seen only in other
     * sources get its default.
     */
    public final HashMap<String, Integer> baseScores = new HashMap<>();
    /**
     * custom and learned are replaced with fresh collections by reloadLearnedWords rather than
     * edited in place.
     */
    public HashSet<String> custom = new HashSet<>();
    public HashMap<String, CountedTimestamp> learned = new HashMap<>();

    public WordScorer(Context context, KeyboardLanguage language) {
        this.language = language;
        this.settings = DictionaryConfig.forLocale(language);
        this.locale =
                Locale.forLanguageTag(
                        DictionaryConfig.forLocale(language).tag
                );
        this.repository = new DictionaryDatabase(context, DictionaryConfig.forLocale(language).tag);
        // The place dictionary is only built when spell checking is on; otherwise places stays
        // null.
        this.places = settings.spellCheck ? new PlaceDictionary(context) : null;
        // Sources are read in settings order, which matters: loadDictionary keeps first-appearance
        // order in topWords and sorted, and applies its English cut-off only to words not yet
        // seen.
        for (TextCount source : settings.sources) {
            try (InputStreamReader input =
                         new InputStreamReader(
                                 context.getAssets().open(source.text),
                                 StandardCharsets.UTF_8
                         )) {
                loadDictionary(input, source);
            } catch (IOException exception) {
                // An unreadable dictionary asset is skipped.
            }
        }
        // Sorting waits until every source is loaded, since loadDictionary appends new words
        // unsorted.
        Collections.sort(sorted);
        reloadLearnedWords();
    }

    /**
     * Restricted Damerau-Levenshtein distance (an adjacent swap counts as one edit) over code
     * points, computed only in a band of width maxDistance around the diagonal; any result above
     * maxDistance is reported as maxDistance + 1. Example: "form" against "from" with maxDistance
     * 2 gives 1 through the swap rule.
     */
    public static int editDistanceWithin(String a, String b, int maxDistance) {
        int[] first = a.codePoints().toArray();
        int[] second = b.codePoints().toArray();
        // A length gap larger than the limit already needs that many insertions, so no table is
        // built.
        if (Math.abs(first.length - second.length) > maxDistance) {
            return maxDistance + 1;
        }
        int extra = maxDistance + 1;
        // Cells outside the band hold a value larger than any reachable distance, so the min below
        // never picks them.
        int infinite = Math.max(first.length, second.length) + extra;
        int[] previous = new int[second.length + 1];
        for (int column = 0; column <= second.length; column++) {
            previous[column] = column;
        }
        // Row before previous, needed by the swap rule; null while the first row is filled.
        int[] twoBack = null;
        for (int row = 1; row <= first.length; row++) {
            int[] current = new int[second.length + 1];
            Arrays.fill(current, infinite);
            current[0] = row;
            // bestInRow starts at the over-limit value, so a row whose band cells all exceed
            // maxDistance triggers the early exit.
            int bestInRow = extra;
            int left = Math.max(1, row - maxDistance);
            int right = Math.min(second.length, row + maxDistance);
            for (int column = left; column <= right; column++) {
                int matchCost = first[row - 1] == second[column - 1] ? 0 : 1;
                int value = Math.min(
                        previous[column - 1] + matchCost,
                        Math.min(
                                previous[column] + 1,
                                current[column - 1] + 1
                        )
                );
                // Adjacent swap: the last two code points of each prefix are the same pair
                // reversed, so the cost is the cell two rows and two columns back plus one.
                if (twoBack != null
                        && column > 1
                        && first[row - 1] == second[column - 2]
                        && first[row - 2] == second[column - 1]) {
                    value = Math.min(value, twoBack[column - 2] + 1);
                }
                current[column] = value;
                bestInRow = Math.min(bestInRow, value);
            }
            // Every path to the final cell passes through this row, so if all band cells exceed
            // the limit the answer does too.
            if (bestInRow > maxDistance) {
                return extra;
            }
            // Rows rotate so the swap rule can read two rows back.
            twoBack = previous;
            previous = current;
        }
        return previous[second.length];
    }

    /**
     * Ranks how typed differs from word, first match winning: one doubled key 46,000, adjacent
     * swap 36,000, one neighbouring-key substitution 31,000, any other single edit 24,000, two
     * edits 8,000, otherwise 0; identical strings also score 0. Example: "helllo" against "hello"
     * drops one repeated l at index 3 and returns 46,000.
     */
    public static int typoScore(String typed, String word) {
        if (typed.length() == word.length() + 1) {
            for (int index = 1; index < typed.length(); index++) {
                if (typed.charAt(index) == typed.charAt(index - 1)) {
                    String removedBefore =
                            typed.substring(0, index - 1)
                            + typed.substring(index);
                    String removedCurrent =
                            typed.substring(0, index)
                            + typed.substring(index + 1);
                    if (word.equals(removedBefore)
                            || word.equals(removedCurrent)) {
                        return 46_000;
                    }
                }
            }
        }
        // Argument order does not matter here or in the next check; both compare the two strings
        // symmetrically.
        if (isTransposition(word, typed)) {
            return 36_000;
        }
        if (isAdjacentKeyTypo(word, typed)) {
            return 31_000;
        }
        int distance = editDistanceWithin(word, typed, 2);
        if (distance == 1) {
            return 24_000;
        }
        if (distance == 2) {
            return 8_000;
        }
        return 0;
    }

    /**
     * True when one string is the other with one letter doubled ("helllo" and "hello", either
     * way round): typoScore's doubled-key case.
     */
    public static boolean isRepeatedLetterEdit(String typed, String word) {
        return typoScore(typed, word) == 46_000 || typoScore(word, typed) == 46_000;
    }

    /**
     * Every string one edit from word using lowercase a-z: deletions, adjacent swaps,
     * substitutions and insertions, positions counted in UTF-16 chars. The set drops duplicates
     * and keeps first-generated order; "cat" yields at most 3 + 2 + 75 + 104 = 184 strings, and an
     * empty word yields just the 26 single letters. Swapping two equal neighbours reproduces word
     * itself.
     */
    public static LinkedHashSet<String> generateEdits(String word) {
        LinkedHashSet<String> results = new LinkedHashSet<>();
        for (int index = 0; index < word.length(); index++) {
            results.add(word.substring(0, index) + word.substring(index + 1));
            if (index + 1 < word.length()) {
                results.add(word.substring(0, index)
                        + word.charAt(index + 1)
                        + word.charAt(index)
                        + word.substring(index + 2));
            }
            for (char replacement = 'a'; replacement <= 'z'; replacement++) {
                if (replacement != word.charAt(index)) {
                    results.add(
                            word.substring(0, index)
                            + replacement
                            + word.substring(index + 1)
                    );
                }
            }
        }
        for (int position = 0; position <= word.length(); position++) {
            for (char inserted = 'a'; inserted <= 'z'; inserted++) {
                results.add(
                        word.substring(0, position)
                        + inserted
                        + word.substring(position)
                );
            }
        }
        return results;
    }

    /**
     * True only when the strings have equal length and differ in exactly two neighbouring
     * positions holding the same pair reversed. For "teh" and "the", the first mismatch sets
     * swapStart to 1 and the second, at index 2, passes the swap and empty-tail checks; a single
     * mismatch ends the loop and gives false.
     */
    public static boolean isTransposition(String typed, String word) {
        if (typed.length() != word.length()) {
            return false;
        }
        int swapStart = -1;
        for (int index = 0; index < typed.length(); index++) {
            if (typed.charAt(index) == word.charAt(index)) {
                continue;
            }
            if (swapStart < 0) {
                swapStart = index;
                continue;
            }
            // The second mismatch decides the answer: it must sit right after the first, mirror
            // it, and be followed by an identical tail.
            return index == swapStart + 1
                   && typed.charAt(swapStart) == word.charAt(index)
                   && typed.charAt(index) == word.charAt(swapStart)
                   && typed.regionMatches(
                           index + 1,
                           word,
                           index + 1,
                           typed.length() - index - 1
                   );
        }
        return false;
    }

    /**
     * Counts code points: identical strings, one substitution, one adjacent swap, or one insertion
     * or deletion all return true.
     */
    public static boolean isOneEditAway(String typed, String candidate) {
        int[] first = typed.codePoints().toArray();
        int[] second = candidate.codePoints().toArray();
        if (Math.abs(first.length - second.length) > 1) {
            return false;
        }
        if (first.length == second.length) {
            int swapStart = -1;
            for (int index = 0; index < first.length; index++) {
                if (first[index] == second[index]) {
                    continue;
                }
                if (swapStart < 0) {
                    swapStart = index;
                    continue;
                }
                if (index != swapStart + 1
                    || first[swapStart] != second[index]
                    || first[index] != second[swapStart]) {
                    return false;
                }
                for (int tail = index + 1; tail < first.length; tail++) {
                    if (first[tail] != second[tail]) {
                        return false;
                    }
                }
                return true;
            }
            return true;
        }
        // Lengths differ by exactly one here; the walk skips one code point of the longer array at
        // the first mismatch. A leftover last code point in the longer array needs no skip, so
        // "cats" against "cat" returns true, as does "cart" against "cat".
        int longerIndex = 0;
        int shorterIndex = 0;
        int[] longer = first.length > second.length ? first : second;
        int[] shorter = longer == first ? second : first;
        boolean skipped = false;
        while (longerIndex < longer.length && shorterIndex < shorter.length) {
            if (longer[longerIndex] == shorter[shorterIndex]) {
                longerIndex++;
                shorterIndex++;
            } else if (skipped) {
                return false;
            } else {
                skipped = true;
                longerIndex++;
            }
        }
        return true;
    }

    /**
     * True when the strings differ in one position and those two letters sit within one row and
     * one column index of each other on a QWERTY layout, columns taken as plain offsets within
     * each row string. Example: "tesr" against "test" compares 'r' (row 0, column 3) with 't' (row
     * 0, column 4) and returns true.
     */
    public static boolean isAdjacentKeyTypo(String typed, String word) {
        if (!differsByOneChar(typed, word)) {
            return false;
        }
        // The one-difference test is case-sensitive but this comparison is not, so a pure case
        // change such as "Hello" against "hello" finds no differing letter and returns false.
        for (int index = 0; index < typed.length(); index++) {
            char typedCharacter = Character.toLowerCase(typed.charAt(index));
            char expectedCharacter = Character.toLowerCase(word.charAt(index));
            if (typedCharacter != expectedCharacter) {
                String[] rows = {"qwertyuiop", "asdfghjkl", "zxcvbnm"};
                int typedRow = -1;
                int expectedRow = -1;
                int typedColumn = -1;
                int expectedColumn = -1;
                for (int row = 0; row < rows.length; row++) {
                    int column = rows[row].indexOf(typedCharacter);
                    int other = rows[row].indexOf(expectedCharacter);
                    if (column >= 0) {
                        typedRow = row;
                        typedColumn = column;
                    }
                    if (other >= 0) {
                        expectedRow = row;
                        expectedColumn = other;
                    }
                }
                // A character missing from all three rows, such as a digit or accented letter,
                // leaves its row at -1 and gives false.
                return typedRow >= 0
                       && expectedRow >= 0
                       && Math.abs(typedRow - expectedRow) <= 1
                       && Math.abs(typedColumn - expectedColumn) <= 1;
            }
        }
        return false;
    }

    /**
     * Equal length and exactly one differing UTF-16 char; counting stops at the second difference.
     */
    public static boolean differsByOneChar(String first, String second) {
        if (first.length() != second.length()) {
            return false;
        }
        int differences = 0;
        for (int index = 0; index < first.length(); index++) {
            if (first.charAt(index) != second.charAt(index)) {
                differences++;
                if (differences > 1) {
                    return false;
                }
            }
        }
        return differences == 1;
    }

    /**
     * Maps a confidence in 0 to 0.65 to a score that falls linearly as confidence rises: 0 gives
     * 100,000 and 0.4 gives 50,000. NaN, infinities, negatives and values above 0.65 give 0.
     */
    public static int confidenceToScore(double confidence) {
        if (!Double.isFinite(confidence)
            || confidence < 0.0
            || confidence > 0.65) {
            return 0;
        }
        return (int) ((1.0 - confidence / 0.80) * 100_000.0);
    }

    /**
     * Computes one candidate's score and stores it in output, keeping the larger value if the word
     * is already there, so repeated additions never lower a score. The sum is a frequency part, a
     * length part, 80,000 for non-typo sources or typoScore for typo-matcher sources, then custom,
     * learned and n-gram adjustments. Example: non-typo "hello" with count 100 for typed "hel", no
     * user data: 898,000 + 76,000 + 80,000 = 1,054,000.
     */
    public final void addScoredCandidate(
            HashMap<String, Integer> output,
            String word,
            String typed,
            boolean fromNgram,
            boolean fromTypoMatcher
    ) {
        // Words absent from base sources fall to 65,000, which the cap below turns into the lowest
        // frequency part, 250,000.
        int frequency = frequencyOf(word);
        // Only extra length in the candidate costs; a candidate shorter than typed has no penalty.
        int lengthPenalty =
                Math.max(
                        0,
                        word.codePointCount(0, word.length())
                        - typed.codePointCount(0, typed.length())
                );
        CountedTimestamp stats = learned.get(word);
        int typoBonus =
                fromTypoMatcher
                        ? typoScore(typed, word)
                        : 0;
        boolean customWord = custom.contains(word);
        int exposure = stats == null ? 0 : stats.count;
        long usedAt = stats == null ? 0 : stats.timestamp;
        long now = System.currentTimeMillis();
        // Smaller counts score higher; counts of 32,500 and up all hit the 650,000 cap.
        int frequencyScore =
                900_000 - (int) Math.min(650_000, Math.max(1, frequency) * 20L);
        // The length part loses 12,000 per extra code point and reaches 0 at nine or more.
        int score = frequencyScore
                    + Math.max(
                            0,
                            100_000 - Math.min(100, Math.max(0, lengthPenalty)) * 12_000
                    )
                    + (fromTypoMatcher ? 0 : 80_000)
                    + (fromTypoMatcher ? typoBonus : 0);
        // Custom words from non-typo sources get a floor of 1,100,000 minus 2,000 per extra code
        // point (up to 48), which at zero gap exceeds the largest plain non-typo total of
        // 1,079,980.
        if (customWord && !fromTypoMatcher) {
            score = Math.max(
                    score,
                    1_100_000 - Math.min(lengthPenalty, 48) * 2_000
            );
        }
        if (exposure > 0) {
            // Recency falls linearly from 1 for a word used now to 0 after thirty days, comparing
            // the stored timestamp with the current epoch milliseconds.
            double recency =
                    Math.max(
                            0.0,
                            1.0 - (double) Math.max(0, now - usedAt)
                                  / (30d * 24 * 3_600_000L)
                    );
            // Exposure bonus: 12,000 per use up to 20 uses, scaled from 25% when stale to 100%
            // when just used; five fresh uses add 60,000, five stale ones 15,000.
            score += (int) ((0.25 + 0.75 * recency)
                                    * (Math.min(20, exposure) * 12_000));
            // Words used three or more times from non-typo sources also get a floor near 800,000
            // that grows with exposure up to 10 and with recency.
            if (exposure >= 3 && !fromTypoMatcher) {
                score = Math.max(
                        score,
                        800_000
                        + (int) (Math.min(10, exposure) * 25_000 * recency)
                        - Math.min(lengthPenalty, 48) * 2_000
                );
            }
        }
        // The n-gram bonus exceeds all other parts combined, so within one output map every n-gram
        // candidate outranks every other candidate.
        if (fromNgram) {
            score += 3_000_000;
        }
        output.merge(word, score, Math::max);
    }

    /**
     * Adds each known word within maxDistance edits of typed to output: topWords in load order
     * after a cheap length check, then custom and learned words. Words already present keep their
     * earlier position.
     */
    public final void collectWithin(
            LinkedHashSet<String> output,
            String typed,
            int maxDistance
    ) {
        int typedLength = typed.codePointCount(0, typed.length());
        for (String word : topWords) {
            int lengthDifference =
                    Math.abs(
                            word.codePointCount(0, word.length())
                            - typedLength
                    );
            if (lengthDifference <= maxDistance
                && editDistanceWithin(typed, word, maxDistance) <= maxDistance) {
                output.add(word);
            }
        }
        for (String word : custom) {
            if (editDistanceWithin(typed, word, maxDistance) <= maxDistance) {
                output.add(word);
            }
        }
        for (String word : learned.keySet()) {
            if (editDistanceWithin(typed, word, maxDistance) <= maxDistance) {
                output.add(word);
            }
        }
    }

    /**
     * Scores each topWords, custom and learned word one edit from typed as a typo-matcher
     * candidate. Custom and learned words are merged into one set first so each is scored once; a
     * word also in topWords is scored again and merge keeps the larger value.
     */
    public final void collectOneEdit(HashMap<String, Integer> output, String typed) {
        int typedLength = typed.codePointCount(0, typed.length());
        for (String word : topWords) {
            int lengthDifference =
                    Math.abs(
                            word.codePointCount(0, word.length())
                            - typedLength
                    );
            if (lengthDifference <= 1 && isOneEditAway(typed, word)) {
                addScoredCandidate(output, word, typed, false, true);
            }
        }
        HashSet<String> userWords = new HashSet<>(custom);
        userWords.addAll(learned.keySet());
        for (String word : userWords) {
            if (isOneEditAway(typed, word)) {
                addScoredCandidate(output, word, typed, false, true);
            }
        }
    }

    /**
     * For English, the apostrophe word keys and the built-in word list also count; for every
     * language, any loaded, custom or learned word does.
     */
    public final boolean isKnownWord(String word) {
        return ((language == KeyboardLanguage.ENGLISH
                 && (ApostropheWords.wordsByKey.containsKey(word)
                     || WordLists.WORDS.contains(word)))
                || scores.containsKey(word)
                || custom.contains(word)
                || learned.containsKey(word));
    }

    /**
     * English candidates come from generating all single edits of typed and keeping known ones, so
     * only a-z letters can be inserted or substituted; other languages scan word lists at distance
     * 1. The distance-2 scan runs only when the first pass found nothing and the caller asked for
     * it. A known typed word can itself appear in the result.
     */
    public final ArrayList<String> suggest(String typed, boolean includeDistanceTwo) {
        LinkedHashSet<String> results = new LinkedHashSet<>();
        if (language == KeyboardLanguage.ENGLISH) {
            for (String candidate : generateEdits(typed)) {
                if (isKnownWord(candidate)) {
                    results.add(candidate);
                }
            }
        } else {
            collectWithin(results, typed, 1);
        }
        if (results.isEmpty() && includeDistanceTwo) {
            collectWithin(results, typed, 2);
        }
        return new ArrayList<>(results);
    }

    /**
     * Uses a separate, smaller scale than addScoredCandidate: 80,000 minus five per count (at most
     * 70,000 off) plus typoScore, then up to 90,000 for learned use and 100,000 for custom words.
     * Example: count 1,000 and one adjacent swap with no user data gives 75,000 + 36,000 =
     * 111,000.
     */
    public final int scoreCandidate(String word, String typed) {
        int frequency = frequencyOf(word);
        int score = 80_000
                    - (int) Math.min(70_000, (long) frequency * 5)
                    + typoScore(typed, word);
        CountedTimestamp stats = learned.get(word);
        if (stats != null) {
            score += Math.min(90_000, stats.count * 9_000);
        }
        if (custom.contains(word)) {
            score += 100_000;
        }
        return score;
    }

    /**
     * Base-source count, or 65,000 when the word came only from other sources or was never loaded.
     */
    public final int frequencyOf(String word) {
        return baseScores.getOrDefault(word, 65_000);
    }

    /**
     * English takes its stored spelling from the apostrophe table by normalised key, falling back
     * to word, and lets ApostropheWords apply the case. Other languages copy case from typed: all
     * caps, a capital first letter, or unchanged.
     */
    public final String matchCase(String word, String typed) {
        if (language == KeyboardLanguage.ENGLISH) {
            String key = ApostropheWords.normalizeKey(word);
            return ApostropheWords.applyCase(
                    (String) ApostropheWords.wordsByKey.getOrDefault(key, word),
                    typed
            );
        }
        if (!typed.isEmpty()) {
            // Counts as all caps only with more than one code point and at least one cased letter,
            // so "J" raises only the first letter and "123" leaves the word alone.
            if (typed.codePointCount(0, typed.length()) > 1
                    && typed.equals(typed.toUpperCase(locale))
                    && !typed.equals(typed.toLowerCase(locale))) {
                return word.toUpperCase(locale);
            }
            if (Character.isUpperCase(typed.codePointAt(0))) {
                // The first code point is measured with charCount so a letter outside the Basic
                // Multilingual Plane is upper-cased whole.
                int character = word.codePointAt(0);
                return word.substring(
                        0,
                        Character.charCount(character)
                ).toUpperCase(locale)
                       + word.substring(Character.charCount(character));
            }
        }
        return word;
    }

    public final String normalize(String text) {
        return DictionaryDatabase.normalizeWord(text, settings.tag);
    }

    /**
     * Reads lines of word, tab, positive count; blank lines, lines starting with '#', lines
     * without a tab, words that normalise to empty, and non-numeric or non-positive counts are
     * skipped.
     */
    public final void loadDictionary(
            InputStreamReader reader,
            TextCount source
    ) throws IOException {
        try (BufferedReader input = new BufferedReader(reader)) {
            String line;
            while ((line = input.readLine()) != null) {
                if (line.isEmpty() || line.charAt(0) == '#') {
                    continue;
                }
                // The limit of 2 keeps any further tabs in the count text, which then fails to
                // parse and skips the line.
                String[] parts = line.split("\\t", 2);
                if (parts.length != 2) {
                    continue;
                }
                String word = normalize(parts[0]);
                if (word.isEmpty()) {
                    continue;
                }
                try {
                    int frequency = Integer.parseInt(parts[1]);
                    if (frequency <= 0) {
                        continue;
                    }
                    // For English base sources, a new word with a count above 12,000 is dropped
                    // entirely, while the same count still merges into a word already loaded from
                    // an earlier source. Example: a first-seen word at 15,000 never reaches scores
                    // or sorted.
                    if (!(language == KeyboardLanguage.ENGLISH
                          && source.count == 1
                          && frequency > 12_000
                          && !scores.containsKey(word))) {
                        // Checked before the merge so sorted gets each word only once.
                        if (!scores.containsKey(word)) {
                            sorted.add(word);
                        }
                        // Keeping the minimum lets the most favourable count across sources win,
                        // since lower counts score higher.
                        scores.merge(word, frequency, Math::min);
                        if (source.count == 1) {
                            baseScores.merge(word, frequency, Math::min);
                        }
                        // Base sources admit counts up to 12,000 into topWords; other sources only
                        // up to 50.
                        if (source.count == 1 ? frequency <= 12_000 : frequency <= 50) {
                            topWords.add(word);
                        }
                    }
                } catch (NumberFormatException ignored) {
                    // Lines with a malformed count are skipped.
                }
            }
        }
    }

    /**
     * Replaces both collections with new copies rather than editing them in place.
     */
    public final synchronized void reloadLearnedWords() {
        custom = new HashSet<>(repository.getCustomWords());
        // When the "english_dictionary_learning" preference is off (default on), learned is empty
        // for every language, which removes learned words from all lookups and scores.
        learned = repository.preferences.getBoolean("english_dictionary_learning", true)
                  ? new HashMap<>(repository.getLearnedWords())
                  : new HashMap<>();
    }
}
