package org.tellanor.util;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

/**
 * A date and time as days since 1970-01-01 00:00 in the proleptic Gregorian calendar, with no
 * time zone; the fraction is the time of day. Month and day count from 1. The text form is
 * "yyyy-mm-dd", with " hh:mm:ss" when the time is not midnight.
 */
public class ExDate implements Serializable
{
  private double days;

  public ExDate(double days)
  {
    this.days = days;
  }

  public ExDate(long year, long month, long day, long hour, long min, long sec)
  {
    this(encode(year, month, day, hour, min, sec));
  }

  public double getDays()
  {
    return days;
  }

  public String toString()
  {
    return toString(days);
  }

  public static String toString(double days)
  {
    long[] t = getYMDHMS(days);
    StringBuffer sb = new StringBuffer();
    sb.append(t[0]).append('-').append(pad(t[1])).append('-').append(pad(t[2]));
    if (t[3] != 0 || t[4] != 0 || t[5] != 0)
      sb.append(' ').append(pad(t[3])).append(':').append(pad(t[4])).append(':').append(pad(t[5]));
    return sb.toString();
  }

  private static String pad(long n)
  {
    return n < 10 ? "0" + n : String.valueOf(n);
  }

  /**
   * Year, month, day, hour, minute and second of a day count, to the nearest second.
   */
  public static long[] getYMDHMS(double days)
  {
    long secs = Math.round(days * 86400);
    long z = Math.floorDiv(secs, 86400L);
    long sod = secs - z * 86400;
    // days to civil date, counted in 400-year eras from 0000-03-01
    z += 719468;
    long era = Math.floorDiv(z, 146097L);
    long doe = z - era * 146097;
    long yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365;
    long doy = doe - (365 * yoe + yoe / 4 - yoe / 100);
    long mp = (5 * doy + 2) / 153;
    long d = doy - (153 * mp + 2) / 5 + 1;
    long m = mp < 10 ? mp + 3 : mp - 9;
    long y = yoe + era * 400 + (m <= 2 ? 1 : 0);
    return new long[] {y, m, d, sod / 3600, sod % 3600 / 60, sod % 60};
  }

  /**
   * Day count of a date and time; the inverse of getYMDHMS. A day past the month's end runs on
   * into the next month.
   */
  public static double encode(long year, long month, long day, long hour, long min, long sec)
  {
    long y = month <= 2 ? year - 1 : year;
    long era = Math.floorDiv(y, 400L);
    long yoe = y - era * 400;
    long doy = (153 * (month > 2 ? month - 3 : month + 9) + 2) / 5 + day - 1;
    long doe = yoe * 365 + yoe / 4 - yoe / 100 + doy;
    long z = era * 146097 + doe - 719468;
    return z + (hour * 3600 + min * 60 + sec) / 86400.0;
  }

  /**
   * A dBase date "yyyymmdd"; null when blank or not such a date.
   */
  public static ExDate parseDBFstring(String s)
  {
    if (s == null || s.length() != 8)
      return null;
    for (int i = 0; i < 8; i++)
      if (!Character.isDigit(s.charAt(i)))
        return null;
    long m = Long.parseLong(s.substring(4, 6));
    long d = Long.parseLong(s.substring(6, 8));
    if (m < 1 || m > 12 || d < 1 || d > 31)
      return null;
    return new ExDate(Long.parseLong(s.substring(0, 4)), m, d, 0, 0, 0);
  }

  /**
   * A field value as a date: an ExDate, a java.util.Date (its local time), a whole number read as
   * text, or text. Text holds year, month, day, hour, minute, second in that order, separated by
   * anything but digits, as toString writes it; later parts may be left out, parts past the
   * sixth are ignored. A single run of eight digits is "yyyymmdd". Null or blank gives null;
   * other text throws IllegalArgumentException.
   */
  public static ExDate parseObject(Object o)
  {
    if (o == null || o instanceof ExDate)
      return (ExDate) o;
    if (o instanceof Date)
    {
      Calendar c = Calendar.getInstance();
      c.setTime((Date) o);
      return new ExDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
          c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
    }
    String s = o instanceof Number ? String.valueOf(((Number) o).longValue()) : o.toString().trim();
    if (s.length() == 0)
      return null;
    if (s.length() == 8 && parseDBFstring(s) != null)
      return parseDBFstring(s);
    long[] t = {0, 1, 1, 0, 0, 0};
    int n = 0;
    int i = 0;
    while (i < s.length())
    {
      int j = i;
      while (j < s.length() && Character.isDigit(s.charAt(j)))
        j++;
      if (j > i)
      {
        if (n < 6)
          t[n++] = Long.parseLong(s.substring(i, j));
        i = j;
      }
      else
        i++;
    }
    if (n == 0 || t[1] < 1 || t[1] > 12 || t[2] < 1 || t[2] > 31)
      throw new IllegalArgumentException("Not a date: " + s);
    return new ExDate(t[0], t[1], t[2], t[3], t[4], t[5]);
  }
}
