package org.tellanor.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.tellanor.map.Carte;
import org.tellanor.map.FloatPoint;
import org.tellanor.map.FloatRectangle;
import org.tellanor.map.LayerVector;
import org.tellanor.map.MapUtils;
import org.tellanor.map.RecordsArray;
import org.tellanor.util.XmlUtils;

/**
 * The viewer opens the example project from its shipped layout; its tools move the map and
 * identify objects.
 */
public class ViewerTest
{
  private Viewer viewer;
  private Carte map;
  private LayerVector shownLayer;
  private RecordsArray shownRecords;

  @Before
  public void open() throws Exception
  {
    Hashtable params = new Hashtable();
    params.put("project", Viewer.class.getResource("/example/project.xml").toString());
    MapUtils.codeBase = new File("").getAbsoluteFile().toURI().toURL().toString();
    InputStream is = Viewer.class.getResourceAsStream("layout.xml");
    viewer = new Viewer(XmlUtils.parseStream(is, null), params)
    {
      public void showAttributes(LayerVector layer, RecordsArray records)
      {
        shownLayer = layer;
        shownRecords = records;
        super.showAttributes(layer, records);
      }
    };
    is.close();
    viewer.setVisible(true);
    viewer.loadProjects();
    map = viewer.getMap();
  }

  @After
  public void close()
  {
    viewer.stop();
  }

  private void click(Component c, Point from, Point to)
  {
    c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0, 0, from.x, from.y, 1, false, MouseEvent.BUTTON1));
    c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, 0, 0, to.x, to.y, 1, false, MouseEvent.BUTTON1));
  }

  private Point at(double x, double y)
  {
    return map.mapToScreen(new FloatPoint(x, y));
  }

  @Test
  public void mapPaintsTheExample()
  {
    assertTrue(map.getWidth() > 500 && map.getHeight() > 500);
    BufferedImage img = new BufferedImage(map.getWidth(), map.getHeight(), BufferedImage.TYPE_INT_RGB);
    map.paint(img.getGraphics());
    Point arden = at(2, 2), river = at(3, 6);
    assertEquals(0xdc2828, img.getRGB(arden.x, arden.y) & 0xffffff);
    assertEquals(0x1e3cdc, img.getRGB(river.x, river.y) & 0xffffff);
  }

  @Test
  public void zoomInAndPan()
  {
    FloatRectangle full = new FloatRectangle(map.getExtent());
    Component zoomIn = viewer.findComponent("btn_zoomin");
    click(zoomIn, new Point(2, 2), new Point(2, 2));
    assertEquals(Carte.TOOL_ZOOMIN, map.getTool());
    double pixel = 1 / map.getProjection().zoom;
    click(map, at(2, 2), at(2, 2));
    FloatRectangle ext = map.getExtent();
    assertEquals((full.x2 - full.x) / 2, ext.x2 - ext.x, 1e-9);
    // about the point clicked, to a pixel
    double unit = 1 / map.getProjection().zoom;
    FloatPoint c = ext.getCentre();
    assertEquals(2, c.x, pixel);
    assertEquals(2, c.y, pixel);
    click(viewer.findComponent("btn_pan"), new Point(2, 2), new Point(2, 2));
    click(map, new Point(100, 100), new Point(150, 80));
    assertEquals(c.x - 50 * unit, map.getExtent().getCentre().x, 1e-9);
    assertEquals(c.y - 20 * unit, map.getExtent().getCentre().y, 1e-9);
    click(viewer.findComponent("btn_fullextent"), new Point(2, 2), new Point(2, 2));
    assertEquals(full.toString(), map.getExtent().toString());
  }

  @Test
  public void identifyShowsTheRecordClicked()
  {
    click(viewer.findComponent("btn_identify"), new Point(2, 2), new Point(2, 2));
    click(map, at(8, 2.5), at(8, 2.5));
    assertEquals("cities", shownLayer.id);
    assertEquals(1, shownRecords.size());
    assertEquals("Calder", shownRecords.getRecord(0).getField(1));
    assertEquals(shownRecords, shownLayer.getSelection());
  }
}
