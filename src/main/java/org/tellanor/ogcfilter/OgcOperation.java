package org.tellanor.ogcfilter;

import org.tellanor.util.XmlElement;

/**
 * An operation of an OGC filter. Its code is 100 and upwards for logical, 200 and upwards for
 * comparison and 310 for the BBOX spatial operation.
 */
public abstract class OgcOperation {
	int type;

	/**
	 * The operation as an expression of map.ValueParser, in brackets, e.g. "((POP>1000) and
	 * (NAME like 'A%'))".
	 */
	public abstract StringBuffer constructSQL() throws FilterException;

	abstract XmlElement getXml();
}
