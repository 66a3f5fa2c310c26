package com.tortano.keyboard.ime;
import android.content.SharedPreferences;
import android.inputmethodservice.InputMethodService;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputConnection;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import unnamed.ConnectRunnable;
import unnamed.MultiModeClickListener;
import unnamed.LocaleStrings;
import unnamed.ClipboardStatusView;
import unnamed.CandidateDictionary;
import unnamed.KeyboardStyler;
import unnamed.InputReadyCondition;
import unnamed.TransliterationSettings;
import unnamed.PairingController;
import unnamed.CaretTextView;
import unnamed.ApostropheWords;
import unnamed.UuidLabel;
import unnamed.PlaceDictionary;
import unnamed.TextSelection;
import unnamed.MapFunction;
import unnamed.WordLists;
import unnamed.BarcodeResultListener;
import unnamed.ClipboardChangeListener;
import unnamed.MessageCodec;
import unnamed.MinMaxOperator;
import unnamed.EntryWeightFunction;
import unnamed.FeedbackBanner;
import unnamed.Suggestion;
import unnamed.KeyActionListener;
import unnamed.WordScorer;
import unnamed.ChineseDictionary;
import unnamed.AutoSizeButton;
import unnamed.KeyboardLanguage;
import unnamed.IntKeyExtractor;
import unnamed.KeyboardSkin;

public class TortaNoImeService extends InputMethodService {

    public ClipboardStatusView candidateBar;
    public ScrollView candidateScroll2;
    public FeedbackBanner clipboardHistory;
    public CaretTextView composeView;
    public LinearLayout candidateRow3;
    public PairingController activeKeyHolder;

    public AutoSizeButton activeButton;
    public KeyboardStyler dimens;
    public SharedPreferences preferences;


    public Button actionButton;

    public HorizontalScrollView candidateScroll3;
    public FrameLayout candidateContainer;
    public boolean handlingKey;

    public final StringBuilder inputBuffer = new StringBuilder();
    public final TextSelection bufferWriter = new TextSelection(inputBuffer);
    public boolean composing;
    public final StringBuilder composingText = new StringBuilder();
    public final StringBuilder wordBuffer2 = new StringBuilder();
    public final StringBuilder correctionBuffer = new StringBuilder();

    public boolean autoCapitalize;
    public boolean hapticEnabled;

    public String lastCommittedText;
    public String pendingText;
    public String clipboardText;

    public String clipboardSource;
    public String appName;
    public UUID sessionId;
    public final ClipboardChangeListener clipListener;
    public View anchorView;
    public AutoSizeButton cancelButton;

    public boolean dictionaryLoadEnabled;

    public String lastCandidate;
    public boolean autoCapPending;

    public CandidateDictionary bridge;

    public final TransliterationSettings settings = new TransliterationSettings();
    public MessageCodec keyPressTracker = new MessageCodec(3);
    public BarcodeResultListener suggestionState = new BarcodeResultListener(0);
    public final BarcodeResultListener alphabetState = new BarcodeResultListener(11);

    public KeyboardStyler encryptionSettings;

    public final LinkedHashMap lruCache = new LinkedHashMap<>(4, 0.75F, true);


    public String committedText;

    public FrameLayout candidateFrame;

    public String displayText;

    public final String getDurationLabel(String duration) {
        if ("5m".equals(duration)) return LocaleStrings.getString(settings,"5_min");
        if ("15m".equals(duration)) return LocaleStrings.getString(settings,"15_min");
        if ("1h".equals(duration)) return LocaleStrings.getString(settings,"1_hour");
        if ("2h".equals(duration)) return LocaleStrings.getString(settings,"2_hours");
        if ("24h".equals(duration)) return LocaleStrings.getString(settings,"24_hours");
        return duration;
    }

    public final void updateCandidateBar() {
        if (candidateRow3 == null) return;
        final String compose = composingText.toString();
        final String base = keyPressTracker.resolveKey(compose);
        final boolean explicitSyllableBreak = compose.endsWith("'");
        final String renderedCompose = explicitSyllableBreak
                ? compose.substring(0, compose.length() - 1)
                : compose;
        final int stateVersion = renderedCompose.length();
        final int activeStart = stateVersion == 0
                ? 0
                : compose.lastIndexOf('\'', stateVersion - 1) + 1;
        final String typedPrefix;
        final String typedSyllable;
        final String typedSuffix;
        if (stateVersion <= base.length()) {
            typedPrefix = compose;
            typedSyllable = "";
            typedSuffix = "";
        } else {
            typedPrefix = compose.substring(0, activeStart);
            typedSyllable = compose.substring(activeStart, stateVersion);
            typedSuffix = compose.substring(stateVersion);
        }
        final String curSyllable = LocaleStrings.normalizeSyllable(typedSyllable);
        final ChineseDictionary session = getDictionarySession();
        final String[] spellings = curSyllable.isEmpty()
                ? new String[0]
                : session.getSpellings(scriptCode(), curSyllable);

        final String romanizedCompose = curSyllable.isEmpty() || spellings.length != 0
                ? ""
                : buildRomanizedText();
        final String displaySnapshot = new StringBuilder(compose)
                .append('\u0000').append(committedText)
                .append('\u0000').append(scriptCode())
                .append('\u0000').append(romanizedCompose)
                .append('\u0000').append(String.join("\u0000", spellings))
                .toString();
        if (displaySnapshot.equals(displayText)) return;
        displayText = displaySnapshot;

        TextView romanizedView;
        if (curSyllable.isEmpty()) {
            int ic = 0;
            if (!compose.isEmpty()) {
                romanizedView = createCandidateView(
                        ic++,
                        false,
                        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT)
                );
                setTextIfChanged(romanizedView, compose);
                dimens.styleTextView(romanizedView, 14);
                romanizedView.setMinHeight(dimens.scaledSize(48));
            }
            final String[] punctuation = compose.isEmpty()
                    ? new String[]{"？", "！", "……", "～"}
                    : new String[0];
            for (final String symbol : punctuation) {
                final Button button = (Button) createCandidateView(
                        ic++,
                        true,
                        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT)
                );
                setTextIfChanged(button, symbol);
                if (button.isSelected()) {
                    button.setSelected(false);
                    dimens.applyHighlight(button, false, 12);
                }
                dimens.styleTextView(button, dimens.compact ? 18 : 23);
                button.setMinHeight(dimens.scaledSize(48));
                button.setContentDescription("Insert " + symbol);
                button.setOnClickListener(new KeyActionListener(this, symbol, 9));
            }
            removeViewsFrom(candidateRow3, ic);
            return;
        }
        if (spellings.length == 0) {
            TextView emptyState = createCandidateView(0, false,
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
            setTextIfChanged(emptyState, romanizedCompose);
            dimens.styleTextView(emptyState, 14);
            emptyState.setMinHeight(dimens.scaledSize(48));
            removeViewsFrom(candidateRow3, 1);
            return;
        }

        Button spellingView;
        int ic = 0;
        for (final String spelling : spellings) {
            final String spellingText = typedPrefix + spelling;
            spellingView = (Button) createCandidateView(ic++,
                    true,
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
            setTextIfChanged(spellingView, spellingText);
            dimens.styleTextView(spellingView, 14);
            spellingView.setMinHeight(dimens.scaledSize(48));
            spellingView.setContentDescription("Use Pinyin spelling " + spellingText);
            final boolean selected = committedText.equals(spellingText)
                    || (!typedSuffix.isEmpty() && typedSyllable.equals(spelling));
            if (spellingView.isSelected() != selected) {
                spellingView.setSelected(selected);
                dimens.applyHighlight(spellingView, selected, 12);
            }
            spellingView.setOnClickListener(
                    new MultiModeClickListener(this, typedPrefix, spelling, session, curSyllable, 1));
        }

        // Pad the row with empty placeholders up to four slots.
        int totalSlots = Math.max(ic, 4);
        for (; ic < 4; ic++) {
            romanizedView = createCandidateView(ic, false, candidateLayoutParams());
            setTextIfChanged(romanizedView, "");
            romanizedView.setMinHeight(0);
            romanizedView.setPadding(0, 0, 0, 0);

        }
        removeViewsFrom(candidateRow3, totalSlots);
    }

    public final void selectCandidate(int index) {
        dismissOverlay();
        if (isClipboardPanelShown()) {
            if (index == 0) {
                bufferWriter.insert(clipboardText);
                clipboardText = "";
                updateComposition();
            }
            return;
        }
        if (hasCommitCandidates()) {
            ArrayList candidates = getCommitCandidates();
            if (index >= 0 && index < candidates.size()) {
                Suggestion suggestion = (Suggestion) candidates.get(index);
                String compose = composingText.toString();
                ChineseDictionary session = getDictionarySession();
                String script = scriptCode();
                String resolvedPrefix = keyPressTracker.resolveKey(compose);
                String committedPrefix = keyPressTracker.lookup(compose);
                String pinyin = suggestion.pinyin;
                String remainder = suggestion.remainder;
                String text = suggestion.text;
                String spelling;
                if (pinyin.startsWith(resolvedPrefix) && text.startsWith(committedPrefix)) {
                    String pinyinTail = pinyin.substring(resolvedPrefix.length());
                    String textTail = text.substring(committedPrefix.length());
                    String tailSpelling;
                    if (ChineseDictionary.isFullySpelled(pinyinTail)) {
                        tailSpelling = session.matchSpelling(script, pinyinTail, textTail);
                    } else {
                        int split = pinyinTail.lastIndexOf('\'') + 1;
                        String fixedPrefix = LocaleStrings.normalizePrefix(pinyinTail.substring(0, split));
                        String completed = session.completeSpelling(textTail,
                                LocaleStrings.normalizeSyllable(pinyinTail), fixedPrefix);
                        if (!completed.isEmpty()) {
                            tailSpelling = pinyinTail.substring(0, split)
                                    .concat(completed.substring(fixedPrefix.length()));
                        } else {
                            tailSpelling = session.resolveSpelling(script, pinyinTail.substring(0, split)
                                    .concat(LocaleStrings.normalizeSyllable(pinyinTail.substring(split))), textTail);
                        }
                    }
                    if (tailSpelling.matches("[a-z]+(?:'[a-z]+)*'?")
                            && LocaleStrings.spellingsMatch(pinyin.substring(resolvedPrefix.length()), tailSpelling)) {
                        spelling = resolvedPrefix.concat(tailSpelling);
                    } else {
                        spelling = "";
                    }
                } else {
                    spelling = "";
                }
                if (!spelling.isEmpty()) {
                    if (!remainder.isEmpty()) {
                        // Partial pick: keep composing the rest and remember the chosen text for this spelling.
                        if (!spelling.endsWith("'")) {
                            spelling = spelling.concat("'");
                        }
                        if (!text.isEmpty()) {
                            String canonical = LocaleStrings.canonicalSpelling(spelling);
                            String spellingKey = !canonical.endsWith("'") ? canonical.concat("'") : canonical;
                            ((LinkedHashMap) keyPressTracker.spellingOverrides).put(spellingKey, text);
                        }
                        composingText.setLength(0);
                        composingText.append(spelling).append(remainder);
                        suggestionState.pushSpelling(spelling);
                    } else {
                        composingText.setLength(0);
                        composingText.append(spelling);
                        String output = settings.transliterateAll(new String[]{text})[0];
                        if (encryptionSettings.compact) {
                            commitToEditor(output);
                        } else {
                            bufferWriter.insert(output);
                        }
                        recordCommitted(text);
                        composingText.setLength(0);
                        keyPressTracker.clearAll();
                        suggestionState.reset();
                    }
                    committedText = "";
                    updateComposition();
                }
            }
            return;
        }
        String[] candidates = computeCandidates();
        if (!settings.transliterateEnabled) {
            if (index < candidates.length) {
                commitWord(candidates[index], true, true);
            }
            return;
        }
        String[] alternatives = currentAlternatives();
        if (index < candidates.length) {
            if (encryptionSettings.compact) {
                commitToEditor(candidates[index]);
            } else {
                bufferWriter.insert(candidates[index]);
            }
            if (index < alternatives.length) {
                recordCommitted(alternatives[index]);
            }
            composingText.setLength(0);
            keyPressTracker.clearAll();
            suggestionState.reset();
            committedText = "";
            updateComposition();
        }
    }

    public final String localizeCopyText(String content) {
        final String copyLabel = LocaleStrings.getString(settings, "copy_this_message", new Object[0]);
        if (content.isEmpty()) {
            return content;
        }
        final String[] suffixes = LocaleStrings.SUFFIXES;
        for (int index = 0; index < 12; index++) {
            final String suffix = suffixes[index];
            if (content.contains(suffix)) {
                return content.replace(suffix, copyLabel);
            }
        }
        return content;
    }

    public final void setCheckedButtonText(Button button, String label, boolean checked) {
        button.setText((checked ? "✓ " : "") + label);
        dimens.applyHighlight(button, checked, 12);
    }

    public final void resetInput() {
        clearPendingStrings();
        handlingKey = false;
        autoCapPending = false;
        dismissOverlay();
        inputBuffer.setLength(0);
        bufferWriter.selectionStart = -1;
        bufferWriter.selectionEnd = -1;
        composing = false;

        // Clear previous composing state so old selections/candidates don't persist.
        composingText.setLength(0);
        keyPressTracker.clearAll();
        suggestionState.reset();
        committedText = "";

        wordBuffer2.setLength(0);
        alphabetState.reset();
        correctionBuffer.setLength(0);

        clipboardText = "";
        updateComposition();
    }

    public final String[] computeCandidates() {
        if (!settings.transliterateEnabled && shouldUseDictionary()) {
            requestDictionaryLoad();
            final WordScorer session = bridge.getSession(settings.primaryLocale);
            final String buf = wordBuffer2.toString();
            String[] dictionaryCandidates;
            if (session == null) {
                dictionaryCandidates = new String[0];
            } else {
                Map learned = getLearnedWords();
                synchronized (session) {
                    String key = session.normalize(buf);
                    if (!key.isEmpty()) {
                        HashMap scores = new HashMap<>();
                        if (session.isKnownWord(key)) {
                            session.addScored(scores, key, key, true, false);
                        }
                        // Dictionary words sharing the typed prefix.
                        int binarySearch = Collections.binarySearch(session.sortedWords, key);
                        for (int wordIndex = binarySearch < 0 ? -binarySearch - 1 : binarySearch;
                                wordIndex < session.sortedWords.size(); wordIndex++) {
                            String word = (String) session.sortedWords.get(wordIndex);
                            if (!word.startsWith(key)) {
                                break;
                            }
                            session.addScored(scores, word, key, false, false);
                        }
                        for (String word : (HashSet<String>) session.userWords) {
                            if (word.startsWith(key)) {
                                session.addScored(scores, word, key, false, false);
                            }
                        }
                        for (String word : (Set<String>) session.customWords.keySet()) {
                            if (word.startsWith(key)) {
                                session.addScored(scores, word, key, false, false);
                            }
                        }
                        if (session.language == KeyboardLanguage.ENGLISH) {
                            for (Iterator iterator = Collections.unmodifiableSet(ApostropheWords.wordsByKey.keySet())
                                    .iterator(); iterator.hasNext();) {
                                String word = (String) iterator.next();
                                if (word.startsWith(key)) {
                                    session.addScored(scores, word, key, word.equals(key), false);
                                }
                            }
                            for (Iterator iterator = Collections.unmodifiableSet(WordLists.apostropheWords)
                                    .iterator(); iterator.hasNext();) {
                                String word = (String) iterator.next();
                                if (!word.startsWith(key) && (key.length() < 2 || word.indexOf('\'') < 0
                                        || !word.replace("'", "").startsWith(key))) {
                                    continue;
                                }
                                session.addScored(scores, word, key, word.equals(key), false);
                                if (word.equals(WordLists.preferredForms.get(key))) {
                                    scores.merge(word, 1200000, new MinMaxOperator(0));
                                }
                            }
                        }
                        PlaceDictionary prefixIndex = session.prefixIndex;
                        if (prefixIndex != null) {
                            String[] completions = prefixIndex.complete(Math.min(8, 12), key);
                            for (int rank = 0; rank < completions.length; rank++) {
                                String completion = completions[rank];
                                int extraLength = Math.max(0,
                                        completion.codePointCount(0, completion.length()) - key.codePointCount(0, key.length()));
                                scores.merge(completions[rank],
                                        180000 - Math.max(0, rank) * 1000 - Math.min(60000, Math.max(0, extraLength) * 1000),
                                        new MinMaxOperator(0));
                            }
                        }
                        // Unknown words of three or more code points also get corrections.
                        if (!session.isKnownWord(key) && key.codePointCount(0, key.length()) >= 3) {
                            if (session.language == KeyboardLanguage.ENGLISH) {
                                for (String variant : (LinkedHashSet<String>) WordScorer.editVariants(key)) {
                                    if (session.isKnownWord(variant)) {
                                        session.addScored(scores, variant, key, false, true);
                                    }
                                }
                            } else if (scores.size() < 12) {
                                session.addCorrections(scores, key);
                            }
                        }
                        if (!session.isKnownWord(key)) {
                            for (Map.Entry entry : (Set<Map.Entry>) learned.entrySet()) {
                                String learnedKey = session.normalize((String) entry.getKey());
                                if (session.isKnownWord(learnedKey) && !learnedKey.equals(key)) {
                                    session.addScored(scores, learnedKey, key, false, true);
                                    scores.computeIfPresent(learnedKey, new EntryWeightFunction(entry));
                                }
                            }
                        }
                        ArrayList scoredEntries = new ArrayList<>(scores.entrySet());
                        scoredEntries.sort(Comparator.comparingInt(new IntKeyExtractor(5)).reversed()
                                .thenComparingInt(new IntKeyExtractor(6))
                                .thenComparing(new MapFunction(4)));
                        Set words = new LinkedHashSet<>();
                        for (Object scoredEntry : scoredEntries) {
                            String word = (String) ((Map.Entry) scoredEntry).getKey();
                            if (session.language == KeyboardLanguage.ENGLISH
                                    && ApostropheWords.wordsByKey.containsKey(word)
                                    && !ApostropheWords.ambiguousKeys.containsKey(word)) {
                                words.add(ApostropheWords.applyCase(word, buf));
                                if (words.size() >= 12) {
                                    break;
                                }
                            }
                            words.add(session.matchCase(word, buf));
                            if (words.size() >= 12) {
                                break;
                            }
                        }
                        dictionaryCandidates = (String[]) words.toArray(new String[0]);
                    } else {
                        dictionaryCandidates = new String[0];
                    }
                }
            }
            if (dictionaryCandidates.length == 0 && !buf.isEmpty()) {
                String word = settings.primaryLocale == KeyboardLanguage.ENGLISH
                        ? ApostropheWords.applyCase(
                            (String) ApostropheWords.wordsByKey.getOrDefault(
                                ApostropheWords.normalizeKey(buf), buf), buf)
                        : buf;
                dictionaryCandidates = new String[]{word};
            }
            if (settings.primaryLocale == KeyboardLanguage.ENGLISH && settings.trimOutput) {
                for (int index = 0; index < dictionaryCandidates.length; index++) {
                    dictionaryCandidates[index] = dictionaryCandidates[index].toUpperCase(Locale.ENGLISH);
                }
            }
            return dictionaryCandidates;
        }
        String[] raw = settings.transliterateAll(currentAlternatives());

        if (hasCommitCandidates()) {
            String compose = composingText.toString();
            String base = keyPressTracker.lookup(compose);
            if (!base.isEmpty()) {
                String toStrip = settings.transliterateAll(new String[]{base})[0];
                for (int candidateIndex=0;candidateIndex<raw.length;candidateIndex++) {
                    if (raw[candidateIndex].startsWith(toStrip)) {
                        raw[candidateIndex] = raw[candidateIndex].substring(toStrip.length());
                    }
                }
            }
        }
        return raw;
    }

    public final void updateActiveKeyButton() {
        if (activeButton == null || activeKeyHolder == null) {
            return;
        }
        final UuidLabel active = activeKeyHolder.store.selectKey(activeKeyHolder.selectedId());
        if (active == null) {
            activeButton.setText("----");
            final KeyboardSkin skin = (KeyboardSkin) dimens.theme;
            dimens.styleContainer(activeButton, 9, 12, skin.surfaceColor, skin.outlineColor);
            activeButton.setContentDescription(localizeString("choose_active")
                    + " · " + (activeKeyHolder.selectedId() ? "ECDH" : "QR"));
        } else {
            final int colorIdx = active.colorIndex;
            activeButton.setTag(null);
            final String label = labelFor(active);
            activeButton.setText(label);
            activeButton.setTextColor(contrastColorFor(colorIdx));
            activeButton.setBackground(dimens.roundedDrawable(colorIdx));
            activeButton.setContentDescription(localizeString("using")
                    + " " + active.fullName + " · " + active.iconName + label);
        }
        refreshActiveKeyLabel();
    }

    public final void deleteAllText() {
        final InputConnection connection = getCurrentInputConnection();
        if (connection == null) return;
        connection.beginBatchEdit();
        try {
            if (getSurroundingText().trim().isEmpty()) return;
            if (connection.performContextMenuAction(android.R.id.selectAll)
                    && connection.commitText("", 1)) {
                return;
            }
            final CharSequence selectedSequence = connection.getSelectedText(0);
            if (selectedSequence != null && selectedSequence.length() > 0
                    && !connection.commitText("", 1)) {
                return;
            }

            int beforeLen = 0, afterLen = 0;
            final CharSequence beforeSequence = connection.getTextBeforeCursor(65536, 0);
            final CharSequence afterSequence = connection.getTextAfterCursor(65536, 0);

            if (beforeSequence != null) {
                beforeLen = Character.codePointCount(beforeSequence, 0, beforeSequence.length());
            }
            if (afterSequence != null) {
                afterLen = Character.codePointCount(afterSequence, 0, afterSequence.length());
            }
            if (beforeLen != 0 || afterLen != 0) {
                connection.deleteSurroundingTextInCodePoints(beforeLen, afterLen);
            }
        } finally {
            connection.endBatchEdit();
        }
    }

    public final void requestDictionaryLoad() {
        if (!dictionaryLoadEnabled || !shouldUseDictionary() || wordBuffer2.codePointCount(0, wordBuffer2.length()) < 2) {
            return;
        }
        final KeyboardLanguage language = settings.primaryLocale;
        final CandidateDictionary dictionary = bridge;
        final InputReadyCondition callback = new InputReadyCondition(this, language);
        if (dictionary.closed || dictionary.getSession(language) != null) {
            return;
        }
        int generation;
        synchronized (dictionary) {
            if (dictionary.closed || dictionary.loadingLanguage == language || dictionary.getSession(language) != null) {
                return;
            }
            generation = ++dictionary.loadGeneration;
            dictionary.loadingLanguage = language;
        }
        dictionary.executor.execute(new ConnectRunnable(dictionary, language, generation, callback));
    }


}
