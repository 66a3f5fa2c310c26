package unnamed;

import android.widget.CompoundButton;

import com.tortano.keyboard.app.DictionarySettingsActivity;

/**
 * Dictionary settings switches: kind 0 stores whether suggestions are shown, kind 1 whether typed
 * words are learned.
 */
public final class SwitchCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final DictionarySettingsActivity activity;
    public final int kind;

    public SwitchCheckListener(DictionarySettingsActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean checked) {
        activity.settings.edit().putBoolean(kind == 0 ? "english_dictionary_suggestions" : "english_dictionary_learning", checked).apply();
    }
}
