package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Zhuyin input becomes the pinyin the Chinese dictionary looks up. */
@RunWith(RobolectricTestRunner.class)
public class ChineseOutputTest {
    @Test
    public void zhuyinBecomesThePinyinTheDictionaryLooksUp() {
        // A tone mark ends a syllable; ü is written v.
        assertEquals("juan", ZhuyinPinyinConverter.zhuyinToPinyin("ㄐㄩㄢ"));
        assertEquals("lv", ZhuyinPinyinConverter.zhuyinToPinyin("ㄌㄩˋ"));
    }
}
