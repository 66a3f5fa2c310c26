/*
 * Serves localized help text from UTF-8 properties files on the classpath, one catalog per
 * language. forLanguage maps an unsupported code to en, loads that language once and then reuses
 * the cached instance. getText looks up a string and formats it when arguments are given, and
 * getSections builds numbered title and body pairs through getText.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;

public final class HelpCatalog {
    public static final String[] SUPPORTED_LANGUAGES = new String[] {
            "en", "zh", "zht", "es", "ru", "ar", "fr", "de", "pt", "it", "tr", "ko",
    };
    /**
     * Cache keyed by the selected language code; it is read and filled only inside the
     * synchronized forLanguage.
     */
    public static final HashMap INSTANCES = new HashMap();
    public final Properties catalog = new Properties();

    public HelpCatalog(String language) {
        try {
            InputStream stream = HelpCatalog.class.getResourceAsStream(
                    "/help/" + language + ".properties");
            try {
                // A missing resource fails with IllegalStateException directly; only read errors
                // are wrapped below.
                if (stream == null) {
                    throw new IllegalStateException("Missing help language: " + language);
                }
                catalog.load(new InputStreamReader(stream, StandardCharsets.UTF_8));
            } finally {
                if (stream != null) {
                    stream.close();
                }
            }
        } catch (IOException exception) {
            throw new IllegalStateException("Cannot read help catalog", exception);
        }
    }

    public static synchronized HelpCatalog forLanguage(String language) {
        String selectedLanguage = "en";
        for (String supported : SUPPORTED_LANGUAGES) {
            if (supported.equals(language)) {
                selectedLanguage = supported;
                break;
            }
        }
        HelpCatalog catalog = (HelpCatalog) INSTANCES.get(selectedLanguage);
        if (catalog == null) {
            catalog = new HelpCatalog(selectedLanguage);
            INSTANCES.put(selectedLanguage, catalog);
        }
        return catalog;
    }

    public String getText(String key, Object... arguments) {
        String format = catalog.getProperty(key);
        if (format == null) {
            Preconditions.throwIllegalArgument("Missing help text: " + key);
            return null;
        }
        // Without arguments the text is returned as stored, so a literal % in such an entry needs
        // no escaping.
        if (arguments.length == 0) {
            return format;
        }
        return String.format(Locale.ROOT, format, arguments);
    }

    public String[][] getSections(int count, String prefix) {
        // Keys are numbered from 1: count 2 with prefix faq reads faq.1.title, faq.1.body,
        // faq.2.title and faq.2.body.
        String[][] sections = new String[count][2];
        for (int index = 0; index < count; index++) {
            sections[index][0] = getText(prefix + "." + (index + 1) + ".title");
            sections[index][1] = getText(prefix + "." + (index + 1) + ".body");
        }
        return sections;
    }
}
