/*
 * Parses an SLD TextSymbolizer element into a label expression, font parameters, fill, halo fill
 * and placement expressions, then transform builds one Symbol from them. Placement is either
 * point, with an optional anchor, displacement and rotation, or line, with an optional
 * perpendicular offset. transform sets fill and outline from the two fills, align from the
 * placement kind and position from the anchor. It then calls setFont to copy the stored font
 * parameters into the symbol.
 */
package org.tellanor.map;

import java.util.Vector;

import org.tellanor.ogcfilter.Expression;
import org.tellanor.util.AlovMapException;
import org.tellanor.util.XmlElement;

class SLD_TextSymbolizer implements SLD_Const, SLD_Symbolizer {

  static final int PL_UNKNOWN = -1;
  static final int PL_POINT = 0;
  static final int PL_LINE = 1;

  String geometry = null;
  Expression label = null;
  Vector font = new Vector();
  boolean halo = false;
  SLD_Fill fill = null;
  SLD_Fill halo_fill = null;
  /**
   * Stays PL_UNKNOWN when there is no LabelPlacement, which transform treats like point placement
   * by setting align to 0.
   */
  int pl_type = PL_UNKNOWN;
  Expression apX = null;
  Expression apY = null;
  Expression dX = null;
  Expression dY = null;
  Expression rotation = null;
  Expression offset = null;

  SLD_TextSymbolizer(XmlElement root) throws AlovMapException {
    XmlElement el;
    geometry = SLD_Loader.loadGeometry(root);
    label = SLD_Loader.loadExpression("Label", root);
    // font
    el = root.getFirstElementByName("Font");
    if (el != null) {
      // css parms
      Vector v = el.getElementsByTagName("CssParameter");
      for (int i = 0; i < v.size(); i++) {
        font.addElement(new SLD_CssParam((XmlElement) v.elementAt(i)));
      }
    }
    // halo
    halo = (el = root.getFirstElementByName("Halo")) != null;
    // A Halo element turns the outline on even without a Fill inside it; halo_fill is set only
    // when that Fill exists.
    if (halo) {
      el = el.getFirstElementByName("Fill");
      if (el != null)
        halo_fill = new SLD_Fill(el);
    }

    el = root.getFirstElementByName("Fill");
    if (el != null)
      fill = new SLD_Fill(el);

    // Label placement: Point/line
    el = root.getFirstElementByName("LabelPlacement");
    if (el != null) {
      XmlElement el2 = el.getFirstElementByName("PointPlacement");
      if (el2 != null) {
        pl_type = PL_POINT;
        // anchor
        el = el2.getFirstElementByName("AnchorPoint");
        if (el != null) {
          apX = SLD_Loader.loadExpression("AnchorPointX", el);
          apY = SLD_Loader.loadExpression("AnchorPointY", el);
        }
        // displacement
        el = el2.getFirstElementByName("Displacement");
        if (el != null) {
          dX = SLD_Loader.loadExpression("DisplacementX", el);
          dY = SLD_Loader.loadExpression("DisplacementY", el);
        }
        // rotation
        el = el2.getFirstElementByName("Rotation");
        if (el != null)
          rotation = SLD_Loader.loadExpression("Rotation", el2);

      } else {

        // Any LabelPlacement without PointPlacement is treated as line placement and must contain
        // LinePlacement, otherwise code 312 is thrown.
        pl_type = PL_LINE;
        el2 = el.getFirstElementByName("LinePlacement");
        if (el2 == null)
          throw new AlovMapException(312, "Invalid label placement");
        el = el2.getFirstElementByName("PerpendicularOffset");
        if (el != null) {
          offset = SLD_Loader.loadExpression("PerpendicularOffset", el2);
        }
      }
    }
  }

  public Symbol transform() {
    Symbol sym = new Symbol();
    // fill color
    sym.fill = fill != null;
    if (sym.fill)
      sym.fillColor = fill.getFillColor();
    // halo
    sym.outline = halo;
    if (halo_fill != null)
      sym.outlineColor = halo_fill.getFillColor();
    // Label placement
    if (pl_type == PL_LINE)
      sym.align = 1;
    else
      sym.align = 0;
    // Anchor position
    if (apX != null && apY != null) {
      // These defaults stay in use when a literal does not parse as a float; both anchor
      // expressions must exist for position to be set at all.
      float a_x = 0, a_y = 0.5f;
      try {
        a_x = Float.valueOf(apX.literal).floatValue();
        a_y = Float.valueOf(apY.literal).floatValue();
      } catch (Exception e) {
      }
      // round anchor to a cell of a 3x3 grid and map it to a label position
      a_x = Math.round(a_x - 0.5f) + 1;
      a_y = Math.round(a_y - 0.5f) + 1;
      // The x value picks the row and the y value picks the column. Values 0 and 0.5 give index 1,
      // and 1 gives index 2. For example, anchor (1, 1) selects snail[2][2], which is 3, while the
      // parse defaults (0, 0.5) select snail[1][1], which is 0.
      final int[][] snail = {
              {7, 8, 1},
              {6, 0, 2},
              {5, 4, 3}};
      sym.position = snail[(int) a_x][(int) a_y];
    }
    // Extract parms
    setFont(sym);
    return sym;
  }

  /**
   * Applies font parameters in list order, so a later font-family or font-size overrides an
   * earlier one, while style flags only accumulate.
   */
  void setFont(Symbol sym) {
    for (int i = 0; i < font.size(); i++) {
      SLD_CssParam par = (SLD_CssParam) font.elementAt(i);
      if (par.name.equalsIgnoreCase("font-family"))
        sym.fontName = par.value.literal;
      else if (par.name.equalsIgnoreCase("font-size")) {
        try {
          // Sizes are parsed as decimals and truncated, so 12.7 gives 12; text that does not parse
          // falls back to 10.
          sym.size = Double.valueOf(par.value.literal).intValue();
        } catch (Exception e) {
          sym.size = 10;
        }
      } else if (par.name.equalsIgnoreCase("font-style")) {
        String s = par.value.literal;
        // Italic or oblique sets bit 2 and bold sets bit 1, so bold italic yields 3; any other
        // value leaves the style unchanged.
        if (s.equalsIgnoreCase("italic") || s.equalsIgnoreCase("oblique"))
          sym.fontStyle |= 2;
      } else if (par.name.equalsIgnoreCase("font-weight")) {
        String s = par.value.literal;
        if (s.equalsIgnoreCase("bold"))
          sym.fontStyle |= 1;
      }
    }
  }
}
