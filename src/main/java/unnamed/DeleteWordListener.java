package unnamed;

import android.view.View;

import com.tortano.keyboard.app.DictionarySettingsActivity;

/**
 * Click handler that opens a confirmation page for deleting one word.
 */
public final class DeleteWordListener implements View.OnClickListener {
    public final CandidateEntry entry;
    public final DictionarySettingsActivity activity;
    public final String word;

    public DeleteWordListener(DictionarySettingsActivity dictionarysettingsactivity, String s, CandidateEntry candidateentry) {
        this.activity = dictionarysettingsactivity;
        this.word = s;
        this.entry = candidateentry;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        DictionarySettingsActivity dictionarysettingsactivity = this.activity;
        // Title is the localized delete label, the word and "?"; the DictionaryAction built with
        // code 3 carries the entry.
        dictionarysettingsactivity.showActionPage(LocaleStrings.get(dictionarysettingsactivity.uiLanguage, "delete") + " " + this.word + "?", LocaleStrings.get(dictionarysettingsactivity.uiLanguage, "delete"), new DictionaryAction(dictionarysettingsactivity, this.entry, 3));
    }
}
