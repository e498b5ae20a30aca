package org.tellanor.util;

/**
 * Static log of the engine, written to the error stream.
 */
public class Log
{
  /** 0 shows errors only; above 0 information is shown too, above 1 callers add their own detail. */
  public static int debugLevel = 0;
  /** Receives every line as well, when set. */
  public static Logger logger = null;

  /**
   * A positive code is an error and shows as "ERROR#code". The layer is not named here: this
   * package does not know the map's layers.
   */
  public static void addMessage(int code, String mapName, Object layer, String msg)
  {
    StringBuffer sb = new StringBuffer();
    if (code > 0)
      sb.append("ERROR#").append(code).append(' ');
    if (!Strings.isNullOrBlank(mapName))
      sb.append(mapName).append(": ");
    if (msg != null)
      sb.append(msg);
    log(code > 0 ? -1 : 0, sb.toString());
  }

  public static void log(int level, String msg)
  {
    if (logger != null)
      logger.log(level, msg);
    if (level < 0 || debugLevel > 0)
      System.err.println(msg);
  }
}
