/*
 * Builds a ranked candidate list for one input string, with the kind value choosing the lookup:
 * predictions, single-character pinyin completions, whole-key matches or keypad spelling prefixes.
 * The later branches gather words from the dictionary's in-memory indexes, from its database when
 * one is open, and from the learner. They add those words to a WordCounter with a fixed weight per
 * source, then hand the result to the dictionary to rank or merge. Database queries run only while
 * the dictionary's stateLock is held.
 */
package unnamed;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

/**
 * Supplies candidate lists from the dictionary; the kind selects which lookup runs.
 */
public final class CandidateSupplier implements Supplier {
    /**
     * Selects the lookup in get: 0 and 1 run predictions with the flag false or true, 2 runs
     * single-character pinyin completions, 3 runs whole-key matches, and any other value runs
     * keypad spelling prefixes.
     */
    public final int kind;
    public final ChineseDictionary dictionary;
    public final String language;
    public final String input;

    public CandidateSupplier(ChineseDictionary dictionary, String language, String input, int kind) {
        this.kind = kind;
        this.dictionary = dictionary;
        this.language = language;
        this.input = input;
    }

    @Override
    public Object get() {
        int kind = this.kind;
        switch (kind) {
            case 0: {
                ChineseDictionary dictionary = this.dictionary;
                String language = this.language;
                String input = this.input;
                return dictionary.lookupPredictions(language, input, false);
            }
            case 1: {
                ChineseDictionary dictionary = this.dictionary;
                String language = this.language;
                String input = this.input;
                return dictionary.lookupPredictions(language, input, true);
            }
            case 2: {
                ChineseDictionary dictionary = this.dictionary;
                String language = this.language;
                String input = this.input;
                String[] exact = dictionary.lookupExactPhrase(language, input);
                // Input that is not pinyin gets the exact-phrase result as it is; only pinyin
                // input goes on to collect single-character completions.
                if (!PinyinUtils.isPinyin(input)) {
                    return exact;
                }
                // Weights passed to this counter below are 0 for database rows, 100,000,000 for
                // index words and 200,000,000 plus the learned count for learner entries.
                WordCounter single = new WordCounter(Integer.MAX_VALUE);
                // The null check and the query happen under one lock, so no other code holding
                // stateLock can run between them; with no open database this source is skipped.
                synchronized (dictionary.stateLock) {
                    if (dictionary.t9Database != null) {
                        // Appending U+FFFF makes a prefix range: for input "zh" it covers "zhang"
                        // and "zhong" but stops before keys that do not start with "zh", and
                        // length(word)=1 keeps single characters.
                        dictionary.queryWords(
                                "pinyin >= ? AND pinyin < ? AND length(word)=1",
                                new String[]{input, input + "\uffff"},
                                0, single,
                                new CharPredicate(3), true, 0);
                    }
                }
                // tailMap starts at the first key not below the input, and keys sharing a prefix
                // are contiguous in sorted order, so the loop can stop at the first key without
                // the prefix.
                for (Map.Entry e : (Set<Map.Entry>) dictionary.pinyinIndex.tailMap(input, true).entrySet()) {
                    if (!((String) e.getKey()).startsWith(input)) break;
                    for (String word : ((WordCounter) e.getValue()).topWords()) {
                        // codePointCount rather than length, so a character outside the BMP,
                        // stored as two chars, still counts as one.
                        if (word.codePointCount(0, word.length()) == 1) {
                            single.addCount(1_0000_0000, word);
                        }
                    }
                }
                // The learner is searched by keypad digits, so its results are filtered back to
                // entries whose text begins with the pinyin input and whose code is one character.
                ArrayList learned = dictionary.learner.lookupWords(language,
                        PinyinUtils.toT9Digits(input), false);
                for (Object o : learned) {
                    CandidateEntry entry = (CandidateEntry) o;
                    if (entry.text.startsWith(input) && entry.code.codePointCount(0, entry.code.length()) == 1) {
                        single.addCount(2_0000_0000 + entry.count, entry.code);
                    }
                }
                // The "py:" context key has the same form that branch 3 builds for pinyin keys.
                return dictionary.rankCandidates(language,
                        "py:" + input, single.topWords());
            }
            case 3: {
                ChineseDictionary dictionary = this.dictionary;
                String language = this.language;
                String input = this.input;
                String key = PinyinUtils.normalizeInput(input);
                // A key made only of digits 2 to 9 is treated as keypad input and uses the T9
                // index, the t9 column and a "t9:" learner key; any other key uses the pinyin
                // ones.
                boolean t9 = key.matches("[2-9]+");
                WordCounter hits = new WordCounter(Integer.MAX_VALUE);
                WordCounter staticHits = (WordCounter) (t9 ? dictionary.t9Index : dictionary.pinyinIndex).get(key);
                if (staticHits != null) {
                    // Index hits and exact database hits both get weight 10,000,000, below the
                    // 200,000,000 given to learned suggestions.
                    hits.mergeFrom(staticHits, 10_000_000);
                }
                synchronized (dictionary.stateLock) {
                    if (dictionary.t9Database != null) {
                        String column = t9
                                ? "t9" : "pinyin";
                        dictionary.queryWords(
                                column.concat(" = ?"), new String[]{key}, 10_000_000, hits,
                                new CharPredicate(1), true, 0);
                    }
                }
                // Add learned words stored under this input key
                String contextKey = (t9
                        ? "t9:" : "py:").concat(key);
                ArrayList learnedWords = dictionary.learner.getSuggestionKeys(language, contextKey);
                for (Object o : learnedWords) {
                    String word = (String) o;
                    // A learned suggestion is kept only if matchesInput accepts it for this key
                    // and input type.
                    if (dictionary.matchesInput(word, key, t9)) {
                        hits.addCount(2_0000_0000, word);
                    }
                }
                return dictionary.rankCandidates(language, contextKey, hits.topWords());
            }
            default: {
                ChineseDictionary dictionary = this.dictionary;
                String language = this.language;
                String input = this.input;
                // keepDigits reduces the input to its digits, and that digit key drives every
                // lookup in this branch.
                String key = ChineseDictionary.keepDigits(input);
                WordCounter hits = ChineseDictionary.collectPrefixMatches(
                        dictionary.t9WordIndex, key);
                // An empty key skips both the cache and the database; otherwise a cached counter
                // for the key is used instead of both database queries.
                if (!key.isEmpty()) {
                    WordCounter cached = (WordCounter) dictionary.prefixCache.get(key);
                    if (cached != null) {
                        hits.mergeFrom(cached, 0);
                    } else {
                        synchronized (dictionary.stateLock) {
                            if (dictionary.t9Database != null) {
                                // The exact t9 match gets weight 10,000,000 and the prefix range
                                // below gets 0, so longer keys that only start with the input are
                                // added with less weight.
                                dictionary.addTopSyllables(
                                        "t9 = ?",
                                        new String[]{key}, 10_000_000, hits);
                                String upper = key.concat("\uffff");
                                dictionary.addTopSyllables(
                                        "t9 >= ? AND t9 < ?",
                                        new String[]{key, upper}, 0, hits);
                            }
                        }
                    }
                }
                // Learned keypad entries get 200,000,000 plus their count, and the word added is
                // their text, not their code.
                ArrayList learnedT9 = dictionary.learner.lookupWords(language, key, false);
                for (Object o : learnedT9) {
                    CandidateEntry entry = (CandidateEntry) o;
                    hits.addCount(2_0000_0000 + entry.count, entry.text);
                }
                String spellingKey = "spelling:".concat(key);
                String[] words = hits.topWords();
                // Only digits 2 to 9 carry letters, so 0 and 1 are dropped before prefix matching;
                // if nothing remains, no prefixes are offered.
                String digits = key.replaceAll("[^2-9]", "");
                String[] prefixes;
                if (digits.isEmpty()) {
                    prefixes = new String[0];
                } else {
                    // LinkedHashSet drops duplicate prefixes while keeping the order of the ranked
                    // words, so the best-ranked word fixes each prefix's place.
                    LinkedHashSet matches = new LinkedHashSet();
                    for (String candidate : words) {
                        String normalized = PinyinUtils.normalizeInput(candidate);
                        // A candidate counts when its keypad form begins with the digits: for
                        // digits "64" and candidate "nihao", keyed "64426" on a standard phone
                        // keypad, the prefix kept is "ni".
                        if (normalized.length() >= digits.length()
                                && ChineseDictionary.toT9(normalized).startsWith(digits)) {
                            matches.add(normalized.substring(0, digits.length()));
                        }
                    }
                    prefixes = (String[]) matches.toArray(new String[0]);
                }
                // The prefixes are merged with learned entries stored under a "spelling:" key
                // built from the digit key.
                return dictionary.mergeLearned(language, spellingKey, prefixes);
            }
        }
    }
}
