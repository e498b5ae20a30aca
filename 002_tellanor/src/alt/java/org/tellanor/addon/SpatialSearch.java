/*
 * Runs a floating AWT window for spatial search on a Carte map: the user draws a circle, polygon,
 * rectangle or point, or clicks a polygon in another layer, and records lying inside or crossing
 * that figure get selected in one or more layers. setParameters reads the layout XML and attaches
 * to the map, and afterProjectLoaded then wires buttons and checkbox groups and registers for map
 * mouse events, so it must run after setParameters. The mouse callbacks build the figure in the
 * shared fields fpFirst, fpLast, coords and drawInProgress, drawing rubber-band outlines in XOR
 * mode, and updateSelection then calls search, which calls searchInLayer for each target layer.
 * hide() copies the dialog's checkbox choices into selType, lookAt and searchInside, and
 * afterMapDraw repaints the figure after every map redraw.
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
import java.awt.event.InputEvent;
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
import org.tellanor.map.LoaderTM3;
import org.tellanor.map.MapUtils;
import org.tellanor.map.Projection;
import org.tellanor.map.Record;
import org.tellanor.map.RecordsArray;
import org.tellanor.map.Shape;
import org.tellanor.map.StatusListener;
import org.tellanor.map.Symbol;
import org.tellanor.util.Log;
import org.tellanor.util.Strings;
import org.tellanor.util.XmlElement;
import org.tellanor.util.XmlUtils;
import org.tellanor.viewer.FrameAlign;
import org.tellanor.viewer.ImageButton;

public class SpatialSearch extends FrameAlign implements ActionListener, CarteListener, CarteHostListener, StatusListener {
    /**
     * Compared with carte.getTool() in the mouse handlers; setEnabled(true) installs it as the
     * map's current tool.
     */
    private static byte TOOL_SEARCH_IN_FIGURE = 52; // Instrument for search in a figure
    // имена параметров в описании раскладки
    private static final String BTN_CFG ="config_button";
    private static final String BTN_ACTIVATE  = "activate_button";
    private static final String SEARCH_BY_LAYER = "searchbylayer";
    private static final String SEARCH_IN = "searchin";
    private static final String SI_POINT = "point";
    private static final String SI_CIRCLE = "circle";
    private static final String SI_POLYGON = "polygon";
    private static final String SI_RECT = "rect";
    private static final String SEARCH_INSIDE = "inside";
    private static final String SEARCH = "search";
    private static final String SRH_ALL = "all";
    private static final String SRH_ACTIVE = "active";
    private static final String SEARCH_IN_LAYER = "searchinlayer";
    // имена объектов в окне управления
    private static final String BTN_CLOSE = "btn_close";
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

    /**
     * Set only by setParameters; most methods call it without a null check, so setParameters must
     * have found the map first.
     */
    private Carte carte = null;
    private CarteHost carteHost = null;
    // выбор типа рисуемых фигур
    private CheckboxGroup cbgSelType = null;
    //  выбор типа поиска объекта
    private CheckboxGroup cbgLocType = null;
    // выбор слоев для поиска
    private CheckboxGroup cbgLayers = null;

    private String configButtonName = null;
    private String activateButtonName = null;
    private ImageButton btnActivate = null;

    /**
     * Items here and in chcLayers have the form "name [id]"; hide() and search() cut the id back
     * out from between the brackets.
     */
    private Choice chcPlgLayers = null;  // список полигональных слоев для выбора активного
    private Choice chcLayers = null;		// список слоев карты для выбора активного

    private WindowEventHandler wind_handler = null; // обработчик закрытия окна в панели
    /**
     * Makes the window size and position apply only on the first show(), so a user's later
     * placement is kept.
     */
    private boolean boundsAreSet = false;
    // active figure drawing mode
    private byte currentTool = 0;
    // состояние процедуры рисования
    private boolean drawInProgress = false;
    // события для определения: заканчивать поиск или нет
    private boolean remainSelection = true;
    /**
     * Read from "allowsearch"; when false, updateSelection only keeps or clears the finished
     * figure and never runs search().
     */
    private boolean performSearch = false;
    /**
     * Set by afterProjectLoaded when the activate button is missing; show() then refuses to open
     * the window.
     */
    private boolean errorLoad = false;
    // selection geometry type
    private int selType = 0;
    // list of polygon vertices when drawing searching polygon
    private Vector coords = new Vector();
    // first and last points of drawing path of given selection figure
    FloatPoint fpFirst = null;
    /**
     * Starts at (0,0) and clearSelection resets it to (0,0) rather than null; the mouse handlers
     * replace it with new objects.
     */
    FloatPoint fpLast = new FloatPoint(0, 0);
    /**
     * Half-size in pixels of the cross marking a circle's centre, and the pixel tolerance of the
     * point-mode click test.
     */
    private final int DELTA_PNT = 2;

    /**
     * One of the LA_ constants; chooses which layers search() queries.
     */
    private int lookAt = 0;
    private String searchInLayerID = null;
    private String searchByLayerID = null;
    private boolean searchInside = true;

    /**
     * Set on a left press while the search tool is active and cleared on release and in hide();
     * circle and rectangle dragging only follow the mouse while it is set.
     */
    private boolean mouseDown = false;
    // символ для отображения выбранной точки
    private Symbol symbol = new Symbol(Color.blue, Color.red, true, true, 10);
    /**
     * Map-unit threshold for mouse moves: a move smaller than this in both x and y updates fpLast
     * without redrawing the XOR outline.
     */
    private static final double EPS = 0.001;
    /**
     * Values of selType; ST_LINE_ID only appears in the checkbox mapping.
     */
    private static final int ST_CIRCLE_ID = 0;
    private static final int ST_POLYGON_ID = 1;
    private static final int ST_LINE_ID = 2;
    private static final int ST_LAYER_ID = 3;
    private static final int ST_POINT_ID = 4;
    private static final int ST_RECT_ID = 5;
    /**
     * Values of lookAt; LA_PREDEFINED_LAYER is only set from the layout's searchinlayer parameter.
     */
    private static final int LA_ACTIVE_LAYER = 0;
    private static final int LA_SELECTED_LAYER = 1;
    private static final int LA_ALL_LAYER = 2;
    private static final int LA_PREDEFINED_LAYER = 3;

    /**
     * Opens the dialog with freshly built layer lists, unless the project failed to load or a
     * figure is half drawn.
     */
    public void show() {

        if(errorLoad || drawInProgress) return;
        if(chcLayers != null){
            int iLayersCount = carte.getProject().getLayerCount();
            // Both lists are emptied and refilled on each show so they follow current layer
            // visibility; the filter matches the one search() uses for all layers.
            chcLayers.removeAll();
            if(null!=chcPlgLayers)chcPlgLayers.removeAll();
            for(int i=0; i<iLayersCount; i++)
            { Layer layer = carte.getProject().getLayerByIndex(i);
                if(null==layer || !layer.isVisibleNow(carte) || !layer.canSearch) continue;
                chcLayers.addItem(layer.getName() + " [" + layer.id + "]");
                // Layers for which isObjectType(3) holds also go into the list used for the
                // select-by-polygon-layer mode.
                if(layer.isObjectType(3) && null != chcPlgLayers){
                    chcPlgLayers.addItem(layer.getName() + " [" + layer.id + "]");
                }
            }
        }
        if(!boundsAreSet)	{
            boundsAreSet = true;
            Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
            int width,height;
            if(bounds != null) {
                width = bounds.width;
                height = bounds.height;
            }
            else {
                width = 570;
                height = 120;
            }
            // Centres horizontally and places the top edge 50 pixels down; for example a
            // 1280-pixel-wide screen with the default width 570 gives x = (1280 - 570) / 2 = 355.
            setBounds((screenSize.width - width)/2, 50, width, height );
            setResizable(false);
        }
        super.show();
        requestFocus();
    }

    /**
     * Closing the dialog is where its choices take effect: any drawn figure is discarded first,
     * then the checked boxes are turned into selType, lookAt and searchInside for the next figure.
     */
    public void hide()	{
        // сброс заданного выбора объекта и произведенного поиска в любом случае
        clearSelection();
        super.hide();
        // Without a selection-type group, which afterProjectLoaded creates, the mode falls back to
        // circle.
        if(null!=cbgSelType)	{
            Checkbox cb = cbgSelType.getSelectedCheckbox();
            if(cb != null) {
                String cbxName = cb.getName();
                if(cbxName != null){
                    if(cbxName.equalsIgnoreCase(CBX_POINT))selType = ST_POINT_ID;
                    if(cbxName.equalsIgnoreCase(CBX_CIRCLE))selType = ST_CIRCLE_ID;
                    if(cbxName.equalsIgnoreCase(CBX_POLYGON))selType = ST_POLYGON_ID;
                    if(cbxName.equalsIgnoreCase(CBX_LINE))selType = ST_LINE_ID;
                    if(cbxName.equalsIgnoreCase(CBX_PLG_LAYER))selType = ST_LAYER_ID;
                    if(cbxName.equalsIgnoreCase(CBX_RECT))selType = ST_RECT_ID;
                }
            }
        }
        else {
            selType = ST_CIRCLE_ID;
        }
        // Extracts the layer id from the chosen "name [id]" item; for example "Parcels [12]" gives
        // "12".
        if(ST_LAYER_ID == selType) {
            searchByLayerID = chcPlgLayers.getSelectedItem();
            if(searchByLayerID != null)	{
                searchByLayerID = searchByLayerID.substring(searchByLayerID.indexOf('[') + 1, searchByLayerID.indexOf(']'));
            }
        }
        // Because afterProjectLoaded pre-checks the active-layer box, closing the dialog replaces
        // a lookAt that came from the layout, including LA_PREDEFINED_LAYER, with whichever of
        // these three boxes is checked.
        if(null!=cbgLayers)	{
            Checkbox cb = cbgLayers.getSelectedCheckbox();
            if(cb != null) {
                String cbxName = cb.getName();
                if(cbxName != null) {
                    if(cbxName.equalsIgnoreCase(CBX_ACTIVELAYER))lookAt = LA_ACTIVE_LAYER;
                    else if(cbxName.equalsIgnoreCase(CBX_SELECTEDLAYER))lookAt = LA_SELECTED_LAYER;
                    else if(cbxName.equalsIgnoreCase(CBX_ALLLAYERS))lookAt = LA_ALL_LAYER;
                }
            }
        }

        if(null!=cbgLocType)	{
            Checkbox cb = cbgLocType.getSelectedCheckbox();
            if(cb!=null) {
                String cbxName = cb.getName();
                // Only the inside box yields true; the intersect box, or any other name in the
                // group, makes the search use intersection.
                if(cbxName != null) searchInside = cbxName.equalsIgnoreCase(CBX_INSIDE);
            }
        }

        // Drops a press that began before the dialog was closed, so no drag continues afterwards.
        mouseDown = false;
    }
    //-------------------------------------------------------------------------
    private void clearSelection()	{
        fpFirst = null;
        fpLast.setLocation(0.0, 0.0);
        coords.removeAllElements();
        drawInProgress = false;
        if(null!=carte) carte.updateMap();
    }

    /**
     * Ignored while a figure is being drawn, so a half-built figure is never reread under another
     * type; otherwise the matching checkbox is checked and the old figure discarded.
     */
    public void setSelectionType(int newSelType) {
        if(!drawInProgress) {
            selType = newSelType;
            setSelectedCheckBox_();
            clearSelection();
        }
    }

    public int getSelectionType() {
        return selType;
    }

    /**
     * Switches the map between this search tool and tool 0; either way any current figure is
     * cleared.
     */
    public void setEnabled(boolean enabledState) {
        if(null!=carte) {
            if(enabledState) carte.setTool(TOOL_SEARCH_IN_FIGURE);
            else carte.setTool((byte)0);
            clearSelection();

        }
    }


    /**
     * Distance in map units from centre to the drag end point; for example centre (0,0) and end
     * (3,4) give sqrt(9 + 16) = 5. It is 0 while drawing or when no figure exists.
     */
    public double getCircleRadius()	 {
        if(!drawInProgress && fpFirst != null) {
            return Math.sqrt(MapUtils.sqr(fpLast.x - fpFirst.x) + MapUtils.sqr(fpLast.y - fpFirst.y));
        }
        return 0;
    }

    /**
     * These getters return null or 0 while drawInProgress is set, so callers only ever see a
     * finished figure.
     */
    public FloatPoint getCircleCenter() {
        return drawInProgress?null:fpFirst;
    }

    public int getVertexCount()	  {
        return drawInProgress?0:coords.size();
    }

    /**
     * Returns null while drawing or for an index at or beyond the vertex count.
     */
    public FloatPoint getVertex(int i)	 {
        return !drawInProgress && i<coords.size()?
                (FloatPoint)coords.elementAt(i):
                null;
    }

    public FloatPoint getDigitisePoint() {
        return drawInProgress?null:fpFirst;
    }

    /**
     * Passes the two drag corners in the order they were drawn; unlike drawRect, no min/max
     * ordering is done here.
     */
    public FloatRectangle getDigitiseRect() {
        return !drawInProgress && null != fpFirst && null!= fpLast?
                new FloatRectangle(fpFirst.x, fpFirst.y, fpLast.x, fpLast.y):
                null;
    }

    // обновление параметров выбора по заданной фигуре
    private void updateSelection() {
        // Acts only on a finished figure. A polygon of fewer than 3 vertices is neither searched
        // nor kept; for example a double-click right after the first click leaves 2 vertices, so
        // wrongPolygon is true and clearSelection runs. Otherwise the figure is kept and repainted
        // when remainSelection is set, and a successful search ends with requestSelection(null) on
        // the map.
        if(!drawInProgress){
            boolean wrongPolygon = selType == ST_POLYGON_ID && coords.size() < 3;
            boolean searchResult = performSearch && !wrongPolygon && search();
            if(remainSelection && !wrongPolygon) {
                carte.updateMap();
            }
            else  {
                clearSelection();
            }
            if(searchResult)
                carte.requestSelection(null);
        }
    }
    //-------------------------------------------------------------------------
    private void drawPoint(Graphics g) {
        if(!drawInProgress && fpFirst != null){
            Projection prj = carte.getProjection();
            // Converts map to screen inline: x = (x + shift.x) * zoom, y = (shift.y - y) * zoom,
            // so screen y grows as map y falls; for example point (10,5) with shift (2,20) and
            // zoom 3 lands at (36,45).
            Shape.drawPoint(g, symbol, (int)((fpFirst.x + prj.shift.x) * prj.zoom), (int)((- fpFirst.y + prj.shift.y) * prj.zoom));
        }
    }

    /**
     * In XOR mode drawing the same outline twice erases it, which is why the mouse handlers call
     * this before and after changing fpLast. The pixel radius is zoom times the map distance,
     * rounded; zoom 2 and distance 5.3 give round(10.6) = 11.
     */
    private void drawSelCircle(Graphics g) {
        if(null != g &&null != carte && null != fpLast && null != fpFirst) {
            int radius = new Long(Math.round(carte.getProjection().zoom*
                    Math.sqrt(MapUtils.sqr(fpLast.x- fpFirst.x) + MapUtils.sqr(fpLast.y - fpFirst.y)))).intValue();
            if(radius > 0) {
                Point center = carte.mapToScreen(fpFirst);
                g.drawLine(center.x - DELTA_PNT, center.y - DELTA_PNT, center.x + DELTA_PNT, center.y + DELTA_PNT);
                g.drawLine(center.x - DELTA_PNT, center.y + DELTA_PNT, center.x + DELTA_PNT, center.y - DELTA_PNT);
                g.drawOval(center.x - radius, center.y - radius, 2 * radius, 2 * radius);
                // A finished circle gets a second oval one pixel smaller, giving a two-pixel
                // outline.
                if(!drawInProgress) {
                    --radius;
                    g.drawOval(center.x - radius, center.y - radius, 2 * radius, 2 * radius);
                }
            }
        }
    }
    //-------------------------------------------------------------------------
    private void drawSelPolygon(Graphics g) {
        int count = coords.size();
        if(0 < count) {
            Point pntFirst = carte.mapToScreen ((FloatPoint)coords.lastElement());
            Point pntLast = null;
            // With two vertices the loop would draw the same segment twice, which cancels itself
            // in XOR mode, so a single segment is drawn instead.
            if(2 == count) count = 1; // draw a line
            for(int i=0; i<count; i++) {
                pntLast = carte.mapToScreen ((FloatPoint)coords.elementAt(i));
                // Thin XOR lines while drawing so moves can erase them; a finished polygon is
                // drawn with bold lines.
                if(drawInProgress) g.drawLine(pntFirst.x, pntFirst.y, pntLast.x, pntLast.y);
                else Shape.drawBoldLine(g, pntFirst.x, pntFirst.y, pntLast.x, pntLast.y);
                pntFirst = pntLast;
            }
        }
    }
    //-------------------------------------------------------------------------
    private void drawRect(Graphics g) {
        if(null != g && null != carte && null != fpLast && null != fpFirst) {
            Point pntFirst = carte.mapToScreen(fpFirst);
            Point pntLast = carte.mapToScreen(fpLast);
            // Graphics.drawRect needs non-negative width and height, so the screen corners are
            // swapped into top-left and bottom-right order whatever direction the user dragged.
            if(pntLast.x < pntFirst.x){
                int tmp = pntFirst.x;
                pntFirst.x = pntLast.x;
                pntLast.x = tmp;
            }
            if(pntLast.y < pntFirst.y){
                int tmp = pntFirst.y;
                pntFirst.y = pntLast.y;
                pntLast.y = tmp;
            }
            g.drawRect(pntFirst.x, pntFirst.y, pntLast.x - pntFirst.x, pntLast.y -pntFirst.y);
            // A finished rectangle gets a second rectangle inset by one pixel, giving a two-pixel
            // border.
            if(!drawInProgress)
                g.drawRect(pntFirst.x + 1, pntFirst.y + 1, pntLast.x - pntFirst.x - 2, pntLast.y -pntFirst.y - 2);
        }
    }
    //-------------------------------------------------------------------------
    private boolean searchInLayer(Layer layer) {
        if(null != layer)
        {
            RecordsArray foundObjects = null;
            switch(selType){
                case ST_CIRCLE_ID:
                    if(fpFirst != null)
                    {
                        double radius = Math.sqrt(MapUtils.sqr(fpLast.x - fpFirst.x) + MapUtils.sqr(fpLast.y - fpFirst.y));
                        System.out.println("FIND WITHIN CIRCLE");
                        foundObjects = layer.findWithinCircle(fpFirst, radius, searchInside, false);
                        if(MapUtils.isNotEmptyRecs(foundObjects))
                            System.out.println(foundObjects.size());
                    }
                    break;

                case ST_LAYER_ID:
                case ST_POLYGON_ID:
                    Shape shp = null;
                    if(ST_POLYGON_ID != selType){
                        Layer plgLayer = carte.getProject().getLayerById(searchByLayerID);
                        if(null==plgLayer) return false;
                        // A zero-radius circle query at the clicked point finds the polygon record
                        // under it; when nothing is found, or the layer id is unknown, nothing is
                        // searched and the target layer's selection is left as it was.
                        RecordsArray records = plgLayer.findWithinCircle(fpFirst, 0, false, true);
                        if(!MapUtils.isNotEmptyRecs(records)) return false;
                        Record rec = records.getRecord(0);
                        int shapeCount = rec.getShapeCount();
                        // A record can hold several shapes; the first one that contains the
                        // clicked point becomes the search area.
                        for(int i=0; i<shapeCount; ++i)	{
                            if(Shape.containsPoint(rec.getShape(i), fpFirst.x, fpFirst.y)) {
                                shp = rec.getShape(i);
                                break;
                            }
                        }
                    }
                    else {
                        // Vertices are copied in drawing order; the polygon's closing edge is
                        // implied, as in drawSelPolygon.
                        shp = new Shape();
                        int vertCounts = coords.size();
                        shp.xCoords = new double[vertCounts];
                        shp.yCoords = new double[vertCounts];
                        FloatPoint fp;
                        for(int i=0; i<vertCounts; i++)	{
                            fp = (FloatPoint)coords.elementAt(i);
                            shp.setVertex(i, fp.x, fp.y);
                        }
                    }
                    foundObjects = layer.findWithinShape(shp, searchInside, false);
                    break;

                default:
                    break;
            }
            // Runs even when foundObjects is null, so each searched layer always gets its previous
            // selection replaced.
            layer.setSelection(foundObjects);
            return null != foundObjects;
        }
        return false;
    }
    // поиск в активном, выбранном, заданном или во всех доступных слоях
    private boolean search() {
        boolean result = false;
        Layer layer = null;
        switch(lookAt) {
            case LA_ACTIVE_LAYER:
                layer = carte.getActiveLayer();
                result = searchInLayer(layer);
                break;

            case LA_SELECTED_LAYER:{
                String layerID = chcLayers.getSelectedItem();
                if(null == layerID) break;
                layerID = layerID.substring(layerID.indexOf('[') + 1, layerID.indexOf(']'));
                layer = carte.getProject().getLayerById(layerID);
                result = searchInLayer(layer);
                break;
            }
            case LA_ALL_LAYER:
                int layersCount = carte.getProject().getLayerCount();
                for(int i=0; i<layersCount; i++)	{
                    layer = carte.getProject().getLayerByIndex(i);
                    if(null==layer || !layer.isVisibleNow(carte) || !layer.canSearch) continue;
                    result |= searchInLayer(layer);
                }
                break;

            case LA_PREDEFINED_LAYER:
                layer = carte.getProject().getLayerById(searchInLayerID);
                result = searchInLayer(layer);
                break;

            default:
                break;
        }
        return result;

    }

    /**
     * Dispatches on the source component's name, ignoring case: the configure button opens the
     * dialog, the activate button turns the search tool on, and the close button hides the dialog
     * through the window handler.
     */
    public void actionPerformed(ActionEvent e) {
        Object o = e.getSource();
        String sName = ((Component)o).getName();
        if(sName.equalsIgnoreCase(configButtonName)) {
            show();
        }
        else if(sName.equalsIgnoreCase(activateButtonName)) {
            setEnabled(true);
        }
        else if(sName.equalsIgnoreCase(BTN_CLOSE) && null != wind_handler) {
            wind_handler.closeWindow();
        }
    }

    /**
     * Handles only left presses while the search tool is active. The Graphics is set to XOR so
     * that each outline drawn a second time erases itself.
     */
    public void mouseMapPressed(MouseEvent e) {
        if(TOOL_SEARCH_IN_FIGURE == carte.getTool() && (e.getModifiers() & InputEvent.BUTTON1_MASK) !=0 ) {
            // left button was pressed
            mouseDown = true;

            Point mousePos = e.getPoint();
            FloatPoint mapPos = carte.screenToMap(mousePos);
            Graphics g = carte.getGraphics();
            if(null  == g) return;
            g.setColor(Color.black);
            g.setXORMode(Color.white);

            if(drawInProgress) {
                switch(selType) {
                    case ST_CIRCLE_ID:
                        break;
                    case ST_POLYGON_ID:
                        // In polygon mode the last vertex is the rubber-band point that follows
                        // the mouse. A single click fixes it at the click and appends a new one. A
                        // second click of a double-click ends drawing and removes that trailing
                        // point. For example, press A gives [A,A], click B gives [A,B,B], and
                        // double-click C gives [A,B,C,C] and then [A,B,C].
                        drawInProgress = e.getClickCount() <= 1;
                        if(drawInProgress){
                            drawSelPolygon(g);
                            coords.setElementAt(mapPos, coords.size() - 1);
                            coords.addElement(mapPos);
                            drawSelPolygon(g);
                        }
                        else {
                            coords.removeElement(coords.lastElement());
                        }
                        break;
                    default:
                        break;
                }
            }
            else {  // drawing selection geometry is not in progress
                // With remainSelection set, the previously kept figure is removed before a new one
                // is started.
                if(remainSelection) clearSelection();
                switch(selType) {
                    case ST_CIRCLE_ID:
                        // Erases the last kept circle outline by XOR before the new centre
                        // replaces fpFirst.
                        drawSelCircle(g);
                        fpFirst = mapPos;
                        fpLast.setLocation(fpFirst.x, fpFirst.y);
                        drawInProgress = true;
                        break;
                    case ST_POLYGON_ID:
                        drawInProgress = true;
                        coords.addElement(mapPos);
                        coords.addElement(mapPos);
                        drawSelPolygon(g);
                        break;
                    case ST_LAYER_ID:
                        // Layer mode only records the click; drawInProgress stays false, so the
                        // updateSelection call at the end of this method searches straight away.
                        fpFirst = mapPos;
                        break;
                    case ST_POINT_ID:
                        // A click within DELTA_PNT pixels of the screen position of map point
                        // (0,0) repaints the map, sets drawInProgress and returns before any
                        // search; mouseMapReleased clears the flag again.
                        fpFirst = new FloatPoint(0,0);
                        Point pt1 = e.getPoint();
                        Point pt2 = carte.mapToScreen(fpFirst);
                        if(Math.abs(pt1.x - pt2.x) < DELTA_PNT && Math.abs(pt1.y - pt2.y) < DELTA_PNT){
                            carte.updateMap();
                            drawInProgress = true;
                            g.dispose();
                            return;
                        }
                        fpFirst = carte.screenToMap(pt1);
                        drawPoint(g);
                        break;
                    case ST_RECT_ID:
                        // Like the circle case: erases any kept rectangle by XOR, then starts a
                        // new one with both corners at the click.
                        drawRect(g);
                        fpFirst = mapPos;
                        fpLast.setLocation(fpFirst.x, fpFirst.y);
                        drawInProgress = true;
                        break;
                    default:
                        break;
                }
            }
            g.setXORMode(Color.black);
            g.dispose();
            // Runs after every handled press; while a figure is still being drawn it does nothing
            // because drawInProgress is set.
            updateSelection();
        }
    }
    //-------------------------------------------------------------------------
    public void mouseMapReleased(FloatRectangle selRect, MouseEvent e) {
        Graphics g = carte.getGraphics();
        if(null  == g) return;
        switch(selType)
        {
            case ST_CIRCLE_ID:	// determine circle params, update possible search
                if(mouseDown) {
                    drawInProgress = false;
                    g.setColor(Color.black);
                    g.setXORMode(Color.white);
                    drawSelCircle(g);
                    fpLast = carte.screenToMap(e.getPoint());
                    drawSelCircle(g);
                    updateSelection();
                }
                break;
            case ST_LAYER_ID:
                break;
            case ST_POINT_ID:
                drawInProgress = false;
                break;

            case ST_RECT_ID:
                if(mouseDown){
                    g.setColor(Color.black);
                    g.setXORMode(Color.white);
                    drawRect(g);
                    fpLast = carte.screenToMap(e.getPoint());
                    drawInProgress = false;
                    drawRect(g);
                }
                break;

            default:
                break;
        }
        g.dispose();
        mouseDown = false;
    }
    //-------------------------------------------------------------------------
    public void mouseMapMoved(MouseEvent e) {
        if(TOOL_SEARCH_IN_FIGURE == carte.getTool() && drawInProgress) {
            Graphics g = carte.getGraphics();
            if(null  == g) return;
            g.setColor(Color.black);
            g.setXORMode(Color.white);
            FloatPoint fpNew = null;
            switch(selType)
            {
                case ST_CIRCLE_ID:
                    if(mouseDown)
                    {
                        fpNew = carte.screenToMap(e.getPoint());
                        // Skips redrawing for tiny moves; for example going from (10,10) to
                        // (10.0005,10.0002) changes less than EPS on both axes, so only fpLast is
                        // updated.
                        if(EPS < Math.abs(fpNew.x - fpLast.x) || EPS < Math.abs(fpNew.y - fpLast.y))
                        {
                            drawSelCircle(g);
                            fpLast = fpNew;
                            drawSelCircle(g);
                        }
                        else
                            fpLast = fpNew; // small difference
                    }
                    break;

                case ST_POLYGON_ID:
                    if(!coords.isEmpty() && !mouseDown)
                    {
                        drawSelPolygon(g);
                        coords.setElementAt(carte.screenToMap(e.getPoint()), coords.size() - 1);
                        drawSelPolygon(g);
                    }
                    break;

                case ST_POINT_ID:
                    break;

                case ST_RECT_ID:
                    if(mouseDown){
                        fpNew = carte.screenToMap(e.getPoint());
                        if(EPS < Math.abs(fpNew.x - fpLast.x) || EPS < Math.abs(fpNew.y - fpLast.y))
                        {
                            drawRect(g);
                            fpLast = fpNew;
                            drawRect(g);
                        }
                        else fpLast = fpNew; // small difference
                    }
                    break;

                default:
                    break;
            }
            g.setXORMode(Color.black);
            g.dispose();
        }
    }

    /**
     * A map repaint wipes the XOR outline, so the figure is redrawn here. While drawing it uses
     * XOR so later handler calls can still erase it. A finished figure with remainSelection set is
     * drawn in paint mode, even when another tool is active.
     */
    public void afterMapDraw(Graphics g) {
        if((TOOL_SEARCH_IN_FIGURE == carte.getTool() && drawInProgress) || remainSelection) {
            g.setColor(Color.black);
            if(drawInProgress) g.setXORMode(Color.white);
            switch(selType) {
                case ST_CIRCLE_ID:
                    drawSelCircle(g);
                    break;
                case ST_POLYGON_ID:
                    drawSelPolygon(g);
                    break;
                case ST_POINT_ID:
                    drawPoint(g);
                    break;
                case ST_RECT_ID:
                    drawRect(g);
                    break;
                default:break;
            }
            if(drawInProgress) g.setXORMode(Color.black);
        }
    }

    /**
     * Finds this window's map from the layout and registers for its status messages, then reads
     * the options. A non-blank searchbylayer overrides the searchin figure type with layer mode,
     * and a non-blank searchinlayer overrides the search value with LA_PREDEFINED_LAYER. Unlike
     * the dialog's pre-checked inside box, searchInside defaults to false here.
     */
    public void setParameters(CarteHost host, XmlElement layout) {
        carteHost = host;
        if( null != host && null != layout) {
            carte = host.getMapByName(layout);
            if(carte == null) return;
            carte.statusListeners.addElement(this);
        }

        configButtonName = XmlUtils.getString("config_button", layout,"btn_search_configure");
        activateButtonName = XmlUtils.getString("activate_button", layout, "btn_search_select");
        remainSelection = XmlUtils.getBoolean("remainselection", layout,true);
        performSearch = XmlUtils.getBoolean("allowsearch",layout, true);

        //извлекается тип фигуры выбора участка
        String value = XmlUtils.getString("searchin", layout, null);
        if(!Strings.isNullOrBlank(value)) {
            if(value.equalsIgnoreCase(SI_CIRCLE)) selType = ST_CIRCLE_ID;
            else if(value.equalsIgnoreCase(SI_POLYGON)) selType = ST_POLYGON_ID;
            else if(value.equalsIgnoreCase(SI_POINT)) selType = ST_POINT_ID;
            else if(value.equalsIgnoreCase(SI_RECT)) selType = ST_RECT_ID;
        }
        // если задан идентификатор слоя, то режим выбора - выбор по слою
        searchByLayerID = XmlUtils.getString(SEARCH_BY_LAYER, layout, null);
        if(!Strings.isNullOrBlank(searchByLayerID)) selType = ST_LAYER_ID;

        // задание места, где нужно искать участок
        value = XmlUtils.getString(SEARCH, layout, null);
        if(!Strings.isNullOrBlank(value)){
            if(value.equalsIgnoreCase(SRH_ACTIVE)) lookAt = LA_ACTIVE_LAYER;
            else if(value.equalsIgnoreCase(SRH_ALL)) lookAt = LA_ALL_LAYER;
        }
        // если задано имя слоя - то будет поиск на нем, иначе в своем режиме поиска
        searchInLayerID = XmlUtils.getString(SEARCH_IN_LAYER, layout, null);
        if(!Strings.isNullOrBlank(searchInLayerID))	lookAt = LA_PREDEFINED_LAYER;
        // тип поиска - внутри или пересечение
        searchInside = XmlUtils.getBoolean(SEARCH_INSIDE, layout, false);

        symbol.style = 3;
        // The style is preset before loading, so the layout's Symbol element, when present, is
        // applied on top of the blue/red defaults.
        LoaderTM3.loadSymbol(symbol, null, layout.getFirstElementByName("Symbol"), false, true);
    }

    /**
     * Hides and releases the window's native resources.
     */
    public void stop() {
        setVisible(false);
        dispose();
    }

    /**
     * When figures are not kept, a status notification that arrives while a figure exists discards
     * it. Status code 112 while the search tool is active shows the activate button as pressed.
     */
    public void notifyStatus(int code, Object obj) {
        if(!remainSelection && (coords.size() > 0 || null != fpFirst && fpFirst.x != 0.0 || fpLast.y != 0.0))	{
            clearSelection();
        }
        if(code ==	112 && carte.getTool() == TOOL_SEARCH_IN_FIGURE)	{
            Component c = carteHost.findComponent(activateButtonName);
            if(c != null) {
                ((ImageButton)c).setDown(true);
            }
        }
    }
    //-------------------------------------------------------------------------
    //  Вызов события "Загрузки проекта" в хосте
    public void afterProjectLoaded(boolean bSuccess) {
        if(bSuccess){
            if(null != configButtonName) MapUtils.addActionListener(this, (Container)carteHost, configButtonName);
            if(null != activateButtonName) MapUtils.addActionListener(this, (Container)carteHost, activateButtonName);
            btnActivate = (ImageButton)MapUtils.findComp((Container)carteHost, activateButtonName);
            errorLoad = null == btnActivate;
            if(errorLoad) {
                Log.addMessage(311, carte.getName(), null, "The button with name activate_button is not found in the layout for SpatialSearch "+getName());
                carte.broadcastMessage(-1, null);
                return;
            }
            MapUtils.addActionListener(this, this, BTN_CLOSE);
            wind_handler = new WindowEventHandler(this);
            addWindowListener(wind_handler);
            carte.mapListeners.addElement(this);
            setTitle(null);
            cbgSelType = new CheckboxGroup();
            if(null!=cbgSelType)	{
                // Each selection-type checkbox is optional; only those present in the dialog join
                // the group, and the one matching the layout's selType is checked afterwards.
                Checkbox cbx = (Checkbox)MapUtils.findComp(this, CBX_POINT);
                if(null != cbx) cbx.setCheckboxGroup(cbgSelType);
                cbx = (Checkbox)MapUtils.findComp(this, CBX_CIRCLE);
                if(null != cbx) cbx.setCheckboxGroup(cbgSelType);
                cbx = (Checkbox)MapUtils.findComp(this, CBX_POLYGON);
                if(null != cbx) cbx.setCheckboxGroup(cbgSelType);
                cbx = (Checkbox)MapUtils.findComp(this, CBX_LINE);
                if(null != cbx) cbx.setCheckboxGroup(cbgSelType);
                cbx = (Checkbox)MapUtils.findComp(this, CBX_PLG_LAYER);
                if(null != cbx) cbx.setCheckboxGroup(cbgSelType);
                cbx = (Checkbox)MapUtils.findComp(this, CBX_RECT);
                if(null != cbx) cbx.setCheckboxGroup(cbgSelType);
                chcPlgLayers = (Choice)MapUtils.findComp(this, CHC_PLG_LAYER);
            }
            // установка режима поиска
            setSelectedCheckBox_();

            cbgLocType = new CheckboxGroup();
            if(null!=cbgLocType)	{
                Checkbox cbx = (Checkbox)MapUtils.findComp(this, CBX_INSIDE);
                if(null != cbx) {
                    cbx.setCheckboxGroup(cbgLocType);
                    // Inside is pre-checked here, which can differ from searchInside read from the
                    // layout until hide() reads the boxes back.
                    cbgLocType.setSelectedCheckbox(cbx);
                }
                cbx = (Checkbox)MapUtils.findComp(this, CBX_INTERSECT);
                if(null != cbx) cbx.setCheckboxGroup(cbgLocType);
            }
            cbgLayers = new CheckboxGroup();
            if(null!=cbgLayers)	{
                Checkbox cbx = (Checkbox)MapUtils.findComp(this, CBX_ACTIVELAYER);
                if(null != cbx) {
                    cbx.setCheckboxGroup(cbgLayers);
                    // The active-layer box is pre-checked, so the first close of the dialog sets
                    // lookAt to LA_ACTIVE_LAYER unless the user picks another option.
                    cbgLayers.setSelectedCheckbox(cbx);
                }
                cbx = (Checkbox)MapUtils.findComp(this, CBX_SELECTEDLAYER);
                if(null != cbx) cbx.setCheckboxGroup(cbgLayers);
                cbx = (Checkbox)MapUtils.findComp(this, CBX_ALLLAYERS);
                if(null != cbx) cbx.setCheckboxGroup(cbgLayers);
            }
            chcLayers = (Choice)MapUtils.findComp(this, CHC_SELECTEDLAYER);
        }
    }
    //-------------------------------------------------------------------------
    private void setSelectedCheckBox_() {
        if(null != cbgSelType) {
            String sName = null;
            switch(selType) {
                case ST_CIRCLE_ID:sName = CBX_CIRCLE;break;
                case ST_POLYGON_ID:sName = CBX_POLYGON;break;
                case ST_LINE_ID:sName = CBX_LINE;break;
                case ST_LAYER_ID:sName = CBX_PLG_LAYER;break;
                case ST_POINT_ID:sName = CBX_POINT;break;
                case ST_RECT_ID:sName = CBX_RECT;break;
                default: break;
            }

            Checkbox cbx = (Checkbox)MapUtils.findComp(this, sName);
            if(null != cbx) cbgSelType.setSelectedCheckbox(cbx);
        }
    }
//-----------------------------------------------------------------------------
    static class WindowEventHandler extends WindowAdapter {
        private final SpatialSearch spatialSearch;

        WindowEventHandler(SpatialSearch search) {
            spatialSearch = search;
        }

        public void closeWindow() {
            spatialSearch.hide();
        }

        public void windowClosing(WindowEvent evt) {
            closeWindow();
        }
    }
//-----------------------------------------------------------------------------
}
