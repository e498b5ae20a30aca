/*
 * Carries a BBOX filter that can be written only as XML. Its constructSQL always throws, so a
 * filter holding it never becomes a map expression.
 */
package org.tellanor.ogcfilter;

import org.tellanor.map.FloatRectangle;
import org.tellanor.util.XmlElement;

/**
 * 310 BBOX: the features whose geometry in propertyName meets the rectangle bbox.
 */
public class SpatialOperation extends OgcOperation {
	public FloatRectangle bbox;
	public String propertyName = null;

	public SpatialOperation(int type, FloatRectangle bbox) {
		this.type = type;
		this.bbox = bbox;
	}

	public StringBuffer constructSQL() throws FilterException {
		throw new FilterException("A spatial filter can not be written as an expression");
	}

	XmlElement getXml() {
		XmlElement el = new XmlElement("BBOX");
		el.addChildElement("PropertyName", propertyName);
		XmlElement box = new XmlElement("gml:Box");
		// Writes the lower corner, then the upper one, each as an x,y pair, with a space between
		// them.
		box.addChildElement("gml:coordinates", bbox.x + "," + bbox.y + " " + bbox.x2 + "," + bbox.y2);
		el.addChild(box);
		return el;
	}
}
