package unnamed;

import java.util.HashMap;
import java.util.function.ToIntFunction;

/**
 * A candidate's score is the scorer's score for the language plus its bonus, with 0 when absent.
 * For example, 40 plus a bonus of 5 gives 45. Bonus values must be Integer.
 */
public final class WordScoreFunction implements ToIntFunction {
    public final HashMap bonuses;
    public final String language;
    public final WordScorer scorer;

    public WordScoreFunction(WordScorer spellSuggester, String str, HashMap map) {
        this.scorer = spellSuggester;
        this.language = str;
        this.bonuses = map;
    }

    @Override // java.util.function.ToIntFunction
    public final int applyAsInt(Object obj) {
        String str = (String) obj;
        return this.scorer.scoreCandidate(str, this.language) + ((Integer) this.bonuses.getOrDefault(str, 0)).intValue();
    }
}
