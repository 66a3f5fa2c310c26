/*
 * Describes one language's dictionary setup: a tag, the word-list sources with their counts, and
 * spell-check and auto-correct flags; forLocale picks these per KeyboardLanguage.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Per-language dictionary bundle configuration. */
public final class DictionaryConfig {
    public final String tag; public final List<TextCount> sources; public final boolean spellCheck; public final boolean autoCorrect;

    public DictionaryConfig(String tag, List<TextCount> sources, boolean spellCheck, boolean autoCorrect) {
        // Copying before wrapping means later changes to the caller's list do not show up in
        // sources.
        this.tag = tag; this.sources = Collections.unmodifiableList(new ArrayList<>(sources)); this.spellCheck = spellCheck; this.autoCorrect = autoCorrect; }

    public static DictionaryConfig forLocale(KeyboardLanguage locale) {
        String tag = locale.code.toLowerCase(Locale.ROOT);
        TextCount txt = new TextCount(1, "wordfreq/" + tag + ".txt");
        // English alone uses the fixed "en-US" tag, with the SCOWL list placed ahead of its
        // wordfreq list and both checks on.
        if (locale == KeyboardLanguage.ENGLISH) { return new DictionaryConfig("en-US", Arrays.asList(new TextCount(2, "scowl/en_us_scowl_60.txt"), txt), true, true); }
        if (locale == KeyboardLanguage.KOREAN) { return new DictionaryConfig(tag, Arrays.asList(txt, new TextCount(1, "korean/common_chat.txt")), false, false); }
        // Korean has already returned above, so every language reaching here gets spell-check off
        // and auto-correct on.
        return new DictionaryConfig(tag, Collections.singletonList(txt), false, locale != KeyboardLanguage.KOREAN);
    }
}
