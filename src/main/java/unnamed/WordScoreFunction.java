package unnamed;

import java.util.HashMap;
import java.util.function.ToIntFunction;

/**
 * A candidate's score is the scorer's score for the typed word plus its bonus, with 0 when absent.
 * For example, 40 plus a bonus of 5 gives 45. Bonus values must be Integer.
 */
public final class WordScoreFunction implements ToIntFunction {
    public final HashMap bonuses;
    public final String typed;
    public final WordScorer scorer;

    public WordScoreFunction(WordScorer scorer, String typed, HashMap bonuses) {
        this.scorer = scorer;
        this.typed = typed;
        this.bonuses = bonuses;
    }

    @Override // java.util.function.ToIntFunction
    public final int applyAsInt(Object candidate) {
        String word = (String) candidate;
        return this.scorer.scoreCandidate(word, this.typed) + ((Integer) this.bonuses.getOrDefault(word, 0)).intValue();
    }
}
