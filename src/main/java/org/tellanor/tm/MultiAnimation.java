package org.tellanor.tm;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.util.Vector;

/**
 * Blinking marks, such as the legend's sign of a layer still loading: each running animation
 * shows its image (a dot without one) in a rectangle of a component and clears it in turn. One
 * thread drives them all while any runs.
 */
public class MultiAnimation implements Runnable
{
  private static final int DELAY = 400;
  private static Vector running = new Vector();
  private static Thread thread = null;

  private Component comp;
  private Image image;
  private Rectangle rect;
  private Color back;
  private boolean shown = false;

  private MultiAnimation(Component comp, Image image, Rectangle rect, Color back)
  {
    this.comp = comp;
    this.image = image;
    this.rect = rect;
    this.back = back;
  }

  public static synchronized MultiAnimation startAnimation(Component comp, Image image, Rectangle rect, Color back)
  {
    MultiAnimation a = new MultiAnimation(comp, image, rect, back);
    running.addElement(a);
    if (thread == null)
    {
      thread = new Thread(new MultiAnimation(null, null, null, null), "MultiAnimation");
      thread.setDaemon(true);
      thread.start();
    }
    return a;
  }

  /**
   * Ends the animation and clears its rectangle.
   */
  public static synchronized void stopAnimation(MultiAnimation a)
  {
    if (a != null && running.removeElement(a) && a.shown)
      a.step();
  }

  public void run()
  {
    while (true)
    {
      try
      {
        Thread.sleep(DELAY);
      }
      catch (InterruptedException e)
      {
      }
      synchronized (MultiAnimation.class)
      {
        if (running.size() == 0)
        {
          thread = null;
          return;
        }
        for (int i = 0; i < running.size(); i++)
          ((MultiAnimation) running.elementAt(i)).step();
      }
    }
  }

  private void step()
  {
    shown = !shown;
    Graphics g = comp.getGraphics();
    if (g == null)
      return;
    try
    {
      g.setColor(back);
      g.fillRect(rect.x, rect.y, rect.width, rect.height);
      if (shown && image != null)
        g.drawImage(image, rect.x, rect.y, rect.width, rect.height, null);
      else if (shown)
      {
        g.setColor(Color.blue);
        g.fillOval(rect.x + rect.width / 4, rect.y + rect.height / 4, rect.width / 2, rect.height / 2);
      }
    }
    finally
    {
      g.dispose();
    }
  }
}
