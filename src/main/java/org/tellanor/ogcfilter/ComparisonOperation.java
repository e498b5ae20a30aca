package org.tellanor.ogcfilter;

import org.tellanor.util.XmlElement;

/**
 * 200 =, 201 &lt;&gt;, 202 &lt;, 203 &gt;, 204 &lt;=, 205 &gt;= of two expressions; 206 the
 * first expression like the pattern in the second, a literal.
 */
public class ComparisonOperation extends OgcOperation {
	static final String[] TAGS = {"PropertyIsEqualTo", "PropertyIsNotEqualTo",
			"PropertyIsLessThan", "PropertyIsGreaterThan", "PropertyIsLessThanOrEqualTo",
			"PropertyIsGreaterThanOrEqualTo", "PropertyIsLike"};
	private static final String[] SQL = {"=", "<>", "<", ">", "<=", ">="};

	public Expression firstExpression = null;
	public Expression secondExpression = null;
	// SQLParser's like patterns take these, as DataProviderWFS sets them
	public char wildCard = '%';
	public char singleChar = '?';
	public char escapeChar = '*';

	public ComparisonOperation(int type) {
		this.type = type;
	}

	/**
	 * ValueParser's like knows only '%' at either end, so wildCard may stand only there and
	 * singleChar nowhere; a pattern without wildCard compares for equality.
	 */
	public StringBuffer constructSQL() throws FilterException {
		StringBuffer buf = new StringBuffer("(");
		firstExpression.appendSQL(buf);
		if (type != 206) {
			buf.append(SQL[type - 200]);
			secondExpression.appendSQL(buf);
			return buf.append(')');
		}
		if (secondExpression.type != 6)
			throw new FilterException("PropertyIsLike needs a literal pattern");
		String p = secondExpression.literal;
		StringBuffer s = new StringBuffer();
		boolean lead = false, trail = false;
		for (int i = 0; i < p.length(); i++) {
			char c = p.charAt(i);
			boolean escaped = c == escapeChar && i + 1 < p.length();
			if (escaped)
				c = p.charAt(++i);
			if (!escaped && c == wildCard) {
				if (s.length() == 0)
					lead = true;
				else
					trail = true;
			} else if (trail || !escaped && c == singleChar) {
				throw new FilterException("Pattern not supported: " + p);
			} else {
				s.append(c);
			}
		}
		buf.append(lead || trail ? " like " : "=");
		Expression.appendString(buf, (lead ? "%" : "") + s + (trail ? "%" : ""));
		return buf.append(')');
	}

	XmlElement getXml() {
		XmlElement el = new XmlElement(TAGS[type - 200]);
		if (type == 206) {
			el.addAttribute("wildCard", String.valueOf(wildCard));
			el.addAttribute("singleChar", String.valueOf(singleChar));
			el.addAttribute("escape", String.valueOf(escapeChar));
		}
		el.addChild(firstExpression.getXml());
		el.addChild(secondExpression.getXml());
		return el;
	}
}
