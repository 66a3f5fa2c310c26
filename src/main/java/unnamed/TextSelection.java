/*
 * Holds either editable text with a selection or, in mode 0, a byte grid. For text, the two
 * offsets may be in either order, and a caret stored as -1 stays at the end as the text grows.
 * replaceSuffix and replaceSelection collapse the selection to a caret after the inserted text.
 * selectCharacters snaps offsets to character boundaries. Text methods cast content to
 * StringBuilder and grid methods cast it to byte[][], so each works only in its own mode.
 */
package unnamed;

import android.icu.text.BreakIterator;

import java.io.Serializable;
import java.util.Locale;

// In mode 0 the content is a byte matrix and the two offsets hold its width and height.
public final class TextSelection {
    public final int mode;
    public final Serializable content;
    public int selectionStart;
    public int selectionEnd;

    public TextSelection(StringBuilder text) {
        this.mode = 1;
        this.selectionStart = -1;
        this.selectionEnd = -1;
        this.content = text;
    }

    public TextSelection(int width, int height) {
        this.mode = 0;
        this.content = new byte[height][width];
        this.selectionStart = width;
        this.selectionEnd = height;
    }

    public final int maxSelectionOffset() {
        return Math.max(this.clampOffset(this.selectionStart), this.clampOffset(this.selectionEnd));
    }

    public final int minSelectionOffset() {
        return Math.min(this.clampOffset(this.selectionStart), this.clampOffset(this.selectionEnd));
    }

    /**
     * Clamps the offset into the text and keeps it if it is already a boundary. Otherwise it picks
     * the closer neighbour, with ties going forward. Example: offset 5 between boundaries 4 and 7
     * gives 4, and between 4 and 6 gives 6.
     */
    public int nearestBoundary(BreakIterator iterator, int offset) {
        offset = Math.max(0, Math.min(offset, ((StringBuilder) this.content).length()));
        if (iterator.isBoundary(offset)) {
            return offset;
        }
        int preceding = iterator.preceding(offset);
        int following = iterator.following(offset);
        if (offset - preceding < following - offset) {
            return preceding;
        }
        return following;
    }

    public final boolean replaceSuffix(String suffix, String replacement) {
        StringBuilder text = (StringBuilder) this.content;
        // With no selection, the text just before the caret must equal suffix. Example: caret at
        // the end of "hello", suffix "lo" and replacement "p" give "help", and since 3 + 1 equals
        // the new length the caret is stored as -1.
        if (!this.hasSelection()) {
            int end = this.clampOffset(this.selectionEnd);
            int start = end - suffix.length();
            if (start >= 0 && text.substring(start, end).equals(suffix)) {
                text.replace(start, end, replacement);
                int caret = start + replacement.length();
                if (caret == text.length()) {
                    caret = -1;
                }
                this.selectionEnd = caret;
                this.selectionStart = caret;
                return true;
            }
        } else if (suffix.isEmpty()) {
            this.replaceSelection(replacement);
            return true;
        }
        return false;
    }

    public final boolean hasSelection() {
        return this.minSelectionOffset() != this.maxSelectionOffset();
    }

    /**
     * Works with offsets in either order. An empty replacement just deletes the range.
     */
    public void replaceSelection(String replacement) {
        int start = this.minSelectionOffset();
        StringBuilder text = (StringBuilder) this.content;
        text.replace(start, this.maxSelectionOffset(), replacement);
        int caret = start + replacement.length();
        if (caret == text.length()) {
            caret = -1;
        }
        this.selectionEnd = caret;
        this.selectionStart = caret;
    }

    /**
     * The grid is indexed row first, so y selects the row and x the column.
     */
    public final byte getCell(int x, int y) {
        return ((byte[][]) this.content)[y][x];
    }

    // A negative offset stands for the end of the text.
    public int clampOffset(int offset) {
        int length = ((StringBuilder) this.content).length();
        if (offset < 0) {
            offset = length;
        } else {
            offset = Math.min(offset, length);
        }
        return offset;
    }

    public final void selectCharacters(int start, int end) {
        BreakIterator iterator = BreakIterator.getCharacterInstance(Locale.ROOT);
        StringBuilder text = (StringBuilder) this.content;
        iterator.setText(text.toString());
        start = this.nearestBoundary(iterator, start);
        end = this.nearestBoundary(iterator, end);
        // Offsets that snap to the text end are stored as -1, the end marker clampOffset
        // understands.
        if (start == text.length()) {
            start = -1;
        }
        this.selectionStart = start;
        if (end == text.length()) {
            end = -1;
        }
        this.selectionEnd = end;
    }

    public final void setCell(int x, int y, int value) {
        ((byte[][]) this.content)[y][x] = ((byte) value);
    }

    @Override
    public final String toString() {
        switch (this.mode) {
            case 0: {
                int width = this.selectionStart;
                int height = this.selectionEnd;
                // Each cell prints as two characters: " 0", " 1", or two spaces for any other
                // value. Each row ends in a newline, so a 3 by 2 grid gives 6 cells of 2
                // characters plus 2 newlines.
                StringBuilder builder = new StringBuilder(width * 2 * height + 2);
                for (int y = 0; y < height; ++y) {
                    byte[] row = ((byte[][]) this.content)[y];
                    for (int x = 0; x < width; ++x) {
                        byte cell = row[x];
                        if (cell != 0) {
                            if (cell != 1) {
                                builder.append("  ");
                            } else {
                                builder.append(" 1");
                            }
                        } else {
                            builder.append(" 0");
                        }
                    }
                    builder.append('\n');
                }
                return builder.toString();
            }
        }
        // Text mode has no custom form and falls back to Object.toString.
        return super.toString();
    }

}
