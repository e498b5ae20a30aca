package org.tellanor.addon;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.tellanor.map.MapUtils;
import org.tellanor.viewer.ViewerStart;

/**
 * The scale bar shows the scale of the map's extent: its length in the world follows a zoom.
 */
public class ScaleBarTest
{
  private ViewerStart v;
  private ScaleBar bar;

  @Before
  public void open() throws Exception
  {
    v = ViewerStart.loaded();
    bar = (ScaleBar) v.find("scalebar");
  }

  @After
  public void close()
  {
    v.stop();
  }

  /** The world length of the whole bar, in cm, as the bar drew it. */
  private double drawnExtent() throws Exception
  {
    BufferedImage img = new BufferedImage(bar.getWidth(), bar.getHeight(), BufferedImage.TYPE_INT_RGB);
    bar.paint(img.getGraphics());
    return ((Double) ViewerStart.field(bar, "barExtent")).doubleValue();
  }

  private double expected()
  {
    double km = MapUtils.getDistance(v.map.getExtent(), v.map.getProject().MapUnits, 2);
    return km * 100000 * bar.getWidth() / v.map.getWidth();
  }

  @Test
  public void followsTheExtent() throws Exception
  {
    assertEquals(expected(), drawnExtent(), expected() * 1e-3);
    double before = drawnExtent();
    ViewerStart.press(v.find("btn_zoomin"));
    ViewerStart.click(v.map, v.at(5, 5));
    assertEquals(before / 2, drawnExtent(), before * 1e-3);
    assertEquals("km", ViewerStart.field(bar, "unitsString"));
  }
}
