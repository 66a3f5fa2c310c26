package unnamed;

import android.content.SharedPreferences;

import com.tortano.keyboard.app.DictionarySettingsActivity;

/**
 * Kind 0 deletes all learned words for the database language. Other kinds remove learned Chinese
 * entries for the current script.
 */
public final class DictionaryClearTask implements Runnable {
    public final int kind;
    public final DictionarySettingsActivity activity;

    public DictionaryClearTask(DictionarySettingsActivity dictionarySettingsActivity, int i) {
        this.kind = i;
        this.activity = dictionarySettingsActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                DictionaryDatabase dictionaryDatabase = this.activity.database;
                dictionaryDatabase.getWritableDatabase().delete("learned_words", "language = ?", new String[]{dictionaryDatabase.language});
                this.activity.showMainPage();
                break;
            default:
                DictionaryLearner dictionaryLearner = this.activity.chineseDictionary;
                // Only "zh-Hant" selects "hant"; every other language falls back to "hans".
                String strLocaleVariant = DictionaryLearner.localeVariant("zh-Hant".equals(this.activity.dictionaryLanguage) ? "hant" : "hans");
                SharedPreferences sharedPreferences = dictionaryLearner.learnedPrefs;
                SharedPreferences.Editor editorEdit = sharedPreferences.edit();
                for (String str : sharedPreferences.getAll().keySet()) {
                    // "@last:" keys are parsed without their 6-character prefix, so they are
                    // removed together with their entries.
                    CandidateEntry chineseEntryParseEntry = DictionaryLearner.parseEntry(str.startsWith("@last:") ? str.substring(6) : str, 1, 0L);
                    // Entries without a variant apply to both scripts and are removed too. Keys
                    // that fail to parse are kept.
                    if (chineseEntryParseEntry != null && (chineseEntryParseEntry.locale.isEmpty() || strLocaleVariant.equals(chineseEntryParseEntry.locale))) {
                        editorEdit.remove(str);
                    }
                }
                // apply() writes in the background. The change counter is incremented after every
                // clear.
                editorEdit.apply();
                DictionaryLearner.changeCounter.incrementAndGet();
                this.activity.showMainPage();
                break;
        }
    }
}
