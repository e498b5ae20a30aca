package org.tellanor.ogcfilter;

/**
 * A filter that can not be read, or not be written as an expression.
 */
public class FilterException extends Exception {
	public FilterException(String s) {
		super(s);
	}
}
