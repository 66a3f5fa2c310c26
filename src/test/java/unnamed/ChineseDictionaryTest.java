/*
 * Checks, under Robolectric, that the Chinese dictionary opens again from its assets when the
 * copied database file under files/dictionaries has a different schema version. Each test starts
 * with a dictionary from open(), which waits up to 20 seconds on a latch that the load callback
 * counts down. close() releases whichever instance the test left in the field.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Loading the Chinese dictionary: a copied file of another version is replaced from the assets. */
@RunWith(RobolectricTestRunner.class)
public class ChineseDictionaryTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private ChineseDictionary dictionary;

    @Before
    public void load() throws InterruptedException {
        dictionary = open();
    }

    @After
    public void close() {
        dictionary.close();
    }

    private ChineseDictionary open() throws InterruptedException {
        ChineseDictionary opened = new ChineseDictionary(context);
        CountDownLatch loaded = new CountDownLatch(1);
        opened.openDictionary(loaded::countDown);
        // If the load callback does not run within 20 seconds, this assertion fails instead of
        // leaving the test hanging.
        assertTrue("dictionary loads", loaded.await(20, TimeUnit.SECONDS));
        return opened;
    }

    @Test
    public void aStaleDictionaryFileIsCopiedAgain() throws InterruptedException {
        // The loaded dictionary is closed before its file is deleted and replaced by an empty
        // database marked version 1, which open() must then replace again.
        dictionary.close();
        File file = new File(context.getFilesDir(), "dictionaries/chinese_ime_v1.db");
        assertTrue(file.delete());
        SQLiteDatabase stale = SQLiteDatabase.openOrCreateDatabase(file, null);
        stale.setVersion(1);
        stale.close();
        dictionary = open();
        assertEquals("你好", dictionary.lookup("hans", "nihao")[0]);
    }
}
