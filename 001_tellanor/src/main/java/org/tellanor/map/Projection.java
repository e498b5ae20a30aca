package org.tellanor.map;

import java.io.Serializable;

/**
 * Helper class holding map projection
 * the map projection defines position (shift) and scale (zoom) of the map vs. screen
 * Projection transform geographical coordinates to device (screen / paper) coordinates
 * (right for maps and decart for charts)
 */
public class Projection implements Serializable {
    public boolean forSWF = false;
    // shift is related to moving transformation
    public FloatPoint shift;

    // zoom is related to scaling transformation
    public double zoom;

    // allowed zoom interval
    double minzoom = Double.NaN;
    double maxzoom = Double.NaN;

    /**
     * Constructs default projection
     */
    public Projection() {
        shift = new FloatPoint(0.0, 0.0);
        zoom = 1;
    }

    /**
     * package constructor - zoom factor and shift in the long/lat coords of the screen top left corner
     */
    Projection(double z, double x, double y) {
        shift = new FloatPoint(x, y);
        zoom = z;
    }

}
