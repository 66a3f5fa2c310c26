/*
 * Click handler shared by the dictionary settings screen's buttons; the action code given at
 * construction decides in onClick whether to open a license page, the main page, an export, a
 * clear confirmation, a plain-text file picker, close the activity, or open a language chooser
 * dialog.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.tortano.keyboard.app.DictionarySettingsActivity;

public final class DictionarySettingsClickListener implements View.OnClickListener {

    /**
     * Codes 0 through 10 have fixed meanings; any other value, negative ones included, falls
     * through to the language chooser.
     */
    public final int action;
    public final DictionarySettingsActivity activity;

    public DictionarySettingsClickListener(DictionarySettingsActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        int action = this.action;
        final DictionarySettingsActivity dictionarySettingsActivity = this.activity;
        switch (action) {
            case 0:
                // Codes 0 to 3 each pass a page title followed by one or more file paths holding
                // that data set's notices and licenses.
                dictionarySettingsActivity.showLicensePage("SCOWL — copyright and permission notice", "scowl/COPYRIGHT_SCOWL.txt");
                break;
            case 1:
                dictionarySettingsActivity.showLicensePage("wordfreq — notices and licenses", "wordfreq/NOTICE-wordfreq-data.md", "wordfreq/LICENSE-wordfreq-code.txt", "wordfreq/LICENSE-CC-BY-SA-4.0.txt");
                break;
            case 2:
                dictionarySettingsActivity.showLicensePage("GeoNames — source and CC BY 4.0 notice", "geonames/NOTICE-GeoNames.txt", "geonames/LICENSE-CC-BY-4.0.txt");
                break;
            case 3:
                dictionarySettingsActivity.showLicensePage("Chinese dictionary — sources and licenses", "chinese/NOTICE.md", "chinese/SOURCE-MANIFEST.json", "chinese/LICENSE-rime-pinyin-simp.txt", "chinese/LICENSE-jieba.txt", "chinese/LICENSE-pypinyin.txt", "chinese/NOTICE-classics.md", "chinese/LICENSE-THUOCL.txt", "chinese/LICENSE-chinese-poetry.txt", "chinese/LICENSE-CC-BY-SA-4.0.txt", "chinese/LICENSE-unicode.txt");
                break;
            case 4:
                dictionarySettingsActivity.showMainPage();
                break;
            case 5:
                // Codes 5 and 9 start the same export.
                dictionarySettingsActivity.startExport();
                break;
            case 6:
                // Codes 6 and 10 build the same confirm page with clear and delete labels and
                // differ only in the int handed to DictionaryClearTask: 1 here, 0 for code 10.
                dictionarySettingsActivity.showActionPage(LocaleStrings.get(dictionarySettingsActivity.uiLanguage, "clear"), LocaleStrings.get(dictionarySettingsActivity.uiLanguage, "delete"), new DictionaryClearTask(dictionarySettingsActivity, 1));
                break;
            case 7:
                dictionarySettingsActivity.finish();
                break;
            case 8:
                Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
                intent.addCategory("android.intent.category.OPENABLE");
                intent.setType("text/plain");
                // The picked document comes back to the activity's onActivityResult tagged with
                // request code 601.
                dictionarySettingsActivity.startActivityForResult(intent, 601);
                break;
            case 9:
                dictionarySettingsActivity.startExport();
                break;
            case 10:
                dictionarySettingsActivity.showActionPage(LocaleStrings.get(dictionarySettingsActivity.uiLanguage, "clear"), LocaleStrings.get(dictionarySettingsActivity.uiLanguage, "delete"), new DictionaryClearTask(dictionarySettingsActivity, 0));
                break;
            default:
                KeyboardLanguage[] languages = KeyboardLanguage.values();
                int length = languages.length;
                // Two fixed Chinese entries take the first slots, so language i goes to index i +
                // 2; with 3 languages both arrays hold 5 entries.
                String[] names = new String[length + 2];
                String[] tags = new String[length + 2];
                names[0] = "中文（简体拼音）";
                tags[0] = "zh-Hans";
                names[1] = "中文（正體拼音／注音）";
                tags[1] = "zh-Hant";
                for (int i = 0; i < languages.length; i++) {
                    names[i + 2] = languages[i].displayName;
                    tags[i + 2] = DictionaryConfig.forLocale(languages[i]).tag;
                }
                // names and tags are parallel arrays, so a chosen item's position also indexes its
                // tag.
                new AlertDialog.Builder(dictionarySettingsActivity).setTitle(LocaleStrings.get(dictionarySettingsActivity.uiLanguage, "dictionary_language")).setItems(names, new DictionaryChoiceListener(dictionarySettingsActivity, tags)).show();
                break;
        }
    }
}
