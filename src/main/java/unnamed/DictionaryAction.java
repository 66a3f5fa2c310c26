package unnamed;

import com.tortano.keyboard.app.DictionarySettingsActivity;

/**
 * Confirmed action of the dictionary settings screen, chosen by kind. 3: deletes one learned
 * Chinese entry (its count and its "@last:" time) and shows the main page again.
 */
public final class DictionaryAction implements Runnable {
    public final DictionarySettingsActivity activity;
    public final CandidateEntry entry;
    public final int kind;

    public DictionaryAction(DictionarySettingsActivity activity, CandidateEntry entry, int kind) {
        this.activity = activity;
        this.entry = entry;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 3:
                activity.chineseDictionary.learnedPrefs.edit()
                        .remove(entry.key).remove("@last:" + entry.key).apply();
                // Cached candidate lists are dropped once learned data changes.
                DictionaryLearner.changeCounter.incrementAndGet();
                activity.showMainPage();
                return;
        }
    }
}
