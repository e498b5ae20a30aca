package org.tellanor.flashapi.shapes;

import java.awt.Color;
import java.io.IOException;
import java.io.Serializable;

import org.tellanor.flashapi.ArrayItem;
import org.tellanor.flashapi.FlashOutputStream;

/**
 * The class LineStyle defines how a shape's outline is to be rendered.
 */
public class LineStyle implements ArrayItem, Serializable {
	/**
	 * Minimum value of width attribute.
	 */
	public static final int MIN_WIDTH = 1;

	/**
	 * Maximum value of width attribute.
	 */
	public static final int MAX_WIDTH = 65535;

	/**Width of line in twips.
	 */
	private int width;
	private Color color;

	/**
	 * Creates a new instance of LineStyle.
	 */
	public LineStyle() {
      this(20, Color.black);
	}

    /**
	 * Creates a new instance of LineStyle.
     *
	 * @param w Line width (in twips).
     * @param c Line color.
	 */
	public LineStyle(int w, Color c) {
        setWidth(w);
		setColor(c);
    }

	/**
	 * Sets the line width.
     *
	 * @param value line width.
	 *
     * @throws IllegalArgumentException is <i>value</i> is out of range.
     * 
	 * @see #MIN_WIDTH
     * @see #MAX_WIDTH
	 */
	public void setWidth(int value) {
		// Width is written as UI16, so it must be 1 to 65535 twips; the default of 20 twips is one
		// pixel.
		if (value < MIN_WIDTH || value > MAX_WIDTH) {
			throw new IllegalArgumentException("The Width must be in range from " + MIN_WIDTH + " to " + MAX_WIDTH);
		}

        width = value;
	}

	/**
	 * Gets the width.
     *
     * @return line width.
     */
	public int getWidth() {
		return width;
	}

	/**
	 * Sets the color of the line.
	 *
     * @param value new color of the line.
     *
     * @see Color
	 */
	public void setColor(Color value) {
        if (value == null) {
            value = Color.black;
        }

		// Building from all four components keeps alpha for RGBA output.
		this.color = new Color(value.getRed(), value.getGreen(), value.getBlue(), value.getAlpha());
	}

	/**
	 * Gets the color.
     *
     * @return line color.
     *
     * @see Color
	 */
	public Color getColor() {
        return color;
	}

	/**
	 * @see org.tellanor.flashapi.ArrayItem#write
	 */
	public void write(FlashOutputStream fs, int options) throws IOException {
    	fs.writeUI16(width);
		// Bit 0 of options selects RGBA (DefineShape3) over RGB.
		if ((options & 1) != 0) { // use opacity
			fs.writeRGBA(color);
		} else {
			fs.writeRGB(color);
		}
  }

  /**
	 * @see org.tellanor.flashapi.ArrayItem#getLength
	 */
	public int getLength(int options) {
    	// The length is in bits: 16 for width plus 32 for RGBA or 24 for RGB, giving 48 or 40.
    	int tl = 16;

		if ((options & 1) != 0) { // use opacity
			tl += 32;
		} else {
			tl += 24;
		}

		return tl;
    }

    /**
     * @see org.tellanor.flashapi.ArrayItem#equals
     */
    public boolean equals(Object obj) {
		// Two line styles are equal when their color and width both match.
		return (obj instanceof LineStyle)
    		? ((((LineStyle) obj).color.equals(color)) && (((LineStyle) obj).width == width))
    		: false;
    }
}
