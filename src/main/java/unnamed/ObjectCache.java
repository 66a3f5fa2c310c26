/*
 * Holds cached values in an access-ordered map, along with an entry count, an optional maximum
 * size and a generation number that evictAll increments on each clear.
 */
package unnamed;

import java.util.LinkedHashMap;
import java.util.List;

public final class ObjectCache {
   public boolean enabled;
   public int count;
   public long generation;
   // Access-ordered map, so iteration starts at the least recently used entry.
   public final LinkedHashMap cache = new LinkedHashMap<>(16, 0.75F, true);
   public long maxSize = -1L;

   public ObjectCache() {
   }

   // Rough size estimate of a cached value.
   public static int sizeOf(Object val) {
      int size = 0;
      if (val instanceof String[]) {
         String[] strings = (String[]) val;
         for (int i = 0; i < strings.length; i++) {
            // Each string costs its length plus 8, so {"ab", "cde"} counts 10 + 11 = 21.
            size += strings[i].length() + 8;
         }
         return size;
      }

      if (val instanceof List) {
         for (Object item : (List) val) {
            if (item instanceof Suggestion) {
               Suggestion sug = (Suggestion) item;
               // Only Suggestion items count, each as the sum of its three string lengths plus 24;
               // other list items add nothing.
               size = sug.text.length() + sug.pinyin.length() + sug.remainder.length() + 24 + size;
            }
         }
         return size;
      }

      if (val instanceof String) {
         return ((String) val).length() + 8;
      }

      return 16;
   }

   public final synchronized void evictAll() {
      this.cache.clear();
      this.count = 0;
      // Incrementing generation lets a value read before the clear be told apart from the current
      // one.
      this.generation++;
   }
}
