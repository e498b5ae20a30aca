package org.tellanor.flashapi.shapes;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.IOException;

import org.tellanor.flashapi.FlashOutputStream;

/**
 * The class CurvedEdgeRecord is a type of ShapeRecord, a CurvedEdgeRecord
 * contains new anchor and control points specified as deltas from the current
 * point (the end of the preceding edge). Note that the control point is
 * specified first, then the anchor point. CurvedEdgeRecord is a quadratic
 * Bezier curve.
 * @see ShapeWithStyle
 * @see org.tellanor.flashapi.shapes.ShapeRecord
 */
public class CurvedEdgeRecord extends ShapeRecord {
	private int controlDeltaX;
	private int controlDeltaY;
	private int anchorDeltaX;
	private int anchorDeltaY;

	/**
	 * Calculates point coordinates on curve.
	 */
	protected static Point calculateCoord(Point a0, Point a1, Point a2, double t) {
		// This is the quadratic Bezier B(t) = (1-t)^2 a0 + 2t(1-t) a1 + t^2 a2. The int casts
		// truncate toward zero rather than round.
		return new Point(
				(int) ((1 - t) * (1 - t) * a0.x + 2 * t * (1 - t) * a1.x + t * t * a2.x),
				(int) ((1 - t) * (1 - t) * a0.y + 2 * t * (1 - t) * a1.y + t * t * a2.y)
		);
	}

	/**
	 * Calculates bounding rectangle. Uesd in ShapeWithStyle for calculating bounds for whole shape.
	 *
	 * @param a0 first anchor point (absolute coordinates).
	 * @param a1 control point (absolute coordinates).
	 * @param a2 second anchor point (absolute coordinates).
	 *
	 * @return calculated bounding rectangle (without line width compensation!).
	 */
	public static Rectangle calculateBounds(Point a0, Point a1, Point a2) {
		// The two anchors are always on the curve, so they start the box.
		Rectangle result = new Rectangle(a0);
		result.add(a2);

		double t;
		double dnm;

		// dx/dt is zero at t = (a1 - a0) / (2a1 - a0 - a2). A zero denominator means x has no
		// interior extreme. dnm is a double, so the division is not integer division. Example: x
		// values 0, 10, 0 give t = 0.5 and x = 5.
		dnm = 2 * a1.x - a0.x - a2.x;
		if (dnm != 0) {
			t = (a1.x - a0.x) / dnm;

			// Clamping keeps t on the segment. A clamped t yields an anchor that is already in the
			// box.
			t = Math.min(1.0, Math.max(t, 0.0));
			result.add(calculateCoord(a0, a1, a2, t));
		}
		// The y extreme is found the same way as for x.
		dnm = 2 * a1.y - a0.y - a2.y;
		if (dnm != 0) {
			t = (a1.y - a0.y) / dnm;

			t = Math.min(1.0, Math.max(t, 0.0));
			result.add(calculateCoord(a0, a1, a2, t));
		}

		return result;
	}

	/**
	 * Creates a new empty instance of CurvedEdgeRecord.
	 */
	public CurvedEdgeRecord() {
		this(0, 0, 0, 0);
	}

	/**
	 * Creates a new instance of CurvedEdgeRecord with specified points.
	 *
	 * @param cdx Control point's x-coordinate.
	 * @param cdy Control point's y-coordinate.
	 * @param adx Anchor point's x-coordinate.
	 * @param ady Anchor point's y-coordinate.
	 */
	public CurvedEdgeRecord(int cdx, int cdy, int adx, int ady) {
		setControlDeltaX(cdx);
		setControlDeltaY(cdy);
		setAnchorDeltaX(adx);
		setAnchorDeltaY(ady);
	}

    /**
	 * Sets the control delta x.
     *
	 * @param value Control point x delta.
	 *
	 */
    public void setControlDeltaX(int value) {
		controlDeltaX = value;
	}

    /**
	 * Sets the control delta y.
     *
	 * @param value Control point y delta.
	 *
	 */
    public void setControlDeltaY(int value) {
		controlDeltaY = value;
	}

    /**
	 * Sets the anchor delta x.
	 *
     * @param value Anchor point x delta.
	 *
	 */
	public void setAnchorDeltaX(int value) {
		anchorDeltaX = value;
	}

    /**
	 * Sets the anchor delta y.
	 *
     * @param value Anchor point y delta.
	 *
	 */
	public void setAnchorDeltaY(int value) {
		anchorDeltaY = value;
	}

    /**
	 * Retrieves the control delta x.
     *
     * @return Control point x delta.
     *
	 */
	public int getControlDeltaX() {
		return controlDeltaX;
	}

    /**
	 * Retrieves the control delta y.
     *
     * @return Control point y delta.
     */
	public int getControlDeltaY() {
		return controlDeltaY;
	}

    /**
	 * Retrieves the anchor delta x.
     *
     * @return Anchor point x delta.
     */
	public int getAnchorDeltaX() {
		return anchorDeltaX;
	}

    /**
	 * Retrieves the anchor delta y.
     *
     * @return Anchor point y delta.
     */
	public int getAnchorDeltaY() {
		return anchorDeltaY;
	}

	/* not used here */
	public void setFillBits(int fillBits) {
	}

	/* not used here */
	public void setLineBits(int lineBits) {
	}

	/**
	 * All four deltas share one signed field width, with a minimum of 3 bits.
	 */
	private int getNumBits() {
		int len = FlashOutputStream.getMinBitsS(
				FlashOutputStream.getMax(controlDeltaX, controlDeltaY, anchorDeltaX, anchorDeltaY)
		);
		if (len < 3) len = 3;
		return len;
	}

	/**
	 * @see org.tellanor.flashapi.ArrayItem#write
	 */
	public void write(FlashOutputStream fs, int options) throws IOException {
		// The bits 1 then 0 mean edge record with the straight flag clear, that is, a curved edge.
		fs.writeBits(2, 2); /* bits 1-2 */
		int len = getNumBits();
		// The width is stored as len - 2 in 4 bits, so it must lie between 3 and 17 bits.
		fs.writeBits(len - 2, 4);
		fs.writeBits(controlDeltaX, len);
		fs.writeBits(controlDeltaY, len);
		fs.writeBits(anchorDeltaX, len);
		fs.writeBits(anchorDeltaY, len);
	}

	/**
	 * @see org.tellanor.flashapi.ArrayItem#getLength
	 */
	public int getLength(int options) {
		// The length is in bits: 6 for the two flags and the width field, plus four deltas of len
		// bits each. Example: len 5 gives 26.
		int tl = 6;
		int len = getNumBits();
		tl += len * 4;
		return tl;
	}

	/**
	 * @see org.tellanor.flashapi.ArrayItem#equals
	 */
	public boolean equals(Object obj) {
		boolean result = obj instanceof CurvedEdgeRecord;
		if (result) {
			CurvedEdgeRecord cer = (CurvedEdgeRecord) obj;
			result = ((cer.anchorDeltaX == anchorDeltaX) &&
					(cer.anchorDeltaY == anchorDeltaY) &&
					(cer.controlDeltaX == controlDeltaX) &&
					(cer.controlDeltaY == controlDeltaY));
		}
		return result;
	}

	/* @see org.tellanor.flashapi.shapes.ShapeRecord#isEdgeRecord */
	public boolean isEdgeRecord() {
		return true;
	}
}
