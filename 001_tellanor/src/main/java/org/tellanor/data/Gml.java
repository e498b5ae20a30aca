/*
 * Reads a GML document from a stream into a LayerVector: it parses the XML, takes the layer extent
 * from a boundedBy box or builds it from the coordinates it reads, and finds the element whose
 * children are featureMember elements. Each featureMember becomes a Record holding its
 * leaf-element values as fields and one shape per coordinates string. The bounding rectangle, its
 * first-point flag, the layer object type and the last field names sit in static fields shared by
 * every call. parseGML sets the rectangle before readCoordinates extends it. Element names are
 * matched by suffix, so namespace prefixes such as "gml:" still match.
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

/**
 * Parse GML file
 */

public class Gml {


  /**
   * Any failure, including a parse error or the 310 check below, is rethrown as a plain Exception
   * carrying only its message, which is also kept in err_message.
   */
  public static void loadToLayer(InputStream gmlStream, LayerVector layer) throws Exception {
    try {
      err_message = null;
      XmlElement el = XmlParser.parseXml(gmlStream);
      parseGML(el, layer);
      // objectType comes from the last feature that had a geometry, so mixed geometry types leave
      // the last one's type.
      layer.objectType = objectType;
      // parseGML passes its exceptions on, so a file without features shows up here as an empty
      // layer.
      if (layer.dataStorage.size() == 0)
        throw new AlovMapException(310, "Invalid file format. File must contain at least one feature");
      // The extent is the declared box grown by every coordinate read, or just the coordinates'
      // envelope when no box was given.
      layer.metadata.maxExtent = global_rect;
    } catch (Exception e) {

      err_message = e.getMessage();
      throw new Exception(err_message);
    }
  }

  /**
   * Written by parseGML and widened point by point in readCoordinates.
   */
  private static FloatRectangle global_rect;
  /**
   * While true, the next coordinate replaces the rectangle instead of extending it.
   */
  private static boolean isNewRect = true;
  /**
   * Holds 1 for point, 2 for line or 3 for polygon, and -1 while no feature with a geometry has
   * been seen.
   */
  public static int objectType = -1;
  public static String[] f_names;
  public static String err_message;


  public static
  void parseGML(XmlElement el, LayerVector layer) throws Exception {
    // The finally block closes this storage on success and on error, so every open is paired with
    // a close.
    layer.dataStorage.openDataStorageSave(true); //started saving

    try {


      XmlElement box = el.getFirstElementByName("boundedBy");
      if (box != null)
        box = box.getFirstElementByName("box"); 
      if (box != null) {
        global_rect = getGMLBox(box);
        isNewRect = false;
      } else {
        // A zero placeholder; because isNewRect is true, the first coordinate read overwrites it.
        global_rect = new FloatRectangle(0, 0, 0, 0);
        isNewRect = true;
      }



      // Only features under this one container are loaded. If none is found the method returns
      // with an empty layer, which loadToLayer reports as error 310.
      XmlElement fc = findParentElement(el, FEATURE_MEMBER); 
      if (fc == null)
        return;
      Vector children = fc.getChildren();
      int count = children.size();
      objectType = -1;
      for (int i = 0; i < count; i++) {
        child = (XmlElement) children.elementAt(i);
        // A suffix test, so "gml:featureMember" and "featureMember" both match.
        if (child.getNodeName().endsWith(FEATURE_MEMBER)) { 
          Record rec = parseFeature(child);
          if (rec != null) {
            layer.addRecord(rec);
          }
        }
      }

    } catch (Exception e) {
      // Errors are printed at debug level above 1 and passed on to the caller.
      if (Log.debugLevel > 1) {
        e.printStackTrace();
      }
      throw e;
    } finally {

      layer.dataStorage.closeDataStorageSave();
    }
  }

  /**
   * Returns el itself when any direct child's name ends with elName; otherwise it searches each
   * child in order, depth first. For root > FeatureCollection > gml:featureMember it returns
   * FeatureCollection.
   */
  private static XmlElement findParentElement(XmlElement el, String elName) {
    Vector children = el.getChildren();
    if (children == null) return null;
    int count = children.size();
    XmlElement childEl;
    for (int i = 0; i < count; i++) {
      childEl = (XmlElement) children.elementAt(i);
      if (childEl.getNodeName().endsWith(elName)) { 
        return el;
      }
    }
    XmlElement parent;
    for (int i = 0; i < count; i++) {
      childEl = (XmlElement) children.elementAt(i);
      parent = findParentElement(childEl, elName);
      if (parent != null) return parent;
    }
    return null;

  }


  /**
   * Geometry names are matched with endsWith, so "Point" also matches "MultiPoint".
   */
  private static final String FEATURE_MEMBER = "featureMember";
  private static final String M_POINT = "MultiPoint";
  private static final String M_LINE = "MultiLineString";
  private static final String M_POLYGON = "MultiPolygon";
  private static final String _POINT = "Point";
  private static final String _LINE = "LineString";
  private static final String _POLYGON = "Polygon";

  /**
   * Internal geometry codes; parseFeature maps them to the layer's objectType values.
   */
  private static final int GEOM_POINT = 1;
  private static final int GEOM_MULTIPOINT = 2;
  private static final int GEOM_LINE = 3;
  private static final int GEOM_MULTILINE = 4;
  private static final int GEOM_POLYGON = 5;
  private static final int GEOM_MULTIPOLYGON = 6;


  /**
   * A featureMember must wrap exactly one feature element, otherwise null is returned and the
   * member is skipped. Leaf children become fields in document order, name plus text value, and
   * children with element content, such as geometry properties, are passed over.
   */
  public static Record parseFeature(XmlElement el) {
    Vector children = el.getChildren();

    int count = (children == null) ? 0 : children.size();
    if (count != 1) return null;

    el = (XmlElement) children.elementAt(0);

    int n_fields = 0;
    children = el.getChildren();
    count = children.size();
    String[] names = new String[count];
    Object[] values = new Object[count];
    for (int i = 0; i < count; i++) {
      XmlElement child = (XmlElement) children.elementAt(i);
      Vector vc = child.getChildren();
      if (vc != null) { 
        if (vc.size() > 0) continue; 
      }
      String s = child.value; 
      String nme = child.getNodeName();
      names[n_fields] = nme;
      values[n_fields] = child.value;
      n_fields++;
    }
    f_names = names;
    // Compacts the values to the number of leaf fields actually found.
    Object[] o = new Object[n_fields];
    if (n_fields > 0)
      System.arraycopy(values, 0, o, 0, n_fields);


    XmlElement geometry = null; 
    int geomType = -1;
    // Multi types are tried before single ones because "MultiPoint" ends with "Point" and
    // "MultiLineString" ends with "LineString". Searching for the single name first would label a
    // multi geometry as single. If a feature holds several kinds, the first in this order wins.
    if (geometry == null) {
      geometry = findElement(el, M_POINT);
      geomType = GEOM_MULTIPOINT;
    }
    if (geometry == null) {
      geometry = findElement(el, _POINT);
      geomType = GEOM_POINT;
    }
    if (geometry == null) {
      geometry = findElement(el, M_LINE);
      geomType = GEOM_MULTILINE;
    }
    if (geometry == null) {
      geometry = findElement(el, _LINE);
      geomType = GEOM_LINE;
    }
    if (geometry == null) {
      geometry = findElement(el, M_POLYGON);
      geomType = GEOM_MULTIPOLYGON;
    }
    if (geometry == null) {
      geometry = findElement(el, _POLYGON);
      geomType = GEOM_POLYGON;
    }

    Record rec = null;
    if (geometry != null) {
      rec = loadGeometry(geometry, geomType);
      if (rec != null) {
        // loadGeometry returns null when no coordinates are found, and then the feature yields no
        // record.
        rec.setFieldValues(o);
      }
      // layer object type: 1 = point, 2 = line, 3 = polygon
      switch (geomType) {
        case GEOM_POINT:
        case GEOM_MULTIPOINT:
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
    return rec;
  }


  /**
   * Every coordinates descendant becomes its own shape. A MultiPolygon with two polygons, for
   * example, gives two shapes, and inner rings add more.
   */
  private static void loadGeometryCollection(XmlElement el, int geomType, Vector shapes) {

    Vector ve = findAllElements(el, EL_GML_COORDS);
    int count = ve.size();
    
    for (int j = 0; j < count; j++) {
      XmlElement coord_el = (XmlElement) ve.elementAt(j);
      Shape s = loadShape(coord_el, geomType);
      if (s != null) {
        shapes.addElement(s);
      }
    }
  }


  /**
   * Builds a Record with one shape per collected shape, or returns null when there are none.
   */
  private static Record loadGeometry(XmlElement el, int geomType) {
    Vector shapes = new Vector();
    switch (geomType) {
      case GEOM_POINT:
      case GEOM_LINE:
      case GEOM_POLYGON:
        Shape shape = loadShape(el, geomType);
        if (shape != null) {
          shapes.addElement(shape);
        }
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

    Record rec = null;
    int count = shapes.size();
    if (count > 0) {
      rec = new Record();
      rec.initShapes(count);
      for (int i = 0; i < count; i++)
        rec.setShape(i, (Shape) shapes.elementAt(i));
    }
    return rec;
  }


  /**
   * Checks el itself before its descendants, in depth-first preorder, returning the first suffix
   * match.
   */
  private static XmlElement findElement(XmlElement el, String elName) {
    if (el.getNodeName().endsWith(elName)) 
      return el;
    Vector children = el.getChildren();
    if (children == null) return null;
    int count = children.size();
    XmlElement childEl;
    for (int i = 0; i < count; i++) {
      childEl = (XmlElement) children.elementAt(i);
      XmlElement target = findElement(childEl, elName);
      if (target != null) return target;
    }
    return null;

  }


  /**
   * Collects every matching descendant in preorder, including matches nested inside other matches,
   * but never el itself.
   */
  private static Vector findAllElements(XmlElement el, String elName) {
    Vector ve = new Vector();
    Vector children = el.getChildren();
    int count = children.size();
    for (int i = 0; i < count; i++) {
      XmlElement chld = (XmlElement) children.elementAt(i);
      String nm = chld.getNodeName();
      if (nm.endsWith(elName))
        ve.addElement(chld);
      Vector vect = findAllElements(chld, elName);
      ve.addAll(vect);
    }
    return ve;
  }


  public final static String ATTR_GML_DECIMAL = "decimal";
  public final static String ATTR_GML_CS = "cs";
  public final static String ATTR_GML_TS = "ts";
  public final static String EL_GML_COORD = "coord";
  public final static String EL_GML_COORDS = "coordinates";
  public final static String EL_GML_X = "X";
  public final static String EL_GML_Y = "Y";

  /**
   * Uses the first coordinates element at or below el; with none, null is returned.
   */
  private static Shape loadShape(XmlElement el, int geomType) {

    Shape shape = null;
    XmlElement coords = findElement(el, EL_GML_COORDS);

    if (coords != null) {
      shape = readCoordinates(coords, geomType == GEOM_POLYGON);
    }
    return shape;
  }


  /**
   * Coordinate arrays grow by this many slots, so capacity goes 0, 50, 100 and so on.
   */
  private static final int SIZE_INCR = 50;


  /**
   * Tuples are split on the ts characters (a space by default) and x from y on the cs string (a
   * comma by default). For "0,0 10,0 10,10 0,0" read as a polygon, four points are parsed and n
   * drops to 3. Each point also extends global_rect.
   */
  private static Shape readCoordinates(XmlElement el, boolean isPolygon) {
    Shape s = null;
    String val = el.value;
    String ts = el.getAttributeValue(ATTR_GML_TS);
    if (Strings.isNullOrBlank(ts)) ts = " "; 
    String cs = el.getAttributeValue(ATTR_GML_CS);
    if (cs == null) cs = ","; 

    int csLen = cs.length();
    int ensure = SIZE_INCR;
    double[] xx = null;
    double[] yy = null;
    int n = 0, ncm = 0;
    double x, y;
    StringTokenizer st = new StringTokenizer(val, ts);
    while (st.hasMoreTokens()) {
      String s1 = st.nextToken();
      // A token with the separator missing, or at index 0, is skipped.
      int p = s1.indexOf(cs);
      if (p > 0) {
        String sx = s1.substring(0, p);
        String sy = s1.substring(p + csLen);
        x = Double.valueOf(sx);
        y = Double.valueOf(sy);
        if (n >= ncm) {
          ncm += ensure;
          double[] xn = new double[ncm];
          double[] yn = new double[ncm];
          if (n > 0) {
            System.arraycopy(xx, 0, xn, 0, n);
            System.arraycopy(yy, 0, yn, 0, n);
          }
          xx = xn;
          yy = yn;
        }
        xx[n] = x;
        yy[n] = y;

        if (isNewRect) {
          global_rect.x = x;
          global_rect.y = y;
          global_rect.x2 = x;
          global_rect.y2 = y;
          isNewRect = false;
        } else {
          if (x < global_rect.x) global_rect.x = x;
          if (x > global_rect.x2) global_rect.x2 = x;
          if (y < global_rect.y) global_rect.y = y;
          if (y > global_rect.y2) global_rect.y2 = y;
        }


        n++;
      }
    }

    // polygon rings repeat the first point at the end; drop it
    if (isPolygon && n > 0) n--; 

    // A shape is returned even when no point was parsed, with empty coordinate arrays.
    s = new Shape();
    s.xCoords = new double[n];
    s.yCoords = new double[n];
    if (n > 0) {
      System.arraycopy(xx, 0, s.xCoords, 0, n);
      System.arraycopy(yy, 0, s.yCoords, 0, n);
    }
    return s;
  }
  /**
   * Holds the featureMember currently being processed by the parseGML loop.
   */
  private static XmlElement child = null;


  /**
   * Accepts two coord elements with X and Y children, or one coordinates string. Bounds start at
   * world limits of -180 to 180 and -90 to 90, and any value not read keeps that default.
   */
  public static FloatRectangle getGMLBox(XmlElement el) throws Exception {

    float minX = -180, maxX = 180, minY = -90, maxY = 90;


    Vector coord = el.getElementsByTagName(EL_GML_COORD); 
    if (coord == null || coord.size() != 2) {
      el = el.getFirstElementByName(EL_GML_COORDS); 
      if (el == null) {
        throw new Exception("Box element must contain two <" + EL_GML_COORD + "> tags or one <" + EL_GML_COORDS + "> tag");
      }

      String decimal = ".";
      String cs = ",";
      String ts = " ";
      String val;
      if ((val = el.getAttributeValue(ATTR_GML_DECIMAL)) != null) 
        decimal = val;
      if ((val = el.getAttributeValue(ATTR_GML_CS)) != null) 
        cs = val;
      if ((val = el.getAttributeValue(ATTR_GML_TS)) != null) 
        ts = val;
      val = el.value;
      int csLen = cs.length();

      int count = 0;
      StringTokenizer st = new StringTokenizer(val, ts);
      while (st.hasMoreTokens()) {
        String s = st.nextToken();
        int p = s.indexOf(cs);
        if (p > 0) {
          String sx = s.substring(0, p);
          String sy = s.substring(p + csLen);
          // Lets other decimal marks parse: with decimal "," and cs ";", "1,5;2,5" becomes 1.5 and
          // 2.5.
          if (decimal.length() > 0 && !decimal.equals(".")) {
            sx = sx.replace(decimal, ".");
            sy = sy.replace(decimal, ".");
          }
          // The first tuple sets the minimum and each later tuple overwrites the maximum, so the
          // last tuple wins. With one tuple the maximum stays at 180 and 90.
          if (count == 0) {
            minX = (float) Double.valueOf(sx).doubleValue();
            minY = (float) Double.valueOf(sy).doubleValue();
          } else {
            maxX = (float) Double.valueOf(sx).doubleValue();
            maxY = (float) Double.valueOf(sy).doubleValue();
          }
          count++;
        }
      }
    } else {
      // All four X and Y lookups are checked before failing, and one missing value is enough to
      // throw.
      boolean bError = false;

      el = (XmlElement) coord.elementAt(0);


      XmlElement el2 = el.getFirstElementByName(EL_GML_X);
      if (el2 != null)
        minX = XmlUtils.getElFloat(EL_GML_X, el, minX);
      else
        bError = true;

      el2 = el.getFirstElementByName(EL_GML_Y);
      if (el2 != null)
        minY = XmlUtils.getElFloat(EL_GML_Y, el, minY);
      else
        bError = true;

      el = (XmlElement) coord.elementAt(1);

      el2 = el.getFirstElementByName(EL_GML_X);
      if (el2 != null)
        maxX = XmlUtils.getElFloat(EL_GML_X, el, maxX);
      else
        bError = true;

      el2 = el.getFirstElementByName(EL_GML_Y);
      if (el2 != null)
        maxY = XmlUtils.getElFloat(EL_GML_Y, el, maxY);
      else
        bError = true;

      if (bError)
        throw new Exception("Invalid box format (coord tags)");
    }
    // Normalises reversed corners: "10,20 -5,30" gives x -5 to 10 and y 20 to 30.
    return new FloatRectangle(Math.min(minX, maxX), Math.min(minY, maxY), Math.max(maxX, minX), Math.max(maxY, minY));

  }


}
