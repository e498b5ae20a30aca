package org.tellanor.data;

/**
 * Marker of the dBase reader.
 */
public interface DbfConsts
{
}
