package org.tellanor.map;

import java.io.Serializable;

/**
 * A complex figure, which can have holes inside, stored as a sorted
 * list of horizontal lines, each holding the covered x segments from
 * its y up to the next line.
 */

class ComplexFigure implements Serializable {
    /**
     * Sorted by y; each line's coverage holds up to the next line's y.
     */
    ColLine[] lines;

    ComplexFigure() {
        lines = new ColLine[0];
    }

    ComplexFigure(ColLine[] lines) {
        this.lines = lines;
    }

    /**
     * Adds a rectangle to this complex figure.
     */
    void combineRect(FloatRectangle rect) {
        int i = 0, l = 0, len = lines.length;
        // At most two lines are inserted, one at rect.y and one at rect.y2.
        ColLine[] tlines = new ColLine[lines.length + 2];
        ColLine prev = null;
        while (i < len && lines[i].y <= rect.y)
            tlines[l++] = prev = lines[i++];
        // A new line between existing ones starts as a copy of the preceding coverage; a line at
        // exactly rect.y is replaced by an extended copy.
        if (prev == null)
            tlines[l++] = new ColLine(rect.x, rect.x2, rect.y);
        else if (rect.y != prev.y) {
            tlines[l] = new ColLine(prev, rect.y);
            tlines[l++].addSegment(rect.x, rect.x2);
        } else
            (tlines[l - 1] = new ColLine(prev, prev.y)).addSegment(rect.x, rect.x2);
        // Lines inside the rectangle are copied before the segment is added, so the originals keep
        // their coverage.
        while (i < len && lines[i].y < rect.y2)
            (tlines[l++] = new ColLine(prev = lines[i++], prev.y)).addSegment(
                    rect.x, rect.x2);
        if (prev == null) {
            tlines[l++] = new ColLine(rect.y2);
            while (i < len)
                tlines[l++] = lines[i++];
        } else if (i < len) {
            if (lines[i].y == rect.y2)
                tlines[l++] = lines[i++];
            else
                tlines[l++] = new ColLine(prev, rect.y2);
            while (i < len)
                tlines[l++] = lines[i++];
        } else
            tlines[l++] = new ColLine(rect.y2);
        lines = new ColLine[l];
        System.arraycopy(tlines, 0, lines, 0, l);
    }

    /**
     * Returns the part of the given rectangle which is not covered by
     * this complex figure.
     */
    ComplexFigure rectSubtract(FloatRectangle rect) {
        int i = 0, l = 0, len = lines.length;
        ColLine[] tlines = new ColLine[lines.length + 2];
        ColLine prev = null;
        // The first result line is the rectangle's span minus the coverage in force at rect.y.
        tlines[l++] = new ColLine(rect.x, rect.x2, rect.y);
        while (i < len && lines[i].y <= rect.y)
            prev = lines[i++];
        if (prev != null)
            tlines[l - 1].subtractLine(prev);
        // Each figure line inside the rectangle yields the span minus that line, and an empty line
        // at rect.y2 closes the result. This figure is left unchanged.
        while (i < len && lines[i].y < rect.y2)
            (tlines[l++] = new ColLine(rect.x, rect.x2, lines[i].y))
                    .subtractLine(lines[i++]);
        tlines[l++] = new ColLine(rect.y2);
        ColLine[] tlines2 = new ColLine[l];
        System.arraycopy(tlines, 0, tlines2, 0, l);
        return new ComplexFigure(tlines2);
    }

    FloatRectangle getExtent() {
        int len = lines.length;
        if (len == 0)
            return null;
        // The y bounds come from the first and last lines. The x bounds are the lowest first and
        // highest last boundary over non-empty lines, and the result is null when no line has
        // segments.
        double y1 = lines[0].y;
        double y2 = lines[len - 1].y;
        double x1 = 0.0, x2 = 0.0;
        boolean first = true;
        for (int i = 0; i < len; i++) {
            double[] txs = lines[i].xs;
            int len2 = txs.length - 1;
            if (len2 < 0)
                continue;
            if (first) {
                x1 = txs[0];
                x2 = txs[len2];
                first = false;
                continue;
            }
            if (x1 > txs[0])
                x1 = txs[0];
            if (x2 < txs[len2])
                x2 = txs[len2];
        }
        if (first)
            return null;
        return new FloatRectangle(x1, y1, x2, y2);
    }

}
