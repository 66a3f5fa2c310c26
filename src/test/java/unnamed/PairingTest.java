/*
 * Exercises error paths of PairingController and its GroupStore under Robolectric, with the
 * in-memory keystore provider installed before each controller is built. Text that is not an
 * invitation must be rejected with IllegalArgumentException, not turned into nothing. In mode 2 a
 * single stored key fills the storage, so a second invitation is refused even when the first one
 * has expired. When no selection is stored, the mode is expected to follow the only pairing.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.tortano.keyboard.stubs.AndroidKeyStoreProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Error paths under the keyboard's pairing jobs (the jobs themselves: com.tortano.keyboard.ime.PairingJobsTest).
 */
@RunWith(RobolectricTestRunner.class)
public class PairingTest {
    PairingController pairing;

    @Before
    public void setUp() {
        AndroidKeyStoreProvider.install();
        pairing = new PairingController(RuntimeEnvironment.getApplication());
    }

    @Test
    public void foreignTextsAreRefusedNotReturnedAsNothing() {
        assertThrows(IllegalArgumentException.class, () -> pairing.store.acceptInvitation("https://example.com/menu"));
        assertThrows(IllegalArgumentException.class, () -> pairing.store.acceptInvitation("mk://j/3/AAAA/1/AAAA/AAAA"));
        char[] huge = new char[12000];
        java.util.Arrays.fill(huge, 'A');
        // A mip1: payload of 12000 letters must make importKey throw, while text with no
        // invitation at all gives null.
        assertThrows(IllegalArgumentException.class, () -> pairing.importKey(GroupStore.extractInvitationLink("mip1:" + new String(huge))));
        assertNull(GroupStore.extractInvitationLink("no invitation here"));
    }

    @Test
    public void thePrivateSlotIsTakenEvenByAnInvitationThatRanOut() {
        PairingController bob = new PairingController(new com.tortano.keyboard.ime.KeyboardHost.UserData("bob"));
        bob.mode = 2;
        // Three hours in the past, so this invitation has run out, yet it still takes bob's only
        // key slot.
        bob.createInvitation(System.currentTimeMillis() - 3L * 60 * 60 * 1000);
        int stored = bob.store.listSummaries().size();
        pairing.mode = 2;
        String second = pairing.createInvitation(System.currentTimeMillis()).text;

        IllegalArgumentException refused = assertThrows(IllegalArgumentException.class,
                () -> bob.importKey(GroupStore.extractInvitationLink(second)));
        assertEquals("Demo ECDH storage is full (1 key). Delete an old key to make space.", refused.getMessage());
        // The refused import leaves bob's number of stored keys unchanged.
        assertEquals(stored, bob.store.listSummaries().size());
    }

    @Test
    public void modeFollowsTheOnlyPairingWhenNothingIsSelected() {
        pairing.mode = 2;
        pairing.createInvitation(System.currentTimeMillis());
        pairing.store.prefs.edit().remove("selected").commit();
        pairing.preferences.edit().remove("active_mode_v1").commit();

        // With both the selection and the saved mode removed, loadMode still gives 2 from the one
        // stored pairing.
        assertEquals(2, PairingController.loadMode(pairing.preferences, pairing.store));
    }
}
