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
   * A field value as ProxyServer reads the java.sql.Types type: as the data storage writes it
   * (util.Writers), but dates as the milliseconds of a java.util.Date.
   */
  public static void writeObject(DataOutputStream os, Object obj, int sqlType) throws IOException
  {
    if (sqlType == 91 || sqlType == 92 || sqlType == 93)
      os.writeLong(toDate(obj).getTime());
    else
      org.tellanor.util.Writers.writeObject(os, obj, sqlType);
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
