package unnamed;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;

import com.tortano.keyboard.app.DictionarySettingsActivity;

import java.util.Locale;

/**
 * Dictionary settings buttons that read an edit field. Kind 0 filters the Latin lists, kind 1
 * adds the typed custom word, kind 2 filters the Chinese list; each then rebuilds the main page.
 */
public final class EditTextClickListener implements View.OnClickListener {
    public final DictionarySettingsActivity activity;
    public final EditText field;
    public final int kind;

    public EditTextClickListener(DictionarySettingsActivity activity, EditText field, int kind) {
        this.activity = activity;
        this.field = field;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        String text = field.getText().toString();
        switch (kind) {
            case 0:
                activity.wordFilter = text.trim();
                break;
            case 1:
                DictionaryDatabase database = activity.database;
                String word = DictionaryDatabase.normalizeWord(text, database.language);
                // The same 5,000-word cap per language as an import.
                if (!word.isEmpty() && DictionaryDatabase.countWords(database.getReadableDatabase(), "custom_words", database.language) < 5000) {
                    ContentValues values = new ContentValues();
                    values.put("language", database.language);
                    values.put("word", word);
                    values.put("created_at", System.currentTimeMillis());
                    database.getWritableDatabase().insertWithOnConflict("custom_words", null, values, SQLiteDatabase.CONFLICT_IGNORE);
                }
                break;
            default:
                activity.wordFilter = text.trim().toLowerCase(Locale.ROOT);
                break;
        }
        activity.showMainPage();
    }
}
