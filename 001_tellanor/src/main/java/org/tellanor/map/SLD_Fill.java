package org.tellanor.map;

import java.awt.Color;
import java.util.Vector;

import org.tellanor.util.AlovMapException;
import org.tellanor.util.XmlElement;

class SLD_Fill implements SLD_Const {
    SLD_Graphic graphic = null;
    Vector parms = new Vector();
    
    SLD_Fill(XmlElement root) throws AlovMapException {
        XmlElement el = root.getFirstElementByName(_EL_GRAPHIC_FILL);
        if (el != null) {
            Vector v = el.getChildren();
            // A GraphicFill must wrap at least one element, and only the first one is used.
            if (v.size() < 1) 
                throw new AlovMapException(312, "Invalid graphic.");
            el = (XmlElement)v.firstElement();
            graphic = new SLD_Graphic(el);
        }
        
        Vector v = root.getElementsByTagName(_EL_CSS_PARAM);
        for (int i=0;i<v.size();i++) {
            parms.addElement(new SLD_CssParam((XmlElement)v.elementAt(i)));
        }
    }

    public Color getFillColor() {
        for (int i=0;i<parms.size();i++) {
            SLD_CssParam css = (SLD_CssParam)parms.elementAt(i);
            // The match ignores case and stops at the first hit; for example, the literal
            // "#808080" decodes to 0x808080. With no fill parameter the result is gray.
            if (css.name.equalsIgnoreCase("fill"))
                // TODO: expressions
                return new Color(Integer.decode(css.value.literal).intValue());
        }
        return Color.gray;
    }
}
