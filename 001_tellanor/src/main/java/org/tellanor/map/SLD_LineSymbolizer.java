package org.tellanor.map;

import org.tellanor.util.AlovMapException;
import org.tellanor.util.XmlElement;

class SLD_LineSymbolizer implements SLD_Const, SLD_Symbolizer {
    String geometry = null;
    SLD_Stroke stroke = null;
    
    SLD_LineSymbolizer(XmlElement root) throws AlovMapException {
        geometry = SLD_Loader.loadGeometry(root);
        XmlElement el = root.getFirstElementByName(_EL_STROKE);
        if (el != null)
            stroke = new SLD_Stroke(el);
    }
    
    public Symbol transform() {
        Symbol sym = new Symbol();
        sym.fill = false;
        // Without a Stroke, outline is false and outlineColor keeps the Symbol's default.
        sym.outline = (stroke != null);
        if (sym.outline)
            sym.outlineColor = stroke.getStrokeColor();
        return sym;
    }
}
