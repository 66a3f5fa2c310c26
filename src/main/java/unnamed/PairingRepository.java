/*
 * Stores each private pairing state encrypted in a private preferences file, keyed by the
 * pairing's UUID, along with status and deadline keys that the pairing list reads. saveEcdh writes
 * the state fields in a fixed order and has the key vault encrypt them. It commits the two sealed
 * parts and the status keys in one edit. loadEcdh reverses this and returns null on any failure.
 * The same class doubles as the plain (first, second) pair that encryptState returns.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Private (ECDH) pairing storage: each state is kept encrypted by the key vault under its id, next
 * to the status keys the pairing list reads. Also the (first, second) pair the vault returns.
 */
public final class PairingRepository {
    public static final Object LOCK = new Object();
    /**
     * Same object as LOCK, so code that synchronizes on either name excludes the other.
     */
    public static final Object pairingApplyLock = LOCK;
    public static final Pattern LINK = Pattern.compile("mip1:[A-Za-z0-9_-]+");
    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms.
     */
    private static final long MESSAGE_EXPIRY = 24L * 60L * 60L * 1000L;

    public final Object first;
    public final Object second;

    public PairingRepository(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    public PairingRepository(Context context) {
        this.first = context.getSharedPreferences("tortano_p2p_pairings", Context.MODE_PRIVATE);
        this.second = new ChatKeyVault(context);
    }

    public boolean hasPairing(UUID id) {
        return ((SharedPreferences) first).contains(id.toString());
    }

    /**
     * Null means no state is stored or it could not be read; callers cannot tell the two apart.
     */
    public EcdhPairing loadEcdh(UUID id) {
        String stored = ((SharedPreferences) first).getString(id.toString(), null);
        if (stored == null) return null;
        try {
            // The stored value is "<first>.<second>", both base64url. Without a dot, substring(0,
            // -1) throws and the catch below returns null.
            int dot = stored.indexOf('.');
            byte[] plain = ((ChatKeyVault) second).decryptState(id,
                    Base64.getUrlDecoder().decode(stored.substring(0, dot)),
                    Base64.getUrlDecoder().decode(stored.substring(dot + 1)));
            return PairingProtocol.parseState(plain);
        } catch (GeneralSecurityException | RuntimeException e) {
            Log.warn("Cannot read the pairing state");
            return null;
        }
    }

    /**
     * Fields are written in a fixed order behind a leading version 1. Changing the order breaks
     * reading older stored states.
     */
    public void saveEcdh(EcdhPairing p) {
        byte[] state = PairingProtocol.serialize(out -> {
            out.writeInt(1);
            out.writeLong(p.id.getMostSignificantBits());
            out.writeLong(p.id.getLeastSignificantBits());
            out.writeBoolean(p.initiator);
            PairingProtocol.writeBytes(out, p.requestBytes);
            PairingProtocol.writeBytes(out, p.confirmation);
            PairingProtocol.writeBytes(out, p.privateKey);
            PairingProtocol.writeBytes(out, p.sharedSecret);
            PairingProtocol.writeBytes(out, p.keyHash);
            out.writeLong(p.inviteDeadline);
            out.writeLong(p.confirmedAt);
            out.writeLong(p.responseAt);
            out.writeLong(p.firstMessageAt);
            out.writeBoolean(p.completed);
        });
        // Encryption and the commit share LOCK, so two saves cannot interleave their writes.
        synchronized (LOCK) {
            PairingRepository sealed;
            try {
                sealed = ((ChatKeyVault) second).encryptState(p.id, state);
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException("Unable to securely store pairing", e);
            } finally {
                // The plain serialized state is zeroed whether or not encryption throws.
                java.util.Arrays.fill(state, (byte) 0);
            }
            Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
            long now = System.currentTimeMillis();
            // commit writes synchronously and returns false on failure; the four keys of one
            // pairing are written together.
            if (!((SharedPreferences) first).edit()
                    .putString(p.id.toString(), b64.encodeToString((byte[]) sealed.first) + "." + b64.encodeToString((byte[]) sealed.second))
                    .putString("ui_status_" + p.id, PairingProtocol.statusIcon(p, now))
                    .putLong("ui_deadline_" + p.id, alertAt(p))
                    .putBoolean("ui_deadline_v2_" + p.id, true).commit()) {
                throw new IllegalStateException("Unable to commit pairing state");
            }
        }
    }

    /** The time the status icon turns to the alert, with the deadlines statusIcon uses. */
    public static long alertAt(EcdhPairing p) {
        // A completed pairing never alerts. Otherwise the result is capped by p.timestamp: an
        // unanswered invite uses inviteDeadline.
        if (p.completed) return Long.MAX_VALUE;
        long until = p.timestamp;
        if (p.sharedSecret.length == 0) return Math.min(until, p.inviteDeadline);
        // An initiator still waiting for a response gets 24 h from confirmation, for example
        // confirmedAt 1,000 gives min(timestamp, 86,401,000).
        if (p.initiator && p.responseAt == 0L) return Math.min(until, p.confirmedAt + MESSAGE_EXPIRY);
        if (!p.initiator && p.firstMessageAt != 0L) return Math.min(until, p.firstMessageAt + MESSAGE_EXPIRY);
        return until;
    }

    /** A stored private pairing whose handshake is not finished, so its step message can be rebuilt. */
    public boolean isReady(UUID id) {
        // The contains check skips decryption for unknown ids; an unreadable state counts as not
        // ready.
        if (!hasPairing(id)) return false;
        EcdhPairing p = loadEcdh(id);
        return p != null && !p.completed;
    }

    /**
     * Returns the first "mip1:" link in the text, for example "hi mip1:Ab_9 ok" gives "mip1:Ab_9",
     * or null.
     */
    public static String extractLink(String text) {
        Matcher m = LINK.matcher(text);
        return m.find() ? m.group() : null;
    }

    /**
     * The request bytes are encoded base64url without padding, matching the characters LINK
     * accepts.
     */
    public static String formatInvitation(EcdhPairing p, String label, String expiryLabel) {
        return "\ud83e\udd1d Private Pairing \ud83e\udd1d\n\ud83d\udccb Copy this message\nmip1:"
                + Base64.getUrlEncoder().withoutPadding().encodeToString(p.requestBytes)
                + "\n\u23f3" + expiryLabel + " \u00b7 Private Pairing" + label;
    }

    /**
     * The initiator re-sends its request bytes, while the responder sends its confirmation under
     * an "Accepted" header.
     */
    public static String formatMessage(EcdhPairing p, String label) {
        return (p.initiator ? "\ud83e\udd1d Private Pairing \ud83e\udd1d" : "\u2705 Accepted \u2705")
                + "\n\ud83d\udccb Copy this message\nmip1:"
                + Base64.getUrlEncoder().withoutPadding().encodeToString(p.initiator ? p.requestBytes : p.confirmation)
                + "\nPrivate Pairing" + label;
    }
}
