package org.tellanor.map;

import java.io.Serializable;

/**
* Rectangle in 2D space with boundaries defined by real (double) coordinates.
*
* Don't forget that coordinates x and y increases from the top-left corner
* to bottom right if applied to the screen!
*/
public class FloatRectangle implements Serializable
{
/** x -left boundary. */
public double x;
/** y -top boundary. */
public double y;
/** x2 -right boundary. */
public double x2;
/** y2 -bottom boundary. */
public double y2;

public FloatRectangle() {}


public FloatRectangle(FloatRectangle r)
{
    setBounds(r.x,r.y,r.x2,r.y2);
}

public FloatRectangle(double x1, double y1, double x2, double y2)
{
    setBounds(x1,y1,x2,y2);
}

public void setBounds(double x1, double y1, double x2, double y2)
{
    x=x1;
    y=y1;
    this.x2=x2;
    this.y2=y2;
}
  
public boolean isZero()
{
  // Treats an all-zero rectangle and an inverted one (x>x2 or y>y2) as empty; a zero-width one
  // with x==x2 is not.
  return x==0 && y==0 && x2==0 && y2==0 || x>x2 || y>y2;
}
  
/**
* Checks whether this rectangle relates (intersects) to the other rectangle.
* @param r Other rectangle to check the relation to.
* @return Whether two rectangles intersect.
*/ 
public boolean intersects(FloatRectangle r)
{
    // Strict comparisons: rectangles that only touch along an edge do not intersect, e.g.
    // (0,0)-(1,1) and (1,0)-(2,1).
    return r!=null && !(r.x2<=x || r.y2<=y || r.x>=x2 || r.y>=y2);
}
  
  
/**
 * Checks whether this rectangle is equal to other rectangle (all four
 * coordinates are equal).
 * @param r Rectangle to check equal to.
 * @return Whether this rectangle coordinates are equal to other rectangle coordinates.
 */ 
public boolean equals(FloatRectangle r)
{
    // Overloads rather than overrides Object.equals, so equals(Object) and collections still
    // compare identity.
    return r!=null && r.x2==x2 && r.y2==y2 && r.x==x && r.y==y;
}
  
  
public boolean contain(FloatPoint p)
{
    // Inclusive on all sides, so a point on the border is contained.
    return !(p.x<x || p.y<y || p.x>x2 || p.y>y2);
}
  
/**
 * Gets intersection of this and specified rectangles.
 * @param f Other rectangle to intersect.
 * @return Intersection of this and specified rectangles
 * or <tt>null</tt> if they don't intersect at all.
 */
public FloatRectangle intersection(FloatRectangle f)
{
    double rx1=Math.max(x, f.x);
    double rx2=Math.min(x2, f.x2);
    double ry1=Math.max(y, f.y);
    double ry2=Math.min(y2, f.y2);
    // Touching rectangles give a zero-width result, not null, unlike intersects(): (0,0)-(1,1)
    // with (1,0)-(2,1) gives (1,0)-(1,1). f must not be null.
    if ((rx2-rx1<0)||(ry2-ry1<0))
    {
        return null;
    }
    else
    {
        return new FloatRectangle(rx1,ry1,rx2,ry2);
    }
}
  
/**
* Calculates union of two rectangles
* @param f Other rectangle to union with.
* @return Union of two rectangles.
* If passed rectangle is <tt>null</tt> return this.
*/
public FloatRectangle union(FloatRectangle f)
{
    // Returns this itself, not a copy, so mutating the result also changes this rectangle.
    if (f==null) return this;
    double rx1=Math.min(x,f.x);
    double rx2=Math.max(x2,f.x2);
    double ry1=Math.min(y,f.y);
    double ry2=Math.max(y2,f.y2);
  
    return new FloatRectangle(rx1,ry1,rx2,ry2);
}
  
/**
 * Enlarges rectangle to include the point passed in parameters.
 * @param px X to include.
 * @param py Y to include.
 */
public void add(double px, double py)
{
    x=Math.min(x, px);
    x2=Math.max(x2, px);
    y=Math.min(y, py);
    y2=Math.max(y2, py);
}

/**
 * Calculates new FloatRectangle based on this one with scale.
 * Center of new rectangle is centered in the center of this rectangle.
 * @param scale Scale to apply.
 * @return A new rectangle in the center of base rectangle, scaled with scale.
 */
public FloatRectangle scale(double scale)
{
   // Half-sizes are scaled around the centre, e.g. (0,0)-(10,4) with scale 2 gives (-5,-2)-(15,6).
   double ww=(x2-x)*scale/2;
   double hh=(y2-y)*scale/2;
   double cx=(x2+x)/2;
   double cy=(y2+y)/2;
    
   return new FloatRectangle(cx-ww, cy-hh, cx+ww, cy+hh);
}

public String toString()
{
  return "("+x+", "+y+") - ("+x2+", "+y2+")";
}
//------------------------------------------------------------------
}
