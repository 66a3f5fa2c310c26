package unnamed;

import java.util.Comparator;

/** Last tie-break of word lists: plain String order (kind 10). */
public final class RankComparator implements Comparator {
    public final int kind;

    public RankComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Object a, Object b) {
        return ((String) a).compareTo((String) b);
    }
}
