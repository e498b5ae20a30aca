package org.tellanor.flashapi.shapes;

import java.io.IOException;
import java.util.Map;

import org.tellanor.flashapi.FlashOutputStream;

/**
 * Type flag of state (non-edge) record, allows to change styles and current position
 * <pre>
 * TypeFlag = 0
 * StateNewStyles::UB[1]
 * StateLineStyle::UB[1]
 * StateFillStyle1::UB[1]
 * StateFillStyle0::UB[1]
 * StateMoveTo::UB[1]
 * MoveBits (If StateMoveTo) UB[5]
 * MoveDeltaX::SB[MoveBits]
 * MoveDeltaY::SB[MoveBits]
 * FillStyle0 (If StateFillStyle0) UB[FillBits]
 * FillStyle1 (If StateFillStyle1) UB[FillBits]
 * LineStyle (If StateLineStyle) UB[LineBits]
 * NewStyle (If StateNewStyles) ShapeStyle
 * </pre>
 */
public class StyleChangeRecord extends ShapeRecord {

  /**
   * Bit values for the constructor's state mask; they are not in the order the flags are written.
   */
  public static final int STATE_NEW_STYLES = 0x01;  // 00000001
  public static final int STATE_LINE_STYLE = 0x02;  // 00000010
  public static final int STATE_FILL_STYLE0 = 0x04; // 00000100
  public static final int STATE_FILL_STYLE1 = 0x08; // 00001000
  public static final int STATE_MOVE_TO     = 0x10; // 00010000

  private boolean stateNewStyles;
  private boolean stateLineStyle, stateFillStyle1, stateFillStyle0;
  private boolean stateMoveTo;
  private int moveDeltaX, moveDeltaY;
  private int fillStyle0, fillStyle1, lineStyle;
  private ShapeStyle newStyle;
  /**
   * -1 until the enclosing shape sets the widths; style indexes are written and measured with
   * these widths.
   */
  private int fillBits = -1, lineBits = -1;

  /**
   * construct blank style change record
   */
  public StyleChangeRecord() {
	this(0, 0, 0, 0, 0, 0);
  }

  /** creates style change record
   * @param state initial state: or'ed IDs from {@link #STATE_NEW_STYLES},
   *  {@link #STATE_LINE_STYLE}, {@link #STATE_FILL_STYLE0}, {@link #STATE_FILL_STYLE1}
   *  or {@link #STATE_MOVE_TO}
   * @param dx x move coord
   * @param dy y move coord
   * @param fs0 fill style 0
   * @param fs1 fill style 1
   * @param ls line style
   *
   */
  public StyleChangeRecord(int state, int dx, int dy, int fs0, int fs1, int ls) {
    // Each flag is read from its own mask bit; other bits in state are ignored.
    setStateNewStyles(FlashOutputStream.checkMask(state, STATE_NEW_STYLES));
    setStateFillStyle0(FlashOutputStream.checkMask(state, STATE_FILL_STYLE0));
    setStateFillStyle1(FlashOutputStream.checkMask(state, STATE_FILL_STYLE1));
    setStateLineStyle(FlashOutputStream.checkMask(state, STATE_LINE_STYLE));
    setStateMove(FlashOutputStream.checkMask(state, STATE_MOVE_TO));

    // Values for unflagged parts stay 0, so unused arguments are never stored.
    if (hasMove()) {
      setMoveDeltaX(dx);
      setMoveDeltaY(dy);
    }
    if (hasFillStyle0()) setFillStyle0(fs0);
    if (hasFillStyle1()) setFillStyle1(fs1);
    if (hasLineStyle()) setLineStyle(ls);
  }

  /** returns true if style change record should contain new styles */
  public boolean hasNewStyles() { return stateNewStyles; }
  /** returns true if style change record changes current line style */
  public boolean hasLineStyle() { return stateLineStyle; }
  /** returns true if style change record changes current fill style 0 */
  public boolean hasFillStyle0() { return stateFillStyle0; }
  /** returns true if style change record changes current fill style 1 */
  public boolean hasFillStyle1() { return stateFillStyle1; }
  /** returns true if style change record causes moving current point */
  public boolean hasMove() { return stateMoveTo; }

  public void setStateNewStyles(boolean stateNewStyles) {
	this.stateNewStyles = stateNewStyles;
  }

  public void setStateLineStyle(boolean stateLineStyle) {
	this.stateLineStyle = stateLineStyle;
  }

  public void setStateFillStyle0(boolean stateFillStyle0) {
	this.stateFillStyle0 = stateFillStyle0;
  }

  public void setStateFillStyle1(boolean stateFillStyle1) {
	this.stateFillStyle1 = stateFillStyle1;
  }

  public void setStateMove(boolean stateMoveTo) {
	this.stateMoveTo = stateMoveTo;
  }

  public int getMoveDeltaX() {
    return moveDeltaX;
  }

  public int getMoveDeltaY() {
    return moveDeltaY;
  }

  public void setMoveDeltaX(int moveDeltaX) {
    this.moveDeltaX = moveDeltaX;
  }

  public void setMoveDeltaY(int moveDeltaY) {
    this.moveDeltaY = moveDeltaY;
  }

  public int getFillStyle0() {
    return fillStyle0;
  }

  public int getFillStyle1() {
    return fillStyle1;
  }

  public void setFillStyle0(int fillStyle0) {
    this.fillStyle0 = fillStyle0;
  }

  public void setFillStyle1(int fillStyle1) {
    this.fillStyle1 = fillStyle1;
  }

  public int getLineStyle() {
    return lineStyle;
  }

  public void setLineStyle(int lineStyle) {
    this.lineStyle = lineStyle;
  }

  /** set new style for use in shape as alternative to previous one
   * @param newStyle {@link ShapeStyle} instance to use as new one
   *
   */
  public void setNewStyle(ShapeStyle newStyle) {
    if (newStyle == null) throw new NullPointerException("Shape Style cannot be null");
    this.newStyle = newStyle;
  }

  /** get new style saved in change style record
   * @return ShapeStyle
   *
   */
  public ShapeStyle getNewStyle() {
    return newStyle;
  }

  /** set fill bit value that is also set to enclosing Shape object
   * @param fillBits number of fill bits in enclosing Shape object
   *
   */
  public void setFillBits(int fillBits) {
    this.fillBits = fillBits;
  }

  /** set line bit value that is also set to enclosing Shape object
   * @param lineBits number of line bits in enclosing Shape object
   *
   */
  public void setLineBits(int lineBits) {
    this.lineBits = lineBits;
  }

  /** combine Style Change Record status with the given one,
   * used to reduce number of change records in shape.
   * @param rec StyleChangeRecord to combine with
   *
   */
  public void combineWith(StyleChangeRecord rec) {
    // Flags are OR'd; for each part the given record sets, its value replaces this one's, e.g.
    // fill0 1 here plus line 2 there gives both.
    setStateNewStyles(hasNewStyles() || rec.hasNewStyles());
    setStateLineStyle(hasLineStyle() || rec.hasLineStyle());
    setStateFillStyle1(hasFillStyle1() || rec.hasFillStyle1());
    setStateFillStyle0(hasFillStyle0() || rec.hasFillStyle0());
    setStateMove(hasMove() || rec.hasMove());
    // setNewStyle throws if the given record has the new styles flag but no style.
    if (rec.hasNewStyles()) setNewStyle(rec.getNewStyle());
    if (rec.hasLineStyle()) setLineStyle(rec.getLineStyle());
    if (rec.hasFillStyle1()) setFillStyle1(rec.getFillStyle1());
    if (rec.hasFillStyle0()) setFillStyle0(rec.getFillStyle0());
    if (rec.hasMove()) {
      setMoveDeltaX(rec.getMoveDeltaX());
      setMoveDeltaY(rec.getMoveDeltaY());
    }
  }

  /**
   * write style change record to flash output stream
   * @param fs output stream
   * @param options interpretation options, depends on SWF version
   * @throws IOException on IO errors
   *
   */
  public void write(FlashOutputStream fs, int options) throws IOException {
    //TypeFlag
    fs.writeUB1(false);

    // Flag order on the wire is NewStyles, LineStyle, FillStyle1, FillStyle0, MoveTo, matching the
    // class description.
    fs.writeUB1(stateNewStyles);
    fs.writeUB1(stateLineStyle);
    fs.writeUB1(stateFillStyle1);
    fs.writeUB1(stateFillStyle0);
    fs.writeUB1(stateMoveTo);

    if (stateMoveTo) {
      // Width comes from the larger move value and is stored in five bits, so it must stay within
      // 0..31; no minimum is applied here.
      int len = FlashOutputStream.getMinBitsS(FlashOutputStream.getMax(moveDeltaX, moveDeltaY));
      fs.writeBits(len, 5);
      fs.writeBits(moveDeltaX, len);
      fs.writeBits(moveDeltaY, len);
    }
    // Values follow in the order fill0, fill1, line, unlike the flag order.
    if (stateFillStyle0) fs.writeBits(fillStyle0, fillBits);
    if (stateFillStyle1) fs.writeBits(fillStyle1, fillBits);
    if (stateLineStyle) fs.writeBits(lineStyle, lineBits);

    // New styles come last, after all indexes.
    if (stateNewStyles) {
      if (newStyle == null)
        throw new NullPointerException("newStyle is null but newStyles state is set");
      newStyle.write(fs, options);
    }
  }

  /**
   * calculate length of style change record in bits
   * @param options interpretation options, depends on SWF version
   * @return length
   *
   */
  public int getLength(int options) {
    // One type bit plus five flags; e.g. a move with width 6 plus fill0 with 2 fill bits gives 6 +
    // 5 + 12 + 2 = 25.
    int tl = 6; // Type, state bits
    if (stateMoveTo) {
      int len = FlashOutputStream.getMinBitsS(FlashOutputStream.getMax(moveDeltaX, moveDeltaY));
      tl += 5 + len * 2;
    }
    // Assumes the enclosing shape has set the bit widths beforehand.
    if (stateFillStyle0) tl += fillBits;
    if (stateFillStyle1) tl += fillBits;
    if (stateLineStyle) tl += lineBits;
    if (stateNewStyles) {
      if (newStyle == null)
        throw new NullPointerException("newStyle is null but newStyles state is set");
      tl += newStyle.getLength(options);
    }
    return tl;
  }

  /**
   * compare style change records
   * @param obj StyleChangeRecord to compare
   * @return true if Style Change Records recs are equal
   *
   */
  public boolean equals(Object obj) {
    boolean result = obj instanceof StyleChangeRecord;
    if (result)   {
	  StyleChangeRecord scr = (StyleChangeRecord)obj;
      // compare bit states
      result = (scr.stateFillStyle0 == stateFillStyle0) &&
               (scr.stateFillStyle1 == stateFillStyle1) &&
               (scr.stateLineStyle == stateLineStyle) &&
               (scr.stateMoveTo == stateMoveTo) &&
               (scr.stateNewStyles == stateNewStyles);

      // compare values
      if (result && stateFillStyle0) result = scr.fillStyle0 == fillStyle0;
      // Values are compared only for flagged parts, so leftovers in unflagged fields do not affect
      // equality.
      if (result && stateFillStyle1) result = scr.fillStyle1 == fillStyle1;
      if (result && stateLineStyle) result = scr.lineStyle == lineStyle;
      if (result && stateMoveTo) result = (scr.moveDeltaX == moveDeltaX) && (scr.moveDeltaY == moveDeltaY);
      if (result && stateNewStyles) result = scr.newStyle.equals(newStyle);
    }
    return result;
  }

  public boolean isEdgeRecord() {
    return false;
  }

  /** Maps fill style 0 and fill style 1 indexes using the given map
   *
   * @param fillMap map to use for mapping
   */
  public void mapFillStyle(Map fillMap) {
    int fs0 = getFillStyle0();
    int fs1 = getFillStyle1();

    // Index 0, no style, is left as is; every other index used must be a key in the map, since a
    // missing key unboxes null and throws NullPointerException.
    if (hasFillStyle0() && fs0 > 0) {
      Integer newFS = (Integer)fillMap.get(new Integer(fs0));
      setFillStyle0(newFS);
    }
    if (hasFillStyle1() && fs1 > 0) {
      Integer newFS = (Integer)fillMap.get(new Integer(fs1));
      setFillStyle1(newFS);
    }
  }

  /** Maps line style index using the given map
   *
   * @param lineMap map to use for mapping
   */
  public void mapLineStyle(Map lineMap) {
    int ls = getLineStyle();

    // Same rule as for fills: 0 is kept, other indexes must be present in the map.
    if (hasLineStyle() && ls > 0) {
      Integer newLS = (Integer)lineMap.get(new Integer(ls));
      setLineStyle(newLS);
    }

  }
}
