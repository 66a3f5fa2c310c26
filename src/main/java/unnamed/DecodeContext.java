package unnamed;

/** The group store a message is decoded against, and a slot for the pairing state it loads. */
public final class DecodeContext {
    public final GroupStore codec;
    public final EcdhPairing[] pairingHolder;

    public DecodeContext(GroupStore codec, EcdhPairing[] pairingHolder) {
        this.codec = codec;
        this.pairingHolder = pairingHolder;
    }
}
