/*
 * Loads a GML document into a vector layer. loadToLayer parses the XML, and parseGML finds the
 * element holding the featureMember children, turns each one into a Record and adds it while the
 * layer's storage is open for saving. For each feature, leaf child elements become attribute
 * fields, and the first geometry found is read into Shapes from its coordinates text. The extent
 * is kept in static fields: parseGML seeds global_rect from the boundedBy box or an empty
 * placeholder, readCoordinates widens it with every vertex, and loadToLayer stores it as the
 * layer's maximum extent.
 */
package org.tellanor.data;

import java.io.InputStream;
import java.util.StringTokenizer;
import java.util.Vector;

import org.tellanor.map.FloatRectangle;
import org.tellanor.map.LayerVector;
import org.tellanor.map.Record;
import org.tellanor.map.Shape;
import org.tellanor.util.AlovMapException;
import org.tellanor.util.Log;
import org.tellanor.util.Strings;
import org.tellanor.util.XmlElement;
import org.tellanor.util.XmlParser;
import org.tellanor.util.XmlUtils;

public class Gml {
    /**
     * Attribute names on a coordinates element: the decimal mark, the separator between x and y,
     * and the separator between points.
     */
    public static final String ATTR_GML_DECIMAL = "decimal";
    public static final String ATTR_GML_CS = "cs" ;
    public static final String ATTR_GML_TS = "ts" ;

    /**
     * Element names for the two box forms read by getGMLBox: a pair of coord elements with X and Y
     * children, or one coordinates element.
     */
    public static final String EL_GML_COORD = "coord";
    public static final String EL_GML_COORDS = "coordinates";
    public static final String EL_GML_X = "X";
    public static final String EL_GML_Y = "Y";

    /**
     * Running extent of the current load. While isNewRect is true, global_rect holds no real value
     * yet, and the next vertex replaces it instead of widening it.
     */
    private static FloatRectangle global_rect;
    private static boolean isNewRect = true;
    /**
     * Layer type set by parseFeature. It is reset to -1 per parse, and the last feature with a
     * geometry decides it.
     */
    public static int objectType = -1;
    /**
     * Field names of the most recently parsed feature. The array is sized by all child elements,
     * so slots after the leaf fields stay null.
     */
    public static String[] f_names;
    /**
     * Message of the last failure in loadToLayer, or null after a load that succeeded.
     */
    public static String err_message;

    /** GML taken into account tags. */
    private static final String FEATURE_MEMBER = "featureMember";

    /**  Kind of geometry - multipoint. */
    private static final String M_POINT = "MultiPoint";

    /** Kind of geometry - multiline. */
    private static final String M_LINE = "MultiLineString";

    /** Kind of geometry - multipolygon */
    private static final String M_POLYGON = "MultiPolygon";

    /** Kind of geometry - point. */
    private static final String _POINT = "Point";

    /** Kind of geometry - line. */
    private static final String _LINE = "LineString";

    /** Kind of geometry - polygon. */
    private static final String _POLYGON = "Polygon";

    /** Geometry constants. */
    private static final int GEOM_POINT = 1;
    /**
     * Internal geometry codes used by parseFeature and loadGeometry. They differ from the 1 to 3
     * layer type kept in objectType.
     */
    private static final int GEOM_MULTIPOINT = 2;
    private static final int GEOM_LINE = 3;
    private static final int GEOM_MULTILINE = 4;
    private static final int GEOM_POLYGON = 5;
    private static final int GEOM_MULTIPOLYGON = 6;

    /**
     * Holds the featureMember element that parseGML's loop is processing.
     */
    private static XmlElement child = null;

    /** Load GML file to layer.
     * @param in Input stream.
     * @param layer Vector layer.
     */
    public static void loadToLayer(InputStream in, LayerVector layer) throws Exception{
        try {
            // Cleared first so that a message from an earlier load is not seen after this one
            // succeeds.
            err_message = null;
            XmlElement root = XmlParser.parseXml(in);
            parseGML(root, layer);
            // objectType is whatever the last feature with a geometry set, or -1 if no feature had
            // one.
            layer.dataStorage.setObjectType(objectType);
            // parseGML passes its exceptions on, so an empty storage here means a file without
            // features.
            if (layer.dataStorage.size() == 0) {
                throw new AlovMapException(310, "Invalid file format. File must contain at least one feature");
            }
            // By now readCoordinates has widened global_rect with every vertex read during
            // parseGML.
            layer.metadata.maxExtent = global_rect;
        }
        catch(Exception e) {
            // Every failure, the 310 one included, is rethrown as a plain Exception carrying only
            // the message, which also stays readable in err_message.
            err_message = e.getMessage();
            throw new Exception(err_message);
        }
    }

    /** Parse GML document.
     * @param el XML Element.
     */
    public static void parseGML(XmlElement el, LayerVector layer) throws Exception{
        // Storage is opened before anything else so that the finally block closes it on the early
        // return and on failure as well.
        layer.dataStorage.openDataStorageSave(true);
        try {
            // Only a boundedBy found by getFirstElementByName with a box child counts. Its
            // rectangle is then widened by the vertices, not replaced.
            XmlElement box = el.getFirstElementByName("boundedBy");
            if (box != null) box = box.getFirstElementByName("box");
            if (box != null){
                global_rect = getGMLBox(box);
                isNewRect = false;
            }
            else {
                // Placeholder rectangle. With isNewRect true, the first vertex read overwrites all
                // four sides, so a file without a box gets exactly the extent of its data.
                global_rect = new FloatRectangle(0d, 0d, 0d, 0d);
                isNewRect = true;
            }
            // Returns the element whose direct children include a featureMember, at any depth, so
            // wrapper elements around the collection are accepted.
            XmlElement collection = findParentElement(el, FEATURE_MEMBER);
            // With no featureMember anywhere, nothing is added, and loadToLayer then fails on the
            // empty storage.
            if(collection == null) return;
            Vector children = collection.getChildren();
            int count = children.size();
            // Reset per document so that a type from an earlier load cannot carry into this one.
            objectType = -1;
            for(int i = 0; i < count; i++) {
                child = (XmlElement)children.elementAt(i);
                // Names are matched by suffix, so namespace-prefixed tags such as
                // gml:featureMember match too. Other siblings are skipped.
                if (child.getNodeName().endsWith(FEATURE_MEMBER)) {
                    Record rec = parseFeature(child);
                    // Features without a readable geometry come back as null and are dropped.
                    if(rec != null) layer.addRecord(rec);
                }
            }
        }
        catch (Exception e) {
            // Parsing stops at the first failure, which is passed on to the caller.
            if(Log.debugLevel>1)
                e.printStackTrace();
            throw e;
        }
        finally {
            layer.dataStorage.closeDataStorageSave();
        }
    }

    /**
     * Find parent element.
     * @param root Parent element.
     * @param suffix tag name suffix.
     * @return node found node.
     */
    private static XmlElement findParentElement(XmlElement root, String suffix) {
        Vector children = root.getChildren();
        // A leaf element ends this branch of the search.
        if (children == null) return null;
        int count = children.size();

        /* Look for feature member */
        for(int i = 0; i < count; i++) {
            XmlElement child = (XmlElement)children.elementAt(i);
            if (child.getNodeName().endsWith(suffix)) {
                return root;
            }
        }

        /* Drill down if member not found */
        for(int i = 0; i < count; i++) {
            XmlElement child = (XmlElement)children.elementAt(i);
            XmlElement result = findParentElement(child, suffix);
            if(result != null) return result;
        }

        return null;
    }

    /**
     * Parse one GML Feature.
     * @param el Feature element.
     * @return Record, representation of feature or <code>null</code>.
     */
    public static Record parseFeature(XmlElement el) {
        Vector children = el.getChildren();
        int count = children == null? 0: children.size();
        // A feature member must wrap exactly one feature element; any other count yields null.
        if (count != 1) return null;
        el = (XmlElement)children.elementAt(0); // Looking for feature's fields.
        int fieldCount = 0;
        children = el.getChildren();
        count = children.size();
        String[] fieldNames = new String[count]; // Allocate as planned.
        Object[] fieldValues = new Object[count];
        for(int i = 0; i < count; i++) {
            XmlElement child = (XmlElement)children.elementAt(i);
            Vector grandChildren = child.getChildren();
            // Only leaf children become fields; children with nested elements, such as the
            // geometry, are left for the lookup below. For example, children name, pop and
            // location with a Point inside give fieldCount 2.
            if(grandChildren == null || grandChildren.size() <= 0) {
                String value = child.value;
                String nme = child.getNodeName();
                fieldNames[fieldCount] = nme;
                fieldValues[fieldCount] = child.value;
                fieldCount++;
            }
        }
        f_names = fieldNames;
        // Trimmed copy, so the record holds only the leaf values in document order.
        Object[] recordFieldValues = new Object[fieldCount];
        if(fieldCount > 0) System.arraycopy(fieldValues, 0, recordFieldValues, 0, fieldCount);

        /* Lookup geometry in descending types order */
        XmlElement geometry = null;
        int geomType = -1;
        // Multi types are tried before their single forms because matching is by suffix. Point
        // also ends MultiPoint, LineString ends MultiLineString and Polygon ends MultiPolygon.
        // Points are also tried before lines and lines before polygons, so a feature holding a
        // Point and a Polygon is read as a point.
        if(geometry == null) {
            geometry = findElement(el, M_POINT);
            geomType = GEOM_MULTIPOINT;
        }
        if(geometry == null) {
            geometry = findElement(el, _POINT);
            geomType = GEOM_POINT;
        }
        if(geometry == null) {
            geometry = findElement(el, M_LINE);
            geomType = GEOM_MULTILINE;
        }
        if(geometry == null) {
            geometry = findElement(el, _LINE);
            geomType = GEOM_LINE;
        }
        if(geometry == null) {
            geometry = findElement(el, M_POLYGON);
            geomType = GEOM_MULTIPOLYGON;
        }
        if(geometry == null) {
            geometry = findElement(el, _POLYGON);
            geomType = GEOM_POLYGON;
        }
        Record record = null;
        if(geometry != null) {
            // A geometry with no coordinates gives a null record, but objectType is still set from
            // geomType below.
            record = loadGeometry(geometry, geomType);
            if(record != null) record.setFieldValues(recordFieldValues);
            // Layer object type: 1 - point, 2 - line, 3 - region
            switch (geomType) {
                case GEOM_MULTIPOINT:
                case GEOM_POINT:
                    objectType = 1;
                    break;
                case GEOM_LINE:
                case GEOM_MULTILINE:
                    objectType = 2;
                    break;
                case GEOM_POLYGON:
                case GEOM_MULTIPOLYGON:
                    objectType = 3;
                    break;
            }
        }
        return record;
    }

    /**
     * Each coordinates element anywhere below the multi geometry becomes its own shape, in
     * document order. A MultiPolygon with two single-ring polygons therefore gives two shapes.
     */
    private static void loadGeometryCollection(XmlElement el, int geomType, Vector shapes) {
        Vector coords = findAllElements(el, EL_GML_COORDS);
        int count = coords.size();
        for(int i = 0; i < count; i++) {
            XmlElement coord = (XmlElement)coords.elementAt(i);
            Shape shp = loadShape(coord, geomType);
            if (shp != null) shapes.addElement(shp);
        }
    }
    //Helper methods
    /**  Loads geometry
     * @param el XML element's geometry
     * @param geomType geometry type constant
     * @return Record with geometry
     */
    private static Record loadGeometry(XmlElement el, int geomType) {
        Vector shapes = new Vector();
        // A single geometry gives at most one shape, from its first coordinates element. A multi
        // geometry gives one shape per coordinates element.
        switch (geomType) {
            case GEOM_POINT:
            case GEOM_LINE:
            case GEOM_POLYGON:
                Shape shp = loadShape(el, geomType);
                if (shp != null) shapes.addElement(shp);
                break;
            case GEOM_MULTIPOINT:
                loadGeometryCollection(el, geomType, shapes);
                break;
            case GEOM_MULTILINE:
                loadGeometryCollection(el, geomType, shapes);
                break;
            case GEOM_MULTIPOLYGON:
                loadGeometryCollection(el, geomType, shapes);
                break;
        }

        /* Create new record */
        int shpCount = shapes.size();
        Record rec;
        // A record is made only when at least one shape was read. Otherwise null tells
        // parseFeature to drop the feature.
        if (shpCount > 0) {
            rec = new Record();
            rec.initShapes(shpCount);
            for(int i = 0; i < shpCount; i++) rec.setShape(i, (Shape)shapes.elementAt(i));
        }
        else {
            rec = null;
        }
        return rec;
    }

    /**
     * Find geometry.
     * @param root Parental XML element.
     * @param suffix tag name suffix.
     * @return found element or <code>null</code>.
     */
    private static XmlElement findElement(XmlElement root, String suffix) {
        // Pre-order, depth-first search that includes root itself and matches names by suffix. The
        // first hit in document order is returned.
        if (root.getNodeName().endsWith(suffix)) return root;
        Vector children = root.getChildren();
        if (children == null) return null;
        int count = children.size();
        for(int i = 0; i < count; i++) {
            XmlElement child = (XmlElement)children.elementAt(i);
            XmlElement result = findElement(child, suffix);
            if(result != null) return result;
        }
        return null;
    }

    /**
     * Find all geometries.
     * @param root  Parental XML element
     * @param suffix tag name suffix.
     * @return collection of matching elements.
     */
    private static Vector findAllElements(XmlElement root, String suffix) {
        // Collects matches in document order, each element before its descendants. Root itself is
        // not tested.
        Vector list = new Vector();
        Vector children = root.getChildren();
        int count = children.size();
        for(int i = 0; i < count; i++) {
            XmlElement el = (XmlElement)children.elementAt(i);
            String tag = el.getNodeName();
            if(tag.endsWith(suffix)) list.addElement(el);
            Vector subList = findAllElements(el, suffix);
            list.addAll(subList);
        }
        return list;
    }

    /**
     * Read shape's coordinates.
     * @param el parental XML element.
     * @param type Geometry type.
     * @return Shape instance.
     */
    private static Shape loadShape(XmlElement el, int type) {
        Shape shp = null;
        XmlElement coordinates = findElement(el, EL_GML_COORDS);
        if(coordinates != null) {
            // closed is true only for the GEOM_POLYGON type, which makes readCoordinates drop the
            // repeated last vertex.
            shp = readCoordinates(coordinates, type == GEOM_POLYGON);
        }
        return shp;
    }

    /**
     * Read shape's vertex coordinates.
     * @param coords GML <coordinates> element.
     * @param closed flag of closed geometry.
     * @return Instance of Shape
     */
    private static Shape readCoordinates(XmlElement coords, boolean closed) {
        Shape shape = null;
        String val = coords.value;
        final int allocBy=50; // Allocate arrays in portions
        double[] xs=null, ys=null; // Array of accumulated x coords.
        int capacity=0, size=0; // Allocated length (size for allocation in portions) and accumulated size
        String pointSep = coords.getAttributeValue(ATTR_GML_TS); // default is whitespace
        // ts is a set of delimiter characters for StringTokenizer. A blank or missing value falls
        // back to a space.
        if(Strings.isNullOrBlank(pointSep)) pointSep = " ";
        String coordSep = coords.getAttributeValue(ATTR_GML_CS); // default is comma
        // Only a missing cs falls back to a comma. The whole cs string is the separator, so the y
        // text starts coordSepLen characters after it.
        if(coordSep == null) coordSep = ",";
        int coordSepLen = coordSep.length();
        StringTokenizer tok = new StringTokenizer(val, pointSep);
        while(tok.hasMoreTokens()) {
            String pair = tok.nextToken();
            int pos = pair.indexOf(coordSep);
            // Tokens without the separator, or starting with it, are skipped. A number that does
            // not parse throws NumberFormatException, which ends the whole load.
            if(pos > 0) {
                String sx = pair.substring(0,pos);
                String sy = pair.substring(pos + coordSepLen);
                double x = Double.valueOf(sx).doubleValue();
                double y = Double.valueOf(sy).doubleValue();
                // Need new allocation
                if(size >= capacity) {
                    // Capacity grows by 50 at a time, copying earlier values across. For example,
                    // 120 points give capacities 50, 100 and 150.
                    capacity += allocBy;
                    double[] nx = new double[capacity];
                    double[] ny = new double[capacity];
                    if(size>0) {
                        System.arraycopy(xs,0,nx,0,size);
                        System.arraycopy(ys,0,ny,0,size);
                    }
                    xs = nx;
                    ys = ny;
                }
                xs[size] = x;
                ys[size] = y;
                // First vertex of a load without a box: it replaces the zero placeholder on all
                // four sides.
                if(isNewRect){
                    global_rect.x = x;
                    global_rect.y = y ;
                    global_rect.x2 = x ;
                    global_rect.y2 = y ;
                    isNewRect = false;
                }
                else {
                    // Every later vertex can only widen the rectangle.
                    if (x < global_rect.x) global_rect.x = x;
                    if (x > global_rect.x2) global_rect.x2 = x ;
                    if (y < global_rect.y) global_rect.y = y ;
                    if (y > global_rect.y2) global_rect.y2 = y ;
                }
                size++;
            }
        }

        // For polygon the entry point coincides with exit point
        if(closed && size > 0) size--;

        /* Create and fill new shape */
        shape = new Shape();
        // Arrays are cut to the exact count. For a closed ring of 5 tokens whose last repeats the
        // first, size was lowered to 4, and only those 4 vertices are copied. With no vertices,
        // the shape gets empty arrays.
        shape.xCoords = new double[size];
        shape.yCoords = new double[size];
        if (size > 0) {
            System.arraycopy(xs,0,shape.xCoords,0,size);
            System.arraycopy(ys,0,shape.yCoords,0,size);
        }
        return shape;
    }

    /**    Returns dimensions of box from GML
     * @param root GML box element
     * @return FloatRect dimensions of box
     * @throws Exception if errors occurred
     */
    public static FloatRectangle getGMLBox(XmlElement root) throws Exception {
        // Whole-world defaults remain for any corner the coordinates text does not supply; for
        // example, a single pair leaves the max corner at 180, 90.
        float xmin = -180; float ymin = -90;
        float xmax = 180; float ymax = 90;
        // Exactly two coord elements select the first form; any other count falls through to the
        // coordinates form.
        Vector coords = root.getElementsByTagName(EL_GML_COORD);
        // Look for X, Y coordinates
        if(coords!=null && coords.size() == 2){
            boolean bError = false;
            XmlElement el = (XmlElement)coords.elementAt(0);
            XmlElement elX = el.getFirstElementByName(EL_GML_X);
            if (elX != null){
                xmin = XmlUtils.getElFloat(EL_GML_X, el , xmin);
            }
            else{
                bError = true;
            }
            XmlElement elY = el.getFirstElementByName(EL_GML_Y);
            if (elY != null){
                ymin = XmlUtils.getElFloat(EL_GML_Y, el , ymin);
            }
            else{
                bError = true;
            }
            el = (XmlElement)coords.elementAt(1);
            elX = el.getFirstElementByName(EL_GML_X);
            if (elX != null){
                xmax = XmlUtils.getElFloat(EL_GML_X, el , xmax);
            }
            else{
                bError = true;
            }
            elY = el.getFirstElementByName(EL_GML_Y);
            if (elY != null){
                ymax = XmlUtils.getElFloat(EL_GML_Y, el , ymax);
            }
            else{
                bError = true;
            }
            // A missing X or Y in either coord rejects the box instead of mixing in defaults.
            if(bError) throw new Exception ("Invalid box format (coord tags)");
        }
        else {
            // Lets look into <coordinates> tag
            XmlElement el = root.getFirstElementByName(EL_GML_COORDS);
            if(el==null) throw new Exception ("Box element must contain two <coord> tags or one <coordinates> tag");
            // Defaults for the coordinates form when its attributes are absent.
            String decimal = ".";
            String cs = ",";
            String ts = " ";
            String val;
            if((val = el.getAttributeValue(ATTR_GML_DECIMAL))!=null) decimal = val;
            if((val = el.getAttributeValue(ATTR_GML_CS))!=null) cs = val;
            if((val = el.getAttributeValue(ATTR_GML_TS))!=null) ts = val;
            val = el.value;
            int coordSepLen = cs.length();
            int count = 0;
            StringTokenizer tok = new StringTokenizer(val, ts);
            while(tok.hasMoreTokens()) {
                String pair = tok.nextToken();
                int pos = pair.indexOf(cs);
                if(pos > 0) {
                    String sx = pair.substring(0,pos);
                    String sy = pair.substring(pos + coordSepLen);
                    // A custom decimal mark is turned into a dot before parsing. For example,
                    // decimal ',' with cs ';' turns the pair 1,5;2,5 into x 1.5 and y 2.5.
                    if(decimal.length() > 0 && !decimal.equals(".")) {
                        sx = sx.replace(decimal, ".");
                        sy = sy.replace(decimal, ".");
                    }
                    // The first pair sets the min corner, and each later pair overwrites the max
                    // corner, so with three pairs the last one wins.
                    if(count == 0) {
                        xmin = Double.valueOf(sx).floatValue();
                        ymin = Double.valueOf(sy).floatValue();
                    }
                    else {
                        xmax = Double.valueOf(sx).floatValue();
                        ymax = Double.valueOf(sy).floatValue();
                    }
                    count++;
                }
            }
        }
        // Sorted per axis so reversed corners still give a proper rectangle: pairs 10,20 then 0,5
        // yield min corner 0, 5 and max corner 10, 20.
        return new FloatRectangle(Math.min(xmin,xmax), Math.min(ymin,ymax), Math.max(xmax,xmin), Math.max(ymax,ymin));
    }
}
