/*
 * Builds the candidate list for one input. It takes the text after prefix, looks it up in the
 * dictionary as segments and as compositions, and merges the results in a fixed priority order.
 * Single-character segments, completions of lookupPrefix and multi-character phrases are gathered
 * separately, then put into an insertion-ordered map keyed by text, so each text appears once, at
 * its first position.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.function.Supplier;

public final class SuggestionSupplier implements Supplier {
    public final ChineseDictionary dictionary;
    public final String language;
    public final String input;
    public final String prefix;
    public final String lookupPrefix;

    public SuggestionSupplier(ChineseDictionary dictionary, String language, String input, String prefix, String lookupPrefix) {
        this.dictionary = dictionary;
        this.language = language;
        this.input = input;
        this.prefix = prefix;
        this.lookupPrefix = lookupPrefix;
    }

    @Override
    public final Object get() {
        String prefix = this.prefix;
        // input must be at least as long as prefix, or substring throws.
        String rest = this.input.substring(prefix.length());
        // The part before the first apostrophe is looked up, the part after it is kept.
        int separator = rest.indexOf('\'');
        // Example: input "ni'hao" with an empty prefix gives head "ni" and tail "hao". Without an
        // apostrophe the tail is empty.
        String head;
        if (separator < 0) {
            head = rest;
        } else {
            head = rest.substring(0, separator);
        }
        String tail;
        if (separator < 0) {
            tail = "";
        } else {
            tail = rest.substring(separator + 1);
        }

        ArrayList<Suggestion> singles = new ArrayList<>();
        ArrayList<Suggestion> phrases = new ArrayList<>();
        if (!head.isEmpty()) {
            for (String segment : dictionary.lookupSegments(language, head)) {
                Suggestion suggestion = new Suggestion(lookupPrefix + segment, prefix + head, tail);
                // Counting code points keeps one character outside the Basic Multilingual Plane
                // among the singles.
                if (segment.codePointCount(0, segment.length()) == 1) {
                    singles.add(suggestion);
                } else {
                    phrases.add(suggestion);
                }
            }
        }

        boolean tailEmpty = PinyinUtils.normalizeInput(tail).isEmpty();
        LinkedHashMap<String, Suggestion> merged = new LinkedHashMap<>();
        HashSet<String> seen = new HashSet<>();
        for (Suggestion suggestion : singles) {
            seen.add(suggestion.text);
            // Single characters lead the list, at most 32 of them, and only when the tail
            // normalizes to empty.
            if (tailEmpty && merged.size() < 32) {
                merged.putIfAbsent(suggestion.text, suggestion);
            }
        }

        ArrayList<Suggestion> completions = new ArrayList<>();
        for (String completion : dictionary.lookupComposition(language, input, lookupPrefix)) {
            // Drops completions that equal lookupPrefix, that do not extend it, or that are
            // already offered as a single character.
            if (!completion.equals(lookupPrefix) && completion.startsWith(lookupPrefix) && !seen.contains(completion)) {
                completions.add(new Suggestion(completion, input, ""));
            }
        }

        for (Suggestion suggestion : completions) {
            // The 32 and 50 caps only shape the order. The loops below append every remaining
            // single, completion and phrase, so phrases always come last.
            if (merged.size() >= 50) {
                break;
            }
            merged.putIfAbsent(suggestion.text, suggestion);
        }

        for (Suggestion suggestion : singles) {
            merged.putIfAbsent(suggestion.text, suggestion);
        }

        for (Suggestion suggestion : completions) {
            merged.putIfAbsent(suggestion.text, suggestion);
        }

        for (Suggestion suggestion : phrases) {
            merged.putIfAbsent(suggestion.text, suggestion);
        }

        return new ArrayList<>(merged.values());
    }
}
