/*
 * Displays a table of strings in an AWT scroll pane, with row 0 drawn as a column header that
 * stays at the top of the view, a highlighted current row, sorting on header clicks and optional
 * column resizing by dragging header edges. LightGrid keeps the cell matrix, per-column widths and
 * per-row heights, and derives cached pixel offsets (colX, rowY) from them; the inner GridPanel
 * canvas reads those arrays to paint and to map mouse points to cells. Size and current-row
 * changes go through updated(), which recomputes offsets and resizes and repaints the canvas
 * unless a beginUpdate/endUpdate pair is deferring that work. Row and cell selection are reported
 * to an optional GridCellEventListener.
 */
package org.tellanor.viewer;

import java.awt.Adjustable;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.ScrollPane;
import java.awt.SystemColor;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Vector;

import org.tellanor.data.SQLConst;

public class LightGrid extends ScrollPane implements AdjustmentListener {
    private static final int DEFAULT_COLUMN_WIDTH = 40;
    private static final int DEFAULT_ROW_HEIGHT = 17;
    /**
     * Height applied to new rows and used as the scroll step; setDimension replaces it, falling
     * back to DEFAULT_ROW_HEIGHT when given zero or less.
     */
    public int rowHeight = DEFAULT_ROW_HEIGHT;
    public static final String _GRID = "lightgrid";
    
    interface Compare {
        public int compare(String lhs, String rhs);
    };

    private class CompareNumber implements Compare {
        public int compare(String lhs, String rhs) {
            // A null cell or text that is not a number makes parseFloat throw, so numeric sorting
            // expects every cell in the sorted range to hold a parsable number.
            Float n1 = new Float(Float.parseFloat(lhs));
            Float n2 = new Float(Float.parseFloat(rhs));
            return n1.compareTo(n2);
        }
    };

    private class CompareString implements Compare {
        public int compare(String lhs, String rhs) {
            return lhs.compareTo(rhs);
        }
    };

    private class ColDef {
      String label;
      int colType;
      boolean editable;
      int index;
      public ColDef(String label, int colType, boolean editable, int index) {
        this.label = label;
        this.colType = colType;
        this.editable = editable;
        this.index = index;
      }
    }
    /**
     * Indexed as cells[row][col]; row 0 holds the header labels and data rows start at 1.
     */
    protected String[][] cells = null;
    protected int[] colWidths = null;
    /**
     * Per-column direction for the next header-click sort; it starts false (ascending) and is
     * flipped after each sort of that column.
     */
    protected boolean[] colSort = null;
    protected int[] colType = null;
    protected int[] rowHeights = null;
    /**
     * Cached left pixel offset of each column, a running sum of colWidths rebuilt by
     * updateColRowXY; rowY is the same for rows and rowHeights.
     */
    protected int[] colX = null;
    protected int[] rowY = null;
    private GridCellEventListener gridCellEventListener = null;
    /**
     * While true, updated() only records that a refresh is pending, and mouse clicks and key
     * presses on the canvas are ignored.
     */
    private boolean dontRefresh = false;
    private boolean needUpdate;
    private GridPanel panel;
    /**
     * Set by getVisibleArea: the first data row below the floating header, and the last row that
     * is at least partly visible.
     */
    private int topVisibleRow = 0;
    private int bottomVisibleRow = 0;
    public boolean colSizing = false;

    /**
     * Column whose right edge is being dragged during a resize, or -1 when no resize is armed.
     */
    private int col = -1;
    private Point lastPressed = null;
    private Cursor oldCursor = null;
    private static final byte HEADER = 0;
    private static final byte SELECTED = 1;
    private static final byte NORMAL = 2;
    private static final int MIN_COL_SIZE = 10;
    /**
     * Distance in pixels from a header column edge within which a press arms a column resize.
     */
    private static final int EPS = 5;
    protected boolean[] rowWasEdited = null;
    protected boolean wasEdited = false;
    
    protected Vector cols = null;

    /**
     * Row that setGridRow writes into; row 0 is refused there, so only a data row can be replaced.
     */
    protected int lastCurrRow = 0;
    public int colCount = 0;
    public int rowCount = 0;
    public int currRow = 1;

    /**
     * Vertical scrolling steps by one default row per unit and five rows per block; this object
     * listens to the vertical bar so scroll positions can be snapped to row boundaries.
     */
    public LightGrid() {
        super(SCROLLBARS_ALWAYS);
        setName(_GRID);
        setBackground(SystemColor.window);
        panel = new GridPanel(this,this);
        add(panel);
        final Adjustable vAdjustable = getVAdjustable();
        vAdjustable.setUnitIncrement(DEFAULT_ROW_HEIGHT);
        vAdjustable.setBlockIncrement(5 * DEFAULT_ROW_HEIGHT);
        vAdjustable.addAdjustmentListener(this);
    }

    /**
     * Rounds any scroll position that lands inside a row up to the start of the following row.
     * With rowHeight 17, a value of 20 gives ud 1.18 and t 1, so the bar is moved to 34; a value
     * of 34 gives ud exactly 2.0 and is left alone. Setting the value fires this listener again,
     * but the new value is already a whole multiple and stops there.
     */
    public void adjustmentValueChanged(AdjustmentEvent e) {
        int pos = e.getValue();
        Adjustable adjustable = (Adjustable) e.getSource();

        // Snap the scroll position up to the next whole row.
        double ud = pos * 1.0d / rowHeight;
        int t = pos / rowHeight;
        if (ud > t * 1.0d) {
            adjustable.setValue((t + 1) * rowHeight);
        }
    }

    /**
     * Out-of-range indices give null instead of an exception, and null also comes back for a cell
     * never filled.
     */
    public String getCell(int col, int row) {
        if ((col >= colCount) || (row >= rowCount) || (col < 0) || (row < 0))
            return null;

        return cells[row][col];
    }

    public void setCell(int col, int row, String str) {
        if ((col >= colCount) || (row >= rowCount) || (col < 0) || (row < 0))
            return;

        cells[row][col] = str;
    }

    public GridCellEventListener getGridCellEventListener() {
        return gridCellEventListener;
    }

    public void setGridCellEventListener(GridCellEventListener gridCellEventListener) {
        this.gridCellEventListener = gridCellEventListener;
    }

    public int getColWidth(int col) {
        if ((col >= colCount) || (col < 0))
            return 0;

        return colWidths[col];
    }

    public int getRowHeight(int row) {
        if ((row >= rowCount) || (row < 0))
            return 0;

        return rowHeights[row];
    }

    public void setColumnWidth(int col, int width) {
        if ((col >= colCount) || (col < 0))
            return;

        colWidths[col] = width;
        updated();
    }

    public void setRowHeight(int row, int height) {
        if ((row >= rowCount) || (row < 0))
            return;

        rowHeights[row] = height;
        updated();
    }

    /**
     * Sets currRow to 0, the header row; the next paint moves it down to the first visible data
     * row and fires cellClick again for the new row.
     */
    public void firstRecord() {
        final Adjustable vAdjustable = getVAdjustable();
        setScrollPosition(new Point(0, vAdjustable.getMinimum()));
        currRow = 0;
        cellClick();
        updated();
    }

    public void lastRecord() {
        final Adjustable vAdjustable = getVAdjustable();

        setScrollPosition(new Point(0, vAdjustable.getMaximum()));
        currRow = rowCount - 1;
        cellClick();
        updated();
    }

    /**
     * Moves the selection only while a data row follows; like previous(), it keeps currRow within
     * 1..rowCount-1 and reports the new row with column 0 and no mouse event.
     */
    public void next() {
        if (currRow < rowCount - 1) {
            setCurrRow(currRow + 1);
            cellClick();
        }
    }

    public void previous() {
        if (currRow > 1) {
            setCurrRow(currRow - 1);
            cellClick();
        }
    }
    private void cellClick() {
        GridCellEventListener gridCellEventListener = getGridCellEventListener();
        if (gridCellEventListener != null)
            gridCellEventListener.gridCellClicked(new Point(0, currRow), null);
    }

    /**
     * When the new row lies outside the range recorded by the last getVisibleArea call, the view
     * scrolls by a single row height, which is enough for the one-row steps of next(), previous()
     * and the arrow keys.
     */
    public void setCurrRow(int r) {
        if (currRow != r) {
            currRow = r;

            final Adjustable vAdjustable = getVAdjustable();
            int i = vAdjustable.getValue();

            if (currRow < topVisibleRow)
                vAdjustable.setValue(i - rowHeight);
            else if (currRow > bottomVisibleRow)
                vAdjustable.setValue(i + rowHeight);

            updated();
        }
    }

    /**
     * Copies columns 0 to colCount-2 of the given row, so the result has colCount-1 entries and
     * the last column is not included; null is returned before any cells exist.
     */
    protected String[] getGridRow(int row) {

      if(cells!=null) {
	String[] data = new String[colCount - 1];

	for (int _i = 0; _i < colCount - 1;_i++) {
	    data[_i] = getCell(_i, row);
	}
	return data;
      }
      else  return null;
    }

    /**
     * Overwrites columns 0 to colCount-2 of lastCurrRow and flags that row as edited; rowWasEdited
     * must already be allocated by setUnEdited.
     */
    protected void setGridRow(String[] data) {
      if (cells!=null && lastCurrRow>0) {
        wasEdited = true;
        rowWasEdited[lastCurrRow] = true;
        for (int _i = 0; _i < colCount - 1;_i++) {
	    setCell(_i, lastCurrRow, data[_i]);
	}
      }
    }

    /**
     * For each column where the value in currRow differs from data, ignoring case, that value is
     * written into every data row 1..rowCount-1; columns that already match are left untouched,
     * and afterwards every row is flagged as edited.
     */
    protected void setGridColumn(String[] data) {
      if (cells!=null && lastCurrRow>0) {
        wasEdited = true;
        for (int _i = 0; _i < colCount - 1;_i++) {
		if (!getCell(_i, currRow).equalsIgnoreCase(data[_i])) {
	            for (int _row=1;_row < rowCount;_row++) {
                        setCell(_i, _row, data[_i]);
                    }
                }
	}
        for (int i=0;i<rowWasEdited.length;i++) {
          rowWasEdited[i]=true;
        }
      }
    }

    /**
     * Quicksort of rows i..j by the text in column n, swapping whole rows across all columns; the
     * left part is sorted by recursion and the right part by the outer loop. The pivot is re-read
     * from row k1 each time, so when a swap moves the pivot row, k1 follows it to its new index.
     * With order true, i1 advances past cells greater than the pivot, giving descending order;
     * with order false it advances past smaller cells, giving ascending order.
     */
    public void sort(int i, int j, int n, boolean order, Compare cmp) {
        int i1;
        do {
            i1 = i;
            int j1 = j;
            int k1 = (i + j) / 2;
            do {
                if (order) {
                    for (; cmp.compare(getCell(n, k1),getCell(n, i1)) < 0; i1++);
                    for (; cmp.compare(getCell(n, k1), getCell(n, j1)) > 0; j1--);
                }
                else {
                    for (; cmp.compare(getCell(n, i1), getCell(n, k1)) < 0; i1++);
                    for (; cmp.compare(getCell(n, j1), getCell(n, k1)) > 0; j1--);
                }

                if (i1 <= j1) {
                    for (int _i = 0; _i < colCount;_i++) {
                        String strTemp = getCell(_i, i1);
                        setCell(_i, i1, getCell(_i, j1));
                        setCell(_i, j1,  strTemp);
                    }

                    if (k1 == i1)
                        k1 = j1;
                    else if (k1 == j1)
                        k1 = i1;

                    i1++;
                    j1--;
                }
            } while (i1 <= j1);

            if (i < j1)
                sort(i, j1, n, order, cmp);

            i = i1;
        } while (i1 < j);
    }

    /**
     * Calls to updated() between beginUpdate and endUpdate only mark a pending refresh, so many
     * changes cost a single layout and repaint.
     */
    public void beginUpdate() {
        dontRefresh = true;
        needUpdate = false;
    }

    public void endUpdate() {
        dontRefresh = false;

        if (needUpdate) {
            updateColRowXY();
            updateAll();
        }
    }

    private void updated() {
        if (dontRefresh) {
            needUpdate = true;
        }
        else {
            updateColRowXY();
            updateAll();
        }
    }

    /**
     * Sizes the canvas to the end of the last column and row, then lays out the scroll pane so the
     * scroll bars match and repaints. For widths 40, 60 and 30, colX is 0, 40, 100 and the width
     * is 100 + 30 = 130.
     */
    protected void updateAll() {
        int width, height;

        if (colCount > 0)
            width = colX[colCount - 1] + colWidths[colCount - 1];
        else
            width = 0;

        if (rowCount > 0)
            height = rowY[rowCount - 1] + rowHeights[rowCount - 1];
        else
            height = 0;

        panel.setSize(width, height);
        doLayout();
        panel.repaint();
    }

    /**
     * Returns false and changes nothing, not even the row height, when both counts already match.
     * Otherwise the overlapping block of old cells is copied into a new matrix; growing from 3x4
     * to 5x2 (columns x rows) copies columns 0-2 of rows 0-1, and new columns get width 40.
     * Existing row heights and column widths are kept, new rows get rowHeight, the view scrolls to
     * the top and currRow returns to 1.
     */
    public boolean setDimension(int newColCount, int newRowCount, int newRowHeight) {
        if (newColCount < 0) newColCount = 0;
        if (newRowCount < 0) newRowCount = 0;

        if ((colCount == newColCount) && (rowCount == newRowCount)) {
            return false;
        }

        colSort = new boolean[newColCount];

        String newCells[][] = new String[newRowCount][];
        for (int _i = 0; _i < newRowCount;_i++) {
            newCells[_i] = new String[newColCount];
        }

        int newColCount2 = (newColCount < colCount) ? newColCount : colCount;
        int newRowCount2 = (newRowCount < rowCount) ? newRowCount : rowCount;
        for (int _i = 0; _i < newRowCount; _i++) {
            int _j = 0;

            if (_i < newRowCount2) {
	        // Each old row is copied only across the columns both sizes share, so cells in added
	        // columns start as null.
	        System.arraycopy(cells[_i], 0, newCells[_i], 0, newColCount2);
                _j = newColCount2;
            }
        }

        int[] newRowHiehgts;
        if (newRowHeight > 0)
            rowHeight = newRowHeight;
        else
            rowHeight = DEFAULT_ROW_HEIGHT;
        final Adjustable vAdjustable = getVAdjustable();
        vAdjustable.setUnitIncrement(rowHeight);

        // Row heights and column widths are only rebuilt when their count changes, so an equal row
        // count keeps the old heights even if newRowHeight differs.
        if (newRowCount != rowCount) {
            newRowHiehgts = new int[newRowCount];

            if (newRowCount2 > 0)
                System.arraycopy(rowHeights, 0, newRowHiehgts, 0, newRowCount2);

            for (int _i = newRowCount2; _i < newRowCount; _i++) {
                newRowHiehgts[_i] = rowHeight;
            }
            rowHeights = newRowHiehgts;
        }

        int[] newColWidths;

        if (newColCount != colCount) {
            newColWidths = new int[newColCount];

            if (newColCount2 > 0)
                System.arraycopy(colWidths, 0, newColWidths, 0, newColCount2);

            for (int _i = newColCount2; _i < newColCount; _i++) {
                newColWidths[_i] = DEFAULT_COLUMN_WIDTH;
            }
            colWidths = newColWidths;
        }

        colCount = newColCount;
        rowCount = newRowCount;
        cells = newCells;
        updateColRowXY();
        setScrollPosition(0,0);
        currRow = 1;
        updated();
        return true;
    }

    /**
     * Rebuilds colX and rowY as running sums of widths and heights, reusing the old arrays when
     * their lengths still fit; it must run after any width, height or count change, because
     * painting and hit testing read only the cached offsets.
     */
    private void updateColRowXY() {
        int columns, rows;

        columns = colCount;
        rows = rowCount;

        int[] newColX = colX;
        int[] newRowY = rowY;

        if ((newColX == null) || (newColX.length != columns))
            newColX = new int[columns];

        if ((newRowY == null) || (newRowY.length != rows))
            newRowY = new int[rows];

        if (columns > 0) {
            newColX[0] = 0;
        }
  
        if (rows > 0)
            newRowY[0] = 0;

        for (int _i = 1; _i < columns; _i++) {
            newColX[_i] = newColX[_i - 1] + colWidths[_i - 1];
        }
  
        for (int _i = 1; _i < rows; _i++) {
            newRowY[_i] = newRowY[_i - 1] + rowHeights[_i - 1];
        }
  
        colX = newColX;
        rowY = newRowY;
    }

    /**
     * Returns the block of columns and rows that overlaps the viewport as a Rectangle in cell
     * units (x = first column, y = first row). With no overlap the width comes out as -2 - (-1) +
     * 1 = 0. A column touching the left edge counts, but a row ending exactly at visY does not.
     * With rows of 17, scroll y 34 and a 100-pixel viewport, rows 2 to 7 are visible;
     * topVisibleRow becomes 3 because row 2 is covered by the floating header.
     */
    public Rectangle getVisibleArea() {
        int loCol, hiCol, visX, visXEnd;
        int loRow, hiRow, visY, visYEnd;

        Point scrollPosition = getScrollPosition();

        Insets insets = getInsets();
        Dimension currentSize = getSize();

        currentSize.width -= insets.left + insets.right;
        currentSize.height -= insets.top + insets.bottom;

        int _colCount, _rowCount;
        _colCount = colCount;
        _rowCount = rowCount;

        int[] _colX, _rowY, _colWidth, _rowHeight;
        _colX = colX;
        _rowY = rowY;
        _colWidth = colWidths;
        _rowHeight = rowHeights;
        visX = scrollPosition.x;
        visY = scrollPosition.y;
        visXEnd = visX + currentSize.width - 1;
        visYEnd = visY + currentSize.height - 1;
        loCol = -1;
        hiCol = -2;
        loRow = -1;
        hiRow = -2;

        // Scanning stops at the first column past the visible run, because offsets only grow with
        // the index.
        for (int _i = 0; _i < _colCount; _i++) {
            if ((_colX[_i] <= visXEnd) && (_colX[_i] + _colWidth[_i] >= visX)) {
                if (loCol < 0)
                    loCol = _i;
                hiCol = _i;
            }
            else if (loCol >= 0)
                break;
        }
  
        for (int _j = 0; _j < _rowCount; _j++) {
            if ((_rowY[_j] <= visYEnd) && (_rowY[_j] + _rowHeight[_j] > visY)) {
                if (loRow < 0)
                    loRow = _j;
                hiRow = _j;
            }
            else if (loRow >= 0)
                break;
        }
        topVisibleRow = loRow + 1;
        bottomVisibleRow = hiRow;

        return new Rectangle(loCol, loRow, hiCol - loCol + 1, hiRow - loRow + 1);
    }

    /**
     * Maps a point in canvas coordinates to (column, row), or null if it falls outside every
     * column or row.
     */
    public Point getCellAt(Point p) {
        int loCol = -1;
        for (int _i = 0, visX = p.x, _colCount = colCount; _i < _colCount; _i++) {
            int _colX = colX[_i];
            if ((visX >= _colX) && (visX < _colX + colWidths[_i])) {
                loCol = _i;
                break;
            }
        }
  
        if (loCol < 0)
            return null;

        int loRow = -1;
        int _j, visY = p.y, _rowCount = rowCount;
        Point scrollPosition = getScrollPosition();

        // The header row stays at the top of the visible area.
        if ((_rowCount > 0) && (visY - scrollPosition.y < rowHeights[0])) {
            loRow = 0;
        } else {
            for (_j = 0; _j < _rowCount; _j++) {
                int _rowY = rowY[_j];
                if ((visY >= _rowY) && (visY < _rowY + rowHeights[_j])) {
                    loRow = _j;
                    break;
                }
            }
        }
  
        if (loRow < 0)
            return null;

        return new Point(loCol, loRow);
    }

    /**
     * Header cells get a raised bevel: light lines on the top and left, shadow lines inside the
     * bottom and right edges. Other cells are filled with the selection or background colour and
     * outlined. The text baseline is centred using the font size: a cell at y 17, height 17 and
     * font size 12 gives 17 + 29/2 - 2 = 29. The text is not clipped here; paint clips each
     * column.
     */
    protected void drawCell2(Rectangle cell, Graphics g, String text, byte type, int row, int col) {
        Color color;

        if (type == HEADER) {
            int x = cell.x;
            int y = cell.y;
            int w = cell.width;
            int h = cell.height;
            g.setColor(SystemColor.control);
            g.fillRect(cell.x, cell.y, cell.width, cell.height);
            g.setColor(SystemColor.controlShadow);
            g.drawLine(x + w - 2, y, x + w - 2, y + h - 2);
            g.drawLine(x, y + h - 2, x + w - 2, y + h - 2);
            g.setColor(SystemColor.controlLtHighlight);
            g.drawLine(x, y, x + w - 1, y);
            g.drawLine(x, y, x, y + h - 1);
            g.setColor(SystemColor.controlDkShadow);
            g.drawLine(x + w - 1, y, x + w - 1, y + h - 1);
            g.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
        }
        else {
            switch(type) {
            case SELECTED:
                color = SystemColor.activeCaption;
                break;
            default:
                color = getBackground();
                break;
            }
            g.setColor(color);
    
            g.fillRect(cell.x, cell.y, cell.width, cell.height);
            g.setColor(getForeground());
            g.drawRect(cell.x, cell.y, cell.width, cell.height);
        }
        switch(type) {
        case SELECTED:
            color = SystemColor.activeCaptionText;
            break;
        default:
            color = getForeground();
            break;
        }
        g.setColor(color);

        Font font = g.getFont();
        int y = cell.y + (cell.height + font.getSize()) / 2 - 2;

        if (text != null) {
            g.drawString(text, cell.x + 2, y);
        }
    }

    /**
     * Clears every edit flag and sizes rowWasEdited to the current row count, so it has to run
     * after setDimension and before setGridRow or setGridColumn.
     */
    protected void setUnEdited() {
      wasEdited = false;
      rowWasEdited = new boolean[rowCount];
    }

    /**
     * Appends to cols, which starts as null and must be given a Vector before column definitions
     * are added.
     */
    protected void addColDef(String label, int colType, boolean editable, int index) {
      ColDef def = new ColDef(label, colType, editable, index);
      cols.addElement(def);
    }

    protected int getColDefIndex(int i) {
      return ((ColDef) cols.get(i)).index;
    }

    protected boolean getColDefEditable(int i) {
      return ((ColDef) cols.get(i)).editable;
    }

    /**
     * Canvas inside the scroll pane that paints the cells and handles the mouse and keyboard; both
     * constructor arguments are given the same LightGrid, so grid and parentGrid refer to one
     * object.
     */
    private static class GridPanel extends Canvas implements MouseListener, KeyListener, MouseMotionListener {
        private LightGrid parentGrid = null;

        private final LightGrid grid;

        GridPanel(LightGrid grid,LightGrid parent) {
          this.grid = grid;
            parentGrid = parent;
            addMouseListener(this);
            addKeyListener(this);
            addMouseMotionListener(this);
        }

        /**
         * Paints at once through getGraphics instead of queuing a paint request, so a repaint
         * shows right after a change; nothing is drawn while the canvas has no graphics context.
         */
        public void repaint() {
            Graphics g;
            if ((g = getGraphics()) != null) {
                try {
                    paint(g);
                } finally {
                    g.dispose();
                }
            }
        }

        /**
         * Paints only the visible block of cells into an offscreen image sized to that block, then
         * clears the whole canvas and draws the image at the block's offset, so the cells appear
         * without flicker. The method returns early when there are no cells, no visible cell or no
         * image.
         */
        public void paint(Graphics graphics) {
            final LightGrid parentGrid = this.parentGrid;
            final String cells[][] = parentGrid.cells;
  
            if (cells == null)
                return;
  
            int c0, c1, r0, r1, x0, x1, y0, y1, w, h, selectedRow;
            Rectangle rect = parentGrid.getVisibleArea();

            if (rect == null)
                return;
            c0 = rect.x;
            r0 = rect.y;
            c1 = c0 + rect.width - 1;
            r1 = r0 + rect.height - 1;
            if ((c0 < 0) || (r0 < 0) || (c1 < 0) || (r1 < 0))
                return;

            final int[] colX = parentGrid.colX;
            final int[] rowY = parentGrid.rowY;
            x0 = colX[c0];
            x1 = colX[c1] + parentGrid.getColWidth(c1);
            y0 = rowY[r0];
            y1 = rowY[r1] + parentGrid.getRowHeight(r1);
            rect = new Rectangle();
            w = x1 - x0;
            h = y1 - y0;
            Image im = createImage(w, h);

            if (im == null)
                return;

            Graphics g;
            g = im.getGraphics();
            try {
                g.setColor(getBackground());
                g.fillRect(0, 0, w, h);
                // Keep the selected row inside the visible data rows.
                selectedRow = grid.currRow;
                // A current row at or above the top visible row would sit under the header, so it
                // moves to r0 + 1; one below the view moves to r1. A change is reported through
                // cellClick once drawing is done.
                if (grid.currRow <= r0)
                    grid.currRow = r0 + 1;
                else if ((grid.currRow > r1) && (r1 > 0))
                    grid.currRow = r1;

                for (int _i = c0; _i <= c1; _i++) {
                    int cx = colX[_i] - x0;
                    w = parentGrid.getColWidth(_i);
                    // Each column is clipped to its own strip so long text cannot run into the
                    // next column.
                    g.setClip(null);
                    g.clipRect(cx, 0, w, h);
    
                    for (int _j = r0; _j <= r1; _j++) {
                        rect.setBounds(cx, rowY[_j] - y0, w, parentGrid.getRowHeight(_j));
    
                        grid.drawCell2(rect, g, cells[_j][_i], (_j == grid.currRow) ? SELECTED : NORMAL, _j, _i);
                    }
                }
                // The header row is drawn over the top of the visible area.
                int y = parentGrid.getScrollPosition().y;
                grid.getVAdjustable().getValue();
                for (int _i = c0; _i <= c1; _i++) {
                    int cx = colX[_i] - x0;
                    w = parentGrid.getColWidth(_i);
                    
                    g.setClip(null);
                    g.clipRect(cx, y - y0, w, parentGrid.getRowHeight(0));

                    rect.setBounds(cx, y - y0, w, parentGrid.getRowHeight(0));
                    g.setColor(getBackground());
                    g.fillRect(cx, y - y0, w, parentGrid.getRowHeight(0));
                    grid.drawCell2(rect, g, grid.cells[0][_i], HEADER, 0, _i);

                }
                graphics.setClip(null);
                graphics.setColor(getBackground());
                Dimension dim = getSize();
                graphics.fillRect(0, 0, dim.width, dim.height);
                graphics.drawImage(im, x0, y0, null);
                im.flush();

                if (grid.currRow != selectedRow)
                    grid.cellClick();
            } finally {
                g.dispose();
            }
        }

        /**
         * Matches the size updateAll gives the canvas: end of the last column by end of the last
         * row, or zero when there are no rows or columns.
         */
        public Dimension getPreferredSize() {
            final LightGrid parentGrid = this.parentGrid;
            int columns = parentGrid.colCount;
            int rows = parentGrid.rowCount;

            if ((columns <= 0) || (rows <= 0))
                return new Dimension(0, 0);

            columns--;
            rows--;

            return new Dimension(parentGrid.colX[columns] + parentGrid.getColWidth(columns), parentGrid.rowY[rows] + parentGrid.getRowHeight(rows));
        }

        /**
         * Arms a resize only when the press or move is on the header row near a column boundary.
         * Within EPS of a column's left edge the previous column is targeted, because that
         * boundary is its right edge; within EPS of the right edge the column itself is targeted;
         * anywhere else clears the state. With colX[2] = 100 and width 60, x = 103 targets column
         * 1, x = 157 targets column 2 and x = 130 arms nothing. The original cursor is saved once
         * and restored when the pointer leaves a boundary.
         */
        protected void CheckMousePos(MouseEvent me) {
          boolean isReady=false;
            grid.lastPressed = me.getPoint();
            Point p = grid.getCellAt(grid.lastPressed);
            
            if (null != p && 0 == p.y) {
              isReady=true;
              grid.col = p.x;
              if (grid.lastPressed.x - grid.colX[ grid.col] <= EPS)
                --grid.col;
              else if ( grid.colX[ grid.col] + grid.colWidths[ grid.col] - grid.lastPressed.x > EPS) { 
                grid.col=-1;
                grid.lastPressed = null; 
                isReady=false;
              }
            }
            else  {
              grid.lastPressed = null;
              grid.col = -1;
            }

            if (isReady) {
              if (null == grid.oldCursor) {
                grid.oldCursor = getCursor();
                setCursor(new Cursor(Cursor.W_RESIZE_CURSOR));
              }
            }
            else  {
              if (null != grid.oldCursor) {
                setCursor(grid.oldCursor);
                grid.oldCursor = null; 
              }
            }
        }

        /**
         * A header click with at least one data row sorts rows 1..rowCount-1 by that column, as
         * numbers when colType marks the column numeric and as text otherwise, and then flips that
         * column's direction for the next click. A data row click selects the row. Either way the
         * listener receives the (column, row) point.
         */
        public void mouseClicked(MouseEvent e) {
            if (grid.dontRefresh)
                return;

            Point p = parentGrid.getCellAt(e.getPoint());
            if (p != null)
            {
                GridCellEventListener l = parentGrid.getGridCellEventListener();

                if (p.y==0 && parentGrid.rowCount > 1) {
                  parentGrid.beginUpdate();
                  if (SQLConst.isNumber(parentGrid.colType[p.x])) {
                    parentGrid.sort(1, parentGrid.rowCount - 1, p.x, parentGrid.colSort[p.x],
                      grid.new CompareNumber());
                  }
                  else {
                    parentGrid.sort(1, parentGrid.rowCount - 1, p.x, parentGrid.colSort[p.x],
                      grid.new CompareString());
                  }
                  parentGrid.endUpdate();
                  parentGrid.updateAll();
                  parentGrid.colSort[p.x]=!parentGrid.colSort[p.x];
                }
                if (p.y > 0)
                    parentGrid.setCurrRow(p.y);
  
                if (l != null)
                    l.gridCellClicked(p, e);
            }
        }

        /**
         * getModifiers must equal BUTTON1_MASK exactly, so a left press with a modifier key held,
         * or with another button, does not arm a resize.
         */
        public void mousePressed(MouseEvent me) {
          if (grid.colSizing && MouseEvent.BUTTON1_MASK==me.getModifiers()) {
                CheckMousePos(me);
          }
        }

        /**
         * Applies the horizontal drag distance to the armed column, limited so it never shrinks
         * below MIN_COL_SIZE: a 40-pixel column dragged -35 is limited to -30 and ends at 10. The
         * offsets of the later columns shift by the same amount in place, without a call to
         * updateColRowXY.
         */
        public void mouseReleased(MouseEvent me) {
            if (null != grid.oldCursor) setCursor(grid.oldCursor);
            if (grid.colSizing && MouseEvent.BUTTON1_MASK==me.getModifiers() && 
                0 <= grid.col && null != grid.lastPressed) {
                int iDelta = me.getPoint().x - grid.lastPressed.x;
                if (0 <= grid.col) {
                  if (0 > iDelta) {
                    if (-iDelta >= grid.colWidths[grid.col] - MIN_COL_SIZE) {
                      iDelta = -(grid.colWidths[grid.col] - MIN_COL_SIZE);
                    }
                  }
                }
                grid.colWidths[grid.col++] += iDelta;
                for (int i=grid.col; i<grid.colCount; ++i) {
                    grid.colX[i] += iDelta;
                }
                grid.col=-1;
                grid.lastPressed = null;
	        grid.updateAll();
            }
        }

        public void mouseEntered(MouseEvent e) {
        }

        public void mouseExited(MouseEvent e) {
            if (null != grid.oldCursor) setCursor(grid.oldCursor);
        }

        public void mouseDragged(MouseEvent e) {
        }

        public void mouseMoved(MouseEvent me) {
          if (grid.colSizing) CheckMousePos(me);
        }

        /**
         * Up and down move the selection one data row within 1..rowCount-1; when currRow is 0 it
         * stays there. The listener is notified on every arrow press, even when the row did not
         * change.
         */
        public void keyPressed(KeyEvent e) {
            if (grid.dontRefresh)
                return;

            int keyCode = e.getKeyCode();

            if ((keyCode == KeyEvent.VK_DOWN) || (keyCode == KeyEvent.VK_UP)) {
              int newCurrRow = parentGrid.currRow;
              if (newCurrRow > 0) {
                
                if ((keyCode == KeyEvent.VK_UP) && (newCurrRow > 1))
                    newCurrRow--;
                else if ((keyCode == KeyEvent.VK_DOWN) && (newCurrRow < parentGrid.rowCount - 1))
                    newCurrRow++;

              }

              parentGrid.setCurrRow(newCurrRow);
              GridCellEventListener l = parentGrid.getGridCellEventListener();

              if (l != null)
                  l.gridCellClicked(new Point(0, newCurrRow), e);
            }
        }

        public void keyReleased(KeyEvent e) {
        }

        public void keyTyped(KeyEvent e) {
        }
    }
}
