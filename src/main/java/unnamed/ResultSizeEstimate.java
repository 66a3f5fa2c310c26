package unnamed;

/**
 * One node in a chain of encoding choices. bitLength is the running total for this node plus all
 * earlier ones.
 */
public final class ResultSizeEstimate {

  public final int bitLength;
  public final int count;
  public final int length;
  public final int offset;
  public final ResultSizeEstimate previous;
  public final Mode type;

  public ResultSizeEstimate(QrEncoder encoder, Mode mode, int offset, int length, int count, ResultSizeEstimate previous, Version qrVersion) {
    super();
    boolean lengthChanged;
    this.type = mode;
    this.offset = offset;
    // Only BYTE nodes, or the first node, use their own length; other nodes inherit the previous
    // node's length.
    int currentLength = (mode == Mode.BYTE || previous == null) ? length : previous.length;
    this.length = currentLength;
    this.count = count;
    this.previous = previous;
    int bits = previous != null ? previous.bitLength : 0;
    if (mode == Mode.BYTE && previous == null && currentLength != 0) {
      lengthChanged = true;
    } else {
      lengthChanged = previous != null && currentLength != previous.length;
    }
    if (previous == null || mode != previous.type || lengthChanged) {
      // A segment header of 4 bits plus the count field is charged at the chain start or on a
      // change of mode or length.
      bits += mode.characterCountBits(qrVersion) + 4;
    }
    switch (mode.ordinal()) {
      case 1:
        // Case 1 costs 4, 7 or 10 bits for 1, 2 or 3 characters. Case 2 costs 6 or 11 bits for 1
        // or 2 characters.
        bits += count == 1 ? 4 : count == 2 ? 7 : 10;
        break;
      case 2:
        bits += count == 1 ? 6 : 11;
        break;
      case 4:
        EncoderSet encoderSet = (EncoderSet) encoder.cachedVersion;
        // Costs 8 bits per encoded byte in the charset picked by length. A change of length adds
        // 12 bits.
        bits += ((String) encoder.content).substring(offset, count + offset).getBytes(encoderSet.encoders[length].charset()).length * 8;
        if (lengthChanged) {
          bits += 12;
          break;
        } else {
          break;
        }
      case 6:
        bits += 13;
        break;
    }
    this.bitLength = bits;
  }
}
