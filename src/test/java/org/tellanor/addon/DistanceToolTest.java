package org.tellanor.addon;

import static org.junit.Assert.assertEquals;

import java.awt.Label;
import java.awt.Point;
import java.awt.event.MouseEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.tellanor.viewer.ViewerStart;

/**
 * Distance measuring: with the tool of distance_add, clicks on the map add waypoints and
 * distance_info shows the path's length in the layout's units (km, two decimals).
 */
public class DistanceToolTest
{
  private ViewerStart v;
  private Label info;

  @Before
  public void open() throws Exception
  {
    v = ViewerStart.loaded();
    info = (Label) v.find("distance_info");
  }

  @After
  public void close()
  {
    v.stop();
  }

  private void press(Point p)
  {
    ViewerStart.mouse(v.map, MouseEvent.MOUSE_PRESSED, p, 1);
    ViewerStart.mouse(v.map, MouseEvent.MOUSE_RELEASED, p, 1);
  }

  /** Km on the 6378.137 km sphere of pixels straight up or down the map (degrees). */
  private double km(int pixels)
  {
    return Math.toRadians(pixels / v.map.getProjection().zoom) * 6378.137;
  }

  private double shown()
  {
    String s = info.getText();
    assertEquals(" km", s.substring(s.indexOf(' ')));
    return Double.parseDouble(s.substring(0, s.indexOf(' ')));
  }

  @Test
  public void clicksAddWaypointsAndTheTotalIsShown()
  {
    ViewerStart.press(v.find("distance_add"));
    Point a = v.at(2, 2);
    press(a);
    press(new Point(a.x, a.y - 100));
    assertEquals(km(100), shown(), 0.006);
    press(new Point(a.x, a.y - 40));
    assertEquals(km(160), shown(), 0.006);
    ViewerStart.press(v.find("distance_clear"));
    assertEquals(0, shown(), 0);
  }

  @Test
  public void otherToolsAddNoWaypoint()
  {
    ViewerStart.press(v.find("btn_pointer"));
    Point a = v.at(2, 2);
    press(a);
    press(new Point(a.x, a.y - 100));
    assertEquals("0 km", info.getText().trim());
  }
}
