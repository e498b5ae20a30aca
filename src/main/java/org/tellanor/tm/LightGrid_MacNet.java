package org.tellanor.tm;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

import org.tellanor.viewer.LightGrid;

/**
 * The grid of the MacNet attribute window: a description column, a column of "On Map" links, a
 * column of web links colWidth2 pixels wide (0 hides it) and the hidden record id. The link
 * cells of the records are drawn as links.
 */
public class LightGrid_MacNet extends LightGrid
{
  private static final int ONMAP_WIDTH = 70;
  private static final Color LINK = new Color(0, 0, 200);

  public int colWidth2 = 120;

  /**
   * Sizes the columns before the grid is redrawn: the description takes the room the link
   * columns leave.
   */
  public void endUpdate()
  {
    if (colCount == 4)
    {
      int w = getViewportSize().width - ONMAP_WIDTH - colWidth2;
      setColumnWidth(0, Math.max(w, 200));
      setColumnWidth(1, ONMAP_WIDTH);
      setColumnWidth(2, colWidth2);
    }
    super.endUpdate();
  }

  protected void drawCell2(Rectangle cell, Graphics g, String text, byte type, int row, int col)
  {
    if (row > 0 && (col == 1 || col == 2) && text == null)
    {
      super.drawCell2(cell, g, null, type, row, col);
      g.setColor(LINK);
      String link = col == 1 ? "Show" : "Visit";
      int y = cell.y + (cell.height + g.getFont().getSize()) / 2 - 2;
      g.drawString(link, cell.x + 4, y);
      g.drawLine(cell.x + 4, y + 1, cell.x + 4 + g.getFontMetrics().stringWidth(link), y + 1);
    }
    else
      super.drawCell2(cell, g, text, type, row, col);
  }
}
