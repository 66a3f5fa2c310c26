package com.tortano.keyboard.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.tortano.keyboard.lens.LensAccessibilityService;
import com.tortano.keyboard.stubs.AndroidKeyStoreProvider;

import java.util.List;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Shared steps of the home-screen tests: the host's keyboard settings and finding views. */
public abstract class HomeTestBase {
    static final String IME = "com.tortano.keyboard.ime.TortaNoImeService";
    Context context;

    @Before
    public void installKeystore() {
        AndroidKeyStoreProvider.install();
        context = RuntimeEnvironment.getApplication();
        // A service connected by an earlier test in this JVM would count as the Lens being on.
        LensAccessibilityService.instance = null;
    }

    /** The host's part: the keyboard is enabled and/or picked in the system's settings. */
    void setKeyboard(boolean enabled, boolean selected) {
        Shadows.shadowOf(context.getSystemService(InputMethodManager.class)).setEnabledInputMethodInfoList(
                enabled ? List.of(new InputMethodInfo(context.getPackageName(), IME, "TortaNo", null)) : List.of());
        Settings.Secure.putString(context.getContentResolver(), "default_input_method",
                selected ? context.getPackageName() + "/" + IME : null);
    }

    /** A launcher past its first run: disclosure read, keyboard ready, Lens setup reviewed. */
    MainActivity home() {
        context.getSharedPreferences("murmurkeyboard_settings", 0).edit()
                .putBoolean("disclosure_dismissed_v1", true).putBoolean("lens_setup_reviewed_v2", true).commit();
        setKeyboard(true, true);
        return launch(new Intent(context, MainActivity.class)).get();
    }

    ActivityController<MainActivity> launch(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    static View tagged(Activity activity, String tag) {
        return activity.getWindow().getDecorView().findViewWithTag(tag);
    }

    static void click(Activity activity, String tag) {
        tagged(activity, tag).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The first visible TextView (button or label) whose text ends with the given text. */
    static TextView withText(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    private static TextView find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().endsWith(text)) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
