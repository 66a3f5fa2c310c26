/*
 * Fixed table of the license and attribution notices that ship as app assets. Each StringPair
 * pairs the label shown for a notice with the relative path of its file. The list is built once
 * when the class loads and cannot be changed afterwards.
 */
package unnamed;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** License notices bundled in the app's assets: a display label and the
 *  asset path of each notice. */
public abstract class LicenseNotices {
    /**
     * Order here is the order any reader of the list sees. Arrays.asList fixes the size and the
     * unmodifiable wrapper rejects set and other writes, so a new notice has to be added in this
     * literal. Paths use forward slashes and point to .txt, .md and .json files.
     */
    public static final List NOTICES = Collections.unmodifiableList(Arrays.asList(
        new StringPair("Material Symbols — Google notice",     "notices/NOTICE-MATERIAL-SYMBOLS.txt"),
        new StringPair("Apache License 2.0 — full text",       "rime/LICENSE-rime-pinyin-simp.txt"),
        new StringPair("GeoNames — source and adaptation notice",       "geonames/NOTICE-GeoNames.txt"),
        new StringPair("GeoNames — CC BY 4.0",                 "geonames/LICENSE-CC-BY-4.0.txt"),
        new StringPair("SCOWL — copyright and permissions",           "scowl/COPYRIGHT_SCOWL.txt"),
        new StringPair("wordfreq — attribution and sources",    "wordfreq/NOTICE-wordfreq-data.md"),
        new StringPair("wordfreq — code copyright notice",         "wordfreq/LICENSE-wordfreq-code.txt"),
        new StringPair("wordfreq — CC BY-SA 4.0",               "wordfreq/LICENSE-CC-BY-SA-4.0.txt"),
        new StringPair("Chinese dictionary — sources and adaptations",  "chinese/NOTICE.md"),
        new StringPair("Chinese dictionary — source manifest",    "chinese/SOURCE-MANIFEST.json"),
        new StringPair("Rime Pinyin — Apache License 2.0",           "chinese/LICENSE-rime-pinyin-simp.txt"),
        new StringPair("jieba — MIT License",                       "chinese/LICENSE-jieba.txt"),
        new StringPair("pypinyin — MIT License",                 "chinese/LICENSE-pypinyin.txt"),
        new StringPair("CC-CEDICT — CC BY-SA 4.0",               "chinese/LICENSE-CC-BY-SA-4.0.txt"),
        new StringPair("Unicode Unihan — Unicode License v3",              "chinese/LICENSE-unicode.txt"),
        new StringPair("Chinese idioms & classical phrases — notices",      "chinese/NOTICE-classics.md"),
        new StringPair("THUOCL — MIT License",                           "chinese/LICENSE-THUOCL.txt"),
        new StringPair("chinese-poetry — MIT License",                      "chinese/LICENSE-chinese-poetry.txt"),
        new StringPair("Korean everyday-word supplement — notice",    "korean/NOTICE.txt")
    ));
}
