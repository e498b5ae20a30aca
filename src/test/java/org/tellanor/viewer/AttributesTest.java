/*
 * Drives the attribute windows of a loaded viewer through map clicks, showAttributes calls and the
 * windows' buttons. It checks the grid cells, the record counter label in the form
 * "current:total", the link label, an applied edit and the selection. Each test gets a fresh
 * loaded viewer in open, which close stops. Changes to layers, such as making a field editable,
 * therefore do not carry over to other tests.
 */
package org.tellanor.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Label;
import java.awt.TextField;
import java.awt.event.KeyEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.tellanor.map.Carte;
import org.tellanor.map.FloatPoint;
import org.tellanor.map.LayerVector;
import org.tellanor.map.MapUtils;
import org.tellanor.map.RecordsArray;

/**
 * The attribute windows: FrameRes with a grid and an edit form for the main map, FrameRes with a
 * form for the overview map, and the MacNet window.
 */
public class AttributesTest
{
  private ViewerStart v;
  private FrameRes frame;
  private LightGrid grid;

  @Before
  public void open() throws Exception
  {
    v = ViewerStart.loaded();
    frame = (FrameRes) v.find("attributes");
    grid = (LightGrid) v.find("lightgrid");
  }

  @After
  public void close()
  {
    v.stop();
  }

  /**
   * Reads the text of the Label with that name inside the main window; a component of another type
   * makes the cast fail.
   */
  private String label(String name)
  {
    return ((Label) find(frame, name)).getText();
  }

  private static Component find(Container c, String name)
  {
    return MapUtils.findComp(c, name);
  }

  private void press(String name)
  {
    ViewerStart.press(find(frame, name));
  }

  @Test
  public void identifyShowsTheRecordWithItsLink()
  {
    // Amble lies at map point (4, 5.5); one click there with the viewer's starting tool brings up
    // its record.
    ViewerStart.click(v.map, v.at(4, 5.5));
    assertTrue(frame.isVisible());
    // In this grid the name sits in column 1; the MacNet grid checked below puts it in column 0
    // and the id in column 3.
    assertEquals("Amble", grid.getCell(1, 1));
    // "1:1" is record 1 of a result of 1.
    assertEquals("1:1", label("lbl_recno"));
    assertEquals("https://example.org/city?id=4", label("lbl_weblink"));
    // the MacNet window shows the same result in its own grid
    Component macnet = v.find("attributes_macnet");
    LightGrid macnetGrid = (LightGrid) find((Container) macnet, "lightgrid");
    assertTrue(macnet.isVisible());
    assertEquals("Amble", macnetGrid.getCell(0, 1));
    assertEquals("4", macnetGrid.getCell(3, 1));
  }

  @Test
  public void buttonsMoveBetweenRecordsAndShowOneOnTheMap()
  {
    LayerVector cities = v.layer("cities");
    // An empty search text finds all five cities, which the "5:5" after Last confirms.
    v.viewer.showAttributes(cities, cities.findBySearchField(""));
    press("btn_lastrecord");
    assertEquals("5:5", label("lbl_recno"));
    press("btn_firstrecord");
    assertEquals("1:5", label("lbl_recno"));
    press("btn_next");
    assertEquals("2:5", label("lbl_recno"));
    // grid.currRow follows the record the buttons move to.
    assertEquals("Bellmoor", grid.getCell(1, grid.currRow));
    // On Map replaces the layer's selection with the current record alone, hence a size of 1.
    press("btn_onmap");
    RecordsArray sel = cities.getSelection();
    assertEquals(1, sel.size());
    assertEquals("Bellmoor", sel.getRecord(0).getField(1));
    press("btn_previous");
    assertEquals("1:5", label("lbl_recno"));
  }

  @Test
  public void appliedEditChangesTheRecord()
  {
    LayerVector cities = v.layer("cities");
    // The field is made editable before the click, so the form for the result offers it as the
    // TextField named "1".
    cities.getFieldDef(1).editable = true;
    ViewerStart.click(v.map, v.at(4, 5.5));
    TextField name = (TextField) find(frame, "1");
    assertEquals("Amble", name.getText());
    name.setText("Amblewic");
    name.setCaretPosition(8);
    // With the caret at 8, the end of "Amblewic", the typed 'k' makes "Amblewick".
    name.dispatchEvent(new KeyEvent(name, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, 'k'));
    press("btn_apply");
    // Apply writes the edit back into the record with id 4 and into the grid row that shows it.
    assertEquals("Amblewick", cities.findById("4").getField(1));
    assertEquals("Amblewick", grid.getCell(1, 1));
  }

  @Test
  public void theFormWindowShowsTheOverviewsRecord()
  {
    Carte overview = v.viewer.getMapByName("overview");
    FrameRes form = (FrameRes) v.find("attributes_form");
    // The overview has its own scale, so its own mapToScreen is used rather than ViewerStart.at,
    // which converts for the main map.
    ViewerStart.click(overview, overview.mapToScreen(new FloatPoint(8, 2.5)));
    assertTrue(form.isVisible());
    LightForm lf = (LightForm) find(form, "lightform");
    assertEquals("Calder", lf.getCell(1, lf.currRow));
    // the main map's window stays closed
    assertFalse(frame.isVisible());
  }

  @Test
  public void nothingFoundOpensNoWindow()
  {
    LayerVector cities = v.layer("cities");
    // A search that matches nothing opens neither the main window nor the MacNet window.
    v.viewer.showAttributes(cities, cities.findBySearchField("no such town"));
    assertFalse(frame.isVisible());
    assertFalse(v.find("attributes_macnet").isVisible());
  }
}
