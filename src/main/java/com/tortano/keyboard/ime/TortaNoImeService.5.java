package com.tortano.keyboard.ime;

import android.content.ClipboardManager;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.inputmethodservice.InputMethodService;
import android.media.AudioManager;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputConnection;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tortano.keyboard.lens.LensOverlayService;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import unnamed.MultiClickListener;
import unnamed.DispatchTask;
import unnamed.PairingClickListener;
import unnamed.LocaleStrings;
import unnamed.KeyboardStyler;
import unnamed.TransliterationSettings;
import unnamed.TextCode;
import unnamed.IdentityRecord;
import unnamed.PairingController;
import unnamed.ApostropheWords;
import unnamed.UuidLabel;
import unnamed.TextSelection;
import unnamed.GroupStore;
import unnamed.ImeRepeatTask;
import unnamed.LensTextSizeListener;
import unnamed.ActionClickListener;
import unnamed.BarcodeResultListener;
import unnamed.MinMaxOperator;
import unnamed.ImeActionTask;
import unnamed.IntActionListener;
import unnamed.KeyActionListener;
import unnamed.AutoSizeButton;
import unnamed.KeyboardLanguage;
import unnamed.SettingToggleListener;
import unnamed.KeyboardSkin;

/**
 * Input method service of the keyboard.
 */
public class TortaNoImeService extends InputMethodService {

    public LinearLayout bodyLayout;
    public int bottomInset;
    public LinearLayout bottomRow;
    public boolean swapRowOne;
    public AutoSizeButton actionButton;
    public AutoSizeButton activeButton;
    public boolean submitMode;
    public AutoSizeButton settingsButton;
    public LinearLayout candidateRow;
    public PopupWindow popupWindow;
    public View anchorView;
    public AudioManager audioManager;
    public ClipboardManager clipboardManager;
    public boolean autoCapitalize;
    public int modeIndex;
    public String currentSuggestion;
    public String lastBarcode;
    public Button actionKey;
    public PairingController activeKeyHolder;
    public KeyboardStyler encryptionSettings;
    public KeyboardStyler dimens;
    public boolean selectionsExist;

    // ── Input buffers ──

    /** Text being typed but not yet committed. */
    public final StringBuilder inputBuffer = new StringBuilder();

    /**
     * Selection offsets from this writer index into inputBuffer, which it shares.
     */
    public final TextSelection bufferWriter = new TextSelection(inputBuffer);

    public final StringBuilder wordBuffer = new StringBuilder();

    /** Word currently being typed in the secondary language. */
    public final StringBuilder wordBuffer2 = new StringBuilder();

    public final LinkedHashMap keyLabels = new LinkedHashMap<>();

    public final IdentityHashMap accentMap = new IdentityHashMap<>();

    public final BarcodeResultListener alphabetState = new BarcodeResultListener(11);

    /** Snapshot of user settings shared by input handlers and view builders. */
    public final TransliterationSettings settings = new TransliterationSettings();

    /** Access-ordered map, usable as a small LRU cache. */
    public final LinkedHashMap recentEntries = new LinkedHashMap<>(4, 0.75F, true);

    public final TextCode textCode;
    public String pendingText;
    public String clipboardText;
    public long lastKeyTime;
    public final ImeRepeatTask hidePreviewTask;
    public boolean inputStarted;
    public boolean hapticEnabled;
    public final ImeRepeatTask dismissTask;

    public final void showSettingsPanel() {
        if (settingsButton == null) {
            return;
        }
        TransliterationSettings settings = this.settings;
        LinearLayout panel = createPanel(LocaleStrings.get(settings, "keyboard_size", new Object[0]));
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
                AutoSizeButton btn = createOptionButton(scaleLabels[i], dimens.scalePercent == scale,
                        new IntActionListener(this, scale, 1));
                sizeRow.addView(btn, weightedParams(42, 1.0F));
            }
            panel.addView(sizeRow, new LinearLayout.LayoutParams(-1, dimens.scaledSize(42)));

            //add sound and vibration toggles
            LinearLayout effectRow = createRowLayout();
            {
                AutoSizeButton soundBtn = createOptionButton(LocaleStrings.get(settings, "key_sound"), inputStarted, null);
                soundBtn.setOnClickListener(new SettingToggleListener(this, soundBtn, 0));
                effectRow.addView(soundBtn, weightedParams(42, 1.0F));
                AutoSizeButton vibBtn = createOptionButton(LocaleStrings.get(settings, "key_vibration"), hapticEnabled, null);
                vibBtn.setOnClickListener(new SettingToggleListener(this, vibBtn, 1));
                effectRow.addView(vibBtn, weightedParams(42, 1.0F));
                panel.addView(effectRow, new LinearLayout.LayoutParams(-1, dimens.scaledSize(42)));
            }

            //add a button to select the day/night mode
            panel.addView(createLabel(LocaleStrings.get(settings, "display_mode")),
                    new LinearLayout.LayoutParams(-1, dimens.scaledSize(36)));
            LinearLayout themeRow = createRowLayout();
            String currentTheme = LocaleStrings.themeMode(this);
            String[] modes = {"system", "light", "dark"};
            String[] themeLabels = {LocaleStrings.get(settings, "system"), LocaleStrings.get(settings, "light"),
                    LocaleStrings.get(settings, "dark")};

            // Add a theme selection button for each mode.
            for (int i = 0; i < 3; i++) {
                String mode = modes[i];
                AutoSizeButton btn = createOptionButton(themeLabels[i], mode.equals(currentTheme),
                        new KeyActionListener(this, mode, 5));
                themeRow.addView(btn, weightedParams(42, 1.0F));
            }
            panel.addView(themeRow, new LinearLayout.LayoutParams(-1, dimens.scaledSize(42)));

            // Add a font-size slider for the lens overlay.
            int current = LensOverlayService.textSizeFor(this);
            TextView label = createLabel(LocaleStrings.get(settings, "lens_words_size", current));
            panel.addView(label, new LinearLayout.LayoutParams(-1, dimens.scaledSize(34)));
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
            panel.addView(seek, new LinearLayout.LayoutParams(-1, dimens.scaledSize(42)));
            AutoSizeButton appButton = createOptionButton(LocaleStrings.get(settings, "open_app_settings"), false,
                    new ActionClickListener(this, 12));
            panel.addView(appButton, new LinearLayout.LayoutParams(-1, dimens.scaledSize(44)));
        }
        // Cap the panel width at 360dp or the screen width less a margin.
        int width = Math.min(dimens.dpToPx(360), getResources().getDisplayMetrics().widthPixels - dimens.dpToPx(16));
        showPopup(panel, settingsButton, width, -2);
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
            resetComposing(false);
            if (s.upperCaseOutput) {
                boolean savedTransliterate = s.savedTransliterateEnabled;
                boolean savedVariant = s.savedTransliterateVariant;
                boolean savedStyle = s.savedTransliterateStyle;
                boolean savedOption = s.savedTransliterateOption;
                KeyboardLanguage savedLocale = s.savedSecondaryLocale;
                // The flag is cleared first so the next press saves the restored language again
                // rather than reusing this state.
                s.upperCaseOutput = false;
                if (savedTransliterate) {
                    s.transliterateEnabled = true;
                    s.transliterateVariant = savedVariant;
                    s.transliterateStyle = savedStyle;
                    s.transliterateOption = savedOption;
                    // Shift, caps lock and the alternate layer are reset so they do not carry over
                    // into the restored layout.
                    s.shiftOn = false;
                    s.capsLockOn = false;
                    s.altLayerOn = false;
                } else {
                    s.transliterateEnabled = false;
                    s.secondaryLocale = savedLocale;
                    s.shiftOn = false;
                    s.capsLockOn = false;
                    s.altLayerOn = false;
                }
                rebuildLayout();
                refreshKeys();
                refreshCandidates();
                refreshStatus();
                refreshToolbar();
            }
            return;
        }
        if (isEnglish) {
            showLanguageMenu(anchor);
            return;
        }
        // Composing text and candidates are cleared before the language changes, so nothing typed
        // under the old layout is committed under the new one.
        resetComposing(false);
        clearCandidateView();
        boolean wasTransliterating = s.transliterateEnabled;
        // Only a non-English or transliterating layout is saved. This way English is never stored
        // as the language to return to.
        boolean layoutChanges = wasTransliterating || s.secondaryLocale != english;
        if (layoutChanges) {
            // Remember the current language so the next toggle can restore it.
            s.savedTransliterateEnabled = wasTransliterating;
            s.savedTransliterateVariant = s.transliterateVariant;
            s.savedTransliterateStyle = s.transliterateStyle;
            s.savedTransliterateOption = s.transliterateOption;
            s.savedSecondaryLocale = s.secondaryLocale;
            s.upperCaseOutput = true;
        }
        s.transliterateEnabled = false;
        s.secondaryLocale = english;
        s.shiftOn = false;
        s.capsLockOn = false;
        s.altLayerOn = false;
        // The flag is derived from what was saved, so it is set exactly when a non-English layout
        // is waiting to be restored.
        s.upperCaseOutput = s.savedTransliterateEnabled || s.savedSecondaryLocale != english;
        if (layoutChanges) {
            rebuildLayout();
        }
        refreshKeys();
        refreshCandidates();
        refreshStatus();
        refreshToolbar();
    }

    public final void showLanguageMenu(View anchor) {
        clearCandidateView();
        // The menu is at most 390dp high or 58 % of the screen height, whichever is smaller. For
        // example, a 2000 px screen at density 3 gives min(1170, 1160) = 1160 px.
        int menuHeight = Math.min(dimens.dpToPx(390), Math.round(getResources().getDisplayMetrics().heightPixels * 0.58f));
        int width = Math.min(dimens.dpToPx(310), getResources().getDisplayMetrics().widthPixels - dimens.dpToPx(16));
        LinearLayout panel = createPanel(LocaleStrings.get(settings, "choose_language", new Object[0]));
        LinearLayout menu = createColumnLayout();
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
        scroll.addView(menu, new FrameLayout.LayoutParams(-1, -2));
        // The scroll area gets the menu height less the title and padding, but never less than
        // 190dp, so a short screen still shows a usable list.
        panel.addView(scroll, new LinearLayout.LayoutParams(-1,
                Math.max(dimens.dpToPx(190), menuHeight - dimens.scaledSize(32) - dimens.dpToPx(14))));
        showPopup(panel, anchor, width, menuHeight);
    }

    public final boolean canShowSuggestions() {
        // clipboardText must not be null here. Suggestions also need empty buffers, a non-compact
        // mode and a non-password field.
        return !clipboardText.isEmpty()
                && !encryptionSettings.compact
                && inputBuffer.length() == 0
                && wordBuffer.length() == 0
                && wordBuffer2.length() == 0
                && !isPasswordField(getCurrentInputEditorInfo());
    }

    public final void showPairingPanel(int page) {
        if (activeButton == null || bottomRow == null) return;
        // Get list of all pairable keys
        UuidLabel selectedKey = activeKeyHolder.store.getSelectedSummary(activeKeyHolder.activeKeysExist());
        ArrayList<UuidLabel> records = activeKeyHolder.store.listSorted(activeKeyHolder.activeKeysExist());

        // Put the selected key first, then prefer a key whose colour differs
        // from the one placed before it.
        ArrayList<UuidLabel> sourceRecords = new ArrayList<>(records);
        ArrayList<UuidLabel> displayOrder = new ArrayList<>(records.size());
        if (selectedKey != null) {
            for (int i = 0; i < sourceRecords.size(); i++) {
                if (selectedKey.id.equals(sourceRecords.get(i).id)) {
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
                int lastColor = displayOrder.get(displayOrder.size() - 1).color;
                for (int i = 0; i < sourceRecords.size(); i++) {
                    if (sourceRecords.get(i).color != lastColor) {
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
        LinearLayout col = createColumnLayout();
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
        int slotLimit = activeKeyHolder.activeKeysExist() ? 1 : 3;
        {
            String storage = displayOrder.size() > slotLimit ? localized("stored_count", Integer.valueOf(displayOrder.size()))
                    : displayOrder.size() + "/" + slotLimit + " " + localized("free");
            header.setText(localized("pair_keys") + " · " + (activeKeyHolder.activeKeysExist() ? "ECDH" : "QR") + " · "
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
            int colorIndex = key.color;
            String fullName = key.name;
            UUID id = key.id;
            LinearLayout row = createRowLayout();
            GroupStore store = activeKeyHolder.store;
            String status = store.getUiStatus(id);
            boolean selected = selectedKey != null && selectedKey.id.equals(id);
            boolean isActive = selected && ((SharedPreferences) store.prefs.primary).contains(id.toString());
            GroupStore checkStore = activeKeyHolder.store;
            boolean awaiting = selected && ((SharedPreferences) checkStore.prefs.primary).contains(id.toString());
            //build the label for the button connected to this key
            String rowLabel = key.prefix + describeKey(key) + (awaiting ? " ✓" : "");
            GroupStore statusStore = activeKeyHolder.store;
            String rowStatus = statusStore.getUiStatus(id);
            BarcodeResultListener prefs = statusStore.prefs;
            String rowSub;
            // Checks run in priority order. An expired status wins, and keys missing from the
            // primary prefs only show whether they are selected. A status that is or ends with 🤝
            // counts as completed.
            if ("🚨".equals(rowStatus)) {
                rowSub = localized("expired");
            } else if (!((SharedPreferences) prefs.primary).contains(id.toString())) {
                if (selected) rowSub = "✓ " + localized("active");
                else rowSub = localized("tap_to_select");
            } else if (!"🤝".equals(rowStatus) && !rowStatus.endsWith("🤝")) {
                if (((SharedPreferences) prefs.primary).contains(id.toString())) {
                    // Role 1 is the side that sends the invitation, so its texts follow the invite
                    // flow. The other role finishes or accepts.
                    if (key.role == 1) {
                        if ("⏰".equals(rowStatus))
                            rowSub = localized("send_invitation");
                        else if ("✅".equals(rowStatus))
                            rowSub = localized("send_confirmed");
                        else
                            rowSub = localized("waiting_completion");
                    } else if ("🔐".equals(rowStatus)) rowSub = localized("finish_pairing");
                    else rowSub = localized("send_accepted");
                } else {
                    rowSub = localized("completed");
                }
            } else {
                rowSub = localized("completed");
            }
            AutoSizeButton select = createColoredButton(rowLabel + "  •  " + rowSub, 13, contrastColorFor(colorIndex), colorIndex);
            select.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
            select.setPadding(dimens.dpToPx(9), 0, dimens.dpToPx(5), 0);
            styleButton(select, 10, 13);
            select.setContentDescription(new StringBuilder(fullName).append(", status ").append(status)
                    .append(isActive ? ", " + localized("active") : "").append(", ").append(rowSub).toString());
            select.setOnClickListener(new PairingClickListener(this, key, 0));
            row.addView(select, weightedParams(34, 3.25F));

            {
                AutoSizeButton delete = createButton(localized("delete"));
                delete.setTextColor(Color.rgb(194, 35, 45));
                styleButton(delete, 9, 12);
                delete.setContentDescription(localized("delete") + " " + fullName);
                delete.setOnClickListener(new MultiClickListener(this, key, currentPage));
                row.addView(delete, weightedParams(34, 1.0F));
            }
            col.addView(row);
        }
        if (displayOrder.isEmpty()) {
            TextView empty = new TextView(this);
            empty.setText(localized("empty"));
            empty.setTextSize(13);
            empty.setTextColor(((KeyboardSkin) dimens.theme).secondaryTextColor);
            empty.setGravity(Gravity.CENTER);
            col.addView(empty, new LinearLayout.LayoutParams(-1, dimens.dpToPx(38)));
        }

        if (totalPages > 1) {
            LinearLayout pages = createRowLayout();
            AutoSizeButton previous = createButton("‹ " + localized("previous"));
            styleButton(previous, 9, 12);
            // The previous and next buttons get the page shown now, and each is disabled at its
            // end of the range.
            previous.setEnabled(currentPage > 0);
            previous.setOnClickListener(new IntActionListener(this, currentPage, 2));
            pages.addView(previous, weightedParams(32, 1.0F));
            AutoSizeButton next = createButton(localized("next") + " ›");
            styleButton(next, 9, 12);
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
                if (displayOrder.size() >= slotLimit) text = localized("storage_full");
                else text = localized("free_key_limit", Integer.valueOf(slotLimit));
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
            notice.setText(LocaleStrings.lookup(settings, "notice"));
            notice.setTextColor(((KeyboardSkin) dimens.theme).secondaryTextColor);
            notice.setTextSize(12);
            col.addView(notice, new LinearLayout.LayoutParams(-1, -2));
        }

        {
            AutoSizeButton website = createColoredButton(LocaleStrings.lookup(settings, "more"), 14,
                    contrastColorFor(((KeyboardSkin) dimens.theme).accentColor),
                    ((KeyboardSkin) dimens.theme).accentColor);
            styleButton(website, 9, 14);
            website.setContentDescription(LocaleStrings.lookup(settings, "website").concat(" keypad.example"));
            website.setOnClickListener(new ActionClickListener(this, 16));
            col.addView(website, new LinearLayout.LayoutParams(-1, dimens.dpToPx(48)));
        }
        // The pairing panel spans the screen width less 8dp, regardless of content.
        int width = getResources().getDisplayMetrics().widthPixels - dimens.dpToPx(8);
        showPopup(col, activeButton, width, -2);
    }

    /** Whether the word being typed ends the text before the cursor. */
    public final boolean isWordBeforeCursor() {
        String word = wordBuffer2.toString();
        if (!encryptionSettings.compact) {
            // Inside a word, with a word character right after the selection, the typed word does
            // not count as ending there.
            if (isAtWordCharacter()) return false;
            TextSelection writer = bufferWriter;
            // In this mode the local buffer is checked, using only the text before the selection
            // start.
            if (ApostropheWords.endsWithWord(((StringBuilder) writer.buffer).subSequence(0, writer.minSelectionOffset()), word)) {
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
        UUID id = key.id;
        PairingController controller = activeKeyHolder;
        String mode;
        // The mode label depends only on whether active keys exist.
        if (!controller.activeKeysExist()) {
            mode = "Shared Key QR";
        } else {
            controller.store.getSelectedSummary(true);
            mode = "Private Pairing";
        }
        showFeedback(mode
                + " · " + key.name + " · " + key.icon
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
    public final Map getSuggestions2() {
        TransliterationSettings s = settings;
        if (s.transliterateEnabled
                || s.secondaryLocale == KeyboardLanguage.KOREAN) {
            return Collections.EMPTY_MAP;
        }

        // Empty unless the word has at least three letters, the primary string of alphabetState
        // starts with it, and there is a table of alternatives for every position. Transliteration
        // and Korean always get an empty map.
        String input = wordBuffer2.toString()
                .toLowerCase(Locale.forLanguageTag(s.secondaryLocale.code));
        final double maxDistance = 0.65;
        final int maxMismatches = 2;
        final Double penalty = 0.0;
        BarcodeResultListener l = alphabetState;
        ArrayList alphabet = (ArrayList) l.secondary;
        if (input.length() < 3
                || !((String) l.primary).startsWith(input)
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
            if (end < buffer.length() && isWordCharacter(Character.codePointAt(buffer, writer.maxSelectionOffset()))) {
                return true;
            }
        }
        return false;
    }
}
