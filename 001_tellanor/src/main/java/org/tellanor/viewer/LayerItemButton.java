package org.tellanor.viewer;

import java.awt.Rectangle;

/**
 * Represents button element for layer legend.
 */
class LayerItemButton {
	/**
	 * Pairs a clickable rectangle with the object it acts on.
	 */
	Rectangle rect;
	Object object;
	LayerItemButton(Rectangle rect, Object obj){
		this.rect = rect;
		this.object = obj;
	}

}
