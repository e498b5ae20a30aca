package org.tellanor.tm;

import java.awt.Component;

import org.tellanor.map.Carte;
import org.tellanor.map.CarteHost;
import org.tellanor.map.CarteHostListener;
import org.tellanor.map.Layer;
import org.tellanor.map.Project;
import org.tellanor.map.StatusListener;
import org.tellanor.util.XmlElement;

/**
 * Plug-in that opens the password window (FramePass) of a map whose data come from the map
 * server: once the server has answered, when a dataset wants a password that was never asked for,
 * and again when the server refused the one given. In the layout:
 * &lt;component class="org.tellanor.tm.PassOpener" name="passwords" map="..."/&gt;
 */
public class PassOpener extends Component implements CarteHostListener, StatusListener
{
  private Carte map;
  private FramePass frame = null;

  public void setParameters(CarteHost host, XmlElement config)
  {
    map = host.getMapByName(config);
    map.statusListeners.addElement(this);
  }

  public void stop()
  {
    if (frame != null)
      frame.dispose();
  }

  public void notifyStatus(int code, Object status)
  {
    if (code == SP_GOT_RESULT)
      check();
  }

  public void afterProjectLoaded(boolean bSuccess)
  {
    if (bSuccess)
      check();
  }

  private synchronized void check()
  {
    Project prj = map.getProject();
    if (prj == null)
      return;
    boolean open = false;
    for (int i = 0; i < prj.getLayerCount(); i++)
    {
      Layer lyr = prj.getLayerByIndex(i);
      if (lyr.isPassResolved())
        continue;
      // the server drops a refused password from the layer; the project forgets it here
      if (lyr.metadata.getVal(303) == null && prj.datasetPasswords.remove(lyr.datasetId) != null)
        open = true;
      open |= lyr.metadata.passFirstTime;
    }
    if (open)
    {
      frame = new FramePass(map);
      frame.setVisible(true);
    }
  }
}
