/*
 * Drives the spatial search through synthetic mouse events on the viewer's map and checks which
 * records of the cities layer end up selected. Each test starts from a freshly loaded viewer with
 * the search tool already pressed, so every press on the map begins a search figure; choose
 * switches the figure through the configure window first. Selections are read back as the second
 * field of each selected record, in selection order.
 */
package org.tellanor.addon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Label;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.tellanor.map.MapUtils;
import org.tellanor.map.RecordsArray;
import org.tellanor.viewer.ViewerStart;

/**
 * Spatial search: with the tool of btn_search_select a circle, a polygon or a polygon of another
 * layer, chosen in the window of btn_search_configure, selects the active layer's objects
 * inside it.
 */
public class SpatialSearchTest
{
  private ViewerStart v;
  private SpatialSearch window;

  @Before
  public void open() throws Exception
  {
    v = ViewerStart.loaded();
    window = (SpatialSearch) v.find("spatialsearch");
    // Pressed here so that the first map press of every test already belongs to the search tool.
    ViewerStart.press(v.find("btn_search_select"));
  }

  @After
  public void close()
  {
    v.stop();
  }

  private Component widget(String name)
  {
    return MapUtils.findComp(window, name);
  }

  /** Chooses a figure in the window, and the polygon layer when given, and closes it. */
  private void choose(String checkbox, String polygonLayer)
  {
    // The checkbox and the layer choice are made inside the opened window and take effect with
    // btn_close.
    ViewerStart.press(v.find("btn_search_configure"));
    ((Checkbox) widget(checkbox)).setState(true);
    if (polygonLayer != null)
      ((Choice) widget("chc_plglayer")).select(polygonLayer);
    ViewerStart.press(widget("btn_close"));
  }

  private Vector selectedNames()
  {
    Vector names = new Vector();
    RecordsArray sel = v.layer("cities").getSelection();
    // A null selection yields an empty list, printed as "[]".
    for (int i = 0; sel != null && i < sel.size(); i++)
      names.addElement(sel.getRecord(i).getField(1));
    return names;
  }

  @Test
  public void circleSelectsTheCitiesInside()
  {
    Point c = v.at(4, 5.5), edge = v.at(6.5, 7.5);
    // The press marks the centre, the drag to the edge sets the radius, and the release runs the
    // search.
    ViewerStart.mouse(v.map, MouseEvent.MOUSE_PRESSED, c, 1);
    ViewerStart.mouse(v.map, MouseEvent.MOUSE_DRAGGED, edge, 1);
    ViewerStart.mouse(v.map, MouseEvent.MOUSE_RELEASED, edge, 1);
    // The string follows selection order, so a change in the order of the search's results breaks
    // this check.
    assertEquals("[Bellmoor, Amble]", selectedNames().toString());
    // and shows them in the attribute window
    assertEquals("1:2", ((Label) v.find("lbl_recno")).getText());
  }

  @Test
  public void aLaterSearchInAnotherLayerIsListed() throws Exception
  {
    // Runs the circle search first, so the attributes window already shows cities when the search
    // on regions arrives.
    circleSelectsTheCitiesInside();
    v.map.setActiveLayer(v.layer("regions"));
    Point c = v.at(8, 8), edge = v.at(8.5, 8);
    ViewerStart.mouse(v.map, MouseEvent.MOUSE_PRESSED, c, 1);
    // Press and release alone, with no drag between them, must still make a search.
    ViewerStart.mouse(v.map, MouseEvent.MOUSE_RELEASED, edge, 1);
    // The window's private layer field must switch to regions, and lbl_recno then reads record 1
    // of 1.
    assertEquals(v.layer("regions"), ViewerStart.field(v.find("attributes"), "layer"));
    assertEquals("1:1", ((Label) v.find("lbl_recno")).getText());
  }

  @Test
  public void polygonSelectsTheCitiesInside()
  {
    choose("cbx_polygon", null);
    // Single clicks add the four corners in order.
    ViewerStart.click(v.map, v.at(1, 1));
    ViewerStart.click(v.map, v.at(9, 1));
    ViewerStart.click(v.map, v.at(9, 3));
    ViewerStart.click(v.map, v.at(1, 3));
    // a double click ends the polygon
    ViewerStart.mouse(v.map, MouseEvent.MOUSE_PRESSED, v.at(1, 3), 2);
    ViewerStart.mouse(v.map, MouseEvent.MOUSE_RELEASED, v.at(1, 3), 2);
    assertEquals("[Arden, Calder]", selectedNames().toString());
  }

  @Test
  public void polygonOfAnotherLayerSelectsTheCitiesInIt()
  {
    choose("cbx_plglayer", "Regions [regions]");
    // One click picks the regions polygon under the point and selects the cities inside it.
    ViewerStart.click(v.map, v.at(8, 8));
    assertEquals("[Bellmoor, Calder]", selectedNames().toString());
    // on the border of West and East, in East
    ViewerStart.click(v.map, v.at(5, 8));
    // A point on the shared border must resolve to East alone, so the selection stays the same.
    assertEquals("[Bellmoor, Calder]", selectedNames().toString());
  }

  @Test
  public void emptyCircleSelectsNothingAndOpensNoWindow()
  {
    Point c = v.at(9, 9), edge = v.at(9.3, 9.3);
    ViewerStart.mouse(v.map, MouseEvent.MOUSE_PRESSED, c, 1);
    ViewerStart.mouse(v.map, MouseEvent.MOUSE_RELEASED, edge, 1);
    // Reads getSelection directly, so after a search that finds nothing it must return an empty
    // array rather than null.
    assertEquals(0, v.layer("cities").getSelection().size());
    // An empty result must not open the attributes window.
    assertFalse(v.find("attributes").isVisible());
  }
}
