package org.tellanor.flashapi.shapes;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;

import org.tellanor.flashapi.FlashOutputStream;

/**
 * Data structure for defining complex shapes with curves and lines,
 * which uses fills and line styles.
 * <pre>
 * ShapeWithStyle = ShapeStyle (if style is used) ShapeRecords
 * </pre>
 */
public class ShapeWithStyle implements Serializable {
  private static final boolean DEBUG = false;

  private boolean useStyle;
  private ShapeStyle style;

  private ShapeRecordsArray shapeRecords;
  private int currentFillStyle0, currentFillStyle1, currentLineStyle;
  private int currentX, currentY;
  private Rectangle bounds;

  /** construct shape with style.
   * @param useStyle if set to false, will not write shape style header
   *
   */
  protected ShapeWithStyle(boolean useStyle) {
	this.useStyle = useStyle;
	// The pen starts at the origin; moves and edges are tracked from here to keep current position
	// and bounds.
	currentX = currentY = 0;
	style = new ShapeStyle();
	shapeRecords = new ShapeRecordsArray();
	// 0 means no line and no fill style selected
	currentLineStyle = currentFillStyle0 = currentFillStyle1 = 0;
  }

  /** return bounding rectangle */
  public Rectangle getBounds() {
    // Calling this before anything is drawn leaves an empty rectangle at the origin as the bounds,
    // which later unions will include.
    if (bounds == null) bounds = new Rectangle();
    // A copy is returned so callers cannot change the shape's bounds through it.
    return new Rectangle(bounds);
  }

  /** set bounding rectangle */
  public void setBounds(Rectangle rect) {
    // Width and height are turned into corner coordinates, e.g. (x 10, y 20, w 30, h 40) becomes
    // (10, 20, 40, 60).
    setBounds(rect.x, rect.y, rect.x + rect.width, rect.y + rect.height);
  }

  /** unite this shape bounds with another rectangle.
   * @param rect rectangle to unite
   *
   */
  public void unionBounds(Rectangle rect) {
    // The first rectangle is copied rather than added to an empty one, since adding to a zero-size
    // rectangle at the origin would stretch bounds to include 0,0.
    if (bounds == null)
	  bounds = new Rectangle(rect);
    else
      bounds.add(rect);
  }

  /** unite this shape bounds with point
   * @param point Point to unite bounds
   * @see #unionBounds(Rectangle)
   *
   */
  public void unionBounds(Point point) {
    // Rectangle(Point) gives a zero-size rectangle at the point, which later adds grow from.
    if (bounds == null)
	  bounds = new Rectangle(point);
    else
      bounds.add(point);
  }

  /** set bounding rectangle */
  public void setBounds(int xmin, int ymin, int xmax, int ymax) {
    if (bounds == null) bounds = new Rectangle();
    bounds.setBounds(xmin, ymin, xmax - xmin, ymax - ymin);
  }

  /** returns true if shape has no edge records */
  public boolean isEmpty() {
    // Style changes and end records do not count; only edge records make the shape non-empty.
    boolean result = true;
    for (Iterator iter = shapeRecords.iterator(); iter.hasNext(); ) {
      ShapeRecord item = (ShapeRecord)iter.next();
      if (item.isEdgeRecord()) {
        result = false;
        break;
      }
    }
    return result;
  }

  /**
   * get shape style
   *
   */
  public ShapeStyle getStyle() {
    return style;
  }

  /** add shape record to list
   * @param rec shape record to add
   *
   */
  private void addShapeRecord(ShapeRecord rec) {
    // Keeps current position, current styles and bounds in step with the record list, drops style
    // changes that change nothing, and merges consecutive style changes.
    boolean addRecord = false;
    if (rec instanceof StraightEdgeRecord) {
      // Both the start and end points are added to the bounds.
      unionBounds(new Point(getCurrentX(), getCurrentY()));
      setCurrentLocation(getCurrentX() + ((StraightEdgeRecord) rec).getDeltaX(),
                     getCurrentY() + ((StraightEdgeRecord) rec).getDeltaY());
      addRecord = true;
    } else if (rec instanceof CurvedEdgeRecord) {
      // Control is relative to the current point and anchor relative to the control, e.g. pen
      // (0,0), control delta (10,0), anchor delta (0,10) gives control (10,0) and anchor (10,10).
      Point control = new Point(getCurrentX() + ((CurvedEdgeRecord) rec).getControlDeltaX(),
                                getCurrentY() + ((CurvedEdgeRecord) rec).getControlDeltaY());
      Point anchor = new Point(control.x + ((CurvedEdgeRecord) rec).getAnchorDeltaX(),
                               control.y + ((CurvedEdgeRecord) rec).getAnchorDeltaY());
      // Bounds come from the curve itself, since the control point may lie outside the drawn
      // curve.
      unionBounds(CurvedEdgeRecord.calculateBounds(new Point(getCurrentX(),getCurrentY()),
                                                   control, anchor));

      setCurrentLocation(anchor.x, anchor.y);
      addRecord = true;
    } else if (rec instanceof StyleChangeRecord) {
      StyleChangeRecord screc = (StyleChangeRecord)rec;
      if (screc.hasLineStyle()) {
        // A style set to the value already current does not by itself keep the record, but the
        // current value is still updated.
        addRecord |= (getCurrentLineStyle() != screc.getLineStyle()); // valid style changed?
        setCurrentLineStyle(screc.getLineStyle());
      }
      if (screc.hasFillStyle0()) {
        addRecord |= (getCurrentFillStyle0() != screc.getFillStyle0()); // valid style changed?
        setCurrentFillStyle0(screc.getFillStyle0());
      }
      if (screc.hasFillStyle1()) {
        addRecord |= (getCurrentFillStyle1() != screc.getFillStyle1()); // valid style changed?
        setCurrentFillStyle1(screc.getFillStyle1());
      }
      // Move values are compared and stored as absolute positions; a move to the current point
      // adds nothing.
      if (screc.hasMove() && (screc.getMoveDeltaX() != getCurrentX() || screc.getMoveDeltaY() != getCurrentY())) {
        addRecord = true;
        setCurrentLocation(screc.getMoveDeltaX(), screc.getMoveDeltaY());
      }

      // A style change right after another is folded into the earlier one, with later values
      // winning, even if this record alone would have been dropped.
      if (!shapeRecords.isEmpty()) {
        ShapeRecord lastRecord = (ShapeRecord)shapeRecords.lastElement();
        if (lastRecord instanceof StyleChangeRecord) {
          ((StyleChangeRecord)lastRecord).combineWith(screc);
          addRecord = false;
        }
      }

    } else addRecord = true;

    if (addRecord) shapeRecords.add(rec);
  }

  /** get last style change record in stack
   * @return StyleChangeRecord last style change record, or null
   * if none was found
   *
   */
  public StyleChangeRecord getLastStyleChange() {
    // Returns the live record from the list, so changing it changes what is written.
    StyleChangeRecord rec = null;
    for (Iterator iter = shapeRecords.iterator(); iter.hasNext();) {
      Object item = (Object)iter.next();
      if (item instanceof StyleChangeRecord)
	    rec = (StyleChangeRecord)item;
    }
    return rec;
  }

  /** lineTo from current point to absolute coords.
   * @param x x coord of end point
   * @param y y coord of end point
   *
   */
  public void lineTo(int x, int y) {
    // Absolute coordinates are turned into a delta from the current point.
    addShapeRecord(new StraightEdgeRecord(x - getCurrentX(), y - getCurrentY()));
  }

  /** moveTo to absolute point without connecting with line.
   * @param x x coord of end point
   * @param y y coord of end point
   *
   */
  public void moveTo(int x, int y) {
	// Only the move flag is set, so the zero style values are ignored.
	changeStyle(StyleChangeRecord.STATE_MOVE_TO, x, y, 0, 0, 0);
  }

  /** lineTo to relative or absolute coords.
   * @param relative if set to true, point coords are relative to current point
   * @param x x coord of end point
   * @param y y coord of end point
   *
   */
  public void lineTo(boolean relative, int x, int y) {
    if (relative) {
      // Here x and y are the delta itself.
      addShapeRecord(new StraightEdgeRecord(x, y));
    } else {
      lineTo(x, y);
    }
  }

  /** change style of drawing, see {@link StyleChangeRecord}
   * @param state initial state: or'ed state IDs {@link StyleChangeRecord#STATE_NEW_STYLES},
   *    {@link StyleChangeRecord#STATE_LINE_STYLE}, {@link StyleChangeRecord#STATE_FILL_STYLE0},
   *    {@link StyleChangeRecord#STATE_FILL_STYLE1} or {@link StyleChangeRecord#STATE_MOVE_TO}
   * @param x x coord of end point
   * @param y y coord of end point
   * @param fs0 fill style 0
   * @param fs1 fill style 1
   * @param ls line style
   *
   */
  public void changeStyle(int state, int x, int y, int fs0, int fs1, int ls) {
	addShapeRecord(new StyleChangeRecord(state, x, y, fs0, fs1, ls));
  }

  /** draw curve to absolute point using absolute control point
   * @param x x coord of end point
   * @param y y coord of end point
   * @param cx x coord of control point
   * @param cy y coord of control point
   *
   */
  public void curveTo(int x, int y, int cx, int cy) {
    // Matches the relative layout of CurvedEdgeRecord: control from the current point, anchor from
    // the control point.
    addShapeRecord(new CurvedEdgeRecord(cx - currentX, cy - currentY,
    		                            x - cx, y - cy));
  }

  /** curveTo to relative or absolute coords.
   * @param relative if set to true, coords are passed as deltas
   * @param x x coord of end point
   * @param y y coord of end point
   * @param cx x coord of control point
   * @param cy y coord of control point
   *
   */
  public void curveTo(boolean relative, int x, int y, int cx, int cy) {
    if (relative) {
      // In relative form x and y are the anchor delta from the control point, not from the current
      // point.
      addShapeRecord(new CurvedEdgeRecord(cx, cy, x, y));
    } else {
      curveTo(x, y, cx, cy);
    }
  }

  /** appends end shape record to close shape
   *
   */
  private void ensureRecClose() {
	// Adds at most one end record, so write and getLength can both call it; anything drawn
	// afterwards lands after the end record.
	if (shapeRecords.isEmpty() ||
      !(shapeRecords.lastElement() instanceof EndShapeRecord))
	  addShapeRecord(new EndShapeRecord());
  }

  /**
   * write shape to flash output stream
   * @param fs output stream
   * @param options interpretation options, depends on SWF version
   * @throws IOException on IO errors
   *
   */
  public void write(FlashOutputStream fs, int options)
	 throws IOException {

    fs.flushBuffer();
    // Writing the style computes its bit widths; without useStyle they are computed alone.
    if (useStyle) style.write(fs, options);
    else style.resetBits();

    ensureRecClose();

    // Style change records need these widths to encode style indexes.
    shapeRecords.setFillBits(style.getFillBits());
    shapeRecords.setLineBits(style.getLineBits());
    shapeRecords.write(fs, options);
  }

  /**
   * calculate length of shape record stack
   * @param options interpretation options, depends on SWF version
   * @return length
   *
   */
  public int getLength(int options) {
    // Closing first makes the measured length include the end record, matching what write
    // produces.
    ensureRecClose();

    int tl = 0;
    if (useStyle) {
      tl += style.getLength(options);
    } else {
      style.resetBits();
    }
    // The widths are valid only once style.getLength, style.write or style.resetBits has run.
    shapeRecords.setFillBits(style.getFillBits());
    shapeRecords.setLineBits(style.getLineBits());
    tl += shapeRecords.getLength(options);

    return tl;
  }

  public int getCurrentFillStyle0() {
    return currentFillStyle0;
  }

  public int getCurrentFillStyle1() {
    return currentFillStyle1;
  }

  public int getCurrentLineStyle() {
    return currentLineStyle;
  }

  public int getCurrentX() {
    return currentX;
  }

  public int getCurrentY() {
    return currentY;
  }

  /**
   * Every new pen position is added to the bounds.
   */
  protected void setCurrentLocation(int currentX, int currentY) {
    this.currentX = currentX;
    this.currentY = currentY;
    unionBounds(new Point(getCurrentX(), getCurrentY()));
  }

  protected void setStyle(ShapeStyle style) {
    this.style = style;
  }

  protected ShapeRecordsArray getShapeRecords() {
    return shapeRecords;
  }

  protected void setShapeRecords(ShapeRecordsArray shapeRecords) {
    // The existing list object is kept and refilled; the records themselves are shared with the
    // given list.
    this.shapeRecords.clear();
    this.shapeRecords.addAll(shapeRecords);
  }

  public void setCurrentFillStyle0(int currentFillStyle0) {
    this.currentFillStyle0 = currentFillStyle0;
  }

  public void setCurrentFillStyle1(int currentFillStyle1) {
    this.currentFillStyle1 = currentFillStyle1;
  }

  public void setCurrentLineStyle(int currentLineStyle) {
    this.currentLineStyle = currentLineStyle;
  }

  /**
   * compare shapes
   *
   * @param obj an object to compare
   * @return true if obj is equals to this object
   */
  public boolean equals(Object obj) {
    return (obj instanceof ShapeWithStyle) ? (
      ((ShapeWithStyle) obj).getStyle().equals(getStyle()) &&
      ((ShapeWithStyle) obj).getShapeRecords().equals(getShapeRecords())
    ) : false;
  }

  /** append another shape to this one. Style indexes are auto mapped
   * @param shape shape to append
   * @param charMapping character mapping passed on when combining fill styles
   */
  public void add(ShapeWithStyle shape, Map charMapping) {
    // Each map gives the appended shape's old style index to its index in this shape's merged
    // arrays.
    Map fillMap = getStyle().getFillStyles().combine(shape.getStyle().getFillStyles(), charMapping);
    Map lineMap = getStyle().getLineStyles().combine(shape.getStyle().getLineStyles());

    for (Iterator iter = shape.shapeRecords.iterator(); iter.hasNext();) {
      ShapeRecord item = (ShapeRecord)iter.next();
      // End records are skipped so the combined shape ends with only the one added on write or
      // measure.
      if (item instanceof EndShapeRecord)
        continue;
      else if (item instanceof StyleChangeRecord) {
        StyleChangeRecord rec = (StyleChangeRecord)item;
        // Indexes are rewritten in place, so the appended shape's own records carry the new
        // indexes afterwards.
        rec.mapFillStyle(fillMap);
        rec.mapLineStyle(lineMap);
      }
      addShapeRecord(item);
    }
  }
}
