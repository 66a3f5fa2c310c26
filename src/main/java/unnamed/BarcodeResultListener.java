package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

/**
 * Typing state of the keyboard, chosen by kind.
 * 0: nine-key Pinyin segmentation. primary maps each settled buffer prefix ("zhong'") to the
 * buffer it replaced ("94664"), so delete can turn a settled syllable back into its digits;
 * secondary holds the segments of the buffer that are still keypad digits (setInput).
 * 11: touch alternatives of the word being typed. primary is the typed prefix, secondary holds
 * one map per letter position (alternative letter to distance).
 */
public final class BarcodeResultListener {
    /** Letters of the keypad digits 2 to 9. */
    public static final String[] DIGIT_LETTERS = {"abc", "def", "ghi", "jkl", "mno", "pqrs", "tuv", "wxyz"};

    public final int kind;
    public Object primary;
    public Object secondary;

    public BarcodeResultListener(int kind) {
        this.kind = kind;
        clear();
    }

    /** Distance of a touch from a key centre, in key sizes. */
    public static double proximity(double touchX, double touchY, double centerX, double centerY,
                                   double width, double height) {
        return Math.hypot((touchX - centerX) / width, (touchY - centerY) / height);
    }

    /** Whether the text is a pairing control message ("Confirmed" or "Paired" wrapper). */
    public static boolean isControlMessage(String text) {
        return text.contains("\ud83d\udd10 Confirmed \ud83d\udd10") || text.contains("\ud83e\udd1d Paired \ud83e\udd1d");
    }

    /** Whether a decrypted control message acknowledges the pairing ("Confirm" or "Paired"). */
    public static boolean isPairedAck(String plaintext) {
        return "Confirm".equals(plaintext) || "Paired".equals(plaintext);
    }

    /**
     * Whether the text before a message negates it ("do not open ..."): one of the negation words
     * stands in it as a word of its own. Han and Hangul words need no spaces around them.
     */
    public static boolean hasNegation(String context) {
        for (String negation : LocaleStrings.NEGATIONS) {
            int at = context.lastIndexOf(negation);
            if (at < 0) continue;
            Character.UnicodeScript script = Character.UnicodeScript.of(negation.codePointAt(0));
            if (script == Character.UnicodeScript.HAN || script == Character.UnicodeScript.HANGUL) return true;
            int end = at + negation.length();
            boolean startsWord = at == 0 || !Character.isLetter(context.codePointBefore(at));
            boolean endsWord = end >= context.length() || !Character.isLetter(context.codePointAt(end));
            if (startsWord && endsWord) return true;
        }
        return false;
    }

    /** Whether the text already holds an encrypted message, which Enter then sends. */
    public static boolean isSendable(String text) {
        return text != null && !MessageCodec.splitMessages(text).isEmpty();
    }

    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    public final void clear() {
        if (kind == 0) {
            primary = new LinkedHashMap();
            secondary = new LinkedHashSet();
        } else {
            primary = "";
            secondary = new ArrayList();
        }
    }

    public final void reset() {
        clear();
    }

    /** Kind 0: forgets the settled prefixes the buffer no longer starts with. */
    public final void push(String buffer) {
        Iterator it = ((LinkedHashMap) primary).keySet().iterator();
        while (it.hasNext()) {
            if (!buffer.startsWith((String) it.next())) {
                it.remove();
            }
        }
    }

    /** Kind 0: collects the segments of the buffer still typed as keypad digits. */
    public final void setInput(String buffer) {
        LinkedHashSet pending = (LinkedHashSet) secondary;
        pending.clear();
        for (String segment : buffer.split("'")) {
            if (segment.matches(".*[2-9].*")) {
                pending.add(segment);
            }
        }
    }

    /** Kind 0: records a buffer ending in a settled syllable against its digit form. */
    public final void commit(String settled) {
        String body = settled.endsWith("'") ? settled.substring(0, settled.length() - 1) : settled;
        int start = body.lastIndexOf('\'') + 1;
        String digits = body.substring(0, start) + PinyinUtils.toT9Digits(body.substring(start));
        if (!digits.equals(body)) {
            ((LinkedHashMap) primary).put(body + "'", digits);
        }
    }
}
