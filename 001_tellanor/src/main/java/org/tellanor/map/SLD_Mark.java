package org.tellanor.map;

import java.awt.Color;

import org.tellanor.util.AlovMapException;
import org.tellanor.util.XmlElement;
import org.tellanor.util.XmlUtils;

class SLD_Mark implements SLD_Const {
    static final String M_SQUARE = "square";
    static final String M_CIRCLE = "circle";
    static final String M_TRIANGLE = "triangle";
    static final String M_CROSS = "cross";

    String name = null;
    SLD_Fill fill = null;
    SLD_Stroke stroke = null;
    
    SLD_Mark(XmlElement root) throws AlovMapException {
        name =  XmlUtils.getElString(_EL_WK_NAME, root, null);
        XmlElement el = root.getFirstElementByName(_EL_FILL);
        if (el != null) fill = new SLD_Fill(el);
        el = root.getFirstElementByName(_EL_STROKE);
        if (el != null) stroke = new SLD_Stroke(el);
    }
    
    public boolean assignMark(Symbol sym) {
        // An unrecognised name returns false before any field changes, so the caller can try its
        // next graphic. A recognised name sets only the style, and the colours come from the fill
        // and stroke below.
        if (name != null) {
            if (name.equalsIgnoreCase(M_SQUARE)) sym.style = 1;
            else if (name.equalsIgnoreCase(M_CIRCLE)) sym.style = 0;
            else if (name.equalsIgnoreCase(M_TRIANGLE)) sym.style = 2;
            else if (name.equalsIgnoreCase(M_CROSS)) sym.style = 3;
            else return false;
        } else {
            // no well-known name given
            if ((fill == null) && (stroke == null)) {
                // no fill and no stroke: default colours
                sym.fill = true;
                // These defaults are reached only when nothing at all is given; with just a fill
                // or just a stroke, the other part keeps the Symbol's prior value.
                sym.fillColor = Color.gray;
                sym.outline = true;
                sym.outlineColor = Color.black;
            }
        }
        
        // This runs after the name check, so a named mark still takes its colours from these.
        if (fill != null) {
            sym.fill = true;
            sym.fillColor = fill.getFillColor();
        }
        if (stroke != null) {
            sym.outline = true;
            sym.outlineColor = stroke.getStrokeColor();
        }
        return true;
    }
}
