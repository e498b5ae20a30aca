package org.tellanor.map;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import org.tellanor.util.Log;
import org.tellanor.util.Strings;
import org.tellanor.util.TimeInterval;

/**
 * The map component: shows the layers of its project in an extent, and carries the tools that
 * move it and the plug-ins that listen to it.
 * <p>
 * Screen x = (X + shift.x) * zoom, screen y = (-Y + shift.y) * zoom.
 */
public class Carte extends Canvas implements DisplayContext, MouseListener, MouseMotionListener
{
  /** Tools: clicks zoom in or out, a drag pans, a click identifies; 6 only points. */
  public static final byte TOOL_ZOOMIN = 1, TOOL_ZOOMOUT = 2, TOOL_PAN = 3, TOOL_IDENTIFY = 5, TOOL_POINTER = 6;

  public CarteHost host;
  /** Whether found objects may be shown in an attribute window. */
  public boolean showFrame = true;
  /** StatusListeners told by broadcastMessage, and CarteListeners told of the mouse. */
  public Vector statusListeners = new Vector();
  public Vector mapListeners = new Vector();
  /** Union of the extents whose data were asked for; null before the first request. */
  FloatRectangle loadedExtent = null;
  /** The log of loading and of the map's errors, one for all maps of the program. */
  public ClientLog log = Log.logger instanceof ClientLog ? (ClientLog) Log.logger : new ClientLog();

  private Project project = new Project();
  private Proxy proxy = null;
  private Projection projection = new Projection();
  private FloatRectangle extent = null, fullExtent = null;
  private byte tool = TOOL_IDENTIFY;
  private Layer activeLayer = null;
  private TimeInterval timeInterval = null;
  private String thematicMap = null;
  private Vector usedSpaces = new Vector();
  private Graphics drawTo = null;
  private BufferedImage buffer = null;
  private boolean bufferValid = false;
  private Point pressed = null, dragged = null;
  /** The layers' selections when the mouse was last pressed; a search made since changed them. */
  private Hashtable selectionsAtPress = new Hashtable();
  private Properties resources = new Properties();

  public Carte(CarteHost host)
  {
    this.host = host;
    Log.logger = log;
    try
    {
      InputStream is = Carte.class.getResourceAsStream("Carte.properties");
      resources.load(is);
      is.close();
    }
    catch (Exception e)
    {
    }
    addMouseListener(this);
    addMouseMotionListener(this);
  }

  /**
   * Loads the project that the "project" parameter names: from files, or from the map server
   * when the "servlet" parameter is given.
   */
  public void loadProject()
  {
    proxy = Strings.isNullOrBlank(getParameter("servlet", null)) ? new ProxyLocal() : new ProxyServer();
    proxy.setupProxy(this);
    proxy.loadProject();
  }

  /**
   * Takes a loaded project: its layers, start theme, layer and extent, and the SLD document that
   * the "sld" parameter names.
   */
  void setProject(Project prj)
  {
    project = prj;
    int count = prj.getLayerCount();
    for (int i = 0; i < count; i++)
      prj.getLayerByIndex(i).setParentMap(this);
    String sld = getParameter("sld", null);
    if (sld != null && MapUtils.isSLD_Enabled())
    {
      try
      {
        SLD_Loader.setStyleForProject(prj, MapUtils.getRealPath(sld),
            SLD_Loader.getStylesTable(getParameter("layers", null), getParameter("styles", null)));
      }
      catch (Exception e)
      {
        log.addStatusInfo(312, getName(), null, e.getMessage());
      }
    }
    prj.sortRenderersByLevels();
    thematicMap = MapUtils.predefTheme != null ? MapUtils.predefTheme : prj.startTheme;
    activeLayer = prj.getLayerById(prj.startLayer);
    if (activeLayer == null && count > 0)
      activeLayer = prj.getLayerByIndex(0);
    if (prj.isTimeEnabled && prj.startDate != null && prj.endDate != null)
      timeInterval = new TimeInterval(prj.startDate, prj.endDate);
    if (prj.maxExtent != null)
      fullExtent = new FloatRectangle(prj.maxExtent);
    FloatRectangle start = MapUtils.predefExtent != null ? MapUtils.predefExtent : prj.maxExtent;
    if (start != null)
      fitExtent(start);
  }

  void afterProjectLoaded(boolean ok)
  {
    if (ok && extent == null && fullExtent != null)
      fitExtent(fullExtent);
    for (int i = 0; i < statusListeners.size(); i++)
      ((StatusListener) statusListeners.elementAt(i)).afterProjectLoaded(ok);
    updateMap();
  }

  public Project getProject()
  {
    return project;
  }

  public boolean isProjectLoaded()
  {
    return extent != null;
  }

  public String getParameter(String name, String def)
  {
    return host == null ? def : host.getParameter(name, def);
  }

  public String getResource(String key)
  {
    return resources.getProperty(key, key);
  }

  /**
   * The UI text of key, or "" when the resource file has none.
   */
  public String getResource_(String key)
  {
    return resources.getProperty(key, "");
  }

  public void broadcastMessage(int code, String message)
  {
    Object status = Strings.isNullOrBlank(message) ? null : message;
    for (int i = 0; i < statusListeners.size(); i++)
      ((StatusListener) statusListeners.elementAt(i)).notifyStatus(code, status);
    if (code == StatusListener.TPM_NEW_LAYERS)
      addDynamicLayers();
  }

  /**
   * Adds the layers that the map server sent for the extent (GetDs) to the project.
   */
  private void addDynamicLayers()
  {
    Vector dynamic = project.dynamicLayers;
    for (int i = 0; dynamic != null && i < dynamic.size(); i++)
    {
      Layer lyr = (Layer) dynamic.elementAt(i);
      if (project.getLayerByDsId(lyr.datasetId) != null)
        continue;
      lyr.setParentMap(this);
      project.layers.addElement(lyr);
    }
    project.sortRenderersByLevels();
    broadcastMessage(StatusListener.TPM_ADD_LAYER, null);
  }

  /**
   * Searches a layer: type ProxyRequest.SEARCH for a text, QUERY for an expression; the objects
   * found are shown, on the map server's layers after it has sent them.
   */
  public void search(String layerId, int type, String query)
  {
    if (proxy == null || layerId == null)
      return;
    try
    {
      proxy.handleRequest(new ProxyRequest(type, layerId, query, extent));
    }
    catch (Exception e)
    {
      log.addStatusInfo(202, getName(), getLayer(layerId), e.getMessage());
    }
  }

  public void showURL(String url)
  {
    showURL(url, "_blank");
  }

  public void showURL(String url, String target)
  {
    if (host != null)
      host.showURL(url, target);
  }

  // ---- extent and projection

  /**
   * Sets the projection so that ext fills the map, centred, and keeps the extent shown.
   */
  private void fitExtent(FloatRectangle ext)
  {
    Dimension d = getSize();
    int w = d.width > 0 ? d.width : 400, h = d.height > 0 ? d.height : 400;
    double ew = ext.x2 - ext.x, eh = ext.y2 - ext.y;
    if (ew <= 0 && eh <= 0)
      ew = eh = 1;
    double zoom = Math.min(ew > 0 ? w / ew : Double.MAX_VALUE, eh > 0 ? h / eh : Double.MAX_VALUE);
    double cx = (ext.x + ext.x2) / 2, cy = (ext.y + ext.y2) / 2, hw = w / (2 * zoom), hh = h / (2 * zoom);
    projection.zoom = zoom;
    projection.shift.x = hw - cx;
    projection.shift.y = cy + hh;
    extent = new FloatRectangle(cx - hw, cy - hh, cx + hw, cy + hh);
  }

  /**
   * Shows ext and loads the data it needs.
   */
  public void setExtent(FloatRectangle ext)
  {
    fitExtent(ext);
    extentChanged();
  }

  /**
   * Loads the data of the extent shown and redraws.
   */
  public void extentChanged()
  {
    if (proxy != null && extent != null)
    {
      try
      {
        proxy.handleRequest(new ProxyRequest(ProxyRequest.GEO, null, null, extent));
      }
      catch (Exception e)
      {
        log.addStatusInfo(202, getName(), null, e.getMessage());
      }
      if (loadedExtent == null)
        loadedExtent = new FloatRectangle(extent);
      else
        loadedExtent.union(extent);
    }
    broadcastMessage(StatusListener.TPM_SET_EXTENT, null);
    updateMap();
  }

  /**
   * Widens the full extent by the extent of loaded data.
   */
  public void addExtent(FloatRectangle ext)
  {
    if (ext == null || ext.isZero())
      return;
    if (fullExtent == null)
      fullExtent = new FloatRectangle(ext);
    else if (project.maxExtent == null)
      fullExtent.union(ext);
  }

  public void zoomFull()
  {
    if (fullExtent != null)
      setExtent(fullExtent);
  }

  /**
   * Zooms by factor (2 halves the extent) about a screen point.
   */
  public void zoomAt(Point p, double factor)
  {
    FloatPoint c = screenToMap(p);
    double w = (extent.x2 - extent.x) / factor / 2, h = (extent.y2 - extent.y) / factor / 2;
    setExtent(new FloatRectangle(c.x - w, c.y - h, c.x + w, c.y + h));
  }

  public FloatRectangle getExtent()
  {
    return extent;
  }

  public FloatRectangle getLastExtent()
  {
    return extent;
  }

  public Projection getProjection()
  {
    return projection;
  }

  public FloatPoint screenToMap(Point p)
  {
    return new FloatPoint(p.x / projection.zoom - projection.shift.x, projection.shift.y - p.y / projection.zoom);
  }

  public Point mapToScreen(FloatPoint fp)
  {
    return new Point((int) ((fp.x + projection.shift.x) * projection.zoom),
        (int) ((-fp.y + projection.shift.y) * projection.zoom));
  }

  /**
   * Width of the extent (null: the one shown) in the project's zoom units.
   */
  public double getDistance(FloatRectangle ext)
  {
    if (ext == null)
      ext = extent;
    return ext == null ? 0 : MapUtils.getDistance(ext, project.MapUnits, project.ZoomUnits);
  }

  // ---- layers, selection and time

  public Layer getActiveLayer()
  {
    return activeLayer;
  }

  public void setActiveLayer(Layer lyr)
  {
    activeLayer = lyr;
    broadcastMessage(StatusListener.TPM_SEL_LAYER, lyr == null ? null : lyr.id);
  }

  /**
   * The layer of this id, or else of this name.
   */
  public Layer getLayer(String idOrName)
  {
    if (idOrName == null)
      return null;
    Layer lyr = project.getLayerById(idOrName);
    return lyr != null ? lyr : project.getLayerByName(idOrName);
  }

  public void downloadLayer(String id)
  {
    if (proxy == null)
      return;
    try
    {
      proxy.handleRequest(new ProxyRequest(ProxyRequest.GEO, id, null, extent));
    }
    catch (Exception e)
    {
      log.addStatusInfo(202, getName(), getLayer(id), e.getMessage());
    }
    updateMap();
  }

  /**
   * Selects records of a layer and shows them: one in the middle of the map, several within it;
   * at the layer's zoom_for_select (a width in the project's zoom units) when it has one.
   */
  public void selectObjects(LayerVector lyr, RecordsArray recs)
  {
    lyr.setSelection(recs);
    FloatRectangle ext = recs == null ? null : recs.getExtent();
    if (ext != null && extent != null)
    {
      double w = Math.max(ext.x2 - ext.x, extent.x2 - extent.x) / 2, h = Math.max(ext.y2 - ext.y, extent.y2 - extent.y) / 2;
      if (lyr.zoom_for_select > 0)
      {
        w = MapUtils.toMapUnits(lyr.zoom_for_select, extent, project.MapUnits, project.ZoomUnits) / 2;
        h = w * (extent.y2 - extent.y) / (extent.x2 - extent.x);
      }
      FloatPoint c = ext.getCentre();
      fitExtent(new FloatRectangle(c.x - w, c.y - h, c.x + w, c.y + h));
    }
    broadcastMessage(recs != null && recs.size() == 1 ? StatusListener.TPM_SELECT_ONE : StatusListener.TPM_SELECT_MANY, lyr.id);
    extentChanged();
  }

  public void selectObjectsById(String layer, String id)
  {
    Layer lyr = getLayer(layer);
    if (!(lyr instanceof LayerVector))
      return;
    Record rec = ((LayerVector) lyr).findById(id);
    RecordsArray recs = new RecordsArray(lyr.dataStorage);
    if (rec != null)
      recs.add(rec.index);
    selectObjects((LayerVector) lyr, recs);
  }

  /**
   * Shows the selections that the layers got since the mouse was last pressed; ext is the figure
   * they were selected with.
   */
  public void requestSelection(FloatRectangle ext)
  {
    for (int i = 0; proxy != null && i < project.getLayerCount(); i++)
    {
      Layer lyr = project.getLayerByIndex(i);
      if (MapUtils.isNotEmptyRecs(lyr.getSelection()) && lyr.getSelection() != selectionsAtPress.get(lyr))
      {
        try
        {
          proxy.handleRequest(new ProxyRequest(ProxyRequest.SELECTION, lyr.id, null, ext));
        }
        catch (Exception e)
        {
          log.addStatusInfo(202, getName(), lyr, e.getMessage());
        }
      }
    }
    updateMap();
  }

  public TimeInterval getTimeInterval()
  {
    return timeInterval;
  }

  public void setTimeInterval(TimeInterval ti)
  {
    timeInterval = ti;
    for (int i = 0; i < project.getLayerCount(); i++)
      project.getLayerByIndex(i).setTimeInterval(ti);
    broadcastMessage(StatusListener.TPM_SET_TIME, null);
    updateMap();
  }

  public String getThematicMap()
  {
    return thematicMap;
  }

  public void setThematicMap(String theme)
  {
    thematicMap = theme;
    broadcastMessage(StatusListener.TPM_SET_THEME, theme);
    updateMap();
  }

  // ---- tools and mouse

  public byte getTool()
  {
    return tool;
  }

  public void setTool(byte tool)
  {
    this.tool = tool;
    setCursor(Cursor.getPredefinedCursor(tool == TOOL_PAN ? Cursor.MOVE_CURSOR
        : tool == TOOL_ZOOMIN || tool == TOOL_ZOOMOUT ? Cursor.CROSSHAIR_CURSOR : Cursor.DEFAULT_CURSOR));
    broadcastMessage(StatusListener.TPM_SET_TOOL, String.valueOf(tool));
  }

  /**
   * Tools whose mouse events the plug-ins receive.
   */
  private boolean isListenedTool()
  {
    return tool == TOOL_IDENTIFY || tool == TOOL_POINTER || tool > 50;
  }

  public void mousePressed(MouseEvent e)
  {
    pressed = e.getPoint();
    dragged = null;
    selectionsAtPress.clear();
    for (int i = 0; i < project.getLayerCount(); i++)
    {
      RecordsArray sel = project.getLayerByIndex(i).getSelection();
      if (sel != null)
        selectionsAtPress.put(project.getLayerByIndex(i), sel);
    }
    if (isListenedTool())
      for (int i = 0; i < mapListeners.size(); i++)
        ((CarteListener) mapListeners.elementAt(i)).mouseMapPressed(e);
  }

  public void mouseDragged(MouseEvent e)
  {
    dragged = e.getPoint();
    if (tool == TOOL_ZOOMIN || tool == TOOL_PAN)
      repaint();
    mouseMoved(e);
  }

  public void mouseReleased(MouseEvent e)
  {
    if (pressed == null || !isProjectLoaded())
      return;
    Point p = e.getPoint();
    boolean isDrag = Math.abs(p.x - pressed.x) > 3 || Math.abs(p.y - pressed.y) > 3;
    FloatPoint a = screenToMap(pressed), b = screenToMap(p);
    FloatRectangle rect = new FloatRectangle(Math.min(a.x, b.x), Math.min(a.y, b.y), Math.max(a.x, b.x), Math.max(a.y, b.y));
    Point from = pressed;
    pressed = dragged = null;
    if (tool == TOOL_ZOOMIN)
    {
      if (isDrag)
        setExtent(rect);
      else
        zoomAt(p, 2);
    }
    else if (tool == TOOL_ZOOMOUT)
      zoomAt(p, 0.5);
    else if (tool == TOOL_PAN)
    {
      double dx = (p.x - from.x) / projection.zoom, dy = (p.y - from.y) / projection.zoom;
      setExtent(new FloatRectangle(extent.x - dx, extent.y + dy, extent.x2 - dx, extent.y2 + dy));
    }
    else if (tool == TOOL_IDENTIFY && !isDrag)
      identify(p);
    if (isListenedTool())
      for (int i = 0; i < mapListeners.size(); i++)
        ((CarteListener) mapListeners.elementAt(i)).mouseMapReleased(rect, e);
  }

  /**
   * Selects the object under the point, in the active layer or else the topmost visible layer
   * that has one, and shows its attributes.
   */
  public void identify(Point p)
  {
    Vector order = new Vector();
    if (activeLayer != null)
      order.addElement(activeLayer);
    for (int i = project.getLayerCount() - 1; i >= 0; i--)
      order.addElement(project.getLayerByIndex(i));
    for (int i = 0; i < order.size(); i++)
    {
      Layer lyr = (Layer) order.elementAt(i);
      if (!(lyr instanceof LayerVector) || !lyr.canSelectByMouse || !lyr.isVisibleNow(this))
        continue;
      Record rec = lyr.findAtScreenPoint(p);
      if (rec != null)
      {
        RecordsArray recs = new RecordsArray(lyr.dataStorage);
        recs.add(rec.index);
        lyr.setSelection(recs);
        updateMap();
        if (showFrame && host != null)
          host.showAttributes((LayerVector) lyr, recs);
        return;
      }
    }
  }

  public void mouseMoved(MouseEvent e)
  {
    if (isListenedTool())
      for (int i = 0; i < mapListeners.size(); i++)
        ((CarteListener) mapListeners.elementAt(i)).mouseMapMoved(e);
  }

  public void mouseClicked(MouseEvent e)
  {
  }

  public void mouseEntered(MouseEvent e)
  {
  }

  public void mouseExited(MouseEvent e)
  {
  }

  // ---- drawing

  /**
   * Draws the map anew at the next paint.
   */
  public void updateMap()
  {
    bufferValid = false;
    repaint();
  }

  public void update(Graphics g)
  {
    paint(g);
  }

  public void paint(Graphics g)
  {
    Dimension d = getSize();
    if (d.width < 1 || d.height < 1)
      return;
    if (buffer == null || buffer.getWidth() != d.width || buffer.getHeight() != d.height)
    {
      buffer = new BufferedImage(d.width, d.height, BufferedImage.TYPE_INT_RGB);
      bufferValid = false;
      if (extent != null)
        fitExtent(extent);
    }
    if (!bufferValid)
    {
      Graphics bg = buffer.getGraphics();
      drawMap(bg);
      bg.dispose();
      bufferValid = true;
    }
    g.drawImage(buffer, 0, 0, null);
    if (dragged != null && pressed != null)
    {
      g.setColor(Color.red);
      if (tool == TOOL_ZOOMIN)
        g.drawRect(Math.min(pressed.x, dragged.x), Math.min(pressed.y, dragged.y),
            Math.abs(dragged.x - pressed.x), Math.abs(dragged.y - pressed.y));
      else if (tool == TOOL_PAN)
        g.drawLine(pressed.x, pressed.y, dragged.x, dragged.y);
    }
    for (int i = 0; i < mapListeners.size(); i++)
      ((CarteListener) mapListeners.elementAt(i)).afterMapDraw(g);
  }

  /**
   * Draws the layers level by level through their renderers, then the selections.
   */
  synchronized void drawMap(Graphics g)
  {
    Dimension d = getSize();
    g.setColor(project.mapBackground != null ? project.mapBackground : Color.white);
    g.fillRect(0, 0, d.width, d.height);
    if (extent == null)
      return;
    drawTo = g;
    usedSpaces.removeAllElements();
    Vector levels = project.renderers;
    for (int i = 0; i < levels.size(); i++)
    {
      Vector level = (Vector) levels.elementAt(i);
      for (int j = 0; j < level.size(); j++)
      {
        Renderer rend = (Renderer) level.elementAt(j);
        Layer lyr = rend.layer;
        if (!rend.enabled || !lyr.isVisibleNow(this) || !rend.isRendererVisible(this))
          continue;
        rend.beforePaint(false, this);
        lyr.paintRecords2(rend, this, i);
        rend.afterPaint(false, this);
      }
    }
    for (int i = 0; i < project.getLayerCount(); i++)
    {
      Layer lyr = project.getLayerByIndex(i);
      RecordsArray sel = lyr.getSelection();
      if (!MapUtils.isNotEmptyRecs(sel) || !lyr.isVisibleNow(this) || lyr.renderers.size() == 0)
        continue;
      Vector recs = new Vector();
      for (int k = 0; k < sel.size(); k++)
      {
        Record rec = sel.getRecord(k);
        if (rec != null)
          recs.addElement(rec);
      }
      Renderer rend = (Renderer) lyr.renderers.elementAt(0);
      if (rend.isRendererVisible(this))
      {
        rend.beforePaint(true, this);
        lyr.paintRecords(recs, rend, true, this, 0);
        rend.afterPaint(true, this);
      }
    }
    drawTo = null;
  }

  // ---- DisplayContext

  public Graphics getDrawToGraphics()
  {
    return drawTo;
  }

  public Vector getUsedSpaces()
  {
    return usedSpaces;
  }

  public Component getComponent()
  {
    return this;
  }

  public String getRealPath(String fileName)
  {
    return MapUtils.getRealPath(fileName);
  }

  public boolean isStopPaint(int time)
  {
    return false;
  }

  public String getSRS()
  {
    return project.geoProjection;
  }
}
