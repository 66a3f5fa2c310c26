/*
 * Computes the candidate words for one pinyin or T9 input and returns them as a String array. When
 * the input contains a valid syllable, it builds a LIKE pattern from every apostrophe-separated
 * syllable; otherwise it matches the full code exactly or as a prefix and composes spellings for
 * the last syllable. Both paths fill two counters, result and prefixResult, from the database
 * under stateLock, from the in-memory index and from learned words. They then pass the ranked
 * result list and the limited prefix list to mergeUnique.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.function.Supplier;

/** Gathers candidates for a pinyin or T9 input from the database, the
 *  in-memory indexes and learned words, then merges and deduplicates them. */
public final class SuggestionQuery implements Supplier {
    /** Extra score for rows whose code equals the input exactly. */
    private static final int EXACT_MATCH_SCORE = 10_000_000;
    public final ChineseDictionary database;
    public final String table;
    public final String input;
    /**
     * Text already committed before this input; null is treated as an empty string on both paths.
     */
    public final String word;

    public SuggestionQuery(ChineseDictionary db, String table, String input, String word) {
        this.database = db;
        this.table = table;
        this.input = input;
        this.word = word;
    }

    @Override
    public Object get() {
        ChineseDictionary db = this.database;
        String table = this.table;
        String input = this.input;
        String word = this.word;

        // The normalized input replaces the original for every later step; if nothing survives
        // filtering, an empty array is returned.
        if (PinyinUtils.filter(input = PinyinUtils.normalizeInput(input), true, false).isEmpty()) {
            return new String[0];
        }

        if (ChineseDictionary.containsValidSyllable(input)) {
            if (word == null) {
                word = "";
            }
            // Removes trailing apostrophes so the target filter gets exactly one appended:
            // "ni'hao''" becomes "ni'hao", and the filter sees "ni'hao'".
            String withoutTrailingApostrophes =
                    input.replaceAll("'+$", "");
            String[] rawSyllables = withoutTrailingApostrophes.split("'");
            // A single digit from 2 to 9 anywhere makes the whole input T9.
            boolean is_t9 = input.matches(".*[2-9].*");
            String column = is_t9 ? "t9" : "pinyin";
            String prefixColumnValue =
                    is_t9
                            ? PinyinUtils.toT9Digits(rawSyllables[0])
                            : rawSyllables[0];
            StringBuilder likePattern = new StringBuilder();
            boolean allSingleSyllable = true;
            for (String syllable : rawSyllables) {
                likePattern.append(is_t9 ? PinyinUtils.toT9Digits(syllable) : syllable)
                        .append('%');
                // allSingleSyllable stays true only if, for every syllable, at least one segment
                // from lookupSegments passes CharPredicate(2).
                if (Arrays.stream(db.lookupSegments(table, syllable))
                        .noneMatch(new CharPredicate(2))) {
                    allSingleSyllable = false;
                }
            }
            // Both filters are applied to database rows, index entries and learned words, so all
            // three sources split between result and prefixResult the same way.
            PrefixFilter matchesFilter =
                    new PrefixFilter(word, new SegmentMatcher(input, new KeyedFunction(db, table, 1)), input, 1);
            FilterPredicate targetFilter =
                    new FilterPredicate(
                            0,
                            new SegmentMatcher(
                                    withoutTrailingApostrophes.concat("'"),
                                    new KeyedFunction(db, table, 2)));
            // Placeholders are the lower bound, the upper bound and the LIKE pattern, in the order
            // of sqlArgs.
            String sqlTail =
                    new StringBuilder(column)
                            .append(" >= ? AND ")
                            .append(column)
                            .append(" < ? AND ")
                            .append(column)
                            .append(" LIKE ?")
                            .toString();
            String[] sqlArgs = {
                prefixColumnValue,
                prefixColumnValue + "\uFFFF",
                likePattern.toString()
            };

            WordCounter result = new WordCounter(Integer.MAX_VALUE);
            WordCounter prefixResult = new WordCounter();
            // Both queries need the lock and a non-null t9Database; without it, only the index and
            // learned words contribute.
            synchronized (db.stateLock) {
                if (db.t9Database != null) {
                    // Limit the first query to words with one character per syllable when that applies.
                    String sql =
                            sqlTail
                                    + (allSingleSyllable
                                    ? " AND length(word)=" + rawSyllables.length
                                    : "");
                    // The first query adds EXACT_MATCH_SCORE and can be limited by word length;
                    // the second reuses the plain tail with score 0 and the other split mode.
                    db.queryWords(
                            sql,
                            sqlArgs,
                            EXACT_MATCH_SCORE,
                            result,
                            new TargetSplitFilter(matchesFilter, targetFilter, 0),
                            true,
                            0);
                    db.queryWords(
                            sqlTail,
                            sqlArgs,
                            0,
                            prefixResult,
                            new TargetSplitFilter(matchesFilter, targetFilter, 1),
                            false,
                            0);
                }
            }
            // "ni%hao%" becomes "ni.*hao.*"; String.matches tests the whole key, so the key must
            // begin with the first syllable.
            String bigramRegex = likePattern.toString().replace("%", ".*");
            for (Map.Entry<String, WordCounter> entry : ((Map<String, WordCounter>) db.pinyinIndex).entrySet()) {
                String key = entry.getKey();
                // Keys are converted to digits so they can match the digit pattern built for T9
                // input.
                if (is_t9) {
                    key = PinyinUtils.toT9Digits(key);
                }
                if (!key.matches(bigramRegex)) {
                    continue;
                }
                for (String candidate : entry.getValue().topWords()) {
                    if (!matchesFilter.test(candidate)) {
                        continue;
                    }
                    (targetFilter.test(candidate) ? result : prefixResult)
                            .addCount(100_000_000, candidate);
                }
            }
            // Prefixed code such as "py:nihao" that keys the learner, ranking and limiting.
            String queryCode =
                    new StringBuilder(is_t9 ? "t9:" : "py:")
                            .append(is_t9
                                    ? PinyinUtils.toT9Digits(input)
                                    : PinyinUtils.filter(input, true, false))
                            .toString();
            for (String learnedWord : db.learner.getSuggestionKeys(table, queryCode)) {
                if (!matchesFilter.test(learnedWord)) {
                    continue;
                }
                (targetFilter.test(learnedWord) ? result : prefixResult)
                        .addCount(200_000_000, learnedWord);
            }
            return ChineseDictionary.mergeUnique(
                    db.rankCandidates(table, queryCode, result.topWords()),
                    db.limitResults(table, queryCode, prefixResult.topWords()));
        }

        {
            // The -1 limit keeps trailing empty strings, so "ni'" gives ["ni", ""] and an empty
            // last syllable.
            String[] rawSyllables = input.split("'", -1);
            String syllable = rawSyllables[rawSyllables.length - 1];
            // Here only the last syllable decides T9; an empty one means pinyin.
            boolean is_t9 = syllable.matches("[2-9]+");

            String column = is_t9 ? "t9" : "pinyin";
            String queryCode =
                    is_t9
                            ? PinyinUtils.toT9Digits(input)
                            : PinyinUtils.filter(input, true, false);
            String learningCode =
                    new StringBuilder(is_t9 ? "t9:" : "py:")
                            .append(queryCode)
                            .toString();

            // With no apostrophe this is -1, so the substring is empty and so is confirmedPrefix.
            int lastApostrophe = input.lastIndexOf('\'');
            String confirmedPrefix =
                    PinyinUtils.filter(
                            input.substring(
                                    0, lastApostrophe + 1), true, false);

            if (word == null) {
                word = "";
            }
            KeyedFunction entrySplitter = new KeyedFunction(db, table, 0);
            PrefixFilter matchesFilter =
                    new PrefixFilter(word, new SegmentMatcher(input, entrySplitter), syllable, 0);
            List<String> params = new ArrayList<>();
            StringBuilder contextFilter = new StringBuilder();

            // Restricts rows to words that start with the committed text.
            if (!word.isEmpty()) {
                contextFilter.append(" AND word >= ? AND word < ?");
                params.add(word);
                params.add(word + "\uFFFF");
            }
            // In T9 mode the pinyin already confirmed before the last apostrophe narrows the
            // pinyin column.
            if (is_t9 && !confirmedPrefix.isEmpty()) {
                contextFilter.append(" AND pinyin >= ? AND pinyin < ?");
                params.add(confirmedPrefix);
                params.add(confirmedPrefix + "\uFFFF");
            }

            WordCounter result = new WordCounter(Integer.MAX_VALUE);
            WordCounter prefixResult = new WordCounter();
            synchronized (db.stateLock) {
                if (db.t9Database != null) {
                    // The code goes first because its placeholder comes before the context
                    // placeholders in the SQL.
                    List<String> exactArgs = new ArrayList<>();
                    exactArgs.add(queryCode);
                    exactArgs.addAll(params);
                    String exactSql = column + " = ?" + contextFilter;
                    // Exact rows score in the higher bucket.
                    db.queryWords(exactSql, exactArgs.toArray(new String[0]), EXACT_MATCH_SCORE, result,
                            matchesFilter, true, 0);

                    List<String> prefixArgs = new ArrayList<>();
                    prefixArgs.add(queryCode); prefixArgs.add(queryCode + "\uFFFF");
                    prefixArgs.addAll(params);
                    // A strict lower bound skips rows equal to the code, which the exact query
                    // already covered.
                    String prefixSql = column + " > ? AND " + column + " < ?" + contextFilter;
                    // Prefix rows score in the 0 bucket.
                    db.queryWords(prefixSql, prefixArgs.toArray(new String[0]), 0, prefixResult, matchesFilter, false, 0);
                }
            }

            // Keys starting with queryCode sort together from queryCode onwards, so the loop stops
            // at the first key without that prefix.
            NavigableMap<String, WordCounter> currentIndex =
                    is_t9 ? db.t9Index : db.pinyinIndex;
            for (Map.Entry<String, WordCounter> entry :
                    currentIndex.tailMap(queryCode, true).entrySet()) {
                if (!entry.getKey().startsWith(queryCode)) {
                    break;
                }
                for (String candidate : entry.getValue().topWords()) {
                    if (!matchesFilter.test(candidate)) {
                        continue;
                    }
                    // Exact index hits add EXACT_MATCH_SCORE plus 100_000_000; prefix hits add
                    // only 100_000_000.
                    boolean exact =
                            entry.getKey().equals(queryCode);
                    (exact ? result : prefixResult)
                            .addCount(
                                    (exact ? EXACT_MATCH_SCORE : 0) + 100_000_000,
                                    candidate);
                }
            }
            for (String learnedWord : db.learner.getSuggestionKeys(table, learningCode)) {
                if (!matchesFilter.test(learnedWord)) {
                    continue;
                }
                // Learned words are sorted by matchesInput rather than by a target filter.
                if (db.matchesInput(learnedWord, queryCode, is_t9)) {
                    result.addCount(200_000_000, learnedWord);
                } else {
                    prefixResult.addCount(200_000_000, learnedWord);
                }
            }
            // LinkedHashSet keeps the merged order and drops duplicates before composed spellings
            // are appended.
            LinkedHashSet<String> unique = new LinkedHashSet<>(Arrays.asList(
                    ChineseDictionary.mergeUnique(
                            db.rankCandidates(table, learningCode,
                                    result.topWords()),
                            db.limitResults(table, learningCode,
                                    prefixResult.topWords()))));
            ArrayList<String> candidates = new ArrayList<>();
            // Starts from the committed word; when that is empty, each non-empty earlier syllable
            // extends the list with its exact phrases.
            candidates.add(word);
            if (word.isEmpty()) {
                for (int i = 0; i < rawSyllables.length - 1; i++) {
                    if (!rawSyllables[i].isEmpty()) {
                        candidates = ChineseDictionary.appendSuffixes(candidates,
                                db.lookupExactPhrase(table,
                                        rawSyllables[i]));
                    }
                }
            }
            // An empty last syllable yields {""}, so appendSuffixes returns the candidates with
            // nothing added.
            String[] spellings =
                    syllable.isEmpty()
                            ? new String[]{""}
                            : is_t9
                            ? db.lookupT9Candidates(table, syllable)
                            : db.lookupPinyin(table, syllable);
            String[] suffixes =
                    db.limitResults(table, learningCode,
                            ChineseDictionary.appendSuffixes(candidates, spellings)
                                    .toArray(new String[0]));
            // At most 50 new entries are added from the composed spellings.
            int confirmedSuffixes = 0;
            // The counter rises only when add succeeds, so duplicates do not count toward the
            // limit.
            for (String suffix : suffixes) {
                if (unique.add(suffix)
                        && ++confirmedSuffixes >= 50) {
                    break;
                }
            }
            return unique.toArray(new String[0]);
        }
    }
}
