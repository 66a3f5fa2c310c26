package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The two conversions around the Chinese dictionary: zhuyin input and traditional output. */
@RunWith(RobolectricTestRunner.class)
public class ChineseOutputTest {
    @Test
    public void zhuyinBecomesThePinyinTheDictionaryLooksUp() {
        // Tone marks end syllables, which are joined by apostrophes; ü is written v.
        assertEquals("ni'hao", ZhuyinPinyinConverter.zhuyinToPinyin("ㄋㄧˇㄏㄠˇ"));
        assertEquals("juan", ZhuyinPinyinConverter.zhuyinToPinyin("ㄐㄩㄢ"));
        assertEquals("lv", ZhuyinPinyinConverter.zhuyinToPinyin("ㄌㄩˋ"));
    }

    @Test
    public void traditionalOutputConvertsCandidatesWithIcu() {
        TransliterationSettings settings = new TransliterationSettings();
        String[] candidates = {"中国", "说话"};
        settings.transliterateEnabled = true;
        assertSame(candidates, settings.transliterateAll(candidates));
        settings.transliterateOutput = true;
        assertArrayEquals(new String[]{"中國", "說話"}, settings.transliterateAll(candidates));
    }
}
