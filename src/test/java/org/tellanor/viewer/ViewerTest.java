package org.tellanor.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.io.File;

import org.junit.Test;
import org.tellanor.map.Carte;
import org.tellanor.map.FloatPoint;
import org.tellanor.map.FloatRectangle;

/**
 * The viewer opens the example project from its shipped layout; its tools move the map, and a
 * project that can't load goes to the log.
 */
public class ViewerTest
{
  @Test
  public void zoomInAndPan() throws Exception
  {
    ViewerStart v = ViewerStart.loaded();
    Carte map = v.map;
    FloatRectangle full = new FloatRectangle(map.getExtent());
    ViewerStart.press(v.find("btn_zoomin"));
    assertEquals(Carte.TOOL_ZOOMIN, map.getTool());
    double pixel = 1 / map.getProjection().zoom;
    ViewerStart.click(map, v.at(2, 2));
    FloatRectangle ext = map.getExtent();
    assertEquals((full.x2 - full.x) / 2, ext.x2 - ext.x, 1e-9);
    // about the point clicked, to a pixel
    double unit = 1 / map.getProjection().zoom;
    FloatPoint c = ext.getCentre();
    assertEquals(2, c.x, pixel);
    assertEquals(2, c.y, pixel);
    ViewerStart.press(v.find("btn_pan"));
    ViewerStart.mouse(map, MouseEvent.MOUSE_PRESSED, new Point(100, 100), 1);
    ViewerStart.mouse(map, MouseEvent.MOUSE_RELEASED, new Point(150, 80), 1);
    assertEquals(c.x - 50 * unit, map.getExtent().getCentre().x, 1e-9);
    assertEquals(c.y - 20 * unit, map.getExtent().getCentre().y, 1e-9);
    ViewerStart.press(v.find("btn_fullextent"));
    assertEquals(full.toString(), map.getExtent().toString());
    v.stop();
  }

  @Test
  public void aProjectThatCannotLoadIsLogged() throws Exception
  {
    ViewerStart v = new ViewerStart(new File("nosuch/project.xml").getAbsolutePath());
    v.viewer.loadProjects();
    String log = v.map.log.getText();
    // the overview map is tried too
    assertTrue(log, log.indexOf("ERROR#201") < log.lastIndexOf("ERROR#201"));
    assertTrue(log, log.indexOf("nosuch/project.xml (") > 0);
    v.stop();
  }
}
