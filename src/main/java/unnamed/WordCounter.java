/*
 * For each word, keeps the highest count seen, in first-insertion order. Returns up to limit
 * words, 50 by default, ordered by descending count.
 */
package unnamed;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class WordCounter {
    public final int limit;
    public final LinkedHashMap counts = new LinkedHashMap();

    public WordCounter() {
        this(50);
    }

    public WordCounter(int limit) {
        this.limit = limit;
    }

    public final void addCount(int count, String word) {
        // Keeps the larger of the stored and new counts: for example, 3 then 7 stores 7, and a
        // later 5 leaves it at 7.
        this.counts.merge(word, Integer.valueOf(count), new MinMaxOperator(0));
    }

    public final void mergeFrom(WordCounter other, int offset) {
        for (Map.Entry entry : (Set<Map.Entry>) other.counts.entrySet()) {
            // The offset is added to each of the other counter's counts before merging, so it can
            // raise or lower its words relative to this one's.
            addCount(((Integer) entry.getValue()).intValue() + offset, (String) entry.getKey());
        }
    }

    public final String[] topWords() {
        ArrayList entries = new ArrayList(this.counts.entrySet());
        // List.sort is stable, so words with equal counts keep their insertion order.
        entries.sort(Map.Entry.comparingByValue().reversed());
        return (String[]) entries.stream().limit(this.limit).map(new MapFunction(4)).toArray(new StringArrayFactory(0));
    }
}
