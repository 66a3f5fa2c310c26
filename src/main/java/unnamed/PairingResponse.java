/*
 * Serializes the responder's packet: version and type bytes, the pairing UUID as two longs, the
 * public key through writeBytes, then a fresh random block of 16 bytes.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;
import java.security.KeyPair;

/**
 * The responder's packet as PairingProtocol.confirm parses it: version, type, pairing id, public
 * key, then a length-prefixed random block.
 */
public final class PairingResponse implements BinarySerializable {
    public final EcdhPairing pairing;
    public final KeyPair keyPair;

    public PairingResponse(EcdhPairing pairing, KeyPair keyPair) {
        this.pairing = pairing;
        this.keyPair = keyPair;
    }

    @Override
    public void writeTo(DataOutputStream output) throws IOException {
        // Version 1, type 2.
        output.writeByte(1);
        output.writeByte(2);
        output.writeLong(pairing.id.getMostSignificantBits());
        output.writeLong(pairing.id.getLeastSignificantBits());
        PairingProtocol.writeBytes(output, keyPair.getPublic().getEncoded());
        // New random bytes on each call, so two writes of the same response differ; the length 16
        // is written as a short ahead of them.
        byte[] payload = new byte[16];
        PairingProtocol.random.nextBytes(payload);
        output.writeShort(16);
        output.write(payload);
    }
}
