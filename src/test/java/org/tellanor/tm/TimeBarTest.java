package org.tellanor.tm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.event.MouseEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.tellanor.map.LayerVector;
import org.tellanor.map.Record;
import org.tellanor.util.ExDate;
import org.tellanor.viewer.ViewerStart;

/**
 * The time bar of the example's time-enabled project: moving the slider filters the events drawn.
 */
public class TimeBarTest
{
  private ViewerStart v;
  private Component slider;

  @Before
  public void open() throws Exception
  {
    v = ViewerStart.loaded();
    TimeBar bar = (TimeBar) v.find("timebar");
    assertTrue(bar.isVisible());
    Container picker = (Container) bar.getComponent(1);
    slider = picker.getComponent(1);
  }

  @After
  public void close()
  {
    v.stop();
  }

  /** Drags the slider from x to x + dx, both in the slider's coordinates. */
  private void drag(int x, int dx)
  {
    int y = slider.getHeight() / 2;
    ViewerStart.mouse(slider, MouseEvent.MOUSE_PRESSED, new Point(x, y), 1);
    ViewerStart.mouse(slider, MouseEvent.MOUSE_DRAGGED, new Point(x + dx, y), 1);
    ViewerStart.mouse(slider, MouseEvent.MOUSE_RELEASED, new Point(x + dx, y), 1);
  }

  /** The events that pass the layer's filters, as drawing takes them. */
  private int eventsDrawn()
  {
    LayerVector events = v.layer("events");
    int n = 0;
    for (int i = 0; i < events.dataStorage.size(); i++)
    {
      Record rec = events.dataStorage.getRecord(i, 0);
      if (events.applyFilters(rec))
        n++;
    }
    return n;
  }

  @Test
  public void movingTheStartFiltersTheEvents()
  {
    assertEquals(3, eventsDrawn());
    // 40% of the range on: from March 2002, so the fair of 2001 drops out
    drag(3, slider.getWidth() * 2 / 5);
    assertEquals("2002", v.map.getTimeInterval().date1().toString().substring(0, 4));
    assertEquals(2, eventsDrawn());
  }

  @Test
  public void anIntervalBeforeEveryEventShowsNone()
  {
    drag(slider.getWidth() - 3, -slider.getWidth());
    assertEquals(0, eventsDrawn());
  }

  @Test
  public void aLaterRangeIsTakenWhole()
  {
    ((TimeBar) v.find("timebar")).setBoundaries(new ExDate(2030, 1, 1, 0, 0, 0), new ExDate(2031, 1, 1, 0, 0, 0));
    assertEquals("2030", v.map.getTimeInterval().date1().toString().substring(0, 4));
    assertEquals("2031", v.map.getTimeInterval().date2().toString().substring(0, 4));
  }
}
