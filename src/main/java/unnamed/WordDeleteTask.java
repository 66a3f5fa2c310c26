package unnamed;

import android.database.sqlite.SQLiteDatabase;

import com.tortano.keyboard.app.DictionarySettingsActivity;

/**
 * Deletes one word and then returns to the main page. Kind 0 removes the word from both custom and
 * learned words; any other kind removes it only from learned words.
 */
public final class WordDeleteTask implements Runnable {
    public final int kind;
    public final DictionarySettingsActivity activity;
    public final String word;

    public WordDeleteTask(DictionarySettingsActivity dictionarySettingsActivity, String str, int i) {
        this.kind = i;
        this.activity = dictionarySettingsActivity;
        this.word = str;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.kind;
        String str = this.word;
        DictionarySettingsActivity dictionarySettingsActivity = this.activity;
        switch (i) {
            case 0:
                int i2 = DictionarySettingsActivity.ZERO;
                DictionaryDatabase dictionaryDatabase = dictionarySettingsActivity.database;
                String str2 = dictionaryDatabase.language;
                String strNormalizeWord = DictionaryDatabase.normalizeWord(str, str2);
                // A word that normalizes to empty deletes nothing, but the main page is still
                // shown.
                if (!strNormalizeWord.isEmpty()) {
                    SQLiteDatabase writableDatabase = dictionaryDatabase.getWritableDatabase();
                    // Both deletes share one transaction, so an exception in either leaves both
                    // tables unchanged.
                    writableDatabase.beginTransaction();
                    try {
                        String str3 = dictionaryDatabase.language;
                        String strNormalizeWord2 = DictionaryDatabase.normalizeWord(strNormalizeWord, str3);
                        if (!strNormalizeWord2.isEmpty()) {
                            dictionaryDatabase.getWritableDatabase().delete("learned_words", "language = ? AND word = ?", new String[]{str3, strNormalizeWord2});
                        }
                        writableDatabase.delete("custom_words", "language = ? AND word = ?", new String[]{str2, strNormalizeWord});
                        writableDatabase.setTransactionSuccessful();
                    } finally {
                        // Without setTransactionSuccessful being reached, endTransaction rolls
                        // back.
                        writableDatabase.endTransaction();
                    }
                }
                dictionarySettingsActivity.showMainPage();
                break;
            default:
                int i3 = DictionarySettingsActivity.ZERO;
                DictionaryDatabase dictionaryDatabase2 = dictionarySettingsActivity.database;
                String str4 = dictionaryDatabase2.language;
                String strNormalizeWord3 = DictionaryDatabase.normalizeWord(str, str4);
                if (!strNormalizeWord3.isEmpty()) {
                    // A single delete, so this branch needs no transaction.
                    dictionaryDatabase2.getWritableDatabase().delete("learned_words", "language = ? AND word = ?", new String[]{str4, strNormalizeWord3});
                }
                dictionarySettingsActivity.showMainPage();
                break;
        }
    }
}
