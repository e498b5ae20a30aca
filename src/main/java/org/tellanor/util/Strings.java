package org.tellanor.util;

import java.awt.Color;
import java.awt.Font;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Types;

/**
 * String helpers. A path's suffix is its last name's extension from the last '.', as ".shp";
 * names are split at '/' and '\'.
 */
public class Strings
{
  public static boolean isNullOrBlank(String s)
  {
    return s == null || s.trim().length() == 0;
  }

  private static int nameStart(String s)
  {
    return Math.max(s.lastIndexOf('/'), s.lastIndexOf('\\')) + 1;
  }

  /** Position of the suffix's '.', or the length of s when the last name has none. */
  private static int suffixStart(String s)
  {
    int i = s.lastIndexOf('.');
    return i < nameStart(s) ? s.length() : i;
  }

  /** Whether s ends in the suffix, case ignored; "" asks whether s has no suffix. */
  public static boolean checkSuffix(String s, String suffix)
  {
    return s.substring(suffixStart(s)).equalsIgnoreCase(suffix);
  }

  /** s with its suffix, if any, replaced by the given one. */
  public static String changeSuffix(String s, String suffix)
  {
    return s.substring(0, suffixStart(s)) + suffix;
  }

  /** The folder part of s with its trailing separator, or "" when s has none. */
  public static String extractDir(String s)
  {
    return s.substring(0, nameStart(s));
  }

  /**
   * rel itself when absolute (it starts with a separator, or has a ':' before any separator, as in
   * "http:", "file:" or "C:"); otherwise rel appended to the folder base, with each leading "../"
   * taking one folder off base.
   */
  public static String getAbsPath(String base, String rel)
  {
    int colon = rel.indexOf(':');
    int sep = rel.indexOf('/');
    int bs = rel.indexOf('\\');
    if (sep < 0 || (bs >= 0 && bs < sep))
      sep = bs;
    if (sep == 0 || (colon > 0 && (sep < 0 || colon < sep)))
      return rel;
    while (rel.startsWith("./") || rel.startsWith(".\\"))
      rel = rel.substring(2);
    while ((rel.startsWith("../") || rel.startsWith("..\\")) && base.length() > 0)
    {
      base = extractDir(base.substring(0, base.length() - 1));
      rel = rel.substring(3);
    }
    return base.concat(rel);
  }

  /**
   * Replaces each c in s: an obj starting with '%' goes in as it is ("%20"), any other as the
   * entity "&obj;" ("amp" gives "&amp;").
   */
  public static String setObj(String s, char c, String obj)
  {
    String rep = obj.charAt(0) == '%' ? obj : "&" + obj + ";";
    StringBuffer sb = new StringBuffer(s.length());
    for (int i = 0; i < s.length(); i++)
    {
      char ch = s.charAt(i);
      if (ch == c)
        sb.append(rep);
      else
        sb.append(ch);
    }
    return sb.toString();
  }

  /** Trims sb and turns each run of white space inside it into one space. */
  public static void deleteSpaces(StringBuffer sb)
  {
    int n = 0;
    boolean space = false;
    for (int i = 0; i < sb.length(); i++)
    {
      char c = sb.charAt(i);
      if (Character.isWhitespace(c))
        space = n > 0;
      else
      {
        if (space)
          sb.setCharAt(n++, ' ');
        sb.setCharAt(n++, c);
        space = false;
      }
    }
    sb.setLength(n);
  }

  /**
   * s as an object of the given kind: 1001 Integer, 1002 Float, 1003 String, 1004 Color "r:g:b",
   * 1005 Boolean "true"/"false", 1006 Font "name:style:size"; or of a java.sql.Types type, as the
   * data storage keeps field values. Unknown kinds give s. Text that does not fit throws.
   */
  public static Object strToObject(String s, int code)
  {
    String t = s.trim();
    switch (code)
    {
      case 1001:
      case Types.INTEGER:
        return Integer.valueOf(t);
      case 1002:
      case Types.NUMERIC:
      case Types.DECIMAL:
      case Types.FLOAT:
      case Types.REAL:
        return Float.valueOf(t);
      case 1004:
      {
        String[] p = t.split(":");
        if (p.length != 3)
          throw new IllegalArgumentException("Color must be r:g:b: " + s);
        return new Color(Integer.parseInt(p[0].trim()), Integer.parseInt(p[1].trim()), Integer.parseInt(p[2].trim()));
      }
      case 1005:
        if (t.equalsIgnoreCase("true"))
          return Boolean.TRUE;
        if (t.equalsIgnoreCase("false"))
          return Boolean.FALSE;
        throw new IllegalArgumentException("Not a boolean: " + s);
      case 1006:
      {
        String[] p = t.split(":");
        if (p.length != 3)
          throw new IllegalArgumentException("Font must be name:style:size: " + s);
        return new Font(p[0].trim(), Integer.parseInt(p[1].trim()), Integer.parseInt(p[2].trim()));
      }
      case Types.BIT:
      case Types.TINYINT:
        return Byte.valueOf(t);
      case Types.SMALLINT:
        return Short.valueOf(t);
      case Types.BIGINT:
        return Long.valueOf(t);
      case Types.DOUBLE:
        return Double.valueOf(t);
      case Types.DATE:
      case Types.TIME:
      case Types.TIMESTAMP:
        return ExDate.parseObject(t);
      default:
        return s;
    }
  }

  public static int strToInt(String s, int def)
  {
    try
    {
      return Integer.parseInt(s.trim());
    }
    catch (Exception e)
    {
      return def;
    }
  }

  /** A number's int part, or text read as a number; def for null or other text. */
  public static int objToInt(Object o, int def)
  {
    if (o instanceof Number)
      return ((Number) o).intValue();
    try
    {
      return (int) Double.parseDouble(o.toString().trim());
    }
    catch (Exception e)
    {
      return def;
    }
  }

  /** Decodes %XX escapes (UTF-8); '+' stays as it is. */
  public static String decode(String s)
  {
    return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
  }

  /** Index of s in arr, case ignored, or -1. */
  public static int arrayContains(String s, String[] arr)
  {
    for (int i = 0; i < arr.length; i++)
      if (arr[i].equalsIgnoreCase(s))
        return i;
    return -1;
  }

  /**
   * d rounded for display. A positive precision 10^n keeps n decimals ("12.50" for 12.5 and 100);
   * a negative one rounds to a multiple of its size (12300 for 12345 and -100).
   */
  public static String doubleToStr(double d, int precision)
  {
    if (precision < 0)
      return String.valueOf(Math.round(d / -precision) * -precision);
    int scale = 0;
    for (int p = precision; p >= 10; p /= 10)
      scale++;
    return BigDecimal.valueOf(Math.round(d * precision), scale).toPlainString();
  }
}
