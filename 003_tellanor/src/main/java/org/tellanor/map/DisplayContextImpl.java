/*
 * Wraps another DisplayContext but answers with its own Graphics, projection and extent, given at
 * construction, and hands every other call to the wrapped map. Drawing can thus target another
 * Graphics, projection or extent while sharing the rest of the map's state. The graphics field is
 * public, so it can be replaced after construction.
 */
package org.tellanor.map;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.util.Vector;

import org.tellanor.util.TimeInterval;

public
class DisplayContextImpl implements DisplayContext
{
  /**
   * Every getter except the three own values calls this, so it must not be null.
   */
  private DisplayContext map;
  public Graphics graphics;
  private Projection prj;
  private FloatRectangle extent;

  public DisplayContextImpl(DisplayContext map, Graphics graphics, Projection prj, FloatRectangle extent)
  {
    this.map = map;
    this.graphics = graphics;
    this.prj = prj;
    this.extent = extent;
  }

  public String getName(){return map.getName();}

  public Graphics getDrawToGraphics(){return graphics;}

  public Projection getProjection(){return prj;}
  public String getThematicMap(){return map.getThematicMap();}
  /**
   * Returns the extent given at construction, not the wrapped map's.
   */
  public FloatRectangle getLastExtent(){return extent;}
  public Vector getUsedSpaces(){ return map.getUsedSpaces();}
  public double getDistance(FloatRectangle xywh){ return map.getDistance(xywh);}
  public Component getComponent(){ return map.getComponent();}

  public String getRealPath(String fileName) { return map.getRealPath(fileName);}

  public Dimension getSize() {return map.getSize();}
  public TimeInterval getTimeInterval() {return map.getTimeInterval();}

  public boolean isStopPaint(int time){return map.isStopPaint(time);}
  public String getParameter(String key, String value){return map.getParameter(key, value);}
  public String getSRS(){ return map.getSRS();}
}
