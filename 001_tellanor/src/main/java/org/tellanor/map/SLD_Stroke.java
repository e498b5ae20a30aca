/*
 * Parses an SLD stroke or fill element into an optional graphic and a list of CssParameter
 * name/value pairs, which getStrokeColor later scans.
 */
package org.tellanor.map;

import java.awt.Color;
import java.util.Vector;

import org.tellanor.util.AlovMapException;
import org.tellanor.util.XmlElement;

class SLD_Stroke implements SLD_Const {

  static final int ST_FILL = 0;
  static final int ST_STROKE = 1;

  int type = ST_FILL;

  SLD_Graphic graphic = null;
  Vector parms = new Vector();

  SLD_Stroke(XmlElement root) throws AlovMapException {
    XmlElement el;
    // parse GraphicFill tag
    el = root.getFirstElementByName("GraphicFill");
    // GraphicFill takes precedence, and GraphicStroke is read only when no GraphicFill exists.
    if (el == null)
      el = root.getFirstElementByName("GraphicStroke");
    if (el != null) {
      Vector v = el.getChildren();
      if (v.size() < 1)
        throw new AlovMapException(312, "Invalid graphic.");
      // Only the first child is kept as the graphic; an element with no children is rejected with
      // code 312.
      el = (XmlElement)v.firstElement();
      graphic = new SLD_Graphic(el);
    }
    // parse CssParameters
    Vector v;
    v = root.getElementsByTagName("CssParameter");
    for (int i = 0; i < v.size(); i++)
      parms.addElement(new SLD_CssParam((XmlElement)v.elementAt(i)));
  }

  /**
   * returns Stroke color
  */
  public Color getStrokeColor() {
    for (int i = 0; i < parms.size(); i++) {
      SLD_CssParam css = (SLD_CssParam) parms.elementAt(i);
      if (css.name.equalsIgnoreCase("stroke")) {
        // The first parameter named stroke, in any case, wins. Integer.decode accepts #FF0000 or
        // 0xFF0000, both giving red, and throws NumberFormatException on other text.
        return new Color(Integer.decode(css.value.literal).intValue());
      }
    }
    return Color.black;
  }
}
