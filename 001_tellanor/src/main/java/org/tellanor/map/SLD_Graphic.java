package org.tellanor.map;

import java.util.Vector;

import org.tellanor.ogcfilter.Expression;
import org.tellanor.util.AlovMapException;
import org.tellanor.util.XmlElement;

class SLD_Graphic implements SLD_Const {
    Vector graphic = new Vector();
    Expression opacity = null;
    Expression size = null;
    Expression rotation = null;
    // TODO: DisplacementX, DisplacementY, AnchorPointX, AnchorPointY
    
    SLD_Graphic(XmlElement root) throws AlovMapException {
        Vector v = root.getChildren();
        for (int i=0;i<v.size();i++) {
            XmlElement el = (XmlElement)v.elementAt(i);
            String s = el.getNodeName();
            if (s.equalsIgnoreCase(_EL_EXT_GRAPHIC)) {
                graphic.addElement(new SLD_ExtGraphic(el));
            } else if (s.equalsIgnoreCase(_EL_MARK)) {
                graphic.addElement(new SLD_Mark(el));
            } else if (s.equalsIgnoreCase(_EL_OPACITY)) {
                // loadExpression searches root again by name, so if such an element repeats, each
                // match reloads the first one found.
                opacity = SLD_Loader.loadExpression(_EL_OPACITY, root);
            } else if (s.equalsIgnoreCase(_EL_SIZE)) {
                size = SLD_Loader.loadExpression(_EL_SIZE, root);
            } else if (s.equalsIgnoreCase(_EL_ROTATION)) {
                rotation  = SLD_Loader.loadExpression(_EL_ROTATION, root);
            }
        }
    }
}
