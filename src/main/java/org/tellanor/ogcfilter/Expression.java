/*
 * Reads an OGC filter expression element into a tree of Expression nodes, and writes that tree
 * back either as XML or as text for the map's expression parser. Add, Sub, Mul and Div nodes hold
 * exactly two child expressions in expressions, while PropertyName and Literal nodes are leaves
 * holding text. The constructor and appendSQL both recurse through the children, and the type code
 * is the TAGS index plus one.
 */
package org.tellanor.ogcfilter;

import java.util.Vector;

import org.tellanor.util.Strings;
import org.tellanor.util.XmlElement;

/**
 * An expression of an OGC filter: 1 Add, 2 Sub, 3 Mul, 4 Div of the two in expressions,
 * 5 PropertyName, 6 Literal.
 */
public class Expression {
	static final String[] TAGS = {"Add", "Sub", "Mul", "Div", "PropertyName", "Literal"};
	private static final String[] SQL = {"+", "-", "*", "/"};

	public int type;
	public String propertyName = null;
	public String literal = null;
	public Vector expressions = new Vector();

	public Expression(int type) {
		this.type = type;
	}

	public Expression(XmlElement root) throws FilterException {
		// find returns -1 for an unknown tag, so type becomes 0, no branch below matches, and the
		// constructor throws.
		type = Filter.find(TAGS, root) + 1;
		Vector v = root.getChildren();
		// A PropertyName with blank text falls through to the exception.
		if (type == 5 && !Strings.isNullOrBlank(root.value)) {
			propertyName = root.value;
		} else if (type == 6) {
			// An empty Literal element reads as "", never as null, so appendSQL can call matches
			// on it.
			literal = root.value == null ? "" : root.value;
		} else if (type >= 1 && type <= 4 && v.size() == 2) {
			expressions.addElement(new Expression((XmlElement) v.elementAt(0)));
			expressions.addElement(new Expression((XmlElement) v.elementAt(1)));
		} else {
			throw new FilterException("Invalid expression " + root.getNodeName());
		}
	}

	/**
	 * Numbers stay bare, a negative one as (0-n); other literals are quoted.
	 */
	void appendSQL(StringBuffer buf) throws FilterException {
		if (type == 5) {
			buf.append(propertyName);
		} else if (type == 6 && literal.matches("-?\\d+(\\.\\d+)?")) {
			if (literal.charAt(0) == '-')
				buf.append("(0").append(literal).append(')');
			else
				buf.append(literal);
		} else if (type == 6) {
			appendString(buf, literal);
		} else if (type >= 1 && type <= 4 && expressions.size() == 2) {
			// Each arithmetic node gets its own brackets so nesting keeps its grouping, e.g.
			// Add(A, Mul(2, 3)) gives (A+(2*3)).
			buf.append('(');
			((Expression) expressions.elementAt(0)).appendSQL(buf);
			buf.append(SQL[type - 1]);
			((Expression) expressions.elementAt(1)).appendSQL(buf);
			buf.append(')');
		} else {
			throw new FilterException("Invalid expression of type " + type);
		}
	}

	/**
	 * Wraps s in single quotes and puts a backslash before each quote or backslash, e.g. O'Neil
	 * becomes 'O\'Neil'.
	 */
	static void appendString(StringBuffer buf, String s) {
		buf.append('\'');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\'' || c == '\\')
				buf.append('\\');
			buf.append(c);
		}
		buf.append('\'');
	}

	XmlElement getXml() {
		// type must lie from 1 to 6, since it indexes TAGS directly.
		XmlElement el = new XmlElement(TAGS[type - 1]);
		if (type == 5)
			el.value = propertyName;
		else if (type == 6)
			el.value = literal;
		for (int i = 0; i < expressions.size(); i++)
			el.addChild(((Expression) expressions.elementAt(i)).getXml());
		return el;
	}
}
