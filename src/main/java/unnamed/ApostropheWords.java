package unnamed;

import java.text.Normalizer;
import java.util.LinkedHashMap;
import java.util.Locale;

/** Capitalization and apostrophe fixes for English words typed in lower
 *  case or without an apostrophe. */
public abstract class ApostropheWords {
    // Keys must be NFC-normalized and lowercase; values are display forms.
    public static final LinkedHashMap wordsByKey = new LinkedHashMap();
    // Subset looked up by casedSuggestion.
    public static final LinkedHashMap commonWordsByKey = new LinkedHashMap();

    static {
        addWords("I I'm I've I'll I'd", true);
        wordsByKey.put("im", "I'm");
        commonWordsByKey.put("im", "I'm");
        wordsByKey.put("ive", "I've");
        commonWordsByKey.put("ive", "I've");

        addWords(
            // Countries and country-specific proper names.
            "USA UK UAE " +
            "Canada Mexico Brazil Argentina Chile Peru Colombia Venezuela " +
            "England Scotland Ireland Wales France Germany Spain Portugal " +
            "Italy Austria Switzerland Belgium Netherlands Denmark Sweden " +
            "Norway Finland Iceland Poland Ukraine Russia Greece Türkiye " +
            "Japan Korea India Pakistan Bangladesh Nepal Thailand Vietnam " +
            "Indonesia Malaysia Singapore Philippines Australia Egypt " +
            "Nigeria Kenya Morocco Ghana Ethiopia Israel Iran Iraq",
            true);

        // Languages and national or regional demonyms.
        addWords(
            "English Chinese Mandarin Cantonese Spanish French German " +
            "Portuguese Italian Russian Ukrainian Arabic Turkish Korean " +
            "Japanese Hindi Urdu Bengali Punjabi Tamil Telugu Vietnamese " +
            "Thai Indonesian Malay Filipino Swedish Norwegian Danish " +
            "Finnish Dutch Greek Hebrew Persian Swahili Latin " +
            "American Americans British Canadian Canadians Australian " +
            "Australians Brazilian Brazilians Indian Indians Mexican " +
            "Mexicans European Europeans Asian Asians African Africans",
            true);

        // March and May are not in this list; they are added with primary false below, so
        // casedSuggestion never capitalizes them.
        addWords(
            "Monday Tuesday Wednesday Thursday Friday Saturday Sunday " +
            "January February April June July August September October " +
            "November December Christmas Easter Ramadan Hanukkah Diwali " +
            "Halloween",
            true);

        // Full table only; casedSuggestion does not look these up.
        addWords("May March Turkey China Polish", false);
    }

    /** Adds space-separated display forms by their lowercase lookup key. */
    public static void addWords(String words, boolean primary) {
        // Words are separated by single spaces.
        String[] entries = words.split(" ");
        for (String entry : entries) {
            // A later entry with the same key replaces the value but keeps the key's original
            // position.
            wordsByKey.put(normalizeKey(entry), entry);
            if (primary) {
                commonWordsByKey.put(normalizeKey(entry), entry);
            }
        }
    }

    /** Normalizes input for key lookup without changing display forms. */
    public static String normalizeKey(String word) {
        return Normalizer.normalize(word, Normalizer.Form.NFC)
                .toLowerCase(Locale.ENGLISH).replace('\u2019', '\'');
    }

    /** Returns the corrected form of the typed word, or "" when there is none. */
    public static String casedSuggestion(String source) {
        if (source.isEmpty() || isAllCaps(source)
                || source.codePoints().skip(1L).anyMatch(new CodePointFilter(1))) {
            return "";
        }

        String lookupKey = normalizeKey(source);
        // Results from the common table keep their own display form. The fallback list is used
        // only when UNAPOSTROPHIED_WORDS contains the key, and its result takes the typed case.
        String result = (String) commonWordsByKey.get(lookupKey);
        if (result == null) {
            result = (WordLists.UNAPOSTROPHIED_WORDS.contains(lookupKey)
                    ? (String) WordLists.UNAPOSTROPHIED.get(lookupKey) : null);
            if (result != null) {
                // The argument order is suggestion first, then the typed word.
                result = applyCase(result, source);
            }
        }
        if (result == null) {
            return "";
        }

        // Keep the typographic apostrophe if the user typed one.
        if (source.indexOf('\u2019') >= 0) {
            result = result.replace('\'', '\u2019');
        }
        // The comparison runs after the apostrophe swap. A word already typed correctly gets "".
        return source.equals(result) ? "" : result;
    }

    /** Whether the word is written in capitals, with more than one code
     *  point passing the filter. */
    public static boolean isAllCaps(String word) {
        long cased = word.codePoints().filter(new CodePointFilter(2)).count();
        // A word needs more than one code point passing the filter, so a one-letter word such as
        // "I" is never all-caps.
        return cased > 1 && word.equals(word.toUpperCase(Locale.ENGLISH))
                && !word.equals(word.toLowerCase(Locale.ENGLISH));
    }

    /** Copies the capitalization and apostrophe style of the typed value
     *  onto source. */
    public static String applyCase(String source, String value) {
        // For example, applyCase("don't", "Dont") gives "Don't", and applyCase("don't", "DONT")
        // gives "DON'T". The code point count keeps a surrogate pair whole when the first letter
        // is raised.
        if (value.isEmpty()) return source;
        String suggestionCase;
        if (isAllCaps(value)) {
            suggestionCase = source.toUpperCase(Locale.ENGLISH);
        } else if (Character.isUpperCase(value.codePointAt(0)) && !source.isEmpty()) {
            int offset = Character.charCount(source.codePointAt(0));
            suggestionCase = source.substring(0, offset).toUpperCase(Locale.ENGLISH)
                    + source.substring(offset);
        } else {
            suggestionCase = source;
        }
        return (value.indexOf('\u2019') >= 0 ? suggestionCase.replace('\'', '\u2019')
                : suggestionCase);
    }

    /** Returns whether text ends with word at a token boundary. */
    public static boolean endsWithWord(CharSequence text, String value) {
        if (text == null || text.length() < value.length()) return false;
        int length = text.length() - value.length();
        if (!value.contentEquals(text.subSequence(length, text.length()))) {
            return false;
        }
        if (length == 0) {
            return true;
        }
        int beforeWord = Character.codePointBefore(text, length);
        return Character.isWhitespace(beforeWord) || "\"'‘“([{!?;:,".indexOf(beforeWord) >= 0;
    }
}
