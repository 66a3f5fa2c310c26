/*
 * Tracks which of two pairing modes is active, 1 for shared-key invitations and 2 for private ECDH
 * ones, and turns the chosen expiry into invitation text with the group store. At construction the
 * mode is read from a private preferences file, or else derived from the selected or first-sorted
 * stored pairing. It is written back whenever a key is imported or selected. Shared-key
 * invitations pack the group id, expiry and 32-byte key into a checksummed binary block, which is
 * emoji-encoded between fixed marker characters.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Base64;
import java.util.UUID;
import java.util.zip.CRC32;

public final class PairingController {
    /**
     * Lifetimes for expiry indexes 0 to 3: 5 minutes, 15 minutes, 1 hour and 24 hours, matching
     * expiryLabels.
     */
    public static final long[] expiryMillis = {5L * 60L * 1000L, 15L * 60L * 1000L,
        60L * 60L * 1000L, 24L * 60L * 60L * 1000L};

    public static final String[] expiryLabels = {"5m", "15m", "1h", "24h"};

    /**
     * ECDH labels differ only at index 3, where createInvitation uses a 2-hour lifetime instead of
     * 24 hours.
     */
    public static final String[] ecdhExpiryLabels = {"5m", "15m", "1h", "2h"};

    public final GroupStore store;

    public final SharedPreferences preferences;

    /**
     * Both indexes start at 1, the 15-minute choice.
     */
    public int sharedKeyExpiryIndex = 1;

    public int ecdhExpiryIndex = 1;

    // 1 is the shared-key QR mode, 2 the private ECDH mode
    public int mode;

    public PairingController(Context context) {
        this.store = new GroupStore(context.getApplicationContext());
        this.preferences = context.getApplicationContext()
                .getSharedPreferences("tortano_pairing_mode", Context.MODE_PRIVATE);
        this.mode = PairingController.loadMode(this.preferences, this.store);
    }

    public static int loadMode(SharedPreferences preferences, GroupStore store) {
        String saved = preferences.getString("active_mode_v1", null);
        // A saved name maps to mode 1 or 2; an IllegalArgumentException raised for an unknown name
        // is caught, and the mode is then derived from the stored pairings instead.
        if (saved != null) {
            try {
                int mode = 0;
                if (saved.equals("SHARED_KEY_QR")) {
                    mode = 1;
                } else if (saved.equals("PRIVATE_ECDH")) {
                    mode = 2;
                } else {
                    Preconditions.throwIllegalArgument(
                            "No enum constant com.tortano.keyboard.pairing.KeyboardPairingController.PairingMode."
                                    .concat(saved));
                }
                return mode;
            } catch (IllegalArgumentException ignored) {
            }
        }
        SharedPreferences storePreferences = store.prefs;
        String selectedId = storePreferences.getString("selected", null);
        IdentityRecord selected = selectedId == null ? null : store.readPairing(selectedId);
        // With no readable selected pairing, the summaries are sorted and the first is selected
        // and loaded, so a later run finds a selection.
        if (selected == null) {
            ArrayList summaries = store.listSummaries();
            String currentId = storePreferences.getString("selected", null);
            summaries.sort(new QueryComparator(store, currentId, 1));
            if (!summaries.isEmpty()) {
                store.selectPairing(((UuidLabel) summaries.get(0)).uuid);
                selected = store.loadPairing(((UuidLabel) summaries.get(0)).uuid);
            }
        }
        // Mode 2 only for a private selected pairing; having no pairings at all gives mode 1.
        return selected != null && store.isPrivate(selected.uuid)
                ? 2
                : 1;
    }

    /**
     * Writes to the same file and key that loadMode and persistMode use, for callers without a
     * controller instance.
     */
    public static void savePairingMode(Context context, int mode) {
        context.getApplicationContext()
                .getSharedPreferences("tortano_pairing_mode", Context.MODE_PRIVATE)
                .edit()
                .putString("active_mode_v1", PairingUtils.keyTypeName(mode))
                .apply();
    }

    public TextCode createInvitation(long now) {
        if (this.isEcdhMode()) {
            // In ECDH mode the store gets a lifetime, while the shared-key branch below passes an
            // absolute expiry of now plus the lifetime.
            int index = this.isEcdhMode() ? this.ecdhExpiryIndex : this.sharedKeyExpiryIndex;
            long lifetime = this.isEcdhMode() && index == 3
                    ? 2L * 60L * 60L * 1000L : PairingController.expiryMillis[index];
            UUID id = this.store.createP2PInvitation(now, lifetime).uuid;
            String text = PairingRepository.formatInvitation(
                    this.store.pairingRepo.loadEcdh(id), this.store.shortLabel(id), this.currentExpiryLabel());
            return new TextCode(this.mode, text);
        }
        int index = this.isEcdhMode() ? this.ecdhExpiryIndex : this.sharedKeyExpiryIndex;
        long expiresAt = now + (this.isEcdhMode() && index == 3
                ? 2L * 60L * 60L * 1000L : PairingController.expiryMillis[index]);
        IdentityRecord group = this.store.createInvitation("Shared Key QR", expiresAt);
        UUID id = group.uuid;
        byte[] key = group.data;
        if (key.length != 32) {
            Preconditions.throwIllegalArgument("Invalid group key");
            return null;
        }
        long expiresAtMillis = group.timestamp;
        // Expiry in whole seconds, rounded up, must fit an unsigned 32-bit field
        long expiresAtSeconds = (999L + expiresAtMillis) / 1000L;
        if (expiresAtMillis <= 0L || expiresAtSeconds >= 4294967295L) {
            Preconditions.throwIllegalArgument("Invitation expiration is outside the supported range");
            return null;
        }
        // Version byte, group id, expiry, key, then a CRC32 over the first 53 bytes
        ByteBuffer buffer = ByteBuffer.allocate(57);
        // 1 + 8 + 8 + 4 + 32 bytes fill the first 53, and the 4-byte CRC brings the total to 57,
        // so the buffer is exactly full.
        buffer.put((byte) 3);
        buffer.putLong(id.getMostSignificantBits());
        buffer.putLong(id.getLeastSignificantBits());
        // The int cast keeps the low 32 bits, and the range check above keeps the seconds below
        // 4294967295.
        buffer.putInt((int) expiresAtSeconds);
        buffer.put(key);
        CRC32 crc = new CRC32();
        crc.update(buffer.array(), 0, 53);
        buffer.putInt((int) crc.getValue());
        // URL-safe Base64 without padding turns the 57 bytes into 76 characters.
        String compact = "miv3:" + Base64.getUrlEncoder().withoutPadding().encodeToString(buffer.array());
        if (!compact.startsWith("miv3:")) {
            Preconditions.throwIllegalArgument("This is not a Murmur Input invitation");
            return null;
        }
        byte[] payload;
        try {
            // Decoding the just-built string gives back the same 57 bytes that EmojiCodec then
            // encodes.
            payload = Base64.getUrlDecoder().decode(compact.substring(5));
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Compact invitation is damaged", e);
        }
        String wrapped = "\ud83d\udd11\ud83d\udd10" + EmojiCodec.encode(payload) + "\ud83d\udd11";
        // The message carries a header, the wrapped payload, the expiry label, and the group name
        // followed by the store's short label for the id.
        String text = "\ud83d\udd11 Shared Key QR \ud83d\udd11\n\ud83d\udccb Copy this message\n" + wrapped
                + "\n\u23f3" + this.currentExpiryLabel() + " \u00b7 " + group.name + this.store.shortLabel(id);
        return new TextCode(this.mode, text);
    }

    public boolean isEcdhMode() {
        return this.mode == 2;
    }

    public String currentExpiryLabel() {
        return this.expiryLabel(!this.isEcdhMode() ? this.sharedKeyExpiryIndex : this.ecdhExpiryIndex);
    }

    public String expiryLabel(int index) {
        String[] labels = this.isEcdhMode() ? PairingController.ecdhExpiryLabels : expiryLabels;
        // Only indexes 0 to 3 are accepted, and the label set follows the current mode.
        if (index >= 0 && index < 4) {
            return labels[index];
        }
        Preconditions.throwIllegalArgument("Invalid invitation expiry index");
        return null;
    }

    public IdentityRecord importKey(String text) {
        IdentityRecord group = this.store.acceptInvitation(text);
        // The mode follows the imported group's type and is saved at once.
        this.mode = this.store.isPrivate(group.uuid) ? 2 : 1;
        this.persistMode();
        return group;
    }

    public void persistMode() {
        this.preferences.edit().putString("active_mode_v1", PairingUtils.keyTypeName(this.mode)).apply();
    }

    public void selectKey(UUID id) {
        // The mode is updated and saved before the store switches the selection.
        this.mode = this.store.isPrivate(id) ? 2 : 1;
        this.persistMode();
        this.store.selectPairing(id);
    }
}
