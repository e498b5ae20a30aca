/*
 * Callbacks for mouse press, release with a map rectangle and movement, plus one after the map is
 * drawn.
 */
package org.tellanor.map;

import java.awt.Graphics;
import java.awt.event.MouseEvent;

public
interface CarteListener
{
  public void mouseMapPressed(MouseEvent mm);
  public void mouseMapReleased(FloatRectangle xywh, MouseEvent mm);
  public void mouseMapMoved(MouseEvent mm);
  public void afterMapDraw(Graphics gr);
}
