package com.tortano.keyboard.lens;

import android.accessibilityservice.AccessibilityService;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.ArrayList;

import unnamed.BarcodeResultListener;
import unnamed.LocaleStrings;
import unnamed.IntPoint;
import unnamed.MessageCodec;
import unnamed.TextRegion;

/**
 * Accessibility service used by Lens mode as an on-screen text source. It keeps a
 * reference to the connected instance and collects text regions from
 * accessibility node trees.
 */
public final class LensAccessibilityService extends AccessibilityService {

  /** Singleton reference — valid only while the service is connected. Null otherwise. */
  public static volatile LensAccessibilityService instance = null;

  @Override
  public final void onServiceConnected() {
    instance = this;
  }

  @Override
  public final void onDestroy() {
    // Clears the reference only if it still points here, so a newer connected instance is kept.
    if (instance == this) {
      instance = null;
    }
    super.onDestroy();
  }

  /**
   * Returns true if the LensAccessibilityService is currently connected in this
   * process.
   */
  public static boolean isConnected() {
    return instance != null;
  }

  @Override
  public final void onAccessibilityEvent(AccessibilityEvent event) {
    // No event processing.
  }

  @Override
  public final void onInterrupt() {
    // Nothing to clean up.
  }

  /**
   * Recursively collects {@link TextRegion}s from the subtree rooted at {@code node},
   * pruning child subtrees when their bounds are known and do not intersect clip.
   */
  public static void collectMatches(AccessibilityNodeInfo node, Rect clip, ArrayList<TextRegion> out) {
    // Check this node's text / content description when it overlaps the clip,
    // skipping any message preceded closely by a negation word.
    Rect bounds = new Rect();
    node.getBoundsInScreen(bounds);
    if (Rect.intersects(clip, bounds)) {
      CharSequence text = node.getText();
      String nodeText = (text != null) ? text.toString() : null;
      if (nodeText == null) {
        CharSequence desc = node.getContentDescription();
        if (desc != null) nodeText = desc.toString();
      }
      ArrayList<String> searchableMessages = new ArrayList<>();
      if (nodeText != null) {
        ArrayList<String> messages = MessageCodec.splitMessages(nodeText);
        int lookupCursor = 0;
        for (String message : messages) {
          // Advancing the cursor maps repeated identical messages to successive occurrences. A
          // message not found after the cursor is dropped.
          int start = nodeText.indexOf(message, lookupCursor);
          if (start < 0) continue;
          lookupCursor = start + message.length();
          boolean negated = false;
          if (start >= 0 && start <= nodeText.length()) {
            // Find the negation word that ends closest before the message.
            String[] negations = LocaleStrings.NEGATIONS;
            IntPoint nearest = null;
            // Only the first 12 entries of NEGATIONS are checked, so the array must hold at least
            // 12.
            for (int k = 0; k < 12; k++) {
              String negation = negations[k];
              // lastIndexOf with fromIndex start finds occurrences beginning at or before the
              // message start, so a word overlapping the message's first characters can still
              // match.
              int negationPos = nodeText.lastIndexOf(negation, start);
              if (negationPos >= 0 && (nearest == null || negationPos > nearest.x)) {
                nearest = new IntPoint(negationPos, negation.length(), 2);
              }
            }
            // A message counts as negated only when the nearest negation word ends at most 8
            // characters before it. Up to 80 characters before that word, through the message
            // start, then go to hasNegation.
            if (nearest != null && start - nearest.x - nearest.y <= 8) {
              negated = BarcodeResultListener.hasNegation(
                  nodeText.substring(Math.max(0, nearest.x - 80), start));
            }
          }
          if (!negated) {
            searchableMessages.add(message);
          }
        }
      }

      if (!searchableMessages.isEmpty()) {
        // When the one remaining message is the whole trimmed text, the node bounds are used and
        // no character-location request is made.
        if (searchableMessages.size() == 1 && nodeText.trim().equals(searchableMessages.get(0))) {
          out.add(new TextRegion(searchableMessages.get(0), new Rect(bounds)));
        } else {
          // Fetch character glyph bounds in screen coordinates. This lets messages
          // match by exact character offset before resorting to approximate wrap
          // estimates. At most the first 20000 characters are requested.
          Parcelable[] charBounds = null;
          int len = nodeText.length();
          if (len > 0) {
            final int MAX = 20000;
            int windowLen = Math.min(len, MAX);
            Bundle args = new Bundle();
            args.putInt("android.view.accessibility.extra.DATA_TEXT_CHARACTER_LOCATION_ARG_START_INDEX", 0);
            args.putInt("android.view.accessibility.extra.DATA_TEXT_CHARACTER_LOCATION_ARG_LENGTH", windowLen);
            try {
              if (node.refreshWithExtraData("android.view.accessibility.extra.DATA_TEXT_CHARACTER_LOCATION_KEY", args)) {
                charBounds = node.getExtras().getParcelableArray("android.view.accessibility.extra.DATA_TEXT_CHARACTER_LOCATION_KEY");
              }
            } catch (RuntimeException ignored) {
              charBounds = null;
            }
          }

          boolean usedCharBounds = false;
          int lookupCursor = 0;
          for (String match : searchableMessages) {
            int start = nodeText.indexOf(match, lookupCursor);
            if (start < 0) continue;
            lookupCursor = start + match.length();

            Rect matchBounds = null;
            if (charBounds != null && start < charBounds.length) {
              // The returned array may be shorter than the text because the request is capped at
              // 20000 characters, so the range is clamped. A match starting past its end gets no
              // bounds.
              int endIndex = Math.min(lookupCursor, charBounds.length);
              RectF unionRect = null;
              for (int k = start; k < endIndex; k++) {
                Parcelable item = charBounds[k];
                // Entries that are not RectF, such as null for characters without a location, are
                // skipped.
                if (item instanceof RectF) {
                  RectF charRect = (RectF) item;
                  if (unionRect == null) unionRect = new RectF(charRect);
                  else unionRect.union(charRect);
                }
              }
              if (unionRect != null && !unionRect.isEmpty()) {
                matchBounds = new Rect();
                unionRect.roundOut(matchBounds);
              }
            }

            if (matchBounds != null) {
              // This is set even when the bounds miss the clip. The fallback runs only if no
              // message got character bounds, so messages without bounds are dropped whenever
              // another message had them.
              usedCharBounds = true;
              if (Rect.intersects(clip, matchBounds)) {
                out.add(new TextRegion(match, matchBounds));
              }
            }
          }

          // If none of the messages found per-char bounds, fall back once
          // to the wrap-estimate path.
          if (!usedCharBounds) {
            int fallbackCursor = 0;
            for (String match : searchableMessages) {
              int start = nodeText.indexOf(match, fallbackCursor);
              if (start < 0) continue;
              fallbackCursor = start + match.length();
              final float density = Resources.getSystem().getDisplayMetrics().density;
              final float paddingPx = 16.0f * density;
              final float lineHeightPx = 18.5f * density;
              final float messageCharWidthPx = 15.5f * density;
              // For example, width 1080 and density 2.625 give (1080 - 84) / 40.69, about 24.5
              // characters per line. The value never drops below 10.
              float charsPerLine = Math.max(10.0f, (bounds.width() - 2.0f * paddingPx) / messageCharWidthPx);
              int startLine = countWrappedLines(nodeText, start, charsPerLine);
              // The end line is measured at the message's last character. The max covers an empty
              // message.
              int endLine = countWrappedLines(nodeText, Math.max(start, fallbackCursor - 1), charsPerLine);
              int top = bounds.top + Math.round(paddingPx) + Math.round(startLine * lineHeightPx);
              // For example, with density 2, startLine 2 and endLine 3, top is bounds.top + 32 +
              // 74 and bottom is bounds.top + 32 + 148.
              int bottom = bounds.top + Math.round(paddingPx) + Math.round((endLine + 1) * lineHeightPx);
              Rect messageBounds = new Rect(bounds.left, top, bounds.right, bottom);
              if (Rect.intersects(clip, messageBounds)) {
                out.add(new TextRegion(match, messageBounds));
              }
            }
          }
        }
      }
    }
    for (int i = 0; i < node.getChildCount(); i++) {
      AccessibilityNodeInfo child = node.getChild(i);
      if (child != null) {
        try {
          Rect childBounds = new Rect();
          child.getBoundsInScreen(childBounds);
          // Children with empty bounds are still visited, since their bounds say nothing about
          // their descendants.
          if (childBounds.isEmpty() || Rect.intersects(clip, childBounds)) {
            collectMatches(child, clip, out);
          }
        } finally {
          // Runs even if the recursion throws, so every child from getChild is recycled.
          child.recycle();
        }
      }
    }
  }

  /**
   * Returns the number of display lines before {@code text[end]} when laid out
   * at {@code charsPerLine} characters wide, counting explicit newlines and
   * soft wrapping. Used to estimate which lines a message starts/ends on
   * when accessibility character bounds are unavailable.
   */
  public static int countWrappedLines(String text, int end, float charsPerLine) {
    int lines = 0;
    float lineWidth = 0.0f;
    int i = 0;
    while (i < end && i < text.length()) {
      int cp = text.codePointAt(i);
      int charCount = Character.charCount(cp);
      i += charCount;
      if (cp == '\n') {
        lines++;
        lineWidth = 0.0f;
        continue;
      }
      // An ASCII character counts as 0.56 of a full width. For example, at 10 per line the 18th
      // ASCII character wraps, since 18 × 0.56 = 10.08.
      float advance = (cp <= 0x7f) ? 0.56f : 1.0f;
      // The lineWidth > 0 check lets every line take at least one character.
      if (lineWidth > 0 && lineWidth + advance > charsPerLine) {
        lines++;
        lineWidth = 0.0f;
      }
      lineWidth += advance;
    }
    return lines;
  }
}
