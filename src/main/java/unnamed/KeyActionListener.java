/*
 * Handles a click on a keyboard control by branching on the integer type fixed at construction and
 * applying the stored text to the input service. Most types forward the text as a typed key. Type
 * 5 switches and saves the keyboard skin, and type 6 appends text to the Chinese composition
 * buffer. Type 8 either commits the current word or, for digits 2 to 9, extends the composition by
 * re-segmenting its trailing T9 digits against the dictionary. All branches work on state shared
 * through the service, such as its settings, buffer and committed text.
 */
package unnamed;

import android.content.Context;
import android.view.View;

import com.tortano.keyboard.ime.TortaNoImeService;

import java.util.Iterator;
import java.util.LinkedHashMap;

public final class KeyActionListener implements View.OnClickListener {
    public final int type;
    public final TortaNoImeService service;
    public final String text;

    public KeyActionListener(TortaNoImeService service, String text, int type) {
        this.type = type;
        this.service = service;
        this.text = text;
    }

    @Override
    public final void onClick(View view) {
        // Types 0 to 4, 7, 9 and any unlisted value all end in the same onKeyTyped call.
        switch (this.type) {
            case 0:
                this.service.onKeyTyped(text);
                return;
            case 1:
                this.service.onKeyTyped(text);
                return;
            case 2:
                this.service.onKeyTyped(text);
                return;
            case 3:
                this.service.onKeyTyped(text);
                return;
            case 4:
                this.service.onKeyTyped(text);
                return;
            case 5: {
                TransliterationSettings settings = service.settings;
                String value = LocaleStrings.normalizeSkin(text);
                // Choosing the skin that is already stored only shows a message, and nothing is
                // saved or rebuilt.
                if (value.equals(LocaleStrings.storedTheme(service))) {
                    service.showFeedback(LocaleStrings.get(settings, "appearance_already", service.themeLabel(value)));
                } else {
                    // The normalized name is written to shared preferences, and apply() writes it
                    // asynchronously.
                    service.getSharedPreferences("murmurkeyboard_settings", Context.MODE_PRIVATE).edit()
                            .putString("keyboard_skin_v1", LocaleStrings.normalizeSkin(value)).apply();
                    service.themeTag = value;
                    // currentSkin is assigned first because the following lines copy it into
                    // dimens and the banner.
                    service.currentSkin = LocaleStrings.loadSkin(service, value);
                    service.dimens.theme = service.currentSkin;
                    service.rebuildKeyboard();
                    service.dimens.applyStyle(service.inputViewRoot);
                    FeedbackBanner banner = service.feedbackBanner;
                    // Without a feedback banner, only its restyling is skipped.
                    if (banner != null) {
                        banner.applySkin(service.currentSkin);
                    }
                    service.updateActiveKeyButton();
                    service.refreshSkinViews();
                    service.updateEncryptionToggle();
                    service.showFeedback(LocaleStrings.get(settings, "appearance_selected", service.themeLabel(value)));
                }
                // Both outcomes end by showing the settings panel again.
                service.showSettingsPanel();
                return;
            }
            case 6: {
                service.hideOverlays();
                TransliterationSettings settings = service.settings;
                // Overlays are hidden even when transliteration or sorted output is off, and in
                // that case the text is dropped.
                if (!settings.transliterateEnabled || !settings.sortedOutput) return;
                service.clearLatinComposition();
                service.chineseBuffer.append(text);
                service.updateComposition();
                return;
            }
            case 7:
                this.service.onKeyTyped(text);
                return;
            case 8: {
                String key = this.text;
                // Key "1" commits the current word instead of acting as a digit.
                if ("1".equals(key)) {
                    service.commitWord();
                } else {
                    service.hideOverlays();
                    service.clearLatinComposition();
                    // Digits are handled only in English mixed transliteration mode; any other key
                    // or mode ends after the overlays and the Latin composition are cleared.
                    if (service.settings.transliterateEnabled && service.isEnglishMixedMode()
                            && key.length() == 1 && key.charAt(0) >= '2' && key.charAt(0) <= '9') {
                        ChineseDictionary dictionary = service.getDictionarySession();
                        String script = service.chineseScriptCode();
                        BarcodeResultListener state = service.suggestionState;
                        String buffer = service.chineseBuffer.toString();
                        String preceding = service.committedText;
                        char digit = key.charAt(0);
                        // Split the digits after the last separator at the longest known syllable
                        resolve:
                        if (digit >= '2' && digit <= '9') {
                            // Records the buffer as it was before this keystroke in the suggestion
                            // state.
                            state.push(buffer);
                            // Everything up to and including the last apostrophe is settled. With
                            // no apostrophe, lastIndexOf gives -1, so separator is 0 and the whole
                            // buffer is the tail.
                            int separator = buffer.lastIndexOf('\'') + 1;
                            String settled = buffer.substring(0, separator);
                            String tailDigits = PinyinUtils.toT9Digits(buffer.substring(separator));
                            String digits = tailDigits + digit;
                            // Re-segmentation runs only when a T9 database exists, earlier tail
                            // digits exist and the extended digit string has no spellings;
                            // otherwise the digit is just appended.
                            if (dictionary.t9Database != null && !tailDigits.isEmpty()
                                    && dictionary.lookupSpellings(script, digits).length <= 0) {
                                // The hint is the part of the previously committed text past the
                                // settled prefix, kept only if it maps to the same digits;
                                // otherwise the first spelling of the old tail is used.
                                String hint = preceding.startsWith(settled) ? preceding.substring(separator) : "";
                                if (!PinyinUtils.toT9Digits(hint).equals(tailDigits)) {
                                    String[] spellings = dictionary.lookupSpellings(script, tailDigits);
                                    hint = spellings.length == 0 ? "" : spellings[0];
                                }
                                // The longest digit prefix, capped at 64, is tried first, and the
                                // prefix shrinks by one until a valid spelling is found.
                                int matchLength = Math.min(tailDigits.length(), 64);
                                while (matchLength > 0) {
                                    String digitPrefix = tailDigits.substring(0, matchLength);
                                    String hintPrefix = hint.length() >= matchLength ? hint.substring(0, matchLength) : "";
                                    WordCounter result = new WordCounter();
                                    WordCounter indexed = (WordCounter) dictionary.t9WordIndex.get(digitPrefix);
                                    // Candidates come from the in-memory index and from the
                                    // database, both at weight 10000000, plus learned words offset
                                    // by 200000000.
                                    if (indexed != null) result.mergeFrom(indexed, 10000000);
                                    // The database is used under the dictionary's state lock, and
                                    // its null check is repeated inside the lock.
                                    synchronized (dictionary.stateLock) {
                                        if (dictionary.t9Database != null) {
                                            dictionary.addTopSyllables("t9 = ?", new String[]{digitPrefix}, 10000000, result);
                                        }
                                    }
                                    Iterator<CandidateEntry> learned = dictionary.learner.lookupWords(script, digitPrefix, true).iterator();
                                    while (learned.hasNext()) {
                                        CandidateEntry entry = learned.next();
                                        result.addCount(entry.count + 200000000, entry.text);
                                    }
                                    String[] candidates = dictionary.mergeLearned(script, "spelling:" + digitPrefix, result.topWords());
                                    String spelling = candidates.length == 0 ? "" : candidates[0];
                                    for (String other : candidates) {
                                        // A candidate equal to the hint prefix takes the place of
                                        // the top-ranked candidate.
                                        if (other.equals(hintPrefix)) {
                                            spelling = other;
                                            break;
                                        }
                                    }
                                    // Only lowercase letters that encode exactly this prefix are
                                    // accepted. Example: tail "946" plus digit "3" has no
                                    // spellings; if prefix "94" gives "xi", the buffer becomes
                                    // settled + "xi'" + "63".
                                    if (spelling.matches("[a-z]+") && PinyinUtils.toT9Digits(spelling).equals(digitPrefix)) {
                                        String segmented = settled + spelling + "'";
                                        ((LinkedHashMap) state.primary).put(segmented, settled + digitPrefix);
                                        buffer = segmented + digits.substring(matchLength);
                                        // Leaving the resolve block skips the fallback below.
                                        break resolve;
                                    }
                                    matchLength--;
                                }
                            }
                            // Fallback, used when no prefix matched or no re-segmentation was
                            // tried: the new digit is appended to the raw tail digits.
                            buffer = settled + digits;
                        }
                        // The buffer contents are replaced, and committed text is cleared, so a
                        // later digit gets only an empty hint from it.
                        service.chineseBuffer.setLength(0);
                        service.chineseBuffer.append(buffer);
                        service.committedText = "";
                        service.updateComposition();
                    }
                }
                return;
            }
            case 9:
                this.service.onKeyTyped(text);
                return;
            default:
                this.service.onKeyTyped(text);
                return;
        }
    }
}
