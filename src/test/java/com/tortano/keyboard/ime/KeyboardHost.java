package com.tortano.keyboard.ime;

import android.app.Activity;
import android.content.Context;
import android.inputmethodservice.InputMethodService;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import unnamed.ActionClickListener;
import unnamed.KeyClickListener;

/**
 * The host's part for the keyboard: a plain activity with one text field, the keyboard service
 * bound to it the way the system binds an input method, and key presses through the key views.
 */
public final class KeyboardHost {
    public final Activity activity;
    public final EditText field;
    public final TortaNoImeService ime;
    public final View inputView;

    private KeyboardHost(Activity activity, EditText field, TortaNoImeService ime, View inputView) {
        this.activity = activity;
        this.field = field;
        this.ime = ime;
        this.inputView = inputView;
    }

    /** Sets a keyboard preference before the service starts (what earlier use of the keyboard left). */
    public static void preference(String key, Object value) {
        android.content.SharedPreferences.Editor editor = org.robolectric.RuntimeEnvironment.getApplication()
                .getSharedPreferences("murmurkeyboard_settings", Context.MODE_PRIVATE).edit();
        if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
        else if (value instanceof Integer) editor.putInt(key, (Integer) value);
        else editor.putString(key, (String) value);
        editor.commit();
    }

    /** Starts the service and shows it for a fresh text field of a plain activity. */
    public static KeyboardHost start() {
        return start(null);
    }

    /**
     * One user's phone in a test that plays two: the app's data files under the user's own names,
     * so a keyboard started for "alice" finds what alice's earlier keyboards stored.
     */
    public static final class UserData extends android.content.ContextWrapper {
        final String user;

        public UserData(String user) {
            super(org.robolectric.RuntimeEnvironment.getApplication().getBaseContext());
            this.user = user;
        }

        @Override
        public Context getApplicationContext() {
            return this;
        }

        @Override
        public android.content.SharedPreferences getSharedPreferences(String name, int mode) {
            return super.getSharedPreferences(user + "_" + name, mode);
        }
    }

    /** As start(), for a user's phone (null: the app's own data). */
    public static KeyboardHost start(String user) {
        com.tortano.keyboard.stubs.AndroidKeyStoreProvider.install();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EditText field = new EditText(activity);
        activity.setContentView(field);
        field.requestFocus();
        org.robolectric.android.controller.ServiceController<TortaNoImeService> service =
                Robolectric.buildService(TortaNoImeService.class);
        if (user != null) {
            ReflectionHelpers.setField(android.content.ContextWrapper.class, service.get(), "mBase", new UserData(user));
        }
        TortaNoImeService ime = service.create().get();
        EditorInfo info = new EditorInfo();
        info.packageName = activity.getPackageName();
        InputConnection connection = field.onCreateInputConnection(info);
        ReflectionHelpers.callInstanceMethod(InputMethodService.class, ime, "doStartInput",
                ClassParameter.from(InputConnection.class, connection),
                ClassParameter.from(EditorInfo.class, info),
                ClassParameter.from(boolean.class, false));
        // The system gives the input method window its token, then shows it: the service creates
        // its input view, starts it for the field and is told the window is shown.
        ReflectionHelpers.callInstanceMethod(ime.getWindow(), "setToken",
                ClassParameter.from(android.os.IBinder.class, new android.os.Binder()));
        ime.showWindow(true);
        View inputView = ime.inputViewRoot;
        ShadowLooper.idleMainLooper();
        return new KeyboardHost(activity, field, ime, inputView);
    }

    /** Lets the keyboard's background work (invitations, restored pairing messages) finish. */
    public void settle() {
        for (int i = 0; i < 500 && (ime.pairingProcessing || ime.restoringPairingMessage); i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** The user copies text in the chat app: it lands on the clipboard the keyboard watches. */
    public void copy(String text) {
        ((android.content.ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(android.content.ClipData.newPlainText("", text));
        settle();
    }

    /**
     * The user leaves the chat: the keyboard is hidden and the system ends the service. What this
     * user copied stays on this user's phone, so the next turn's clipboard starts empty.
     */
    public void finish() {
        ime.hideWindow();
        ime.onDestroy();
        ((android.content.ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).clearPrimaryClip();
        ShadowLooper.idleMainLooper();
    }

    /**
     * One user's turn for the start (./start keyboard TEXT -Ddata=DIR): the user's app data (its
     * preference files and the keystore's keys) is put back from DIR, the keyboard shows for an
     * empty chat field, the text of the file clip (if any) is copied as in the chat app, the keys
     * are pressed (comma list: mode = hold the active key, QR/private; panel = the active key;
     * lifetime = hold the invitation key; invite = the invitation key; encryption = the ✉ key;
     * send = the chat app sends the field's text, which empties it; tap=LABEL = the open panel's button showing LABEL), then TEXT is typed.
     */
    public static KeyboardHost turn(java.io.File data, String clip, String keys, String text) throws Exception {
        com.tortano.keyboard.stubs.AndroidKeyStoreProvider.install();
        data.mkdirs();
        java.io.File prefs = new java.io.File(org.robolectric.RuntimeEnvironment.getApplication().getDataDir(), "shared_prefs");
        copyFiles(new java.io.File(data, "shared_prefs"), prefs);
        java.io.File keystore = new java.io.File(data, "keystore");
        if (keystore.exists()) {
            try (java.io.InputStream in = new java.io.FileInputStream(keystore)) {
                java.security.KeyStore.getInstance("AndroidKeyStore").load(in, null);
            }
        }
        KeyboardHost host = start();
        if (clip != null) host.copy(new String(java.nio.file.Files.readAllBytes(new java.io.File(clip).toPath()), "UTF-8"));
        for (String key : keys.split(",")) {
            if (key.equals("mode")) host.ime.activeButton.performLongClick();
            else if (key.equals("panel")) host.press(host.ime.activeButton);
            else if (key.equals("lifetime")) host.ime.invitationButton.performLongClick();
            else if (key.equals("invite")) host.press(host.ime.invitationButton);
            else if (key.equals("encryption")) host.press(host.action(28));
            else if (key.equals("send")) host.field.setText("");
            else if (key.startsWith("tap=")) host.press(host.popupButton(key.substring(4)));
            else if (!key.isEmpty()) throw new IllegalArgumentException("Unknown key " + key);
            host.settle();
        }
        host.type(text);
        return host;
    }

    /** Ends the turn: the keyboard goes, and the user's app data is kept in DIR for the next turn. */
    public void save(java.io.File data) throws Exception {
        finish();
        ReflectionHelpers.callStaticMethod(Class.forName("android.app.QueuedWork"), "waitToFinish");
        copyFiles(new java.io.File(org.robolectric.RuntimeEnvironment.getApplication().getDataDir(), "shared_prefs"),
                new java.io.File(data, "shared_prefs"));
        try (java.io.OutputStream out = new java.io.FileOutputStream(new java.io.File(data, "keystore"))) {
            java.security.KeyStore keyStore = java.security.KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            keyStore.store(out, null);
        }
    }

    static void copyFiles(java.io.File from, java.io.File to) throws java.io.IOException {
        java.io.File[] files = from.listFiles();
        if (files == null) return;
        to.mkdirs();
        for (java.io.File file : files) {
            java.nio.file.Files.copy(file.toPath(), new java.io.File(to, file.getName()).toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** The button of the open panel whose label holds this text. */
    public View popupButton(String label) {
        for (View v : views(ime.menuPopup.getContentView(), v -> v instanceof TextView && v.hasOnClickListeners())) {
            if (((TextView) v).getText().toString().contains(label)) return v;
        }
        throw new IllegalStateException("No " + label + " in the open panel");
    }

    public String text() {
        return field.getText().toString();
    }

    /** Clicks a key view as a finger tap does, then lets posted work run. */
    public void press(View key) {
        if (key == null) {
            throw new IllegalStateException("No such key on the keyboard");
        }
        key.performClick();
        settle();
    }

    public static List<View> views(View root, Predicate<View> test) {
        ArrayList<View> found = new ArrayList<>();
        collect(root, test, found);
        return found;
    }

    private static void collect(View view, Predicate<View> test, List<View> found) {
        if (view == null || view.getVisibility() != View.VISIBLE) return;
        if (test.test(view)) found.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), test, found);
        }
    }

    public static View.OnClickListener listener(View view) {
        return Shadows.shadowOf(view).getOnClickListener();
    }

    /** The key whose click is ActionClickListener action, in the whole keyboard. */
    public View action(int action) {
        List<View> keys = views(inputView, v -> listener(v) instanceof ActionClickListener
                && ((ActionClickListener) listener(v)).action == action);
        return keys.isEmpty() ? null : keys.get(0);
    }

    /** A key of the current layout showing exactly this label. */
    public View label(String label) {
        List<View> keys = views(ime.bodyLayout, v -> v instanceof TextView && v.hasOnClickListeners()
                && label.equals(((TextView) v).getText().toString()));
        return keys.isEmpty() ? null : keys.get(0);
    }

    /** The letter key of the current layout for this character, in either case. */
    public View letter(char c) {
        List<View> keys = views(ime.bodyLayout, v -> listener(v) instanceof KeyClickListener
                && Character.toLowerCase(((KeyClickListener) listener(v)).character) == Character.toLowerCase(c));
        return keys.isEmpty() ? null : keys.get(0);
    }

    /** Presses the keys that type text: letters (with shift), space, Enter, \b for delete, symbols. */
    public void type(String text) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\n') {
                press(action(26));
            } else if (c == '\b') {
                press(action(25));
            } else if (c == ' ') {
                View space = action(11);
                if (space == null) space = action(22);
                if (space == null) space = action(9);
                press(space);
            } else {
                typeKey(c);
            }
        }
    }

    private void typeKey(char c) {
        View key = letter(c);
        if (key != null) {
            boolean upper = Character.isUpperCase(c);
            boolean shifted = ime.settings.compactOutput || ime.settings.trimOutput;
            if (Character.toUpperCase(c) != Character.toLowerCase(c) && upper != shifted) {
                press(action(20));
            }
            press(letter(c));
            return;
        }
        String keyLabel = String.valueOf(c);
        key = label(keyLabel);
        if (key == null && !ime.settings.reversedOutput) {
            // Digits and symbols are on the symbol layouts.
            View symbols = action(10);
            press(symbols);
            key = label(keyLabel);
            if (key == null) {
                press(action(7));
                key = label(keyLabel);
            }
            press(key);
            View letters = action(21);
            press(letters != null ? letters : action(23));
            return;
        }
        press(key);
    }

    /** The second letter of a word starts the word list loading on its own thread; this waits until it is in. */
    public void awaitWordList() throws Exception {
        for (int i = 0; i < 500 && ime.bridge.pendingRequest != null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper();
    }
}
