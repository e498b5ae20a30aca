/*
 * Loads a layer's content from the file named by its "url" connection property, choosing a reader
 * by url suffix or by a format value from metadata. loadComplete sends Zoomify layers to
 * loadZoomify, which builds one rectangular record per image tile, and reads all other data as
 * vector content. For a zip it buffers the matching dbf, mid, xml/tmm, shp, mif and csv/txt
 * entries in memory; otherwise it opens the main file and tries sibling .xml, .dbf or .mid files.
 * In both vector paths the order is fixed: metadata is loaded, resolveMetadata runs, and
 * resolveFields builds field definitions from the dbf before any shape reader receives that dbf.
 * The dbf field holds state for a single load only and is cleared in the finally block.
 */
package org.tellanor.data;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.tellanor.map.FieldDef;
import org.tellanor.map.Layer;
import org.tellanor.map.LayerVector;
import org.tellanor.map.LayerZoomify;
import org.tellanor.map.MapUtils;
import org.tellanor.map.Meta;
import org.tellanor.map.Record;
import org.tellanor.map.Shape;
import org.tellanor.map.StreamCounter;
import org.tellanor.util.AlovMapException;
import org.tellanor.util.Strings;
import org.tellanor.util.XmlElement;
import org.tellanor.util.XmlUtils;

/*
 * Data provider that loads files
 *
 */
public class DataProviderFile extends DataProvider {

    // dBase table of the file being loaded
    transient Dbf dbf = null;

    /**
     * Passed unchanged to both Shp.loadFromStream calls in loadComplete.
     */
    public boolean fixHoles = true;

// Creates new DataProviderFile
    public DataProviderFile(Layer l) {
        super(l);
    }

    /**
     * Fills zb completely, looping because one read may return fewer bytes than requested; k is
     * the write offset and zbl the bytes still missing, and a negative read before zb is full
     * raises EOFException.
     */
    private static void readZip(byte[] zb, ZipInputStream zis) throws IOException {
        int b, k = 0, zbl = zb.length;
        while (zbl > 0) {
            b = zis.read(zb, k, zbl);
            if (b < 0) {
                throw new EOFException();
            }
            k += b;
            zbl -= b;
        }
    }

    /**
     * Copies the rest of the current zip entry into a new array in 8 KB chunks; -1 marks the end
     * of this entry, so the next getNextEntry call continues with the following entry.
     */
    private static byte[] readEntry(ZipInputStream zis) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = zis.read(buf, 0, buf.length)) != -1) {
            bos.write(buf, 0, n);
        }
        return bos.toByteArray();
    }

    /**
     * Loads the layer data from the file given by the "url" connection property.
     * Supported are zip archives, shapefiles (shp with dbf), MIF/MID, dBase and CSV/TXT files,
     * with metadata read from an accompanying xml file.
     * Zoomify layers are loaded from ImageProperties.xml.
     *
     * returns empty string
     */
    public String loadComplete() throws AlovMapException {
        // Any Error thrown below is caught at the end of the method, where the layer is cleared.
        try {
            // get the URL for the file
            String url = (layer.connectionData != null) ? layer.connectionData.getProperty("url") : null;
            // Without a url there is nothing to open, so code 105 is raised with the layer name.
            if (null == url) throw new AlovMapException(105, layer.getName());
            String urlAux = null;

            // A Zoomify layer whose url ends in .dbf goes through the ordinary file path instead.
            if ((layer instanceof LayerZoomify) && !(Strings.checkSuffix(url, ".dbf"))) {
                if (layer.metadata.isNotLoaded) {
                    // When metadata is still missing it is read from the url with an .xml suffix,
                    // and the tile description is then expected as ImageProperties.xml in the same
                    // directory.
                    urlAux = Strings.changeSuffix(url, ".xml");
                    try {
                        layer.metadata.loadMetadata(openURL(urlAux));
                    } catch (AlovMapException ex) {
                        // Loader errors keep their code; any other failure becomes code 314 naming
                        // the xml file.
                        throw new AlovMapException(ex.getCode(), ex.getMessage());
                    } catch (Exception ex) {
                        throw new AlovMapException(314, "Can't load file " + urlAux);
                    }
                    url = Strings.getAbsPath(Strings.extractDir(urlAux), "ImageProperties.xml");
                }
                // If metadata was already loaded the url is not rewritten, so it must itself name
                // ImageProperties.xml.
                if (url.endsWith("ImageProperties.xml")) {
                    loadZoomify(url);
                    return "";
                } else {
                    throw new AlovMapException(314, "Can't load Zoomify file " + url);
                }
            } else {

                InputStream is = null;
                String formatUpper = null; // metadata format

                // Zip entries are buffered here; each stays null unless a matching entry is found.
                byte[] xmlData = null,
                        dbfData = null,
                        midData = null,
                        shpData = null,
                        mifData = null,
                        csvData = null;

                InputStream dbfStream = null;
                StreamCounter midStream = null;
                ByteArrayInputStream ais = null;
                BufferedInputStream bis = null;
                try {

                    try {
                        if (url.startsWith("file:/")) {
                        }
                        is = openURL(url);
                    } catch (Exception ex) {
                        is = null;
                        throw new AlovMapException(308, "Can't load file " + url);
                    } // could not open as-is
                    if (is != null) {
                        try {
                            Meta md = layer.metadata;
                            String encoding = null;

                            if (Strings.checkSuffix(url, ".zip")) {
                                ZipInputStream zis = new ZipInputStream(is);
                                ZipEntry ze;
                                loop:
                                while (null != (ze = zis.getNextEntry())) {
                                    String name = ze.getName();
                                    if ((null == dbfData) && Strings.checkSuffix(name, ".dbf")) {
                                        dbfData = readEntry(zis);
                                    } else if ((null == midData) && Strings.checkSuffix(name, ".mid")) {
                                        midData = readEntry(zis);
                                    } else if ((null == xmlData) && (Strings.checkSuffix(name, ".xml") || Strings.checkSuffix(name, ".tmm"))) {
                                        xmlData = readEntry(zis);
                                    } else if (!((null != shpData) || (null != mifData))) {
                                        if (Strings.checkSuffix(name, ".shp")) {
                                            shpData = readEntry(zis);
                                        } else if (Strings.checkSuffix(name, ".mif")) {
                                            mifData = readEntry(zis);
                                        } else if ((Strings.checkSuffix(name, ".csv") || Strings.checkSuffix(name, ".txt"))) {
                                            csvData = readEntry(zis);
                                        }
                                    }
                                    // end while - if filled target array
                                    if (
                                            ((null != shpData) || (null != mifData)) && (null != dbfData) ||
                                            ((null != mifData) && (null != midData))
                                            ) {
                                        // Scanning stops early only once a complete set is
                                        // buffered (shp or mif with dbf, or mif with mid) and an
                                        // xml entry is present as well; otherwise the whole
                                        // archive is read.
                                        if (null != xmlData) {
                                            break loop;
                                        }
                                    }
                                } // end loop while zipped file
                                zis.close();
                                // at this moment, the needed entries are read into memory
                                if (
                                        (null != xmlData) &&
                                        md.isNotLoaded
                                        ) {
                                    // Metadata from the archive is used only if none was loaded
                                    // before; failures other than AlovMapException are ignored so
                                    // the data can still load.
                                    ais = new ByteArrayInputStream(xmlData);
                                    try {
                                        md.loadMetadata(ais);
                                    } catch (AlovMapException ex) {
                                        throw new AlovMapException(ex.getCode(), ex.getMessage());
                                    } catch (Exception ex) {
                                    } // do not break on metadata error
                                    ais.close();
                                    ais = null;
                                }
                                // now we have metadata before reading Dbf and Shp files
                                ((LayerVector) layer).resolveMetadata();

                                // The same metadata value is passed as the text encoding to both
                                // the Dbf and Csv readers.
                                String enc = md.getStr(305);

                                if (null != dbfData) {
                                    // reading fields from dbf
                                    ais = new ByteArrayInputStream(dbfData);
                                    dbf = new Dbf(ais, enc);
                                    ais.close();
                                    ais = null;
                                    // Field definitions must exist before Shp or Mif fill records,
                                    // because those readers receive this dbf.
                                    resolveFields();
                                }

                                // Only one content source is loaded, in the priority shp, mif, dbf
                                // alone, then csv; for example, if a.csv comes before b.shp in the
                                // archive, both are buffered but only the shp is loaded.
                                if (null != shpData) {
                                    ais = new ByteArrayInputStream(shpData);
                                    Shp.loadFromStream(ais, dbf, (LayerVector) layer, fixHoles);
                                    ais.close();
                                    ais = null;
                                } else if (null != mifData) {
                                    // MIF reading depends on a loader that may be absent; without
                                    // it code 111 is raised.
                                    if (!MapUtils.isMIF_Enabled()) {
                                        throw new AlovMapException(111, "MIF loader is not found.");
                                    }
                                    ais = new ByteArrayInputStream(mifData);
                                    // Attributes come from the dbf when one was read, otherwise
                                    // from the mid entry; with neither, the mif stream is opened
                                    // but no reader is called.
                                    if (dbf != null) {
                                        Mif.loadFromStream(ais, null, dbf, (LayerVector) layer);
                                    } else if (null != midData) {
                                        ByteArrayInputStream ais2 = new ByteArrayInputStream(midData);
                                        Mif.loadFromStream(ais, ais2, null, (LayerVector) layer);
                                        ais2.close();
                                        ais2 = null;
                                    }
                                    ais.close();
                                    ais = null;
                                } else if (dbf != null) {
                                    // attribute data without shapes
                                    dbf.loadToLayer((LayerVector) layer);
                                } else if (null != csvData) {
                                    ais = new ByteArrayInputStream(csvData);
                                    Csv.loadFromStream(ais, (LayerVector) layer, enc);
                                    ais.close();
                                    ais = null;
                                }
                            } //// if ZIP file
                            else { // do not ZIP
                                //// try loading metadata for the file
                                if (layer.metadata.isNotLoaded) {
                                    // Outside a zip the metadata is looked for at the url with its
                                    // suffix changed to .xml, and failing to open it is tolerated.
                                    urlAux = Strings.changeSuffix(url, ".xml");
                                    try {
                                        md.loadMetadata(openURL(urlAux));
                                    } catch (AlovMapException ex) {
                                        throw new AlovMapException(ex.getCode(), ex.getMessage());
                                    } catch (Exception ex) {
                                    }
                                    // do not break on metadata error
                                    formatUpper = md.getStr(34);
                                }
                                // now we have metadata before reading Dbf and Shp files
                                ((LayerVector) layer).resolveMetadata();

                                encoding = md.getStr(305);

                                if
                                        ("gml".equalsIgnoreCase(formatUpper)
                                        ||
                                        Strings.checkSuffix(url, ".gml")
                                        ) {

                                    // GML, identified by format or by suffix, is refused with code
                                    // 310.
                                    throw new AlovMapException(310, "GML is not supported in this version.");

                                } else if
                                        ("txt".equalsIgnoreCase(formatUpper)
                                        ||
                                        "csv".equalsIgnoreCase(formatUpper)
                                        ||
                                        Strings.checkSuffix(url, ".txt")
                                        ||
                                        Strings.checkSuffix(url, ".csv")
                                        ) {
                                    // Text data is read straight from the main stream, and no dbf
                                    // is looked for.
                                    Csv.loadFromStream(is, (LayerVector) layer, encoding);
                                } else {
                                    // For every other format a sibling .dbf is tried first;
                                    // failing to open it is fatal only for shapefiles.
                                    String urlDbf = Strings.changeSuffix(url, ".dbf");
                                    // dbf file
                                    boolean loadedDbf = true;
                                    try {
                                        dbfStream = openURL(urlDbf);
                                    } catch (Exception ex) {
                                        loadedDbf = false;
                                        if ("shapefile".equalsIgnoreCase(formatUpper)
                                                || Strings.checkSuffix(url, ".shp")
                                                ) {
                                            throw new AlovMapException(308, "Can't load file " + urlDbf);
                                        }
                                    }
                                    // try MID file only if the dbf file could not be opened
                                    if (!loadedDbf && ("mifmid".equalsIgnoreCase(formatUpper)
                                            || Strings.checkSuffix(url, ".mif"))) {
                                        // A .mid file is tried only for MIF data whose dbf could
                                        // not be opened; if that also fails, the error names both
                                        // files.
                                        String urlMid = Strings.changeSuffix(url, ".mid");
                                        try {
                                            midStream = openURL(urlMid);
                                        } catch (Exception ex2) {
                                            throw new AlovMapException(308, "Can't load file " + urlDbf + " or " + urlMid);
                                        }
                                    }
                                    // now we have metadata before reading Dbf and Shp files
                                    if (null != dbfStream && loadedDbf) {
                                        dbf = new Dbf(dbfStream, encoding, true);
                                        // As in the zip path, fields are built before the geometry
                                        // reader runs.
                                        resolveFields();
                                    }
                                    // Each branch accepts either the metadata format or the url
                                    // suffix; for example, a url ending in .dat with format
                                    // shapefile is read by Shp.
                                    if ("shapefile".equalsIgnoreCase(formatUpper)
                                            || Strings.checkSuffix(url, ".shp")) {
                                        Shp.loadFromStream(is, dbf, (LayerVector) layer, fixHoles);
                                    } else if ("mifmid".equalsIgnoreCase(formatUpper)
                                            || Strings.checkSuffix(url, ".mif")) {
                                        if (loadedDbf) {
                                            Mif.loadFromStream(is, null, dbf, (LayerVector) layer);
                                        } else if (midStream != null) {
                                            Mif.loadFromStream(is, midStream, null, (LayerVector) layer);
                                        }
                                    } else if ("dbase".equalsIgnoreCase(formatUpper)
                                            || Strings.checkSuffix(url, ".dbf")) {
                                        // dBase alone yields records with attributes but no
                                        // shapes.
                                        dbf.loadToLayer((LayerVector) layer);
                                    } else {
                                        // No reader matched the format or suffix, so code 110 is
                                        // raised with the url.
                                        throw new AlovMapException(110, url);
                                    }
                                }
                            } /// single file
                            // The main stream is closed and nulled here so that the finally block
                            // does not close it a second time.
                            try {
                                is.close();
                            } catch (Exception ex) {
                            }
                            is = null;
                        } catch (IOException ex) {
                            // I/O failures while reading become code 309 for the url.
                            ex.printStackTrace();
                            throw new AlovMapException(309, "Can't load file " + url);
                        }
                    } // if single is != null
                    // set completeness on success
                    layer.setLoadComplete(true);
                } finally {
                    // Cleanup runs on both success and failure: the dbf is cleared and dropped so
                    // it does not outlive this load, and every stream still open is closed, with
                    // close errors ignored.
                    formatUpper = null;
                    xmlData = null;
                    dbfData = null;
                    midData = null;
                    shpData = null;
                    mifData = null;
                    csvData = null;

                    if (dbf != null) {
                        dbf.clear();
                    }
                    dbf = null;

                    xmlData = null;
                    dbfData = null;
                    midData = null;
                    shpData = null;
                    mifData = null;
                    csvData = null;
                    urlAux = null;
                    if (dbfStream != null) {
                        try {
                            dbfStream.close();
                        } catch (IOException ex) {
                        }
                        dbfStream = null;
                    }
                    if (bis != null) {
                        try {
                            bis.close();
                        } catch (IOException ex) {
                        }
                        bis = null;
                    }
                    if (ais != null) {
                        try {
                            ais.close();
                        } catch (IOException ex) {
                        }
                        ais = null;
                    }
                    if (midStream != null) {
                        try {
                            midStream.close();
                        } catch (IOException ex) {
                        }
                        midStream = null;
                    }
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException ex) {
                        }
                        is = null;
                    }
                }
            }
        }
        catch (Error error) {
            // The partly filled layer is cleared; an OutOfMemoryError is then turned into code
            // 313.
            layer.clear(false);
            if (error instanceof OutOfMemoryError) {
                throw new AlovMapException(313, "Not enough memory");
            }
        }
        // The returned value is the empty string on every path that reaches a return.
        return "";
    } // load complete


    /**
     * Construct the layer description from XML file
     */
    public String loadZoomify(String url) throws AlovMapException {
        InputStream is = null;
        XmlElement zoomInfo = null;
        // Minus one marks attributes not yet read; done becomes true only after every attribute
        // has parsed.
        int numImgs = -1, numTiles = -1;
        double width = -1, height = -1, tileSize = -1;
        boolean grouped = true;
        String format = ".jpg";
        boolean done = false;
        double minX = 0, minY = 0;
        double maxX = 0, maxY = 0;
        double pixelX = 0, pixelY = 0;
        try {
            is = openURL(url);
            zoomInfo = XmlUtils.parseStream(is, null);
            is.close();
            if (zoomInfo != null) {
                // read global data
                numImgs = Integer.parseInt(zoomInfo.getAttributeValue("NUMIMAGES"));
                numTiles = Integer.parseInt(zoomInfo.getAttributeValue("NUMTILES"));
                width = Integer.parseInt(zoomInfo.getAttributeValue("WIDTH"));
                height = Integer.parseInt(zoomInfo.getAttributeValue("HEIGHT"));
                tileSize = Integer.parseInt(zoomInfo.getAttributeValue("TILESIZE"));
                format = zoomInfo.getAttributeValue("FORMAT");
                // Tiles sit in numbered TileGroup folders unless GROUPED is "no".
                grouped = !"no".equalsIgnoreCase(zoomInfo.getAttributeValue("GROUPED"));
                done = true;
            }
        } catch (Exception ex) {
            // A missing file, bad XML or a non-numeric attribute all end in code 308.
            throw new AlovMapException(308, "Can't load file " + url);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                }
            }
        }
        // When parsing produced no root element, loading stops and null is returned without
        // touching the layer.
        if (!done) {
            return null;
        }
        if (Strings.isNullOrBlank(format)) {
            format = ".jpg";
        }
        // setup coordinates
        try {
            // The extent is derived first from four metadata values: minX is data0 less half of
            // data2, maxY is data1 plus half of data3 (data3 negated), and pixelX, pixelY span the
            // whole image; for example, data0 100, data2 0.5 and width 1000 give minX 99.75,
            // pixelX 500 and maxX 599.75.
            double data0 = Double.valueOf(layer.metadata.getVal(142)).doubleValue();
            double data1 = Double.valueOf(layer.metadata.getVal(143)).doubleValue();
            double data2 = Double.valueOf(layer.metadata.getVal(144)).doubleValue();
            double data3 = -Double.valueOf(layer.metadata.getVal(145)).doubleValue();
            minX = data0 - data2 / 2.0;
            maxY = data1 + data3 / 2.0;
            pixelX = data2 * width;
            pixelY = data3 * height;
            maxX = minX + pixelX;
            minY = maxY - pixelY;
        } catch (Exception e) {
            // setup world extent and pixel size
            minX = layer.metadata.getDouble(4);
            maxX = layer.metadata.getDouble(5);
            minY = layer.metadata.getDouble(6);
            maxY = layer.metadata.getDouble(7);
            // If any of those values is missing or unparsable, the extent is taken directly from
            // four other metadata values, and pixelX, pixelY become its width and height.
            pixelX = maxX - minX;
            pixelY = maxY - minY;
        }
        // A zero extent would give zero-size tiles, so it is rejected with code 301.
        if (pixelX == 0) {
            throw new AlovMapException(301, "X pixel size is zero");
        }
        if (pixelY == 0) {
            throw new AlovMapException(301, "Y pixel size is zero");
        }
        // levels counts the doublings of the tile size needed to cover the whole image; for
        // example, TILESIZE 256 on a 1000x600 image steps 256, 512, 1024, giving 3 levels.
        double minSize = tileSize; // initial tile size
        int levels = 1;
        while ((minSize < width) || (minSize < height)) {
            minSize *= 2;
            levels++;
        }
        int nextGroup = 0,
                countInGroup = 0, // tiles in the current group
                idRec = 0,
                levCount = 0;
        // Tile URLs are built against the directory that holds ImageProperties.xml.
        String base = Strings.extractDir(url) + (grouped ? "TileGroup" : "");
        // initial preparations
        FieldDef
                f0 = new FieldDef(),
                f1 = new FieldDef();
        f0.index = 0;
        f0.name = "level";
        f0.type = 4;
        f1.index = 1;
        f1.name = "image";
        f1.type = 12;

        // Each tile record has two fields: the level number and the image URL.
        layer.dataStorage.initFields(2);
        layer.dataStorage.assignFields(new FieldDef[]{f0, f1});
        layer.dataStorage.setObjectType(3);
        // scan zoom ranges and add records
        layer.dataStorage.openDataStorageSave(true);
        try {
            for (int li = 0; li < levels; li++) {
                // The loop starts at the coarsest level, where minSize covers the image, and
                // halves it at each step; in the example, level 0 has 1x1 tiles, level 1 has 2x2,
                // and level 2 has 4x3 (the ceilings of 1000/256 and 600/256).
                int cols = (int) (Math.ceil(width / minSize) + 0.01);
                int rows = (int) (Math.ceil(height / minSize) + 0.01);
                // xStep is one tile's width in map units, the full width scaled by minSize/width;
                // for example, 500*256/1000 = 128.
                double xStep = pixelX * (minSize / width); // tile size in map units at this level
                double yStep = pixelY * (minSize / height);
                double top = maxY;
                for (int i = 0; i < rows; i++) {
                    double tileHeight = yStep;
                    // Tiles run from the top edge downward and from the left edge rightward, and
                    // the last row and column are shortened so that outlines stay inside the
                    // extent.
                    if (top - tileHeight < minY) { // crop last row
                        tileHeight = top - minY;
                    }
                    double left = minX;
                    for (int j = 0; j < cols; j++) {
                        double tileWidth = xStep;
                        if (left + tileWidth > maxX) { // crop last column
                            tileWidth = maxX - left;
                        }
                        // add a record with the tile outline
                        Record record = layer.newRecord(idRec);
                        // The outline is a four-point ring: top-left, top-right, bottom-right,
                        // bottom-left.
                        Shape shape = record.newShape(4);
                        shape.xCoords = new double[4];
                        shape.yCoords = new double[4];
                        shape.xCoords[0] = left;
                        shape.xCoords[1] = left + tileWidth;
                        shape.xCoords[2] = left + tileWidth;
                        shape.xCoords[3] = left;
                        shape.yCoords[0] = top;
                        shape.yCoords[1] = top;
                        shape.yCoords[2] = top - tileHeight;
                        shape.yCoords[3] = top - tileHeight;
                        String dir = base;
                        if (grouped) {
                            dir += nextGroup;
                        }
                        // image file URL corresponding to row, column and zoom level
                        String urlImage = dir + "/" + li + "-" + j + "-" + i + format;
                        Object[] val = new Object[]{new Integer(li), urlImage};
                        record.setFieldValues(val);
                        idRec++;
                        layer.addRecord(record);
                        countInGroup++;
                        // The group number advances after every 256 tiles, counted across all
                        // levels in loop order, so tiles 0-255 go to TileGroup0 and 256-511 to
                        // TileGroup1.
                        if ((countInGroup > 255) && grouped) {
                            countInGroup = 0;
                            nextGroup++;
                        }
                        left += xStep;
                    }
                    top -= yStep;
                }
                levCount++;
                minSize /= 2.0;
            }
        } catch (Exception ex) {
            // A failure while building records is printed, the tiles already added are kept, and
            // the storage is still closed.
            ex.printStackTrace();
        } finally {
            layer.dataStorage.closeDataStorageSave();
        }
        ((LayerZoomify) layer).setDimensions(pixelX, pixelY, width, height, tileSize, levCount);
        layer.dataStorage.setObjectType(3);
        layer.setLoadComplete(true);
        // The metadata is marked as loaded so later loads do not try to read it again.
        layer.metadata.isNotLoaded = false;
        layer.metadata.loadFailed = false;
        layer.prepareLayer();
        layer.setLoadComplete(true);

        return null;
    }

    // initialize data store fields
    private void resolveGmlFields() {
        // When Gml.f_names is null, no field list is installed at all.
        if (Gml.f_names == null) {
            return; // since gml does not define the fields
        }
        int nf = Gml.f_names.length;
        String showUpper =
                layer.metadata.getVal(307, org.tellanor.map.MapUtils.language);
        if (!Strings.isNullOrBlank(showUpper)) {
            // The visible list is wrapped in commas so that a lookup such as ,AREA, matches only
            // whole entries; for example, NAME,AREA becomes ,NAME,AREA,.
            showUpper = ',' + showUpper.toUpperCase() + ',';
        }
        java.util.Vector fields = new java.util.Vector();
        for (int fi = 0; fi < nf; fi++) {
            // Blank names are skipped and index counts only kept fields, so indices stay
            // contiguous; every field gets type 12.
            if (Strings.isNullOrBlank(Gml.f_names[fi])) {
                continue;
            }
            FieldDef fd = new FieldDef();
            fd.type = 12;
            fd.index = fields.size();
            fd.name = Gml.f_names[fi];
            fd.label = layer.metadata.getFieldAlias(fd.name, org.tellanor.map.MapUtils.language);
            fd.visible = Strings.isNullOrBlank(showUpper)
                    || (showUpper.indexOf(',' + fd.name.toUpperCase() + ',') >= 0);
            fields.addElement(fd);
        }
        nf = fields.size();
        layer.dataStorage.initFields(nf);
        for (int fi = 0; fi < nf; fi++) {
            layer.setFieldDef(fi, (FieldDef) fields.elementAt(fi));
        }
        LayerVector vectorLayer = (LayerVector) layer;
        // The description and id columns are located by name only after the field list is
        // installed.
        vectorLayer.fi_description = vectorLayer.getFieldIndex(vectorLayer.f_description);
        vectorLayer.fi_id = vectorLayer.getFieldIndex(vectorLayer.f_id);
        if (vectorLayer.fi_id >= 0) {
            vectorLayer.f_id_istext = SQLConst.isText(vectorLayer.getFieldDef(vectorLayer.fi_id).type);
        }
        layer.prepareLayer();
    }

    // initialize data store fields
    private void resolveFields() {
        // With no dbf, nf is 0 and the layer receives an empty field list.
        int nf = dbf == null ? 0 : dbf.getNumFields();
        String showUpper =
                layer.metadata.getVal(307, org.tellanor.map.MapUtils.language);
        if (!Strings.isNullOrBlank(showUpper)) {
            showUpper = ',' + showUpper.toUpperCase() + ',';
        }
        String ediUpper =
                layer.metadata.getVal(312, org.tellanor.map.MapUtils.language);
        // Visibility defaults to every field when its list is blank, but a field is editable only
        // when it is named in this list.
        if (!Strings.isNullOrBlank(ediUpper)) {
            ediUpper = ',' + ediUpper.toUpperCase() + ',';
        }
        java.util.Vector fields = new java.util.Vector();
        for (int fi = 0; fi < nf; fi++) {
            int ftype;
            // dBase type letters map to numeric types, with L and D treated like C; unknown
            // letters map to 0, and a column is kept only if SQLConst.isAllowedType accepts its
            // type.
            switch (dbf.getFieldType(fi)) {
                case 'F':
                case 'N':
                    ftype = 8;
                    break;
                case 'I':
                    ftype = 4;
                    break;
                case 'C':
                case 'L':
                case 'D':
                    ftype = 1;
                    break;
                default:
                    ftype = 0;
            }
            if (SQLConst.isAllowedType(ftype)) {
                FieldDef fd = new FieldDef();
                fd.type = ftype;
                // index counts kept fields, so a dropped dbf column shifts later indices down, and
                // dbf positions can differ from layer positions.
                fd.index = fields.size();
                fd.name = dbf.getFieldName(fi).toString();
                fd.label = layer.metadata.getFieldAlias(fd.name, org.tellanor.map.MapUtils.language);
                fd.visible = Strings.isNullOrBlank(showUpper)
                        || (showUpper.indexOf(',' + fd.name.toUpperCase() + ',') >= 0);
                fd.editable = !Strings.isNullOrBlank(ediUpper) &&
                        (ediUpper.indexOf(',' + fd.name.toUpperCase() + ',') >= 0);
                // Length and decimals are copied from the dbf column fi, not from the new layer
                // index.
                fd.fieldlen = dbf.fielddef[fi].fieldlen;
                fd.fieldnumdec = dbf.fielddef[fi].fieldnumdec;
                fields.addElement(fd);
            }
        }
        nf = fields.size();
        layer.dataStorage.initFields(nf);
        for (int fi = 0; fi < nf; fi++) {
            layer.setFieldDef(fi, (FieldDef) fields.elementAt(fi));
        }
        LayerVector vectorLayer = (LayerVector) layer;
        vectorLayer.fi_description = vectorLayer.getFieldIndex(vectorLayer.f_description);
        vectorLayer.fi_id = vectorLayer.getFieldIndex(vectorLayer.f_id);
        if (vectorLayer.fi_id >= 0) {
            // f_id_istext records whether the id field's type counts as text.
            vectorLayer.f_id_istext = SQLConst.isText(vectorLayer.getFieldDef(vectorLayer.fi_id).type);
        }

        layer.prepareLayer();
    }

}
