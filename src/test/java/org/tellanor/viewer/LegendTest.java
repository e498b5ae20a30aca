/*
 * Drives the main map's legend with synthetic presses on the LayerCtlImpl inside the LayerCtl. It
 * checks layer visibility in both maps, switching a renderer off, making a layer active, the
 * loading animation and the image from paintLayers. Items are found by layer id. A press is placed
 * by scanning an item's own coordinates for the check box of an object and shifting the row by the
 * item's top in the legend.
 */
package org.tellanor.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.tellanor.map.Carte;
import org.tellanor.map.Layer;
import org.tellanor.map.Renderer;

/**
 * The legends (LayerCtl) of the main map and of the overview map, kept in step by sync_with.
 */
public class LegendTest
{
  private ViewerStart v;
  private LayerCtlImpl legend;

  @Before
  public void open() throws Exception
  {
    v = ViewerStart.loaded();
    // Presses go to this inner component, which holds the items.
    legend = (LayerCtlImpl) ((LayerCtl) v.find("legend")).getComponent(0);
  }

  @After
  public void close()
  {
    v.stop();
  }

  private LayerControlItem item(String layerId)
  {
    // Linear search by layer id; null for an unknown id, which makes callers fail on their next
    // call.
    for (int i = 0; i < legend.items.length; i++)
      if (legend.items[i].getLayer().id.equals(layerId))
        return legend.items[i];
    return null;
  }

  /** Presses the legend where the item has the check box of obj. */
  private void pressBox(LayerControlItem item, Object obj)
  {
    // Scans a 40-pixel strip on every row of the item; getCheckboxObject takes coordinates within
    // the item, so only y is shifted by the item's top before the press.
    for (int y = 0; y < item.getHeight(); y++)
      for (int x = 0; x < 40; x++)
        if (item.getCheckboxObject(new Point(x, y)) == obj)
        {
          ViewerStart.mouse(legend, MouseEvent.MOUSE_PRESSED, new Point(x, item.getBounds().y + y), 1);
          return;
        }
    // Reached only when no point of the strip maps to obj.
    throw new AssertionError("no check box for " + obj);
  }

  @Test
  public void listsLayersAndHidesThemInBothLegends()
  {
    // Five layers, with Cities the fourth item at index 3.
    assertEquals(5, legend.items.length);
    assertEquals("Cities", legend.items[3].getLayer().getName());
    Layer rivers = v.layer("rivers");
    Layer overviewRivers = v.viewer.getMapByName("overview").getLayer("rivers");
    // One press on the box of the main legend also hides the rivers of the overview map; the
    // second press shows both again.
    pressBox(item("rivers"), rivers);
    assertFalse(rivers.isVisible());
    assertFalse(overviewRivers.isVisible());
    pressBox(item("rivers"), rivers);
    assertTrue(rivers.isVisible());
    assertTrue(overviewRivers.isVisible());
  }

  @Test
  public void boxOfARendererTurnsItOff()
  {
    Renderer chart = v.layer("regions").getRenderer("chart");
    int height = item("regions").getHeight();
    // A renderer has its own box in the item, and pressing it clears the renderer's enabled flag.
    pressBox(item("regions"), chart);
    assertFalse(chart.enabled);
    // its samples are left out
    assertTrue(item("regions").getHeight() < height);
  }

  @Test
  public void clickOnANameMakesTheLayerActive()
  {
    LayerControlItem regions = item("regions");
    // x = 60 lies past the 40-pixel strip of boxes and 6 pixels below the item's top, so the press
    // lands on the name.
    ViewerStart.mouse(legend, MouseEvent.MOUSE_PRESSED, new Point(60, regions.getBounds().y + 6), 1);
    assertEquals("regions", v.map.getActiveLayer().id);
    assertEquals(v.layer("regions"), ((LayerCtl) v.find("legend")).getSelected());
    // also while no layer is active
    v.map.setActiveLayer(null);
    // Pressing the name of cities makes it active even though setActiveLayer(null) left no layer
    // active.
    ViewerStart.mouse(legend, MouseEvent.MOUSE_PRESSED, new Point(60, item("cities").getBounds().y + 6), 1);
    assertEquals("cities", v.map.getActiveLayer().id);
  }

  @Test
  public void loadingMarkBlinksUntilTheLayerIsLoaded()
  {
    Layer cities = v.layer("cities");
    cities.metadata.networkActivity = true;
    // With networkActivity set, message 109 gives the item a running animation.
    v.map.broadcastMessage(109, null);
    assertNotNull(item("cities").animation);
    cities.metadata.networkActivity = false;
    // Once networkActivity is cleared, message 11 removes the animation.
    v.map.broadcastMessage(11, null);
    assertNull(item("cities").animation);
  }

  @Test
  public void paintLayersDrawsTheSamples()
  {
    Carte map = v.map;
    BufferedImage img = LayerCtl.paintLayers(map.getProject().layers, map, Color.white, 200, 0);
    // A requested width of 200 yields an image 10 pixels wider.
    assertEquals(210, img.getWidth());
    // The colour 0xdc2828 belongs to the cities' samples, as the check after hiding the layer
    // shows.
    assertNotNull(findColor(img, 0xdc2828));
    // a layer hidden in the legend is left out
    v.layer("cities").legendVisible = false;
    img = LayerCtl.paintLayers(map.getProject().layers, map, Color.white, 200, 0);
    assertEquals(null, findColor(img, 0xdc2828));
  }

  private static Point findColor(BufferedImage img, int rgb)
  {
    // Alpha is masked off, and rows are scanned top to bottom; the first match is returned, or
    // null if none.
    for (int y = 0; y < img.getHeight(); y++)
      for (int x = 0; x < img.getWidth(); x++)
        if ((img.getRGB(x, y) & 0xffffff) == rgb)
          return new Point(x, y);
    return null;
  }
}
