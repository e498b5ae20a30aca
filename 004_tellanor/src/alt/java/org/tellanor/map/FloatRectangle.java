/*
 * Holds an axis-aligned box as a minimum corner (x, y) and a maximum corner (x2, y2), with tests
 * for overlap, containment and points, and operations to grow, clip or rescale it. A box can be
 * set directly, or started inverted and infinite and then widened through add() or union().
 * setBounds, union and add change this box in place, while intersection and scale return new
 * boxes.
 */
package org.tellanor.map;

import java.io.Serializable;

/**
 * Store a rectangle bounding box.
 */

public class FloatRectangle implements Serializable {
   public double x, y, x2, y2;

   public FloatRectangle() {}

   public FloatRectangle(FloatRectangle rec) {
	setBounds(rec.x, rec.y, rec.x2, rec.y2);
   }	

   public FloatRectangle(FloatPoint p1, FloatPoint p2) {
	// p1 supplies the minimum x and maximum y, and p2 the maximum x and minimum y.
	setBounds(p1.x, p2.y, p2.x, p1.y);
   }

   public FloatRectangle(double x, double y, double x2, double y2) {
       setBounds(x, y,x2,y2);
   }   
   
   /** Empty rectangle ready to be grown with add() or union(). */
   public FloatRectangle(boolean modeAdd) {
       // Inverted infinite bounds make the first add or union take that input's values outright,
       // and isZero reports true until then.
       setBounds(Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY,Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
   }     
	
   public void setBounds(double x, double y, double x2, double y2) {
	this.x = x; 
	this.y = y; 
	this.x2= x2; 
	this.y2= y2;
   }

   public boolean isZero () {
       if ((x == 0 && y == 0 && x2 == 0 && y2 == 0) || x > x2 || y > y2) 
	   return true;
       return false;
   }
 
   public boolean intersects(FloatRectangle r) {
       if (r == null) 
	   return false;
       // Overlap is strict, so boxes that only share an edge, such as x ranges 0..1 and 1..2, do
       // not intersect.
       if (r.x2 <= x || r.y2 <= y  ||r.x >= x2 || r.y >= y2)
	   return false;
       return true;
   }

   public boolean contains(FloatRectangle r) {
       if (r == null)
	   return false;
       if (r.x2 > x2 || r.x < x || r.y2 > y2 || r.y < y)
	   return false;
       return true;
   }

   public boolean equals(FloatRectangle r) {
       if (r == null || r.x2 != x2 || r.y2 != y2 || r.x != x || r.y != y)
	   return false;
       return true;
   }

   public boolean contain(double x_, double y_) {
       if (x_ < x || y_ < y|| x_ > x2 || y_ > y2)
	   return false;
       return true;
   }

    public FloatRectangle intersection (FloatRectangle r) {
	double x1 = (double) Math.max(x, r.x);
	double x2 = (double) Math.min(this.x2, r.x2);
	double y1 = (double) Math.max(y, r.y);
	double y2 = (double) Math.min(this.y2, r.y2);
		
	// Only a negative extent gives null, so edge-touching boxes return a zero-width box even
	// though intersects reports false for them.
	if (x2 - x1 < 0 || y2 - y1 < 0)
	    return null;
	else 
	    return new FloatRectangle(x1, y1, x2, y2);		
    }

    public void union(FloatRectangle r) {
    	if (r == null)
	    return;
	
	x  = (double) Math.min(x, r.x);
	x2 = (double) Math.max(x2, r.x2);
	y  = (double) Math.min(y, r.y);
	y2 = (double) Math.max(y2, r.y2);
    }

    public void add(double px, double py) {
	x  = (double) Math.min(x, px);
	x2 = (double) Math.max(x2, px);
	y  = (double) Math.min(y, py);
	y2 = (double) Math.max(y2, py);
    }	

    public FloatRectangle scale(double zoom) {
        // Halves of the scaled extents are laid around the centre, so x 0..4 with zoom 0.5 gives
        // half-width 1 around 2, that is 1..3.
        double abs_x  = ((x2 - x) * zoom)/2;
        double abs_y  = ((y2 - y) * zoom)/2;
        double x_mean = (x2 + x)/2;
        double y_mean = (y2 + y)/2;
        return new FloatRectangle(x_mean - abs_x,y_mean - abs_y,x_mean + abs_x,y_mean + abs_y); 
    }

    
    public FloatPoint getCentre() {
	return new FloatPoint((x+x2)/2, (y+y2)/2);
    }


    /** String representation. */
    public String  toString() {
        return "("+x+", "+y+") - ("+x2+", "+y2+")";
    }
}
