/*
 * Serves the vector datasets of a folder as WFS 1.0 feature types over a loopback HTTP server, but
 * only two requests are answered: DescribeFeatureType by GET and GetFeature by POST. A real WFS
 * 1.0 also answers GetCapabilities and takes GetFeature as key-value GET parameters. Here those
 * requests get an exception report instead.
 */
package org.tellanor.stub;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.tellanor.data.Gml;
import org.tellanor.map.FieldDef;
import org.tellanor.map.FloatRectangle;
import org.tellanor.map.LayerVector;
import org.tellanor.map.Record;
import org.tellanor.map.RecordsArray;
import org.tellanor.map.Shape;
import org.tellanor.serv.Utils;
import org.tellanor.serv.wfs.WfsQuery;
import org.tellanor.util.XmlElement;
import org.tellanor.util.XmlUtils;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for an OGC Web Feature Service (WFS 1.0) as serv.wfs.DataProviderWFS uses one: an
 * HTTP server on a loopback port that answers DescribeFeatureType (GET, an XML Schema whose fields
 * are elements with a simpleType restriction of base integer, float or string) and GetFeature
 * (POST of a Query with an OGC filter: BBOX, feature ids, or comparisons and logic turned into an
 * expression by the program's ogcfilter classes and evaluated by LayerVector.findByExpression)
 * with GML 2 (featureMember, coordinates). The feature types are the vector datasets of the
 * project documents of its folder (see Catalog), named by dataset id. Start it with name=value
 * settings: port (0 a free one) and data (the folder).
 */
public class WfsServerStub implements HttpHandler
{
  private static final String NS = "http://tellanor.example/wfs";

  private Catalog catalog;
  private HttpServer server;

  public WfsServerStub(File folder) throws Exception
  {
    catalog = new Catalog(folder, null, null);
  }

  /**
   * Listens on the loopback port (0: a free one) and returns the port.
   */
  public int start(int port) throws Exception
  {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", this);
    server.start();
    return server.getAddress().getPort();
  }

  public void stop()
  {
    server.stop(0);
  }

  public void handle(HttpExchange ex)
  {
    try
    {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      int status = 200;
      try
      {
        XmlElement answer;
        if (ex.getRequestMethod().equals("POST"))
        {
          InputStream in = ex.getRequestBody();
          XmlElement request = XmlUtils.parseStream(in, "");
          in.close();
          if (!request.getNodeName().equals("GetFeature"))
            throw new Exception("Unknown request " + request.getNodeName());
          answer = getFeature(request);
        }
        else
        {
          String query = ex.getRequestURI().getRawQuery();
          // Any GET request other than DescribeFeatureType, such as GetCapabilities or a key-value
          // GetFeature, is rejected here, though a real WFS 1.0 answers them.
          if (!"DescribeFeatureType".equalsIgnoreCase(Utils.getParam(query, "request", "")))
            throw new Exception("Unknown request " + Utils.getParam(query, "request", ""));
          answer = describeFeatureType(layer(Utils.getParam(query, "typeName", "")));
        }
        XmlUtils.writeStream(answer, new DataOutputStream(bos), "UTF-8");
      }
      catch (Exception e)
      {
        XmlElement report = new XmlElement("ServiceExceptionReport");
        report.addAttribute("version", "1.2.0");
        report.addChildElement("ServiceException", String.valueOf(e.getMessage()));
        bos.reset();
        XmlUtils.writeStream(report, new DataOutputStream(bos), "UTF-8");
        status = 400;
      }
      ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
      ex.sendResponseHeaders(status, bos.size());
      OutputStream os = ex.getResponseBody();
      bos.writeTo(os);
      os.close();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    finally
    {
      ex.close();
    }
  }

  private LayerVector layer(String typeName) throws Exception
  {
    if (!(catalog.get(typeName) instanceof LayerVector))
      throw new Exception("Unknown feature type " + typeName);
    return (LayerVector) catalog.get(typeName);
  }

  private static String geometryName(LayerVector lyr)
  {
    return lyr.f_geoblob != null ? lyr.f_geoblob : "GEOBLOB";
  }

  private static String xsdType(int sqlType)
  {
    switch (sqlType)
    {
      case -7: case -6: case -5: case 4: case 5:
        return "integer";
      case 2: case 3: case 6: case 7: case 8:
        return "float";
      default:
        return "string";
    }
  }

  private XmlElement describeFeatureType(LayerVector lyr)
  {
    XmlElement schema = new XmlElement("schema");
    schema.addAttribute("xmlns", "http://www.w3.org/2001/XMLSchema");
    schema.addAttribute("xmlns:gml", "http://www.opengis.net/gml");
    schema.addAttribute("xmlns:tn", NS);
    schema.addAttribute("targetNamespace", NS);
    schema.addAttribute("elementFormDefault", "qualified");
    XmlElement el = new XmlElement("element");
    el.addAttribute("name", lyr.datasetId);
    el.addAttribute("type", "tn:" + lyr.datasetId + "_Type");
    el.addAttribute("substitutionGroup", "gml:_Feature");
    schema.addChild(el);
    XmlElement type = new XmlElement("complexType");
    type.addAttribute("name", lyr.datasetId + "_Type");
    schema.addChild(type);
    XmlElement content = new XmlElement("complexContent");
    type.addChild(content);
    XmlElement extension = new XmlElement("extension");
    extension.addAttribute("base", "gml:AbstractFeatureType");
    content.addChild(extension);
    XmlElement sequence = new XmlElement("sequence");
    extension.addChild(sequence);
    el = new XmlElement("element");
    el.addAttribute("name", geometryName(lyr));
    el.addAttribute("type", "gml:GeometryPropertyType");
    sequence.addChild(el);
    for (int i = 0; i < lyr.getFieldOriginalCount(); i++)
    {
      el = new XmlElement("element");
      el.addAttribute("name", lyr.getFieldDef(i).name);
      XmlElement simple = new XmlElement("simpleType");
      XmlElement restriction = new XmlElement("restriction");
      restriction.addAttribute("base", xsdType(lyr.getFieldDef(i).type));
      simple.addChild(restriction);
      el.addChild(simple);
      sequence.addChild(el);
    }
    return schema;
  }

  private XmlElement getFeature(XmlElement request) throws Exception
  {
    XmlElement collection = new XmlElement("wfs:FeatureCollection");
    collection.addAttribute("xmlns:wfs", "http://www.opengis.net/wfs");
    collection.addAttribute("xmlns:gml", "http://www.opengis.net/gml");
    collection.addAttribute("xmlns:tn", NS);
    XmlElement bounded = new XmlElement("gml:boundedBy");
    collection.addChild(bounded);
    FloatRectangle extent = null;
    Vector queries = request.getElementsByTagName("Query");
    for (int q = 0; q < queries.size(); q++)
    {
      XmlElement el = (XmlElement) queries.elementAt(q);
      // ogcfilter.Filter reads no BBOX, so a filter that is one is taken out and applied here
      FloatRectangle bbox = null;
      XmlElement filter = el.getFirstElementByName("Filter");
      XmlElement box = filter == null ? null : filter.getFirstElementByName("BBOX");
      // Only a BBOX that is the filter's sole child is applied as a box. A real OGC filter may
      // also nest BBOX under And or Or with other tests, which this stub does not apply as a box.
      if (box != null && filter.getChildren().size() == 1)
      {
        bbox = Gml.getGMLBox(box.getFirstElementByName("Box"));
        el.children.removeElement(filter);
      }
      WfsQuery query = new WfsQuery(el);
      LayerVector lyr = layer(query.dsId);
      RecordsArray recs = new RecordsArray(lyr.dataStorage);
      if (bbox != null)
        recs = lyr.findWithinRect(bbox, false);
      else if (query.filter == null)
        for (int i = 0; i < lyr.dataStorage.size(); i++)
          recs.add(i);
      else if (query.filter.operation != null)
        recs = lyr.findByExpression(query.filter.operation.constructSQL().toString());
      else
        for (int i = 0; i < query.filter.featureIDs.size(); i++)
        {
          Record rec = lyr.findById((String) query.filter.featureIDs.elementAt(i));
          if (rec != null)
            recs.add(rec.index);
        }
      for (int i = 0; i < recs.size(); i++)
      {
        Record rec = recs.getRecord(i);
        collection.addChild(feature(lyr, rec, query.properties));
        if (extent == null)
          extent = new FloatRectangle(rec.getRecordExtent());
        else
          extent.union(rec.getRecordExtent());
      }
    }
    if (extent == null)
      bounded.addChildElement("gml:null", "missing");
    else
    {
      XmlElement box = new XmlElement("gml:Box");
      box.addChildElement("gml:coordinates", extent.x + "," + extent.y + " " + extent.x2 + "," + extent.y2);
      bounded.addChild(box);
    }
    return collection;
  }

  /**
   * A featureMember: the geometry, then the asked fields (all when none is asked) in the order of
   * the schema.
   */
  private static XmlElement feature(LayerVector lyr, Record rec, List properties)
  {
    XmlElement member = new XmlElement("gml:featureMember");
    XmlElement feature = new XmlElement("tn:" + lyr.datasetId);
    feature.addAttribute("fid", lyr.getId(rec));
    member.addChild(feature);
    XmlElement geometry = new XmlElement("tn:" + geometryName(lyr));
    feature.addChild(geometry);
    int type = lyr.dataStorage.getObjectType();
    Vector shapes = new Vector();
    for (int i = 0; i < rec.getShapeCount(); i++)
      if (rec.getShape(i).typeFill != 1)
        shapes.addElement(rec.getShape(i));
    String single = type == 1 ? "gml:Point" : type == 2 ? "gml:LineString" : "gml:Polygon";
    XmlElement parent = geometry;
    if (shapes.size() > 1)
    {
      parent = new XmlElement(type == 1 ? "gml:MultiPoint" : type == 2 ? "gml:MultiLineString" : "gml:MultiPolygon");
      geometry.addChild(parent);
    }
    for (int i = 0; i < shapes.size(); i++)
    {
      Shape shp = (Shape) shapes.elementAt(i);
      StringBuffer coords = new StringBuffer();
      for (int k = 0; k <= shp.xCoords.length; k++)
      {
        // a polygon's ring ends at its first point again
        if (k == shp.xCoords.length && type < 3)
          break;
        int j = k % shp.xCoords.length;
        coords.append(k == 0 ? "" : " ").append(shp.xCoords[j]).append(',').append(shp.yCoords[j]);
      }
      XmlElement g = new XmlElement(single);
      XmlElement holder = g;
      if (type >= 3)
      {
        holder = new XmlElement("gml:outerBoundaryIs");
        g.addChild(holder);
        XmlElement ring = new XmlElement("gml:LinearRing");
        holder.addChild(ring);
        holder = ring;
      }
      holder.addChildElement("gml:coordinates", coords.toString());
      if (shapes.size() > 1)
      {
        XmlElement m = new XmlElement(type == 1 ? "gml:pointMember" : type == 2 ? "gml:lineStringMember" : "gml:polygonMember");
        m.addChild(g);
        parent.addChild(m);
      }
      else
        parent.addChild(g);
    }
    for (int i = 0; i < lyr.getFieldOriginalCount(); i++)
    {
      FieldDef def = lyr.getFieldDef(i);
      if (properties.size() > 0 && !properties.contains(def.name))
        continue;
      Object v = rec.getField(i);
      feature.addChildElement("tn:" + def.name, v == null ? "" : v.toString());
    }
    return member;
  }

  /**
   * java org.tellanor.stub.WfsServerStub port=8091 data=stubs/wfs
   */
  public static void main(String[] args) throws Exception
  {
    Hashtable settings = new Hashtable();
    for (int i = 0; i < args.length; i++)
    {
      int k = args[i].indexOf('=');
      if (k > 0)
        settings.put(args[i].substring(0, k), args[i].substring(k + 1));
    }
    String data = (String) settings.get("data");
    WfsServerStub stub = new WfsServerStub(new File(data == null ? "stubs/wfs" : data));
    String port = (String) settings.get("port");
    int p = stub.start(port == null ? 8091 : Integer.parseInt(port));
    System.out.println("WFS stand-in at http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + p + "/wfs");
  }
}
