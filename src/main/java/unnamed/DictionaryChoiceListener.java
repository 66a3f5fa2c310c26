package unnamed;

import android.content.DialogInterface;

import com.tortano.keyboard.app.DictionarySettingsActivity;

public final class DictionaryChoiceListener implements DialogInterface.OnClickListener 
{
	public final DictionarySettingsActivity activity;
	public final String[] items;

	public DictionaryChoiceListener(DictionarySettingsActivity activity, String[] items) 
	{
		this.activity = activity;
		this.items = items;
	}
	/* opens the chosen dictionary, clears the word filter and goes to the main page */
	@Override
	public final void onClick(DialogInterface dialogInterface, int which) 
	{
		// which is the position of the chosen row in items.
		String dictionary = items[which];
		DictionarySettingsActivity dictionarySettingsActivity = this.activity;
		dictionarySettingsActivity.openDictionary(dictionary);
		// Cleared after opening so that the main page lists the new dictionary unfiltered.
		dictionarySettingsActivity.wordFilter = "";
		dictionarySettingsActivity.showMainPage();
	}
}
