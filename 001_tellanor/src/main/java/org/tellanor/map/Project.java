/*
 * Holds a map project's settings, layers, themes and renderer groups, and loads or saves them.
 * load parses an XML stream, picks one of three parsers from the root node name and version
 * elements, then calls setDepend on each layer and marks the project loaded. sortRenderersByLevels
 * gathers every layer's renderers into groups ordered by ascending level, with dynamic renderers
 * in one trailing group. setSameLayers copies settings from a freshly loaded layer to the other
 * layers sharing its dataset id, while kill clears the layers and drops the collections. The raw
 * file methods store the whole object graph with Java serialization inside GZIP.
 */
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
import org.tellanor.util.Strings;
import org.tellanor.util.XmlElement;
import org.tellanor.util.XmlUtils;

/**
 * Project definition
 */
public class Project implements Const, Serializable {

    // project name
    public String name;
    public String language = "en";
    public int MapUnits;
    public String geoProjection = null;
    public int ZoomUnits;

    // layer collection
    public Vector layers = new Vector();

    // radio buttons group collections
    public Vector radioGroups = new Vector();

    // domain name descriptions
    public Hashtable domains
            = new Hashtable();

    // theme descriptions
    public Hashtable themes
            = new Hashtable();
    public Hashtable themesLayer
            = new Hashtable();

    public String domainsNames = "";
    public String themesNames = "";


    // project extent
    public FloatRectangle maxExtent = null;

    // start extent name (cannot be defined as index or vector
    // because at that moment project is not set up)
    public String startExtentName = null;

    // start theme name
    public String startTheme = null;

    // start layer name
    public String startLayer = null;


    // zoom limits
    public double zmin, zmax;

    // map background color
    public Color mapBackground;

    // additional attributes
    public boolean moveBeyondProject = false;

    // map keymap
    public boolean hasKeyMap = false;

    // key map colors
    public Color keyMapOutline;

    // unclipped area color
    public Color keyMapBackground;

    // key map theme
    public String keyMapTheme = "unnamed";


    /**
     * Project-level links; getWebLink falls back to linkMain when a layer defines none of its own.
     */
    public String linkSearch = null, linkInfo = null, linkMain = null;

    // dynamic map
    public boolean isDynamic = true, isDynamic_LayerVisible = true, isDynamic_RemoveOutOfExtent = true;

    public int iDynamic_OrderOfLayers = 0;
    public boolean isTimeMap = false;

    public boolean isDynamic_SearchAlways = true;
    public boolean isDynamic_AcceptAll = false;
    public String sDynamoAdd = "";

    public boolean forceSearchForDynamic = false;

    // dynamic layers
    public Vector dynamicLayers = null;


    // datasets passwords
    public Hashtable datasetPasswords = new Hashtable();
    public String defaultPassword = null;

    // layer renderers grouped by level
    public Vector renderers = new Vector();

    // number of dynamic renderer groups
    public int rendererDynamicCount = 0;


    // delay of animation frames in miliseconds
    public int animationDelay = 1000;


    /**
     * Uses the layer's own linkMain when set, else the project's; the last three arguments are
     * always passed as null.
     */
    public String getWebLink(Layer lyr, Record rec) {
        return lyr.getWebLink(lyr.linkMain != null ? lyr.linkMain : linkMain, rec, null, null, null);
    }

    // was project loaded some time ago?
    boolean isLoaded = false;
    boolean isCompactStorage = false;

    public boolean isTimeEnabled = false;
    public ExDate startDate;
    public ExDate endDate;

    /**
     * Rebuilds renderers from scratch on every call, so it can be rerun after layers or renderers
     * change.
     */
    public void sortRenderersByLevels() {
        // create hashtable with all levels, then move renderes
        Hashtable levels = new Hashtable();
        Vector dynamicRenderers = new Vector();

        // Renderers that share a level keep the order of their layers first, then their order
        // within each layer.
        int layerCount = getLayerCount();
        for (int i = 0; i < layerCount; i++) {
            Layer lyr = (Layer) layers.elementAt(i);
            Vector rends = lyr.renderers;
            int rendCount = rends.size();
            for (int j = 0; j < rendCount; j++) {
                Renderer rend = (Renderer) rends.elementAt(j);
                // Dynamic renderers skip level grouping and all go to one separate group.
                if (rend.isDynamic()) {
                    dynamicRenderers.addElement(rend);
                    continue;
                }
                Integer lvl = new Integer(rend.getLevel());
                Vector rnds = (Vector) levels.get(lvl);
                if (rnds == null) {
                    rnds = new Vector();
                    levels.put(lvl, rnds);
                }
                rnds.addElement(rend);
            }
        }

        // create sorted array
        Enumeration levelKeys = levels.keys();
        // Counts the distinct levels by walking the key enumeration, since the array below needs
        // its size first.
        int lvlCount = 0;
        while (levelKeys.hasMoreElements()) {
            levelKeys.nextElement();
            lvlCount++;
        }


        Integer[] lvls = new Integer[lvlCount];
        levelKeys = levels.keys();
        for (int i = 0; i < lvlCount; i++) {
            lvls[i] = (Integer) levelKeys.nextElement();
        }

        // Bubble sort into ascending order, repeated until a pass makes no swap; keys enumerated
        // as 5, 1, 3 end as 1, 3, 5, so lower levels come first in renderers.
        boolean ok = false;
        while (!ok) {
            ok = true;
            for (int i = 0; i < lvlCount - 1; i++) {
                if (lvls[i].intValue() > lvls[i + 1].intValue()) {
                    Integer t = lvls[i];
                    lvls[i] = lvls[i + 1];
                    lvls[i + 1] = t;
                    ok = false;
                }
            }
        }

        // copy renderers to levels
        int cnt = renderers.size();
        // Empties each previous group vector as well as the outer list, so any reference still
        // held to an old group sees no renderers.
        for (int i = 0; i < cnt; i++) {
            ((Vector) renderers.elementAt(i)).removeAllElements();
        }
        renderers.removeAllElements();

        for (int i = 0; i < lvlCount; i++) {
            renderers.addElement((Vector) levels.get(lvls[i]));
        }

        // The dynamic group, when present, is always the last element, and rendererDynamicCount
        // records it as one group.
        if (dynamicRenderers.size() > 0) {
            renderers.addElement(dynamicRenderers);
            rendererDynamicCount = 1;
        }
    }


    public Project() {
    }


    // query layer count
    public int getLayerCount() {
        // layers is null after kill, so this returns 0 instead of throwing.
        return layers == null ? 0 : layers.size();
    }


    // query layer by id
    public Layer getLayerById(String id) {
        int count = getLayerCount();

        for (int i = 0; i < count; i++) {
            Layer lyr = (Layer) layers.elementAt(i);
            // Exact, case-sensitive match; the first layer with that id wins, and a null id finds
            // nothing.
            if (lyr.id.equals(id)) {
                return lyr;
            }
        }

        return null;
    }


    // query layer by dataset id associated with layer
    public Layer getLayerByDsId(String datasetId) {
        // A null or blank dataset id returns null before scanning; otherwise the first exact match
        // is returned.
        if (Strings.isNullOrBlank(datasetId)) {
            return null;
        }

        int count = getLayerCount();

        for (int i = 0; i < count; i++) {
            Layer lyr = (Layer) layers.elementAt(i);
            if (lyr.datasetId.equals(datasetId)) {
                return lyr;
            }
        }

        return null;
    }


    // query layer by name

    public Layer getLayerByName(String name) {
        int count = getLayerCount();

        if (name != null) {
            for (int i = 0; i < count; i++) {
                Layer lyr = (Layer) layers.elementAt(i);
                // Case-insensitive match on the layer name; the first hit wins.
                if (name.equalsIgnoreCase(lyr.getName())) {
                    return lyr;
                }
            }
            return null;
        } else {
            return null;
        }
    }

    // query layer by index
    public Layer getLayerByIndex(int id) {
        // No bounds check: an index outside 0..getLayerCount()-1 makes Vector throw
        // ArrayIndexOutOfBoundsException.
        return (Layer) layers.elementAt(id);
    }

    // query radio group by name
    public RadioGroup getRadioGroupByName(String name) {
        if (name != null) {
            int count = radioGroups.size();

            for (int i = 0; i < count; i++) {
                RadioGroup rg = (RadioGroup) radioGroups.elementAt(i);
                // Case-insensitive, first match returned; a null name returns null.
                if (name.equalsIgnoreCase(rg.name)) {
                    return rg;
                }
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * Returns the parsed XML tree so callers can read more from it; the fields of this instance
     * are filled in place by the chosen parser.
     */
    public XmlElement load(InputStream is, LayerSetup layerSetup)
            throws Exception {

        XmlElement xml = null;
        xml = XmlUtils.parseStream(is, "");

        // check if old or new TMS
        if (xml != null && !xml.getNodeName().equalsIgnoreCase("project")) {
            // Both elements default to 2 when absent, which selects the older TMS parser.
            int nVersion = XmlUtils.getElInt("TMSVersion", xml, 2);
            int nFormat = XmlUtils.getElInt("TMSFormat", xml, 2);

            // Either element equal to 3 is enough to pick the TM3 parser.
            if (nVersion == 3 || nFormat == 3) {
                LoaderTM3.parseProject(this, xml, layerSetup);
            } else {
                LoaderTM.parseProject(this, xml, layerSetup);
            }
        } else {
            // Reached when the root is named project in any case, or when parsing gave null.
            Loader.parseProject(this, xml, layerSetup);
        }


        // Runs only after the parser has filled the layer list, so each layer receives the project
        // with all its layers in place.
        int count = getLayerCount();

        for (int i = 0; i < count; i++) {
            Layer lyr = getLayerByIndex(i);
            lyr.setDepend(this);
        }

        layerSetup.addStatusInfo(0, null, String.valueOf("end parse " + count));

        // Set last, so a parser exception leaves the project marked as not loaded.
        isLoaded = true;
        return xml;
    }

    /**
     * Afterwards layers, domains, themes and themesLayer are null, so the project must be loaded
     * again before use; getLayerCount then reports 0.
     */
    public void kill() {
        isLoaded = false;

        int count = layers.size();

        for (int i = 0; i < count; i++) {
            Layer lyr = getLayerByIndex(i);
            // Each layer is cleared with true here, while clearSameLayers passes false.
            lyr.clear(true);
        }


        renderers.removeAllElements();
        layers.removeAllElements();
        layers = null;

        domains = null;
        themes = null;
        themesLayer = null;
    }

    /**
     * Clears the given layer and every other layer with the same dataset id but a different layer
     * id.
     */
    void clearSameLayers(Layer lyr) {
        lyr.clear(false);

        // clear other layers that have same dataset id
        int layerCount = getLayerCount();
        for (int kk = 0; kk < layerCount; kk++) {
            Layer lyrD = getLayerByIndex(kk);
            if (lyrD.datasetId.equals(lyr.datasetId) && !lyrD.id.equals(lyr.id)) {
                lyrD.clear(false);
            }
        }
    }

    /**
     * inits same layers (vector or raster' case). Also copy loaded info to other lyrs;
     *
     * @param lyr      layer wich was loaded sucessfully
     * @param lyrSetup inits layer setup
     */
    public void setSameLayers(Layer lyr, LayerSetup lyrSetup) {
        //first check if vector
        if (lyr instanceof LayerVector) {
            //copy settings to other layers that have same dataset id
            int layerCount = getLayerCount();
            // The type of the loaded layer picks the branch; each other layer with the same
            // dataset id is cast to that same type.
            for (int kk = 0; kk < layerCount; kk++) {
                Layer lyrD = getLayerByIndex(kk);
                if (lyrD.datasetId.equals(lyr.datasetId) && !lyrD.id.equals(lyr.id)) {
                    LayerVector source = (LayerVector) lyr;
                    LayerVector target = (LayerVector) lyrD;
                    // pass thru metadata
                    target.objectType = source.objectType;
                    target.fi_description = source.fi_description;
                    target.fi_id = source.fi_id;
                    if (target.linkMain == null) {
                        target.linkMain = source.linkMain;
                    }
                    if (target.linkSearch == null) {
                        target.linkSearch = source.linkSearch;
                    }
                    if (target.linkInfo == null) {
                        target.linkInfo = source.linkInfo;
                    }
                    if (target.linkTips == null) {
                        target.linkTips = source.linkTips;
                    }

                    target.dateType = source.dateType;
                    target.f_dateLow = source.f_dateLow;
                    target.f_dateHigh = source.f_dateHigh;

                    // Zoomify targets also take the source's geographic and image sizes, tile size
                    // and level count.
                    if (lyr instanceof LayerZoomify) {


                        LayerZoomify sourceZoomify = (LayerZoomify) source;
                        ((LayerZoomify) target).setDimensions(sourceZoomify.geoWidth, sourceZoomify.geoHeight,
                                sourceZoomify.imageWidth, sourceZoomify.imageHeight, sourceZoomify.tileSize, sourceZoomify.levelCount);

                    }

                    // A failing layer is marked as failed and reported, and the loop goes on with
                    // the remaining layers.
                    try {
                        lyrD.prepareLayer();
                    } catch (Exception e) {
                        lyrD.metadata.loadFailed = true;
                        lyrSetup.addStatusInfo(0, lyrD, e.getMessage());
                    }
                }
            }
            return;
        }


        //then check if raster
        if (lyr instanceof LayerRaster) {
            //copy settings to other layers that have same dataset id
            int layerCount = getLayerCount();
            for (int kk = 0; kk < layerCount; kk++) {
                Layer lyrD = getLayerByIndex(kk);
                if (lyrD.datasetId.equals(lyr.datasetId) && !lyrD.id.equals(lyr.id)) {
                    LayerRaster source = (LayerRaster) lyr;
                    LayerRaster target = (LayerRaster) lyrD;

                    // Layers at a resolution level above 0 on either side are left out of the copy
                    // entirely.
                    if ((source.resolutionLevel > 0 || target.resolutionLevel > 0)) {
                        continue;
                    }

                    if (target.linkMain == null) {
                        target.linkMain = source.linkMain;
                    }
                    if (target.linkSearch == null) {
                        target.linkSearch = source.linkSearch;
                    }
                    if (target.linkTips == null) {
                        target.linkTips = source.linkTips;
                    }

                    // An image source is preferred; only without one is the decoded image passed
                    // on as a raster.
                    if (source.getImageSrc() != null) {
                        target.setImage(source.getImageSrc());
                    } else {
                        target.setRaster(source.getImage());
                    }

                    // The target is prepared when the source data is not on the server, or when
                    // the target has not been prepared yet.
                    if (!source.isDataOnServer || target.notPrepared) {
                        // init layer
                        try {
                            lyrD.prepareLayer();
                        } catch (Exception e) {
                            lyrD.metadata.loadFailed = true;
                            lyrSetup.addStatusInfo(0, lyrD, e.getMessage());
                        }
                    }
                    // The extent is copied even when preparation was skipped or failed.
                    target.layerExtent = source.layerExtent;
                }
            }
            return;
        }
    }


    /**
     * save to raw file. do not use xml when only project is needed
     * <p/>
     * param fileName  project file name
     */
    public void saveToRawFile(String fileName) {
        // Errors are printed, not thrown, so a caller cannot tell whether the file was written.
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(fileName);
            GZIPOutputStream zip = new GZIPOutputStream(out);
            ObjectOutputStream objOut = new ObjectOutputStream(zip);
            objOut.writeObject(this);
            // Closing the object stream finishes the GZIP trailer and closes the chain; the
            // finally block closes the file stream again in case the chain was never built.
            objOut.close();
            zip.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Expects exactly the GZIP-wrapped serialized Project written by saveToRawFile; any other
     * object type fails with ClassCastException.
     */
    public static Project loadFromRawFile(InputStream input) throws IOException, ClassNotFoundException {
        GZIPInputStream zip = new GZIPInputStream(input);
        try {
            ObjectInputStream objInput = new ObjectInputStream(zip);
            return (Project) objInput.readObject();
        } finally {
            // Closing the GZIP stream also closes the caller's input, on success or failure.
            zip.close();
        }
    }

    protected boolean isAnimatedZoom = false;
}
