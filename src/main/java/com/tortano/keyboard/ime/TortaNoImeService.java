package com.tortano.keyboard.ime;

import android.content.ClipboardManager;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.inputmethodservice.InputMethodService;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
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
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.Preconditions;
import unnamed.LocaleStrings;
import unnamed.ClipboardStatusView;
import unnamed.CandidateDictionary;
import unnamed.QrEncoder;
import unnamed.KeyboardStyler;
import unnamed.ValidationException;
import unnamed.TransliterationSettings;
import unnamed.TextCode;
import unnamed.IdentityRecord;
import unnamed.PairingController;
import unnamed.KeyTouchListener2;
import unnamed.CaretTextView;
import unnamed.IllegalInputException;
import unnamed.UuidLabel;
import unnamed.TextSelection;
import unnamed.GroupStore;
import unnamed.DocumentIcon;
import unnamed.ImeRepeatTask;
import unnamed.ImeViewHolder;
import unnamed.LongClickListener;
import unnamed.Attributes;
import unnamed.ActionClickListener;
import unnamed.BarcodeResultListener;
import unnamed.ClipboardChangeListener;
import unnamed.MessageCodec;
import unnamed.FeedbackBanner;
import unnamed.PopupKeyLongClickListener;
import unnamed.AutoSizeButton;
import unnamed.KeyboardLanguage;
import unnamed.KeyboardSkin;
import unnamed.PairingRecord;

public class TortaNoImeService extends InputMethodService {
    public static final int DEFAULT_FLAGS = 0;
    /**
     * This is read once at class load, so later changes to the system long-press timeout are not
     * picked up.
     */
    public static final long DEFAULT_TIMEOUT_MS = ViewConfiguration.getLongPressTimeout();

    public LinearLayout bodyLayout;
    public FrameLayout keyboardFrame;
    public boolean isComposing;
    public volatile boolean backgroundBusy;
    public volatile boolean backgroundCancelled;
    public FrameLayout candidateFrame;
    public volatile boolean backgroundFinished;
    public LinearLayout candidateRow;
    public ScrollView panelScroll;
    public LinearLayout panelLayout;
    public int selectedPage;
    public FeedbackBanner feedbackBanner;
    public LinearLayout bottomRow;
    public boolean isShiftPressed;
    public AutoSizeButton settingsButton;
    public long lastKeyDownTime;
    public AutoSizeButton languageKey;
    public View currentKeyView;
    public AutoSizeButton deleteKey;
    public Button symbolsButton;
    public boolean isSpaceHeld;
    public Button numbersButton;
    public AutoSizeButton spaceKey;
    public AutoSizeButton enterButton;
    public AutoSizeButton commaKey;
    public AutoSizeButton periodKey;
    public AutoSizeButton emojiKey;
    public LinearLayout popupLayout;
    public PopupWindow popupWindow;
    public PopupWindow secondPopupWindow;
    public View popupAnchor;
    public AudioManager audioManager;
    public ClipboardManager clipboardManager;
    public SharedPreferences preferences;
    public boolean isCapsLock;
    public int lastOrientation;
    public boolean isKeyRepeating;
    public String currentPackage;
    public String lastPackage;
    public boolean allowAutoPair;
    public Button shiftKey;
    public boolean autoCapPending;
    public boolean inputStarted;
    public boolean clipboardHistoryActive;
    public CandidateDictionary bridge;
    public PairingController pairingController;
    public KeyboardStyler composeStyler;
    public ScrollView clipboardScroll;
    public KeyboardStyler keyStyler;
    public ClipboardStatusView candidateBar;
    public KeyboardSkin skin;
    public UUID sessionId;
    public String currentSkinName;
    public CaretTextView caretView;
    public boolean isSearching;
    public LinearLayout toolbarRow;
    public HorizontalScrollView candidateScroll;
    public FrameLayout candidateContainer;
    public final StringBuilder inputBuffer = new StringBuilder();
    public final TextSelection bufferWriter = new TextSelection(inputBuffer);
    public final StringBuilder wordBuffer = new StringBuilder();
    public MessageCodec keyPressTracker = new MessageCodec(3);
    public BarcodeResultListener suggestionState = new BarcodeResultListener(0);
    public final StringBuilder wordBuffer2 = new StringBuilder();
    public final LinkedHashMap keyLabels = new LinkedHashMap<>();
    public final IdentityHashMap accentMap = new IdentityHashMap<>();
    public final BarcodeResultListener alphabetState = new BarcodeResultListener(11);
    public final StringBuilder correctionBuffer = new StringBuilder();
    public final TransliterationSettings settings = new TransliterationSettings();
    public ImeViewHolder[] activeKeyViews = new ImeViewHolder[4];
    // Access-ordered, so iteration runs from least to most recently used.
    public final LinkedHashMap recentItems = new LinkedHashMap<>(4, 0.75F, true);
    public String lastCommittedText = "";
    public String currentPhrase = "";
    public final TextCode inputState;
    public String currentSuggestion;
    public String shiftLockState;
    public String displayText;
    public String pendingText;
    public long lastEventTime;
    public String compositionHint;
    public boolean autoCapitalize;
    public String lastQuery;
    public String lastResult;
    public long expiresAt;
    public final ImeRepeatTask dismissTask;
    public boolean englishLearningEnabled;
    public boolean englishSuggestionsEnabled;
    public boolean hapticEnabled;
    public boolean isResumed;
    public final ExecutorService backgroundExecutor;
    public int backgroundGeneration;
    public final Handler handler;
    public int candidateIndex;
    public final ImeRepeatTask hidePreviewTask;
    public final ClipboardChangeListener clipListener;

    public TortaNoImeService() {
        TextCode state = new TextCode();
        state.value = "";
        inputState = state;
        currentSuggestion = "";
        shiftLockState = "";
        displayText = "";
        pendingText = "";
        lastEventTime = Long.MIN_VALUE;
        compositionHint = "";
        autoCapitalize = true;
        lastQuery = "";
        lastResult = "";
        // Long.MAX_VALUE means no expiry; formatRemainingTime renders it specially.
        expiresAt = Long.MAX_VALUE;
        dismissTask = new ImeRepeatTask(this, 0);
        englishLearningEnabled = true;
        englishSuggestionsEnabled = true;
        hapticEnabled = true;
        isResumed = true;
        // A single thread runs background jobs one at a time, in submission order.
        backgroundExecutor = Executors.newSingleThreadExecutor();
        backgroundGeneration = 0;
        // Tasks posted to this handler run on the main thread, where views may be touched.
        handler = new Handler(Looper.getMainLooper());
        candidateIndex = -1;
        hidePreviewTask = new ImeRepeatTask(this, 1);
        clipListener = new ClipboardChangeListener(this);
    }

    // Dark text on light backgrounds, white text otherwise.
    public static int contrastingTextColor(int color) {
        // Weighted luma on a 0–255 scale. Pure yellow scores about 226, so it gets dark text; pure
        // blue scores about 29, so it gets white.
        double red = Color.red(color) * 0.299;
        double redGreen = Color.green(color) * 0.587 + red;
        if (Color.blue(color) * 0.114 + redGreen > 155.0) {
            return Color.rgb(31, 36, 52);
        }
        // -1 is 0xFFFFFFFF, which is opaque white.
        return -1;
    }

    // Remaining time until the given moment, rounded up to whole minutes.
    public static String formatRemainingTime(long until) {
        // Long.MAX_VALUE is the "never expires" value that expiresAt starts with, so it gets a
        // fixed marker instead of a huge minute count.
        if (until == Long.MAX_VALUE) {
            return "\u221e";
        }
        // Adding 59999 before dividing rounds up: 61 seconds left gives 2m, and 3,700,000 ms gives
        // 62 minutes, shown as "1h 2m". Times already past are clamped to 0m.
        long minutes = Math.max(0L, (until - System.currentTimeMillis() + 59999L) / 60000L);
        if (minutes >= 60L) {
            return minutes / 60L + "h " + minutes % 60L + "m";
        }
        return minutes + "m";
    }

    public static void setTextIfChanged(TextView view, CharSequence sequence) {
        // Identical text is skipped to avoid redundant setText calls on every refresh.
        if (!TextUtils.equals(view.getText(), sequence)) {
            view.setText(sequence);
        }
    }

    public static boolean isApostrophe(String s) {
        // Only exact one-character strings match: the ASCII apostrophe or one of three Unicode
        // single-quote forms. A null argument returns false.
        return "'".equals(s) || "\u2019".equals(s) || "\u2018".equals(s) || "\uff07".equals(s);
    }

    public static boolean isPasswordField(EditorInfo info) {
        // A missing EditorInfo is treated as a non-password field.
        if (info == null) {
            return false;
        }
        int inputType = info.inputType;
        // 0xf is the input class mask and 0xff0 is the variation mask; class 2 is number.
        int inputClass = inputType & 0xf;
        int variation = inputType & 0xff0;
        // Text: password, visible password, web password; number: numeric password.
        if (inputClass == 1) {
            return variation == 128 || variation == 144 || variation == 224;
        }
        return inputClass == 2 && variation == 16;
    }

    public static void trimChildren(ViewGroup group, int keep) {
        // Children from index keep onward are removed; a group already at or below keep is left
        // untouched.
        if (group.getChildCount() > keep) {
            group.removeViews(keep, group.getChildCount() - keep);
        }
    }

    public static String sha256Base64(String s) {
        try {
            // SHA-256 is always available on Java platforms, so the catch only wraps a checked
            // exception. UTF-8 makes the hash independent of the default charset. The result is 44
            // characters: 32 bytes Base64-encoded with padding.
            return Base64.getEncoder()
                    .encodeToString(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // Commits the text, falling back to composing and finishing it if the editor refuses a commit.
    public static boolean commitTextCompat(InputConnection connection, String s) {
        // The batch keeps the fallback steps in one edit; the finally block closes it on every
        // return path.
        connection.beginBatchEdit();
        try {
            if (connection.commitText(s, 1)) {
                return true;
            }
            // Some editors reject commitText but accept composing text, so the text is composed
            // and then finished.
            if (!connection.setComposingText(s, 1)) {
                return false;
            }
            return connection.finishComposingText();
        } finally {
            connection.endBatchEdit();
        }
    }

    public final void commitChineseComposition(boolean remember) {
        StringBuilder wordBuffer = this.wordBuffer;
        // An empty composition is a no-op.
        if (wordBuffer.length() == 0) {
            return;
        }
        String[] syllables = compositionSyllables();
        TransliterationSettings settings = this.settings;
        String[] candidates = settings.candidatesFor(syllables);
        // In strict or zhuyin mode an unmatched composition is refused, and the return below skips
        // the reset so the user can still edit the buffer.
        if (candidates.length == 0 && (requiresChineseMatch() || settings.zhuyin)) {
            Toast.makeText(this,
                    settings.traditional
                    ? "\u6c92\u6709\u7b26\u5408\u7684\u6b63\u9ad4\u4e2d\u6587\uff0c\u8acb\u522a\u9664\u5f8c\u91cd\u8a66"
                    : "\u6ca1\u6709\u5339\u914d\u7684\u4e2d\u6587\uff0c\u8bf7\u5220\u9664\u540e\u91cd\u8bd5", Toast.LENGTH_SHORT).show();
            return;
        }
        String text;
        if (candidates.length > 0) {
            text = candidates[0];
        } else {
            text = wordBuffer.toString();
        }
        // Compact mode commits straight to the editor; otherwise the text goes into the local
        // input buffer.
        if (composeStyler.compactMode) {
            commitComposed(text);
        } else {
            bufferWriter.setText(text);
        }
        // Only the first syllable is recorded.
        if (remember && syllables.length > 0) {
            recordSyllable(syllables[0]);
        }
        // The composition state is reset only after a successful commit.
        wordBuffer.setLength(0);
        keyPressTracker.reset();
        suggestionState.clear();
        compositionHint = "";
    }

    public final String pairingErrorMessage(Exception e) {
        if (e instanceof IllegalInputException) {
            return localizedString("invitation_locked");
        }
        if (e instanceof ValidationException) {
            return localizedString("pairing_deleted");
        }
        // This may return null if the exception has no message.
        return e.getMessage();
    }

    // Adds the long-press popup of accented letters for the key's label in the current language.
    public final void attachAccentPopup(Button button, String label, boolean ignoreShift) {
        TransliterationSettings settings = this.settings;
        if (!settings.chineseMode) {
            if (!ignoreShift && settings.language != KeyboardLanguage.KOREAN) {
                IdentityHashMap accentMap = this.accentMap;
                // Only the first label seen for a button is recorded; later calls with a shifted
                // or changed label do not overwrite it.
                if (!accentMap.containsKey(button)) {
                    accentMap.put(button, new Attributes(label));
                }
            }
            KeyboardLanguage language = settings.language;
            boolean uppercase = !ignoreShift && settings.uppercase;
            String accents = "";
            // The cases follow the declaration order of KeyboardLanguage, so reordering that enum
            // changes which table each language gets; ordinal 0 and any ordinal above 8 get no
            // variants.
            switch (language.ordinal()) {
                case 1:
                    switch (label) {
                        case "!":
                            accents = "\u00a1";
                            break;
                        case "?":
                            accents = "\u00bf";
                            break;
                        case "a":
                            accents = "\u00e1\u00e0\u00e2\u00e4\u00e3\u00e5\u00e6";
                            break;
                        case "e":
                            accents = "\u00e9\u00e8\u00ea\u00eb";
                            break;
                        case "i":
                            accents = "\u00ed\u00ec\u00ee\u00ef";
                            break;
                        case "n":
                            accents = "\u00f1";
                            break;
                        case "o":
                            accents = "\u00f3\u00f2\u00f4\u00f6\u00f5\u00f8\u0153";
                            break;
                        case "u":
                            accents = "\u00fa\u00f9\u00fb\u00fc";
                            break;
                        default:
                            break;
                    }
                    break;
                case 2:
                    if (label.equals("\u0435")) {
                        accents = "\u0451";
                    }
                    break;
                case 3:
                    switch (label) {
                        case "\u0621":
                            accents = "\u064b\u064c\u064d\u064e\u064f\u0650\u0651\u0652\u0670";
                            break;
                        case "\u0627":
                            accents = "\u0623\u0625\u0622\u0671";
                            break;
                        case "\u0644":
                            accents = "\u0640";
                            break;
                        default:
                            break;
                    }
                    break;
                case 4:
                    switch (label) {
                        case "a":
                            accents = "\u00e0\u00e2\u00e6";
                            break;
                        case "c":
                            accents = "\u00e7";
                            break;
                        case "e":
                            accents = "\u00e9\u00e8\u00ea\u00eb";
                            break;
                        case "i":
                            accents = "\u00ee\u00ef";
                            break;
                        case "o":
                            accents = "\u00f4\u0153";
                            break;
                        case "u":
                            accents = "\u00f9\u00fb\u00fc";
                            break;
                        case "y":
                            accents = "\u00ff";
                            break;
                        default:
                            break;
                    }
                    break;
                case 5:
                    switch (label) {
                        case "a":
                            accents = "\u00e4";
                            break;
                        case "o":
                            accents = "\u00f6";
                            break;
                        case "s":
                            accents = "\u00df";
                            break;
                        case "u":
                            accents = "\u00fc";
                            break;
                        default:
                            break;
                    }
                    break;
                case 6:
                    switch (label) {
                        case "a":
                            accents = "\u00e1\u00e0\u00e2\u00e3";
                            break;
                        case "c":
                            accents = "\u00e7";
                            break;
                        case "e":
                            accents = "\u00e9\u00ea";
                            break;
                        case "i":
                            accents = "\u00ed";
                            break;
                        case "o":
                            accents = "\u00f3\u00f4\u00f5";
                            break;
                        case "u":
                            accents = "\u00fa\u00fc";
                            break;
                        default:
                            break;
                    }
                    break;
                case 7:
                    switch (label) {
                        case "a":
                            accents = "\u00e0";
                            break;
                        case "e":
                        case "\u00e8":
                            accents = "\u00e8\u00e9";
                            break;
                        case "i":
                            accents = "\u00ec\u00ed";
                            break;
                        case "o":
                            accents = "\u00f2\u00f3";
                            break;
                        case "u":
                            accents = "\u00f9\u00fa";
                            break;
                        default:
                            break;
                    }
                    break;
                case 8:
                    switch (label) {
                        case "a":
                            accents = "\u00e2";
                            break;
                        case "i":
                        case "\u0131":
                            accents = "\u00ee";
                            break;
                        case "u":
                        case "\u00fc":
                            accents = "\u00fb";
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
            int count = accents.codePointCount(0, accents.length());
            String[] variants = new String[count];
            int[] codePoints = accents.codePoints().toArray();
            int index = 0;
            for (int codePoint : codePoints) {
                String variant = new String(Character.toChars(codePoint));
                int next = index + 1;
                if (uppercase) {
                    // String.toUpperCase maps this letter to a two-letter string, so the
                    // single-character capital is used instead to keep one variant per popup slot.
                    if (variant.equals("\u00df")) {
                        variant = "\u1e9e";
                    } else {
                        // The language's own locale is used so that casing follows its rules
                        // rather than the device default.
                        variant = variant.toUpperCase(Locale.forLanguageTag(language.languageTag));
                    }
                }
                variants[index] = variant;
                index = next;
            }
            // With no variants the button's content description and listeners are left as they
            // are.
            if (count != 0) {
                button.setContentDescription(button.getText() + " \u00b7 hold for " + String.join(" ", variants));
                button.setOnLongClickListener(new PopupKeyLongClickListener(this, variants, ignoreShift));
                return;
            }
        }
    }

    public final String pairingStatusLabel(UuidLabel label) {
        GroupStore store = pairingController.store;
        UUID id = label.id;
        String status = store.statusEmoji(id);
        BarcodeResultListener states = store.states;
        // The expired status is checked before the pairing state, so an expired record reads
        // "Expired" even if its state is incomplete.
        if ("\ud83d\udea8".equals(status)) {
            return "Expired";
        }
        if (states.contains(id)) {
            PairingRecord record = states.find(id);
            if (record == null) {
                return "Unavailable";
            }
            if (!record.completed) {
                if (record.initiator) {
                    // A 32-byte confirmation key means this side has moved past the invitation
                    // step.
                    if (record.confirmationKey.length == 32) {
                        // The word after "Press to send " is one of the four step names that
                        // buildPairingResend accepts.
                        return "Press to send Confirmed";
                    }
                    return "Press to send Invitation";
                }
                if (record.pairedAt > 0L) {
                    return "Press to send Paired";
                }
                return "Press to send Accepted";
            }
        }
        // Labels with no stored state, or with a completed state, both fall through to here.
        return "Completed";
    }

    public final void setupDeleteKey(AutoSizeButton key) {
        key.setContentDescription("Delete one character; hold to delete faster; hold 3 seconds to clear current input");
        key.setOnClickListener(new ActionClickListener(this, 25));
        // This clears any long-click listener left on a reused key, so only the click and touch
        // listeners act on it.
        key.setOnLongClickListener(null);
        key.setOnTouchListener(new KeyTouchListener2(this));
    }

    public final LinearLayout.LayoutParams weightedParams(int height, float weight) {
        KeyboardStyler keyStyler = this.keyStyler;
        // A width of 0 with a weight lets LinearLayout split the row's width by weight.
        return new LinearLayout.LayoutParams(0, keyStyler.keyHeight(height), weight);
    }

    public final boolean performEnterAction() {
        InputConnection connection = getCurrentInputConnection();
        if (connection == null) {
            return false;
        }
        EditorInfo info = getCurrentInputEditorInfo();
        if (info != null) {
            int inputType = info.inputType;
            // Multi-line text fields get a newline instead of an editor action.
            if ((inputType & 0xf) == 1 && (inputType & 0x20000) != 0) {
                InputConnection newlineConnection = getCurrentInputConnection();
                if (newlineConnection == null) {
                    return false;
                }
                newlineConnection.beginBatchEdit();
                try {
                    newlineConnection.finishComposingText();
                    return newlineConnection.commitText("\n", 1);
                } finally {
                    newlineConnection.endBatchEdit();
                }
            }
        }
        int imeOptions;
        if (info == null) {
            imeOptions = 0;
        } else {
            imeOptions = info.imeOptions;
        }
        // IME_FLAG_NO_ENTER_ACTION not set
        boolean enterActionAllowed = (0x40000000 & imeOptions) == 0;
        int action = imeOptions & 0xff;
        if (enterActionAllowed && info != null && info.actionLabel != null
                && info.actionId != 0) {
            connection.finishComposingText();
            if (connection.performEditorAction(info.actionId)) {
                return true;
            }
        } else if (enterActionAllowed && action != 1 && action != 0) {
            connection.finishComposingText();
            if (connection.performEditorAction(action)) {
                return true;
            }
        }
        // This fallback runs when no action applies or the editor rejects it, and sends a raw
        // Enter down/up pair.
        connection.finishComposingText();
        boolean downSent = connection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        boolean upSent = connection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        // The result counts as handled if either key event was accepted.
        return downSent || upSent;
    }

    public final AutoSizeButton createLanguageKey() {
        KeyboardStyler keyStyler = this.keyStyler;
        AutoSizeButton key = keyStyler.newKeyButton("", 22, 12, 3, false);
        // This assumes the styler's theme is a KeyboardSkin; any other theme throws
        // ClassCastException.
        key.setForeground(new DocumentIcon(((KeyboardSkin) keyStyler.theme).accentColor,
                keyStyler.dp(keyStyler.compactMode ? 18 : 22)));
        Object[] args = new Object[0];
        key.setContentDescription(LocaleStrings.format(settings, "choose_language", args) + ": " + languageDisplayName());
        key.setOnClickListener(new ActionClickListener(this, 19));
        key.setOnLongClickListener(new LongClickListener(this, 4));
        // The click and long-click actions are chosen by the integer codes given to their
        // listeners.
        return key;
    }

    public final QrEncoder buildPairingResend(UuidLabel label, String step) {
        GroupStore store = pairingController.store;
        UUID id = label.id;
        IdentityRecord identity = store.identity(id);
        if (identity == null) {
            // Each failure is reported and then returns null, so callers must handle a null
            // encoder.
            Preconditions.reportFailure("Pairing record is missing");
            return null;
        }
        PairingRecord record = store.states.find(id);
        if (record == null) {
            Preconditions.reportFailure("Pairing state is missing");
            return null;
        }
        // These two steps resend the message formatted from the stored state; the other two
        // rebuild it from the identity.
        if ("Invitation".equals(step) || "Accepted".equals(step)) {
            return new QrEncoder(identity, BarcodeResultListener.formatMessage(record, pairingController.store.keyFor(id)), false, step);
        }
        if ("Confirmed".equals(step)) {
            return new QrEncoder(identity, buildPairingMessage(identity, false), true, step);
        }
        if ("Paired".equals(step)) {
            return new QrEncoder(identity, buildPairingMessage(identity, true), true, step);
        }
        Preconditions.reportFailure("No recoverable pairing message for this step");
        return null;
    }

    public final String currentInputText() {
        InputConnection connection = getCurrentInputConnection();
        if (connection == null) {
            // With no connection the result is an empty string, not null.
            return "";
        }
        // Each side is read up to 65536 characters, so longer fields come back truncated; null
        // parts count as empty.
        CharSequence textBeforeCursor = connection.getTextBeforeCursor(65536, 0);
        CharSequence selectedText = connection.getSelectedText(0);
        CharSequence textAfterCursor = connection.getTextAfterCursor(65536, 0);
        return new StringBuilder().append(textBeforeCursor == null ? "" : textBeforeCursor.toString())
                .append(selectedText == null ? "" : selectedText.toString())
                .append(textAfterCursor == null ? "" : textAfterCursor.toString()).toString();
    }

    public final void clearLatinComposition() {
        // Compact mode keeps no local buffer, and an empty buffer needs no reset.
        if (!composeStyler.compactMode) {
            TextSelection bufferWriter = this.bufferWriter;
            if (bufferWriter.hasText()) {
                bufferWriter.setText("");
                wordBuffer2.setLength(0);
                alphabetState.clear();
                correctionBuffer.setLength(0);
            }
        }
    }

    public final String languageDisplayName() {
        TransliterationSettings settings = this.settings;
        if (settings.chineseMode) {
            // Zhuyin is checked before traditional, so zhuyin takes its own label whatever the
            // traditional flag says.
            if (settings.zhuyin) {
                return "\u4e2d\u6587\uff08\u6b63\u9ad4\u6ce8\u97f3\uff09";
            }
            if (settings.traditional) {
                return "\u4e2d\u6587\uff08\u6b63\u9ad4\u62fc\u97f3\uff09";
            }
            return "\u4e2d\u6587\uff08\u7b80\u4f53\u62fc\u97f3\uff09";
        }
        return settings.language.displayName;
    }

    public final void refreshKeyLabels() {
        // keyLabels maps each letter Button to its base Character; casing and accent popups are
        // re-applied from that base.
        for (Map.Entry entry : (Set<Map.Entry>) keyLabels.entrySet()) {
            Button key = (Button) entry.getKey();
            key.setText(applyCase(((Character) entry.getValue()).charValue()));
            key.setContentDescription(key.getText());
            // Passing false for ignoreShift makes the popup follow the current shift state.
            attachAccentPopup(key, String.valueOf(entry.getValue()), false);
        }
        Button shiftKey = this.shiftKey;
        if (shiftKey != null) {
            updateShiftKey(shiftKey);
        }
    }
}
