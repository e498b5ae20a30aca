package org.tellanor.viewer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.ScrollPane;
import java.awt.SystemColor;
import java.awt.image.BufferedImage;
import java.util.StringTokenizer;
import java.util.Vector;

import org.tellanor.map.Carte;
import org.tellanor.map.CarteHost;
import org.tellanor.map.CarteHostListener;
import org.tellanor.map.DisplayContext;
import org.tellanor.map.Layer;
import org.tellanor.map.MapUtils;
import org.tellanor.map.Project;
import org.tellanor.map.Projection;
import org.tellanor.map.Renderer;
import org.tellanor.map.RendererChart;
import org.tellanor.map.RendererDef;
import org.tellanor.map.RendererDot;
import org.tellanor.map.RendererGrad;
import org.tellanor.map.RendererLabel;
import org.tellanor.map.Shape;
import org.tellanor.map.StatusListener;
import org.tellanor.map.Symbol;
import org.tellanor.tm.MultiAnimation;
import org.tellanor.util.XmlElement;
import org.tellanor.util.XmlUtils;

/**
 * Legend panel
 */
public class LayerCtl
    extends ScrollPane
    implements CarteHostListener, StatusListener {


    private LayerCtlImpl impl;
    private CarteHost host;

    /**
     * constructor for LayerCtl
     */
    LayerCtl() {
	// The implementation canvas is the scroll pane's only child, so it is what scrolls.
	impl = new LayerCtlImpl(this);
	add(impl);
    }

    private Dimension minSize() {
	Insets insets = getInsets();
	Dimension d = new Dimension(impl.getPreferredSize());
	d.width += insets.right + insets.left;
	d.height += insets.top + insets.bottom;
	return d;
    }


    /**
     * Sets layers
     * @param layers Vector 
     */
    void setLayers(Vector layers) {
	impl.setLayers(layers);
    }

    /**
     * sets the carte
     * @param map Carte
     */
    void setMap(Carte map) {
	impl.setMap(map);
    }

    void setWidth(int width) {
	// Resets the minimum size to the new width with the same 10 pixel height the constructor
	// starts from.
	impl.legendWidth = width;
	impl.minSize = new Dimension(impl.legendWidth, 10);
    }

    void clear(){
	impl.clear();
    }


    void selectItem(String layerId) {
	impl.selectItem(layerId);
    }

    Layer getSelected(){
	return impl.getSelected();
    }

    public static BufferedImage paintLayers(Vector layers, DisplayContext dc, Color bgColor, int width, int height) {
	return LayerCtlImpl.paintLayers(layers, dc, bgColor, width, height);
    }

    
/**
Legend uses its own properties unless otherwise specified.<p>
  <ul>
    <li>compact     - (Boolean)  if true compact renderers; default is false</li>
    <li>selection   - (Boolean)  if true enables selection; default is true</li>
    <li>separator   - (Boolean)  if true - draws separators between items; default is false</li>
    <li>sync_with   - (String)   list of other legend ids, separated by spaces, commas or semicolons. Used to synchronize visibility between legends.</li>
    <li>font_bold   - (Font)     bold font used for layer names; default is MapUtils.defaultBoldFont</li>
    <li>font_plain  - (Font)     plain font; default is MapUtils.defaultPlainFont</li>
    <li>select_clr  - (Color)    selection color; default is white </li>
    <li>disabled_clr- (Color)    color for disabled entities; default is SystemColor.textInactiveText </li>
    <li>err_color   - (Color)    color for fail entities; default is SystemColor.textInactiveText </li>
    <li>image_clock - (Image)    clock image </li>
    <li>image_zoomin- (Image)    zoom in image </li>
    <li>image_zoomout-(Image)    zoom out image </li>
    <li>image_network-(Image)    network image </li>
    <li>image_outext- (Image)    out of extent image </li>
    <li>image_key   - (Image)    key image </li>
    <li>image_checked-(Image)    checked checkbox image </li>
    <li>image_uncheck-(Image)    unchecked checkbox image </li>
    <li>net_color   - (Color)    background color for layers whose network operation is running; default color is (208,208,238) </li>
  </ul>
 */
    public void setParameters(CarteHost host, XmlElement layout) {
	this.host = host;
	// Selection and network colors fall back to the values already set on impl, white and
	// (208,208,238) unless changed earlier.
	impl.selectionColor = XmlUtils.getColor("select_clr", layout, impl.selectionColor);
	// Disabled and failure colors fall back to SystemColor.textInactiveText rather than the gray
	// that impl starts with.
	impl.disabledColor = XmlUtils.getColor("disabled_clr", layout, SystemColor.textInactiveText);
	impl.failureColor = XmlUtils.getColor("err_color", layout, SystemColor.textInactiveText);
	impl.networkColor = XmlUtils.getColor("net_color", layout, impl.networkColor);
	impl.drawSeparator = XmlUtils.getBoolean("separator", layout, false);
	impl.drawSelection = XmlUtils.getBoolean("selection", layout, true);
	impl.compactSingleRend = XmlUtils.getBoolean("compact", layout, false);

	impl.fontBold = XmlUtils.getFont("font_bold", layout, MapUtils.defaultBoldFont);
	impl.fontPlain = XmlUtils.getFont("font_plain", layout, MapUtils.defaultPlainFont);

	impl.imageClock = host.getImage(XmlUtils.getString("image_clock", layout, null));
	impl.imageZoomIn = host.getImage(XmlUtils.getString("image_zoomin", layout, null));
	impl.imageZoomOut = host.getImage(XmlUtils.getString("image_zoomout", layout, null));
	impl.imageNetwork = host.getImage(XmlUtils.getString("image_network", layout, null));
	impl.imageOutExt = host.getImage(XmlUtils.getString("image_outext", layout, null));
	impl.imageKey = host.getImage(XmlUtils.getString("image_key", layout, null));
	impl.imageChecked = host.getImage(XmlUtils.getString("image_checked", layout, null));
	impl.imageUncheck = host.getImage(XmlUtils.getString("image_uncheck", layout, null));

	String sync = XmlUtils.getString("sync_with", layout, null);
	if (sync != null) {
	    // Any run of spaces, commas or semicolons separates ids, so "a, b;;c" yields a, b and c
	    // with no empty tokens.
	    StringTokenizer st = new StringTokenizer(sync, " ,;");
	    while (st.hasMoreTokens()) {
		String tok = st.nextToken();
		// Stored as names here; afterProjectLoaded replaces each name that resolves to a LayerCtl
		// with the component itself.
		impl.sync_with.addElement(tok);
	    }
	}

	// Items are dropped before the new map is set, so mapUpdated does nothing until setLayers
	// builds items for that map.
	clear();
	Carte map = host.getMapByName(layout);
	map.statusListeners.removeElement(this);
	map.statusListeners.addElement(this);
	setMap(map);
    }

    /**
     * called to stop the component
     */
    public void stop() {
	if (impl.map != null)
	    impl.map.statusListeners.removeElement(this);
    }

    public void afterProjectLoaded(boolean bSuccess) {
	// On a failed load the items and the sync list are left as they are.
	if (bSuccess) {
	    Project project = impl.map.getProject();
	    if (project != null) {
		impl.setLayers(project.layers);
		impl.selectItem(project.startLayer);
	    }
	    int c = impl.sync_with.size();
	    for (int i = 0; i < c; i++) {
		if (!(impl.sync_with.elementAt(i) instanceof String)) continue;
		String tok = (String)impl.sync_with.elementAt(i);
		Component cmp = host.findComponent(tok);
		if (cmp instanceof LayerCtl) {
		    // Names that do not resolve to a LayerCtl stay in the list as Strings.
		    impl.sync_with.setElementAt(cmp, i);
		}
	    }
	}
    }

    public void notifyStatus(int code, Object obj) {
	// These codes only re-measure, re-layout and repaint the existing items.
	if (code == 106 ||
	    code == 108 ||
	    code == 109 ||
	    code == 107) {
	    impl.mapUpdated();
	} else if (code == 11 && obj == null || code == -8) {
	    if (impl.items != null) {
		int count = impl.items.length;
		for (int i = 0; i < count; i++) {
		    LayerControlItem lci = impl.items[i];
		    Layer lyr = lci.getLayer();
		    // Only animations of layers with no network activity are stopped; running network
		    // animations keep going.
		    if (!lyr.metadata.networkActivity && lci.animation != null) {
			MultiAnimation.stopAnimation(lci.animation);
			lci.animation = null;
		    }
		}
	    }
	    impl.mapUpdated();
	} else if (code == 111 ||
		   code == 116) {
	    // The active layer id is read before the items are rebuilt so the same layer is selected
	    // again afterwards.
	    String sId = impl.map.getActiveLayer().id;
	    Project project = impl.map.getProject();
	    impl.setLayers(project.layers);
	    impl.selectItem(sId);
	} else if (code == 101 && obj != null && obj instanceof String) {
	    if (impl.sync_with.size() > 0) {
		impl.synchronyzeLegends((String)obj);
	    }
	    impl.mapUpdated();
	} else if (code == 118 && obj != null) {
	    impl.changeLayerVisibility((Object[])obj);
	    if (impl.map != null) {
		impl.map.updateMap();
	    }
	    impl.repaint();
	}
    }



/***************************************************************/

    private final static double ptCoords[] = {
	0., 0.
    };

    private final static double lineCoords[] = {
	-6, -6,
	-2, 6,
	2, -6,
	6, 6,
    };

    private final static double polygonCoords[] = {
	-5, -8,
	-3, -4,
	-8, -1,
	-3, 2,
	-5, 8,
	4,  5,
	8,  8,
	8, -8,
	4, -7
    };

    private final static Shape shpPoint = new Shape(ptCoords);
    private final static Shape shpLine = new Shape(lineCoords);
    private final static Shape shpPolygon = new Shape(polygonCoords);


    
    /**
     * Paints renderer sample
     * @param g Graphics
     * @param rect Rectangle
     * @param rend Renderer
     */
    public static void paintSample(Graphics g, Rectangle rect, Renderer rend) {
	// Symbols are stacked downward; each row is as tall as the larger of the two sampleSize
	// dimensions.
	if (rend instanceof RendererGrad || rend instanceof RendererDef || rend instanceof RendererDot) {
	    Shape shp = null;
	    Color clr = g.getColor();
	    Layer layer = rend.getLayer();
	    Projection prj = new Projection();
	    
	    int count = rend.getSymbolCount();
	    int curY = 0;
	    for (int i = 0; i < count; i++) {
		Symbol sym = rend.getSymbol(i);
		if (sym.legendVisible) {
		    // 1 = point, 2 = line, 3 = polygon
		    int objectType = 1;

		    // Marker symbols are always drawn as points; other symbols take the object type from
		    // the layer.
		    if (!sym.drawMarker) {
			if (layer.isObjectType(-1)) {
			    objectType = layer.legendObjectType;
			} else {
			    objectType = layer.dataStorage.getObjectType();
			}
		    }
		    // A layer's own legend shape replaces the stock shapes, and a positive
		    // legendObjectType overrides the type.
		    if (layer.legendSymbolShape != null) {
			shp = layer.legendSymbolShape;
			if (layer.legendObjectType > 0) {
			    objectType = layer.legendObjectType;
			}
		    } else {
			switch (objectType) {
			case 1:
			    shp = shpPoint;
			    break;
			case 2:
			    shp = shpLine;
			    break;
			case 3:
			    shp = shpPolygon;
			    break;
			default:
			    // An unknown object type stops the whole sample, leaving the rows already drawn.
			    return;
			}
		    }
		    // sampleSize.width sets both the symbol size and the label offset: a 16x20 sample
		    // centers at (x+8, y+10) and its label starts at x+20 with width rect.width-20.
		    int symHeight = sym.sampleSize.width;
		    int totHeight = Math.max(symHeight, sym.sampleSize.height);
		    prj.shift.x = rect.x + symHeight/2;
		    prj.shift.y = rect.y + totHeight/2 + curY;
		    Shape.paintShape(shp, g, prj, sym, objectType);
		    // Restores the caller's color, which paintShape may have changed, before drawing the
		    // label.
		    g.setColor(clr);
		    MapUtils.drawString(g, sym.label, rect.x + symHeight + 4, rect.y + curY, rect.width - symHeight - 4, totHeight, layer.legendWrapText);
		    curY += totHeight;
		}
	    }
	} else if (rend instanceof RendererChart) {
	    RendererChart chart = (RendererChart)rend;
	    chart.paintSampleChart(g,rect);
	} else if (rend instanceof RendererLabel) {
	    int x = rect.x;
	    int y = rect.y;
	    int count = rend.getSymbolCount();

	    int curY = 0;
	    Font prevFont = g.getFont();
	    
	    for (int i = 0; i < count; i++) {
		Symbol sym = rend.getSymbol(i);
		if (!sym.legendVisible) continue;

		if (sym.sampleFont == null)
		    continue;
	        String s = sym.label;
		g.setFont(sym.sampleFont);
		int symHeight = sym.sampleSize.height;
		// The outline is drawn one pixel right and down first, so the fill text lands on top of
		// it.
		if (sym.outline) {
		    g.setColor(sym.outlineColor);
		    g.drawString(s, rect.x + 11, rect.y + symHeight + curY + 1);
		}
		g.setColor(sym.fillColor);
		g.drawString(s, rect.x + 10, rect.y + symHeight + curY);
		curY += symHeight;
	    }
	    // Only the font is restored; the color is left as the last symbol's fill color.
	    g.setFont(prevFont);
	}
    }

}
