/*
 * Shows a confirmation page before a dictionary word is deleted. The prompt is the localized
 * "delete" label followed by the word and a question mark. The same label is used for the action,
 * which runs a WordDeleteTask for this activity and word.
 */
package unnamed;

import android.view.View;

import com.tortano.keyboard.app.DictionarySettingsActivity;

// Delete control on a dictionary entry: asks for confirmation before the word is deleted.
public final class DeleteWordClickListener implements View.OnClickListener {
    public final int kind;
    public final DictionarySettingsActivity activity;
    public final String word;

    public DeleteWordClickListener(DictionarySettingsActivity activity, String word, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.word = word;
    }

    @Override
    public final void onClick(View view) {
        // The two branches differ only in the kind passed on. Kind 0 passes 0, and any other value
        // passes 1. For example, kind 5 falls to the default branch and gives
        // WordDeleteTask(activity, word, 1).
        switch (kind) {
            case 0: {
                // The label is looked up in the activity's uiLanguage. For the word "cat", the
                // prompt reads "<label> cat?".
                String label = LocaleStrings.get(this.activity.uiLanguage, "delete");
                this.activity.showActionPage(
                        LocaleStrings.get(this.activity.uiLanguage, "delete") + " " + word + "?",
                        label,
                        new WordDeleteTask(activity, word, 0)
                );
                return;
            }
            default: {
                String label = LocaleStrings.get(this.activity.uiLanguage, "delete");
                this.activity.showActionPage(
                        LocaleStrings.get(this.activity.uiLanguage, "delete") + " " + word + "?",
                        label,
                        new WordDeleteTask(activity, word, 1)
                );
                return;
            }
        }
    }
}
