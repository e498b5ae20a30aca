package org.tellanor.flashapi.shapes;

import java.io.IOException;
import java.io.Serializable;

import org.tellanor.flashapi.FlashOutputStream;

/**
 * Represents shape style to be used for styling shape with style
 * records.
 * <pre>
 * ShapeStyle  = FillStyleArray LineStyleArray NumFillBits::UB[4] NumLineBits::UB[4]
 * </pre>
 */
public class ShapeStyle implements Serializable {

  private FillStyleArray fillStyles;
  private LineStyleArray lineStyles;
  private int fillBits, lineBits;

  /** construct blank (empty) style */
  public ShapeStyle() {
	fillStyles = new FillStyleArray();
	lineStyles = new LineStyleArray();
	// -1 marks the bit widths as not yet computed, so the getters throw until write or getLength
	// has run resetBits.
	fillBits = lineBits = -1;
  }

  /**
   * returns number of fill bits calculated from current fill styles,
   * used in {@link ShapeRecord}
   * @throws IllegalStateException if fill bits are not yet set
   *
   */
  public int getFillBits() {
    if (fillBits < 0)
      throw new IllegalStateException("Fill bits are not yet set");
    return fillBits;
  }

  /**
   * returns number of line bits calculated from current line styles,
   * used in {@link ShapeRecord}
   * @throws IllegalStateException if line bits are not yet set
   *
   */
  public int getLineBits() {
    if (lineBits < 0)
      throw new IllegalStateException("Line bits are not yet set");
    return lineBits;
  }

  /**
   * return list of fill styles
   * @return FillStyleArray list of fill styles
   *
   */
  public FillStyleArray getFillStyles() {
    return fillStyles;
  }

  /**
   * return list of line styles
   * @return LineStyleArray list of line styles
   *
   */
  public LineStyleArray getLineStyles() {
    return lineStyles;
  }

  void resetBits() {
    // Widths come from the current array sizes each time, so styles added after an earlier write
    // or measure are taken into account.
    fillBits = FlashOutputStream.getMinBitsU(fillStyles.size());
    lineBits = FlashOutputStream.getMinBitsU(lineStyles.size());
  }

  /**
   * write shape style data to flash output stream
   * @param fs output stream
   * @param options interpretation options, depends on SWF version
   * @throws IOException on IO errors
   *
   */
  public void write(FlashOutputStream fs, int options)
	  throws IOException {
    fillStyles.write(fs, options);
    lineStyles.write(fs, options);
    resetBits();
    // Both widths are packed into one byte as two 4-bit halves, fill bits high and line bits low,
    // so each must stay within 0..15.
    fs.writeUI8(fillBits << 4 | lineBits);
  }

  /**
   * calculate length of shape style record
   * @param options interpretation options, depends on SWF version
   * @return length
   *
   */
  public int getLength(int options) {
    int tl = 8; // UINT_8 + (UB[4]*2=8) bits
    tl += fillStyles.getLength(options);
    tl += lineStyles.getLength(options);
    // Measuring also refreshes the widths, so ShapeWithStyle.getLength can read them right after
    // this call without a prior write.
    resetBits();
    return tl;
  }

  /** check equality of two shape styles
   * @param obj object to compare
   * @return true if object is ShapeStyle and both have equal fillStyles and
   *   lineStyles
   *
   */
  public boolean equals(Object obj) {
    // The derived bit widths take no part in equality; only the two style lists are compared.
    return (obj instanceof ShapeStyle) ?
        ((ShapeStyle) obj).getFillStyles().equals(getFillStyles()) &&
        ((ShapeStyle) obj).getLineStyles().equals(getLineStyles()) : false;
  }
}
