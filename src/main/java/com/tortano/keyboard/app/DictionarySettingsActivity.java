/*
 * Shows and edits the keyboard's personal dictionary for one language at a time, and builds every
 * screen in code rather than from layout files. onCreate picks the dictionary language from saved
 * state or the keyboard's active-language preference. openDictionary then opens either a Chinese
 * learner or a per-language word database, and showMainPage rebuilds the whole view tree from
 * whichever one is open. License and action screens set showingSubpage, so back returns to the
 * main page instead of finishing. Export launches the system create-document picker, and
 * pendingExportLanguage carries the language until onActivityResult starts a background write;
 * results with request code 601 import a chosen file into custom words.
 */
package com.tortano.keyboard.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.icu.text.Transliterator;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.tortano.keyboard.demo.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.DictionaryLearner;
import unnamed.ThemeColors;
import unnamed.LocaleStrings;
import unnamed.WindowStyleUtils;
import unnamed.DictionaryDatabase;
import unnamed.OnBackInvokedCompat;
import unnamed.DictionarySettingsClickListener;
import unnamed.SwitchCheckListener;
import unnamed.AppState;
import unnamed.EditTextClickListener;
import unnamed.BackgroundTask;
import unnamed.DeleteWordListener;
import unnamed.BackInvokeDispatcher;
import unnamed.ClickRunnableListener;
import unnamed.CandidateEntry;
import unnamed.DeleteWordClickListener;

public final class DictionarySettingsActivity extends Activity {
    /**
     * Request code matched in onActivityResult; it must differ from 601, which that method treats
     * as an import result.
     */
    private static final int REQUEST_EXPORT_WORDS = 602;
    /**
     * Non-null only while a non-Chinese language is open; openDictionary sets exactly one of this
     * field and chineseDictionary.
     */
    public DictionaryDatabase database;
    /**
     * Non-null only when the normalized language is zh-Hans or zh-Hant; the Chinese branch of
     * showMainPage dereferences it without a check.
     */
    public DictionaryLearner chineseDictionary;
    public SharedPreferences settings;
    /**
     * Language of the displayed strings, taken from the intent extra and independent of
     * dictionaryLanguage.
     */
    public String uiLanguage;
    public String dictionaryLanguage;
    /**
     * True while a license or action page is shown; onBackPressed reads it to decide between
     * rebuilding the main page and finishing.
     */
    public boolean showingSubpage;
    public ThemeColors theme;
    /**
     * Holds the language captured when the export picker was launched; it is kept in instance
     * state so it survives activity recreation while the picker is open.
     */
    public String pendingExportLanguage;
    /**
     * Substring used to filter the word lists; an empty string keeps every word, because
     * contains("") is always true.
     */
    public String wordFilter = "";
    /**
     * Compares exact normalized codes only, so "zh-CN" returns false unless it has been passed
     * through normalizeLanguage first.
     */
    public static boolean isChineseLanguage(String language) {
        return "zh-Hans".equals(language) || "zh-Hant".equals(language);
    }
    /**
     * Maps null, empty and "en" to "en-US", folds the Chinese aliases into script codes, and
     * returns any other code unchanged. For example "zh-TW" and "ZH-TW" both give "zh-Hant", but
     * "ZH" is returned as is because that alias is matched case-sensitively; "fr" stays "fr".
     */
    public static String normalizeLanguage(String language) {
        if (language == null || language.isEmpty() || "en".equals(language)) return "en-US";
        if ("zh".equals(language) || "zh-CN".equalsIgnoreCase(language) || "zh-Hans".equalsIgnoreCase(language)) return "zh-Hans";
        if ("zht".equals(language) || "zh-TW".equalsIgnoreCase(language) || "zh-Hant".equalsIgnoreCase(language)) return "zh-Hant";
        return language;
    }
    @Override public final void onCreate(Bundle saved) {
        ThemeColors.applyTheme(this); super.onCreate(saved);
        AppState.configureWindow(getWindow());
        theme = ThemeColors.applyWindowColors(this);
        // On API 33 and later the back gesture is also routed through the platform dispatcher, in
        // addition to the onBackPressed override.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) OnBackInvokedCompat.register(getOnBackInvokedDispatcher(), new BackInvokeDispatcher(this, 0));
        // The UI language comes from the intent extra, while the dictionary language below comes
        // from preferences or saved state.
        uiLanguage = LocaleStrings.resolveLanguage(getIntent().getStringExtra("dictionary_language"));
        String keyboardLanguage = normalizeLanguage(getSharedPreferences("murmurkeyboard_settings", MODE_PRIVATE).getString("active_keyboard_language", "en"));
        // A saved language takes priority over the keyboard's active one, so a language picked on
        // this screen survives rotation.
        dictionaryLanguage = saved != null ? saved.getString("dictionaryLanguage", keyboardLanguage) : keyboardLanguage;
        if (saved != null) {
            pendingExportLanguage = saved.getString("exportLanguage");
            wordFilter = saved.getString("wordFilter", "");
        }
        openDictionary(dictionaryLanguage);
        // This must be assigned before showMainPage, which reads the switch states from it and
        // would throw while it is still null.
        settings = getSharedPreferences("murmurkeyboard_settings", MODE_PRIVATE);
        showMainPage();
    }
    @Override public final void onDestroy() {
        // Only the word database is closed here; when a Chinese language is open this field is
        // null and nothing is closed.
        if (database != null) database.close();
        super.onDestroy();
    }
    /**
     * Closes any previously open database before replacing it, so switching languages does not
     * leave an earlier connection open.
     */
    public final void openDictionary(String language) {
        if (database != null) database.close();
        database = null;
        chineseDictionary = null;
        // Normalizing here lets callers pass aliases such as "zh-CN"; the normalized code is what
        // both the branch below and the UI use.
        dictionaryLanguage = normalizeLanguage(language);
        if (isChineseLanguage(dictionaryLanguage)) {
            chineseDictionary = new DictionaryLearner(this);
        } else {
            database = new DictionaryDatabase(this, dictionaryLanguage);
        }
    }
    @Override public final void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putString("dictionaryLanguage", dictionaryLanguage);
        // pendingExportLanguage is often null here; putString stores the null and getString in
        // onCreate returns it as null again.
        state.putString("exportLanguage", pendingExportLanguage);
        state.putString("wordFilter", wordFilter);
    }
    /**
     * Records the current language before launching the picker, so the result exports the language
     * that was open at launch time. The suggested file name looks like "TortaNo-learned-fr.txt".
     * If no app can handle the intent, the pending language is cleared and an error toast is
     * shown.
     */
    public final void startExport() {
        pendingExportLanguage = dictionaryLanguage;
        Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT); create.addCategory(Intent.CATEGORY_OPENABLE); create.setType("text/plain");
        create.putExtra(Intent.EXTRA_TITLE, "TortaNo-learned-" + dictionaryLanguage + ".txt");
        try { startActivityForResult(create, REQUEST_EXPORT_WORDS); }
        catch (ActivityNotFoundException ignored) { pendingExportLanguage = null; Toast.makeText(this, LocaleStrings.get(uiLanguage, "export_error"), Toast.LENGTH_LONG).show(); }
    }
    /**
     * Reads a whole asset into memory as UTF-8 in 8 KB chunks, stopping when read returns -1. Both
     * streams are closed by try-with-resources, and an IOException propagates to the caller.
     */
    public final String readAsset(String name) throws IOException {
        try (InputStream input = getAssets().open(name);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) >= 0) {
                if (read > 0) output.write(buffer, 0, read);
            }
            return output.toString(StandardCharsets.UTF_8.name());
        }
    }
    @Override public final void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == REQUEST_EXPORT_WORDS) {
            // The pending language is cleared before the result is checked, so a cancelled picker
            // leaves no stale value behind for a later export.
            String language = pendingExportLanguage;
            pendingExportLanguage = null;
            if (result == RESULT_OK && data != null && data.getData() != null && language != null) {
                Uri destination = data.getData();
                // The localized messages are resolved here on the UI thread, and the worker gets
                // the application context rather than the activity.
                Context appContext = getApplicationContext();
                final String exported = LocaleStrings.get(uiLanguage, "exported");
                final String failed = LocaleStrings.get(uiLanguage, "export_error");
                // The write runs on a separate named thread, so the file I/O stays off the main
                // thread.
                new Thread(new BackgroundTask(exported, appContext, destination, language, failed), "learned-word-export").start();
            }
            return;
        }
        // Import applies only while a non-Chinese database is open; while a Chinese language is
        // open, import results are ignored.
        if (request != 601 || result != RESULT_OK || data == null || data.getData() == null || database == null) return;
        try (InputStream input = getContentResolver().openInputStream(data.getData())) {
            // openInputStream can return null, so that case is turned into an IOException and
            // reaches the same toast as other read failures.
            if (input == null) throw new IOException("Selected file could not be opened");
            // The toast shows the count returned by the import, for example "42 words imported",
            // and the main page is then rebuilt to refresh the counts and lists.
            Toast.makeText(this, database.importCustomWords(input) + " words imported", Toast.LENGTH_LONG).show();
            showMainPage();
        }
        catch (IOException error) { Toast.makeText(this, error.getMessage(), Toast.LENGTH_LONG).show(); }
    }

    @Override public final void finish() {
        super.finish();
        // Applied after super.finish so the exit uses the slow fade instead of the default
        // transition.
        overridePendingTransition(R.anim.slow_fade_in, R.anim.slow_fade_out);
    }
    @Override public final void onBackPressed() {
        if (showingSubpage) showMainPage();
        else finish();
    }
    /**
     * Sets showingSubpage to false and replaces the entire content view on every call instead of
     * updating views in place. The Chinese branch builds its own learned list and returns early.
     * The other branch shows custom words, learned words, import and export.
     */
    public final void showMainPage() {
        showingSubpage = false;
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(theme.backgroundColor);

        LinearLayout titleBar = new LinearLayout(this);
        titleBar.setOrientation(LinearLayout.VERTICAL);
        titleBar.setPadding(dp(18), dp(10), dp(18), dp(8));
        Button back = createButton(LocaleStrings.get(uiLanguage, "back"));
        // In the dark theme the back button drops its background and shows as plain text.
        if (theme.dark) back.setBackgroundColor(Color.TRANSPARENT);
        back.setOnClickListener(new DictionarySettingsClickListener(this, 7));
        back.setMinHeight(dp(50));
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        titleBar.addView(back, new LinearLayout.LayoutParams(-1, -2));
        TextView title = createText(20, theme.primaryTextColor, LocaleStrings.get(uiLanguage, "title"));
        title.setTypeface(null, Typeface.BOLD); title.setGravity(Gravity.START); titleBar.addView(title, layoutParams(-2, 8)); page.addView(titleBar);

        ScrollView scroller = new ScrollView(this);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(dp(18), dp(8), dp(18), dp(36)); scroller.addView(root);
        // The active dictionary code is appended in brackets, for example "[en-US]".
        TextView hint = createText(14, theme.primaryTextColor, LocaleStrings.get(uiLanguage, "offline") + "\n[" + dictionaryLanguage + "]");
        hint.setBackgroundColor(theme.surfaceColor); hint.setPadding(dp(12), dp(11), dp(12), dp(11)); root.addView(hint, layoutParams(-2, 4));
        Button language = createButton(LocaleStrings.get(uiLanguage, "dictionary_language") + " · " + dictionaryLanguage);
        language.setOnClickListener(new DictionarySettingsClickListener(this, 11)); root.addView(language, layoutParams(dp(50), 4));
        LinearLayout attributions = new LinearLayout(this); attributions.setOrientation(LinearLayout.VERTICAL);
        attributions.addView(createSectionTitle(LocaleStrings.get(uiLanguage, "sources")));
        attributions.addView(createText(13, theme.secondaryTextColor, LocaleStrings.get(uiLanguage, "sources_intro")));
        StringBuilder source = new StringBuilder("English (US) — 87,087 SCOWL entries plus common wordfreq vocabulary\n")
                .append("SCOWL size 60. Collective work © 2000–2024 Kevin Atkinson and contributors; use, modification, distribution, and sale are permitted when the copyright and permission notice are retained. A 30,000-entry wordfreq 3.1.1 list provides frequency rankings and additional common words.\n\n")
                .append("Español · Русский · العربية · Français · Deutsch · Português · Italiano · Türkçe — 30,000 ranked entries per language\n")
                .append("한국어 — 29,000 ranked entries plus Murmur's everyday-word supplement\n")
                .append("Generated from wordfreq 3.1.1. wordfreq © 2022 Robyn Speer; code is Apache-2.0 and redistributed data is CC BY-SA 4.0 with the bundled source-specific attributions. English frequency rankings and the Korean list come from the same licensed release and are used only for on-device suggestions.\n\n")
                .append("Countries and cities — GeoNames countryInfo and cities5000 exports\n")
                .append("GeoNames data is licensed under CC BY 4.0 and is stored in an indexed offline database. GeoNames is not responsible for app results.\n\n")
                .append("简体中文 · 正體中文 — ");
        // The Chinese entry count comes from the bundled manifest's counts.unique_entries and is
        // formatted with US grouping, so 123456 becomes "123,456". A missing asset, missing key or
        // malformed JSON falls back to a generic phrase.
        try {
            JSONObject manifest = new JSONObject(readAsset("chinese/SOURCE-MANIFEST.json"));
            long entries = manifest.getJSONObject("counts").getLong("unique_entries");
            source.append(NumberFormat.getIntegerInstance(Locale.US).format(entries)).append(" unique indexed entries");
        } catch (IOException | JSONException ignored) { source.append("offline indexed dictionary"); }
        source.append("\nRime Simplified Pinyin (Apache-2.0), jieba (MIT), pypinyin 0.55.0 (MIT), CC-CEDICT (CC BY-SA 4.0), and Unicode Unihan 17.0.0 (Unicode License v3). 正體中文 conversion is performed locally with Android ICU. THUOCL idioms and selected chinese-poetry classical sayings and verse clauses are included under MIT licenses. OpenCC (Apache-2.0) is used only for build-time script conversion. Full source/selection notices and licenses can be read using the Chinese dictionary license button.\n\n")
                .append("These projects do not endorse Murmur Input. Each component remains subject to its own bundled license and warranty disclaimer.");
        TextView attribution = createText(13, theme.primaryTextColor, source.toString());
        attribution.setTextIsSelectable(true); attribution.setBackgroundColor(theme.surfaceColor); attribution.setPadding(dp(12), dp(11), dp(12), dp(11)); attributions.addView(attribution, layoutParams(-2, 8));
        Button license = createButton(LocaleStrings.get(uiLanguage, "scowl_license")); license.setOnClickListener(new DictionarySettingsClickListener(this, 0)); attributions.addView(license, layoutParams(dp(50), 8));
        Button wordFreqLicense = createButton(LocaleStrings.get(uiLanguage, "wordfreq_license")); wordFreqLicense.setOnClickListener(new DictionarySettingsClickListener(this, 1)); attributions.addView(wordFreqLicense, layoutParams(dp(50), 4));
        Button geonamesLicense = createButton(LocaleStrings.get(uiLanguage, "geonames_license")); geonamesLicense.setOnClickListener(new DictionarySettingsClickListener(this, 2)); attributions.addView(geonamesLicense, layoutParams(dp(50), 4));
        Button chineseLicense = createButton(LocaleStrings.get(uiLanguage, "chinese_license")); chineseLicense.setOnClickListener(new DictionarySettingsClickListener(this, 3)); attributions.addView(chineseLicense, layoutParams(dp(50), 4));
        TextView sourceHint = createText(12, theme.secondaryTextColor, LocaleStrings.get(uiLanguage, "personal_source")); attributions.addView(sourceHint, layoutParams(-2, 7));
        // The suggestions switch appears only for non-Chinese languages. Its preference key is
        // shared by every such language, not stored per language.
        if (!isChineseLanguage(dictionaryLanguage)) {
            Switch suggest = createSwitch(LocaleStrings.get(uiLanguage, "suggestions"), settings.getBoolean("english_dictionary_suggestions", true));
            suggest.setOnCheckedChangeListener(new SwitchCheckListener(this, 0)); root.addView(suggest, layoutParams(dp(54), 12));
        }
        // The learning switch appears for every language and reads one shared key, which defaults
        // to on.
        Switch learning = createSwitch(LocaleStrings.get(uiLanguage, "learning"), settings.getBoolean("english_dictionary_learning", true));
        learning.setOnCheckedChangeListener(new SwitchCheckListener(this, 1)); root.addView(learning, layoutParams(dp(54), 4));
        TextView note = createText(13, theme.secondaryTextColor, LocaleStrings.get(uiLanguage, "privacy"));
        root.addView(note, layoutParams(-2, 6));
        if (isChineseLanguage(dictionaryLanguage)) {
            EditText chineseFilter = new EditText(this); chineseFilter.setSingleLine(); chineseFilter.setTextColor(theme.primaryTextColor);
            chineseFilter.setHintTextColor(theme.secondaryTextColor);
            chineseFilter.setHint(LocaleStrings.get(uiLanguage, "find_chinese"));
            chineseFilter.setText(wordFilter); root.addView(chineseFilter);
            Button show = createButton(LocaleStrings.get(uiLanguage, "search_all"));
            show.setOnClickListener(new EditTextClickListener(this, chineseFilter, 2));
            root.addView(show, layoutParams(dp(46), 4));
            // Chooses which script's entries to load from the Chinese learner.
            String script = "zh-Hant".equals(dictionaryLanguage) ? "hant" : "hans";
            ArrayList<CandidateEntry> learned = chineseDictionary.loadSortedEntries(script);
            root.addView(createSectionTitle(LocaleStrings.get(uiLanguage, "learned") + " · " + learned.size()));
            Button export = createButton(LocaleStrings.get(uiLanguage, "export"));
            // The button's alpha follows its enabled state: fully opaque when entries exist and
            // half transparent when the list is empty.
            export.setMinHeight(dp(50)); export.setEnabled(!learned.isEmpty()); export.setAlpha(export.isEnabled()?1f:.5f);
            export.setOnClickListener(new DictionarySettingsClickListener(this, 5)); root.addView(export, layoutParams(-2, 4));
            root.addView(createText(12, theme.secondaryTextColor, LocaleStrings.get(uiLanguage, "chinese_export_help")), layoutParams(-2, 6));
            int shown = 0;
            for (CandidateEntry entry : learned) {
                // The displayed word starts as the entry's code field, and the pronunciation comes
                // from its text field.
                String word = entry.code;
                String mode = entry.type;
                String pronunciation = entry.text;
                if ("zh-Hant".equals(dictionaryLanguage)) {
                    // Show the stored simplified word in traditional script when ICU supports it.
                    Transliterator converter;
                    // android.icu Transliterator exists only from API 29 (Q). On older devices, or
                    // when creating the converter throws, the stored word is shown unchanged.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        try { converter = WindowStyleUtils.createSimplifiedToTraditional(); }
                        catch (IllegalArgumentException missingICU) { converter = null; }
                    } else {
                        converter = null;
                    }
                    // The word is wrapped in a one-element array; only converted[0] is read back,
                    // and it replaces the word when conversion ran.
                    String[] words = {word};
                    String[] converted;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && converter != null) {
                        converted = words.clone(); for (int i = 0; i < converted.length; i++) converted[i] = converter.transliterate(words[i]);
                    } else {
                        converted = words;
                    }
                    if (converted.length != 0) word = converted[0];
                }
                // Matching runs against the lowercased join of displayed word, stored code and
                // pronunciation. A filter can therefore hit either script form or the
                // pronunciation.
                if (!(word + " " + entry.code + " " + pronunciation).toLowerCase(Locale.ROOT).contains(wordFilter)) continue;
                // Post-increment: matches with shown at 0 through 9 are drawn, and the eleventh
                // match breaks out of the loop, so at most 10 rows appear.
                if (shown++ >= 10) break;
                LinearLayout row = createRow();
                // "t9" maps to the 9-key label, "spelling" to the 9-key spelling label, and any
                // other type, including null, to the pinyin/zhuyin label.
                String predictionModeLabel = "t9".equals(mode)
                        ? LocaleStrings.get(uiLanguage, "mode_9key")
                        : ("spelling".equals(mode)
                        ? LocaleStrings.get(uiLanguage, "mode_9key_spelling")
                        : LocaleStrings.get(uiLanguage, "mode_pinyin_zhuyin"));
                // Produces rows such as "word · pronunciation · mode ×3".
                String label = word + " · " + pronunciation + " · "
                        + predictionModeLabel + " ×" + entry.count;
                // The delete listener receives the displayed word, which may be the converted
                // form, together with the original entry.
                row.addView(createText(16, theme.primaryTextColor, label), new LinearLayout.LayoutParams(0, dp(48), 1)); Button delete = createButton(LocaleStrings.get(uiLanguage, "delete")); delete.setOnClickListener(new DeleteWordListener(this, word, entry)); row.addView(delete, new LinearLayout.LayoutParams(dp(92), dp(44))); root.addView(row);
            }
            root.addView(createText(12, theme.secondaryTextColor, LocaleStrings.get(uiLanguage, "chinese_list_limit")));
            Button clear = createButton(LocaleStrings.get(uiLanguage, "clear"));
            clear.setTextColor(Color.rgb(190, 32, 43)); clear.setEnabled(!learned.isEmpty()); clear.setAlpha(clear.isEnabled()?1f:.5f);
            // A weight of 1 with zero height lets the scroller take all the height left below the
            // title bar.
            clear.setOnClickListener(new DictionarySettingsClickListener(this, 6)); root.addView(clear, layoutParams(dp(50), 10)); root.addView(attributions, layoutParams(-2, 18)); page.addView(scroller, new LinearLayout.LayoutParams(-1, 0, 1));
            // The page fades from transparent to opaque over 360 ms. The return skips the
            // non-Chinese section, which would dereference the null database.
            AppState.applyInsets(page); page.setAlpha(0f); setContentView(page); page.animate().alpha(1f).setDuration(360).start();
            return;
        }

        EditText filter = new EditText(this); filter.setSingleLine(); filter.setTextColor(theme.primaryTextColor);
        filter.setHintTextColor(theme.secondaryTextColor);
        filter.setHint("Find a personal word"); filter.setText(wordFilter); root.addView(filter);
        Button show = createButton("Search / show all"); show.setOnClickListener(new EditTextClickListener(this, filter, 0));
        root.addView(show, layoutParams(dp(46), 4));

        // The header count is a query on the custom_words table filtered by this database's
        // language.
        root.addView(createSectionTitle(LocaleStrings.get(uiLanguage, "custom") + " · " + DictionaryDatabase.countWords(database.getReadableDatabase(), "custom_words", database.language))); LinearLayout row = createRow();
        EditText input = new EditText(this); input.setSingleLine(); input.setTextSize(16); input.setTextColor(theme.primaryTextColor);
        input.setHintTextColor(theme.secondaryTextColor);
        input.setHint(LocaleStrings.get(uiLanguage, "hint"));
        row.addView(input, new LinearLayout.LayoutParams(0, dp(52), 1));
        Button add = createButton(LocaleStrings.get(uiLanguage, "add")); add.setOnClickListener(new EditTextClickListener(this, input, 1)); row.addView(add, new LinearLayout.LayoutParams(dp(112), dp(52))); root.addView(row);
        Button importButton = createButton(LocaleStrings.get(uiLanguage, "import"));
        importButton.setOnClickListener(new DictionarySettingsClickListener(this, 8)); root.addView(importButton, layoutParams(dp(50), 8));
        root.addView(createText(12, Color.GRAY, LocaleStrings.get(uiLanguage, "import_help")));
        int shown = 0;
        for (String word : database.getCustomWords()) {
            // Case-sensitive substring match; the same post-increment check caps the custom list
            // at 100 rows.
            if (!word.contains(wordFilter)) continue; if (shown++ >= 100) break;
            LinearLayout customRow = createRow(); customRow.addView(createText(16, theme.primaryTextColor, word), new LinearLayout.LayoutParams(0, dp(44), 1));
            Button delete = createButton(LocaleStrings.get(uiLanguage, "delete")); delete.setTextColor(Color.rgb(190, 32, 43));
            delete.setOnClickListener(new DeleteWordClickListener(this, word, 0)); customRow.addView(delete, new LinearLayout.LayoutParams(dp(92), dp(42)));
            root.addView(customRow);
        }
        root.addView(createSectionTitle(LocaleStrings.get(uiLanguage, "learned") + " · " + DictionaryDatabase.countWords(database.getReadableDatabase(), "learned_words", database.language)));
        Button export = createButton(LocaleStrings.get(uiLanguage, "export"));
        // Runs the same learned-word count query again to decide whether export is enabled; with
        // zero learned words the button is disabled and dimmed.
        export.setMinHeight(dp(50)); export.setEnabled(DictionaryDatabase.countWords(database.getReadableDatabase(), "learned_words", database.language) > 0); export.setAlpha(export.isEnabled()?1f:.5f);
        export.setOnClickListener(new DictionarySettingsClickListener(this, 9)); root.addView(export, layoutParams(-2, 4));
        root.addView(createText(12, theme.secondaryTextColor, LocaleStrings.get(uiLanguage, "export_help")), layoutParams(-2, 6));
        // The counter is reset so the learned list gets its own cap of 10 rows. Row order follows
        // the iteration order of the map that getLearnedWords returns.
        shown = 0;
        for (Map.Entry<String, ?> item : database.getLearnedWords().entrySet()) {
            String word = item.getKey();
            if (!word.contains(wordFilter)) continue;
            if (shown++ >= 10) break;
            LinearLayout learnedRow = createRow();
            learnedRow.addView(createText(16, theme.primaryTextColor, word), new LinearLayout.LayoutParams(0, dp(44), 1));
            Button delete = createButton(LocaleStrings.get(uiLanguage, "delete"));
            delete.setOnClickListener(new DeleteWordClickListener(this, word, 1)); learnedRow.addView(delete, new LinearLayout.LayoutParams(dp(92), dp(42)));
            root.addView(learnedRow);
        }
        root.addView(createText(12, theme.secondaryTextColor, LocaleStrings.get(uiLanguage, "list_limit")));
        Button clear = createButton(LocaleStrings.get(uiLanguage, "clear")); clear.setTextColor(Color.rgb(190, 32, 43));
        clear.setOnClickListener(new DictionarySettingsClickListener(this, 10)); root.addView(clear, layoutParams(dp(50), 10));
        root.addView(attributions, layoutParams(-2, 18));
        page.addView(scroller, new LinearLayout.LayoutParams(-1, 0, 1)); AppState.applyInsets(page); page.setAlpha(0f); setContentView(page); page.animate().alpha(1f).setDuration(360).start();
    }
    /**
     * Joins each named asset under a "===== name =====" banner, with a blank line between assets.
     * If any asset fails to read, a toast appears, the current page stays, and no partial text is
     * shown. With no asset names the body is empty.
     */
    public final void showLicensePage(String title, String... assetNames) {
        StringBuilder builder = new StringBuilder();
        try { for (String assetName : assetNames) {
            if (builder.length() > 0) builder.append("\n\n");
            builder.append("===== ").append(assetName).append(" =====\n\n").append(readAsset(assetName));
        } }
        catch (IOException ignored) { Toast.makeText(this, LocaleStrings.get(uiLanguage, "license_error"), Toast.LENGTH_LONG).show(); return; }
        String text = builder.toString();
        LinearLayout page = createHeader(title);
        TextView body = createText(12, theme.primaryTextColor, text); body.setTextIsSelectable(true);
        body.setPadding(dp(18), dp(14), dp(18), dp(30)); ScrollView scroll = new ScrollView(this); scroll.addView(body);
        page.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        showPage(page);
    }

    /**
     * Builds a subpage with a header and a single red button that runs the given action when
     * tapped.
     */
    public final void showActionPage(String title, String label, Runnable action) {
        LinearLayout page = createHeader(title); Button button = createButton(label);
        button.setTextColor(Color.rgb(190, 32, 43)); button.setOnClickListener(new ClickRunnableListener(0, action));
        page.addView(button, layoutParams(dp(56), 22)); showPage(page);
    }
    /**
     * Returns a vertical page that already holds a back button and a bold title; callers append
     * their content and then pass it to showPage.
     */
    public final LinearLayout createHeader(String title) {
        LinearLayout page = new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(dp(18), dp(10), dp(18), dp(30)); page.setBackgroundColor(theme.backgroundColor);
        Button back = createButton("‹  " + LocaleStrings.get(uiLanguage, "back"));
        back.setOnClickListener(new DictionarySettingsClickListener(this, 4)); page.addView(back, layoutParams(dp(50), 0));
        TextView text = createText(24, theme.primaryTextColor, title); text.setTypeface(null, Typeface.BOLD);
        page.addView(text, layoutParams(-2, 18)); return page;
    }
    /**
     * Marking the page as a subpage makes back rebuild the main page instead of finishing the
     * activity.
     */
    public final void showPage(LinearLayout page) {
        showingSubpage = true;
        AppState.applyInsets(page); page.setAlpha(0f); setContentView(page); page.animate().alpha(1f).setDuration(360).start();
    }
    public final TextView createSectionTitle(String value) {
        TextView title = createText(19, theme.primaryTextColor, value); title.setTypeface(null, Typeface.BOLD);
        title.setPadding(0, dp(18), 0, dp(7)); return title;
    }
    /**
     * Minimum width and height are zeroed so the height passed in layoutParams, not the platform
     * default, sets the button size.
     */
    public final Button createButton(String value) {
        Button button = new Button(this); button.setText(value); button.setAllCaps(false);
        button.setTextSize(14); button.setTextColor(theme.primaryTextColor); button.setBackgroundColor(theme.buttonBackground);
        button.setMinHeight(0); button.setMinWidth(0); button.setPadding(dp(8), 0, dp(8), 0);
        return button;
    }
    public final TextView createText(int size, int color, String value) { TextView text = new TextView(this); text.setText(value); text.setTextSize(size); text.setTextColor(color); return text; }
    public final Switch createSwitch(String label, boolean checked) { Switch toggle = new Switch(this); toggle.setText(label); toggle.setTextSize(15); toggle.setTextColor(theme.primaryTextColor); toggle.setChecked(checked); toggle.setGravity(Gravity.CENTER_VERTICAL); return toggle; }
    public final LinearLayout createRow() { LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL); return row; }
    /**
     * Width is always MATCH_PARENT; height is taken as raw pixels or -2 for WRAP_CONTENT, so
     * callers wrap heights in dp() themselves, while topDp is converted here.
     */
    public final LinearLayout.LayoutParams layoutParams(int height, int topDp) { LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, height); params.topMargin = dp(topDp); return params; }
    /**
     * Rounds the scaled value; at density 2.75, dp(18) is 49.5, which rounds to 50 pixels.
     */
    public final int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
}
