package org.tellanor.map;

import org.tellanor.ogcfilter.Expression;
import org.tellanor.util.AlovMapException;
import org.tellanor.util.XmlElement;

class SLD_PointSymbolizer implements SLD_Const, SLD_Symbolizer {
    String geometry = null;
    SLD_Graphic graphic = null;
    
    SLD_PointSymbolizer(XmlElement root) throws AlovMapException {
        geometry = SLD_Loader.loadGeometry(root);
        XmlElement el = root.getFirstElementByName(_EL_GRAPHIC);
        if (el != null)
            graphic = new SLD_Graphic(el);
    }

    public Symbol transform() {
        // dynamic expressions do not supported!!!
        // but: fields of feature can be used as rotation/size
        Symbol sym = new Symbol();
        // Without a graphic, the Symbol keeps its own defaults.
        if (graphic == null)
            return sym;
        Expression ex;
        // size
        ex = graphic.size;
        if (ex != null) {
            switch(ex.type) {
                case 5:
                    // size from field
                    sym.sizeFieldName = ex.propertyName;
                    break;
                case 6:
                    // The literal is parsed as a double and truncated, so "12.7" gives size 12;
                    // other expression types fall back to 6.
                    sym.size = (int)Double.valueOf(ex.literal).doubleValue();
                    break;
                default:
                    sym.size = 6;
                    break;
            }
        }
        // rotation 
        ex = graphic.rotation;
        if (ex != null) {
            switch(ex.type) {
				case 5:
                    sym.rotationFieldName = ex.propertyName;
                    break;
				// The literal is in degrees, so "90" gives 90 / 180 * 3.1415927 ≈ 1.5708; other
				// types give 0.
				case 6:
                    // degrees to radians
                    sym.rotation = Float.valueOf(ex.literal).floatValue() / 180 * 3.1415927F;     
                    break;
				default:
                    sym.rotation = 0;
                    break;
            }
        }
        // graphic
        int c = graphic.graphic.size();
        // Entries are tried in document order. An ExtGraphic with an unsupported format, or a Mark
        // with an unknown name, returns false without touching sym, so a later entry acts as a
        // fallback.
        for (int i=0;i<c;i++) {
            Object o = graphic.graphic.elementAt(i);
            boolean r = false;
            if (o instanceof SLD_ExtGraphic) {
                r = ((SLD_ExtGraphic)o).loadGraphic(sym);
            } else if (o instanceof SLD_Mark) {
                r = ((SLD_Mark)o).assignMark(sym);
            }
            // the first element that can be applied wins
            if (r) break;
        }
        return sym;
    }
}
