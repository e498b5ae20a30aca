/*
 * Shows the attribute records of a vector layer in an AWT frame, either as a LightGrid table with
 * an optional edit form beside it or as a LightForm that shows one record at a time. setParameters
 * binds the frame to a map and reads its XML options. afterProjectLoaded wires the buttons and
 * finds whichever view component the frame holds. showAttributes then fills that view through
 * loadToGrid and shows the frame. In both views the last column holds each record's id, which
 * navigation, map selection and saving use to find the layer record again. Button actions move
 * between records, write grid edits back into the layer, or select the current record on the map.
 */
package org.tellanor.viewer;

import java.awt.AWTEvent;
import java.awt.Button;
import java.awt.Choice;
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
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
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
import org.tellanor.map.RecordsArray;
import org.tellanor.map.StatusListener;
import org.tellanor.util.Strings;
import org.tellanor.util.XmlElement;
import org.tellanor.util.XmlUtils;

public class FrameRes extends FrameAlign implements ActionListener, GridCellEventListener, CarteHostListener, CarteAttribute, ItemListener, StatusListener {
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
	private static final String EDITFORM = "editform";
	private static final String LST_ZOOMTO = "lst_zoomto";


	protected Carte map = null;
	protected CarteHost host = null;
	protected LightGrid sg = null;
	protected LightForm lf = null;
	/**
	 * Floor for the frame width in resize handling and initial sizing; afterProjectLoaded adds the
	 * edit form's width to it.
	 */
	private   int minWidth = 330;
	/**
	 * Link for the current record as returned by the project, or "" when it returns null; the
	 * label shows it and both web-link buttons open it.
	 */
	private   String currWebLink = null;
	protected LayerVector layer;


	/**
	 * Grid column index of the layer's description field, counted among visible columns only; it
	 * stays 0 when that field is hidden.
	 */
	private int fi_description = 0;
	/**
	 * Width of the description column after every row has been measured; resizing never shrinks
	 * that column below this.
	 */
	private int fi_description_original = 0;
	private boolean showOnClick = false;
    private boolean closeOnExtentChange = false;
	/**
	 * One zoom value per lst_zoomto item, in the same order as the choice entries; an item without
	 * an id attribute gets -1, which leaves the layer's own zoom in place.
	 */
	private float[] zoomto_values = null;
	private Choice chZoomTo = null;

	/**
	 * Only hPos starts at -1, and it stays non-positive unless a "bounds" parameter parsed
	 * completely; the other three default to 0.
	 */
	private int xPos, yPos, wPos, hPos = -1;
	protected EditListener ef = null;

	public FrameRes() {
		// Needed so processComponentEvent receives resize events without a registered listener.
		enableEvents(AWTEvent.COMPONENT_EVENT_MASK);
	}

	protected void processComponentEvent(ComponentEvent e) {
		int id = e.getID();
		switch (id) {
		case ComponentEvent.COMPONENT_RESIZED:
			// The size is clamped to at least minWidth by 300 pixels before being reapplied.
			Rectangle r = getBounds();
			if (r.width < minWidth)
				r.width = minWidth;
			if (r.height < 300)
				r.height = 300;
			super.setBounds(r);
			// stretch the description column to fill the remaining viewport width
			if (null != layer && null != sg) {
				// Extra viewport width goes to the description column. With a 500-pixel viewport
				// and columns summing to 420, it gains 80; with a sum of 600 it loses 100, but
				// never drops below fi_description_original.
				int gridWidth = 0;
				for (int i = 0; i < sg.colCount; i++)
					gridWidth += sg.getColWidth(i);
				Dimension d = sg.getViewportSize();
				int addPixels = d.width - gridWidth;
				sg.setColumnWidth(fi_description, ((sg.getColWidth(fi_description) + addPixels >= fi_description_original) ? (sg.getColWidth(fi_description) + addPixels) : fi_description_original));
				sg.endUpdate();
			}
			else {
				// No layer has been loaded yet, so there are no columns to stretch.
				return;
			}
			break;
		}
	}


	public void actionPerformed(ActionEvent evt) {
		Object src = evt.getSource();

		if (src instanceof Component) {
			String name = ((Component) src).getName();
			
			if (name.equalsIgnoreCase(BTN_WEBLINK) || name.equalsIgnoreCase(BTN_SHOWWEBLINK)) {
				map.showURL(currWebLink);
			} else if (name.equalsIgnoreCase(BTN_ONMAP)) {
				// The layer's select zoom is overridden only for this one selection and restored
				// afterwards. A choice entry of 2.5 selects at 2.5; an entry of -1 keeps the
				// layer's value.
				float zoom_for_select = layer.zoom_for_select;
				if (chZoomTo != null) {
					float tmp_zoom = zoomto_values[chZoomTo.getSelectedIndex()];
					if (tmp_zoom >= 0)
						layer.zoom_for_select = tmp_zoom;
				}
				showOnMap();
				layer.zoom_for_select = zoom_for_select;
			} else if (name.equalsIgnoreCase(BTN_CLOSE)) {
				setVisible(false);
			}
			else if (lf != null) {
				if (name.equalsIgnoreCase(BTN_NEXT)) {
					lf.next();
				} else if (name.equalsIgnoreCase(BTN_PREVIOUS)) {
					lf.previous();
				} else if (name.equalsIgnoreCase(BTN_FIRSTRECORD)) {
					lf.firstRecord();
				} else if (name.equalsIgnoreCase(BTN_LASTRECORD)) {
					lf.lastRecord();
				}
				// Row 0 is the header, so the label reads "current:data rows". For example, the
				// second of three records shows "2:3".
				setLabels(lf.getCell(lf.colCount - 1, lf.currRow), String.valueOf(lf.currRow) + ':'
						+ String.valueOf(lf.rowCount - 1));
			}
			else if (sg != null) {
				if (name.equalsIgnoreCase(BTN_NEXT)) {
					sg.next();
				} else if (name.equalsIgnoreCase(BTN_PREVIOUS)) {
					sg.previous();
				} else if (name.equalsIgnoreCase(BTN_FIRSTRECORD)) {
					sg.firstRecord();
				} else if (name.equalsIgnoreCase(BTN_LASTRECORD)) {
					sg.lastRecord();
				} else if (name.equalsIgnoreCase(BTN_APPLYALLRECORDS)) {
					// Writes the form fields to the same column across all rows, not only the
					// current row.
					if (ef != null && ef.isEdited()) {
						ef.saveFields();
						sg.setGridColumn(ef.getFields());
						sg.updateAll();
					}
				} else if (name.equalsIgnoreCase(BTN_APPLY)) {
					if (ef != null && ef.isEdited()) {
						sg.lastCurrRow = sg.currRow;
						ef.saveFields();
						sg.setGridRow(ef.getFields());
						sg.updateAll();
					}
					// Only rows the grid flagged as edited are copied into the layer, and the map
					// is redrawn afterwards.
					if (sg.wasEdited) {
						saveChangesToLayer();
						map.updateMap();
					}
				} 
			}
		}
	}

	public void itemStateChanged(ItemEvent e) {
	}


	/**
	 * Updates the record counter and, when the record id is non-blank, looks up the record and
	 * enables both link buttons only if it has a non-blank web link.
	 */
	private void setLabels(String carteId, String tmpStr) {
		Component lab = MapUtils.findComp(this, LBL_RECNO);
		if (lab instanceof Label) {
			((Label) lab).setText(tmpStr);
		}
		if (Strings.isNullOrBlank(carteId))
			return;

		Record r = layer.findById(carteId);
		currWebLink = map.getProject().getWebLink(layer, r);
		if (currWebLink == null)
			currWebLink = "";
		Component btn = MapUtils.findComp(this, BTN_SHOWWEBLINK);
		if (btn != null)
			btn.setEnabled(!Strings.isNullOrBlank(currWebLink));
		btn = MapUtils.findComp(this, BTN_WEBLINK);
		if (btn != null)
			btn.setEnabled(!Strings.isNullOrBlank(currWebLink));
		lab = MapUtils.findComp(this, LBL_WEBLINK);
		if (lab instanceof Label)
			((Label)lab).setText(currWebLink);
	}

	/**
	 * The grid takes precedence over the form; a blank id, such as the id column of an empty row,
	 * selects nothing.
	 */
	private void showOnMap() {
		String carteId = null;
		if (sg != null)
			carteId = sg.getCell(sg.colCount - 1, sg.currRow);
		else if (lf != null)
			carteId = lf.getCell(lf.colCount - 1, lf.currRow);
			
		if (!Strings.isNullOrBlank(carteId)) {
			map.selectObjectsById(layer.id, carteId);
		}
	}

	/**
	 * Skips header row 0 and the trailing id column; getColDefIndex maps each grid column back to
	 * its layer field index, because hidden fields have no grid column.
	 */
	private void saveChangesToLayer() {
		Record r = null;
		String[] fields = null;
		String carteId = null;
		int changedRecs = 0;
		for (int row = 1; row < sg.rowCount; row++) {
			if (sg.rowWasEdited[row]) {
				carteId = sg.getCell(sg.colCount - 1, row);
				r = layer.findById(carteId);
				for (int col = 0; col < sg.colCount - 1; col++) {
					r.setField(sg.getColDefIndex(col), sg.getCell(col, row));
				}
				
				if (ef != null)
					ef.applyChanges(carteId, r);
				// Sends message 122 for each changed record, carrying the layer name and the
				// record index separated by a space.
				map.broadcastMessage(122, layer.getName() + " " + r.index);
			}
		}
	}

	/**
	 * Called by the grid on clicks and by loadToGrid with null arguments; the nulls keep a reload
	 * from also selecting on the map.
	 */
	public void gridCellClicked(Point pt, InputEvent ev) {
		setLabels(sg.getCell(sg.colCount - 1, sg.currRow), String.valueOf(sg.currRow) + ':' + String.valueOf(sg.rowCount - 1));
		if (sg.lastCurrRow != sg.currRow) {
			// On a row change, pending form edits are stored into the grid before the form is
			// loaded with the newly current row.
			if (ef != null) {
				if (ef.isEdited()) {
					ef.saveFields();
					sg.setGridRow(ef.getFields());
					sg.updateAll();
				}
				String[] fields = sg.getGridRow(sg.currRow);
				ef.setFields(fields);
			}
			sg.lastCurrRow = sg.currRow;
		}
		if (showOnClick && (pt != null) && (ev != null))
			showOnMap();
	}

	/**
	 * Builds the header row from visible field definitions, then fills one row per record, plus a
	 * hidden id column at the end. The grid is first sized for all fields and then trimmed to the
	 * visible count.
	 */
	private void loadToGrid(LayerVector l, RecordsArray recs) {
		final boolean isSg = sg != null, isLf = lf != null;
		if (!isSg && !isLf)
			return;

		int col;
		String tmpStr;
		int cols = l.getFieldCount();
		int rows = recs.size();
		this.layer = l;
		
		FontMetrics fm = null;
		int rowHeight = 0;
		if (isSg) {
			sg.beginUpdate();
			// The graphics context exists only to measure text, so it is disposed immediately; row
			// height is the font height plus 2 pixels.
			Graphics gr = sg.getGraphics();
			fm = gr.getFontMetrics();
			rowHeight = fm.getHeight() + 2;
			gr.dispose();
			sg.colType = new int[cols];
			sg.cols = new Vector();
			sg.setDimension(cols + 1, 1, rowHeight);
		}
		else {
			lf.colType = new int[cols];
			lf.setDimension(cols + 1, rows + 1);
		}

		int tmpCol = 0;
		FieldDef fd;
		fi_description = 0;
		for (int i = 0; i < cols; i++) {
			fd = l.getFieldDef(i);
			if (fd != null && fd.visible) {
				// Converts the layer's description field index into its position among the visible
				// columns.
				if (i == this.layer.fi_description)
					fi_description = tmpCol;
				String label = fd.label;
				if (isSg) {
					sg.colType[tmpCol] = fd.type;
					// The trailing 'W' pads each width by one wide character.
					int colWidth = fm.stringWidth(label + 'W');
					sg.setColumnWidth(tmpCol, colWidth);
					sg.setCell(tmpCol, 0, label);
					sg.addColDef(label, fd.type, fd.editable, fd.index);
				}
				else {
					lf.colType[tmpCol] = fd.type;
					lf.setCell(tmpCol, 0, label);
				}
				tmpCol++;
			}
		}
		// the last, zero-width column holds the record id
		if (isSg) {
			sg.setRowHeight(0, rowHeight);
			sg.setDimension(tmpCol + 1, rows + 1, rowHeight);
			sg.setCell(tmpCol, 0, "");
			// Hides the id column by giving it zero width, but only when at least one visible
			// column exists.
			if (tmpCol > 0)
				sg.setColumnWidth(tmpCol, 0);
		}
		else {
			lf.setDimension(tmpCol + 1, rows + 1);
			lf.setCell(tmpCol, 0, "");
		}
		for (int rec = 0; rec < rows; rec++) {
			Record r = recs.getRecord(rec, 1);
			col = 0;
			if (tmpCol > 0) {
				for (int i = 0; i < cols; i++)
					if (l.getFieldDef(i).visible) {
						tmpStr = l.getFieldString(r, i);
						if (isSg) {
							int colWidth = fm.stringWidth(tmpStr + 'W');
							if (colWidth > sg.getColWidth(col)) {
								sg.setColumnWidth(col, colWidth);
							}
							sg.setCell(col, rec + 1, tmpStr);
						}
						else
							lf.setCell(col, rec + 1, tmpStr);
						col++;
					}
			}
			if (isSg) {
				// Reassigned after every row, so the final value is the width after the widest
				// description has been measured.
				fi_description_original = sg.getColWidth(fi_description);
				sg.setCell(tmpCol, rec + 1, String.valueOf(l.getId(r)));
			}
			else
				lf.setCell(tmpCol, rec + 1, String.valueOf(l.getId(r)));
		}
		if (isSg) {
			sg.endUpdate();
			int width = 0;
			// Each visible column adds 1 pixel plus the scrollbar width. On a 1280-pixel screen, a
			// total of 1500 becomes 1270; a total below minWidth is raised to minWidth.
			for (int i = 0; i < tmpCol; i++)
				width += sg.getColWidth(i) + 1;
			width += sg.getVScrollbarWidth();
			Dimension ss = Toolkit.getDefaultToolkit().getScreenSize();
			setBounds(10, 10, (width + 10 > ss.width) ? ss.width - 10 : ((width < minWidth) ? minWidth : width), 300);
			// Synthesised resize event so the description column stretches to the new viewport
			// right away.
			processComponentEvent(new ComponentEvent(this, ComponentEvent.COMPONENT_RESIZED));
			sg.setUnEdited();
			if (ef != null) {
				int sz = sg.cols.size();
				boolean[] colsEditable = new boolean[sz];
				boolean isEditableLayer = ef.isEditableLayer(l);
				for (int i = 0; i < sz; i++) {
					// A column is editable only when the layer is editable and that column's
					// definition allows editing.
					colsEditable[i] = isEditableLayer ? sg.getColDefEditable(i) : false;
				}
				ef.setEditable(colsEditable);
				// Header row 0 provides the edit form's labels.
				String[] fields = sg.getGridRow(0);
				ef.loadLabels(fields);
				// Resetting to 0 lets the following gridCellClicked call treat the current row as
				// a change and load it into the form.
				sg.lastCurrRow = 0;
			}
			gridCellClicked(null, null);
		}
		else {
			lf.loadLabels();
			lf.updateView();
			setLabels(lf.getCell(lf.colCount - 1, lf.currRow),
							String.valueOf(lf.currRow) + ':' + String.valueOf(lf.rowCount - 1));
			// Bounds from the "bounds" parameter apply only in form mode.
			if (hPos > 0) {
				setBounds(xPos, yPos, wPos, hPos);
			}
		}
	}

	/**
	 * Registers this frame for the button's actions and replaces its label with the map's resource
	 * string for that label.
	 */
	private void setBtn(String name) {
		MapUtils.addActionListener(this, this, name);
		Component comp = MapUtils.findComp(this, name);
		if (comp == null || !(comp instanceof Button))
			return;
		Button b = (Button)comp;
		b.setLabel(map.getResource(b.getLabel()));
	}

	public void setParameters(CarteHost host, XmlElement params) {
		this.host = host;
		map = host.getMapByName(params);
		map.statusListeners.addElement(this);
		showOnClick = XmlUtils.getBoolean(PAR_SHOWONMAP, params, false);
        closeOnExtentChange = XmlUtils.getBoolean(PAR_CLOSEONEXTENTCHANGE,
                params, false);
		// optional frame bounds as "x,y,width,height"
		String bFrame = XmlUtils.getString("bounds", params, null);
		// Expects "x,y,width,height". Too few tokens or a non-integer sets hPos to -1, so
		// loadToGrid ignores the bounds.
		if (bFrame != null) {
			try {
				StringTokenizer st = new StringTokenizer(bFrame, ",");
				xPos = Integer.valueOf(st.nextToken());
				yPos = Integer.valueOf(st.nextToken());
				wPos = Integer.valueOf(st.nextToken());
				hPos = Integer.valueOf(st.nextToken());
			} catch (Exception e) {
				hPos = -1;
			}
		}

		// The search for the lst_zoomto object is deep; each item's id attribute is read as a
		// float zoom.
		XmlElement el = params.findElementByAttrib("object", "name", LST_ZOOMTO, true);

		if (el != null) {
			Vector items = el.getElementsByTagName("item");
			int sz = items.size();
			if (sz > 0) {
				zoomto_values = new float[sz];
				XmlElement item;
				for (int i = 0; i < sz; i++) {
					item = (XmlElement)items.elementAt(i);
					zoomto_values[i] = XmlUtils.getFloat("id", item, -1F);
				}
			}
		}

	}

	/**
	 * Unregisters from the map's status listeners before disposing of the frame, so the map stops
	 * notifying it.
	 */
	public void stop() {
		if (map != null)
			map.statusListeners.removeElement(this);
		setVisible(false);
		dispose();
	}

	public void showAttributes(LayerVector l, RecordsArray recs) {
		// Ignores layers from other maps and empty record sets.
		if (l != null && l.getMap() == map && MapUtils.isNotEmptyRecs(recs)) {
			loadToGrid(l, recs);
			show();
			requestFocus();
		}
	}

	/**
	 * Must run before showAttributes; until it does, sg and lf are null and loadToGrid returns
	 * without doing anything.
	 */
	public void afterProjectLoaded(boolean res) {
		if (res) {
			setTitle(map.getResource("Attribute Data"));
			
			setBtn(BTN_SHOWWEBLINK);
			setBtn(BTN_WEBLINK);
			setBtn(BTN_ONMAP);
			setBtn(BTN_CLOSE);
			setBtn(BTN_NEXT);
			setBtn(BTN_PREVIOUS);
			setBtn(BTN_FIRSTRECORD);
			setBtn(BTN_LASTRECORD);
			setBtn(BTN_APPLY);
			setBtn(BTN_APPLYALLRECORDS);

			chZoomTo = (Choice)MapUtils.findComp(this, LST_ZOOMTO);

			// A grid takes precedence; the LightForm is looked up only when no "lightgrid"
			// component exists, so at most one of sg and lf is set.
			sg = (LightGrid)MapUtils.findComp(this, "lightgrid");
			if (sg != null) {
				sg.setGridCellEventListener(this);
				sg.colSizing = true;

				ef = (EditListener)MapUtils.findComp(this, EDITFORM);
				if (ef != null) {
					if (ef instanceof Component) {
						Dimension sizeEditForm = ((Component)ef).getSize();
						minWidth += sizeEditForm.width;
					}
					// The edit form receives the host object registered under this class name.
					ef.setEditObject(host.findByClass("org.tellanor.edit.EditObject"));
				}
			}
			else {
				lf = (LightForm)MapUtils.findComp(this, "lightform");
			}

			// Closing the window only hides the frame; disposal happens in stop.
			addWindowListener(new WindowEventHandler(this));

			pack();
		}
	}

    public void notifyStatus(int what, Object status) {
        switch (what) {

        // Status code 109 hides the frame only when close_on_extentchange was set.
        case 109:
            if (closeOnExtentChange) {
                setVisible(false);
            }
            break;

        }
    }
    
	/**
	 * Hides the frame instead of disposing of it, so later showAttributes calls can reuse it.
	 */
	private static class WindowEventHandler extends WindowAdapter {
		private final FrameRes frame;

		private WindowEventHandler(FrameRes frame) {
			this.frame = frame;
		}

		public void windowClosing(WindowEvent e) {
			frame.setVisible(false);
		}
	}
}
