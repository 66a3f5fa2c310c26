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
import unnamed.DeleteKeyTouchListener;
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

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.view.Gravity;
import unnamed.ShiftIconDrawable;
import unnamed.ZhuyinPinyinConverter;
import unnamed.PinyinUtils;
import unnamed.MinMaxOperator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import unnamed.ImeActionTask;
import unnamed.KeyClickListener;
import unnamed.KeyboardContext;
import unnamed.MultiClickListener;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import com.tortano.keyboard.lens.LensOverlayService;
import unnamed.DispatchRunnable;
import unnamed.InsetsBottomListener;
import unnamed.KeyActionListener;
import unnamed.LayoutChangeListener;
import unnamed.WordScorer;
import android.content.ClipData;
import unnamed.ChineseDictionary;
import unnamed.PostTask;
import android.os.SystemClock;
import android.view.MotionEvent;
import java.util.Collections;
import java.util.Iterator;
import unnamed.DeferredAction;
import unnamed.FlagDispatchRunnable;
import unnamed.ImeModeClickListener;
import unnamed.KeyTouchListener;
import unnamed.ViewDetachListener;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.text.style.ForegroundColorSpan;
import android.view.WindowManager;
import com.tortano.keyboard.qr.QrScanActivity;
import java.util.Comparator;
import java.util.HashMap;
import unnamed.ApostropheWords;
import unnamed.IntKeyExtractor;
import unnamed.KeyTag;
import unnamed.LensDismissListener;
import unnamed.ClickHandler;
import unnamed.RankComparator;
import unnamed.ViewFadeOutTask;
import unnamed.WordLists;
import unnamed.WordRankFunction;
import unnamed.WordScoreFunction;
import android.graphics.Paint;
import android.icu.text.BreakIterator;
import android.os.Build;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.Window;
import unnamed.CountedTimestamp;
import unnamed.DictionaryLearner;
import unnamed.LegacyInsetsController;
import unnamed.MapFunction;
import unnamed.StringArrayFactory;
import unnamed.WindowInsetsHelper;
import unnamed.WindowStyleUtils;
import unnamed.ConnectRunnable;
import unnamed.MultiModeClickListener;
import unnamed.InputReadyCondition;
import unnamed.PlaceDictionary;
import unnamed.EntryWeightFunction;
import unnamed.Suggestion;
import android.content.res.ColorStateList;
import android.widget.SeekBar;
import unnamed.DispatchTask;
import unnamed.PairingClickListener;
import unnamed.LensTextSizeListener;
import unnamed.IntActionListener;
import unnamed.SettingToggleListener;
import java.security.GeneralSecurityException;
import java.util.Collection;
import unnamed.DecodedMessage;
import unnamed.SuggestionSupplier;
import unnamed.PairingProtocol;
import unnamed.PairingRepository;
import unnamed.InvalidArgumentException;
import unnamed.EcdhPairing;

/**
 * Input method with nine-key/Pinyin layouts and Simplified/Traditional Chinese output.
 * Builds one keyboard layout per input mode, caches each, and switches between them by visibility
 * inside keyboardFrame.
 * Input method service of the keyboard.
 */
public class TortaNoImeService extends InputMethodService {
    public static final int DEFAULT_FLAGS = 0;
    /**
     * This is read once at class load, so later changes to the system long-press timeout are not
     * picked up.
     */
    public static final long DEFAULT_TIMEOUT_MS = ViewConfiguration.getLongPressTimeout();

    public LinearLayout bodyLayout;
    /** Container for the active key layout. */
    public FrameLayout keyboardFrame;
    public boolean isComposing;
    public volatile boolean backgroundBusy;
    public volatile boolean backgroundCancelled;
    public FrameLayout candidateFrame;
    public volatile boolean backgroundFinished;
    public LinearLayout compositionColumn;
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
    public Button symbolsButton;
    public boolean isSpaceHeld;
    public Button numbersButton;
    public AutoSizeButton invitationButton;
    // Top action row (row 1)
    public AutoSizeButton lensButton;
    public AutoSizeButton periodKey;
    public LinearLayout popupLayout;
    public PopupWindow keyPreviewPopup;
    public PopupWindow secondPopupWindow;
    public View anchorView;
    public AudioManager audioManager;
    public ClipboardManager clipboardManager;
    public SharedPreferences preferences;
    public boolean isCapsLock;
    public int lastOrientation;
    public boolean restoringPairingMessage;
    public String currentPackage;
    public String lastPackage;
    public boolean allowAutoPair;
    public Button shiftButton;
    public boolean autoCapPending;
    public boolean inputStarted;
    public boolean clipboardHistoryActive;
    public CandidateDictionary bridge;
    public PairingController activeKeyHolder;
    // 保存輸入期間的加密設定（訊息失效時間、加密開關及其 Preferences）。
    public KeyboardStyler encryptionSettings;
    public ScrollView clipboardScroll;
    public KeyboardStyler dimens;
    public ClipboardStatusView messagePanel;
    public KeyboardSkin currentSkin;
    public UUID sessionId;
    public String themeTag;
    public CaretTextView composeView;
    public boolean moreSymbolsMode;
    public LinearLayout toolbarRow;
    public FrameLayout candidateContainer;
    /**
     * Raw text as typed by the user (before transliteration).
     */
    public final StringBuilder inputBuffer = new StringBuilder();
    /**
     * Selection offsets from this writer index into inputBuffer, which it shares.
     */
    public final TextSelection bufferWriter = new TextSelection(inputBuffer);
    public final StringBuilder chineseBuffer = new StringBuilder();
    public MessageCodec keyPressTracker = new MessageCodec(3);
    public BarcodeResultListener suggestionState = new BarcodeResultListener(0);
    /** Word currently being typed in the secondary language. */
    public final StringBuilder secondaryWord = new StringBuilder();
    public final LinkedHashMap keyLabels = new LinkedHashMap<>();
    public final IdentityHashMap accentMap = new IdentityHashMap<>();
    public final BarcodeResultListener alphabetState = new BarcodeResultListener(11);
    public final StringBuilder correctionBuffer = new StringBuilder();
    /** Snapshot of user settings shared by input handlers and view builders. */
    public final TransliterationSettings settings = new TransliterationSettings();
    /**
     * One slot per mode index 0 to 3, so modeIndex must stay below 4.
     */
    public ImeViewHolder[] activeKeyViews = new ImeViewHolder[4];
    public String lastCommittedText = "";
    public String currentPhrase = "";
    public final TextCode inputState;
    public String currentSuggestion;
    public String shiftLockState;
    public String displayText;
    public String pendingText;
    public long lastEventTime;
    public String committedText;
    public boolean autoCapitalize;
    public String lastResult;
    public long expiresAt;
    public final ImeRepeatTask dismissTask;
    public boolean englishLearningEnabled;
    public boolean englishSuggestions;
    public boolean hapticEnabled;
    public boolean isResumed;
    public final ExecutorService backgroundExecutor;
    public int backgroundGeneration;
    public final Handler handler;
    public int candidateIndex;
    public final ImeRepeatTask hidePreviewTask;
    public final ClipboardChangeListener clipListener;
    public long lastKeyTime;
    public boolean expired;

    public boolean keySoundEnabled;

    public String lastCandidate;
    public String savedText;
    public boolean hasPendingUpdate;

    public ScrollView messageScroll;

    public LinearLayout spellingColumn;
    public HorizontalScrollView candidateStripScroll;
    public LinearLayout inputViewRoot;
    public AutoSizeButton activeButton;
    public Button enterButton;
    public boolean numberPadMode;
    public String pendingHint;
    public boolean hadContent;
    public LinearLayout candidateStrip;
    public String lastCommitted = "";
    public boolean layoutDirty;
    private static final int TOOLBAR_HEIGHT_DP = 38;
    private static final int TOOLBAR_HEIGHT_PERCENT = 44;
    private static final int COMPOSITION_VIEW_HEIGHT_DP = 60;
    private static final int CANDIDATE_HEIGHT_DP = 48;
    /**
     * The field is volatile so the write in onDestroy is visible to threads other than the one
     * that made it.
     */
    public volatile boolean destroyed = false;
    public ScrollView compositionScroll;

    public boolean composing;
    public boolean longPressPopupShown;
    public boolean lastStylePanelWasTool;
    public int bottomInset;
    // Key of the layout settings the cached keyboards were built for
    public String layoutCacheKey = "";
    public long lastCommitTime;
    // Access-ordered, so iteration runs from least to most recently used.
    public final LinkedHashMap<String, ImeViewHolder[]> lruCache =
            new LinkedHashMap<>(4, 0.75f, true);
    public AutoSizeButton scanButton, nineKeyToggle, scriptToggle, encryptionToggle;
    public long lastEditTime;
    public String clipboardText, clipboardSource;
    public boolean touchActive;
    public LinearLayout toolbarLayout;
    public long lastTouchTime;
    public AutoSizeButton toolbarKey;
    public AutoSizeButton clipboardKey;
    public Button languageButton;
    public PopupWindow menuPopup;
    public boolean keyboardVisible;
    public FrameLayout lastCandidateHolder;
    public final StringBuilder scratchBuffer = new StringBuilder();
    public FrameLayout contentFrame;
    public FrameLayout overlayFrame;
    public AutoSizeButton modeButton;
    public AutoSizeButton utilityButton;
    public boolean active;
    public int keyboardMode;
    public boolean fullscreenMode;
    public ScrollView menuScroll;
    public CandidateDictionary sessionStore;
    public String lastQuery = "";
    public String lastAction;
    public boolean dictionaryLoaded;
    public long lastTapTime;
    public int activePointerId;
	public String lastSuggestion;
    public boolean swapRowOne;
    public boolean submitMode;
    public int modeIndex;
    public String lastBarcode;
    public Button actionKey;
    public boolean selectionsExist;
    public static final long CONTROL_LIFETIME_MS = 86_400_000L;
    public volatile boolean pairingProcessing;
    public boolean keysLaidOut;
    public AutoSizeButton languageSwitch;
    public boolean pendingRelayout;
    public AutoSizeButton modeKey;
    public LinearLayout popupContent;
    public int keyboardHeight;
    public boolean keySelectionLocked;
    public String statusText;
    public TextCode pendingInvitation;
    public long lastClipboardTime;
    public boolean nineKeyMode;
    public int candidatePage;
    public int repeatCount;

    public TortaNoImeService() {
        TextCode state = new TextCode();
        state.text = "";
        inputState = state;
        currentSuggestion = "";
        shiftLockState = "";
        displayText = "";
        pendingText = "";
        lastEventTime = Long.MIN_VALUE;
        committedText = "";
        autoCapitalize = true;
        lastQuery = "";
        lastResult = "";
        // Long.MAX_VALUE means no expiry; formatRemainingTime renders it specially.
        expiresAt = Long.MAX_VALUE;
        dismissTask = new ImeRepeatTask(this, 0);
        englishLearningEnabled = true;
        englishSuggestions = true;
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
        clipboardText = "";
        clipboardSource = "";
        lastCandidate = "";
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
        return Color.WHITE;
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
        int inputClass = inputType & InputType.TYPE_MASK_CLASS;
        int variation = inputType & InputType.TYPE_MASK_VARIATION;
        // Text: password, visible password, web password; number: numeric password.
        if (inputClass == InputType.TYPE_CLASS_TEXT) {
            return variation == InputType.TYPE_TEXT_VARIATION_PASSWORD
                    || variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                    || variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD;
        }
        return inputClass == InputType.TYPE_CLASS_NUMBER && variation == InputType.TYPE_NUMBER_VARIATION_PASSWORD;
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
        StringBuilder chineseBuffer = this.chineseBuffer;
        // An empty composition is a no-op.
        if (chineseBuffer.length() == 0) {
            return;
        }
        String[] syllables = lookupCandidates();
        TransliterationSettings settings = this.settings;
        String[] candidates = settings.transliterateAll(syllables);
        // In strict or zhuyin mode an unmatched composition is refused, and the return below skips
        // the reset so the user can still edit the buffer.
        if (candidates.length == 0 && (isEnglishMixedMode() || settings.sortedOutput)) {
            Toast.makeText(this,
                    settings.transliterateOutput
                    ? "\u6c92\u6709\u7b26\u5408\u7684\u6b63\u9ad4\u4e2d\u6587\uff0c\u8acb\u522a\u9664\u5f8c\u91cd\u8a66"
                    : "\u6ca1\u6709\u5339\u914d\u7684\u4e2d\u6587\uff0c\u8bf7\u5220\u9664\u540e\u91cd\u8bd5", Toast.LENGTH_SHORT).show();
            return;
        }
        String text;
        if (candidates.length > 0) {
            text = candidates[0];
        } else {
            text = chineseBuffer.toString();
        }
        // Compact mode commits straight to the editor; otherwise the text goes into the local
        // input buffer.
        if (encryptionSettings.compact) {
            commitString(text);
        } else {
            bufferWriter.replaceSelection(text);
        }
        // Only the first syllable is recorded.
        if (remember && syllables.length > 0) {
            learnCommittedText(syllables[0]);
        }
        // The composition state is reset only after a successful commit.
        chineseBuffer.setLength(0);
        keyPressTracker.clearEntries();
        suggestionState.clear();
        committedText = "";
    }

    public final String pairingErrorMessage(Exception e) {
        if (e instanceof IllegalInputException) {
            return localize("invitation_locked");
        }
        if (e instanceof ValidationException) {
            return localize("pairing_deleted");
        }
        // This may return null if the exception has no message.
        return e.getMessage();
    }

    // Adds the long-press popup of accented letters for the key's label in the current language.
    public final void attachAccentPopup(Button button, String label, boolean ignoreShift) {
        TransliterationSettings settings = this.settings;
        if (!settings.transliterateEnabled) {
            if (!ignoreShift && settings.secondaryLocale != KeyboardLanguage.KOREAN) {
                IdentityHashMap accentMap = this.accentMap;
                // Only the first label seen for a button is recorded; later calls with a shifted
                // or changed label do not overwrite it.
                if (!accentMap.containsKey(button)) {
                    accentMap.put(button, new Attributes(label));
                }
            }
            KeyboardLanguage language = settings.secondaryLocale;
            boolean uppercase = !ignoreShift && settings.compactOutput;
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
                        variant = variant.toUpperCase(Locale.forLanguageTag(language.code));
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
        GroupStore store = activeKeyHolder.store;
        UUID id = label.uuid;
        String status = store.getUiStatus(id);
        PairingRepository states = store.pairingRepo;
        // The expired status is checked before the pairing state, so an expired record reads
        // "Expired" even if its state is incomplete.
        if ("\ud83d\udea8".equals(status)) {
            return "Expired";
        }
        if (states.hasPairing(id)) {
            EcdhPairing record = states.loadEcdh(id);
            if (record == null) {
                return "Unavailable";
            }
            if (!record.completed) {
                if (record.initiator) {
                    // A 32-byte confirmation key means this side has moved past the invitation
                    // step.
                    if (record.sharedSecret.length == 32) {
                        // The word after "Press to send " is one of the four step names that
                        // buildPairingResend accepts.
                        return "Press to send Confirmed";
                    }
                    return "Press to send Invitation";
                }
                if (record.firstMessageAt > 0L) {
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
        key.setOnTouchListener(new DeleteKeyTouchListener(this));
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
            if ((inputType & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_TEXT
                    && (inputType & InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0) {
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
        boolean enterActionAllowed = (EditorInfo.IME_FLAG_NO_ENTER_ACTION & imeOptions) == 0;
        int action = imeOptions & EditorInfo.IME_MASK_ACTION;
        if (enterActionAllowed && info != null && info.actionLabel != null
                && info.actionId != 0) {
            connection.finishComposingText();
            if (connection.performEditorAction(info.actionId)) {
                return true;
            }
        } else if (enterActionAllowed && action != EditorInfo.IME_ACTION_NONE
                && action != EditorInfo.IME_ACTION_UNSPECIFIED) {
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
        KeyboardStyler keyStyler = this.dimens;
        AutoSizeButton key = keyStyler.createRoleKey("", 22, 12, 3, false);
        // This assumes the styler's theme is a KeyboardSkin; any other theme throws
        // ClassCastException.
        key.setForeground(new DocumentIcon(((KeyboardSkin) keyStyler.theme).accentColor,
                keyStyler.dpToPx(keyStyler.compact ? 18 : 22)));
        key.setContentDescription(LocaleStrings.get(settings, "choose_language", new Object[0]) + ": " + languageDisplayName());
        key.setOnClickListener(new ActionClickListener(this, 19));
        key.setOnLongClickListener(new LongClickListener(this, 4));
        // The click and long-click actions are chosen by the integer codes given to their
        // listeners.
        return key;
    }

    public final QrEncoder buildPairingResend(UuidLabel label, String step) {
        GroupStore store = activeKeyHolder.store;
        UUID id = label.uuid;
        IdentityRecord identity = store.loadPairing(id);
        if (identity == null) {
            // Each failure is reported and then returns null, so callers must handle a null
            // encoder.
            Preconditions.throwIllegalState("Pairing record is missing");
            return null;
        }
        EcdhPairing record = store.pairingRepo.loadEcdh(id);
        if (record == null) {
            Preconditions.throwIllegalState("Pairing state is missing");
            return null;
        }
        // These two steps resend the message formatted from the stored state; the other two
        // rebuild it from the identity.
        if ("Invitation".equals(step) || "Accepted".equals(step)) {
            return new QrEncoder(identity, PairingRepository.formatMessage(record, activeKeyHolder.store.shortLabel(id)), false, step);
        }
        if ("Confirmed".equals(step)) {
            return new QrEncoder(identity, buildConfirmationMessage(identity, false), true, step);
        }
        if ("Paired".equals(step)) {
            return new QrEncoder(identity, buildConfirmationMessage(identity, true), true, step);
        }
        Preconditions.throwIllegalState("No recoverable pairing message for this step");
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
        if (!encryptionSettings.compact) {
            TextSelection bufferWriter = this.bufferWriter;
            if (bufferWriter.hasSelection()) {
                bufferWriter.replaceSelection("");
                secondaryWord.setLength(0);
                alphabetState.clear();
                correctionBuffer.setLength(0);
            }
        }
    }

    public final String languageDisplayName() {
        TransliterationSettings settings = this.settings;
        if (settings.transliterateEnabled) {
            // Zhuyin is checked before traditional, so zhuyin takes its own label whatever the
            // traditional flag says.
            if (settings.sortedOutput) {
                return "\u4e2d\u6587\uff08\u6b63\u9ad4\u6ce8\u97f3\uff09";
            }
            if (settings.transliterateOutput) {
                return "\u4e2d\u6587\uff08\u6b63\u9ad4\u62fc\u97f3\uff09";
            }
            return "\u4e2d\u6587\uff08\u7b80\u4f53\u62fc\u97f3\uff09";
        }
        return settings.secondaryLocale.displayName;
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
        Button shiftKey = this.shiftButton;
        if (shiftKey != null) {
            updateShiftButton(shiftKey);
        }
    }

    public final boolean shouldUseEnglishSuggestions() {
        // English suggestions need transliteration and reversed output off, plus the
        // englishSuggestions flag. They also need either compact mode, or no selection with the
        // caret not on a word character. The preference counts as on when it is unset.
        return (!this.settings.transliterateEnabled && !this.settings.reversedOutput && this.englishSuggestions) && (this.encryptionSettings.compact || (!this.bufferWriter.hasSelection() && !this.isAtWordCharacter())) && this.preferences.getBoolean("english_dictionary_suggestions", true);
    }

    // Walks the view tree and records the touch point's proximity to every registered key view.
    public final void accumulateProximity(final View v, final double touchX, final double touchY, final double threshold, final Map out) {
        // Only registered views with a non-zero size are measured, because an unlaid view has no
        // usable centre. Children are still visited either way.
        if (accentMap.containsKey(v) && v.getWidth() > 0 && v.getHeight() > 0) {
            final int[] pos = new int[2];
            v.getLocationOnScreen(pos);
            // This centre is in screen coordinates, so touchX and touchY must be screen
            // coordinates too.
            final double cx = pos[0] + v.getWidth() / 2.0;
            final double cy = pos[1] + v.getHeight() / 2.0;
            final double raw = BarcodeResultListener.proximity(touchX, touchY, cx, cy, v.getWidth(), v.getHeight());
            // The threshold is subtracted and the result clamped at zero. With threshold 0.2, a
            // raw 0.5 gives 0.3 and is kept, while a raw 0.6 gives 0.4 and is dropped. A raw value
            // above 0.9 is always dropped, however large the threshold.
            final double adjusted = Math.max(0.0, raw - threshold);
            if (adjusted <= 0.35 && raw <= 0.9) {
                final Attributes tip = (Attributes) accentMap.get(v);
                // Keys registered under the same name collapse into one map entry, and
                // MinMaxOperator combines their values.
                out.merge(tip.name, adjusted, new MinMaxOperator(1));
            }
        }
        if (v instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); ++i)
                accumulateProximity(group.getChildAt(i), touchX, touchY, threshold, out);
        }
    }

    public final void updateInvitationButton() {
        // Nothing happens before the invitation button exists. Past this point activeKeyHolder must be
        // non-null.
        if (invitationButton == null) return;
        invitationButton.setTag(null);
        // The text autosizes from 9 to 12 sp in 1 sp steps.
        invitationButton.setAutoSizeTextTypeUniformWithConfiguration(9, 12, 1, TypedValue.COMPLEX_UNIT_SP);

        String expiryLabel = activeKeyHolder.currentExpiryLabel();
        String durationLabel = getDurationLabel(expiryLabel);
        boolean ecdh = activeKeyHolder.isEcdhMode();

        // Shorten "hours"→"hr" and "hour"→"hr" only for language 0.
        final int lang = LocaleStrings.languageOf(settings);
        if (lang == 0) {
            // Order matters: replacing " hour" first would turn " hours" into " hrs", so the
            // plural form must be replaced before the singular.
            durationLabel = durationLabel
                    .replace(" hours", " hr")
                    .replace(" hour",  " hr");
        }

        final String labelWithDuration = ecdh
                ? LocaleStrings.get(settings, "pair_short") + " " + durationLabel + "\ud83d\udc652"
                : "QR " + durationLabel;
        invitationButton.setText(labelWithDuration);

        invitationButton.setSingleLine(true);
        invitationButton.setMaxLines(1);
        invitationButton.setEllipsize(null);


        // Only an exact "dark" theme name selects the dark palette. Anything else, including null,
        // uses the light colours.
        final boolean dark = "dark".equals(((KeyboardSkin) dimens.theme).themeName);
        final int activeColor = ecdh
                ? (dark ? Color.rgb(88, 217, 153) : Color.rgb(0, 125, 73))
                : (dark ? Color.rgb(112, 186, 255) : Color.rgb(23, 105, 165));

        invitationButton.setTextColor(activeColor);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(((KeyboardSkin) dimens.theme).keyColor);
        bg.setCornerRadius(dimens.dpToPx(11));
        bg.setStroke(dimens.dpToPx(2), activeColor);
        invitationButton.setBackground(new InsetDrawable(bg, dimens.dpToPx(1)));

        // mutate() gives this drawable its own state, so the tint does not leak into other uses of
        // the same resource.
        final Drawable sendIcon = getDrawable(com.tortano.keyboard.demo.R.drawable.ic_pairing_send).mutate();
        sendIcon.setTint(dark ? Color.WHITE : activeColor);
        // Bounds must be set before setCompoundDrawablesRelative, which draws with the bounds
        // already on the drawable. The size here is a 12dp square.
        sendIcon.setBounds(0, 0, dimens.dpToPx(12), dimens.dpToPx(12));
        invitationButton.setCompoundDrawablesRelative(sendIcon, null, null, null);
        invitationButton.setCompoundDrawablePadding(dimens.dpToPx(3));
        invitationButton.setPadding(dimens.dpToPx(4), 0, dimens.dpToPx(4), 0);

        // This uses the unshortened duration label, not the one with "hr" applied above.
        invitationButton.setContentDescription(
                LocaleStrings.get(settings, "invitation_button_desc",
                        getDurationLabel(activeKeyHolder.currentExpiryLabel())));

        layoutActionButtons();
    }

    public final void resetPairingState() {
        hasPendingUpdate = false;
        currentPhrase = "";
        currentSuggestion = "";
        sessionId = null;
        expired = false;
        // messageScroll may still be null if the candidate views have not been built.
        if (messageScroll != null) messageScroll.setVisibility(View.GONE);
    }

    public final TextView reuseOrCreateTextView(final int index, final boolean preferButton, final LinearLayout.LayoutParams params) {
        final View existing = spellingColumn.getChildAt(index);
        // A child is reused only if it is the same kind (Button or plain TextView). Its layout
        // params are reset only when they differ, which avoids needless relayouts.
        if (existing instanceof TextView && (existing instanceof Button) == preferButton) {
            final TextView tv = (TextView) existing;
            final LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) tv.getLayoutParams();
            if (p.width != params.width || p.height != params.height || p.weight != params.weight) {
                tv.setLayoutParams(params);
            }
            return tv;
        }
        // A mismatched child is replaced at the same index. The index must not exceed the child
        // count, or addView throws.
        if (existing != null) spellingColumn.removeViewAt(index);
        final TextView tv = preferButton ? createButton("") : new TextView(this);
        // Only plain TextViews get the text role here, because buttons come from createButton.
        if (!preferButton) dimens.applyTextRole(tv);
        spellingColumn.addView(tv, index, params);
        return tv;
    }

    public final void updateShiftButton(final Button v) {
        v.setText("");

        final boolean caps = settings.compactOutput;
        final boolean locked = settings.trimOutput;

        // The icon is 18dp in compact mode and 22dp otherwise.
        final int iconPx = dimens.dpToPx(dimens.compact ? 18 : 22);
        final ShiftIconDrawable icon = new ShiftIconDrawable(caps, locked, iconPx);
        final int iconColor = ((KeyboardSkin) dimens.theme).iconColor;
        icon.paint.setColor(iconColor);
        icon.invalidateSelf();
        v.setForeground(icon);

        // Highlight the key while shift is on.
        if (caps) {
            dimens.applyHighlight(v, true, 12);
        } else {
            dimens.applyHighlight(v, false, 12);
        }

        v.setContentDescription(locked ? "Caps Lock on; tap to turn off"
                : "Shift; long press for Caps Lock");
    }

    public final AutoSizeButton createToggleButton(final String label, final boolean active, final View.OnClickListener listener) {
        final AutoSizeButton button = createButton((active ? "✓ " : "") + label);
        button.setSingleLine(true);
        button.setMaxLines(1);
        button.setEllipsize(TextUtils.TruncateAt.END);
        button.setIncludeFontPadding(false);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        // The text autosizes from 8 to 13 sp in 1 sp steps.
        button.setAutoSizeTextTypeUniformWithConfiguration(8, 13, 1, TypedValue.COMPLEX_UNIT_SP);
        dimens.applyHighlight(button, active, 12);
        button.setOnClickListener(listener);
        return button;
    }

    public final TextView createLabelView(final String text) {
        final TextView tv = new TextView(this);
        tv.setText(text);
        tv.setSingleLine(true);
        tv.setMaxLines(1);
        tv.setEllipsize(TextUtils.TruncateAt.END);
        tv.setAutoSizeTextTypeUniformWithConfiguration(9, 13, 1, TypedValue.COMPLEX_UNIT_SP);
        tv.setGravity(Gravity.CENTER_VERTICAL);
        final int hPad = dimens.dpToPx(6);
        tv.setPadding(hPad, 0, hPad, 0);
        dimens.applyTextRole(tv);
        return tv;
    }

    public final boolean isEnglishMixedMode() {
        return settings.transliterateEnabled && !settings.sortedOutput && settings.enabled && !isLandscape();
    }

    public final LinearLayout createColumn() {
        final LinearLayout layout = new LinearLayout((TortaNoImeService) dimens.context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        return layout;
    }

    public final LinearLayout createSectionLayout(final String label) {
        final LinearLayout section = createColumn();
        section.setPadding(dimens.dpToPx(8), dimens.dpToPx(6), dimens.dpToPx(8), dimens.dpToPx(8));
        dimens.applyBackground(section, 6, 12);
        // MATCH_PARENT makes the label span the section's full width.
        section.addView(createLabelView(label), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dimens.scaledSize(32)));
        return section;
    }

    public final LinearLayout.LayoutParams fullWidthParams() {
        // Zero height with weight 1 makes this view take the remaining space in a vertical layout.
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0F);
        params.setMargins(0, 0, 0, 0);
        return params;
    }

    public final void commitString(final String text) {
        final InputConnection ic = getCurrentInputConnection();
        // The buffer is cleared only on a successful commit. With no connection, or a failed
        // commit, the buffered text stays.
        if (ic != null && ic.commitText(text, 1)) {
            inputBuffer.setLength(0);
        }
    }

    // Paired groups show their status without digits, followed by a 1/2 or 2/2 progress marker.
    public final String buildPairingTitle(final UuidLabel holder) {
        final GroupStore store = activeKeyHolder.store;
        final UUID uuid = holder.uuid;
        final String shortId = store.shortLabel(uuid);
        final String rawTs = store.getUiStatus(uuid);
        final boolean isPaired = ((SharedPreferences) store.pairingRepo.first).contains(uuid.toString());
        // For an unpaired group, the raw status is appended unchanged.
        if (!isPaired) return shortId + rawTs;
        // Digits and slashes are stripped so the raw status cannot clash with the appended 1/2 or
        // 2/2 marker.
        final String cleaned = rawTs.replaceAll("[0-9/]", "");
        String progress = "";
        if (((SharedPreferences) activeKeyHolder.store.pairingRepo.first).contains(uuid.toString())) {
            final String status = activeKeyHolder.store.getUiStatus(uuid);
            // "⏰" or "🚨" means half-paired (1/2); any other status means 2/2.
            progress = ("⏰".equals(status) || "🚨".equals(status)) ? "1/2" : "2/2";
        }
        return shortId + cleaned + progress;
    }

    public final LinearLayout.LayoutParams weightedParams(final int heightDp, final float weight) {
        // Zero width with a weight makes siblings share the row's width in proportion to their
        // weights.
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dimens.scaledSize(heightDp), weight);
        params.setMargins(0, 0, 0, 0);
        return params;
    }

    public final String localize(final String key, final Object... args) {
        final int lang = LocaleStrings.languageOf(settings);
        final String template = LocaleStrings.resolve(lang, key);
        // Without arguments, the template is returned as-is, so '%' is not processed. Locale.ROOT
        // keeps the formatted digits ASCII.
        return args.length == 0 ? template : String.format(Locale.ROOT, template, args);
    }

    public final String[] lookupCandidates() {
        if (!settings.transliterateEnabled) return new String[0];
        final String input = PinyinUtils.normalizeInput(chineseBuffer.toString());
        // In sorted mode the input is treated as zhuyin and converted to pinyin first. An
        // apostrophe marks syllable separators.
        if (settings.transliterateEnabled && settings.sortedOutput) {
            final String pinyin = ZhuyinPinyinConverter.zhuyinToPinyin(input);
            if (pinyin.isEmpty()) return new String[0];
            if (pinyin.indexOf('\'') >= 0) return getDictionarySession().lookupComposition(chineseScriptCode(), pinyin, "");
            return getDictionarySession().lookup(chineseScriptCode(), pinyin);
        }
        // Empty input yields no candidates on every path below.
        if (input.isEmpty()) return new String[0];
        if (settings.transliterateEnabled && !settings.sortedOutput && isEnglishMixedMode()) {
            if (input.indexOf('\'') >= 0) {
                return getDictionarySession().lookupComposition(chineseScriptCode(),
                        committedText.isEmpty() ? input : committedText, keyPressTracker.lookup(input));
            }
            return committedText.isEmpty() ? getDictionarySession().lookup(chineseScriptCode(), input)
                    : getDictionarySession().lookup(chineseScriptCode(), committedText);
        }
        if (input.indexOf('\'') >= 0) {
            return getDictionarySession().lookupComposition(chineseScriptCode(), input, keyPressTracker.lookup(input));
        }
        return getDictionarySession().lookup(chineseScriptCode(), input);
    }

    public final void updateComposition() {
        if (composeView == null) return;
        updateEnterButton();
        if (inputBuffer.length() == 0 && chineseBuffer.length() == 0 && secondaryWord.length() == 0 && hadContent) {
            allowAutoPair = false;
        }
        hadContent = inputBuffer.length() > 0 || chineseBuffer.length() > 0 || secondaryWord.length() > 0;
        updateAutoCapState();
        updateSuggestionRowVisibility();
        String transliterationSource = chineseBuffer.toString();
        if (settings.transliterateEnabled && !settings.sortedOutput && isEnglishMixedMode()
                && chineseBuffer.length() > 0) {
            transliterationSource = committedText.isEmpty() ? buildRomanizedText() : committedText;
        }
        String resolvedText = keyPressTracker.lookup(chineseBuffer.toString());
        if (hasCommitCandidates() && !resolvedText.isEmpty()) {
            String resolvedKey = keyPressTracker.longestMatchingKey(chineseBuffer.toString());
            if (transliterationSource.startsWith(resolvedKey)) {
                transliterationSource = transliterationSource.substring(resolvedKey.length());
            }
        }
        if (settings.transliterateOutput && !resolvedText.isEmpty()) {
            resolvedText = settings.transliterateAll(
                    new String[]{resolvedText})[0];
        }
        String ruby = chineseBuffer.length() == 0
                ? "" : "  " + (resolvedText.isEmpty()
                ? "" : resolvedText + " ") + "[" + transliterationSource + "]";
        candidateIndex = ruby.length();
        composeView.setVisibility(View.VISIBLE);
        int cursor = bufferWriter.minSelectionOffset();
        String composedText;
        if (inputBuffer.length() == 0 && chineseBuffer.length() == 0) {
            if (canOfferClipboard()) {
                composedText = LocaleStrings.get(settings, "clip_ready");
            } else {
                boolean encryptionOff = encryptionSettings.compact;
                String modeLabel;
                if (settings.transliterateEnabled) {
                    boolean traditional = settings.transliterateOutput;
                    modeLabel = encryptionOff ? traditional ? "非加密輸入" : "非加密输入"
                            : traditional ? "加密輸入" : "加密输入";
                } else {
                    switch (settings.secondaryLocale.ordinal()) {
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
                Preconditions.throwWithValue("count is negative: ", visibleCount);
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
        boolean editable = !encryptionSettings.compact && !hasPendingUpdate && !canOfferClipboard();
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
                ? chineseBuffer.toString() : secondaryWord.toString();
        if (!currentWord.equals(lastCommitted)) {
            lastCommitted = currentWord;
        }
        boolean clipboardPreview = canOfferClipboard();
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
        String clipboardSignature = clipboardPreview ? "clipboard\u0000" : "dictionary\u0000";
        String suggestionSignature = clipboardSignature + String.join("\u0000", suggestions);
        boolean paginate = settings.transliterateEnabled && !clipboardPreview;
        String pageKey = lastCommitted + "\u0000" + committedText + "\u0000"
                + settings.enabled + settings.transliterateOutput
                + settings.sortedOutput + suggestionSignature;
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
            pageLabels.add(settings.transliterateOutput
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
            pageLabels.add(settings.transliterateOutput
                    ? "下一頁 ›" : "下一页 ›");
            pageCodes.add(Integer.valueOf(-2));
        }
        String visibleCandidateSignature = suggestionSignature
                + "\u0000page:" + pageStart + "\u0000"
                + settings.transliterateOutput;
        if (visibleCandidateSignature.equals(lastCandidate)
                && candidateStrip.getChildCount() == pageLabels.size()) {
            // 候选按钮与目前候选相同，无需重建。
        } else {
            lastCandidate = visibleCandidateSignature;
            for (int candidateIndex = 0; candidateIndex < pageLabels.size();
                 candidateIndex++) {
                int finalCandidateIndex = (Integer) pageCodes.get(candidateIndex);
                Button candidateButton = (Button)
                        candidateStrip.getChildAt(candidateIndex);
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
                        ? LocaleStrings.get(settings, "clip_ready") : null);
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
                    candidateStrip.addView(candidateButton, candidateParams);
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
            trimChildren(candidateStrip, pageLabels.size());
            candidateStripScroll.scrollTo(0, 0);
        }
        refreshPairingView();
        if (settings.transliterateEnabled && !settings.sortedOutput
                && isEnglishMixedMode()) updateSpellingColumn();
    }

    public final void hideOverlays() {
        clearCandidateView();
        FeedbackBanner banner = feedbackBanner;
        if (banner != null) {
            banner.handler.removeCallbacks(banner.hideTask);
            View bannerView = banner.textView;
            bannerView.animate().cancel();
            bannerView.setAlpha(1.0F);
            bannerView.setVisibility(View.GONE);
        }
        if (hasPendingUpdate) {
            hasPendingUpdate = false;
            currentPhrase = "";
            currentSuggestion = "";
            View panel = messageScroll;
            if (panel != null) {
                panel.setVisibility(View.GONE);
                View root = inputViewRoot;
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
        updateEncryptionToggle();
        if (encryptionSettings.compact) {
            composeView.setVisibility(View.VISIBLE);
            String status = LocaleStrings.get(settings, "encryption_off");
            encryptionToggle.setContentDescription(status);
            updateComposition();
            showFeedback(status);
            return;
        }
        if (KeyboardStyler.durationsMillis[encryptionSettings.scalePercent] == Long.MAX_VALUE) {
            composeView.setVisibility(View.VISIBLE);
            String status = LocaleStrings.get(
                    settings, "encryption_no_expiry");
            encryptionToggle.setContentDescription(status);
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
                Preconditions.throwIllegalArgument("Invalid message expiry index");
                return;
            }
            expiryLabel = KeyboardStyler.durationLabels[expiryIndex];
        }
        String status = LocaleStrings.get(
                settings, "encryption_expiry", expiryLabel);
        encryptionToggle.setContentDescription(status);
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
                && settings.secondaryLocale.rightToLeft;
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
            attachAccentPopup(letterBtn, String.valueOf(currentChar), false);
            row.addView(letterBtn, weightedParams(58, 1f));
        }

        addSpacer(row, indentWeight);
        return row;
    }

    public final void updateEnterButton() {
        if (enterButton == null) return;
        boolean ready = !encryptionSettings.compact && (hasTypedText()
                || canOfferClipboard());
        String label = ready ? "🔐↵" : "↵";
        if (TextUtils.equals(enterButton.getText(), label)) return;
        enterButton.setText(label);
        if (ready) dimens.styleButton(enterButton);
        else dimens.styleSmallButton(enterButton);
        enterButton.setContentDescription(ready ? "Encrypt and insert" : "Enter");
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        dismissMenuPopup();
        int currentOrientation = lastOrientation;
        // Leaving portrait commits the top candidate of the pending composition.
        if (currentOrientation != newConfig.orientation
                && currentOrientation == Configuration.ORIENTATION_PORTRAIT
                && settings.transliterateEnabled
                && settings.enabled
                && chineseBuffer.length() > 0) {
            String currentWord = chineseBuffer.toString();
            String[] boundarySuggestions = settings.transliterateAll(
                    currentWord.indexOf('\'') >= 0
                            ? getDictionarySession().lookupComposition(chineseScriptCode(),
                            committedText.isEmpty() ? currentWord : committedText,
                            keyPressTracker.lookup(currentWord))
                            : committedText.isEmpty()
                            ? getDictionarySession().lookup(chineseScriptCode(), currentWord)
                            : getDictionarySession().lookup(chineseScriptCode(), committedText));
            if (boundarySuggestions.length != 0) {
                if (boundarySuggestions.length > 0) {
                    if (encryptionSettings.compact) {
                        commitString(boundarySuggestions[0]);
                    } else {
                        bufferWriter.replaceSelection(boundarySuggestions[0]);
                    }
                }
                chineseBuffer.setLength(0);
                keyPressTracker.clearEntries();
                suggestionState.clear();
                committedText = "";
            }
        }
        if (inputViewRoot == null) {
            super.onConfigurationChanged(newConfig);
            lastOrientation = newConfig.orientation;
            return;
        }
        // Rebuild the input view for the new configuration and carry the composition state over.
        boolean savedShifted = settings.compactOutput;
        boolean savedCapsLocked = settings.trimOutput;
        boolean savedAutoCapPending = autoCapPending;
        int savedCursor = bufferWriter.clampOffset(bufferWriter.selectionStart);
        int savedCursorEnd = bufferWriter.clampOffset(bufferWriter.selectionEnd);
        boolean savedNumberPadMode = numberPadMode;
        String savedInput = inputBuffer.toString();
        String savedChinese = chineseBuffer.toString();
        String savedSecondaryWord = secondaryWord.toString();
        String savedLast = committedText;
        MessageCodec savedCounts = new MessageCodec(3);
        ((LinkedHashMap) savedCounts.target).putAll((LinkedHashMap) keyPressTracker.target);
        BarcodeResultListener savedCode = new BarcodeResultListener(0);
        ((LinkedHashMap) savedCode.primary).putAll((LinkedHashMap) suggestionState.primary);
        ((LinkedHashSet) savedCode.secondary).addAll((LinkedHashSet) suggestionState.secondary);
        boolean savedPending = hasPendingUpdate;
        String savedPhrase = currentPhrase;
        String savedCandidate = currentSuggestion;
        // The system's handler may rebuild the input view too, which empties the buffers, so the
        // state above is read first.
        super.onConfigurationChanged(newConfig);
        lastOrientation = newConfig.orientation;
        View rebuiltView = onCreateInputView();
        inputBuffer.append(savedInput);
        bufferWriter.selectCharacters(savedCursor, savedCursorEnd);
        this.numberPadMode = savedNumberPadMode;
        chineseBuffer.append(savedChinese);
        secondaryWord.append(savedSecondaryWord);
        if (settings.secondaryLocale == KeyboardLanguage.KOREAN
                && !savedSecondaryWord.isEmpty()) {
            correctionBuffer.append(
                    PinyinUtils.decomposeHangul(savedSecondaryWord));
        }
        committedText = savedLast;
        keyPressTracker = savedCounts;
        suggestionState = savedCode;
        hasPendingUpdate = savedPending;
        currentPhrase = savedPhrase;
        currentSuggestion = savedCandidate;
        settings.compactOutput = savedShifted;
        settings.trimOutput = savedCapsLocked;
        autoCapPending = savedAutoCapPending;
        refreshKeyboardState();
        setInputView(rebuiltView);
        updateComposition();
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        themeTag = LocaleStrings.storedTheme(this);
        currentSkin = LocaleStrings.loadSkin(this, themeTag);
        if (getWindow() != null && getWindow().getWindow() != null) {
            getWindow().getWindow().setFormat(PixelFormat.OPAQUE);
            applyWindowStyle();
        }
        activeKeyHolder = new PairingController(this);
        encryptionSettings = new KeyboardStyler(activeKeyHolder);
        preferences = getSharedPreferences("murmurkeyboard_settings", MODE_PRIVATE);
        encryptionSettings.prefs = preferences;
        encryptionSettings.scalePercent = Math.max(0, Math.min(4, preferences.getInt("expiry_choice_v2", 2)));
        encryptionSettings.compact = preferences.getBoolean("encryption_off_v2", false);
        if (bridge == null) {
            bridge = new CandidateDictionary(this, handler, new ImeActionTask(this, 1));
        }
        handler.post(dismissTask);
        int keyboardSizePercent = Math.max(70,
                Math.min(100, preferences.getInt("keyboard_size_percent", 82)));
        keySoundEnabled = preferences.getBoolean("keyboard_key_sound", true);
        hapticEnabled = preferences.getBoolean("keyboard_key_haptic", true);
        dimens = new KeyboardStyler(this, keyboardSizePercent, new KeyboardContext(this));
        dimens.theme = currentSkin;
        lastOrientation = getResources().getConfiguration().orientation;
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboardManager != null) {
            clipboardManager.addPrimaryClipChangedListener(clipListener);
        }
    }

    @Override
    public final View onCreateInputView() {
        cancelKeyPress();
        clearPendingStrings();
        dismissMenuPopup();

        if (bridge == null) {
            bridge = new CandidateDictionary(this, handler, new ImeActionTask(this, 1));
        }

        // Reset all per-session state
        this.lastCandidate = "";
        inputBuffer.setLength(0);
        bufferWriter.selectionEnd = -1;
        bufferWriter.selectionStart = -1;
        autoCapitalize = false;
        chineseBuffer.setLength(0);
        keyPressTracker.clearEntries();
        suggestionState.clear();
        secondaryWord.setLength(0);
        alphabetState.clear();
        correctionBuffer.setLength(0);
        composing = false;
        settings.reversedOutput = false;
        settings.compactOutput = false;
        settings.trimOutput = false;
        lastCommitted = "";
        committedText = "";
        dimens.compact = isLandscape();

        lruCache.clear();
        activeKeyViews = new ImeViewHolder[4];
        layoutCacheKey = "";

        // Root container
        inputViewRoot = new LinearLayout(this);
        inputViewRoot.setOrientation(LinearLayout.VERTICAL);
        // The last known bottom inset is applied now. InsetsBottomListener is given the root so
        // later inset changes reach it.
        applyPanelPadding(inputViewRoot, bottomInset);
        inputViewRoot.setOnApplyWindowInsetsListener(new InsetsBottomListener(this, inputViewRoot));
        this.dimens.styleContainer(inputViewRoot);

        // Entire interior
        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        this.dimens.styleContainer(body);
        inputViewRoot.addView(body, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // ----- Row 1: toolbar -----
        LinearLayout row1 = createRowLayout();
        row1.addOnLayoutChangeListener(new LayoutChangeListener(this));
        // The toolbar height never drops below 38dp, however small scaledSize makes the other
        // value.
        int toolbarHeight = Math.max(
                dimens.dpToPx(TOOLBAR_HEIGHT_DP), dimens.scaledSize(TOOLBAR_HEIGHT_PERCENT));
        // Width shared by the toolbar buttons
        int toolbarKeyWidth = dimens.computeKeyWidth();

        activeButton = createButton("----");
        dimens.styleKeyView(
                activeButton, 9, 12,
                ((KeyboardSkin) dimens.theme).keyColor, ((KeyboardSkin) dimens.theme).textColor);
        activeButton.setContentDescription(localize("choose_active"));
        activeButton.setOnClickListener(new ActionClickListener(this, 1));
        activeButton.setOnLongClickListener(new LongClickListener(this, 1));
        row1.addView(activeButton, createLayoutParams(toolbarKeyWidth, toolbarHeight));

        invitationButton = createButton("");
        dimens.styleKeyView(
                invitationButton,
                9,
                12,
                Color.rgb(49, 145, 87),
                Color.WHITE);

        invitationButton.setContentDescription("Insert a new pairing invitation message");
        invitationButton.setOnClickListener(new ActionClickListener(this, 2));
        invitationButton.setOnLongClickListener(new LongClickListener(this, 2));
        updateInvitationButton();
        row1.addView(invitationButton, createLayoutParams(toolbarKeyWidth, toolbarHeight));

        // Nine-key / full Pinyin layout toggle
        nineKeyToggle = createButton("\u4e5d\u952e"); // 九键
        dimens.styleKeyView(
                nineKeyToggle, 9, 13,
                ((KeyboardSkin) dimens.theme).keyColor, ((KeyboardSkin) dimens.theme).textColor);
        nineKeyToggle.setContentDescription("Switch between Chinese nine-key and full Pinyin keyboard");
        nineKeyToggle.setOnClickListener(new ActionClickListener(this, 3));
        row1.addView(nineKeyToggle, createLayoutParams(toolbarKeyWidth, toolbarHeight));

        // One-key Chinese variant switcher (正).
        scriptToggle = createButton("\u6b63"); // 正
        dimens.styleKeyView(
                scriptToggle, 10, 14,
                ((KeyboardSkin) dimens.theme).keyColor, ((KeyboardSkin) dimens.theme).textColor);
        scriptToggle.setContentDescription("Switch to Traditional Chinese (正體中文) input");
        scriptToggle.setOnClickListener(new ActionClickListener(this, 4));
        row1.addView(scriptToggle, createLayoutParams(toolbarKeyWidth, toolbarHeight));

        // Filler pushes gear to the far right
        View filler = new View(this);
        // The spacer is not clickable, focusable or announced, so touch, focus and accessibility
        // services pass over it.
        filler.setClickable(false);
        filler.setFocusable(false);
        filler.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // With zero width and weight 1, the filler takes all leftover width, so every button added
        // after it sits at the right edge.
        row1.addView(filler, new LinearLayout.LayoutParams(0, toolbarHeight, 1f));

        // Settings gear
        settingsButton = createButton("\u2699\ufe0f");
        dimens.styleKeyView(
                settingsButton, 14, 18,
                ((KeyboardSkin) dimens.theme).keyColor, ((KeyboardSkin) dimens.theme).textColor);
        settingsButton.setContentDescription(LocaleStrings.get(settings, "keyboard_settings"));
        settingsButton.setOnClickListener(new ActionClickListener(this, 5));
        row1.addView(settingsButton, createLayoutParams(toolbarKeyWidth, toolbarHeight));

        // Scan-QR shortcut
        scanButton = createButton("\uD83D\uDCF7");
        dimens.styleKeyView(
                scanButton, 14, 18,
                ((KeyboardSkin) dimens.theme).keyColor, ((KeyboardSkin) dimens.theme).textColor);
        scanButton.setContentDescription(LocaleStrings.get(settings, "scan_qr"));
        scanButton.setOnClickListener(new ActionClickListener(this, 6));
        row1.addView(scanButton, createLayoutParams(toolbarKeyWidth, toolbarHeight));

        // The button is created here so updateEncryptionToggle can style it, but it is added to row1
        // last so it ends up rightmost.
        encryptionToggle = createButton("");
        dimens.styleKeyView(
                encryptionToggle, 13, 17, Color.rgb(255, 226, 128), Color.rgb(77, 54, 12));
        encryptionToggle.setOnClickListener(new ActionClickListener(this, 28));
        encryptionToggle.setOnLongClickListener(new LongClickListener(this, 0));

        updateEncryptionToggle();

        // The label and description reflect LensOverlayService.running only at the time the view
        // is built.
        lensButton = createButton(LensOverlayService.running ? "\uD83D\uDD0E\u2212" : "\uD83D\uDD0E+"); // magnifying glass − (close) / + (show)
        dimens.styleKeyView(
                lensButton, 12, 17,
                ((KeyboardSkin) dimens.theme).keyColor, ((KeyboardSkin) dimens.theme).textColor);
        lensButton.setContentDescription(
                LensOverlayService.running ? "Close the decryption Lens" : "Show the decryption Lens");
        lensButton.setOnClickListener(new ActionClickListener(this, 0));
        row1.addView(lensButton, createLayoutParams(toolbarKeyWidth, toolbarHeight));

        // Encryption toggle on the far right
        row1.addView(encryptionToggle, createLayoutParams(toolbarKeyWidth, toolbarHeight));

        body.addView(row1);

        // ---- Row below the toolbar, hidden until needed ----
        bottomRow = createColumn();
        bottomRow.setVisibility(View.GONE);
        LinearLayout.LayoutParams modeRowLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        modeRowLp.setMargins(0, dimens.dpToPx(2), 0, dimens.dpToPx(2));
        body.addView(bottomRow, modeRowLp);

        // ---- Composition view ----
        composeView = new CaretTextView(this);
        composeView.setSelectionListener(new KeyboardContext(this));
        composeView.setTextSize(isLandscape() ? 14f : 17f);
        this.dimens.applyTextRole(composeView);
        this.dimens.applyBackground(composeView, 2, 11);
        composeView.setPadding(dimens.dpToPx(10), dimens.dpToPx(6), dimens.dpToPx(10), dimens.dpToPx(6));
        composeView.setGravity(Gravity.CENTER_VERTICAL);
        composeView.setMinLines(1);
        composeView.setSingleLine(false);
        composeView.setHorizontallyScrolling(false);
        composeView.setMinHeight(dimens.scaledSize(40));

        // Composition row
        candidateContainer = new FrameLayout(this);
        compositionColumn = createColumn();
        compositionScroll = new ScrollView(this);
        compositionScroll.setFillViewport(true);
        compositionScroll.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        compositionScroll.addView(composeView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        compositionColumn.addView(compositionScroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dimens.scaledSize(COMPOSITION_VIEW_HEIGHT_DP)));
        candidateContainer.addView(compositionColumn, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // Room for the composition view plus the candidate row
        int compositionViewHeight = dimens.scaledSize(COMPOSITION_VIEW_HEIGHT_DP);
        // This height must equal the two children of compositionColumn, the composition scroll and
        // candidateFrame, both scaled the same way, so neither is clipped.
        int compositionContainerHeight = compositionViewHeight
                + dimens.scaledSize(CANDIDATE_HEIGHT_DP);
        body.addView(candidateContainer, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                compositionContainerHeight));

        // ---- Candidate row ----
        candidateFrame = new FrameLayout(this);
        candidateStripScroll = new HorizontalScrollView(this);
        candidateStripScroll.setHorizontalScrollBarEnabled(false);
        candidateStripScroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        candidateStrip = createRowLayout();
        candidateStrip.setMinimumHeight(dimens.scaledSize(CANDIDATE_HEIGHT_DP));
        candidateStripScroll.addView(candidateStrip, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                dimens.scaledSize(CANDIDATE_HEIGHT_DP)));
        candidateFrame.addView(candidateStripScroll, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dimens.scaledSize(CANDIDATE_HEIGHT_DP)));

        int bannerHeight = dimens.scaledSize(CANDIDATE_HEIGHT_DP);
        // The banner content is at least 36dp high.
        int bannerContentHeight = Math.max(dimens.dpToPx(36), dimens.scaledSize(42));
        feedbackBanner = new FeedbackBanner(this, bannerHeight, bannerContentHeight, isLandscape());
        // feedbackBanner goes into the same FrameLayout after candidateStripScroll and at the same
        // height, so it draws on top of the candidates when visible.
        candidateFrame.addView(feedbackBanner, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dimens.scaledSize(CANDIDATE_HEIGHT_DP)));

        compositionColumn.addView(candidateFrame, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dimens.scaledSize(CANDIDATE_HEIGHT_DP)));

        // ---- Hidden panel over the composition area ----
        messageScroll = new ScrollView(this);
        messageScroll.setFillViewport(false);
        messageScroll.setClipChildren(true);
        messageScroll.setClipToPadding(true);
        messageScroll.setVerticalScrollBarEnabled(true);
        messageScroll.setScrollbarFadingEnabled(false);
        messageScroll.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        messageScroll.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        this.dimens.applyBackground(
                messageScroll, 2, 11);
        messageScroll.setClipToOutline(true);
        messagePanel = new ClipboardStatusView(this, isLandscape());
        messageScroll.addView(messagePanel, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        messageScroll.setVisibility(View.GONE);
        // Added last with MATCH_PARENT, this panel covers the whole composition row when shown; it
        // starts out GONE.
        candidateContainer.addView(messageScroll, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // ---- Key pad container ----
        keyboardFrame = new FrameLayout(this);
        this.dimens.styleContainer(keyboardFrame);
        body.addView(keyboardFrame);

        // Initial state
        refreshKeyboardState();

        updateComposition();
        updateActiveKeyButton();
        updateSuggestionRowVisibility();
        // Follow-up pass on the root layout once it is attached
        inputViewRoot.post(new DispatchRunnable(2, inputViewRoot));

        return inputViewRoot;
    }

    @Override
    public final void onDestroy() {
        // The flag is set first so work on backgroundExecutor that reads it sees it before
        // teardown. shutdownNow then interrupts running tasks and drops queued ones.
        destroyed = true;
        cancelKeyPress();
        backgroundExecutor.shutdownNow();
        if (feedbackBanner != null) {
            feedbackBanner.handler.removeCallbacksAndMessages(null);
            feedbackBanner.textView.animate().cancel();
        }
        dismissKeyPreview();
        dismissMenuPopup();
        clearCandidateView();
        // Passing null removes every pending callback and message on handler, so no posted task
        // runs after teardown.
        handler.removeCallbacksAndMessages(null);
        if (clipboardManager != null) {
            clipboardManager.removePrimaryClipChangedListener(clipListener);
        }
        if (bridge != null) {
            bridge.close();
        }
        // super.onDestroy runs last, after the listeners and the bridge are released.
        super.onDestroy();
    }

    @Override
    public final boolean onEvaluateFullscreenMode() {
        return false; // never go full-screen
    }

    @Override
    public final void onFinishInput() {
        cancelKeyPress();
        clearPendingStrings();
        if (composeView != null) {
            composeView.setComposingState(false, 0, 0);
        }
        super.onFinishInput();
    }

    @Override
    public final void onFinishInputView(boolean finishingInput) {
        cancelKeyPress();
        if (composeView != null) {
            composeView.setComposingState(false, 0, 0);
        }
        dismissKeyPreview();
        dismissMenuPopup();
        super.onFinishInputView(finishingInput);
    }

    @Override
    public final void onStartInput(EditorInfo attribute, boolean restarting) {
        cancelKeyPress();
        // On a restart of the same field the pending strings are kept; only a fresh start clears
        // them.
        if (!restarting) {
            clearPendingStrings();
        }
        super.onStartInput(attribute, restarting);
    }

    @Override
    public final void onStartInputView(EditorInfo info, boolean restarting) {
        cancelKeyPress();
        super.onStartInputView(info, restarting);
        String tag = LocaleStrings.storedTheme(this);
        String resolved = LocaleStrings.resolveTheme(this, tag);
        // Reload the skin when the locale changed.
        boolean invalidate = this.currentSkin == null
                || !tag.equals(this.themeTag)
                || !resolved.equals(this.currentSkin.themeName);
        if (invalidate) {
            this.themeTag = tag;
            this.currentSkin = LocaleStrings.loadSkin(this, tag);
            // Without dimens, only the skin reference, the banner and the suggestions are updated
            // here.
            if (dimens != null) {
                dimens.theme = currentSkin;
                dimens.applyStyle(inputViewRoot);
                updateActiveKeyButton();
                updateInvitationButton();
                updateEncryptionToggle();
            }
            if (feedbackBanner != null) {
                feedbackBanner.applySkin(currentSkin);
            }
            refreshSuggestions();
        }
        refreshSuggestions();
        // Resolve the pairing mode
        this.activeKeyHolder.mode =
                PairingController.loadMode(this.activeKeyHolder.preferences, this.activeKeyHolder.store);
        updateInvitationButton();
        boolean allowLearning = true;

        boolean enableEnglishSuggestions = true;
        // English suggestions are off for password fields, non-text classes and email or URI
        // variations. The no-suggestions flag also turns them off, except in the two listed
        // packages, where the normal, filter, web edit and message variations keep them on. A null
        // info leaves them on.
        if (info != null) {
            if (isPasswordField(info) || (info.inputType & InputType.TYPE_MASK_CLASS) != InputType.TYPE_CLASS_TEXT) {
                enableEnglishSuggestions = false;
            } else {
                int variation = info.inputType & InputType.TYPE_MASK_VARIATION;
                if (variation == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                        || variation == InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS
                        || variation == InputType.TYPE_TEXT_VARIATION_URI) {
                    enableEnglishSuggestions = false;
                } else if ((info.inputType & InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS) != 0) {
                    if ("com.google.android.googlequicksearchbox".equals(info.packageName)
                            || "com.google.android.apps.bard".equals(info.packageName)) {
                        int inputVariation = info.inputType & InputType.TYPE_MASK_VARIATION;
                        enableEnglishSuggestions = inputVariation == InputType.TYPE_TEXT_VARIATION_NORMAL
                                || inputVariation == InputType.TYPE_TEXT_VARIATION_FILTER
                                || inputVariation == InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT
                                || inputVariation == InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE
                                || inputVariation == InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE;
                    } else {
                        enableEnglishSuggestions = false;
                    }
                }
            }
        }
        this.englishSuggestions = enableEnglishSuggestions;

        // Learning needs suggestions on, a non-null info, no no-suggestions flag and no
        // IME_FLAG_NO_PERSONALIZED_LEARNING. So in the two listed packages, suggestions can show
        // while learning stays off.
        this.englishLearningEnabled = !enableEnglishSuggestions
                || info == null
                || (info.inputType & EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS) != 0
                || (info.imeOptions & EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING) != 0
                ? false : allowLearning;
        // Clearing the English word state keeps a word typed in a previous field from being
        // completed here.
        if (!enableEnglishSuggestions) {
            secondaryWord.setLength(0);
            alphabetState.clear();
            correctionBuffer.setLength(0);
        }

        // bridge is only created in onCreateInputView, so that method must have run before this
        // line.
        WordScorer session = bridge.getSession(settings.secondaryLocale);
        if (session != null) {
            session.reloadLearnedWords();
        }

        if (encryptionSettings.compact) {
            refreshComposition();
        }

        autoCapPending = false;
        updateAutoCapState();
        updateActiveKeyButton();
        refreshKeyboardState();
        updateComposition();

        if (composeView != null) {
            composeView.post(new ImeActionTask(this, 0));
        }
    }

    @Override
    public final void onUpdateSelection(int oldSelStart, int oldSelEnd, int newSelStart, int newSelEnd,
                                  int candidatesStart, int candidatesEnd) {
        super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart, candidatesEnd);
        // The composition is re-read after a cursor move only in compact mode with transliteration
        // off. In every other case, editor selection changes leave it as it is.
        if (composeView != null && encryptionSettings.compact && !settings.transliterateEnabled) {
            refreshComposition();
            updateComposition();
        }

    }

    @Override
    public final void onWindowHidden() {
        cancelKeyPress();
        if (composeView != null) {
            composeView.setComposingState(false, 0, 0);
        }
        super.onWindowHidden();
        // Reset one-shot modes when the keyboard hides
        settings.reversedOutput = false;
        numberPadMode = true;
        moreSymbolsMode = false;
    }

    @Override
    public final void onWindowShown() {
        super.onWindowShown();
        refreshSuggestions();
    }

    public final String chineseScriptCode() {
        return settings.transliterateOutput ? "hant" : "hans";
    }

    public final AutoSizeButton createSmallButton(String label) {
        AutoSizeButton button = createButton(label);
        dimens.styleSmallButton(button);
        button.setOnClickListener(new KeyActionListener(this, label, 10));
        return button;
    }

    /**
     * Refreshes the encryption toggle's label, colours and description.
     */
    public final void updateEncryptionToggle() {
        if (encryptionToggle == null) {
            return;
        }

        encryptionToggle.setTag(null);

        // Auto-sizing is off because the sizes come from the AbsoluteSizeSpans below, given in dp
        // since their second argument is true.
        encryptionToggle.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_NONE);
        encryptionToggle.setSingleLine(false);

        // Allow first line + (optional) second line
        encryptionToggle.setMaxLines(2);
        encryptionToggle.setEllipsize(null);
        encryptionToggle.setIncludeFontPadding(false);
        // The lines are pulled 1dp closer and scaled to 94% so that both fit the toolbar height.
        encryptionToggle.setLineSpacing(-dimens.dpToPx(1), 0.94f);
        encryptionToggle.setPadding(dimens.dpToPx(2), 0, dimens.dpToPx(2), 0);

        String desc = LocaleStrings.get(settings, encryptionSettings.compact ? "off" : "on");
        int durationIndex = encryptionSettings.scalePercent;

        // The expiry index must be 0 to 4 to pick one of the five duration labels. Any other value
        // sets no text and falls through to the Preconditions call at the end.
        if (durationIndex >= 0 && durationIndex < 5) {
            String[] durationLabels = KeyboardStyler.durationLabels;
            String durationInfo = durationLabels[durationIndex];
            int descLength = desc.length();

            String composite = "\u2709\uFE0F" // envelope emoji
                    + desc
                    + "\n" + durationInfo;

            SpannableString styled = new SpannableString(composite);
            // Emoji occupies [0..2), then the label, then the expiry line
            styled.setSpan(new AbsoluteSizeSpan(11, true), 0, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            styled.setSpan(new AbsoluteSizeSpan(16, true), 2, 2 + descLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The span ends follow from descLength. The envelope is two chars (U+2709 plus U+FE0F)
            // at [0,2), the label is at [2, 2+descLength), the newline is at 2+descLength, and the
            // expiry line runs from descLength+3 to the end. With desc "on" (length 2), the label
            // covers [2,4), the newline sits at 4, and the expiry label starts at 5.
            styled.setSpan(new AbsoluteSizeSpan(9, true), descLength + 3, styled.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            encryptionToggle.setText(styled);

            encryptionToggle.setTextColor(Color.rgb(77, 54, 12));
            encryptionToggle.setBackground(dimens.createInsetBackground(Color.rgb(255, 226, 128)));

            boolean off = encryptionSettings.compact;
            String description;
            if (off) {
                description = LocaleStrings.get(settings, "encryption_off");
            } else {
                int expiryIndex = encryptionSettings.scalePercent;
                // Long.MAX_VALUE in durationsMillis marks the entry with no expiry. That entry
                // gets its own description instead of a duration label.
                if (KeyboardStyler.durationsMillis[expiryIndex] == Long.MAX_VALUE) {
                    description = LocaleStrings.get(settings, "encryption_no_expiry");
                } else {
                    String expiry;
                    if (off) {
                        expiry = "Off";
                    } else {
                        if (expiryIndex < 0 || expiryIndex >= 5) {
                            Preconditions.throwIllegalArgument("Invalid message expiry index");
                            return;
                        }
                        expiry = durationLabels[expiryIndex];
                    }
                    description = LocaleStrings.get(settings, "encryption_expiry", expiry);
                }
            }
            encryptionToggle.setContentDescription(description);
            return;
        }
        Preconditions.throwIllegalArgument("Invalid message expiry index");
    }

    public final void commitSuggestion(String text, boolean evaluate, boolean shift) {
        hideOverlays();

        // This check also keeps typedWord.codePointAt(0) below from running on an empty word.
        // Returning here skips afterCommit and leaves secondaryWord untouched, although
        // hideOverlays has already run.
        if (text == null || text.isEmpty() || secondaryWord.length() == 0) {
            return;
        }

        String typedWord = secondaryWord.toString();
        Locale sourceLoc = Locale.forLanguageTag(settings.secondaryLocale.code);

        // Match the case of what was typed
        String finalText;
        // The suggestion takes the case of what was typed. With trimOutput set, the whole
        // suggestion is upper-cased. Otherwise an upper-case first letter in the typed word
        // capitalises the suggestion's first char: typed "Helo" with suggestion "hello" gives
        // "Hello". A lower-case first letter leaves the suggestion as given.
        if (settings.trimOutput) {
            finalText = text.toUpperCase(sourceLoc);
        } else if (Character.isUpperCase(typedWord.codePointAt(0))) {
            finalText = text.substring(0, 1).toUpperCase(sourceLoc) + text.substring(1);
        } else {
            finalText = text;
        }

        String noSuffix = "";
        if (encryptionSettings.compact) {
            // Replace the typed word directly in the editor
            InputConnection ic = getCurrentInputConnection();
            if (ic == null) {
                return;
            }
            int codePointCount = typedWord.codePointCount(0, typedWord.length());
            // The word is replaced only when the editor text just before the cursor equals
            // secondaryWord exactly and nothing is selected. Otherwise this returns without editing,
            // so no other text is deleted.
            if (!TextUtils.equals(typedWord, ic.getTextBeforeCursor(typedWord.length(), 0))
                    || !TextUtils.isEmpty(ic.getSelectedText(0))) {
                return;
            }
            // The batch edit groups the delete and the commit into one change for the editor. The
            // finally block ends it on every early return too.
            ic.beginBatchEdit();
            try {
                // The deletion counts code points while the check above counted chars. Both
                // measure the same typed word, so a surrogate pair is removed whole.
                if (!ic.deleteSurroundingTextInCodePoints(codePointCount, 0)) {
                    return;
                }
                if (!ic.commitText(finalText + (shift ? " " : noSuffix), 1)) {
                    // Restore the original word
                    ic.commitText(typedWord, 1);
                    return;
                }
                clearPendingStrings();
                // Without a trailing space, up to 64 chars on each side of the cursor are saved.
                // The previous snapshot stays when either side comes back null.
                if (!shift) {
                    CharSequence textBeforeCursor = ic.getTextBeforeCursor(64, 0);
                    CharSequence textAfterCursor = ic.getTextAfterCursor(64, 0);
                    if (textBeforeCursor != null && textAfterCursor != null) {
                        this.pendingText = textBeforeCursor.toString();
                        this.lastCommittedText = textAfterCursor.toString();
                    }
                }
            } finally {
                ic.endBatchEdit();
            }
        } else {
            // Replace the typed word in the local buffer
            int cursor = bufferWriter.minSelectionOffset();
            // A space is appended only when shift is set and the code point at the cursor is not
            // whitespace. When whitespace already follows, no second space is added.
            boolean spaceFollows = cursor < inputBuffer.length()
                    && Character.isWhitespace(Character.codePointAt(inputBuffer, bufferWriter.minSelectionOffset()));
            if (!bufferWriter.replaceSuffix(typedWord,
                    finalText + (shift && !spaceFollows ? " " : noSuffix))) {
                // A failed replace returns before afterCommit, so the word buffers keep the typed
                // word.
                return;
            }
            // Step over an existing space instead of adding another
            if (shift && spaceFollows
                    && inputBuffer.charAt(bufferWriter.clampOffset(bufferWriter.selectionEnd)) == ' ') {
                bufferWriter.selectCharacters(bufferWriter.clampOffset(bufferWriter.selectionEnd) + 1,
                        bufferWriter.clampOffset(bufferWriter.selectionEnd) + 1);
            }
        }

        // The word state is cleared only after a successful commit on either path.
        learnWord(finalText, evaluate);
        secondaryWord.setLength(0);
        alphabetState.clear();
        correctionBuffer.setLength(0);

        updateComposition();
    }

    // =========================================================================
    // Clipboard
    // =========================================================================

    /**
     * Reads the primary clipboard and passes its text on, or clears the
     * clipboard state when there is nothing usable.
     *
     * <p>Text longer than 20,000 chars is only passed on when it holds the
     * lock marker; otherwise a newly copied clip shows the too-long notice.
     */
    public final void checkClipboard() {
        // Until both exist, nothing is read and no clipboard state is cleared.
        if (clipboardManager == null || composeView == null) return;
        try {
            if (!clipboardManager.hasPrimaryClip()) {
                clipboardText   = "";
                clipboardSource = "";
                updateComposition();
                return;
            }
            ClipData clip = clipboardManager.getPrimaryClip();
            if (clip == null || clip.getItemCount() == 0) {
                clipboardText   = "";
                clipboardSource = "";
                updateComposition();
                return;
            }
            // A clip read again keeps its description timestamp, so isNew is false on every read
            // after the first. This limits the notice to once per copy.
            long timestamp = clip.getDescription().getTimestamp();
            boolean isNew = timestamp != lastEditTime;
            lastEditTime = timestamp;

            // coerceToText turns non-text items into text. A null result takes the same cleared
            // path as an empty clipboard.
            CharSequence text = clip.getItemAt(0).coerceToText(this);
            if (text == null) {
                clipboardText   = "";
                clipboardSource = "";
                updateComposition();
                return;
            }

            // The length here counts UTF-16 chars, not UTF-8 bytes. Anything of 20,000 chars or
            // fewer skips the marker search and is passed on directly below.
            if (text.length() > 20000) {
                // Texts longer than this skip the marker search and go straight to the too-long
                // path. This keeps the scan bounded on very large clips.
                if (text.length() <= 3362462) {
                    // The last start index is length - 4, so i + j stays in range. For a
                    // 20,001-char text the last start is 19,997.
                    for (int i = 0; i <= text.length() - 4; i++) {
                        boolean match = true;
                        for (int j = 0; j < 4; j++) {
                            // Each of the two marker symbols lies outside the BMP and takes a
                            // surrogate pair, so j = 0..3 covers both. A match anywhere passes the
                            // whole text on.
                            if (text.charAt(i + j) != "🔒🔐".charAt(j)) {
                                match = false;
                                break;
                            }
                        }
                        if (match) {
                            handleClipboardText(text.toString(), isNew);
                            return;
                        }
                    }
                }
                // A repeated clip only clears clipboardText. clipboardSource keeps its value on
                // this path.
                if (isNew) {
                    showTooLongToast();
                } else {
                    clipboardText = "";
                    updateComposition();
                }
                return;
            }

           handleClipboardText(text.toString(), isNew);

        } catch (SecurityException e) {
            // No permission to read clipboard — silently ignore.
        }
    }

    /** Clears the clipboard state and reports that the copied text exceeds the byte cap. */
    public final void showTooLongToast() {
        // Pending and clipboard state are cleared first, so the composition no longer shows the
        // rejected clip when the notice appears.
        resetPairingState();
        clipboardText = "";
        updateComposition();
        String localizedMsg = LocaleStrings.localize(LocaleStrings.languageOf(settings),
                "Copied text is too long · maximum 4,000 UTF-8 bytes",
                "复制的文字太长 · 最多 4,000 个 UTF-8 字节",
                "複製的文字太長 · 最多 4,000 個 UTF-8 位元組",
                "El texto copiado es demasiado largo · máximo 4.000 bytes UTF-8",
                "Скопированный текст слишком длинный · максимум 4 000 байт UTF-8",
                "النص المنسوخ طويل جدًا · الحد الأقصى 4,000 بايت UTF-8",
                "Le texte copié est trop long · maximum 4 000 octets UTF-8",
                "Kopierter Text ist zu lang · maximal 4.000 UTF-8-Bytes",
                "O texto copiado é muito longo · máximo de 4.000 bytes UTF-8",
                "Il testo copiato è troppo lungo · massimo 4.000 byte UTF-8",
                "Kopyalanan metin çok uzun · en fazla 4.000 UTF-8 bayt",
                "복사한 텍스트가 너무 깁니다 · 최대 4,000 UTF-8바이트");
        // The same message goes both to the feedback banner and to a long toast.
        showFeedback(localizedMsg);
        Toast.makeText(this, localizedMsg, Toast.LENGTH_LONG).show();
    }

    // =========================================================================
    // Backspace
    // =========================================================================

    public final void deleteCharBeforeCursor() {
        InputConnection ic = getCurrentInputConnection();
        if (ic == null) return;

        CharSequence selection = ic.getSelectedText(0);
        if (selection != null && selection.length() > 0) {
            // An empty commit replaces the selection. If the editor rejects it, a DEL down/up pair
            // is sent instead.
            if (!ic.commitText("", 1)) {
                ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
                ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP,   KeyEvent.KEYCODE_DEL));
            }
        } else {
            // Counting in code points removes a whole surrogate pair, such as an emoji, rather
            // than half of it. A false return falls back to a raw DEL key pair.
            if (!ic.deleteSurroundingTextInCodePoints(1, 0)) {
                ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
                ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP,   KeyEvent.KEYCODE_DEL));
            }
        }
    }

    // =========================================================================
    // Composition engine
    // =========================================================================

    /**
     * Resets manual composition state and closes or releases the dictionary
     * state for the active layout.
     */
    public final void resetComposition() {
        if (settings.transliterateEnabled) {
            secondaryWord.setLength(0);
            alphabetState.clear();
            correctionBuffer.setLength(0);
            composing = false;
        } else {
            composing = false;
        }

        KeyboardLanguage locale = settings.secondaryLocale;
        boolean chineseLocale = settings.transliterateEnabled;
        if (chineseLocale) {
            bridge.releaseSession();
        } else {
            // Close the open dictionary, if any.
            synchronized (bridge) {
                // The swap and close happen under the same lock that getDictionarySession takes. A
                // concurrent caller therefore never gets a dictionary being closed; it sees null
                // and opens a fresh one.
                ChineseDictionary dictionary = bridge.dictionary;
                bridge.dictionary = null;
                if (dictionary != null) {
                    dictionary.close();
                }
            }
            // Release the session when none is available for the language.
            if (bridge.getSession(locale) == null) {
                bridge.releaseSession();
            }
        }
    }

    // =========================================================================
    // Dictionary
    // =========================================================================

    public final ChineseDictionary getDictionarySession() {
        // Check and create share one lock, so each bridge holds at most one open dictionary at a
        // time. Once bridge.closed is set, every call throws.
        synchronized (bridge) {
            if (bridge.closed) throw new IllegalStateException("Dictionary manager is closed");
            ChineseDictionary d = bridge.dictionary;
            if (d != null) return d;
            // Opens a new dictionary and starts loading it in the background.
            ChineseDictionary fresh = new ChineseDictionary(bridge.appContext);
            // The dictionary is populated before it is published. It is returned before the async
            // load finishes, so callers may get one still loading.
            CandidateDictionary.populateDictionary(fresh);
            bridge.dictionary = fresh;
            fresh.openDictionary(new PostTask(bridge, fresh, 0));
            return fresh;
        }
    }

    // =========================================================================
    // Popup management
    // =========================================================================

    public final void dismissKeyPreview() {
        if (keyPreviewPopup != null) {
            keyPreviewPopup.dismiss();
            // Nulling after dismiss makes a second call a no-op.
            keyPreviewPopup = null;
        }
    }

    // =========================================================================
    // Keyboard rebuild
    // =========================================================================

    public final void refreshKeyboardState() {
        if (keyboardFrame == null) return;

        // Scale, orientation and skin name form the key, e.g. scale 100, landscape, skin "X" gives
        // "100:true:X". Any change drops every cached keyboard.
        String key = dimens.scalePercent + ":" + isLandscape() + ":" + ((KeyboardSkin) dimens.theme).name;
        if (!key.equals(layoutCacheKey)) {
            lruCache.clear();
            layoutCacheKey = key;
        }

        boolean sortedMode = settings.sortedOutput;
        String mode = settings.transliterateEnabled
                ? "chinese:" + sortedMode + ":" + isEnglishMixedMode() + ":" + settings.transliterateOutput
                : "alphabet:" + settings.secondaryLocale;
        // An example key is "chinese:false:true:false:" followed by the compact setting. Each
        // distinct key gets its own cached view array.
        String savedKey = mode + ":" + encryptionSettings.compact;

        // The map is in access order, so get moves a hit to the end and the first key is the least
        // recently used. The entry just put is last, so it is never the one evicted, and the cache
        // stays at 4.
        ImeViewHolder[] cached = lruCache.get(savedKey);
        if (cached == null) {
            cached = new ImeViewHolder[4];
            lruCache.put(savedKey, cached);
            if (lruCache.size() > 4) lruCache.remove(lruCache.keySet().iterator().next());
        }
        // This shares the cached array rather than copying it, so writes through activeKeyViews
        // land in the cache.
        activeKeyViews = cached;

        dimens.styleContainer(keyboardFrame);

        // SharedPreferences
        SharedPreferences.Editor ed = getSharedPreferences(
                "murmurkeyboard_settings", MODE_PRIVATE).edit();
        String lang;
        if (settings.transliterateEnabled) {
            lang = settings.transliterateOutput ? "zht" : "zh";
        } else {
            // The codes follow KeyboardLanguage ordinals, so reordering that enum changes the
            // stored code. Ordinal 0 and any ordinal above 9 store "en".
            lang = switch (settings.secondaryLocale.ordinal()) {
                case 1  -> "es";
                case 2  -> "ru";
                case 3  -> "ar";
                case 4  -> "fr";
                case 5  -> "de";
                case 6  -> "pt";
                case 7  -> "it";
                case 8  -> "tr";
                case 9  -> "ko";
                default -> "en";
            };
        }
        // apply writes asynchronously and does not report failure.
        ed.putString("active_keyboard_language", lang).apply();

        rebuildKeyboard();
        // Drop child views that belong to no cached keyboard.
        for (int i = keyboardFrame.getChildCount() - 1; i >= 0; i--) {
            View child = keyboardFrame.getChildAt(i);
            boolean found = false;
            for (ImeViewHolder[] views : lruCache.values())
                for (ImeViewHolder v : views)
                    if (v != null && v.keyboardRoot == child) { found = true; break; }
            if (!found) keyboardFrame.removeViewAt(i);
        }

        if (nineKeyToggle != null) {
            // The nine-key and script toggles show only in Chinese mode with sortedOutput off.
            nineKeyToggle.setVisibility(settings.transliterateEnabled && !settings.sortedOutput
                    ? View.VISIBLE : View.GONE);
            if (isLandscape() && settings.enabled) {
                nineKeyToggle.setText(settings.transliterateOutput ? "橫全" : "横全");
                nineKeyToggle.setContentDescription(
                        "Landscape automatically uses full Pinyin keyboard; portrait returns to nine-key");
            } else {
                nineKeyToggle.setText(settings.enabled
                        ? (settings.transliterateOutput ? "全鍵" : "全键")
                        : (settings.transliterateOutput ? "九鍵" : "九键"));
            }
        }
        if (scriptToggle != null) {
            scriptToggle.setVisibility(settings.transliterateEnabled && !settings.sortedOutput
                    ? View.VISIBLE : View.GONE);
            scriptToggle.setText(settings.transliterateOutput ? "简" : "正");
            scriptToggle.setContentDescription(settings.transliterateOutput
                    ? "Switch to Simplified Chinese input"
                    : "Switch to Traditional Chinese (正體中文) input");
        }
        if (settingsButton != null) {
            settingsButton.setContentDescription(
                    LocaleStrings.get(settings, "keyboard_settings"));
        }
        if (scanButton != null) {
            scanButton.setContentDescription(
                    LocaleStrings.get(settings, "scan_qr"));
        }

        updateActiveKeyButton();
        layoutActionButtons();
        updateComposition();
    }


    // =========================================================================
    // Candidate view
    // =========================================================================


    public final void clearCandidateView() {
        if (bottomRow != null) {
            bottomRow.removeAllViews();
            bottomRow.setVisibility(View.GONE);
        }
        dismissMenuPopup();
    }

    public final void rebuildKeyboard() {
        // Nothing can be built before the keyboard frame exists.
        if (keyboardFrame == null) {
            return;
        }
        dismissKeyPreview();
        if (bodyLayout != null) {
            // A cancel is sent to the outgoing layout first, so a key still held down stops
            // tracking its touch before the layout is hidden or replaced. The event is recycled at
            // once because it is not used again.
            long uptimeMillis = SystemClock.uptimeMillis();
            MotionEvent cancelEvent = MotionEvent.obtain(uptimeMillis, uptimeMillis,
                    MotionEvent.ACTION_CANCEL, 0f, 0f, 0);
            bodyLayout.dispatchTouchEvent(cancelEvent);
            cancelEvent.recycle();
        }
        cancelKeyPress();
        clearKeyCache();
        // One cached keyboard per mode: letters, number pad, numbers/symbols, extra symbols.
        int modeIndex;
        if (!settings.reversedOutput) {
            modeIndex = 0;
        } else if (numberPadMode) {
            modeIndex = 1;
        } else if (moreSymbolsMode) {
            modeIndex = 3;
        } else {
            modeIndex = 2;
        }
        // On a cache hit the layout is reused and only the service's maps and key references are
        // restored from the holder.
        ImeViewHolder holder = activeKeyViews[modeIndex];
        if (holder == null) {
            bodyLayout = new LinearLayout(this);
            bodyLayout.setOrientation(LinearLayout.VERTICAL);
            // Maps and key references are cleared before building, so they hold only keys of the
            // new layout. Fields a layout lacks stay null; spellingColumn, for example, is set only
            // by the nine-key Pinyin branch.
            LinkedHashMap labels = keyLabels;
            labels.clear();
            accentMap.clear();
            shiftButton = null;
            languageButton = null;
            enterButton = null;
            spellingColumn = null;
            if (settings.reversedOutput) {
                if (numberPadMode) {
                    LinearLayout row0 = createRowLayout();
                    row0.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                    LinearLayout span = createColumn();
                    for (final String symbol : new String[]{"+", "\u2212", "\u00d7", "\u00f7"}) {
                        AutoSizeButton button = createButton(symbol);
                        dimens.styleSmallButton(button);
                        button.setContentDescription("Insert " + symbol);
                        button.setOnClickListener(new KeyActionListener(this, symbol, 1));
                        span.addView(button, fullWidthParams());
                    }
                    // The three columns share the row by weight 1.12 : 4.4 : 1.12, keeping the
                    // digit grid centred.
                    row0.addView(span, weightedParams(174, 1.12f));
                    LinearLayout keyPadContainer = createColumn();
                    int currentKey = 1;
                    // Digits run 1 to 9 across rows, so the first row is 1, 2, 3 and the last is
                    // 7, 8, 9.
                    for (int row = 0; row < 3; row++) {
                        LinearLayout keyRow = createRowLayout();
                        for (int column = 0; column < 3; column++) {
                            final String digit = Integer.toString(currentKey);
                            View keyView = makeKeyButton(digit);
                            keyView.setOnClickListener(new KeyActionListener(this, digit, 2));
                            LinearLayout.LayoutParams keyParams = new LinearLayout.LayoutParams(
                                    0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
                            keyParams.setMargins(0, 0, 0, 0);
                            keyRow.addView(keyView, keyParams);
                            currentKey++;
                        }
                        keyPadContainer.addView(keyRow, fullWidthParams());
                    }
                    row0.addView(keyPadContainer, weightedParams(174, 4.4f));
                    LinearLayout rightActionGroup = createColumn();
                    AutoSizeButton percentButton = createButton("%");
                    dimens.styleSmallButton(percentButton);
                    percentButton.setOnClickListener(new ActionClickListener(this, 8));
                    rightActionGroup.addView(percentButton, fullWidthParams());
                    AutoSizeButton spaceButton = createButton("\u2423");
                    dimens.styleSmallButton(spaceButton);
                    spaceButton.setContentDescription("Space");
                    spaceButton.setOnClickListener(new ActionClickListener(this, 9));
                    rightActionGroup.addView(spaceButton, fullWidthParams());
                    AutoSizeButton backspaceButton = createButton("\u232b");
                    dimens.styleSmallButton(backspaceButton);
                    backspaceButton.setContentDescription("Delete number or previous character");
                    setupDeleteKey(backspaceButton);
                    rightActionGroup.addView(backspaceButton, fullWidthParams());
                    row0.addView(rightActionGroup, weightedParams(174, 1.12f));
                    bodyLayout.addView(row0);
                } else if (moreSymbolsMode) {
                    addKeyRow(new String[]{"~", "`", "|", "\u00b7", "\u221a", "\u03c0", "\u00f7", "\u00d7", "*", "\u00a7"});
                    addKeyRow(new String[]{"\u00a3", "\u00a2", "\u20ac", "\u00a5", "^", "\u00b0", "=", "{", "}", "\\"});
                    addSymbolRow("?123", new String[]{"%", "\u2026", "\u2122", "\u2713", "[", "]"});
                } else {
                    addKeyRow(new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9", "0"});
                    addKeyRow(new String[]{"@", "#", "$", "_", "&", "-", "+", "(", ")", "/"});
                    addSymbolRow("=\\<", new String[]{"\\", "\"", "'", ":", ";", "!", "?"});
                }
            } else if (settings.transliterateEnabled && settings.sortedOutput) {
                final String[] zhuyinRows = {
                        "\u3105\u3109\u02c7\u02cb\u3113\u02ca\u02d9\u02c9\u311a\u311e\u3122\u3126",
                        "\u3106\u310a\u310d\u3110\u3114\u3117\u3127\u311b\u311f\u3123",
                        "\u3107\u310b\u310e\u3111\u3115\u3118\u3128\u311c\u3120\u3124",
                        "\u3108\u310c\u310f\u3112\u3116\u3119\u3129\u311d\u3121\u3125"
                };
                for (int r = 0; r < zhuyinRows.length; r++) {
                    String rowText = zhuyinRows[r];
                    LinearLayout row = createRowLayout();
                    row.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                    // The text is walked by code point, so each symbol becomes one key even if it
                    // needs a surrogate pair.
                    for (int offset = 0; offset < rowText.length(); ) {
                        int codePoint = rowText.codePointAt(offset);
                        String symbol = new String(Character.toChars(codePoint));
                        offset += Character.charCount(codePoint);
                        View button = makeKeyButton(symbol);
                        button.setContentDescription("Zhuyin ".concat(symbol));
                        button.setOnClickListener(new KeyActionListener(this, symbol, 6));
                        row.addView(button, weightedParams(48, 1f));
                    }
                    // Only the fourth row gets a delete key.
                    if (r == 3) {
                        AutoSizeButton backspaceButton = createButton("\u232b");
                        dimens.styleSmallButton(backspaceButton);
                        backspaceButton.setContentDescription("Delete Zhuyin symbol or previous character");
                        setupDeleteKey(backspaceButton);
                        row.addView(backspaceButton, weightedParams(48, 1.2f));
                    }
                    bodyLayout.addView(row);
                }
            } else if (settings.transliterateEnabled && isEnglishMixedMode()) {
                LinearLayout row0 = createRowLayout();
                row0.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                spellingColumn = createColumn();
                spellingColumn.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                // The spelling column is reset to empty before it is first drawn.
                displayText = "";
                updateSpellingColumn();
                ScrollView body = new ScrollView(this);
                body.setFillViewport(true);
                body.setVerticalScrollBarEnabled(false);
                body.setHorizontalScrollBarEnabled(false);
                body.addView(spellingColumn, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                row0.addView(body, weightedParams(192, 0.82f));
                String[][] pinyinRows = {
                        {settings.transliterateOutput ? "\u8a5e \u2019" : "\u8bcd \u2019", "abc", "def"},
                        {"ghi", "jkl", "mno"},
                        {"pqrs", "tuv", "wxyz"}
                };
                // Keys are numbered 1 to 9 in reading order, and each key sends its digit rather
                // than its letters. Key 1 is the one labelled with a word and an apostrophe, so it
                // is kept on one line.
                int numericKey = 1;
                LinearLayout keyPad = createColumn();
                for (String[] rowKeys : pinyinRows) {
                    LinearLayout keyRow = createRowLayout();
                    for (String symbol : rowKeys) {
                        final String digit = Integer.toString(numericKey++);
                        KeyboardStyler styler = dimens;
                        // The label text size depends on compact mode.
                        AutoSizeButton keyView = styler.createRoleKey(symbol, styler.compact ? 18 : 23, 11, 2, true);
                        styler.styleSmallButton(keyView);
                        if ("1".equals(digit)) {
                            keyView.setSingleLine(true);
                            keyView.setContentDescription(settings.transliterateOutput
                                    ? "\u5206\u9694\u62fc\u97f3\u97f3\u7bc0\uff08\u652f\u63f4\u8072\u6bcd\u7c21\u62fc\uff09"
                                    : "\u5206\u9694\u62fc\u97f3\u97f3\u8282\uff08\u652f\u6301\u58f0\u6bcd\u7b80\u62fc\uff09");
                        }
                        keyView.setOnClickListener(new KeyActionListener(this, digit, 8));
                        LinearLayout.LayoutParams keyParams = new LinearLayout.LayoutParams(
                                0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
                        keyParams.setMargins(0, 0, 0, 0);
                        keyRow.addView(keyView, keyParams);
                    }
                    keyPad.addView(keyRow, fullWidthParams());
                }
                row0.addView(keyPad, weightedParams(192, 3.55f));
                LinearLayout rightActionGroup = createColumn();
                AutoSizeButton backspaceButton = createButton("\u232b");
                dimens.styleSmallButton(backspaceButton);
                backspaceButton.setContentDescription("Delete nine-key Pinyin digit or previous character");
                setupDeleteKey(backspaceButton);
                rightActionGroup.addView(backspaceButton, fullWidthParams());
                languageButton = createLanguageKey();
                rightActionGroup.addView(languageButton, fullWidthParams());
                AutoSizeButton symbolButton = createButton("123");
                dimens.styleButton(symbolButton);
                symbolButton.setContentDescription("Show number keypad");
                symbolButton.setOnClickListener(new ActionClickListener(this, 27));
                rightActionGroup.addView(symbolButton, fullWidthParams());
                row0.addView(rightActionGroup, weightedParams(192, 0.88f));
                bodyLayout.addView(row0);
            } else {
                // Transliteration uses the English letter rows; otherwise the secondary language's
                // rows are used.
                KeyboardLanguage language = settings.transliterateEnabled
                        ? KeyboardLanguage.ENGLISH : settings.secondaryLocale;
                String[] rows = language.rows;
                LinearLayout row0 = buildKeyRow(rows[0], 0f);
                bodyLayout.addView(row0);
                LinearLayout row1 = buildKeyRow(rows[1], 0.35f);
                bodyLayout.addView(row1);
                LinearLayout row2 = createRowLayout();
                // Right-to-left only for a right-to-left secondary language; transliteration is
                // always left-to-right.
                row2.setLayoutDirection(!settings.transliterateEnabled && settings.secondaryLocale.rightToLeft ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
                if (settings.transliterateEnabled) {
                    AutoSizeButton next = createButton("EN");
                    dimens.styleButton(next);
                    next.setContentDescription("Switch to English keyboard");
                    next.setOnClickListener(new ActionClickListener(this, 18));
                    next.setOnLongClickListener(new LongClickListener(this, 3));
                    row2.addView(next, weightedParams(58, 1.42f));
                } else {
                    AutoSizeButton shift = createButton("\u21e7");
                    shiftButton = shift;
                    updateShiftButton(shift);
                    shift.setOnClickListener(new ActionClickListener(this, 20));
                    // These one-element arrays let the touch listener, the deferred action and the
                    // detach listener share mutable flags; each gets the same instances.
                    boolean[] tracking = new boolean[]{false};
                    boolean[] entered = new boolean[]{false};
                    DeferredAction activate = new DeferredAction(this, tracking, shift, 0);
                    final int touchSlop = ViewConfiguration.get(this).getScaledTouchSlop();
                    shift.setOnTouchListener(new KeyTouchListener(this, activate, tracking, entered, touchSlop));
                    shift.addOnAttachStateChangeListener(new ViewDetachListener(this, activate, entered));
                    row2.addView(shift, weightedParams(58, 1.42f));
                }
                // Each button shows the cased letter, while keyLabels keeps the base letter for
                // that button.
                for (final char letter : rows[2].toCharArray()) {
                    AutoSizeButton button = makeKeyButton(applyCase(letter));
                    labels.put(button, letter);
                    button.setOnClickListener(new KeyClickListener(this, button, letter, 0));
                    attachAccentPopup(button, String.valueOf(letter), false);
                    row2.addView(button, weightedParams(58, 1f));
                }
                AutoSizeButton backspaceButton = createButton("\u232b");
                setupDeleteKey(backspaceButton);
                dimens.styleSmallButton(backspaceButton);
                row2.addView(backspaceButton, weightedParams(58, 1.42f));
                bodyLayout.addView(row2);
            }
            String symbolLabel = "123";
            if (settings.reversedOutput) {
                if (numberPadMode) {
                    LinearLayout spanRow = createRowLayout();
                    spanRow.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                    AutoSizeButton numberToggleButton = createButton("ABC");
                    dimens.styleButton(numberToggleButton);
                    numberToggleButton.setContentDescription("Return to the previous language keyboard");
                    numberToggleButton.setOnClickListener(new ActionClickListener(this, 23));
                    spanRow.addView(numberToggleButton, weightedParams(58, 1.12f));
                    spanRow.addView(createSmallButton("="), weightedParams(58, 0.78f));
                    spanRow.addView(createSmallButton(","), weightedParams(58, 0.6866667f));
                    View zeroKey = makeKeyButton("0");
                    zeroKey.setOnClickListener(new ActionClickListener(this, 24));
                    spanRow.addView(zeroKey, weightedParams(58, 1.4666667f));
                    spanRow.addView(createSmallButton("."), weightedParams(58, 0.6866667f));
                    spanRow.addView(languageButton = createLanguageKey(), weightedParams(58, 0.78f));
                    addEnterKey(spanRow, 1.12f);
                    bodyLayout.addView(spanRow);
                } else {
                    LinearLayout symbolRow = createRowLayout();
                    symbolRow.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                    AutoSizeButton alphaButton = createButton("ABC");
                    dimens.styleButton(alphaButton);
                    alphaButton.setContentDescription("Return to the previous language keyboard");
                    alphaButton.setOnClickListener(new ActionClickListener(this, 21));
                    symbolRow.addView(alphaButton, weightedParams(58, 0.98f));
                    symbolRow.addView(createSmallButton(","), weightedParams(58, 0.55f));
                    String languageLabel = settings.transliterateEnabled ? (settings.sortedOutput ? "\u6ce8\u97f3" : "\u62fc\u97f3") : settings.secondaryLocale.displayName;
                    AutoSizeButton spaceBar = makeKeyButton(languageLabel);
                    dimens.styleButton(spaceBar);
                    spaceBar.setOnClickListener(new ActionClickListener(this, 22));
                    symbolRow.addView(spaceBar, weightedParams(58, 3.78f));
                    symbolRow.addView(createSmallButton("."), weightedParams(58, 0.55f));
                    symbolRow.addView(languageButton = createLanguageKey(), weightedParams(58, 0.72f));
                    addEnterKey(symbolRow, 1.18f);
                    bodyLayout.addView(symbolRow);
                }
            } else {
                LinearLayout row3 = createRowLayout();
                // True only for the nine-key Pinyin layout, the same condition as the branch
                // above. That layout's right column already holds the language key, so this row
                // drops the separate symbol and language keys.
                boolean nineKeyRow = settings.transliterateEnabled && !settings.sortedOutput && isEnglishMixedMode();
                if (nineKeyRow) {
                    row3.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                }
                AutoSizeButton symbolButton = createButton(nineKeyRow ? "!?#" : symbolLabel);
                dimens.styleButton(symbolButton);
                dimens.applyHighlight(symbolButton, false, 28);
                symbolButton.setOnClickListener(new ImeModeClickListener(this, nineKeyRow));
                row3.addView(symbolButton, weightedParams(58, nineKeyRow ? 0.82f : 1.18f));
                if (!nineKeyRow) {
                    row3.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                    symbolButton.setContentDescription("Show number keypad");
                    AutoSizeButton moreSymbolButton = createButton("!?#");
                    dimens.styleButton(moreSymbolButton);
                    moreSymbolButton.setContentDescription("Show common symbols");
                    moreSymbolButton.setOnClickListener(new ActionClickListener(this, 10));
                    row3.addView(moreSymbolButton, weightedParams(58, 0.95f));
                }
                String comma = settings.transliterateEnabled ? "\uff0c" : settings.secondaryLocale.commaKey;
                AutoSizeButton commaButton = createButton(comma);
                dimens.styleSmallButton(commaButton);
                commaButton.setContentDescription("Comma");
                commaButton.setOnClickListener(new KeyActionListener(this, comma, 3));
                row3.addView(commaButton, weightedParams(58, nineKeyRow ? 1.1833333f : 0.68f));
                String languageLabel = settings.transliterateEnabled ? (settings.sortedOutput ? "\u6ce8\u97f3" : "\u62fc\u97f3") : settings.secondaryLocale.displayName;
                AutoSizeButton spaceBar = makeKeyButton(languageLabel);
                dimens.styleButton(spaceBar);
                spaceBar.setOnClickListener(new ActionClickListener(this, 11));
                row3.addView(spaceBar, weightedParams(58, nineKeyRow ? 1.1833333f : 3.55f));
                String period = settings.transliterateEnabled ? "\u3002" : settings.secondaryLocale.periodKey;
                AutoSizeButton periodButton = createButton(period);
                dimens.styleSmallButton(periodButton);
                periodButton.setOnClickListener(new KeyActionListener(this, period, 4));
                row3.addView(periodButton, weightedParams(58, !nineKeyRow ? 0.72f : 1.1833333f));
                if (!nineKeyRow) {
                    languageButton = createLanguageKey();
                    row3.addView(languageButton, weightedParams(58, 0.72f));
                }
                addEnterKey(row3, nineKeyRow ? 0.88f : 1.18f);
                bodyLayout.addView(row3);
            }
            // The last row gets the bottom-row height; the rows above share the key area evenly.
            int lastRow = bodyLayout.getChildCount() - 1;
            int keyboardHeight = dimens.scaledSize(192);
            int normalHeight = dimens.scaledSize(58);
            // The number pad has only two rows, so the combined height is re-split: with 192 + 58
            // = 250 the bottom row gets 250 / 4 = 62 and the keypad row 188. The total stays 250
            // either way, matching the frame height set below.
            if (settings.reversedOutput && numberPadMode) {
                int extensionHeight = keyboardHeight + normalHeight;
                normalHeight = extensionHeight / 4;
                keyboardHeight = extensionHeight - normalHeight;
            }
            for (int i = 0; i < bodyLayout.getChildCount(); i++) {
                LinearLayout rowView = (LinearLayout) bodyLayout.getChildAt(i);
                int rowHeight = i == lastRow ? normalHeight
                        : (i + 1) * keyboardHeight / lastRow - keyboardHeight * i / lastRow;
                rowView.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, rowHeight));
                // Each key gets the row height too, not just the row. This edits the params each
                // child was added with, which are never null.
                for (int j = 0; j < rowView.getChildCount(); j++) {
                    View childInRow = rowView.getChildAt(j);
                    ViewGroup.LayoutParams childParams = childInRow.getLayoutParams();
                    childParams.height = rowHeight;
                    childInRow.setLayoutParams(childParams);
                }
            }
            // Built once per mode and added to the frame only here; later showings just change
            // visibility.
            holder = new ImeViewHolder(this);
            activeKeyViews[modeIndex] = holder;
            keyboardFrame.addView(holder.keyboardRoot,
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            TortaNoImeService service = holder.service;
            service.bodyLayout = holder.keyboardRoot;
            LinkedHashMap labels = service.keyLabels;
            IdentityHashMap accents = service.accentMap;
            labels.clear();
            labels.putAll(holder.keyLabels);
            accents.clear();
            accents.putAll(holder.accentMap);
            // Every restored accent entry has its cached variants replaced with the shared empty
            // map, so nothing cached during this layout's last showing carries over.
            Iterator emptyAccent = accents.values().iterator();
            while (emptyAccent.hasNext()) {
                ((Attributes) emptyAccent.next()).values = Collections.EMPTY_MAP;
            }
            service.shiftButton = holder.shiftButton;
            service.languageButton = holder.languageButton;
            service.enterButton = holder.enterButton;
            service.spellingColumn = holder.spellingColumn;
            service.displayText = "";
            // Key labels are refreshed after keyLabels is restored. The spelling column exists only
            // in the nine-key Pinyin layout.
            refreshKeyLabels();
            if (spellingColumn != null) {
                updateSpellingColumn();
            }
        }
        updateEnterButton();
        // The frame is always the key area plus one bottom row, whatever the mode. Params are
        // replaced only when the height differs, which avoids a new layout pass on every rebuild.
        int height = dimens.scaledSize(192)
                + dimens.scaledSize(58);
        ViewGroup.LayoutParams params = keyboardFrame.getLayoutParams();
        if (params == null || params.height != height) {
            keyboardFrame.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, height));
        }
        // Every cached keyboard stays in the frame. Only the one for the current mode is visible;
        // the rest are GONE, so they take no space.
        for (int i = 0; i < keyboardFrame.getChildCount(); i++) {
            View child = keyboardFrame.getChildAt(i);
            child.setVisibility(child == holder.keyboardRoot ? View.VISIBLE : View.GONE);
        }
    }

    public final void dismissMenuPopup() {
        PopupWindow popup = menuPopup;
        if (popup != null) {
            // This has to be worked out before anchorView is cleared just below.
            boolean dismissingLensAnchor = anchorView == settingsButton
                    && LensOverlayService.running;
            // Fields are cleared and the dismiss listener removed before dismissing. The listener
            // then does not fire for this call, and a nested call finds menuPopup null and does
            // nothing.
            menuPopup = null;
            anchorView = null;
            popup.setOnDismissListener(null);
            popup.dismiss();
            updateSuggestionRowVisibility();
            if (dismissingLensAnchor) {
                LensOverlayService service = LensOverlayService.instance;
                if (service != null) {
                    // The lens service's work is posted to its own handler, not run on this
                    // thread.
                    service.mainHandler.post(new FlagDispatchRunnable(service, false, 3));
                }
            }
        }
    }

    public final void commitComposition(String oldValue, String newValue) {
        // In this mode the editor text is changed directly. The old value is deleted by code
        // points, so "a😀" (3 chars) deletes 2 code points. With no input connection nothing is
        // changed, not even the buffers.
        if (encryptionSettings.compact) {
            InputConnection ic = getCurrentInputConnection();
            if (ic == null) return;
            int oldLength = oldValue.codePointCount(0, oldValue.length());
            if (oldLength > 0) ic.deleteSurroundingTextInCodePoints(oldLength, 0);
            // An empty new value makes this a pure deletion.
            if (!newValue.isEmpty()) ic.commitText(newValue, 1);
        }
        // Outside compact mode the word buffer is reset only when the suffix replacement succeeds;
        // afterwards it holds exactly newValue.
        if (encryptionSettings.compact || bufferWriter.replaceSuffix(oldValue, newValue)) {
            secondaryWord.setLength(0);
            alphabetState.reset();
            secondaryWord.append(newValue);
        }
    }

    /**
     * Turns a key's base letter into its label for the current shift state.
     */
    public final String applyCase(char input) {
        if (!settings.transliterateEnabled && settings.secondaryLocale == KeyboardLanguage.KOREAN) {
            String letter = String.valueOf(input);
            // Shifted Korean keys give the tense consonant or the y-vowel.
            if (settings.compactOutput && letter != null && letter.length() == 1) {
                switch (letter.charAt(0)) {
                    case '\u3131':
                        return "\u3132";
                    case '\u3137':
                        return "\u3138";
                    case '\u3142':
                        return "\u3143";
                    case '\u3145':
                        return "\u3146";
                    case '\u3148':
                        return "\u3149";
                    case '\u3150':
                        return "\u3152";
                    case '\u3154':
                        return "\u3156";
                    default:
                        return letter;
                }
            }
            return letter;
        }
        // Right-to-left scripts have no case, so the letter is returned unchanged.
        if (!settings.transliterateEnabled && settings.secondaryLocale.rightToLeft) {
            return String.valueOf(input);
        }
        // Casing follows the layout's locale rather than the device default; under a Turkish tag,
        // for instance, 'i' uppercases to 'İ'. The result can be longer than one char, since 'ß'
        // uppercases to "SS".
        Locale locale = settings.transliterateEnabled
                ? Locale.ENGLISH : Locale.forLanguageTag(settings.secondaryLocale.code);
        return settings.compactOutput
                ? String.valueOf(input).toUpperCase(locale)
                : String.valueOf(input).toLowerCase(locale);
    }

    /** Shows {@code content} as a drop-down under {@code anchor}, opening towards the screen's wider side. */
    public final void showPopup(LinearLayout content, View anchor, int width, int height) {
        if (anchor != null && inputViewRoot != null) {
            // Any open popup and the inline panel are cleared first so only one menu is visible
            // and the stored popup fields are not overwritten while still in use.
            dismissKeyPreview();
            dismissMenuPopup();
            ViewGroup panel = bottomRow;
            if (panel != null) {
                panel.removeAllViews();
                bottomRow.setVisibility(View.GONE);
            }
            // A detached anchor or one without a window token cannot host a popup, so feedback is
            // shown instead.
            if (anchor.isAttachedToWindow() && anchor.getWindowToken() != null) {
                // The width is clamped between 120dp and the screen width less 8dp. At a density
                // of 1 on a 400px screen, a request of 500 becomes 392. On a screen narrower than
                // 128dp the 120dp floor wins.
                int popupWidth = Math.max(dimens.dpToPx(120),
                        Math.min(width, getResources().getDisplayMetrics().widthPixels - dimens.dpToPx(8)));
                PopupWindow window = new PopupWindow(content, popupWidth, height, true);
                dimens.applyStyle(content);
                // This is decided before showing so the dismiss listener and the overlay call
                // below agree on it.
                boolean lensAnchor = anchor == settingsButton && LensOverlayService.running;
                // The popup and anchor are recorded before showing; the catch block resets them if
                // showing fails.
                menuPopup = window;
                anchorView = anchor;
                // A transparent background lets outside touches dismiss the popup while drawing
                // nothing.
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.setOutsideTouchable(true);
                window.setElevation(dimens.dpToPx(10));
                window.setAnimationStyle(0);
                // The popup neither needs nor interacts with an input method window.
                window.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
                window.setOnDismissListener(new LensDismissListener(this, lensAnchor, window));
                int[] location = new int[2];
                anchor.getLocationOnScreen(location);
                int screenWidth = getResources().getDisplayMetrics().widthPixels;
                // The anchor's centre is compared with the screen's centre. An anchor at x=100 and
                // 80px wide has its centre at 140 on a 1080px screen, which is under 540, so the
                // popup opens from the start side.
                boolean leftHalf = anchor.getWidth() / 2 + location[0] < screenWidth / 2;
                try {
                    // A negative offset of 2dp tucks the popup slightly over the anchor's bottom
                    // edge.
                    window.showAsDropDown(anchor, 0, -dimens.dpToPx(2), leftHalf ? Gravity.START : Gravity.END);
                    dimens.applyStyle(content);
                    // The lens overlay is only told after the popup has actually been shown.
                    if (lensAnchor) {
                        LensOverlayService service = LensOverlayService.instance;
                        if (service != null) {
                            service.mainHandler.post(new FlagDispatchRunnable(service, true, 3));
                        }
                    }
                } catch (WindowManager.BadTokenException | IllegalStateException e) {
                    menuPopup = null;
                    anchorView = null;
                    // The listener is removed so no dismiss handling runs for a window that was
                    // never shown.
                    window.setOnDismissListener(null);
                    showFeedback(LocaleStrings.get(settings, "menu_unavailable", new Object[0]));
                }
            } else {
                showFeedback(LocaleStrings.get(settings, "menu_unavailable", new Object[0]));
            }
        }
    }

    public final void addEnterKey(LinearLayout layout, float weight) {
        KeyboardStyler dimens = this.dimens;
        enterButton = dimens.createRoleKey("", dimens.compact ? 17 : 20, 12, 5, false);
        updateEnterButton();
        int inset = dimens.dpToPx(dimens.compact ? 1 : 2);
        enterButton.setBackground(new InsetDrawable(
                dimens.roundedDrawable(((KeyboardSkin) dimens.theme).highlightColor, 28), inset, inset, inset, inset));
        // The tag is set after the background so the key keeps the highlight inset drawn above.
        enterButton.setTag(new KeyTag(5, 12, 21, 28));
        enterButton.setOnClickListener(new ActionClickListener(this, 26));
        layout.addView(enterButton, weightedParams(58, weight));
    }

    public final boolean hasCommitCandidates() {
        TransliterationSettings settings = this.settings;
        if (settings.transliterateEnabled && !settings.sortedOutput && isEnglishMixedMode()) {
            BarcodeResultListener suggestionState = this.suggestionState;
            // Setting the input recomputes the suggestions that are checked on the next line.
            suggestionState.setInput(chineseBuffer.toString());
            if (!((LinkedHashSet) suggestionState.secondary).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /** Fades in a check-marked message on the feedback banner and hides it again after three seconds. */
    public final void showFeedback(String message) {
        FeedbackBanner banner = feedbackBanner;
        if (banner != null) {
            ViewFadeOutTask hideTask = banner.hideTask;
            Handler bannerHandler = banner.handler;
            // Null or empty messages leave the banner as it is.
            if (message != null && !message.isEmpty()) {
                // The pending hide is removed so each new message stays for the full three
                // seconds.
                bannerHandler.removeCallbacks(hideTask);
                String text = "\u2713  ".concat(message);
                TextView view = banner.textView;
                SpannableString styled = new SpannableString(text);
                // Only index 0, the check mark, is tinted; the two following spaces keep the
                // default color.
                styled.setSpan(new ForegroundColorSpan(Color.rgb(38, 156, 91)), 0, 1,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                view.setText(styled);
                // Accessibility reads the message without the check mark.
                view.setContentDescription(message);
                // The running fade is cancelled so the new fade always starts from fully
                // transparent.
                view.animate().cancel();
                view.setAlpha(0f);
                view.setVisibility(View.VISIBLE);
                view.animate().alpha(1f).setDuration(140L).start();
                bannerHandler.postDelayed(hideTask, 3000L);
            }
        }
    }

    /** An empty weighted cell of key height; nothing is added for a non-positive weight. */
    public final void addSpacer(LinearLayout row, float weight) {
        if (weight <= 0f) return;
        View gap = new View(this);
        row.addView(gap, new LinearLayout.LayoutParams(
                0, dimens.scaledSize(58), weight));
    }

    /** Whether there is anything to backspace into. */
    public final boolean hasTypedText() {
        return inputBuffer.length() > 0 || chineseBuffer.length() > 0 || secondaryWord.length() > 0;
    }

    /** The English auto-correction of a typed word, or "" to keep it as typed. */
    public final String correctWord(String typed) {
        WordScorer session = bridge.getSession(settings.secondaryLocale);
        String resolved = "";
        if (session != null) {
            // Spelling variants are read before the session lock is taken.
            Map variantScores = spellingVariants();
            Integer zero = 0;
            // The session is locked for the whole lookup, so its dictionary, word sets and
            // scores are read together.
            synchronized (session) {
                // Every break leaves resolved empty, except after the apostrophe lookup, which
                // breaks with a non-empty word.
                resolve:
                {
                    // While the dictionary requested above is still loading, no correction is
                    // made and the fallback candidates apply.
                    if (session.sorted.isEmpty()) {
                        break resolve;
                    }
                    if (session.language == KeyboardLanguage.ENGLISH) {
                        resolved = ApostropheWords.casedSuggestion(typed);
                        if (!resolved.isEmpty()) {
                            break resolve;
                        }
                    }
                    String word = session.normalize(typed);
                    if (word.isEmpty() || session.isKnownWord(word)) {
                        break resolve;
                    }
                    if (session.language == KeyboardLanguage.ENGLISH) {
                        // Known exceptions and prefixes of common words are left as typed.
                        if (WordLists.UNAPOSTROPHIED.containsKey(word)) {
                            break resolve;
                        }
                        // Words of three or more letters that begin a longer common word are
                        // treated as still being typed. With "hello" listed, "hel" is left
                        // alone.
                        if (word.length() >= 3) {
                            Iterator iterator = session.topWords.iterator();
                            while (iterator.hasNext()) {
                                String common = (String) iterator.next();
                                if (!common.equals(word) && common.startsWith(word)) {
                                    break resolve;
                                }
                            }
                        }
                    }
                    // Length is counted in code points so a surrogate pair counts once. Words
                    // under 3 code points are never corrected.
                    int length = word.codePointCount(0, word.length());
                    if (length < 3) {
                        break resolve;
                    }
                    ArrayList candidates = session.suggest(word, length >= 7);
                    HashMap variantBoosts = new HashMap<>();
                    // Spelling variants that are known and score above zero get a quarter of their
                    // score as a boost, so 8000 adds 2000. Entries that normalize to the same
                    // word are merged, and variants missing from the candidates are
                    // added.
                    for (Map.Entry entry : (Set<Map.Entry>) variantScores.entrySet()) {
                        String variant = session.normalize((String) entry.getKey());
                        if (session.isKnownWord(variant) && WordScorer.confidenceToScore((Double) entry.getValue()) > 0) {
                            variantBoosts.merge(variant, WordScorer.confidenceToScore((Double) entry.getValue()) / 4,
                                    new MinMaxOperator(0));
                            if (!candidates.contains(variant)) {
                                candidates.add(variant);
                            }
                        }
                    }
                    if (candidates.isEmpty()) {
                        break resolve;
                    }
                    // Candidates are sorted by boosted score, highest first, and the later
                    // comparators only break ties, so index 0 is the best word and index 1 the
                    // runner-up.
                    candidates.sort(Comparator.comparingInt(new WordScoreFunction(session, word, variantBoosts)).reversed()
                            .thenComparingInt(new WordRankFunction(2, session)).thenComparingInt(new IntKeyExtractor(4))
                            .thenComparing(new RankComparator(10)));
                    String best = (String) candidates.get(0);
                    int score = session.scoreCandidate(best, word);
                    // A best word ranked above 12000 is not used, whatever its score.
                    if (session.frequencyOf(best) > 12000) {
                        break resolve;
                    }
                    // The distance is capped at 2. A result of 0 means the best word equals
                    // the normalized input, and anything above 2 is too far to correct.
                    int distance = WordScorer.editDistanceWithin(word, best, 2);
                    if (distance == 0 || distance > 2) {
                        break resolve;
                    }
                    int wordLength = word.codePointCount(0, word.length());
                    // Distance 2 needs at least 7 code points and a score of 48000.
                    // Three-letter words need a close match and 45000. An English adjacent-key
                    // substitution that is not a repeated-letter edit needs at least 5 code
                    // points and 42000, so shorter ones are never corrected. Every other case
                    // needs 38000.
                    boolean confident = distance == 2 ? wordLength >= 7 && score >= 48000
                            : wordLength == 3 ? WordScorer.isOneEditAway(word, best) && score >= 45000
                            : session.language == KeyboardLanguage.ENGLISH
                            && WordScorer.isAdjacentKeyTypo(word, best)
                            && !WordScorer.isRepeatedLetterEdit(word, best)
                            ? wordLength >= 5 && score >= 42000 : score >= 38000;
                    if (!confident) {
                        break resolve;
                    }
                    // A runner-up scoring too close keeps the word as typed unless the best one is a user word.
                    if (candidates.size() > 1) {
                        String runnerUp = (String) candidates.get(1);
                        int runnerUpScore = session.scoreCandidate(runnerUp, word)
                                + ((Integer) variantBoosts.getOrDefault(runnerUp, zero)).intValue();
                        if (score + ((Integer) variantBoosts.getOrDefault(best, zero)).intValue() - runnerUpScore < 2500
                                && !session.learned.containsKey(best) && !session.custom.contains(best)) {
                            break resolve;
                        }
                    }
                    // The correction takes on the capitalization of what was typed.
                    resolved = session.matchCase(best, typed);
                }
            }
        }
        return resolved;
    }

    /** The space key. */
    public final void handleSpace() {
        hideOverlays();
        // Auto-capitalization is reset here unless output trimming is enabled.
        if (!settings.trimOutput) autoCapPending = false;
        // A word being typed is first run through the spell corrector; the correction,
        // or else the top computed candidate, is committed instead of a plain space.
        if (shouldUseEnglishSuggestions() && secondaryWord.length() > 0
                && (settings.secondaryLocale != KeyboardLanguage.ENGLISH
                || isWordBeforeCursor())) {
            requestDictionaryLoad();
            String resolved = correctWord(secondaryWord.toString());
            if (!resolved.isEmpty()) {
                commitSuggestion(resolved, false, settings.secondaryLocale != KeyboardLanguage.KOREAN);
                return;
            }
            String[] fallback = computeCandidates();
            if (fallback.length > 0) {
                commitSuggestion(fallback[0], false, settings.secondaryLocale != KeyboardLanguage.KOREAN);
                return;
            }
        }
        finishCurrentWord(true);
        clearPendingStrings();
        // Pending digits pick their top candidate or commit as typed; otherwise a space is typed.
        if (chineseBuffer.length() > 0 && hasCommitCandidates()) {
            selectCandidate(0);
        } else if (chineseBuffer.length() > 0) {
            commitChineseComposition(true);
        } else if (encryptionSettings.compact) {
            commitString(" ");
        } else {
            bufferWriter.replaceSelection(" ");
        }
        updateComposition();
    }

    public final void addMenuRow(LinearLayout parent, Runnable action, String label) {
        parent.addView(createToggleButton(label, label.equals(languageDisplayName()), new ClickHandler(this, action, 1)),
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dimens.scaledSize(38)));
    }

    /** Whether the code point belongs to a word: marks, apostrophes, hyphens and letters of the current script. */
    public final boolean isWordCodePoint(int codePoint) {
        int type = Character.getType(codePoint);
        if (type != Character.NON_SPACING_MARK && type != Character.COMBINING_SPACING_MARK
                && type != Character.ENCLOSING_MARK && codePoint != '\'' && codePoint != '\u2019' && codePoint != '-') {
            if (Character.isLetter(codePoint)) {
                Character.UnicodeScript script = Character.UnicodeScript.of(codePoint);
                KeyboardLanguage language = settings.secondaryLocale;
                // Letters count only in the current language's script, with Latin for every
                // language not listed. Digits and letters of other scripts return false.
                if (language == KeyboardLanguage.RUSSIAN ? script == Character.UnicodeScript.CYRILLIC
                        : language == KeyboardLanguage.ARABIC ? script == Character.UnicodeScript.ARABIC
                        : language == KeyboardLanguage.KOREAN ? script == Character.UnicodeScript.HANGUL
                        : script == Character.UnicodeScript.LATIN) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    public final void cancelKeyPress() {
        View view = currentKeyView;
        if (view != null) {
            view.setPressed(false);
        }
        currentKeyView = null;
        // A value of -1 marks that no key is pressed.
        activePointerId = -1;
        inputStarted = false;
        // This stops key repeat, so a released or cancelled key stops auto-repeating.
        handler.removeCallbacks(hidePreviewTask);
    }

    public final void addKeyRow(String[] keys) {
        LinearLayout layout = createRowLayout();
        layout.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        addSpacer(layout, 0f);
        for (String label : keys) {
            AutoSizeButton key = makeKeyButton(label);
            key.setOnClickListener(new KeyActionListener(this, label, 7));
            attachAccentPopup(key, label, true);
            layout.addView(key, weightedParams(58, 1f));
        }
        addSpacer(layout, 0f);
        bodyLayout.addView(layout);
    }

    public final boolean isLandscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /** Delegates to {@link KeyboardStyler#createKey}, flagging which skin color the key uses. */
    public final AutoSizeButton createKey(String label, int weightUnits, int color, int variant) {
        KeyboardStyler dimens = this.dimens;
        int roleTheme = dimens.roleOf(variant);
        KeyboardSkin theme = (KeyboardSkin) dimens.theme;
        // The first matching skin color wins when colors coincide; keys in none of the three
        // colors get 0.
        int flags = color == theme.textColor ? 11
                : color == theme.accentColor ? 12
                : color == theme.mutedTextColor ? 13 : 0;
        return dimens.createKey(label, weightUnits, color, variant, false, roleTheme, flags);
    }

    public final void addSymbolRow(String toggleLabel, String[] keys) {
        LinearLayout layout = createRowLayout();
        layout.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        AutoSizeButton toggle = createButton(toggleLabel);
        dimens.styleButton(toggle);
        // The toggle labels its destination, not its glyph.
        toggle.setContentDescription(moreSymbolsMode ? "Show common symbols and numbers" : "Show more symbols");
        toggle.setOnClickListener(new ActionClickListener(this, 7));
        // The toggle and the delete key each take 1.42 key widths.
        layout.addView(toggle, weightedParams(58, 1.42f));
        for (String label : keys) {
            AutoSizeButton key = makeKeyButton(label);
            key.setOnClickListener(new KeyActionListener(this, label, 0));
            attachAccentPopup(key, label, true);
            layout.addView(key, weightedParams(58, 1f));
        }
        AutoSizeButton delete = createButton("\u232b");
        setupDeleteKey(delete);
        dimens.styleSmallButton(delete);
        layout.addView(delete, weightedParams(58, 1.42f));
        bodyLayout.addView(layout);
    }

    /**
     * Resets the word buffers when transliterating, when the text around the cursor is unchanged
     * or when the surrounding text is blank; otherwise rebuilds them from the text before the cursor.
     */
    public final void refreshComposition() {
        if (settings.transliterateEnabled) {
            secondaryWord.setLength(0);
            alphabetState.clear();
            correctionBuffer.setLength(0);
            return;
        }
        InputConnection ic = getCurrentInputConnection();
        String before = this.pendingText;
        // Unchanged text in the 64 characters on each side of the cursor, with no selection, means
        // the editor still matches the state this keyboard left.
        if (before != null && ic != null
                && TextUtils.equals(before, ic.getTextBeforeCursor(64, 0))
                && TextUtils.equals(lastCommittedText, ic.getTextAfterCursor(64, 0))
                && TextUtils.isEmpty(ic.getSelectedText(0))) {
            secondaryWord.setLength(0);
            alphabetState.clear();
            correctionBuffer.setLength(0);
            return;
        }
        // Pending strings are dropped before the blank check, so they are cleared on every rebuild
        // path.
        clearPendingStrings();
        if (BarcodeResultListener.isBlank(currentInputText())) {
            inputBuffer.setLength(0);
            secondaryWord.setLength(0);
            alphabetState.clear();
            correctionBuffer.setLength(0);
            return;
        }
        // Up to 8192 characters before the cursor are used to rebuild the word. Without a
        // connection, null is passed.
        syncWordBeforeCursor(ic == null ? null : ic.getTextBeforeCursor(8192, 0));
    }

    public final String themeLabel(String theme) {
        if ("system".equals(theme)) return LocaleStrings.get(settings, "system_default");
        if ("dark".equals(theme)) return LocaleStrings.get(settings, "dark");
        return LocaleStrings.get(settings, "light");
    }

    public final void sendBufferedText() {
        if (settings.transliterateEnabled) {
            secondaryWord.setLength(0);
            alphabetState.clear();
            correctionBuffer.setLength(0);
            return;
        }
        TextSelection writer = bufferWriter;
        // With a selection, the composing sequence is empty; otherwise it is the buffer up to the
        // selection start.
        syncWordBeforeCursor(writer.hasSelection() ? ""
                : ((StringBuilder) writer.content).subSequence(0, writer.minSelectionOffset()));
    }

    public final void onKeyTyped(String text) {
        clearPendingStrings();
        hideOverlays();
        // An apostrophe after pending digits only marks a word boundary.
        if (settings.transliterateEnabled && !settings.sortedOutput && chineseBuffer.length() > 0 && isApostrophe(text)) {
            commitWord();
            return;
        }
        if (!settings.trimOutput) autoCapPending = false;
        // Apostrophes and hyphens inside a word being typed stay part of that word.
        if (!settings.transliterateEnabled && settings.secondaryLocale != KeyboardLanguage.KOREAN
                && ("'".equals(text) || "\u2019".equals(text) || "-".equals(text))
                && secondaryWord.length() > 0) {
            secondaryWord.append(text);
        } else finishCurrentWord(!"@".equals(text) && !"_".equals(text)
                && !"/".equals(text) && !text.matches("[0-9]+"));
        // Pending input is committed before typing, so the new text lands after it.
        commitChineseComposition(true); if (encryptionSettings.compact) commitString(text); else bufferWriter.replaceSelection(text);
        updateComposition();
    }

    /** Launches the QR scanner, either on the camera or on a picked picture. */
    public final void launchQrScan(String action) {
        // Any action other than picking a picture shows the camera message.
        String message = "com.tortano.keyboard.QR_PICK_IMAGE".equals(action) ? "opening_qr_picture" : "opening_camera";
        showFeedback(LocaleStrings.get(settings, message, new Object[0]));
        Intent intent = new Intent(this, QrScanActivity.class);
        intent.setAction(action);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        startActivity(intent);
    }

    /**
     * Current composition as text. Each digit segment after the last apostrophe is replaced by its
     * first dictionary spelling; keys that match nothing are shown bracketed by their letter group.
     */
    public final String buildRomanizedText() {
        if (!committedText.isEmpty()) return committedText;
        String buffer = chineseBuffer.toString();
        // The prefix keeps its trailing apostrophe, and the tail after the last apostrophe holds
        // no apostrophe.
        int separator = buffer.lastIndexOf('\'');
        String resolved = "";
        String prefix = separator < 0 ? "" : buffer.substring(0, separator + 1);
        String digits = buffer.substring(separator + 1);
        StringBuilder out = new StringBuilder(prefix);
        // A tail that is not purely keys 2 to 9, including an empty tail, is appended unchanged.
        if (digits.matches("[2-9]+")) {
            ChineseDictionary dictionary = getDictionarySession();
            String scheme = chineseScriptCode();
            if (!digits.isEmpty()) {
                String[] segments = digits.split("'", -1);
                StringBuilder raw = new StringBuilder();
                for (int index = 0; index < segments.length; index++) {
                    if (index > 0) {
                        raw.append('\'');
                    }
                    String segment = ChineseDictionary.keepDigits(segments[index]);
                    if (!segment.isEmpty()) {
                        String finalized;
                        if (segment.isEmpty()) {
                            finalized = "";
                        } else {
                            String[] spellings = dictionary.lookupSpellings(scheme, segment);
                            if (spellings.length <= 0) {
                                // Spell the longest known prefix, then bracket the letter group of each remaining key.
                                StringBuilder partial = new StringBuilder();
                                // Prefixes are tried from one key short of the whole segment,
                                // capped at 64, down to one key. For "9466" the lengths 3, 2 and 1
                                // are tried. If none is known, every key is bracketed.
                                int preserved = Math.min(segment.length() - 1, 64);
                                while (true) {
                                    if (preserved <= 0) {
                                        preserved = 0;
                                        break;
                                    }
                                    String[] prefixSpellings = dictionary.lookupSpellings(scheme, segment.substring(0, preserved));
                                    if (prefixSpellings.length != 0) {
                                        partial.append(prefixSpellings[0]);
                                        break;
                                    }
                                    preserved--;
                                }
                                // Only keys 2 to 9 are bracketed, and key '2' maps to index 0 of
                                // the letter table. For "946" with only "94" known, the output is
                                // the first spelling of "94" followed by the bracketed group of 6.
                                for (; preserved < segment.length(); preserved++) {
                                    int digit = segment.charAt(preserved);
                                    if (digit >= '2' && digit <= '9') {
                                        partial.append('\u2039');
                                        partial.append(BarcodeResultListener.DIGIT_LETTERS[digit - '2']);
                                        partial.append('\u203a');
                                    }
                                }
                                finalized = partial.toString();
                            } else {
                                finalized = spellings[0];
                            }
                        }
                        raw.append(finalized);
                    }
                }
                resolved = raw.toString();
            }
            digits = resolved;
        }
        return out.append(digits).toString();
    }

    /**
     * Commits the word being composed at an apostrophe boundary when its last segment already
     * forms a dictionary word, appending the apostrophe separator. A trailing apostrophe is
     * never doubled.
     */
    public final void commitWord() {
        hideOverlays();
        StringBuilder word = chineseBuffer;
        // An empty buffer, or one already ending in an apostrophe, is left as it is, so no
        // separator is ever doubled.
        if (word.length() == 0) return;
        if (word.charAt(word.length() - 1) == '\'') return;
        // Text already committed takes precedence over the raw buffer.
        String phrase = committedText.isEmpty() ? word.toString() : committedText;
        if (isEnglishMixedMode()) {
            String romanized = buildRomanizedText();
            String lastWord = romanized.substring(romanized.lastIndexOf('\'') + 1);
            ChineseDictionary dictionary = getDictionarySession();
            // If the last segment is not a dictionary word, the buffer stays untouched.
            if (dictionary.isWord(chineseScriptCode(), lastWord)) {
                word.setLength(0);
                word.append(romanized).append('\'');
                suggestionState.commit(word.toString());
                committedText = "";
                updateComposition();
                return;
            }
        } else {
            String candidate = PinyinUtils.filter(phrase, false, true);
            // Only lowercase segments joined by single apostrophes qualify. "ni'hao" matches,
            // while "ni''hao" and "Ni" do not.
            if (candidate.matches("[a-z]+(?:'[a-z]+)*")) {
                String lastSegment = candidate.substring(candidate.lastIndexOf('\'') + 1);
                ChineseDictionary dictionary = getDictionarySession();
                if (dictionary.isWord(chineseScriptCode(), lastSegment)) {
                    word.setLength(0);
                    word.append(candidate);
                    committedText = ""; word.append('\'');
                    updateComposition();
                }
            }
        }
    }

	public final void layoutActionButtons()
	{
		if (invitationButton == null || !(invitationButton.getParent() instanceof LinearLayout))
		{
			return;
		}

		LinearLayout row = (LinearLayout) invitationButton.getParent();
		int fixedButtonHeight = Math.max(dimens.dpToPx(TOOLBAR_HEIGHT_DP), dimens.scaledSize(TOOLBAR_HEIGHT_PERCENT));
		// Before the first layout pass the row reports width 0, so the display width minus 8dp is
		// used instead.
		int rowWidth = row.getWidth() > 0 ? row.getWidth()
				: getResources().getDisplayMetrics().widthPixels - dimens.dpToPx(8);
		int availableWidth = rowWidth - row.getPaddingLeft() - row.getPaddingRight();
		Paint uniformLabelPaint = new TextPaint(invitationButton.getPaint());
		uniformLabelPaint.setTextSize(Math.round(TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_SP, 12f, getResources().getDisplayMetrics())));
		int uniformLabelInsets = invitationButton.getCompoundPaddingLeft() + invitationButton.getCompoundPaddingRight()
				+ dimens.dpToPx(4);
		int intrinsicInvitationWidth = Math.max(dimens.computeKeyWidth(),
				(int) Math.ceil(uniformLabelPaint.measureText(invitationButton.getText().toString())) + uniformLabelInsets);
		int intrinsicActionWidth = Math.max(dimens.computeKeyWidth(),
				measureButtonWidth(activeButton, 12));
		int minimumActionWidth = Math.max(dimens.dpToPx(28),
				measureButtonWidth(activeButton, 9));
		int leftButtonCount = 0;
		for (int i = 0; i < row.getChildCount(); i++)
		{
			View child = row.getChildAt(i);
			if (child instanceof Button && child != invitationButton
					&& child != activeButton && child.getVisibility() != View.GONE)
			{
				leftButtonCount++;
			}
		}

		int sideButtonWidth = dimens.computeKeyWidth();
		if (leftButtonCount > 0)
		{
			// The room left after the action and invitation keys' natural widths is shared among the
			// visible side buttons, held between 28dp and the normal key width. For example,
			// 1000px available, a 200px action key and a 300px invitation key leave 125px for each of 4
			// side buttons.
			int sharedSideWidth = (availableWidth - intrinsicActionWidth - intrinsicInvitationWidth)
					/ leftButtonCount;
			sideButtonWidth = Math.min(sideButtonWidth,
					Math.max(dimens.dpToPx(28), sharedSideWidth));
		}

		int sideRowWidth = leftButtonCount * sideButtonWidth;
		// The action key is sized before the invitation key, so it keeps its 12sp label width where
		// possible and never drops below its 9sp label width or 28dp.
		int fixedActionWidth = Math.max(
				minimumActionWidth,
				Math.min(intrinsicActionWidth, availableWidth - sideRowWidth - intrinsicInvitationWidth));
		// The invitation key gets whatever the side and action keys leave. It is never wider than its
		// natural width and never narrower than 48dp unless its natural width is smaller.
		int fixedInvitationWidth = Math.min(intrinsicInvitationWidth,
				Math.max(dimens.dpToPx(48), availableWidth - sideRowWidth - fixedActionWidth));
		// If the label does not fit at 12sp, it may wrap to two lines. Ellipsizing is turned off,
		// so the label wraps instead of being cut short.
		boolean compactInvitationLabel = uniformLabelPaint.measureText(invitationButton.getText().toString()) > fixedInvitationWidth - uniformLabelInsets;
		invitationButton.setSingleLine(!compactInvitationLabel);
		invitationButton.setMaxLines(compactInvitationLabel ? 2 : 1);
		invitationButton.setHorizontallyScrolling(false);
		invitationButton.setEllipsize(null);

		for (int i = 0; i < row.getChildCount(); i++)
		{
			View child = row.getChildAt(i);
			if (child == invitationButton)
			{
				child.setLayoutParams(createLayoutParams(fixedInvitationWidth, fixedButtonHeight));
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
		int top = isLandscape() ? 1 : 2;
		panelView.setPadding(horizontal, dimens.dpToPx(top), dimens.dpToPx(4), bottom);
	}

	public final void learnWord(String word, boolean bigram)
	{
		if (!isEnglishLearningEnabled())
		{
			return;
		}

		WordScorer dictionary = bridge.getSession(settings.secondaryLocale);
		if (dictionary == null)
		{
			return;
		}

		// Stats are updated while holding the session's lock, so other code locking the same
		// session does not see a half-done update.
		synchronized (dictionary)
		{
			if (dictionary.repository == null
					|| !dictionary.repository.preferences.getBoolean(
							"english_dictionary_learning", true))
			{
				return;
			}

			String normalized = dictionary.normalize(word);
			// Single words are learned only if the dictionary already knows them. Bigram input is
			// learned regardless and weighs 3 instead of 1.
			if (normalized.isEmpty() || !bigram && !dictionary.isKnownWord(normalized))
			{
				return;
			}

			int count = bigram ? 3 : 1;
			dictionary.repository.recordLearnedWord(count, normalized);
			CountedTimestamp before = dictionary.learned.get(normalized);
			// Learned counts are capped at 10000.
			int newCount = before != null ? Math.min(10000, before.count + count) : count;
			dictionary.learned.put(normalized, new CountedTimestamp(newCount, System.currentTimeMillis()));
		}
	}

	public final void applyWindowStyle()
	{
		if (getWindow() == null)
		{
			return;
		}

		Window window = getWindow().getWindow();
		KeyboardSkin style = currentSkin;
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
				: new LegacyInsetsController(window)).setLightNavigationBars(lightStatusBar);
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

		ChineseDictionary dictionary = getDictionarySession();
		DictionaryLearner learner = dictionary.learner;
		String script = chineseScriptCode();

		if (!settings.sortedOutput && isEnglishMixedMode())
		{
			String rawCode = chineseBuffer.toString();
			if (committed.isEmpty())
			{
				return;
			}

			String code = PinyinUtils.toT9Digits(rawCode);
			if (code.isEmpty())
			{
				return;
			}

			// The T9 key keeps only the digits 2 to 9, so any other characters in the code do not
			// change the usage key.
			String numericT9 = code.replaceAll("[^2-9]", "");

			learner.recordUsage(script, "t9:" + numericT9, committed);

			String committedBoundary = dictionary.autoSegment(script, rawCode, committed);
			String committedWord = PinyinUtils.normalize(committedBoundary);
			// Phrase learning needs a segmented word made only of a to z that still matches the
			// typed code. Otherwise only the T9 usage is kept.
			if (!committedWord.matches("[a-z]+") || !PinyinUtils.matchesCode(rawCode, committedBoundary))
			{
				return;
			}

			dictionary.recordLearned(script, committedWord, committed);
			learner.recordUsage(script, "phrase:" + committedWord, committed);
			return;
		}

		// Derive the pinyin code from the Zhuyin buffer when active.
		String rawCode = committedText.isEmpty()
				? (settings.sortedOutput
						? ZhuyinPinyinConverter.zhuyinToPinyin(chineseBuffer.toString()).replace("'", "")
						: chineseBuffer.toString())
				: committedText;
		if (committed.isEmpty())
		{
			return;
		}

		String code = PinyinUtils.normalizeInput(rawCode);
		// If there is no apostrophe, lastIndexOf returns -1 and tail is 0, so the whole code is
		// converted to keypad digits. For "ni'hao", tail is 3: "ni'" stays as letters and only
		// "hao" is converted.
		int tail = code.lastIndexOf('\'') + 1;// position just after the last apostrophe
		String word = PinyinUtils.normalize(code);
		String t9Code = PinyinUtils.toT9Digits(code);

		dictionary.recordLearned(script, word, committed);
		learner.recordUsage(script, "t9:" + t9Code.replaceAll("[^2-9]", ""), committed);

		String committedCode = code.substring(0, tail).concat(PinyinUtils.toT9Digits(code.substring(tail)));
		String committedBoundary = dictionary.autoSegment(script, committedCode, committed);
		String committedWord = PinyinUtils.normalize(committedBoundary);
		if (committedWord.matches("[a-z]+") && PinyinUtils.matchesCode(committedCode, committedBoundary))
		{
			// The plain word was already recorded, so it is recorded again only when segmentation
			// produced a different word.
			if (!committedWord.equals(word))
			{
				dictionary.recordLearned(script, committedWord, committed);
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

		CharSequence before = ((StringBuilder) bufferWriter.content).subSequence(0, bufferWriter.minSelectionOffset());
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
		hideOverlays();
		autoCapPending = false;
		if (!hasTypedText() && !canOfferClipboard()){autoCapitalize = false;}
		InputConnection input = getCurrentInputConnection();
		CharSequence selected = input == null ? null : input.getSelectedText(0);
		StringBuilder english = secondaryWord;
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
		} else if (chineseBuffer.length() > 0)
		{
			BarcodeResultListener suggestionState;
			String code;
			String remapped;

			suggestionState = this.suggestionState;
			code = chineseBuffer.toString();
			suggestionState.push(code);
			remapped = code;
			if(!code.isEmpty())
			{
				remapped = code.substring(0, code.length() - 1);

				// If an entry is stored for the shortened code, it replaces that code. Without
				// one, the last character is simply dropped.
				remapped = (String) ((LinkedHashMap) suggestionState.primary).remove(remapped);

				if(remapped == null)
				{
					remapped = code.substring(0, code.length() - 1);
				}
					
				suggestionState.push(remapped);
			}
			
			chineseBuffer.setLength(0);
			chineseBuffer.append(remapped);
			committedText = "";
		} else if (!settings.transliterateEnabled && settings.secondaryLocale == KeyboardLanguage.KOREAN
				&& english.length() > 0)
		{
			if (korean.length() == 0)
			{
				korean.append(PinyinUtils.decomposeHangul(english));
			}

			String previousWord =english.toString();
			// The last code point of the decomposed jamo buffer is removed and the rest
			// recomposed, so one backspace undoes one jamo, not a whole syllable.
			korean.delete(Character.offsetByCodePoints(korean, korean.length(), -1), korean.length());

			commitComposition(previousWord, PinyinUtils.composeHangul(korean));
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
		hideOverlays();
		clearLatinComposition();
		// In transliteration mode without sorted output, an apostrophe commits the current word
		// and is not typed.
		if (settings.transliterateEnabled && !settings.sortedOutput && isApostrophe(text))
		{
			commitWord();
			return;
		}

		StringBuilder english = secondaryWord;
		if (!settings.transliterateEnabled && settings.secondaryLocale == KeyboardLanguage.KOREAN)
		{
			correctionBuffer.append(text);
			commitComposition(english.toString(), PinyinUtils.composeHangul(correctionBuffer));
			composing = true;
		} else if (encryptionSettings.compact)
		{
			if (settings.transliterateEnabled)
			{
				// Lowercasing uses Locale.ROOT so the result does not depend on the device
				// locale's casing rules.
				chineseBuffer.append(text.toLowerCase(java.util.Locale.ROOT));
			} else
			{
				commitString(text);
				english.append(text);
				composing = true;
			}
		} else if (settings.transliterateEnabled)
		{
			chineseBuffer.append(text.toLowerCase(java.util.Locale.ROOT));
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
		if (candidateStripScroll == null)
		{
			return;
		}

		if (!canOfferClipboard() && (settings.reversedOutput || (!(settings.transliterateEnabled) && !shouldUseEnglishSuggestions())))
		{
			// GONE collapses the row. INVISIBLE below keeps its space, so the keyboard does not
			// change height while the row is empty.
			candidateStripScroll.setVisibility(View.GONE);
			return;
		}

		boolean restoreSuggestionRow = true;
		if (!canOfferClipboard())
		{
			boolean hasText = inputBuffer.length() > 0 || chineseBuffer.length() > 0;
			if (settings.transliterateEnabled)
			{
				restoreSuggestionRow = hasText;
			} else if (!shouldUseEnglishSuggestions()
					|| !hasText && (!encryptionSettings.compact || secondaryWord.length() <= 0))
			{
				restoreSuggestionRow = false;
			}
		}

		candidateStripScroll.setVisibility(restoreSuggestionRow ? View.VISIBLE : View.INVISIBLE);
		if (restoreSuggestionRow)
		{
			// While the suggestion row is showing, the banner is hidden: its pending hide and
			// animation are cancelled, and its alpha is reset to full.
			FeedbackBanner banner = feedbackBanner;
			if (banner != null)
			{
				banner.handler.removeCallbacks(banner.hideTask);
				View bannerView = banner.textView;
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
			return (String[]) nineKeyCandidates().stream().map(new MapFunction(9)).toArray(new StringArrayFactory(1));
		} else
		{
			return lookupCandidates();
		}
	}

	public final void handleCandidateTap(AutoSizeButton button, String text)
	{
		BarcodeResultListener state = alphabetState;
		if (shouldUseEnglishSuggestions() && accentMap.containsKey(button))
		{
			Attributes selected = (Attributes) accentMap.get(button);
			Locale locale = java.util.Locale.forLanguageTag(settings.secondaryLocale.code);
			String prefix = secondaryWord.toString().toLowerCase(locale);
			String suffix = text.toLowerCase(locale);
			Map values = selected.values;
			ArrayList keyHistory = (ArrayList) state.secondary;
			if (!((String) state.primary).startsWith(prefix))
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
			state.primary = prefix + suffix;
			// Keys longer than 40 chars discard all accent history.
			if (((String) state.primary).length() > 40)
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

    public final String getDurationLabel(String duration) {
        if ("5m".equals(duration)) return LocaleStrings.get(settings,"5_min");
        if ("15m".equals(duration)) return LocaleStrings.get(settings,"15_min");
        if ("1h".equals(duration)) return LocaleStrings.get(settings,"1_hour");
        if ("2h".equals(duration)) return LocaleStrings.get(settings,"2_hours");
        if ("24h".equals(duration)) return LocaleStrings.get(settings,"24_hours");
        return duration;
    }

    public final void updateSpellingColumn() {
        if (spellingColumn == null) return;
        final String compose = chineseBuffer.toString();
        final String base = keyPressTracker.longestMatchingKey(compose);
        final boolean explicitSyllableBreak = compose.endsWith("'");
        final String renderedCompose = explicitSyllableBreak
                ? compose.substring(0, compose.length() - 1)
                : compose;
        final int renderedLength = renderedCompose.length();
        final int activeStart = renderedLength == 0
                ? 0
                : compose.lastIndexOf('\'', renderedLength - 1) + 1;
        final String typedPrefix;
        final String typedSyllable;
        final String typedSuffix;
        if (renderedLength <= base.length()) {
            typedPrefix = compose;
            typedSyllable = "";
            typedSuffix = "";
        } else {
            typedPrefix = compose.substring(0, activeStart);
            typedSyllable = compose.substring(activeStart, renderedLength);
            typedSuffix = compose.substring(renderedLength);
        }
        final String curSyllable = PinyinUtils.toT9Digits(typedSyllable);
        final ChineseDictionary session = getDictionarySession();
        final String[] spellings = curSyllable.isEmpty()
                ? new String[0]
                : session.lookupSpellings(chineseScriptCode(), curSyllable);

        final String romanizedCompose = curSyllable.isEmpty() || spellings.length != 0
                ? ""
                : buildRomanizedText();
        final String displaySnapshot = new StringBuilder(compose)
                .append('\u0000').append(committedText)
                .append('\u0000').append(chineseScriptCode())
                .append('\u0000').append(romanizedCompose)
                .append('\u0000').append(String.join("\u0000", spellings))
                .toString();
        if (displaySnapshot.equals(displayText)) return;
        displayText = displaySnapshot;

        TextView romanizedView;
        if (curSyllable.isEmpty()) {
            int slot = 0;
            if (!compose.isEmpty()) {
                romanizedView = reuseOrCreateTextView(
                        slot++,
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
                final Button button = (Button) reuseOrCreateTextView(
                        slot++,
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
            trimChildren(spellingColumn, slot);
            return;
        }
        if (spellings.length == 0) {
            TextView emptyState = reuseOrCreateTextView(0, false,
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
            setTextIfChanged(emptyState, romanizedCompose);
            dimens.styleTextView(emptyState, 14);
            emptyState.setMinHeight(dimens.scaledSize(48));
            trimChildren(spellingColumn, 1);
            return;
        }

        Button spellingView;
        int slot = 0;
        for (final String spelling : spellings) {
            final String spellingText = typedPrefix + spelling;
            spellingView = (Button) reuseOrCreateTextView(slot++,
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
        int totalSlots = Math.max(slot, 4);
        for (; slot < 4; slot++) {
            romanizedView = reuseOrCreateTextView(slot, false, fullWidthParams());
            setTextIfChanged(romanizedView, "");
            romanizedView.setMinHeight(0);
            romanizedView.setPadding(0, 0, 0, 0);

        }
        trimChildren(spellingColumn, totalSlots);
    }

    public final void selectCandidate(int index) {
        hideOverlays();
        if (canOfferClipboard()) {
            if (index == 0) {
                bufferWriter.replaceSelection(clipboardText);
                clipboardText = "";
                updateComposition();
            }
            return;
        }
        if (hasCommitCandidates()) {
            ArrayList candidates = nineKeyCandidates();
            if (index >= 0 && index < candidates.size()) {
                Suggestion suggestion = (Suggestion) candidates.get(index);
                String compose = chineseBuffer.toString();
                ChineseDictionary session = getDictionarySession();
                String script = chineseScriptCode();
                String resolvedPrefix = keyPressTracker.longestMatchingKey(compose);
                String committedPrefix = keyPressTracker.lookup(compose);
                String pinyin = suggestion.pinyin;
                String remainder = suggestion.remainder;
                String text = suggestion.text;
                String spelling;
                if (pinyin.startsWith(resolvedPrefix) && text.startsWith(committedPrefix)) {
                    String pinyinTail = pinyin.substring(resolvedPrefix.length());
                    String textTail = text.substring(committedPrefix.length());
                    String tailSpelling;
                    if (ChineseDictionary.containsValidSyllable(pinyinTail)) {
                        tailSpelling = session.segmentWithSeparators(script, pinyinTail, textTail);
                    } else {
                        int split = pinyinTail.lastIndexOf('\'') + 1;
                        String fixedPrefix = PinyinUtils.normalize(pinyinTail.substring(0, split));
                        String completed = session.findWord(textTail,
                                PinyinUtils.toT9Digits(pinyinTail), fixedPrefix);
                        if (!completed.isEmpty()) {
                            tailSpelling = pinyinTail.substring(0, split)
                                    .concat(completed.substring(fixedPrefix.length()));
                        } else {
                            tailSpelling = session.autoSegment(script, pinyinTail.substring(0, split)
                                    .concat(PinyinUtils.toT9Digits(pinyinTail.substring(split))), textTail);
                        }
                    }
                    if (tailSpelling.matches("[a-z]+(?:'[a-z]+)*'?")
                            && PinyinUtils.spellingsMatch(pinyin.substring(resolvedPrefix.length()), tailSpelling)) {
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
                            String canonical = PinyinUtils.canonicalSpelling(spelling);
                            String spellingKey = !canonical.endsWith("'") ? canonical.concat("'") : canonical;
                            ((LinkedHashMap) keyPressTracker.target).put(spellingKey, text);
                        }
                        chineseBuffer.setLength(0);
                        chineseBuffer.append(spelling).append(remainder);
                        suggestionState.commit(spelling);
                    } else {
                        chineseBuffer.setLength(0);
                        chineseBuffer.append(spelling);
                        String output = settings.transliterateAll(new String[]{text})[0];
                        if (encryptionSettings.compact) {
                            commitString(output);
                        } else {
                            bufferWriter.replaceSelection(output);
                        }
                        learnCommittedText(text);
                        chineseBuffer.setLength(0);
                        keyPressTracker.clearEntries();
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
                commitSuggestion(candidates[index], true, true);
            }
            return;
        }
        String[] alternatives = suggestionsForDisplay();
        if (index < candidates.length) {
            if (encryptionSettings.compact) {
                commitString(candidates[index]);
            } else {
                bufferWriter.replaceSelection(candidates[index]);
            }
            if (index < alternatives.length) {
                learnCommittedText(alternatives[index]);
            }
            chineseBuffer.setLength(0);
            keyPressTracker.clearEntries();
            suggestionState.reset();
            committedText = "";
            updateComposition();
        }
    }

    public final String localizeCopyText(String content) {
        final String copyLabel = LocaleStrings.get(settings, "copy_this_message", new Object[0]);
        if (content.isEmpty()) {
            return content;
        }
        final String[] suffixes = LocaleStrings.COPY_LABELS;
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
        autoCapPending = false;
        hideOverlays();
        inputBuffer.setLength(0);
        bufferWriter.selectionStart = -1;
        bufferWriter.selectionEnd = -1;
        composing = false;

        // Clear previous composing state so old selections/candidates don't persist.
        chineseBuffer.setLength(0);
        keyPressTracker.clearEntries();
        suggestionState.reset();
        committedText = "";

        secondaryWord.setLength(0);
        alphabetState.reset();
        correctionBuffer.setLength(0);

        clipboardText = "";
        updateComposition();
    }

    public final String[] computeCandidates() {
        if (!settings.transliterateEnabled && shouldUseEnglishSuggestions()) {
            requestDictionaryLoad();
            final WordScorer session = bridge.getSession(settings.secondaryLocale);
            final String buf = secondaryWord.toString();
            String[] dictionaryCandidates;
            if (session == null) {
                dictionaryCandidates = new String[0];
            } else {
                Map variants = spellingVariants();
                synchronized (session) {
                    String key = session.normalize(buf);
                    if (!key.isEmpty()) {
                        HashMap scores = new HashMap<>();
                        if (session.isKnownWord(key)) {
                            session.addScoredCandidate(scores, key, key, true, false);
                        }
                        // Dictionary words sharing the typed prefix.
                        int binarySearch = Collections.binarySearch(session.sorted, key);
                        for (int wordIndex = binarySearch < 0 ? -binarySearch - 1 : binarySearch;
                                wordIndex < session.sorted.size(); wordIndex++) {
                            String word = session.sorted.get(wordIndex);
                            if (!word.startsWith(key)) {
                                break;
                            }
                            session.addScoredCandidate(scores, word, key, false, false);
                        }
                        for (String word : session.custom) {
                            if (word.startsWith(key)) {
                                session.addScoredCandidate(scores, word, key, false, false);
                            }
                        }
                        for (String word : session.learned.keySet()) {
                            if (word.startsWith(key)) {
                                session.addScoredCandidate(scores, word, key, false, false);
                            }
                        }
                        if (session.language == KeyboardLanguage.ENGLISH) {
                            for (Iterator iterator = Collections.unmodifiableSet(ApostropheWords.wordsByKey.keySet())
                                    .iterator(); iterator.hasNext();) {
                                String word = (String) iterator.next();
                                if (word.startsWith(key)) {
                                    session.addScoredCandidate(scores, word, key, word.equals(key), false);
                                }
                            }
                            for (Iterator iterator = Collections.unmodifiableSet(WordLists.WORDS)
                                    .iterator(); iterator.hasNext();) {
                                String word = (String) iterator.next();
                                if (!word.startsWith(key) && (key.length() < 2 || word.indexOf('\'') < 0
                                        || !word.replace("'", "").startsWith(key))) {
                                    continue;
                                }
                                session.addScoredCandidate(scores, word, key, word.equals(key), false);
                                if (word.equals(WordLists.UNAPOSTROPHIED.get(key))) {
                                    scores.merge(word, 1200000, new MinMaxOperator(0));
                                }
                            }
                        }
                        PlaceDictionary prefixIndex = session.places;
                        if (prefixIndex != null) {
                            String[] completions = prefixIndex.suggestions(Math.min(8, 12), key);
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
                                for (String variant : WordScorer.generateEdits(key)) {
                                    if (session.isKnownWord(variant)) {
                                        session.addScoredCandidate(scores, variant, key, false, true);
                                    }
                                }
                            } else if (scores.size() < 12) {
                                session.collectOneEdit(scores, key);
                            }
                        }
                        if (!session.isKnownWord(key)) {
                            for (Map.Entry entry : (Set<Map.Entry>) variants.entrySet()) {
                                String variant = session.normalize((String) entry.getKey());
                                if (session.isKnownWord(variant) && !variant.equals(key)) {
                                    session.addScoredCandidate(scores, variant, key, false, true);
                                    scores.computeIfPresent(variant, new EntryWeightFunction(entry));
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
                                    && ApostropheWords.commonWordsByKey.containsKey(word)) {
                                words.add(session.matchCase(word, buf));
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
                String word = settings.secondaryLocale == KeyboardLanguage.ENGLISH
                        ? ApostropheWords.applyCase(
                            (String) ApostropheWords.wordsByKey.getOrDefault(
                                ApostropheWords.normalizeKey(buf), buf), buf)
                        : buf;
                dictionaryCandidates = new String[]{word};
            }
            if (settings.secondaryLocale == KeyboardLanguage.ENGLISH && settings.trimOutput) {
                for (int index = 0; index < dictionaryCandidates.length; index++) {
                    dictionaryCandidates[index] = dictionaryCandidates[index].toUpperCase(Locale.ENGLISH);
                }
            }
            return dictionaryCandidates;
        }
        String[] raw = settings.transliterateAll(suggestionsForDisplay());

        if (hasCommitCandidates()) {
            String compose = chineseBuffer.toString();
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
        final UuidLabel active = activeKeyHolder.store.getSelectedSummary(activeKeyHolder.isEcdhMode());
        if (active == null) {
            activeButton.setText("----");
            final KeyboardSkin skin = (KeyboardSkin) dimens.theme;
            dimens.styleKeyView(activeButton, 9, 12, skin.surfaceColor, skin.mutedTextColor);
            activeButton.setContentDescription(localize("choose_active")
                    + " · " + (activeKeyHolder.isEcdhMode() ? "ECDH" : "QR"));
        } else {
            final int colorValue = active.colorValue;
            activeButton.setTag(null);
            final String label = buildPairingTitle(active);
            activeButton.setText(label);
            activeButton.setTextColor(contrastingTextColor(colorValue));
            activeButton.setBackground(dimens.roundedDrawable(colorValue, 12));
            activeButton.setContentDescription(localize("using")
                    + " " + active.fullName + " · " + active.colorEmoji + label);
        }
        updateInvitationButton();
    }

    public final void deleteAllText() {
        final InputConnection connection = getCurrentInputConnection();
        if (connection == null) return;
        connection.beginBatchEdit();
        try {
            if (currentInputText().trim().isEmpty()) return;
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
        if (!englishSuggestions || !shouldUseEnglishSuggestions() || secondaryWord.codePointCount(0, secondaryWord.length()) < 2) {
            return;
        }
        final KeyboardLanguage language = settings.secondaryLocale;
        final CandidateDictionary dictionary = bridge;
        final InputReadyCondition callback = new InputReadyCondition(this, language);
        if (dictionary.closed || dictionary.getSession(language) != null) {
            return;
        }
        int generation;
        synchronized (dictionary) {
            if (dictionary.closed || dictionary.pendingRequest == language || dictionary.getSession(language) != null) {
                return;
            }
            generation = ++dictionary.generation;
            dictionary.pendingRequest = language;
        }
        dictionary.executor.execute(new ConnectRunnable(dictionary, language, generation, callback));
    }

    public final void showSettingsPanel() {
        if (settingsButton == null) {
            return;
        }
        TransliterationSettings settings = this.settings;
        LinearLayout panel = createSectionLayout(LocaleStrings.get(settings, "keyboard_size", new Object[0]));
        //show keyboard size selection
        {
            LinearLayout sizeRow = createRowLayout();
            // These are size percentages, and a button is marked as selected when it equals
            // dimens.scalePercent.
            int[] scales = {74, 82, 100};
            String[] scaleLabels = {LocaleStrings.get(settings, "small"), LocaleStrings.get(settings, "middle"),
                    LocaleStrings.get(settings, "big")};
            //add a button for each scale option
            for (int i = 0; i < 3; i++) {
                int scale = scales[i];
                AutoSizeButton btn = createToggleButton(scaleLabels[i], dimens.scalePercent == scale,
                        new IntActionListener(this, scale, 1));
                sizeRow.addView(btn, weightedParams(42, 1.0F));
            }
            panel.addView(sizeRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dimens.scaledSize(42)));

            //add sound and vibration toggles
            LinearLayout effectRow = createRowLayout();
            {
                AutoSizeButton soundBtn = createToggleButton(LocaleStrings.get(settings, "key_sound"), keySoundEnabled, null);
                soundBtn.setOnClickListener(new SettingToggleListener(this, soundBtn, 0));
                effectRow.addView(soundBtn, weightedParams(42, 1.0F));
                AutoSizeButton vibBtn = createToggleButton(LocaleStrings.get(settings, "key_vibration"), hapticEnabled, null);
                vibBtn.setOnClickListener(new SettingToggleListener(this, vibBtn, 1));
                effectRow.addView(vibBtn, weightedParams(42, 1.0F));
                panel.addView(effectRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dimens.scaledSize(42)));
            }

            //add a button to select the day/night mode
            panel.addView(createLabelView(LocaleStrings.get(settings, "display_mode")),
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dimens.scaledSize(36)));
            LinearLayout themeRow = createRowLayout();
            String currentTheme = LocaleStrings.storedTheme(this);
            String[] modes = {"system", "light", "dark"};
            String[] themeLabels = {LocaleStrings.get(settings, "system"), LocaleStrings.get(settings, "light"),
                    LocaleStrings.get(settings, "dark")};

            // Add a theme selection button for each mode.
            for (int i = 0; i < 3; i++) {
                String mode = modes[i];
                AutoSizeButton btn = createToggleButton(themeLabels[i], mode.equals(currentTheme),
                        new KeyActionListener(this, mode, 5));
                themeRow.addView(btn, weightedParams(42, 1.0F));
            }
            panel.addView(themeRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dimens.scaledSize(42)));

            // Add a font-size slider for the lens overlay.
            int current = LensOverlayService.textSizeFor(this);
            TextView label = createLabelView(LocaleStrings.get(settings, "lens_words_size", current));
            panel.addView(label, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dimens.scaledSize(34)));
            SeekBar seek = new SeekBar(this);
            // The range is 12 to 24, the same bounds stated in the content description below.
            // SeekBar.setMin exists from API level 26.
            seek.setMin(12);
            seek.setMax(24);
            seek.setProgress(current);
            seek.setProgressTintList(ColorStateList.valueOf(((KeyboardSkin) dimens.theme).accentColor));
            seek.setThumbTintList(ColorStateList.valueOf(((KeyboardSkin) dimens.theme).highlightColor));
            seek.setProgressBackgroundTintList(ColorStateList.valueOf(((KeyboardSkin) dimens.theme).borderColor));
            seek.setContentDescription(LocaleStrings.get(settings, "lens_slider", current, 12, 24));
            seek.setOnSeekBarChangeListener(new LensTextSizeListener(this, label));
            panel.addView(seek, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dimens.scaledSize(42)));
            AutoSizeButton appButton = createToggleButton(LocaleStrings.get(settings, "open_app_settings"), false,
                    new ActionClickListener(this, 12));
            panel.addView(appButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dimens.scaledSize(44)));
        }
        // Cap the panel width at 360dp or the screen width less a margin.
        int width = Math.min(dimens.dpToPx(360), getResources().getDisplayMetrics().widthPixels - dimens.dpToPx(16));
        showPopup(panel, settingsButton, width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Switches temporarily to English, or back to the saved language when the
     * temporary switch is active. Shows the language menu when English is
     * already selected without a saved state.
     */
    public final void toggleLanguage(View anchor) {
        TransliterationSettings s = settings;
        KeyboardLanguage english = KeyboardLanguage.ENGLISH;
        boolean isEnglish = !s.transliterateEnabled && s.secondaryLocale == english;
        // upperCaseOutput marks a temporary switch to English. While it is set, pressing the key
        // restores the saved layout instead of opening the language menu.
        if (isEnglish && s.upperCaseOutput) {
            clearCandidateView();
            finishCurrentWord(true);
            commitChineseComposition(false);
            if (s.upperCaseOutput) {
                boolean savedTransliterate = s.keepDigits;
                boolean savedVariant = s.keepSpaces;
                boolean savedStyle = s.keepSymbols;
                boolean savedOption = s.lowerCaseOutput;
                KeyboardLanguage savedLocale = s.primaryLocale;
                // The flag is cleared first so the next press saves the restored language again
                // rather than reusing this state.
                s.upperCaseOutput = false;
                if (savedTransliterate) {
                    s.transliterateEnabled = true;
                    s.sortedOutput = savedVariant;
                    s.transliterateOutput = savedStyle;
                    s.enabled = savedOption;
                    // Shift, caps lock and the alternate layer are reset so they do not carry over
                    // into the restored layout.
                    s.compactOutput = false;
                    s.trimOutput = false;
                    s.reversedOutput = false;
                } else {
                    s.transliterateEnabled = false;
                    s.secondaryLocale = savedLocale;
                    s.compactOutput = false;
                    s.trimOutput = false;
                    s.reversedOutput = false;
                }
                refreshKeyboardState();
                refreshKeyLabels();
                updateComposition();
                refreshStatusText();
                layoutActionButtons();
            }
            return;
        }
        if (isEnglish) {
            showLanguageMenu(anchor);
            return;
        }
        // Composing text and candidates are cleared before the language changes, so nothing typed
        // under the old layout is committed under the new one.
        commitChineseComposition(false);
        clearCandidateView();
        boolean wasTransliterating = s.transliterateEnabled;
        // Only a non-English or transliterating layout is saved. This way English is never stored
        // as the language to return to.
        boolean layoutChanges = wasTransliterating || s.secondaryLocale != english;
        if (layoutChanges) {
            // Remember the current language so the next toggle can restore it.
            s.keepDigits = wasTransliterating;
            s.keepSpaces = s.sortedOutput;
            s.keepSymbols = s.transliterateOutput;
            s.lowerCaseOutput = s.enabled;
            s.primaryLocale = s.secondaryLocale;
            s.upperCaseOutput = true;
        }
        s.transliterateEnabled = false;
        s.secondaryLocale = english;
        s.compactOutput = false;
        s.trimOutput = false;
        s.reversedOutput = false;
        // The flag is derived from what was saved, so it is set exactly when a non-English layout
        // is waiting to be restored.
        s.upperCaseOutput = s.keepDigits || s.primaryLocale != english;
        if (layoutChanges) {
            refreshKeyboardState();
        }
        refreshKeyLabels();
        updateComposition();
        refreshStatusText();
        layoutActionButtons();
    }

    public final void showLanguageMenu(View anchor) {
        clearCandidateView();
        // The menu is at most 390dp high or 58 % of the screen height, whichever is smaller. For
        // example, a 2000 px screen at density 3 gives min(1170, 1160) = 1160 px.
        int menuHeight = Math.min(dimens.dpToPx(390), Math.round(getResources().getDisplayMetrics().heightPixels * 0.58f));
        int width = Math.min(dimens.dpToPx(310), getResources().getDisplayMetrics().widthPixels - dimens.dpToPx(16));
        LinearLayout panel = createSectionLayout(LocaleStrings.get(settings, "choose_language", new Object[0]));
        LinearLayout menu = createColumn();
        // The three Chinese entries come first and use their own actions. Every KeyboardLanguage
        // follows in enum order.
        addMenuRow(menu, new ImeActionTask(this, 4), "中文（简体拼音）");
        addMenuRow(menu, new ImeActionTask(this, 5), "中文（正體拼音）");
        addMenuRow(menu, new ImeActionTask(this, 6), "中文（正體注音）");
        for (KeyboardLanguage state : KeyboardLanguage.values()) {
            String label = state.displayName;
            addMenuRow(menu, new DispatchTask(this, state, 8), label);
        }
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(false);
        scroll.setVerticalScrollBarEnabled(true);
        scroll.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_RIGHT);
        scroll.setScrollBarSize(dimens.dpToPx(3));
        scroll.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_INSET);
        scroll.setPadding(0, 0, dimens.dpToPx(6), 0);
        // setVerticalScrollbarThumbDrawable exists only from Android 10 (API 29), so older
        // versions keep the default thumb.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            scroll.setVerticalScrollbarThumbDrawable(dimens.roundedDrawable(
                    ((KeyboardSkin) dimens.theme).scrollThumbColor, 2));
        }
        scroll.addView(menu, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The scroll area gets the menu height less the title and padding, but never less than
        // 190dp, so a short screen still shows a usable list.
        panel.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                Math.max(dimens.dpToPx(190), menuHeight - dimens.scaledSize(32) - dimens.dpToPx(14))));
        showPopup(panel, anchor, width, menuHeight);
    }

    public final boolean canOfferClipboard() {
        // clipboardText must not be null here. The clipboard offer also needs empty buffers, a non-compact
        // mode and a non-password field.
        return !clipboardText.isEmpty()
                && !encryptionSettings.compact
                && inputBuffer.length() == 0
                && chineseBuffer.length() == 0
                && secondaryWord.length() == 0
                && !isPasswordField(getCurrentInputEditorInfo());
    }

    public final void showPairingPanel(int page) {
        if (activeButton == null || bottomRow == null) return;
        // Get list of all pairable keys
        UuidLabel selectedKey = activeKeyHolder.store.getSelectedSummary(activeKeyHolder.isEcdhMode());
        ArrayList<UuidLabel> records = activeKeyHolder.store.listSorted(activeKeyHolder.isEcdhMode());

        // Put the selected key first, then prefer a key whose colour differs
        // from the one placed before it.
        ArrayList<UuidLabel> sourceRecords = new ArrayList<>(records);
        ArrayList<UuidLabel> displayOrder = new ArrayList<>(records.size());
        if (selectedKey != null) {
            for (int i = 0; i < sourceRecords.size(); i++) {
                if (selectedKey.uuid.equals(sourceRecords.get(i).uuid)) {
                    // The selected key is always listed first when it is present in the list.
                    displayOrder.add(sourceRecords.remove(i));
                    break;
                }
            }
        }
        // Greedy colour spreading: each step takes the first remaining key whose colour differs
        // from the last one placed, and falls back to index 0. For colours [1,1,2] this gives
        // 1,2,1. When every key has the same colour, the sorted order is kept.
        while (!sourceRecords.isEmpty()) {
            int pick = 0;
            if (!displayOrder.isEmpty()) {
                int lastColor = displayOrder.get(displayOrder.size() - 1).colorValue;
                for (int i = 0; i < sourceRecords.size(); i++) {
                    if (sourceRecords.get(i).colorValue != lastColor) {
                        pick = i;
                        break;
                    }
                }
            }
            displayOrder.add(sourceRecords.remove(pick));
        }
        int keyPerPage = 5;

        // Determine number of pages
        int totalPages = Math.max(1, (displayOrder.size() + keyPerPage - 1) / keyPerPage);
        // An out-of-range page, such as -1 or one beyond the last, is clamped to the first or last
        // page.
        int currentPage = Math.max(0, Math.min(totalPages - 1, page));

        //build the container for the panel
        LinearLayout col = createColumn();
        col.setPadding(dimens.dpToPx(6), dimens.dpToPx(4), dimens.dpToPx(6), dimens.dpToPx(4));
        GradientDrawable bg = dimens.roundedDrawable(
                ((KeyboardSkin) dimens.theme).panelColor, 12);
        bg.setStroke(dimens.dpToPx(1), ((KeyboardSkin) dimens.theme).borderColor);
        col.setBackground(bg);

        // Show page count and number of keys stored
        TextView header = new TextView(this);
        String pageLabel = totalPages > 1 ? "  •  " + (currentPage + 1) + "/" + totalPages : "";
        // One slot applies while active keys exist and three otherwise. The header shows a plain
        // count once the stored keys exceed this limit, and "n/limit free" up to it.
        int slotLimit = activeKeyHolder.isEcdhMode() ? 1 : 3;
        {
            String storage = displayOrder.size() > slotLimit ? localize("stored_count", Integer.valueOf(displayOrder.size()))
                    : displayOrder.size() + "/" + slotLimit + " " + localize("free");
            header.setText(localize("pair_keys") + " · " + (activeKeyHolder.isEcdhMode() ? "ECDH" : "QR") + " · "
                    + storage + pageLabel);
            header.setTextSize(12);
            header.setTextColor(((KeyboardSkin) dimens.theme).secondaryTextColor);
            header.setGravity(Gravity.CENTER);
            header.setPadding(dimens.dpToPx(4), 0, dimens.dpToPx(4), dimens.dpToPx(2));
            header.setSingleLine(true);
            header.setEllipsize(TextUtils.TruncateAt.END);
            col.addView(header, new LinearLayout.LayoutParams(-1, dimens.dpToPx(27)));
        }

        // Show each key's name, status, and a remove button on its own line
        int start = currentPage * keyPerPage;
        int end = Math.min(displayOrder.size(), start + keyPerPage);
        for (int i = start; i < end; i++) {
            UuidLabel key = displayOrder.get(i);
            int colorValue = key.colorValue;
            String fullName = key.fullName;
            UUID id = key.uuid;
            LinearLayout row = createRowLayout();
            GroupStore store = activeKeyHolder.store;
            String status = store.getUiStatus(id);
            boolean selected = selectedKey != null && selectedKey.uuid.equals(id);
            boolean isActive = selected && ((SharedPreferences) store.pairingRepo.first).contains(id.toString());
            GroupStore checkStore = activeKeyHolder.store;
            boolean awaiting = selected && ((SharedPreferences) checkStore.pairingRepo.first).contains(id.toString());
            //build the label for the button connected to this key
            String rowLabel = key.colorEmoji + buildPairingTitle(key) + (awaiting ? " ✓" : "");
            GroupStore statusStore = activeKeyHolder.store;
            String rowStatus = statusStore.getUiStatus(id);
            PairingRepository prefs = statusStore.pairingRepo;
            String rowSub;
            // Checks run in priority order. An expired status wins, and keys missing from the
            // primary prefs only show whether they are selected. A status that is or ends with 🤝
            // counts as completed.
            if ("🚨".equals(rowStatus)) {
                rowSub = localize("expired");
            } else if (!((SharedPreferences) prefs.first).contains(id.toString())) {
                if (selected) rowSub = "✓ " + localize("active");
                else rowSub = localize("tap_to_select");
            } else if (!"🤝".equals(rowStatus) && !rowStatus.endsWith("🤝")) {
                if (((SharedPreferences) prefs.first).contains(id.toString())) {
                    // Role 1 is the side that sends the invitation, so its texts follow the invite
                    // flow. The other role finishes or accepts.
                    if (prefs.loadEcdh(id) != null && prefs.loadEcdh(id).initiator) {
                        if ("⏰".equals(rowStatus))
                            rowSub = localize("send_invitation");
                        else if ("✅".equals(rowStatus))
                            rowSub = localize("send_confirmed");
                        else
                            rowSub = localize("waiting_completion");
                    } else if ("🔐".equals(rowStatus)) rowSub = localize("finish_pairing");
                    else rowSub = localize("send_accepted");
                } else {
                    rowSub = localize("completed");
                }
            } else {
                rowSub = localize("completed");
            }
            AutoSizeButton select = createKey(rowLabel + "  •  " + rowSub, 13, contrastingTextColor(colorValue), colorValue);
            select.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
            select.setPadding(dimens.dpToPx(9), 0, dimens.dpToPx(5), 0);
            applySingleLineAutoSize(select, 10, 13);
            select.setContentDescription(new StringBuilder(fullName).append(", status ").append(status)
                    .append(isActive ? ", " + localize("active") : "").append(", ").append(rowSub).toString());
            select.setOnClickListener(new PairingClickListener(this, key, 0));
            row.addView(select, weightedParams(34, 3.25F));

            {
                AutoSizeButton delete = createButton(localize("delete"));
                delete.setTextColor(Color.rgb(194, 35, 45));
                applySingleLineAutoSize(delete, 9, 12);
                delete.setContentDescription(localize("delete") + " " + fullName);
                delete.setOnClickListener(new MultiClickListener(this, key, currentPage));
                row.addView(delete, weightedParams(34, 1.0F));
            }
            col.addView(row);
        }
        if (displayOrder.isEmpty()) {
            TextView empty = new TextView(this);
            empty.setText(localize("empty"));
            empty.setTextSize(13);
            empty.setTextColor(((KeyboardSkin) dimens.theme).secondaryTextColor);
            empty.setGravity(Gravity.CENTER);
            col.addView(empty, new LinearLayout.LayoutParams(-1, dimens.dpToPx(38)));
        }

        if (totalPages > 1) {
            LinearLayout pages = createRowLayout();
            AutoSizeButton previous = createButton("‹ " + localize("previous"));
            applySingleLineAutoSize(previous, 9, 12);
            // The previous and next buttons get the page shown now, and each is disabled at its
            // end of the range.
            previous.setEnabled(currentPage > 0);
            previous.setOnClickListener(new IntActionListener(this, currentPage, 2));
            pages.addView(previous, weightedParams(32, 1.0F));
            AutoSizeButton next = createButton(localize("next") + " ›");
            applySingleLineAutoSize(next, 9, 12);
            next.setEnabled(currentPage + 1 < totalPages);
            next.setOnClickListener(new IntActionListener(this, currentPage, 3));
            pages.addView(next, weightedParams(32, 1.0F));
            col.addView(pages);
        }

        {
            TextView footer = new TextView(this);
            {
                String text;
                // The footer reports full storage once the stored keys reach the limit, not only
                // when they exceed it.
                if (displayOrder.size() >= slotLimit) text = localize("storage_full");
                else text = localize("free_key_limit", Integer.valueOf(slotLimit));
                footer.setText(text);
            }
            footer.setTextColor(((KeyboardSkin) dimens.theme).secondaryTextColor);
            footer.setTextSize(12);
            footer.setGravity(Gravity.CENTER);
            footer.setPadding(dimens.dpToPx(4), dimens.dpToPx(7), dimens.dpToPx(4), dimens.dpToPx(5));
            col.addView(footer, new LinearLayout.LayoutParams(-1, -2));
        }
        {
            TextView notice = new TextView(this);
            notice.setText(LocaleStrings.get(settings, "notice"));
            notice.setTextColor(((KeyboardSkin) dimens.theme).secondaryTextColor);
            notice.setTextSize(12);
            col.addView(notice, new LinearLayout.LayoutParams(-1, -2));
        }

        {
            AutoSizeButton website = createKey(LocaleStrings.get(settings, "more"), 14,
                    contrastingTextColor(((KeyboardSkin) dimens.theme).accentColor),
                    ((KeyboardSkin) dimens.theme).accentColor);
            applySingleLineAutoSize(website, 9, 14);
            website.setContentDescription(LocaleStrings.get(settings, "website").concat(" keypad.example"));
            website.setOnClickListener(new ActionClickListener(this, 16));
            col.addView(website, new LinearLayout.LayoutParams(-1, dimens.dpToPx(48)));
        }
        // The pairing panel spans the screen width less 8dp, regardless of content.
        int width = getResources().getDisplayMetrics().widthPixels - dimens.dpToPx(8);
        showPopup(col, activeButton, width, -2);
    }

    /** Whether the word being typed ends the text before the cursor. */
    public final boolean isWordBeforeCursor() {
        String word = secondaryWord.toString();
        if (!encryptionSettings.compact) {
            // Inside a word, with a word character right after the selection, the typed word does
            // not count as ending there.
            if (isAtWordCharacter()) return false;
            TextSelection writer = bufferWriter;
            // In this mode the local buffer is checked, using only the text before the selection
            // start.
            if (ApostropheWords.endsWithWord(((StringBuilder) writer.content).subSequence(0, writer.minSelectionOffset()), word)) {
                return true;
            }
        } else {
            InputConnection ic = getCurrentInputConnection();
            // With no editor connection, the result is always false.
            if (ic == null) return false;
            // Only counts when nothing is selected.
            CharSequence selected = ic.getSelectedText(0);
            if (selected != null && selected.length() > 0) return false;
            // Two characters beyond the word length are read, so that the text just in front of
            // the word is also returned with it.
            if (ApostropheWords.endsWithWord(ic.getTextBeforeCursor(word.length() + 2, 0), word)) return true;
        }
        return false;
    }

    public final void showPairingInfo(IdentityRecord key, String permalink) {
        UUID id = key.uuid;
        PairingController controller = activeKeyHolder;
        String mode;
        // The mode label depends only on whether active keys exist.
        if (!controller.isEcdhMode()) {
            mode = "Shared Key QR";
        } else {
            controller.store.getSelectedSummary(true);
            mode = "Private Pairing";
        }
        showFeedback(mode
                + " · " + key.name + " · " + key.colorEmoji
                + activeKeyHolder.store.shortLabel(id)

                + activeKeyHolder.store.getUiStatus(id)

                + " · " + permalink
        );
    }

    /**
     * Returns spelling variants of the word typed in the secondary language,
     * built letter by letter from per-position alternatives. A variant is kept
     * while it differs from the typed word in at most two places and its summed
     * score stays within 0.65; each step keeps the 32 best.
     *
     * @return variants keyed to their scores, without the typed word itself
     */
    public final Map spellingVariants() {
        TransliterationSettings s = settings;
        if (s.transliterateEnabled
                || s.secondaryLocale == KeyboardLanguage.KOREAN) {
            return Collections.EMPTY_MAP;
        }

        // Empty unless the word has at least three letters, the primary string of alphabetState
        // starts with it, and there is a table of alternatives for every position. Transliteration
        // and Korean always get an empty map.
        String input = secondaryWord.toString()
                .toLowerCase(Locale.forLanguageTag(s.secondaryLocale.code));
        final double maxDistance = 0.65;
        final int maxMismatches = 2;
        final Double penalty = 0.0;
        BarcodeResultListener state = alphabetState;
        ArrayList alphabet = (ArrayList) state.secondary;
        if (input.length() < 3
                || !((String) state.primary).startsWith(input)
                || input.length() > alphabet.size()) {
            return Collections.EMPTY_MAP;
        }

        HashMap<String, Double> beam = new HashMap<>();
        beam.put("", penalty);

        for (int i = 0; i < input.length(); i++) {
            // Alternatives for this position, plus the typed letter itself.
            HashMap<String, Double> next = new HashMap<>((Map<String, Double>) alphabet.get(i));
            next.put(String.valueOf(input.charAt(i)), penalty);
            HashMap<String, Double> extended = new HashMap<>();
            for (Map.Entry<String, Double> a : beam.entrySet()) {
                for (Map.Entry<String, Double> b : next.entrySet()) {
                    String candidate = a.getKey() + b.getKey();
                    int mismatches = 0;
                    for (int j = 0; j < candidate.length(); j++) {
                        // A mismatch is any position where the candidate differs from the typed
                        // word, so substituted letters count against the limit of two.
                        if (candidate.charAt(j) != input.charAt(j)) mismatches++;
                    }
                    // Scores add up along the word. For example, two alternatives of 0.3 give 0.6
                    // and are kept, but a third of 0.3 would give 0.9 and exceed 0.65, besides
                    // breaking the two-mismatch rule.
                    double score = b.getValue() + a.getValue();
                    if (mismatches <= maxMismatches && score <= maxDistance) {
                        extended.merge(candidate, score, new MinMaxOperator(1));
                    }
                }
            }

            // Keep the best 32 by score, then by text.
            ArrayList<Map.Entry<String, Double>> ranked = new ArrayList<>(extended.entrySet());
            // Ties in score are broken by text, so the same input always keeps the same 32 entries
            // even though HashMap order is unstable.
            ranked.sort(Map.Entry.<String, Double>comparingByValue()
                    .thenComparing(Map.Entry.comparingByKey()));
            beam = new HashMap<>();
            for (int j = 0; j < Math.min(32, ranked.size()); j++) {
                beam.put(ranked.get(j).getKey(), ranked.get(j).getValue());
            }
        }

        // The typed word always survives with score 0.0 and no mismatches, so it is dropped here
        // to leave only real variants.
        beam.remove(input);
        return beam;
    }

    /** Whether a word character follows the selection end in the input buffer. */
    public final boolean isAtWordCharacter() {
        if (!encryptionSettings.compact) {
            TextSelection writer = bufferWriter;
            int end = writer.maxSelectionOffset();
            StringBuilder buffer = inputBuffer;
            // The bounds check keeps codePointAt from reading past the buffer when the selection
            // ends at the last character. In compact mode the result is always false.
            if (end < buffer.length() && isWordCodePoint(Character.codePointAt(buffer, writer.maxSelectionOffset()))) {
                return true;
            }
        }
        return false;
    }

    /** Replaces the whole chat field with a pairing message for the given key. */
    public final void replaceFieldWithMessage(IdentityRecord record, String message, boolean markConfirmation,
            String label) {
        PairingController repository = this.activeKeyHolder;
        UUID id = record.uuid;
        repository.selectKey(id);
        resetPairingState();
        InputConnection connection = getCurrentInputConnection();
        if (connection != null) {
            String text = localizeCopyText(message);
            // Batching makes the clear and the insert reach the editor as one change. The finally
            // block ends the batch even if a call throws.
            connection.beginBatchEdit();
            boolean committed = false;
            try {
                // An empty or whitespace-only field takes the message directly. Otherwise the
                // existing text is replaced, first by select-all and then by the manual fallback
                // below.
                if (currentInputText().trim().isEmpty()) {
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
                    this.encryptionSettings.updateKeyUsage(id, System.currentTimeMillis());
                }
                Toast.makeText(this, label.concat(" inserted \u2014 press Send"), Toast.LENGTH_LONG).show();
                return;
            }
        }
        // This is also reached when there is no input connection at all.
        Toast.makeText(this, "The chat app did not accept the pairing message", Toast.LENGTH_LONG).show();
    }

    public final String buildConfirmationMessage(IdentityRecord record, boolean paired) {
        long currentTimeMillis = System.currentTimeMillis();
        String kind = paired ? "Paired" : "Confirm";
        KeyboardStyler controller = this.encryptionSettings;
        PairingRepository states = ((PairingController) controller.owner).store.pairingRepo;
        String encoded;
        String header;
        // The state lookup, the payload and the encoding happen under one lock, so they all see
        // the same pairing state. A missing state throws IllegalArgumentException to the caller.
        synchronized (PairingRepository.LOCK) {
            if (!states.hasPairing(record.uuid)) {
                throw new IllegalArgumentException("P2P pairing state is missing");
            }
            EcdhPairing state = states.loadEcdh(record.uuid);
            KeyboardStyler.verifyPairingKey(state, record);
            byte[] payload = PairingProtocol.buildMessage(state, currentTimeMillis);
            MessageCodec codec = (MessageCodec) controller.context;
            long expiresAt = state.timestamp;
            // Without a stored expiry the control message stays valid for one day.
            long validUntil = expiresAt <= 0L ? CONTROL_LIFETIME_MS + currentTimeMillis : expiresAt;
            PairingController repository = (PairingController) controller.owner;
            UUID id = record.uuid;
            encoded = codec.encodeMessage(kind, record, validUntil, repository.store.shortLabel(id), payload);
            header = paired ? "\ud83e\udd1d Paired \ud83e\udd1d" : "\ud83d\udd10 Confirmed \ud83d\udd10";
        }
        // The layout is the header line, a copy hint line, the encoded control, then a closing
        // emoji matching the header.
        return new StringBuilder(header).append("\n\ud83d\udccb Copy this message\n").append(encoded)
                .append(paired ? "\ud83e\udd1d" : "\ud83d\udd10").toString();
    }

    public final void clearComposingState() {
        clearPendingStrings();
        // Pending strings are always cleared. The word, key-press and Hangul buffers are reset
        // only in compact mode.
        if (!encryptionSettings.compact) {
            return;
        }
        inputBuffer.setLength(0);
        chineseBuffer.setLength(0);
        keyPressTracker.clearEntries();
        suggestionState.clear();
        secondaryWord.setLength(0);
        alphabetState.clear();
        correctionBuffer.setLength(0);
        committedText = "";
        lastCommitted = "";
        lastCandidate = "";
    }

    /** Ends the word being typed, optionally replacing it with the English dictionary's correction. */
    public final void finishCurrentWord(boolean autoCorrect) {
        StringBuilder currentWord = this.secondaryWord;
        int length = currentWord.length();
        StringBuilder hangulJamo = this.correctionBuffer;
        // With no word in progress, only the jamo buffer is cleared and nothing is learned.
        if (length == 0) {
            hangulJamo.setLength(0);
            return;
        }
        if (autoCorrect) {
            TransliterationSettings state = this.settings;
            if (!state.reversedOutput && state.secondaryLocale == KeyboardLanguage.ENGLISH && englishSuggestions
                    && preferences.getBoolean("english_dictionary_suggestions", true) && dictionaryLoaded()) {
                String word = currentWord.toString();
                String corrected = correctWord(word);
                if (!corrected.isEmpty()) {
                    if (state.trimOutput) {
                        // Locale.ENGLISH keeps the upper-casing independent of the device locale,
                        // for example the Turkish dotted capital I.
                        corrected = corrected.toUpperCase(Locale.ENGLISH);
                    }
                    if (this.encryptionSettings.compact) {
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
                                currentWord.setLength(0);
                                currentWord.append(corrected);
                            }
                        }
                    } else if (bufferWriter.replaceSuffix(word, corrected)) {
                        currentWord.setLength(0);
                        currentWord.append(corrected);
                    }
                }
            }
        }
        // The word is learned after any correction, so a replaced word is learned in its corrected
        // form. Nothing is learned in incognito.
        if (!isIncognito()) {
            learnWord(currentWord.toString(), false);
        }
        currentWord.setLength(0);
        alphabetState.clear();
        hangulJamo.setLength(0);
    }

    public final LinearLayout createRowLayout() {
        KeyboardStyler dimens = this.dimens;
        LinearLayout layout = new LinearLayout((TortaNoImeService) dimens.context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER);
        return layout;
    }

    public final void onInvitationFinished(TextCode result, RuntimeException error) {
        // The flag and the button are reset before the destroyed check, so they recover even after
        // teardown.
        pairingProcessing = false;
        View view = invitationButton;
        if (view != null) {
            view.setEnabled(true);
        }
        if (!destroyed) {
            if (error != null) {
                // A busy pairing gets a localized line in the status bar. The toast still shows
                // the raw error description.
                showFeedback(error instanceof IllegalInputException ? localize("pairing_busy")
                        : pairingErrorMessage(error));
                Toast.makeText(this, pairingErrorMessage(error), Toast.LENGTH_LONG).show();
                // Setup failures open panel 0 so the user can finish setup.
                if (error instanceof InvalidArgumentException) {
                    showPairingPanel(0);
                    return;
                }
            } else {
                updateActiveKeyButton();
                InputConnection connection = getCurrentInputConnection();
                // The invitation is already saved at this point. Only the insert into the chat
                // field is skipped, and the user is pointed to Pair storage instead.
                if (connection == null || !isInputViewShown()) {
                    showFeedback("Invitation saved \u00b7 open Pair storage to insert it");
                    return;
                }
                // A non-empty field is never overwritten with an invitation.
                if (!currentInputText().trim().isEmpty()) {
                    showFeedback("Invitation saved \u00b7 clear the chat field, then restore it from Pair storage");
                    return;
                }
                if (!commitTextCompat(connection, localizeCopyText(result.text))) {
                    showFeedback("The chat app did not accept the invitation");
                    return;
                }
                PairingController repository = this.activeKeyHolder;
                UuidLabel summary = repository.store.getSelectedSummary(repository.isEcdhMode());
                if (summary != null) {
                    // Result kind 2 is reported as "Invited"; every other kind as "Invitation
                    // inserted".
                    String status = result.code == 2 ? "Invited \u00b7 send it in chat"
                            : "Invitation inserted \u00b7 send it in chat";
                    String mode;
                    if (!repository.isEcdhMode()) {
                        mode = "Shared Key QR";
                    } else {
                        repository.store.getSelectedSummary(true);
                        mode = "Private Pairing";
                    }
                    StringBuilder builder = new StringBuilder(mode).append(" \u00b7 ").append(summary.fullName)
                            .append(" \u00b7 ").append(summary.colorEmoji);
                    UUID id = summary.uuid;
                    showFeedback(builder.append(repository.store.shortLabel(id))
                            .append(this.activeKeyHolder.store.getUiStatus(summary.uuid)).append(" \u00b7 ").append(status).toString());
                }
            }
        }
    }

    /** Candidates for the nine-key layout, looked up through the suggestion cache. */
    public final ArrayList nineKeyCandidates() {
        String digits = chineseBuffer.toString();
        String letterKey = keyPressTracker.lookup(digits);
        ChineseDictionary cache = getDictionarySession();
        String language = chineseScriptCode();
        String display;
        if (committedText.isEmpty()) {
            display = digits;
        } else {
            display = committedText;
        }
        String digitKey = keyPressTracker.longestMatchingKey(digits);
        // The cache key joins the fields with NUL separators, so different splits of the same
        // characters give different keys. The result is copied into a new list, so callers do not
        // modify the cached collection.
        return new ArrayList<>((Collection) cache.memoize("nine\0" + language + "\0" + display + "\0" + digitKey
                + "\0" + letterKey, new SuggestionSupplier(cache, language, display, digitKey, letterKey)));
    }

    public final void onPairingMessageRestored(UuidLabel summary, String status, QrEncoder restored,
            Exception error) {
        // The flag is cleared before the destroyed check, so a late callback still releases it.
        restoringPairingMessage = false;
        if (destroyed) {
            return;
        }
        if (error != null) {
            showFeedback("Could not restore pairing message");
            Toast.makeText(this, pairingErrorMessage(error), Toast.LENGTH_LONG).show();
            return;
        }
        if (restored == null) {
            showFeedback(status + " \u00b7 " + summary.fullName + " selected");
            return;
        }
        replaceFieldWithMessage((IdentityRecord) restored.content, (String) restored.message, restored.markConfirmation,
                (String) restored.step);
        showPairingInfo((IdentityRecord) restored.content, ((String) restored.step).concat(" restored \u00b7 press Send"));
    }

    public final void switchToSymbols(boolean alternate) {
        cancelKeyPress();
        // The word is finished, and possibly auto-corrected, while the old layout's language and
        // mode still apply.
        finishCurrentWord(true);
        TransliterationSettings state = this.settings;
        // The composition is reset only when the layout actually changes. Pressing the key for the
        // symbol page already shown keeps it.
        boolean changed = !(state.reversedOutput && moreSymbolsMode == alternate);
        autoCapPending = false;
        state.reversedOutput = true;
        moreSymbolsMode = alternate;
        state.compactOutput = false;
        numberPadMode = false;
        state.trimOutput = false;
        if (changed) {
            clearComposingState();
        }
        refreshKeyboardState();
        refreshKeyLabels();
        updateComposition();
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
        StringBuilder currentWord = this.secondaryWord;
        currentWord.setLength(0);
        alphabetState.clear();
        StringBuilder hangulJamo = this.correctionBuffer;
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
                currentWord.append(textBeforeCursor, start, textBeforeCursor.length());
            }
            // For Korean, the jamo buffer is rebuilt from the recovered syllables so composition
            // can continue them.
            if (settings.secondaryLocale == KeyboardLanguage.KOREAN && currentWord.length() > 0) {
                hangulJamo.append(PinyinUtils.decomposeHangul(currentWord));
            }
            // Candidates are refreshed only when there was text before the cursor.
            updateComposition();
        }
    }

    public final LinearLayout.LayoutParams createLayoutParams(int width, int height) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
        params.setMargins(0, 0, 0, 0);
        return params;
    }

    public final void clearPendingStrings() {
        pendingText = null;
        lastCommittedText = null;
    }

    /** Shows the decrypted message panel in place of the keyboard, or hides it again. */
    public final void refreshPairingView() {
        if (messageScroll == null) {
            return;
        }
        // INVISIBLE keeps the first row's space so the bar height does not jump. The second row is
        // removed with GONE.
        compositionColumn.setVisibility(hasPendingUpdate ? View.INVISIBLE : View.VISIBLE);
        if (!hasPendingUpdate) {
            messageScroll.setVisibility(View.GONE);
            return;
        }
        candidateStripScroll.setVisibility(View.GONE);
        if (this.sessionId != null) {
            boolean expired;
            // Long.MAX_VALUE means no expiry. Once expired is set, this check never clears
            // it.
            if (!this.expired && (expiresAt == Long.MAX_VALUE
                    || System.currentTimeMillis() <= expiresAt)) {
                expired = false;
            } else {
                expired = true;
            }
            this.expired = expired;
            if (expired) {
                // An expired message drops its decrypted text from memory, not only from the
                // screen.
                this.currentPhrase = "";
            }
        }
        ClipboardStatusView panel = this.messagePanel;
        UUID sessionId = this.sessionId;
        String sourceName;
        if (sessionId == null) {
            sourceName = this.currentSuggestion;
        } else {
            sourceName = activeKeyHolder.store.shortLabel(sessionId);
        }
        UUID colorSessionId = this.sessionId;
        int dotColor = colorSessionId == null ? ((KeyboardSkin) dimens.theme).textColor
                : GroupStore.colorValues[GroupStore.colorIndex(colorSessionId)];
        // Each "h" becomes " h" and each "m" becomes " min". For example, "1h30m" reads "1 h30
        // min".
        String remaining = formatRemainingTime(expiresAt).replace("h", " h").replace("m", " min");
        String preedit = this.currentPhrase;
        boolean expired = this.expired;
        String expiredNotice = LocaleStrings.get(getSharedPreferences("murmurkeyboard_settings", MODE_PRIVATE)
                .getString("active_keyboard_language", "en"), "expired");
        KeyboardSkin skin = (KeyboardSkin) dimens.theme;
        TextView expiryView = panel.secondaryText;
        TextView senderView = panel.primaryText;
        TextView textView = panel.captionText;
        boolean dark = "dark".equals(skin.themeName);
        int secondaryColor;
        if (dark) {
            secondaryColor = Color.rgb(195, 199, 207);
        } else {
            secondaryColor = Color.rgb(88, 93, 104);
        }
        int warningColor = dark ? Color.rgb(255, 180, 171) : Color.rgb(179, 38, 30);
        panel.iconView.setVisibility(expired ? View.GONE : View.VISIBLE);
        panel.dotDrawable.setColor(dotColor);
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
        messageScroll.setVisibility(View.VISIBLE);
    }

    public final AutoSizeButton createButton(String label) {
        KeyboardStyler dimens = this.dimens;
        // Compact layouts use 12 as the first size argument instead of 14.
        return dimens.createRoleKey(label, dimens.compact ? 12 : 14, 12, 3, false);
    }

    public final void refreshStatusText() {
        showFeedback(languageDisplayName());
    }

    /** Handles copied text: pairing invitations, pairing controls and encrypted chat messages. */
    public final void handleClipboardText(String text, boolean explicit) {
        try {
            try {
                // The hash covers the untrimmed text, so copies that differ only in surrounding
                // whitespace count as new.
                String hash = sha256Base64(text);
                String trimmed = text.trim();
                // Whitespace-only text clears the stored clipboard text and hash.
                if (trimmed.isEmpty()) {
                    this.clipboardText = "";
                    clipboardSource = "";
                    updateComposition();
                    return;
                }
                String invitation = GroupStore.extractInvitationLink(trimmed);
                boolean pairingText = invitation != null || BarcodeResultListener.isControlMessage(trimmed);
                // The hash is not recorded here, so copying the same pairing text again after
                // clearing the draft is processed.
                if (pairingText && hasTypedText()) {
                    showFeedback("Finish or clear the current draft, then copy the pairing message again");
                    return;
                }
                boolean unknownInvitation = explicit && invitation != null
                        && findInvitation(invitation) == null;
                // A repeated copy is ignored unless it is explicit. Even then, pairing text is
                // ignored unless it is an invitation not yet known.
                if (hash.equals(clipboardSource) && (pairingText && !unknownInvitation || !explicit)) {
                    return;
                }
                this.clipboardText = "";
                if (invitation == null) {
                    ArrayList messages = MessageCodec.splitMessages(trimmed);
                    if (messages.isEmpty()) {
                        // The limit is in UTF-8 bytes, not chars. For example, 1500 CJK chars at 3
                        // bytes each make 4500 bytes and take the oversized path.
                        if (text.getBytes(StandardCharsets.UTF_8).length > 4000) {
                            clipboardSource = hash;
                            showTooLongToast();
                            return;
                        }
                        resetPairingState();
                        this.clipboardText = text;
                        clipboardSource = hash;
                        updateComposition();
                        return;
                    }
                    KeyboardStyler controller = this.encryptionSettings;
                    // Only the first message found in the text is decoded.
                    String encoded = (String) messages.get(0);
                    DecodedMessage decoded = MessageCodec.decodeWithPairing(encoded,
                            ((PairingController) controller.owner).store);
                    String messageText = decoded.text;
                    boolean expired = decoded.expired;
                    PairingController repository = this.activeKeyHolder;
                    UUID decodedKeyId = decoded.uuid;
                    IdentityRecord record = repository.store.loadPairing(decodedKeyId);
                    // For an unknown key, neither the hash nor the clipboard bar is updated. The
                    // same text is processed again on the next copy.
                    if (record == null) {
                        return;
                    }
                    String keyName = record.name;
                    UUID keyId = record.uuid;
                    boolean controlMessage = BarcodeResultListener.isControlMessage(trimmed);
                    // An expired control message is consumed: its hash is recorded and the control
                    // state is cleared.
                    if (controlMessage && expired) {
                        clipboardSource = hash;
                        resetPairingState();
                        Toast.makeText(this, "Pairing control expired", Toast.LENGTH_LONG).show();
                        updateComposition();
                        return;
                    }
                    if (controlMessage && BarcodeResultListener.isPairedAck(messageText)) {
                        clipboardSource = hash;
                        this.activeKeyHolder.selectKey(keyId);
                        resetPairingState();
                        EcdhPairing state;
                        if (this.activeKeyHolder.store.pairingRepo.hasPairing(keyId)) {
                            state = this.activeKeyHolder.store.pairingRepo.loadEcdh(keyId);
                        } else {
                            state = null;
                        }
                        // The invited side answers a pairing acknowledgement once with a confirmation.
                        if (state != null && !state.initiator && !state.completed && state.firstMessageAt > 0L
                                && state.responseAt == 0L) {
                            replaceFieldWithMessage(record, buildConfirmationMessage(record, true), true, "Paired");
                            showPairingInfo(record, "Paired \u00b7 send it in chat");
                        } else {
                                showPairingInfo(record, "Paired");
                        }
                        updateActiveKeyButton();
                        updateInvitationButton();
                        updateComposition();
                        Toast.makeText(this, "Pairing " + keyName + " " + this.activeKeyHolder.store.getUiStatus(keyId),
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The decrypting key becomes the selected key only for unexpired messages,
                    // with selection unlocked and no draft. This keeps a half-written draft on its
                    // own key.
                    if (!expired && !keySelectionLocked && !hasTypedText()) {
                        this.activeKeyHolder.selectKey(keyId);
                    }
                    hasPendingUpdate = true;
                    currentPhrase = messageText;
                    GroupStore keys = this.activeKeyHolder.store;
                    currentSuggestion = GroupStore.colorEmojis[GroupStore.colorIndex(keyId)] + keys.shortLabel(keyId)
                            + keys.getUiStatus(keyId);
                    sessionId = keyId;
                    // refreshPairingView compares this time against the clock to decide whether
                    // the message has expired.
                    expiresAt = decoded.expiresAt;
                    this.expired = expired;
                    clipboardSource = hash;
                    ScrollView messageScroll = this.messageScroll;
                    if (messageScroll != null) {
                        messageScroll.scrollTo(0, 0);
                    }
                    messagePanel.setVisibility(View.VISIBLE);
                    updateActiveKeyButton();
                    updateComposition();
                    Toast.makeText(this, "Decrypted with ".concat(keyName), Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    // Import errors, and a missing pairing state thrown while building a
                    // confirmation, land in the catch below. The hash is recorded there, so the
                    // failing text is not retried automatically.
                    IdentityRecord record = this.activeKeyHolder.importKey(invitation);
                    UUID keyId = record.uuid;
                    clipboardSource = hash;
                    this.activeKeyHolder.selectKey(keyId);
                    EcdhPairing state = this.activeKeyHolder.store.pairingRepo.loadEcdh(keyId);
                    String status = state == null ? "Shared key added" : "Invited";
                    // The invited side replies with an accept message. The initiator, once it
                    // holds a 32-byte peer key, sends one confirmation and records that it was
                    // sent.
                    if (state != null && !state.initiator && !state.completed) {
                        PairingController repository = this.activeKeyHolder;
                        UUID stateId = state.id;
                        replaceFieldWithMessage(record, PairingRepository.formatMessage(state,
                                repository.store.shortLabel(stateId)), false, "Accepted");
                        status = "Accepted \u00b7 send it in chat";
                    } else if (state != null && state.initiator && !state.completed && state.sharedSecret.length == 32
                            && state.responseAt == 0L) {
                        replaceFieldWithMessage(record, buildConfirmationMessage(record, false), true, "Confirmed");
                        status = "Confirmed \u00b7 send it in chat";
                    }
                    updateActiveKeyButton();
                    updateInvitationButton();
                    updateComposition();
                    showPairingInfo(record, status);
                    Toast.makeText(this, "Pairing " + record.name + " " + this.activeKeyHolder.store.getUiStatus(keyId),
                            Toast.LENGTH_LONG).show();
                    return;
                } catch (IllegalArgumentException e) {
                    clipboardSource = hash;
                    Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                    return;
                }
            } catch (GeneralSecurityException | IllegalArgumentException e) {
                // Unreadable or invalid text: only the clipboard bar is refreshed below.
            }
        } catch (SecurityException e) {
            return;
        }
        updateComposition();
    }

    /** The stored group or pairing whose invitation is this link, or null when it is new. */
    public final IdentityRecord findInvitation(String link) {
        GroupStore store = activeKeyHolder.store;
        for (UuidLabel summary : store.listSummaries()) {
            IdentityRecord record = store.loadPairing(summary.uuid);
            if (record != null && link.equals(store.encodeInvitation(record))) {
                return record;
            }
        }
        return null;
    }

    /** Touch alternatives were measured on the old layout's keys, so a layout change drops them. */
    public final void clearKeyCache() {
        alphabetState.clear();
    }

    /** Rebuilds the suggestion strip from scratch, then shows the current composition. */
    public final void refreshSuggestions() {
        lastCandidate = "";
        if (candidateStrip != null) {
            candidateStrip.removeAllViews();
        }
        updateComposition();
    }

    /** Restyles what a skin change leaves stale: the invitation key and the suggestion strip. */
    public final void refreshSkinViews() {
        updateInvitationButton();
        refreshSuggestions();
    }

    /** Switches to Chinese pinyin in the given script, committing pending input under the old mode. */
    public final void restartSession(boolean traditional) {
        clearCandidateView();
        finishCurrentWord(true);
        commitChineseComposition(false);
        TransliterationSettings s = settings;
        // Composing state is cleared only when the mode actually changes.
        boolean modeChanged = !(s.transliterateEnabled && !s.sortedOutput && s.transliterateOutput == traditional);
        s.upperCaseOutput = false;
        s.transliterateEnabled = true;
        s.transliterateOutput = traditional;
        s.sortedOutput = false;
        s.reversedOutput = false;
        s.compactOutput = false;
        s.trimOutput = false;
        if (modeChanged) {
            clearComposingState();
        }
        resetComposition();
        refreshKeyboardState();
        updateComposition();
        refreshStatusText();
    }

    /** Words typed while learning is off are not remembered. */
    public final boolean isIncognito() {
        return !isEnglishLearningEnabled();
    }

    /** True once the English dictionary session for the layout language has loaded. */
    public final boolean dictionaryLoaded() {
        return bridge != null && bridge.getSession(settings.secondaryLocale) != null;
    }

}
