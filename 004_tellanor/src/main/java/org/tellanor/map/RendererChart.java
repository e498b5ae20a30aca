/*
 * Draws a pie or bar chart at the centre of each record from several numeric fields. prepare fills
 * in default pixel sizes, resolves the size and normalisation field names to numeric field
 * indexes, and turns fieldsUnprepared into the fields array plus a matching values buffer that
 * paintRecord reuses for every record. Pie slices are sized from the absolute field values and the
 * pie diameter from the size field, while bars are scaled from the fields' declared minimum and
 * maximum. paintSampleChart draws a legend row per field with a colour icon and a label.
 */
package org.tellanor.map;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.Vector;

import org.tellanor.data.SQLConst;
import org.tellanor.util.AlovMapException;

/**
 *	Renderer for drawing records with pie or bar charts
 */
public class RendererChart extends Renderer {

	/**
	 *	Type of diagram = pie
	 */
	public static final int CHART_PIE = 1;
	
	/**
	 *	Type of diagram = bar
	 */
	public static final int CHART_BAR = 2;

	
	public int type;
	public FieldDef[] fields;
	public Vector fieldsUnprepared = null;
	
	public Color outlineColor;
	
	/**
	 *	Normalization value
	 */
	public float normalization = 0;

	/**
	 *	Name of normalization field
	 */
	public String normFieldName;
	int                 normField;

	/**
	 *	Minimal size of diagram (pixels)
	 */
	public int minSize;
	
	/**
	 *	Maximal size of diagram (pixels)
	 */
	public int maxSize;
	
	/**
	 *	Name of field that determines size of diagram
	 */
	public String sizeFieldName;
	int                 sizeField;

	/**
	 *	Height of bar (pixels)
	 */
	public int height;

	/**
	 *	Width of bar chart (pixels)
	 */
	public int width;
	
	/**
	 *	Special value for fields so that if a field of a record equals to this value then
	 *	the record is skipped and not drawn
	 */
	public float nullValue = Float.NaN;
	
	/**
	 * Scratch buffer with one slot per prepared field, overwritten by each paintRecord call.
	 */
	private double[] values;
	private static final int startAngle = 90;
	private static final int deltaAngle = 270;
	private static final int radius = 8;
	/**
	 * With radius 8 these come to dx1 0, dy1 8, dx2 8 and dy2 0, the ends of the radii at the top
	 * and at the right of the legend icon.
	 */
	private static final int dx1 = (int) (radius * Math.cos(Math.PI / 2));
	private static final int dy1 = (int) (radius * Math.sin(Math.PI / 2));
	private static final int dx2 = (int) (radius * Math.cos(2 * Math.PI));
	private static final int dy2 = (int) (radius * Math.sin(2 * Math.PI));

	
	public RendererChart(Layer layer) {
		super(layer);
	}
	
	int getLevel() {
		// Example: drawOrder 0 gives 150, and each further draw order adds 100.
		return 100 * (layer.drawOrder + 1) + 50;
	}

	/**
	 *	paints on drawContext chart corresponding to a given records using symbols
	 */
	public void paintRecord(Record rec, boolean  selected, DisplayContext dc) {
		Projection projection = null;
		
		projection = dc.getProjection();
		
		Graphics g = dc.getDrawToGraphics();
		double[] values = this.values;
		double sum = 0.0;
		int nFields = fields.length;
		
		double angle = 0.0;
		FloatPoint shift = projection.shift;
		double     zoom = projection.zoom;

		FloatPoint geom = rec.getRecordExtent().getCentre();
		// Projects map coordinates to pixels, flipping y because screen y grows downward.
		int x = (int) ( (geom.x + shift.x) * zoom);
		int y = (int) ( (-geom.y + shift.y) * zoom);
		
		int width, height, x1, y1, i;
		if (type == CHART_PIE) { // Pie Chart
			for (i = 0; i < nFields; i++) {
				angle = layer.getFieldDouble(rec, fields[i].index);
				// With the default NaN this comparison is always false, so records are only
				// skipped once nullValue is set to a real number.
				if (angle == nullValue)
					return;
				double v = Math.abs(angle);
				sum += v;
				values[i] = v;
			}

			Object sizeObj;
			int num;
			if ((sizeObj = layer.getFieldValue(rec, sizeField)) != null) {
				num = ((Number)sizeObj).intValue();
				FieldDef sizeFieldDef = layer.getFieldDef(sizeField);
				// When the size field's declared range exceeds the pixel range, the value is
				// rescaled: a range of 0..1000 with sizes 8..50 divides by 1000/42, so 500 becomes
				// 21.
				if (sizeFieldDef.maxvalue > maxSize || sizeFieldDef.minvalue < minSize) {
					num = (int)(num / ((sizeFieldDef.maxvalue - sizeFieldDef.minvalue) / (float)(maxSize - minSize)));
				}
				if (minSize > 0 || maxSize > 0) {
					if (num < minSize) {
						num = minSize;
					} else if (num > maxSize) {
						num = maxSize;
					}
				}
			} else {
				// Records with no size value get the largest size.
				num = maxSize;
			}
			width = height = num;


			int minAngle;
			if (width > height) {
				// Slices narrower than about 12 pixels of arc are drawn as triangles; a width of
				// 21 gives atan(12/21), about 29 degrees.
				minAngle = (int)(Math.atan(12.0/width)/Math.PI*180);
			} else {
				minAngle = (int)(Math.atan(12.0/height)/Math.PI*180);
			}
			int a = width/2;
			int b = height/2;
			x1 = x - a;
			y1 = y - b;

			int[] xPoints = new int[3];
			int[] yPoints = new int[3];
			int nPoints;
			xPoints[0] = x;
			yPoints[0] = y;
			angle = 0.0;
			
			for (i = 0; i < nFields; i++) {
				double sectorAngle = values[i] / sum * 360.0;
				g.setColor(fields[i].color);
				// Each arc is drawn 5 degrees wider than its share so no gap shows between slices;
				// the next slice paints over the overlap.
				if ((int)sectorAngle >= minAngle) {
					// Java awt wants angle in integer, so casting anyway.
					g.fillArc(x1, y1, width, height, (int)angle, (int)sectorAngle+5);
					angle += sectorAngle;
				} else {
					double theta;
					nPoints = 3;

					// точка начала сектора на эллипсе
					theta = -angle / 180.0 * Math.PI;
					// The angle is negated because arc angles run anticlockwise while screen y
					// grows downward.
					xPoints[1] = x + (int) Math.round(a * Math.cos(theta));
					yPoints[1] = y + (int) Math.round(b * Math.sin(theta));

					// точка конца сектора на эллипсе
					theta = -(angle + sectorAngle * 1.1) / 180.0 * Math.PI;
					// The end point is pushed 10 percent past the slice's share so the triangle
					// meets the following slice.
					xPoints[2] = x + (int) Math.round(a * Math.cos(theta));
					yPoints[2] = y + (int) Math.round(b * Math.sin(theta));

					// вместо такой диаграммы с тонким сектором рисуем НЕ сектор, а ТРЕУГОЛЬНИК !!!
   				    // не совсем красиво, иногда уголки остаются, и задний и передний
					g.fillPolygon(xPoints, yPoints, nPoints);
					angle += sectorAngle;
				}
			}
			// angle stays 0 only when every slice is empty, so an all-zero record gets no outline.
			if (outlineColor != null && angle > 0) {
				//outline
				g.setColor(outlineColor);
				g.drawOval(x1, y1, width, height);
			}
		} else { // Bar Chart
			// The configured width is shared between the bars, each at least 2 pixels wide, so
			// with many fields the total can exceed width.
			width = this.width/nFields;
			if (width < 2)
				width = 2;
			int barWidth = width * nFields;
			x1 = x - barWidth/2;
			int barHeight = this.height;
			// The scale comes from the declared field ranges rather than from this record, so bars
			// of different records stay comparable.
			double minV = Double.POSITIVE_INFINITY;
			double maxV = Double.NEGATIVE_INFINITY;
			for (i = 0; i < nFields; i++) {
				values[i] = layer.getFieldDouble(rec, fields[i].index);
				if (values[i] == nullValue)
					return;
				FieldDef def = layer.getFieldDef_(fields[i].index);
				if (minV > def.minvalue)
					minV = def.minvalue;
				if (maxV < def.maxvalue)
					maxV = def.maxvalue;
			}
			double stdX;
			// Example: a range of 0..500 with height 50 gives 500/48, about 10.4 units per pixel,
			// so 250 draws 24 pixels high; ranges that already fit use one unit per pixel.
			if (Math.abs(maxV) > this.height || Math.abs(minV) < 2) {
				stdX = (maxV-minV) / (this.height-2.0f);
			} else {
				stdX = 1;
			}
			for (i = 0; i < nFields; i++, x1+=width) {
				g.setColor(fields[i].color);
				int w = (int)(values[i] / stdX);
				g.fillRect(x1, y - w, width, w);
				if (outlineColor != null) {
					g.setColor(outlineColor);
					g.drawRect(x1, y - w, width, w);
				}
			}
		}
	}

	/**
	 *	Paints sample chart into given graphics
	 */
	public void paintSampleChart(Graphics g, Rectangle r) {
		Color c = g.getColor();
		
		int drawHeight = MapUtils.getCurrentFontHeight(g);

		int colorCount = fields.length;

		// draw data fields colors and names
		int d = 10;
		// Legend rows are 20 pixels apart, with each icon centred 10 pixels into its row.
		int d1 = radius;
		int x = r.x + 10 - d1;
		for (int i = 0; i < colorCount; i++) {
			FieldDef fld = fields[i];
			g.setColor(fld.color);
			if (type == CHART_PIE) {
				int y = r.y + 2 * d * i + d - d1;
				// Draws three quarters of a circle from 12 o'clock, leaving the upper right
				// quarter open as a pie symbol.
				g.fillArc(x, y, d1*2, d1*2, startAngle, deltaAngle);
				g.setColor(Color.black);
				g.drawArc(x, y, d1*2, d1*2, startAngle, deltaAngle);
				g.drawLine(x + d1, y + d1, x + d1 + dx1, y + d1 - dy1);
				g.drawLine(x + d1, y + d1, x + d1 + dx2, y + d1 - dy2);
			} else {
				int d2 = 3;
				int x1 = r.x + 10 - d2;
				int y1 = r.y + 2 * d * i + d - d2*2;
				g.fillRect(x1, y1, d2*2, d2*4);
				g.setColor(c);
				g.drawRect(x1, y1, d2*2, d2*4);
			}

			String str = fld.label;
			// Without a label, the layer's field name is shown.
			if (str == null) {
				FieldDef def = layer.getFieldDef(fields[i].index);
				str = def.name;
			}
			g.drawString(str, r.x + 30, r.y + d + drawHeight/2 + 2 * d * i);
		}
	}
	
	protected void prepare() throws Exception {
		// Fills in defaults for unset or too small sizes; when maxSize does not exceed minSize,
		// minSize is set two pixels below it, so 60 and 40 give 38.
		if (height < 5) {
			height = 50;
		}

		if ((width == 0)) {
			width = 25;
		}
		
		if (minSize < 8) {
			minSize = 8;
		}

		if ((maxSize < 8)) {
			maxSize = 50;
		}

		if ((maxSize <= minSize)) {
			minSize = maxSize - 2;
		}

		FieldDef fd = layer.getFieldDef_( layer.getFieldIndex(sizeFieldName) );
		// A size or normalisation field that is missing or not numeric leaves -1.
		sizeField = (fd != null && SQLConst.isNumber(fd.type)) ? fd.index : -1;
		
		fd = layer.getFieldDef_( layer.getFieldIndex(normFieldName) );
		normField = (fd != null && SQLConst.isNumber(fd.type)) ? fd.index : -1;

		if (fieldsUnprepared == null)
			return;
		int n = fieldsUnprepared.size();
		int count = 0;

		for (int i = 0; i < n; i++) {
			FieldDef f = (FieldDef)fieldsUnprepared.elementAt(i);
			fd = layer.getFieldDef_( layer.getFieldIndex(f.name) );
			// Any chart field that is missing or not numeric stops preparation with an exception
			// naming it.
			if (fd == null || !SQLConst.isNumber(fd.type)) {
				f.index = -1;
				throw new AlovMapException("  Renderer: " + this.name + "  " +
				                f.name);
			} else {
				f.index = fd.index;
				count++;
			}
		}
		if (count > 0) {
			fields = new FieldDef[count];
			values = new double[count];
			int ndx = 0;
			for (int i = 0; i < n; i++) {
				FieldDef f = (FieldDef)fieldsUnprepared.elementAt(i);
				if (f.index >= 0) {
					fields[ndx] = f;
					ndx++;
				}
			}
		}
		fieldsUnprepared.removeAllElements();
		fieldsUnprepared = null;
		// The renderer counts as prepared only when at least one field was resolved.
		isPrepared = (fields.length > 0);
	}
}
