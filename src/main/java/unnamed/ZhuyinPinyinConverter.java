/*
 * Splits Zhuyin text greedily into syllables and spells each one in Pinyin from three lookup
 * tables built once at class load. zhuyinToPinyin walks the input one char at a time. It grows a
 * segment while the symbols still form a known initial-plus-final or standalone final, and calls
 * appendSyllable to flush it when a separator, a new initial or an unmatched combination arrives.
 * appendSyllable spells and clears the segment, and any failure makes the caller return an empty
 * string. The tables are unmodifiable, so no mutable state is shared.
 */
package unnamed;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Converts Zhuyin (Bopomofo) input to toneless Pinyin. Tone marks, whitespace and apostrophes
 * end a syllable; the converted syllables are joined with apostrophes.
 */
public abstract class ZhuyinPinyinConverter {

    /**
     * Maps each initial consonant symbol to its Pinyin; a segment counts as having an initial only
     * when its first char is a key here.
     */
    public static final Map<Character, String> INITIALS;
    /**
     * Pinyin for finals written after an initial, keyed by one or two Zhuyin symbols; unlike
     * STANDALONE_FINALS these use no y or w spellings.
     */
    public static final Map<String, String> FINALS;
    /** Pinyin spelling of finals that stand without an initial. */
    public static final Map<String, String> STANDALONE_FINALS;

    static {
        Map<Character, String> initials = new HashMap<>();
        initials.put('ㄅ', "b");
        initials.put('ㄆ', "p");
        initials.put('ㄇ', "m");
        initials.put('ㄈ', "f");
        initials.put('ㄉ', "d");
        initials.put('ㄊ', "t");
        initials.put('ㄋ', "n");
        initials.put('ㄌ', "l");
        initials.put('ㄍ', "g");
        initials.put('ㄎ', "k");
        initials.put('ㄏ', "h");
        initials.put('ㄐ', "j");
        initials.put('ㄑ', "q");
        initials.put('ㄒ', "x");
        initials.put('ㄓ', "zh");
        initials.put('ㄔ', "ch");
        initials.put('ㄕ', "sh");
        initials.put('ㄖ', "r");
        initials.put('ㄗ', "z");
        initials.put('ㄘ', "c");
        initials.put('ㄙ', "s");
        INITIALS = Collections.unmodifiableMap(initials);

        Map<String, String> finals = new HashMap<>();
        String[] finalEntries = {
                "ㄧ", "i", "ㄨ", "u", "ㄩ", "v",
                "ㄚ", "a", "ㄛ", "o", "ㄜ", "e", "ㄝ", "e",
                "ㄞ", "ai", "ㄟ", "ei", "ㄠ", "ao", "ㄡ", "ou",
                "ㄢ", "an", "ㄣ", "en", "ㄤ", "ang", "ㄥ", "eng", "ㄦ", "er",
                "ㄧㄚ", "ia", "ㄧㄛ", "io", "ㄧㄝ", "ie",
                "ㄧㄞ", "iai", "ㄧㄠ", "iao", "ㄧㄡ", "iu",
                "ㄧㄢ", "ian", "ㄧㄣ", "in", "ㄧㄤ", "iang", "ㄧㄥ", "ing",
                "ㄨㄚ", "ua", "ㄨㄛ", "uo", "ㄨㄞ", "uai", "ㄨㄟ", "ui",
                "ㄨㄢ", "uan", "ㄨㄣ", "un", "ㄨㄤ", "uang", "ㄨㄥ", "ong",
                "ㄩㄝ", "ve", "ㄩㄢ", "van", "ㄩㄣ", "vn", "ㄩㄥ", "iong"
        };
        // Entries are read as key, value pairs; the i + 1 bound drops an odd trailing entry
        // instead of throwing.
        for (int i = 0; i + 1 < finalEntries.length; i += 2) {
            finals.put(finalEntries[i], finalEntries[i + 1]);
        }
        FINALS = Collections.unmodifiableMap(finals);

        Map<String, String> standalone = new HashMap<>();
        String[] standaloneEntries = {
                "ㄧ", "yi", "ㄨ", "wu", "ㄩ", "yu",
                "ㄚ", "a", "ㄛ", "o", "ㄜ", "e", "ㄝ", "e",
                "ㄞ", "ai", "ㄟ", "ei", "ㄠ", "ao", "ㄡ", "ou",
                "ㄢ", "an", "ㄣ", "en", "ㄤ", "ang", "ㄥ", "eng", "ㄦ", "er",
                "ㄧㄚ", "ya", "ㄧㄛ", "yo", "ㄧㄝ", "ye",
                "ㄧㄞ", "yai", "ㄧㄠ", "yao", "ㄧㄡ", "you",
                "ㄧㄢ", "yan", "ㄧㄣ", "yin", "ㄧㄤ", "yang", "ㄧㄥ", "ying",
                "ㄨㄚ", "wa", "ㄨㄛ", "wo", "ㄨㄞ", "wai", "ㄨㄟ", "wei",
                "ㄨㄢ", "wan", "ㄨㄣ", "wen", "ㄨㄤ", "wang", "ㄨㄥ", "weng",
                "ㄩㄝ", "yue", "ㄩㄢ", "yuan", "ㄩㄣ", "yun", "ㄩㄥ", "yong"
        };
        for (int i = 0; i + 1 < standaloneEntries.length; i += 2) {
            standalone.put(standaloneEntries[i], standaloneEntries[i + 1]);
        }
        STANDALONE_FINALS = Collections.unmodifiableMap(standalone);
    }

    private static final String TONE_MARKS = "\u02c9\u02ca\u02c7\u02cb\u02d9";

    /**
     * Converts a Zhuyin string to apostrophe-separated Pinyin without tones. Returns {@code ""}
     * when the input is empty or contains a character or syllable that cannot be converted.
     */
    public static String zhuyinToPinyin(String zhuyin) {
        if (zhuyin == null || zhuyin.isEmpty()) return "";
        StringBuilder out = new StringBuilder();
        StringBuilder currentSegment = new StringBuilder();

        for (int i = 0; i < zhuyin.length(); i++) {
            char c = zhuyin.charAt(i);
            // A separator flushes the pending syllable; repeated separators do no harm, because
            // flushing an empty segment succeeds without output.
            if (TONE_MARKS.indexOf(c) >= 0 || Character.isWhitespace(c) || c == '\'') {
                if (!appendSyllable(out, currentSegment)) return "";
                continue;
            }
            // The single-symbol keys of STANDALONE_FINALS cover every single final, so this
            // rejects any char that is neither an initial nor a final; a Latin letter, for
            // example, empties the whole result.
            if (!INITIALS.containsKey(c) && !STANDALONE_FINALS.containsKey(String.valueOf(c))) {
                return "";
            }
            if (currentSegment.length() > 0) {
                boolean extendsSegment = false;
                // An initial never extends a segment. A final extends it only if the combination
                // stays a known entry: ㄏ then ㄠ keeps ㄏㄠ together, while ㄚ then ㄧ flushes a and
                // starts ㄧ, giving a'yi.
                if (!INITIALS.containsKey(c)) {
                    String testSegment = new StringBuilder(currentSegment.toString()).append(c)
                            .toString();
                    boolean startsWithInitial = INITIALS.containsKey(testSegment.charAt(0));
                    String finalPart = startsWithInitial
                            ? testSegment.substring(1)
                            : testSegment;
                    // After an initial, the remaining symbols must be a FINALS key; without an
                    // initial, the whole segment must be a STANDALONE_FINALS key.
                    extendsSegment = startsWithInitial
                            ? (finalPart.isEmpty() || FINALS.containsKey(finalPart))
                            : STANDALONE_FINALS.containsKey(finalPart);
                }
                // A new initial or an unknown combination starts the next syllable.
                if (!extendsSegment) {
                    if (!appendSyllable(out, currentSegment)) return "";
                }
            }
            currentSegment.append(c);
        }
        // Flushes the last syllable, which has no separator after it. Tracing ㄋㄧ ㄏㄠ: ㄋㄧ flushes at
        // the space as ni, and ㄏㄠ flushes here as hao, giving ni'hao.
        if (!appendSyllable(out, currentSegment)) return "";
        return out.toString();
    }

    /**
     * Converts the buffered syllable, appends it to {@code out} and clears the buffer. Returns
     * false when the syllable cannot be converted.
     */
    public static boolean appendSyllable(StringBuilder out, StringBuilder segment) {
        // An empty buffer is a successful no-op, which lets callers flush without checking first.
        if (segment.length() == 0) return true;
        String syllable = segment.toString();
        String pinyin = "";
        Character initialChar = syllable.charAt(0);
        String initial = INITIALS.get(initialChar);
        boolean hasInitial = initial != null;
        String rest = hasInitial ? syllable.substring(1) : syllable;
        // Without an initial the y and w spellings apply, so ㄨㄛ becomes wo, not uo.
        if (!hasInitial) {
            String standalone = STANDALONE_FINALS.get(rest);
            if (standalone != null) pinyin = standalone;
        } else if (rest.isEmpty()) {
            // A bare zh, ch, sh, r, z, c or s initial gets the written vowel i, so ㄓ gives zhi;
            // other bare initials such as ㄅ stay as b.
            if ("zh".equals(initial) || "ch".equals(initial) || "sh".equals(initial)
                    || "r".equals(initial) || "z".equals(initial) || "c".equals(initial)
                    || "s".equals(initial)) {
                pinyin = initial + "i";
            } else {
                pinyin = initial;
            }
        } else {
            String finalPart = FINALS.get(rest);
            if (finalPart != null) {
                // After j, q or x the ü final is written with u, so ㄐㄩㄢ turns van into juan. ㄩㄥ
                // already maps to iong, so ㄐㄩㄥ becomes jiong, while other initials keep v, as in
                // ㄋㄩ giving nv.
                if ("j".equals(initial) || "q".equals(initial) || "x".equals(initial)) {
                    if (finalPart.startsWith("v")) {
                        finalPart = "u" + finalPart.substring(1);
                    }
                }
                pinyin = initial + finalPart;
            }
        }
        // A failed lookup leaves pinyin empty; returning before setLength keeps the segment
        // buffered, and callers then abandon the whole conversion.
        if (pinyin.isEmpty()) return false;
        // Apostrophes go only between syllables, never before the first.
        if (out.length() > 0) out.append('\'');
        out.append(pinyin);
        segment.setLength(0);
        return true;
    }
}
