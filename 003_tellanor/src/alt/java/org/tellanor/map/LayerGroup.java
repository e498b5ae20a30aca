package org.tellanor.map;

import java.util.Vector;

/**
* Layer that groups other (controlled) layers.
*/
public class LayerGroup extends Layer
{
//--------------------------------------------------------------------

/**
* Checks whether the group is visible now.
* @param holder Context within which examine visibility.
* Special case: null means the parent map is used.
* @return Whether the group is visible.
*/
public boolean isSomethingVisible(DisplayContext holder)
{
  if (holder==null) holder=parentMap;
  return isVisibleNow(holder);
}

/**
 * A group holds no records of its own, so painting does nothing and record queries return null.
 */
public void paintRecords(Vector recs,
    Renderer rg, boolean paintName, DisplayContext dc, int paintMode) {}

public Vector findWithinRect(FloatRectangle rect, boolean onlyVisibles)
{
  return null;
}

public Vector findWithinShape(Shape shape, boolean visibleOnly, boolean containedShow) {return null;}
public Vector findWithinCircle(FloatPoint center, double radius,
    boolean visibleOnly, boolean containedOnly)
{
  return null;
}

public FloatRectangle calculateRecordsExtent(Vector v) {return null;}

public FloatRectangle getLayerExtent()
{
  // The cached layerExtent is unioned with every child on each call, so it only grows and is never
  // reset.
  if (controlledLayers!=null)
  {
    int nlayers=controlledLayers.size();
    for (int i=0; i<nlayers; i++)
    {
      Layer l=(Layer)controlledLayers.elementAt(i);
      if (layerExtent==null)
      {
        layerExtent=new FloatRectangle(l.getLayerExtent());
        // metadata.maxExtent is kept pointing at the same object as layerExtent.
        metadata.maxExtent=layerExtent;
      }
      else
      {
        layerExtent=layerExtent.union(l.getLayerExtent());
        metadata.maxExtent=layerExtent;
      }
    }
  }
  return layerExtent;
}
//------------------------------------------------------------------
}
