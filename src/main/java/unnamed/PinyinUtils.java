package unnamed;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

/**
 * Pinyin, 9-key (T9) and Hangul text forms used by the Chinese dictionary and the keyboard.
 * Letters are lower-cased under Locale.ROOT and ü is written v.
 */
public final class PinyinUtils {

    /** Keypad digit of each letter a..z (abc=2 … wxyz=9). */
    public static final String KEYPAD = "22233344455566677778889999";

    /** The toneless Mandarin syllables, ü written v. */
    public static final HashSet SYLLABLES = new HashSet(Arrays.asList((
            "a ai an ang ao ba bai ban bang bao bei ben beng bi bian biao bie bin bing bo bu "
            + "ca cai can cang cao ce cen ceng cha chai chan chang chao che chen cheng chi chong chou chu "
            + "chua chuai chuan chuang chui chun chuo ci cong cou cu cuan cui cun cuo "
            + "da dai dan dang dao de dei den deng di dia dian diao die ding diu dong dou du duan dui dun duo "
            + "e ei en eng er fa fan fang fei fen feng fo fou fu "
            + "ga gai gan gang gao ge gei gen geng gong gou gu gua guai guan guang gui gun guo "
            + "ha hai han hang hao he hei hen heng hong hou hu hua huai huan huang hui hun huo "
            + "ji jia jian jiang jiao jie jin jing jiong jiu ju juan jue jun "
            + "ka kai kan kang kao ke kei ken keng kong kou ku kua kuai kuan kuang kui kun kuo "
            + "la lai lan lang lao le lei leng li lia lian liang liao lie lin ling liu lo long lou lu luan "
            + "lun luo lv lve ma mai man mang mao me mei men meng mi mian miao mie min ming miu mo mou mu "
            + "na nai nan nang nao ne nei nen neng ni nian niang niao nie nin ning niu nong nou nu nuan nuo "
            + "nv nve o ou pa pai pan pang pao pei pen peng pi pian piao pie pin ping po pou pu "
            + "qi qia qian qiang qiao qie qin qing qiong qiu qu quan que qun "
            + "ran rang rao re ren reng ri rong rou ru rua ruan rui run ruo "
            + "sa sai san sang sao se sen seng sha shai shan shang shao she shei shen sheng shi shou shu "
            + "shua shuai shuan shuang shui shun shuo si song sou su suan sui sun suo "
            + "ta tai tan tang tao te tei teng ti tian tiao tie ting tong tou tu tuan tui tun tuo "
            + "wa wai wan wang wei wen weng wo wu xi xia xian xiang xiao xie xin xing xiong xiu xu xuan xue xun "
            + "ya yan yang yao ye yi yin ying yo yong you yu yuan yue yun "
            + "za zai zan zang zao ze zei zen zeng zha zhai zhan zhang zhao zhe zhei zhen zheng zhi zhong "
            + "zhou zhu zhua zhuai zhuan zhuang zhui zhun zhuo zi zong zou zu zuan zui zun zuo").split(" ")));

    /** Hangul compatibility jamo of the 19 initials, 21 medials and 27 finals, in Unicode order. */
    public static final String INITIALS = "ㄱㄲㄴㄷㄸㄹㅁㅂㅃㅅㅆㅇㅈㅉㅊㅋㅌㅍㅎ";
    public static final String MEDIALS = "ㅏㅐㅑㅒㅓㅔㅕㅖㅗㅘㅙㅚㅛㅜㅝㅞㅟㅠㅡㅢㅣ";
    public static final String FINALS = "ㄱㄲㄳㄴㄵㄶㄷㄹㄺㄻㄼㄽㄾㄿㅀㅁㅂㅄㅅㅆㅇㅈㅊㅋㅌㅍㅎ";
    /** Compound jamo (vowels and finals) and the two keys each is typed with. */
    public static final String COMPOUNDS = "ㅘㅗㅏㅙㅗㅐㅚㅗㅣㅝㅜㅓㅞㅜㅔㅟㅜㅣㅢㅡㅣ"
            + "ㄳㄱㅅㄵㄴㅈㄶㄴㅎㄺㄹㄱㄻㄹㅁㄼㄹㅂㄽㄹㅅㄾㄹㅌㄿㄹㅍㅀㄹㅎㅄㅂㅅ";

    private PinyinUtils() {
    }

    /** Key form: letters a–z only. "Ni'Hǎo" has no ǎ, so: "Lü'hao" → "lvhao". */
    public static String normalize(String text) {
        return filter(text, false, false);
    }

    /**
     * Typed-input form: letters a–z, keypad digits 2–9 and apostrophes, and the Zhuyin keys
     * (Bopomofo letters and tone marks) of the Zhuyin layout.
     */
    public static String normalizeInput(String text) {
        String typed = text.toLowerCase(Locale.ROOT).replace('ü', 'v');
        StringBuilder out = new StringBuilder(typed.length());
        for (int i = 0; i < typed.length(); i++) {
            char c = typed.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= '2' && c <= '9') || c == '\''
                    || (c >= '\u3105' && c <= '\u312F') || "\u02c9\u02ca\u02c7\u02cb\u02d9".indexOf(c) >= 0) {
                out.append(c);
            }
        }
        return out.toString();
    }

    public static String filter(String text, boolean digits, boolean apostrophes) {
        String lower = text.toLowerCase(Locale.ROOT).replace('ü', 'v');
        StringBuilder out = new StringBuilder(lower.length());
        for (int i = 0; i < lower.length(); i++) {
            char c = lower.charAt(i);
            if ((c >= 'a' && c <= 'z') || (digits && c >= '2' && c <= '9') || (apostrophes && c == '\'')) {
                out.append(c);
            }
        }
        return out.toString();
    }

    /** Letters become their keypad digit, digits 2–9 stay, everything else is dropped. */
    public static String toT9Digits(String text) {
        String input = normalizeInput(text);
        StringBuilder out = new StringBuilder(input.length());
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if (c >= 'a' && c <= 'z') {
                out.append(KEYPAD.charAt(c - 'a'));
            } else if (c >= '2' && c <= '9') {
                out.append(c);
            }
        }
        return out.toString();
    }

    /** True for non-empty text of letters a–z only. */
    public static boolean isPinyin(String text) {
        return text.matches("[a-z]+");
    }

    /** True when the text is one complete toneless Mandarin syllable. */
    public static boolean isValidSyllable(String syllable) {
        return SYLLABLES.contains(syllable);
    }

    /** True when the typed code and the spelling press the same keys. */
    public static boolean matchesCode(String code, String spelled) {
        return toT9Digits(code).equals(toT9Digits(spelled));
    }

    /**
     * True when a typed spelling, apostrophes aside, fits the spelled one letter by letter, a typed
     * digit fitting any letter on its key.
     */
    public static boolean spellingsMatch(String typed, String spelled) {
        String a = normalizeInput(typed).replace("'", "");
        String b = normalizeInput(spelled).replace("'", "");
        if (a.length() != b.length()) {
            return false;
        }
        for (int i = 0; i < a.length(); i++) {
            char x = a.charAt(i);
            char y = b.charAt(i);
            if (x != y && (x < '2' || x > '9' || y < 'a' || y > 'z' || KEYPAD.charAt(y - 'a') != x)) {
                return false;
            }
        }
        return true;
    }

    /** Input form with apostrophes only between syllables: "'ni''hao'" → "ni'hao'". */
    public static String canonicalSpelling(String spelling) {
        String text = normalizeInput(spelling).replaceAll("'+", "'");
        return text.startsWith("'") ? text.substring(1) : text;
    }

    /**
     * Hangul syllables become the compatibility jamo typed for them, compound vowels and finals
     * split into their two keys ("한" → "ㅎㅏㄴ", "왔" → "ㅇㅗㅏㅆ"). Other text is kept.
     */
    public static String decomposeHangul(CharSequence text) {
        StringBuilder out = new StringBuilder(text.length() * 3);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c >= 0xAC00 && c <= 0xD7A3) {
                int index = c - 0xAC00;
                out.append(INITIALS.charAt(index / (21 * 28)));
                appendKeys(out, MEDIALS.charAt((index / 28) % 21));
                if (index % 28 != 0) {
                    appendKeys(out, FINALS.charAt(index % 28 - 1));
                }
            } else {
                appendKeys(out, c);
            }
        }
        return out.toString();
    }

    public static void appendKeys(StringBuilder out, char jamo) {
        int at = COMPOUNDS.indexOf(jamo);
        if (at >= 0 && at % 3 == 0) {
            out.append(COMPOUNDS.charAt(at + 1)).append(COMPOUNDS.charAt(at + 2));
        } else {
            out.append(jamo);
        }
    }

    /** The compound of two jamo keys (ㅗ+ㅏ → ㅘ, ㄹ+ㄱ → ㄺ), or 0 when they do not combine. */
    public static char combine(char first, char second) {
        for (int at = 0; at < COMPOUNDS.length(); at += 3) {
            if (COMPOUNDS.charAt(at + 1) == first && COMPOUNDS.charAt(at + 2) == second) {
                return COMPOUNDS.charAt(at);
            }
        }
        return 0;
    }

    /**
     * Composes typed compatibility jamo into Hangul syllables the way a 2-set Korean keyboard
     * does: a consonant after a vowel closes the syllable, and moves on to the next syllable when
     * a vowel follows it ("ㅎㅏㄴㄱㅡㄹ" → "한글", "ㄷㅏㄹㄱㅏ" → "달가").
     */
    public static String composeHangul(CharSequence jamo) {
        StringBuilder out = new StringBuilder(jamo.length());
        char initial = 0;
        char medial = 0;
        char fin = 0;
        for (int i = 0; i < jamo.length(); i++) {
            char c = jamo.charAt(i);
            boolean vowel = MEDIALS.indexOf(c) >= 0;
            boolean consonant = !vowel && c >= 0x3131 && c <= 0x314E;
            if (consonant) {
                if (initial != 0 && medial != 0 && fin == 0 && FINALS.indexOf(c) >= 0) {
                    fin = c;
                    continue;
                }
                if (initial != 0 && medial != 0 && fin != 0 && combine(fin, c) != 0) {
                    fin = combine(fin, c);
                    continue;
                }
                flush(out, initial, medial, fin);
                initial = INITIALS.indexOf(c) >= 0 ? c : 0;
                medial = 0;
                fin = 0;
                if (initial == 0) {
                    out.append(c);
                }
            } else if (vowel) {
                if (fin != 0) {
                    // The final moves to the new syllable; of a compound final only its second key.
                    int at = COMPOUNDS.indexOf(fin);
                    char kept = at >= 0 && at % 3 == 0 ? COMPOUNDS.charAt(at + 1) : 0;
                    char moved = at >= 0 && at % 3 == 0 ? COMPOUNDS.charAt(at + 2) : fin;
                    flush(out, initial, medial, kept);
                    initial = moved;
                    medial = c;
                    fin = 0;
                } else if (medial != 0 && combine(medial, c) != 0) {
                    medial = combine(medial, c);
                } else if (initial != 0 && medial == 0) {
                    medial = c;
                } else {
                    flush(out, initial, medial, fin);
                    initial = 0;
                    medial = c;
                    fin = 0;
                }
            } else {
                flush(out, initial, medial, fin);
                initial = 0;
                medial = 0;
                fin = 0;
                out.append(c);
            }
        }
        flush(out, initial, medial, fin);
        return out.toString();
    }

    public static void flush(StringBuilder out, char initial, char medial, char fin) {
        if (initial != 0 && medial != 0) {
            int index = (INITIALS.indexOf(initial) * 21 + MEDIALS.indexOf(medial)) * 28
                    + (fin == 0 ? 0 : FINALS.indexOf(fin) + 1);
            out.append((char) (0xAC00 + index));
            return;
        }
        if (initial != 0) {
            out.append(initial);
        }
        if (medial != 0) {
            out.append(medial);
        }
    }
}
