/*
 * Exercises the dictionary settings screen through its visible widgets. Each test opens a fresh
 * activity for English and walks the content view tree to find labels, fields and switches by
 * their text or hint. It then clicks them and idles the main looper so posted work has run, and
 * checks the activity's fields, its DictionaryDatabase and its stored settings. Document pickers
 * are simulated by sending the activity a result Intent whose data is a temp file Uri written by
 * file().
 */
package com.tortano.keyboard.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import unnamed.DictionaryDatabase;

/** The dictionary settings screen for Latin dictionaries. */
@RunWith(RobolectricTestRunner.class)
public class DictionarySettingsActivityTest {

    /**
     * The dictionary_language extra picks the language at start. The looper is idled so that work
     * posted during setup has run before a test reads the views.
     */
    private static DictionarySettingsActivity open() {
        DictionarySettingsActivity activity = Robolectric.buildActivity(DictionarySettingsActivity.class,
                new Intent().putExtra("dictionary_language", "en")).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Depth-first, parent before children, so the list follows layout order. EditText and Switch
     * are TextView subclasses, so they are collected too.
     */
    private static void texts(View view, ArrayList<TextView> out) {
        if (view instanceof TextView) out.add((TextView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /**
     * Only the activity's own content view is searched, so views in separate dialog windows are
     * never found here.
     */
    private static ArrayList<TextView> all(Activity activity) {
        ArrayList<TextView> out = new ArrayList<>();
        texts(activity.findViewById(android.R.id.content), out);
        return out;
    }

    /** The view whose text is start, else the first one whose text starts with it. */
    private static TextView find(Activity activity, String start) {
        // The exact-match pass runs first so that a short label wins over longer ones sharing its
        // start. For example, "Dictionary" finds the title rather than "Dictionary language ·
        // en-US". Each pass rebuilds the view list.
        for (TextView view : all(activity)) {
            if (view.getText().toString().equals(start)) return view;
        }
        for (TextView view : all(activity)) {
            if (view.getText().toString().startsWith(start)) return view;
        }
        return null;
    }

    private static EditText field(Activity activity, String hint) {
        for (TextView view : all(activity)) {
            // String.valueOf turns a missing hint into "null", so a field with no hint never
            // matches a real hint text.
            if (view instanceof EditText && hint.equals(String.valueOf(view.getHint()))) return (EditText) view;
        }
        return null;
    }

    private static void tap(Activity activity, String start) {
        TextView view = find(activity, start);
        // Fails with the searched text as the message, rather than a NullPointerException on the
        // click.
        assertNotNull(start, view);
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The delete button on the row of word. */
    private static void deleteRow(Activity activity, String word) {
        TextView label = find(activity, word);
        // Assumes the word's label sits directly in its row and the row's second child is the
        // delete button. Changing the row layout breaks this helper.
        ViewGroup row = (ViewGroup) label.getParent();
        row.getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void addWord(DictionarySettingsActivity activity, String word) {
        field(activity, "New word").setText(word);
        tap(activity, "Add");
    }

    private static Uri file(String name, String text) throws Exception {
        // Writes the text as UTF-8 to a new temp file and returns a file Uri the activity can open
        // as if the user had picked it.
        File file = File.createTempFile(name, ".txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return Uri.fromFile(file);
    }

    @Test
    public void opensWithLanguageSwitchesListsAndSources() {
        DictionarySettingsActivity activity = open();
        assertNotNull(find(activity, "Dictionary"));
        // The "en" extra is shown as en-US in the language line.
        assertNotNull(find(activity, "Dictionary language · en-US"));
        // Exactly two switches are on the page. The next test shows they hold suggestions and
        // learning.
        assertEquals(2, all(activity).stream().filter(v -> v instanceof Switch).count());
        assertNotNull(find(activity, "English (US)"));
    }

    @Test
    public void picksAnotherDictionaryLanguage() {
        DictionarySettingsActivity activity = open();
        tap(activity, "Dictionary language");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The fourth item, index 3, must be Spanish, so reordering the language list changes what
        // this test picks.
        Shadows.shadowOf(dialog).clickOnItem(3);
        ShadowLooper.idleMainLooper();
        assertEquals("es", activity.dictionaryLanguage);
        // The screen's database is switched to the new language along with the activity field.
        assertEquals("es", activity.database.language);
        assertNotNull(find(activity, "Dictionary language · es"));
    }

    @Test
    public void switchesStoreSuggestionsAndLearning() {
        DictionarySettingsActivity activity = open();
        ArrayList<Switch> switches = new ArrayList<>();
        for (TextView view : all(activity)) if (view instanceof Switch) switches.add((Switch) view);
        // Switches come in layout order: the first stores english_dictionary_suggestions, the
        // second english_dictionary_learning. The assertions follow without idling, so each write
        // happens inside setChecked.
        switches.get(0).setChecked(false);
        switches.get(1).setChecked(false);
        // The default passed here is true, so reading false proves a value was written.
        assertFalse(activity.settings.getBoolean("english_dictionary_suggestions", true));
        assertFalse(activity.settings.getBoolean("english_dictionary_learning", true));
        switches.get(1).setChecked(true);
        // This time the default is false, so reading true proves the switch wrote again.
        assertTrue(activity.settings.getBoolean("english_dictionary_learning", false));
    }

    @Test
    public void addsACustomWordOnceAndSkipsInvalidOnes() {
        DictionarySettingsActivity activity = open();
        // " Tortano " is stored trimmed and lowercased as "tortano", so the second add is a
        // duplicate and "123" is refused. One word remains.
        addWord(activity, " Tortano ");
        addWord(activity, "tortano");
        addWord(activity, "123");
        assertEquals(1, activity.database.getCustomWords().size());
        assertTrue(activity.database.getCustomWords().contains("tortano"));
        assertNotNull(find(activity, "Custom words · 1"));
    }

    @Test
    public void importsCustomWordsFromAPickedDocument() throws Exception {
        DictionarySettingsActivity activity = open();
        tap(activity, "Import");
        Intent picker = Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        Shadows.shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(file("words", "# mine\nalpha\tignored\n\nBeta\nalpha\n")));
        ShadowLooper.idleMainLooper();
        assertEquals("2 words imported", ShadowToast.getTextOfLatestToast());
        assertNotNull(find(activity, "beta"));
    }

    @Test
    public void searchFiltersTheCustomList() {
        DictionarySettingsActivity activity = open();
        addWord(activity, "apple");
        addWord(activity, "banana");
        // The search text is trimmed, so " ban " becomes "ban" and only banana stays listed.
        field(activity, "Find a personal word").setText(" ban ");
        tap(activity, "Search / show all");
        assertEquals("ban", activity.wordFilter);
        assertNotNull(find(activity, "banana"));
        // This assertNull relies on find's prefix pass: no view text may even start with "apple".
        assertNull(find(activity, "apple"));
    }

    @Test
    public void deletesACustomWordAfterConfirming() {
        DictionarySettingsActivity activity = open();
        addWord(activity, "apple");
        deleteRow(activity, "apple");
        // The row's delete button opens a confirmation subpage instead of deleting at once.
        assertTrue(activity.showingSubpage);
        tap(activity, "Delete");
        assertFalse(activity.showingSubpage);
        assertTrue(activity.database.getCustomWords().isEmpty());
    }

    @Test
    public void exportsLearnedWordsToACreatedDocument() throws Exception {
        DictionarySettingsActivity activity = open();
        // Words are written straight to the database, so showMainPage is called to redraw the page
        // before exporting.
        activity.database.recordLearnedWord(1, "zebra");
        activity.database.recordLearnedWord(1, "apple");
        activity.showMainPage();
        tap(activity, "Export");
        Intent create = Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
        // The suggested file name carries the en-US tag.
        assertEquals("TortaNo-learned-en-US.txt", create.getStringExtra(Intent.EXTRA_TITLE));
        // The target already holds longer text. The exact expected content below proves the export
        // replaces the file instead of writing over its start.
        Uri target = file("export", "old text that is longer");
        Shadows.shadowOf(activity).receiveResult(create, Activity.RESULT_OK, new Intent().setData(target));
        // The export finishes on another thread, so the test sleeps and idles up to 100 times at
        // 20 ms (about 2 s) until a toast appears.
        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("Exported", ShadowToast.getTextOfLatestToast());
        // Learned words are written sorted, one per line, each ending in a newline. Recording
        // zebra then apple gives "apple\nzebra\n".
        assertEquals("apple\nzebra\n", new String(Files.readAllBytes(new File(target.getPath()).toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void clearsLearnedWordsOfThisLanguageOnly() {
        DictionarySettingsActivity activity = open();
        activity.database.recordLearnedWord(1, "apple");
        // A separate database for "es" on the same context. Clearing the English words must leave
        // its word in place.
        DictionaryDatabase spanish = new DictionaryDatabase(activity, "es");
        spanish.recordLearnedWord(1, "hola");
        activity.showMainPage();
        tap(activity, "Clear all");
        // Clear all asks for confirmation first; Delete confirms it.
        tap(activity, "Delete");
        assertTrue(activity.database.getLearnedWords().isEmpty());
        assertTrue(spanish.getLearnedWords().containsKey("hola"));
    }

    @Test
    public void showsLicencePagesFromTheAssets() {
        DictionarySettingsActivity activity = open();
        tap(activity, "SCOWL");
        assertTrue(activity.showingSubpage);
        // A licence subpage shows each asset file under a "===== path" header line.
        assertNotNull(find(activity, "===== scowl/COPYRIGHT_SCOWL.txt"));
        // "‹" is the subpage's back control.
        tap(activity, "‹");
        tap(activity, "GeoNames");
        assertTrue(find(activity, "===== geonames/NOTICE-GeoNames.txt").getText().toString().contains("geonames/LICENSE-CC-BY-4.0.txt"));
    }

    @Test
    public void backLeavesASubpageThenTheScreen() {
        DictionarySettingsActivity activity = open();
        tap(activity, "wordfreq");
        // The first system back only closes the subpage; the screen's own Back button then
        // finishes the activity.
        activity.onBackPressed();
        assertFalse(activity.showingSubpage);
        assertFalse(activity.isFinishing());
        tap(activity, "Back");
        assertTrue(activity.isFinishing());
    }
}
