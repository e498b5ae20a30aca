/*
 * Wraps a legend canvas (LayerCtlImpl) in an AWT ScrollPane and acts as the listener the host and
 * map talk to. setParameters reads colors, flags, fonts, icon images and sync targets from the
 * layout XML, registers this object as a status listener of the host's map, and hands that map to
 * the canvas. afterProjectLoaded then fills the canvas from the project's layers and replaces
 * sync_with names with LayerCtl references, so it needs setParameters to have run first.
 * notifyStatus turns map status codes into refreshes, list rebuilds or visibility changes. The
 * static paintSample draws one renderer's symbols and labels for a legend entry.
 */
package org.tellanor.viewer;

import java.awt.Color;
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
 * This class represents list of layers in a certain project.
 */
public class LayerCtl extends ScrollPane implements CarteHostListener,
		StatusListener {

	/**
	 * Host given to setParameters; afterProjectLoaded uses it to resolve sync_with names into
	 * components.
	 */
	private CarteHost host;
	/**
	 * Canvas holding all legend state; most methods here forward to it, and setParameters writes
	 * its fields directly.
	 */
	private LayerCtlImpl impl = new LayerCtlImpl(this);

	/**
	 * The canvas is the pane's single child, so a legend taller than the pane scrolls.
	 */
	LayerCtl() {
		add(impl);
	}

	/**
	 * Calculates preferred size for this component.
	 * @return preferred size.
	 */
	private Dimension minSize() {
		// Adds the pane's insets to the canvas's preferred size, giving the outer size needed to
		// show the canvas unclipped.
		Insets insets = getInsets();
		Dimension d = new Dimension(impl.getPreferredSize());
		getVScrollbarWidth();
		d.width += insets.right + insets.left;
		d.height += insets.top + insets.bottom;
		return d;
	}

	void setLayers(Vector layers) {
		impl.setLayers(layers);

	}

	void setMap(Carte map) {
		impl.setMap(map);
	}

	void setWidth(int width) {
		// Only the stored width and the minimum size (that width by 10) change here; the canvas is
		// not resized.
		impl.legendWidth = width;
		impl.minSize = new Dimension(impl.legendWidth, 10);
	}

	void clear() {
		impl.clear();
	}

	void selectItem(String layerId) {
		impl.selectItem(layerId);
	}
	
	Layer getSelected(){
		return impl.getSelected();
	}

	/**
	 * Paints legend for specified vector of layers onto given image of given
	 * size.
	 * 
	 * @param layers
	 *            vector of layers to display.
	 * @param dc
	 *            display context.
	 * @param bgColor
	 *            background color.
	 * @param width
	 *            optional width of image.
	 * @param height
	 *            optional image height.
	 */
	public static BufferedImage paintLayers(Vector layers, DisplayContext dc,
			Color bgColor, int width, int height) {
		return LayerCtlImpl.paintLayers(layers, dc, bgColor, width, height);
	}

	// implementations of CarteHostListener and StatusListener

	/**
	 * Sets parameters for control.
	 * 
	 * @param host
	 *            reference to participating host.
	 * @param layout
	 *            parameters xml.
	 */
	public void setParameters(CarteHost host, XmlElement layout) {
		this.host = host;
		// Each lookup falls back to the value already in the canvas, or to a system or library
		// default, when the layout lacks the key.
		impl.selectionColor = XmlUtils.getColor("select_clr", layout,
				impl.selectionColor);
		impl.disabledColor = XmlUtils.getColor("disabled_clr", layout,
				SystemColor.textInactiveText);
		impl.failureColor = XmlUtils.getColor("err_color", layout,
				SystemColor.textInactiveText);
		impl.networkColor = XmlUtils.getColor("net_color", layout,
				impl.networkColor);

		impl.drawSeparator = XmlUtils.getBoolean("separator", layout, false);
		impl.drawSelection = XmlUtils.getBoolean("selection", layout, true);
		impl.compactSingleRend = XmlUtils.getBoolean("compact", layout, false);
		impl.fontBold = XmlUtils.getFont("font_bold", layout,
				MapUtils.defaultBoldFont);
		impl.fontPlain = XmlUtils.getFont("font_plain", layout,
				MapUtils.defaultPlainFont);

		// When an image key is missing, the name passed to host.getImage is null.
		impl.imageClock = host.getImage(XmlUtils.getString("image_clock",
				layout, null));
		impl.imageZoomIn = host.getImage(XmlUtils.getString("image_zoomin",
				layout, null));
		impl.imageZoomOut = host.getImage(XmlUtils.getString("image_zoomout",
				layout, null));

		impl.imageNetwork = host.getImage(XmlUtils.getString("image_network",
				layout, null));
		impl.imageOutExt = host.getImage(XmlUtils.getString("image_outext",
				layout, null));
		impl.imageKey = host.getImage(XmlUtils.getString("image_key", layout,
				null));

		// Names are split on spaces, commas and semicolons, so "a, b;c" adds "a", "b" and "c";
		// they are appended to whatever sync_with already holds.
		String sync = XmlUtils.getString("sync_with", layout, null);

		if (sync != null) {
			StringTokenizer st = new StringTokenizer(sync, " ,;");
			while (st.hasMoreTokens()) {
				String tok = st.nextToken();
				impl.sync_with.addElement(tok);
			}
		}

		// Detaches from the previous map before clearing, so this control stops receiving that
		// map's status.
		if (impl.map != null)
			impl.map.statusListeners.removeElement(this);
		clear();
		Carte map = host.getMapByName(layout);
		// Removing before adding means repeated calls do not add a second registration on the same
		// map.
		map.statusListeners.removeElement(this);
		map.statusListeners.addElement(this);

		setMap(map);
	}

	/**
	 * Signals that component is being removed for any reason.
	 */
	public void stop() {
		if (impl.map != null)
			impl.map.statusListeners.removeElement(this);
	}

	/**
	 * Signals that project for a map to which this control is connected was
	 * loaded during startup.
	 * 
	 * @param bSuccess
	 *            true if project loaded successfully and false otherwise.
	 */
	public void afterProjectLoaded(boolean bSuccess) {
		// On a failed load the item list is left as it is.
		if (bSuccess) {
			Project project = impl.map.getProject();
			if (project != null) {
				impl.setLayers(project.layers);
				impl.selectItem(project.startLayer);
			}

			// Replaces each name with the LayerCtl the host finds under it; names that match
			// nothing or a different component type stay as strings, which synchronyzeLegends
			// skips.
			for (int c = impl.sync_with.size(), i = 0; i < c; i++) {
				String tok = (String)impl.sync_with.elementAt(i);
				java.awt.Component cmp = host.findComponent(tok);
				if(cmp instanceof LayerCtl)
					impl.sync_with.setElementAt(cmp, i);
			}
		}
	}

	/**
	 * Posts a certain status to this control. This is part of
	 * StatusListener interface.
	 * 
	 * @param code
	 *            status code.
	 * @param obj
	 *            optional status object.
	 */
	public void notifyStatus(int code, Object obj) {
		switch (code) {
		case 10:
		case 11:
			// Codes 10 and 11 stop here when obj is null; with an object they fall through into
			// the shared refresh below.
			if (obj == null)
				break;
		case 106:
		case -8:
		case 108:
		case 109:
		case 107:

			// Only for codes 11 and -8, animations are stopped on items whose layer reports no
			// network activity, before the layout refresh and repaint.
			if ((code == 11 || code == -8)
					&& impl.items != null) {
				int count = impl.items.length;
				for (int i = 0; i < count; i++) {
					LayerControlItem lci = impl.items[i];
					Layer lyr = lci.getLayer();
					if (!lyr.metadata.networkActivity
							&& lci.animation != null) {
						MultiAnimation.stopAnimation(lci.animation);
						lci.animation = null;
					}
				}

			}
			impl.mapUpdated();
			break;

		case 101:
			// A String obj is a layer id; its dataset id and visibility are pushed to the
			// synchronised controls, which receive them as code 118, before this control
			// refreshes.
			if (obj != null && obj instanceof String) {
				if (impl.sync_with.size() > 0)//sync other controls is required
					impl.synchronyzeLegends((String) obj);
				
				impl.mapUpdated();
			}
			break;
			
		case 118:
			// obj must be the {datasetId, Boolean} array built by synchronyzeLegends; the matching
			// layer is updated, the map redrawn and the legend repainted.
			if (obj != null) {
				impl.changeLayerVisibility((Object[])obj);
				if (impl.map != null)
					impl.map.updateMap();

				impl.repaint();
 			}
			break;
				
		case 111:
		case 116:
			// Rebuilds the items from the project's layer list while keeping the active layer
			// selected by its id; impl.map and its active layer must be set.
			String sId = impl.map.getActiveLayer().id;
			Project project = impl.map.getProject();
			impl.setLayers(project.layers);
			impl.selectItem(sId);
			break;

		}

	}

	// sample shapes used to paint legend symbols
	private static final double[] ptCoords = { 0.0, 0.0 };

	/**
	 * Sample geometry in pixel offsets around the origin: a four-point zigzag line and a
	 * nine-vertex polygon, both within -8..8; paintSample moves them to each symbol's centre
	 * through a Projection shift.
	 */
	private static final double[] lineCoords = { -6.0, -6.0, -2.0, 6.0, 2.0,
			-6.0, 6.0, 6.0 };

	private static final double[] polygonCoords = { -5.0, -8.0, -3.0, -4.0,
			-8.0, -1.0, -3.0, 2.0, -5.0, 8.0, 4.0, 5.0, 8.0, 8.0, 8.0, -8.0,
			4.0, -7.0 };

	private static final Shape shpPoint = new Shape(ptCoords);
	private static final Shape shpLine = new Shape(lineCoords);
	private static final Shape shpPolygon = new Shape(polygonCoords);

	/**
	 * Paints sample of renderer onto given graphics context in specified
	 * rectangle.
	 * 
	 * @param g
	 *            graphics context to paint onto.
	 * @param rect
	 *            rectangle to fill.
	 * @param rend
	 *            renderer that sample should be painted.
	 */
	public static void paintSample(Graphics g, Rectangle rect, Renderer rend) {

		// Symbol-based renderers stack one row per legend-visible symbol, the sample shape on the
		// left and its label to the right.
		if (rend instanceof RendererGrad || rend instanceof RendererDef
				|| (rend instanceof RendererDot)) {

			Shape shp = null;
			Color clr = g.getColor();
			Projection prj = new Projection();

			int count = rend.getSymbolCount();
			int totHeight;
			int symHeight;
			int curY = 0;

			for (int i = 0; i < count; i++) {
				Symbol sym = rend.getSymbol(i);

				if (!sym.legendVisible)
					continue;

				// Marker symbols draw as points; otherwise the layer's objectType is used, falling
				// back to legendObjectType when objectType is below 1.
				int objectType = 1;

				if (!sym.drawMarker)//no point symbols
					objectType = (rend.layer.objectType < 1) ? rend.layer.legendObjectType
							: rend.layer.objectType;

				// A layer's own legend shape overrides the built-in samples, and a positive
				// legendObjectType then overrides the type chosen above.
				if (rend.layer.legendSymbolShape != null) {
					shp = rend.layer.legendSymbolShape;
					if (rend.layer.legendObjectType > 0)
						objectType = rend.layer.legendObjectType;
				} else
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
						// An unknown object type ends the whole sample at this symbol, so later
						// symbols are not painted.
						return;
					}

				// Row height is the larger of sample width and height, and the shape is centred in
				// a square of the sample width; a 12x20 sample centres the shape at x+6, y+10,
				// puts the label at x+16 with width rect.width-16, then moves down 20.
				symHeight = sym.sampleSize.width;
				totHeight = Math.max(symHeight, sym.sampleSize.height);

				prj.shift.x = rect.x + symHeight/2;
				prj.shift.y = rect.y + totHeight/2 + curY;

				Shape.paintShape(shp, g, prj, sym, objectType);
				// Restores the color saved before the loop, so each label is drawn in the caller's
				// color.
				g.setColor(clr);

				MapUtils.drawString(g, sym.label, rect.x + symHeight + 4, rect.y + curY, rect.width
						- symHeight - 4, totHeight, rend.layer.legendWrapText);
				
				
				curY+=totHeight;

			}

			return;
		}

		if (rend instanceof RendererChart) {
			RendererChart chart = (RendererChart) rend;
			// Chart renderers paint their own sample into the rectangle.
			chart.paintSample(g, rect);
		} else if (rend instanceof RendererLabel) {
			// Label renderers draw each label in its sample font, with the baseline at the running
			// offset plus the sample height; symbols without a sample font are skipped.
			int x = rect.x;
			int y = rect.y;
			
			int count = rend.getSymbolCount();

			int symHeight;
			int curY = 0;
	
			Font prevFont = g.getFont();
		
			
			for (int i = 0; i < count; i++) {
				Symbol sym = rend.getSymbol(i);

				if (!sym.legendVisible)
					continue;
				
				if (sym.sampleFont == null)
					continue;
					
				String s = sym.label;
				g.setFont(sym.sampleFont);
				symHeight = sym.sampleSize.height;

				if (sym.outline) {
					// The outline is the same text drawn one pixel right and down in the outline
					// color, under the fill-colored text.
					g.setColor(sym.outlineColor);
					g.drawString(s, rect.x + 11, rect.y + symHeight + curY + 1);
				}
				g.setColor(sym.fillColor);
				g.drawString(s, rect.x + 10, rect.y + symHeight + curY);
				
				curY += symHeight;
				
			}
			
			// Restores the font that the per-symbol setFont calls replaced.
			g.setFont(prevFont);

		} else
			return;

	}

}
