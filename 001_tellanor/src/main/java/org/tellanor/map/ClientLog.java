/*
 * Keeps an in-memory history of status lines, capped near thirty entries, and turns status codes
 * into formatted lines. Each line carries a time stamp, an optional map name, the layer and the
 * message. Positive codes are treated as errors: they are framed by blank lines and followed by an
 * explanation looked up by code. getText joins the history with CRLF line endings.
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

/**
 * Client logger called from the engine core and components. It keeps
 * a limited history of status messages.
 */
public class ClientLog implements Logger, Const {

  private static Hashtable explanations = null;
  
  /**
   * Set explanations
   * @param explanations
   */
  public void setExplanations(Hashtable explanations) {
	  // The field is static, so a table set through any instance applies to every ClientLog.
	  this.explanations = explanations;
  }

    public void init() {
    }

    static final String ASTERICS = "***";

    private static final String DATE_FORMAT = "yyyy.MM.dd hh:mm:ss";

    public static boolean showMapName = false;

    public void log(int level, String message) {
        // The list grows to 31 entries, then drops one per add. Index 0 always stays. When the
        // first error session began with an empty line, the dated line sits at index 1, so index 2
        // is removed instead.
        if(status.size() > 30) // Limit a size of the message history
            status.removeElementAt(((String) status.elementAt(0)).length() == 0 ? 2 : 1); // keep the first message, which carries the date
        status.addElement(message);
        if(Log.debugLevel > 1)
            System.out.println(message);
    }

    public void log(int level, Exception ex) {
	log(level, ex.getMessage());
    }

    private SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm:ss");
    private Vector status = new Vector();

  public Vector getStatus() {
    return status;
  }

  public String getText() {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < status.size(); i++) {
      sb.append((String) status.elementAt(i)).append("\r\n");
    }
    return sb.toString();
  }

  public void addStatusInfo(int messageCode, String mapName, Layer lyr, String obj) {

    StringBuffer sMess = new StringBuffer();
    // Only the first entry of the history gets the full date. Later entries carry just the time.
    if (status.size() == 0) {
      // First message in the session - we print date and for everything
      // just - time
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
      sMess.append(sdf.format(new Date(System.currentTimeMillis())));
    } else
      sMess.append(sdf2.format(new Date(System.currentTimeMillis())));
    if (!Strings.isNullOrBlank(mapName) && showMapName)
      sMess.append(" ").append(mapName);

    String sLayer = "";

    /* Layer name */
    if (lyr != null) {
      // The "#id: " prefix appears only for layers without a provider. For example, dataset "7"
      // and layer "Roads" give "#7: Roads. ".
      if (!Strings.isNullOrBlank(lyr.datasetId) && lyr.provider == null)
        sLayer = new StringBuffer().append("#").append(lyr.datasetId).append(": ").toString();
      sLayer = new StringBuffer().append(sLayer).append(lyr.getName()).append(". ").toString();
    }

    sMess.append("  ");
    String sMessage = Strings.isNullOrBlank(obj)?"":new StringBuffer().append(obj).append(". ").toString();

    // For code 5, layer Roads and object "Not found", the line reads "12:00:00    *** ERROR#5 ***
    // Roads. Not found. ".
    if (messageCode > 0) {
      log(-1, "");
      /* Error message */
      sMess.append("  ").append(
          ClientLog.ASTERICS).append(" ").append(
          new StringBuffer().append("ERROR#").append(messageCode).toString()).append(" ").append(ClientLog.ASTERICS).append(
          "  ").append(sLayer).append(sMessage);
      log(-1, sMess.toString());
      
      // Get explanation for the message code
      if (explanations != null){
    	  // Explanations are keyed by the code's decimal string, for example "5".
    	  String expl = (String) explanations.get(String.valueOf(messageCode));
    	  if (!Strings.isNullOrBlank(expl)) {
    		  log(-1, "");
    		  log(-1, expl);
    	  }
      }
      log(-1, "");
    } else {
      // Non-error lines put the message text before the layer name.
      sMess.append("  ").append(sMessage).append(sLayer);
      log(0, sMess.toString());
    }
  }

  public void kill() {
    // The history becomes null, so this logger cannot record or return messages afterwards.
    status.removeAllElements();
    status = null;
  }

}
