/*
 * Function that passes the stored key and its String argument to a lookup on the owner. Kinds 1
 * and 2 call lookupSegments; kind 0 and every other kind call lookupExactPhrase.
 */
package unnamed;

import java.util.function.Function;

public final class KeyedFunction implements Function {
   public final int kind;
   public final ChineseDictionary owner;
   public final String key;

   public KeyedFunction(ChineseDictionary owner, String key, int kind) {
      this.kind = kind;
      this.owner = owner;
      this.key = key;
   }

   @Override
   public final Object apply(Object arg) {
      switch (this.kind) {
         case 0:
            return this.owner.lookupExactPhrase(this.key, (String)arg);
         case 1:
            return this.owner.lookupSegments(this.key, (String)arg);
         case 2:
            return this.owner.lookupSegments(this.key, (String)arg);
         default:
            return this.owner.lookupExactPhrase(this.key, (String)arg);
      }
   }
}
