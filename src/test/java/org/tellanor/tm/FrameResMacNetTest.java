package org.tellanor.tm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Point;
import java.awt.event.MouseEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.tellanor.map.MapUtils;
import org.tellanor.viewer.ViewerStart;

/**
 * The MacNet attribute window: its grid lists the objects found, and a record's "On Map" cell
 * selects it on the map.
 */
public class FrameResMacNetTest
{
  private ViewerStart v;

  @Before
  public void open() throws Exception
  {
    v = ViewerStart.loaded();
  }

  @After
  public void close()
  {
    v.stop();
  }

  @Test
  public void onMapCellSelectsTheRecord()
  {
    FrameRes_MacNet frame = (FrameRes_MacNet) v.find("attributes_macnet");
    LightGrid_MacNet grid = (LightGrid_MacNet) MapUtils.findComp(frame, "lightgrid");
    v.viewer.showAttributes(v.layer("cities"), v.layer("cities").findBySearchField(""));
    assertTrue(frame.isVisible());
    assertEquals("Calder", grid.getCell(0, 3));
    // a click on the "On Map" cell of row 3
    Point p = new Point(grid.getColWidth(0) + 5, grid.getRowHeight(0) + grid.getRowHeight(1) + grid.getRowHeight(2) + 5);
    ViewerStart.mouse(grid.getComponent(0), MouseEvent.MOUSE_CLICKED, p, 1);
    assertEquals("Calder", v.layer("cities").getSelection().getRecord(0).getField(1));
  }
}
