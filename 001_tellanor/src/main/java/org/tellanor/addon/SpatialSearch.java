/*
 * Lets the user draw a point, circle, rectangle or polygon on a map, or pick a polygon from
 * another layer, and then replaces layer selections with the records found inside or crossing that
 * figure. setParameters reads the settings from an XML layout element, and afterProjectLoaded
 * wires the buttons, radio groups and map listeners, so it must run after setParameters. Mouse
 * press, move and release events from the map build the figure in XOR mode and share fpFirst,
 * fpLast, coords and the drawInProgress flag. When drawing ends, updateSelection runs search and
 * asks the map to refresh its selection. The dialog window edits the figure type, layer scope and
 * inside or intersect mode, and hide copies these choices back into the fields.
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

/**
 * Acts as a window through FrameAlign and also as a listener for buttons, map mouse events, host
 * callbacks and map status; all these roles share the drawing state held in the fields near the
 * end of the class.
 */
public class SpatialSearch extends FrameAlign
    implements ActionListener, CarteListener, CarteHostListener,
               StatusListener
    {
    // инструмент карты для поиска
    private static byte TOOL_SEARCH_IN_FIGURE = 52;
    /**
     * Minimum change on either axis, in map units, for a mouse move to redraw a circle or
     * rectangle; smaller moves only update fpLast, so tiny jitter skips the XOR erase-and-redraw.
     */
    private static final double EPS = 0.001;

    /**
     * Keys read from the layout element in setParameters; BTN_CFG and BTN_ACTIVATE hold the names
     * of the host buttons that open the dialog and activate the tool.
     */
    private static final String BTN_CFG = "config_button";
    private static final String BTN_ACTIVATE = "activate_button";
    /**
     * A non-blank value under this key names the polygon layer and forces selType to ST_LAYER_ID,
     * overriding the searchin value.
     */
    private static final String SEARCH_BY_LAYER = "searchbylayer";
    /**
     * Key and accepted values for the figure type, matched case-insensitively; any other value
     * leaves selType unchanged.
     */
    private static final String SEARCH_IN = "searchin";
    private static final String SI_POINT = "point";
    private static final String SI_CIRCLE = "circle";
    private static final String SI_POLYGON = "polygon";
    private static final String SI_RECT = "rect";
    /**
     * Boolean key for searchInside, read with a default of false.
     */
    private static final String SEARCH_INSIDE = "inside";
    /**
     * Key and values for the layer scope: active sets LA_ACTIVE_LAYER and all sets LA_ALL_LAYER,
     * and other values leave lookAt unchanged.
     */
    private static final String SEARCH = "search";
    private static final String SRH_ALL = "all";
    private static final String SRH_ACTIVE = "active";
    /**
     * A non-blank value under this key names a single layer and forces lookAt to
     * LA_PREDEFINED_LAYER, overriding the search value.
     */
    private static final String SEARCH_IN_LAYER = "searchinlayer";
    /**
     * Component names looked up inside this window with MapUtils.findComp; each lookup that finds
     * nothing is skipped, so the layout may leave any of them out.
     */
    private static final String BTN_CLOSE = "btn_close";
    private static final String CBX_POINT = "cbx_point";
    private static final String CBX_CIRCLE = "cbx_circle";
    private static final String CBX_RECT = "cbx_rect";
    private static final String CBX_POLYGON = "cbx_polygon";
    private static final String CBX_LINE = "cbx_line";
    /**
     * Radio button for searching inside a polygon of another layer under the clicked point, with
     * CHC_PLG_LAYER listing the candidate layers.
     */
    private static final String CBX_PLG_LAYER = "cbx_plglayer";
    private static final String CHC_PLG_LAYER = "chc_plglayer";
    private static final String CBX_INSIDE = "cbx_inside";
    private static final String CBX_INTERSECT = "cbx_intersect";
    private static final String CBX_ACTIVELAYER = "cbx_activelayer";
    private static final String CBX_SELECTEDLAYER = "cbx_selectedlayer";
    private static final String CHC_SELECTEDLAYER = "chc_selectedlayer";
    private static final String CBX_ALLLAYERS = "cbx_alllayers";

    // типы фигур поиска
    private static final int ST_CIRCLE_ID = 0;
    /**
     * Values stored in selType; getSelectionType and setSelectionType use the same numbers, and
     * setSelectedCheckBox_ maps each to its radio button name.
     */
    private static final int ST_POLYGON_ID = 1;
    private static final int ST_LINE_ID = 2;
    private static final int ST_LAYER_ID = 3;
    private static final int ST_POINT_ID = 4;
    private static final int ST_RECT_ID = 5;
    // слои, в которых ведётся поиск
    private static final int LA_ACTIVE_LAYER = 0;
    /**
     * Values of lookAt, dispatched in search; LA_PREDEFINED_LAYER is set only from the
     * searchinlayer key and has no radio button.
     */
    private static final int LA_SELECTED_LAYER = 1;
    private static final int LA_ALL_LAYER = 2;
    private static final int LA_PREDEFINED_LAYER = 3;
    // текущая карта
    private Carte carte = null;
    /**
     * Host application, searched by name for the activation button in notifyStatus and used as the
     * container for button lookups in afterProjectLoaded.
     */
    private CarteHost carteHost = null;
    // типы фигур поиска
    private CheckboxGroup cbgSelType = null;
    // положение относительно фигуры поиска
    private CheckboxGroup cbgLocType = null;
    /**
     * Radio group for the layer scope; hide turns its selected button into lookAt.
     */
    private CheckboxGroup cbgLayers = null;
    // имя кнопки конфигурации
    private String configButtonName = null;
    // имя кнопки активации инструмента
    private String activateButtonName = null;
    // кнопка активации поиска
    private ImageButton btnActivate = null;
    // список слоёв полигонов для поиска внутри полигона слоя
    private Choice chcPlgLayers = null;
    // список слоёв
    private Choice chcLayers = null;
    /**
     * Created in afterProjectLoaded; until then the null check in actionPerformed makes the close
     * button do nothing.
     */
    private WindowEventHandler wind_handler = null;
    /**
     * Makes show size and place the window only on its first call, so later calls keep whatever
     * position the window has.
     */
    private boolean boundsAreSet = false;

    /**
     * Refills both layer lists on every call so they match the layers that are visible and
     * searchable at that moment, and does nothing while loading failed or a figure is being drawn.
     */
    public void show()
        {
        if(errorLoad || drawInProgress) return;
        if(null != chcLayers)
            {
            int iLayersCount = carte.getProject().getLayerCount();
            // Only layers that are visible now and have canSearch set are listed, each as its name
            // followed by its id in square brackets; hide and search later cut the id back out of
            // that text, and layers whose objectType is 3 also go into the polygon layer list.
            chcLayers.removeAll();
            if(null != chcPlgLayers) chcPlgLayers.removeAll();
            for(int i=0; i < iLayersCount; i++)
                {
                Layer layer = carte.getProject().getLayerByIndex(i);
                if( null != layer && layer.isVisibleNow(carte) && layer.canSearch)
                    {
                    // A layer named Roads with id r1 appears as Roads [r1].
                    chcLayers.addItem( layer.getName() + " [" + layer.id + "]" );
                    if( 3 == layer.objectType && null != chcPlgLayers )
                        chcPlgLayers.addItem( layer.getName() + " [" + layer.id + "]" );
                    }
                }
            }
        // First showing only: uses the stored bounds size when present, otherwise 570 by 120,
        // centres the window horizontally and puts it 50 pixels from the top; on a 1280 pixel wide
        // screen a 570 wide window gets x = (1280 - 570) / 2 = 355.
        if( ! boundsAreSet )
            {
            boundsAreSet = true;
				Dimension ad = Toolkit.getDefaultToolkit().getScreenSize();
            int width;
            int height;
            if( bounds != null )
                {
                width = bounds.width;
					 height = bounds.height;
					 }
				else
                {
                width = 570;
					 height = 120;
					 }
            setBounds( (ad.width - width) / 2, 50, width, height );
            setResizable( false );
				}
			super.show();
        requestFocus();
        }

    /**
     * Erases any figure, hides the window, then copies the dialog's radio and list choices into
     * selType, searchByLayerID, lookAt and searchInside so the next drawing uses them; both the
     * close button and the window close box end up here.
     */
    public void hide()
        {
        clearSelection();
        super.hide();
        // запоминаем тип фигуры поиска
        if(null != cbgSelType)
            {
            // Each name is tested in turn with no else, so the last matching test wins; an unnamed
            // or unknown checkbox leaves selType unchanged, while a missing group resets it to the
            // circle type.
            Checkbox cb = cbgSelType.getSelectedCheckbox();
            if(cb != null )
                {
                String cbxName = cb.getName();
                if(cbxName != null )
                   {
                    if( cbxName.equalsIgnoreCase( CBX_POINT ) )
                        selType = ST_POINT_ID;
                    if( cbxName.equalsIgnoreCase( CBX_CIRCLE ) )
                        selType = ST_CIRCLE_ID;
                    if( cbxName.equalsIgnoreCase( CBX_POLYGON ) )
                        selType = ST_POLYGON_ID;
                    if( cbxName.equalsIgnoreCase( CBX_LINE ) )
                        selType = ST_LINE_ID;
                    if( cbxName.equalsIgnoreCase( CBX_PLG_LAYER ) )
                        selType = ST_LAYER_ID;
                    if( cbxName.equalsIgnoreCase( CBX_RECT ) )
                        selType = ST_RECT_ID;
                    }
                }
            } else
            selType = ST_CIRCLE_ID;
        // запоминаем слой, внутри полигонов которого ведётся поиск
        if( ST_LAYER_ID == selType && null != chcPlgLayers )
            {
            // Cuts the id out of the item text between the first '[' and the first ']', so Parks
            // [p7] yields p7; searchInLayer later uses it to find the polygon layer.
            searchByLayerID = (String)chcPlgLayers.getSelectedItem();
            if(searchByLayerID != null )
                searchByLayerID = searchByLayerID.substring(
                    searchByLayerID.indexOf('[') + 1,
                    searchByLayerID.indexOf(']')
                    );
            }
        // запоминаем слои, на которых осуществляется поиск
        if(null != cbgLayers)
        	{
            // Only the three radio buttons of the group are mapped; an unnamed or unmatched
            // checkbox leaves lookAt as it was.
            Checkbox cb = cbgLayers.getSelectedCheckbox();
            if(cb != null )
            	{
            	String cbxName = cb.getName();
            	if(cbxName != null )
                   {
                   if( cbxName.equalsIgnoreCase( CBX_ACTIVELAYER ) )
                        lookAt = LA_ACTIVE_LAYER;
                   else
                   if( cbxName.equalsIgnoreCase( CBX_SELECTEDLAYER ) )
                        lookAt = LA_SELECTED_LAYER;
                   else
                   if( cbxName.equalsIgnoreCase( CBX_ALLLAYERS ) )
                        lookAt = LA_ALL_LAYER;
                    }
                } 
       	}
       	
        // запоминаем положение относительно фигуры поиска
        if(null != cbgLocType)
            {
            // Any selected name other than cbx_inside, including cbx_intersect, sets searchInside
            // to false.
            Checkbox cb = cbgLocType.getSelectedCheckbox();
            if(cb != null )
                {
                String cbxName = cb.getName();
                if(cbxName != null )
                    searchInside = cbxName.equalsIgnoreCase( CBX_INSIDE );
               	}
            }
        // Clears the drag flag so a release or move after hiding is not taken as the end of a
        // drag.
        mouseDown = false;
        }

    // стереть рисованное на экране
    private void clearSelection()
        {
        // Drops every figure coordinate and the drawing flag, then redraws the map so afterMapDraw
        // paints nothing; fpLast is reset in place rather than set to null because the move
        // handlers and notifyStatus read its fields directly.
        fpFirst = null;
        fpLast.setLocation(0, 0);
        coords.removeAllElements();
        drawInProgress = false;
        if( null != carte )
            carte.updateMap();
        }

    /**
     Задаёт тип фигуры поиска, как он определяется в классе SpatialSearch.

     @param newSelType тип фигуры поиска
     */
    public void setSelectionType(int newSelType)
        {
        // Ignored while a figure is being drawn, so the type cannot change under a half-built
        // figure; otherwise the matching radio button is selected and the old figure erased.
        if(drawInProgress) return;
        selType = newSelType;
        setSelectedCheckBox_();
        clearSelection();
        }

    /**
     Возвращает тип фигуры поиска, как он определяется в классе SpatialSearch.

     @return текущий тип фигуры поиска.
     */
    public int getSelectionType()
        {
        return selType;
        }

    /**
     Устанавливает на карте инструмент поиска или сбрасывает инструмент карты.

     @param enabledState true  - установить инструмент поиска,
     false - сбросить инструмент карты
     */
    public void setEnabled(boolean enabledState)
        {
        // True installs TOOL_SEARCH_IN_FIGURE as the map tool, which every mouse handler checks
        // before reacting, and false sets tool 0; either way the current figure is erased, and
        // without a map nothing happens.
        if( null != carte )
            {
            if(enabledState)
                carte.setTool(TOOL_SEARCH_IN_FIGURE);
            else
                carte.setTool((byte) 0);
            clearSelection();
            }
        }

    /**
     return радиус круга поиска в проекции или 0 в случае, если поиск активен
     */
    public double getCircleRadius()
        {
        // Euclidean distance from fpFirst to fpLast once drawing has ended, so centre (0, 0) and
        // edge (3, 4) give 5; during drawing or with no centre it returns 0.
        return
            (drawInProgress || (null == fpFirst))
            ?
            0.
            :
            Math.sqrt(
                MapUtils.sqr(fpLast.x - fpFirst.x) +
                MapUtils.sqr(fpLast.y - fpFirst.y)
                )
            ;
        }

    /**
     return центр круга поиска в проекции или null в случае, если поиск активен
     */
    public FloatPoint getCircleCenter()
        {
        return drawInProgress ? null : fpFirst;
        }

    /**
     return количество вершин полигона поиска или 0 в случае, если поиск активен
     */
    public int getVertexCount()
        {
        return drawInProgress ? 0 : coords.size();
        }

    /**
     return координаты вершины полигона поиска с индексом i в проекции или null в
     случае, если поиск активен
     */
    public FloatPoint getVertex(int i)
        {
        // An index past the end returns null instead of reaching Vector.elementAt.
        return drawInProgress || (i >= coords.size()) ?
               null : (FloatPoint) coords.elementAt(i);
        }

    /**
     return координаты точки поиска в проекции или null в случае, если поиск
     активен
     */
    public FloatPoint getDigitisePoint()
        {
        // Returns the same fpFirst as getCircleCenter; for the point figure it is the clicked
        // point.
        return drawInProgress ? null : fpFirst;
        }

    /**
     return координаты минимального описывающего прямоугольника поиска в проекции
     или null в случае, если поиск активен
     */
    public FloatRectangle getDigitiseRect()
        {
        // Passes the fpFirst and fpLast coordinates to FloatRectangle in that order, exactly as
        // the corners were dragged, without sorting them.
        return
            (drawInProgress || (null == fpFirst) || (null == fpLast))
            ?
            null
            :
            new FloatRectangle(
                fpFirst.x,
                fpFirst.y,
                fpLast.x,
                fpLast.y
                )
            ;
        }

    // отправка события об изменении выборки
    private void updateSelection()
        {
        // Called after every press and on circle release; while drawInProgress is true it returns
        // at once, so only a finished figure is searched.
        if(drawInProgress) return;

        // полигон менее чем из трёх вершин не используется для поиска и стирается
        boolean wrongPolygon = (selType == ST_POLYGON_ID) && (coords.size() < 3);
        // The search runs only when allowsearch is on and the polygon has at least three vertices;
        // short-circuiting keeps search from being called otherwise.
        boolean searchResult = performSearch && ! wrongPolygon && search();
        // With remainSelection a valid figure stays and the map redraw lets afterMapDraw paint it
        // again; otherwise, or for a rejected polygon, the figure is erased.
        if(remainSelection && !wrongPolygon)
            carte.updateMap();
        else
            // иначе стираем фигуру поиска
            clearSelection();
        // The map is asked to refresh its selection only when at least one layer got a non-null
        // result.
        if(searchResult)
            // запрашиваем обновление выборки на карте
            carte.requestSelection(null);
        }

    // нарисовать точку в текущей позиции на экране
    private void drawPoint(Graphics g)
        {
        if(drawInProgress) return;
        if(null == fpFirst) return;
        // Converts map to screen by adding the projection shift and scaling by zoom, with y
        // negated since screen y grows downward; shift (10, 20), zoom 2 and point (5, 3) put the
        // marker at (30, 34).
        Projection prj = carte.getProjection();
        Shape.drawPoint(g, symbol, (int) ( (fpFirst.x + prj.shift.x) * prj.zoom),
                        (int) ( (-fpFirst.y + prj.shift.y) * prj.zoom));
        }

    // нарисовать круг в текущей позиции на экране
    private void drawSelCircle(Graphics g)
        {
        if(null == g || null == carte || null == fpLast || null == fpFirst) return;
        // Radius in pixels is the map distance times zoom, rounded, so distance 5 at zoom 2 gives
        // 10 pixels; a radius under 1 pixel is not drawn.
        int radius = new Long(Math.round(carte.getProjection().zoom *
                                         Math.sqrt(MapUtils.sqr(fpLast.x -
           fpFirst.x) +
           MapUtils.sqr(fpLast.y -
           fpFirst.y))))
            .intValue();
        if(radius < 1) return;
        Point center = carte.mapToScreen(fpFirst);
        // A small X reaching DELTA_PNT pixels each way marks the centre.
        g.drawLine(center.x - DELTA_PNT, center.y - DELTA_PNT,
                   center.x + DELTA_PNT, center.y + DELTA_PNT);
        g.drawLine(center.x - DELTA_PNT, center.y + DELTA_PNT,
                   center.x + DELTA_PNT, center.y - DELTA_PNT);
        g.drawOval(center.x - radius, center.y - radius, 2 * radius,
                   2 * radius);
        // A finished circle gets a second oval one pixel inside so it looks bold, while the rubber
        // band stays a single line.
        if(!drawInProgress)
            {
            radius--;
            g.drawOval(center.x - radius, center.y - radius, 2 * radius,
                       2 * radius);
            }
        }

    // нарисовать многоугольник в текущей позиции на экране
    private void drawSelPolygon(Graphics g)
        {
        // Starts from the last vertex so the first segment drawn is the closing edge: with
        // vertices A, B, C it draws C-A, A-B and B-C. Two vertices would give the same segment
        // twice, which in XOR mode cancels out, so the count is cut to 1 and only B-A is drawn.
        int count = coords.size();
        if(0 >= count) return;
        Point pntFirst = carte.mapToScreen( (FloatPoint) coords.lastElement());
        Point pntLast = null;
        if(2 == count) count = 1;
        for(int i = 0; i < count; i++)
            {
            pntLast = carte.mapToScreen( (FloatPoint) coords.elementAt(i));
            // Thin lines while drawing, so the next XOR pass erases them exactly, and bold lines
            // once the polygon is finished.
            if(drawInProgress)
                g.drawLine(pntFirst.x, pntFirst.y, pntLast.x, pntLast.y);
            else
                Shape.drawBoldLine(g, pntFirst.x, pntFirst.y, pntLast.x,
                                   pntLast.y);
            pntFirst = pntLast;
            }
        }

    // нарисовать прямоугольник в текущей позиции на экране
    private void drawRect(Graphics g)
        {
        if(null == g || null == carte || null == fpLast || null == fpFirst) return;
        // Screen corners are swapped per axis so drawRect always gets a top-left corner and a
        // non-negative size, whichever way the mouse was dragged; from (50, 80) to (20, 30) it
        // draws from (20, 30) with size 30 by 50.
        Point pntFirst = carte.mapToScreen(fpFirst);
        Point pntLast = carte.mapToScreen(fpLast);
        int tmp;
        if(pntLast.x < pntFirst.x)
            {
            tmp = pntFirst.x;
            pntFirst.x = pntLast.x;
            pntLast.x = tmp;
            }
        if(pntLast.y < pntFirst.y)
            {
            tmp = pntFirst.y;
            pntFirst.y = pntLast.y;
            pntLast.y = tmp;
            }
        g.drawRect(pntFirst.x, pntFirst.y, pntLast.x - pntFirst.x,
                   pntLast.y - pntFirst.y);
        // A finished rectangle gets a second outline one pixel inside it.
        if(!drawInProgress)
            {
            g.drawRect(pntFirst.x + 1, pntFirst.y + 1,
                       pntLast.x - pntFirst.x - 2,
                       pntLast.y - pntFirst.y - 2);
            }
        }

    // поиск в слое и установка выборки слоя
    private boolean searchInLayer(Layer layer)
        {
        // Runs the query matching selType and replaces the layer's selection with its result; it
        // returns true whenever a result object came back, even an empty one. Point, rectangle and
        // line types have no case here, so they set the selection to null and return false.
        if(null == layer) return false;
        RecordsArray foundObjects = null;
        switch(selType)
            {
            case ST_CIRCLE_ID:
                if(null != fpFirst)
                    {
                    // The radius is the map distance from the centre fpFirst to fpLast, the same
                    // value getCircleRadius reports.
                    double radius = Math.sqrt(MapUtils.sqr(fpLast.x -        fpFirst.x) + MapUtils.sqr(fpLast.y - fpFirst.y));
                    System.out.println( "FIND WITHIN CIRCLE" );
                    foundObjects = layer.findWithinCircle(fpFirst, radius, searchInside, false);
                    if(MapUtils.isNotEmptyRecs(foundObjects))
                        System.out.println(foundObjects.size());
                    }
                break;
            case ST_LAYER_ID:
            case ST_POLYGON_ID:
                Shape shp = null;
                // Layer mode queries the polygon layer with radius 0 at the clicked point and, in
                // the first record found, takes the first shape whose outline contains that point;
                // a missing layer or no record returns false and leaves this layer's selection
                // untouched.
                if(ST_POLYGON_ID != selType)
                    {
                    Layer plgLayer = carte.getProject().getLayerById(searchByLayerID);
                    if( null == plgLayer )
                        return false;
                    RecordsArray records = plgLayer.findWithinCircle(fpFirst, 0., false, true);
                    if( ! MapUtils.isNotEmptyRecs(records) )
                        return false;
                    Record rec = records.getRecord(0);
                    int shapeCount = rec.getShapeCount();
                    for(int i=0; i < shapeCount; i++)
                        {
                        if( Shape.containsPoint(rec.getShape(i), fpFirst.x, fpFirst.y) )
                            {
                            shp = rec.getShape(i);
                            break;
                            }
                        }
                    }
                else
                    {
                    // Polygon mode copies the drawn vertices into a new Shape in drawing order.
                    shp = new Shape();
                    int vertCounts = coords.size();
                    shp.xCoords = new double[vertCounts];
                    shp.yCoords = new double[vertCounts];
                    for(int i = 0; i < vertCounts; i++)
                        {
                        FloatPoint fp = (FloatPoint) coords.elementAt(i);
                        shp.setVertex(i, fp.x, fp.y);
                        }
                    }
                // searchInside is passed on, so the dialog's inside or intersect choice decides
                // which records match.
                foundObjects = layer.findWithinShape(shp, searchInside, false);
                break;
            }
        layer.setSelection(foundObjects);
        return null != foundObjects;
        }

    // поиск в выбранных слоях
    private boolean search()
        {
        // Picks the layers from lookAt and ORs the per-layer results, so the answer is true when
        // any searched layer got a result.
        boolean result = false;
        Layer layer = null;
        switch(lookAt)
            {
            case LA_ACTIVE_LAYER:
                layer = carte.getActiveLayer();
                result = searchInLayer(layer);
                break;
            case LA_SELECTED_LAYER:
                // The selected item is parsed back to the layer id between its brackets; with
                // nothing selected no layer is searched and false is returned.
                String layerID = (String) chcLayers.getSelectedItem();
                if(null == layerID) break;
                layerID = layerID.substring(layerID.indexOf('[') + 1,
                                            layerID.indexOf(']'));
                layer = carte.getProject().getLayerById(layerID);
                result = searchInLayer(layer);
                break;
            case LA_ALL_LAYER:
                // Each layer passing the same visible-and-searchable test that show uses is
                // queried on its own.
                int layersCount = carte.getProject().getLayerCount();
                for(int i = 0; i < layersCount; i++)
                    {
                    layer = carte.getProject().getLayerByIndex(i);
                    if( null != layer && layer.isVisibleNow(carte) && layer.canSearch )
                        result |= searchInLayer(layer);
                    }
                break;
            case LA_PREDEFINED_LAYER:
                // Uses the layer id read from the searchinlayer key in setParameters.
                layer = carte.getProject().getLayerById(searchInLayerID);
                result = searchInLayer(layer);
                break;
            }
        return result;
        }

    /**
     Обработка событий ActionEvent, диспетчеризация действий - нажатий кнопок и
     т.п. Слушатель событий ActionEvent
     */
    public void actionPerformed(ActionEvent e)
        {
        // Dispatches on the source component's name, ignoring case: the configure button opens the
        // dialog, the activate button installs the search tool, and the close button hides the
        // window through the same handler as the window close box.
        Object o = e.getSource();
        String sName = ((Component)o).getName();
        if(sName.equalsIgnoreCase(configButtonName))
            show();
        else
        if(sName.equalsIgnoreCase(activateButtonName))
            setEnabled(true);
        else
        if(sName.equalsIgnoreCase(BTN_CLOSE) && null != wind_handler)
            wind_handler.closeWindow();
        }

    /**
     Обработка нажатия кнопки мыши в окне просмотра
     Слушатель событий CarteListener
     */
    public void mouseMapPressed(MouseEvent e)
        {
        // Reacts only to the left button while the search tool is active.
        if(TOOL_SEARCH_IN_FIGURE != carte.getTool() || (e.getModifiers() & MouseEvent.BUTTON1_MASK) == 0) return;
        mouseDown = true;
        Point mousePos = e.getPoint();
        FloatPoint mapPos = carte.screenToMap(mousePos);
        // XOR painting with black over white means drawing the same figure a second time restores
        // the pixels under it, which is how each rubber-band step erases the previous one.
        Graphics g = carte.getGraphics();
        if(null == g) return;
        g.setColor(Color.black);
        g.setXORMode(Color.white);
        // During drawing only polygons take further presses: a single click fixes the moving
        // vertex at the click and appends a new moving vertex, and a double click ends drawing and
        // drops the trailing vertex. After clicks at A and B the list is A, B, B; a double click
        // at C first adds C as a single press, giving A, B, C, C, and the second press leaves A,
        // B, C.
        if(drawInProgress)
            {
            switch(selType)
                {
                case ST_POLYGON_ID:
                    drawInProgress = (e.getClickCount() <= 1);
                    if(drawInProgress)
                        {
                        drawSelPolygon(g);
                        coords.setElementAt(mapPos, coords.size() - 1);
                        coords.addElement(mapPos);
                        drawSelPolygon(g);
                        }
                    else coords.removeElement(coords.lastElement());
                    break;
                }
            }
        else
            {
            // Starting a new figure: with remainSelection the previous figure is erased first; for
            // circle and rectangle the old figure is drawn once more before the anchor moves,
            // which erases it in XOR, and after clearSelection that call draws nothing.
            if(remainSelection) clearSelection();
            switch(selType)
                {
                // The click is compared with the screen position of map point (0, 0); within
                // DELTA_PNT pixels on both axes the map is redrawn, drawing is marked in progress
                // and the handler returns before updateSelection, and the release handler clears
                // the flag. Otherwise the clicked point becomes fpFirst and its marker is drawn.
                case ST_POINT_ID:
                    fpFirst = new FloatPoint(0, 0);
                    Point pt1 = e.getPoint();
                    Point pt2 = carte.mapToScreen(fpFirst);
                    if(Math.abs(pt1.x - pt2.x) < DELTA_PNT && Math.abs(pt1.y - pt2.y) < DELTA_PNT)
                        {
                        carte.updateMap();
                        drawInProgress = true;
                        g.dispose();
                        return;
                        }
                    fpFirst = carte.screenToMap(pt1);
                    drawPoint(g);
                    break;
                // Circle and rectangle start with fpLast equal to fpFirst, a zero-size figure that
                // grows while dragging; updateSelection below then returns early because drawing
                // is in progress.
                case ST_CIRCLE_ID:
                    drawSelCircle(g);
                    fpFirst = mapPos;
                    fpLast.setLocation(fpFirst.x, fpFirst.y);
                    drawInProgress = true;
                    break;
                case ST_RECT_ID:
                    drawRect(g);
                    fpFirst = mapPos;
                    fpLast.setLocation(fpFirst.x, fpFirst.y);
                    drawInProgress = true;
                    break;
                // The first press stores the point twice: a fixed first vertex and a moving vertex
                // that follows the cursor between clicks.
                case ST_POLYGON_ID:
                    drawInProgress = true;
                    coords.addElement(mapPos);
                    coords.addElement(mapPos);
                    drawSelPolygon(g);
                    break;
                // Layer mode needs only the click point and leaves drawing off, so updateSelection
                // searches at once.
                case ST_LAYER_ID:
                    fpFirst = mapPos;
                    break;
                }
            }
        g.setXORMode(Color.black);
        g.dispose();
        // Searches only if this press left no drawing in progress, as after a point click, a layer
        // pick or a double click that ends a polygon.
        updateSelection();
        }

    /**
     Обработка отпускания кнопки мыши в окне просмотра
     Слушатель событий CarteListener
     */
    public void mouseMapReleased(FloatRectangle selRect, MouseEvent e)
        {
        // Ends drags started by a press; without mouseDown, as after hide, circle and rectangle
        // releases are ignored.
        Graphics g = carte.getGraphics();
        if(null == g) return;
        switch(selType)
            {
            case ST_POINT_ID:
                drawInProgress = false;
                break;
            // For a circle the final fpLast comes from the release point, the figure is redrawn
            // and the search runs.
            case ST_CIRCLE_ID:
                if(mouseDown)
                    {
                    drawInProgress = false;
                    g.setColor(Color.black);
                    g.setXORMode(Color.white);
                    drawSelCircle(g);
                    fpLast = carte.screenToMap(e.getPoint());
                    drawSelCircle(g);
                    updateSelection();
                    }
                break;
            // For a rectangle the final corner is stored and the finished outline drawn; this
            // handler starts no search.
            case ST_RECT_ID:
                if(mouseDown)
                    {
                    g.setColor(Color.black);
                    g.setXORMode(Color.white);
                    drawRect(g);
                    fpLast = carte.screenToMap(e.getPoint());
                    drawInProgress = false;
                    drawRect(g);
                    }
                break;
            }
        g.dispose();
        mouseDown = false;
        }

    /**
     Обработка перемещения мыши в окне просмотра
     Слушатель событий CarteListener
     */
    public void mouseMapMoved(MouseEvent e)
        {
        // Only acts while the search tool is on and a figure is being drawn.
        if(TOOL_SEARCH_IN_FIGURE == carte.getTool() && drawInProgress)
            {
            Graphics g = carte.getGraphics();
            if(null == g) return;
            g.setColor(Color.black);
            g.setXORMode(Color.white);
            FloatPoint fpNew;
            switch(selType)
                {
                case ST_CIRCLE_ID:
                    // Circle and rectangle follow the cursor only during a drag, whereas the
                    // polygon's moving last vertex follows it only between clicks, with the button
                    // up.
                    if( mouseDown )
                        {
                        fpNew = carte.screenToMap(e.getPoint());
                        if(EPS < Math.abs(fpNew.x - fpLast.x) || EPS < Math.abs(fpNew.y - fpLast.y))
                            {
                            drawSelCircle(g);
                            fpLast = fpNew;
                            drawSelCircle(g);
                            }
                        else
                            fpLast = fpNew;
                        }
                    break;
                case ST_POLYGON_ID:
                    if(!coords.isEmpty() && !mouseDown)
                        {
                        drawSelPolygon(g);
                        coords.setElementAt(carte.screenToMap(e.getPoint()),
                                            coords.size() - 1);
                        drawSelPolygon(g);
                        }
                    break;
                case ST_RECT_ID:
                    if(mouseDown)
                        {
                        fpNew = carte.screenToMap(e.getPoint());
                        if(EPS < Math.abs(fpNew.x - fpLast.x) || EPS < Math.abs(fpNew.y - fpLast.y))
                            {
                            drawRect(g);
                            fpLast = fpNew;
                            drawRect(g);
                            }
                        else
                            fpLast = fpNew;
                        }
                    break;
                }
            g.setXORMode(Color.black);
            g.dispose();
            }
        }

    /**
     Рисует фигуру поиска после отрисовки карты
     */
    public void afterMapDraw(Graphics g)
        {
        // The condition reads as (search tool and drawing) or remainSelection, so a kept figure is
        // repainted over every fresh map whatever the tool. XOR is used only for a figure still
        // being drawn, so the next move can erase it; a finished figure is painted normally.
        if(TOOL_SEARCH_IN_FIGURE == carte.getTool() && drawInProgress || remainSelection)
            {
            g.setColor(Color.black);
            if(drawInProgress)
                g.setXORMode(Color.white);
            switch(selType)
                {
                case ST_POINT_ID:
                    drawPoint(g);
                    break;
                case ST_CIRCLE_ID:
                    drawSelCircle(g);
                    break;
                case ST_RECT_ID:
                    drawRect(g);
                    break;
                case ST_POLYGON_ID:
                    drawSelPolygon(g);
                    break;
                }
            if(drawInProgress)
                g.setXORMode(Color.black);
            }
        }

    /**
     Задаёт интерфейс основному приложению.
     Слушатель событий CarteHostListener
     */
    public void setParameters(CarteHost host, XmlElement layout)
        {
        // Stores the host and looks up the map for this layout; when no map is found it returns
        // before reading anything else, so names, flags and types keep their defaults.
        carteHost = host;
        if(null != host && null != layout)
            {
            carte = host.getMapByName(layout);
            if (carte == null) {
            	return;
            }
            // Registering for map status lets notifyStatus erase the figure and keep the
            // activation button pressed.
            carte.statusListeners.addElement(this);
            }

        // Defaults apply when a key is missing: btn_search_configure, btn_search_select,
        // remainselection true and allowsearch true.
        configButtonName = XmlUtils.getString(BTN_CFG, layout,"btn_search_configure");
        activateButtonName = XmlUtils.getString(BTN_ACTIVATE,layout, "btn_search_select");
        remainSelection = XmlUtils.getBoolean("remainselection", layout, true);
        performSearch = XmlUtils.getBoolean("allowsearch", layout, true);
        String value = XmlUtils.getString(SEARCH_IN, layout, null);
        if(!Strings.isNullOrBlank(value))
           {
            // Only circle, polygon, rectangle and point are read. Other values keep the current
            // type, and a searchbylayer value read below overrides them.
            if(value.equalsIgnoreCase(SI_CIRCLE))
                selType = ST_CIRCLE_ID;
            else if(value.equalsIgnoreCase(SI_POLYGON))
                selType = ST_POLYGON_ID;
            else if(value.equalsIgnoreCase( SI_RECT ))
                selType = ST_RECT_ID;
            else if(value.equalsIgnoreCase( SI_POINT ))
                selType = ST_POINT_ID;
            }
        // считываем слой, внутри полигонов которого осуществляется поиск
        searchByLayerID = XmlUtils.getString(SEARCH_BY_LAYER, layout, null);
        // переключаемся в режим поиска по полигонам слоя, когда этот слой указан
        if( ! Strings.isNullOrBlank(searchByLayerID) )
           selType = ST_LAYER_ID;
        // Only active and all are read from this key; a non-blank searchinlayer value below
        // replaces whatever was chosen.
        value = XmlUtils.getString(SEARCH, layout, null);
        if(! Strings.isNullOrBlank(value))
            {
            if(value.equalsIgnoreCase(SRH_ACTIVE))
                      lookAt = LA_ACTIVE_LAYER;
               else if(value.equalsIgnoreCase(SRH_ALL))
                      lookAt = LA_ALL_LAYER;
            }
        // считываем слой, в котором осуществляется поиск
        searchInLayerID = XmlUtils.getString(SEARCH_IN_LAYER, layout, null);
        // ищем только в заданном слое, когда он указан
        if(!Strings.isNullOrBlank(searchInLayerID))
           lookAt = LA_PREDEFINED_LAYER;
        // искать внутри фигуры или пересекающие её объекты
        searchInside = XmlUtils.getBoolean(SEARCH_INSIDE, layout, false);
        // символ отрисовки точки поиска
        symbol.style = 3;
        // The style is set before loadSymbol reads the layout's Symbol element into the same
        // object.
        LoaderTM3.loadSymbol(symbol, null, layout.getFirstElementByName("Symbol"), false, true);
        }

    /**
     Закрывает и освобождает окно инструмента.
     Слушатель событий CarteHostListener
     */
    public void stop()
        {
        // Removes the status registration made in setParameters, then hides and disposes the
        // window.
        if(carte != null)
            carte.statusListeners.removeElement(this);
        setVisible(false);
        dispose();
        }

    /**
     Прием сообщений об изменении состояния карты Реализует интерфейс
     StatusListener
     */
    public void notifyStatus(int code, Object obj)
        {
        // When figures are not kept, any status change erases a drawn figure; a figure counts as
        // present when coords has vertices, fpFirst has a non-zero x, or fpLast has a non-zero y.
        if(!remainSelection && (coords.size() > 0 || (fpFirst != null && fpFirst.x != 0) || fpLast.y != 0))
            clearSelection();
        // пока выбран инструмент поиска, кнопка активации остаётся нажатой
        if(code == 112 && carte.getTool() == TOOL_SEARCH_IN_FIGURE)
            {
            Component c = carteHost.findComponent(activateButtonName);
            if( null != c ) ((ImageButton)c).setDown(true);
            }
        }

    /**
     Вызывается, когда основное приложение закончило загрузку проекта Дает
     возможность проинициализировать компоненты и зарегистрировать себя.
     Слушатель событий CarteHostListener
     */
    public void afterProjectLoaded(boolean bSuccess)
        {
        // Does nothing after a failed load; it needs setParameters first, since it uses carteHost,
        // carte and the button names read there.
        if(!bSuccess) return;
		  if( null != configButtonName )
            MapUtils.addActionListener(this, (Container) carteHost, configButtonName);
        if( null != activateButtonName )
            MapUtils.addActionListener(this, (Container) carteHost, activateButtonName);
        // Without the activation button the tool is marked failed: a message is logged, show
        // refuses to open the dialog, and none of the window controls or map listeners are wired.
        btnActivate = (ImageButton) MapUtils.findComp((Container) carteHost,
                activateButtonName);
        errorLoad = null == btnActivate;
        if(errorLoad)
            {
            Log.addMessage(311, carte.getName(), null,
                           "The button with name " + BTN_ACTIVATE +
                           " is not found in the layout for SpatialSearch " +
                           getName());
            carte.broadcastMessage(-1, null);
            return;
            }
        // From here the window's own controls are wired: the close button, the window close box,
        // and this object is added to the map's listener list.
        MapUtils.addActionListener(this, this, BTN_CLOSE);
        wind_handler = new WindowEventHandler(this);
        addWindowListener(wind_handler);
        carte.mapListeners.addElement(this);
        setTitle(null);
        // Radio buttons found in the window join their groups and each missing one is skipped; the
        // figure type from setParameters is then shown as selected.
        cbgSelType = new CheckboxGroup();
        if(null != cbgSelType)
            {
            // настраиваем переключатель типов фигуры поиска
            Checkbox cbx = (Checkbox) MapUtils.findComp(this, CBX_POINT);
            if(null != cbx) cbx.setCheckboxGroup(cbgSelType);
            cbx = (Checkbox) MapUtils.findComp(this, CBX_CIRCLE);
            if(null != cbx) cbx.setCheckboxGroup(cbgSelType);
            cbx = (Checkbox) MapUtils.findComp(this, CBX_POLYGON);
            if(null != cbx) cbx.setCheckboxGroup(cbgSelType);
            cbx = (Checkbox) MapUtils.findComp(this, CBX_LINE);
            if(null != cbx) cbx.setCheckboxGroup(cbgSelType);
            cbx = (Checkbox) MapUtils.findComp(this, CBX_PLG_LAYER);
            if(null != cbx) cbx.setCheckboxGroup(cbgSelType);
            cbx = (Checkbox) MapUtils.findComp(this, CBX_RECT);
            if(null != cbx) cbx.setCheckboxGroup(cbgSelType);
            // список полигональных слоёв для поиска
            chcPlgLayers = (Choice) MapUtils.findComp(this, CHC_PLG_LAYER);
            }
        // выделяем тип фигуры поиска
        setSelectedCheckBox_();
        // Inside starts selected, while the searchInside field keeps its setParameters value until
        // hide reads the group.
        cbgLocType = new CheckboxGroup();
        if(null != cbgLocType)
            {
            // настраиваем переключатель типов выборки
            Checkbox cbx = (Checkbox) MapUtils.findComp(this, CBX_INSIDE);
            if( null != cbx )
                {
                cbx.setCheckboxGroup(cbgLocType);
                cbgLocType.setSelectedCheckbox(cbx);
                }
            cbx = (Checkbox) MapUtils.findComp(this, CBX_INTERSECT);
            if(null != cbx) cbx.setCheckboxGroup(cbgLocType);
            }
        // The active layer button starts selected, so if it exists the first hide sets lookAt to
        // LA_ACTIVE_LAYER unless the user picks another scope.
        cbgLayers = new CheckboxGroup();
        if(null != cbgLayers)
            {
            // настраиваем переключатель слоёв, на которых осуществляется поиск
            Checkbox cbx = (Checkbox) MapUtils.findComp(this, CBX_ACTIVELAYER);
            if( null != cbx )
                {
                cbx.setCheckboxGroup(cbgLayers);
                cbgLayers.setSelectedCheckbox(cbx);
                }
            cbx = (Checkbox) MapUtils.findComp(this, CBX_SELECTEDLAYER);
            if(null != cbx) cbx.setCheckboxGroup(cbgLayers);
            cbx = (Checkbox) MapUtils.findComp(this, CBX_ALLLAYERS);
            if( null != cbx ) cbx.setCheckboxGroup(cbgLayers);
            }
        chcLayers = (Choice) MapUtils.findComp(this, CHC_SELECTEDLAYER);
        }

    private byte currentTool = 0;
    // идёт рисование фигуры поиска
    private boolean drawInProgress = false;
    // оставлять фигуру поиска на экране после завершения рисования
    private boolean remainSelection = true;
    // выполнять поиск после рисования фигуры
    private boolean performSearch = false;
    /**
     * Set in afterProjectLoaded when the activation button is missing; show then does nothing.
     */
    private boolean errorLoad = false;
    // текущий вид фигуры поиска
    private int selType = ST_CIRCLE_ID;
    // точки контура, иначе, упорядоченные координаты вершин полигона
    private Vector coords = new Vector();
    /**
     * Anchor of the figure in map units: circle centre, first rectangle corner, clicked point or
     * layer pick point; null when no figure exists.
     */
    FloatPoint fpFirst = null;
    // текущая позиция курсора
    FloatPoint fpLast = new FloatPoint(0, 0);
    /**
     * Pixel half-size of the circle's centre cross, and the tolerance of the point press test.
     */
    private final int DELTA_PNT = 2;
    // где ищем
    private int lookAt = LA_ACTIVE_LAYER;
    // идентификатор слоя, в котором осуществляется поиск
    private String searchInLayerID = null;
    // идентификатор слоя полигонов, внутри которых осуществляется поиск
    private String searchByLayerID = null;
    // искать внутри фигуры (или пересекающие фигуру)
    private boolean searchInside = true;
    // идентификатор состояния нажатой кнопки мыши
    private boolean mouseDown = false;
    /**
     * Marker drawn by drawPoint for the point figure; setParameters sets its style and loads it
     * from the layout.
     */
    private Symbol symbol =
        new Symbol(Color.blue, Color.red, true, true, 10);

    // Обработчик закрытия окна
    static class WindowEventHandler extends WindowAdapter
        {
        private final SpatialSearch owner;

        WindowEventHandler(SpatialSearch owner)
            {
            this.owner = owner;
            }

        /**
         * Hides rather than disposes, so hide stores the dialog choices and the window can be
         * shown again; only stop disposes it.
         */
        public void closeWindow()
            {
            owner.hide();
            }

        public void windowClosing(WindowEvent evt)
            {
            closeWindow();
            }
        };

    /**
     Установка типа поиска на форме
     */
    private void setSelectedCheckBox_()
        {
        // Maps selType to its radio button name and selects that button; does nothing before
        // afterProjectLoaded creates the group, and a button missing from the window leaves the
        // group as it was.
        if(null != cbgSelType)
            {
            String sName = null;
            switch(selType)
                {
                case ST_POINT_ID:
                    sName = CBX_POINT;
                    break;
                case ST_CIRCLE_ID:
                    sName = CBX_CIRCLE;
                    break;
                case ST_POLYGON_ID:
                    sName = CBX_POLYGON;
                    break;
                case ST_LINE_ID:
                    sName = CBX_LINE;
                    break;
                case ST_LAYER_ID:
                    sName = CBX_PLG_LAYER;
                    break;
                case ST_RECT_ID:
                    sName = CBX_RECT;
                    break;
                }
            Checkbox cbx = (Checkbox) MapUtils.findComp(this, sName);
            if(null != cbx) cbgSelType.setSelectedCheckbox(cbx);
            }
        }
    }
