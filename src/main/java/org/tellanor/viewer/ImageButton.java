/*
 * Shows a toolbar button and runs its tool or command when a mouse release lands inside it.
 * setParameters reads the layout element and, only for a tool or command, adds the action and
 * registers with the map for status. Clicks do nothing until then, since the action is added
 * there. notifyStatus and afterProjectLoaded keep the pressed look in step with the map's current
 * tool.
 */
package org.tellanor.viewer;

import java.awt.AWTEventMulticaster;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.TextComponent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import org.tellanor.map.Carte;
import org.tellanor.map.CarteHost;
import org.tellanor.map.CarteHostListener;
import org.tellanor.map.ProxyRequest;
import org.tellanor.map.StatusListener;
import org.tellanor.util.XmlElement;
import org.tellanor.util.XmlUtils;

/**
 * Toolbar button showing an image, or its label, raised or pressed down. The layout element may
 * give it a map tool (attribute tool, pressed while the tool is set) or a command: fullextent
 * shows the project's full extent, log opens the log window, search searches the active layer
 * for the text of the component named by field (searchType 32 a text, 35 an expression).
 */
public class ImageButton extends Canvas implements CarteHostListener, StatusListener
{
  private Image image = null;
  private String label = null;
  private boolean down = false;
  private ActionListener actionListener = null;
  private Carte map = null;
  private byte tool = 0;
  private String command = null;

  public ImageButton()
  {
    addMouseListener(new MouseAdapter()
    {
      public void mouseReleased(MouseEvent e)
      {
        // A release outside the button cancels the click; the action command is the component's
        // name.
        if (contains(e.getPoint()) && actionListener != null)
          actionListener.actionPerformed(new ActionEvent(ImageButton.this, ActionEvent.ACTION_PERFORMED, getName()));
      }
    });
  }

  public void setParameters(final CarteHost host, final XmlElement el)
  {
    // A missing image gives null, and the button then shows its label, which defaults to the
    // component name.
    image = host.getImage(XmlUtils.getString("image", el, null));
    label = XmlUtils.getString("label", el, getName());
    tool = (byte) XmlUtils.getInt("tool", el, 0);
    command = XmlUtils.getString("command", el, null);
    map = host.getMapByName(el);
    // Buttons with neither a tool nor a command get no action and never follow the map's tool.
    if (tool != 0 || command != null)
    {
      map.statusListeners.addElement(this);
      addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          // A tool wins over a command. When tool is 0 the guard above ensures command is not
          // null.
          if (tool != 0)
            map.setTool(tool);
          else if (command.equalsIgnoreCase("fullextent"))
            map.zoomFull();
          else if (command.equalsIgnoreCase("log"))
          {
            FrameStatus frame = new FrameStatus(map);
            frame.load(map.log.getStatus());
            frame.setVisible(true);
          }
          else if (command.equalsIgnoreCase("search") && map.getActiveLayer() != null)
          {
            // The field is looked up on each click, so its current text is searched; a missing or
            // non-text component does nothing.
            Component field = host.findComponent(XmlUtils.getString("field", el, null));
            if (field instanceof TextComponent)
              map.search(map.getActiveLayer().id, XmlUtils.getInt("searchType", el, ProxyRequest.SEARCH),
                  ((TextComponent) field).getText());
          }
        }
      });
    }
    repaint();
  }

  public void stop()
  {
  }

  public void notifyStatus(int code, Object status)
  {
    // Each tool change sets this button down only when the map's tool is its own; setDown
    // repaints.
    if (code == TPM_SET_TOOL && tool != 0)
      setDown(map.getTool() == tool);
  }

  public void afterProjectLoaded(boolean bSuccess)
  {
    if (tool != 0)
      setDown(map.getTool() == tool);
  }

  public void addActionListener(ActionListener l)
  {
    // The multicaster chains listeners, so each added one is called; adding to null just gives l.
    actionListener = AWTEventMulticaster.add(actionListener, l);
  }

  public void removeActionListener(ActionListener l)
  {
    actionListener = AWTEventMulticaster.remove(actionListener, l);
  }

  public void setDown(boolean down)
  {
    this.down = down;
    repaint();
  }

  public boolean isDown()
  {
    return down;
  }

  public Dimension getPreferredSize()
  {
    // getWidth(null) is -1 while the image is still loading, so the label size is used until it is
    // known; a 24x24 image gives 30x30.
    if (image != null && image.getWidth(null) > 0)
      return new Dimension(image.getWidth(null) + 6, image.getHeight(null) + 6);
    FontMetrics fm = getFontMetrics(getFont());
    return new Dimension(fm.stringWidth(label == null ? "" : label) + 12, fm.getHeight() + 8);
  }

  public void paint(Graphics g)
  {
    Dimension d = getSize();
    g.setColor(Color.lightGray);
    // Raised when up, sunken when down; the content then moves one pixel right and down.
    g.fill3DRect(0, 0, d.width, d.height, !down);
    int shift = down ? 1 : 0;
    if (image != null && image.getWidth(null) > 0)
      g.drawImage(image, (d.width - image.getWidth(null)) / 2 + shift, (d.height - image.getHeight(null)) / 2 + shift, this);
    else if (label != null)
    {
      FontMetrics fm = g.getFontMetrics();
      g.setColor(Color.black);
      // Centres the baseline vertically: height 20, ascent 12, descent 3 gives y = 29 / 2 = 14.
      g.drawString(label, (d.width - fm.stringWidth(label)) / 2 + shift, (d.height + fm.getAscent() - fm.getDescent()) / 2 + shift);
    }
  }
}
