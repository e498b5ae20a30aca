package org.tellanor.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.Point;
import java.awt.event.MouseEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.tellanor.map.Layer;

/**
 * Tooltips: while the tool is 5 or 6, resting the mouse on an object of the active layer shows
 * its description.
 */
public class TooltipTest
{
  private ViewerStart v;
  private Tooltip tips;

  @Before
  public void open() throws Exception
  {
    v = ViewerStart.loaded();
    tips = (Tooltip) v.find("btn_tips");
  }

  @After
  public void close()
  {
    v.stop();
  }

  /** The tip shown after the mouse rests at p, or null. */
  private Object tipAt(Point p) throws Exception
  {
    ViewerStart.mouse(v.map, MouseEvent.MOUSE_MOVED, p, 0);
    for (int i = 0; i < 30 && ViewerStart.field(tips, "tooltipInstance") == null; i++)
      Thread.sleep(100);
    return ViewerStart.field(tips, "tooltipInstance") == null ? null : ViewerStart.field(tips, "tipText");
  }

  @Test
  public void restingOnACityShowsItsName() throws Exception
  {
    assertEquals("Amble [Cities]", tipAt(v.at(4, 5.5)));
    ViewerStart.press(v.find("btn_pointer"));
    assertEquals("Calder [Cities]", tipAt(v.at(8, 2.5)));
  }

  @Test
  public void noTipForALayerOutOfZoomRange() throws Exception
  {
    Layer cities = v.layer("cities");
    cities.withinZoom = true;
    cities.zmax = 1;
    assertNull(tipAt(v.at(4, 5.5)));
  }
}
