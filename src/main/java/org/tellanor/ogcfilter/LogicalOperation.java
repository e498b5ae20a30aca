/*
 * Combines child operations with And, Or or Not, writing them as a bracketed expression or as XML.
 * constructSQL joins the children's own bracketed expressions, e.g. And over (A=1) and (B<2) gives
 * ((A=1) and (B<2)).
 */
package org.tellanor.ogcfilter;

import java.util.Vector;

import org.tellanor.util.XmlElement;

/**
 * 100 And, 101 Or of two or more operations, 102 Not of one.
 */
public class LogicalOperation extends OgcOperation {
	static final String[] TAGS = {"And", "Or", "Not"};

	public Vector operations = new Vector();

	public LogicalOperation(int type) {
		this.type = type;
	}

	public StringBuffer constructSQL() throws FilterException {
		StringBuffer buf = new StringBuffer("(");
		// Not has one child, so the result reads (not (A=1)).
		if (type == 102)
			buf.append("not ");
		for (int i = 0; i < operations.size(); i++) {
			if (i > 0)
				buf.append(type == 100 ? " and " : " or ");
			buf.append(((OgcOperation) operations.elementAt(i)).constructSQL());
		}
		return buf.append(')');
	}

	XmlElement getXml() {
		XmlElement el = new XmlElement(TAGS[type - 100]);
		for (int i = 0; i < operations.size(); i++)
			el.addChild(((OgcOperation) operations.elementAt(i)).getXml());
		return el;
	}
}
