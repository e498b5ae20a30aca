/*
 * Loads a PNG with its world file through DataProviderImg and checks the extent that results, then
 * encodes a small greyscale image as JPEG 2000 and checks the size the viewer's decoder returns.
 */
package org.tellanor.data;

import static org.junit.Assert.assertEquals;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import jj2000.j2k.encoder.Encoder;
import jj2000.j2k.util.ParameterList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tellanor.map.LayerRaster;

/**
 * Images load with their world file, and JPEG 2000 files decode.
 */
public class RasterTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void pngWithWorldFile() throws Exception
  {
    File png = new File(tmp.getRoot(), "r.png");
    ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "png", png);
    // pixels of 0.5 by 0.5; the upper left pixel centred at (100.25, 49.75)
    ShapeFiles.write(tmp.getRoot(), "r.pgw", "0.5\n0\n0\n-0.5\n100.25\n49.75\n".getBytes());
    LayerRaster lyr = new LayerRaster();
    ShapeFiles.load(lyr, new DataProviderImg(lyr), png);
    assertEquals(20, lyr.getImage().getWidth(null));
    // Half a pixel out from the upper-left centre gives a left edge of 100.25 - 0.25 = 100 and a
    // top of 49.75 + 0.25 = 50; 20 pixels of 0.5 reach x = 110, and 10 pixels of -0.5 reach y =
    // 45.
    assertEquals("(100.0, 45.0) - (110.0, 50.0)", lyr.getLayerExtent().toString());
  }

  @Test
  public void jpeg2000() throws Exception
  {
    File pgm = ShapeFiles.write(tmp.getRoot(), "g.pgm", pgm(16, 8));
    File j2k = new File(tmp.getRoot(), "g.j2k");
    ParameterList defaults = new ParameterList();
    // Each row of the encoder's parameter table holds the name in column 0 and its default in
    // column 3; rows without a default are skipped.
    String[][] info = Encoder.getAllParameters();
    for (int i = 0; i < info.length; i++)
      if (info[i][3] != null)
        defaults.put(info[i][0], info[i][3]);
    // The explicit settings below take precedence over these defaults.
    ParameterList pl = new ParameterList(defaults);
    pl.put("i", pgm.getPath());
    pl.put("o", j2k.getPath());
    pl.put("lossless", "on");
    pl.put("verbose", "off");
    // Writes g.j2k, which the decoder then reads by its URI.
    new Encoder(pl).run();
    Image img = Jpeg2000.Execute(j2k.toURI().toString(), null, -1);
    assertEquals(16, img.getWidth(null));
    assertEquals(8, img.getHeight(null));
  }

  private static byte[] pgm(int w, int h)
  {
    // A binary greyscale PGM header: magic, width and height, then the maximum value 255.
    byte[] head = ("P5\n" + w + " " + h + "\n255\n").getBytes();
    byte[] data = new byte[head.length + w * h];
    System.arraycopy(head, 0, data, 0, head.length);
    for (int i = 0; i < w * h; i++)
      data[head.length + i] = (byte) (i * 7);
    return data;
  }
}
