/*
 * Fixed English word lists built once when the class loads. The static block fills UNAPOSTROPHIED
 * with each contraction's apostrophe-free spelling mapped to its proper form. It fills WORDS with
 * every contraction followed by every slang word. The linked collections keep insertion order.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public abstract class WordLists {
   public static final List CONTRACTIONS = Collections.unmodifiableList(
      new ArrayList(
         Arrays.asList(
            "i'm i've i'll i'd you're you've you'll you'd he's he'll he'd she's she'll she'd it's it'll it'd we're we've we'll we'd they're they've they'll they'd that's that'll that'd there's there'll there'd here's what's what'll what'd who's who'll who'd who've where's where'd when's when'd why's why'd how's how'd let's can't couldn't don't doesn't didn't isn't aren't wasn't weren't hasn't haven't hadn't won't wouldn't shouldn't mustn't needn't should've would've could've might've must've oughtn't ain't"
               .split(" ")
         )
      )
   );
   public static final List SLANG = Collections.unmodifiableList(
      new ArrayList(Arrays.asList("wanna", "gonna", "gotta", "kinda", "sorta", "outta", "dunno", "lemme", "gimme", "yep"))
   );
   /**
    * Public and mutable, filled only by the static block below. "can't" is stored under the key
    * "cant".
    */
   public static final LinkedHashMap UNAPOSTROPHIED = new LinkedHashMap();
   /**
    * Holds the apostrophe forms only, for example "can't" and not "cant".
    */
   public static final LinkedHashSet WORDS = new LinkedHashSet();
   /**
    * Holds only some of UNAPOSTROPHIED's keys. For example, "well" and "were" are keys there but
    * not members here.
    */
   public static final Set UNAPOSTROPHIED_WORDS = Collections.unmodifiableSet(
      new LinkedHashSet(
         Arrays.asList(
            "im ive youre youve youll youd theyre theyve theyll theyd whats thats theres heres couldnt dont doesnt didnt isnt arent wasnt werent hasnt havent hadnt wouldnt shouldnt mustnt neednt shouldve wouldve couldve mightve mustve oughtnt"
               .split(" ")
         )
      )
   );

   static {
      // Map each contraction written without its apostrophe back to the proper form
      for (String word : (List<String>) CONTRACTIONS) {
         UNAPOSTROPHIED.put(word.replace("'", ""), word);
      }

      Set words = WORDS;
      words.addAll(CONTRACTIONS);
      words.addAll(SLANG);
   }
}
