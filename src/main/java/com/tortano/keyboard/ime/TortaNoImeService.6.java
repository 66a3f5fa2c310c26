package com.tortano.keyboard.ime;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.inputmethodservice.InputMethodService;
import android.media.AudioManager;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputConnection;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.tortano.keyboard.lens.LensOverlayService;
import com.tortano.keyboard.qr.QrScanActivity;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import unnamed.ActionClickListener;
import unnamed.ApostropheWords;
import unnamed.AutoSizeButton;
import unnamed.CaretTextView;
import unnamed.ChineseDictionary;
import unnamed.FeedbackBanner;
import unnamed.ImeRepeatTask;
import unnamed.ImeUtils;
import unnamed.ImeViewHolder;
import unnamed.IntKeyExtractor;
import unnamed.IntMergeOperator;
import unnamed.KeyActionListener;
import unnamed.KeyTag;
import unnamed.KeyboardLanguage;
import unnamed.KeyboardSkin;
import unnamed.KeyboardStyler;
import unnamed.LensDismissListener;
import unnamed.MenuClickListener;
import unnamed.OverlayRunnable;
import unnamed.PairingController;
import unnamed.PairingRepository;
import unnamed.RankComparator;
import unnamed.SessionStore;
import unnamed.SpellSessionBridge;
import unnamed.SpellSuggester;
import unnamed.TextCode;
import unnamed.TextSelection;
import unnamed.ToolState;
import unnamed.TransliterationSettings;
import unnamed.ViewFadeOutTask;
import unnamed.WordLists;
import unnamed.WordRankFunction;
import unnamed.WordScoreFunction;

public class TortaNoImeService extends InputMethodService {
    public static final int DEFAULT_MODE;
    public LinearLayout bodyLayout;
    public FrameLayout contentFrame;
    public FrameLayout overlayFrame;
    public LinearLayout toolbarLayout;
    public LinearLayout rootLayout;
    public FeedbackBanner clipboardHistory;
    public LinearLayout inlinePanel;
    public boolean longPressActive;
    public AutoSizeButton modeButton;
    public View pressedKey;
    public Button enterButton;
    public AutoSizeButton lensButton;
    public AutoSizeButton utilityButton;
    public LinearLayout candidateRow;
    public PopupWindow popupWindow;
    public View popupAnchor;
    public AudioManager audioManager;
    public SharedPreferences preferences;
    public boolean active;
    public int keyboardMode;
    public boolean fullscreenMode;
    public String pendingText;
    public String lastCommittedText;
    public boolean autoCapPending;
    public boolean isSearching;
    public SpellSessionBridge bridge;
    public PairingController pairingController;
    public KeyboardStyler encryptionSettings;
    public ScrollView menuScroll;
    public KeyboardStyler dimens;
    public SessionStore sessionStore;
    public KeyboardSkin skin;
    public String currentPackage;
    public CaretTextView caretView;
    public HorizontalScrollView candidateScroll;
    public FrameLayout keyboardFrame;
    public final StringBuilder inputBuffer = new StringBuilder();
    public final TextSelection bufferWriter = new TextSelection(inputBuffer);
    public final StringBuilder wordBuffer = new StringBuilder();
    public ToolState toolState = new ToolState(3);
    public PairingRepository suggestionState = new PairingRepository(0);
    public final StringBuilder wordBuffer2 = new StringBuilder();
    public final PairingRepository alphabetState = new PairingRepository(11);
    public final StringBuilder correctionBuffer = new StringBuilder();
    public final TransliterationSettings settings = new TransliterationSettings();
    public ImeViewHolder[] viewHolders = new ImeViewHolder[4];
    public String lastQuery = "";
    public final TextCode textCode;
    public String lastPackage;
    public String lastAction;
    public String committedText;
    public boolean dictionaryLoaded;
    public long lastTapTime;
    public final Handler handler;
    public int pressedKeyCode;
    public final ImeRepeatTask repeatTask;

    /** Shows {@code content} as a drop-down under {@code anchor}, opening towards the screen's wider side. */
    public final void showPopup(LinearLayout content, View anchor, int width, int height) {
        if (anchor != null && rootLayout != null) {
            // Any open popup and the inline panel are cleared first so only one menu is visible
            // and the stored popup fields are not overwritten while still in use.
            dismissPopup();
            ViewGroup panel = inlinePanel;
            if (panel != null) {
                panel.removeAllViews();
                inlinePanel.setVisibility(View.GONE);
            }
            // A detached anchor or one without a window token cannot host a popup, so feedback is
            // shown instead.
            if (anchor.isAttachedToWindow() && anchor.getWindowToken() != null) {
                // The width is clamped between 120dp and the screen width less 8dp. At a density
                // of 1 on a 400px screen, a request of 500 becomes 392. On a screen narrower than
                // 128dp the 120dp floor wins.
                int popupWidth = Math.max(dimens.dp(120),
                        Math.min(width, getResources().getDisplayMetrics().widthPixels - dimens.dp(8)));
                PopupWindow window = new PopupWindow(content, popupWidth, height, true);
                ImeUtils.applySkin(content, this.skin);
                // This is decided before showing so the dismiss listener and the overlay call
                // below agree on it.
                boolean lensAnchor = anchor == lensButton && LensOverlayService.overlayVisible;
                // The popup and anchor are recorded before showing; the catch block resets them if
                // showing fails.
                popupWindow = window;
                popupAnchor = anchor;
                // A transparent background lets outside touches dismiss the popup while drawing
                // nothing.
                window.setBackgroundDrawable(new ColorDrawable(0));
                window.setOutsideTouchable(true);
                window.setElevation(dimens.dp(10));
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
                    window.showAsDropDown(anchor, 0, -dimens.dp(2), leftHalf ? Gravity.START : Gravity.END);
                    ImeUtils.applySkin(content, this.skin);
                    // The lens overlay is only told after the popup has actually been shown.
                    if (lensAnchor) {
                        LensOverlayService service = LensOverlayService.instance;
                        if (service != null) {
                            service.handler.post(new OverlayRunnable(service, true, 3));
                        }
                    }
                } catch (WindowManager.BadTokenException | IllegalStateException e) {
                    popupWindow = null;
                    popupAnchor = null;
                    // The listener is removed so no dismiss handling runs for a window that was
                    // never shown.
                    window.setOnDismissListener(null);
                    showFeedback(ImeUtils.localizeFormatted(settings, "menu_unavailable", new Object[0]));
                }
            } else {
                showFeedback(ImeUtils.localizeFormatted(settings, "menu_unavailable", new Object[0]));
            }
        }
    }

    public final void addSettingsButton(LinearLayout layout, float weight) {
        KeyboardStyler dimens = this.dimens;
        enterButton = dimens.createRoleKey("", dimens.compact ? 17 : 20, 12, 5, false);
        updateEnterButton();
        KeyboardStyler styler = this.dimens;
        View button = enterButton;
        int inset = styler.dp(styler.compact ? 1 : 2);
        button.setBackground(new InsetDrawable(
                styler.roundedBackground(((KeyboardSkin) styler.theme).highlight, 28), inset, inset, inset, inset));
        // The tag is set after the background so the key keeps the highlight inset drawn above.
        button.setTag(new KeyTag(5, 12, 21, 28));
        enterButton.setOnClickListener(new ActionClickListener(this, 26));
        layout.addView(enterButton, createRowParams(58, weight));
    }

    public final boolean hasCommitCandidates() {
        TransliterationSettings settings = this.settings;
        if (settings.transliterateEnabled && !settings.sortedOutput && isPinyinMode()) {
            PairingRepository suggestionState = this.suggestionState;
            // Setting the input recomputes the suggestions that are checked on the next line.
            suggestionState.setInput(wordBuffer.toString());
            if (!((LinkedHashSet) suggestionState.suggestions).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /** Fades in a check-marked message on the feedback banner and hides it again after three seconds. */
    public final void showFeedback(String message) {
        FeedbackBanner banner = clipboardHistory;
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
        return inputBuffer.length() > 0 || wordBuffer.length() > 0 || wordBuffer2.length() > 0;
    }

    /** The space key. */
    public final void handleSpace() {
        dismissOverlay();
        // Auto-capitalization is reset here unless output trimming is enabled.
        if (!settings.trimOutput) autoCapPending = false;
        // A word being typed is first run through the spell corrector; the correction,
        // or else the top computed candidate, is committed instead of a plain space.
        if (isPredictive() && wordBuffer2.length() > 0
                && (settings.secondaryLocale != KeyboardLanguage.ENGLISH
                || isWordBeforeCursor())) {
            requestDictionaryLoad();
            SpellSuggester session = bridge.getSession(settings.secondaryLocale);
            String resolved = "";
            if (session != null) {
                String typed = wordBuffer2.toString();
                // Learned scores are read before the session lock is taken.
                Map learnedScores = getLearnedWordScores();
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
                        if (!session.dictionary.loaded) {
                            break resolve;
                        }
                        if (session.language == KeyboardLanguage.ENGLISH) {
                            resolved = ApostropheWords.lookup(typed);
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
                            if (WordLists.EXCEPTIONS.containsKey(word)) {
                                break resolve;
                            }
                            // Words of three or more letters that begin a longer common word are
                            // treated as still being typed. With "hello" listed, "hel" is left
                            // alone.
                            if (word.length() >= 3) {
                                Iterator iterator = WordLists.COMMON_WORDS.iterator();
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
                        ArrayList candidates = session.candidatesFor(word, length >= 7);
                        HashMap learnedBoosts = new HashMap<>();
                        // Learned words that are known and score above zero get a quarter of their
                        // score as a boost, so 8000 adds 2000. Entries that normalize to the same
                        // word are merged, and learned words missing from the candidates are
                        // added.
                        for (Map.Entry entry : (Set<Map.Entry>) learnedScores.entrySet()) {
                            String learned = session.normalize((String) entry.getKey());
                            if (session.isKnownWord(learned) && SpellSuggester.toScore((Double) entry.getValue()) > 0) {
                                learnedBoosts.merge(learned, SpellSuggester.toScore((Double) entry.getValue()) / 4,
                                        new IntMergeOperator(0));
                                if (!candidates.contains(learned)) {
                                    candidates.add(learned);
                                }
                            }
                        }
                        if (candidates.isEmpty()) {
                            break resolve;
                        }
                        // Candidates are sorted by boosted score, highest first, and the later
                        // comparators only break ties, so index 0 is the best word and index 1 the
                        // runner-up.
                        candidates.sort(Comparator.comparingInt(new WordScoreFunction(session, word, learnedBoosts)).reversed()
                                .thenComparingInt(new WordRankFunction(2, session)).thenComparingInt(new IntKeyExtractor(4))
                                .thenComparing(new RankComparator(10)));
                        String best = (String) candidates.get(0);
                        int score = session.score(best, word);
                        // A best word ranked above 12000 is not used, whatever its score.
                        if (session.rankOf(best) > 12000) {
                            break resolve;
                        }
                        // The distance is capped at 2. A result of 0 means the best word equals
                        // the normalized input, and anything above 2 is too far to correct.
                        int distance = SpellSuggester.editDistance(word, best, 2);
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
                                : wordLength == 3 ? SpellSuggester.isCloseMatch(word, best) && score >= 45000
                                : session.language == KeyboardLanguage.ENGLISH
                                && SpellSuggester.isAdjacentSubstitution(word, best)
                                && !SpellSuggester.isRepeatedLetterEdit(word, best)
                                ? wordLength >= 5 && score >= 42000 : score >= 38000;
                        if (!confident) {
                            break resolve;
                        }
                        // A runner-up scoring too close keeps the word as typed unless the best one is a user word.
                        if (candidates.size() > 1) {
                            String runnerUp = (String) candidates.get(1);
                            int runnerUpScore = session.score(runnerUp, word)
                                    + ((Integer) learnedBoosts.getOrDefault(runnerUp, zero)).intValue();
                            if (score + ((Integer) learnedBoosts.getOrDefault(best, zero)).intValue() - runnerUpScore < 2500
                                    && !session.userWords.containsKey(best) && !session.pinnedWords.contains(best)) {
                                break resolve;
                            }
                        }
                        // The correction takes on the capitalization of what was typed.
                        resolved = session.matchCase(best, typed);
                    }
                }
            }
            if (!resolved.isEmpty()) {
                commitCandidate(resolved, false, settings.secondaryLocale != KeyboardLanguage.KOREAN);
                return;
            }
            String[] fallback = computeCandidates();
            if (fallback.length > 0) {
                commitCandidate(fallback[0], false, settings.secondaryLocale != KeyboardLanguage.KOREAN);
                return;
            }
        }
        commitCurrentWord(true);
        clearPendingStrings();
        // Pending digits pick their top candidate or commit as typed; otherwise a space is typed.
        if (wordBuffer.length() > 0 && hasCommitCandidates()) {
            selectCandidate(0);
        } else if (wordBuffer.length() > 0) {
            commitCurrentInput(true);
        } else if (encryptionSettings.compact) {
            typeText(" ");
        } else {
            bufferWriter.replaceSelection(" ");
        }
        updateComposition();
    }

    public final void addMenuRow(LinearLayout parent, Runnable action, String label) {
        parent.addView(createMenuButton(label, label.equals(languageLabel()), new MenuClickListener(this, action, 1)),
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
        View view = pressedKey;
        if (view != null) {
            view.setPressed(false);
        }
        pressedKey = null;
        // A value of -1 marks that no key is pressed.
        pressedKeyCode = -1;
        longPressActive = false;
        // This stops key repeat, so a released or cancelled key stops auto-repeating.
        handler.removeCallbacks(repeatTask);
    }

    public final void addKeyRow(String[] keys) {
        LinearLayout layout = createRowLayout();
        layout.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        addSpacer(layout, 0f);
        for (String label : keys) {
            AutoSizeButton key = makeKeyButton(label);
            key.setOnClickListener(new KeyActionListener(this, label, 7));
            setAccentLongPress(key, label, true);
            layout.addView(key, createRowParams(58, 1f));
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
        int flags = color == theme.primary ? 11
                : color == theme.secondary ? 12
                : color == theme.tertiary ? 13 : 0;
        return dimens.createKey(label, weightUnits, color, variant, false, roleTheme, flags);
    }

    public final void addSymbolRow(String toggleLabel, String[] keys) {
        LinearLayout layout = createRowLayout();
        layout.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        AutoSizeButton toggle = createButton(toggleLabel);
        dimens.styleButton(toggle);
        // The toggle labels its destination, not its glyph.
        toggle.setContentDescription(isSearching ? "Show common symbols and numbers" : "Show more symbols");
        toggle.setOnClickListener(new ActionClickListener(this, 7));
        // The toggle and the delete key each take 1.42 key widths.
        layout.addView(toggle, createRowParams(58, 1.42f));
        for (String label : keys) {
            AutoSizeButton key = makeKeyButton(label);
            key.setOnClickListener(new KeyActionListener(this, label, 0));
            setAccentLongPress(key, label, true);
            layout.addView(key, createRowParams(58, 1f));
        }
        AutoSizeButton delete = createButton("\u232b");
        setupDeleteKey(delete);
        dimens.styleSmallButton(delete);
        layout.addView(delete, createRowParams(58, 1.42f));
        bodyLayout.addView(layout);
    }

    /**
     * Resets the word buffers when transliterating, when the text around the cursor is unchanged
     * or when the surrounding text is blank; otherwise rebuilds them from the text before the cursor.
     */
    public final void refreshComposition() {
        if (settings.transliterateEnabled) {
            wordBuffer2.setLength(0);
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
            wordBuffer2.setLength(0);
            alphabetState.clear();
            correctionBuffer.setLength(0);
            return;
        }
        // Pending strings are dropped before the blank check, so they are cleared on every rebuild
        // path.
        clearPendingStrings();
        if (PairingRepository.isBlank(getSurroundingText())) {
            inputBuffer.setLength(0);
            wordBuffer2.setLength(0);
            alphabetState.clear();
            correctionBuffer.setLength(0);
            return;
        }
        // Up to 8192 characters before the cursor are used to rebuild the word. Without a
        // connection, null is passed.
        setComposingSequence(ic == null ? null : ic.getTextBeforeCursor(8192, 0));
    }

    public final String themeLabel(String theme) {
        if ("system".equals(theme)) return ImeUtils.localize(settings, "system_default");
        if ("dark".equals(theme)) return ImeUtils.localize(settings, "dark");
        return ImeUtils.localize(settings, "light");
    }

    public final void sendBufferedText() {
        if (settings.transliterateEnabled) {
            wordBuffer2.setLength(0);
            alphabetState.clear();
            correctionBuffer.setLength(0);
            return;
        }
        TextSelection writer = bufferWriter;
        // With a selection, the composing sequence is empty; otherwise it is the buffer up to the
        // selection start.
        setComposingSequence(writer.hasSelection() ? ""
                : ((StringBuilder) writer.content).subSequence(0, writer.minSelectionOffset()));
    }

    public final void onKeyTyped(String text) {
        clearPendingStrings();
        dismissOverlay();
        // An apostrophe after pending digits only marks a word boundary.
        if (settings.transliterateEnabled && !settings.sortedOutput && wordBuffer.length() > 0 && isApostrophe(text)) {
            commitWord();
            return;
        }
        if (!settings.trimOutput) autoCapPending = false;
        // Apostrophes and hyphens inside a word being typed stay part of that word.
        if (!settings.transliterateEnabled && ("'".equals(text) || "\u2019".equals(text) || "-".equals(text))
                && wordBuffer2.length() > 0) {
            wordBuffer2.append(text);
        } else commitCurrentWord(!"@".equals(text) && !"_".equals(text)
                && !"/".equals(text) && !text.matches("[0-9]+"));
        // Pending input is committed before typing, so the new text lands after it.
        commitCurrentInput(true); if (encryptionSettings.compact) typeText(text); else bufferWriter.replaceSelection(text);
        updateComposition();
    }

    /** Launches the QR scanner, either on the camera or on a picked picture. */
    public final void launchQrScan(String action) {
        // Any action other than picking a picture shows the camera message.
        String message = "com.tortano.keyboard.QR_PICK_IMAGE".equals(action) ? "opening_qr_picture" : "opening_camera";
        showFeedback(ImeUtils.localizeFormatted(settings, message, new Object[0]));
        Intent intent = new Intent(this, QrScanActivity.class);
        intent.setAction(action);
        intent.addFlags(411566080);
        startActivity(intent);
    }

    /**
     * Current composition as text. Each digit segment after the last apostrophe is replaced by its
     * first dictionary spelling; keys that match nothing are shown bracketed by their letter group.
     */
    public final String buildRomanizedText() {
        if (!committedText.isEmpty()) return committedText;
        String buffer = wordBuffer.toString();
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
            String scheme = scriptCode();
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
                            String[] spellings = dictionary.getSpellings(scheme, segment);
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
                                    String[] prefixSpellings = dictionary.getSpellings(scheme, segment.substring(0, preserved));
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
                                        partial.append(PairingRepository.DIGIT_LETTERS[digit - '2']);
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
        dismissOverlay();
        StringBuilder word = wordBuffer;
        // An empty buffer, or one already ending in an apostrophe, is left as it is, so no
        // separator is ever doubled.
        if (word.length() == 0) return;
        if (word.charAt(word.length() - 1) == '\'') return;
        // Text already committed takes precedence over the raw buffer.
        String phrase = committedText.isEmpty() ? word.toString() : committedText;
        if (isPinyinMode()) {
            String romanized = buildRomanizedText();
            String lastWord = romanized.substring(romanized.lastIndexOf('\'') + 1);
            ChineseDictionary dictionary = getDictionarySession();
            // If the last segment is not a dictionary word, the buffer stays untouched.
            if (dictionary.isWord(scriptCode(), lastWord)) {
                word.setLength(0);
                word.append(romanized).append('\'');
                suggestionState.setPendingWord(word.toString());
                committedText = "";
                updateComposition();
                return;
            }
        } else {
            String candidate = ImeUtils.normalizePinyin(phrase);
            // Only lowercase segments joined by single apostrophes qualify. "ni'hao" matches,
            // while "ni''hao" and "Ni" do not.
            if (candidate.matches("[a-z]+(?:'[a-z]+)*")) {
                String lastSegment = candidate.substring(candidate.lastIndexOf('\'') + 1);
                ChineseDictionary dictionary = getDictionarySession();
                if (dictionary.isWord(scriptCode(), lastSegment)) {
                    word.setLength(0);
                    word.append(candidate);
                    committedText = ""; word.append('\'');
                    updateComposition();
                }
            }
        }
    }

}
