/*
 * Writes an SLD document with one named layer holding three rules, passes its URI as the sld
 * parameter, and loads the example project. The test then checks that the regions layer received
 * the renderers of those rules. fill builds the polygon symbolizer used by the first two rules.
 * The first two renderers are painted into a new image, and the colours at West and East show
 * which rule took each region.
 */
package org.tellanor.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tellanor.data.ShapeFiles;

/**
 * An SLD document named by the map's parameters styles the project's layers.
 */
public class SldStyleTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private static String fill(String rgb)
  {
    return "<PolygonSymbolizer><Fill><CssParameter name=\"fill\">#" + rgb + "</CssParameter></Fill></PolygonSymbolizer>";
  }

  @Test
  public void filteredElseAndTextRules() throws Exception
  {
    File sld = ShapeFiles.write(tmp.getRoot(), "style.sld", ("<StyledLayerDescriptor version=\"1.0.0\">"
        + "<NamedLayer><Name>Regions</Name><UserStyle><Name>farms</Name><IsDefault>1</IsDefault><FeatureTypeStyle>"
        + "<Rule><Name>many</Name><Filter><PropertyIsGreaterThan><PropertyName>FARMS</PropertyName>"
        + "<Literal>100</Literal></PropertyIsGreaterThan></Filter>" + fill("ff0000") + "</Rule>"
        + "<Rule><Name>rest</Name><ElseFilter/>" + fill("0000ff") + "</Rule>"
        + "<Rule><Name>names</Name><TextSymbolizer><Label><PropertyName>NAME</PropertyName></Label></TextSymbolizer></Rule>"
        + "</FeatureTypeStyle></UserStyle></NamedLayer></StyledLayerDescriptor>").getBytes());
    TestHost host = new TestHost(ProjectLoadTest.EXAMPLE, 400, 400);
    // The parameter is set before loadProject, which reads it.
    host.params.put("sld", sld.toURI().toString());
    host.map.loadProject();
    Layer regions = host.map.getProject().getLayerById("regions");
    // One renderer for each rule, and the text rule's renderer is a label renderer.
    assertEquals(3, regions.renderers.size());
    assertTrue(regions.renderers.elementAt(2) instanceof RendererLabel);
    BufferedImage img = new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB);
    DisplayContext dc = new DisplayContextImpl(host.map, img.getGraphics(), host.map.getProjection(), host.map.getLastExtent());
    // Only the two fill rules are painted; the label renderer is left out.
    for (int i = 0; i < 2; i++)
      regions.paintRecords2((Renderer) regions.renderers.elementAt(i), dc, 0);
    Point west = host.map.mapToScreen(new FloatPoint(2, 5)), east = host.map.mapToScreen(new FloatPoint(8, 5));
    // West, with 120 farms, passes FARMS > 100 and is red; East, with 80, falls to the ElseFilter
    // rule and is blue.
    assertEquals(0xff0000, img.getRGB(west.x, west.y) & 0xffffff);
    assertEquals(0x0000ff, img.getRGB(east.x, east.y) & 0xffffff);
  }
}
