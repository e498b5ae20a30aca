package org.tellanor.viewer;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Label;
import java.awt.Panel;
import java.awt.ScrollPane;
import java.awt.SystemColor;

/**
 * Single-record form view of a plain table.
 */
public class LightForm extends ScrollPane {

  public static final String LIGHTFORM = "lightform";
  private static final byte HEADER = 0;
  private static final byte SELECTED = 1;
  private static final byte NORMAL = 2;

  private static final int EPS = 5;

  /** Rows * cols table */
  protected String[][] cells = null;

  /** Column info */
  protected int[] colType = null;

  /** flag show stop update the model */
  private boolean dontRefresh = false;
  private boolean needUpdate;

  /** number of columns */
  public int colCount = 0;

  /** number of rows */
  public int rowCount = 0;

  /** Current selected/active row. */
  public int currRow = 1;

  private Panel panel = null;

  private int defHeight = 23;

  /**
   * Constructs a new <code>LightForm</code> object.
   */
  public LightForm() {
    super(ScrollPane.SCROLLBARS_ALWAYS);
    setName(LIGHTFORM);
    setBackground(SystemColor.window);

    panel = new Panel();
    panel.setLayout(null);
    panel.setSize(1000, 1000);
    add(panel);
  }

  /**
   *  Moves the current row to the first one.
   */
  public void firstRecord() {
    currRow = 1;
    updateView();
  }

  /**
   * Moves the current row to the last one.
   */
  public void lastRecord() {
    currRow = rowCount - 1;
    updateView();
  }

  /**
   * Moves to the next row.
   */
  public void next() {
    if (currRow < rowCount - 1) {
      currRow++;
      updateView();
    }
  }

  /**
   * Moves to the previous row.
   */
  public void previous() {
    // Stops at row 1 so the header row is never shown as a record.
    if (currRow > 1) {
      currRow--;
      updateView();
    }
  }

  /**
   * Builds the header and value labels of the form.
   */
  protected void loadLabels() {
    panel.removeAll();

    // Needs the form to be displayable, since getGraphics returns null otherwise.
    Graphics g = getGraphics();
    Font fd = g.getFont();
    Font fc = new Font(fd.getName(), Font.BOLD, fd.getSize() + 1);
    panel.setFont(fc);
    FontMetrics fm = g.getFontMetrics();
    // Two extra pixels of row height; rows are spaced by a further 2.
    defHeight = fm.getHeight() + 2;
    g.dispose();
    int x = 2;
    int y = 2;
    Label l = null;
    // Only the first colCount - 1 columns get a header and value label pair.
    for (int i = 0; i < colCount - 1; i++) {
      l = new Label(getCell(i, 0));
      l.setFont(fd);
      panel.add(l);
      l.setBounds(x, y, 100, defHeight);

      l = new Label();
      panel.add(l);
      l.setBounds(x + 102, y, 100, defHeight);
      y = y + defHeight + 2;
    }
  }

  protected void updateView() {
    Label l = null;
    Graphics g = panel.getGraphics();
    FontMetrics fm = g.getFontMetrics();
    int w, maxw = 0;
    String s;
    // value labels sit at the odd component indexes, after each header label
    for (int i = 0, k = 1; i < colCount - 1; i++, k += 2) {
      l = (Label) panel.getComponent(k);
      s = getCell(i, currRow);
      // The extra "W" and 10 pixels leave slack so the text is not clipped.
      w = fm.stringWidth(s + "W") + 10;
      l.setText(s);
      l.setSize(w, defHeight);
      if (w > maxw) {
        maxw = w;
      }
    }
    g.dispose();
    // Value labels start at x = 104, so the width is the widest value plus 104; with defHeight 17
    // each row takes 19 pixels.
    panel.setSize(maxw + 104, (defHeight + 2) * colCount);
    doLayout();
    repaint();
  }

// ===============================================================

  /**
   * Retrieve a cell from the table.
   * @param col - the column number.
   * @param row - the row number.
   * @return the contents of the cell, null if cell is outside table.
   */
  public String getCell(int col, int row) {
    if (col < colCount && row < rowCount && col >= 0 && row >= 0) {
      return cells[row][col];
    }
    else {
      return null;
    }
  }

  /**
   * Set the contents of a cell.
   * @param col - the column number.
   * @param row - the row number.
   * @param value - the new cell value..
   */
  public void setCell(int col, int row, String value) {
    if (col < colCount && row < rowCount && col >= 0 && row >= 0) {
      cells[row][col] = value;
    }
  }

  /**
   * Gets the current selected row.
   */
  public int getCurrRow() {
    return currRow;
  }

  /**
   * Sets the current selected row.
   */
  public void setCurrRow(int r) {
    // Does not refresh the view; call updateView to show the new row.
    if (currRow != r) {
      currRow = r;
    }
  }

  /**
   * Set new table size.
   * @param w - the new width.
   * @param h - the new height.
   * @return true if the size changed.
   */
  public boolean setDimension(int w, int h) {
    if (w < 0) {
      w = 0;
    }
    if (h < 0) {
      h = 0;
    }
    if (colCount == w && rowCount == h) {
      return false;
    }

    String[][] newCells = new String[h][w];
    int toCopyW;
    if (w < colCount) {
      toCopyW = w;
    }
    else {
      toCopyW = colCount;
    }
    // only the header row is kept
    if (h > 0 && rowCount > 0) {
      for (int i = 0; i < toCopyW; i++) {
        newCells[0][i] = cells[0][i];
      }
    }
    colCount = w;
    rowCount = h;
    cells = newCells;
    // Row 0 is the header, so the first data row is 1.
    currRow = 1;

    return true;
  }

}
