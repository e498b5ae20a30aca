/*
 * Holds a zoom factor and shift point; the public constructor gives zoom 1 and zero shift.
 */
package org.tellanor.map;

import java.io.Serializable;

/**
 * Projection
 */
public class Projection implements Serializable {
  public boolean forSWF = false;
  public FloatPoint shift;
  public double zoom;
  /**
   * Both zoom bounds start as NaN rather than a number.
   */
  double minzoom = Double.NaN;
  double maxzoom = Double.NaN;

  public Projection() {
    this.shift = new FloatPoint(0, 0);
    this.zoom = 1;
  }

  Projection(double zoom, double shiftx, double shifty) {
    this.shift = new FloatPoint(shiftx, shifty);
    this.zoom = zoom;
  }
}
