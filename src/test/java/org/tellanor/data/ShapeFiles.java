/*
 * Builds shapefile and dBase byte arrays in memory, writes byte arrays to files, and points a
 * layer at a file before calling its provider's loadComplete. Both formats mix byte orders:
 * ByteBuffer starts big-endian, and le switches to little-endian where the formats require it.
 */
package org.tellanor.data;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Properties;

import org.tellanor.map.Layer;

/**
 * Writes small shapefiles and dBase tables byte by byte for the reader tests.
 */
public class ShapeFiles
{
  /**
   * A shapefile of one type; each record is an array of parts, each part x,y pairs.
   */
  public static byte[] shp(int type, double[][][] records)
  {
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    // Extreme starting values, so the first coordinate sets both ends of each range.
    double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
    for (int r = 0; r < records.length; r++)
    {
      double[][] parts = records[r];
      int points = 0;
      for (int p = 0; p < parts.length; p++)
      {
        points += parts[p].length / 2;
        for (int i = 0; i < parts[p].length; i += 2)
        {
          minX = Math.min(minX, parts[p][i]);
          maxX = Math.max(maxX, parts[p][i]);
          minY = Math.min(minY, parts[p][i + 1]);
          maxY = Math.max(maxY, parts[p][i + 1]);
        }
      }
      // A point record is 4 bytes of type plus x and y; other records add a 32-byte box and the
      // part and point counts (44 bytes in all), plus 4 bytes per part start and 16 per point. A
      // ring with a hole of five points each gives 44 + 8 + 160 = 212 bytes.
      ByteBuffer c = le(type == 1 ? 20 : 44 + 4 * parts.length + 16 * points);
      c.putInt(type);
      // Only type 1 is written as a point, taking just the first pair of the first part.
      if (type == 1)
        c.putDouble(parts[0][0]).putDouble(parts[0][1]);
      else
      {
        // The record's own box is written as zeros; the file header carries the real box.
        c.putDouble(0).putDouble(0).putDouble(0).putDouble(0).putInt(parts.length).putInt(points);
        // Start indices count points, not doubles: two parts of five points start at 0 and 5.
        for (int p = 0, start = 0; p < parts.length; start += parts[p++].length / 2)
          c.putInt(start);
        for (int p = 0; p < parts.length; p++)
          for (int i = 0; i < parts[p].length; i++)
            c.putDouble(parts[p][i]);
      }
      // Record headers are big-endian: a record number counted from 1, then the content length in
      // 16-bit words, 106 for the 212-byte example.
      ByteBuffer h = ByteBuffer.allocate(8).putInt(r + 1).putInt(c.capacity() / 2);
      body.write(h.array(), 0, 8);
      body.write(c.array(), 0, c.capacity());
    }
    ByteBuffer head = ByteBuffer.allocate(100);
    // The value at offset 0 and the file length at 24 are big-endian; the bytes between them stay
    // zero.
    head.putInt(9994).position(24);
    // The length is in 16-bit words and includes the 100-byte header.
    head.putInt((100 + body.size()) / 2);
    // From offset 28 the header is little-endian: version, shape type, then the box around every
    // record.
    head.order(ByteOrder.LITTLE_ENDIAN).putInt(1000).putInt(type);
    head.putDouble(minX).putDouble(minY).putDouble(maxX).putDouble(maxY);
    ByteArrayOutputStream all = new ByteArrayOutputStream();
    all.write(head.array(), 0, 100);
    all.write(body.toByteArray(), 0, body.size());
    return all.toByteArray();
  }

  private static ByteBuffer le(int size)
  {
    return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
  }

  /**
   * A dBase table; fields are "NAME:TYPE:LEN:DEC" and values are given as they are stored.
   */
  public static byte[] dbf(String[] fields, String[][] rows)
  {
    // One leading byte per record holds the deletion flag; FIELDS gives 1 + 10 + 8 + 8 = 27.
    int recSize = 1;
    for (int f = 0; f < fields.length; f++)
      recSize += Integer.parseInt(fields[f].split(":")[2]);
    // A 32-byte table header, a 32-byte descriptor per field, the 0x0D terminator, the records and
    // a closing 0x1A byte.
    ByteBuffer b = le(32 + 32 * fields.length + 1 + recSize * rows.length + 1);
    b.put((byte) 3).put((byte) 101).put((byte) 1).put((byte) 1).putInt(rows.length)
        .putShort((short) (33 + 32 * fields.length)).putShort((short) recSize).position(32);
    for (int f = 0; f < fields.length; f++)
    {
      String[] d = fields[f].split(":");
      int at = b.position();
      // Each descriptor holds the name from byte 0, the type at 11, and the length and decimal
      // count at 16 and 17.
      b.put(d[0].getBytes()).position(at + 11);
      b.put((byte) d[1].charAt(0)).position(at + 16);
      b.put((byte) Integer.parseInt(d[2])).put((byte) Integer.parseInt(d[3])).position(at + 32);
    }
    b.put((byte) 0x0D);
    for (int r = 0; r < rows.length; r++)
    {
      // A space marks the row as not deleted.
      b.put((byte) ' ');
      for (int f = 0; f < fields.length; f++)
      {
        int len = Integer.parseInt(fields[f].split(":")[2]);
        StringBuffer v = new StringBuffer(rows[r][f]);
        // Values are padded with spaces to their field length but never cut, so each must fit.
        while (v.length() < len)
          v.append(' ');
        b.put(v.toString().getBytes());
      }
    }
    b.put((byte) 0x1A);
    return b.array();
  }

  public static File write(File dir, String name, byte[] data) throws IOException
  {
    File f = new File(dir, name);
    FileOutputStream out = new FileOutputStream(f);
    out.write(data);
    out.close();
    return f;
  }

  /**
   * Points the layer at a file and loads it through its provider.
   */
  public static void load(Layer layer, DataProvider provider, File file) throws Exception
  {
    layer.connectionData = new Properties();
    // loadComplete takes no argument, so the file is set on the layer beforehand as a URI.
    layer.connectionData.setProperty("url", file.toURI().toString());
    layer.provider = provider;
    provider.loadComplete();
  }
}
