/*
 * Comparator over Dimension values that sorts by descending score against idealSize. The arguments
 * are swapped in Float.compare, so higher scores come first, and both values are rescored on every
 * comparison.
 */
package unnamed;

import java.util.Comparator;

public final class ScoreComparator implements Comparator {
   public final RectScorer scorer;
   public final Dimension idealSize;

   public ScoreComparator(RectScorer scorer, Dimension idealSize) {
      this.scorer = scorer;
      this.idealSize = idealSize;
   }

   @Override
   public final int compare(Object o1, Object o2) {
      Dimension d1 = (Dimension)o1;
      Dimension d2 = (Dimension)o2;
      RectScorer scorer = this.scorer;
      Dimension idealSize = this.idealSize;
      float score1 = scorer.score(d1, idealSize);
      return Float.compare(scorer.score(d2, idealSize), score1);
   }
}
