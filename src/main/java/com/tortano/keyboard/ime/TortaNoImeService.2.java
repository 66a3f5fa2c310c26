package com.tortano.keyboard.ime;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.SharedPreferences;
import android.inputmethodservice.InputMethodService;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputConnection;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.Toast;
import java.util.LinkedHashMap;
import unnamed.AutoSizeButton;
import unnamed.BarcodeResultListener;
import unnamed.CandidateDictionary;
import unnamed.CaretTextView;
import unnamed.ChineseDictionary;
import unnamed.FeedbackBanner;
import unnamed.ImeViewHolder;
import unnamed.KeyboardLanguage;
import unnamed.KeyboardSkin;
import unnamed.KeyboardStyler;
import unnamed.LocaleStrings;
import unnamed.PostTask;
import unnamed.TextSelection;
import unnamed.TransliterationSettings;

public class TortaNoImeService extends InputMethodService {

    // -----------------------------------------------------------------------
    // Component fields
    // -----------------------------------------------------------------------

    public final TextSelection bufferWriter = new TextSelection(inputBuffer);

    public String pendingText;
    public final StringBuilder wordBuffer = new StringBuilder();

    public BarcodeResultListener scanState = new BarcodeResultListener(0);

    // ── Manual composition state ─────────────────────────────────────────

    public boolean composing;

    public final StringBuilder wordBuffer2 = new StringBuilder();
    public final BarcodeResultListener alphabetState = new BarcodeResultListener(11);

    public final StringBuilder correctionBuffer = new StringBuilder();

    public final TransliterationSettings settings = new TransliterationSettings();

    // ── Views ─────────────────────────────────────────────────────────────

    public FrameLayout candidateFrame;

    public KeyboardSkin settingsStore;
    public CaretTextView composeView;
    public FrameLayout keyboardFrame;
    public ImeViewHolder[] activeKeyViews = new ImeViewHolder[4];
    // Key of the layout settings the cached keyboards were built for
    public String composingText = "";
    public final LinkedHashMap<String, ImeViewHolder[]> lruCache =
            new LinkedHashMap<>(4, 0.75f, true);
    public AutoSizeButton scanButton, emojiKey, cancelButton, deleteKey;
    public AutoSizeButton activeButton;
    public LinearLayout bottomRow;
    public ScrollView candidateScroll;
    public LinearLayout candidateRow2;
    public AutoSizeButton settingsButton;
    public FeedbackBanner clipboardHistory;

    public long lastEventTime;

    public boolean inputStarted;

    // ── Clipboard ─────────────────────────────────────────────────────────

    public ClipboardManager clipboardManager;
    public long lastEditTime;
    public String clipboardText, clipboardSource;

    public int lastOrientation;

    // ── Popup ─────────────────────────────────────────────────────────────

    public PopupWindow popupWindow;

    public KeyboardStyler encryptionSettings;
    // ── Dictionary ───────────────────────────────────────────────────────
    public CandidateDictionary bridge;
    public KeyboardStyler dimens;

    public boolean hasPendingUpdate;

    public int bottomInset;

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
                            processInput(text.toString(), isNew);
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

           processInput(text.toString(), isNew);

        } catch (SecurityException e) {
            // No permission to read clipboard — silently ignore.
        }
    }

    /** Clears the clipboard state and reports that the copied text exceeds the byte cap. */
    public final void showTooLongToast() {
        // Pending and clipboard state are cleared first, so the composition no longer shows the
        // rejected clip when the notice appears.
        resetPendingState();
        clipboardText = "";
        updateComposition();
        String localizedMsg = LocaleStrings.localize(LocaleStrings.localeOf(settings),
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
            wordBuffer2.setLength(0);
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
            fresh.startLoadingAsync(new PostTask(bridge, fresh, 0));
            return fresh;
        }
    }

    // =========================================================================
    // Popup management
    // =========================================================================

    public final void dismissPopup() {
        if (popupWindow != null) {
            popupWindow.dismiss();
            // Nulling after dismiss makes a second call a no-op.
            popupWindow = null;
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
        if (!key.equals(composingText)) {
            lruCache.clear();
            composingText = key;
        }

        boolean sortedMode = settings.sortedOutput;
        String mode = settings.transliterateEnabled
                ? "chinese:" + sortedMode + ":" + hasActiveSession() + ":" + settings.transliterateOutput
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

        if (emojiKey != null) {
            // The emoji and cancel keys show only in Chinese mode with sortedOutput off.
            emojiKey.setVisibility(settings.transliterateEnabled && !settings.sortedOutput
                    ? View.VISIBLE : View.GONE);
            if (isLandscape() && settings.enabled) {
                emojiKey.setText(settings.transliterateOutput ? "橫全" : "横全");
                emojiKey.setContentDescription(
                        "Landscape automatically uses full Pinyin keyboard; portrait returns to nine-key");
            } else {
                emojiKey.setText(settings.enabled
                        ? (settings.transliterateOutput ? "全鍵" : "全键")
                        : (settings.transliterateOutput ? "九鍵" : "九键"));
            }
        }
        if (cancelButton != null) {
            cancelButton.setVisibility(settings.transliterateEnabled && !settings.sortedOutput
                    ? View.VISIBLE : View.GONE);
            cancelButton.setText(settings.transliterateOutput ? "简" : "正");
            cancelButton.setContentDescription(settings.transliterateOutput
                    ? "Switch to Simplified Chinese input"
                    : "Switch to Traditional Chinese (正體中文) input");
        }
        if (settingsButton != null) {
            settingsButton.setContentDescription(
                    LocaleStrings.contentDescription(settings, "keyboard_settings"));
        }
        if (scanButton != null) {
            scanButton.setContentDescription(
                    LocaleStrings.contentDescription(settings, "scan_qr"));
        }

        updateActiveKeyButton();
        updateToolbar();
        refreshDisplay();
    }


    // =========================================================================
    // Candidate view
    // =========================================================================


    public final void clearCandidateView() {
        if (bottomRow != null) {
            bottomRow.removeAllViews();
            bottomRow.setVisibility(View.GONE);
        }
        dismissPopup2();
    }

}
