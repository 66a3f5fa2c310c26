package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

/** Writes a tag byte (1 or 2), the record's id bytes, a state-dependent value and responseAt,
 *  falling back to the given timestamp when the record has none. */
public final class SnapshotWriter implements BinarySerializable {
    public final EcdhPairing state;
    public final long fallbackTimestamp;

    public SnapshotWriter(EcdhPairing state, long fallbackTimestamp) {
        this.state = state;
        this.fallbackTimestamp = fallbackTimestamp;
    }

    @Override
    public void writeTo(DataOutputStream out) throws IOException {
        // Tag 1 marks an initiator's record and 2 a responder's. The long that follows is
        // confirmedAt or firstMessageAt to match.
        out.writeByte(state.initiator ? 1 : 2);
        PairingProtocol.writeBytes(out, state.keyHash);
        out.writeLong(state.initiator ? state.confirmedAt : state.firstMessageAt);
        long updatedAt = state.responseAt;
        // Zero counts as no recorded update, so fallbackTimestamp is written in its place.
        out.writeLong(updatedAt == 0L ? fallbackTimestamp : updatedAt);
    }
}
