/*
 * Stores per-language user dictionary words in SQLite: custom_words holds imported words, and
 * learned_words holds typed words with a usage count and last-use time. Both writers pass words
 * through normalizeWord, so import and learning reject the same malformed input. importCustomWords
 * fills custom words from a text stream, up to 5,000 per language. recordLearnedWord bumps counts
 * and trims the table to the 2,000 most recent words. The getters and writeLearnedWords read rows
 * back for this instance's language only, and a shared preference can switch learning off.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;

public final class DictionaryDatabase extends SQLiteOpenHelper {
    private static final String NAME = "tortano_english_dictionary.db";
    private static final int VERSION = 2;
    /**
     * Tag that scopes every query and insert made through this instance, and the locale used for
     * lowercasing; it falls back to en-US when null or blank.
     */
    public final String language;
    public final SharedPreferences preferences;

    public DictionaryDatabase(Context context, String language) {
        super(context.getApplicationContext(), NAME, null, VERSION);
        this.language = language == null || language.trim().isEmpty()
                ? "en-US"
                : language;
        Locale.forLanguageTag(this.language);
        // Settings file that recordLearnedWord reads for the learning switch.
        this.preferences = context.getSharedPreferences("murmurkeyboard_settings",
                Context.MODE_PRIVATE);
    }

    /**
     * Returns the lowercase NFC form of a plain word, or an empty string when the input is
     * rejected. A word passes if, after trimming, it has at most 48 code points, starts with a
     * letter and ends with a letter or a non-enclosing combining mark. In between it may hold only
     * letters, combining marks, apostrophes and hyphens. A null language lowercases with en-US
     * rules.
     */
    public static String normalizeWord(String candidate, String language) {
        if (candidate == null) {
            return "";
        }
        Locale locale = Locale.forLanguageTag(language == null ? "en-US" : language);
        String word = Normalizer.normalize(candidate.trim(), Normalizer.Form.NFC)
                .toLowerCase(locale)
                .replace('\u2019', '\'');
        // Length is counted in code points, so a supplementary-plane letter counts once.
        if (word.isEmpty() || word.codePointCount(0, word.length()) > 48) {
            return "";
        }
        boolean starts = true;
        int index = 0;
        while (index < word.length()) {
            int code = word.codePointAt(index);
            int type = Character.getType(code);
            boolean alphabetic = Character.isLetter(code);
            boolean combining = type == Character.NON_SPACING_MARK
                    || type == Character.COMBINING_SPACING_MARK
                    || type == Character.ENCLOSING_MARK;
            boolean joiner = code == '\'' || code == '-';
            // Example: "-ab" fails on its first code point because a word must start with a
            // letter, "a1" fails on the digit, and "o'neil" passes every step.
            if (!alphabetic && !combining && !joiner || starts && !alphabetic) {
                return "";
            }
            index += Character.charCount(code);
            starts = false;
        }
        // Joiners are allowed only inside a word: "ab-" survives the loop but fails here, as does
        // a word ending in an enclosing mark.
        int ending = word.codePointBefore(word.length());
        int endingType = Character.getType(ending);
        return Character.isLetter(ending)
                || endingType == Character.NON_SPACING_MARK
                || endingType == Character.COMBINING_SPACING_MARK
                ? word : "";
    }

    /**
     * The table name is concatenated into the SQL, so callers pass a fixed table name; only
     * language is bound. Returns 0 when the cursor has no row.
     */
    public static int countWords(SQLiteDatabase database, String table, String language) {
        Cursor cursor = database.rawQuery(
                "SELECT COUNT(*) FROM " + table + " WHERE language = ?",
                new String[] {language}
        );
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * Words come back in alphabetical order, and the LinkedHashSet keeps that order.
     */
    public LinkedHashSet<String> getCustomWords() {
        LinkedHashSet<String> words = new LinkedHashSet<>();
        Cursor cursor = getReadableDatabase().query(
                "custom_words",
                new String[] {"word"},
                "language = ?",
                new String[] {language},
                null,
                null,
                "word ASC"
        );
        try {
            while (cursor.moveToNext()) {
                words.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return words;
    }

    /**
     * Map iteration order is most recently used first, and each value pairs the usage count with
     * the last-use time.
     */
    public LinkedHashMap<String, CountedTimestamp> getLearnedWords() {
        LinkedHashMap<String, CountedTimestamp> words = new LinkedHashMap<>();
        Cursor cursor = getReadableDatabase().query(
                "learned_words",
                new String[] {"word", "usage_count", "last_used"},
                "language = ?",
                new String[] {language},
                null,
                null,
                "last_used DESC"
        );
        try {
            while (cursor.moveToNext()) {
                words.put(cursor.getString(0),
                        new CountedTimestamp(cursor.getInt(1), cursor.getLong(2)));
            }
        } finally {
            cursor.close();
        }
        return words;
    }

    /**
     * Reads one entry per UTF-8 line and skips blank lines and lines starting with #. Only the
     * text before the first tab is used, so "hello<tab>5" stores "hello". Returns the number of
     * rows actually added.
     */
    public int importCustomWords(InputStream input) throws IOException {
        SQLiteDatabase database = getWritableDatabase();
        String language = this.language;
        // stored starts at the existing row count, so the 5,000 cap applies to the language's
        // total rather than to this import alone. Once the cap is reached, the rest of the stream
        // is left unread.
        int stored = countWords(database, "custom_words", language);
        int imported = 0;
        // All inserts share one transaction: an IOException or runtime failure skips
        // setTransactionSuccessful, so endTransaction rolls back every row of this import.
        database.beginTransaction();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(input,
                    StandardCharsets.UTF_8));
            try {
                for (String line = reader.readLine();
                        line != null && stored < 5_000;
                        line = reader.readLine()) {
                    String trimmed = line.trim();
                    if (trimmed.startsWith("#") || trimmed.isEmpty()) {
                        continue;
                    }
                    String word = normalizeWord(trimmed.split("\\t", 2)[0], language);
                    if (word.isEmpty()) {
                        continue;
                    }
                    ContentValues values = new ContentValues();
                    values.put("language", language);
                    values.put("word", word);
                    values.put("created_at", System.currentTimeMillis());
                    // CONFLICT_IGNORE returns -1 for a word already stored under this language, so
                    // duplicates, including repeats within the file, add to neither counter.
                    if (database.insertWithOnConflict(
                            "custom_words",
                            null,
                            values,
                            SQLiteDatabase.CONFLICT_IGNORE
                    ) != -1) {
                        imported++;
                        stored++;
                    }
                }
                database.setTransactionSuccessful();
            } finally {
                reader.close();
            }
        } finally {
            database.endTransaction();
        }
        return imported;
    }

    /**
     * Writes this language's learned words alphabetically, each followed by a newline. It flushes
     * but does not close the writer, so closing the output stream is left to the caller.
     */
    public void writeLearnedWords(OutputStream output) throws IOException {
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(output,
                StandardCharsets.UTF_8));
        Cursor cursor = getReadableDatabase().query(
                "learned_words",
                new String[] {"word"},
                "language = ?",
                new String[] {language},
                null,
                null,
                "word ASC"
        );
        try {
            while (cursor.moveToNext()) {
                writer.write(cursor.getString(0));
                writer.write('\n');
            }
        } finally {
            cursor.close();
        }
        writer.flush();
    }

    public void recordLearnedWord(int usageIncrement, String candidate) {
        // Learning stays on unless the setting is stored as false.
        if (!preferences.getBoolean("english_dictionary_learning", true)) {
            return;
        }
        String language = this.language;
        String word = normalizeWord(candidate, language);
        if (word.isEmpty()) {
            return;
        }
        SQLiteDatabase database = getWritableDatabase();
        long now = System.currentTimeMillis();
        // Reading the old count, replacing the row and pruning happen in one transaction, so the
        // count read and the row written form one atomic update.
        database.beginTransaction();
        try {
            Cursor cursor = database.query(
                    "learned_words",
                    new String[] {"usage_count"},
                    "language = ? AND word = ?",
                    new String[] {language, word},
                    null,
                    null,
                    null
            );
            int previousCount;
            try {
                previousCount = cursor.moveToFirst() ? cursor.getInt(0) : 0;
            } finally {
                cursor.close();
            }
            ContentValues values = new ContentValues();
            values.put("language", language);
            values.put("word", word);
            // The increment is clamped to 1..3 and the total to 10,000. An increment of 0 adds 1,
            // an increment of 7 adds 3, and a word at 9,999 recorded with 3 ends at 10,000.
            values.put("usage_count", Math.min(10_000,
                    previousCount + Math.max(1, Math.min(3, usageIncrement))));
            values.put("last_used", now);
            // CONFLICT_REPLACE on the (language, word) key overwrites the whole row, which is why
            // the old count was read first and added in.
            database.insertWithOnConflict(
                    "learned_words",
                    null,
                    values,
                    SQLiteDatabase.CONFLICT_REPLACE
            );
            // Keeps at most 2,000 learned words per language. With 2,003 rows, excess is 3 and the
            // three rows with the oldest last_used are deleted. The word just written carries the
            // newest time, so it is removed last.
            int excess = countWords(database, "learned_words", language)
                    - 2_000;
            if (excess > 0) {
                database.execSQL("DELETE FROM learned_words WHERE language = ? "
                        + "AND word IN (SELECT word FROM learned_words "
                        + "WHERE language = ? ORDER BY last_used ASC LIMIT "
                        + excess + ")", new Object[] {language, language});
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Both tables use (language, word) as the primary key, which the conflict modes in
     * importCustomWords and recordLearnedWord depend on. The index serves per-language reads
     * ordered by last_used.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE custom_words ("
                + "language TEXT NOT NULL, "
                + "word TEXT NOT NULL, "
                + "created_at INTEGER NOT NULL, "
                + "PRIMARY KEY(language, word)"
                + ")");
        database.execSQL("CREATE TABLE learned_words ("
                + "language TEXT NOT NULL, "
                + "word TEXT NOT NULL, "
                + "usage_count INTEGER NOT NULL, "
                + "last_used INTEGER NOT NULL, "
                + "PRIMARY KEY(language, word)"
                + ")");
        database.execSQL("CREATE INDEX learned_words_recent ON "
                + "learned_words(language, last_used DESC)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Only a version-1 database is rebuilt; a newer one is left unchanged.
        if (oldVersion >= 2) {
            return;
        }
        // Renames both old tables, recreates them with a language column and copies every old row
        // in tagged en-US, since version-1 rows carry no language. The renamed copies are then
        // dropped. All of these steps commit or roll back together.
        database.beginTransaction();
        try {
            database.execSQL("ALTER TABLE custom_words RENAME TO custom_words_v1");
            database.execSQL("ALTER TABLE learned_words RENAME TO learned_words_v1");
            database.execSQL("CREATE TABLE custom_words ("
                    + "language TEXT NOT NULL, "
                    + "word TEXT NOT NULL, "
                    + "created_at INTEGER NOT NULL, "
                    + "PRIMARY KEY(language, word)"
                    + ")");
            database.execSQL("CREATE TABLE learned_words ("
                    + "language TEXT NOT NULL, "
                    + "word TEXT NOT NULL, "
                    + "usage_count INTEGER NOT NULL, "
                    + "last_used INTEGER NOT NULL, "
                    + "PRIMARY KEY(language, word)"
                    + ")");
            database.execSQL("INSERT INTO custom_words(language, word, created_at) "
                    + "SELECT 'en-US', word, created_at FROM custom_words_v1");
            database.execSQL("INSERT INTO learned_words(language, word, usage_count, last_used) "
                    + "SELECT 'en-US', word, usage_count, last_used "
                    + "FROM learned_words_v1");
            database.execSQL("DROP TABLE custom_words_v1");
            database.execSQL("DROP TABLE learned_words_v1");
            database.execSQL("CREATE INDEX learned_words_recent ON "
                    + "learned_words(language, last_used DESC)");
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }
}
