/*
 * Deletes one word from the current dictionary language and then returns the activity to its main
 * page. Kind 0 removes the word from both custom_words and learned_words in one transaction. Any
 * other kind removes it from learned_words only. The word is normalized first, and an empty
 * normalized word deletes nothing.
 */
package unnamed;

import android.database.sqlite.SQLiteDatabase;

import com.tortano.keyboard.app.DictionarySettingsActivity;

public final class WordDeleteTask implements Runnable {
    public final int kind;
    public final DictionarySettingsActivity activity;
    public final String word;

    public WordDeleteTask(DictionarySettingsActivity activity, String word, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.word = word;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int kind = this.kind;
        String word = this.word;
        DictionarySettingsActivity activity = this.activity;
        switch (kind) {
            case 0:
                DictionaryDatabase dictionaryDatabase = activity.database;
                String language = dictionaryDatabase.language;
                // The custom_words row is matched on the word as normalized for the database's
                // language.
                String customWord = DictionaryDatabase.normalizeWord(word, language);
                if (!customWord.isEmpty()) {
                    SQLiteDatabase writableDatabase = dictionaryDatabase.getWritableDatabase();
                    // Both deletes run in one transaction; if either throws,
                    // setTransactionSuccessful is skipped and endTransaction rolls both back.
                    writableDatabase.beginTransaction();
                    try {
                        String learnedLanguage = dictionaryDatabase.language;
                        // The learned_words match normalizes the already normalized word again,
                        // for the same language.
                        String learnedWord = DictionaryDatabase.normalizeWord(customWord, learnedLanguage);
                        if (!learnedWord.isEmpty()) {
                            dictionaryDatabase.getWritableDatabase().delete("learned_words", "language = ? AND word = ?", new String[]{learnedLanguage, learnedWord});
                        }
                        writableDatabase.delete("custom_words", "language = ? AND word = ?", new String[]{language, customWord});
                        writableDatabase.setTransactionSuccessful();
                    } finally {
                        writableDatabase.endTransaction();
                    }
                }
                // The main page is shown even when nothing was deleted.
                activity.showMainPage();
                break;
            default:
                DictionaryDatabase database = activity.database;
                String learnedLanguage = database.language;
                // Only the learned_words table is touched here; any custom_words entry for the
                // word is kept.
                String learnedWord = DictionaryDatabase.normalizeWord(word, learnedLanguage);
                if (!learnedWord.isEmpty()) {
                    database.getWritableDatabase().delete("learned_words", "language = ? AND word = ?", new String[]{learnedLanguage, learnedWord});
                }
                activity.showMainPage();
                break;
        }
    }
}
