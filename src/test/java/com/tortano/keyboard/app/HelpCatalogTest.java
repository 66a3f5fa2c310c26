package com.tortano.keyboard.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import unnamed.HelpCatalog;

/**
 * HelpCatalog throws on a missing language file or key, and the guide splits each step on "|":
 * every language must hold every English key, in the same shape.
 */
public class HelpCatalogTest {
    @Test
    public void everyLanguageHasEveryKeyInItsShape() {
        HelpCatalog english = HelpCatalog.forLanguage("en");
        for (String language : HelpCatalog.SUPPORTED_LANGUAGES) {
            HelpCatalog catalog = HelpCatalog.forLanguage(language);
            assertEquals(language, english.catalog.stringPropertyNames(), catalog.catalog.stringPropertyNames());
            for (String key : english.catalog.stringPropertyNames()) {
                String text = catalog.getText(key);
                if (key.matches("guide\\.(?!title|intro)[a-z]+\\.\\d+")) {
                    assertTrue(language + " " + key, text.indexOf('|') > 0);
                }
            }
            assertTrue(language, catalog.getText("guide.page", 3).contains("3"));
            assertTrue(language, catalog.getText("guide.number", 7).contains("7"));
        }
    }
}
