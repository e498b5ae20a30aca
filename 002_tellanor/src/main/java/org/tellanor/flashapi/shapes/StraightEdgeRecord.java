package org.tellanor.flashapi.shapes;

import java.io.IOException;

import org.tellanor.flashapi.FlashOutputStream;

/**
 * Draws a straight line from the current point to the given anchor point.
 * If the line is not in general diagonal direction, then the line can be
 * expressed by providing only the vertical or horizontal delta value.
 * <pre>
 * TypeFlag    = 1
 * StraightFlag    = 1
 * NumBits     = UB[4]
 * GeneralLineFlag = UB[1]
 * VertLineFlag    = (If GeneralLineFlag == 0) UB[1]
 * DeltaX      = (If GeneralLineFlag == 1 || VertLineFlag == 0) SB[2+NumBits]
 * DeltaY      = (If GeneralLineFlag == 1 || VertLineFlag == 1) SB[2+NumBits]
 * </pre>
 */
public class StraightEdgeRecord extends ShapeRecord {
  private int deltaX, deltaY;

  /**
   * constructs blank straight edge record
   */
  public StraightEdgeRecord() {
	this(0,0);
  }

  /**
   * constructs new straight edge record to given relative coords.
   * @param dx delta coord x
   * @param dy delta coord y
   *
   */
  public StraightEdgeRecord(int dx, int dy) {
	setDeltaX(dx);
	setDeltaY(dy);
  }

  /** set delta X
   * @param deltaX delta x coord / relative number
   *
   */
  public void setDeltaX(int deltaX)  {
	this.deltaX = deltaX;
  }

  /** set delta Y
   * @param deltaY delta y coord / relative number
   *
   */
  public void setDeltaY(int deltaY)  {
    this.deltaY = deltaY;
  }

  public int getDeltaX() {
    return deltaX;
  }

  public int getDeltaY() {
    return deltaY;
  }

  /** no fill bits allowed
   * @param fillBits number of fill bits in enclosing Shape object
   *
   */
  public void setFillBits(int fillBits) {
  }

  /** no line bits allowed
   * @param lineBits number of line bits in enclosing Shape object
   *
   */
  public void setLineBits(int lineBits) {
  }

  private int getNumBits() {
    // Width for the larger delta, at least 3; it is stored as width minus 2 in four bits, so
    // deltas needing more than 17 bits do not fit.
    int numBits = FlashOutputStream.getMinBitsS(FlashOutputStream.getMax(deltaX, deltaY));
    if (numBits < 3) numBits = 3;
    return numBits;
  }

  private boolean isGeneral()  {
    // A zero delta on either axis allows one coordinate to be left out; (0,0) is written as
    // horizontal with deltaX 0.
    if (deltaX != 0 && deltaY != 0)
      return true;
    else
      return false;
  }

  /**
   * write straight edge record to flash output stream
   * @param fs output stream
   * @param options interpretation options, depends on SWF version
   * @throws IOException on IO errors
   *
   */
  public void write(FlashOutputStream fs, int options) throws IOException  {

    fs.writeBits(0x03, 2); // TypeFlag & StraightFlag

    int len = getNumBits();
    // Example: width 5 is stored as 3.
    fs.writeBits(len - 2, 4);

    fs.writeBits(isGeneral() ? 0x01 : 0x00, 1);
    if ( isGeneral() ) {
      fs.writeBits(deltaX, len);
      fs.writeBits(deltaY, len);
    } else {
      // Vertical line: flag 1 and only deltaY follow.
      if (deltaX == 0) {
        fs.writeBits(1, 1);
        fs.writeBits(deltaY, len);
      } else {
        fs.writeBits(0, 1);
        fs.writeBits(deltaX, len);
      }
    }
  }

  /**
   * calculate length of straight edge record in bits
   * @param options interpretation options, depends on SWF version
   * @return length
   *
   */
  public int getLength(int options)  {
    // Length is in bits, e.g. width 5 gives 7 + 10 = 17 for a general line and 7 + 1 + 5 = 13 for
    // a vertical or horizontal one.
    int tl = 7; // flags = 2bits + uiNum = 4bits + general/halfgeneral = 1bit
    int len = getNumBits();
    if (isGeneral()) {
      tl += len * 2;
    } else {
      tl += len + 1;
    }
    return tl;
  }

  /**
   * compare straight edge records
   * @param obj StraightEdgeRecord to compare
   * @return true if DeltaX and DeltaY are equal
   *
   */
  public boolean equals(Object obj) {
    boolean result = obj instanceof StraightEdgeRecord;
    if (result) {
	  StraightEdgeRecord ser = (StraightEdgeRecord)obj;
      result =	(ser.deltaX == deltaX) &&
                (ser.deltaY == deltaY);
    }
    return result;
  }

  public boolean isEdgeRecord() {
    return true;
  }
}
