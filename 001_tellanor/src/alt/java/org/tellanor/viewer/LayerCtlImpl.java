/*
 * Canvas that lays out and paints one LayerControlItem per layer, tracks the selected row, and
 * turns mouse presses into selection, visibility, renderer and expand/collapse changes on the map.
 * Items are built by refreshItemList, measured by updateItemBounds through a display context,
 * stacked top to bottom by updateItemLocations and painted by paintItems; mapUpdated runs these in
 * that order and then repaints. The same static steps, with no canvas instance, back paintLayers,
 * which renders a legend into an offscreen image. Visibility changes can be forwarded to other
 * LayerCtl instances named in sync_with.
 */
package org.tellanor.viewer;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.util.Vector;

import org.tellanor.map.Carte;
import org.tellanor.map.DisplayContext;
import org.tellanor.map.DisplayContextImpl;
import org.tellanor.map.Layer;
import org.tellanor.map.LayerGroup;
import org.tellanor.map.MapUtils;
import org.tellanor.map.Renderer;
import org.tellanor.tm.MultiAnimation;

/**
 * This class represents layer list or layers tree and may be used as control to
 * display that list/tree. That control allows also to hide/show layers,
 * selecting active layer.
 */
class LayerCtlImpl extends Canvas implements MouseListener, ComponentListener {

	Color selectionColor = Color.white;
	Color networkColor = new Color(208, 208, 238);
	//paint image when network activity is performed

	Color disabledColor = Color.gray;
	//global color to disable foreground
	Color failureColor = Color.gray;
	//paint image when layer with network activity is unaccessible

	boolean drawSeparator = false;
	boolean drawSelection = true;

	boolean compactSingleRend = false;

	Font fontBold = MapUtils.defaultBoldFont;
	Font fontPlain = MapUtils.defaultPlainFont;

	Image imageClock = null;
	Image imageZoomIn = null;
	Image imageZoomOut = null;
	Image imageNetwork = null;
	Image imageOutExt = null;

	Image imageKey = null;

	Vector sync_with = new Vector();
	//names of, or refs to, LayerCtl that this control should be synchronized with

	int legendWidth = 120; //simply default: total width of controls
	private static final int minItemHeight = 16;
	private int itemWidth = 24;

	/**
	 * Index into items of the highlighted row, or -1 for none.
	 */
	private int selection = -1;

	/**
	 * Size that componentResized forces the canvas back to; updateItemLocations sets it after each
	 * layout.
	 */
	Dimension minSize = null;
	LayerCtl parentCtl;

	/**
	 * Rows in display order; null until setLayers and again after clear, which makes paint return
	 * at once.
	 */
	LayerControlItem[] items = null;
	Carte map = null;

	LayerCtlImpl(LayerCtl parent) {
		parentCtl = parent;
		minSize = new Dimension(legendWidth, 10);

		setSize(minSize);

		addMouseListener(this);

	}

	/**
	 * Paints directly on the component's current graphics instead of queuing an update, and does
	 * nothing while getGraphics returns null, as it does before the canvas is displayable.
	 */
	public synchronized void repaint() {
		Graphics g = getGraphics();
		if (g != null)
			try {
				paint(g);
			} finally {
				g.dispose();
			}

	}

	public synchronized void paint(Graphics g) {
		if (g == null || items == null)
			return;

		Dimension d = getSize();
		if (d == null || d.width <= 0 || d.height <= 0)
			return;

		Image img = createImage(d.width, d.height);
		if (img == null)
			return;

		// Items are drawn with the map's projection and last extent, so map must be set whenever
		// items exist.
		DisplayContextImpl dc = new DisplayContextImpl(map, g, map
				.getProjection(), map.getLastExtent());

		paintItems(items, dc, selection, true);
	}

	/**
	 * Rows of zero height are skipped; only the row at index selection is painted as selected, and
	 * -1 highlights none.
	 */
	private static void paintItems(LayerControlItem[] items, DisplayContext dc,
			int selection, boolean hasControls) {
		int itemCount = items.length;
		int height;
		for (int i = 0; i < itemCount; i++) {
			LayerControlItem item = items[i];
			height = item.getHeight();

			if (height > 0)
				item.paint(i == selection, hasControls, dc);
		}
	}

	/**
	 * Sends the layer's dataset id and current visibility as status 118 to each resolved LayerCtl;
	 * the receivers look their layer up by dataset id, not by layer id.
	 */
	void synchronyzeLegends(String layerId) {
		if(map != null) {
			Layer l = map.getProject().getLayerById(layerId);
			if(l != null) {
				Object obj[] = new Object[2];
				obj[0] = l.datasetId;
				obj[1] = new Boolean(l.isVisible());
				
				for (int c = sync_with.size(), i = 0; i < c; i++) {
					// names that matched no LayerCtl stay as strings
					Object ctl = sync_with.elementAt(i);
					if (ctl instanceof LayerCtl)
						((LayerCtl) ctl).notifyStatus(118, obj);
				}
			}
		}
	}
	
	/**
	 * obj[0] must be a dataset id String and obj[1] a Boolean; an id with no matching layer is
	 * ignored.
	 */
	void changeLayerVisibility(Object[] obj){
		if(map == null)
			return;
		Layer l = map.getProject().getLayerByDsId((String)obj[0]);
		if(l != null)
			l.setVisible(((Boolean)obj[1]).booleanValue());
	}
	
	void setMap(Carte map) {
		this.map = map;
	}

	void clear() {
		items = null;
	}

	void setLayers(Vector layers) {
		// Stops the animations of the items being replaced before building new ones, then relays
		// out and repaints through mapUpdated.
		if (items != null) {
			int count = items.length;
			for (int i = 0; i < count; i++) {
				LayerControlItem lci = items[i];
				if (lci.animation != null) {
					MultiAnimation.stopAnimation(lci.animation);
					lci.animation = null;
				}
			}

		}
		items = refreshItemList(layers, this);

		mapUpdated();
	}

	public int getWidth() {
		Dimension dim = getSize();
		return dim.width;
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
	static BufferedImage paintLayers(Vector layers, DisplayContext dc, Color bgColor,
			int width, int height) {

		// Width defaults to 200 when not positive. Items get no owning canvas, so every layer is
		// included whatever legend it belongs to.
		if (width <= 0)
			width = 200;

		LayerControlItem[] items = refreshItemList(layers, null);

		int count = items.length;
		for (int i = 0; i < count; i++)
			items[i].cwidth = width;

		Graphics g;

		// A 1x1 image only supplies a Graphics for measuring the items; its pixels are never used.
		BufferedImage probeImg = new BufferedImage(1,1,BufferedImage.TYPE_INT_ARGB);

		g = probeImg.getGraphics();

		if (g != null) {
			try {
				MyDisplayContext probeDc = new MyDisplayContext(g, dc);
				updateItemBounds(items, probeDc);
				
			} finally {
				g.dispose();
			}
		}

		// The image is 10 pixels wider than the items and, unless a height is given, 20 pixels
		// taller; width 0 with item heights 16 and 30 gives a 210x66 image.
		Dimension size = updateItemLocations(items, width, height);
		size.width += 10;
		if (height > 0)
			size.height = height;
		else
			size.height += 20;

		BufferedImage img = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_ARGB);

		g =  img.getGraphics();
		if (g != null) {
			try {
				// Items take the background color before painting, and the whole image is filled
				// with it first.
				for (int i = 0; i < items.length; i++)
					items[i].backColor = bgColor;
				g.setColor(bgColor);
				g.fillRect(0, 0, size.width, size.height);


				DisplayContextImpl paintDc = new DisplayContextImpl(dc, g, dc
						.getProjection(), dc.getLastExtent());

				// Passing -1 and false paints no selection highlight and no controls.
				paintItems(items, paintDc, -1, false);
			} finally {
				g.dispose();
			}
		}

		return img;
	}

	void selectItem(String layerId) {
		// Selects the first row whose layer has this id, belongs to the legend named after the
		// parent LayerCtl and is legend-visible; a null id, no items or no match sets -1.
		if (items != null && layerId != null) {
			String sName = parentCtl.getName();
			
			for (int i = 0; i < items.length; i++) {
				Layer lyr = items[i].getLayer();
				if (lyr.id.equals(layerId) && lyr.isBelongToLegend(sName) && lyr.legendVisible) {
					selection = i;
					return;
				}
			}
		}
		selection = -1;
	}
	
	public Layer getSelected(){
		// Returns null when the selection is -1 or out of range.
		if (selection >= 0 && selection < items.length)
			return items[selection].getLayer();
		return null;
	}

	public void mapUpdated() {
		if (items == null)
			return;

		// Bounds must be measured before locations are stacked from the item heights; the
		// selection then follows the map's active layer and stays unchanged when there is none.
		updateItemBounds();
		updateItemLocations();
		
		Layer lyr = map.getActiveLayer();
		
		if(lyr != null)
			selectItem(lyr.id);
		
		repaint();
	}

	private static void updateItemBounds(LayerControlItem[] items, DisplayContext dc) {
		int count = items.length;
		for (int i = 0; i < count; i++) {
			LayerControlItem lci = items[i];
			lci.updateBounds(dc);
		}
	}

	void updateItemBounds() {
		// When the canvas has no graphics yet, item bounds are left as they were.
		Graphics g = getGraphics();
		if (g != null) {
			try {
				MyDisplayContext dc = new MyDisplayContext(g, map);
				updateItemBounds(items, dc);
			} finally {
				g.dispose();
			}
		}
	}

	/**
	 * With an instance, keeps only layers belonging to the legend named after its parent LayerCtl;
	 * with null, keeps all. Kept items are copied, in their original order, into an array of
	 * exactly that length.
	 */
	private static LayerControlItem[] refreshItemList(Vector layers, LayerCtlImpl instance) {

		int count = layers.size();
		int added = 0;
		
		LayerControlItem[] kept = new LayerControlItem[count];
		String sName = (instance == null) ? null : instance.parentCtl.getName();

		for (int i = 0; i < count; i++) {
			Layer lyr = (Layer) layers.elementAt(i);
			if (sName == null || lyr.isBelongToLegend(sName)) {
				LayerControlItem lci = new LayerControlItem(lyr, instance);
				lci.layerCtl = instance;
				kept[added++] = lci;
			}
		}

		LayerControlItem[] items = new LayerControlItem[added];
		System.arraycopy(kept, 0, items, 0, added);

		return items;

	}

	/**
	 * Places items at x=0 one below another with the given width and their own heights, returning
	 * that width and the summed height.
	 */
	private static Dimension updateItemLocations(LayerControlItem[] items,
			int controlWidth, int controlHeight) {

		int count = items.length;
		int curY = 0, h;

		for (int i = 0; i < count; i++) {
			LayerControlItem item = items[i];
			item.setLocation(0, curY);
			h = item.getHeight();
			curY += h;
			item.setSize(controlWidth, h);
		}

		return new Dimension(controlWidth, curY);
	}

	/**
	 * Fits items to the pane's inner width; if their total height exceeds the inner height, the
	 * width is reduced by the vertical scrollbar width and the items are laid out again. A 200x100
	 * pane with insets of 2 and items totalling 150 gives 196, then 196 minus the scrollbar width.
	 */
	void updateItemLocations() {
		Dimension d = parentCtl.getSize();
		Insets insets = parentCtl.getInsets();

		int w = (d.width - insets.left - insets.right);

		Dimension resultSize = updateItemLocations(items, w, d.height);

		if ((d.height - insets.top - insets.bottom) < resultSize.height) {//vscrollbar is present
			w -= parentCtl.getVScrollbarWidth();//update legend item widths
			updateItemLocations(items, w, d.height);
		}

		minSize = new Dimension(w, resultSize.height);
		setSize(w, resultSize.height);

		parentCtl.doLayout();
	}

	public void mouseClicked(MouseEvent e) {
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	/**
	 * The clicked row is found by summing item heights from the top, skipping zero-height rows;
	 * with heights 16, 0, 20 a click at y=25 picks index 2, and a click below the last row or at
	 * negative y selects none.
	 */
	public void mousePressed(MouseEvent e) {

		if (items == null || items.length == 0)
			return;

		Point pt = e.getPoint();
		int oldSelection = selection;
		int clickedAt = -1;
		LayerControlItem clicked = null;

		int h;
		int count;
		int ptY = pt.y;
		int y;

		if (ptY >= 0) {

			//search for selected item
			y = 0;
			count = items.length;
			for (int i = 0; i < count; i++) {
				h = items[i].getHeight();
				y += h;
				if (ptY < y && h > 0) {
					//select it
					clickedAt = i;
					clicked = items[i];
					break;
				}
			}

		}

		boolean paintNew = false;
		boolean paintAll = false;
		boolean visibilityChanged = false;

		selection = clickedAt;

		Layer lyr = null;

		if (clickedAt >= 0) {

			paintNew = (clickedAt != oldSelection);
			// Converts the point into the item's own coordinates before hit-testing the expand
			// button and checkboxes.
			Point clickPt = new Point(pt.x, pt.y - clicked.getBounds().y);
			boolean layoutChanged = clicked.isExpandButton(clickPt);

			Object obj = clicked.getCheckboxObject(clickPt);

			visibilityChanged = (obj != null);

			// A checkbox hit toggles either the layer's visibility or one renderer's enabled flag;
			// a layer with controlledLayers forces a full repaint.
			if (visibilityChanged) {

				lyr = clicked.getLayer();

				paintAll = (lyr.controlledLayers != null && lyr.controlledLayers
						.size() > 0);
				
				paintNew = true;

				if (obj instanceof Layer)
					lyr.setVisible(!lyr.isVisible());
				else if (obj instanceof Renderer) {
					Renderer rend = (Renderer) obj;
					rend.enabled = !rend.enabled;

					// For a renderer the item reports as not painted, the map is redrawn and the
					// legend relaid out and fully repainted.
					if (clicked.isNotPaintedRenderer(rend)) {
						map.updateMap();
						updateItemBounds();
						updateItemLocations();
						paintAll = true;
						paintNew = false;
					}
				}
			} else if (layoutChanged) {
				clicked.expandClicked();

				updateItemBounds();
				updateItemLocations();

				paintAll = true;
			}
		}

		if (map != null) {

			boolean isRepaint = false;

			// A new selection redraws the map only when the currently active layer has selected
			// records.
			if (clickedAt >= 0 && oldSelection != clickedAt && map.getActiveLayer() != null)
				isRepaint = MapUtils.isNotEmptyRecs(map.getActiveLayer()
						.getSelection());

			Layer l = null;

			if (selection >= 0 && selection < items.length) {
				l = items[selection].getLayer();
				// Groups cannot become active: clicking one restores the previous selection and
				// passes null as the active layer.
				if (l instanceof LayerGroup) {
					l = null;
					selection = oldSelection;
				}
			}

			// With drawSelection off, clicks never change the map's active layer.
			if (drawSelection)
				map.setActiveLayer(l);

			if (isRepaint || visibilityChanged)
				map.updateMap();
		}

		if (paintAll)
			repaint();
		else {
			// Without a full repaint, only the newly selected row and the previously selected row
			// are redrawn.
			Graphics g = getGraphics();
			if (g != null) {
				try {
				
					DisplayContextImpl dc = new DisplayContextImpl(map, g, map.getProjection(), map.getLastExtent());
				
					if (paintNew && selection >= 0)
						items[selection].paint(true, true, dc);

					if (oldSelection != selection && oldSelection >= 0)
						items[oldSelection].paint(false, true, dc);
				
				} finally {
					g.dispose();
				}
			}
		}
	}

	public void mouseReleased(MouseEvent e) {
	}

	public void componentResized(ComponentEvent e) {
		// Pins the canvas at the origin with the size last computed by updateItemLocations.
		setBounds(0, 0, minSize.width, minSize.height);
	}

	public void componentMoved(ComponentEvent e) {
	}

	public void componentShown(ComponentEvent e) {
	}

	public void componentHidden(ComponentEvent e) {
	}

}
