package org.tellanor.stub;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

import org.tellanor.map.Layer;
import org.tellanor.map.LayerSetup;
import org.tellanor.map.LayerVector;
import org.tellanor.map.Project;
import org.tellanor.projections.Operation;
import org.tellanor.serv.wfs.DataProviderWFS;
import org.tellanor.util.Strings;

/**
 * Stands in for the dataset store of a map server or a WFS: the layers of the project documents
 * (*.xml, the viewer's project format) in one folder, read by the program's own Project, Loader
 * and data providers, and kept by dataset id. A dataset is taken from the first document (by
 * file name) that holds it. Relative data urls are resolved against the folder; a dataset whose
 * type (metadata 34) is "wfs" is read through DataProviderWFS from the WFS the setting wfs names,
 * else from its url.
 */
class Catalog implements LayerSetup
{
  /** Layers by dataset id, and the load warnings of those that have one. */
  Hashtable layers = new Hashtable(), warnings = new Hashtable();

  /**
   * @param projection the projection the vector datasets are turned into, or null
   */
  Catalog(File folder, String wfs, Operation projection) throws Exception
  {
    File[] files = folder.listFiles();
    Arrays.sort(files);
    for (int i = 0; i < files.length; i++)
    {
      if (!files[i].getName().endsWith(".xml"))
        continue;
      Project prj = new Project();
      InputStream is = new FileInputStream(files[i]);
      try
      {
        prj.load(is, this);
      }
      finally
      {
        is.close();
      }
      for (int k = 0; k < prj.getLayerCount(); k++)
      {
        Layer lyr = prj.getLayerByIndex(k);
        if (lyr.provider == null || layers.containsKey(lyr.datasetId))
          continue;
        String url = lyr.connectionData == null ? null : lyr.connectionData.getProperty("url");
        if ("wfs".equalsIgnoreCase(lyr.metadata.getVal(34)))
        {
          lyr.provider = new DataProviderWFS(lyr);
          if (wfs != null)
            url = wfs;
        }
        else if (url != null && url.indexOf(":/") < 0)
          url = new File(folder, url).toURI().toString();
        if (url != null)
          lyr.connectionData.setProperty("url", url);
        String warning = lyr.provider.loadComplete();
        if (!Strings.isNullOrBlank(warning))
          warnings.put(lyr.datasetId, warning);
        if (projection != null && lyr instanceof LayerVector && !(lyr.provider instanceof DataProviderWFS))
          projection.transform2((LayerVector) lyr, Boolean.FALSE);
        layers.put(lyr.datasetId, lyr);
      }
    }
  }

  Layer get(String datasetId)
  {
    return (Layer) layers.get(datasetId);
  }

  public void addStatusInfo(int code, Layer layer, String message)
  {
    if (code != 0)
      System.err.println("ERROR#" + code + " " + (layer == null ? "" : layer.datasetId + " ") + message);
  }

  /**
   * The projection a text names: "Name;key=value;...", Name an Operation of package projections
   * without that suffix (Mercator, Mollweide, LCC1SP, LCC2SP, UTM_ZGS_); a (semi-major axis), rf
   * (inverse flattening) and b (semi-minor axis) give the ellipsoid, numeric keys the EPSG
   * parameters (8801 latitude and 8802 longitude of origin, 8805 scale, 8806 and 8807 false
   * easting and northing, ...).
   */
  static Operation parseProjection(String text) throws Exception
  {
    StringTokenizer st = new StringTokenizer(text, ";");
    Operation op = (Operation) Class.forName("org.tellanor.projections." + st.nextToken().trim() + "Operation")
        .getDeclaredConstructor().newInstance();
    Properties ellipsoid = new Properties();
    while (st.hasMoreTokens())
    {
      String s = st.nextToken();
      int k = s.indexOf('=');
      String key = s.substring(0, k).trim(), value = s.substring(k + 1).trim();
      if (Character.isDigit(key.charAt(0)))
        op.getProperties().setProperty(key, value);
      else
        ellipsoid.setProperty(key, value);
    }
    op.setEllipsoidParams(Double.parseDouble(ellipsoid.getProperty("a", "0")),
        Double.parseDouble(ellipsoid.getProperty("rf", "0")), Double.parseDouble(ellipsoid.getProperty("b", "0")));
    if (!op.prepare())
      throw new Exception("Projection lacks parameters: " + text);
    return op;
  }
}
