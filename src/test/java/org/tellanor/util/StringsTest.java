/*
 * Checks Strings.checkSuffix, where an empty suffix matches only a path whose last segment has no
 * extension and case is ignored. Also checks Strings.deleteSpaces, which trims a buffer in place
 * and collapses runs of spaces and tabs into one space.
 */
package org.tellanor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StringsTest
{
  @Test
  public void emptySuffixMeansNoExtension()
  {
    assertTrue(Strings.checkSuffix("data/roads", ""));
    // A dot in a directory name is not taken as an extension.
    assertTrue(Strings.checkSuffix("http://host/v1.2/roads", ""));
    assertFalse(Strings.checkSuffix("data/roads.shp", ""));
    assertTrue(Strings.checkSuffix("data/ROADS.SHP", ".shp"));
    // Only the last extension counts, so ".zip" hides ".shp".
    assertFalse(Strings.checkSuffix("data/roads.shp.zip", ".shp"));
  }

  @Test
  public void deleteSpacesTrimsAndCollapses()
  {
    StringBuffer sb = new StringBuffer("  PLINE \t  3   ");
    Strings.deleteSpaces(sb);
    assertEquals("PLINE 3", sb.toString());
    sb = new StringBuffer("12.5    -7");
    Strings.deleteSpaces(sb);
    assertEquals("12.5 -7", sb.toString());
  }
}
