/*
 * Loads projects through a TestHost, which hands the map its parameters and records what the map
 * shows, and checks the layers, renderers, themes, domains and logged errors the loader produces.
 * example loads the bundled example project at a given window size and is shared with the renderer
 * and style tests. Later tests send ProxyRequests through a ProxyLocal set up on the map and read
 * the result from the host's shownRecords, evaluate filter expressions on the regions layer, and
 * save the project to a raw file and load it back.
 */
package org.tellanor.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tellanor.data.ShapeFiles;
import org.tellanor.util.ExDate;

/**
 * Projects load through ProxyLocal as the map loads them, and requests run on the loaded layers.
 */
public class ProjectLoadTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Resolved from the test classpath as a URL string, which TestHost stores as the project
   * parameter.
   */
  static final String EXAMPLE = ProjectLoadTest.class.getResource("/example/project.xml").toString();

  /**
   * The host creates and sizes the map before loadProject runs; callers can reach the host again
   * through map.host.
   */
  static Carte example(int w, int h) throws Exception
  {
    TestHost host = new TestHost(EXAMPLE, w, h);
    host.map.loadProject();
    return host.map;
  }

  @Test
  public void exampleProject() throws Exception
  {
    Carte map = example(400, 400);
    Project prj = map.getProject();
    assertEquals(5, prj.getLayerCount());
    assertTrue(prj.getLayerById("relief") instanceof LayerRaster);
    LayerVector regions = (LayerVector) prj.getLayerById("regions");
    assertEquals(2, regions.dataStorage.size());
    assertTrue(regions.renderers.elementAt(0) instanceof RendererGrad);
    assertTrue(regions.renderers.elementAt(1) instanceof RendererChart);
    Renderer grad = (Renderer) regions.renderers.elementAt(0);
    // The second symbol of the graded renderer holds 100 and more, so West with 120 farms falls in
    // it and East with 80 does not.
    assertEquals(new Integer(100), grad.getSymbol(1).value);
    assertEquals("100 and more", grad.getSymbol(1).label);
    assertEquals(5, prj.getLayerById("cities").dataStorage.size());
    // the label renderer has its legend sample before it draws
    assertNotNull(prj.getLayerById("cities").getRenderer("names").getSymbol(0).sampleFont);
    // The cities' extent is the box around their points, smaller than the map extent of 0 to 10.
    assertEquals("(1.5, 2.0) - (8.0, 8.0)", prj.getLayerById("cities").getLayerExtent().toString());
    assertEquals("(0.0, 0.0) - (10.0, 10.0)", map.getExtent().toString());
    // Dates are compared as day counts with zero tolerance.
    assertEquals(new ExDate(2001, 1, 1, 0, 0, 0).getDays(), map.getTimeInterval().date1().getDays(), 0);
    assertEquals("cities", map.getActiveLayer().id);
  }

  @Test
  public void themesDomainsGroupsAndErrors() throws Exception
  {
    File dir = tmp.getRoot();
    // The same two-point CSV backs both p and q.
    ShapeFiles.write(dir, "p.csv", "NAME,X,Y\nA,1,1\nB,2,2\n".getBytes());
    File doc = ShapeFiles.write(dir, "p.xml", ("<project name=\"T\" startTheme=\"summer\">"
        + "<theme name=\"summer\"/><theme name=\"winter\"/><radiogroup name=\"base\"/>"
        + "<domain name=\"north\" layerId=\"p\" xmin=\"0\" ymin=\"5\" xmax=\"10\" ymax=\"10\" minDate=\"2001-01-01\"/>"
        + "<LayerVector id=\"p\" url=\"p.csv\" themes=\"winter\" radioGroup=\"base\"/>"
        + "<LayerVector id=\"q\" url=\"p.csv\" radioGroup=\"base\" visible=\"false\"/>"
        + "<LayerGroup id=\"g\" controls=\"p:1,q:0\"/>"
        + "<LayerVector id=\"gone\" url=\"missing.csv\"/>"
        + "<LayerPolyhedral id=\"odd\"/>"
        + "</project>").getBytes());
    TestHost host = new TestHost(doc.getPath(), 200, 200);
    host.map.loadProject();
    Project prj = host.map.getProject();
    // Five layer elements yield four layers.
    assertEquals(4, prj.getLayerCount());
    // Each theme name is followed by a comma, the last one included.
    assertEquals("summer,winter,", prj.themesNames);
    Domain north = (Domain) prj.domains.get("north");
    assertEquals("(0.0, 5.0) - (10.0, 10.0)", north.ext.toString());
    assertEquals(new ExDate(2001, 1, 1, 0, 0, 0).getDays(), north.minDate.getDays(), 0);
    Layer p = prj.getLayerById("p"), q = prj.getLayerById("q");
    // the theme shown hides the layers of other themes
    assertFalse(p.isTheme(host.map));
    host.map.setThematicMap("winter");
    assertTrue(p.isTheme(host.map));
    // one layer of a radio group at a time; the group turns its layers on and off
    q.setVisible(true);
    assertFalse(p.isVisible());
    // Switching group g off and on applies its controls p:1,q:0 again, so p comes back on and q
    // goes off.
    prj.getLayerById("g").setVisible(false);
    prj.getLayerById("g").setVisible(true);
    assertTrue(p.isVisible() && !q.isVisible());
    String log = host.map.log.getText();
    assertTrue(log, log.indexOf("ERROR#308") >= 0 && log.indexOf("missing.csv") >= 0);
    assertTrue(log, log.indexOf("ERROR#301") >= 0 && log.indexOf("LayerPolyhedral") >= 0);
  }

  @Test
  public void requestsRunLocally() throws Exception
  {
    Carte map = example(400, 400);
    TestHost host = (TestHost) map.host;
    Proxy proxy = new ProxyLocal();
    proxy.setupProxy(map);
    LayerVector cities = (LayerVector) map.getProject().getLayerById("cities");
    // A search for r on cities shows four of the five cities.
    proxy.handleRequest(new ProxyRequest(ProxyRequest.SEARCH, "cities", "r", null));
    assertEquals(4, host.shownRecords.size());
    // The query is an expression over fields; only West has more than 100 farms.
    proxy.handleRequest(new ProxyRequest(ProxyRequest.QUERY, "regions", "FARMS > 100", null));
    assertEquals("West", host.shownRecords.getRecord(0).getField(0));
    assertEquals(1, host.shownRecords.size());
    // IDS shows the records in the order of the ids given, and the shown array equals the layer's
    // selection.
    proxy.handleRequest(new ProxyRequest(ProxyRequest.IDS, "cities", "2,4", null));
    assertEquals("Bellmoor", host.shownRecords.getRecord(0).getField(1));
    assertEquals("Amble", host.shownRecords.getRecord(1).getField(1));
    assertEquals(cities.getSelection(), host.shownRecords);
    // shownRecords is cleared before the request, so the assertion cannot pass on a leftover
    // result.
    host.shownRecords = null;
    proxy.handleRequest(new ProxyRequest(ProxyRequest.SELECTION, "cities", null, null));
    assertEquals(2, host.shownRecords.size());
    // one object found by a text search is shown selected in the middle of the map
    host.shownRecords = null;
    // With a single match nothing is shown; instead the map is centred on that object and it
    // becomes the whole selection.
    proxy.handleRequest(new ProxyRequest(ProxyRequest.SEARCH, "cities", "calder", null));
    assertNull(host.shownRecords);
    assertEquals("(8.0, 2.5)", map.getExtent().getCentre().toString());
    assertEquals(1, cities.getSelection().size());
  }

  /**
   * Joins the first field of each record with single spaces; an empty array gives an empty string.
   */
  private static String names(RecordsArray recs)
  {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < recs.size(); i++)
      sb.append(recs.getRecord(i).getField(0)).append(' ');
    return sb.toString().trim();
  }

  @Test
  public void expressionRulesAndErrors() throws Exception
  {
    Carte map = example(400, 400);
    LayerVector regions = (LayerVector) map.getProject().getLayerById("regions");
    // West has 120 farms, East 80
    assertEquals("West", names(regions.findByExpression("FARMS * 2 >= 200 + 20")));
    // East is taken through its count and West through its name, in record order.
    assertEquals("West East", names(regions.findByExpression("(FARMS < 100) or NAME = 'West'")));
    assertEquals("East", names(regions.findByExpression("FARMS > 50 and not (NAME = 'West')")));
    // An unknown field matches nothing and logs ERROR#305 naming the field instead of throwing.
    assertEquals(0, regions.findByExpression("NOSUCH > 1").size());
    String log = map.log.getText();
    assertTrue(log, log.indexOf("ERROR#305") >= 0 && log.indexOf("NOSUCH") >= 0);
  }

  @Test
  public void rawFileRoundTrip() throws Exception
  {
    Carte map = example(400, 400);
    File raw = new File(tmp.getRoot(), "example.raw");
    // The raw file alone must give back the layers, the records, the renderers and the raster
    // image.
    map.getProject().saveToRawFile(raw.getPath());
    FileInputStream in = new FileInputStream(raw);
    Project prj = Project.loadFromRawFile(in);
    in.close();
    assertEquals(5, prj.getLayerCount());
    LayerVector regions = (LayerVector) prj.getLayerById("regions");
    assertEquals("East", regions.dataStorage.getRecord(1, 0).getField(0));
    assertEquals(2, regions.renderers.size());
    assertTrue(((LayerRaster) prj.getLayerById("relief")).getImage() != null);
  }
}
