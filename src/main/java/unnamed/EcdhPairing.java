package unnamed;

import java.util.UUID;

/**
 * Persisted ECDH pairing state (PairingProtocol); timestamp is the finish deadline derived from
 * requestBytes, not stored.
 */
public final class EcdhPairing {
    public UUID id;
    public boolean initiator;
    public byte[] requestBytes = new byte[0];
    public byte[] confirmation = new byte[0];
    public byte[] privateKey = new byte[0];
    public byte[] sharedSecret = new byte[0];
    public byte[] keyHash = new byte[0];
    public long inviteDeadline;
    public long confirmedAt;
    public long responseAt;
    public long firstMessageAt;
    public boolean completed;
    public long timestamp;
}
