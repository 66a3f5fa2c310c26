package unnamed;

/**
 * Decodes AI 3103, 3202, and 3203 element strings.
 */
public final class WeightAiDecoder extends PaddedNumberFormatter {

  public final int firstAppIdDigit;

  public WeightAiDecoder(BitArray information, int firstAppIdDigit) {
    super(information);
    this.firstAppIdDigit = firstAppIdDigit;
  }

  @Override
  public final void appendPrefix(StringBuilder buf, int weight) {
    // First digit 0 selects AI 3103. Any other value selects 3202 or 3203, depending on the
    // weight.
    switch (firstAppIdDigit) {
      case 0:
        buf.append("(3103)");
        break;
      default:
        // A weight of 10000 or more moves to 3203, with 10000 removed in computeValue. For
        // example, 12345 becomes (3203) with value 2345.
        if (weight < 10000) {
          buf.append("(3202)");
        } else {
          buf.append("(3203)");
        }
        break;
    }
  }

  @Override
  public final int computeValue(int weight) {
    switch (firstAppIdDigit) {
      case 0:
        return weight;
      default:
        return weight < 10000 ? weight : weight - 10000;
    }
  }

  @Override
  public final String decode() throws NotFoundException {
    // Only a 60-bit payload is accepted.
    if (information.size != 60) {
      throw NotFoundException.create();
    }

    StringBuilder buf = new StringBuilder();
    appendGtin(buf, 5);
    // 45 + 15 = 60, so this field ends exactly at the checked size.
    appendPadded(buf, 45, 15);

    return buf.toString();
  }
}
