/*
 * Plain JUnit checks of PinyinUtils and SegmentMatcher that need no Robolectric. The key form
 * keeps only lowercase letters, with ü written v. The input form keeps letters, apostrophes,
 * digits 2 to 9 and Zhuyin keys; as the test shows, Zhuyin gives no 9-key digits. Further tests
 * pin syllable validity, segment matching, and Hangul splitting and composition.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;

import org.junit.Test;

/** The pinyin key and input forms, 9-key digits, syllables, segment matching and Hangul composition. */
public class PinyinUtilsTest {

    @Test
    public void keyFormKeepsLettersOnly() {
        assertEquals("lvhao", PinyinUtils.normalize("Lü'Hao 2"));
    }

    @Test
    public void inputFormKeepsTypedKeys() {
        assertEquals("ni'hao'94", PinyinUtils.normalizeInput("Ni'Hao' 1094"));
        // Zhuyin keys stay for the Zhuyin layout, whose input is converted to pinyin later.
        assertEquals("ㄋㄧˇㄏㄠˇ", PinyinUtils.normalizeInput("ㄋㄧˇ ㄏㄠˇ"));
        assertEquals("", PinyinUtils.toT9Digits("ㄋㄧˇ"));
    }

    @Test
    public void digitsFormMapsLettersAndKeepsTypedDigits() {
        // Letters map to their phone keys and typed digits pass through, so ni'426 also gives
        // 64426; ü counts as v on key 8.
        assertEquals("64426", PinyinUtils.toT9Digits("ni'hao"));
        assertEquals("64426", PinyinUtils.toT9Digits("ni'426"));
        assertEquals("8", PinyinUtils.toT9Digits("ü"));
        // Each typed character must be the letter itself or its key digit; 65 fails because i is
        // on 4, not 5.
        assertTrue(PinyinUtils.matchesCode("64'hao", "ni'hao"));
        assertFalse(PinyinUtils.matchesCode("65", "ni"));
    }

    @Test
    public void segmentMatcherConsumesOneAddedSpellingPerSegment() {
        SegmentMatcher matcher = new SegmentMatcher();
        matcher.add(new HashSet<>(Arrays.asList("a")), "a");
        matcher.add(new HashSet<>(Arrays.asList("b", "bc")), "b");
        // a then b ends at 2 and a then bc ends at 3, reported in that order.
        assertEquals(new LinkedHashSet<>(Arrays.asList(2, 3)), matcher.matchEnds("abc"));
        assertTrue(matcher.contains("abc", true));
    }

    @Test
    public void spellingsMatchLetterByLetterOrByKey() {
        // A digit may stand for its letter, so ni'426 matches; ni'42 leaves the o of hao unmatched
        // and fails.
        assertTrue(PinyinUtils.spellingsMatch("ni'426", "ni'hao"));
        assertTrue(PinyinUtils.spellingsMatch("nihao", "ni'hao'"));
        assertFalse(PinyinUtils.spellingsMatch("ni'hai", "ni'hao"));
        assertFalse(PinyinUtils.spellingsMatch("ni'42", "ni'hao"));
        assertEquals("ni'hao'", PinyinUtils.canonicalSpelling("'Ni''hao'"));
    }

    @Test
    public void onlyWholeSyllablesAreValid() {
        // lve is the v spelling of lüe; an apostrophe inside, an impossible pairing such as gi, or
        // the empty string is rejected.
        assertTrue(PinyinUtils.isValidSyllable("zhuang"));
        assertTrue(PinyinUtils.isValidSyllable("lve"));
        assertFalse(PinyinUtils.isValidSyllable("zhua'ng"));
        assertFalse(PinyinUtils.isValidSyllable("gi"));
        assertFalse(PinyinUtils.isValidSyllable(""));
    }

    @Test
    public void hangulSplitsIntoKeysAndComposesBack() {
        // Composition must rebuild each syllable exactly from its keys, including a two-key vowel
        // as in 왔.
        assertEquals("ㅎㅏㄴㄱㅡㄹ", PinyinUtils.decomposeHangul("한글"));
        assertEquals("ㅇㅗㅏㅆ", PinyinUtils.decomposeHangul("왔"));
        assertEquals("한글", PinyinUtils.composeHangul("ㅎㅏㄴㄱㅡㄹ"));
        assertEquals("왔", PinyinUtils.composeHangul("ㅇㅗㅏㅆ"));
        // A final moves on when a vowel follows; of a compound final only its second key moves.
        assertEquals("달가", PinyinUtils.composeHangul("ㄷㅏㄹㄱㅏ"));
        assertEquals("않아", PinyinUtils.composeHangul("ㅇㅏㄴㅎㅇㅏ"));
        assertEquals("안하", PinyinUtils.composeHangul("ㅇㅏㄴㅎㅏ"));
        // Two initials in a row and a Latin letter are left uncomposed.
        assertEquals("ㄱㄱa", PinyinUtils.composeHangul("ㄱㄱa"));
    }
}
