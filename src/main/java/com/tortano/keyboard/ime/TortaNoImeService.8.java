package com.tortano.keyboard.ime;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.inputmethodservice.InputMethodService;
import android.media.AudioManager;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

import unnamed.AutoSizeButton;
import unnamed.BarcodeResultListener;
import unnamed.CandidateDictionary;
import unnamed.CaretTextView;
import unnamed.ClipboardChangeListener;
import unnamed.FeedbackBanner;
import unnamed.ImeActionTask;
import unnamed.ImeRepeatTask;
import unnamed.KeyClickListener;
import unnamed.KeyboardContext;
import unnamed.KeyboardLanguage;
import unnamed.KeyboardSkin;
import unnamed.KeyboardStyler;
import unnamed.LocaleStrings;
import unnamed.MessageCodec;
import unnamed.MultiClickListener;
import unnamed.PairingController;
import unnamed.Preconditions;
import unnamed.TextCode;
import unnamed.TextSelection;
import unnamed.TransliterationSettings;

public class TortaNoImeService extends InputMethodService {
    public FrameLayout keyboardFrame;
    public LinearLayout keyboardRoot;
    public FeedbackBanner feedbackBanner;
    public boolean isSearching;
    public AutoSizeButton deleteKey;
    public AutoSizeButton spaceKey;
    public AutoSizeButton activeButton;
    public Button enterButton;
    public View anchorView;
    public AudioManager audioManager;
    public ClipboardManager clipboardManager;
    public SharedPreferences preferences;
    public boolean isAutoCapitalize;
    public int candidateIndex;
    public boolean hasPendingUpdate;
    public String pendingText;
    public String pendingHint;
    public boolean allowAutoPair;
    public boolean autoCapPending;
    public boolean inputStarted;
    public boolean hadContent;
    public CandidateDictionary bridge;
    public PairingController activeKeyHolder;
    // 保存輸入期間的加密設定（訊息失效時間、加密開關及其 Preferences）。
    public KeyboardStyler encryptionSettings;
    public ScrollView candidateScroll2;
    public KeyboardStyler dimens;
    public KeyboardSkin settingsStore;
    public String appName;
    public CaretTextView composeView;
    public LinearLayout candidateRow4;
    public HorizontalScrollView candidateScroll3;
    public FrameLayout candidateFrame;
    public final StringBuilder inputBuffer = new StringBuilder();
    public final TextSelection bufferWriter = new TextSelection(inputBuffer);
    public final StringBuilder wordBuffer = new StringBuilder();
    public MessageCodec keyPressTracker = new MessageCodec(3);
    public BarcodeResultListener suggestionState = new BarcodeResultListener(0);
    public final StringBuilder wordBuffer2 = new StringBuilder();
    public final LinkedHashMap keyLabels = new LinkedHashMap<>();
    public final BarcodeResultListener alphabetState = new BarcodeResultListener(11);
    public final StringBuilder correctionBuffer = new StringBuilder();
    public final TransliterationSettings settings = new TransliterationSettings();
    public String lastCommitted = "";
    public final TextCode inputState;
    public String currentPhrase;
    public String currentSuggestion;
    public String clipboardText;
    public String committedText;
    public boolean layoutDirty;
    public String lastCandidate;
    public final ImeRepeatTask dismissTask;
    public boolean handlingKey;
    public boolean hapticEnabled;
    public boolean englishLearningEnabled;
    public int lastOrientation;
    public final Handler handler;
    public final ImeRepeatTask hidePreviewTask;
    public final ClipboardChangeListener clipListener;

    public final void updateComposition() {
        if (composeView == null) return;
        updateEnterButton();
        if (inputBuffer.length() == 0 && wordBuffer.length() == 0 && wordBuffer2.length() == 0 && hadContent) {
            allowAutoPair = false;
        }
        hadContent = inputBuffer.length() > 0 || wordBuffer.length() > 0 || wordBuffer2.length() > 0;
        refreshWordState();
        String composingText = wordBuffer.toString();
        String transliterationSource = composingText;
        if (settings.transliterateEnabled && !settings.rawComposition && hasActiveComposition()
                && wordBuffer.length() > 0) {
            transliterationSource = committedText.isEmpty() ? buildRomanizedText() : committedText;
        }
        String resolvedText = keyPressTracker.lookup(wordBuffer.toString());
        if (hasCommitCandidates() && !resolvedText.isEmpty()) {
            String resolvedKey = keyPressTracker.resolveKey(wordBuffer.toString());
            if (transliterationSource.startsWith(resolvedKey)) {
                transliterationSource = transliterationSource.substring(resolvedKey.length());
            }
        }
        if (settings.traditionalChinese && !resolvedText.isEmpty()) {
            resolvedText = settings.transliterateAll(
                    new String[]{resolvedText})[0];
        }
        String ruby = wordBuffer.length() == 0
                ? "" : "  " + (resolvedText.isEmpty()
                ? "" : resolvedText + " ") + "[" + transliterationSource + "]";
        candidateIndex = ruby.length();
        composeView.setVisibility(View.VISIBLE);
        int cursor = bufferWriter.minSelectionOffset();
        String composedText;
        if (inputBuffer.length() == 0 && wordBuffer.length() == 0) {
            if (canShowSuggestions()) {
                composedText = LocaleStrings.describeState(settings);
            } else {
                boolean encryptionOff = encryptionSettings.compact;
                String modeLabel;
                if (settings.transliterateEnabled) {
                    boolean traditional = settings.traditionalChinese;
                    modeLabel = encryptionOff ? traditional ? "非加密輸入" : "非加密输入"
                            : traditional ? "加密輸入" : "加密输入";
                } else {
                    switch (settings.language.ordinal()) {
                        case 1:
                            modeLabel = encryptionOff ? "Redacci\u00f3n sin cifrado" : "Redacci\u00f3n cifrada";
                            break;
                        case 2:
                            modeLabel = encryptionOff
                                    ? "\u0412\u0432\u043e\u0434 \u0431\u0435\u0437 \u0448\u0438\u0444\u0440\u043e\u0432\u0430\u043d\u0438\u044f"
                                    : "\u0417\u0430\u0448\u0438\u0444\u0440\u043e\u0432\u0430\u043d\u043d\u044b\u0439 \u0432\u0432\u043e\u0434";
                            break;
                        case 3:
                            modeLabel = encryptionOff
                                    ? "\u0643\u062a\u0627\u0628\u0629 \u063a\u064a\u0631 \u0645\u0634\u0641\u0631\u0629"
                                    : "\u0643\u062a\u0627\u0628\u0629 \u0645\u0634\u0641\u0631\u0629";
                            break;
                        case 4:
                            modeLabel = encryptionOff ? "Saisie non chiffr\u00e9e" : "Saisie chiffr\u00e9e";
                            break;
                        case 5:
                            modeLabel = encryptionOff ? "Unverschl\u00fcsselte Eingabe" : "Verschl\u00fcsselte Eingabe";
                            break;
                        case 6:
                            modeLabel = encryptionOff ? "Escrita sem criptografia" : "Escrita criptografada";
                            break;
                        case 7:
                            modeLabel = encryptionOff ? "Scrittura non crittografata" : "Scrittura crittografata";
                            break;
                        case 8:
                            modeLabel = encryptionOff ? "\u015eifrelenmemi\u015f yaz\u0131m" : "\u015eifreli yaz\u0131m";
                            break;
                        case 9:
                            modeLabel = encryptionOff ? "\uc554\ud638\ud654\ud558\uc9c0 \uc54a\uc740 \uc785\ub825"
                                    : "\uc554\ud638\ud654 \uc785\ub825";
                            break;
                        default:
                            modeLabel = encryptionOff ? "Non-encryption compose" : "Encryption compose";
                            break;
                    }
                }
                composedText = modeLabel + "  •  " + (activeKeyHolder.isEcdhMode() ? "ECDH" : "QR");
            }
        } else {
            composedText = inputBuffer.substring(0, cursor) + ruby + inputBuffer.substring(cursor);
        }
        boolean passwordField = isPasswordField(getCurrentInputEditorInfo());
        if (passwordField && inputBuffer.length() > 0) {
            // Password fields show at most 32 bullets instead of the typed text.
            int visibleCount = Math.min(32, inputBuffer.codePointCount(0, inputBuffer.length()));
            if (visibleCount < 0) {
                Preconditions.failNegative(visibleCount, "count is negative: ");
                return;
            }
            String mask = "";
            if (visibleCount != 0) {
                mask = "•";
                if (visibleCount != 1) {
                    if (1 > Integer.MAX_VALUE / visibleCount) {
                        throw new OutOfMemoryError("Repeating 1 bytes String " + visibleCount
                                + " times will produce a String exceeding maximum size.");
                    }
                    StringBuilder maskBuilder = new StringBuilder(visibleCount);
                    for (int i = 0; i < visibleCount; i++) {
                        maskBuilder.append("•");
                    }
                    mask = maskBuilder.toString();
                }
            }
            composedText = mask;
        }
        setTextIfChanged(composeView, composedText);
        boolean editable = !encryptionSettings.compact && !hasPendingUpdate && !canShowSuggestions();
        int composeCursorEnd;
        if (ruby.isEmpty()) {
            cursor = bufferWriter.clampOffset(bufferWriter.selectionStart);
            composeCursorEnd = bufferWriter.clampOffset(bufferWriter.selectionEnd);
        } else {
            cursor = cursor + ruby.length();
            composeCursorEnd = cursor;
        }
        if (passwordField) {
            if (inputBuffer.length() == 0) cursor = 0;
            else cursor = composedText.length();
            composeCursorEnd = cursor;
        }
        composeView.setEditingEnabled(editable && !passwordField);
        composeView.setComposingState(editable, cursor, composeCursorEnd);
        String currentWord = settings.transliterateEnabled
                ? wordBuffer.toString() : wordBuffer2.toString();
        if (!currentWord.equals(lastCommitted)) {
            lastCommitted = currentWord;
        }
        boolean clipboardPreview = canShowSuggestions();
        String[] suggestions;
        if (clipboardPreview) {
            String flattenedClipboard = clipboardText.replaceAll("\\s+", " ")
                    .trim();
            String truncatedClipboard = flattenedClipboard.codePointCount(0, flattenedClipboard.length()) > 160
                    ? flattenedClipboard.substring(0, flattenedClipboard.offsetByCodePoints(0, 160)) + "…"
                    : flattenedClipboard;
            suggestions = new String[]{truncatedClipboard};
        } else {
            suggestions = computeCandidates();
        }
        clearSuggestionCache();
        String clipboardSignature = clipboardPreview ? "clipboard\u0000" : "dictionary\u0000";
        String suggestionSignature = clipboardSignature + String.join("\u0000", suggestions);
        boolean paginate = settings.transliterateEnabled && !clipboardPreview;
        String pageKey = lastCommitted + "\u0000" + committedText + "\u0000"
                + settings.autoCommit + settings.traditionalChinese
                + settings.rawComposition + suggestionSignature;
        int totalSuggestions = suggestions.length;
        // Candidate pages hold 50 entries; the page offset resets when the candidate source changes.
        if (!inputState.text.equals(pageKey)) {
            inputState.text = pageKey;
            inputState.code = 0;
        }
        if (inputState.code >= totalSuggestions) {
            inputState.code = Math.max(
                    0, ((totalSuggestions - 1) / 50) * 50);
        }
        int pageStart = paginate ? inputState.code : 0;
        int pageEnd = paginate
                ? Math.min(totalSuggestions, pageStart + 50) : totalSuggestions;
        ArrayList pageLabels = new ArrayList<>();
        ArrayList pageCodes = new ArrayList<>();
        if (paginate && inputState.code > 0) {
            pageLabels.add(settings.traditionalChinese
                    ? "‹ 上一頁" : "‹ 上一页");
            pageCodes.add(Integer.valueOf(-1));
        }
        for (int suggestionIndex = pageStart; suggestionIndex < pageEnd;
             suggestionIndex++) {
            pageLabels.add(suggestions[suggestionIndex]);
            pageCodes.add(Integer.valueOf(suggestionIndex));
        }
        if (paginate && Math.min(totalSuggestions, inputState.code + 50)
                < totalSuggestions) {
            pageLabels.add(settings.traditionalChinese
                    ? "下一頁 ›" : "下一页 ›");
            pageCodes.add(Integer.valueOf(-2));
        }
        String visibleCandidateSignature = suggestionSignature
                + "\u0000page:" + pageStart + "\u0000"
                + settings.traditionalChinese;
        if (visibleCandidateSignature.equals(lastCandidate)
                && candidateRow4.getChildCount() == pageLabels.size()) {
            // 候选按钮与目前候选相同，无需重建。
        } else {
            lastCandidate = visibleCandidateSignature;
            for (int candidateIndex = 0; candidateIndex < pageLabels.size();
                 candidateIndex++) {
                int finalCandidateIndex = (Integer) pageCodes.get(candidateIndex);
                Button candidateButton = (Button)
                        candidateRow4.getChildAt(candidateIndex);
                boolean createCandidateButton = candidateButton == null;
                if (createCandidateButton) {
                    candidateButton = dimens.createRoleKey(
                            (String) pageLabels.get(candidateIndex),
                            dimens.compact ? 14 : 17, 13, 2, false);
                    candidateButton.setSingleLine(true);
                    candidateButton.setHorizontallyScrolling(false);
                    candidateButton.setPadding(dimens.dpToPx(10), 0,
                            dimens.dpToPx(10), 0);
                } else {
                    setTextIfChanged(candidateButton,
                            (CharSequence) pageLabels.get(candidateIndex));
                }
                candidateButton.setOnClickListener(new MultiClickListener(this,
                        finalCandidateIndex, suggestions, 1));
                candidateButton.setEllipsize(clipboardPreview
                        ? android.text.TextUtils.TruncateAt.END : null);
                candidateButton.setContentDescription(clipboardPreview
                        ? LocaleStrings.describeState(settings) : null);
                int measuredWidth = Math.round(candidateButton.getPaint()
                        .measureText(candidateButton.getText().toString()));
                int candidateMinWidth = Math.max(
                        dimens.dpToPx(66), measuredWidth + dimens.dpToPx(28));
                LinearLayout.LayoutParams candidateParams =
                        new LinearLayout.LayoutParams(candidateMinWidth,
                                dimens.scaledSize(42));
                candidateParams.setMargins(dimens.dpToPx(3), dimens.dpToPx(3),
                        dimens.dpToPx(3), dimens.dpToPx(3));
                if (createCandidateButton) {
                    candidateRow4.addView(candidateButton, candidateParams);
                } else {
                    // 高频候选会重用同一批按钮，只有尺寸实际变化时才要求版面重算。
                    ViewGroup.LayoutParams current = candidateButton.getLayoutParams();
                    if (current.width != candidateParams.width
                            || current.height != candidateParams.height) {
                        candidateButton.setLayoutParams(candidateParams);
                    }
                }
            }
            // 清理多余候选按钮。
            removeViewsFrom(candidateRow4, pageLabels.size());
            candidateScroll3.scrollTo(0, 0);
        }
        refreshPairingView();
        if (settings.transliterateEnabled && !settings.rawComposition
                && hasActiveComposition()) updateCandidateBar();
    }

    public final void hideOverlays() {
        clearCandidateView();
        FeedbackBanner banner = feedbackBanner;
        if (banner != null) {
            banner.handler.removeCallbacks(banner.hideTask);
            View bannerView = banner.view;
            bannerView.animate().cancel();
            bannerView.setAlpha(1.0F);
            bannerView.setVisibility(View.GONE);
        }
        if (hasPendingUpdate) {
            hasPendingUpdate = false;
            currentPhrase = "";
            currentSuggestion = "";
            View panel = candidateScroll2;
            if (panel != null) {
                panel.setVisibility(View.GONE);
                View root = keyboardRoot;
                if (root != null) {
                    root.requestLayout();
                }
            }
            View compose = composeView;
            if (compose != null) {
                compose.setVisibility(View.VISIBLE);
            }
        }
    }

    public final AutoSizeButton makeKeyButton(String label) {
        KeyboardStyler styler = dimens;
        AutoSizeButton key = styler.createRoleKey(label, styler.compact ? 18 : 23, 11, 2, true);
        styler.styleSmallButton(key);
        return key;
    }

    public final void updateEncryptionLabel() {
        updateLensButton();
        if (encryptionSettings.compact) {
            composeView.setVisibility(View.VISIBLE);
            String status = LocaleStrings.localize(settings, "encryption_off");
            deleteKey.setContentDescription(status);
            updateComposition();
            showFeedback(status);
            return;
        }
        if (KeyboardStyler.durationsMillis[encryptionSettings.scalePercent] == Long.MAX_VALUE) {
            composeView.setVisibility(View.VISIBLE);
            String status = LocaleStrings.localize(
                    settings, "encryption_no_expiry");
            deleteKey.setContentDescription(status);
            updateComposition();
            showFeedback(status);
            return;
        }
        composeView.setVisibility(View.VISIBLE);
        String expiryLabel;
        if (encryptionSettings.compact) {
            expiryLabel = "Off";
        } else {
            int expiryIndex = encryptionSettings.scalePercent;
            if (expiryIndex < 0 || expiryIndex >= 5) {
                Preconditions.failArgument("Invalid message expiry index");
                return;
            }
            expiryLabel = KeyboardStyler.durationLabels[expiryIndex];
        }
        String status = LocaleStrings.localize(
                settings, "encryption_expiry", expiryLabel);
        deleteKey.setContentDescription(status);
        updateComposition();
        showFeedback(status);
    }

    public final boolean isEnglishLearningEnabled() {
        return englishLearningEnabled && preferences.getBoolean(
                "english_dictionary_learning", true);
    }

    public final LinearLayout buildKeyRow(String rowCharacters, float indentWeight) {
        LinearLayout row = createRowLayout();
        boolean rtlRow = !settings.transliterateEnabled
                && settings.language.rightToLeft;
        row.setLayoutDirection(rtlRow ? View.LAYOUT_DIRECTION_RTL
                : View.LAYOUT_DIRECTION_LTR);
        addSpacer(row, indentWeight);
        for (int i = 0; i < rowCharacters.length(); i++) {
            char currentChar = rowCharacters.charAt(i);
            AutoSizeButton letterBtn = makeKeyButton(
                    applyCase(currentChar));
            keyLabels.put(letterBtn, currentChar);
            letterBtn.setOnClickListener(new KeyClickListener(
                    this, letterBtn, currentChar, 1));
            setAccentLongPress(letterBtn, String.valueOf(currentChar), false);
            row.addView(letterBtn, buildKeyLayoutParams(58, 1f));
        }

        addSpacer(row, indentWeight);
        return row;
    }

    public final void updateEnterButton() {
        if (enterButton == null) return;
        boolean ready = !encryptionSettings.compact && (hasTypedText()
                || canShowSuggestions());
        String label = ready ? "🔐↵" : "↵";
        if (TextUtils.equals(enterButton.getText(), label)) return;
        enterButton.setText(label);
        if (ready) dimens.styleButton(enterButton);
        else dimens.styleSmallButton(enterButton);
        enterButton.setContentDescription(ready ? "Encrypt and insert" : "Enter");
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        dismissPopup2();
        int currentOrientation = lastOrientation;
        // Leaving portrait commits the top candidate of the pending composition.
        if (currentOrientation != newConfig.orientation
                && currentOrientation == Configuration.ORIENTATION_PORTRAIT
                && settings.transliterateEnabled
                && settings.autoCommit
                && wordBuffer.length() > 0) {
            String currentWord = wordBuffer.toString();
            String[] boundarySuggestions = settings.transliterateAll(
                    currentWord.indexOf('\'') >= 0
                            ? getDictionarySession().candidatesFor(scriptCode(),
                            committedText.isEmpty() ? currentWord : committedText,
                            keyPressTracker.lookup(currentWord))
                            : committedText.isEmpty()
                            ? getDictionarySession().candidatesForWord(scriptCode(), currentWord)
                            : getDictionarySession().candidatesForPhrase(scriptCode(), committedText));
            if (boundarySuggestions.length != 0) {
                if (boundarySuggestions.length > 0) {
                    if (encryptionSettings.compact) {
                        commitSuggestion(boundarySuggestions[0]);
                    } else {
                        bufferWriter.replaceSelection(boundarySuggestions[0]);
                    }
                }
                wordBuffer.setLength(0);
                keyPressTracker.clearAll();
                suggestionState.clear();
                committedText = "";
            }
        }
        super.onConfigurationChanged(newConfig);
        lastOrientation = newConfig.orientation;
        if (keyboardRoot == null) return;
        // Rebuild the input view for the new configuration and carry the composition state over.
        boolean savedShifted = settings.shifted;
        boolean savedCapsLocked = settings.capsLocked;
        boolean savedAutoCapPending = autoCapPending;
        int savedCursor = bufferWriter.clampOffset(bufferWriter.selectionStart);
        int savedCursorEnd = bufferWriter.clampOffset(bufferWriter.selectionEnd);
        boolean savedAutoCap = isAutoCapitalize;
        String savedInput = inputBuffer.toString();
        String savedWord = wordBuffer.toString();
        String savedWord2 = wordBuffer2.toString();
        String savedLast = committedText;
        MessageCodec savedCounts = new MessageCodec(3);
        ((LinkedHashMap) savedCounts.entries).putAll((LinkedHashMap) keyPressTracker.entries);
        BarcodeResultListener savedCode = new BarcodeResultListener(0);
        ((LinkedHashMap) savedCode.entries).putAll((LinkedHashMap) suggestionState.entries);
        ((LinkedHashSet) savedCode.keys).addAll((LinkedHashSet) suggestionState.keys);
        boolean savedPending = hasPendingUpdate;
        String savedPhrase = currentPhrase;
        String savedCandidate = currentSuggestion;
        View rebuiltView = onCreateInputView();
        inputBuffer.append(savedInput);
        bufferWriter.selectCharacters(savedCursor, savedCursorEnd);
        this.isAutoCapitalize = savedAutoCap;
        wordBuffer.append(savedWord);
        wordBuffer2.append(savedWord2);
        if (settings.language == KeyboardLanguage.KOREAN
                && !savedWord2.isEmpty()) {
            correctionBuffer.append(
                    LocaleStrings.romanize(savedWord2));
        }
        committedText = savedLast;
        keyPressTracker = savedCounts;
        suggestionState = savedCode;
        hasPendingUpdate = savedPending;
        currentPhrase = savedPhrase;
        currentSuggestion = savedCandidate;
        settings.shifted = savedShifted;
        settings.capsLocked = savedCapsLocked;
        autoCapPending = savedAutoCapPending;
        refreshKeyboardState();
        setInputView(rebuiltView);
        updateComposition();
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        appName = LocaleStrings.resolveAppName(this);
        settingsStore = LocaleStrings.loadSkin(this, appName);
        if (getWindow() != null && getWindow().getWindow() != null) {
            getWindow().getWindow().setFormat(PixelFormat.OPAQUE);
            configureWindow();
        }
        activeKeyHolder = new PairingController(this);
        encryptionSettings = new KeyboardStyler(activeKeyHolder);
        preferences = getSharedPreferences("murmurkeyboard_settings", MODE_PRIVATE);
        encryptionSettings.config = preferences;
        encryptionSettings.scalePercent = Math.max(0, Math.min(4, preferences.getInt("expiry_choice_v2", 2)));
        encryptionSettings.compact = preferences.getBoolean("encryption_off_v2", false);
        if (bridge == null) {
            bridge = new CandidateDictionary(this, handler, new ImeActionTask(this, 1));
        }
        handler.post(dismissTask);
        int keyboardSizePercent = Math.max(70,
                Math.min(100, preferences.getInt("keyboard_size_percent", 82)));
        handlingKey = preferences.getBoolean("keyboard_key_sound", true);
        hapticEnabled = preferences.getBoolean("keyboard_key_haptic", true);
        dimens = new KeyboardStyler(this, keyboardSizePercent, new KeyboardContext(this));
        dimens.config = settingsStore;
        lastOrientation = getResources().getConfiguration().orientation;
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboardManager != null) {
            clipboardManager.addPrimaryClipChangedListener(clipListener);
        }
    }

}
