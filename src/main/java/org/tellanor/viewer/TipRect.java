package org.tellanor.viewer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Vector;

import org.tellanor.map.Carte;
import org.tellanor.map.MapUtils;

/**
 * A tooltip drawn straight onto the map: a box beside the point holding the text, wrapped at
 * maxWidth pixels (0: only at line breaks) and kept inside the map.
 */
class TipRect
{
  private Carte map;
  private Font font;
  private Vector lines;
  private Rectangle rect;
  private boolean fill, outline;
  private Color fillColor, outlineColor;

  TipRect(String text, Font font, Carte map, Point pt, boolean fill, boolean outline, Color fillColor,
      Color outlineColor, int maxWidth)
  {
    this.map = map;
    this.font = font;
    this.fill = fill;
    this.outline = outline;
    this.fillColor = fillColor;
    this.outlineColor = outlineColor;
    Graphics g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).getGraphics();
    g.setFont(font);
    lines = MapUtils.wrapString(g, text, maxWidth > 0 ? maxWidth : Integer.MAX_VALUE);
    FontMetrics fm = g.getFontMetrics();
    g.dispose();
    int w = 0;
    for (int i = 0; i < lines.size(); i++)
      w = Math.max(w, fm.stringWidth((String) lines.elementAt(i)));
    rect = new Rectangle(pt.x + 12, pt.y + 16, w + 8, lines.size() * fm.getHeight() + 4);
    // below and right of the point, or above and left of it where the map ends
    Dimension d = map.getSize();
    if (rect.x + rect.width > d.width)
      rect.x = Math.max(0, pt.x - rect.width - 4);
    if (rect.y + rect.height > d.height)
      rect.y = Math.max(0, pt.y - rect.height - 4);
  }

  void paint(Graphics g)
  {
    if (fill)
    {
      g.setColor(fillColor);
      g.fillRect(rect.x, rect.y, rect.width, rect.height);
    }
    g.setColor(outlineColor);
    if (outline)
      g.drawRect(rect.x, rect.y, rect.width, rect.height);
    g.setFont(font);
    FontMetrics fm = g.getFontMetrics();
    for (int i = 0; i < lines.size(); i++)
      g.drawString((String) lines.elementAt(i), rect.x + 4, rect.y + 2 + fm.getAscent() + i * fm.getHeight());
  }

  /**
   * Removes the tip: the map draws its image anew over it.
   */
  void dispose()
  {
    map.repaint(rect.x, rect.y, rect.width + 1, rect.height + 1);
  }
}
