package org.tellanor.ogcfilter;

/**
 * Marker of the classes that work with OGC filters; it holds no names.
 */
public interface FilterConst {
}
