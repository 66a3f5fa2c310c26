/*
 * Drives the Lens overlay over a chat screen built by LensHost and checks what its text view shows
 * after a refresh. The cases are a valid message's header and text, red errors for expired and
 * damaged messages, clearing at a message's own expiry, and going on after a Keystore failure on
 * the worker. Each test creates a fresh group, stores consent and starts the overlay service
 * before reading.
 */
package com.tortano.keyboard.lens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import com.tortano.keyboard.ime.KeyboardHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import unnamed.AppState;
import unnamed.IdentityRecord;
import unnamed.KeyboardStyler;
import unnamed.MessageCodec;
import unnamed.PairingController;

/** The Lens over another app's chat screen. */
@RunWith(RobolectricTestRunner.class)
public class LensOverlayTest {

    @org.junit.Before
    @org.junit.After
    public void reset() {
        LensHost.reset();
    }

    @Test
    public void lensKeyStartsTheOverlayWhichShowsTextGroupAndTimeLeft() throws Exception {
        PairingController pairing = LensHost.newGroup();
        IdentityRecord group = pairing.store.getSelectedPairing(false);
        String sent = LensHost.encrypt(pairing, "See you at 8");
        LensHost.consent();
        LensHost host = LensHost.start("Bob wrote: " + sent);

        KeyboardHost keyboard = KeyboardHost.start();
        // The keyboard's first action key only asks for the overlay service to start, so the next
        // lines check that request and then create the service by hand.
        keyboard.press(keyboard.action(0));
        Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(LensOverlayService.class.getName(), started.getComponent().getClassName());
        // Robolectric records the start request without running the service, so startLens builds
        // and starts it here.
        host.startLens();

        String shown = host.read().toString();
        // The header: group colour and label, then the time left of the 7-day expiry.
        String header = "\ud83d\udd13 " + group.colorEmoji + pairing.store.shortLabel(group.uuid) + " \u00b7 \u23f3";
        // Seven days is 168 h; with a few seconds gone the time left reads as 167 h and some
        // minutes or as 168 h, and the pattern accepts either.
        assertTrue(shown, shown.matches(java.util.regex.Pattern.quote(header) + "16[78]h \\d+m\nSee you at 8"));
    }

    @Test
    public void expiredAndDamagedMessagesShowRedErrorsAndTextClearsAtExpiry() throws Exception {
        PairingController pairing = LensHost.newGroup();
        IdentityRecord group = pairing.store.getSelectedPairing(false);
        long now = System.currentTimeMillis();
        // Built with a time one minute before now (now - 60 000 ms), which the Lens reports as
        // expired instead of showing the text.
        String expired = new MessageCodec(4).encodeMessage("old news", group, now - 60_000, "", null);
        String sent = LensHost.encrypt(pairing, "damaged");
        int middle = sent.indexOf("\ud83d\udd10") + 40;
        // Swaps four UTF-16 chars past the marker for four others, so the length stays the same
        // and the text still looks like a message but fails to decrypt.
        String damaged = sent.substring(0, middle) + "\ud83d\udc36\ud83d\udc36" + sent.substring(middle + 4);
        LensHost.consent();
        LensHost host = LensHost.start(expired + "\n" + damaged);
        // The user left the frame stretched over the whole chat.
        RuntimeEnvironment.getApplication().getSharedPreferences("tortano_lens_layout", 0).edit()
                .putInt("y", 0).putInt("height", 470).commit();
        // Started only after the layout is stored, so the frame covers both messages instead of
        // just the default area.
        host.startLens();

        CharSequence errors = host.read();
        assertEquals("Cannot decrypt: this message has expired!\n\nCannot decrypt: The encrypted message is invalid or damaged!", errors.toString());
        // One colour span for each of the two error lines.
        assertEquals(2, ((Spanned) errors).getSpans(0, errors.length(), ForegroundColorSpan.class).length);

        long sentAt = System.currentTimeMillis();
        // This message expires 3 s after sentAt.
        host.bubble.setText(new KeyboardStyler(pairing).encryptWithKey("gone soon", sentAt, sentAt + 3000));
        host.showScreen();
        String shown = host.read().toString();
        assertTrue(shown, shown.endsWith("\ngone soon"));
        // Sleeps until 4.1 s after sentAt, 1.1 s past that expiry, then refreshes directly on the
        // test thread.
        Thread.sleep(Math.max(0, sentAt + 4100 - System.currentTimeMillis()));
        host.lens.refresh();
        assertEquals("", host.lens.textView.getText().toString());
        // Clearing at expiry also leaves no pending pairing for the keyboard to pick up.
        assertNull(AppState.pendingUuid);
    }

    @Test
    public void aKeystoreFailureDoesNotFreezeTheLens() throws Exception {
        PairingController pairing = LensHost.newGroup();
        LensHost.consent();
        LensHost host = LensHost.start(LensHost.encrypt(pairing, "first"));
        host.startLens();
        // The Keystore is locked: reading the group key throws IllegalStateException on the worker.
        java.security.Security.removeProvider("AndroidKeyStore");
        // The refresh that threw on the worker leaves the view empty instead of showing an error.
        assertEquals("", host.read().toString());

        com.tortano.keyboard.stubs.AndroidKeyStoreProvider.install();
        host.bubble.setText(LensHost.encrypt(pairing, "second"));
        host.showScreen();
        // Refreshes again and waits for an empty task on the single worker thread, as read() does,
        // which shows the worker still runs work after the exception.
        host.lens.refresh();
        host.lens.worker.submit(() -> { }).get();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertTrue(host.lens.textView.getText().toString().endsWith("\nsecond"));
    }
}
