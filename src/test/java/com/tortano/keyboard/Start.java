package com.tortano.keyboard;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start: launches one entry point the way Android does, under Robolectric, prints what
 * a user would read and writes a screenshot to target/start-ENTRY.png.
 * Run as: ./start ENTRY (mvn test -Dtest=Start -Dentry=ENTRY).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    static final Map<String, String> ACTIVITIES = new LinkedHashMap<>();
    static {
        ACTIVITIES.put("launcher", "com.tortano.keyboard.app.MainActivity");
        ACTIVITIES.put("guide", "com.tortano.keyboard.app.InstructionsActivity");
        ACTIVITIES.put("dictionary", "com.tortano.keyboard.app.DictionarySettingsActivity");
        ACTIVITIES.put("legal", "com.tortano.keyboard.app.LegalActivity");
        ACTIVITIES.put("scan", "com.tortano.keyboard.qr.QrScanActivity");
    }

    @Test
    public void start() throws Exception {
        com.tortano.keyboard.stubs.AndroidKeyStoreProvider.install();
        String entry = System.getProperty("entry", "launcher");
        if ("keyboard".equals(entry)) {
            keyboard(System.getProperty("text", ""));
            return;
        }
        if ("lens".equals(entry)) {
            lens(System.getProperty("text", ""));
            return;
        }
        String name = ACTIVITIES.get(entry);
        if (name == null) {
            throw new IllegalArgumentException("Unknown entry " + entry + "; known: " + ACTIVITIES.keySet());
        }
        Intent intent = new Intent().setClassName("com.tortano.keyboard.demo", name);
        // The feedback form's stand-in, and the setting that points the app at it.
        com.tortano.keyboard.stubs.FeedbackFormServer feedback = new com.tortano.keyboard.stubs.FeedbackFormServer("FORM_ID");
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("murmurkeyboard_settings", 0)
                .edit().putString("feedback_url", feedback.url()).commit();
        if ("guide".equals(entry)) {
            // As the home menu opens it: ./start guide LANG (MainMenuClickListener 10).
            intent.putExtra("instruction_language", System.getProperty("text", ""));
        }
        if ("scan".equals(entry)) {
            scanHost(intent);
        }
        org.robolectric.android.controller.ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup();
        Activity activity = controller.get();
        ShadowLooper.idleMainLooper();
        show(entry, activity.getWindow().getDecorView().getRootView());
        if ("launcher".equals(entry)) {
            launcherToHome(controller);
        }
        if ("scan".equals(entry) && !System.getProperty("text", "").isEmpty()) {
            handBackPicture(activity);
        }
        Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
        if (started != null) {
            System.out.println("[started] " + started);
        }
        String taps = System.getProperty("tap", "");
        int step = 0;
        for (String label : taps.isEmpty() ? new String[0] : taps.split("\\|")) {
            tap(activity, label);
            show(entry + "-" + (++step), activity.getWindow().getDecorView().getRootView());
            for (Intent next; (next = Shadows.shadowOf(activity).getNextStartedActivity()) != null; ) {
                System.out.println("[started] " + next + (next.getExtras() != null ? " " + next.getExtras() : ""));
            }
        }
        System.out.println("[feedback posts] " + feedback.submissions());
        feedback.close();
    }

    /**
     * One user step of -Dtap=A|B|…: taps the shown view whose text (less a leading mark) or tag is A; "=TEXT" types TEXT
     * into the first empty text field. Then it lets the screen and any background post finish.
     */
    static void tap(Activity activity, String label) throws Exception {
        System.out.println(">>> " + label);
        View root = activity.getWindow().getDecorView().getRootView();
        View target = find(root, label);
        if (target == null) {
            throw new IllegalArgumentException("Nothing to tap: " + label);
        }
        if (label.startsWith("=")) {
            ((TextView) target).setText(label.substring(1));
        } else {
            target.performClick();
        }
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    static View find(View view, String label) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (label.startsWith("=") ? view instanceof android.widget.EditText && ((TextView) view).length() == 0
                : view instanceof TextView && label.equals(((TextView) view).getText().toString().replaceAll("^[^\\p{L}\\p{N}]+", "").trim())
                        || label.equals(view.getTag())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The launcher's first run: the disclosure's Continue, the keyboard-setup screen, then the host's
     * part (the user enables and picks the keyboard in the system's settings and comes back), the
     * Lens setup's Skip, and the home screen.
     */
    static void launcherToHome(org.robolectric.android.controller.ActivityController<? extends Activity> controller) throws Exception {
        Activity activity = controller.get();
        View root = activity.getWindow().getDecorView().getRootView();
        root.findViewWithTag("disclosure_continue").performClick();
        ShadowLooper.idleMainLooper();
        show("launcher-setup", activity.getWindow().getDecorView().getRootView());
        String ime = "com.tortano.keyboard.ime.TortaNoImeService";
        Shadows.shadowOf(activity.getSystemService(android.view.inputmethod.InputMethodManager.class)).setEnabledInputMethodInfoList(
                java.util.List.of(new android.view.inputmethod.InputMethodInfo(activity.getPackageName(), ime, "TortaNo", null)));
        android.provider.Settings.Secure.putString(activity.getContentResolver(), "default_input_method", activity.getPackageName() + "/" + ime);
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
        show("launcher-lens", activity.getWindow().getDecorView().getRootView());
        View skip = activity.getWindow().getDecorView().getRootView().findViewWithTag("lens_skip");
        if (skip != null) {
            skip.performClick();
            ShadowLooper.idleMainLooper();
        }
        show("launcher-home", activity.getWindow().getDecorView().getRootView());
    }

    /**
     * The keyboard bound to a text field of a plain host activity: ./start keyboard TEXT taps the
     * encryption key off (text then goes straight into the field), presses the keys for TEXT and
     * prints the field. ./start keyboard TEXT LANG first picks the Chinese mode LANG (zh, zh9 on the
     * nine-key pad with TEXT in digits, zht, zhuyin) from the language menu; the candidates show.
     */
    static void keyboard(String text) throws Exception {
        String data = System.getProperty("data", "");
        if (!data.isEmpty()) {
            // One user's turn of two (-Ddata=DIR keeps that user's app data, -Dclip=FILE is copied,
            // -Dkeys= pressed: KeyboardHost.turn); the field is also saved as DIR/field.txt.
            java.io.File dir = new java.io.File(data);
            String clip = System.getProperty("clip", "");
            com.tortano.keyboard.ime.KeyboardHost turn = com.tortano.keyboard.ime.KeyboardHost.turn(dir,
                    clip.isEmpty() ? null : clip, System.getProperty("keys", ""), text);
            System.out.println("[field] " + turn.text());
            java.nio.file.Files.write(new File(dir, "field.txt").toPath(), turn.text().getBytes("UTF-8"));
            if (turn.ime.menuPopup != null && turn.ime.menuPopup.isShowing()) print(turn.ime.menuPopup.getContentView());
            show("keyboard", turn.inputView.getRootView());
            turn.save(dir);
            return;
        }
        String lang = System.getProperty("lang", "");
        com.tortano.keyboard.ime.KeyboardHost host = lang.isEmpty() ? com.tortano.keyboard.ime.KeyboardHost.start()
                : com.tortano.keyboard.ime.ChineseJobsTest.chinese(lang);
        if (!host.ime.encryptionSettings.compact) {
            host.press(host.action(28));
        }
        if (lang.equals("zh9") && !text.isEmpty()) com.tortano.keyboard.ime.ChineseJobsTest.keys(host, 8, text.split(""));
        else if (!lang.isEmpty()) host.type(text);
        else for (int codePoint : text.codePoints().toArray()) {
            host.type(new String(Character.toChars(codePoint)));
            // The word list loads on its own thread; a user's next key comes later.
            host.awaitWordList();
        }
        System.out.println("[field] " + host.text());
        System.out.println("[candidates] " + java.util.Arrays.toString(host.ime.computeCandidates()));
        show("keyboard", host.inputView.getRootView());
    }

    /**
     * The Lens: ./start lens TEXT encrypts TEXT with a new group of the pairing code, shows it on
     * another app's screen, starts the Lens over it (consent given, accessibility service connected,
     * overlays allowed) and prints what the Lens frame shows.
     */
    static void lens(String text) throws Exception {
        unnamed.PairingController pairing = com.tortano.keyboard.lens.LensHost.newGroup();
        String sent = com.tortano.keyboard.lens.LensHost.encrypt(pairing, text.isEmpty() ? "See you at 8" : text);
        com.tortano.keyboard.lens.LensHost.consent();
        com.tortano.keyboard.lens.LensHost host = com.tortano.keyboard.lens.LensHost.start("Bob wrote: " + sent);
        show("lens-screen", host.screen.getWindow().getDecorView().getRootView());
        host.startLens();
        System.out.println("[lens] " + host.read());
        View screen = host.screen.getWindow().getDecorView().getRootView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        canvas.translate(host.lens.layoutParams.x, host.lens.layoutParams.y);
        host.lens.overlayLayout.draw(canvas);
        try (FileOutputStream out = new FileOutputStream("target/start-lens.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[screenshot] target/start-lens.png");
    }

    /**
     * The scanner's host: a back camera and the CAMERA permission; with ./start scan PICTURE the
     * scanner opens the picker instead (action QR_PICK_IMAGE), and the picker hands back PICTURE.
     */
    static void scanHost(Intent intent) {
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, new android.hardware.Camera.CameraInfo());
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA_ANY, true);
        Shadows.shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
        if (!System.getProperty("text", "").isEmpty()) {
            intent.setAction("com.tortano.keyboard.QR_PICK_IMAGE");
        }
    }

    static void handBackPicture(Activity activity) throws Exception {
        Intent picker = Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
        System.out.println("[picker] " + picker);
        File picture = new File(System.getProperty("text")).getAbsoluteFile();
        Shadows.shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(picture)));
        // The picture is decoded off the main thread; its outcome is posted back.
        for (int i = 0; i < 500 && org.robolectric.util.ReflectionHelpers.getField(activity, "pendingImageUri") != null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper();
        if (activity.isFinishing()) {
            System.out.println("[finished]");
        }
        show("scan-picture", activity.getWindow().getDecorView().getRootView());
    }

    static int toasts;

    static void show(String entry, View root) throws Exception {
        System.out.println("=== " + entry + " ===");
        print(root);
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
        }
        int width = root.getWidth() > 0 ? root.getWidth() : 1080;
        int height = root.getHeight() > 0 ? root.getHeight() : 1920;
        if (root.getWidth() == 0) {
            root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
            root.layout(0, 0, width, Math.max(1, root.getMeasuredHeight()));
            height = Math.max(1, root.getMeasuredHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/start-" + entry + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[screenshot] " + file.getPath());
    }

    static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                System.out.println(text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
