package unnamed;

import java.util.function.ToIntFunction;

/** Sort key of a word in a dictionary session: its frequency rank (kind 2). */
public final class WordRankFunction implements ToIntFunction {
    public final int kind;
    public final WordScorer session;

    public WordRankFunction(int kind, WordScorer session) {
        this.kind = kind;
        this.session = session;
    }

    @Override
    public final int applyAsInt(Object word) {
        return session.frequencyOf((String) word);
    }
}
