package com.tortano.keyboard.ime;

import android.content.ClipboardManager;
import android.graphics.Color;
import android.inputmethodservice.InputMethodService;
import android.os.Handler;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.tortano.keyboard.lens.LensOverlayService;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

import unnamed.ActionClickListener;
import unnamed.AutoSizeButton;
import unnamed.BarcodeResultListener;
import unnamed.CandidateDictionary;
import unnamed.CaretTextView;
import unnamed.ClipboardChangeListener;
import unnamed.ClipboardStatusView;
import unnamed.DispatchRunnable;
import unnamed.FeedbackBanner;
import unnamed.ImeActionTask;
import unnamed.ImeRepeatTask;
import unnamed.ImeViewHolder;
import unnamed.InsetsBottomListener;
import unnamed.KeyActionListener;
import unnamed.KeyboardContext;
import unnamed.KeyboardSkin;
import unnamed.KeyboardStyler;
import unnamed.LayoutChangeListener;
import unnamed.LocaleStrings;
import unnamed.LongClickListener;
import unnamed.MessageCodec;
import unnamed.PairingController;
import unnamed.Preconditions;
import unnamed.SpellSuggester;
import unnamed.TextSelection;
import unnamed.TransliterationSettings;

/** Input method with nine-key/Pinyin layouts and Simplified/Traditional Chinese output. */
public class TortaNoImeService extends InputMethodService {
    private static final int TOOLBAR_HEIGHT_DP = 38;
    private static final int TOOLBAR_HEIGHT_PERCENT = 44;
    private static final int COMPOSITION_VIEW_HEIGHT_DP = 60;
    private static final int CANDIDATE_HEIGHT_DP = 48;

    public final ImeRepeatTask hidePreviewTask;

    public final ClipboardChangeListener clipListener;
    public final ExecutorService backgroundExecutor;
    /**
     * The field is volatile so the write in onDestroy is visible to threads other than the one
     * that made it.
     */
    public volatile boolean destroyed = false;

    // ===== UI =====
    public LinearLayout candidateRow2;
    public FrameLayout candidateContainer;
    public ScrollView candidateScroll;
    public LinearLayout candidateRow;
    public CaretTextView composeView;
    // Top action row (row 1)
    public AutoSizeButton commaKey;
    public AutoSizeButton deleteKey;
    public AutoSizeButton emojiKey;
    public AutoSizeButton settingsButton;
    public AutoSizeButton scanButton;
    public KeyboardStyler styler;
    /** Container for the active key layout. */
    public FrameLayout keyboardFrame;
    public FrameLayout candidateFrame;
    public ScrollView candidateScroll2;
    public LinearLayout candidateRow4;
    public HorizontalScrollView candidateScroll3;
    public FeedbackBanner clipboardHistory;
    public ClipboardStatusView candidateBar;

    public AutoSizeButton cancelKey;

    public String appName;
    public LinearLayout bottomRow;
    public LinearLayout candidateRow3;

    // ===== 状态 =====
    /**
     * Raw text as typed by the user (before transliteration).
     */
    public final StringBuilder inputBuffer = new StringBuilder();
    public final TextSelection bufferWriter = new TextSelection(inputBuffer);
    public final StringBuilder wordBuffer = new StringBuilder();

    public AutoSizeButton activeButton;
    public AutoSizeButton spaceKey;
    public String savedTextBefore;
    public String savedTextAfter;
    public String lastCommittedText;
    public KeyboardStyler dimens;
    public String clipboardSource;
    public ClipboardManager clipboardManager;
    public String committedText;

    public boolean composing;
    public boolean inputStarted;
    public boolean autoCapitalize;
    public boolean hadContent;
    public boolean longPressPopupShown;
    public boolean lastStylePanelWasTool;
    public boolean isAutoCapitalize;
    public boolean isSearching;
    public boolean englishSuggestions;
    public boolean englishLearningEnabled;

    public MessageCodec keyPressTracker = new MessageCodec(3);
    public BarcodeResultListener suggestionState = new BarcodeResultListener(0);
    public final StringBuilder wordBuffer2 = new StringBuilder();
    public final LinkedHashMap keyLabels = new LinkedHashMap<>();
    public final BarcodeResultListener alphabetState = new BarcodeResultListener(11);
    public final StringBuilder correctionBuffer = new StringBuilder();

    public final TransliterationSettings settings = new TransliterationSettings();
    public boolean autoCapPending;
    public KeyboardSkin settings2;
    public String lastCandidate;
    public ImeViewHolder[] activeKeyViews = new ImeViewHolder[4];
    public int bottomInset;
    public CandidateDictionary bridge;

    /**
     * The third argument true makes iteration follow access order, with the least recently used
     * entry first.
     */
    public final LinkedHashMap lruCache = new LinkedHashMap<>(4, 0.75F, true);
    public String composingText = "";
    public String lastCommitted = "";
    public long lastCommitTime;
    public PairingController activeKeyHolder;
    public final Handler handler;

    @Override
    public final View onCreateInputView() {
        clearPressState();
        clearPendingStrings();
        dismissPopup2();

        if (bridge == null) {
            bridge = new CandidateDictionary(this, handler, new ImeActionTask(this, 1));
        }

        // Reset all per-session state
        this.lastCandidate = "";
        inputBuffer.setLength(0);
        bufferWriter.selectionEnd = -1;
        bufferWriter.selectionStart = -1;
        autoCapitalize = false;
        wordBuffer.setLength(0);
        keyPressTracker.clearAll();
        suggestionState.clear();
        wordBuffer2.setLength(0);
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
        composingText = "";

        // Root container
        candidateRow2 = new LinearLayout(this);
        candidateRow2.setOrientation(LinearLayout.VERTICAL);
        // The last known bottom inset is applied now. InsetsBottomListener is given the root so
        // later inset changes reach it.
        applyBottomInset(candidateRow2, bottomInset);
        candidateRow2.setOnApplyWindowInsetsListener(new InsetsBottomListener(this, candidateRow2));
        this.dimens.styleContainer(candidateRow2);

        // Entire interior
        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        this.dimens.styleContainer(body);
        candidateRow2.addView(body, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // ----- Row 1: toolbar -----
        LinearLayout row1 = createRowLayout();
        row1.addOnLayoutChangeListener(new LayoutChangeListener(this));
        // The toolbar height never drops below 38dp, however small scaledSize makes the other
        // value.
        int h1 = Math.max(
                dimens.dpToPx(TOOLBAR_HEIGHT_DP), dimens.scaledSize(TOOLBAR_HEIGHT_PERCENT));
        // Width shared by the toolbar buttons
        int altW = dimens.computeKeyWidth();

        activeButton = createButton("----");
        dimens.styleKeyView(
                activeButton, 9, 12,
                ((KeyboardSkin) dimens.theme).background, ((KeyboardSkin) dimens.theme).foreground);
        activeButton.setContentDescription(localize("choose_active"));
        activeButton.setOnClickListener(new ActionClickListener(this, 1));
        activeButton.setOnLongClickListener(new LongClickListener(this, 1));
        row1.addView(activeButton, createLayoutParams(altW, h1));

        spaceKey = createButton("");
        dimens.styleKeyView(
                spaceKey,
                9,
                12,
                Color.rgb(49, 145, 87),
                Color.WHITE);

        spaceKey.setContentDescription("Insert a new pairing invitation message");
        spaceKey.setOnClickListener(new ActionClickListener(this, 2));
        spaceKey.setOnLongClickListener(new LongClickListener(this, 2));
        refreshToolbarLabels();
        row1.addView(spaceKey, createLayoutParams(altW, h1));

        // Nine-key / full Pinyin layout toggle
        emojiKey = createButton("\u4e5d\u952e"); // 九键
        dimens.styleKeyView(
                emojiKey, 9, 13,
                ((KeyboardSkin) dimens.theme).background, ((KeyboardSkin) dimens.theme).foreground);
        emojiKey.setContentDescription("Switch between Chinese nine-key and full Pinyin keyboard");
        emojiKey.setOnClickListener(new ActionClickListener(this, 3));
        row1.addView(emojiKey, createLayoutParams(altW, h1));

        // One-key Chinese variant switcher (正).
        cancelKey = createButton("\u6b63"); // 正
        dimens.styleKeyView(
                cancelKey, 10, 14,
                ((KeyboardSkin) dimens.theme).background, ((KeyboardSkin) dimens.theme).foreground);
        cancelKey.setContentDescription("Switch to Traditional Chinese (正體中文) input");
        cancelKey.setOnClickListener(new ActionClickListener(this, 4));
        row1.addView(cancelKey, createLayoutParams(altW, h1));

        // Filler pushes gear to the far right
        View filler = new View(this);
        // The spacer is not clickable, focusable or announced, so touch, focus and accessibility
        // services pass over it.
        filler.setClickable(false);
        filler.setFocusable(false);
        filler.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // With zero width and weight 1, the filler takes all leftover width, so every button added
        // after it sits at the right edge.
        row1.addView(filler, new LinearLayout.LayoutParams(0, h1, 1f));

        // Settings gear
        settingsButton = createButton("\u2699\ufe0f");
        dimens.styleKeyView(
                settingsButton, 14, 18,
                ((KeyboardSkin) dimens.theme).background, ((KeyboardSkin) dimens.theme).foreground);
        settingsButton.setContentDescription(LocaleStrings.get(settings, "keyboard_settings"));
        settingsButton.setOnClickListener(new ActionClickListener(this, 5));
        row1.addView(settingsButton, createLayoutParams(altW, h1));

        // Scan-QR shortcut
        scanButton = createButton("\uD83D\uDCF7");
        dimens.styleKeyView(
                scanButton, 14, 18,
                ((KeyboardSkin) dimens.theme).background, ((KeyboardSkin) dimens.theme).foreground);
        scanButton.setContentDescription(LocaleStrings.get(settings, "scan_qr"));
        scanButton.setOnClickListener(new ActionClickListener(this, 6));
        row1.addView(scanButton, createLayoutParams(altW, h1));

        // The button is created here so updateLensButton can style it, but it is added to row1
        // last so it ends up rightmost.
        deleteKey = createButton("");
        dimens.styleKeyView(
                deleteKey, 13, 17, Color.rgb(255, 226, 128), Color.rgb(77, 54, 12));
        deleteKey.setOnClickListener(new ActionClickListener(this, 28));
        deleteKey.setOnLongClickListener(new LongClickListener(this, 0));

        updateLensButton();

        // The label and description reflect LensOverlayService.running only at the time the view
        // is built.
        commaKey = createButton(LensOverlayService.running ? "\uD83D\uDD0E\u2212" : "\uD83D\uDD0E+"); // magnifying glass − (close) / + (show)
        dimens.styleKeyView(
                commaKey, 12, 17,
                ((KeyboardSkin) dimens.theme).background, ((KeyboardSkin) dimens.theme).foreground);
        commaKey.setContentDescription(
                LensOverlayService.running ? "Close the decryption Lens" : "Show the decryption Lens");
        commaKey.setOnClickListener(new ActionClickListener(this, 0));
        row1.addView(commaKey, createLayoutParams(altW, h1));

        // Encryption toggle on the far right
        row1.addView(deleteKey, createLayoutParams(altW, h1));

        body.addView(row1);

        // ---- Row below the toolbar, hidden until needed ----
        bottomRow = createContainerLayout();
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
        candidateRow = createContainerLayout();
        candidateScroll = new ScrollView(this);
        candidateScroll.setFillViewport(true);
        candidateScroll.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        candidateScroll.addView(composeView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        candidateRow.addView(candidateScroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dimens.scaledSize(COMPOSITION_VIEW_HEIGHT_DP)));
        candidateContainer.addView(candidateRow, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // Room for the composition view plus the candidate row
        int compositionViewHeight = dimens.scaledSize(COMPOSITION_VIEW_HEIGHT_DP);
        // This height must equal the two children of candidateRow, the composition scroll and
        // candidateFrame, both scaled the same way, so neither is clipped.
        int compositionContainerHeight = compositionViewHeight
                + dimens.scaledSize(CANDIDATE_HEIGHT_DP);
        body.addView(candidateContainer, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                compositionContainerHeight));

        // ---- Candidate row ----
        candidateFrame = new FrameLayout(this);
        candidateScroll3 = new HorizontalScrollView(this);
        candidateScroll3.setHorizontalScrollBarEnabled(false);
        candidateScroll3.setOverScrollMode(View.OVER_SCROLL_NEVER);
        candidateRow4 = createRowLayout();
        candidateRow4.setMinimumHeight(dimens.scaledSize(CANDIDATE_HEIGHT_DP));
        candidateScroll3.addView(candidateRow4, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                dimens.scaledSize(CANDIDATE_HEIGHT_DP)));
        candidateFrame.addView(candidateScroll3, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dimens.scaledSize(CANDIDATE_HEIGHT_DP)));

        int cbbH = dimens.scaledSize(CANDIDATE_HEIGHT_DP);
        // The banner content is at least 36dp high.
        int cbbContentH = Math.max(dimens.dpToPx(36), dimens.scaledSize(42));
        clipboardHistory = new FeedbackBanner(this, cbbH, cbbContentH, isLandscape());
        // clipboardHistory goes into the same FrameLayout after candidateScroll3 and at the same
        // height, so it draws on top of the candidates when visible.
        candidateFrame.addView(clipboardHistory, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dimens.scaledSize(CANDIDATE_HEIGHT_DP)));

        candidateRow.addView(candidateFrame, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dimens.scaledSize(CANDIDATE_HEIGHT_DP)));

        // ---- Hidden panel over the composition area ----
        candidateScroll2 = new ScrollView(this);
        candidateScroll2.setFillViewport(false);
        candidateScroll2.setClipChildren(true);
        candidateScroll2.setClipToPadding(true);
        candidateScroll2.setVerticalScrollBarEnabled(true);
        candidateScroll2.setScrollbarFadingEnabled(false);
        candidateScroll2.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        candidateScroll2.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        this.dimens.applyBackground(
                candidateScroll2, 2, 11);
        candidateScroll2.setClipToOutline(true);
        candidateBar = new ClipboardStatusView(this, isLandscape());
        candidateScroll2.addView(candidateBar, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        candidateScroll2.setVisibility(View.GONE);
        // Added last with MATCH_PARENT, this panel covers the whole composition row when shown; it
        // starts out GONE.
        candidateContainer.addView(candidateScroll2, new FrameLayout.LayoutParams(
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
        updateInputLayout();
        // Follow-up pass on the root layout once it is attached
        candidateRow2.post(new DispatchRunnable(2, candidateRow2));

        return candidateRow2;
    }

    @Override
    public final void onDestroy() {
        // The flag is set first so work on backgroundExecutor that reads it sees it before
        // teardown. shutdownNow then interrupts running tasks and drops queued ones.
        destroyed = true;
        clearPressState();
        backgroundExecutor.shutdownNow();
        if (clipboardHistory != null) {
            clipboardHistory.animationHandler.removeCallbacksAndMessages(null);
            clipboardHistory.contentView.animate().cancel();
        }
        dismissPopup();
        dismissPopup2();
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
        clearPressState();
        clearPendingStrings();
        if (composeView != null) {
            composeView.setComposingState(false, 0, 0);
        }
        super.onFinishInput();
    }

    @Override
    public final void onFinishInputView(boolean finishingInput) {
        clearPressState();
        if (composeView != null) {
            composeView.setComposingState(false, 0, 0);
        }
        dismissPopup();
        dismissPopup2();
        super.onFinishInputView(finishingInput);
    }

    @Override
    public final void onStartInput(EditorInfo attribute, boolean restarting) {
        clearPressState();
        // On a restart of the same field the pending strings are kept; only a fresh start clears
        // them.
        if (!restarting) {
            clearPendingStrings();
        }
        super.onStartInput(attribute, restarting);
    }

    @Override
    public final void onStartInputView(EditorInfo info, boolean restarting) {
        clearPressState();
        super.onStartInputView(info, restarting);
        String tag = LocaleStrings.currentLocaleTag(this);
        String resolved = LocaleStrings.resolveLocale(this, tag);
        // Reload the skin when the locale changed.
        boolean invalidate = this.settings2 == null
                || !tag.equals(this.appName)
                || !resolved.equals(this.settings2.localeName);
        if (invalidate) {
            this.appName = tag;
            this.settings2 = LocaleStrings.loadSkin(this, tag);
            // Without dimens, only the skin reference, the banner and the suggestions are updated
            // here.
            if (dimens != null) {
                dimens.theme = settings2;
                dimens.applyStyle(candidateRow2);
                updateActiveKeyButton();
                refreshToolbarLabels();
                updateLensButton();
            }
            if (clipboardHistory != null) {
                clipboardHistory.applySkin(settings2);
            }
            refreshSuggestions();
        }
        refreshSuggestions();
        // Resolve the pairing mode
        this.activeKeyHolder.mode =
                PairingController.resolveMode(this.activeKeyHolder.store, this.activeKeyHolder.context);
        refreshToolbarLabels();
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
            wordBuffer2.setLength(0);
            alphabetState.clear();
            correctionBuffer.setLength(0);
        }

        // bridge is only created in onCreateInputView, so that method must have run before this
        // line.
        SpellSuggester local = bridge.getSession(settings.secondaryLocale);
        if (local != null) {
            local.reloadLearnedWords();
        }

        if (styler.compact) {
            refreshComposition();
        }

        autoCapPending = false;
        resetTypingState();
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
        if (composeView != null && styler.compact && !settings.transliterateEnabled) {
            refreshComposition();
            updateComposition();
        }

    }

    @Override
    public final void onWindowHidden() {
        clearPressState();
        if (composeView != null) {
            composeView.setComposingState(false, 0, 0);
        }
        super.onWindowHidden();
        // Reset one-shot modes when the keyboard hides
        settings.reversedOutput = false;
        isAutoCapitalize = true;
        isSearching = false;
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
        AutoSizeButton b = createButton(label);
        dimens.styleSmallButton(b);
        b.setOnClickListener(new KeyActionListener(this, label, 10));
        return b;
    }

    /**
     * Refreshes the encryption toggle's label, colours and description.
     */
    public final void updateLensButton() {
        if (deleteKey == null) {
            return;
        }

        deleteKey.setTag(null);

        // Auto-sizing is off because the sizes come from the AbsoluteSizeSpans below, given in dp
        // since their second argument is true.
        deleteKey.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_NONE);
        deleteKey.setSingleLine(false);

        // Allow first line + (optional) second line
        deleteKey.setMaxLines(2);
        deleteKey.setEllipsize(null);
        deleteKey.setIncludeFontPadding(false);
        // The lines are pulled 1dp closer and scaled to 94% so that both fit the toolbar height.
        deleteKey.setLineSpacing(-dimens.dpToPx(1), 0.94f);
        deleteKey.setPadding(dimens.dpToPx(2), 0, dimens.dpToPx(2), 0);

        String desc = LocaleStrings.get(settings, styler.compact ? "off" : "on");
        int durationIndex = styler.scalePercent;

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
            deleteKey.setText(styled);

            deleteKey.setTextColor(Color.rgb(77, 54, 12));
            deleteKey.setBackground(dimens.createInsetBackground(Color.rgb(255, 226, 128)));

            boolean off = styler.compact;
            String description;
            if (off) {
                description = LocaleStrings.get(settings, "encryption_off");
            } else {
                int expiryIndex = styler.scalePercent;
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
            deleteKey.setContentDescription(description);
            return;
        }
        Preconditions.throwIllegalArgument("Invalid message expiry index");
    }

    public final void commitSuggestion(String text, boolean evaluate, boolean shift) {
        dismissOverlay();

        // This check also keeps scrubed.codePointAt(0) below from running on an empty word.
        // Returning here skips afterCommit and leaves wordBuffer2 untouched, although
        // dismissOverlay has already run.
        if (text == null || text.isEmpty() || wordBuffer2.length() == 0) {
            return;
        }

        String scrubed = wordBuffer2.toString();
        Locale sourceLoc = Locale.forLanguageTag(settings.secondaryLocale.code);

        // Match the case of what was typed
        String finalText;
        // The suggestion takes the case of what was typed. With trimOutput set, the whole
        // suggestion is upper-cased. Otherwise an upper-case first letter in the typed word
        // capitalises the suggestion's first char: typed "Helo" with suggestion "hello" gives
        // "Hello". A lower-case first letter leaves the suggestion as given.
        if (settings.trimOutput) {
            finalText = text.toUpperCase(sourceLoc);
        } else if (Character.isUpperCase(scrubed.codePointAt(0))) {
            finalText = text.substring(0, 1).toUpperCase(sourceLoc) + text.substring(1);
        } else {
            finalText = text;
        }

        String noSuffix = "";
        if (styler.compact) {
            // Replace the typed word directly in the editor
            InputConnection ic = getCurrentInputConnection();
            if (ic == null) {
                return;
            }
            int codePointCount = scrubed.codePointCount(0, scrubed.length());
            // The word is replaced only when the editor text just before the cursor equals
            // wordBuffer2 exactly and nothing is selected. Otherwise this returns without editing,
            // so no other text is deleted.
            if (!TextUtils.equals(scrubed, ic.getTextBeforeCursor(scrubed.length(), 0))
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
                    ic.commitText(scrubed, 1);
                    return;
                }
                clearPendingStrings();
                // Without a trailing space, up to 64 chars on each side of the cursor are saved.
                // The previous snapshot stays when either side comes back null.
                if (!shift) {
                    CharSequence textBeforeCursor = ic.getTextBeforeCursor(64, 0);
                    CharSequence textAfterCursor = ic.getTextAfterCursor(64, 0);
                    if (textBeforeCursor != null && textAfterCursor != null) {
                        this.savedTextBefore = textBeforeCursor.toString();
                        this.savedTextAfter = textAfterCursor.toString();
                    }
                }
            } finally {
                ic.endBatchEdit();
            }
        } else {
            // Replace the typed word in the local buffer
            int cursor = bufferWriter.cursorPosition();
            // A space is appended only when shift is set and the code point at the cursor is not
            // whitespace. When whitespace already follows, no second space is added.
            boolean spaceFollows = cursor < inputBuffer.length()
                    && Character.isWhitespace(Character.codePointAt(inputBuffer, bufferWriter.cursorPosition()));
            if (!bufferWriter.replaceBeforeCursor(scrubed,
                    finalText + (shift && !spaceFollows ? " " : noSuffix))) {
                // A failed replace returns before afterCommit, so the word buffers keep the typed
                // word.
                return;
            }
            // Step over an existing space instead of adding another
            if (shift && spaceFollows
                    && inputBuffer.charAt(bufferWriter.toBufferIndex(bufferWriter.selectionEnd)) == ' ') {
                bufferWriter.setSelection(bufferWriter.toBufferIndex(bufferWriter.selectionEnd) + 1,
                        bufferWriter.toBufferIndex(bufferWriter.selectionEnd) + 1);
            }
        }

        // The word state is cleared only after a successful commit on either path.
        afterCommit(finalText, evaluate);
        wordBuffer2.setLength(0);
        alphabetState.clear();
        correctionBuffer.setLength(0);

        updateComposition();
    }
}
