/*
 * Keeps a figure as rows sorted by y: each row's x segments last until the next row, and an empty
 * last row closes the figure. combineRect adds a rectangle to the figure in place by splicing rows
 * at the rectangle's top and bottom edges. rectSubtract builds a separate figure from the part of
 * a rectangle that the rows leave uncovered. getExtent returns the bounding box of the rows.
 */
package org.tellanor.map;

import java.io.Serializable;

// Figure stored as horizontal lines sorted by y; the last line closes the figure.
class ComplexFigure implements Serializable {
    /**
     * Rows in ascending y. combineRect swaps in a new array, while the array constructor keeps the
     * passed array itself.
     */
    ColLine[] lines;

    ComplexFigure() {
        this.lines = new ColLine[0];
    }

    ComplexFigure(ColLine[] lines) {
        this.lines = lines;
    }

    /**
     * Adds the rectangle to the figure in place. Example: rows y=0 [0,10] and y=5 []; adding x
     * 2..4, y 3..8 keeps y=0 unchanged, inserts y=3 built from y=0 plus [2,4], rebuilds y=5 as
     * [2,4], and closes with an empty row at y=8.
     */
    void combineRect(FloatRectangle floatRectangle) {
        int count = 0;
        int i = 0;
        int arrayLength = this.lines.length;
        // At most two rows are added, one at the top edge and one at the bottom edge, so length
        // plus two always fits.
        ColLine[] colLineArr = new ColLine[(arrayLength + 2)];
        ColLine colLine = null;
        while (i < arrayLength && this.lines[i].y <= floatRectangle.y) {
            colLineArr[count] = this.lines[i];
            i++;
            count++;
            colLine = colLineArr[count - 1];
        }
        // If a row is in force at the top edge, a new row is built from it with the span added. If
        // none is, the new row holds only the span.
        if (colLine == null) {
            colLineArr[count] = new ColLine(floatRectangle.x, floatRectangle.x2, floatRectangle.y);
            count++;
        } else if (floatRectangle.y != colLine.y) {
            colLineArr[count] = new ColLine(colLine, floatRectangle.y);
            count++;
            colLineArr[count - 1].addSegment(floatRectangle.x, floatRectangle.x2);
        } else {
            colLineArr[count - 1] = new ColLine(colLine, colLine.y);
            colLineArr[count - 1].addSegment(floatRectangle.x, floatRectangle.x2);
        }
        while (i < arrayLength && this.lines[i].y < floatRectangle.y2) {
            colLine = this.lines[i];
            colLineArr[count] = new ColLine(colLine, colLine.y);
            i++;
            count++;
            colLineArr[count - 1].addSegment(floatRectangle.x, floatRectangle.x2);
        }
        // At the bottom edge the figure's own segments resume: a row already there is kept,
        // otherwise the last passed row's segments are repeated. With no rows left, an empty row
        // closes the figure.
        if (colLine != null) {
            if (i < arrayLength) {
                if (this.lines[i].y == floatRectangle.y2) {
                    colLineArr[count] = this.lines[i];
                    i++;
                    count++;
                } else {
                    colLineArr[count] = new ColLine(colLine, floatRectangle.y2);
                    count++;
                }
                while (i < arrayLength) {
                    colLineArr[count] = this.lines[i];
                    count++;
                    i++;
                }
            } else {
                colLineArr[count] = new ColLine(floatRectangle.y2);
                count++;
            }
        } else {
            colLineArr[count] = new ColLine(floatRectangle.y2);
            count++;
            while (i < arrayLength) {
                colLineArr[count] = this.lines[i];
                count++;
                i++;
            }
        }
        this.lines = new ColLine[count];
        System.arraycopy(colLineArr, 0, this.lines, 0, count);
    }

    /**
     * Returns a new figure that starts with the rectangle's span at each row position and applies
     * subtractLine against the row in force there; this.lines is never reassigned. Before the
     * union above, the same rectangle gives rows at y=3 (against row y=0), y=5 (against row y=5)
     * and a closing empty row at y=8.
     */
    ComplexFigure rectSubtract(FloatRectangle floatRectangle) {
        int length = this.lines.length;
        ColLine[] colLineArr = new ColLine[(length + 2)];
        int i = 0;
        ColLine colLine = null;
        int count = 1;
        colLineArr[0] = new ColLine(floatRectangle.x, floatRectangle.x2, floatRectangle.y);
        // Only the last row at or before the top edge matters, and it is subtracted from the first
        // result row.
        while (i < length && this.lines[i].y <= floatRectangle.y) {
            colLine = this.lines[i];
            i++;
        }
        if (colLine != null) {
            colLineArr[count - 1].subtractLine(colLine);
        }
        while (i < length && this.lines[i].y < floatRectangle.y2) {
            colLineArr[count] = new ColLine(floatRectangle.x, floatRectangle.x2, this.lines[i].y);
            count++;
            colLineArr[count - 1].subtractLine(this.lines[i]);
            i++;
        }
        colLineArr[count] = new ColLine(floatRectangle.y2);
        count++;
        ColLine[] result = new ColLine[count];
        System.arraycopy(colLineArr, 0, result, 0, count);
        return new ComplexFigure(result);
    }

    /**
     * Takes the y bounds from the first and last rows, and the x bounds from each non-empty row's
     * first and last x, which treats xs as sorted ascending. Returns null when there are no rows
     * or every row is empty.
     */
    FloatRectangle getExtent() {
        int length = this.lines.length;
        if (length == 0) {
            return null;
        }
        boolean first = true;
        double minX = 0.0d;
        double maxX = 0.0d;
        double minY = this.lines[0].y;
        double maxY = this.lines[length - 1].y;
        for (int i = 0; i < length; i++) {
            double[] xs = this.lines[i].xs;
            int last = xs.length - 1;
            if (last >= 0) {
                if (first) {
                    minX = xs[0];
                    maxX = xs[last];
                    first = false;
                } else {
                    if (minX > xs[0]) {
                        minX = xs[0];
                    }
                    if (maxX < xs[last]) {
                        maxX = xs[last];
                    }
                }
            }
        }
        if (first) {
            return null;
        }
        return new FloatRectangle(minX, minY, maxX, maxY);
    }
}
