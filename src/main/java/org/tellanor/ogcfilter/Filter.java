/*
 * Reads an OGC Filter element into one operation tree plus a list of feature ids, and writes it
 * back as a Filter element. The constructor hands each child that is not a FeatureId to
 * readOperation. readOperation recurses through logical operations and builds a comparison from
 * exactly two expressions. find maps a tag name to its TAGS index, and that index plus 100 or 200
 * gives the operation code. setFieldList only stores fieldList.
 */
package org.tellanor.ogcfilter;

import java.util.Vector;

import org.tellanor.util.XmlElement;

/**
 * An OGC Filter 1.0: one operation, or the ids of the features it takes.
 */
public class Filter {
	public OgcOperation operation = null;
	public Vector featureIDs = new Vector(); // Strings
	WfsFieldList fieldList = null;

	public Filter() {
	}

	/**
	 * Reads a Filter element whose tag names have no namespace prefix.
	 */
	public Filter(XmlElement root) throws FilterException {
		Vector v = root.getChildren();
		// FeatureId children may sit beside the one operation, in any order; a second operation
		// throws.
		for (int i = 0; i < v.size(); i++) {
			XmlElement el = (XmlElement) v.elementAt(i);
			if (el.getNodeName().equals("FeatureId"))
				featureIDs.addElement(el.getAttributeValue("fid"));
			else if (operation == null)
				operation = readOperation(el);
			else
				throw new FilterException("A filter holds one operation");
		}
		if (operation == null && featureIDs.size() == 0)
			throw new FilterException("Empty filter");
	}

	/**
	 * Matches the node name exactly, so a prefixed tag such as ogc:And is not found and gives -1.
	 */
	static int find(String[] tags, XmlElement el) {
		for (int i = 0; i < tags.length; i++)
			if (tags[i].equals(el.getNodeName()))
				return i;
		return -1;
	}

	private static OgcOperation readOperation(XmlElement el) throws FilterException {
		Vector v = el.getChildren();
		int i = find(LogicalOperation.TAGS, el);
		// Not needs exactly one child and And or Or at least two. An And with one child fails
		// here, matches no comparison tag and throws.
		if (i >= 0 && (i == 2 ? v.size() == 1 : v.size() > 1)) {
			LogicalOperation op = new LogicalOperation(100 + i);
			for (int j = 0; j < v.size(); j++)
				op.operations.addElement(readOperation((XmlElement) v.elementAt(j)));
			return op;
		}
		i = find(ComparisonOperation.TAGS, el);
		if (i >= 0 && v.size() == 2) {
			// Codes follow TAGS order, so PropertyIsLike at index 6 becomes 206.
			ComparisonOperation op = new ComparisonOperation(200 + i);
			op.firstExpression = new Expression((XmlElement) v.elementAt(0));
			op.secondExpression = new Expression((XmlElement) v.elementAt(1));
			// A parsed PropertyIsLike must carry all three attributes, each one character, or
			// readChar throws. The field defaults hold only for operations built in code.
			if (i == 6) {
				op.wildCard = readChar(el, "wildCard");
				op.singleChar = readChar(el, "singleChar");
				op.escapeChar = readChar(el, "escape");
			}
			return op;
		}
		throw new FilterException("Invalid or unsupported filter operation " + el.getNodeName());
	}

	private static char readChar(XmlElement el, String name) throws FilterException {
		String s = el.getAttributeValue(name);
		if (s == null || s.length() != 1)
			throw new FilterException("PropertyIsLike needs one character in " + name);
		return s.charAt(0);
	}

	public void setFieldList(WfsFieldList fl) {
		fieldList = fl;
	}

	/**
	 * The filter as an OGC Filter element, with the ogc and gml namespaces declared, for a WFS
	 * GetFeature query.
	 */
	public XmlElement getXml() {
		XmlElement root = new XmlElement("Filter");
		root.addAttribute("xmlns", "http://www.opengis.net/ogc");
		root.addAttribute("xmlns:gml", "http://www.opengis.net/gml");
		// Feature ids are written before the operation.
		for (int i = 0; i < featureIDs.size(); i++) {
			XmlElement el = new XmlElement("FeatureId");
			el.addAttribute("fid", (String) featureIDs.elementAt(i));
			root.addChild(el);
		}
		if (operation != null)
			root.addChild(operation.getXml());
		return root;
	}
}
