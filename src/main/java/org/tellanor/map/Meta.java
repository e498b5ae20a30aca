package org.tellanor.map;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import org.tellanor.util.AlovMapException;
import org.tellanor.util.Strings;
import org.tellanor.util.XmlElement;
import org.tellanor.util.XmlUtils;

/**
 * Metadata of a layer: texts under numeric keys, and the load state of the layer. A metadata
 * file holds one element per key:
 * <pre>
 * &lt;metadata&gt;
 *   &lt;item key="34"&gt;shapefile&lt;/item&gt;
 *   &lt;item key="8" lang="en"&gt;Roads&lt;/item&gt;
 * &lt;/metadata&gt;
 * </pre>
 */
public class Meta implements Serializable
{
  public boolean loadFailed = false;
  /** No metadata file has been read yet. */
  public boolean isNotLoaded = true;
  /** The layer data are loaded. */
  public boolean isLoaded = false;
  public boolean networkActivity = false;
  /** The dataset's password, if any, was accepted. */
  public boolean passResolved = true;
  public boolean passFirstTime = true;
  public boolean forceEmptyLoad = false;
  public boolean forceClearCache = false;
  public FloatRectangle maxExtent = new FloatRectangle();
  /** Bytes received for the layer, and the size above which it is cleared before a load. */
  public int memsize = 0, cachesize = 0;
  /** Seconds between reloads of the layer; 0 never. */
  public int reloadTimeRange = 0;

  private Hashtable values = new Hashtable();

  private static String langKey(int key, String lang)
  {
    return key + ":" + lang;
  }

  public String getVal(int key)
  {
    return (String) values.get(new Integer(key));
  }

  /**
   * The text in the given language, else the one without language.
   */
  public String getVal(int key, String lang)
  {
    String s = lang == null ? null : (String) values.get(langKey(key, lang));
    return s != null ? s : getVal(key);
  }

  /**
   * The text, or "" when the key has none.
   */
  public String getStr(int key)
  {
    String s = getVal(key);
    return s == null ? "" : s;
  }

  public double getDouble(int key)
  {
    return MapUtils.toDouble(getVal(key));
  }

  public void put(int key, String value)
  {
    values.put(new Integer(key), value);
  }

  public void delElement(int key)
  {
    values.remove(new Integer(key));
  }

  /**
   * Label of a field: key 57 holds "alias=FIELD" pairs separated by commas. A field without an
   * alias is labelled with its name.
   */
  public String getFieldAlias(String name, String lang)
  {
    String aliases = getVal(57, lang);
    if (aliases != null && name != null)
    {
      StringTokenizer st = new StringTokenizer(aliases, ",");
      while (st.hasMoreTokens())
      {
        String pair = st.nextToken();
        int k = pair.indexOf('=');
        if (k > 0 && name.equalsIgnoreCase(pair.substring(k + 1).trim()))
          return pair.substring(0, k).trim();
      }
    }
    return name;
  }

  /**
   * Reads a metadata file; keys it holds replace the ones held.
   */
  public void loadMetadata(InputStream is) throws AlovMapException
  {
    XmlElement root = XmlUtils.parseStream(is, null);
    if (root == null)
      throw new AlovMapException(301, "Empty metadata file");
    Vector items = root.getChildren();
    int count = items == null ? 0 : items.size();
    for (int i = 0; i < count; i++)
    {
      XmlElement item = (XmlElement) items.elementAt(i);
      int key = XmlUtils.getInt("key", item, 0);
      String lang = item.getAttributeValue("lang");
      String value = item.value == null ? "" : item.value.trim();
      if (key == 0)
        throw new AlovMapException(301, "Metadata item without key: " + item.getNodeName());
      if (lang == null)
        put(key, value);
      else
        values.put(langKey(key, lang), value);
    }
    isNotLoaded = false;
  }

  /**
   * Reads a world file: pixel width, two rotation terms, pixel height (negative) and the map
   * coordinates of the centre of the upper left pixel. They go to keys 144, 145, 142 and 143.
   */
  public void loadWorldfile(InputStream is) throws AlovMapException
  {
    double[] terms = new double[6];
    try
    {
      BufferedReader reader = new BufferedReader(new InputStreamReader(is));
      for (int i = 0; i < 6; i++)
        terms[i] = Double.parseDouble(reader.readLine().trim());
      reader.close();
    }
    catch (Exception e)
    {
      throw new AlovMapException(301, "Invalid world file. " + e.getMessage());
    }
    put(144, String.valueOf(terms[0]));
    put(145, String.valueOf(terms[3]));
    put(142, String.valueOf(terms[4]));
    put(143, String.valueOf(terms[5]));
  }

  /**
   * Server type from the text under key 168: its number, or -1.
   */
  public static int getSrvId(String s)
  {
    return Strings.isNullOrBlank(s) ? -1 : Strings.strToInt(s.trim(), -1);
  }
}
