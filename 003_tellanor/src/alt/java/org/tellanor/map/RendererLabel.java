/*
 * Draws a text label for each map record, either at its projected centroid or along its line,
 * using a per-record symbol that sets font, colors, placement and rotation. prepare must run
 * first: it turns the configured field names into indices, throws when a named field cannot be
 * found, and fills in default legend labels for the symbols. paintRecord then picks a symbol,
 * builds or reuses its font, shifts the text by the symbol's position code, and draws it as a
 * callout box, along a line, or as plain text. Plain labels store their rectangles in the display
 * context's shared used-space list, so a later label that would overlap one of them is skipped.
 */
package org.tellanor.map;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;

import org.tellanor.util.Strings;

public class RendererLabel extends Renderer{
  public int labelFieldIndex = 0;
  public int symbolFieldIndex = 0;
  public String labelFieldName = null;
  public String symbolFieldName = null;
  public String rotationFieldName = null;
  public String sizeFieldName = null;

  /**
   * Stay -1 until prepare resolves rotationFieldName and sizeFieldName; -1 means the symbol's own
   * settings are used.
   */
  protected int rotationFieldIndex = -1;
  protected int sizeFieldIndex = -1;
  public boolean drawDefault = false;
  public boolean notOverlap = true;

  /**
   * Codes compared with Symbol.align: values above DRAW_ROTATE draw a callout box, while 1 and 2
   * draw along the line on line layers.
   */
  private static final byte DRAW_IN_CENTROID = 0;
  private static final byte DRAW_ALONG_LINE = 1;
  private static final byte DRAW_ROTATE = 2;
  private static final byte DRAW_IN_FRAME = 3;
  private static final byte DRAW_IN_BULB = 4;

  public RendererLabel(Layer lyr)
  {
    super(lyr);
  }

  /**
   * Selected records get no label here, and neither do records with no shapes or a blank label.
   */
  public void paintRecord(Record rec, boolean selected, DisplayContext dc) {
    if (selected) return;
    Graphics g = dc.getDrawToGraphics();
    int shapesCount = rec.shapes.size();
    String text = layer.getFieldString(rec, labelFieldIndex);
    if (g==null || shapesCount==0 || Strings.isNullOrBlank(text))
      return;

    Symbol s = null;
    Symbol[] symSymbols = this.symbols;

    int count = symSymbols.length;
    // With no symbol field, the first symbol wins whose value is an empty string or a
    // FilterExpression that accepts the record.
    if (symbolFieldIndex < 0) {
      Symbol t;
      for (int i=0; i<count; ++i) {
        t = symSymbols[i];
        if ((t.value != null)  && (t.value.equals("") || ((FilterExpression)t.value).checkRecord(rec))) {
          s = t;
          break;
        }
      }
    }
    else {
      Object value = layer.getFieldValue(rec, symbolFieldIndex);
      Symbol t;
      for (int i = 0; i < count; ++i) {
        t = symSymbols[i];
        // A symbol matches when comparing the field value with its value gives the inherited equal
        // result. With equal at 0 the first match is taken; otherwise a later match replaces the
        // current choice only if comparing its value with the current value also gives equal.
        if (MapUtils.compare(value, t.value)==equal) {
          if (s == null || MapUtils.compare(t.value, s.value) == equal) {
            s = t;
          }
          if (equal==0) break;
        }
      }
    }

    if (s == null || !s.visible)
      return;
    // A font that once failed to load leaves fontName null, so the record is skipped here with no
    // new attempt.
    if (Strings.isNullOrBlank(s.fontName))
      return;

    //определить размер шрифта
    int currentSizeIndex = (s.sizeFieldIndex >= 0) ? s.sizeFieldIndex : sizeFieldIndex;
    // A fixed size with an existing font reuses the cached font. Otherwise the font is rebuilt on
    // every call, from a numeric size-field value when there is one, or else from s.size.
    if (currentSizeIndex < 0  && s.font != null) {
    }
    else {
      int size_ = s.size;
      Object val = layer.getFieldValue(rec, currentSizeIndex);
      if (val != null && val instanceof Number) {
        size_ = ( (Number) val).intValue();
      }
      s.font = MapUtils.createAndVerifyFont(s.fontName, s.fontStyle, size_, text);
      if (s.font == null) {
        System.out.println(">>Can't set font " + s.fontName);
        s.fontName = null;
        return;
      }
    }

    g.setFont(s.font);

    final Projection proj = dc.getProjection();
    int x = 0;
    int y = 0;
    // Screen y is flipped from map y; a centroid at (10, 5) with shift (0, 100) and zoom 2 gives
    // (20, 190).
    x = (int) ( (rec.centroid.x + proj.shift.x) * proj.zoom);
    y = (int) ( (-rec.centroid.y + proj.shift.y) * proj.zoom);
    FontMetrics fm = g.getFontMetrics();
    int W = fm.stringWidth(text);
    int H = fm.getHeight();
    int anchorX = x, anchorY = y;

    // Turns the anchor into the baseline-left point of the text. For example, with W=40 and H=12,
    // case 0 moves (100, 50) to (80, 56), centering the text on the anchor. Codes with no case,
    // and DRAW_ALONG_LINE, leave the anchor unchanged.
    switch (s.position) {
      case RendererLabel.DRAW_ALONG_LINE:
        break;

      case 0:
        x -= W / 2;
        y += H / 2;
        break;

      case 2:
        y += H / 2;
        break;

      case 6:
        x -= W;
        y += H / 2;
        break;

      case 7:
        x -= W;
        y -= 2;
        break;

      case 5:
        x -= W;
        y = y + 2 + H;
        break;

      case 8:
        x -= W / 2;
        y -= 2;
        break;

      case 3:
        y = y + 2 + H;
        break;

      case 4:
        x -= W / 2;
        y = y + 2 + H;
        break;

    }

    x += s.xOffset;
    y += s.yOffset;
    Shape shape = (Shape) rec.shapes.elementAt(0);

    double angleInDegrees = 0;
    boolean needRotate;

    // A rotation field holds degrees that are turned into negated radians, so 90 becomes -π/2.
    // Without that field, s.rotation is used unchanged.
    int currentRotationIndex = (s.rotationFieldIndex >= 0) ? s.rotationFieldIndex : rotationFieldIndex;
    if (currentRotationIndex >= 0) {
      Object val = layer.getFieldValue(rec, currentRotationIndex);
      if (val != null && val instanceof Number) {
        angleInDegrees = -( ( (Number) val).doubleValue()) / 180 * Math.PI;
      }
    } else {
      angleInDegrees = s.rotation;
    }
    needRotate = (angleInDegrees != 0);

    Object savedTransform = null;
    // The callout is filled with outlineColor and outlined with fillColor, and the text is drawn
    // in fillColor. Rotation pivots on (x, y) and the saved transform is restored afterwards.
    if (s.align > DRAW_ROTATE) {  //рисуем этикетку в виде облака
      g.setColor(s.outlineColor);

      if (needRotate) {
        savedTransform = Utils2D.getTransform(g);
        Utils2D.rotateGraphics(g, x, y, angleInDegrees);
      }

      // A box H+2 high and W+3 wide sits 10 pixels above (x, y), with a pointer whose tip is the
      // point at index 0.
      if (s.align == DRAW_IN_BULB) {
        int xs[] = new int[7];
        int ys[] = new int[7];

        xs[0] = x;
        ys[0] = y;

        xs[1] = xs[0];
        ys[1] = ys[0] - 10;

        xs[2] = xs[0] - 5;
        ys[2] = ys[1];

        xs[3] = xs[0] - 5;
        ys[3] = ys[1] - H - 2;

        xs[4] = xs[3] + W + 3;
        ys[4] = ys[3];

        xs[5] = xs[4];
        ys[5] = ys[1];

        xs[6] = xs[0] + 5;
        ys[6] = ys[1];

        // The tip goes back to the unshifted anchor, so the pointer still reaches the centroid
        // when xOffset or yOffset moves the box.
        xs[0] = anchorX;
        ys[0] = anchorY;

        g.fillPolygon(xs, ys, 7);
        g.setColor(s.fillColor);
        g.drawPolygon(xs, ys, 7);

        g.drawString(text, xs[3] + 2, ys[1] - 2);
        if (proj.forSWF)
            FlashUtil.drawText(rec, text, xs[3] + 2, ys[1] - 2, s);

      } else {
        // A rectangle whose bottom-left corner is (x, y); the text baseline lies 2 pixels above
        // that bottom edge.
        int xs[] = new int[4];
        int ys[] = new int[4];

        xs[0] = x;
        ys[0] = y;

        xs[1] = x;
        ys[1] = y - H - 2;

        xs[2] = x + W + 3;
        ys[2] = ys[1];

        xs[3] = xs[2];
        ys[3] = ys[0];

        g.fillPolygon(xs, ys, 4);
        g.setColor(s.fillColor);
        g.drawPolygon(xs, ys, 4);

        g.drawString(text, xs[1] + 2, ys[0] - 2);

        if (proj.forSWF)
            FlashUtil.drawText(rec, text, xs[1] + 2, ys[0] - 2, s);
      }

      if (needRotate) {
        Utils2D.setTransform(g, savedTransform);
      }
    }
    else if ( ( ( (LayerVector) layer).objectType == 2) && s.align > 0) { // вдоль линии
      Dimension size = dc.getSize();
      if (Utils2D.have2d() && s.align == DRAW_ROTATE) {
        Utils2D.textAlongLine(g, shape, text, proj, s, size);
      }
      else {
        textAlongLine(g, shape, text, proj, s, size);
      }
    } else {
      boolean draw = true;
      Rectangle r = new Rectangle(x, y, W, H);

      // One intersection with any earlier label rectangle in this display context is enough to
      // drop the label.
      if (notOverlap) {
        int noused = dc.getUsedSpaces().size();
        overlapLoop: for (int i = 0; i < noused; i++) {
          Rectangle r1 = (Rectangle) dc.getUsedSpaces().elementAt(i);
          if (r1.intersects(r)) {
            draw = false;
            break overlapLoop;
          }
        }
      }

      if (draw) {
        if (needRotate) {
          savedTransform = Utils2D.getTransform(g);
          Utils2D.rotateGraphics(g, x, y, angleInDegrees);
        }

        // The outline copy is drawn first at a one-pixel offset, so the fill-colored text ends up
        // on top.
        if (s.outline) {
          g.setColor(s.outlineColor);
          g.drawString(text, x + 1, y + 1);
        }

        g.setColor(s.fillColor);
        g.drawString(text, x, y);

        if (proj.forSWF)
            FlashUtil.drawText(rec, text, x, y, s);
        // The label is registered only after it has been drawn, so a skipped label never blocks
        // others.
        if (notOverlap) {
          dc.getUsedSpaces().addElement(r);
        }

        if (needRotate) {
          Utils2D.setTransform(g, savedTransform);
        }
      }
    }
  }

  /**
   * Throws when a named symbol, rotation, size or label field is missing, when the label field
   * cannot be resolved, or when there are no symbols.
   */
  protected void prepare() throws Exception
  {
    FieldDef symFieldDef = layer.getFieldDef_(layer.getFieldIndex(symbolFieldName));
    symbolFieldIndex = (symFieldDef != null) ? symFieldDef.index : -1;

    prepareSymbols(symFieldDef);

    if (symbolFieldName != null && symbolFieldIndex < 0) {
      throw new Exception("  Renderer: " + name + "  "+symbolFieldName);
    }

    rotationFieldIndex = layer.getFieldIndex(rotationFieldName);
    sizeFieldIndex = layer.getFieldIndex(sizeFieldName);

    if (rotationFieldName != null && rotationFieldIndex < 0) {
      throw new Exception("  Renderer: " + name + "  "+rotationFieldName);
    }

    if (sizeFieldName != null && sizeFieldIndex < 0) {
      throw new Exception("  Renderer: " + name + "  "+sizeFieldName);
    }

    labelFieldIndex = layer.getFieldIndex(labelFieldName);
    if (labelFieldIndex < 0 || symbols.length == 0) {
      throw new Exception("  Renderer: " + name + "  "+labelFieldName);
    }

    // Fills in labels that were not set. Exact-match symbols get their own value. Range symbols
    // (equal not 0, at least two symbols) get spans; with values 10, 20 and 30 and equal > 0,
    // these are "... 20", "20 ... 30" and "30 ...".
    int count = symbols.length;
    boolean greater = equal > 0;
    boolean less = equal < 0;

    for (int i = 0; i < count; i++) {
      String label = symbols[i].label;
      if (label == null) {
        if (symbolFieldIndex >= 0) {
          if (equal==0) {
            label = symbols[i].value+"";
          }
          else {
            if (count < 2) {
              continue;
            }
            else {
              if (i == 0) {
                label = "... " + symbols[i + (greater ? 1 : 0)].value;
              }
              else if (i < count - 1) {
                label = symbols[i].value + " ... " + symbols[i + 1].value;
              }
              else {
                label = symbols[i - (less ? 1 : 0)].value + " ...";
              }
            }
          }
        }
        else {
          // Filter-based symbols have no value to print, so they get a fixed legend text.
          label = "Sample";
        }
        symbols[i].label = label;
      }
    }

    isPrepared = true;
  }

  /**
   * Labels of a layer sort after those of lower drawOrder; drawOrder 0 gives 160 and drawOrder 1
   * gives 260.
   */
  int getLevel() {
    return 100 * (layer.drawOrder + 1) + 60;
  }


  /**
   * Places one character per slot along the projected polyline and draws the label once, at the
   * first run of on-screen slots long enough for all its characters. If the line ends first,
   * nothing is drawn.
   */
  static void textAlongLine(Graphics g, Shape shape, String label, Projection proj, Symbol s, Dimension dim)
  {
    if (label == null || shape == null || shape.xCoords==null)
      return;

    final double xCoords[] = shape.xCoords;

    final int N = xCoords.length;
    if (N<2)
      return;

    int strLen = label.length();
    if (strLen<=0)
      return;

    final char[] chars = new char[strLen];
    final int[] Xc = new int[strLen];
    final int[] Yc = new int[strLen];

    int ChCount = 0;

    final int scrWidth = dim.width;
    final int scrHeight = dim.height;

    final double yCoords[] = shape.yCoords;
    int X0;
    int Y0;
    float dx;
    float dy;

    final int Xs[] = new int[N];
    final int Ys[] = new int[N];
    for (int pnt = 0; pnt<N; pnt++) {
      X0 = (int) ( (xCoords[pnt] + proj.shift.x) * proj.zoom);
      Y0 = (int) ( (-yCoords[pnt] + proj.shift.y) * proj.zoom);
      Xs[pnt] = X0;
      Ys[pnt] = Y0;
    }

    final FontMetrics fm = g.getFontMetrics();
    final int fontHeight = fm.getAscent() + fm.getLeading();
    final int lb = fontHeight;

    final char ch[] = new char[strLen];
    final int ws[] = new int[strLen];
    int maxCharWidth = 0;
    for (int charIter = 0; charIter < strLen; charIter++) {
      ch[charIter] = label.charAt(charIter);
      final int w = fm.charWidth(ch[charIter]);
      ws[charIter] = w;
      if (maxCharWidth < w) {
        maxCharWidth = w;
      }
    }

    // The slot spacing is the larger of ascent+leading and the widest character, so characters are
    // evenly spaced and do not collide.
    final int screenCharWidth = (lb > maxCharWidth) ? lb : maxCharWidth;
    if (screenCharWidth <= 0) {
      return;
    }

    int iStart;
    int delta;

    // When the first segment runs right to left on screen, the characters are laid out in reverse,
    // so the text still reads left to right.
    if (Xs[0] > Xs[1]) {
      delta = -1;
      iStart = strLen - 1;
    }
    else {
      delta = 1;
      iStart = 0;
    }

    boolean InsideScreen = false;

    Color outlineColor = s.outline ? s.outlineColor : null;
    final Color color = s.fillColor;
    float skew = 0;
    int i = iStart;
    for (int p = 0; p < N - 1; p++) {
      X0 = Xs[p];
      Y0 = Ys[p];
      dx = (Xs[p + 1] - X0);
      dy = (Ys[p + 1] - Y0);
      // A segment is split into slots along its longer axis. For example, dx=50, dy=10 with
      // spacing 10 gives a step of (10, 2) and 5 slots. The fraction left over in skew carries
      // into the next segment, so spacing continues across vertices.
      float dxScreen = Math.abs(dx) / screenCharWidth;
      float dyScreen = Math.abs(dy) / screenCharWidth;
      float prevSkew = skew;
      if (dxScreen > dyScreen) {
        dx /= dxScreen;
        dy /= dxScreen;
        skew = skew + dxScreen;
      }
      else {
        dx /= dyScreen;
        dy /= dyScreen;
        skew = skew + dyScreen;
      }
      int dr = (int) skew;
      skew -= dr;
      for (int iter = 0; iter < dr; iter++) {
        // Each slot centre sits half a step past its start, moved back by the fraction carried
        // from the previous segment.
        float XSymbol = X0 + dx * (iter + 0.5f - prevSkew);
        float YSymbol = Y0 + dy * (iter + 0.5f - prevSkew);
        // A slot off screen ends the current run. The next on-screen slot restarts the label from
        // its first character.
        if (XSymbol > 0 && XSymbol < scrWidth && YSymbol > 0 && YSymbol < scrHeight) {
          if (!InsideScreen) {
            i = iStart;
            ChCount = 0;
            InsideScreen = true;
          }
          // Each character is centered horizontally on its slot, and its baseline is lowered by
          // 0.3 of the font height so the text sits across the line.
          Xc[ChCount] = (int) (XSymbol - ws[i] / 2);
          Yc[ChCount] = (int) (YSymbol + lb * 0.3);
          chars[ChCount] = ch[i];
          i = i + delta;
          if (i >= strLen)
            i = 0;
          else if (i < 0)
            i = strLen - 1;
          ChCount++;
          // the label is drawn only once all its characters fit on screen in a row
          if (ChCount >= strLen || iter == dr) {
            if (outlineColor != null) {
              g.setColor(outlineColor);
              for (i = 0; i < ChCount; i++) {
                g.drawChars(chars, i, 1, Xc[i] + 1, Yc[i] + 1);
              }
            }
            g.setColor(color);
            for (i = 0; i < ChCount; i++) {
              g.drawChars(chars, i, 1, Xc[i], Yc[i]);
            }
            return;
          }
        }
        else {
          InsideScreen = false;
        }
      }
    }
  }
}
