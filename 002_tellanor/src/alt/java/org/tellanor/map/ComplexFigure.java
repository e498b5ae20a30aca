/*
 * Holds a region as ColLine scanlines sorted by y, each line's segments lasting down to the next
 * line's y. combineRect merges a rectangle in place by splitting lines at its top and bottom,
 * rectSubtract returns a new figure of the rectangle minus this one, and getExtent bounds the
 * whole.
 */
package org.tellanor.map;

import java.io.Serializable;

class ComplexFigure implements Serializable  {
    ColLine []lines;

    ComplexFigure() {
        lines = new ColLine[0];
    }
    ComplexFigure(ColLine []lines) {
        this.lines = lines;
    }
    
    void combineRect(FloatRectangle rect) {
        int i=0, l=0, len=lines.length;
        // At most two lines are added, one at rect.y and one at rect.y2, so two spare slots are
        // enough.
        ColLine tlines[] = new ColLine[lines.length+2], prev = null;

        while (i<len && lines[i].y<=rect.y) {
            tlines[l++] = prev = lines[i++];
        }
        if (prev==null) {
            tlines[l++] = new ColLine(rect.x, rect.x2, rect.y);
        } else if (rect.y!=prev.y) {
            (tlines[l] = new ColLine(prev,rect.y)).addSegment(rect.x, rect.x2);
            l++;
        } else{
            // Copies the line before addSegment changes it in place, so a line restored at rect.y2
            // keeps the segments without the rectangle.
            prev = new ColLine(prev, prev.y);
            tlines[l-1].addSegment(rect.x,rect.x2);
        }
        while (i<len && lines[i].y<rect.y2) {
            (tlines[l++] = new ColLine(prev=lines[i++], prev.y)).addSegment(rect.x,rect.x2);
        }
        if (prev!=null) {
            if (i<len) {
                if (lines[i].y==rect.y2) {
                    tlines[l++] = lines[i++];
                } else {
                    // Restores the coverage below the rectangle; for example, lines at 0 and 10
                    // with a rectangle from y 5 to 8 give lines at 0, 5 (with the rectangle), 8 (a
                    // copy of 0) and 10.
                    tlines[l++] = new ColLine(prev, rect.y2);
                }
                while (i<len) tlines[l++] = lines[i++];
            } else {
                tlines[l++] = new ColLine(rect.y2);
            }
        } else {
            // No existing line starts above rect.y2, so the rectangle is closed by a line built
            // from rect.y2 alone.
            tlines[l++] = new ColLine(rect.y2);
            while (i<len) tlines[l++] = lines[i++];
        }
        lines = new ColLine[l];
        System.arraycopy(tlines, 0, lines, 0, l);
    }

    ComplexFigure rectSubtract(FloatRectangle rect) {
        int i=0, l=0, len=lines.length;
        ColLine tlines[] = new ColLine[lines.length+2], prev = null;

        tlines[l++] = new ColLine(rect.x, rect.x2, rect.y);
        while (i<len && lines[i].y<=rect.y) {
            prev = lines[i++];
        }
        // The line active at rect.y, if any, is subtracted from the first rectangle row.
        if (prev!=null) tlines[l-1].subtractLine(prev);
        while (i<len && lines[i].y<rect.y2) {
            (tlines[l++] = new ColLine(rect.x, rect.x2, lines[i].y)).subtractLine(lines[i++]);
        }
        tlines[l++] = new ColLine(rect.y2);
        ColLine tlines2[] = new ColLine[l];
        System.arraycopy(tlines, 0, tlines2, 0, l);
        return new ComplexFigure(tlines2);
    }
    
    FloatRectangle getExtent() {
        double x1=0,y1,x2=0,y2;
        int len = lines.length;
        if (len==0) return null;
        y1 = lines[0].y; y2 = lines[len-1].y;
        boolean first=true;
        for (int i=0; i<len; i++) {
            double[] txs=lines[i].xs;
            int len2 = txs.length-1;
            if (len2>=0) {
                if (first) {
                    x1 = txs[0];
                    x2 = txs[len2];
                    first = false;
                } else {
                    if (x1>txs[0]) x1 = txs[0];
                    if (x2<txs[len2]) x2=txs[len2];
                }
            } 
        }
        // No line had any x values, so there is no horizontal extent.
        if (first) return null;
        return new FloatRectangle(x1,y1,x2,y2);
    }
}
