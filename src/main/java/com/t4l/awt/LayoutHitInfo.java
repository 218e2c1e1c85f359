package com.t4l.awt;

import java.awt.font.TextHitInfo;
import java.awt.font.TextLayout;

/**
  * <pre>
	* Similar to TextHitInfo, except it includes both the offset in the row and the offset in the String of a
	* hit.  Also includes the row and data a hit occurred on. 
	* </pre>
  */
class LayoutHitInfo {
    /**
      * The TextLayout object this HitInfo references. 
      */
    final public TextLayout layout;

    /**
      * The TextHitInfo object this HitInfo encapsulates.
      */
    final public TextHitInfo hit;

    /**
     * True if the hit is on the last row.
     */
    final public boolean isLastRow;

    /**
      * The index of the row the hit was on.
      */
    final public int row;

    /**
      * The position in the String right before the row.
      */
    final public int indexAtStartOfRow;

    /**
      * The index of the location in a String this HitInfo object is referencing.
     */
    final public int index;

    public LayoutHitInfo(TextHitInfo hit, TextLayout[] rows, int row, Object originalString) {
        if(originalString == null) { throw new NullPointerException("Illegal attempt to construct a LayoutHitInfo object with no string context."); }

        layout = rows[row];
        this.hit = hit;
        this.row = row;
        isLastRow = row == (rows.length - 1);

        int a;
        int i = 0;
        String s = MiscAWT.getString(originalString);
        char c, c0;

        // Walks the rows before the hit row, adding each row's character count to get the string
        // offset where row "row" starts.
        for(a = 0; a < row; a++) {
            int i0 = i;
            i += rows[a].getCharacterCount();

            // Past the end of the string, index and indexAtStartOfRow are clamped to the string
            // length and the hit offset is not added.
            if(i >= s.length()) {
                index = s.length();
                indexAtStartOfRow = s.length() - rows[a].getCharacterCount();

                return;
            }

            c  = s.charAt(i);
            c0 = s.charAt(i0);

            // The same '\r' test appears twice in each group, so only '\n' and '\r' are checked.
            if((i0 == (i - 1)) && ((c0 == '\n') || (c0 == '\r') || (c0 == '\r')) && ((c == '\n') || (c == '\r') || (c == '\r'))) {
                // Exception: a row made of a single line break followed by another line break.
            } else if(c == '\n' || c == '\r' || c == '\r') {
                // TextHitInfo works on an offset in the text, including line break characters.
                // We don't want line break characters because they throw off the word location logic.
                // So we deduct the line break characters for the offset of the hit on a row.
                i++;
            }
        }

        indexAtStartOfRow = i;

        // Perfection is not guaranteed, however, accuracy to within 1 word isn't that bad.
        i += hit.getInsertionIndex();

        // If the row starts on a line break, the hit is pinned to the row start and its insertion
        // index is discarded.
        c0 = indexAtStartOfRow < s.length() ? s.charAt(indexAtStartOfRow) : '\0';

        if(c0 == '\n' || c0 == '\r' || c0 == '\r') {
            i = indexAtStartOfRow;
        }

        index = i;
    }

    public LayoutHitInfo(TextHitInfo hit, TextLayout[] rows, Object originalString) {
        if(originalString == null) { throw new NullPointerException("Illegal attempt to construct a LayoutHitInfo object with no string context."); }

        int i = 0;
        char c;
        String s = MiscAWT.getString(originalString);
        boolean definedYet = false;
        int myRow = -1;

        // Rows are scanned until the hit row is found, and i is then left at the start of myRow.
        for(int a = 0; a < rows.length; a++) {
            int i1 = i;
            i += (rows[a]).getCharacterCount();
            // The last row may end exactly at the end of the String.
            c = i < s.length() ? s.charAt(i) : '\0';

            if(c == '\n' || c == '\r') {
                // TextHitInfo works on an offset in the text, including line break characters.
                // We don't want line break characters because they throw off the word location logic.
                // So we deduct the line break characters for the offset of the hit on a row.
                i++;
            }

            // A hit on the line break that ends this row stays on this row.
            if(((i - i1) > hit.getCharIndex()) && !definedYet) {
                definedYet = true;
                myRow = a;
                i = i1;
                break;
            } else if(!definedYet) {
                // If we haven't defined it yet, then that means that the hit row is beyond this one.
                // Thus we'll be adding this many characters to the calculation of character count in the next row.
                hit = hit.getOffsetHit(-(i - i1));
            }
        }

        // A hit at or beyond the end of the text falls on the last row.
        if(!definedYet) {
            // then it's the last row
            myRow = rows.length - 1;
        }

        this.hit = hit;
        row = myRow;
        isLastRow = (row == (rows.length - 1));
        layout = rows[myRow];
        indexAtStartOfRow = i;

        i += hit.getInsertionIndex();

        // Perfection is not guaranteed, however, accuracy only to within 1 caret's hit isn't that bad
        index = i;
    }
}
