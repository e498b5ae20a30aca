package org.tellanor.serv;

import java.net.URLDecoder;
import java.util.StringTokenizer;

/**
 * Helpers of the map server.
 */
public class Utils
{
  /**
   * The decoded value of a parameter of a URL query ("a=1&amp;b=2"); the name is matched ignoring
   * case, and def is returned when the query has no value for it.
   */
  public static String getParam(String params, String key, String def)
  {
    if (params == null)
      return def;
    StringTokenizer st = new StringTokenizer(params, "&");
    while (st.hasMoreTokens())
    {
      String s = st.nextToken();
      int k = s.indexOf('=');
      if (k > 0 && k < s.length() - 1 && s.substring(0, k).equalsIgnoreCase(key))
      {
        try
        {
          return URLDecoder.decode(s.substring(k + 1), "UTF-8");
        }
        catch (Exception e)
        {
          return s.substring(k + 1);
        }
      }
    }
    return def;
  }
}
