package org.tellanor.tm;

import java.awt.Button;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import org.tellanor.map.Carte;
import org.tellanor.map.CarteHost;
import org.tellanor.map.CarteHostListener;
import org.tellanor.util.XmlElement;

/**
 * Button that opens the log window of its map, with the error codes as links.
 */
public class LogButton extends Button implements CarteHostListener, ActionListener
{
  private Carte map = null;

  public void setParameters(CarteHost host, XmlElement layout)
  {
    map = host.getMapByName(layout);
    addActionListener(this);
  }

  public void stop()
  {
  }

  public void actionPerformed(ActionEvent e)
  {
    FrameStatus frame = new FrameStatus(map);
    // the window lays its lines out with its own font metrics, so it is shown first
    frame.setVisible(true);
    frame.load(map.log.getStatus());
    frame.validate();
  }
}
