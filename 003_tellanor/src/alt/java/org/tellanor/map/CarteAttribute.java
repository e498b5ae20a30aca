/*
 * Callback that receives a vector layer with a vector of attributes to show.
 */
package org.tellanor.map;

import java.util.Vector;

public
interface CarteAttribute
{
  public void showAttributes(LayerVector layerVector, Vector attrs);
}
