/*
 * What drawing code can ask of a map: target Graphics, projection, thematic map, last extent, used
 * spaces, distance for a rectangle, component, size, time interval, stop-paint check, parameters
 * with defaults, file paths and SRS.
 */
package org.tellanor.map;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.util.Vector;

import org.tellanor.util.TimeInterval;

public
interface DisplayContext
{
  public String getName();
  public Graphics getDrawToGraphics();
  public Projection getProjection();
  public String getThematicMap();
  public FloatRectangle getLastExtent();
  public Vector getUsedSpaces();
  public double getDistance(FloatRectangle xywh);
  public Component getComponent();

  public String getRealPath(String fileName);
  public Dimension getSize();

  public TimeInterval getTimeInterval();
  public boolean isStopPaint(int time);
  public String getParameter(String key, String value);
  public String getSRS();
}
