package org.tellanor.serv;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.tellanor.serv.wfs.WfsQuery;
import org.tellanor.util.XmlElement;
import org.tellanor.util.XmlUtils;

/**
 * Client of an OGC Web Feature Service (WFS 1.0).
 */
public class OGC_WFS
{
  /**
   * Posts a GetFeature request of the query, with its properties and filter, asking for GML 2.
   *
   * @return the root element of the GML answer
   */
  public static XmlElement queryWFS(String url, WfsQuery query) throws Exception
  {
    XmlElement request = new XmlElement("GetFeature");
    request.addAttribute("xmlns", "http://www.opengis.net/wfs");
    request.addAttribute("service", "WFS");
    request.addAttribute("version", "1.0.0");
    request.addAttribute("outputFormat", "GML2");
    request.addChild(query.getXml());

    HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
    con.setDoOutput(true);
    con.setRequestMethod("POST");
    con.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
    XmlUtils.writeStream(request, new DataOutputStream(con.getOutputStream()), "UTF-8");
    InputStream in = new BufferedInputStream(con.getInputStream());
    try
    {
      return XmlUtils.parseStream(in, "");
    }
    finally
    {
      in.close();
    }
  }
}
