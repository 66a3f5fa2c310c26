/*
 * Clears learned words for the activity's current dictionary and then returns it to its main page.
 * Kind 0 deletes rows for the database's language from the learned_words SQLite table. Any other
 * kind removes matching entries from the Chinese learner's SharedPreferences and bumps a shared
 * change counter.
 */
package unnamed;

import android.content.SharedPreferences;

import com.tortano.keyboard.app.DictionarySettingsActivity;

public final class DictionaryClearTask implements Runnable {
    public final int kind;
    public final DictionarySettingsActivity activity;

    public DictionaryClearTask(DictionarySettingsActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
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
                // Only "zh-Hant" selects the traditional variant; any other language value selects
                // "hans".
                String variant = DictionaryLearner.localeVariant("zh-Hant".equals(this.activity.dictionaryLanguage) ? "hant" : "hans");
                SharedPreferences sharedPreferences = dictionaryLearner.learnedPrefs;
                SharedPreferences.Editor editor = sharedPreferences.edit();
                for (String key : sharedPreferences.getAll().keySet()) {
                    // Keys with the six-character "@last:" prefix are parsed without it. Entries
                    // with an empty locale are removed under either variant, and unparseable keys
                    // are kept.
                    CandidateEntry entry = DictionaryLearner.parseEntry(key.startsWith("@last:") ? key.substring(6) : key, 1, 0L);
                    if (entry != null && (entry.locale.isEmpty() || variant.equals(entry.locale))) {
                        editor.remove(key);
                    }
                }
                editor.apply();
                // The counter is incremented after apply, so code that reads changeCounter sees a
                // new value once the entries are removed.
                DictionaryLearner.changeCounter.incrementAndGet();
                this.activity.showMainPage();
                break;
        }
    }
}
