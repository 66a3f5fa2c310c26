package unnamed;

/**
 * Small positional record. Mode 1 keeps its arguments in order and starts with no index (-1);
 * other modes reorder them and derive the index from the second and third arguments.
 */
public final class BlockPosition {
    public final int mode;
    public final int first;
    public final int second;
    public final int position;
    public final int period;

    public int index;

    /**
     * Other modes set second from iTop and position from iHeight, and set the index to iHeight +
     * iLeft.
     */
    public BlockPosition(int iWidth, int iHeight, int iLeft, int iTop, int iMode) {
        mode = iMode;
        switch (iMode) {
            case 1:
                index = -1;
                first = iWidth;
                second = iHeight;
                position = iLeft;
                period = iTop;
                break;
            default:
                first = iWidth;
                second = iTop;
                position = iHeight;
                period = iLeft;
                index = position + period;
        }
    }


    /**
     * True when the given index is set and maps onto this position's group of three.
     */
    public boolean matches(int block) {
        // Example: block 7 gives 7 % 3 = 1, so position must be 3.
        return block != -1 && position == (block % 3) * 3;
    }

    /**
     * Derives the index from period and position.
     */
    public void updateIndex() {
        // Integer division. Example: period 65 and position 7 give 2 + 6 = 8.
        int group = (period / 30) * 3;
        index = position / 3 + group;
    }

    @Override
    public String toString() {
        switch (mode) {
            case 1:
                return index + "|" + period;
            default:
                return super.toString();
        }
    }
}
