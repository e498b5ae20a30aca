package org.tellanor.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * Little-endian reads. Each waits until all its bytes have arrived and throws EOFException when
 * the stream ends first.
 */
public class Readers
{
  /** Encoding that maps each byte to the char of the same value, used when none is given. */
  public static final String ENCODING = "ISO-8859-1";

  private static long read(InputStream is, int count) throws IOException
  {
    long v = 0;
    for (int i = 0; i < count; i++)
    {
      int b = is.read();
      if (b < 0)
        throw new EOFException();
      v |= (long) b << (8 * i);
    }
    return v;
  }

  public static int readInt(InputStream is) throws IOException
  {
    return (int) read(is, 4);
  }

  public static short readShort(InputStream is) throws IOException
  {
    return (short) read(is, 2);
  }

  public static float readFloat(InputStream is) throws IOException
  {
    return Float.intBitsToFloat(readInt(is));
  }

  public static double readDouble(InputStream is) throws IOException
  {
    return Double.longBitsToDouble(read(is, 8));
  }

  /** Four doubles: xmin, ymin, xmax, ymax. */
  public static double[] readRectangleLittle(InputStream is) throws IOException
  {
    return new double[] {readDouble(is), readDouble(is), readDouble(is), readDouble(is)};
  }

  /**
   * Text read one char per byte, decoded again in the given encoding. s is returned as it is for
   * ENCODING or an unknown encoding.
   */
  public static String Read2Unicode(String s, String enc)
  {
    if (s == null || enc.equalsIgnoreCase(ENCODING))
      return s;
    try
    {
      return new String(s.getBytes(ENCODING), enc);
    }
    catch (UnsupportedEncodingException e)
    {
      return s;
    }
  }
}
