/*
 * Matches a string against an ordered list of pattern sets, each set holding the strings accepted
 * for one segment. matchEnds walks the sets in order and carries every position a match could have
 * reached so far. contains turns those positions into a yes or no. The patterns and segments lists
 * are appended in step, through add or the pinyin constructor.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Function;

public final class SegmentMatcher {

  public final ArrayList patterns;
  public final ArrayList segments;

  public SegmentMatcher() {
    super();
    this.patterns = new ArrayList();
    this.segments = new ArrayList();
  }

  public final void add(Set pattern, String segment) {
    this.patterns.add(pattern);
    this.segments.add(segment);
  }

  /**
   * With lastSegment false any surviving end counts; with true, an end must fall before the
   * string's end. With no patterns the only end is 0, so an empty string gives false when
   * lastSegment is true.
   */
  public final boolean contains(String content, boolean lastSegment) {
    int index = 0;
    java.util.Iterator it = matchEnds(content).iterator();
    while (it.hasNext()) {
      index = ((Integer) it.next()).intValue();
      if (!lastSegment || index < content.length()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Example: sets {n, ni} then {h, hao} on "nihao": ends {0} become {1, 2}; from 1 nothing
   * matches, and from 2 "h" gives 3 and "hao" gives 5, so the result is {3, 5}.
   */
  public final LinkedHashSet matchEnds(String pinyin) {
    LinkedHashSet<Integer> nextEnds;
    LinkedHashSet<Integer> ends = new LinkedHashSet<>();
    ends.add(0);
    java.util.Iterator patternIterator = this.patterns.iterator();
    while (patternIterator.hasNext()) {
      Set pattern = (Set) patternIterator.next();
      nextEnds = new LinkedHashSet<Integer>();
      java.util.Iterator endIterator = ends.iterator();
      while (endIterator.hasNext()) {
        int startIndex = ((Integer) endIterator.next()).intValue();
        int i = startIndex;
        while (i < pinyin.length()) {
          // Stepping by code point keeps supplementary characters whole.
          i += Character.charCount(pinyin.codePointAt(i));
          if (pattern.contains(pinyin.substring(startIndex, i))) {
            nextEnds.add(i);
          }
        }
      }
      // Returns early, since no later set can match once no position survives.
      if (nextEnds.isEmpty()) {
        return nextEnds;
      }
      ends = nextEnds;
    }
    return ends;
  }

  public SegmentMatcher(String pinyin, Function patternMapper) {
    this();
    // The -1 limit keeps trailing empty pieces, so the piece after the last apostrophe is always
    // its own element, even when empty.
    String[] parts = PinyinUtils.normalizeInput(pinyin).split("'", -1);
    // The piece after the last apostrophe is not used.
    for (int i = 0; i < parts.length - 1; i++) {
      String part = parts[i];
      if (!part.isEmpty()) {
        this.segments.add(part);
        // patternMapper must return a String[] for each piece, or the cast throws
        // ClassCastException.
        this.patterns.add(new HashSet(Arrays.asList((String[]) patternMapper.apply(part))));
      }
    }
  }
}
