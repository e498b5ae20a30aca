package org.tellanor.viewer;

import java.awt.Graphics;

import org.tellanor.map.DisplayContext;
import org.tellanor.map.DisplayContextImpl;

/**
 * The display context of a map that draws to, and measures with, other graphics: the legend's.
 */
class MyDisplayContext extends DisplayContextImpl
{
  MyDisplayContext(Graphics g, DisplayContext dc)
  {
    super(dc, g, dc.getProjection(), dc.getLastExtent());
  }
}
