package com.tortano.keyboard.ime;

import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.icu.text.BreakIterator;
import android.inputmethodservice.InputMethodService;
import android.os.Build;
import android.text.InputType;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import unnamed.Attributes;
import unnamed.BarcodeResultListener;
import unnamed.CandidateDictionary;
import unnamed.CaretTextView;
import unnamed.ChineseDictionary;
import unnamed.ClipboardChangeListener;
import unnamed.ClipboardStatusView;
import unnamed.CountedTimestamp;
import unnamed.DictionaryLearner;
import unnamed.FeedbackBanner;
import unnamed.KeyboardLanguage;
import unnamed.KeyboardSkin;
import unnamed.KeyboardStyler;
import unnamed.LegacyWindowInsetsHelper;
import unnamed.LocaleStrings;
import unnamed.MapFunction;
import unnamed.MessageCodec;
import unnamed.SpellSuggester;
import unnamed.StringArrayFactory;
import unnamed.TextSelection;
import unnamed.TransliterationSettings;
import unnamed.WindowInsetsHelper;
import unnamed.WindowStyleUtils;
import unnamed.AutoSizeButton;
import unnamed.ZhuyinPinyinConverter;

public class TortaNoImeService extends InputMethodService
{
	public FrameLayout candidateFrame;
	public KeyboardStyler dimens;
	public KeyboardSkin settingsStore;
	public ClipboardStatusView candidateBar;

	public CaretTextView composeView;
	public AutoSizeButton activeButton;
	public LinearLayout candidateRow2;
	public HorizontalScrollView candidateScroll3;


	public final TransliterationSettings settings = new TransliterationSettings();

	public boolean composing;

	public boolean allowAutoPair;
	public boolean autoCapitalize;
	public String lastCommittedText = "";
	public SharedPreferences preferences;

	public boolean autoCapPending;

	public final StringBuilder wordBuffer2 = new StringBuilder();

	
	public final StringBuilder correctionBuffer = new StringBuilder();

	public String appName;

	public final StringBuilder inputBuffer = new StringBuilder();
	public final TextSelection bufferWriter = new TextSelection(inputBuffer);
	public final StringBuilder wordBuffer = new StringBuilder();


	public MessageCodec keyPressTracker = new MessageCodec(3);

	public volatile boolean isKeyRepeating;

	public BarcodeResultListener suggestionState = new BarcodeResultListener(0);
	public CandidateDictionary bridge;

	public final LinkedHashMap keyLabels = new LinkedHashMap();

	public final IdentityHashMap accentMap = new IdentityHashMap();
	public final BarcodeResultListener alphabetState = new BarcodeResultListener(11);
	public boolean hasPendingUpdate;
	public final ExecutorService backgroundExecutor;
	public final ClipboardChangeListener clipListener;
	public Button actionButton;

	public String clipboardSource;
	public KeyboardStyler encryptionSettings;
	public FeedbackBanner clipboardHistory;
	public AutoSizeButton emojiKey;
	public AutoSizeButton spaceKey;

	public String committedText;

	public boolean englishSuggestions;

	public String pendingText;
	public String currentPhrase;
	public String lastSuggestion;

	public View currentKeyView;

	public int candidateIndex;

	public long lastEditTime;
	public AutoSizeButton cancelButton;
	public View anchorView;

	public final void layoutActionButtons()
	{
		if (spaceKey == null || !(spaceKey.getParent() instanceof LinearLayout))
		{
			return;
		}

		LinearLayout row = (LinearLayout) spaceKey.getParent();
		int fixedButtonHeight = Math.max(dimens.dpToPx(38), dimens.scaledSize(44));
		// Before the first layout pass the row reports width 0, so the display width minus 8dp is
		// used instead.
		int rowWidth = row.getWidth() > 0 ? row.getWidth()
				: getResources().getDisplayMetrics().widthPixels - dimens.dpToPx(8);
		int availableWidth = rowWidth - row.getPaddingLeft() - row.getPaddingRight();
		Paint uniformLabelPaint = new TextPaint(spaceKey.getPaint());
		uniformLabelPaint.setTextSize(Math.round(TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_SP, 12f, getResources().getDisplayMetrics())));
		int uniformLabelInsets = spaceKey.getCompoundPaddingLeft() + spaceKey.getCompoundPaddingRight()
				+ dimens.dpToPx(4);
		int intrinsicSpaceWidth = Math.max(dimens.computeKeyWidth(),
				(int) Math.ceil(uniformLabelPaint.measureText(spaceKey.getText().toString())) + uniformLabelInsets);
		int intrinsicActionWidth = Math.max(dimens.computeKeyWidth(),
				measureButtonWidth(activeButton, 12));
		int minimumActionWidth = Math.max(dimens.dpToPx(28),
				measureButtonWidth(activeButton, 9));
		int leftButtonCount = 0;
		for (int i = 0; i < row.getChildCount(); i++)
		{
			View child = row.getChildAt(i);
			if (child instanceof Button && child != spaceKey
					&& child != activeButton && child.getVisibility() != View.GONE)
			{
				leftButtonCount++;
			}
		}

		int sideButtonWidth = dimens.computeKeyWidth();
		if (leftButtonCount > 0)
		{
			// The room left after the action and space keys' natural widths is shared among the
			// visible side buttons, held between 28dp and the normal key width. For example,
			// 1000px available, a 200px action key and a 300px space key leave 125px for each of 4
			// side buttons.
			int sharedSideWidth = (availableWidth - intrinsicActionWidth - intrinsicSpaceWidth)
					/ leftButtonCount;
			sideButtonWidth = Math.min(sideButtonWidth,
					Math.max(dimens.dpToPx(28), sharedSideWidth));
		}

		int sideRowWidth = leftButtonCount * sideButtonWidth;
		// The action key is sized before the space key, so it keeps its 12sp label width where
		// possible and never drops below its 9sp label width or 28dp.
		int fixedActionWidth = Math.max(
				minimumActionWidth,
				Math.min(intrinsicActionWidth, availableWidth - sideRowWidth - intrinsicSpaceWidth));
		// The space key gets whatever the side and action keys leave. It is never wider than its
		// natural width and never narrower than 48dp unless its natural width is smaller.
		int fixedSpaceWidth = Math.min(intrinsicSpaceWidth,
				Math.max(dimens.dpToPx(48), availableWidth - sideRowWidth - fixedActionWidth));
		// If the label does not fit at 12sp, it may wrap to two lines. Ellipsizing is turned off,
		// so the label wraps instead of being cut short.
		boolean compactSpaceLabel = uniformLabelPaint.measureText(spaceKey.getText().toString()) > fixedSpaceWidth - uniformLabelInsets;
		spaceKey.setSingleLine(!compactSpaceLabel);
		spaceKey.setMaxLines(compactSpaceLabel ? 2 : 1);
		spaceKey.setHorizontallyScrolling(false);
		spaceKey.setEllipsize(null);

		for (int i = 0; i < row.getChildCount(); i++)
		{
			View child = row.getChildAt(i);
			if (child == spaceKey)
			{
				child.setLayoutParams(createLayoutParams(fixedSpaceWidth, fixedButtonHeight));
			} else if (child == activeButton)
			{
				child.setLayoutParams(createLayoutParams(fixedActionWidth, fixedButtonHeight));
			} else if (child instanceof Button)
			{
				child.setLayoutParams(createLayoutParams(sideButtonWidth, fixedButtonHeight));
			} else
			{
				// Children that are not buttons get width 0 with weight 1, so they take up
				// whatever width the fixed-size keys leave.
				child.setLayoutParams(new LinearLayout.LayoutParams(0, fixedButtonHeight, 1f));
			}
		}
	}

	public final int measureButtonWidth(AutoSizeButton button, int preferredTextSp)
	{
		if (button == null)
		{
			return dimens.computeKeyWidth();
		}

		Paint paint = new TextPaint(button.getPaint());
		paint.setTextSize(Math.round(TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_SP, preferredTextSp, getResources().getDisplayMetrics())));
		int textWidth = (int) Math.ceil(paint.measureText(button.getText().toString()));
		// The width is the label measured at the given sp, plus compound padding and 2dp. A null
		// button falls back to the standard key width.
		return textWidth
				+ button.getCompoundPaddingLeft()
				+ button.getCompoundPaddingRight()
				+ dimens.dpToPx(2);
	}

	public final void applyPanelPadding(LinearLayout panelView, int bottomPaddingPx)
	{
		// The bottom padding is at least 22dp in portrait or 8dp in landscape, and a larger
		// requested inset wins.
		int bottom = Math.max(dimens.dpToPx(isLandscape() ? 8 : 22), bottomPaddingPx);
		int horizontal = dimens.dpToPx(4);
		int body = isLandscape() ? 1 : 2;
		panelView.setPadding(horizontal, dimens.dpToPx(body), dimens.dpToPx(4), bottom);
	}

	public final void learnWord(String attrs, boolean bigram)
	{
		if (!isEnglishLearningEnabled())
		{
			return;
		}

		SpellSuggester dictionary = bridge.getSession(settings.secondaryLocale);
		if (dictionary == null)
		{
			return;
		}

		// Stats are updated while holding the session's lock, so other code locking the same
		// session does not see a half-done update.
		synchronized (dictionary)
		{
			if (dictionary.learnedWordStore == null
					|| !dictionary.learnedWordStore.preferences.getBoolean(
							"english_dictionary_learning", true))
			{
				return;
			}

			String encoded = dictionary.normalize(attrs);
			// Single words are learned only if the dictionary already knows them. Bigram input is
			// learned regardless and weighs 3 instead of 1.
			if (encoded.isEmpty() || !bigram && !dictionary.isKnownWord(encoded))
			{
				return;
			}

			int count = bigram ? 3 : 1;
			dictionary.learnedWordStore.recordLearnedWord(count, encoded);
			CountedTimestamp before = (CountedTimestamp)dictionary.learnedStats.get(encoded);
			// Learned counts are capped at 10000.
			int newCount = before != null ? Math.min(10000, before.count + count) : count;
			dictionary.learnedStats.put(encoded, new CountedTimestamp(newCount, System.currentTimeMillis()));
		}
	}

	public final void applyWindowStyle()
	{
		if (getWindow() == null)
		{
			return;
		}

		Window window = getWindow().getWindow();
		KeyboardSkin style = settingsStore;
		if (window == null || style == null)
		{
			return;
		}

		int background = style.backgroundColor;
		window.setBackgroundDrawable(new ColorDrawable(background));
		window.setNavigationBarColor(background);

		window.getDecorView();
		// The light status bar is used for every theme except "dark".
		boolean lightStatusBar = !"dark".equals(style.themeName);

		(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
				? new WindowInsetsHelper(window)
				: new LegacyWindowInsetsHelper(window)).setLightStatusBar(lightStatusBar);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
		{
			WindowStyleUtils.disableNavigationBarContrast(window);
		}

	}
	public final void learnCommittedText(String committed)
	{
		if (!isEnglishLearningEnabled() || committed == null || committed.isEmpty())
		{
			return;
		}

		ChineseDictionary wdb = getDictionarySession();
		DictionaryLearner learner = wdb.settings;
		String script = scriptCode();

		if (!settings.sortedOutput && isT9Mode())
		{
			String rawCode = wordBuffer.toString();
			if (committed.isEmpty())
			{
				return;
			}

			String code = LocaleStrings.toKeypadDigits(rawCode);
			if (code.isEmpty())
			{
				return;
			}

			// The T9 key keeps only the digits 2 to 9, so any other characters in the code do not
			// change the usage key.
			String numericT9 = code.replaceAll("[^2-9]", "");

			learner.recordUsage(script, "t9:" + numericT9, committed);

			String committedBoundary = wdb.autoSegment(script, rawCode, committed);
			String committedWord = LocaleStrings.toLetters(committedBoundary);
			// Phrase learning needs a segmented word made only of a to z that still matches the
			// typed code. Otherwise only the T9 usage is kept.
			if (!committedWord.matches("[a-z]+") || !LocaleStrings.matchesCode(rawCode, committedBoundary))
			{
				return;
			}

			wdb.recordLearned(script, committedWord, committed);
			learner.recordUsage(script, "phrase:" + committedWord, committed);
			return;
		}

		// Derive the pinyin code from the Zhuyin buffer when active.
		String rawCode = committedText.isEmpty()
				? (settings.sortedOutput
						? ZhuyinPinyinConverter.zhuyinToPinyin(wordBuffer.toString()).replace("'", "")
						: wordBuffer.toString())
				: committedText;
		if (committed.isEmpty())
		{
			return;
		}

		String code = LocaleStrings.normalizeInput(rawCode);
		// If there is no apostrophe, lastIndexOf returns -1 and tail is 0, so the whole code is
		// converted to keypad digits. For "ni'hao", tail is 3: "ni'" stays as letters and only
		// "hao" is converted.
		int tail = code.lastIndexOf('\'') + 1;// position just after the last apostrophe
		String word = LocaleStrings.toLetters(code);
		String code2 = LocaleStrings.toKeypadDigits(code);

		wdb.recordLearned(script, word, committed);
		learner.recordUsage(script, "t9:" + code2.replaceAll("[^2-9]", ""), committed);

		String committedCode = code.substring(0, tail).concat(LocaleStrings.toKeypadDigits(code.substring(tail)));
		String committedBoundary = wdb.autoSegment(script, committedCode, committed);
		String committedWord = LocaleStrings.toLetters(committedBoundary);
		if (committedWord.matches("[a-z]+") && LocaleStrings.matchesCode(committedCode, committedBoundary))
		{
			// The plain word was already recorded, so it is recorded again only when segmentation
			// produced a different word.
			if (!committedWord.equals(word))
			{
				wdb.recordLearned(script, committedWord, committed);
			}
			learner.recordUsage(script, "phrase:" + committedWord, committed);
		}
	}

	public final void updateAutoCapState()
	{
		if (settings.transliterateEnabled || settings.secondaryLocale.rightToLeft || 
				settings.secondaryLocale == KeyboardLanguage.KOREAN || settings.trimOutput)
		{
			return;
		}
		if(autoCapPending) return;

		CharSequence before = ((StringBuilder) bufferWriter.content).subSequence(0, bufferWriter.cursorOffset());
		if (encryptionSettings.compact)
		{
			InputConnection input = getCurrentInputConnection();
			if (input == null)
			{
				return;
			}

			// In compact mode the editor's text is read, up to 8192 chars before the cursor,
			// instead of the local buffer.
			before = input.getTextBeforeCursor(8_192, 0);
			if (before == null)
			{
				return;
			}
		}

		// A sentence starts at empty text, after a line break, or after a terminator followed by spaces.
		boolean sentenceStart = false;
		if (englishSuggestions)
		{
			EditorInfo editor = getCurrentInputEditorInfo();
			if (editor == null || (editor.inputType & InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS) == 0)
			{
				if (before == null || before.length() == 0)
				{
					sentenceStart = true;
				} else
				{
					int i = before.length();
					boolean afterWhitespace = false;
					boolean lineBreak = false;

					while (i > 0)
					{
						int cp = Character.codePointBefore(before, i);
						if (!Character.isWhitespace(cp))
						{
							break;
						}
						if (cp == '\n' || cp == '\r')
						{
							lineBreak = true;
							break;
						}
						i -= Character.charCount(cp);
						afterWhitespace = true;
					}

					if (lineBreak)
					{
						sentenceStart = true;
					} else if (afterWhitespace && i != 0)
					{
						// Closing quotes and brackets after a terminator are skipped. For example,
						// with `Hi!" ` the space and the quote are passed over, the '!' is found,
						// and the sentence-start state is set.
						while (i > 0)
						{
							int cp = Character.codePointBefore(before, i);
							if ("\"'\u2019\u201d\u00bb)]}".indexOf(cp) < 0)
							{
								break;
							}
							i -= Character.charCount(cp);
						}

						if (i != 0)
						{
							int cp = Character.codePointBefore(before, i);
							sentenceStart = cp == '.' || cp == '?' || cp == '!' || cp == '\u3002' 
									|| cp == '\uff1f' || cp == '\uff01' || cp == '\u061f' || cp == '\u2026';
						}
					}
				}
			}
		}

		// Key labels are refreshed only when the state actually changes.
		if (settings.compactOutput != sentenceStart)
		{
			settings.compactOutput = sentenceStart;
			refreshKeyLabels();
		}
	}

	public final void handleBackspace(boolean longPress)
	{
		clearPendingStrings();
		dismissOverlay();
		autoCapPending = false;
		if (!hasTypedText() && !canShowSuggestions()){autoCapitalize = false;}
		InputConnection input = getCurrentInputConnection();
		CharSequence selected = input == null ? null : input.getSelectedText(0);
		StringBuilder english = wordBuffer2;
		StringBuilder korean = correctionBuffer;

		// A selection in the editor is deleted, and all composition buffers are cleared along with
		// it.
		if (!longPress && (encryptionSettings.compact || !autoCapitalize)
				&& selected != null && selected.length() > 0)
		{
			deleteCharBeforeCursor();
			english.setLength(0);
			alphabetState.reset();
			korean.setLength(0);
			updateComposition();
			return;
		}

		if (!encryptionSettings.compact && bufferWriter.hasSelection())
		{
			bufferWriter.replaceSelection("");
			sendBufferedText();
		} else if (wordBuffer.length() > 0)
		{
			String previous;
			BarcodeResultListener suggestionState;
			String code;
			String remapped;

			suggestionState = this.suggestionState;
			code = wordBuffer.toString();
			suggestionState.push(code);
			remapped = code;
			previous = code;
			if(!code.isEmpty())
			{
				remapped = code.substring(0, code.length() - 1);

				// If an entry is stored for the shortened code, it replaces that code. Without
				// one, the last character is simply dropped.
				remapped = (String) ((LinkedHashMap) suggestionState.key).remove(remapped);

				if(remapped == null)
				{
					remapped = previous.substring(0, previous.length() - 1);
				}
					
				suggestionState.push(remapped);
			}
			
			wordBuffer.setLength(0);
			wordBuffer.append(remapped);
			committedText = "";
		} else if (!settings.transliterateEnabled && settings.secondaryLocale == KeyboardLanguage.KOREAN
				&& english.length() > 0)
		{
			if (korean.length() == 0)
			{
				korean.append(LocaleStrings.decomposeHangul(english));
			}

			String before0 =english.toString();
			// The last code point of the decomposed jamo buffer is removed and the rest
			// recomposed, so one backspace undoes one jamo, not a whole syllable.
			korean.delete(Character.offsetByCodePoints(korean, korean.length(), -1), korean.length());

			commitComposition(before0, LocaleStrings.composeHangul(korean));
		} else if (!encryptionSettings.compact && (inputBuffer.length() > 0 || autoCapitalize || longPress))
		{
			StringBuilder content = (StringBuilder) bufferWriter.content;
			if (bufferWriter.hasSelection())
			{
				bufferWriter.replaceSelection("");
			} else
			{
				int end = bufferWriter.clampOffset(bufferWriter.selectionEnd);
				if (end != 0)
				{
					// Deletion goes by grapheme cluster, so an emoji or a letter with combining
					// marks is removed as one unit.
					BreakIterator iterator = BreakIterator.getCharacterInstance(java.util.Locale.ROOT);
					iterator.setText(((StringBuilder) bufferWriter.content).toString());
					int start = iterator.preceding(end);
					content.delete(start, end);
					// When the caret ends up at the end of the content, it is stored as -1 for
					// both selection ends.
					int caret = start == content.length() ? -1 : start;
					bufferWriter.selectionEnd = caret;
					bufferWriter.selectionStart = caret;
				}
			}

			sendBufferedText();
		} else if (!longPress)
		{
			deleteCharBeforeCursor();
			if (english.length() > 0)
			{
				english.deleteCharAt(english.length() - 1);
			}
		}

		updateComposition();
	}

	public final void handleTypedText(String text)
	{
		clearPendingStrings();
		dismissOverlay();
		clearInputState();
		// In transliteration mode without sorted output, an apostrophe commits the current word
		// and is not typed.
		if (settings.transliterateEnabled && !settings.sortedOutput && isApostrophe(text))
		{
			commitWord();
			return;
		}

		StringBuilder english = wordBuffer2;
		if (!settings.transliterateEnabled && settings.secondaryLocale == KeyboardLanguage.KOREAN)
		{
			correctionBuffer.append(text);
			commitComposition(english.toString(), LocaleStrings.composeHangul(correctionBuffer));
			composing = true;
		} else if (encryptionSettings.compact)
		{
			if (settings.transliterateEnabled)
			{
				// Lowercasing uses Locale.ROOT so the result does not depend on the device
				// locale's casing rules.
				wordBuffer.append(text.toLowerCase(java.util.Locale.ROOT));
			} else
			{
				appendTypedText(text);
				english.append(text);
				composing = true;
			}
		} else if (settings.transliterateEnabled)
		{
			wordBuffer.append(text.toLowerCase(java.util.Locale.ROOT));
		} else
		{
			bufferWriter.replaceSelection(text);
			english.append(text);
			composing = true;
		}

		requestDictionaryLoad();
		// Typing a character ends the sentence-start state unless trimOutput is set.
		if (settings.compactOutput && !settings.trimOutput)
		{
			settings.compactOutput = false;
			refreshKeyLabels();
		}
		
		if(!settings.trimOutput) autoCapPending = false;

		updateComposition();
	}

	public final void updateSuggestionRowVisibility()
	{
		if (candidateScroll3 == null)
		{
			return;
		}

		if (!canShowSuggestions() && (settings.reversedOutput || (!(settings.transliterateEnabled) && !isCompositionMode())))
		{
			// GONE collapses the row. INVISIBLE below keeps its space, so the keyboard does not
			// change height while the row is empty.
			candidateScroll3.setVisibility(View.GONE);
			return;
		}

		boolean restoreSuggestionRow = true;
		if (!canShowSuggestions())
		{
			boolean hasText = inputBuffer.length() > 0 || wordBuffer.length() > 0;
			if (settings.transliterateEnabled)
			{
				restoreSuggestionRow = hasText;
			} else if (!isCompositionMode()
					|| !hasText && (!encryptionSettings.compact || wordBuffer2.length() <= 0))
			{
				restoreSuggestionRow = false;
			}
		}

		candidateScroll3.setVisibility(restoreSuggestionRow ? View.VISIBLE : View.INVISIBLE);
		if (restoreSuggestionRow)
		{
			// While the suggestion row is showing, the banner is hidden: its pending hide and
			// animation are cancelled, and its alpha is reset to full.
			FeedbackBanner banner = clipboardHistory;
			if (banner != null)
			{
				banner.handler.removeCallbacks(banner.hideRunnable);
				View bannerView = banner.view;
				bannerView.animate().cancel();
				bannerView.setAlpha(1f);
				bannerView.setVisibility(View.GONE);
			}
		}
	}

	public final String[] suggestionsForDisplay()
	{
		if (hasCommitCandidates())
		{
			return (String[]) getSuggestions().stream().map(new MapFunction(9)).toArray(new StringArrayFactory(1));
		} else
		{
			return getFallbackSuggestions();
		}
	}

	public final void handleCandidateTap(AutoSizeButton button, String text)
	{
		BarcodeResultListener state = alphabetState;
		if (isCompositionMode() && accentMap.containsKey(button))
		{
			Attributes selected = (Attributes) accentMap.get(button);
			Locale locale = java.util.Locale.forLanguageTag(settings.secondaryLocale.code);
			String prefix = wordBuffer2.toString().toLowerCase(locale);
			String suffix = text.toLowerCase(locale);
			Map values = selected.values;
			ArrayList keyHistory = (ArrayList) state.history;
			if (!((String) state.key).startsWith(prefix))
			{
				state.reset();
			}

			// The history is trimmed or padded with empty maps to exactly the prefix length, so
			// the tapped suffix's entry lands at the prefix's position. For example, prefix "ca"
			// plus tap "fé" appends at index 2 and makes the key "café".
			while (keyHistory.size() > prefix.length())
			{
				keyHistory.remove(keyHistory.size() - 1);
			}

			while (keyHistory.size() < prefix.length())
			{
				keyHistory.add(Collections.emptyMap());
			}

			Map suffixValues = new HashMap(values);
			suffixValues.put(suffix, 0.0D);
			keyHistory.add(suffixValues);
			state.key = prefix + suffix;
			// Keys longer than 40 chars discard all accent history.
			if (((String) state.key).length() > 40)
			{
				state.reset();
			}

			// The button's alternatives are used up once, so a second tap on it does not add them
			// again.
			selected.values = Collections.emptyMap();
		} else
		{
			state.reset();
		}

		handleTypedText(text);
	}
}
