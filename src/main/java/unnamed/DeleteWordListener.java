/*
 * Click handler that asks for confirmation before a dictionary word is removed, keeping the
 * activity, word and entry it needs to build that prompt.
 */
package unnamed;

import android.view.View;

import com.tortano.keyboard.app.DictionarySettingsActivity;

public final class DeleteWordListener implements View.OnClickListener {
    public final CandidateEntry entry;
    public final DictionarySettingsActivity activity;
    public final String word;

    public DeleteWordListener(DictionarySettingsActivity activity, String word, CandidateEntry entry) {
        this.activity = activity;
        this.word = word;
        this.entry = entry;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // The title and the button both use the localized "delete" string in the activity's UI
        // language, and the action page gets a DictionaryAction built from this entry with code 3.
        activity.showActionPage(LocaleStrings.get(activity.uiLanguage, "delete") + " " + this.word + "?", LocaleStrings.get(activity.uiLanguage, "delete"), new DictionaryAction(activity, this.entry, 3));
    }
}
