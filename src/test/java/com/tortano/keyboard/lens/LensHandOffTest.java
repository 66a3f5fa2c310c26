/*
 * Checks that after the Lens overlay has read a message encrypted with one group, a keyboard
 * started later selects that group again, even though a newer group was selected in between.
 * LensHost builds the chat screen, its accessibility tree and the overlay, and KeyboardHost starts
 * the keyboard.
 */
package com.tortano.keyboard.lens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.tortano.keyboard.ime.KeyboardHost;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import unnamed.PairingController;

/** After the Lens read a message, the keyboard selects that message's pairing. */
@RunWith(RobolectricTestRunner.class)
public class LensHandOffTest {

    /**
     * Runs both before and after each test, so no Lens service state is carried from one test into
     * the next.
     */
    @org.junit.Before
    @org.junit.After
    public void reset() {
        LensHost.reset();
    }

    @Test
    public void keyboardSelectsThePairingOfTheMessageTheLensShows() throws Exception {
        PairingController pairing = LensHost.newGroup();
        UUID family = pairing.store.getSelectedPairing(false).uuid;
        String sent = LensHost.encrypt(pairing, "Dinner at 7");
        // A second invitation makes a newer group and selects it, so the final check can only pass
        // if the keyboard takes the group from the Lens.
        pairing.createInvitation(System.currentTimeMillis());
        assertNotEquals(family, pairing.store.getSelectedPairing(false).uuid);
        LensHost.consent();
        LensHost host = LensHost.start(sent);
        host.startLens();
        // Without this refresh the Lens has read nothing, so the keyboard would have no pairing to
        // take from it.
        host.read();

        KeyboardHost keyboard = KeyboardHost.start();
        // The keyboard looks for the Lens's pairing once a second while it is shown.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        assertEquals(family, keyboard.ime.activeKeyHolder.store.getSelectedPairing(false).uuid);
    }
}
