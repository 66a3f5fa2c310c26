/*
 * Drives the input method end to end under Robolectric. Each test starts a keyboard through
 * KeyboardHost, works its key views with taps, synthetic touches or long clicks, and then checks
 * the host field's text or the service's own state. Static helpers build touch sequences, read and
 * press entries of the open popup panel, pick a language through a long press, and measure key
 * colour and height. The other test classes reuse plain, turn, popupText and popupButton.
 * Robolectric runs the main looper only when told to, so steps that post work (holds, long
 * presses, configuration changes) are followed by idling the looper before anything is read.
 */
package com.tortano.keyboard.ime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import unnamed.KeyboardLanguage;

/** The keyboard's jobs, each pressing keys through the service's key views and reading the field. */
@RunWith(RobolectricTestRunner.class)
public class KeyboardJobsTest {

    /**
     * Sets the encryption_off_v2 preference to true before starting. Tests that only check typed
     * text use this; copiedPlainTextShowsItsPreview, the pairing tests and the Lens test call
     * start without it.
     */
    static KeyboardHost plain() {
        KeyboardHost.preference("encryption_off_v2", true);
        return KeyboardHost.start();
    }

    static void touch(View key, int action) {
        // Down time and event time are both the current uptime, and the point is the key's centre,
        // so the view sees a touch inside its bounds. For a view that has never been laid out,
        // width and height are 0 and the point becomes (0, 0).
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, key.getWidth() / 2f, key.getHeight() / 2f, 0);
        key.dispatchTouchEvent(event);
        // MotionEvents come from a shared pool, so once recycled after dispatch this event must
        // not be touched again.
        event.recycle();
    }

    static void hold(View key, long millis) {
        touch(key, MotionEvent.ACTION_DOWN);
        // Advancing the looper clock by millis while the finger is down lets timed callbacks
        // posted on ACTION_DOWN fire. For example, the 700 ms hold in the delete test runs several
        // repeats before the release.
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
        touch(key, MotionEvent.ACTION_UP);
        // Runs whatever ACTION_UP posted, so the caller reads the field after the release has
        // taken effect.
        ShadowLooper.idleMainLooper();
    }

    /** The texts shown in the open popup panel. */
    static String popupText(KeyboardHost host) {
        // The panel is read straight from the service's menuPopup field; the assertion fails the
        // test when no panel is open.
        PopupWindow popup = host.ime.menuPopup;
        assertNotNull("a panel is open", popup);
        StringBuilder texts = new StringBuilder();
        // Every TextView under the panel counts, not just the buttons, and each text is followed
        // by '|'. Callers can then test one string with contains, e.g. a panel with "Key sound"
        // and "Dark" yields "Key sound|Dark|".
        for (View v : KeyboardHost.views(popup.getContentView(), v -> v instanceof TextView)) {
            texts.append(((TextView) v).getText()).append('|');
        }
        return texts.toString();
    }

    static View popupButton(KeyboardHost host, String label) {
        // Only clickable TextViews qualify, and the first one whose text contains label wins, so a
        // short label matches any longer button text containing it. When none matches, the error
        // message includes the whole panel text.
        for (View v : KeyboardHost.views(host.ime.menuPopup.getContentView(),
                v -> v instanceof TextView && v.hasOnClickListeners())) {
            if (((TextView) v).getText().toString().contains(label)) return v;
        }
        throw new AssertionError("no " + label + " in " + popupText(host));
    }

    static void chooseLanguage(KeyboardHost host, String row) {
        // Action key 19 is tried first, falling back to 18 when the host returns null for it.
        // Whichever is found must accept a long click, which opens the panel whose row is then
        // pressed by its language name.
        View language = host.action(19);
        if (language == null) language = host.action(18);
        assertTrue(language.performLongClick());
        // The panel appears through posted work, so the looper has to run before its rows can be
        // searched.
        ShadowLooper.idleMainLooper();
        host.press(popupButton(host, row));
    }

    static int keyColor(View key) {
        // A key background may be wrapped in an InsetDrawable. Unwrapping it reaches the
        // GradientDrawable whose default colour is compared; any other drawable type makes the
        // cast throw.
        android.graphics.drawable.Drawable background = key.getBackground();
        if (background instanceof android.graphics.drawable.InsetDrawable) {
            background = ((android.graphics.drawable.InsetDrawable) background).getDrawable();
        }
        return ((android.graphics.drawable.GradientDrawable) background).getColor().getDefaultColor();
    }

    /** The height of a letter key, laid out in the keyboard's window width. */
    static int keyHeight(KeyboardHost host) {
        // Measures the whole window at an exact 1080 px width with unbounded height, then lays it
        // out. This gives the key a real height that follows the size setting, instead of the zero
        // of a view that was never laid out.
        View root = host.ime.inputViewRoot.getRootView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        return host.letter('a').getHeight();
    }

    @Test
    public void appearsInTheFieldAndFollowsItsLifecycle() {
        KeyboardHost host = plain();
        assertTrue(host.ime.isInputViewShown());
        host.type("Hello");
        // Turning the device rebuilds the keyboard in the new orientation; typing goes on.
        turn(host);
        host.type(" you");
        assertEquals("Hello you", host.text());
        host.ime.hideWindow();
        assertFalse(host.ime.isInputViewShown());
        // Called after hideWindow with no assertion after it, so the test only requires teardown
        // to finish without throwing.
        host.ime.onDestroy();
    }

    static void turn(KeyboardHost host) {
        // Copies the current configuration so that only the orientation differs, and delivers it
        // the way the system does on rotation. Idling then runs any work the change posted before
        // typing resumes.
        android.content.res.Configuration turned = new android.content.res.Configuration(
                host.ime.getResources().getConfiguration());
        turned.orientation = android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        host.ime.onConfigurationChanged(turned);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    @Test
    public void typesLettersInTheLayoutsIncludingArabicAndHangul() {
        KeyboardHost host = plain();
        StringBuilder expected = new StringBuilder();
        // All languages are visited in declaration order in a single field, so expected grows with
        // each language's letters and the last assertion covers every switch in sequence.
        for (KeyboardLanguage language : KeyboardLanguage.values()) {
            chooseLanguage(host, language.displayName);
            // The first child of bodyLayout must take the language's direction: RTL when
            // rightToLeft is set, LTR otherwise.
            assertEquals(language.rightToLeft ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR,
                    host.ime.bodyLayout.getChildAt(0).getLayoutDirection());
            if (language == KeyboardLanguage.KOREAN) {
                // Jamo compose into one syllable; a hyphen ends it.
                host.type("\u314e\u314f\u3134-\u3131");
                expected.append("\ud55c-\u3131");
            } else {
                // The first two keys of the top row, in lower case; Arabic's ذ too.
                String letters = language.rows[0].substring(0, 2) + (language == KeyboardLanguage.ARABIC ? "\u0630" : "");
                host.type(letters);
                expected.append(letters);
            }
        }
        assertEquals(expected.toString(), host.text());
    }

    @Test
    public void shiftCapsLockAndAutoCapitalisation() {
        KeyboardHost host = plain();
        // An empty field starts a sentence: the first letter is upper case.
        host.press(host.letter('a'));
        // Comes out as lower-case 'b', because the automatic shift covers only the first letter.
        host.press(host.letter('b'));
        // A tap on action key 20 shifts only the next letter, giving 'C'.
        host.press(host.action(20));
        host.press(host.letter('c'));
        // A one-second hold on the same key is expected to lock upper case, so 'd' and 'e' both
        // come out capitals: "AbCDE".
        hold(host.action(20), 1000);
        host.press(host.letter('d'));
        host.press(host.letter('e'));
        assertEquals("AbCDE", host.text());
    }

    @Test
    public void deleteRepeatsWhileHeldAndClearsAfterThreeSeconds() {
        KeyboardHost host = plain();
        host.type("abcdefghij");
        // One tap deletes one character: 10 letters become 9.
        host.press(host.action(25));
        assertEquals("abcdefghi", host.text());
        // A 700 ms hold must remove at least two more characters and leave at least one, so 9
        // becomes anything from 1 to 7. The exact repeat rate is not pinned.
        hold(host.action(25), 700);
        String afterRepeat = host.text();
        assertTrue(afterRepeat, afterRepeat.length() < 8 && afterRepeat.length() > 0);
        host.type("klmnop");
        // After six more letters, a 3200 ms hold, past three seconds, must empty the field
        // completely.
        hold(host.action(25), 3200);
        assertEquals("", host.text());
    }

    @Test
    public void spaceEnterNumberPadAndSymbols() {
        KeyboardHost host = plain();
        host.type("a b\n1?");
        host.press(host.action(10));
        host.press(host.action(7));
        String more = "";
        // Takes the first clickable TextView whose label is a single non-letter, non-digit
        // character that host.label resolves to this same view. If none qualifies, more stays
        // empty and the final check runs without a symbol.
        for (View v : KeyboardHost.views(host.ime.bodyLayout, v -> v instanceof TextView && v.hasOnClickListeners())) {
            String label = ((TextView) v).getText().toString();
            if (label.length() == 1 && !Character.isLetterOrDigit(label.charAt(0)) && host.label(label) == v) {
                more = label;
                host.press(v);
                break;
            }
        }
        // The field starts empty, so the sentence-start shift may capitalise the first 'a'.
        // Folding "A" back to "a" keeps the comparison independent of that.
        assertEquals("a b\n1?" + more, host.text().replace("A", "a"));
    }

    @Test
    public void accentPopupAndKeyPreview() {
        KeyboardHost host = plain();
        chooseLanguage(host, "Français");
        View e = host.letter('e');
        touch(e, MotionEvent.ACTION_DOWN);
        // Pressing e down shows its preview popup. The case-blind comparison allows for the empty
        // field's sentence-start shift.
        assertTrue(((TextView) host.ime.keyPreviewPopup.getContentView()).getText().toString().equalsIgnoreCase("e"));
        // The finger stays down: the press turns into a long press instead of a tap.
        touch(e, MotionEvent.ACTION_CANCEL);
        assertTrue(e.performLongClick());
        ShadowLooper.idleMainLooper();
        // The field is empty, so the sentence start shifts the key and its variants.
        host.press(popupButton(host, "É"));
        assertEquals("É", host.text());
    }

    @Test
    public void switchesLanguagesAndTheChineseModes() {
        KeyboardHost host = plain();
        chooseLanguage(host, "Español");
        // Español becomes the secondary locale, and its layout must offer a ñ key.
        assertEquals(KeyboardLanguage.SPANISH, host.ime.settings.secondaryLocale);
        assertNotNull(host.letter('ñ'));
        // The simplified pinyin row turns transliteration on with output off; action key 4 then
        // turns output on.
        chooseLanguage(host, "中文（简体拼音）");
        assertTrue(host.ime.settings.transliterateEnabled);
        assertFalse(host.ime.settings.transliterateOutput);
        host.press(host.action(4));
        assertTrue(host.ime.settings.transliterateOutput);
        // Action key 3 must flip enabled from whatever it was before, so the check does not depend
        // on its default.
        boolean nineKey = host.ime.settings.enabled;
        host.press(host.action(3));
        assertEquals(!nineKey, host.ime.settings.enabled);
        chooseLanguage(host, "中文（正體注音）");
        // The zhuyin row is expected to turn sortedOutput on.
        assertTrue(host.ime.settings.sortedOutput);
        chooseLanguage(host, "Deutsch");
        // Deutsch turns transliteration off again, so 'z' reaches the field as typed; lower-casing
        // absorbs the sentence-start shift.
        assertFalse(host.ime.settings.transliterateEnabled);
        host.type("z");
        assertEquals("z", host.text().toLowerCase());
    }

    @Test
    public void copiedPlainTextShowsItsPreview() {
        // Started without plain, so the encryption_off_v2 preference is left unset here.
        KeyboardHost host = KeyboardHost.start();
        ClipboardManager clipboard = (ClipboardManager) host.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Setting the primary clip notifies the keyboard. After idling, exactly one TextView in
        // candidateStrip must show the copied text.
        clipboard.setPrimaryClip(ClipData.newPlainText("", "see you at noon"));
        ShadowLooper.idleMainLooper();
        java.util.List<View> preview = KeyboardHost.views(host.ime.candidateStrip, v -> v instanceof TextView
                && "see you at noon".equals(((TextView) v).getText().toString()));
        assertEquals(1, preview.size());
        // A tap puts it into the keyboard's message box (Enter would encrypt it into the field).
        host.press(preview.get(0));
        assertEquals("see you at noon", host.ime.composeView.getText().toString());
        // The tap fills composeView only; the host field must stay empty.
        assertEquals("", host.text());
    }

    @Test
    public void settingsPanelFeedbackBannerAndStatusLine() {
        KeyboardHost host = plain();
        // Action key 5 opens the settings panel.
        host.press(host.action(5));
        String panel = popupText(host);
        assertTrue(panel, panel.contains("Key sound"));
        // Each toggle is checked against its value before the press, so the check holds whatever
        // the default is. The stored boolean under keyboard_key_sound in murmurkeyboard_settings
        // must match the field.
        boolean sound = host.ime.keySoundEnabled;
        host.press(popupButton(host, "Key sound"));
        assertEquals(!sound, host.ime.keySoundEnabled);
        assertEquals(!sound, host.ime.getSharedPreferences("murmurkeyboard_settings", Context.MODE_PRIVATE)
                .getBoolean("keyboard_key_sound", true));
        String banner = host.ime.feedbackBanner.textView.getText().toString();
        // The banner confirms the change with the same leading mark the panel puts before an
        // enabled option (see the check after Enter).
        assertTrue(banner, banner.startsWith("\u2713"));
        // Set back on, the key sound stays on after Enter: the panel shows it and a key clicks.
        host.press(popupButton(host, "Key sound"));
        host.type("hi\n");
        host.press(host.action(5));
        assertTrue(popupText(host), popupText(host).contains("\u2713 Key sound"));
        // A one-element array lets the anonymous AudioManager subclass count calls, because an
        // inner class can capture only effectively final locals.
        int[] clicks = {0};
        host.ime.audioManager = new android.media.AudioManager(host.ime) {
            @Override
            public void playSoundEffect(int effect, float volume) {
                clicks[0]++;
            }
        };
        // A down followed by a cancel must produce exactly one playSoundEffect call.
        touch(host.letter('a'), MotionEvent.ACTION_DOWN);
        touch(host.letter('a'), MotionEvent.ACTION_CANCEL);
        assertEquals(1, clicks[0]);
        android.content.SharedPreferences saved = host.ime.getSharedPreferences("murmurkeyboard_settings", Context.MODE_PRIVATE);
        boolean vibration = host.ime.hapticEnabled;
        host.press(popupButton(host, "Key vibration"));
        assertEquals(!vibration, host.ime.hapticEnabled);
        assertEquals(!vibration, saved.getBoolean("keyboard_key_haptic", true));
        // The skin: system (light here) to dark recolours the keys.
        int lightKey = keyColor(host.letter('a'));
        host.press(popupButton(host, "Dark"));
        assertEquals("dark", saved.getString("keyboard_skin_v1", null));
        // Dark must change the key colour, and Light must restore exactly the colour measured
        // before.
        assertTrue(lightKey != keyColor(host.letter('a')));
        host.press(popupButton(host, "Light"));
        assertEquals(lightKey, keyColor(host.letter('a')));
        // The keyboard size scales the keys (their text keeps its size while it fits).
        int medium = keyHeight(host);
        host.press(popupButton(host, "Large"));
        assertTrue(keyHeight(host) > medium);
        assertEquals(100, saved.getInt("keyboard_size_percent", 0));
        chooseLanguage(host, "Italiano");
        // A language choice is also announced in the feedback banner.
        assertTrue(host.ime.feedbackBanner.textView.getText().toString().contains("Italiano"));
    }
}
