/*
 * Checks LocaleStrings through static calls. It covers full key coverage of every table against
 * English, the exception for unknown keys, and template formatting. It also covers how codes and
 * locale tags map to a supported language, which language the keyboard settings pick, and how the
 * system theme resolves.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;

import java.util.ArrayList;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The UI texts: one table per language, language resolution, templates and the theme setting. */
@RunWith(RobolectricTestRunner.class)
public class LocaleStringsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Every key the English table has is worded in each of the other 11 languages. */
    @Test
    public void everyLanguageHasEveryKey() {
        Properties english = LocaleStrings.table("en");
        // Every gap is collected as language:key, so a failure lists them all at once instead of
        // stopping at the first.
        ArrayList<String> missing = new ArrayList<>();
        for (String language : HelpCatalog.SUPPORTED_LANGUAGES) {
            Properties table = LocaleStrings.table(language);
            for (String key : english.stringPropertyNames()) {
                String text = table.getProperty(key);
                // A blank text counts as missing, the same as an absent key.
                if (text == null || text.trim().isEmpty()) {
                    missing.add(language + ":" + key);
                }
            }
        }
        assertEquals("keys without a text", new ArrayList<String>(), missing);
    }

    @Test
    public void unknownKeyThrows() {
        try {
            LocaleStrings.get("de", "no_such_key");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    /** Raw text without arguments; with arguments formatted under Locale.ROOT. */
    @Test
    public void templatesFormatOnlyWithArguments() {
        // Without arguments the %s placeholder stays in the text; with 1234 it is filled in, and
        // three arguments fill the lens slider template in order.
        assertEquals("%s stored", LocaleStrings.get("en", "stored_count"));
        assertEquals("1234 stored", LocaleStrings.get("en", "stored_count", 1234));
        assertEquals("Lens text size 16, from 12 to 24", LocaleStrings.get("en", "lens_slider", 16, 12, 24));
    }

    @Test
    public void languageCodesAndTagsResolve() {
        // zht, a TW region or the Hant script gives Traditional Chinese, and other zh tags give
        // zh, whatever the case. A region is dropped (pt-BR gives pt), and an unknown code or null
        // falls back to en.
        assertEquals("zht", LocaleStrings.resolveLanguage("zht"));
        assertEquals("zht", LocaleStrings.resolveLanguage("zh-TW"));
        assertEquals("zht", LocaleStrings.resolveLanguage("zh_Hant_HK"));
        assertEquals("zh", LocaleStrings.resolveLanguage("zh-CN"));
        assertEquals("zh", LocaleStrings.resolveLanguage("ZH"));
        assertEquals("pt", LocaleStrings.resolveLanguage("pt-BR"));
        assertEquals("en", LocaleStrings.resolveLanguage("en-US"));
        assertEquals("en", LocaleStrings.resolveLanguage("xx"));
        assertEquals("en", LocaleStrings.resolveLanguage(null));
        assertEquals("Importar", LocaleStrings.get("pt-BR", "import"));
    }

    /** The keyboard speaks zh/zht in Chinese mode and its layout's language otherwise. */
    @Test
    public void keyboardLanguageFollowsModeAndLayout() {
        TransliterationSettings settings = new TransliterationSettings();
        settings.secondaryLocale = KeyboardLanguage.KOREAN;
        assertEquals("ko", LocaleStrings.languageCode(settings));
        // For a Korean layout, languageOf gives 11 alongside the code ko.
        assertEquals(11, LocaleStrings.languageOf(settings));
        // Turning transliteration on switches the code to zh, and transliterateOutput on top of
        // that switches it to zht, whose table then supplies the text.
        settings.transliterateEnabled = true;
        assertEquals("zh", LocaleStrings.languageCode(settings));
        settings.transliterateOutput = true;
        assertEquals("zht", LocaleStrings.languageCode(settings));
        assertEquals("複製此訊息", LocaleStrings.get(settings, "copy_this_message"));
    }

    @Test
    @Config(qualifiers = "night")
    public void systemThemeFollowsNightMode() {
        // Under the night qualifier, system resolves to dark, while an explicit light stays light.
        assertEquals("dark", LocaleStrings.resolveTheme(context, "system"));
        assertEquals("light", LocaleStrings.resolveTheme(context, "light"));
    }
}
