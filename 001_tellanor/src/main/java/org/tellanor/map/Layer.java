/*
 * Abstract base for one map data layer: it keeps records and field definitions in a DataStorage,
 * layer settings in a Meta object, plus renderers, time filters and legend and visibility flags,
 * while subclasses supply painting and spatial search. Loading runs readMetadata_, then
 * resolveMetadata, then prepareLayer, and addRecord grows the layer extent and field min/max as
 * records arrive. isVisibleNow combines the visible flag with zoom and time range, extent overlap,
 * metadata resolution and theme checks against a DisplayContext. getWebLink expands bracketed
 * patterns in a link template using map extents, the time interval, layer ids and record field
 * values. When parentMap is a Carte, visibility changes, preparation and timer ticks notify it or
 * ask it to download data.
 */
package org.tellanor.map;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import org.tellanor.data.DataProvider;
import org.tellanor.data.SQLConst;
import org.tellanor.util.AlovMapException;
import org.tellanor.util.ExDate;
import org.tellanor.util.Log;
import org.tellanor.util.SimpleTimer;
import org.tellanor.util.Strings;
import org.tellanor.util.TimeInterval;
import org.tellanor.util.TimerListener;
import org.tellanor.util.XmlUtils;

/**
 * Data layer
 */
public abstract class Layer implements Serializable, TimerListener
{

  /**
   * Record and field store, created as DataStorageFast by the constructor and swapped out by
   * loadFromByteArray; every field lookup goes through its getFields array.
   */
  public DataStorage dataStorage;

  /**
   * Map component
   */
  transient DisplayContext parentMap = null;

  static final String FILTER_TIME = "TF";
  static final String FILTER_VALUE = "SF";

  // Realtime connection options
  public DataProvider provider = null;
  public boolean initiallyVisible = true;

  /**
   * Stays -1 until resolveMetadata derives it from metadata entry 168; a value of 23 makes the
   * $SEARCH pattern in getWebLink expand to coordinates instead of the query.
   */
  public int serverType = -1;
  /**
   * Read as a single byte by readMetadata_, and only for LayerVector layers.
   */
  public int objectType = 0;
  public Properties connectionData;
  /**
   * Settings keyed by short numbers, plus maxExtent and the load and resolve flags that the
   * visibility and legend checks read.
   */
  public Meta metadata = new Meta();

  /**
   * Union of record extents built by addExtent, or set by setLayerExtent; null until the first
   * record with an extent arrives, and reset by clear.
   */
  protected FloatRectangle layerExtent = null;
  /**
   * clear nulls this and then gives it a fresh empty ComplexFigure.
   */
  ComplexFigure loadedExtent = new ComplexFigure();

  public String id = null;
  public String datasetId = null;
  public boolean isGeocoding = false;
  private String title;
  /**
   * Changed only through setVisible, which keeps it true whenever visible_always is set.
   */
  private boolean visible = true;
  public boolean visible_always = false;

  public boolean legendVisible = true; // Visibility of layer in legend

  public boolean legendWrapText = false;

  public String legendName = null; //Property of layer to set name of legend section which layer will be shown in
  public boolean legendHideOutRange = false; // Property to allow legend layer items visible only itemscales
  boolean removeOutOfExtent = false; //Removing records out of layerExtent to optimize memory usage

  public boolean legendExpanded = true;

  public Shape legendSymbolShape = null;
  public int legendObjectType = 0;
  public Color legendColor = null;
  public boolean isKeyMap = false;
  /**
   * Selected records; their extent feeds the $BBOXSEL and $SEL* patterns in getWebLink.
   */
  private RecordsArray selection = null;
  /**
   * Renderer objects; clearRenderers empties this and then sets it to null.
   */
  public Vector renderers = new Vector();
  public boolean canSearch = true; // Used for search and mark
  public boolean canSelectByMouse = true; // Used for select by mouse
  /**
   * When set, isOutOfRange compares the map's current distance against zmin and zmax; a bound of 0
   * or less disables that side.
   */
  public boolean withinZoom = false;
  public float zmin, zmax;

  public float zoom_for_select = 0;

  /**
   * When set, isOutOfRange also checks timeMin..timeMax against the map's time interval.
   */
  public boolean withinDate = false;
  public boolean timeVarying = false; // Time varying layer uses timeline for filter records

  public ExDate timeMin, timeMax;
  public int drawOrder = 0;

  // Type parameters for automatic forming links to the object page
  public int fi_description = -1;

  /**
   * Filled from metadata entry 63 by resolveMetadata only if no link was assigned earlier.
   */
  public String linkMain = null;

  public String linkSearch = null;

  public String linkTips = null;

  /**
   * Cleared by prepareLayer as soon as any renderer reports that it is prepared.
   */
  public boolean notPrepared = true;

  /**
   * Thematic map names the layer belongs to; null or empty means every theme.
   */
  public Vector themes = new Vector();
  public String style = null; // If we want assign style to layer manually like from project

  // Layers controlled by this layer
  public Hashtable controlledLayers = null;
  /**
   * Filled by setDepend with ids the project could not find or that point back to this layer.
   */
  public Vector controlledLayersUnresolved = null; // Ids of controlled layers that could not be resolved

  /**
   * Told about each visibility change made by setVisible.
   */
  public RadioGroup radioGroup = null; // RadioButton group id, if any.

  public boolean isDataOnServer;
  public boolean isFullLoad;
  public boolean zoomToExtentAfterCustomLoad = false; // Zoom to custom downloaded layer extent

  public String url;
  /**
   * Values are FilterRecords; setTimeInterval forwards the time only to FilterTime entries, and
   * clear(true) sets this to null.
   */
  public Hashtable filters = new Hashtable();

  /**
   * Maps lower-cased alias names to real field names; built in resolveMetadata only when running
   * from disk.
   */
  private Properties fieldAliases = null;
  /**
   * When true, addRecord updates minvalue and maxvalue of every numeric field.
   */
  protected boolean hasChart = false;
  /**
   * Created once by prepareLayer when metadata.reloadTimeRange (seconds) is positive; its ticks
   * call timerTick, and clear(true) stops it.
   */
  private SimpleTimer reloadTimer;

  protected boolean isAnimatedZoom = false;

  /*
    Searching Replacement Patterns
   */
  private static final String _LAYERNAME = "$LAYERNAME";
  private static final String _LAYERID = "$LAYERID";
  private static final String _DATASETID = "$DATASETID";
  private static final String _PASSTHR = "$PASSTHROUGH";
  private static final String _SEARCHVAL = "$SEARCH";
  private static final String _USER = "$USER";
  private static final String _BBOX_ALL = "$BBOXALL";
  private static final String _BBOX_DR = "$BBOXDR";
  private static final String _BBOX_SEL = "$BBOXSEL";
  /**
   * Coordinate patterns: BB* use the map's last extent, SEL* the selection extent, DR* the
   * rectangle passed to getWebLink; all are matched without regard to case.
   */
  private static final String _BBXMIN = "$BBXMIN", _BBXMAX = "$BBXMAX", _BBYMIN = "$BBYMIN", _BBYMAX = "$BBYMAX";
  private static final String _DRXMIN = "$DRXMIN", _DRXMAX = "$DRXMAX", _DRYMIN = "$DRYMIN", _DRYMAX = "$DRYMAX";
  private static final String _SELXMIN = "$SELXMIN", _SELXMAX = "$SELXMAX", _SELYMIN = "$SELYMIN", _SELYMAX = "$SELYMAX";

  /**
   * Replaced by the start or end date of the map's time interval, or by nothing when there is
   * none.
   */
  private static final String _TSTART = "$TSTART";
  private static final String _TEND = "$TEND";

  /**
   * Values for nCharCase in getWebLink, chosen by the $l and $u format suffixes.
   */
  private static final int _LOWER_CASE = 1; // Convert field values to Lower case
  private static final int _UPPER_CASE = 2; // Convert field values to Uppser case

  public Layer()
  {
    dataStorage = new DataStorageFast(this);
  }

  public String getName()
  {
    return title;
  }

  public void setName(String _name)
  {
    title = _name;
  }

  /**
   * Check whether layer is enabled
   * @return
   */
  public boolean isVisibleNow(DisplayContext dc)
  {
    // A hidden layer short-circuits to false; otherwise zoom/time range, extent overlap, resolved
    // metadata and theme must all pass.
    return visible ? ((isOutOfRange(dc) == 0) && !isOutOfExtent(dc) && isPassResolved() && isTheme(dc)) : false;
  }

  /**
   * Check whether layer belongs section name
   * @param sName Section name
   * @return  true If layer will be shown in section
   */
  public boolean isBelongToLegend(String sName)
  {
    // A null legendName places the layer in every legend section.
    return legendName == null || legendName.equalsIgnoreCase(sName);
  }

  /**
   * Check whether layer is hidden in legend
   * @return
   */
  public boolean isInvisibleInLegend(DisplayContext dc)
  {
    // A failed metadata load hides the layer only at debug level 0, so it stays listed while
    // debugging.
    return !isTheme(dc)
        || !legendVisible
        || (metadata.loadFailed && Log.debugLevel == 0)
        || (legendHideOutRange && (isOutOfRange(dc) != 0 || isOutOfExtent(dc)));
  }

  /**
   * Is it got metadata?
   * @return
   */

  public boolean isPassResolved()
  {
    return metadata.passResolved;
  }

  public void setTimeInterval(TimeInterval time)
  {
    // filters is null after a complete clear.
    if (filters == null)
      return;

    Enumeration e = filters.elements();

    while (e.hasMoreElements())
    {
      FilterRecords filter = (FilterRecords) e.nextElement();
      if (filter instanceof FilterTime)
        ((FilterTime) filter).setTimeInterval(time);
    }
  }

  public RecordsArray getSelection()
  {
    return selection;
  }

  public void setSelection(RecordsArray recs)
  {
    this.selection = recs;
  }

  public int getFieldCount()
  {
    return dataStorage.getFields() == null ? 0 : dataStorage.getFields().length;
  }

  public int getFieldOriginalCount()
  {
    return dataStorage.fieldOriginalCount;
  }
  /*
   * Note: callers can have no validation!
   *       use getFieldDef_ (underlined) instead to safe access
  */
  public FieldDef getFieldDef(int fieldIndex)
  {
    FieldDef[] fieldDefs = dataStorage.getFields();

    // No range check on the index, unlike getFieldDef_.
    return fieldDefs == null ? null : fieldDefs[fieldIndex];
  }

  public FieldDef getFieldDef_(int fieldIndex)
  {
    FieldDef[] fieldDefs = dataStorage.getFields();
    return (fieldDefs == null || fieldIndex >= fieldDefs.length || fieldIndex < 0)?null: fieldDefs[fieldIndex];
  }
  public void setFieldDef(int fieldIndex, FieldDef def)
  {
    FieldDef[] fieldDefs = dataStorage.getFields();
    // An index outside the array is ignored.
    if (fieldIndex>=0 && fieldIndex < fieldDefs.length)
    fieldDefs[fieldIndex] = def;
  }
  /**
   * Return field def index by name
   * @param fieldName Field name
   * @return Field index or -1 if no field def not found
   */
  public int getFieldIndex(String fieldName)
  {
    FieldDef[] fieldDefs = dataStorage.getFields();

    int count;

    if (fieldName == null || fieldDefs == null)
      return -1;

    count = fieldDefs.length;

    // Alias keys are lower case; a name with no alias is kept as given, e.g. alias "pop" resolves
    // "POP" to the real field name.
    if (fieldAliases != null)
      fieldName = fieldAliases.getProperty(fieldName.toLowerCase(), fieldName);

    for (int i = 0; i < count; i++)
    {
      // First case-insensitive match wins, so duplicate names resolve to the lowest index.
      if (fieldName.equalsIgnoreCase(fieldDefs[i].name))
        return i;
    }

    return -1;
  }

  /**
   * Indices below fieldOriginalCount are stored on the record; higher indices are computed by the
   * FieldDef's field object. With 5 stored and 7 defined fields, index 6 is computed, and index 7
   * or -1 gives null.
   */
  public Object getFieldValue(Record rec, int fieldIndex)
  {
    if (fieldIndex >=0)
    {
      FieldDef[] fieldDefs = dataStorage.getFields();
      if (fieldIndex < dataStorage.fieldOriginalCount)
        return rec.getField(fieldIndex);
      else if (fieldIndex < fieldDefs.length)
      {
        FieldDef def = fieldDefs[fieldIndex];
        if (def.field != null)
          return def.field.getFieldValue(rec, def);

      }
    }
    return null;
  }

  public String getFieldString(Record rec, int fieldIndex)
  {
    Object s = getFieldValue(rec, fieldIndex);

    // null becomes an empty string, so callers never see null.
    return s == null ? "" : s.toString();
  }

  public double getFieldDouble(Record rec, int fieldIndex)
  {
    Object obj = getFieldValue(rec, fieldIndex);

    return MapUtils.toDouble(obj);
  }

  /**
   * Check whether any renderer of the layer is visible
   * @param dc
   * @return
   */
  public boolean isSomethingVisible(DisplayContext dc)
  {
    // Key-map layers are checked even when isVisibleNow is false; true as soon as one renderer is
    // visible.
    if (isVisibleNow(dc) || isKeyMap)
    {
      int count = renderers.size();

      for (int i = 0; i < count; i++)
      {
        Renderer rend = (Renderer) renderers.elementAt(i);

        if (rend.isVisible(dc))
          return true;
      }
    }

    return false;
  }

  /**
   * A manually assigned style takes the place of the map's current thematic map; with no style and
   * no context the layer counts as matching.
   */
  public boolean isTheme(DisplayContext dc)
  {
    String sTheme = style;

    if (style == null)
    {
      // Map is unknown
      if (dc == null || themes == null)
        return true;

      sTheme = dc.getThematicMap();
    }

    // Matches when no themes are listed, no theme is known, or the theme is in the list, e.g.
    // themes ["roads"] with theme "rivers" gives false.
    return themes == null || themes.size() == 0 || sTheme == null || themes.indexOf(sTheme) >= 0;
  }

  /**
   * Check whether exscale within visibility range
   * @return 0 If in range,
   * -1 If below minimum zoom,
   * 1 If above maximum zoom,
   * otherwise the result of the time interval check
   */
  public int isOutOfRange(DisplayContext dc)
  {
    int rangeState = 0;

    if (withinZoom && dc != null)
    {
      double d = dc.getDistance(dc.getLastExtent());

      // Example: zmin 1000 and distance 500 gives -1; zmax 0 never yields 1.
      rangeState = zmin > 0 && zmin > d ? -1 : zmax > 0 && d > zmax ? 1 : 0;
    }

    // Time is tested only when the zoom check passed, so a zoom failure takes priority.
    if (rangeState == 0 && withinDate && dc != null)
    {
      TimeInterval ti = dc.getTimeInterval();

      if (ti != null)
        rangeState = ti.inInterval(timeMin, timeMax);
    }

    return rangeState;
  }

  public boolean isOutOfExtent(DisplayContext dc)
  {
    // A zero maxExtent means the extent is unknown, and the layer is then never out of extent.
    boolean outside = dc!=null && !metadata.maxExtent.isZero() &&
            !metadata.maxExtent.intersects(dc.getLastExtent());
    return outside;
  }

  /**
   * Whether the records are of the given type (1 points, 2 lines, 3 polygons, 4 rectangles);
   * -1 asks whether the type is still unknown.
   */
  public boolean isObjectType(int type)
  {
    int t = dataStorage.getObjectType();
    // Example: type -1 is true while the storage type is 0 or below; type 2 is true only for
    // lines.
    return type < 0 ? t < 1 : t == type;
  }

  public boolean isEmpty()
  {
    return dataStorage.size() == 0;
  }

  /**
   * Painting records
   */
  public abstract void paintRecords(Vector records, Renderer rend, boolean fill, DisplayContext dc, int type);

  public abstract RecordsArray paintRecords2(Renderer rend, DisplayContext dc, int type);

  public abstract RecordsArray findWithinRect(FloatRectangle srcRect, boolean withCenterPoint);
  /**
   * Returns records found within shape
   * @param shape
   * @param withCenterPoint
   */
  public abstract RecordsArray findWithinShape(Shape shape, boolean withCenterPoint, boolean onlyTopOne);
  /**
   * 
   * @param pt Center point
   * @param radius
   * @param withCenterPoint
   * @param onlyTopOne
   * @return
   */
  public abstract RecordsArray findWithinCircle(FloatPoint pt, double radius, boolean withCenterPoint, boolean onlyTopOne);

  public void setParentMap(DisplayContext _map)
  {
    parentMap = _map;
  }

  public DisplayContext getMap()
  {
    return parentMap;
  }

  /**
   * Drops each renderer's symbols before emptying the list; the list itself is then set to null.
   */
  public void clearRenderers()
  {
    int count = renderers.size();

    for (int j = 0; j < count; j++)
    {
      Renderer rend = (Renderer) renderers.elementAt(j);
      rend.symbols = null;
      rend = null;
    }

    renderers.removeAllElements();
    renderers = null;
  }

  /**
   * A complete clear also stops reloading and drops renderers, provider, themes and filters; a
   * partial clear keeps them, resets the failure flag, forces a cache clear and marks the layer as
   * not loaded so it can be fetched again.
   */
  public void clear(boolean bComplete)
  {
    dataStorage.clear();
    metadata.memsize = 0;
    layerExtent = null;
    setSelection(null);
    loadedExtent = null;

    if (bComplete)
    {
      if (reloadTimer != null) reloadTimer.stop();
      clearRenderers();
    	provider = null;      
      themes = null;
      filters = null;
    }
    else
    {
      metadata.loadFailed = false;
      metadata.forceClearCache = true;
      setLoadComplete(false);
    }

    System.gc();
    loadedExtent = new ComplexFigure();
  }

  /**
   * Set whether layer is fully loaded
   * @param _loaded
   */
  public void setLoadComplete(boolean _loaded)
  {
    // Geocoding layers take their extent from loaded records whenever one exists and never change
    // isLoaded; other layers record the flag and adopt the record extent only if metadata gave
    // none.
    if (isGeocoding)
    {
      if (layerExtent != null)
        metadata.maxExtent = layerExtent; // Expand WORLD-extent of geocoding service layer to layer extent
    }
    else
    {
      metadata.isLoaded = _loaded;

      // If vector metadata extent is empty - replace it with vector extent
      if (_loaded && layerExtent != null && metadata.maxExtent.isZero())
        metadata.maxExtent = layerExtent;
    }
  }

  public boolean isLoadComplete()
  {
    return metadata.isLoaded;
  }

  public FloatRectangle getLayerExtent()
  {
    return layerExtent;
  }

  public void setLayerExtent(FloatRectangle ext)
  {
    // An existing rectangle is updated in place, so holders of the reference see the new bounds.
    if (layerExtent == null)
      layerExtent = new FloatRectangle(ext);
    else
      layerExtent.setBounds(ext.x, ext.y, ext.x2, ext.y2);
  }

  FloatRectangle getSelectionExtent()
  {
    return selection != null ? selection.getExtent() : null;
  }

  /**
   * Adding layerExtent
   * @param rec
   */
  public void addExtent(Record rec)
  {
    // Records without an extent leave layerExtent unchanged.
    FloatRectangle recExt = rec.getRecordExtent();

    if (recExt != null)
    {
      if (layerExtent == null)
        layerExtent = new FloatRectangle(recExt);
      else
        layerExtent.union(recExt);
    }
  }

  /*
     Prepare all layer renderers to drawing
  */
  public void prepareLayer()
  {
    // A renderer that throws is logged (for a Carte map) and skipped, so the rest still get
    // prepared.
    int count = renderers.size();

    for (int i = 0; i < count; i++)
    {
      Renderer rend = (Renderer) renderers.elementAt(i);
      try
      {
        rend.prepare();
        if (rend.isPrepared)
        {
          notPrepared = false;
        }
      }
      catch (Exception e)
      {
        // [M108]Can't instantiate symbol in map: $\ Layer: $\ Error: $
        if (parentMap instanceof Carte)
          Log.addMessage(108, ((Component)parentMap).getName(), this, e.getMessage());
      }
    }

    // Only a Carte map is notified with message 15, and only then is the reload timer created, at
    // most once.
    if (parentMap instanceof Carte)
    {
      ((Carte) parentMap).broadcastMessage(15, id);

      if (reloadTimer == null && metadata.reloadTimeRange > 0)
        reloadTimer = new SimpleTimer(metadata.reloadTimeRange * 1000, this);
    }
  }

  public void afterDeserialization()
  {
  }

  public boolean isVisible()
  {
    return visible;

  }

  public void setVisible(boolean state)
  {
    // Public calls may trigger a download; calls cascading to controlled layers pass false.
    setVisible(state, true);
  }

  /**
   * Only an actual change does anything: it cascades to controlled layers, notifies the radio
   * group, broadcasts message 101 and may start a download.
   */
  private void setVisible(boolean state, boolean doDownload)
  {
    boolean newVisible = visible_always || state;
    boolean dependentWasSetVisible = false;

    if (visible != newVisible)
    {
      visible = newVisible;
      if (this.controlledLayers != null)
      {
        // Values and keys of the same Hashtable are advanced together to pair each controlled
        // layer with its mode.
        Enumeration values = controlledLayers.elements();
        Enumeration e = controlledLayers.keys();

        while (e.hasMoreElements())
        {
          // Keys are expected to be Layer objects, as setDepend leaves them after resolving.
          Layer lyr = (Layer) e.nextElement();
          // Mode "1" makes the child follow this layer; any other value makes it opposite, e.g.
          // showing this layer hides a child with mode "0".
          boolean childVisible = "1".equals((String) values.nextElement()) ? newVisible : !newVisible;
          lyr.setVisible(childVisible, false);
          dependentWasSetVisible = dependentWasSetVisible || childVisible;
        }
      }

      if (radioGroup != null)
        radioGroup.layerVisibleChanged(this, visible);

      if (parentMap instanceof Carte)
      {
        ((Carte) parentMap).broadcastMessage(101, id);

        // Downloads when this layer or any child became visible: a controlling layer refreshes the
        // whole extent, a plain layer downloads only itself.
        if (doDownload && (newVisible || dependentWasSetVisible))
        {
          if (this.controlledLayers != null)
            ((Carte) parentMap).extentChanged();
          else
            ((Carte) parentMap).downloadLayer(id);
        }
      }
    }
  }

  public void setExpanded(boolean state)
  {
    if (this.legendExpanded != state)
    {
      this.legendExpanded = state;
      // Only groups push the expanded state into their members' legend visibility, recursing into
      // members that control layers of their own.
      if (this instanceof LayerGroup && controlledLayers != null)
      {
        Enumeration e = controlledLayers.keys();

        while (e.hasMoreElements())
        {
          Layer l = (Layer) e.nextElement();
          l.legendVisible = state;
          if (l.controlledLayers != null)
            l.setExpanded(state);
        }
      }
    }
  }

  public Record findAtScreenPoint(Point ppt)
  {
    if (parentMap != null && parentMap instanceof Carte)
    {
      Carte map = (Carte) parentMap;
      // The screen box runs from 4 pixels up-left to 2 pixels down-right of the point, e.g.
      // (100,100) gives (96,96) to (102,102); the y corners are swapped because screen y grows
      // downward.
      FloatPoint pt1 = map.screenToMap(new Point(ppt.x + 2, ppt.y + 2));
      FloatPoint pt2 = map.screenToMap(new Point(ppt.x - 4, ppt.y - 4));
      FloatRectangle rect = new FloatRectangle(pt2.x, pt1.y, pt1.x, pt2.y);
      RecordsArray findRec = findWithinRect(rect, true);

      // Only the first record found is returned.
      if (MapUtils.isNotEmptyRecs(findRec))
        return findRec.getRecord(0);
    }

    return null;
  }

  /**
   * Translate layer ID to layer link for resolving Layer Group
   * @param prj
   */
  void setDepend(Project prj)
  {
      /*
          Resolve layer ids for groupped layers
      */
    if (controlledLayers != null)
    {
      // A clone is enumerated because entries are added and removed while walking the keys.
      Enumeration e = ((Hashtable) controlledLayers.clone()).keys();

      while (e.hasMoreElements())
      {
        Object o = e.nextElement();

    	// Keys that are already Layer objects were resolved earlier and are left as they are.
    	if(o instanceof String){
          String dependentId = (String) o;

          Layer lyr = prj.getLayerById(dependentId);

          if (lyr != null && lyr != this)
          {
            if (this instanceof LayerGroup)
            {
              lyr.legendVisible = this.legendExpanded; //Hiding layers by combotree collapse
            }

            // The mode value moves from the id key to the Layer key; the id key is removed below
            // either way.
            controlledLayers.put(lyr, controlledLayers.get(dependentId));
          }
          else
          {
            if (controlledLayersUnresolved == null)
              controlledLayersUnresolved = new Vector();

	        controlledLayersUnresolved.addElement(dependentId);
          }

          controlledLayers.remove(dependentId);
      }
      }

      // An empty table becomes null so later checks treat the layer as controlling nothing.
      if (controlledLayers.size() == 0)
        controlledLayers = null;
    }
  }

  /**
   * Reads metadata entries (and field definitions for vector layers) from binary stream
   * @param input
   * @throws Exception
   */
  protected void readMetadata_(DataInputStream input) throws Exception
  {
    // Reads short key and UTF value pairs until a key of 0.
    while (true)
    {
      int key = input.readShort();

      if (key == 0)
        break;

      metadata.put(key, input.readUTF());
    }

    if (this instanceof LayerVector)
    {
      // Commas around the list and the name give whole-name matches, e.g. ",ID,NAME," contains
      // ",NAME," but not ",NAM,".
      String fieldsEditable = "," + metadata.getStr(312).toUpperCase() + ",";

      // The rest must follow this order: object type byte, field count short, then per field a UTF
      // name, int type and visible byte (1 is visible).
      objectType = input.read();

      int count = input.readShort();
      FieldDef[] fieldDefs = dataStorage.initFields(count);

      for (int i = 0; i < count; i++)
      {
        FieldDef def = new FieldDef();

        def.name = input.readUTF();
        def.label = metadata.getFieldAlias(def.name, MapUtils.language);
        def.type = input.readInt();
        def.index = i;
        def.visible = input.read() == 1;
        def.editable = fieldsEditable.indexOf("," + def.name.toUpperCase() + ",") >= 0;

        fieldDefs[i] = def;
      }
    }

    // Metadata is resolved before renderers are prepared and the reload timer is set up.
    resolveMetadata();
    prepareLayer();
  }

  public void resolveMetadata() throws AlovMapException
  {
    serverType = Meta.getSrvId(metadata.getVal(168)); // Define server type by URL string

    if (linkMain == null)
      linkMain = metadata.getVal(63);

    // Entries 4 to 7 give x, x2, y and y2 of the maximum extent; with them absent the extent stays
    // zero and the layer counts as unbounded.
    metadata.maxExtent.x = MapUtils.toDouble(metadata.getVal(4));
    metadata.maxExtent.x2 = MapUtils.toDouble(metadata.getVal(5));
    metadata.maxExtent.y = MapUtils.toDouble(metadata.getVal(6));
    metadata.maxExtent.y2 = MapUtils.toDouble(metadata.getVal(7));

    if (MapUtils.isRunFromDisk)
      fieldAliases = XmlUtils.makeProperties(metadata.getVal(57), ",");
  }

  /**
   * Copies the template, replacing each [pattern,format...] with extent, time, layer, user, query
   * or field values; returns null for a blank link, when searching is disabled or on a read error.
   */
  public String getWebLink(String link, Object recs, String query, FloatRectangle selExt, String UserAndMagic)
  {
    if (Strings.isNullOrBlank(link) || !canSearch)
      return null;

    int count = link.length();
    boolean flag = false, inField = false;
    StringBuffer buf = new StringBuffer();
    StringBuffer bufTmp = new StringBuffer();
    StringBuffer bufField = new StringBuffer(); // Buffer for storing field pattern
    int nZeroPadding = 0; // Append number of preceding zero symbolds to field value (0 - no zero padding)
    int nCharCase = 0; // Convert field values to upper or lower case (0-no convert, 1-lower, 2-upper)
    boolean bUrlEncode = true;
    int recCount = 0;

    // recs may be a single Record or a RecordsArray; field patterns repeat once per record.
    if (recs == null)
      recCount = 0;
    else if (recs instanceof Record)
      recCount = 1;
    else
      recCount = ((RecordsArray) recs).size();

    // parentMap must be set, since the extent and time interval come from it.
    FloatRectangle ext = (FloatRectangle) parentMap.getLastExtent(), extSel = getSelectionExtent();
    TimeInterval ti = parentMap.getTimeInterval();

    if (selExt == null)
      selExt = ext;

    // With nothing selected, the selection patterns also use the map's last extent.
    if (extSel == null)
      extSel = ext;

    // Outside a field, characters are copied; '[' opens a field whose buffer keeps the '['; ']'
    // closes it. A ']' outside a field is copied as is.
    for (int m = 0; m < count; m++)
    {
      char ch = link.charAt(m);

      if (!inField && ch != '[')
      {
        buf.append(ch);
      }
      else if (ch == ']' && bufField.length() > 0)
      {
        // Detect replacement symbols in the end of string
        String sField = bufField.toString().trim();
        int commaPos;

        if (sField.length() > 0)
        {
          // Drops the leading '['.
          sField = sField.substring(1);

          commaPos = sField.lastIndexOf(',');

          nZeroPadding = 0;
          nCharCase = 0;
          bUrlEncode = true;

          // Format suffixes are read from the right. Example: "[POP,6,$ne]" gives no URL encoding,
          // padding 6 and field "POP". A comma at position 0 is not split.
          while (commaPos > 0)
          {
            if (commaPos < sField.length())
            {
              String sFormat = sField.substring(commaPos + 1, sField.length()).trim();

              if (sFormat.length() > 0)
              {
                if (sFormat.equalsIgnoreCase("$u"))
                  nCharCase = _UPPER_CASE;
                else if (sFormat.equalsIgnoreCase("$l"))
                  nCharCase = _LOWER_CASE;
                else if (sFormat.equalsIgnoreCase("$ne")) // No encode
                  bUrlEncode = false;
                else
                  nZeroPadding = Strings.strToInt(sFormat, 0);
              }
            }

            {
              sField = sField.substring(0, commaPos);

              commaPos = sField.lastIndexOf(',');
            }
          }
        }

        // '#' names a map parameter, replaced by its value or an empty string.
        if (sField.startsWith("#"))
        { // Control extension fields, starting with #PARAMETER
          buf.append(parentMap.getParameter(sField.substring(1), ""));
        }
        else if (sField.equalsIgnoreCase(_BBOX_ALL))
        {
          buf.append(ext.x).append(',');
          buf.append(ext.y).append(',');
          buf.append(ext.x2).append(',');
          buf.append(ext.y2);
        }
        else if (sField.equalsIgnoreCase(_BBXMIN))
        {
          buf.append(ext.x);
        }
        else if (sField.equalsIgnoreCase(_BBYMIN))
        {
          buf.append(ext.y);
        }
        else if (sField.equalsIgnoreCase(_BBXMAX))
        {
          buf.append(ext.x2);
        }
        else if (sField.equalsIgnoreCase(_BBYMAX))
        {
          buf.append(ext.y2);
        }
        else if (sField.equalsIgnoreCase(_BBOX_SEL))
        {
          buf.append(extSel.x).append(',');
          buf.append(extSel.y).append(',');
          buf.append(extSel.x2).append(',');
          buf.append(extSel.y2);
        }
        else if (sField.equalsIgnoreCase(_SELXMIN))
        {
          buf.append(extSel.x);
        }
        else if (sField.equalsIgnoreCase(_SELYMIN))
        {
          buf.append(extSel.y);
        }
        else if (sField.equalsIgnoreCase(_SELXMAX))
        {
          buf.append(extSel.x2);
        }
        else if (sField.equalsIgnoreCase(_SELYMAX))
        {
          buf.append(extSel.y2);
        }
        else if (sField.equalsIgnoreCase(_BBOX_DR))
        {
          buf.append(selExt.x).append(',');
          buf.append(selExt.y).append(',');
          buf.append(selExt.x2).append(',');
          buf.append(selExt.y2);
        }
        else if (sField.equalsIgnoreCase(_DRXMIN))
        {
          buf.append(selExt.x);
        }
        else if (sField.equalsIgnoreCase(_DRYMIN))
        {
          buf.append(selExt.y);
        }
        else if (sField.equalsIgnoreCase(_DRXMAX))
        {
          buf.append(selExt.x2);
        }
        else if (sField.equalsIgnoreCase(_DRYMAX))
        {
          buf.append(selExt.y2);
        }
        else if (sField.equalsIgnoreCase(_TSTART))
        {
          if (ti != null)
            buf.append(ti.date1().toString());
        }
        else if (sField.equalsIgnoreCase(_TEND))
        {
          if (ti != null)
            buf.append(ti.date2().toString());
        }
        else if (sField.equalsIgnoreCase(_LAYERNAME))
        { // Change $LAYERNAME to layer title
          buf.append(title);
        }
        else if (sField.equalsIgnoreCase(_LAYERID))
        {
          buf.append(id);
        }
        else if (sField.equalsIgnoreCase(_DATASETID))
        {
          buf.append(datasetId);
        }
        else if (sField.equalsIgnoreCase(_USER))
        {
          if (UserAndMagic != null)
            buf.append(UserAndMagic);
        }
        else if (sField.equalsIgnoreCase(_SEARCHVAL))
        {
          // Server type 23 receives both the map extent and the selection extent as eight
          // comma-separated numbers; others receive the URL-encoded query.
          if(serverType == 23)
          {
            buf.append(ext.x).append(',').append(ext.y).append(',')
                .append(ext.x2).append(',').append(ext.y2).append(',')
                .append(extSel.x).append(',').append(extSel.y).append(',')
                .append(extSel.x2).append(',').append(extSel.y2);
          }
          else if (query != null)
          {

                buf.append(URLEncoder.encode(query));

          }
        }
        else
        { // Substitute search value -------------------------------------
          // Anything else is a field name or alias; an unknown name is replaced by nothing.
          int fieldIndex = getFieldIndex(sField);

          if (recs != null && fieldIndex >= 0) // Field found
          {
            Record rec;
            int recIndex = 0, prevRec = 0;
            String sValue;
            int maxInd = dataStorage.size() - 1;

            // Storage is locked, opened for the reads and always closed in finally.
            synchronized(dataStorage)
            {
                dataStorage.openDataStorage(true);
                try
                {
                    for (int j = 0; j < recCount; j++)
                    {
                     if (recs instanceof Record)
                     {
                       rec = (Record) recs;
                     }
                     else
                     {
                        recIndex = ((RecordsArray) recs).get(j);

                        // Advances from the previous position to the wanted record; the next start
                        // wraps to 0 after the last record.
                        dataStorage.skipAttribute2(recIndex, prevRec);
                        prevRec = recIndex < maxInd? recIndex+1 : 0;

                        rec = newRecord(recIndex);
                        dataStorage.readRecAttribute(rec);
                     }
                     sValue = getFieldString(rec, fieldIndex);
                     int len = sValue.length();
                     int startPos = buf.length();

                     if (nCharCase == _UPPER_CASE)
                        sValue = sValue.toUpperCase();
                     if (nCharCase == _LOWER_CASE)
                        sValue = sValue.toLowerCase();
                     if (bUrlEncode)
                        sValue = URLEncoder.encode(sValue);

                     buf.append(sValue);

                     // Zeros go before the value based on its length before encoding, e.g. "42"
                     // with padding 5 gives "00042".
                     for (int l = len; l < nZeroPadding; l++)
                       buf.insert(startPos, '0');

                    // Values from several records are comma-separated, with no trailing comma.
                    if (recCount > 1 && j + 1 < recCount) // Not for last element
                      buf.append(',');
                 }
                }
                catch (IOException e)
                {
                e.printStackTrace();
                return null;
                } finally
                {
                    dataStorage.closeDataStorage();
                }
            }
          }
        }

        // Resets so the next '[' starts a new field.
        inField = false;
        bufField.setLength(0);
      }
      else
      {
        bufField.append(ch);
        inField = true;
      }
    }

    // Replace all '+' (encoded spaces) with %20
    return Strings.setObj(buf.toString(), '+', "%20");
  }

  public Record newRecord(int index)
  {
    return dataStorage.newRecord(index);
  }

  public void addRecord(Record rec)
  {
    // Extent and chart ranges are updated before the record is written to storage.
    addExtent(rec);
    if (hasChart)
    { // Calc min-max value for field value (for graphical annotation drawing)
      FieldDef[] fieldDefs = dataStorage.getFields();
      int count = fieldDefs.length;

      for (int i = 0; i < count; i++)
      {
        if (SQLConst.isNumber(fieldDefs[i].type))
        {
          double v = getFieldDouble(rec, i);

          if (fieldDefs[i].minvalue > v)
            fieldDefs[i].minvalue = v;

          if (fieldDefs[i].maxvalue < v)
            fieldDefs[i].maxvalue = v;
        }
      }
    }
    dataStorage.changeRecord(rec, 0);
  }

  public void deleteRecord(Record rec)
  {
    dataStorage.deleteRecord(rec);
  }

  /**
   * Names must match exactly, case included; a blank name returns null.
   */
  public Renderer getRenderer(String name)
  {
    if (!Strings.isNullOrBlank(name))
    {
      int count = renderers.size();

      for (int i = 0; i < count; i++)
      {
        if (name.equals(((Renderer) renderers.elementAt(i)).name))
          return (Renderer) renderers.elementAt(i);
      }
    }
    return null;
  }

  /**
   * Each reload tick drops the loaded data but keeps renderers and settings, then asks the Carte
   * map to refresh, which fetches data again.
   */
  public void timerTick()
  {
    if (parentMap instanceof Carte)
    {
      clear(false);
      ((Carte) parentMap).extentChanged();
    }
  }

  /**
   * Writes storage, extent and metadata in that order; any failure returns null.
   */
  public byte[] saveToByteArray()
  {
    ByteArrayOutputStream out = null;

    try
    {
      out = new ByteArrayOutputStream();
      ObjectOutputStream objOut = new ObjectOutputStream(out);

      // Only data storage, layer extent and metadata are saved
      objOut.writeObject(dataStorage);
      objOut.writeObject(layerExtent);
      objOut.writeObject(metadata);
      objOut.close();
      return out.toByteArray();
    } catch (Exception e)
    {
      return null;
    }
  }
  
  /**
   * Reads the three objects in the order saveToByteArray wrote them; null input or any read
   * failure leaves the layer unchanged without reporting.
   */
  public void loadFromByteArray(byte[] bytes)
  {
    if (bytes == null)
    {
      return;
    }
    try
    {
      ByteArrayInputStream in = new ByteArrayInputStream(bytes);   
      ObjectInputStream objIn = new ObjectInputStream(in);                   
      // Fields are replaced only after all three objects are read, so a failed read keeps the old
      // values.
      DataStorage newStorage = (DataStorage) objIn.readObject();
      FloatRectangle newExtent = (FloatRectangle) objIn.readObject();
      Meta newMetadata = (Meta) objIn.readObject();
      dataStorage = newStorage;
      layerExtent = newExtent;
      metadata = newMetadata;
    } catch (Exception e)
    {
    }
  }
}
