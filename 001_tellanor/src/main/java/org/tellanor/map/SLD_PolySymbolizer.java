package org.tellanor.map;

import org.tellanor.util.AlovMapException;
import org.tellanor.util.XmlElement;

class SLD_PolySymbolizer implements SLD_Const, SLD_Symbolizer {
    String geometry = null;
    SLD_Fill fill = null;
    SLD_Stroke stroke = null;
    
    SLD_PolySymbolizer(XmlElement root) throws AlovMapException {
        geometry = SLD_Loader.loadGeometry(root);
        XmlElement el = root.getFirstElementByName(_EL_STROKE);
        if (el != null)
            stroke = new SLD_Stroke(el);
        el = root.getFirstElementByName(_EL_FILL);
        if (el != null)
            fill = new SLD_Fill(el);
    }
    
    public Symbol transform() {
        // dynamic expressions do not supported!!!
        Symbol sym = new Symbol();
        // A missing Fill means no fill at all rather than gray; gray applies only when a Fill has
        // no fill parameter.
        sym.fill = (fill != null);
        sym.outline = (stroke != null);
        if (sym.fill)
            sym.fillColor = fill.getFillColor();
        if (sym.outline)
            sym.outlineColor = stroke.getStrokeColor();
        return sym;
    }
}
