package com.tortano.keyboard.ime;
import android.content.ClipboardManager;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.inputmethodservice.InputMethodService;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputConnection;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import unnamed.LocaleStrings;
import unnamed.KeyboardStyler;
import unnamed.TransliterationSettings;
import unnamed.PairingController;
import unnamed.CaretTextView;
import unnamed.UuidLabel;
import unnamed.TextSelection;
import unnamed.GroupStore;
import unnamed.ImeRepeatTask;
import unnamed.ShiftIconDrawable;
import unnamed.Attributes;
import unnamed.BarcodeResultListener;
import unnamed.ZhuyinPinyinConverter;
import unnamed.MessageCodec;
import unnamed.MinMaxOperator;
import unnamed.FeedbackBanner;
import unnamed.AutoSizeButton;
import unnamed.KeyboardSkin;

public class TortaNoImeService extends InputMethodService {

    public MessageCodec keyPressTracker = new MessageCodec(3);
    public long lastKeyTime;

    public final StringBuilder inputBuffer = new StringBuilder();

    public final TextSelection bufferWriter = new TextSelection(inputBuffer);

    public final TransliterationSettings settings = new TransliterationSettings();

    public String committedText;

    public final StringBuilder wordBuffer = new StringBuilder();

    public final StringBuilder wordBuffer2 = new StringBuilder();

    public final IdentityHashMap accentMap = new IdentityHashMap<>();

    public boolean autoCapitalize;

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

    public FeedbackBanner clipboardHistory;

    public String currentPhrase;
    public String currentSuggestion;
    public boolean expired;

    public final ImeRepeatTask dismissTask;

    public boolean handlingKey;

    public PairingController activeKeyHolder;

    public KeyboardStyler encryptionSettings;

    public AutoSizeButton spaceKey;

    public String lastCandidate;

    public SharedPreferences preferences;
    public CaretTextView composeView;
    public KeyboardStyler dimens;
    public boolean englishSuggestions;
    public boolean hapticEnabled;

    public ClipboardManager clipboardManager;
    public KeyboardSkin settingsStore;

    public UUID sessionId;
    public String pendingText;
    public String savedText;
    public boolean hasPendingUpdate;

    public final void updateInvitationButton() {
        // Nothing happens before the space key exists. Past this point activeKeyHolder must be
        // non-null.
        if (spaceKey == null) return;
        spaceKey.setTag(null);
        // The text autosizes from 9 to 12 sp in 1 sp steps (unit 2 is sp).
        spaceKey.setAutoSizeTextTypeUniformWithConfiguration(9, 12, 1, 2);

        String statusLine1 = activeKeyHolder.currentExpiryLabel();
        String durationLabel = getDurationLabel(statusLine1);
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
                ? LocaleStrings.stringFor(settings, "pair_short") + " " + durationLabel + "\ud83d\udc652"
                : "QR " + durationLabel;
        spaceKey.setText(labelWithDuration);

        spaceKey.setSingleLine(true);
        spaceKey.setMaxLines(1);
        spaceKey.setEllipsize(null);


        // Only an exact "dark" theme name selects the dark palette. Anything else, including null,
        // uses the light colours.
        final boolean dark = "dark".equals(((KeyboardSkin) dimens.theme).themeName);
        final int activeColor = ecdh
                ? (dark ? Color.rgb(88, 217, 153) : Color.rgb(0, 125, 73))
                : (dark ? Color.rgb(112, 186, 255) : Color.rgb(23, 105, 165));

        spaceKey.setTextColor(activeColor);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(((KeyboardSkin) dimens.theme).keyColor);
        bg.setCornerRadius(dimens.dpToPx(11));
        bg.setStroke(dimens.dpToPx(2), activeColor);
        spaceKey.setBackground(new InsetDrawable(bg, dimens.dpToPx(1)));

        // mutate() gives this drawable its own state, so the tint does not leak into other uses of
        // the same resource.
        final Drawable sendIcon = getDrawable(com.tortano.keyboard.demo.R.drawable.ic_pairing_send).mutate();
        sendIcon.setTint(dark ? Color.WHITE : activeColor);
        // Bounds must be set before setCompoundDrawablesRelative, which draws with the bounds
        // already on the drawable. The size here is a 12dp square.
        sendIcon.setBounds(0, 0, dimens.dpToPx(12), dimens.dpToPx(12));
        spaceKey.setCompoundDrawablesRelative(sendIcon, null, null, null);
        spaceKey.setCompoundDrawablePadding(dimens.dpToPx(3));
        spaceKey.setPadding(dimens.dpToPx(4), 0, dimens.dpToPx(4), 0);

        // This uses the unshortened duration label, not the one with "hr" applied above.
        spaceKey.setContentDescription(
                LocaleStrings.stringFor(settings, "invitation_button_desc",
                        getDurationLabel(activeKeyHolder.currentExpiryLabel())));

        refreshLayout();
    }

    public final void resetPairingState() {
        hasPendingUpdate = false;
        currentPhrase = "";
        currentSuggestion = "";
        sessionId = null;
        expired = false;
        // candidateScroll2 may still be null if the candidate views have not been built.
        if (candidateScroll2 != null) candidateScroll2.setVisibility(View.GONE);
    }

    public ScrollView candidateScroll2;

    public LinearLayout candidateRow3;
    public HorizontalScrollView candidateScroll3;

    public final TextView reuseOrCreateTextView(final int index, final boolean preferButton, final LinearLayout.LayoutParams params) {
        final View existing = candidateRow3.getChildAt(index);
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
        if (existing != null) candidateRow3.removeViewAt(index);
        final TextView tv = preferButton ? createButton("") : new TextView(this);
        // Only plain TextViews get the text role here, because buttons come from createButton.
        if (!preferButton) dimens.applyTextRole(tv);
        candidateRow3.addView(tv, index, params);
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
        final AutoSizeButton b = createButton((active ? "✓ " : "") + label);
        b.setSingleLine(true);
        b.setMaxLines(1);
        b.setEllipsize(TextUtils.TruncateAt.END);
        b.setIncludeFontPadding(false);
        b.setMinWidth(0);
        b.setMinimumWidth(0);
        // The text autosizes from 8 to 13 sp in 1 sp steps.
        b.setAutoSizeTextTypeUniformWithConfiguration(8, 13, 1, 2);
        dimens.applyHighlight(b, active, 12);
        b.setOnClickListener(listener);
        return b;
    }

    public final TextView createLabelView(final String text) {
        final TextView tv = new TextView(this);
        tv.setText(text);
        tv.setSingleLine(true);
        tv.setMaxLines(1);
        tv.setEllipsize(TextUtils.TruncateAt.END);
        tv.setAutoSizeTextTypeUniformWithConfiguration(9, 13, 1, 2);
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
        final LinearLayout layout = new LinearLayout((TortaNoImeService) dimens.service);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        return layout;
    }

    public final LinearLayout createSectionLayout(final String label) {
        final LinearLayout h = createColumn();
        h.setPadding(dimens.dpToPx(8), dimens.dpToPx(6), dimens.dpToPx(8), dimens.dpToPx(8));
        dimens.applyBackground(h, 6, 12);
        // -1 is MATCH_PARENT, so the label spans the section's full width.
        h.addView(createLabelView(label), new LinearLayout.LayoutParams(-1, dimens.scaledSize(32)));
        return h;
    }

    public final LinearLayout.LayoutParams fullWidthParams() {
        // Zero height with weight 1 makes this view take the remaining space in a vertical layout.
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, 0, 1.0F);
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
        final GroupStore loc = activeKeyHolder.groupStore;
        final UUID uuid = holder.uuid;
        final String shortId = loc.shortLabel(uuid);
        final String rawTs = loc.getUiStatus(uuid);
        final boolean isPaired = ((SharedPreferences) loc.pairingRepo.prefs).contains(uuid.toString());
        // For an unpaired group, the raw status is appended unchanged.
        if (!isPaired) return shortId + rawTs;
        // Digits and slashes are stripped so the raw status cannot clash with the appended 1/2 or
        // 2/2 marker.
        final String cleaned = rawTs.replaceAll("[0-9/]", "");
        String progress = "";
        if (((SharedPreferences) activeKeyHolder.groupStore.pairingRepo.prefs).contains(uuid.toString())) {
            final String status = activeKeyHolder.groupStore.getUiStatus(uuid);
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
        final String input = LocaleStrings.normalize(wordBuffer.toString());
        // In sorted mode the input is treated as zhuyin and converted to pinyin first. An
        // apostrophe marks syllable separators.
        if (settings.transliterateEnabled && settings.sortedOutput) {
            final String pinyin = ZhuyinPinyinConverter.zhuyinToPinyin(input);
            if (pinyin.isEmpty()) return new String[0];
            if (pinyin.indexOf('\'') >= 0) return getDictionarySession().lookupWithSeparators(scriptCode(), pinyin, "");
            return getDictionarySession().lookup(scriptCode(), pinyin);
        }
        // Empty input yields no candidates on every path below.
        if (input.isEmpty()) return new String[0];
        if (settings.transliterateEnabled && !settings.sortedOutput && isEnglishMixedMode()) {
            if (input.indexOf('\'') >= 0) {
                return getDictionarySession().lookupWithSeparators(scriptCode(),
                        committedText.isEmpty() ? input : committedText, keyPressTracker.hintFor(input));
            }
            return committedText.isEmpty() ? getDictionarySession().lookupMixed(scriptCode(), input)
                    : getDictionarySession().lookup(scriptCode(), committedText);
        }
        if (input.indexOf('\'') >= 0) {
            return getDictionarySession().lookupWithSeparators(scriptCode(), input, keyPressTracker.hintFor(input));
        }
        return getDictionarySession().lookup(scriptCode(), input);
    }
}
