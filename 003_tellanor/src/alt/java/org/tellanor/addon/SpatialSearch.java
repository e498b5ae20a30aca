/*
 * A map add-on that lets the user draw a point, circle, polygon or rectangle on a Carte, or click
 * inside a polygon layer, and then selects the records of one or more layers that lie inside or
 * cross that area. setParameters reads the XML settings and registers for status events.
 * afterProjectLoaded wires the host buttons and the form's checkboxes and registers for map
 * events. The mouse handlers collect the shape into fpFirst, fpLast and coords, drawing XOR rubber
 * bands while drawInProgress is set. updateSelection then calls search, which calls searchInLayer
 * for each chosen layer. hide copies the form's choices into selType, lookAt and searchInside, so
 * the form's settings take effect when it closes.
 */
package org.tellanor.addon;

import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import org.tellanor.map.Carte;
import org.tellanor.map.CarteHost;
import org.tellanor.map.CarteHostListener;
import org.tellanor.map.CarteListener;
import org.tellanor.map.FloatPoint;
import org.tellanor.map.FloatRectangle;
import org.tellanor.map.Layer;
import org.tellanor.map.MapUtils;
import org.tellanor.map.Projection;
import org.tellanor.map.Record;
import org.tellanor.map.Shape;
import org.tellanor.map.StatusListener;
import org.tellanor.map.Symbol;
import org.tellanor.util.Log;
import org.tellanor.util.Strings;
import org.tellanor.util.XmlElement;
import org.tellanor.util.XmlUtils;
import org.tellanor.viewer.FrameAlign;
import org.tellanor.viewer.ImageButton;

public class SpatialSearch extends FrameAlign implements
        ActionListener,
        CarteListener, CarteHostListener, StatusListener {

    /**
     * Tool code given to carte.setTool when the tool is activated; the press, move and after-draw
     * handlers act only while carte.getTool() returns this value.
     */
    private static byte TOOL_SEARCH_IN_FIGURE = 52; /* hardcoded */
    //Constants....
    private final static double EPS = 0.001;
    //Additional components names....
    private static final String BTN_CFG = "config_button"; //additional (SpatialSearch) param match
    private static final String BTN_ACTIVATE = "activate_button"; //additional (SpatialSearch) param match
    /**
     * XML keys that set the starting search area and layer scope in setParameters; searchbylayer
     * and searchinlayer override the plain searchin and search keys because they are read later.
     */
    private static final String SEARCH_BY_LAYER = "searchbylayer"; //additional (SpatialSearch) param match
    private static final String SEARCH_IN = "searchin"; //additional (SpatialSearch) param match
    private static final String SI_POINT = "point"; //additional (SpatialSearch) param value match
    private static final String SI_CIRCLE = "circle"; //additional (SpatialSearch) param value match
    private static final String SI_POLYGON = "polygon";
    private static final String SI_RECT = "rect";
    private static final String SEARCH_INSIDE = "inside";
    private static final String SEARCH = "search";
    private static final String SRH_ALL = "all";
    private static final String SRH_ACTIVE = "active";
    private static final String SEARCH_IN_LAYER = "searchinlayer";
    //Form's elements
    private static final String BTN_CLOSE = "btn_close";
    /**
     * Names of the form's checkboxes and choices, looked up with MapUtils.findComp in
     * afterProjectLoaded and compared case-insensitively in hide and setSelectedCheckBox_.
     */
    private static final String CBX_POINT = "cbx_point";
    private static final String CBX_CIRCLE = "cbx_circle";
    private static final String CBX_RECT = "cbx_rect";
    private static final String CBX_POLYGON = "cbx_polygon";
    private static final String CBX_LINE = "cbx_line";
    private static final String CBX_PLG_LAYER = "cbx_plglayer";
    private static final String CHC_PLG_LAYER = "chc_plglayer";
    private static final String CBX_INSIDE = "cbx_inside";
    private static final String CBX_INTERSECT = "cbx_intersect";
    private static final String CBX_ACTIVELAYER = "cbx_activelayer";
    private static final String CBX_SELECTEDLAYER = "cbx_selectedlayer";
    private static final String CHC_SELECTEDLAYER = "chc_selectedlayer";
    private static final String CBX_ALLLAYERS = "cbx_alllayers";
    //Selection types
    private static final int ST_CIRCLE_ID = 0;
    /**
     * Selection-type ids kept in selType; setSelectedCheckBox_ and hide map each id to exactly one
     * CBX_ name and back.
     */
    private static final int ST_POLYGON_ID = 1;
    private static final int ST_LINE_ID = 2;
    private static final int ST_LAYER_ID = 3;
    private static final int ST_POINT_ID = 4;
    private static final int ST_RECT_ID = 5;
    /**
     * Layer scopes kept in lookAt and dispatched in search(); the predefined scope is only reached
     * through the searchinlayer XML key, never through the form.
     */
    private static final int LA_ACTIVE_LAYER = 0;
    private static final int LA_SELECTED_LAYER = 1;
    private static final int LA_ALL_LAYER = 2;
    private static final int LA_PREDEFINED_LAYER = 3;

    // ******* Toolbar ***************
    private Carte carte = null;
    /**
     * carte is assigned in setParameters, and most methods use it without a null check, so a map
     * must have been found there before any other entry point runs.
     */
    private CarteHost carteHost = null;
    /* Form's elements */
    private CheckboxGroup cbgSelType = null, cbgLocType = null, cbgLayers = null;
    /**
     * Component names of the host's configure and activate buttons, with defaults applied in
     * setParameters; actionPerformed dispatches on them.
     */
    private String configButtonName = null, activateButtonName = null;
    private ImageButton btnActivate = null;
    private Choice chcPlgLayers = null, chcLayers = null;
    private WindowEventHandler wind_handler = null;
    /**
     * Ensures that position and size are set only on the first show, so a user's later move is not
     * undone.
     */
    private boolean boundsAreSet = false;
    private byte currentTool = 0;
    /**
     * True while a circle or rectangle drag, or a polygon collection, is under way; while it is
     * set the public getters report no shape, and show and setSelectionType do nothing.
     */
    private boolean drawInProgress = false;
    /**
     * From "remainselection"; when true the finished shape stays painted, and when false it is
     * cleared after each search attempt and on every status event.
     */
    private boolean remainSelection = true;
    /**
     * From "allowsearch"; when false, updateSelection only repaints or clears and never queries
     * layers.
     */
    private boolean performSearch = false;
    /**
     * Set when the activate button is missing after project load; show then never opens the form.
     */
    private boolean errorLoad = false;
    /* Search params */
    private int selType = 0;
    /**
     * Polygon vertices in map coordinates; while drawing, the last entry is a live end that
     * follows the mouse and is not yet a fixed vertex.
     */
    private Vector coords = new Vector();
    /**
     * fpFirst is the circle centre, rectangle corner, chosen point or click inside a polygon
     * layer; fpLast is the circle edge or opposite corner. fpLast is never null, and
     * clearSelection resets it to (0,0).
     */
    FloatPoint fpFirst = null, fpLast = new FloatPoint(0, 0);
    /**
     * Half-size in pixels of the cross marking a circle centre, and the pixel tolerance used in
     * point mode's click test.
     */
    private final int DELTA_PNT = 2;
    private int lookAt = 0;
    /**
     * Layer id from the searchinlayer key; it is used only when lookAt is LA_PREDEFINED_LAYER.
     */
    private String searchInLayerID = null;
    /**
     * Id of the polygon layer that supplies the search area in layer mode, taken from config or
     * parsed from the "Name [id]" choice text in hide.
     */
    private String searchByLayerID = null;
    /**
     * Passed to the layer find methods; hide sets it true only when the inside checkbox is the
     * selected one.
     */
    private boolean searchInside = true;
    /**
     * Set on a left-button press and cleared on release and in hide; circle and rectangle drags
     * react only while it is set, and polygon rubber-banding only while it is clear.
     */
    private boolean mouseDown = false;
    /**
     * Symbol used by drawPoint; setParameters changes its style after construction.
     */
    private Symbol symbol = new Symbol(java.awt.Color.blue, Color.red, true, true, 10);

    /**
     * Does nothing after a load error or mid-drawing; otherwise it refills the layer choices
     * before showing, so they reflect the layers visible at this moment.
     */
    public void show() {
        if (!errorLoad&&!drawInProgress) {
            if (chcLayers != null) {
                int i, total = carte.getProject().getLayerCount();
                Layer lrTmp = null;
                chcLayers.removeAll();
                if (null != chcPlgLayers) {
                    chcPlgLayers.removeAll();
                }
                // Lists each layer that is visible now and searchable as "Name [id]"; hide and
                // search later take the id back as the text between the first '[' and the first
                // ']', e.g. "Roads [12]" gives "12".
                for (i = 0; i < total; i++) {
                    lrTmp = carte.getProject().getLayerByIndex(i);
                    if (null != lrTmp && lrTmp.isVisibleNow(carte) && lrTmp.canSearch) {
                        chcLayers.addItem(lrTmp.getName() + " [" + lrTmp.id + "]");
                        // Only layers whose objectType is 3 are also offered as a source of search
                        // polygons in layer mode.
                        if (3 == lrTmp.objectType && null != chcPlgLayers) {
                            chcPlgLayers.addItem(lrTmp.getName() + " [" + lrTmp.id + "]");
                        }
                    }
                }
            }
            if (!boundsAreSet) {
                boundsAreSet = true;
                Dimension scr_dim = Toolkit.getDefaultToolkit().getScreenSize();
                int width, height;
                if (null != bounds) {
                    width = bounds.width;
                    height = bounds.height;
                } else {//TODO - layout param or size
                    width = 570;
                    height = 120;
                }
                // Centres the window horizontally 50 px from the top, e.g. a 1920 px screen and a
                // width of 570 give x = (1920 - 570) / 2 = 675.
                setBounds((scr_dim.width - width) / 2, 50, width, height);
                setResizable(false);
            }
            super.show();
            requestFocus();
        }
    }

    /**
     * Clears any drawn shape first, then reads the form into selType, searchByLayerID, lookAt and
     * searchInside; closing the form is therefore what applies its settings.
     */
    public void hide() {
        clearSelection();
        super.hide();
        if (null != cbgSelType) {
            // The names are distinct, so at most one of these tests matches; an unrecognised name
            // leaves selType unchanged.
            Checkbox cbx = (Checkbox) cbgSelType.getSelectedCheckbox();
            if (null != cbx) {
                String cbxname = cbx.getName();
                if (null != cbxname) {
                    if (cbxname.equalsIgnoreCase(CBX_POINT)) {
                        selType = ST_POINT_ID;
                    }
                    if (cbxname.equalsIgnoreCase(CBX_CIRCLE)) {
                        selType = ST_CIRCLE_ID;
                    }
                    if (cbxname.equalsIgnoreCase(CBX_POLYGON)) {
                        selType = ST_POLYGON_ID;
                    }
                    if (cbxname.equalsIgnoreCase(CBX_LINE)) {
                        selType = ST_LINE_ID;
                    }
                    if (cbxname.equalsIgnoreCase(CBX_PLG_LAYER)) {
                        selType = ST_LAYER_ID;
                    }
                    if (cbxname.equalsIgnoreCase(CBX_RECT)) {
                        selType = ST_RECT_ID;
                    }
                }
            }
        } else {
            // Without a type group (before project load) the type falls back to circle.
            selType = ST_CIRCLE_ID;
        }
        // The polygon layer id is refreshed only in layer mode; e.g. "Lakes [7]" becomes "7".
        if (ST_LAYER_ID == selType && null != chcPlgLayers) {
            searchByLayerID = chcPlgLayers.getSelectedItem();
            if (null != searchByLayerID) {
                searchByLayerID = searchByLayerID.substring(searchByLayerID.indexOf('[') + 1, searchByLayerID.indexOf(']'));
            }
        }
        String cbxname = "";
        // If no recognised layer checkbox is selected, lookAt keeps its previous value, including
        // a predefined layer from config.
        if (null != cbgLayers) {
            Checkbox cbx = (Checkbox) cbgLayers.getSelectedCheckbox();
            if (null != cbx) {
                cbxname = cbx.getName();
                if (null != cbxname) {
                    if (cbxname.equalsIgnoreCase(CBX_ACTIVELAYER)) {
                        lookAt = LA_ACTIVE_LAYER;
                    } else if (cbxname.equalsIgnoreCase(CBX_SELECTEDLAYER)) {
                        lookAt = LA_SELECTED_LAYER;
                    } else if (cbxname.equalsIgnoreCase(CBX_ALLLAYERS)) {
                        lookAt = LA_ALL_LAYER;
                    }
                }
            }
        }
        if (null != cbgLocType) {
            Checkbox cbx = (Checkbox) cbgLocType.getSelectedCheckbox();
            if (null != cbx) {
                cbxname = cbx.getName();
                if (null != cbxname) {
                    // Any other named checkbox in this group, such as intersect, makes
                    // searchInside false.
                    searchInside = cbxname.equalsIgnoreCase(CBX_INSIDE);
                }
            }
        }
        // Drops a press seen before hiding, so a later release or move is not treated as an
        // ongoing drag.
        mouseDown = false;
    }

    /**
     * Forgets the whole shape and repaints the map, so afterMapDraw no longer draws it; fpLast is
     * reset in place rather than nulled because notifyStatus and the radius code read it directly.
     */
    private void clearSelection() {
        fpFirst = null;
        fpLast.setLocation(0, 0);
        coords.removeAllElements();
        drawInProgress = false;
        carte.updateMap();
    }

    /**
     * Ignored mid-drawing; otherwise it keeps the form's checkbox in step with the new type and
     * discards the old shape.
     */
    public void setSelectionType(int selType) {
        if (!drawInProgress) {
            this.selType = selType;
            setSelectedCheckBox_();
            clearSelection();
        }
    }

    public int getSelectionType() {
        return selType;
    }

    /**
     * Enabling switches the map to this tool and disabling sets tool 0; either way the current
     * shape is discarded. Nothing happens before a map is known.
     */
    public void setEnabled(boolean enable) {
        if (null != carte) {
            if (enable) {
                carte.setTool(TOOL_SEARCH_IN_FIGURE);
            } else {
                carte.setTool((byte) 0);
            }
            clearSelection();
        }
    }

    /**
     * Radius in map units is the distance from fpFirst to fpLast, e.g. (0,0) to (3,4) gives 5; it
     * is 0 while drawing or without a centre.
     */
    public double getCircleRadius() {
        if (drawInProgress || fpFirst == null) {
            return 0;
        }
        return Math.sqrt(MapUtils.sqr(fpLast.x - fpFirst.x) + MapUtils.sqr(fpLast.y - fpFirst.y));
    }

    public FloatPoint getCircleCenter() {
        return drawInProgress ? null : fpFirst;
    }

    public int getVertexCount() {
        return drawInProgress ? 0 : coords.size();
    }

    /**
     * Indexes at or beyond the vertex count give null; a negative index reaches Vector.elementAt,
     * which throws.
     */
    public FloatPoint getVertex(int index) {
        return (drawInProgress || index >= coords.size()) ? null : (FloatPoint) coords.elementAt(index);
    }

    public FloatPoint getDigitisePoint() {
        return drawInProgress ? null : fpFirst;
    }

    /**
     * Builds the rectangle from both corners in the order they were drawn; no reordering happens
     * here.
     */
    public FloatRectangle getDigitiseRect() {
        if (drawInProgress || null == fpFirst || null == fpLast) {
            return null;
        }
        return new FloatRectangle(fpFirst.x, fpFirst.y, fpLast.x, fpLast.y);
    }

    /**
     * Runs after every press and after a circle release, but returns at once mid-drawing, so
     * circles and polygons are searched only when finished.
     */
    private void updateSelection() {
        if (drawInProgress) {
            return;
        }
        // A polygon with fewer than 3 vertices is not searched; the short-circuit keeps search()
        // from running and the shape is cleared.
        boolean impossible_selection = ST_POLYGON_ID == selType && coords.size() < 3;
        boolean searchCarried = performSearch && !impossible_selection && search();
        if (remainSelection && !impossible_selection) {
            carte.updateMap();
        } else {
            clearSelection();
        }
        // Notifies the map only when at least one layer query returned a result vector.
        if (searchCarried) {
            carte.requestSelection(null);
        }
    }

    /**
     * Converts map to screen coordinates by hand, e.g. x = 10, shift.x = 5, zoom = 2 gives pixel
     * 30; y is negated because screen y grows downward.
     */
    private void drawPoint(Graphics g) {
        if (drawInProgress || fpFirst == null) {
            return;
        }
        Projection p = carte.getProjection();
        Shape.drawPoint(g, symbol, //TODO symbol by layer ???
                (int) ((fpFirst.x + p.shift.x) * p.zoom), (int) ((-fpFirst.y + p.shift.y) * p.zoom));
    }

    /**
     * Radius in pixels is zoom times the map distance, rounded, e.g. zoom 2 and distance 10.3 give
     * 21; at 0 or less nothing is drawn, as right after the first press.
     */
    private void drawSelCircle(Graphics g) {
        if (null == g || null == carte || null == fpLast || null == fpFirst) {
            return;
        }
        Long L_radius;
        L_radius = new Long(Math.round(carte.getProjection().zoom * Math.sqrt(MapUtils.sqr(fpLast.x - fpFirst.x) + MapUtils.sqr(fpLast.y - fpFirst.y))));
        int radius = L_radius.intValue();
        if (radius <= 0) {
            return;
        }
        // Callers use XOR mode, so calling this twice with the same points erases the figure;
        // every update draws with the old fpLast, changes it, then draws again.
        Point p = carte.mapToScreen(fpFirst);
        //Draw cross at first point
        g.drawLine(p.x - DELTA_PNT, p.y - DELTA_PNT, p.x + DELTA_PNT, p.y + DELTA_PNT);
        g.drawLine(p.x - DELTA_PNT, p.y + DELTA_PNT, p.x + DELTA_PNT, p.y - DELTA_PNT);
        //Draw outer circle
        g.drawOval(p.x - radius, p.y - radius, radius + radius, radius + radius);
        //Draw inner circle
        if (!drawInProgress) {
            radius--;
            g.drawOval(p.x - radius, p.y - radius, radius + radius, radius + radius);
        }
    }

    /**
     * Each vertex is joined to the one before it, starting from the last entry, so the ring
     * closes; lines are thin while collecting and bold once finished.
     */
    private void drawSelPolygon(Graphics g) {
        int i, size = coords.size();
        if (0 < size) {
            Point current = null, previous = carte.mapToScreen((FloatPoint) coords.lastElement());
            // With two entries the loop would draw the same segment in both directions, and the
            // second XOR pass would erase it, so only one segment is drawn.
            if (2 == size) {//hack - draw line for 2 points
                size = 1;
            }
            for (i = 0; i < size; i++) {
                current = carte.mapToScreen((FloatPoint) coords.elementAt(i));
                if (drawInProgress) {
                    g.drawLine(previous.x, previous.y, current.x, current.y);
                } else {
                    Shape.drawBoldLine(g, previous.x, previous.y, current.x, current.y);
                }
                previous = current;
            }
        }
    }

    private void drawRect(Graphics g) {
        if (null == g || null == carte || null == fpLast || null == fpFirst) {
            return;
        }
        // The corners are swapped into top-left and bottom-right order because Graphics.drawRect
        // draws nothing for a negative width or height, e.g. (50,40) and (10,80) become (10,40)
        // and (50,80), giving 40 by 40.
        Point p1 = carte.mapToScreen(fpFirst), p2 = carte.mapToScreen(fpLast);
        if (p2.x < p1.x) {
            int tmp = p1.x;
            p1.x = p2.x;
            p2.x = tmp;
        }
        if (p2.y < p1.y) {
            int tmp = p1.y;
            p1.y = p2.y;
            p2.y = tmp;
        }
        //Draw outer rect
        g.drawRect(p1.x, p1.y, p2.x - p1.x, p2.y - p1.y);
        //Draw inner rect
        if (!drawInProgress) {
            // A one-pixel inset second outline thickens a finished rectangle; it is skipped
            // mid-drag for symmetric XOR erasing.
            g.drawRect(p1.x + 1, p1.y + 1, (p2.x - p1.x) - 2, (p2.y - p1.y) - 2);
        }
    }

    /**
     * Builds the search area for the current type, queries the layer and replaces its selection
     * with the filtered result; it returns true whenever a result vector was produced, even an
     * empty one.
     */
    private boolean searchInLayer(Layer lr) {
        if (null == lr) {
            return false;
        }
        Vector vecResult = null;
        Shape shpPolygon;
        FloatPoint tmpPoint;
        switch (selType) {
            case ST_CIRCLE_ID:
                if (null != fpFirst) {
                    // The circle radius is recomputed here in map units from the same two points
                    // as getCircleRadius.
                    vecResult = lr.findWithinCircle(fpFirst, Math.sqrt(MapUtils.sqr(fpLast.x - fpFirst.x) + MapUtils.sqr(fpLast.y - fpFirst.y)), searchInside, false);
                }
                break;
            case ST_POLYGON_ID:
            case ST_LAYER_ID:
                shpPolygon = null;
                // A drawn polygon is copied vertex by vertex into a new Shape; in layer mode the
                // area is instead an existing shape under the click.
                if (ST_POLYGON_ID == selType) {
                    shpPolygon = new Shape();
                    int i, len = coords.size();
                    shpPolygon.xCoords = new double[len];
                    shpPolygon.yCoords = new double[len];
                    for (i = 0; i < len; i++) {
                        tmpPoint = (FloatPoint) coords.elementAt(i);
                        shpPolygon.setVertex(i, tmpPoint.x, tmpPoint.y);
                    }
                } else {
                    Layer lrPlolygon = carte.getProject().getLayerById(searchByLayerID);
                    if (null == lrPlolygon) {
                        // A missing layer or an empty hit returns before setSelection, leaving the
                        // target layer's selection unchanged.
                        return false;
                    }
                    // A radius-0 circle query at the clicked point finds the record of the polygon
                    // layer that lies under the click; only the first record found is used.
                    Vector vPl = lrPlolygon.findWithinCircle(fpFirst, 0, false, true);
                    if (null == vPl || vPl.isEmpty()) {
                        return false;
                    }
                    Record rcPolygon = (Record) vPl.firstElement();
                    //Take the first shape of the record that contains the clicked point
                    if (null != rcPolygon.shapes && !rcPolygon.shapes.isEmpty()) {
                        for (int i = 0, len = rcPolygon.shapes.size(); i < len; i++) {
                            if (((Shape) rcPolygon.shapes.elementAt(i)).containsPoint(fpFirst)) {
                                shpPolygon = (Shape) rcPolygon.shapes.elementAt(i);
                                break;
                            }
                        }
                    }
                }
                vecResult = lr.findWithinShape(shpPolygon, searchInside, false);
                break;
            // Point, line and rectangle types have no case here, so no query runs, vecResult stays
            // null and false is returned.
            default:
        }
        lr.setSelection(lr.filterRecords(vecResult, true));
        return null != vecResult;
    }

    /**
     * Dispatches on lookAt and returns true if any searched layer produced a result vector.
     */
    private boolean search() {
        boolean result = false;
        Layer layer = null;
        Choice chcSelectedLayer = null;
        switch (lookAt) {
            case LA_ACTIVE_LAYER:
                result = searchInLayer(carte.getActiveLayer());
                break;
            case LA_SELECTED_LAYER:
                // Takes the layer id from the form's current choice text; nothing is searched when
                // the choice has no item.
                chcSelectedLayer = chcLayers;
                String strLayerID = chcSelectedLayer.getSelectedItem();
                if (null != strLayerID) {
                    strLayerID = strLayerID.substring(strLayerID.indexOf('[') + 1, strLayerID.indexOf(']'));
                    result = searchInLayer(carte.getProject().getLayerById(strLayerID));
                }
                break;
            case LA_ALL_LAYER:
                int i, total = carte.getProject().getLayerCount();
                for (i = 0; i < total; i++) {
                    layer = carte.getProject().getLayerByIndex(i);
                    if (null != layer && layer.isVisibleNow(carte) && layer.canSearch) {
                        // |= rather than || makes sure every visible, searchable layer is searched
                        // and has its selection set, even after an earlier hit.
                        result |= searchInLayer(layer);
                    }
                }
                break;
            case LA_PREDEFINED_LAYER:
                result = searchInLayer(carte.getProject().getLayerById(searchInLayerID));
                break;
            default:
        }
        return result;
    }

    // **** ActionListener's method
    @Override
    public void actionPerformed(ActionEvent evt) {
        Object cp = evt.getSource();
        String cpname = ((Component) cp).getName();
        if (cpname.equalsIgnoreCase(configButtonName)) { //Show "Spatial search" form
            show();
        } else if (cpname.equalsIgnoreCase(activateButtonName)) {
            //Activate SpatialSearch selection tool
            setEnabled(true);
        } else if (cpname.equalsIgnoreCase(BTN_CLOSE)) {
            if (null != wind_handler) {
                wind_handler.closeWindow();
            }
        }
    }
    //CarteListener methods

    /**
     * Map mouse press event
     */
    public void mouseMapPressed(MouseEvent evt) {
        // Only left-button presses while this tool is active are handled; XOR drawing with white
        // lets each figure be erased by drawing it again.
        if (TOOL_SEARCH_IN_FIGURE == carte.getTool()) {
            if ((evt.getModifiers() & java.awt.event.InputEvent.BUTTON1_MASK) != 0) {//Submitted 1-st click of map area
                mouseDown = true;
                Point pxClickPoint = evt.getPoint();
                FloatPoint fpClick = carte.screenToMap(pxClickPoint);
                Graphics g = carte.getGraphics();
                if (null == g) {
                    return;
                }
                g.setColor(java.awt.Color.black);
                g.setXORMode(Color.white);
                // Mid-drawing, only polygons react: a single click fixes the live end and appends
                // a new one, and a click count above 1 ends collection.
                if (drawInProgress) {
                    switch (selType) {
                        case ST_POINT_ID:
                            break;
                        case ST_CIRCLE_ID:
                            break;
                        case ST_POLYGON_ID:
                            drawInProgress = evt.getClickCount() <= 1; //A double click finishes the polygon
                            if (drawInProgress) {
                                drawSelPolygon(g);
                                coords.setElementAt(fpClick, coords.size() - 1); //Convert 'live end' straight to a 'fixed' end point.
                                coords.addElement(fpClick);
                                drawSelPolygon(g);
                            } else { /* Double click detected: drop the duplicated last point. */
                                // Ending on the double click drops one of the two identical
                                // trailing entries, e.g. clicks p1, p2 and a double click on p3
                                // leave [p1,p2,p3,p3], which becomes [p1,p2,p3].
                                coords.removeElement(coords.lastElement());
                            }
                            break;
                        case ST_LINE_ID:
                            break;
                        default:
                    }
                } else {
                    // A new shape starts; with remainSelection the previous one is cleared first,
                    // since it would otherwise stay painted.
                    if (remainSelection) {
                        clearSelection();
                    }
                    switch (selType) {
                        case ST_POINT_ID:
                            // Tests the click against the screen position of map origin (0,0):
                            // within DELTA_PNT pixels on both axes, e.g. origin at (100,100) and
                            // click at (101,99), the map is repainted and drawInProgress stays set
                            // until release, so no search runs.
                            fpFirst = new FloatPoint(0, 0);
                            pxClickPoint = evt.getPoint();
                            Point ptCur = carte.mapToScreen(fpFirst);
                            if (Math.abs(pxClickPoint.x - ptCur.x) < DELTA_PNT && Math.abs(pxClickPoint.y - ptCur.y) < DELTA_PNT) {
                                carte.updateMap();
                                drawInProgress = true;
                                return;
                            }
                            fpFirst = carte.screenToMap(pxClickPoint);
                            drawPoint(g);
                            break;
                        case ST_CIRCLE_ID:
                            // If the previous circle survived (no clear above), this XOR pass
                            // erases it; after a clear, fpFirst is null and nothing is drawn.
                            drawSelCircle(g);
                            //Set up starting point, mark it, (and make a note for blue
                            // rubber-band)
                            fpFirst = fpClick;
                            // The edge starts at the centre, so the radius is zero until the mouse
                            // moves.
                            fpLast.setLocation(fpFirst.x, fpFirst.y);
                            drawInProgress = true;
                            break;
                        case ST_POLYGON_ID:
                            //If this is the first mouse-down, go into "collection mode".
                            drawInProgress = true;
                            //Add the new point twice: so we can clear the drawing easily, and so
                            // we can keep drawing after the double click
                            coords.addElement(fpClick);
                            // The first press stores the click twice: one fixed vertex and one
                            // live end for mouseMapMoved to drag.
                            coords.addElement(fpClick);
                            drawSelPolygon(g);
                            break;
                        case ST_LINE_ID:
                            break;
                        case ST_LAYER_ID:
                            // Layer mode only records the click; with drawInProgress clear, the
                            // search below runs at once using the polygon under this point.
                            fpFirst = fpClick;
                            break;
                        case ST_RECT_ID:
                            drawRect(g);
                            fpFirst = fpClick;
                            fpLast.setLocation(fpFirst.x, fpFirst.y);
                            drawInProgress = true;
                            break;
                        default:
                    }
                }
                g.setXORMode(java.awt.Color.black);
                // Point and layer clicks are searched immediately; circle, rectangle and polygon
                // starts return early inside updateSelection.
                updateSelection();
            }
        }
    }

    /**
     * Map mouse release event
     */
    public void mouseMapReleased(FloatRectangle mapBounds, MouseEvent evt) {
        // Unlike the press and move handlers, this does not check the current tool.
        Graphics g = carte.getGraphics();
        if (null == g) {
            return;
        }
        switch (selType) {
            case ST_POINT_ID:
                // Ends the point-mode state set by the click near the map origin.
                drawInProgress = false;
                break;
            case ST_CIRCLE_ID:
                // The new edge point comes from the release position; the old circle is erased
                // first and the finished one, now with its inner circle, is drawn before
                // searching.
                if (mouseDown) { //Prevents 1 mouse click select for circle
                    drawInProgress = false;
                    g.setColor(java.awt.Color.black);
                    g.setXORMode(java.awt.Color.white);
                    //Rub out the previous circle
                    drawSelCircle(g);
                    //And draw it again, with final coordinates
                    fpLast = carte.screenToMap(evt.getPoint());
                    drawSelCircle(g);
                    updateSelection();
                }
                break;
            case ST_POLYGON_ID:
                break;
            case ST_LINE_ID:
                break;
            case ST_RECT_ID:
                // Marks the rectangle finished before the second draw so that it gets its inner
                // outline.
                if (mouseDown) { //Prevents 1 mouse click select for rect
                    g.setColor(Color.black);
                    g.setXORMode(java.awt.Color.white);
                    //Rub out the previous rect
                    drawRect(g);
                    //And draw it again, with final coordinates
                    fpLast = carte.screenToMap(evt.getPoint());
                    drawInProgress = false;
                    drawRect(g);
                }
                break;
            default:
        }
        // Cleared for every type, so the next move is not taken as a drag.
        mouseDown = false;
    }

    /**
     * Map mouse move event (dragging (seems to work only on "drag" with
     * button1)).
     */
    public void mouseMapMoved(MouseEvent evt) {
        // Rubber-bands the figure under construction: erase it, move its loose end, and draw it
        // again.
        if (TOOL_SEARCH_IN_FIGURE == carte.getTool() && drawInProgress) {
            FloatPoint fpTmp;
            Graphics g = carte.getGraphics();
            if (null == g) {
                return;
            }
            g.setColor(java.awt.Color.black);
            //Rub out and redraw the previous feature
            g.setXORMode(java.awt.Color.white);
            switch (selType) {
                case ST_POINT_ID:
                    break;
                case ST_CIRCLE_ID:
                    if (mouseDown) { //Prevents draw circle if mouse button not pressed
                        fpTmp = carte.screenToMap(evt.getPoint());
                        // Redraws only when either coordinate moved by more than EPS (0.001 map
                        // units), e.g. from (10,10) to (10.0005,10.0002) there is no redraw, but
                        // the position is still stored.
                        if (EPS < Math.abs(fpTmp.x - fpLast.x) || EPS < Math.abs(fpTmp.y - fpLast.y)) {
                            //Draw circle only if moved by more than EPS distance unit on map
                            drawSelCircle(g);
                            fpLast = fpTmp; //Prevents click with non-moving cursor from unexpected redraw
                            drawSelCircle(g);
                        } else {
                            fpLast = fpTmp;
                        }
                    }
                    break;
                case ST_POLYGON_ID:
                    // Polygon rubber-banding happens only between clicks, with the button up; the
                    // live last entry follows the cursor.
                    if (!coords.isEmpty() && !mouseDown) {
                        //Remove the previous point (double) from the collection,
                        // and add a new one
                        drawSelPolygon(g);
                        coords.setElementAt(carte.screenToMap(evt.getPoint()), coords.size() - 1);
                        drawSelPolygon(g);
                    }
                    break;
                case ST_LINE_ID:
                    break;
                case ST_RECT_ID:
                    if (mouseDown) { //Prevents draw rect if mouse button not pressed
                        fpTmp = carte.screenToMap(evt.getPoint());
                        // Same EPS rule as the circle, applied to the opposite corner.
                        if (EPS < Math.abs(fpTmp.x - fpLast.x) || EPS < Math.abs(fpTmp.y - fpLast.y)) {
                            //Draw rect only if moved by more than EPS distance units on map
                            drawRect(g);
                            fpLast = fpTmp; //Prevents click with non-moving cursor from unexpected redraw
                            drawRect(g);
                        } else {
                            fpLast = fpTmp;
                        }
                    }
                    break;
                default:
            }
            g.setXORMode(java.awt.Color.black);
        }
    }

    /**
     * After map draw event - Draw a selection area if required.
     */
    public void afterMapDraw(Graphics g) {
        // && binds tighter than ||, so this draws when the tool is active and drawing is under
        // way, or whenever remainSelection is set; only figures under construction use XOR.
        if (TOOL_SEARCH_IN_FIGURE == carte.getTool() && drawInProgress || remainSelection) {
            g.setColor(java.awt.Color.black);
            if (drawInProgress) {
                g.setXORMode(Color.white);
            }
            switch (selType) {
                case ST_POINT_ID:
                    //Draw point whenever selection
                    drawPoint(g);
                    break;
                case ST_CIRCLE_ID:
                    //Does its own logical check
                    drawSelCircle(g);
                    break;
                case ST_POLYGON_ID:
                    //Does its own logical check
                    drawSelPolygon(g);
                    break;
                case ST_LINE_ID:
                    break;
                case ST_LAYER_ID:
                    break; //Don't draw anything for search in layer of polygons
                case ST_RECT_ID:
                    //Does its own logical check
                    drawRect(g);
                    break;
                default:
            }
            if (drawInProgress) {
                g.setXORMode(Color.black);
            }
        }
    }

    /**
     * CarteHostListener's method
     */
    @Override
    public void setParameters(CarteHost parent, XmlElement param) {
        // Stops early when the host has no matching map, leaving the button names and search
        // settings at their field values.
        carteHost = parent;
        if (null != parent && null != param) {
            carte = parent.getMapByName(param);
            if (carte == null) {
                return;
            }
            carte.statusListeners.addElement(this);
        }
        configButtonName = XmlUtils.getString(BTN_CFG, param, "btn_search_configure");
        activateButtonName = XmlUtils.getString(BTN_ACTIVATE, param, "btn_search_select");
        remainSelection = XmlUtils.getBoolean("remainselection", param, true);
        performSearch = XmlUtils.getBoolean("allowsearch", param, true);
        /* Search params */
        String strSrchBy = XmlUtils.getString(SEARCH_IN, param, null);
        // Only circle, polygon and point are recognised here; any other value keeps the current
        // type.
        if (!Strings.isNullOrBlank(strSrchBy)) {
            if (strSrchBy.equalsIgnoreCase(SI_CIRCLE)) {
                selType = ST_CIRCLE_ID;
            } else if (strSrchBy.equalsIgnoreCase(SI_POLYGON)) {
                selType = ST_POLYGON_ID;
            } else if (strSrchBy.equalsIgnoreCase(SI_POINT)) {
                selType = ST_POINT_ID;
            }
        }
        searchByLayerID = XmlUtils.getString(SEARCH_BY_LAYER, param, null);
        // A polygon layer id switches to layer mode whatever searchin said, e.g. searchin=circle
        // with searchbylayer=5 gives ST_LAYER_ID.
        if (!Strings.isNullOrBlank(searchByLayerID)) {
            selType = ST_LAYER_ID;
        }
        strSrchBy = XmlUtils.getString(SEARCH, param, null);
        if (!Strings.isNullOrBlank(strSrchBy)) {
            if (strSrchBy.equalsIgnoreCase(SRH_ACTIVE)) {
                lookAt = LA_ACTIVE_LAYER;
            } else if (strSrchBy.equalsIgnoreCase(SRH_ALL)) {
                lookAt = LA_ALL_LAYER;
            }
        }
        searchInLayerID = XmlUtils.getString(SEARCH_IN_LAYER, param, null);
        // A predefined layer id overrides the search key's scope.
        if (!Strings.isNullOrBlank(searchInLayerID)) {
            lookAt = LA_PREDEFINED_LAYER;
        }
        // Defaults to false here, although the field starts as true.
        searchInside = XmlUtils.getBoolean(SEARCH_INSIDE, param, false);

        symbol.style = 3; //TODO read in symbol from additional param

    }

    @Override
    public void stop() {
        // Hides the window and releases its resources when the host stops the add-on.
        setVisible(false);
        dispose();
    }

// StatusListener's method
    @Override
    public void notifyStatus(int event_code, Object payload) {
        // When selections are not kept, any status event clears a stored shape; the test compares
        // fpFirst.x and fpLast.y with the values clearSelection leaves, so an empty state does not
        // repaint again.
        if (!remainSelection &&
                (coords.size() > 0 || (null != fpFirst && fpFirst.x != 0) || fpLast.y != 0)) {
            clearSelection(); //On any state changes selection will be cleared - it will not raise any flash before selection trials
        }
        // For event code 112 while this tool is active, the host's activate button is shown as
        // pressed.
        if (112 == event_code && carte.getTool() == TOOL_SEARCH_IN_FIGURE) {//To (re)set toolbar btn status from outside events
            Component btnSingle = carteHost.findComponent(activateButtonName);
            if (null != btnSingle) {
                ((ImageButton) btnSingle).setDown(true);
            }
        }
    }

    @Override
    public void afterProjectLoaded(boolean ok) {
        // Wiring happens only after a successful load; without the activate button it logs,
        // broadcasts -1 and returns before building the form, and errorLoad then keeps show from
        // opening it.
        if (ok) {
            if (null != configButtonName) {//Add actionListener for popping up the form
                MapUtils.addActionListener(this, (Container) carteHost, configButtonName);
            }
            if (null != activateButtonName) {//Add actionListener for setEnabled() method, which call carte.setTool(TOOL_SEARCH_IN_FIGURE);
                MapUtils.addActionListener(this, (Container) carteHost, activateButtonName);
            }
            btnActivate = (ImageButton) MapUtils.findComp((Container) carteHost, activateButtonName);
            errorLoad = null == btnActivate;
            if (errorLoad) {
                Log.addMessage(311, carte.getName(), null, "The button with name " + BTN_ACTIVATE + " is not found in the layout for SpatialSearch " + getName());
                carte.broadcastMessage(-1, null);
                return;
            }
            MapUtils.addActionListener(this, this, BTN_CLOSE);
            wind_handler = new WindowEventHandler(this);
            addWindowListener(wind_handler);
            // From here on the map calls the mouse and afterMapDraw handlers.
            carte.mapListeners.addElement(this);
            setTitle(null); //TODO By-form parameter title
            cbgSelType = new CheckboxGroup();
            // Each checkbox the form provides joins its radio group, and missing ones are skipped;
            // inside and active layer become the default choices below.
            if (null != cbgSelType) {
                Checkbox cbx = null;
                cbx = (Checkbox) MapUtils.findComp(this, CBX_POINT);
                if (null != cbx) {
                    cbx.setCheckboxGroup(cbgSelType);
                }
                cbx = (Checkbox) MapUtils.findComp(this, CBX_CIRCLE);
                if (null != cbx) {
                    cbx.setCheckboxGroup(cbgSelType);
                }
                cbx = (Checkbox) MapUtils.findComp(this, CBX_POLYGON);
                if (null != cbx) {
                    cbx.setCheckboxGroup(cbgSelType);
                }
                cbx = (Checkbox) MapUtils.findComp(this, CBX_LINE);
                if (null != cbx) {
                    cbx.setCheckboxGroup(cbgSelType);
                }
                cbx = (Checkbox) MapUtils.findComp(this, CBX_PLG_LAYER);
                if (null != cbx) {
                    cbx.setCheckboxGroup(cbgSelType);
                }
                cbx = (Checkbox) MapUtils.findComp(this, CBX_RECT);
                if (null != cbx) {
                    cbx.setCheckboxGroup(cbgSelType);
                }
                chcPlgLayers = (Choice) MapUtils.findComp(this, CHC_PLG_LAYER);
            }
            // Selects the type checkbox that matches selType from config, so the form opens in
            // step with it.
            setSelectedCheckBox_();
            //cbgSelType
            cbgLocType = new CheckboxGroup();
            if (null != cbgLocType) {
                Checkbox cbx = null;
                cbx = (Checkbox) MapUtils.findComp(this, CBX_INSIDE);
                if (null != cbx) {
                    cbx.setCheckboxGroup(cbgLocType);
                    cbgLocType.setSelectedCheckbox(cbx);
                }
                cbx = (Checkbox) MapUtils.findComp(this, CBX_INTERSECT);
                if (null != cbx) {
                    cbx.setCheckboxGroup(cbgLocType);
                }
            }
            //cbgLocType
            cbgLayers = new CheckboxGroup();
            if (null != cbgLayers) {
                Checkbox cbx = null;
                cbx = (Checkbox) MapUtils.findComp(this, CBX_ACTIVELAYER);
                if (null != cbx) {
                    cbx.setCheckboxGroup(cbgLayers);
                    cbgLayers.setSelectedCheckbox(cbx);
                }
                cbx = (Checkbox) MapUtils.findComp(this, CBX_SELECTEDLAYER);
                if (null != cbx) {
                    cbx.setCheckboxGroup(cbgLayers);
                }
                cbx = (Checkbox) MapUtils.findComp(this, CBX_ALLLAYERS);
                if (null != cbx) {
                    cbx.setCheckboxGroup(cbgLayers);
                }
            }
            //cbgLayer
            chcLayers = (Choice) MapUtils.findComp(this, CHC_SELECTEDLAYER);
        }
    }

    private void setSelectedCheckBox_() {
        // Before afterProjectLoaded builds the group there is nothing to select.
        if (null == cbgSelType) {
            return;
        }
        String strCheckBoxName = null;
        switch (selType) {
            case ST_POINT_ID:
                strCheckBoxName = CBX_POINT;
                break;
            case ST_CIRCLE_ID:
                strCheckBoxName = CBX_CIRCLE;
                break;
            case ST_POLYGON_ID:
                strCheckBoxName = CBX_POLYGON;
                break;
            case ST_LINE_ID:
                strCheckBoxName = CBX_LINE;
                break;
            case ST_LAYER_ID:
                strCheckBoxName = CBX_PLG_LAYER;
                break;
            case ST_RECT_ID:
                strCheckBoxName = CBX_RECT;
                break;
            default:
        }
        // The type id is mapped to its checkbox name and that box is selected; nothing changes if
        // the form lacks it.
        Checkbox cbx = (Checkbox) MapUtils.findComp(this, strCheckBoxName);
        if (null != cbx) {
            cbgSelType.setSelectedCheckbox(cbx);
        }
    }

    /** Handle window closing events */
    static class WindowEventHandler extends WindowAdapter {

        /**
         * The dialog that closing acts on.
         */
        private final SpatialSearch owner;

        /** Create an instance of this handler bound to the given dialog */
        WindowEventHandler(SpatialSearch owner) {
            this.owner = owner;
        }

        /** Close the window */
        public void closeWindow() {
            // Hiding, rather than disposing, lets hide clear the shape and read the form's
            // settings.
            owner.hide();
        }

        @Override
        public void windowClosing(WindowEvent evt) {
            // The window's close box takes the same path as the close button.
            closeWindow();
        }
    } /* WindowEventHandler */
}
