package unnamed;

import java.util.UUID;

/** A decrypted message: its text (empty when expired), group id, expiry and P2P binding. */
public final class DecodedMessage {
    public final String text;
    public final UUID uuid;
    public final long expiresAt;
    public final boolean expired;
    public final byte[] binding;

    public DecodedMessage(String text, UUID uuid, long expiresAt, boolean expired, byte[] binding) {
        this.text = text;
        this.uuid = uuid;
        this.expiresAt = expiresAt;
        this.expired = expired;
        this.binding = binding;
    }
}
