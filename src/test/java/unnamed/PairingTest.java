package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

import com.tortano.keyboard.stubs.AndroidKeyStoreProvider;

import java.util.Base64;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Pairing and encrypted messages between two users, each a keyboard with its own app data (its
 * own preference files), driven through the classes the keyboard calls.
 */
@RunWith(RobolectricTestRunner.class)
public class PairingTest {

    /** One user's app: the same application, with preference files of its own. */
    static final class UserContext extends ContextWrapper {
        final String user;

        UserContext(String user) {
            super(RuntimeEnvironment.getApplication());
            this.user = user;
        }

        @Override
        public Context getApplicationContext() {
            return this;
        }

        @Override
        public SharedPreferences getSharedPreferences(String name, int mode) {
            return super.getSharedPreferences(user + "_" + name, mode);
        }
    }

    PairingController alice;
    PairingController bob;

    @Before
    public void setUp() {
        AndroidKeyStoreProvider.install();
        alice = new PairingController(new UserContext("alice"));
        bob = new PairingController(new UserContext("bob"));
    }

    @Test
    public void sharedKeyInvitationIsJoinedFromItsText() {
        TextCode invitation = alice.createInvitation(System.currentTimeMillis());
        assertTrue(invitation.text, invitation.text.startsWith("\ud83d\udd11 Shared Key QR \ud83d\udd11\n\ud83d\udccb Copy this message\n\ud83d\udd11\ud83d\udd10"));
        assertTrue(invitation.text, invitation.text.contains("\n\u23f315m \u00b7 Shared Key QR"));
        IdentityRecord created = alice.store.getSelectedPairing(false);

        IdentityRecord joined = receive(bob, "copied: " + invitation.text);

        assertEquals(created.uuid, joined.uuid);
        assertArrayEquals(created.data, bob.store.loadPairing(joined.uuid).data);
        assertEquals("Shared chat", joined.name);
        assertEquals(joined.uuid, bob.store.getSelectedPairing(false).uuid);
        assertEquals(1, bob.mode);
    }

    /** As the keyboard's clipboard handler: the invitation link found in the copied text is imported. */
    static IdentityRecord receive(PairingController side, String copied) {
        return side.importKey(GroupStore.extractInvitationLink(copied));
    }

    @Test
    public void privateInvitationIsAcceptedAndConfirmedButTheResponderWaits() {
        alice.mode = 2;
        TextCode invitation = alice.createInvitation(System.currentTimeMillis());
        assertTrue(invitation.text, invitation.text.contains("\nmip1:"));
        UUID id = alice.store.getSelectedPairing(true).uuid;
        assertEquals("\u23f0", alice.store.getUiStatus(id));

        IdentityRecord invited = receive(bob, invitation.text);
        assertEquals(id, invited.uuid);
        assertEquals(2, bob.mode);
        String accepted = PairingRepository.formatMessage(bob.store.pairingRepo.loadEcdh(id), bob.store.shortLabel(id));
        IdentityRecord confirmed = receive(alice, accepted);

        assertArrayEquals(invited.data, confirmed.data);
        assertEquals("\u2705", alice.store.getUiStatus(id));
        // The responder may not send before the inviter's first message has arrived.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> PairingProtocol.buildMessage(bob.store.pairingRepo.loadEcdh(id), System.currentTimeMillis()));
        assertEquals("Wait for the inviter's first encrypted message", e.getMessage());
    }

    @Test
    public void storedGroupKeysAreWrappedAndLegacyPlainKeysMigrated() throws Exception {
        UserContext carol = new UserContext("carol");
        UUID legacyId = UUID.randomUUID();
        byte[] legacyKey = new byte[32];
        legacyKey[0] = 7;
        SharedPreferences groups = carol.getSharedPreferences("tortano_groups", Context.MODE_PRIVATE);
        JSONObject legacy = new JSONObject().put("id", legacyId.toString()).put("name", "Old chat")
                .put("key", Base64.getUrlEncoder().withoutPadding().encodeToString(legacyKey))
                .put("inviteExpiry", Long.MAX_VALUE);
        Set<String> ids = new HashSet<>();
        ids.add(legacyId.toString());
        groups.edit().putString(legacyId.toString(), legacy.toString()).putStringSet("ids", ids).commit();

        GroupStore store = new GroupStore(carol);

        JSONObject migrated = new JSONObject(groups.getString(legacyId.toString(), null));
        assertFalse(migrated.has("key"));
        assertEquals(1, migrated.getInt("keyProtection"));
        assertArrayEquals(legacyKey, store.loadPairing(legacyId).data);

        IdentityRecord created = store.createGroup("New chat", Long.MAX_VALUE);
        JSONObject stored = new JSONObject(groups.getString(created.uuid.toString(), null));
        assertFalse(stored.has("key"));
        byte[] wrapped = Base64.getUrlDecoder().decode(stored.getString("wrappedKey"));
        assertEquals(48, wrapped.length);
        assertArrayEquals(created.data, store.loadPairing(created.uuid).data);
    }

    @Test
    public void demoLimitsStoreNothingMore() {
        long now = System.currentTimeMillis();
        for (int i = 0; i < 3; i++) alice.createInvitation(now);

        InvalidArgumentException full = assertThrows(InvalidArgumentException.class, () -> alice.createInvitation(now));
        assertEquals("Demo QR storage is full (3 keys). Delete an old key to make space.", full.getMessage());
        assertEquals(3, alice.store.listSummaries().size());

        // Bob's one private slot is taken, even by an invitation that has run out: a second
        // private invitation to him is refused and nothing is stored.
        bob.mode = 2;
        bob.createInvitation(now - 3L * 60 * 60 * 1000);
        UUID own = bob.store.getSelectedPairing(true).uuid;
        PairingController carol = new PairingController(new UserContext("carol"));
        carol.mode = 2;
        String second = carol.createInvitation(now).text;
        IllegalArgumentException refused = assertThrows(IllegalArgumentException.class, () -> receive(bob, second));
        assertEquals("Demo ECDH storage is full (1 key). Delete an old key to make space.", refused.getMessage());
        assertEquals(1, bob.store.listSummaries().size());
        assertEquals(own, bob.store.listSummaries().get(0).uuid);
    }

    @Test
    public void foreignTextsAreRefusedNotReturnedAsNothing() {
        assertThrows(IllegalArgumentException.class, () -> bob.store.acceptInvitation("https://example.com/menu"));
        assertThrows(IllegalArgumentException.class, () -> bob.store.acceptInvitation("mk://j/3/AAAA/1/AAAA/AAAA"));
        char[] huge = new char[12000];
        java.util.Arrays.fill(huge, 'A');
        assertThrows(IllegalArgumentException.class, () -> receive(bob, "mip1:" + new String(huge)));
        assertNull(GroupStore.extractInvitationLink("no invitation here"));
    }

    @Test
    public void modeFollowsTheOnlyPairingWhenNothingIsSelected() {
        alice.mode = 2;
        alice.createInvitation(System.currentTimeMillis());
        alice.store.prefs.edit().remove("selected").commit();
        alice.preferences.edit().remove("active_mode_v1").commit();

        assertEquals(2, PairingController.loadMode(alice.preferences, alice.store));
    }

    @Test
    public void deletedPrivatePairingCannotBeAcceptedAgain() {
        alice.mode = 2;
        String invitation = alice.createInvitation(System.currentTimeMillis()).text;
        UUID id = receive(bob, invitation).uuid;

        bob.store.deletePairing(id);

        assertNull(bob.store.loadPairing(id));
        assertFalse(bob.store.pairingRepo.hasPairing(id));
        ValidationException again = assertThrows(ValidationException.class, () -> receive(bob, invitation));
        assertEquals("This pairing was deleted. Ask for a new invitation.", again.getMessage());
    }
}
