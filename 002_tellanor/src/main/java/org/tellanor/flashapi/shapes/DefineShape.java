package org.tellanor.flashapi.shapes;

import java.awt.Rectangle;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.zip.Adler32;

import org.tellanor.flashapi.DefinitionTag;
import org.tellanor.flashapi.FlashOutputStream;

/**
 * The class DefineShape is a wrapper for ShapeWithStyle that implements some of the most basic features of a Flash
 * shape (such as its bounds and characterId).
 * @see org.tellanor.flashapi.shapes.ShapeWithStyle
 */
public class DefineShape extends DefinitionTag {

    private static final boolean DEBUG = false;

    /** Specifies DefineShape version.
     */
    public static final int DEFINE_SHAPE = 1;

    /** Specifies DefineShape2 version.
     */
    public static final int DEFINE_SHAPE2 = 2;

    /** Specifies DefineShape3 version.
     */
    public static final int DEFINE_SHAPE3 = 3;

	/**
	 * The type of shape.
	 *
	 * @see #DEFINE_SHAPE
	 * @see #DEFINE_SHAPE2
	 * @see #DEFINE_SHAPE3
	 */
	private int type;
	private ShapeWithStyle shape;

	/**
	 * Creates a new instance of DefineShape.
	 *
	 * @param type Version of DefineShape.
	 * @throws IllegalArgumentException if type is out of range.
	 */
	public DefineShape(int type) {
		// Only the types 1 to 3 are accepted.
		if (type < DEFINE_SHAPE || type > DEFINE_SHAPE3) {
			throw new IllegalArgumentException("Invalid DefineShape type");
		}

		this.type = type;
		shape = new ShapeWithStyle(true);
	}

	/**
	 * Returns <i>true</i> if shape is empty otherwise <i>false</i>.
	 *
	 * @return <i>true</i> if shape is empty otherwise <i>false</i>.
	 */
	public boolean isEmpty() {
	 return shape.isEmpty();
	}

	/**
	 * Sets bounding box.
	 *
	 * @param v Bounding box.
	 */
	public void setBounds(Rectangle v) {
		getShape().setBounds(v);
	}

	/**
	 * Sets bounding box.
	 *
	 * @param xmin Minimal x coordinate.
	 * @param ymin Minimal y coordinate.
     * @param xmax Maximal x coordinate.
	 * @param ymax Maximal y coordinate.
	 */
	public void setBounds(int xmin, int ymin, int xmax, int ymax) {
		// The corner coordinates are turned into width and height for the Rectangle form.
		getShape().setBounds(xmin, ymin, xmax - xmin, ymax - ymin);
	}

    /**
	 * Retrieves bounding box of Shape.
	 *
	 * @return Bounding box.
	 */
	public Rectangle getBounds() {
		return getShape().getBounds();
	}

	/**
	 * Returns Shape associated with this DefineShape.
	 *
	 * @return ShapeWithStyle instance
	 */
	public ShapeWithStyle getShape() {
		return shape;
	}

	/**
	 * @see org.tellanor.flashapi.FlashOutputStream#write
	 */
	public void write(FlashOutputStream fs) throws IOException {
		super.write(fs);
		fs.writeUI16(getCharacterID());
		fs.writeRectangle(getShape().getBounds());
		int options = 0;
		// Only DefineShape3 writes RGBA colors; bit 0 of options tells the styles to include
		// alpha.
		if (type == DEFINE_SHAPE3) {
			options = 1; // use opacity
		}
    	shape.write(fs, options);
    }

    /**
	 * Retrieves the tag type.
	 *
     * @return type of tag.
     * 
     * @see DefineShape#DEFINE_SHAPE
     * @see DefineShape#DEFINE_SHAPE2
     * @see DefineShape#DEFINE_SHAPE3
     */
    public int getTagCode() {
        // SWF tag codes: 2 for DefineShape, 22 for DefineShape2, 32 for DefineShape3.
        int code = 2; // TAG_DEFINE_SHAPE;
        switch (this.type) {
            case DEFINE_SHAPE2:
                code = 22; //TAG_DEFINE_SHAPE2;
                break;
            case DEFINE_SHAPE3:
                code = 32; //TAG_DEFINE_SHAPE3;
                break;
        }
        return code;
    }

	/**
	 * @see org.tellanor.flashapi.FlashOutputStream#getTagLength
	 */
	public long getTagLength() {
		// The count is in bits: 16 for the character ID plus the bounds rectangle. It is padded to
		// a byte boundary before the shape data, and the total is rounded up to bytes. Example: 16
		// + 77 = 93, padded to 96.
		int tl = 16;
		tl += FlashOutputStream.getRectangleLength(getShape().getBounds());
		int options = 0;
		if (type == DEFINE_SHAPE3) {
			options = 1; // use opacity
		}
		// This padding must match the alignment that write produces before the shape starts.
		tl =  ((tl + 7) / 8 * 8);             //Byte align to next 8 bits. 
		tl += shape.getLength(options);
        return (tl + 7)/8;
    }

    /**
     * Calculates Adler32 checksum for content of this shape.
     *
     * @return calculated checksum value
     */
    public long getChecksum() {
        // Only the styles and records are summed, not the character ID or the bounds, so shapes
        // that differ only in ID match.
        Adler32 checksum = new Adler32();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        FlashOutputStream stream = new FlashOutputStream(out);
        try {
            int options = 0;
            if (type == DEFINE_SHAPE3) {
                options = 1; // use opacity
            }
            shape.write(stream, options);
            // Both flushes run before reading, so no buffered output is left out of the sum.
            stream.flushBuffer();
            stream.flush();
            checksum.update(out.toByteArray());
        } catch (IOException ignore) {}
        return checksum.getValue();
    }

    /**
	 * @see org.tellanor.flashapi.ArrayItem#equals
	 */
	public boolean equals(Object obj) {
		return (obj instanceof DefineShape)
			? ((DefineShape) obj).type == type && (((DefineShape) obj).getShape().equals(getShape()))
			: false;
	}

    /**
	 * Adds content of another shape to current shape using charMapping to convert character ID's. Empty instances of
     * DefineShape allowed.
	 *
     * @param tag Shape tag to add.
     * @param charMapping Map of character ID's.
	 * 
	 * @return <b>true</b> in add was successful, <b>false</b> otherwise (if <i>tag</i> is not DefineShape
     * instance).
	 */
	public boolean add(DefinitionTag tag, Map charMapping) {
		// Non-DefineShape tags are refused and nothing changes. charMapping is passed on for
		// renumbering bitmap IDs.
		boolean result = tag instanceof DefineShape;
		if (result) {
			getShape().add(((DefineShape) tag).getShape(), charMapping);
		}

		return result;
	}
}
