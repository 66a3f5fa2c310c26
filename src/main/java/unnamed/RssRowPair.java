package unnamed;

public final class RssRowPair extends BarcodeResultListener {

  public final boolean isLeft;

  public RssRowPair(BoundingBox that, boolean isLeftParam) {
    super(that);
    this.isLeft = isLeftParam;
  }

  /**
   * Derives a BlockPosition from the candidates. Each period is taken mod 30, and index%3, shifted
   * by 2 when not left, picks which value it feeds. Example: period 44 at index 0 on the left
   * feeds 14*3+1=43.
   */
  public final BlockPosition findCandidate() {
    BlockPosition[] array = (BlockPosition[]) this.candidates;
    IntList firstValues = new IntList();
    IntList secondValues = new IntList();
    IntList thirdValues = new IntList();
    IntList fourthValues = new IntList();
    for (BlockPosition candidate : array) {
      if (candidate != null) {
        // updateIndex must run before index is read.
        candidate.updateIndex();
        int period = candidate.period % 30;
        int index = candidate.index;
        if (!this.isLeft) {
          index += 2;
        }
        switch (index % 3) {
          case 0:
            secondValues.add((period * 3) + 1);
            break;
          case 1:
            fourthValues.add(period / 3);
            thirdValues.add(period % 3);
            break;
          case 2:
            firstValues.add(period + 1);
            break;
        }
      }
    }
    // Only the first value of each list is used. It needs all four lists non-empty, the first
    // value at least 1, and second plus third in 3..90.
    if (firstValues.toArray().length != 0 && secondValues.toArray().length != 0 && thirdValues.toArray().length != 0 && fourthValues.toArray().length != 0 && firstValues.toArray()[0] >= 1 && secondValues.toArray()[0] + thirdValues.toArray()[0] >= 3 && secondValues.toArray()[0] + thirdValues.toArray()[0] <= 90) {
      BlockPosition newCandidate = new BlockPosition(firstValues.toArray()[0], secondValues.toArray()[0], thirdValues.toArray()[0], fourthValues.toArray()[0], 0);
      // Candidates that disagree with the result are nulled in place.
      removeInconsistent(array, newCandidate);
      return newCandidate;
    }
    return null;
  }

  /**
   * Nulls every entry whose index exceeds blockPosition.index, or whose value disagrees with
   * blockPosition under the same index%3 mapping.
   */
  public final void removeInconsistent(BlockPosition[] positions, BlockPosition blockPosition) {
    for (int i = 0; i < positions.length; i++) {
      BlockPosition t = positions[i];
      if (t != null) {
        int value = t.period % 30;
        int index = t.index;
        if (index > blockPosition.index) {
          positions[i] = null;
        } else {
          if (!this.isLeft) {
            index += 2;
          }
          switch (index % 3) {
            case 0:
              if ((value * 3) + 1 != blockPosition.position) {
                positions[i] = null;
                break;
              } else {
                break;
              }
            case 1:
              if (value / 3 != blockPosition.second || value % 3 != blockPosition.period) {
                positions[i] = null;
                break;
              } else {
                break;
              }
            case 2:
              if (value + 1 != blockPosition.first) {
                positions[i] = null;
                break;
              } else {
                break;
              }
          }
        }
      }
    }
  }

  @Override
  public final String toString() {
    return "IsLeft: " + this.isLeft + "\n" + super.toString();
  }
}
