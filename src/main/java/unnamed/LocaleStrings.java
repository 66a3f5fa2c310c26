package unnamed;

import android.content.Context;
import android.content.res.Configuration;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;

/**
 * UI texts of the app and the keyboard in the 12 languages of HelpCatalog.SUPPORTED_LANGUAGES,
 * loaded as UTF-8 from "/strings/<language>.properties" on the classpath, plus the language and
 * theme settings they depend on. A key missing in a language falls back to English; a key missing
 * in English throws.
 */
public final class LocaleStrings {
    public static final HashMap TABLES = new HashMap();

    /** The 12 texts of "copy_this_message", in language order. */
    public static final String[] COPY_LABELS = allLanguages("copy_this_message");

    /** Versions of the install-time profile format by Android release (DatabaseLoader). */
    public static final byte[] SDK_31_BYTES = {'0', '1', '5', 0};
    public static final byte[] SDK_28_BYTES = {'0', '1', '0', 0};
    public static final byte[] SDK_27_BYTES = {'0', '0', '9', 0};
    public static final byte[] SDK_26_BYTES = {'0', '0', '5', 0};

    /** One negation word per language, in language order (the Lens skips negated messages). */
    public static final String[] NEGATIONS = allLanguages("negation");

    private LocaleStrings() {
    }

    public static synchronized Properties table(String language) {
        Properties table = (Properties) TABLES.get(language);
        if (table == null) {
            table = new Properties();
            try (InputStream stream = LocaleStrings.class.getResourceAsStream(
                    "/strings/" + language + ".properties")) {
                if (stream == null) {
                    throw new IllegalStateException("Missing strings language: " + language);
                }
                table.load(new InputStreamReader(stream, StandardCharsets.UTF_8));
            } catch (IOException exception) {
                throw new IllegalStateException("Cannot read strings of " + language, exception);
            }
            TABLES.put(language, table);
        }
        return table;
    }

    /**
     * The text of key in the language (any code resolveLanguage accepts). Without arguments the
     * text is returned as it is; with arguments it is formatted under Locale.ROOT.
     */
    public static String get(String language, String key, Object... args) {
        String template = table(resolveLanguage(language)).getProperty(key);
        if (template == null) {
            template = table("en").getProperty(key);
        }
        if (template == null) {
            Preconditions.throwIllegalArgument("Missing text: " + key);
            return null;
        }
        return args.length == 0 ? template : String.format(Locale.ROOT, template, args);
    }

    /** The same lookup in the keyboard's language. */
    public static String get(TransliterationSettings settings, String key, Object... args) {
        return get(languageCode(settings), key, args);
    }

    /** Template of key in the language at index lang of SUPPORTED_LANGUAGES. */
    public static String resolve(int lang, String key) {
        return get(HelpCatalog.SUPPORTED_LANGUAGES[lang], key);
    }

    /** Picks the text at the language index; the texts are in SUPPORTED_LANGUAGES order. */
    public static String localize(int lang, String... texts) {
        return texts[lang];
    }

    /**
     * One of the 12 codes: the codes themselves in any case, Android/BCP 47 tags ("zh-TW",
     * "zh_Hant", "pt-BR"), "zh-Hant"/TW/HK/MO → "zht", other Chinese → "zh"; anything else "en".
     */
    public static String resolveLanguage(String language) {
        if (language == null) {
            return "en";
        }
        String tag = language.trim().replace('_', '-').toLowerCase(Locale.ROOT);
        if (tag.equals("zht")) {
            return "zht";
        }
        String[] parts = tag.split("-");
        if (parts[0].equals("zh")) {
            for (int i = 1; i < parts.length; i++) {
                String part = parts[i];
                if (part.equals("hant") || part.equals("tw") || part.equals("hk") || part.equals("mo")) {
                    return "zht";
                }
            }
            return "zh";
        }
        for (String supported : HelpCatalog.SUPPORTED_LANGUAGES) {
            if (supported.equals(parts[0])) {
                return supported;
            }
        }
        return "en";
    }

    /** The keyboard's language: "zh"/"zht" in Chinese mode, else the keyboard layout's code. */
    public static String languageCode(TransliterationSettings settings) {
        if (settings.transliterateEnabled) {
            return settings.transliterateOutput ? "zht" : "zh";
        }
        return resolveLanguage(settings.secondaryLocale.code);
    }

    /** Index of the keyboard's language in SUPPORTED_LANGUAGES (0 = English). */
    public static int languageOf(TransliterationSettings settings) {
        String code = languageCode(settings);
        String[] languages = HelpCatalog.SUPPORTED_LANGUAGES;
        for (int i = 0; i < languages.length; i++) {
            if (languages[i].equals(code)) {
                return i;
            }
        }
        return 0;
    }

    public static String[] allLanguages(String key) {
        String[] languages = HelpCatalog.SUPPORTED_LANGUAGES;
        String[] texts = new String[languages.length];
        for (int i = 0; i < languages.length; i++) {
            texts[i] = get(languages[i], key);
        }
        return texts;
    }

    /** The stored theme of the app and keyboard: "system", "light" or "dark". */
    public static String storedTheme(Context context) {
        return normalizeSkin(context.getSharedPreferences("murmurkeyboard_settings", Context.MODE_PRIVATE)
                .getString("keyboard_skin_v1", "system"));
    }

    public static String normalizeSkin(String skin) {
        return "light".equals(skin) || "dark".equals(skin) ? skin : "system";
    }

    /** "system" follows the night mode of the configuration; "light" and "dark" stay. */
    public static String resolveTheme(Context context, String theme) {
        if (!"system".equals(theme)) {
            return theme;
        }
        int night = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return night == Configuration.UI_MODE_NIGHT_YES ? "dark" : "light";
    }

    /** The keyboard colours for a stored theme ("system" resolved by the night mode). */
    public static KeyboardSkin loadSkin(Context context, String theme) {
        return new KeyboardSkin(theme, "dark".equals(resolveTheme(context, theme)));
    }

    /** Form body (application/x-www-form-urlencoded, UTF-8) of the feedback post. */
    public static String buildFeedbackBody(String message, String contact, String version) {
        try {
            return "message=" + URLEncoder.encode(message, "UTF-8")
                    + "&email=" + URLEncoder.encode(contact, "UTF-8")
                    + "&version=" + URLEncoder.encode(version, "UTF-8");
        } catch (UnsupportedEncodingException exception) {
            throw new IllegalStateException(exception);
        }
    }
}
