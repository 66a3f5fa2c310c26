package com.tortano.keyboard.ime;
import android.inputmethodservice.InputMethodService;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.InputConnection;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;

import com.tortano.keyboard.lens.LensOverlayService;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import unnamed.AccentInfo;
import unnamed.ActionClickListener;
import unnamed.AutoSizeButton;
import unnamed.BarcodeResultListener;
import unnamed.DeferredAction;
import unnamed.DispatchRunnable2;
import unnamed.ImeModeClickListener;
import unnamed.ImeRepeatTask;
import unnamed.ImeViewHolder;
import unnamed.KeyActionListener;
import unnamed.KeyClickListener;
import unnamed.KeyboardLanguage;
import unnamed.KeyboardSkin;
import unnamed.KeyboardStyler;
import unnamed.KeyTouchListener;
import unnamed.LongClickListener;
import unnamed.MessageCodec;
import unnamed.TextBufferEditor;
import unnamed.TransliterationSettings;
import unnamed.ViewDetachListener;

/**
 * Builds one keyboard layout per input mode, caches each, and switches between them by visibility
 * inside keyboardFrame.
 */
public class TortaNoImeService extends InputMethodService {
    public LinearLayout bodyLayout;
    public FrameLayout keyboardFrame;
    public boolean touchActive;
    public LinearLayout toolbarLayout;
    public long lastTouchTime;
    public AutoSizeButton toolbarKey;
    public View currentKeyView;
    public AutoSizeButton clipboardKey;
    public Button languageButton;
    public Button enterButton;
    public AutoSizeButton settingsButton;
    public LinearLayout candidateRow3;
    public PopupWindow popupWindow2;
    public View anchorView;
    public boolean composing;
    public int candidateIndex;
    public String pendingText;
    public Button actionButton;
    public boolean isSearching;
    public boolean keyboardVisible;
    public KeyboardStyler encryptionSettings;
    public KeyboardStyler dimens;
    public KeyboardSkin settingsStore;
    public HorizontalScrollView candidateScroller;
    public FrameLayout lastCandidateHolder;
    public final StringBuilder inputBuffer = new StringBuilder();
    public final TextBufferEditor bufferWriter = new TextBufferEditor(inputBuffer);
    public final StringBuilder correctionBuffer = new StringBuilder();
    public MessageCodec keyPressTracker = new MessageCodec(3);
    public BarcodeResultListener suggestionState = new BarcodeResultListener(0);
    public final StringBuilder wordBuffer2 = new StringBuilder();
    public final LinkedHashMap keyLabels = new LinkedHashMap<>();
    public final IdentityHashMap accentMap = new IdentityHashMap<>();
    public final BarcodeResultListener alphabetState = new BarcodeResultListener(11);
    public final StringBuilder scratchBuffer = new StringBuilder();
    public final TransliterationSettings settings = new TransliterationSettings();
    /**
     * One slot per mode index 0 to 3, so modeIndex must stay below 4.
     */
    public ImeViewHolder[] activeKeyViews = new ImeViewHolder[4];
    public String composingText = "";
    public boolean isAutoCapitalize;
    public String displayText;
    public final ExecutorService backgroundExecutor;
    public final ImeRepeatTask hidePreviewTask;

    public final void rebuildKeyboard() {
        // Nothing can be built before the keyboard frame exists.
        if (keyboardFrame == null) {
            return;
        }
        dismissPopup();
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
        clearPressState();
        clearKeyCache();
        // One cached keyboard per mode: letters, number pad, numbers/symbols, extra symbols.
        int modeIndex;
        if (!settings.reversedOutput) {
            modeIndex = 0;
        } else if (isAutoCapitalize) {
            modeIndex = 1;
        } else if (isSearching) {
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
            // new layout. Fields a layout lacks stay null; candidateRow3, for example, is set only
            // by the nine-key Pinyin branch.
            LinkedHashMap labels = keyLabels;
            labels.clear();
            accentMap.clear();
            actionButton = null;
            languageButton = null;
            enterButton = null;
            candidateRow3 = null;
            if (settings.reversedOutput) {
                if (isAutoCapitalize) {
                    LinearLayout row0 = createRowLayout();
                    row0.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                    LinearLayout span = createGroupLayout();
                    for (final String symbol : new String[]{"+", "\u2212", "\u00d7", "\u00f7"}) {
                        AutoSizeButton button = createButton(symbol);
                        dimens.styleSmallButton(button);
                        button.setContentDescription("Insert " + symbol);
                        button.setOnClickListener(new KeyActionListener(this, symbol, 1));
                        span.addView(button, defaultRowParams());
                    }
                    // The three columns share the row by weight 1.12 : 4.4 : 1.12, keeping the
                    // digit grid centred.
                    row0.addView(span, keyLayoutParams(174, 1.12f));
                    LinearLayout keyPadContainer = createGroupLayout();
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
                        keyPadContainer.addView(keyRow, defaultRowParams());
                    }
                    row0.addView(keyPadContainer, keyLayoutParams(174, 4.4f));
                    LinearLayout rightActionGroup = createGroupLayout();
                    AutoSizeButton percentButton = createButton("%");
                    dimens.styleSmallButton(percentButton);
                    percentButton.setOnClickListener(new ActionClickListener(this, 8));
                    rightActionGroup.addView(percentButton, defaultRowParams());
                    AutoSizeButton spaceButton = createButton("\u2423");
                    dimens.styleSmallButton(spaceButton);
                    spaceButton.setContentDescription("Space");
                    spaceButton.setOnClickListener(new ActionClickListener(this, 9));
                    rightActionGroup.addView(spaceButton, defaultRowParams());
                    AutoSizeButton backspaceButton = createButton("\u232b");
                    dimens.styleSmallButton(backspaceButton);
                    backspaceButton.setContentDescription("Delete number or previous character");
                    setupDeleteKey(backspaceButton);
                    rightActionGroup.addView(backspaceButton, defaultRowParams());
                    row0.addView(rightActionGroup, keyLayoutParams(174, 1.12f));
                    bodyLayout.addView(row0);
                } else if (isSearching) {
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
                        row.addView(button, weightedKeyParams(48, 1f));
                    }
                    // Only the fourth row gets a delete key.
                    if (r == 3) {
                        AutoSizeButton backspaceButton = createButton("\u232b");
                        dimens.styleSmallButton(backspaceButton);
                        backspaceButton.setContentDescription("Delete Zhuyin symbol or previous character");
                        setupDeleteKey(backspaceButton);
                        row.addView(backspaceButton, weightedKeyParams(48, 1.2f));
                    }
                    bodyLayout.addView(row);
                }
            } else if (settings.transliterateEnabled && isPinyinAvailable()) {
                LinearLayout row0 = createRowLayout();
                row0.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                candidateRow3 = createGroupLayout();
                candidateRow3.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                // The candidate bar is reset to empty before it is first drawn.
                displayText = "";
                updateCandidateBar();
                ScrollView body = new ScrollView(this);
                body.setFillViewport(true);
                body.setVerticalScrollBarEnabled(false);
                body.setHorizontalScrollBarEnabled(false);
                body.addView(candidateRow3, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                row0.addView(body, keyLayoutParams(192, 0.82f));
                String[][] pinyinRows = {
                        {settings.transliterateOutput ? "\u8a5e \u2019" : "\u8bcd \u2019", "abc", "def"},
                        {"ghi", "jkl", "mno"},
                        {"pqrs", "tuv", "wxyz"}
                };
                // Keys are numbered 1 to 9 in reading order, and each key sends its digit rather
                // than its letters. Key 1 is the one labelled with a word and an apostrophe, so it
                // is kept on one line.
                int numericKey = 1;
                LinearLayout keyPad = createGroupLayout();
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
                    keyPad.addView(keyRow, defaultRowParams());
                }
                row0.addView(keyPad, keyLayoutParams(192, 3.55f));
                LinearLayout rightActionGroup = createGroupLayout();
                AutoSizeButton backspaceButton = createButton("\u232b");
                dimens.styleSmallButton(backspaceButton);
                backspaceButton.setContentDescription("Delete nine-key Pinyin digit or previous character");
                setupDeleteKey(backspaceButton);
                rightActionGroup.addView(backspaceButton, defaultRowParams());
                languageButton = createLanguageButton();
                rightActionGroup.addView(languageButton, defaultRowParams());
                AutoSizeButton symbolButton = createButton("123");
                dimens.styleButton(symbolButton);
                symbolButton.setContentDescription("Show number keypad");
                symbolButton.setOnClickListener(new ActionClickListener(this, 27));
                rightActionGroup.addView(symbolButton, defaultRowParams());
                row0.addView(rightActionGroup, keyLayoutParams(192, 0.88f));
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
                    row2.addView(next, weightedKeyParams(58, 1.42f));
                } else {
                    AutoSizeButton shift = createButton("\u21e7");
                    actionButton = shift;
                    setupShiftButton(shift);
                    shift.setOnClickListener(new ActionClickListener(this, 20));
                    // These one-element arrays let the touch listener, the deferred action and the
                    // detach listener share mutable flags; each gets the same instances.
                    boolean[] tracking = new boolean[]{false};
                    boolean[] entered = new boolean[]{false};
                    DeferredAction activate = new DeferredAction(this, tracking, shift, 0);
                    final int touchSlop = ViewConfiguration.get(this).getScaledTouchSlop();
                    shift.setOnTouchListener(new KeyTouchListener(this, activate, tracking, entered, touchSlop));
                    shift.addOnAttachStateChangeListener(new ViewDetachListener(this, activate, entered));
                    row2.addView(shift, weightedKeyParams(58, 1.42f));
                }
                // Each button shows the cased letter, while keyLabels keeps the base letter for
                // that button.
                for (final char letter : rows[2].toCharArray()) {
                    AutoSizeButton button = makeKeyButton(applyCase(letter));
                    labels.put(button, letter);
                    button.setOnClickListener(new KeyClickListener(this, button, letter, 0));
                    setAccentLongPress(button, String.valueOf(letter), false);
                    row2.addView(button, weightedKeyParams(58, 1f));
                }
                AutoSizeButton backspaceButton = createButton("\u232b");
                setupDeleteKey(backspaceButton);
                dimens.styleSmallButton(backspaceButton);
                row2.addView(backspaceButton, weightedKeyParams(58, 1.42f));
                bodyLayout.addView(row2);
            }
            String symbolLabel = "123";
            if (settings.reversedOutput) {
                if (isAutoCapitalize) {
                    LinearLayout spanRow = createRowLayout();
                    spanRow.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                    AutoSizeButton numberToggleButton = createButton("ABC");
                    dimens.styleButton(numberToggleButton);
                    numberToggleButton.setContentDescription("Return to the previous language keyboard");
                    numberToggleButton.setOnClickListener(new ActionClickListener(this, 23));
                    spanRow.addView(numberToggleButton, weightedKeyParams(58, 1.12f));
                    spanRow.addView(addKeyButton("="), weightedKeyParams(58, 0.78f));
                    spanRow.addView(addKeyButton(","), weightedKeyParams(58, 0.6866667f));
                    View zeroKey = makeKeyButton("0");
                    zeroKey.setOnClickListener(new ActionClickListener(this, 24));
                    spanRow.addView(zeroKey, weightedKeyParams(58, 1.4666667f));
                    spanRow.addView(addKeyButton("."), weightedKeyParams(58, 0.6866667f));
                    spanRow.addView(languageButton = createLanguageButton(), weightedKeyParams(58, 0.78f));
                    addSettingsButton(spanRow, 1.12f);
                    bodyLayout.addView(spanRow);
                } else {
                    LinearLayout symbolRow = createRowLayout();
                    symbolRow.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                    AutoSizeButton alphaButton = createButton("ABC");
                    dimens.styleButton(alphaButton);
                    alphaButton.setContentDescription("Return to the previous language keyboard");
                    alphaButton.setOnClickListener(new ActionClickListener(this, 21));
                    symbolRow.addView(alphaButton, weightedKeyParams(58, 0.98f));
                    symbolRow.addView(addKeyButton(","), weightedKeyParams(58, 0.55f));
                    String languageLabel = settings.transliterateEnabled ? (settings.sortedOutput ? "\u6ce8\u97f3" : "\u62fc\u97f3") : settings.secondaryLocale.displayName;
                    AutoSizeButton languageButton2 = makeKeyButton(languageLabel);
                    dimens.styleButton(languageButton2);
                    languageButton2.setOnClickListener(new ActionClickListener(this, 22));
                    symbolRow.addView(languageButton2, weightedKeyParams(58, 3.78f));
                    symbolRow.addView(addKeyButton("."), weightedKeyParams(58, 0.55f));
                    symbolRow.addView(languageButton = createLanguageButton(), weightedKeyParams(58, 0.72f));
                    addSettingsButton(symbolRow, 1.18f);
                    bodyLayout.addView(symbolRow);
                }
            } else {
                LinearLayout row3 = createRowLayout();
                // True only for the nine-key Pinyin layout, the same condition as the branch
                // above. That layout's right column already holds the language key, so this row
                // drops the separate symbol and language keys.
                boolean rightToLeftSpaceRow = settings.transliterateEnabled && !settings.sortedOutput && isPinyinAvailable();
                if (rightToLeftSpaceRow) {
                    row3.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                }
                AutoSizeButton symbolButton = createButton(rightToLeftSpaceRow ? "!?#" : symbolLabel);
                dimens.styleButton(symbolButton);
                dimens.applyHighlight(symbolButton, false, 28);
                symbolButton.setOnClickListener(new ImeModeClickListener(this, rightToLeftSpaceRow));
                row3.addView(symbolButton, weightedKeyParams(58, rightToLeftSpaceRow ? 0.82f : 1.18f));
                if (!rightToLeftSpaceRow) {
                    row3.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                    symbolButton.setContentDescription("Show number keypad");
                    AutoSizeButton moreSymbolButton = createButton("!?#");
                    dimens.styleButton(moreSymbolButton);
                    moreSymbolButton.setContentDescription("Show common symbols");
                    moreSymbolButton.setOnClickListener(new ActionClickListener(this, 10));
                    row3.addView(moreSymbolButton, weightedKeyParams(58, 0.95f));
                }
                String comma = settings.transliterateEnabled ? "\uff0c" : settings.secondaryLocale.commaKey;
                AutoSizeButton commaButton = createButton(comma);
                dimens.styleSmallButton(commaButton);
                commaButton.setContentDescription("Comma");
                commaButton.setOnClickListener(new KeyActionListener(this, comma, 3));
                row3.addView(commaButton, weightedKeyParams(58, rightToLeftSpaceRow ? 1.1833333f : 0.68f));
                String languageLabel = settings.transliterateEnabled ? (settings.sortedOutput ? "\u6ce8\u97f3" : "\u62fc\u97f3") : settings.secondaryLocale.displayName;
                AutoSizeButton languageButton2 = makeKeyButton(languageLabel);
                dimens.styleButton(languageButton2);
                languageButton2.setOnClickListener(new ActionClickListener(this, 11));
                row3.addView(languageButton2, weightedKeyParams(58, rightToLeftSpaceRow ? 1.1833333f : 3.55f));
                String period = settings.transliterateEnabled ? "\u3002" : settings.secondaryLocale.periodKey;
                AutoSizeButton periodButton = createButton(period);
                dimens.styleSmallButton(periodButton);
                periodButton.setOnClickListener(new KeyActionListener(this, period, 4));
                row3.addView(periodButton, weightedKeyParams(58, !rightToLeftSpaceRow ? 0.72f : 1.1833333f));
                if (!rightToLeftSpaceRow) {
                    languageButton = createLanguageButton();
                    row3.addView(languageButton, weightedKeyParams(58, 0.72f));
                }
                addSettingsButton(row3, rightToLeftSpaceRow ? 0.88f : 1.18f);
                bodyLayout.addView(row3);
            }
            // The last row gets the bottom-row height; the rows above share the key area evenly.
            int lastRow = bodyLayout.getChildCount() - 1;
            int keyboardHeight = dimens.scaledSize(192);
            int normalHeight = dimens.scaledSize(58);
            // The number pad has only two rows, so the combined height is re-split: with 192 + 58
            // = 250 the bottom row gets 250 / 4 = 62 and the keypad row 188. The total stays 250
            // either way, matching the frame height set below.
            if (settings.reversedOutput && isAutoCapitalize) {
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
            labels.putAll(holder.keysByName);
            accents.clear();
            accents.putAll(holder.keysByView);
            // Every restored accent entry has its cached variants replaced with the shared empty
            // map, so nothing cached during this layout's last showing carries over.
            Iterator emptyAccent = accents.values().iterator();
            while (emptyAccent.hasNext()) {
                ((AccentInfo) emptyAccent.next()).cachedVariants = Collections.EMPTY_MAP;
            }
            service.actionButton = holder.shiftButton;
            service.languageButton = holder.symbolsButton;
            service.enterButton = holder.emojiButton;
            service.candidateRow3 = holder.suggestionBar;
            service.displayText = "";
            // Key labels are refreshed after keyLabels is restored. The candidate bar exists only
            // in the nine-key Pinyin layout.
            refreshKeyLabels();
            if (candidateRow3 != null) {
                updateCandidateBar();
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

    public final void dismissPopup2() {
        PopupWindow popup = popupWindow2;
        if (popup != null) {
            // This has to be worked out before anchorView is cleared just below.
            boolean dismissingLensAnchor = anchorView == settingsButton
                    && LensOverlayService.isActive;
            // Fields are cleared and the dismiss listener removed before dismissing. The listener
            // then does not fire for this call, and a nested call finds popupWindow2 null and does
            // nothing.
            popupWindow2 = null;
            anchorView = null;
            popup.setOnDismissListener(null);
            popup.dismiss();
            hideCandidateBar();
            if (dismissingLensAnchor) {
                LensOverlayService service = LensOverlayService.instance;
                if (service != null) {
                    // The lens service's work is posted to its own handler, not run on this
                    // thread.
                    service.handler.post(new DispatchRunnable2(service, false, 3));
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
            wordBuffer2.setLength(0);
            alphabetState.reset();
            wordBuffer2.append(newValue);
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
}
