package org.tellanor.flashapi.shapes;

import java.awt.Color;
import java.io.IOException;
import java.io.Serializable;

import org.tellanor.flashapi.ArrayItem;
import org.tellanor.flashapi.FlashOutputStream;
import org.tellanor.flashapi.Matrix;

/**
 * FillStyle defines how a shape is to be filled.
 * <p/>
 * One of the following:
 * <ul>
 * <li>Color (FillStyle = SOLID)</li>
 * <li>Image</li>
 * </ul>
 * Gradient fills are not supported.
 *
 * @see ShapeWithStyle
 */
public class FillStyle implements ArrayItem, Serializable {

	/**
	 * value of FillStyle display solid.
	 */
	public static final int SOLID = 0x00;

	/**
	 * value of FillStyle display linear gradient.
	 */
	public static final int LINEAR_GRADIENT = 0x10;

	/**
	 * value of FillStyle display radial gradient.
	 */
	public static final int RADIAL_GRADIENT = 0x12;

	/**
	 * value of FillStyle display repeating image.
	 */
	public static final int REPEATING_BITMAP = 0x40;

	/**
	 * value of FillStyle display clipped image.
	 */
	public static final int CLIPPED_BITMAP = 0x41;

	/**
	 * value of FillStyle display repeating image (no bitmap smoothing).
	 */
	public static final int NS_REPEATING_BITMAP = 0x42;

	/**
	 * value of FillStyle display clipped image (no bitmap smoothing).
	 */
	public static final int NS_CLIPPED_BITMAP = 0x43;

	private int type;

    //single solid color
	private Color color;

    //Bitmap properties
	private int bitmapID;
	private Matrix bitmapMatrix;

	/**
	 * Creates a new instance of FillStyle.
     *
	 * @param type type of the new instance.
     * @throws IllegalArgumentException if type is a gradient type.
     *
     * @see #SOLID
     * @see #LINEAR_GRADIENT
     * @see #RADIAL_GRADIENT
     * @see #REPEATING_BITMAP
     * @see #CLIPPED_BITMAP
     * @see #NS_REPEATING_BITMAP
     * @see #NS_CLIPPED_BITMAP
	 */
	public FillStyle(int type) {
		this.type = type;

		// Only the gradient types are refused here. Any other unknown code is accepted and then
		// throws in write or getLength.
		switch (this.type) {
			case LINEAR_GRADIENT:
			case RADIAL_GRADIENT:
				throw new IllegalArgumentException("Gradient fill isn't supported");
		}

        // Bitmap fields get defaults so that write never meets a null matrix.
        bitmapID = 0;
        bitmapMatrix = new Matrix();

        color = Color.white;
    }

	/**
	 * Specifies the color (used if type is SOLID). A null value is replaced by black.
     *
	 * @param value new color value
     * 
     * @see #SOLID
     * @see Color
	 */
	public void setColor(Color value) {
        if (value == null) {
            value = Color.black;
        }

        // Building from all four components keeps alpha, which is written for DefineShape3.
        this.color = new Color(value.getRed(), value.getGreen(), value.getBlue(), value.getAlpha());
	}

	/**
	 * Gets the solid color.
     *
     * @return solid color.
     *
     * @see #setColor
     * @see Color
	 */
	public Color getColor() {
        return color;
	}

	/**
	 * @see org.tellanor.flashapi.ArrayItem#write
	 */
	public void write(FlashOutputStream fs, int options) throws IOException {
		fs.writeUI8(type);
		switch (type) {
			case SOLID:
				// With bit 0 of options set (DefineShape3) the color is written as RGBA; otherwise
				// it is RGB.
				if ((options & 1) != 0) { // use opacity
					fs.writeRGBA(color);
				} else {
					fs.writeRGB(color);
				}
				break;
			case REPEATING_BITMAP:
			case CLIPPED_BITMAP:
			case NS_REPEATING_BITMAP:
			case NS_CLIPPED_BITMAP:
				fs.writeUI16(getBitmapID());
				getBitmapMatrix().write(fs);
				// The bitmap matrix is bit-packed, so it is padded to a whole byte here. getLength
				// rounds the same way.
				fs.flushBuffer();
				break;
			// Unknown types fail here; getLength throws IllegalStateException for the same types.
			default: throw new IOException("Invalid type");
		}
	}

	/**
	 * @see org.tellanor.flashapi.ArrayItem#getLength
	 */
	public int getLength(int options) {
		// The length is in bits: 8 for the type byte, then 32 for RGBA or 24 for RGB.
		int tl = 8;
		switch (type) {
			case SOLID:
				if ((options & 1) != 0) { // use opacity
					tl += 32;
				} else {
					tl += 24;
				}
				break;
			case REPEATING_BITMAP:
			case CLIPPED_BITMAP:
			case NS_REPEATING_BITMAP:
			case NS_CLIPPED_BITMAP:
				tl += 16;
				// This adds 16 for the bitmap ID plus the matrix bits, then rounds up to a
				// multiple of 8. Example: 24 + 51 = 75, rounded to 80.
				tl = (tl + getBitmapMatrix().getLength() + 7) >> 3 << 3;
				break;
			default: throw new IllegalStateException("Invalid type");
		}

		return tl;
	}

    /**
	 * Gets the id of the bitmap character used by bitmap fills.
	 *
     * @return bitmap id.
	 */
	public int getBitmapID() {
		return bitmapID;
	}

	/**
	 * Sets bitmap id.
	 *
     * @param bitmapID bitmap id.
	 */
	public void setBitmapID(int bitmapID) {
        this.bitmapID = bitmapID;
	}

	/**
	 * Transformation matrix, which defines size and location of bitmap in Shape on Stage.
	 *
     * @return transformation matrix
     * 
     * @see org.tellanor.flashapi.Matrix
	 */
	public Matrix getBitmapMatrix() {
		return bitmapMatrix;
	}

	/**
	 * Transformation matrix, which defines size and location of bitmap in Shape on Stage.
	 *
     * @param bitmapMatrix the new transformation matrix. If null then non transformational matrix will created.
     * 
     * @see org.tellanor.flashapi.Matrix
	 */
	public void setBitmapMatrix(Matrix bitmapMatrix) {
        if (bitmapMatrix == null) {
            this.bitmapMatrix = new Matrix();
        } else {
            this.bitmapMatrix = bitmapMatrix;
        }
	}

	/**
     * Defines fill style type.
     *
     * @return one of predefined values.
	 */
	public int getType() {
		return type;
	}

    /**
	 * Returns true if this is a fill for a bitmap based on type (REPEATING_BITMAP, CLIPPED_BITMAP, NS_REPEATING_BITMAP
     * or NS_CLIPPED_BITMAP). Otherwise returns false.
	 *
     * @return <b>true</b> if this is a fill for a bitmap, <b>false</b> otherwise. 
     * 
     * @see #REPEATING_BITMAP
     * @see #CLIPPED_BITMAP
     * @see #NS_REPEATING_BITMAP
     * @see #NS_CLIPPED_BITMAP
	 */
    public boolean isBitmapStyle() {
		boolean result;
		switch (getType()) {
			case REPEATING_BITMAP:
			case CLIPPED_BITMAP:
			case NS_REPEATING_BITMAP:
			case NS_CLIPPED_BITMAP:
			  result = true;
			  break;
			default: result = false;
		}

		return result;
	}

	/**
	 * @see org.tellanor.flashapi.ArrayItem#equals
	 */
	public boolean equals(Object obj) {
		boolean result;
		if (obj instanceof FillStyle) {
			FillStyle fill = (FillStyle) obj;
			result = (fill.getType() == getType());
			if (result) {
				switch (getType()) {
					case SOLID:
						// Solid fills compare only color; bitmap fills compare only ID and matrix.
						result = getColor().equals(fill.getColor());
						break;
					default:
						result = ((getBitmapID() == fill.getBitmapID()) && (getBitmapMatrix().equals(fill.getBitmapMatrix())));
				}
			}
		} else {
		  // obj is not a FillStyle, so Object.equals returns false here.
		  result = super.equals(obj);
		}

		return result;
	}
}
