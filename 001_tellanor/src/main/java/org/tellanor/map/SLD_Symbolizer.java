/*
 * Common contract by which each SLD symbolizer converts itself into one Symbol.
 */
package org.tellanor.map;

interface SLD_Symbolizer {
  Symbol transform();
}
