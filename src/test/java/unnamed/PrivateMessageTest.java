package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tortano.keyboard.stubs.AndroidKeyStoreProvider;

import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Encrypted messages between two users' keyboards (each with its own app data): the private
 * pairing's control messages, and a message read by the other side.
 */
@RunWith(RobolectricTestRunner.class)
public class PrivateMessageTest {
    PairingController alice;
    PairingController bob;

    @Before
    public void setUp() {
        AndroidKeyStoreProvider.install();
        alice = new PairingController(new PairingTest.UserContext("alice"));
        bob = new PairingController(new PairingTest.UserContext("bob"));
    }

    @Test
    public void privatePairingReachesPairedOnBothSides() {
        alice.mode = 2;
        UUID id = PairingTest.receive(bob, alice.createInvitation(System.currentTimeMillis()).text).uuid;
        PairingTest.receive(alice, PairingRepository.formatMessage(bob.store.pairingRepo.loadEcdh(id), ""));

        // "Confirmed" from the inviter, then "Paired" from the responder, each read by the other.
        assertEquals("Confirm", decode(controlMessage(alice, id, "Confirm"), bob.store).text);
        assertEquals("Paired", decode(controlMessage(bob, id, "Paired"), alice.store).text);

        assertTrue(alice.store.pairingRepo.loadEcdh(id).completed);
        assertTrue(bob.store.pairingRepo.loadEcdh(id).completed);
        assertEquals("\ud83e\udd1d", alice.store.getUiStatus(id));
        assertEquals("\ud83e\udd1d", bob.store.getUiStatus(id));
    }

    static DecodedMessage decode(String text, GroupStore store) {
        try {
            return MessageCodec.decodeWithPairing(text, store);
        } catch (java.security.GeneralSecurityException e) {
            throw new AssertionError(e);
        }
    }

    /** As the keyboard's buildConfirmationMessage, then marking the key used once inserted. */
    static String controlMessage(PairingController side, UUID id, String plaintext) {
        long now = System.currentTimeMillis();
        EcdhPairing state = side.store.pairingRepo.loadEcdh(id);
        IdentityRecord record = side.store.loadPairing(id);
        String text = new MessageCodec(4).encodeMessage(plaintext, record, state.timestamp, side.store.shortLabel(id),
                PairingProtocol.buildMessage(state, now));
        new KeyboardStyler(side).updateKeyUsage(id, now);
        return text;
    }

    @Test
    public void messageIsReadByTheOtherSideWithLabelAndTimeLeft() throws Exception {
        IdentityRecord group = PairingTest.receive(bob, alice.createInvitation(System.currentTimeMillis()).text);
        IdentityRecord mine = alice.store.getSelectedPairing(false);
        String label = alice.store.shortLabel(mine.uuid);

        // Enter with encryption on, at the default expiry (7 days).
        String sent = new KeyboardStyler(alice).encrypt("See you at 8 \u4f60\u597d", System.currentTimeMillis());

        assertTrue(sent, sent.endsWith(" \u00b7 \u23f37d \u00b7 " + mine.colorEmoji + label));
        DecodedMessage read = MessageCodec.decodeWithPairing("Bob copied: " + sent, bob.store);
        assertEquals("See you at 8 \u4f60\u597d", read.text);
        assertEquals(group.uuid, read.uuid);
        assertFalse(read.expired);
    }

    @Test
    public void expiredMessageSaysSo() throws Exception {
        PairingTest.receive(bob, alice.createInvitation(System.currentTimeMillis()).text);
        IdentityRecord mine = alice.store.getSelectedPairing(false);
        String sent = new MessageCodec(4).encodeMessage("old news", mine, System.currentTimeMillis() - 60_000, "", null);

        DecodedMessage read = MessageCodec.decodeWithPairing(sent, bob.store);

        assertTrue(read.expired);
        assertEquals("", read.text);
    }
}
