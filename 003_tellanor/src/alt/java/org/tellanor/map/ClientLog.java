/*
 * Keeps a list of status messages in memory, capped near 30, and prints each one when
 * Log.debugLevel is above 1. addStatusInfo builds one timestamped line from a map id, layer and
 * action; error lines are framed with asterisks and blank entries and followed by explanation text
 * looked up by error number in a table shared by all instances.
 */
package org.tellanor.map;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import org.tellanor.util.Const;
import org.tellanor.util.Log;
import org.tellanor.util.Logger;
import org.tellanor.util.Strings;

public
class ClientLog  implements Logger, Const
{
  private static Hashtable explanations = null;

  static final String ASTERICS = "***";

  private static final String DATE_FORMAT = "yyyy.MM.dd hh:mm:ss";

  public static boolean showMapName = false;

  private SimpleDateFormat sdf2 = new SimpleDateFormat("hh:mm:ss");
  private Vector status = new Vector();


  public void setExplanations(Hashtable explanations)
  {
    ClientLog.explanations = explanations;
  }

  public void init()
  {
  }

  public void log(int level, String msg)
  {
    // Index 1 is dropped rather than 0, so the first entry, the one stamped with the full date, is
    // kept.
    if(status.size()>30)
      status.removeElementAt(1);
    status.addElement(msg);
    if(Log.debugLevel>1)
      System.out.println(msg);
  }

 public void log(int level, Exception e)
 {
   log(level, e.getMessage());
 }

  public Vector getStatus()
  {
    return status;
  }

  public String getText()
  {
    StringBuffer buf = new StringBuffer();
    for(int i = 0; i < status.size(); i++)
      buf.append((String)status.elementAt(i)).append("\r\n");
    return buf.toString();
  }

  public void addStatusInfo(int error, String mapId, Layer layer, String action)
  {
    StringBuffer buf = new StringBuffer();
    // Only the first message gets the full date; later ones get the time alone.
    if(status.size() == 0)
      buf.append(new SimpleDateFormat(DATE_FORMAT).format(new Date(System.currentTimeMillis())));
    else
      buf.append(sdf2.format(new Date(System.currentTimeMillis())));

    if(! Strings.isNullOrBlank(mapId) && showMapName)
      buf.append(" ").append(mapId);

    String layerName = "";
    if(layer != null)
    {
      // The dataset prefix is shown only for layers without a provider.
      if(! Strings.isNullOrBlank(layer.datasetId) && layer.provider == null)
        layerName = "#" + layer.datasetId + ": ";
      layerName += layer.getName() + ". ";
    }
    buf.append("  ");

    String fileName = Strings.isNullOrBlank(action) ? "" : action + ". ";
    if(error > 0)
    {
      log(-1, "");
      buf.append("  ").append(ASTERICS).append(" ").append("ERROR#" + error).append(" ").append(ASTERICS).append("  ").append(layerName).append(fileName);
      log(-1, buf.toString());
      if(explanations != null)
      {
        String str = (String)explanations.get(String.valueOf(error));
        if(! Strings.isNullOrBlank(str))
        {
          log(-1, "");
          log(-1, str);
        }
      }
      log(-1, "");
    }
    else
    {
      buf.append("  ").append(fileName).append(layerName);
      log(0, buf.toString());
    }
  }

  /**
   * After this the status list is null, so the instance can no longer log.
   */
  public void kill()
  {
    status.removeAllElements();
    status = null;
  }
}
