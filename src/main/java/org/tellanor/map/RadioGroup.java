package org.tellanor.map;

import java.io.Serializable;
import java.util.Vector;

/**
 * Layers of which at most one is visible at a time.
 */
public class RadioGroup implements Serializable
{
  public String name;
  public Vector layers = new Vector();

  /**
   * A layer that becomes visible hides the other layers of the group.
   */
  public void layerVisibleChanged(Layer layer, boolean visible)
  {
    if (!visible)
      return;
    int count = layers.size();
    for (int i = 0; i < count; i++)
    {
      Layer lyr = (Layer) layers.elementAt(i);
      if (lyr != layer && lyr.isVisible())
        lyr.setVisible(false);
    }
  }
}
