/*
 * Paints single layers of the example map, or of small generated projects, onto a white image
 * through one renderer at a time, and checks pixel colours at map points converted with
 * mapToScreen. paint keeps the renderer's call order, beforePaint, paintRecords2 and afterPaint,
 * with a context built from the map's projection and last extent. rgb reads the pixel under one
 * point and inked counts non-white pixels in a map box. The fields map and img are shared by the
 * helpers, so each test sets map before painting and reads img afterwards.
 */
package org.tellanor.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tellanor.data.DataProviderFile;
import org.tellanor.data.ShapeFiles;

/**
 * Each renderer paints the records of its layer where they lie.
 */
public class RendererPaintTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private Carte map;
  private BufferedImage img;

  /** Paints the layer through the renderer on a white image of the example map. */
  private void paint(Layer lyr, Renderer rend) throws Exception
  {
    // A new image on each call, so pixels from an earlier paint never count.
    img = new BufferedImage(480, 400, BufferedImage.TYPE_INT_RGB);
    Graphics g = img.getGraphics();
    g.setColor(Color.white);
    g.fillRect(0, 0, 480, 400);
    DisplayContext dc = new DisplayContextImpl(map, g, map.getProjection(), map.getLastExtent());
    rend.beforePaint(false, dc);
    lyr.paintRecords2(rend, dc, 0);
    rend.afterPaint(false, dc);
  }

  private int rgb(double x, double y)
  {
    Point p = map.mapToScreen(new FloatPoint(x, y));
    // The alpha byte is masked off so colours compare as plain 0xRRGGBB values.
    return img.getRGB(p.x, p.y) & 0xffffff;
  }

  /** Pixels in the screen box of the map rectangle that are not white. */
  private int inked(double x, double y, double x2, double y2)
  {
    // Screen y grows downward, so the top-left corner comes from (x, y2) and the bottom-right from
    // (x2, y); an empty or reversed box gives zero.
    Point a = map.mapToScreen(new FloatPoint(x, y2)), b = map.mapToScreen(new FloatPoint(x2, y));
    int n = 0;
    for (int i = a.x; i < b.x; i++)
      for (int j = a.y; j < b.y; j++)
        n += (img.getRGB(i, j) & 0xffffff) != 0xffffff ? 1 : 0;
    return n;
  }

  private Renderer renderer(String layer, int i)
  {
    return (Renderer) map.getProject().getLayerById(layer).renderers.elementAt(i);
  }

  @Test
  public void exampleRenderers() throws Exception
  {
    map = ProjectLoadTest.example(480, 400);
    Layer regions = map.getProject().getLayerById("regions"), cities = map.getProject().getLayerById("cities");
    paint(cities, renderer("cities", 0));
    assertEquals(0xdc2828, rgb(2, 2));
    paint(regions, renderer("regions", 0));
    // West has 120 farms, East 80
    assertEquals(0x78be78, rgb(2, 5));
    assertEquals(0xc8e6c8, rgb(8, 5));
    paint(regions, renderer("regions", 1));
    assertTrue(inked(2, 5, 3, 7) > 20);
    // The box just right of West's chart stays blank.
    assertEquals(0, inked(3.5, 5, 4.5, 7));
    paint(cities, renderer("cities", 1));
    assertTrue(inked(2, 1.5, 4, 2.5) > 10);
    paint(map.getProject().getLayerById("rivers"), renderer("rivers", 0));
    assertEquals(0x1e3cdc, rgb(3, 6));
    Layer relief = map.getProject().getLayerById("relief");
    paint(relief, renderer("relief", 0));
    assertTrue(rgb(5, 5) != 0xffffff);
    // Nothing is painted in a strip past x = 10.
    assertEquals(0, inked(10.2, 0, 10.9, 10));
  }

  @Test
  public void dotsAndCells() throws Exception
  {
    map = ProjectLoadTest.example(480, 400);
    LayerVector regions = (LayerVector) map.getProject().getLayerById("regions");
    RendererDot dots = new RendererDot(regions);
    dots.fieldName = "FARMS";
    dots.dotSize = 20;
    dots.symbolsUnprepared = new Vector();
    dots.symbolsUnprepared.addElement(new Symbol(Color.blue, Color.blue, true, false, 4));
    // prepare is called only after the field, dot size and symbol list are set.
    dots.prepare();
    paint(regions, dots);
    // a dot for every 20 farms, at random places: 6 in West, 4 in East, in the layer's symbol
    assertTrue(inked(0, 0, 5, 10) >= 12);
    assertTrue(inked(5, 0, 10, 10) >= 8);
    int blue = 0;
    for (int i = 0; i < 480; i++)
      for (int j = 0; j < 400; j++)
        blue += img.getRGB(i, j) == 0xff0000ff ? 1 : 0;
    // The count of pure blue pixels over the whole image equals the inked count inside the map
    // box, so every dot pixel is the symbol's blue and lies inside the box.
    assertEquals(inked(0, 0, 10, 10), blue);
    assertEquals(0, inked(10.2, 0, 10.9, 10));
    // without a dot size the renderer paints no dots
    dots.dotSize = 0;
    paint(regions, dots);
    assertEquals(0, inked(0, 0, 10, 10));
    RendererAnalysis cells = new RendererAnalysis(regions);
    cells.fieldName = "AREA";
    cells.cellSizeLimit = 5;
    cells.cellCountLimit = 10;
    cells.symbolsUnprepared = new Vector();
    cells.prepare();
    paint(regions, cells);
    // cells of 5 units cover the regions
    assertTrue(inked(0.5, 0.5, 9.5, 9.5) > 100);
  }

  @Test
  public void drawFirstLabelsAStreetWhereItFits() throws Exception
  {
    File dir = tmp.getRoot();
    // Oak and the first Elm share the point (5, 5).
    ShapeFiles.write(dir, "elm.csv", "NAME,X,Y\nOak,5,5\nElm,5,5\nElm,2,8\n".getBytes());
    File doc = ShapeFiles.write(dir, "s.xml", ("<project name=\"S\"><extent xmin=\"0\" ymin=\"0\" xmax=\"10\" ymax=\"10\"/>"
        + "<LayerVector id=\"s\" url=\"elm.csv\" f_x=\"X\" f_y=\"Y\">"
        + "<RendererLabel name=\"n\" labelFieldName=\"NAME\" streetDrawingMode=\"1\">"
        + "<Symbol fontName=\"SansSerif\" size=\"12\" fillColor=\"0:0:0\"/></RendererLabel>"
        + "</LayerVector></project>").getBytes());
    TestHost host = new TestHost(doc.getPath(), 480, 400);
    host.map.loadProject();
    map = host.map;
    // the first Elm would overlap Oak, so the second one carries the name
    paint(map.getProject().getLayerById("s"), renderer("s", 0));
    // Ink near (5, 5) is Oak's label; ink near (2, 8) shows that the second Elm carries the name.
    assertTrue(inked(4.5, 4.5, 6, 5.5) > 0);
    assertTrue(inked(1.5, 7.5, 3, 8.5) > 0);
  }

  @Test
  public void zoomifyTiles() throws Exception
  {
    File dir = tmp.newFolder("z");
    // A single 256-pixel tile: an ImageProperties.xml file, and tile 0-0-0 in TileGroup0.
    File props = ShapeFiles.write(dir, "ImageProperties.xml",
        "<IMAGE_PROPERTIES WIDTH=\"256\" HEIGHT=\"256\" NUMTILES=\"1\" NUMIMAGES=\"1\" TILESIZE=\"256\"/>".getBytes());
    new File(dir, "TileGroup0").mkdir();
    BufferedImage tile = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
    Graphics g = tile.getGraphics();
    g.setColor(Color.blue);
    g.fillRect(0, 0, 256, 256);
    // PNG data is stored under the tile's .jpg name.
    ImageIO.write(tile, "png", new File(dir, "TileGroup0/0-0-0.jpg"));
    map = ProjectLoadTest.example(480, 400);
    LayerZoomify lyr = new LayerZoomify();
    lyr.metadata.put(142, "0.01953125");
    lyr.metadata.put(143, "9.98046875");
    lyr.metadata.put(144, "0.0390625");
    lyr.metadata.put(145, "-0.0390625");
    ShapeFiles.load(lyr, new DataProviderFile(lyr), props);
    // Tiles are loaded for the map's last extent before painting.
    lyr.loadZoomifyImages(map.getLastExtent());
    paint(lyr, (Renderer) lyr.renderers.elementAt(0));
    // The blue tile covers the middle of the map.
    assertEquals(0x0000ff, rgb(5, 5));
  }
}
