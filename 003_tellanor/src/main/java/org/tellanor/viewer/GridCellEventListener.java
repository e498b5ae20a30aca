/*
 * Callback for a click on a grid cell.
 */
package org.tellanor.viewer;

import java.awt.Point;
import java.awt.event.InputEvent;

public interface GridCellEventListener {
   void gridCellClicked(Point point, InputEvent event);
}
