/*
 * Checks that Readers.readInt decodes what Writers.writeInt4 wrote, including zero, -1 and both
 * int extremes, even from a stream that returns one byte per read.
 */
package org.tellanor.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.InputStream;

import org.junit.Test;

public class ReadersWritersTest
{
  @Test
  public void readIntReadsWhatWriteInt4Wrote() throws Exception
  {
    int[] values = {0, 1, -1, 0x12345678, Integer.MIN_VALUE, Integer.MAX_VALUE};
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (int i = 0; i < values.length; i++)
      Writers.writeInt4(out, values[i]);
    byte[] bytes = out.toByteArray();
    // The fourth value, 0x12345678, starts at byte 12; finding 0x78 there shows its lowest byte is
    // written first.
    assertEquals(0x78, bytes[12]);
    // a stream that hands out one byte per call, as a network stream may
    InputStream in = new FilterInputStream(new ByteArrayInputStream(bytes))
    {
      public int read(byte[] b, int off, int len) throws java.io.IOException
      {
        // Capping each read at one byte makes readInt gather an int from four short reads.
        return super.read(b, off, Math.min(len, 1));
      }
    };
    for (int i = 0; i < values.length; i++)
      assertEquals(values[i], Readers.readInt(in));
  }
}
