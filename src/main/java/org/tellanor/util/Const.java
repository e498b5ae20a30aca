package org.tellanor.util;

/**
 * Marker of the engine's classes; it holds no names.
 */
public interface Const
{
}
