package com.tortano.keyboard.ime;

import android.content.ClipboardManager;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.inputmethodservice.InputMethodService;
import android.media.AudioManager;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputConnection;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.UUID;
import unnamed.AutoSizeButton;
import unnamed.ClipboardChangeListener;
import unnamed.ClipboardStatusView;
import unnamed.DecodedMessage;
import unnamed.EnglishDictionary;
import unnamed.ImeRepeatTask;
import unnamed.InvitationResult;
import unnamed.KeyboardLanguage;
import unnamed.KeyboardSkin;
import unnamed.KeyboardState;
import unnamed.KeyboardStyler;
import unnamed.LocaleStrings;
import unnamed.MessageCodec;
import unnamed.MessagePanelViews;
import unnamed.NineKeyLoader;
import unnamed.PairingCrypto;
import unnamed.PairingInProgressException;
import unnamed.PairingIndicator;
import unnamed.PairingKeys;
import unnamed.PairingRecord;
import unnamed.PairingRepository;
import unnamed.PairingSetupException;
import unnamed.PairingState;
import unnamed.PairingSummary;
import unnamed.RestoredMessage;
import unnamed.StateTable;
import unnamed.SuggestionCache;
import unnamed.TextComposer;
import unnamed.TextTools;

public class TortaNoImeService extends InputMethodService {
    public static final int DEFAULT_KEY_HEIGHT;
    public static final long CONTROL_LIFETIME_MS;
    public LinearLayout bodyLayout;
    public volatile boolean destroyed;
    public volatile boolean pairingProcessing;
    public FrameLayout overlayFrame;
    public volatile boolean pairingStateUpdating;
    public LinearLayout candidateRow1;
    public int activePointerId;
    public ClipboardStatusView candidateBar;
    public boolean keysLaidOut;
    public AutoSizeButton languageSwitch;
    public AutoSizeButton pairButton;
    public Button actionButton;
    public boolean pendingRelayout;
    public Button deleteKey;
    public AutoSizeButton commaKey;
    public AutoSizeButton spaceKey;
    public AutoSizeButton enterButton;
    public AutoSizeButton modeKey;
    public AutoSizeButton emojiKey;
    public LinearLayout popupContent;
    public PopupWindow popupWindow;
    public AudioManager audioManager;
    public ClipboardManager clipboardManager;
    public SharedPreferences preferences;
    public boolean inputStarted;
    public int keyboardHeight;
    public boolean messageShown;
    public String inputText;
    public String pendingCommitText;
    public boolean keySelectionLocked;
    public Button settingsButton;
    public PairingRepository repo;
    public KeyboardStyler controller;
    public ScrollView candidateScroll2;
    public KeyboardStyler dimens;
    public MessagePanelViews messagePanel;
    public KeyboardSkin currentSkin;
    public UUID currentSessionId;
    public String statusText;
    public PairingIndicator pairingIndicator;
    public boolean pairingExpired;
    public HorizontalScrollView candidateRow2;
    public FrameLayout keyboardFrame;
    public final StringBuilder inputBuffer = new StringBuilder();
    public final TextComposer composer = new TextComposer(inputBuffer);
    public final StringBuilder wordBuffer = new StringBuilder();
    public MessageCodec keyPressTracker = new MessageCodec(3);
    public StateTable candidateModel = new StateTable(0);
    public final StringBuilder candBuf = new StringBuilder();
    public final IdentityHashMap keyViews = new IdentityHashMap<>();
    public final StateTable hangulState = new StateTable(11);
    public final StringBuilder hangulJamo = new StringBuilder();
    public final KeyboardState keyboardState = new KeyboardState();
    public String lastCommittedText = "";
    public final InvitationResult pendingInvitation;
    public String currentPreedit;
    public String currentSourceName;
    public String clipboardText;
    public String lastClipboardHash;
    public long lastClipboardTime;
    public String potentialCommit;
    public String lastCandidate;
    public String lastQuery;
    public long currentTimeoutMs;
    public boolean nineKeyMode;
    public boolean autoCorrectEnabled;
    public int candidatePage;
    public final Handler handler;
    public int repeatCount;
    public final ImeRepeatTask repeatTask;
    public final ClipboardChangeListener clipboardListener;

    /** Replaces the whole chat field with a pairing message for the given key. */
    public final void replaceFieldWithMessage(PairingRecord record, String message, boolean markConfirmation,
            String label) {
        PairingRepository repository = this.repo;
        UUID id = record.id;
        repository.select(id);
        clearDecodedMessage();
        InputConnection connection = getCurrentInputConnection();
        if (connection != null) {
            String text = wrapForChat(message);
            // Batching makes the clear and the insert reach the editor as one change. The finally
            // block ends the batch even if a call throws.
            connection.beginBatchEdit();
            boolean committed = false;
            try {
                // An empty or whitespace-only field takes the message directly. Otherwise the
                // existing text is replaced, first by select-all and then by the manual fallback
                // below.
                if (currentFieldText().trim().isEmpty()) {
                    committed = connection.commitText(text, 1);
                } else if (connection.performContextMenuAction(android.R.id.selectAll)
                        && connection.commitText(text, 1)) {
                    committed = true;
                } else {
                    // Select-all did not work: clear the selection and the text around the cursor by hand.
                    CharSequence selectedText = connection.getSelectedText(0);
                    // A non-empty selection is deleted first with an empty commit. If that commit
                    // fails, nothing further is tried and the insert is reported as refused.
                    if (selectedText == null || selectedText.length() <= 0
                            || connection.commitText("", 1)) {
                        // Only up to 65536 chars on each side of the cursor are read. Text beyond
                        // that window stays in the field.
                        CharSequence textBeforeCursor = connection.getTextBeforeCursor(65536, 0);
                        CharSequence textAfterCursor = connection.getTextAfterCursor(65536, 0);
                        int before;
                        if (textBeforeCursor == null) {
                            before = 0;
                        } else {
                            // deleteSurroundingTextInCodePoints counts code points, not chars. For
                            // example, "hi😀" is 4 chars but 3 code points, so the char length
                            // would delete one code point too many.
                            before = Character.codePointCount(textBeforeCursor, 0, textBeforeCursor.length());
                        }
                        int after;
                        if (textAfterCursor == null) {
                            after = 0;
                        } else {
                            after = Character.codePointCount(textAfterCursor, 0, textAfterCursor.length());
                        }
                        // When nothing surrounds the cursor, the delete is skipped and the message
                        // is committed straight away.
                        if (before <= 0 && after <= 0 || connection.deleteSurroundingTextInCodePoints(before, after)) {
                            committed = connection.commitText(text, 1);
                        }
                    }
                }
            } finally {
                connection.endBatchEdit();
            }
            if (committed) {
                if (markConfirmation) {
                    // The confirmation is marked as sent only once the editor has accepted the
                    // text. A refused insert can therefore be retried.
                    this.controller.markConfirmationSent(id, System.currentTimeMillis());
                }
                Toast.makeText(this, label.concat(" inserted \u2014 press Send"), Toast.LENGTH_LONG).show();
                return;
            }
        }
        // This is also reached when there is no input connection at all.
        Toast.makeText(this, "The chat app did not accept the pairing message", Toast.LENGTH_LONG).show();
    }

    public final String buildConfirmationMessage(PairingRecord record, boolean paired) {
        long currentTimeMillis = System.currentTimeMillis();
        String kind = paired ? "Paired" : "Confirm";
        KeyboardStyler controller = this.controller;
        StateTable states = ((PairingRepository) controller.repository).keys.states;
        String encoded;
        String header;
        // The state lookup, the payload and the encoding happen under one lock, so they all see
        // the same pairing state. A missing state throws IllegalArgumentException to the caller.
        synchronized (StateTable.LOCK) {
            if (!states.contains(record.id)) {
                throw new IllegalArgumentException("P2P pairing state is missing");
            }
            PairingState state = states.get(record.id);
            KeyboardStyler.checkState(state, record);
            byte[] payload = PairingCrypto.confirmationPayload(state, currentTimeMillis);
            MessageCodec codec = (MessageCodec) controller.component;
            long expiresAt = state.expiresAt;
            // Without a stored expiry the control message stays valid for one day.
            long validUntil = expiresAt <= 0L ? 86400000L + currentTimeMillis : expiresAt;
            PairingRepository repository = (PairingRepository) controller.repository;
            UUID id = record.id;
            encoded = codec.encodeControl(kind, record, validUntil, repository.keys.labelFor(id), payload);
            header = paired ? "\ud83e\udd1d Paired \ud83e\udd1d" : "\ud83d\udd10 Confirmed \ud83d\udd10";
        }
        // The layout is the header line, a copy hint line, the encoded control, then a closing
        // emoji matching the header.
        return new StringBuilder(header).append("\n\ud83d\udccb Copy this message\n").append(encoded)
                .append(paired ? "\ud83e\udd1d" : "\ud83d\udd10").toString();
    }

    public final void resetComposition() {
        clearPendingStrings();
        // Pending strings are always cleared. The word, key-press and Hangul buffers are reset
        // only in compact mode.
        if (!controller.compact) {
            return;
        }
        inputBuffer.setLength(0);
        wordBuffer.setLength(0);
        keyPressTracker.clearAll();
        candidateModel.clear();
        candBuf.setLength(0);
        hangulState.clear();
        hangulJamo.setLength(0);
        potentialCommit = "";
        lastCommittedText = "";
        lastCandidate = "";
    }

    /** Ends the word being typed, optionally replacing it with the English dictionary's correction. */
    public final void finishCurrentWord(boolean autoCorrect) {
        StringBuilder candBuf = this.candBuf;
        int length = candBuf.length();
        StringBuilder hangulJamo = this.hangulJamo;
        // With no word in progress, only the jamo buffer is cleared and nothing is learned.
        if (length == 0) {
            hangulJamo.setLength(0);
            return;
        }
        if (autoCorrect) {
            KeyboardState state = this.keyboardState;
            if (!state.symbols && state.language == KeyboardLanguage.ENGLISH && autoCorrectEnabled
                    && preferences.getBoolean("english_dictionary_suggestions", true) && dictionaryLoaded()) {
                String word = candBuf.toString();
                String corrected = EnglishDictionary.correct(word);
                if (!corrected.isEmpty()) {
                    if (state.capsLock) {
                        // Locale.ENGLISH keeps the upper-casing independent of the device locale,
                        // for example the Turkish dotted capital I.
                        corrected = corrected.toUpperCase(Locale.ENGLISH);
                    }
                    if (this.controller.compact) {
                        InputConnection connection = getCurrentInputConnection();
                        if (connection != null) {
                            connection.beginBatchEdit();
                            boolean replaced = false;
                            try {
                                // This assumes the cursor sits right after the word. Exactly the
                                // word's code points before it are removed.
                                if (connection.deleteSurroundingTextInCodePoints(word.codePointCount(0,
                                        word.length()), 0)) {
                                    if (connection.commitText(corrected, 1)) {
                                        replaced = true;
                                    } else {
                                        // Put the original word back.
                                        connection.commitText(word, 1);
                                    }
                                }
                            } finally {
                                connection.endBatchEdit();
                            }
                            if (replaced) {
                                candBuf.setLength(0);
                                candBuf.append(corrected);
                            }
                        }
                    } else if (composer.replaceWord(word, corrected)) {
                        candBuf.setLength(0);
                        candBuf.append(corrected);
                    }
                }
            }
        }
        // The word is learned after any correction, so a replaced word is learned in its corrected
        // form. Nothing is learned in incognito.
        if (!isIncognito()) {
            learnWord(candBuf.toString(), false);
        }
        candBuf.setLength(0);
        hangulState.clear();
        hangulJamo.setLength(0);
    }

    public final LinearLayout createRowLayout() {
        KeyboardStyler dimens = this.dimens;
        LinearLayout layout = new LinearLayout((TortaNoImeService) dimens.component);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER);
        return layout;
    }

    public final void onInvitationFinished(InvitationResult result, RuntimeException error) {
        // The flag and the button are reset before the destroyed check, so they recover even after
        // teardown.
        pairingProcessing = false;
        View view = pairButton;
        if (view != null) {
            view.setEnabled(true);
        }
        if (!destroyed) {
            if (error != null) {
                // A busy pairing gets a localized line in the status bar. The toast still shows
                // the raw error description.
                showFeedback(error instanceof PairingInProgressException ? localized("pairing_busy")
                        : describeError(error));
                Toast.makeText(this, describeError(error), Toast.LENGTH_LONG).show();
                // Setup failures open panel 0 so the user can finish setup.
                if (error instanceof PairingSetupException) {
                    showPanel(0);
                    return;
                }
            } else {
                refreshPairingList();
                InputConnection connection = getCurrentInputConnection();
                // The invitation is already saved at this point. Only the insert into the chat
                // field is skipped, and the user is pointed to Pair storage instead.
                if (connection == null || !isInputViewShown()) {
                    showFeedback("Invitation saved \u00b7 open Pair storage to insert it");
                    return;
                }
                // A non-empty field is never overwritten with an invitation.
                if (!currentFieldText().trim().isEmpty()) {
                    showFeedback("Invitation saved \u00b7 clear the chat field, then restore it from Pair storage");
                    return;
                }
                if (!insertIntoEmptyField(connection, wrapForChat(result.text))) {
                    showFeedback("The chat app did not accept the invitation");
                    return;
                }
                PairingRepository repository = this.repo;
                PairingSummary summary = repository.keys.current(repository.isPrivateMode());
                if (summary != null) {
                    // Result kind 2 is reported as "Invited"; every other kind as "Invitation
                    // inserted".
                    String status = result.kind == 2 ? "Invited \u00b7 send it in chat"
                            : "Invitation inserted \u00b7 send it in chat";
                    PairingRepository modeRepository = this.repo;
                    String mode;
                    if (!modeRepository.isPrivateMode()) {
                        mode = "Shared Key QR";
                    } else {
                        modeRepository.keys.current(true);
                        mode = "Private Pairing";
                    }
                    StringBuilder builder = new StringBuilder(mode).append(" \u00b7 ").append(summary.title)
                            .append(" \u00b7 ").append(summary.detail);
                    PairingRepository labelRepository = this.repo;
                    UUID id = summary.id;
                    showFeedback(builder.append(labelRepository.keys.labelFor(id))
                            .append(this.repo.keys.badgeFor(summary.id)).append(" \u00b7 ").append(status).toString());
                }
            }
        }
    }

    /** Candidates for the nine-key layout, looked up through the suggestion cache. */
    public final ArrayList nineKeyCandidates() {
        String digits = wordBuffer.toString();
        String letterKey = keyPressTracker.letterKey(digits);
        SuggestionCache cache = suggestionCache();
        String language = languageCode();
        String display;
        if (potentialCommit.isEmpty()) {
            display = digits;
        } else {
            display = potentialCommit;
        }
        String digitKey = keyPressTracker.digitKey(digits);
        // The cache key joins the fields with NUL separators, so different splits of the same
        // characters give different keys. The result is copied into a new list, so callers do not
        // modify the cached collection.
        return new ArrayList<>((Collection) cache.getOrLoad("nine\0" + language + "\0" + display + "\0" + digitKey
                + "\0" + letterKey, new NineKeyLoader(cache, language, display, digitKey, letterKey)));
    }

    public final void onPairingMessageRestored(PairingSummary summary, String status, RestoredMessage restored,
            Exception error) {
        // The flag is cleared before the destroyed check, so a late callback still releases it.
        pairingStateUpdating = false;
        if (destroyed) {
            return;
        }
        if (error != null) {
            showFeedback("Could not restore pairing message");
            Toast.makeText(this, describeError(error), Toast.LENGTH_LONG).show();
            return;
        }
        if (restored == null) {
            showFeedback(status + " \u00b7 " + summary.name + " selected");
            return;
        }
        replaceFieldWithMessage((PairingRecord) restored.record, (String) restored.text, restored.markSent,
                (String) restored.label);
        showPairingStatus((PairingRecord) restored.record, ((String) restored.label).concat(" restored \u00b7 press Send"));
    }

    public final void switchToSymbols(boolean alternate) {
        cancelKeyRepeat();
        // The word is finished, and possibly auto-corrected, while the old layout's language and
        // mode still apply.
        finishCurrentWord(true);
        updateShiftState(false);
        KeyboardState state = this.keyboardState;
        // The composition is reset only when the layout actually changes. Pressing the key for the
        // symbol page already shown keeps it.
        boolean changed = !(state.symbols && !state.emoji && state.symbolsAlt == alternate);
        state.oneShotShift = false;
        state.symbols = true;
        state.symbolsAlt = alternate;
        state.emoji = false;
        state.shifted = false;
        state.numberPad = false;
        state.capsLock = false;
        if (changed) {
            resetComposition();
        }
        rebuildKeyRows();
        refreshKeyLabels();
        refreshClipboardBar();
        refreshStatusText();
    }

    public final void applySingleLineAutoSize(AutoSizeButton button, int minTextSize, int maxTextSize) {
        button.setSingleLine(true);
        button.setMaxLines(1);
        button.setEllipsize(TextUtils.TruncateAt.END);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setPadding(dimens.dpToPx(6), 0, dimens.dpToPx(6), 0);
        // Text scales in 1 sp steps between the given sp bounds. Single line plus end ellipsis
        // keeps long labels on one row.
        button.setAutoSizeTextTypeUniformWithConfiguration(minTextSize, maxTextSize, 1, TypedValue.COMPLEX_UNIT_SP);
    }

    /** Rebuilds the current word from the word characters right before the cursor. */
    public final void syncWordBeforeCursor(CharSequence textBeforeCursor) {
        StringBuilder candBuf = this.candBuf;
        candBuf.setLength(0);
        hangulState.clear();
        StringBuilder hangulJamo = this.hangulJamo;
        hangulJamo.setLength(0);
        if (textBeforeCursor != null && textBeforeCursor.length() != 0) {
            int start;
            int codePointBefore;
            // The scan walks back by whole code points, so a surrogate pair is never split. It
            // stops at the first non-word code point. For example, "hello wor" yields "wor".
            for (start = textBeforeCursor.length(); start > 0; start -= Character.charCount(codePointBefore)) {
                codePointBefore = Character.codePointBefore(textBeforeCursor, start);
                if (!isWordCodePoint(codePointBefore)) {
                    break;
                }
            }
            if (start < textBeforeCursor.length()) {
                candBuf.append(textBeforeCursor, start, textBeforeCursor.length());
            }
            // For Korean, the jamo buffer is rebuilt from the recovered syllables so composition
            // can continue them.
            if (keyboardState.language == KeyboardLanguage.KOREAN && candBuf.length() > 0) {
                hangulJamo.append(TextTools.toJamo(candBuf));
            }
            // Candidates are refreshed only when there was text before the cursor.
            updateCandidates();
        }
    }

    public final LinearLayout.LayoutParams createLayoutParams(int width, int height) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
        params.setMargins(0, 0, 0, 0);
        return params;
    }

    public final void clearPendingStrings() {
        inputText = null;
        pendingCommitText = null;
    }

    /** Shows the decrypted message panel in place of the keyboard, or hides it again. */
    public final void refreshPairingView() {
        if (candidateScroll2 == null) {
            return;
        }
        // INVISIBLE keeps the first row's space so the bar height does not jump. The second row is
        // removed with GONE.
        candidateRow1.setVisibility(messageShown ? View.INVISIBLE : View.VISIBLE);
        if (!messageShown) {
            candidateScroll2.setVisibility(View.GONE);
            return;
        }
        candidateRow2.setVisibility(View.GONE);
        if (this.currentSessionId != null) {
            boolean expired;
            // Long.MAX_VALUE means no expiry. Once pairingExpired is set, this check never clears
            // it.
            if (!this.pairingExpired && (currentTimeoutMs == Long.MAX_VALUE
                    || System.currentTimeMillis() <= currentTimeoutMs)) {
                expired = false;
            } else {
                expired = true;
            }
            this.pairingExpired = expired;
            if (expired) {
                // An expired message drops its decrypted text from memory, not only from the
                // screen.
                this.currentPreedit = "";
            }
        }
        MessagePanelViews panel = this.messagePanel;
        UUID sessionId = this.currentSessionId;
        String sourceName;
        if (sessionId == null) {
            sourceName = this.currentSourceName;
        } else {
            sourceName = repo.keys.labelFor(sessionId);
        }
        UUID colorSessionId = this.currentSessionId;
        int dotColor = colorSessionId == null ? ((KeyboardSkin) dimens.skin).textColor
                : PairingKeys.COLORS[PairingKeys.slotOf(colorSessionId)];
        // Each "h" becomes " h" and each "m" becomes " min". For example, "1h30m" reads "1 h30
        // min".
        String remaining = formatDuration(currentTimeoutMs).replace("h", " h").replace("m", " min");
        String preedit = this.currentPreedit;
        boolean expired = this.pairingExpired;
        String expiredNotice = LocaleStrings.expiredNotice(getSharedPreferences("murmurkeyboard_settings", MODE_PRIVATE)
                .getString("active_keyboard_language", "en"));
        KeyboardSkin skin = (KeyboardSkin) dimens.skin;
        TextView expiryView = panel.expiryView;
        TextView senderView = panel.senderView;
        TextView textView = panel.textView;
        boolean dark = "dark".equals(skin.mode);
        int secondaryColor;
        if (dark) {
            secondaryColor = Color.rgb(195, 199, 207);
        } else {
            secondaryColor = Color.rgb(88, 93, 104);
        }
        int warningColor = dark ? Color.rgb(255, 180, 171) : Color.rgb(179, 38, 30);
        panel.root.setVisibility(expired ? View.GONE : View.VISIBLE);
        panel.colorDot.setColor(dotColor);
        senderView.setTextColor(secondaryColor);
        // Text is set only when it differs, which avoids redundant setText calls and the relayout
        // they request.
        if (!sourceName.contentEquals(senderView.getText())) {
            senderView.setText(sourceName);
        }
        expiryView.setTextColor(expired ? warningColor : secondaryColor);
        String expiryLine;
        if (expired) {
            expiryLine = "\u26a0 ".concat(expiredNotice);
        } else {
            expiryLine = "\u23f3 " + remaining;
        }
        if (!expiryLine.contentEquals(expiryView.getText())) {
            expiryView.setText(expiryLine);
        }
        textView.setTextColor(skin.textColor);
        String body;
        if (expired) {
            body = "";
        } else {
            body = preedit;
        }
        if (!body.contentEquals(textView.getText())) {
            textView.setText(body);
        }
        // The body view is hidden when the message has expired or is empty.
        textView.setVisibility(!expired && !preedit.isEmpty() ? View.VISIBLE : View.GONE);
        candidateScroll2.setVisibility(View.VISIBLE);
    }

    public final AutoSizeButton createButton(String label) {
        KeyboardStyler dimens = this.dimens;
        // Compact layouts use 12 as the first size argument instead of 14.
        return dimens.createRoleKey(label, dimens.compact ? 12 : 14, 12, 3, false);
    }

    public final void refreshStatusText() {
        showFeedback(currencyLabel());
    }

    /** Handles copied text: pairing invitations, pairing controls and encrypted chat messages. */
    public final void handleClipboardText(String text, boolean explicit) {
        try {
            try {
                // The hash covers the untrimmed text, so copies that differ only in surrounding
                // whitespace count as new.
                String hash = hashText(text);
                String trimmed = text.trim();
                // Whitespace-only text clears the stored clipboard text and hash.
                if (trimmed.isEmpty()) {
                    this.clipboardText = "";
                    lastClipboardHash = "";
                    refreshClipboardBar();
                    return;
                }
                String invitation = PairingKeys.extractInvitation(trimmed);
                TextTools.checkMessage(trimmed);
                boolean pairingText = invitation != null || StateTable.isControlMessage(trimmed);
                // The hash is not recorded here, so copying the same pairing text again after
                // clearing the draft is processed.
                if (pairingText && hasDraft()) {
                    showFeedback("Finish or clear the current draft, then copy the pairing message again");
                    return;
                }
                boolean unknownInvitation = explicit && invitation != null
                        && StateTable.findInvitation(invitation) == null;
                // A repeated copy is ignored unless it is explicit. Even then, pairing text is
                // ignored unless it is an invitation not yet known.
                if (hash.equals(lastClipboardHash) && (pairingText && !unknownInvitation || !explicit)) {
                    return;
                }
                this.clipboardText = "";
                if (invitation == null) {
                    ArrayList messages = MessageCodec.findMessages(trimmed);
                    if (messages.isEmpty()) {
                        // The limit is in UTF-8 bytes, not chars. For example, 1500 CJK chars at 3
                        // bytes each make 4500 bytes and take the oversized path.
                        if (text.getBytes(StandardCharsets.UTF_8).length > 4000) {
                            lastClipboardHash = hash;
                            handleOversizedClipboard();
                            return;
                        }
                        clearDecodedMessage();
                        this.clipboardText = text;
                        lastClipboardHash = hash;
                        refreshClipboardBar();
                        return;
                    }
                    KeyboardStyler controller = this.controller;
                    // Only the first message found in the text is decoded.
                    String encoded = (String) messages.get(0);
                    DecodedMessage decoded = MessageCodec.decode(encoded,
                            ((PairingRepository) controller.repository).keys);
                    String messageText = decoded.text;
                    boolean expired = decoded.expired;
                    PairingRepository repository = this.repo;
                    UUID decodedKeyId = decoded.keyId;
                    PairingRecord record = repository.keys.find(decodedKeyId);
                    // For an unknown key, neither the hash nor the clipboard bar is updated. The
                    // same text is processed again on the next copy.
                    if (record == null) {
                        return;
                    }
                    String keyName = record.name;
                    UUID keyId = record.id;
                    boolean controlMessage = StateTable.isControlMessage(trimmed);
                    // An expired control message is consumed: its hash is recorded and the control
                    // state is cleared.
                    if (controlMessage && expired) {
                        lastClipboardHash = hash;
                        clearDecodedMessage();
                        clearControlState();
                        Toast.makeText(this, "Pairing control expired", Toast.LENGTH_LONG).show();
                        refreshClipboardBar();
                        return;
                    }
                    if (controlMessage && StateTable.isPairedAck(messageText)) {
                        lastClipboardHash = hash;
                        this.repo.select(keyId);
                        clearDecodedMessage();
                        PairingState state;
                        if (this.repo.keys.states.contains(keyId)) {
                            state = this.repo.keys.states.get(keyId);
                        } else {
                            state = null;
                        }
                        // The invited side answers a pairing acknowledgement once with a confirmation.
                        if (state != null && !state.initiator && !state.completed && state.pairedAt > 0L
                                && state.confirmationSentAt == 0L) {
                            replaceFieldWithMessage(record, buildConfirmationMessage(record, true), true, "Paired");
                            showPairingStatus(record, "Paired \u00b7 send it in chat");
                        } else {
                            clearControlState();
                            showPairingStatus(record, "Paired");
                        }
                        refreshPairingList();
                        refreshPairingBadge();
                        refreshClipboardBar();
                        Toast.makeText(this, "Pairing " + keyName + " " + this.repo.keys.badgeFor(keyId),
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The decrypting key becomes the selected key only for unexpired messages,
                    // with selection unlocked and no draft. This keeps a half-written draft on its
                    // own key.
                    if (!expired && !keySelectionLocked && !hasDraft()) {
                        this.repo.select(keyId);
                    }
                    messageShown = true;
                    currentPreedit = messageText;
                    PairingKeys keys = this.repo.keys;
                    currentSourceName = PairingKeys.SYMBOLS[PairingKeys.slotOf(keyId)] + keys.labelFor(keyId)
                            + keys.badgeFor(keyId);
                    currentSessionId = keyId;
                    // refreshPairingView compares this time against the clock to decide whether
                    // the message has expired.
                    currentTimeoutMs = decoded.expiresAt;
                    pairingExpired = expired;
                    lastClipboardHash = hash;
                    ScrollView candidateScroll2 = this.candidateScroll2;
                    if (candidateScroll2 != null) {
                        candidateScroll2.scrollTo(0, 0);
                    }
                    pairingIndicator.setVisibility(View.VISIBLE);
                    refreshPairingList();
                    refreshClipboardBar();
                    Toast.makeText(this, "Decrypted with ".concat(keyName), Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    // Import errors, and a missing pairing state thrown while building a
                    // confirmation, land in the catch below. The hash is recorded there, so the
                    // failing text is not retried automatically.
                    PairingRecord record = this.repo.importInvitation(invitation);
                    UUID keyId = record.id;
                    lastClipboardHash = hash;
                    this.repo.select(keyId);
                    PairingState state = this.repo.keys.states.get(keyId);
                    String status = state == null ? "Shared key added" : "Invited";
                    // The invited side replies with an accept message. The initiator, once it
                    // holds a 32-byte peer key, sends one confirmation and records that it was
                    // sent.
                    if (state != null && !state.initiator && !state.completed) {
                        PairingRepository repository = this.repo;
                        UUID stateId = state.id;
                        replaceFieldWithMessage(record, StateTable.acceptMessage(state,
                                repository.keys.labelFor(stateId)), false, "Accepted");
                        status = "Accepted \u00b7 send it in chat";
                    } else if (state != null && state.initiator && !state.completed && state.peerKey.length == 32
                            && state.confirmationSentAt == 0L) {
                        replaceFieldWithMessage(record, buildConfirmationMessage(record, false), true, "Confirmed");
                        status = "Confirmed \u00b7 send it in chat";
                    }
                    refreshPairingList();
                    refreshPairingBadge();
                    refreshClipboardBar();
                    showPairingStatus(record, status);
                    Toast.makeText(this, "Pairing " + record.name + " " + this.repo.keys.badgeFor(keyId),
                            Toast.LENGTH_LONG).show();
                    return;
                } catch (IllegalArgumentException e) {
                    lastClipboardHash = hash;
                    Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                    return;
                }
            } catch (GeneralSecurityException | IllegalArgumentException e) {
                // Unreadable or invalid text: only the clipboard bar is refreshed below.
            }
        } catch (SecurityException e) {
            return;
        }
        refreshClipboardBar();
    }
}
