/*
 * Shows the attribute records of one map layer in a window, either as an editable grid (a
 * LightGrid, optionally beside an EditForm) or as a one-record-at-a-time LightForm. setParameters
 * binds the window to a map and reads its options. afterProjectLoaded then wires the named buttons
 * and decides which of the two views is present. showAttributes fills that view through loadToGrid
 * and shows the window, so both earlier calls must have run first. In either view the last column
 * holds the record id, which is the key used to open a record's web link, select it on the map, or
 * write grid edits back to the layer records.
 */
package org.tellanor.viewer;

import java.awt.Button;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Label;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.StringTokenizer;
import java.util.Vector;

import org.tellanor.map.Carte;
import org.tellanor.map.CarteAttribute;
import org.tellanor.map.CarteHost;
import org.tellanor.map.CarteHostListener;
import org.tellanor.map.FieldDef;
import org.tellanor.map.LayerVector;
import org.tellanor.map.MapUtils;
import org.tellanor.map.Record;
import org.tellanor.map.StatusListener;
import org.tellanor.util.Strings;
import org.tellanor.util.XmlElement;
import org.tellanor.util.XmlUtils;

public class FrameRes extends FrameAlign implements ActionListener, GridCellEventListener, CarteHostListener, CarteAttribute, StatusListener {
   /**
    * Web link of the record shown in the labels; setLabels turns null into "" so both web-link
    * buttons go disabled.
    */
   private String currWebLink = null;
   private static final String PAR_SHOWONMAP = "showonmap";
   private static final String PAR_CLOSEONEXTENTCHANGE = "close_on_extentchange";
   private static final String BTN_WEBLINK = "btn_weblink";
   private static final String BTN_SHOWWEBLINK = "btn_showweblink";
   private static final String BTN_ONMAP = "btn_onmap";
   private static final String BTN_CLOSE = "btn_close";
   private static final String LBL_WEBLINK = "lbl_weblink";
   private static final String LBL_RECNO = "lbl_recno";
   private static final String BTN_NEXT = "btn_next";
   private static final String BTN_PREVIOUS = "btn_previous";
   private static final String BTN_FIRSTRECORD = "btn_firstrecord";
   private static final String BTN_LASTRECORD = "btn_lastrecord";
   private static final String BTN_APPLY = "btn_apply";
   private static final String BTN_APPLYALLRECORDS = "btn_applyallrecords";
   /**
    * Grid column index of the layer's description field, after hidden fields have been skipped.
    */
   private int fi_description = 0;
   /**
    * Description column width right after loading; a resize never makes that column narrower than
    * this.
    */
   private int fi_description_original = 0;
   private boolean showOnClick = false;
   private boolean closeOnExtentChange = false;
   protected Carte map = null;
   protected LayerVector layer;
   protected LightGrid sg = null;
   protected LightForm lf = null;
   protected EditForm ef = null;
   /**
    * Smallest window width allowed on resize; afterProjectLoaded adds the edit form's width to it.
    */
   private int minWidth = 330;
   private int xPos;
   private int yPos;
   private int wPos;
   /**
    * Saved window height from the "bounds" parameter; -1 means no saved bounds, and the form view
    * only applies them when this is above 0.
    */
   private int hPos = -1;

   public FrameRes() {
      // Mask 1 is the component-event mask, so AWT routes resize events to processComponentEvent.
      this.enableEvents(1L);
   }

   protected void processComponentEvent(ComponentEvent e) {
      switch(e.getID()) {
      // Case 101 is a component resize; the bounds are clamped to minWidth by 300 before the
      // columns are refitted.
      case 101:
         Rectangle r = this.getBounds();
         if (r.width < this.minWidth) {
            r.width = this.minWidth;
         }

         if (r.height < 300) {
            r.height = 300;
         }

         super.setBounds(r);
         if (null != this.layer && null != this.sg) {
            int w = 0;

            for(int i = 0; i < this.sg.colCount; ++i) {
               w += this.sg.getColWidth(i);
            }

            // give the spare viewport width to the description column, never shrinking it below its loaded width
            int delta = this.sg.getViewportSize().width - w;
            // Example: viewport 500 and columns summing to 420 give delta 80, so a 150-wide
            // description column grows to 230; with delta -120 it would drop to 30, so it is held
            // at its loaded width of 150 instead.
            this.sg.setColumnWidth(this.fi_description, this.sg.getColWidth(this.fi_description) + delta >= this.fi_description_original ? this.sg.getColWidth(this.fi_description) + delta : this.fi_description_original);
            this.sg.endUpdate();
         }
      default:
      }
   }

   public void actionPerformed(ActionEvent e) {
      Object o = e.getSource();
      if (o instanceof Component) {
         String name = ((Component)o).getName();
         // Buttons are told apart by component name, ignoring case; only the navigation and apply
         // names depend on which view is loaded.
         if (name.equalsIgnoreCase("btn_weblink") || name.equalsIgnoreCase("btn_showweblink")) {
            this.map.showURL(this.currWebLink);
            return;
         }

         if (name.equalsIgnoreCase("btn_onmap")) {
            this.showOnMap();
            return;
         }

         if (name.equalsIgnoreCase("btn_close")) {
            this.setVisible(false);
            return;
         }

         // Grid view: navigation moves the grid cursor, and the apply buttons first push the edit
         // form's pending row into the grid.
         if (this.lf == null) {
            if (this.sg == null) {
               return;
            }

            if (name.equalsIgnoreCase("btn_next")) {
               this.sg.next();
            } else if (name.equalsIgnoreCase("btn_previous")) {
               this.sg.previous();
            } else if (name.equalsIgnoreCase("btn_firstrecord")) {
               this.sg.firstRecord();
            } else if (name.equalsIgnoreCase("btn_lastrecord")) {
               this.sg.lastRecord();
            } else if (name.equalsIgnoreCase("btn_applyallrecords")) {
               if (this.ef != null && this.ef.wasEdited) {
                  this.ef.saveCurRow();
                  this.sg.setGridColumn(this.ef.row);
                  this.sg.updateAll();
               }
            } else if (name.equalsIgnoreCase("btn_apply")) {
               if (this.ef != null && this.ef.wasEdited) {
                  // lastCurrRow is set before the save so a later gridCellClicked does not treat
                  // this row as a newly entered one.
                  this.sg.lastCurrRow = this.sg.currRow;
                  this.ef.saveCurRow();
                  this.sg.setGridRow(this.ef.row);
                  this.sg.updateAll();
               }

               // Edited grid rows reach the layer records only here, followed by a map redraw.
               if (this.sg.wasEdited) {
                  this.saveChangesToLayer();
                  this.map.updateMap();
               }
            }
         } else {
            if (name.equalsIgnoreCase("btn_next")) {
               this.lf.next();
            } else if (name.equalsIgnoreCase("btn_previous")) {
               this.lf.previous();
            } else if (name.equalsIgnoreCase("btn_firstrecord")) {
               this.lf.firstRecord();
            } else if (name.equalsIgnoreCase("btn_lastrecord")) {
               this.lf.lastRecord();
            }

            // Form view: after any button the labels are refreshed from the hidden id column; at
            // row 3 of 11 rows the text is "3:10", since row 0 is the header.
            this.setLabels(this.lf.getCell(this.lf.colCount - 1, this.lf.currRow), this.lf.currRow + ":" + (this.lf.rowCount - 1));
         }
      }

   }

   /**
    * Writes the "row:last" text and, for a non-blank record id, looks up the record, asks the
    * project for its web link and enables or disables the link buttons to match; a blank id leaves
    * the previous link state unchanged.
    */
   private void setLabels(String objid, String recordNoString) {
      Component comp = MapUtils.findComp(this, "lbl_recno");
      if (comp instanceof Label) {
         ((Label)comp).setText(recordNoString);
      }

      if (!Strings.isNullOrBlank(objid)) {
         Record r = this.layer.findById(objid);
         this.currWebLink = this.map.getProject().getWebLink(this.layer, r);
         if (this.currWebLink == null) {
            this.currWebLink = "";
         }

         comp = MapUtils.findComp(this, "btn_showweblink");
         if (comp != null) {
            comp.setEnabled(!Strings.isNullOrBlank(this.currWebLink));
         }

         comp = MapUtils.findComp(this, "btn_weblink");
         if (comp != null) {
            comp.setEnabled(!Strings.isNullOrBlank(this.currWebLink));
         }

         comp = MapUtils.findComp(this, "lbl_weblink");
         if (comp instanceof Label) {
            ((Label)comp).setText(this.currWebLink);
         }

      }
   }

   /**
    * The grid wins when both views exist; the record id comes from the last, hidden column of the
    * current row.
    */
   private void showOnMap() {
      String objid = null;
      if (this.sg != null) {
         objid = this.sg.getCell(this.sg.colCount - 1, this.sg.currRow);
      } else if (this.lf != null) {
         objid = this.lf.getCell(this.lf.colCount - 1, this.lf.currRow);
      }

      if (!Strings.isNullOrBlank(objid)) {
         this.map.selectObject(this.layer.getName(), objid);
      }
   }

   /**
    * Row 0 is the header, so the loop starts at 1; every edited row's visible cells are copied
    * into the record found by the id column, each into the layer field index stored with that
    * column's definition.
    */
   private void saveChangesToLayer() {
      Record rec = null;
      int layerColumnCount = 0;

      for(int i = 1; i < this.sg.rowCount; ++i) {
         if (this.sg.rowWasEdited[i]) {
            rec = this.layer.findById(this.sg.getCell(this.sg.colCount - 1, i));

            for(int j = 0; j < this.sg.colCount - 1; ++j) {
               rec.setField(this.sg.getColDefIndex(j), this.sg.getCell(j, i));
            }
         }
      }

   }

   /**
    * Called by the grid on a click and by loadToGrid with null arguments, which works because
    * neither argument is read.
    */
   public void gridCellClicked(Point p, InputEvent e) {
      this.setLabels(this.sg.getCell(this.sg.colCount - 1, this.sg.currRow), this.sg.currRow + ":" + (this.sg.rowCount - 1));
      // On a row change, pending edit-form changes are first saved into the row just left, then
      // the newly selected row is loaded into the form.
      if (this.sg.lastCurrRow != this.sg.currRow) {
         if (this.ef != null) {
            if (this.ef.wasEdited) {
               this.ef.saveCurRow();
               this.sg.setGridRow(this.ef.row);
               this.sg.updateAll();
            }

            String[] s = this.sg.getGridRow(this.sg.currRow);
            this.ef.setRow(s);
         }

         this.sg.lastCurrRow = this.sg.currRow;
      }

      if (this.showOnClick) {
         this.showOnMap();
      }

   }

   /**
    * Rebuilds the grid or form from the records in v. It does nothing until afterProjectLoaded has
    * found one of the two views.
    */
   private void loadToGrid(LayerVector layer, Vector v) {
      if (this.sg != null || this.lf != null) {
         int fieldCount = layer.getFieldCount();
         int vsize = v.size();
         this.layer = layer;
         boolean usegrid = this.sg != null;
         int colWidth = 0;
         FontMetrics fm = null;
         if (usegrid) {
            this.sg.beginUpdate();
            Graphics g = this.sg.getGraphics();
            fm = g.getFontMetrics();
            // Row height is the font height plus 2 pixels; it is also used as the header row
            // height below.
            colWidth = fm.getHeight() + 2;
            g.dispose();
            this.sg.colType = new int[fieldCount];
            this.sg.cols = new Vector();
            this.sg.setDimension(1, 1, colWidth);
            this.sg.setDimension(fieldCount + 1, 1, colWidth);
         } else {
            this.lf.colType = new int[fieldCount];
            this.lf.setDimension(fieldCount + 1, vsize + 1);
         }

         int fix_colCount = 0;

         int i;
         for(i = 0; i < fieldCount; ++i) {
            FieldDef fd = layer.getFieldDef(i);
            if (fd != null && fd.visible) {
               // Maps a layer field index to its compacted column index: if fields 0 and 2 are
               // visible and 2 is the description, fi_description becomes 1.
               if (i == this.layer.fi_description) {
                  this.fi_description = fix_colCount;
               }

               String s = fd.label;
               if (usegrid) {
                  this.sg.colType[fix_colCount] = fd.type;
                  // Starting widths are the label width plus one "W" of margin; cells wider than
                  // that widen the column as the rows load.
                  int l = fm.stringWidth(s + "W");
                  this.sg.setColumnWidth(fix_colCount, l);
                  this.sg.setCell(fix_colCount, 0, s);
                  this.sg.colType[fix_colCount] = fd.type;
                  this.sg.addColDef(s, fd.type, fd.editable, fd.index);
               } else {
                  this.lf.colType[fix_colCount] = fd.type;
                  this.lf.setCell(fix_colCount, 0, s);
               }

               ++fix_colCount;
            }
         }

         // the last column holds the record id and is hidden in the grid
         if (usegrid) {
            this.sg.setRowHeight(0, colWidth);
            this.sg.setDimension(fix_colCount + 1, vsize + 1, colWidth);
            this.sg.setCell(fix_colCount, 0, "");
            if (fix_colCount > 0) {
               this.sg.setColumnWidth(fix_colCount, 0);
            }
         } else {
            this.lf.setDimension(fix_colCount + 1, vsize + 1);
            this.lf.setCell(fix_colCount, 0, "");
         }

         for(i = 0; i < vsize; ++i) {
            Record rec = (Record)v.elementAt(i);
            int currColumn = 0;
            if (fix_colCount > 0) {
               for(int j = 0; j < fieldCount; ++j) {
                  FieldDef fdef = layer.getFieldDef(j);
                  if (fdef.visible) {
                     String str = layer.getFieldString(rec, j);
                     int l;
                     if (usegrid) {
                        l = fm.stringWidth(str + "W");
                        if (l > this.sg.getColWidth(currColumn)) {
                           this.sg.setColumnWidth(currColumn, l);
                        }

                        this.sg.setCell(currColumn, i + 1, str);
                     } else {
                        this.lf.setCell(currColumn, i + 1, str);
                     }

                     ++currColumn;
                  }
               }
            }

            if (usegrid) {
               // Rewritten after every record, so once the loop ends it holds the description
               // column's final loaded width.
               this.fi_description_original = this.sg.getColWidth(this.fi_description);
               this.sg.setCell(fix_colCount, i + 1, String.valueOf(rec.getId()));
            } else {
               this.lf.setCell(fix_colCount, i + 1, String.valueOf(rec.getId()));
            }
         }

         if (usegrid) {
            this.sg.endUpdate();
            i = 0;

            int totalWidth;
            // Window width is the sum of the visible column widths plus 1 each, plus the
            // scrollbar. For example, columns of 100 and 150 with a 16-pixel scrollbar give 268,
            // which is raised to the 330 minimum; a total wider than the screen is cut to the
            // screen width minus 10.
            for(totalWidth = 0; totalWidth < fix_colCount; ++totalWidth) {
               i += this.sg.getColWidth(totalWidth) + 1;
            }

            i += this.sg.getVScrollbarWidth();
            Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
            totalWidth = i + 10;
            int guiDIhor = 10;
            if (totalWidth > d.width) {
               i = d.width - 10;
            } else if (i < this.minWidth) {
               i = this.minWidth;
            }

            this.setBounds(guiDIhor, 10, i, 300);
            // The synthetic resize event gives any spare width to the description column.
            this.processComponentEvent(new ComponentEvent(this, 101));
            this.sg.setUnEdited();
            if (this.ef != null) {
               i = this.sg.cols.size();
               boolean[] e = new boolean[i];

               for(int ii = 0; ii < i; ++ii) {
                  e[ii] = this.sg.getColDefEditable(ii);
               }

               this.ef.setEditable(e);
               String[] s = this.sg.getGridRow(0);
               this.ef.loadLabels(s);
               // Setting lastCurrRow to 0 makes the gridCellClicked call below load the current
               // row into the edit form whenever currRow is not 0.
               this.sg.lastCurrRow = 0;
            }

            this.gridCellClicked(null, null);
         } else {
            this.lf.loadLabels();
            this.lf.updateView();
            this.setLabels(this.lf.getCell(this.lf.colCount - 1, this.lf.currRow), this.lf.currRow + ":" + (this.lf.rowCount - 1));
            if (this.hPos > 0) {
               this.setBounds(this.xPos, this.yPos, this.wPos, this.hPos);
            }
         }

      }
   }

   /**
    * Registers this frame as the button's listener and replaces its label with the map resource
    * keyed by that label.
    */
   private void setBtn(String name) {
      MapUtils.addActionListener(this, this, name);
      Component comp = MapUtils.findComp(this, name);
      if (comp != null && comp instanceof Button) {
         ((Button)comp).setLabel(this.map.getResource(((Button)comp).getLabel()));
      }

   }

   public void setParameters(CarteHost host, XmlElement element) {
      this.map = host.getMapByName(element);
      this.map.statusListeners.addElement(this);
      // Reads the show-on-click and close-on-status options; both default to false.
      this.showOnClick = XmlUtils.getBoolean("showonmap", element, false);
      this.closeOnExtentChange = XmlUtils.getBoolean("close_on_extentchange", element, false);
      String bounds = XmlUtils.getString("bounds", element, null);
      // bounds is "x,y,w,h", for example "10,20,400,300"; a missing or non-numeric part sets hPos
      // back to -1 so the saved bounds are ignored.
      if (bounds != null) {
         try {
            StringTokenizer st = new StringTokenizer(bounds, ",");
            this.xPos = Integer.valueOf(st.nextToken());
            this.yPos = Integer.valueOf(st.nextToken());
            this.wPos = Integer.valueOf(st.nextToken());
            this.hPos = Integer.valueOf(st.nextToken());
         } catch (Exception e) {
            this.hPos = -1;
         }
      }

   }

   /**
    * Undoes the listener registration from setParameters before disposing the window.
    */
   public void stop() {
      this.map.statusListeners.removeElement(this);
      this.setVisible(false);
      this.dispose();
   }

   public void showAttributes(LayerVector layer, Vector vrec) {
      // Ignores layers that belong to another map, and empty or missing record lists.
      if (layer != null && layer.getMap() == this.map && MapUtils.isNotEmpty(vrec)) {
         this.loadToGrid(layer, vrec);
         this.show();
         this.requestFocus();
      }

   }

   public void afterProjectLoaded(boolean projectLoaded) {
      if (projectLoaded) {
         this.setTitle(this.map.getResource("Attribute Data"));
         this.setBtn("btn_showweblink");
         this.setBtn("btn_weblink");
         this.setBtn("btn_onmap");
         this.setBtn("btn_close");
         this.setBtn("btn_next");
         this.setBtn("btn_previous");
         this.setBtn("btn_firstrecord");
         this.setBtn("btn_lastrecord");
         this.setBtn("btn_apply");
         this.setBtn("btn_applyallrecords");
         // A "lightgrid" component takes precedence; "lightform" is used only when there is no
         // grid. An edit form beside the grid widens minWidth by its own width, for example from
         // 330 to 530 for a 200-wide form.
         Component comp = MapUtils.findComp(this, "lightgrid");
         if (comp != null) {
            this.sg = (LightGrid)comp;
            this.sg.setGridCellEventListener(this);
            this.sg.colSizing = true;
            comp = MapUtils.findComp(this, "editform");
            if (comp != null) {
               this.ef = (EditForm)comp;
               Dimension d = this.ef.getSize();
               this.minWidth += d.width;
            }
         } else {
            this.lf = (LightForm)MapUtils.findComp(this, "lightform");
         }

         this.addWindowListener(new WindowEventHandler(this));
         this.pack();
      }

   }

   public void notifyStatus(int event, Object info) {
      // With the close option set, status event 109 hides the window.
      if (this.closeOnExtentChange && event == 109) {
         this.setVisible(false);
      }

   }

   /**
    * Closing the window only hides it, so a later showAttributes can show it again; stop is what
    * disposes it.
    */
   private static class WindowEventHandler extends WindowAdapter {
      private final FrameRes owner;

      private WindowEventHandler(FrameRes owner) {
         this.owner = owner;
      }

      public void windowClosing(WindowEvent e) {
         this.owner.setVisible(false);
      }
   }
}
