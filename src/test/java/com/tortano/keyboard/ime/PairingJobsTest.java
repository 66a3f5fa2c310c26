/*
 * Simulates two users exchanging pairing and encrypted messages through the clipboard, each with a
 * keyboard backed by that user's own data. Every turn starts a fresh keyboard for one user, acts,
 * reads what was inserted and finishes it, so state carries over only through the stored data. The
 * text one turn inserts becomes the clip the next user copies. The invite, answer and status
 * helpers wrap single turns, and the tests chain them through the handshake, encrypted messages
 * and expiry, the pairing panel, legacy key migration and the storage limit.
 */
package com.tortano.keyboard.ime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import java.util.Base64;
import java.util.Collections;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import unnamed.IdentityRecord;
import unnamed.MessageCodec;
import unnamed.UuidLabel;

/**
 * Pairing and encrypted messages between two users, each with the keyboard on a phone of their own
 * (KeyboardHost.UserData), taking turns: what one keyboard inserts into its chat field, the other
 * user copies in the chat app, and the other keyboard answers.
 */
@RunWith(RobolectricTestRunner.class)
public class PairingJobsTest {

    /** One user's turn: the keyboard on that user's phone, for an empty chat field. */
    static KeyboardHost turn(String user) {
        return KeyboardHost.start(user);
    }

    /** A user's turn that copies what the other keyboard inserted, and the keyboard's answer. */
    static String answer(String user, String copied) {
        // copy lets the keyboard react to the clip, and whatever it inserted in response is read
        // before finish ends the turn. An empty string means it inserted nothing.
        KeyboardHost host = turn(user);
        host.copy(copied);
        String inserted = host.text();
        host.finish();
        return inserted;
    }

    static String invite(String user, boolean privatePairing) {
        KeyboardHost host = turn(user);
        // When the keyboard's active mode differs from the one wanted, a long click on the active
        // key flips it: ECDH mode for a private pairing, the other mode otherwise.
        if (host.ime.activeKeyHolder.isEcdhMode() != privatePairing) {
            assertTrue(host.ime.activeButton.performLongClick());
        }
        // The invitation key inserts the invitation into the empty field, and that text is
        // returned.
        host.press(host.ime.invitationButton);
        String invitation = host.text();
        host.finish();
        return invitation;
    }

    static String status(String user, UUID id) {
        KeyboardHost host = turn(user);
        // Reads the store's UI status for the id in a separate turn, as that user's keyboard sees
        // it.
        String status = host.ime.activeKeyHolder.store.getUiStatus(id);
        host.finish();
        return status;
    }

    @Test
    public void sharedKeyInvitationIsInsertedAndJoinedFromTheClipboard() {
        String invitation = invite("alice", false);
        // The invitation must begin with a fixed header and carry the 15m lifetime mark.
        assertTrue(invitation, invitation.startsWith("\ud83d\udd11 Shared Key QR \ud83d\udd11\n\ud83d\udccb Copy this message\n\ud83d\udd11\ud83d\udd10"));
        assertTrue(invitation, invitation.contains("\n\u23f315m \u00b7 Shared Key QR"));

        KeyboardHost bob = turn("bob");
        // Bob's clip puts a sender prefix before the invitation, which the keyboard must still
        // find. Joining shows a toast and selects a shared pairing named Shared chat.
        bob.copy("Alice: " + invitation);
        assertEquals("Pairing Shared chat ", ShadowToast.getTextOfLatestToast());
        UuidLabel joined = bob.ime.activeKeyHolder.store.getSelectedSummary(false);
        assertEquals("Shared chat", bob.ime.activeKeyHolder.store.loadPairing(joined.uuid).name);
        // The invitation ends with a short label, and Bob's joined pairing has the same one, which
        // shows Bob joined the pairing Alice created.
        assertTrue(invitation, invitation.endsWith("Shared Key QR" + bob.ime.activeKeyHolder.store.shortLabel(joined.uuid)));
    }

    @Test
    public void privatePairingReachesPairedOnBothKeyboards() {
        String invitation = invite("alice", true);
        // Private invitations carry a mip1: payload.
        assertTrue(invitation, invitation.contains("mip1:"));

        // Bob's keyboard answers the invitation with its own mip1: text.
        String accepted = answer("bob", invitation);
        assertTrue(accepted, accepted.contains("mip1:"));
        // Bob may not write before Alice's first message has arrived.
        KeyboardHost early = turn("bob");
        early.type("hi\n");
        assertEquals("Wait for the inviter's first encrypted message", ShadowToast.getTextOfLatestToast());
        // The toast blocks sending, and nothing starting with the encrypted-message marks is
        // inserted.
        assertFalse(early.text(), early.text().contains("\ud83d\udd12"));
        early.finish();
        // Each answer feeds back the other side's last insertion: accepted, then confirmed, then
        // paired. Alice's keyboard inserts nothing at the last step, which ends the handshake.
        String confirmed = answer("alice", accepted);
        assertTrue(confirmed, confirmed.startsWith("\ud83d\udd10 Confirmed \ud83d\udd10\n\ud83d\udccb Copy this message\n\ud83d\udd12\ud83d\udd10"));
        String paired = answer("bob", confirmed);
        assertTrue(paired, paired.startsWith("\ud83e\udd1d Paired \ud83e\udd1d\n"));
        assertEquals("", answer("alice", paired));

        KeyboardHost bob = turn("bob");
        // Bob's selected private pairing supplies the id, and both stores must report the same
        // paired status for it.
        UUID id = bob.ime.activeKeyHolder.store.getSelectedSummary(true).uuid;
        assertEquals("\ud83e\udd1d", bob.ime.activeKeyHolder.store.getUiStatus(id));
        bob.finish();
        assertEquals("\ud83e\udd1d", status("alice", id));
    }

    @Test
    public void enterInsertsAnEncryptedMessageTheOtherKeyboardReadsUntilItExpires() {
        String invitation = invite("alice", false);
        answer("bob", invitation);

        KeyboardHost alice = turn("alice");
        alice.type("See you ");
        // Turning the device keeps the draft.
        KeyboardJobsTest.turn(alice);
        alice.type("at noon\n");
        String sent = alice.text();
        alice.finish();
        // An encrypted message starts with the encrypted-text marks and carries a 7d lifetime.
        assertTrue(sent, sent.startsWith("\ud83d\udd12\ud83d\udd10") && sent.contains(" \u00b7 \u23f37d \u00b7 "));

        KeyboardHost bob = turn("bob");
        bob.copy("Alice: " + sent);
        // The decrypted text goes to currentPhrase, not the field. The panel shows it with the
        // pairing's short label and 168 h, which is the 7d lifetime in hours (7 × 24).
        assertEquals("See you at noon", bob.ime.currentPhrase);
        String shown = panelTexts(bob);
        assertTrue(shown, shown.contains("See you at noon"));
        UuidLabel group = bob.ime.activeKeyHolder.store.getSelectedSummary(false);
        assertTrue(shown, shown.contains(bob.ime.activeKeyHolder.store.shortLabel(group.uuid)));
        assertTrue(shown, shown.contains("\u23f3 168 h"));

        // A message of Alice's whose time ran out a minute ago.
        KeyboardHost earlier = turn("alice");
        // Alice's record is loaded under the id Bob holds, so both stores use the same id.
        // MessageCodec(4) builds a message dated 60 000 ms in the past, which Bob's panel must
        // hide behind the expired warning.
        IdentityRecord record = earlier.ime.activeKeyHolder.store.loadPairing(group.uuid);
        String old = new MessageCodec(4).encodeMessage("old news", record, System.currentTimeMillis() - 60_000, "", null);
        earlier.finish();
        bob.copy(old);
        shown = panelTexts(bob);
        assertFalse(shown, shown.contains("old news"));
        assertTrue(shown, shown.contains("\u26a0 Expired"));
    }

    static String panelTexts(KeyboardHost host) {
        StringBuilder texts = new StringBuilder();
        // Unlike popupText, this reads every TextView in the input view's whole window, so rows,
        // banners and the phrase all count.
        for (View v : KeyboardHost.views(host.inputView.getRootView(), v -> v instanceof TextView)) {
            texts.append(((TextView) v).getText()).append('|');
        }
        return texts.toString();
    }

    @Test
    public void pairingPanelSelectsDeletesSwitchesModeAndSetsTheLifetime() {
        KeyboardHost alice = turn("alice");
        // The first long click switches a fresh keyboard to PRIVATE_ECDH, stored under
        // active_mode_v1 in the holder's preferences.
        assertTrue(alice.ime.activeButton.performLongClick());
        assertEquals("PRIVATE_ECDH", alice.ime.activeKeyHolder.preferences.getString("active_mode_v1", null));
        // The invitation key's long press chooses the lifetime of the next invitation.
        assertTrue(alice.ime.invitationButton.performLongClick());
        ShadowLooper.idleMainLooper();
        alice.press(alice.popupButton("1 h"));
        alice.press(alice.ime.invitationButton);
        String invitation = alice.text();
        // The chosen 1 h lifetime appears as 1h in the invitation.
        assertTrue(invitation, invitation.contains("\u23f31h \u00b7 Private Pairing"));
        alice.finish();

        String accepted = answer("bob", invitation);
        KeyboardHost bob = turn("bob");
        // A plain press of the active key opens the pairing list, which must mention ECDH.
        bob.press(bob.ime.activeButton);
        String rows = KeyboardJobsTest.popupText(bob);
        assertTrue(rows, rows.contains("ECDH"));
        // Selecting the pairing whose answer is not sent yet puts that answer back into the field.
        UUID id = bob.ime.activeKeyHolder.store.getSelectedSummary(true).uuid;
        String row = bob.ime.activeKeyHolder.store.shortLabel(id);
        assertEquals("", bob.text());
        bob.press(bob.popupButton(row));
        assertEquals(accepted, bob.text());
        // The field is cleared by hand so the delete flow starts from an empty field.
        bob.field.setText("");
        bob.press(bob.ime.activeButton);
        // Delete is pressed twice, the second press confirming. Afterwards both the loaded record
        // and the repository entry must be gone.
        bob.press(bob.popupButton("Delete"));
        bob.press(bob.popupButton("Delete"));
        assertEquals(null, bob.ime.activeKeyHolder.store.loadPairing(id));
        assertFalse(bob.ime.activeKeyHolder.store.pairingRepo.hasPairing(id));
        // A private pairing's id stays refused once deleted.
        bob.copy(invitation);
        assertEquals("This pairing was deleted. Ask for a new invitation.", ShadowToast.getTextOfLatestToast());
        assertEquals("", bob.text());
        // Another long click switches back to SHARED_KEY_QR.
        assertTrue(bob.ime.activeButton.performLongClick());
        assertEquals("SHARED_KEY_QR", bob.ime.activeKeyHolder.preferences.getString("active_mode_v1", null));
    }

    @Test
    public void storedGroupKeysAreWrappedAndALegacyPlainKeyMigrated() throws Exception {
        // Both users get the same legacy record in tortano_groups: a plain 32-byte key, listed in
        // ids and selected. Its inviteExpiry is set to Long.MAX_VALUE, so the invitation never
        // lapses.
        UUID legacyId = UUID.randomUUID();
        byte[] key = new byte[32];
        key[0] = 7;
        JSONObject legacy = new JSONObject().put("id", legacyId.toString()).put("name", "Old chat")
                .put("key", Base64.getUrlEncoder().withoutPadding().encodeToString(key))
                .put("inviteExpiry", Long.MAX_VALUE);
        for (String user : new String[] {"alice", "bob"}) {
            // commit writes synchronously, so the records are stored before either keyboard
            // starts.
            groups(user).edit().putString(legacyId.toString(), legacy.toString())
                    .putStringSet("ids", Collections.singleton(legacyId.toString()))
                    .putString("selected", legacyId.toString()).commit();
        }

        KeyboardHost alice = turn("alice");
        alice.type("Still here\n");
        String sent = alice.text();
        alice.finish();
        KeyboardHost bob = turn("bob");
        bob.copy(sent);
        // Sending and reading with the migrated key still work across the two users.
        assertEquals("Still here", bob.ime.currentPhrase);

        for (String user : new String[] {"alice", "bob"}) {
            JSONObject stored = new JSONObject(groups(user).getString(legacyId.toString(), null));
            // Afterwards neither store keeps the plain key, and wrappedKey decodes to 48 bytes, 16
            // more than the 32-byte key.
            assertFalse(stored.toString(), stored.has("key"));
            assertEquals(48, Base64.getUrlDecoder().decode(stored.getString("wrappedKey")).length);
        }
    }

    static SharedPreferences groups(String user) {
        // Opens tortano_groups through that user's UserData context; the test edits it before the
        // keyboards run and reads it afterwards.
        return new KeyboardHost.UserData(user).getSharedPreferences("tortano_groups", Context.MODE_PRIVATE);
    }

    @Test
    public void aDemoLimitShowsItsMessageAndStoresNothing() {
        KeyboardHost alice = turn("alice");
        // The personal key and two invitations fill the three QR slots.
        for (int i = alice.ime.activeKeyHolder.store.listSummaries().size(); i < 3; i++) {
            alice.press(alice.ime.invitationButton);
            alice.field.setText("");
            ShadowLooper.idleMainLooper();
        }
        // A fourth key must be refused: a toast, nothing inserted, and the count still 3.
        alice.press(alice.ime.invitationButton);
        assertEquals("Demo QR storage is full (3 keys). Delete an old key to make space.", ShadowToast.getTextOfLatestToast());
        assertEquals("", alice.text());
        assertEquals(3, alice.ime.activeKeyHolder.store.listSummaries().size());
        // The pairing panel opens, so a key can be deleted.
        assertTrue(KeyboardJobsTest.popupText(alice).contains("Storage full"));
    }
}
