/*
 * Plain mutable point whose two coordinates are public and may be set directly or together through
 * setLocation.
 */
package org.tellanor.map;

import java.io.Serializable;

/**
 * Point in map units.
 */
public class FloatPoint implements Serializable
{
  public double x;
  public double y;

  public FloatPoint()
  {
  }

  public FloatPoint(double x, double y)
  {
    this.x = x;
    this.y = y;
  }

  public void setLocation(double x, double y)
  {
    this.x = x;
    this.y = y;
  }

  public String toString()
  {
    return "(" + x + ", " + y + ")";
  }
}
