package org.tellanor.serv;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;

import org.tellanor.util.ExDate;

/**
 * Writes the data the map server sends, in the form map.ProxyServer reads it.
 */
public class Writers
{
  /** v as four little-endian bytes, as Readers.readInt reads it. */
  public static void writeInt4(OutputStream os, int v) throws IOException
  {
    org.tellanor.util.Writers.writeInt4(os, v);
  }

  /** f as four little-endian bytes, as Readers.readFloat reads it. */
  public static void writeFloat(OutputStream os, float f) throws IOException
  {
    writeInt4(os, Float.floatToIntBits(f));
  }

  /**
   * A field value as ProxyServer reads the java.sql.Types type: text by writeUTF (null as ""),
   * numbers big-endian in the type's width, dates as the milliseconds of a java.util.Date; other
   * types write nothing. Text is converted to a number (0 when it is none) or a date.
   */
  public static void writeObject(DataOutputStream os, Object obj, int sqlType) throws IOException
  {
    switch (sqlType)
    {
      case 1:
      case -1:
      case 12:
        os.writeUTF(obj == null ? "" : obj.toString());
        break;
      case 91:
      case 92:
      case 93:
        os.writeLong(toDate(obj).getTime());
        break;
      case -6:
      case -7:
        os.writeByte(toNumber(obj).intValue());
        break;
      case 4:
        os.writeInt(toNumber(obj).intValue());
        break;
      case 2:
      case 3:
      case 6:
      case 7:
        os.writeFloat(toNumber(obj).floatValue());
        break;
      case 5:
        os.writeShort(toNumber(obj).shortValue());
        break;
      case 8:
        os.writeDouble(toNumber(obj).doubleValue());
        break;
      case -5:
        os.writeLong(toNumber(obj).longValue());
        break;
    }
  }

  private static Number toNumber(Object obj)
  {
    if (obj instanceof Number)
      return (Number) obj;
    try
    {
      return Double.valueOf(obj.toString().trim());
    }
    catch (Exception e)
    {
      return new Integer(0);
    }
  }

  /**
   * The date whose local time is the one of the value, as ExDate reads a java.util.Date back; no
   * date gives the time 0.
   */
  private static Date toDate(Object obj)
  {
    if (obj instanceof Date)
      return (Date) obj;
    ExDate d;
    try
    {
      d = ExDate.parseObject(obj);
    }
    catch (IllegalArgumentException e)
    {
      d = null;
    }
    if (d == null)
      return new Date(0);
    long[] t = ExDate.getYMDHMS(d.getDays());
    Calendar c = Calendar.getInstance();
    c.clear();
    c.set((int) t[0], (int) t[1] - 1, (int) t[2], (int) t[3], (int) t[4], (int) t[5]);
    return c.getTime();
  }
}
