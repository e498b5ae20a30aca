package org.tellanor.map;

import java.io.Serializable;

/**
 * The Class FloatRectangle.
 */
public class FloatRectangle implements Serializable {

	/** minimum x-coordinate (left edge) */
	public double x;

	/** minimum y-coordinate (bottom edge) */
	public double y;
	
	/** maximum x-coordinate (right edge) */
	public double x2;
	
	/** maximum y-coordinate (top edge) */
	public double y2;

	public FloatRectangle() {
	}

	public FloatRectangle(FloatRectangle rec) {
		setBounds(rec.x, rec.y, rec.x2, rec.y2);
	}

	public FloatRectangle(FloatPoint tl, FloatPoint br) {
		// tl supplies the left and top edges and br the right and bottom edges, so y grows upward.
		setBounds(tl.x, br.y, br.x, tl.y);
	}

	public FloatRectangle(double x1, double y1, double x2, double y2) {
		setBounds(x1, y1, x2, y2);
	}

	/**
	 * Instantiates an inverted (empty) rectangle that can be enlarged with
	 * add() or union().
	 * 
	 * @param inverted
	 *            the value is not used
	 */
	public FloatRectangle(boolean inverted) {
		// Infinite minimums and negative-infinite maximums make the first add() or union() copy
		// the added bounds exactly. For example, add(3, 4) yields (3.0, 4.0) - (3.0, 4.0). Until
		// then isZero() returns true.
		setBounds(Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY,
				Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
	}

	/**
	 * Sets the bounds.
	 * 
	 * @param x1
	 *            the minimum x-coordinate
	 * @param y1
	 *            the minimum y-coordinate
	 * @param x2
	 *            the maximum x-coordinate
	 * @param y2
	 *            the maximum y-coordinate
	 */
	public void setBounds(double x1, double y1, double x2, double y2) {
		this.x = x1;
		this.y = y1;
		this.x2 = x2;
		this.y2 = y2;
	}

	/**
	 * Checks if all coordinates are equal to 0.0 or the rectangle is inverted
	 * 
	 * @return true, if all coordinates are 0.0 or minimum exceeds maximum
	 */
	public boolean isZero() {
		// The inverted case also covers the empty rectangle made by the boolean constructor.
		return (this.x == 0.0 && this.y == 0.0 && this.x2 == 0.0 && this.y2 == 0.0)
				|| (this.x > this.x2 || this.y > this.y2);
	}

	/**
	 * Checks for intersection with another rectangle.
	 * 
	 * @param r
	 *            the second rectangle
	 * @return true, if rectangles intersect
	 */
	public boolean intersects(FloatRectangle r) {
		if (r == null)
			return false;
		// Edges are compared strictly, so rectangles that only share an edge or a corner do not
		// intersect.
		if (r.x2 <= this.x || r.y2 <= this.y || r.x >= this.x2
				|| r.y >= this.y2)
			return false;
		return true;
	}

	/**
	 * Checks if second rectangle is in current one
	 * 
	 * @param r
	 *            the second rectangle
	 * @return true, if the second rectangle is inside current one
	 */
	public boolean contains(FloatRectangle r) {
		if (r == null)
			return false;

		// Bounds are inclusive, so a rectangle contains itself and any rectangle touching its
		// edges from inside.
		if (r.x2 > this.x2 || r.x < this.x || r.y2 > this.y2 || r.y < this.y)
			return false;
		return true;
	}

	/**
	 * Checks for equality of the rectangles.
	 * 
	 * @param r
	 *            the second rectangle
	 * @return true, if coordinates of both rectangles are equal
	 */
	public boolean equals(FloatRectangle r) {
		if (r == null)
			return false;
		// Coordinates are compared exactly, and NaN coordinates never compare equal. This method
		// takes a FloatRectangle, so it is chosen only when the argument's static type is
		// FloatRectangle.
		if (r.x2 == this.x2 && r.y2 == this.y2 && r.x == this.x
				&& r.y == this.y)
			return true;
		return false;
	}

	/**
	 * Checks if the rectangle contains the point
	 * 
	 * @param xp
	 *            x point coordinate
	 * @param yp
	 *            y point coordinate
	 * @return true, if the rectangle contains the point
	 */
	public boolean contain(double xp, double yp) {
		// Points on the boundary count as contained, unlike in intersects().
		if (xp < x || yp < y || xp > x2 || yp > y2)
			return false;
		return true;
	}

	/**
	 * Returns the intersection of two rectangles
	 * 
	 * @param r
	 *            the second rectangle
	 * @return the intersection
	 */
	public FloatRectangle intersection(FloatRectangle r) {
		double x1 = Math.max(this.x, r.x);
		double x2 = Math.min(this.x2, r.x2);
		double y1 = Math.max(this.y, r.y);
		double y2 = Math.min(this.y2, r.y2);

		// Only a negative overlap returns null. Rectangles that share an edge produce a zero-width
		// or zero-height rectangle.
		if (((x2 - x1) < 0L) || ((y2 - y1) < 0L))
			return null;

		return new FloatRectangle(x1, y1, x2, y2);
	}

	/**
	 * Enlarges the rectangle to cover the second one
	 * 
	 * @param r
	 *            the second rectangle
	 */
	public void union(FloatRectangle r) {
		if (r == null)
			return;

		this.x = Math.min(this.x, r.x);
		this.x2 = Math.max(this.x2, r.x2);
		this.y = Math.min(this.y, r.y);
		this.y2 = Math.max(this.y2, r.y2);
	}

	/**
	 * Enlarges the rectangle to include the point if necessary
	 * 
	 * @param newx
	 *            x coordinate to add
	 * @param newy
	 *            y coordinate to add
	 */
	public void add(double newx, double newy) {
		this.x = Math.min(this.x, newx);
		this.x2 = Math.max(this.x2, newx);
		this.y = Math.min(this.y, newy);
		this.y2 = Math.max(this.y2, newy);
	}

	/**
	 * Scale the rectangle
	 * 
	 * @param s
	 *            the scale
	 * @return resulting scaled rectangle
	 */
	public FloatRectangle scale(double s) {
		// Scales about the centre. For (0, 0) - (10, 4) with s = 2, the half sizes are 10 and 4
		// around (5, 2), giving (-5, -2) - (15, 6).
		double w = (x2 - x) * s / 2;
		double h = (y2 - y) * s / 2;

		double x0 = (x2 + x) / 2;
		double y0 = (y2 + y) / 2;

		return new FloatRectangle(x0 - w, y0 - h, x0 + w, y0 + h);
	}

	/**
	 * Gets FloatPoint of the rectangle centre
	 * 
	 * @return the centre
	 */
	public FloatPoint getCentre() {
		return new FloatPoint((x + x2) / 2, (y + y2) / 2);
	}
	
	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "(" + x + ", " + y + ") - (" + x2 + ", " + y2 + ")";
	}

}
