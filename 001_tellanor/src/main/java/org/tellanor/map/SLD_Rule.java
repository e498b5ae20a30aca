/*
 * Builds one SLD rule from its XML element and turns it into map renderers. The constructor reads
 * the name, title and abstract, the filter or else-filter flag, the scale denominators, an
 * optional legend graphic and the line, polygon, point and text symbolizers. transform then
 * converts the filter into one SQL condition string and makes one renderer per symbolizer. Each
 * renderer carries that condition, the rule's scale range and title, and an indexed name.
 */
package org.tellanor.map;

import java.util.Vector;

import org.tellanor.ogcfilter.Filter;
import org.tellanor.ogcfilter.FilterException;
import org.tellanor.util.AlovMapException;
import org.tellanor.util.XmlElement;
import org.tellanor.util.XmlUtils;

class SLD_Rule implements SLD_Const {
  String Name = null;
  String Title = null;
  String Abstract = null;
  SLD_Graphic legendGraphic = null;
  Filter filter = null;
  Filter elseFilter = null;
  boolean isElseFilterPresent = false;
  float min_scale = 0;
  float max_scale = 0;
  Vector symbolizers = new Vector();

  SLD_Rule(XmlElement root) throws AlovMapException {
    // init from XML
    Name = XmlUtils.getElString("Name", root, null);
    Title = XmlUtils.getElString("Title", root, null);
    Abstract = XmlUtils.getElString("Abstract", root, null);

    XmlElement el;
    // else
    isElseFilterPresent = (el = root.getFirstElementByName("ElseFilter")) != null;
    // filter
    if (!isElseFilterPresent)
      if ((el = root.getFirstElementByName("Filter")) != null)
        try {
          // A Filter element is read only when no ElseFilter is present. A FilterException from
          // parsing is rethrown as AlovMapException code 312.
          filter = new Filter(el);
        } catch (FilterException e) {
          throw new AlovMapException(312, e.getMessage());
        }
    //min/max zoom
    min_scale = XmlUtils.getElFloat("MinScaleDenominator", root, 0);
    // Both scale denominators default to 0 when their element is missing, and they are copied
    // unchanged into each renderer's zmin and zmax.
    max_scale = XmlUtils.getElFloat("MaxScaleDenominator", root, 0);
    // legendGraphic
    el = root.getFirstElementByName("LegendGraphic");
    if (el != null) { // LegendGraphic exists
      el = root.getFirstElementByName("Graphic");
      if (el == null)
        throw new AlovMapException(312, "Graphic element missing");
      legendGraphic = new SLD_Graphic(el);
    }

    Vector v;
    // symbolizers
    // LineSymbolizer
    v = root.getElementsByTagName("LineSymbolizer");
    // Symbolizers are appended grouped by kind: lines, then polygons, then points, then text. The
    // resulting index later numbers the renderer names.
    for (int i = 0; i < v.size(); i++) {
      el = (XmlElement) v.elementAt(i);
      symbolizers.addElement(new SLD_LineSymbolizer(el));
    }
    // PolySymbolizer
    v = root.getElementsByTagName("PolygonSymbolizer");
    for (int i = 0; i < v.size(); i++) {
      el = (XmlElement) v.elementAt(i);
      symbolizers.addElement(new SLD_PolySymbolizer(el));
    }
    // PointSymbolizer
    v = root.getElementsByTagName("PointSymbolizer");
    for (int i = 0; i < v.size(); i++) {
      el = (XmlElement) v.elementAt(i);
      symbolizers.addElement(new SLD_PointSymbolizer(el));
    }
    // TextSymbolizer
    v = root.getElementsByTagName("TextSymbolizer");
    for (int i = 0; i < v.size(); i++) {
      el = (XmlElement) v.elementAt(i);
      symbolizers.addElement(new SLD_TextSymbolizer(el));
    }
  }

  // transforms symbolizers into renderers
  Vector transform(Layer layer) throws AlovMapException {
    Vector res = new Vector();
    //make filter sql string
    String sFilter = null;
    // The condition is built once and shared by every renderer of the rule; when no condition is
    // built, it stays null.
    if (!isElseFilterPresent) {
      if (filter != null)
        try {
          sFilter = filter.operation.constructSQL().toString();
        } catch (FilterException fe) {
          throw new AlovMapException(312, fe.getMessage());
        }
    } else { // negate the else filter
      if (elseFilter != null && elseFilter.operation != null) {
        try {
          sFilter = elseFilter.operation.constructSQL().toString();
          // The else condition is negated by wrapping it, so an SQL text S becomes not(S).
          sFilter = new StringBuffer().append("not(").append(sFilter).append(')').toString();
        } catch (FilterException fe) {
          throw new AlovMapException(312, fe.getMessage());
        }
      }
    }
    // make renderers
    for (int i = 0; i < symbolizers.size(); i++) {
      Object o = symbolizers.elementAt(i);
      Renderer rend = null;

      // Point, line and polygon symbolizers become a RendererGrad holding exactly one unprepared
      // symbol whose valueStr is the rule's condition.
      if (o instanceof SLD_PointSymbolizer || o instanceof SLD_LineSymbolizer ||
              o instanceof SLD_PolySymbolizer) {
        rend = new RendererGrad(layer);
        Symbol sym = ((SLD_Symbolizer) o).transform();
        sym.valueStr = sFilter;
        rend.symbolsUnprepared = new Vector();
        rend.symbolsUnprepared.addElement(sym);

      } else if (o instanceof SLD_TextSymbolizer) {
        // Text symbolizers become a RendererLabel whose label field is the property name of the
        // Label expression.
        rend = new RendererLabel(layer);
        ((RendererLabel) rend).labelFieldName = ((SLD_TextSymbolizer) o).label.propertyName;
        Symbol sym = ((SLD_Symbolizer) o).transform();
        sym.valueStr = sFilter;
        rend.symbolsUnprepared = new Vector();
        rend.symbolsUnprepared.addElement(sym);

      } else {
        rend = new RendererDef(layer);
      }

      rend.zmin = min_scale;
      rend.zmax = max_scale;
      rend.label = Title;
      // Names are the rule name plus the symbolizer index, so a rule named roads with two
      // symbolizers gives roads0 and roads1; a null Name is appended as the text null.
      rend.name = new StringBuffer().append(Name).append(i).toString();
      rend.symbols = null;
      res.addElement(rend);

    }
    return res;
  }
}
