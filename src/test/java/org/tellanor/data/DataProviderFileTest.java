/*
 * Writes small files of each supported format into a temporary folder, loads each through a fresh
 * layer whose provider is a DataProviderFile, and checks the resulting records, field types,
 * visibility, shapes and layer extent. Shapefiles and dBase tables come byte-exact from
 * ShapeFiles, while MIF/MID, CSV, text, GML and Zoomify input is written as literal text; the zip
 * case builds its archive in memory. The last test checks that a failed load raises the viewer's
 * exception and leaves the layer unloaded.
 */
package org.tellanor.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tellanor.map.FloatPoint;
import org.tellanor.map.FloatRectangle;
import org.tellanor.map.LayerVector;
import org.tellanor.map.LayerZoomify;
import org.tellanor.map.Record;
import org.tellanor.map.RecordsArray;

/**
 * Each vector format loads through DataProviderFile.loadComplete into the right records, fields,
 * shapes and extent.
 */
public class DataProviderFileTest
{
  /**
   * A new empty folder for each test, so files of the same name never meet across tests.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * The two numeric fields differ only in decimals: POP with none is read as Integer, AREA with
   * two as Double.
   */
  static final String[] FIELDS = {"NAME:C:10:0", "POP:N:8:0", "AREA:N:8:2"};
  static final String[][] ROWS = {{"Arden", "12000", "1.50"}, {"Bellmoor", "800", "2.25"}};

  private LayerVector load(File f) throws Exception
  {
    // A bare layer keeps its default object type, so the type comes from the file.
    LayerVector lyr = new LayerVector();
    ShapeFiles.load(lyr, new DataProviderFile(lyr), f);
    return lyr;
  }

  @Test
  public void shapefileWithDbf() throws Exception
  {
    File dir = tmp.getRoot();
    // Shape type 1 holds points; record 1 is Bellmoor at (3, 4).
    ShapeFiles.write(dir, "pts.shp", ShapeFiles.shp(1, new double[][][] {{{1, 2}}, {{3, 4}}}));
    ShapeFiles.write(dir, "pts.dbf", ShapeFiles.dbf(FIELDS, ROWS));
    LayerVector pts = load(new File(dir, "pts.shp"));
    assertEquals(2, pts.dataStorage.size());
    assertTrue(pts.isObjectType(1));
    Record rec = pts.dataStorage.getRecord(1, 0);
    assertEquals("Bellmoor", rec.getField(0));
    assertEquals(new Integer(800), rec.getField(1));
    assertEquals(new Double(2.25), rec.getField(2));
    assertEquals(3.0, rec.getShape(0).xCoords[0], 0);
    // The extent is the box around both points, (1, 2) and (3, 4).
    assertEquals("(1.0, 2.0) - (3.0, 4.0)", pts.getLayerExtent().toString());

    // Type 3 is a polyline; its first record has three vertices and the layer takes object type 2.
    ShapeFiles.write(dir, "lines.shp", ShapeFiles.shp(3, new double[][][] {{{0, 0, 5, 5, 10, 0}}, {{0, 9, 9, 9}}}));
    ShapeFiles.write(dir, "lines.dbf", ShapeFiles.dbf(FIELDS, ROWS));
    LayerVector lines = load(new File(dir, "lines.shp"));
    assertTrue(lines.isObjectType(2));
    assertEquals(3, lines.dataStorage.getRecord(0, 0).getShape(0).xCoords.length);

    // an outer ring clockwise and a hole counter-clockwise
    double[] outer = {0, 0, 0, 10, 10, 10, 10, 0, 0, 0};
    double[] hole = {3, 3, 6, 3, 6, 6, 3, 6, 3, 3};
    // Record 0 holds the ring with its hole, record 1 the same ring without a hole.
    ShapeFiles.write(dir, "poly.shp", ShapeFiles.shp(5, new double[][][] {{outer, hole}, {outer}}));
    ShapeFiles.write(dir, "poly.dbf", ShapeFiles.dbf(FIELDS, ROWS));
    LayerVector poly = load(new File(dir, "poly.shp"));
    assertTrue(poly.isObjectType(3));
    // The ring with a hole loads as three shapes, the plain ring as one.
    assertEquals(3, poly.dataStorage.getRecord(0, 0).getShapeCount());
    assertEquals(1, poly.dataStorage.getRecord(1, 0).getShapeCount());
    // (4.5, 4.5) lies in the hole of record 0 but inside the plain ring of record 1, so only
    // record 1 is found.
    RecordsArray inHole = poly.findWithinCircle(new FloatPoint(4.5, 4.5), 0, false, false);
    assertEquals(1, inHole.size());
    assertEquals(1, inHole.get(0));
    // (1, 1) lies inside both outer rings and outside the hole, so both records match.
    assertEquals(2, poly.findWithinCircle(new FloatPoint(1, 1), 0, false, false).size());
  }

  @Test
  public void mifWithMid() throws Exception
  {
    File dir = tmp.getRoot();
    // The MIF declares three columns to match the three comma-separated MID values per row; the
    // region has four corners, and the point object pairs with the second MID row.
    ShapeFiles.write(dir, "r.mif", ("Version 300\nDelimiter \",\"\nColumns 3\n  NAME Char(10)\n  AREA Float\n"
        + "  FARMS Integer\nData\n\nRegion 1\n  4\n0 0\n4 0\n4 4\n0 4\nPoint 7 8\n").getBytes());
    ShapeFiles.write(dir, "r.mid", "\"West\",50.5,120\n\"East\",46.0,80\n".getBytes());
    LayerVector lyr = new LayerVector();
    // a layer declared as polygons leaves out the point
    lyr.objectType = 3;
    // With the type set before loading, the point object and its East row are left out, leaving
    // one record.
    ShapeFiles.load(lyr, new DataProviderFile(lyr), new File(dir, "r.mif"));
    assertEquals(1, lyr.dataStorage.size());
    Record rec = lyr.dataStorage.getRecord(0, 0);
    assertEquals("West", rec.getField(0));
    // Float columns map to Double, Integer columns to Integer.
    assertEquals(new Double(50.5), rec.getField(1));
    assertEquals(new Integer(120), rec.getField(2));
    // The four corners load as four vertices, with no closing point added.
    assertEquals(4, rec.getShape(0).xCoords.length);
  }

  @Test
  public void csvAndTxt() throws Exception
  {
    File dir = tmp.getRoot();
    // The quoted NAME value contains the delimiter and must stay one field.
    ShapeFiles.write(dir, "c.csv", "ID,NAME,X,Y\n1,\"Arden, north\",2.5,3\n2,Calder,8,2\n".getBytes());
    LayerVector csv = new LayerVector();
    // f_x and f_y name the columns that hold the coordinates.
    csv.f_x = "X";
    csv.f_y = "Y";
    // Only the listed fields, matched regardless of case, become visible: NAME yes, ID no.
    csv.metadata.put(307, "name,x,y");
    ShapeFiles.load(csv, new DataProviderFile(csv), new File(dir, "c.csv"));
    assertEquals(2, csv.dataStorage.size());
    assertTrue(csv.getFieldDef(1).visible);
    assertFalse(csv.getFieldDef(0).visible);
    assertEquals("Arden, north", csv.dataStorage.getRecord(0, 0).getField(1));
    assertEquals(2.5, csv.dataStorage.getRecord(0, 0).getShape(0).xCoords[0], 0);
    // without named coordinate fields, LONG/LAT are taken
    ShapeFiles.write(dir, "t.txt", "NAME;LONG;LAT\nA;1;2\n".getBytes());
    // Semicolon-separated text, with no coordinate fields set on the layer.
    LayerVector txt = load(new File(dir, "t.txt"));
    // y comes from LAT, which is 2.
    assertEquals(2.0, txt.dataStorage.getRecord(0, 0).getShape(0).yCoords[0], 0);
  }

  @Test
  public void dbaseWithCoordinateFields() throws Exception
  {
    // A table alone, with X and Y columns, loads as points spanning (1.5, 2.5) to (3.0, 4.0).
    ShapeFiles.write(tmp.getRoot(), "d.dbf", ShapeFiles.dbf(new String[] {"NAME:C:6:0", "X:N:6:1", "Y:N:6:1"},
        new String[][] {{"a", "1.5", "2.5"}, {"b", "3.0", "4.0"}}));
    LayerVector lyr = load(new File(tmp.getRoot(), "d.dbf"));
    assertEquals(2, lyr.dataStorage.size());
    assertTrue(lyr.isObjectType(1));
    assertEquals("(1.5, 2.5) - (3.0, 4.0)", lyr.getLayerExtent().toString());

    // a deleted row is left out, a number with leading zeros is decimal, and the visible list
    // may be lower case
    byte[] dbf = ShapeFiles.dbf(new String[] {"NAME:C:6:0", "POP:N:6:0", "X:N:6:1", "Y:N:6:1"},
        new String[][] {{"a", "1", "1.5", "2.5"}, {"b", "0010", "3.0", "4.0"}});
    // Offset 161 is the first record's deletion flag: 32 header bytes, four 32-byte field
    // descriptors, then the 0x0D terminator at 160.
    dbf[32 + 4 * 32 + 1] = '*';
    ShapeFiles.write(tmp.getRoot(), "e.dbf", dbf);
    lyr = new LayerVector();
    lyr.metadata.put(307, "name,x");
    ShapeFiles.load(lyr, new DataProviderFile(lyr), new File(tmp.getRoot(), "e.dbf"));
    // Only row b remains, so the extent shrinks to its single point.
    assertEquals(1, lyr.dataStorage.size());
    // "0010" reads as 10, not as octal 8.
    assertEquals(new Integer(10), lyr.dataStorage.getRecord(0, 0).getField(1));
    assertEquals("(3.0, 4.0) - (3.0, 4.0)", lyr.getLayerExtent().toString());
    assertTrue(lyr.getFieldDef(0).visible);
    assertFalse(lyr.getFieldDef(1).visible);
  }

  @Test
  public void gml() throws Exception
  {
    // GML coordinates are x,y pairs; the second feature, Calder, sits at (8, 2).
    ShapeFiles.write(tmp.getRoot(), "g.gml", ("<?xml version=\"1.0\"?>\n"
        + "<wfs:FeatureCollection xmlns:gml=\"http://www.opengis.net/gml\" xmlns:wfs=\"http://www.opengis.net/wfs\">\n"
        + "<gml:boundedBy><gml:Box><gml:coordinates>0,0 10,10</gml:coordinates></gml:Box></gml:boundedBy>\n"
        + "<gml:featureMember><t:town xmlns:t=\"urn:t\"><t:NAME>Arden</t:NAME>"
        + "<t:geom><gml:Point><gml:coordinates>2,3</gml:coordinates></gml:Point></t:geom></t:town></gml:featureMember>\n"
        + "<gml:featureMember><t:town xmlns:t=\"urn:t\"><t:NAME>Calder</t:NAME>"
        + "<t:geom><gml:Point><gml:coordinates>8,2</gml:coordinates></gml:Point></t:geom></t:town></gml:featureMember>\n"
        + "</wfs:FeatureCollection>\n").getBytes());
    LayerVector lyr = load(new File(tmp.getRoot(), "g.gml"));
    assertEquals(2, lyr.dataStorage.size());
    // Both features hold Point geometry, giving object type 1.
    assertEquals(1, lyr.objectType);
    // The field name comes from the feature's child element without its namespace prefix.
    assertEquals("NAME", lyr.getFieldDef(0).name);
    assertEquals("Calder", lyr.dataStorage.getRecord(1, 0).getField(0));
    assertEquals(8.0, lyr.dataStorage.getRecord(1, 0).getShape(0).xCoords[0], 0);
  }

  @Test
  public void zipOfShapefile() throws Exception
  {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    ZipOutputStream zip = new ZipOutputStream(bos);
    // Entries sit in a subfolder of the archive and must still be found.
    zip.putNextEntry(new ZipEntry("data/pts.shp"));
    zip.write(ShapeFiles.shp(1, new double[][][] {{{1, 2}}, {{3, 4}}}));
    zip.putNextEntry(new ZipEntry("data/pts.dbf"));
    zip.write(ShapeFiles.dbf(FIELDS, ROWS));
    zip.close();
    // The archive is written to disk as pts.zip and loaded from there.
    LayerVector lyr = load(ShapeFiles.write(tmp.getRoot(), "pts.zip", bos.toByteArray()));
    assertEquals(2, lyr.dataStorage.size());
    assertEquals("Arden", lyr.dataStorage.getRecord(0, 0).getField(0));
  }

  @Test
  public void zoomify() throws Exception
  {
    // A 1000 by 600 image cut into 256-pixel tiles.
    File props = ShapeFiles.write(tmp.getRoot(), "ImageProperties.xml",
        "<IMAGE_PROPERTIES WIDTH=\"1000\" HEIGHT=\"600\" NUMTILES=\"17\" NUMIMAGES=\"1\" VERSION=\"1.8\" TILESIZE=\"256\"/>".getBytes());
    LayerZoomify lyr = new LayerZoomify();
    lyr.metadata.put(142, "0.5");
    lyr.metadata.put(143, "599.5");
    lyr.metadata.put(144, "1");
    lyr.metadata.put(145, "-1");
    ShapeFiles.load(lyr, new DataProviderFile(lyr), props);
    // levels of 1x1, 2x2 and 4x3 tiles
    assertEquals(17, lyr.dataStorage.size());
    // The last record is the last tile of the top level.
    Record last = lyr.dataStorage.getRecord(16, 0);
    assertEquals(new Integer(2), last.getField(0));
    // Tiles are named level-column-row, so the last is 2-3-2; all 17 fall into the first tile
    // group.
    assertTrue(((String) last.getField(1)).endsWith("TileGroup0/2-3-2.jpg"));
    FloatRectangle ext = lyr.getLayerExtent();
    // The extent spans the full image in pixels.
    assertEquals("(0.0, 0.0) - (1000.0, 600.0)", ext.toString());
  }

  @Test
  public void missingFileIsReported() throws Exception
  {
    LayerVector lyr = new LayerVector();
    try
    {
      ShapeFiles.load(lyr, new DataProviderFile(lyr), new File(tmp.getRoot(), "none.shp"));
      // Reached only if loading succeeds, which fails the test.
      assertTrue("no exception", false);
    }
    catch (org.tellanor.util.AlovMapException e)
    {
      assertEquals(308, e.getCode());
    }
    // After a failed load the layer must not count as loaded and must hold no extent.
    assertFalse(lyr.isLoadComplete());
    assertNull(lyr.getLayerExtent());
  }
}
