/*
 * Draws a heat grid for the layer's records inside the current view. beforePaint finds the records
 * in the last extent, reads one numeric field from each and drops the value into a CellStorage
 * grid at the record's extent centre. The next paintRecord call fills every grid cell once, with
 * an opacity scaled by the cell's averaged value against maxValue, and afterPaint drops the grid.
 * update fetches minValue and maxValue over HTTP, prepare resolves the field index and symbols,
 * and loadParameters reads the field name and the two grid limits from XML.
 */
package org.tellanor.map;

import java.awt.Color;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import org.tellanor.util.XmlElement;
import org.tellanor.util.XmlUtils;

/**
 * Аналитический визуализатор запрузки на УП
 *
 */
public class RendererAnalysis extends Renderer {
	public int fieldIndex;
	public String fieldName;
	public double minValue;
	public double maxValue;
	public boolean isRate;
	public int cellCountLimit;
	public int cellSizeLimit;
	/**
	 * Rebuilt by each beforePaint and cleared by afterPaint, so it only exists during one paint
	 * pass.
	 */
	CellStorage cellStorage;
	/**
	 * Set by beforePaint and cleared by the first paintRecord, so the whole grid is drawn once per
	 * pass however many records paintRecord is called for.
	 */
	boolean needPaint = false;

	public RendererAnalysis(Layer layer) {
		super(layer);
	}

	// отрисовываем запись
	public void paintRecord(Record rec, boolean selected, DisplayContext dc) {
		try {
			if (!needPaint) {
				return;
			} else {
				needPaint = false;
			}
			// In rate mode values are fractions up to 1, so the scale is fixed at 1 and any
			// fetched maximum is ignored.
			if (isRate) {
				maxValue = 1;
			}
			//repaint cells
			for (Enumeration it = cellStorage.getCellsAsRecords().elements();
					it.hasMoreElements();) {
				Record cellRecord = (Record) it.nextElement();
				Projection projection = dc.getProjection();

				Float fv = (Float) cellRecord.getField(0);
				double value = fv.doubleValue();
				if (value > maxValue) {
					value = maxValue;
				}
				// Example: maxValue 10 and a cell average of 4 give magnitude 0.4; in rate mode a
				// value of 0.3 gives 0.7, so lower rates draw more opaque.
				double magnitude = value / maxValue;
				if (isRate) {
					magnitude = 1.0 - magnitude;
				}
				// In plain mode empty cells are still filled at the faintest opacity, while in
				// rate mode a zero cell gets no fill, only the optional outline.
				if ( (value != 0) || (!isRate)) {

					// Maps magnitude 0..1 onto alpha 25..225, so 0.4 gives 105.
					int alpha = (int) (magnitude * 200) + 25;
					Symbol.setTransparency(symbols[0], alpha);
					Shape.paintShape(cellRecord.getShape(0), dc.getDrawToGraphics(),
									 projection, symbols[0], 3);
				}

				//обводка
				if (symbols.length > 1) {
					// A second symbol, when configured, outlines every cell, including unfilled
					// ones.
					Shape.paintShape(cellRecord.getShape(0), dc.getDrawToGraphics(),
									 projection, symbols[1], 3);
				}

			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void beforePaint(boolean selected, DisplayContext dc) {
		FloatRectangle extent = dc.getLastExtent();
		RecordsArray rs = layer.findWithinRect(extent,
											   false);
		if (rs == null) {
			return;
		}

		// cellCountLimit is the number of cells wanted across the longer side of the extent, and
		// cellSizeLimit is the smallest cell side in map units.
		cellStorage = new CellStorage(extent, cellCountLimit, cellSizeLimit);
		int recCount = rs.count;
		for (int i = 0; i < recCount; i++) {
			Record rec = rs.getRecord(i);

			// Values that are not Float, null among them, count as 0, which addCell then ignores.
			Object value = rec.getField(fieldIndex);
			double v;
			if (value instanceof Float) {
				v = ( (Float) value).doubleValue();
			} else {
				v = 0;
			}
			cellStorage.addCell(rec.getRecordExtent().getCentre(), v);
		}

		needPaint = true;

	}

	public void afterPaint(boolean selected, DisplayContext dc) {
		cellStorage = null;
	}

	public void update() {
		InputStream is = null; //Get a HTTP Stream
		//set min and max
		try {
			startRequest();
			String cgi = layer.parentMap.getParameter("servlet", "mapserv");
			// Keeps the servlet URL up to the first "mapserv" so another endpoint can be appended;
			// if it is absent, substring throws and the catch below only prints it.
			cgi = cgi.substring(0, cgi.indexOf("mapserv"));
			String sqlExp = "SELECT min(B." + fieldName + "), "
				+ "max(B." + fieldName + ") "
				+ "FROM ei_cells C left join b_nettest2 B on (C.cellid=B.cell_id)"
				+ "and(B.DATE_ID=1790)";
			is = MapUtils.openURL(cgi + "tmv?con=res=1;opr=1;ECAIID=32;sql=" +
								  sqlExp);
			DataInputStream in = new DataInputStream(is);
			// The reply is read as two ints, not used further, followed by the minimum and maximum
			// as UTF strings that must parse as doubles.
			int status = in.readInt();
			int header = in.readInt();
			String sminValue = in.readUTF();
			String smaxValue = in.readUTF();
			minValue = Double.parseDouble(sminValue);
			maxValue = Double.parseDouble(smaxValue);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			endRequest();
			try {
				is.close();
			} catch (Exception e) {}
		}
	}

	private void startRequest() {
	}

	private void endRequest() {
	}

	protected void prepare() throws Exception {

		FieldDef fd = layer.getFieldDef_(layer.getFieldIndex(fieldName));
		// An unknown field name leaves -1, which is only an error when a name was actually
		// configured.
		fieldIndex = fd == null ? -1 : fd.index;

		if (fieldIndex < 0 && fieldName != null) {
			throw new Exception("  Renderer: " + name + "  " +
								fieldName);
		}

		int n = symbolsUnprepared.size();
		// With no configured symbols a single black symbol is used for the fill.
		if (n == 0) {
			symbols = new Symbol[1];
			symbols[0] = new Symbol(Color.black, Color.black, true, false,
									3);
		} else {
			symbols = new Symbol[n];

			for (int i = 0; i < n; i++) {
				symbols[i] = (Symbol) symbolsUnprepared.elementAt(i);
			}
		}

		isPrepared = true;
	}

	public void loadParameters(XmlElement element) {
		fieldName = XmlUtils.getString("field", element, null);
		cellCountLimit = XmlUtils.getInt("cellcountlimit", element, 10);
		cellSizeLimit = XmlUtils.getInt("cellsizelimit", element, 10);
	}

	/**
	 * Regular grid of square cells covering an extent, aligned to multiples of the cell side; each
	 * cell sums the positive values dropped into it and counts them, so calculate can turn the
	 * sums into averages.
	 */
	class CellStorage {
		double[][] cells;
		int[][] counter;
		double cellSide;
		double xmin;
		double ymin;
		double xmax;
		double ymax;
		int cellX;
		int cellY;


		final int[] SIZE_ALIGN = new int[] {5, 10, 20, 50, 100, 200, 500, 1000,
			2000, 5000, 10000, 20000};

		CellStorage(FloatRectangle _extent, int recordCount, int sizeLimit) {
			// Example: a 1000 by 500 extent with 10 cells gives max(100, 50) = 100, align keeps
			// 100, and with a size limit of 10 the side stays 100.
			this.cellSide = Math.max(sizeLimit,
										  align(Math.max( (_extent.x2 - _extent.x) / recordCount,
							 (_extent.y2 - _extent.y) / recordCount)));

			this.xmin = floor(_extent.x, cellSide);
			this.ymin = floor(_extent.y, cellSide);
			this.xmax = ceil(_extent.x2, cellSide);
			this.ymax = ceil(_extent.y2, cellSide);
			// The extra cell covers points lying exactly on xmax or ymax, whose index equals the
			// span divided by the side.
			this.cellX = (int) ( (xmax - xmin) / cellSide + 1);
			this.cellY = (int) ( (ymax - ymin) / cellSide + 1);
			cells = new double[cellX][];
			for (int i = 0; i < cellX; i++) {
				cells[i] = new double[cellY];
			}

			counter = new int[cellX][];
			for (int i = 0; i < cellX; i++) {
				counter[i] = new int[cellY];
			}
		}

		private double floor(double value, double base) {
			return Math.floor(value / base) * base;
		}

		private double ceil(double value, double base) {
			return Math.ceil(value / base) * base;
		}

		/**
		 * Rounds down to 1, 2 or 5 times a power of ten: for 37, k is 10, and 37 is not below 20
		 * but is below 50, so the result is 20.
		 */
		private double align(double value) {
			double k = Math.pow(10, Math.floor(Math.log(value) / Math.log(10)));
			double k2 = 2 * k;
			double k5 = 5 * k;
			return (value < k2) ? k : ( (value < k5) ? k2 : k5);
		}

		void addCell(FloatPoint p, double val) {
			double xo = p.x;
			double yo = p.y;
			int x = (int) ( (xo - xmin) / cellSide);
			int y = (int) ( (yo - ymin) / cellSide);
			// Points outside the grid are dropped, as are zero, negative and NaN values, so such
			// cells keep count 0 and value 0.
			if ( (x < 0) || (x >= cellX) || (y < 0) || (y >= cellY) || !(val > 0)) {
				return;
			}
			cells[x][y] += val;
			counter[x][y] += 1;
		}

		private void calculate() {
			for (int x = 0; x < cellX; x++) {
				for (int y = 0; y < cellY; y++) {
					// Only cells hit more than once need dividing; a single hit already holds its
					// value and empty cells stay 0.
					if (counter[x][y] > 1) {
						cells[x][y] = cells[x][y] / counter[x][y];
					}
				}
			}
		}

		Vector getCellsAsRecords() {
			// calculate divides in place, so this runs once per storage, which the needPaint flag
			// in paintRecord ensures.
			calculate();
			Vector v = new Vector();
			for (int x = 0; x < cellX; x++) {
				for (int y = 0; y < cellY; y++) {
					Record r = new Record(1);
					r.setField(0, new Float(cells[x][y]));
					FloatRectangle _extent = new FloatRectangle();
					// The record extent and the square shape below describe the same cell, with
					// the corners listed anticlockwise from the lower left.
					_extent.x = x * cellSide + xmin;
					_extent.y = y * cellSide + ymin;
					_extent.x2 = (x + 1) * cellSide + xmin;
					_extent.y2 = (y + 1) * cellSide + ymin;
					r.setRecordExtent(_extent);

					double sx = xmin + x * cellSide;
					double sy = ymin + y * cellSide;
					double[] coord = new double[8];
					coord[0] = sx;
					coord[1] = sy;
					coord[2] = sx + cellSide;
					coord[3] = sy;
					coord[4] = sx + cellSide;
					coord[5] = sy + cellSide;
					coord[6] = sx;
					coord[7] = sy + cellSide;
					Shape sh = new Shape(coord);
					r.initShapes(1);
					r.setShape(0, sh);
					v.addElement(r);
				}
			}
			return v;
		}

	}
}
