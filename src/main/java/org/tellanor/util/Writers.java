package org.tellanor.util;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.Types;

/**
 * Writes what Readers and the data storage read back.
 */
public class Writers
{
  /** v as four little-endian bytes, as Readers.readInt reads it. */
  public static void writeInt4(OutputStream os, int v) throws IOException
  {
    os.write(v);
    os.write(v >> 8);
    os.write(v >> 16);
    os.write(v >> 24);
  }

  /**
   * A field value in the form DataStorageCompact.readRecAttribute reads for the java.sql.Types
   * type: text by writeUTF (null as ""), numbers big-endian in the type's width, dates as the
   * double of ExDate days; other types write nothing. A value of another class is converted: text
   * to a number (0 when it is none), a java.util.Date or text to a date (no date as NaN).
   */
  public static void writeObject(DataOutputStream os, Object obj, int sqlType) throws IOException
  {
    switch (sqlType)
    {
      case Types.BIT:
      case Types.TINYINT:
        os.writeByte(toNumber(obj).intValue());
        break;
      case Types.BIGINT:
        os.writeLong(toNumber(obj).longValue());
        break;
      case Types.LONGVARCHAR:
      case Types.CHAR:
      case Types.VARCHAR:
        os.writeUTF(obj == null ? "" : obj.toString());
        break;
      case Types.NUMERIC:
      case Types.DECIMAL:
      case Types.FLOAT:
      case Types.REAL:
        os.writeFloat(toNumber(obj).floatValue());
        break;
      case Types.INTEGER:
        os.writeInt(toNumber(obj).intValue());
        break;
      case Types.SMALLINT:
        os.writeShort(toNumber(obj).shortValue());
        break;
      case Types.DOUBLE:
        os.writeDouble(toNumber(obj).doubleValue());
        break;
      case Types.DATE:
      case Types.TIME:
      case Types.TIMESTAMP:
      {
        ExDate d = ExDate.parseObject(obj);
        os.writeDouble(d == null ? Double.NaN : d.getDays());
        break;
      }
    }
  }

  private static Number toNumber(Object obj)
  {
    if (obj instanceof Number)
      return (Number) obj;
    if (obj instanceof Boolean)
      return new Integer(((Boolean) obj).booleanValue() ? 1 : 0);
    try
    {
      return Double.valueOf(obj.toString().trim());
    }
    catch (Exception e)
    {
      return new Integer(0);
    }
  }
}
