/*
 * Draws one map's legend as a column of LayerControlItem entries on a Canvas, and turns mouse
 * presses into selection, visibility and expand actions. The owning LayerCtl scroll pane supplies
 * the map, the layers and status events. setLayers builds the entries, then mapUpdated measures
 * them (updateItemBounds), stacks them (updateItemLocations), resizes the canvas and forces paint
 * to rebuild an off-screen buffer. The static paintLayers path reuses the same measuring and
 * stacking to render a legend into a BufferedImage without any on-screen component. Painting,
 * layout and mouse handling share the items array, the selection index and the repaintNeeded flag.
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

class LayerCtlImpl
    extends Canvas
    implements MouseListener, ComponentListener {

    /**
     * LayerCtl.setParameters assigns these appearance fields from the layout element; the defaults
     * below apply until it runs.
     */
    Color selectionColor = Color.white;
    Color networkColor = new Color(208, 208, 238);
    Color disabledColor = Color.gray;
    Color failureColor = Color.gray;

    boolean drawSeparator = false;
    boolean drawSelection = true;
    boolean compactSingleRend = false;

    Font  fontBold = MapUtils.defaultBoldFont;
    Font  fontPlain = MapUtils.defaultPlainFont;

    Image imageClock = null;
    Image imageZoomIn = null;
    Image imageZoomOut = null;
    Image imageNetwork = null;
    Image imageOutExt = null;
    Image imageKey = null;
    Image imageChecked = null;
    Image imageUncheck = null;

    /**
     * Holds the last rendered legend; paint rebuilds it only when it is null or repaintNeeded was
     * set, and otherwise copies it unchanged.
     */
    private Image backImage = null;
    private boolean repaintNeeded = false;

   
    /**
     * Starts as legend ids (Strings) from setParameters; after a project loads, LayerCtl replaces
     * each id it can resolve with the LayerCtl component itself, so entries can be of either type.
     */
    Vector sync_with = new Vector();
    int legendWidth = 120;

    private static final int minItemHeight = 16;
    private int itemWidth = 24;

    /**
     * Index into items of the highlighted entry, or -1 for none.
     */
    private int selection = -1;
    Dimension minSize = null;

    LayerCtl parentCtl;
    LayerControlItem[] items = null;
    Carte map = null;

    /**
     * Построить контрол рагирования слоев карты
     */
    LayerCtlImpl(LayerCtl parent) {
	parentCtl = parent;
	
	minSize = new Dimension(legendWidth, 10);
	setSize(minSize);
	addMouseListener(this);
	addComponentListener(this);
    }

    /**
     * Paints synchronously onto the component's own Graphics instead of queuing an AWT update;
     * while the component has no Graphics, nothing is drawn.
     */
    public synchronized void repaint() {
        Graphics g = getGraphics();
        if (g != null) {
	    try {
		paint(g);
	    } finally {
		g.dispose();
	    }
	}
    }
    

    public synchronized void paint(Graphics g) {
        if (g == null)
            return;
        // The flag is read and cleared first, so each request causes at most one rebuild of the
        // buffer.
        boolean isRepaint = repaintNeeded;
        repaintNeeded = false;

        // With no items, any existing buffer is still copied; a component with zero width or
        // height returns without drawing.
        if ((backImage == null || isRepaint) && items != null) {
	    Dimension d = getSize();
	    if (d == null || d.width <= 0 || d.height <= 0)
		return;

	    backImage = createImage(d.width, d.height);
	    if (backImage == null)
		return;

	    Graphics drawTo = backImage.getGraphics();
	    try {
		DisplayContextImpl dc = new DisplayContextImpl(map, drawTo, map.getProjection(), map.getLastExtent());
		paintItems(items, dc, selection, true);
	    } finally {
		drawTo.dispose();
	    }
	}

	if (backImage != null)
	    g.drawImage(backImage, 0, 0, null);
    }


    /**
     * Paints all items that have a positive height
     */
    private static void paintItems(LayerControlItem[] items, DisplayContext dc, int selection, boolean hasControls) {
	int itemCount = items.length;

	for(int i=0; i < itemCount; i++ ) {
	    LayerControlItem item = items[i];
	    int height = item.getHeight();
	    if ( height <=0) {
		continue;
	    }
	    item.paint(i == selection, hasControls, dc);
	}
    }

    /**
     * Sends status 118 with the layer's dataset id and current visibility to every linked legend,
     * whose notifyStatus applies it through changeLayerVisibility, then redraws its map and
     * repaints. Legends match layers by dataset id, not by layer id.
     */
    void synchronyzeLegends(String layerId) {
	if (map != null) {
	    Layer l = map.getProject().getLayerById(layerId);
	    if (l != null) {
		Object obj[] = new Object[2];
		obj[0] = l.datasetId;
		obj[1] = new Boolean( l.isVisible());
		int c = sync_with.size();
		for (int i = 0; i < c; i++) {
		    LayerCtl ctl = (LayerCtl)sync_with.elementAt(i);
		    ctl.notifyStatus(118, obj);
		}
	    }
	}
    }

    /**
     * obj[0] is a dataset id String and obj[1] a Boolean; an id with no matching layer is ignored.
     */
    void changeLayerVisibility(Object obj[]) {
	if (map != null) {
	    Layer l = map.getProject().getLayerByDsId((String)obj[0]);
	    if (l != null) {
		l.setVisible((Boolean)obj[1]);
	    }
	}
    }


    void setMap(Carte map) {
	this.map = map;
    }

    void clear(){
	items=null;
    }


    /**
     * Stops the animations of the old entries before they are discarded, then rebuilds the list
     * for this legend and lays it out again.
     */
    void setLayers(Vector layers) {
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
     * A width that is not positive becomes 200. Entries are measured against the Graphics of a 1x1
     * scratch image and then stacked. For example, width 0 with entries 20, 30 and 16 high gives a
     * 210 x 86 image: 200 + 10 wide and 66 + 20 high. A positive height replaces the computed
     * height.
     */
    static BufferedImage paintLayers(Vector layers, DisplayContext dc, Color bgColor, int width, int height) {
	if (width <= 0) {
	    width = 200;
	}
        LayerControlItem[] items = refreshItemList(layers, null);

	int ic = items.length;
	for(int i = 0; i < ic; i++) {
	    items[i].cwidth = width;
	}
	BufferedImage measureImg = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);

	Graphics measureG = measureImg.getGraphics();
	if (measureG != null) {
	    try {
		MyDisplayContext measureDc = new MyDisplayContext(measureG, dc);
		updateItemBounds(items, measureDc);
	    } finally {
		measureG.dispose();
	    }
	}

	Dimension size = updateItemLocations(items, width, height);

	size.width += 10;
	if (height > 0) {
	    size.height = height;
	} else {
	    size.height += 20;
	}

	BufferedImage img = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_ARGB);
	Graphics g = img.getGraphics();
	if (g != null) {
	    try {
		for (int i=0; i < items.length; i++ ) {
		    items[i].backColor = bgColor;
		}
		g.setColor(bgColor);
		g.fillRect(0,0, size.width, size.height);

		// The background is filled before any entry is drawn; no entry is highlighted and no
		// controls are drawn.
		DisplayContextImpl paintDc = new DisplayContextImpl(dc, g, dc.getProjection(), dc.getLastExtent());
		paintItems(items, paintDc, -1, false);
	    } finally {
		g.dispose();
	    }
	}

	return img;
    }





    /**
     * Selects item
     */
    void selectItem(String layerId) {
	if (items == null || layerId == null) {
	    selection = -1;
	    return;
	}

	String sName = parentCtl.getName();
	for (int i = 0; i < items.length; i++) {
	    Layer lyr = items[i].getLayer();
	    // The layer must have this id, belong to the legend named by the parent component, and be
	    // visible in the legend; otherwise selection becomes -1.
	    if (lyr.id.equals(layerId) && lyr.isBelongToLegend(sName) && lyr.legendVisible) {
	        selection=i;
		return;
	    }
	}
	selection = -1;
    
    }

    public Layer getSelected(){
	if (selection >=0 && selection < items.length) {
	    return (items[selection].getLayer());
	}
	return null;
    }

    /**
     * Bounds are measured before locations because stacking uses each entry's height. The
     * selection is then resynced to the map's active layer, and a buffer rebuild is forced.
     * Without a Graphics, measuring is skipped and the previous heights are kept.
     */
    public void mapUpdated() {
        if (items == null)
            return;
        updateItemBounds();
        updateItemLocations();

        Layer lyr = map.getActiveLayer();
        if (lyr != null)
	    selectItem(lyr.id);
    
        repaintNeeded = true;
        repaint();
    }

    private static void updateItemBounds(LayerControlItem[] items, DisplayContext dc) {
        int count = items.length;
        for (int i = 0; i < count; i++) {
	    items[i].updateBounds(dc);
	}
    }

    void updateItemBounds() {
        Graphics g = getGraphics();
        if (g != null) {
	    try {
		DisplayContext dc = new MyDisplayContext(g, map);
		updateItemBounds(items, dc);
	    } finally {
		g.dispose();
	    }
	}
    }

    //-------------------------------------------------------------------------

    private static LayerControlItem[] refreshItemList(Vector layers, LayerCtlImpl instance) {
        // Keeps only the layers that belong to this legend's name; with a null instance (image
        // export) every layer is kept. The result is trimmed to the number kept.
        int count = layers.size();
        LayerControlItem[] kept = new LayerControlItem[count];
	int added = 0;
	String sName = (instance == null)? null: instance.parentCtl.getName();
        for (int i = 0; i < count; i++) {
            Layer lyr = (Layer) layers.elementAt(i);
	    if (sName != null && !lyr.isBelongToLegend(sName)) {
		continue;
	    }

	    LayerControlItem lci = new LayerControlItem(lyr, instance);
	    lci.layerCtl = instance;
	    kept[added++] = lci;
        }
        LayerControlItem[] items = new LayerControlItem[added];
        System.arraycopy(kept, 0, items, 0, added);
	return items;
    }


    /**
     * Places entries top to bottom at x 0, each as wide as the control. For example, heights 16,
     * 40 and 0 give y values 0, 16 and 56, and a returned height of 56.
     */
    private static Dimension updateItemLocations(LayerControlItem[] items, int controlWidth, int controlHeight) {
        int count = items.length;

        int curY = 0;
        for (int i = 0; i < count; i++) {
	    LayerControlItem item = items[i];
	    item.setLocation(0, curY);
	    
	    int h = item.getHeight();
	    curY += h;

	    item.setSize(controlWidth, h);
	}

	return new Dimension(controlWidth, curY);

    }

    /**
     * Width is the parent's size minus its insets. If the stacked height exceeds the visible
     * height, a vertical scrollbar will take room, so the entries are laid out again that much
     * narrower. For example, 150 wide with 2-pixel insets gives 146, and content 300 high in a
     * 100-high view loses the scrollbar width.
     */
    void updateItemLocations() {
	Dimension d = parentCtl.getSize();
	Insets insets = parentCtl.getInsets();
	int w = d.width - insets.left - insets.right;
	
	Dimension resultSize = updateItemLocations(items, w, d.height);
	if ((d.height - insets.top - insets.bottom) < resultSize.height) {
	    w -= parentCtl.getVScrollbarWidth();
	    updateItemLocations(items, w, d.height);
	}

	minSize = new Dimension(w, resultSize.height);
	setSize(w, resultSize.height);
	parentCtl.doLayout();
    }


/***************************************************************/
    public void mouseClicked(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    public void mousePressed(MouseEvent e) {
	if (items == null || items.length == 0) {
            return;
	}
        Point pt = e.getPoint();
	int oldSelection = selection;

        // which item is selected?
	int clickedAt = -1;
	LayerControlItem clicked = null;
	boolean paintNew = false;
	boolean paintAll = false;
	boolean visibilityChanged = false;

	int ptY = pt.y;
	if (ptY >= 0) {
	    int count = items.length;
	    int y = 0;
	    for ( int i = 0; i < count; i++ ) {
		int h = items[i].getHeight();
		y += h;
		// Zero-height entries are skipped, and the point belongs to the first entry whose running
		// bottom lies below it. For example, heights 16, 0, 30 and y = 20 select entry 2 (bottom
		// 46). A point below all entries leaves clickedAt at -1, which clears the selection.
		if (ptY >= y || !(h > 0))
		    continue;
		clickedAt = i;
		clicked = items[i];
		break;
	    }
	}

  
	selection = clickedAt;

	boolean layoutChanged = false;
	Object obj = null;
	Layer lyr = null;
        if (clickedAt >= 0) {
	    paintNew = clickedAt != oldSelection;
	    
	    // Converts to entry-local coordinates for the expand-button and checkbox hit tests.
	    Point clickPt = new Point(pt.x, pt.y - clicked.getBounds().y);
	    layoutChanged = clicked.isExpandButton(clickPt);
	    obj = clicked.getCheckboxObject(clickPt);
	    visibilityChanged = obj != null;
	    if (visibilityChanged) {
		lyr = clicked.getLayer();
		// A layer that controls other layers changes other entries too, so the whole legend is
		// repainted.
		paintAll = (lyr.controlledLayers != null && lyr.controlledLayers.size() > 0);
		paintNew = true;
		if (obj instanceof Layer) {
		    lyr.setVisible( !lyr.isVisible() );
		} else if (obj instanceof Renderer) {
		    Renderer rend = (Renderer)obj;
		    rend.enabled = !rend.enabled;
		    // When the renderer change alters what the entry shows, the map is redrawn and the
		    // entries are measured and stacked again before a full repaint.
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
	    if (clickedAt >= 0) {
		if (oldSelection != clickedAt) {
		    Layer active = map.getActiveLayer();
		    // Changing the active entry while the current active layer has selected records forces
		    // the map to redraw.
		    isRepaint = active != null && MapUtils.isNotEmptyRecs(active.getSelection());
		}
	    }
	    Layer l = null;
	    if (selection >= 0 && selection < items.length) {
		l = items[selection].getLayer();
		// Groups cannot become the active layer; the previous selection is restored.
		if (l instanceof LayerGroup) {
		    l = null;
		    selection = oldSelection;
		}
	    }
	    // With selection drawing on, the clicked layer becomes the active layer (null after a
	    // click below all entries); otherwise message 123 carries the name of the toggled or
	    // clicked layer.
	    if (drawSelection) {
		map.setActiveLayer(l);
	    } else {
		Layer infoLayer = lyr == null? l : lyr;
		if (infoLayer != null) {
		    map.broadcastMessage(123, infoLayer.getName());
		}
	    }
		
	    if (isRepaint || visibilityChanged) {
		map.updateMap();
	    }
	}

	if (paintAll) {
	    repaintNeeded = true;
	    repaint();
	} else {
	    // Without a full repaint, only the new and old entries are redrawn directly on screen;
	    // backImage is left as it was.
	    Graphics g = getGraphics();
	    if (g != null) {
		try {
		    DisplayContextImpl dc = new DisplayContextImpl(map, g, map.getProjection(), map.getLastExtent());
		    if (paintNew && selection >= 0) {
			items[selection].paint(true, true, dc);
		    }
		    if (oldSelection != selection && oldSelection >= 0) {
			items[oldSelection].paint(false, true, dc);
		    }
		} finally {
		    g.dispose();
		}
    
	    }
	}            
    }


    public void mouseReleased(MouseEvent e) {
    }

    
    /**
     * Marks the buffer stale and puts the canvas back at the origin with the size from the last
     * layout, overriding the size the scroll pane assigned.
     */
    public void componentResized(ComponentEvent e) {
	repaintNeeded = true;
	setBounds(0, 0, minSize.width, minSize.height);
    }

    public void componentMoved(ComponentEvent e) {
    }
  
    public void componentShown(ComponentEvent e) {
    }
  
    public void componentHidden(ComponentEvent e) {
    }

}
