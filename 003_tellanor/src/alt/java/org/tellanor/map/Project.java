package org.tellanor.map;

import java.awt.Color;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.tellanor.util.Const;
import org.tellanor.util.ExDate;
import org.tellanor.util.XmlElement;
import org.tellanor.util.XmlUtils;

/**
 * Project is internal map holder,
 * could load itself from XML project,
 * create themes tree, keymaps, startup extent
 */
public class Project implements Const, Serializable {
  public String name;
  public String language = "en"; // default language, can be overwritten
  public int MapUnits;
  public int ZoomUnits;
  public Vector layers = new Vector();
  public Hashtable domains = new Hashtable();
  public Hashtable themes = new Hashtable();
  public Hashtable themesLayer = new Hashtable();
  public String domainsNames = "";
  public String themesNames = "";
  public FloatRectangle maxExtent = null;
  public String startExtentName = null, startTheme = null, startLayer = null;
  public double zmin, zmax;
  public Color mapBackground;
  public boolean moveBeyondProject = false;
  // global parameters for keymap
  public boolean hasKeyMap = false;
  public Color keyMapOutline, keyMapBackground;
  public String keyMapTheme = "unnamed";

  /*
   * We use special links to map search and info
   *
   */
  public String linkSearch = null;
  public String linkInfo = null;
  public String linkMain = null;

  /*
   * Dynamic features
   */
  public boolean isDynamic = true;
  public boolean isDynamic_LayerVisible = true;
  public boolean isDynamic_RemoveOutOfExtent = true;
  public int iDynamic_OrderOfLayers = 0;

  public boolean isTimeMap = false;

  public boolean isDynamic_SearchAlways = true;
  public boolean isDynamic_AcceptAll = false;

  public String sDynamoAdd = "";
  public boolean forceSearchForDynamic = false;

  public Vector dynamicLayers = null;
  public Vector renderers = new Vector();
  public int rendererDynamicCount = 0;

  public int animationDelay = 1000;

  boolean isLoaded = false; // true once the project has been loaded

  public boolean isTimeEnabled = false;
  public ExDate startDate, endDate;

  // ***************************************************************

  protected String SRS = "EPSG:4326";

  // ***************************************************************

  /**
   * Get layer WEB link
   *
   * @param lay Layer instance
   * @param r   objects record instance
   * @return WEB link ready to send to WEB server
   */
  public String getWebLink(Layer lay, Record r) {
    // couldn't found in layer? we will get Project setup's link
    return lay.getWebLink(lay.linkMain != null ? lay.linkMain : linkMain, r, null, null, null);
  }

  /**
   * Sort renderers in Project in order requested
   * (according to level number, so no need to consider between-layers ordering, just set needed number)
   */
  public void sortRenderersByLevels() {
    Hashtable ht = new Hashtable();
    Vector vDyn = new Vector();
    int i, cnt = getLayerCount();
    Vector rs;
    for (i = 0; i < cnt; i++) {
      rs = getLayerByIndex(i).renderers;
      int si = rs.size(), fi;
      Renderer r;
      for (fi = 0; fi < si; fi++) {
        r = (Renderer) rs.elementAt(fi);
        if (r.isDynamic())
          vDyn.addElement(r);
        else {
          Integer I = new Integer(r.getLevel());
          Vector v = (Vector) ht.get(I);
          if (null == v) {
            v = new Vector();
            ht.put(I, v);
          }
          v.addElement(r);
        }
      }
    }
    // get levels
    Enumeration e = ht.keys();
    int levelCount = 0;
    while (e.hasMoreElements()) {
      e.nextElement();
      levelCount++;
    }
    Integer iii[] = new Integer[levelCount];
    int ii, si;
    e = ht.keys();
    for (ii = 0; ii < levelCount; ii++)
      iii[ii] = (Integer) e.nextElement();
    // bubble sort levels
    boolean b = false;
    while (!b) {
      b = true;
      for (ii = 0; ii < levelCount - 1; ii++)
        if (iii[ii].intValue() > iii[ii + 1].intValue()) {
          Integer iiTmp = iii[ii];
          iii[ii] = iii[ii + 1];
          iii[ii + 1] = iiTmp;
          b = false;
        }
    }
    // now fill renderers with layers according to level sorting order
    si = renderers.size();
    for (ii = 0; ii < si; ii++)
      ((Vector) renderers.elementAt(ii)).removeAllElements();
    renderers.removeAllElements();
    for (ii = 0; ii < levelCount; ii++)
      renderers.addElement(ht.get(iii[ii]));
    // add dynamic layers
    if (vDyn.size() > 0) {
      renderers.addElement(vDyn);
      rendererDynamicCount = 1;
    }
  }

  // --------------------------------------------------------------

  /**
   * Get count of layers in project
   */
  public int getLayerCount() {
    return layers == null ? 0 : layers.size();
  }

  /**
   * Get layer by it's ID (not by linked datasetID)
   */
  public Layer getLayerById(String lID) {
    Layer lay = null;
    int i, cnt = getLayerCount();
    for (i = 0; i < cnt; i++) {
      lay = (Layer) layers.elementAt(i);
      if (lay.id.equals(lID))
        return lay;
    }
    return null;
  }

  /**
   * Get layer by dataset ID
   */
  public Layer getLayerByDsId(String ds_id) {
    int i, cnt = getLayerCount();
    for (i = 0; i < cnt; i++) {
      Layer l = (Layer) layers.elementAt(i);
      if (l.datasetId.equals(ds_id))
        return l;
    }
    return null;
  }

  /**
   * Get most upper level layer instance by LAYER NAME (not by it's IDs)
   * Note: different from getLayerById() function,
   * first one works by layer's ids, this by it's names
   *
   * @param layerName name of layer
   * @return layer instance or null of layer not found
   */
  public Layer getLayerByName(String layerName) {
    int layersCount = getLayerCount();
    Layer layerInstance;
    if (layerName != null) {
      for (int i = 0; i < layersCount; i++) {
        layerInstance = (Layer) layers.elementAt(i);
        if (layerName.equalsIgnoreCase(layerInstance.getName()))
          return layerInstance;
      }
    } else
      return null;
    return null;
  }

  /**
   * Get most upper level layer instance
   *
   * @param layerIndex index of layer
   * @return layer instance
   */
  public Layer getLayerByIndex(int layerIndex) {
    return (Layer) layers.elementAt(layerIndex);
  }

  /**
   * Load project from XML source
   *
   * @return root element
   */
  public XmlElement load(InputStream is, LayerSetup s) throws Exception {
    XmlElement element = XmlUtils.parseStream(is, "");
    // parse project including all underlying layers and messages for StartUp window
    Loader.parseProject(this, element, s);
    // set all layers that read from the SAME dataset
    int i, cnt = getLayerCount();
    for (i = 0; i < cnt; i++) {
      Layer lay = getLayerByIndex(i);
      lay.setDepend(this);
    }
    s.addStatusInfo(0, null, "end parse " + cnt);
    // engine ready
    isLoaded = true;
    return element;
  }

  /**
   * Release ALL internal project data, clear layers
   */
  public void kill() {
    isLoaded = false;
    int i, cnt = layers.size();
    for (i = 0; i < cnt; i++) {
      Layer lay = getLayerByIndex(i);
      lay.clear(true);
      lay = null;
    }
    renderers.removeAllElements();
    layers.removeAllElements();
    layers = null;
    domains = null;
    themes = null;
    themesLayer = null;
  }

  /**
   * Clear the layer and all other layers that read from the same dataset
   */
  void clearSameLayers(Layer l) {
    l.clear(false);
    int i, cnt = getLayerCount();
    for (i = 0; i < cnt; i++) {
      Layer aL = getLayerByIndex(i);
      if (aL.datasetId.equals(l.datasetId) &&
          !aL.id.equals(l.id)) {
        aL.clear(false);
      }
    }
  }

  /**
   * Set layer parameters that were read from the SAME dataset
   */
  void setSameLayers(Layer l, LayerSetup s) {
    if (l instanceof LayerVector) {
      int i, cnt = getLayerCount();
      for (i = 0; i < cnt; i++) {
        Layer aL = getLayerByIndex(i);
        if (aL.datasetId.equals(l.datasetId) &&
            !aL.id.equals(l.id)) {
          LayerVector l1 = (LayerVector) l, l2 = (LayerVector) aL;
          l2.objectType = l1.objectType;
          // layer parameters
          l2.assignFields(l1.getFields());
          l2.fieldCountToDownload = l1.fieldCountToDownload;
          l2.fi_description = l1.fi_description;
          if (l2.linkMain == null) l2.linkMain = l1.linkMain;
          if (l2.linkSearch == null) l2.linkSearch = l1.linkSearch;
          if (l2.linkInfo == null) l2.linkInfo = l1.linkInfo;
          if (l2.linkTips == null) l2.linkTips = l1.linkTips;
          if (l2.localFilter == null) l2.localFilter = l1.localFilter;
          l2.dateType = l1.dateType;
          l2.f_dateLow = l1.f_dateLow;
          l2.f_dateHigh = l1.f_dateHigh;
          if (l instanceof LayerZoomify) {
            LayerZoomify lz1 = (LayerZoomify) l1;
            LayerZoomify lz2 = (LayerZoomify) l2;
            lz2.setDimensions(
                lz1.geoWidth,
                lz1.geoHeight,
                lz1.imageWidth,
                lz1.imageHeight,
                lz1.tileSize,
                lz1.levelCount
            );
          }
          try {
            aL.prepareLayer();
          } catch (Exception e) {
            aL.metadata.loadFailed = true;
            s.addStatusInfo(0, aL, e.getMessage());
          }
        }
      }
    } else if (l instanceof LayerRaster) {
      int i, cnt = getLayerCount();
      for (i = 0; i < cnt; i++) {
        Layer l_ = getLayerByIndex(i);
        if (l_.datasetId.equals(l.datasetId) &&
            !l_.id.equals(l.id)) {
          LayerRaster l1 = (LayerRaster) l, l2 = (LayerRaster) l_;
          if (l1.resolutionLevel <= 0 && l2.resolutionLevel <= 0) {
            // layer parameters
            if (l2.linkMain == null) l2.linkMain = l1.linkMain;
            if (l2.linkSearch == null) l2.linkSearch = l1.linkSearch;
            if (l2.linkTips == null) l2.linkTips = l1.linkTips;
            // internal
            l2.imageOriginal = l1.imageOriginal;
            l2.image = l1.image;
            l2.x = l1.x;
            l2.y = l1.y;
            l2.sx = l1.sx;
            l2.sy = l1.sy;
            if (l1.isDataOnServer && !l2.notPrepared)
              l2.calculateExtent(null);
            else {
              try {
                l_.prepareLayer();
              } catch (Exception e) {
                l_.metadata.loadFailed = true;
                s.addStatusInfo(0, l_, e.getMessage());
              }
            }
          }
        }
      }
    }
  }

  /**
   * Save project as gzipped serialized data; errors are printed, not thrown
   */
  public void saveToRawFile(String rawFileFullName) {
    try {
      FileOutputStream fos = new FileOutputStream(rawFileFullName);
      try {
        GZIPOutputStream gos = new GZIPOutputStream(fos);
        ObjectOutputStream raws = new ObjectOutputStream(gos);
        raws.writeObject(this);
        raws.close();
        gos.close();
      } finally {
        fos.close();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Load project from previously saved serialized data
   */
  public static Project loadFromRawFile(InputStream stream) throws IOException, ClassNotFoundException {
    GZIPInputStream gis = new GZIPInputStream(stream);
    try {
      ObjectInputStream ois = new ObjectInputStream(gis);
      Project p = (Project) ois.readObject();
      gis.close();
      return p;
    } finally {
      gis.close();
    }
  }

}
