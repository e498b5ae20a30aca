package org.tellanor.stub;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Hashtable;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.tellanor.map.FieldDef;
import org.tellanor.map.FloatRectangle;
import org.tellanor.map.Layer;
import org.tellanor.map.LayerVector;
import org.tellanor.serv.UserInfo;
import org.tellanor.serv.Utils;
import org.tellanor.serv.Writers;
import org.tellanor.serv.wfs.DataProviderWFS;
import org.tellanor.util.AlovMapException;
import org.tellanor.util.Strings;
import org.tellanor.util.XmlElement;
import org.tellanor.util.XmlUtils;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for the map server (the servlet the viewer names in its parameter servlet), as
 * map.ProxyServer speaks to it: an HTTP server on a loopback port that answers
 * <ul>
 * <li>GetProject: the project document pid.xml of its folder, each data layer marked as data on
 * the server, without its data url and password;</li>
 * <li>GetPass: the password-protected datasets (metadata 303) of a list;</li>
 * <li>GetDs: a session and the datasets of the folder's dynamic.xml that meet the bbox;</li>
 * <li>GetMap: the metadata (once a session) and the records of each listed dataset not yet sent
 * in the session, in the bbox (gm 1), all (gm 0), anew (gm 2) or none (gm 3), or those a search
 * finds (q, with t=query, id or text), each written by the dataset's provider through
 * writeGeoStream. A protected dataset answers error 221 until its pwd_&lt;id&gt; was given;
 * projection= (or "sa", the one before) turns the vector datasets into that projection.</li>
 * </ul>
 * The datasets are those of the folder's project documents (see Catalog). Start it with
 * name=value settings: port (0 a free one), data (the folder) and wfs (the WFS URL of the
 * datasets of type wfs).
 */
public class MapServerStub implements HttpHandler
{
  static final int VERSION = 20051215;
  /** Metadata passed on to the viewer; 4 to 7, the extent, come from the data. */
  private static final int[] META_KEYS = {8, 24, 34, 57, 63, 142, 143, 144, 145, 146, 147, 148, 166, 167, 168, 305, 307, 311, 312};

  private File folder;
  private String wfs;
  private HttpServer server;
  /** Catalogs by projection text ("" none), sessions by user id. */
  private Hashtable catalogs = new Hashtable(), sessions = new Hashtable();
  private Random random = new Random();

  /** What the server keeps of one viewer. */
  private static class Session
  {
    int user, magic;
    String projection = "";
    /** By dataset id: the UserInfo of the records sent, datasets whose metadata or password went. */
    Hashtable users = new Hashtable(), metaSent = new Hashtable(), unlocked = new Hashtable();

    UserInfo user(String datasetId)
    {
      UserInfo u = (UserInfo) users.get(datasetId);
      if (u == null)
        users.put(datasetId, u = new UserInfo());
      return u;
    }
  }

  public MapServerStub(File folder, String wfs) throws Exception
  {
    this.folder = folder;
    this.wfs = wfs;
    catalogs.put("", new Catalog(folder, wfs, null));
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
      String query = ex.getRequestURI().getRawQuery();
      String rq = Utils.getParam(query, "rq", "");
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bos);
      try
      {
        if (rq.equalsIgnoreCase("GetProject"))
          getProject(Utils.getParam(query, "pid", ""), out);
        else if (rq.equalsIgnoreCase("GetPass"))
          getPass(Utils.getParam(query, "l", ""), out);
        else if (rq.equalsIgnoreCase("GetDs"))
          getDs(query, out);
        else if (rq.equalsIgnoreCase("GetMap"))
          getMap(query, out);
        else
          throw new AlovMapException(201, "Unknown request " + rq);
      }
      catch (Exception e)
      {
        bos.reset();
        Writers.writeInt4(out, e instanceof AlovMapException ? ((AlovMapException) e).getCode() : 201);
        out.writeUTF(String.valueOf(e.getMessage()));
      }
      ex.sendResponseHeaders(200, bos.size());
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

  private static String[] split(String list)
  {
    StringTokenizer st = new StringTokenizer(list, ",");
    String[] a = new String[st.countTokens()];
    for (int i = 0; i < a.length; i++)
      a[i] = st.nextToken().trim();
    return a;
  }

  /**
   * The project document as the viewer gets it: data layers are on the server, and lose their
   * data url and password.
   */
  private XmlElement readProject(File file) throws Exception
  {
    InputStream is = new FileInputStream(file);
    XmlElement root;
    try
    {
      root = XmlUtils.parseStream(is, "");
    }
    finally
    {
      is.close();
    }
    Vector children = root.getChildren();
    for (int i = 0; i < children.size(); i++)
    {
      XmlElement el = (XmlElement) children.elementAt(i);
      if (!el.getNodeName().startsWith("Layer") || el.getNodeName().equals("LayerGroup"))
        continue;
      el.attributes.remove("url");
      el.addAttribute("isDataOnServer", "true");
      XmlElement pwd = el.findElementByAttrib("meta", "key", "303", false);
      if (pwd != null)
        el.children.removeElement(pwd);
    }
    return root;
  }

  private static void writeXml(XmlElement root, DataOutputStream out) throws Exception
  {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    XmlUtils.writeStream(root, new DataOutputStream(bos), "UTF-8");
    bos.writeTo(out);
  }

  private void getProject(String pid, DataOutputStream out) throws Exception
  {
    File file = new File(folder, pid + ".xml");
    if (pid.length() == 0 || pid.indexOf('/') >= 0 || pid.indexOf('\\') >= 0 || !file.isFile())
      throw new AlovMapException(201, "No project " + pid);
    XmlElement root = readProject(file);
    Writers.writeInt4(out, 0);
    writeXml(root, out);
  }

  private void getPass(String list, DataOutputStream out) throws Exception
  {
    Catalog cat = (Catalog) catalogs.get("");
    String[] ds = split(list);
    Writers.writeInt4(out, 0);
    int k = 0;
    for (int i = 0; i < ds.length; i++)
    {
      Layer lyr = cat.get(ds[i]);
      if (lyr == null || Strings.isNullOrBlank(lyr.metadata.getVal(303)))
        continue;
      Writers.writeInt4(out, ++k);
      out.writeUTF(ds[i]);
      out.writeUTF(lyr.metadata.getVal(8) != null ? lyr.metadata.getVal(8) : lyr.getName());
      out.writeUTF(lyr.metadata.getStr(24));
    }
    Writers.writeInt4(out, 0);
  }

  /**
   * The session of the id and magic number of the query, a new one when it names none, or null
   * when it names one that is not known.
   */
  private synchronized Session session(String query)
  {
    String id = Utils.getParam(query, "id", null);
    if (id != null)
    {
      Session s = (Session) sessions.get(id);
      return s != null && String.valueOf(s.magic).equals(Utils.getParam(query, "m", null)) ? s : null;
    }
    Session s = new Session();
    s.user = sessions.size() + 1;
    while (s.magic == 0)
      s.magic = random.nextInt();
    sessions.put(String.valueOf(s.user), s);
    return s;
  }

  private static FloatRectangle bbox(String query)
  {
    String[] a = split(Utils.getParam(query, "bbox", ""));
    if (a.length != 4)
      return null;
    return new FloatRectangle(Double.parseDouble(a[0]), Double.parseDouble(a[1]), Double.parseDouble(a[2]),
        Double.parseDouble(a[3]));
  }

  private synchronized Catalog catalog(String projection) throws Exception
  {
    Catalog cat = (Catalog) catalogs.get(projection);
    if (cat == null)
    {
      cat = new Catalog(folder, wfs, Catalog.parseProjection(projection));
      catalogs.put(projection, cat);
    }
    return cat;
  }

  private void getDs(String query, DataOutputStream out) throws Exception
  {
    Session s = session(query);
    if (s == null)
      s = session(null);
    XmlElement dynamic = new XmlElement("project");
    File file = new File(folder, "dynamic.xml");
    if (file.isFile())
    {
      Catalog cat = catalog(s.projection);
      FloatRectangle rect = bbox(query);
      Vector children = readProject(file).getChildren();
      for (int i = 0; i < children.size(); i++)
      {
        XmlElement el = (XmlElement) children.elementAt(i);
        String ds = el.getAttributeValue("datasetId") != null ? el.getAttributeValue("datasetId") : el.getAttributeValue("id");
        Layer lyr = cat.get(ds == null ? "" : ds);
        if (lyr != null && (rect == null || lyr.getLayerExtent() == null || rect.intersects(lyr.getLayerExtent())))
          dynamic.addChild(el);
      }
    }
    Writers.writeInt4(out, 0);
    out.writeInt(s.user);
    out.writeInt(s.magic);
    writeXml(dynamic, out);
  }

  private void getMap(String query, DataOutputStream out) throws Exception
  {
    Session s = session(query);
    if (s == null)
    {
      Writers.writeInt4(out, 222);
      return;
    }
    String projection = Utils.getParam(query, "projection", null);
    if (projection != null && !projection.equals("sa"))
      s.projection = projection;
    Catalog cat = catalog(s.projection);
    String[] ds = split(Utils.getParam(query, "l", ""));
    String[] modes = split(Utils.getParam(query, "gm", ""));
    boolean search = Utils.getParam(query, "q", null) != null;
    FloatRectangle rect = bbox(query);

    int[] errors = new int[ds.length];
    String[] messages = new String[ds.length];
    ByteArrayOutputStream[] blocks = new ByteArrayOutputStream[ds.length];
    for (int i = 0; i < ds.length; i++)
    {
      Layer lyr = cat.get(ds[i]);
      String mode = i < modes.length ? modes[i] : "1";
      String password = lyr == null ? null : lyr.metadata.getVal(303);
      String given = Utils.getParam(query, "pwd_" + ds[i], null);
      if (lyr == null)
      {
        errors[i] = 205;
        messages[i] = "Unknown dataset " + ds[i];
      }
      else if (!Strings.isNullOrBlank(password) && !s.unlocked.containsKey(ds[i]) && !password.equals(given))
      {
        errors[i] = 221;
        messages[i] = (given == null ? "Password required for dataset " : "Wrong password for dataset ") + ds[i];
      }
      else
      {
        s.unlocked.put(ds[i], ds[i]);
        if (mode.equals("2"))
          s.users.remove(ds[i]);
        blocks[i] = new ByteArrayOutputStream();
        DataOutputStream block = new DataOutputStream(blocks[i]);
        try
        {
          if (mode.equals("3"))
          {
            Writers.writeInt4(block, 0);
            Writers.writeInt4(block, 0);
          }
          else
            lyr.provider.writeGeoStream(s.user(ds[i]), search || mode.equals("0") ? null : rect, query, block);
        }
        catch (AlovMapException e)
        {
          errors[i] = e.getCode();
          messages[i] = e.getMessage();
        }
      }
    }

    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    DataOutputStream data = new DataOutputStream(bos);
    data.writeInt(VERSION);
    data.writeInt(s.user);
    data.writeInt(s.magic);
    data.writeInt(ds.length);
    String first = null;
    for (int i = 0; i < ds.length; i++)
    {
      if (s.metaSent.containsKey(ds[i]))
        continue;
      if (first == null)
      {
        data.writeBoolean(true);
        first = ds[i];
      }
      data.writeUTF(ds[i]);
      Writers.writeInt4(data, errors[i]);
      if (errors[i] != 0)
        data.writeUTF(messages[i]);
      else
      {
        writeMetadata(data, cat, cat.get(ds[i]));
        s.metaSent.put(ds[i], ds[i]);
      }
    }
    if (first == null)
      data.writeBoolean(false);
    else
      data.writeUTF(first);
    for (int i = 0; i < ds.length; i++)
    {
      data.writeUTF(ds[i]);
      if (errors[i] != 0)
      {
        Writers.writeInt4(data, errors[i]);
        data.writeUTF(messages[i]);
      }
      else
        blocks[i].writeTo(data);
    }
    data.close();

    ByteArrayOutputStream zipped = new ByteArrayOutputStream();
    ZipOutputStream zip = new ZipOutputStream(zipped);
    zip.putNextEntry(new ZipEntry("data"));
    bos.writeTo(zip);
    zip.closeEntry();
    zip.close();
    Writers.writeInt4(out, 0);
    Writers.writeInt4(out, zipped.size());
    zipped.writeTo(out);
  }

  /**
   * A successful metadata entry as Layer.readMetadata_ reads it, after the load warning and the
   * vector flag: the extent of the data (else, and for WFS data, the project's) and the metadata
   * the viewer uses, then the object type and the fields of a vector dataset.
   */
  private static void writeMetadata(DataOutputStream data, Catalog cat, Layer lyr) throws Exception
  {
    String warning = (String) cat.warnings.get(lyr.datasetId);
    data.writeUTF(warning == null ? "" : warning);
    data.writeBoolean(lyr instanceof LayerVector);
    // a WFS dataset holds only the features fetched so far: their extent is not the dataset's
    FloatRectangle ext = lyr.provider instanceof DataProviderWFS ? null : lyr.getLayerExtent();
    String[] extent = ext == null ? new String[] {lyr.metadata.getVal(4), lyr.metadata.getVal(5),
        lyr.metadata.getVal(6), lyr.metadata.getVal(7)}
        : new String[] {String.valueOf(ext.x), String.valueOf(ext.x2), String.valueOf(ext.y), String.valueOf(ext.y2)};
    for (int i = 0; i < 4; i++)
      if (extent[i] != null)
      {
        data.writeShort(4 + i);
        data.writeUTF(extent[i]);
      }
    for (int i = 0; i < META_KEYS.length; i++)
      if (lyr.metadata.getVal(META_KEYS[i]) != null)
      {
        data.writeShort(META_KEYS[i]);
        data.writeUTF(lyr.metadata.getVal(META_KEYS[i]));
      }
    data.writeShort(0);
    if (lyr instanceof LayerVector)
    {
      data.write(lyr.dataStorage.getObjectType());
      int count = lyr.getFieldOriginalCount();
      data.writeShort(count);
      for (int i = 0; i < count; i++)
      {
        FieldDef def = lyr.getFieldDef(i);
        data.writeUTF(def.name);
        data.writeInt(def.type);
        data.write(def.visible ? 1 : 0);
      }
    }
  }

  /**
   * java org.tellanor.stub.MapServerStub port=8090 data=stubs/mapserv wfs=http://127.0.0.1:8091/wfs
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
    if (data == null)
      data = "stubs/mapserv";
    MapServerStub stub = new MapServerStub(new File(data), (String) settings.get("wfs"));
    String port = (String) settings.get("port");
    int p = stub.start(port == null ? 8090 : Integer.parseInt(port));
    System.out.println("Map server stand-in at http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + p + "/mapserv");
  }
}
