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
        String entry = System.getProperty("entry", "launcher");
        String name = ACTIVITIES.get(entry);
        if (name == null) {
            throw new IllegalArgumentException("Unknown entry " + entry + "; known: " + ACTIVITIES.keySet());
        }
        Intent intent = new Intent().setClassName("com.tortano.keyboard.demo", name);
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent)
                .setup().get();
        ShadowLooper.idleMainLooper();
        show(entry, activity.getWindow().getDecorView().getRootView());
        Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
        if (started != null) {
            System.out.println("[started] " + started);
        }
    }

    static void show(String entry, View root) throws Exception {
        System.out.println("=== " + entry + " ===");
        print(root);
        if (ShadowToast.getTextOfLatestToast() != null) {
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
