/*
 * Checks that ExDate.encode and getYMDHMS undo each other around a leap day, year ends, 1900 and
 * dates before 1970. It also checks that encode counts in days, so one second is 1/86400 and 2005
 * is 365 days long.
 */
package org.tellanor.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ExDateTest
{
  /**
   * All six fields are compared as one array, so the assertion covers every field.
   */
  private static void roundTrip(long y, long mo, long d, long h, long mi, long s)
  {
    long[] t = {y, mo, d, h, mi, s};
    assertArrayEquals(t, ExDate.getYMDHMS(ExDate.encode(y, mo, d, h, mi, s)));
  }

  @Test
  public void encodeAndGetYMDHMSAreInverse()
  {
    roundTrip(1970, 1, 1, 0, 0, 0);
    roundTrip(2004, 2, 29, 23, 59, 59);
    roundTrip(2004, 3, 1, 0, 0, 0);
    roundTrip(1999, 12, 31, 23, 59, 59);
    roundTrip(2000, 1, 1, 0, 0, 1);
    // 1900 is divisible by 4 but is not a leap year.
    roundTrip(1900, 2, 28, 12, 30, 0);
    roundTrip(1969, 12, 31, 6, 0, 0);
    // one second before a new month and a new year is a day apart from the next midnight
    assertEquals(1.0 / 86400, ExDate.encode(2005, 2, 1, 0, 0, 0) - ExDate.encode(2005, 1, 31, 23, 59, 59), 1e-9);
    assertEquals(1.0 / 86400, ExDate.encode(2006, 1, 1, 0, 0, 0) - ExDate.encode(2005, 12, 31, 23, 59, 59), 1e-9);
    assertEquals(365, ExDate.encode(2006, 1, 1, 0, 0, 0) - ExDate.encode(2005, 1, 1, 0, 0, 0), 0);
  }
}
