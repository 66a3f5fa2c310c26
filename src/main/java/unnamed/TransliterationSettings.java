/*
 * Holds option flags and two KeyboardLanguage choices, both ENGLISH at first. It also owns the
 * Transliterator that transliterateAll applies to word lists.
 */
package unnamed;

import android.icu.text.Transliterator;
import android.os.Build;

public final class TransliterationSettings {

  public boolean compactOutput;
  public boolean enabled = true;
  public boolean keepDigits;
  public boolean keepSpaces;
  public boolean keepSymbols;
  public boolean lowerCaseOutput;
  public KeyboardLanguage primaryLocale;
  public boolean reversedOutput;
  public KeyboardLanguage secondaryLocale;
  public boolean sortedOutput;
  public final Transliterator transliterator;
  public boolean transliterateEnabled;
  public boolean transliterateOutput;
  public boolean trimOutput;
  public boolean upperCaseOutput;

  public TransliterationSettings() {
    super();
    KeyboardLanguage english = KeyboardLanguage.ENGLISH;
    this.primaryLocale = english;
    this.secondaryLocale = english;
    Transliterator transliterator = null;
    // android.icu.text.Transliterator exists only from API 29, so on older systems, or when
    // creation throws IllegalArgumentException, the field stays null.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      try {
        transliterator = WindowStyleUtils.createSimplifiedToTraditional();
      } catch (IllegalArgumentException e) {
      }
    }
    this.transliterator = transliterator;
  }

  public final String[] transliterateAll(String[] words) {
    // Returns the same array, not a copy, unless the system is API 29 or later,
    // transliterateEnabled and transliterateOutput are both set, a transliterator exists and there
    // is at least one word.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || !this.transliterateEnabled || !this.transliterateOutput || this.transliterator == null || words.length == 0) {
      return words;
    }
    // The clone leaves the caller's array unchanged; each slot is then overwritten from the
    // original word.
    String[] result = words.clone();
    for (int i = 0; i < result.length; i++) {
      result[i] = this.transliterator.transliterate(words[i]);
    }
    return result;
  }
}
