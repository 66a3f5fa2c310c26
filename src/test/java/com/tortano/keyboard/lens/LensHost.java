package com.tortano.keyboard.lens;

import android.app.Activity;
import android.content.Context;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import unnamed.KeyboardStyler;
import unnamed.PairingController;

/**
 * The host's part for the Lens: a chat screen of another app whose text holds a message, the
 * system's accessibility framework (the connected LensAccessibilityService is handed that
 * screen's node tree, as Android builds it from the views), the granted overlay permission, and
 * the overlay service started the way the keyboard's Lens key starts it.
 */
public final class LensHost {
    public final Activity screen;
    public final TextView bubble;
    public final LensAccessibilityService accessibility;
    public ServiceController<LensOverlayService> controller;
    public LensOverlayService lens;

    private LensHost(Activity screen, TextView bubble, LensAccessibilityService accessibility) {
        this.screen = screen;
        this.bubble = bubble;
        this.accessibility = accessibility;
    }

    /** Forgets the services an earlier test left connected or running (their statics outlive it). */
    public static void reset() {
        if (LensOverlayService.instance != null) {
            LensOverlayService.instance.worker.shutdownNow();
        }
        LensAccessibilityService.instance = null;
        LensOverlayService.instance = null;
        LensOverlayService.running = false;
        unnamed.AppState.pendingUuid = null;
    }

    /** A new shared-key group of this app's pairing code, selected; returns its controller. */
    public static PairingController newGroup() {
        com.tortano.keyboard.stubs.AndroidKeyStoreProvider.install();
        PairingController pairing = new PairingController(RuntimeEnvironment.getApplication());
        pairing.createInvitation(System.currentTimeMillis());
        return pairing;
    }

    /** The text the keyboard's Enter sends for plain text, with the selected group. */
    public static String encrypt(PairingController pairing, String plain) {
        return new KeyboardStyler(pairing).encrypt(plain, System.currentTimeMillis());
    }

    /** The user accepted the Lens disclosure (what the home screen's Lens setup stores). */
    public static void consent() {
        RuntimeEnvironment.getApplication().getSharedPreferences("tortano_lens_consent", Context.MODE_PRIVATE)
                .edit().putInt("disclosure_version", 1).commit();
    }

    /** The other app's screen showing text, its accessibility service connected, overlays allowed. */
    public static LensHost start(String text) {
        com.tortano.keyboard.stubs.AndroidKeyStoreProvider.install();
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout layout = new LinearLayout(screen);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView name = new TextView(screen);
        name.setText("Alice");
        // The chat's message sits under the Lens frame's default place (from 110 px down).
        name.setPadding(0, 100, 0, 0);
        TextView bubble = new TextView(screen);
        bubble.setText(text);
        layout.addView(name);
        layout.addView(bubble, new LinearLayout.LayoutParams(-1, -1));
        screen.setContentView(layout);
        ShadowLooper.idleMainLooper();
        LensAccessibilityService accessibility = Robolectric.buildService(LensAccessibilityService.class).create().get();
        accessibility.onServiceConnected();
        LensHost host = new LensHost(screen, bubble, accessibility);
        host.showScreen();
        ShadowSettings.setCanDrawOverlays(true);
        return host;
    }

    /** Hands the accessibility service the screen's current node tree. */
    public void showScreen() {
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain(screen.getWindow().getDecorView());
        screen.getWindow().getDecorView().onInitializeAccessibilityNodeInfo(root);
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain(bubble);
        bubble.onInitializeAccessibilityNodeInfo(node);
        Shadows.shadowOf(root).addChild(node);
        Shadows.shadowOf(accessibility).setRootInActiveWindow(root);
    }

    /** As the keyboard's Lens key: startForegroundService(LensOverlayService). */
    public LensOverlayService startLens() {
        controller = Robolectric.buildService(LensOverlayService.class).create().startCommand(0, 1);
        lens = controller.get();
        ShadowLooper.idleMainLooper();
        return lens;
    }

    /** Lets one refresh of the overlay run: its worker reads the screen, the main thread shows it. */
    public CharSequence read() throws Exception {
        lens.restartRefresh();
        // The worker is single-threaded: once a later task has run, the refresh has run.
        lens.worker.submit(() -> { }).get(10, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
        return lens.textView.getText();
    }
}
