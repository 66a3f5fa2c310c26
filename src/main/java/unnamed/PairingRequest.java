/*
 * Writes one pairing request as a binary record. The record holds two header bytes, the session id
 * as two longs, the invite deadline, the creation time, a byte, the encoded public key, and then
 * 16 random bytes with a short length prefix.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;
import java.security.KeyPair;

public final class PairingRequest implements BinarySerializable {

    public final EcdhPairing session;
    public final long createdAt;
    public final KeyPair keyPair;

    public PairingRequest(EcdhPairing session, long createdAt, KeyPair keyPair) {
        this.session = session;
        this.createdAt = createdAt;
        this.keyPair = keyPair;
    }

    @Override
    public final void writeTo(DataOutputStream output) throws IOException {
        output.writeByte(2);
        output.writeByte(1);
        output.writeLong(session.id.getMostSignificantBits());
        output.writeLong(session.id.getLeastSignificantBits());
        output.writeLong(session.inviteDeadline);
        output.writeLong(createdAt);
        output.writeByte(1);
        PairingProtocol.writeBytes(output, keyPair.getPublic().getEncoded());
        // Fresh random bytes are drawn on every call and not stored, so writing the same request
        // twice gives different output after the key.
        byte[] payload = new byte[16];
        PairingProtocol.random.nextBytes(payload);
        output.writeShort(16);
        output.write(payload);
    }
}
