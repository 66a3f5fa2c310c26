/*
 * Offers accent-insensitive prefix suggestions for place names from a read-only SQLite database
 * bundled as an asset. On construction the asset is copied into the app's files directory unless a
 * copy with version 1 is already there, and the open database is kept until close. Any failure
 * during opening leaves the database null, which makes suggestions return an empty array.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Locale;

public final class PlaceDictionary implements AutoCloseable {
    public final SQLiteDatabase database;

    public PlaceDictionary(Context context) {
        SQLiteDatabase openedDatabase = null;
        try {
            openedDatabase = openDictionary(context.getApplicationContext());
        } catch (IOException | RuntimeException ignored) {
        }
        database = openedDatabase;
    }

    public static SQLiteDatabase openDictionary(Context context) throws IOException {
        File directory = new File(context.getFilesDir(), "dictionaries");
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IOException("Could not create dictionary directory");
        }
        File destination = new File(directory, "geonames_places_v1.db");
        // An existing copy with version 1 is reused. A missing, unreadable or other-version file
        // falls through to a fresh copy.
        SQLiteDatabase openDatabase = openIfCurrent(destination);
        if (openDatabase != null) {
            return openDatabase;
        }

        // Copy the bundled asset to a temporary file first, then swap it in.
        File temporaryFile = new File(directory, "geonames_places_v1.db.tmp");
        // A temporary file left by an earlier attempt is removed so the copy starts from an empty
        // file.
        if (temporaryFile.exists() && !temporaryFile.delete()) {
            throw new IOException("Could not replace temporary place dictionary");
        }
        try (
                InputStream input = context.getAssets().open("geonames/geonames_places_v1.db");
                FileOutputStream output = new FileOutputStream(temporaryFile)
        ) {
            byte[] buffer = new byte[65536];
            int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
            // Syncing puts the copied bytes on storage before the file is renamed into place.
            output.getFD().sync();
        }
        if (destination.exists() && !destination.delete()) {
            throw new IOException("Could not replace old place dictionary");
        }
        if (!temporaryFile.renameTo(destination)) {
            throw new IOException("Could not activate place dictionary");
        }
        // The fresh copy is checked again, and a bundled asset whose version is not 1 is reported
        // as an error instead of being copied repeatedly.
        openDatabase = openIfCurrent(destination);
        if (openDatabase == null) {
            throw new IOException("Place dictionary version mismatch");
        }
        return openDatabase;
    }

    /**
     * Returns an open database only when the file exists and its version is 1. A database with the
     * wrong version is closed before null is returned, and an open failure also gives null.
     */
    public static SQLiteDatabase openIfCurrent(File file) {
        if (!file.isFile()) {
            return null;
        }
        SQLiteDatabase openDatabase = null;
        try {
            openDatabase = SQLiteDatabase.openDatabase(
                    file.getAbsolutePath(),
                    null,
                    SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS
            );
            if (openDatabase.getVersion() == 1) {
                return openDatabase;
            }
        } catch (RuntimeException ignored) {
        }
        if (openDatabase != null) {
            openDatabase.close();
        }
        return null;
    }

    public final String[] suggestions(int limit, String input) {
        // Lower-case, decompose and drop combining marks so accents are ignored.
        String decomposed = Normalizer.normalize(input.trim().toLowerCase(Locale.US), Normalizer.Form.NFD);
        StringBuilder builder = new StringBuilder(decomposed.length());
        int codePoint;
        // Steps by code point so surrogate pairs stay whole. Example: " São" trims and lowers to
        // "são", decomposes to s, a, o and a combining tilde, and becomes the key "sao".
        for (int offset = 0; offset < decomposed.length(); offset += Character.charCount(codePoint)) {
            codePoint = decomposed.codePointAt(offset);
            int type = Character.getType(codePoint);
            if (type != Character.NON_SPACING_MARK && type != Character.COMBINING_SPACING_MARK) {
                builder.appendCodePoint(codePoint);
            }
        }
        String key = builder.toString();
        SQLiteDatabase dictionary = database;
        // Keys under two characters and a non-positive limit return an empty array without
        // querying.
        if (dictionary == null || key.length() < 2 || limit <= 0) {
            return new String[0];
        }
        ArrayList<String> suggestions = new ArrayList<>();
        // The range from key up to key plus U+FFFF matches rows whose query column starts with
        // key, so "pa" matches "paris". Rows come by highest priority, then alphabetically by
        // display, capped at limit.
        try (Cursor cursor = dictionary.rawQuery(
                "SELECT display FROM entries WHERE query >= ? AND query < ?"
                        + " ORDER BY priority DESC, display ASC LIMIT ?",
                new String[]{key, key + '\uffff', Integer.toString(limit)}
        )) {
            while (cursor.moveToNext()) {
                suggestions.add(cursor.getString(0));
            }
        } catch (RuntimeException ignored) {
        }
        // If the query failed partway, the rows read before the error are still returned.
        return suggestions.toArray(new String[0]);
    }

    @Override
    public final void close() {
        if (database != null) database.close();
    }
}
