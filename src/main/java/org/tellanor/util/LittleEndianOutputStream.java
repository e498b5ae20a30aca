/*
 * Every multi-byte write breaks down into calls of write(int), so each byte passes through
 * incCount once and the count always matches the bytes sent; wider values are built from narrower
 * ones, low half first.
 */
package org.tellanor.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Unbuffered filter stream that writes numbers low byte first and counts the bytes written.
 */
public class LittleEndianOutputStream extends FilterOutputStream
{
  /** Bytes written so far. */
  protected int written = 0;

  public LittleEndianOutputStream(OutputStream out)
  {
    super(out);
  }

  protected void incCount(int value)
  {
    written += value;
  }

  public void write(int b) throws IOException
  {
    out.write(b);
    // Counted only after the underlying write returns, so a failing write leaves the count
    // unchanged.
    incCount(1);
  }

  public void write(byte[] b, int off, int len) throws IOException
  {
    out.write(b, off, len);
    incCount(len);
  }

  public void writeByte(int v) throws IOException
  {
    write(v & 0xFF);
  }

  public void writeShort(int v) throws IOException
  {
    write(v & 0xFF);
    // Low byte first: writeShort(0x1234) writes 0x34, then 0x12.
    write((v >>> 8) & 0xFF);
  }

  public void writeInt(int v) throws IOException
  {
    writeShort(v);
    // The upper half is shifted down and written after the lower half.
    writeShort(v >>> 16);
  }

  public void writeFloat(float v) throws IOException
  {
    writeInt(Float.floatToIntBits(v));
  }

  public void writeDouble(double v) throws IOException
  {
    long l = Double.doubleToLongBits(v);
    // The low 32 bits go out first, as Readers.readDouble assembles them.
    writeInt((int) l);
    writeInt((int) (l >>> 32));
  }

  /** Writes the low byte of each character. */
  public void writeBytes(String s) throws IOException
  {
    int len = s.length();
    for (int i = 0; i < len; i++)
      write((byte) s.charAt(i));
  }
}
