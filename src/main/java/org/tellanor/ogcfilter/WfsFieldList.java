package org.tellanor.ogcfilter;

/**
 * The fields of a WFS feature type, handed to a filter through Filter.setFieldList.
 */
public class WfsFieldList {
}
