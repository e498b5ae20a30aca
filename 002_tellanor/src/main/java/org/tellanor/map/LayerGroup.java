/*
 * A layer with no records of its own: its paint and search methods do nothing or return null. Its
 * extent is the inherited extent widened to cover every layer held as a key of controlledLayers.
 */
package org.tellanor.map;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The Class LayerGroup. It does not contain data itself, it contains links to
 * other layers.
 * 
 */
public class LayerGroup extends Layer {

	/**
	 * Instantiates a new layer group.
	 */
	public LayerGroup() {

	}

	/** {@inheritDoc} */
	public boolean isSomethingVisible(DisplayContext dc) {
		if (dc == null)
			dc = parentMap;

		return isVisibleNow(dc);
	}

	/** {@inheritDoc} */
	public void paintRecords(Vector v, Renderer rend,
			boolean selected, DisplayContext dc, int step) {
	}

	/** {@inheritDoc} */
	public RecordsArray paintRecords2(Renderer rend, DisplayContext dc, int step) {
		return null;
	}

	/** {@inheritDoc} */
	public RecordsArray findWithinRect(FloatRectangle rect, boolean isSingle) {
		return null;
	}

	/** {@inheritDoc} */
	public RecordsArray findWithinShape(Shape shape, boolean isInside, boolean isSingle) {
		return null;
	}

	/** {@inheritDoc} */
	public RecordsArray findWithinCircle(FloatPoint center, double radius,
			boolean isInside, boolean isSingle) {
		return null;
	}

	/** {@inheritDoc} */
	public FloatRectangle getLayerExtent() {
		FloatRectangle ext = super.getLayerExtent();
		if (controlledLayers != null) {
			Enumeration enu = controlledLayers.elements();
			// Only the keys are walked and cast to Layer, so the controlled layers must be stored
			// as keys.
			enu = controlledLayers.keys();
			while (enu.hasMoreElements()) {
				Layer lyr = (Layer) enu.nextElement();
				FloatRectangle lyrExt = lyr.getLayerExtent();
				if (ext == null) {
					if (lyrExt == null)
						continue;
					// The first non-null child extent is copied, so later unions grow the copy and
					// leave the child's rectangle unchanged.
					ext = new FloatRectangle(lyrExt);
					metadata.maxExtent = ext;
				} else {
					// union returns without change when lyrExt is null.
					ext.union(lyrExt);
				}
				setLayerExtent(ext);
			}
		}
		return ext;
	}

}
