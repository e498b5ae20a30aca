package org.tellanor.stub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.tellanor.map.Layer;
import org.tellanor.map.LayerVector;
import org.tellanor.map.ProxyRequest;
import org.tellanor.map.ProxyServer;
import org.tellanor.map.Record;
import org.tellanor.map.TestHost;
import org.tellanor.projections.Operation;

/**
 * The viewer's map in server mode against the stand-ins.
 */
public class ServerModeTest
{
  private static StandIns standIns;

  @BeforeClass
  public static void start() throws Exception
  {
    standIns = new StandIns();
  }

  @AfterClass
  public static void stop()
  {
    standIns.stop();
  }

  private static String field(LayerVector lyr, Record rec, String name)
  {
    return lyr.getFieldString(rec, lyr.getFieldIndex(name));
  }

  @Test
  public void projectAndLayersComeFromTheServer() throws Exception
  {
    TestHost host = standIns.host("demo");
    host.map.loadProject();
    assertTrue(host.map.isProjectLoaded());
    LayerVector cities = (LayerVector) host.map.getLayer("cities");
    assertTrue(cities.isDataOnServer);
    assertEquals(5, cities.dataStorage.size());
    Record rec = cities.findById("3");
    assertEquals("Calder", field(cities, rec, "NAME"));
    assertEquals(cities.getFieldIndex("NAME"), cities.fi_description);
    assertEquals(4500, cities.getFieldDouble(rec, cities.getFieldIndex("POP")), 0);
    assertEquals(8.0, rec.getShape(0).xCoords[0], 1e-6);
    assertEquals(2.5, rec.getShape(0).yCoords[0], 1e-6);
    assertEquals(3, host.map.getLayer("regions").objectType);
    assertEquals(2, host.map.getLayer("regions").dataStorage.size());
    // the dynamic dataset of the stand-in meets the extent
    assertEquals("events", ((Layer) host.map.getProject().dynamicLayers.elementAt(0)).id);
  }

  @Test
  public void wfsDatasetAnswersAQuery() throws Exception
  {
    TestHost host = standIns.host("demo");
    ProxyServer proxy = new ProxyServer();
    proxy.setupProxy(host.map);
    proxy.loadProject();
    LayerVector roads = (LayerVector) host.map.getLayer("roads");
    // the roads in the extent came through the WFS; the one outside it did not
    assertEquals("North Road", field(roads, roads.findById("2"), "NAME"));
    assertNull(roads.findById("4"));

    proxy.handleRequest(new ProxyRequest(ProxyRequest.QUERY_FULL, "roads", "LANES>5", null));
    assertSame(roads, host.shownLayer);
    assertEquals(1, host.shownRecords.size());
    Record rec = host.shownRecords.getRecord(0);
    assertEquals("Outer Ring", field(roads, rec, "NAME"));
    assertEquals(12.0, rec.getShape(0).xCoords[0], 1e-6);
    assertEquals(14.0, rec.getShape(0).xCoords[1], 1e-6);
    // shown there: the dataset's extent is not that of the roads fetched first
    host.map.selectObjects(roads, host.shownRecords);
    assertFalse(roads.isOutOfExtent(host.map));
    // the roads fetched already come by their ids, each once
    proxy.handleRequest(new ProxyRequest(ProxyRequest.QUERY_FULL, "roads", "LANES<5", null));
    assertEquals(3, host.shownRecords.size());
    assertEquals(4, roads.dataStorage.size());
  }

  @Test
  public void projectedLayerHasTheProjectionsCoordinates() throws Exception
  {
    TestHost host = standIns.host("mercator");
    host.map.loadProject();
    LayerVector towns = (LayerVector) host.map.getLayer("towns");
    Record rec = towns.findById("1");
    assertNotNull(rec);
    // EPSG guidance note 7-2, Mercator (variant B): 53N 53E on Krassowski 1940, 42N, 51E
    assertEquals(165704.29, rec.getShape(0).xCoords[0], 1);
    assertEquals(5171848.07, rec.getShape(0).yCoords[0], 1);
    // UTM zones of 6 degrees: 9.1E 50N lies in the zone of 9E
    Operation utm = Catalog.parseProjection(
        "UTM_ZGS_;a=6378137;rf=298.257223563;8805=0.9996;8806=500000;8830=180;8831=6");
    assertEquals(507167, utm.transform(9.1, 50).x, 1);
  }
}
