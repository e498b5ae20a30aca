/*
 * Draws a text label for each map record from one of its fields: it picks a symbol, sizes its
 * font, positions the text, and then draws it in a frame, in a bulb, along the record's line or at
 * its centre. Labels can skip rectangles already taken in the display context, so they do not
 * overlap. Street modes change the paint pass: beforePaint sets up lists, and paintRecord either
 * drops repeated names or defers records. afterPaint then joins touching street segments with the
 * same name and paints the deferred records again. House numbers, when configured, are placed
 * beside single-segment lines.
 */
package org.tellanor.map;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.StringTokenizer;
import java.util.Vector;

import org.tellanor.util.Strings;

public class RendererLabel extends Renderer {
	/**
	 * Field indexes that prepare fills in from the matching field names; they are only meaningful
	 * once prepare has run.
	 */
	public int labelFieldIndex = 0, symbolFieldIndex = 0,
		houseFromLeftFieldIndex = 0, houseToLeftFieldIndex = 0,
		houseFromRightFieldIndex = 0, houseToRightFieldIndex = 0;
	public String labelFieldName = null, symbolFieldName = null,
		houseNumberFieldNames = null, rotationFieldName = null,
		sizeFieldName = null;
	/**
	 * A value of -1 means no rotation or size field; a symbol's own index takes precedence
	 * whenever it is 0 or more.
	 */
	protected int rotationFieldIndex = -1;
	protected int sizeFieldIndex = -1;

	public boolean drawDefault = false,
		notOverlap = true;
	/**
	 * Compared with Symbol.align; any value above DRAW_ROTATE selects frame or bulb drawing.
	 */
	private static final byte DRAW_IN_CENTROID = 0,
		DRAW_ALONG_LINE = 1,
		DRAW_ROTATE = 2,
		DRAW_IN_FRAME = 3,
		DRAW_IN_BULB = 4;

	/**
	 * Coordinate tolerance within which two line endpoints count as the same point when streets
	 * are joined.
	 */
	final static double UNION_EPS = 0.00001;// TODO: to precision
	private static final byte STREETS_DRAW_ALL = 0,// рисуем всё
		STREETS_DRAW_FIRST = 1, // рисуем название улицы у первого встретившегося в списке объекта улицы с таким же названием
		STREETS_DRAW_UNITED = 2
		;// рисуем подписи с учетом объединения улиц
	/**
	 * One of the STREETS_* modes; beforePaint and afterPaint read it to build or clear the
	 * per-pass lists.
	 */
	public int streetDrawingMode = STREETS_DRAW_ALL;

	/**
	 * Records held back during the first pass in united mode, then painted again in afterPaint.
	 */
	private Vector<Record> recordsToPaint = null;
	/**
	 * Flat list of triplets (record, shape, label text); the shape slot of record k is at index
	 * k*3+1.
	 */
	private Vector recsAndStreets = null;
	/**
	 * True only while afterPaint repaints the deferred records, so paintRecord draws them instead
	 * of deferring again.
	 */
	private boolean unitedPainting = false;

	// список выведенных улиц для типа отрисовки STREETS_DRAW_FIRST
	private Vector drawedStreets = null;


	public RendererLabel(Layer layer) {
		super(layer);
	}

	/*
   * Рисуем название объекта. ("Текстовая" отрисовка одного объекта)
   */
	public void paintRecord(Record rec, boolean selected, DisplayContext dc) {
		// Selected records get no label from this renderer.
		if(selected) return;
		Graphics g = dc.getDrawToGraphics();
		int shpCount = rec.getShapeCount();
		// In first-only mode a name that has already been drawn comes back as "", and the blank
		// check below then skips the record.
		String sLabelText = getDrawStreetName(layer.getFieldString(rec, labelFieldIndex));
		if(g == null || shpCount == 0 || Strings.isNullOrBlank(sLabelText)) return;  // general check of feasibility

		// On the first united pass the record is only collected; afterPaint paints it once the
		// joined shapes are ready.
		if(!unitedPainting && streetDrawingMode == STREETS_DRAW_UNITED) {
			recordsToPaint.addElement(rec);
			return;
		}
		// get house numbers
		int houseFromLeft = 0;
		int houseToLeft = 0;
		int houseFromRight = 0;
		int houseToRight = 0;

		// House numbers are read as doubles and truncated to int, e.g. 12.0 becomes 12.
		if (houseNumberFieldNames != null) {
			houseFromLeft = (int) layer.getFieldDouble(rec, houseFromLeftFieldIndex);
			houseToLeft = (int) layer.getFieldDouble(rec, houseToLeftFieldIndex);
			houseFromRight = (int) layer.getFieldDouble(rec, houseFromRightFieldIndex);
			houseToRight = (int) layer.getFieldDouble(rec, houseToRightFieldIndex);
		}

		Symbol sym = null;

		Symbol[] syms = symbols;
		int i = 0, count = syms.length;
		// With no symbol field, the first symbol whose value is "" or whose filter accepts the
		// record is used.
		if (symbolFieldIndex < 0) {
			for (int j = 0; j < count; j++)
				if (syms[j].value != null) {  // without condition else NPE!!
					if (syms[j].value.equals("")
						|| ((FilterExpression) syms[j].value).checkRecord(rec)) {
						sym = syms[j];
						break;
					}
				}
		} else {
			Object o = layer.getFieldValue(rec, symbolFieldIndex);

			for (i = 0; i < count; i++) {
				int res = MapUtils.compare(o, syms[i].value);
				// A symbol matches when the comparison equals the inherited equal setting; a later
				// match replaces it only when its value compares to the current symbol's value
				// with that same result.
				if (res == equal) {  // first symbol that comes
					if (sym == null
						|| MapUtils.compare(syms[i].value, sym.value) == equal) {
						sym = syms[i];
					}
					if (equal == 0)
						break;
				}
			}  // for
			// When equal is negative and nothing matched, the last symbol is used as a fallback.
			if (equal < 0 && sym == null)
				sym = syms[count - 1];
		}

		// check for symbol and its  visibility
		if (sym == null || !sym.visible || Strings.isNullOrBlank(sym.fontName)) return;

		Projection projection = dc.getProjection();
		// A symbol's own size field wins over the renderer-wide one.
		int sizeField = sym.sizeFieldIndex >= 0 ? sym.sizeFieldIndex : sizeFieldIndex;

		// The font is rebuilt on every record when the size comes from a field or the zoom;
		// otherwise it is built once and kept on the shared Symbol.
		if (sizeField >= 0 || sym.useZoom || sym.font == null) {
			int symSize = sym.size;
			if (sizeField >= 0) {
				Object o = layer.getFieldValue(rec, sizeField);
				symSize = (int) (Strings.objToInt(o, symSize) * sym.factor);
			} else if (sym.useZoom) {
				// The size scales with log zoom, e.g. minSize 2, maxSize 18, minzoom 1, maxzoom
				// 100 gives scale -3.47; zoom 10 then yields 8, and zoom 100 yields 0, which is
				// raised to 2.
				double scale = (sym.maxSize - sym.minSize)
						/ (Math.log(projection.minzoom) - Math.log(projection.maxzoom));
				symSize = (int) Math.abs(
						Math.round((Math.log(projection.zoom) - Math.log(projection.maxzoom)) * scale));
				if (symSize < sym.minSize)
					symSize = sym.minSize;
			}
			// Create the font
			sym.font = MapUtils.createAndVerifyFont(
					sym.fontName, sym.fontStyle, symSize, sLabelText);
			// The sample font uses sym.size, or 12 when that size is outside 8..20, so legend
			// samples stay readable.
			if ((sym.useZoom) || (symSize > 20) || (symSize < 8)) {
				int ss = (sym.size > 20) || (sym.size < 8) ? 12 : sym.size;
				sym.sampleFont = MapUtils.createAndVerifyFont(
						sym.fontName, sym.fontStyle, ss, sLabelText);
			} else
				sym.sampleFont = sym.font;
			// Clearing fontName makes later records with this symbol return early at the font-name
			// check.
			if (sym.font == null) {
				System.out.println(">>Can't set font " + sym.fontName);
				sym.fontName = null;
				return;
			}
		}

		g.setFont(sym.font);
		FloatPoint centre = rec.getRecordExtent().getCentre();
		// World-to-screen transform; y is negated because screen y grows downward.
		int x = (int) ((centre.x + projection.shift.x) * projection.zoom);  // projection
		int y = (int) ((-centre.y + projection.shift.y) * projection.zoom);

		FontMetrics fm = g.getFontMetrics();
		int w = fm.stringWidth(sLabelText);
		int h = fm.getHeight();
		int x0 = x, y0 = y;

		// shift the label according to its position relative to the anchor point
		if (sym.position != 1)  // nothing to correct
			switch (sym.position) {
				// Each position moves the text relative to the anchor, e.g. with w=40 and h=12,
				// case 5 shifts x by -40 and y by +14, placing the text left of and below the
				// point.
				case 0:
					x -= w / 2;
					y += h / 2;
					break;
				case 1:
					y -= 2;
					break;
				case 2:
					y += h / 2;
					break;
				case 3:
					y += 2 + h;
					break;
				case 4:
					x -= w / 2;
					y += 2 + h;
					break;
				case 5:
					x -= w;
					y += 2 + h;
					break;
				case 6:
					x -= w;
					y += h / 2;
					break;
				case 7:
					x -= w;
					y -= 2;
					break;
				case 8:
					x -= w / 2;
					y -= 2;
					break;
				default:
			}
		x += sym.xOffset;
		y += sym.yOffset;

		// first Shape
		Shape shp = rec.getShape(0);
		// A rotation field in degrees becomes negated radians, e.g. 90 becomes about -1.571;
		// otherwise sym.rotation is used unchanged.
		int rotationField = sym.rotationFieldIndex >= 0
				? sym.rotationFieldIndex : rotationFieldIndex;
		double angle = 0.0;
		if (rotationField >= 0) {
			Object o = layer.getFieldValue(rec, rotationField);
			angle = -(MapUtils.toDoubleDef(o, angle) / 180.0 * (float) Math.PI);
		} else
			angle = sym.rotation;
		boolean rotate = angle != 0.0;
		Object oldTransform = null;

		// Frame and bulb: the box is filled with outlineColor, and its border and text use
		// fillColor; rotation turns the graphics around the shifted anchor and is restored
		// afterwards.
		if (sym.align > DRAW_ROTATE) {
			g.setColor(sym.outlineColor);
			if (rotate) {
				oldTransform = Utils2D.getTransform(g);
				Utils2D.rotateGraphics(g, x, y, angle);
			}
			// The bulb is a box with a tail pointing down; the tail ends 10 px below the box.
			if (sym.align == DRAW_IN_BULB) {
				int[] xPoly = new int[7];
				int[] yPoly = new int[7];
				xPoly[0] = x;  yPoly[0] = y;
				xPoly[1] = xPoly[0];  yPoly[1] = yPoly[0] - 10;
				xPoly[2] = xPoly[0] - 5;  yPoly[2] = yPoly[1];
				xPoly[3] = xPoly[0] - 5;  yPoly[3] = yPoly[1] - h - 2;
				xPoly[4] = xPoly[3] + w + 3;  yPoly[4] = yPoly[3];
				xPoly[5] = xPoly[4];  yPoly[5] = yPoly[1];
				xPoly[6] = xPoly[0] + 5;  yPoly[6] = yPoly[1];
				// Vertex 0 goes back to the unshifted centroid, so the tail tip marks the object
				// even when offsets move the box.
				xPoly[0] = x0;  yPoly[0] = y0;  // restore centroid for texting
				g.fillPolygon(xPoly, yPoly, 7);
				g.setColor(sym.fillColor);
				g.drawPolygon(xPoly, yPoly, 7);
				g.drawString(sLabelText, xPoly[3] + 2, yPoly[1] - 2);
			} else {  // DRAW_IN_FRAME 
				// The frame is a rectangle rising h+2 above the anchor, with the text inset 2 px.
				int[] xPoly = new int[4];
				int[] yPoly = new int[4];
				xPoly[0] = x;  yPoly[0] = y;
				xPoly[1] = x;  yPoly[1] = y - h - 2;
				xPoly[2] = x + w + 3;  yPoly[2] = yPoly[1];
				xPoly[3] = xPoly[2];  yPoly[3] = yPoly[0];
				g.fillPolygon(xPoly, yPoly, 4);
				g.setColor(sym.fillColor);
				g.drawPolygon(xPoly, yPoly, 4);
				g.drawString(sLabelText, xPoly[1] + 2, yPoly[0] - 2);
			}
			if (rotate)
				Utils2D.setTransform(g, oldTransform);

		} else if (((LayerVector) layer).objectType == 2
				&& sym.align > DRAW_IN_CENTROID) {
			// The layer's objectType must be 2 to reach this branch; the extent limits where
			// letters are drawn.
			Dimension ext = dc.getSize();
			if (Utils2D.have2d()
					&& sym.align == DRAW_ROTATE) {
				if (MapUtils.isNotEmpty(recsAndStreets)) {
					// используем объединённый шейп улицы
					int ind = recsAndStreets.indexOf(rec);
					// для объединения улиц
					// label has to be centered
					sym.position = 0;
					// The label is drawn along the joined shape stored next to this record in the
					// triplet list; position is forced to 0 on the shared symbol, and this
					// persists for later records.
					Utils2D.textAlongLine(g, (Shape) recsAndStreets.elementAt(ind + 1), sLabelText,   // elements by 3
							projection, sym, ext);
				} else {
					// The last flag is true only in draw-all mode.
					Utils2D.textAlongLine(g, shp, sLabelText, projection, sym, ext,
							streetDrawingMode == STREETS_DRAW_ALL);
				}

				// отрисовка номеров домов
				if (houseNumberFieldNames != null) {
					FloatPoint p = null;

					// The four house numbers are handled the same way; a number of 0 or less is
					// skipped.
					int[] houses = new int[4];
					houses[0] = houseFromLeft;
					houses[1] = houseToLeft;
					houses[2] = houseFromRight;
					houses[3] = houseToRight;

					for (int i1 = 0; i1 < houses.length; i1++) {
						int num = houses[i1];
						if (num > 0) {
							// A 10-pixel margin converted to world units, added to the standard 20
							// inside findHouseXY.
							double lineOffset = 10 / projection.zoom;
							double endsOffset = 10 / projection.zoom;

							p = findHouseXY(layer, rec, num, houseFromLeft,
									houseToLeft, houseFromRight, houseToRight,
									lineOffset, endsOffset);
							if (p != null) {
								String sNumber = "" + num;

								// The house position goes through the same world-to-screen
								// transform, then is centred horizontally on the point.
								int mx = (int) ((p.x + projection.shift.x)
										* projection.zoom);
								int my = (int) ((-p.y + projection.shift.y)
										* projection.zoom);

								int mw = fm.stringWidth(sNumber);
								int mh = fm.getHeight();

								mx -= mw / 2;

								// Each number must also find free space, using the label font's
								// metrics.
								if (needDraw(dc, mx, my, mw, mh)) {
									g.setColor(sym.fillColor);
									g.drawString(sNumber, mx, my);
								}
							}
						}
					}
					// Returning here skips the centroid branch.
					return;
				}

			} else
				textAlongLine(g, shp, sLabelText, projection, sym, ext);

		} else if (needDraw(dc, x, y, w, h)) {  // render label itself if its place is free
			// The plain label is drawn only if its rectangle is free; the outline copy is drawn 1
			// px down-right first, so the fill sits on top.
			if (rotate) {
				oldTransform = Utils2D.getTransform(g);
				Utils2D.rotateGraphics(g, x, y, angle);
			}
			if (sym.outline) {
				g.setColor(sym.outlineColor);
				g.drawString(sLabelText, x + 1, y + 1);
			}
			g.setColor(sym.fillColor);
			g.drawString(sLabelText, x, y);
			if (rotate)
				Utils2D.setTransform(g, oldTransform);
		}
	}

	/*
   * Возможно пересечение подписей
   * will kept rectangles stored
   * returns  true, if  rectangle with such dc bounds is free.
   */
	private boolean needDraw(DisplayContext dc, int x, int y, int w, int h) {
		boolean bNeedDraw = true;
		// The rectangle starts at the text baseline point and extends w by h from there.
		Rectangle r = new Rectangle(x, y, w, h);

		// Used spaces belong to the display context, so labels from every renderer sharing it
		// block one another.
		if (notOverlap) { // проверяем пересечение с уже занятыми областями
			int cnt = dc.getUsedSpaces().size();

			for (int j = 0; j < cnt; j++) {
				Rectangle r2 = (Rectangle) dc.getUsedSpaces().elementAt(j);
				if (r2.intersects(r)) {
					bNeedDraw = false;
					break;
				}
			}
		}

		// A granted rectangle is reserved as a side effect, so callers should only ask when they
		// will draw; with notOverlap off the answer is always true and nothing is recorded.
		if (bNeedDraw && notOverlap) {
			dc.getUsedSpaces().addElement(r);
		}
		return bNeedDraw;
	}

	/**
	 * Определяем поля, в которых будет результат. Если ошибка - бросаем исключение
	 */
	protected void prepare() throws Exception {
		// The symbol field index is resolved first, because the default labels below depend on it.
		FieldDef def = layer.getFieldDef_(layer.getFieldIndex(symbolFieldName));
		symbolFieldIndex = def != null ? def.index : -1;
		prepareSymbols(def);
		if (symbolFieldName != null && symbolFieldIndex < 0) {
			throw new Exception("  Renderer: " + name + "  " + symbolFieldName);
		}

		// A name that is set but cannot be resolved aborts prepare with an exception.
		rotationFieldIndex = layer.getFieldIndex(rotationFieldName);
		sizeFieldIndex = layer.getFieldIndex(sizeFieldName);
		if ((rotationFieldName != null) && (rotationFieldIndex < 0))
			throw new Exception("  Renderer: " + name + "  " + rotationFieldName);
		if ((sizeFieldName != null) && (sizeFieldIndex < 0))
			throw new Exception("  Renderer: " + name + "  " + sizeFieldName);
		// A label field and at least one symbol are required.
		labelFieldIndex = layer.getFieldIndex(labelFieldName);
		if (labelFieldIndex < 0 || symbols.length == 0) {
			throw new Exception("  Renderer: " + name + "  " + labelFieldName);
		}

		// default labels for symbols without their own label
		int count = symbols.length;
		// kk1 and kk2 pick the neighbour used in the open-ended range labels, e.g. values 10,20,30
		// with equal>0 give "... 20", "20 ... 30", "30 ..."; with equal<0 they give "... 10", "20
		// ... 30", "20 ...".
		int kk1 = equal > 0 ? 1 : 0;
		int kk2 = equal < 0 ? 1 : 0;
		for (int i = 0; i < count; i++) {
			String s = symbols[i].label;
			if (s == null) {
				if (symbolFieldIndex >= 0) {
					// equal==0 means exact matching, so each label is just the value; with fewer
					// than two symbols a range cannot be formed and the label stays null.
					if (equal == 0)
						s = symbols[i].value + "";
					else if (count < 2)
						continue;
					else if (i == 0)
						s = "... " + symbols[i + kk1].value;
					else if (i < count - 1)
						s = symbols[i].value + " ... " + symbols[i + 1].value;
					else
						s = symbols[i - kk2].value + " ...";
				} else {
					// Filter-only symbols get the fixed label "Sample".
					s = "Sample";
				}
				symbols[i].label = s;
			}
		}  // for i

		// prepare house numbers fields
		if (houseNumberFieldNames != null) {
			// Up to four names separated by spaces, commas or semicolons, in the order from-left,
			// to-left, from-right, to-right; missing ones become "".
			StringTokenizer tok = new StringTokenizer(houseNumberFieldNames, " ,;");
			String houseFromLeftField = tok.hasMoreTokens() ? tok.nextToken() : "";
			String houseToLeftField = tok.hasMoreTokens() ? tok.nextToken() : "";
			String houseFromRightField = tok.hasMoreTokens() ? tok.nextToken() : "";
			String houseToRightField = tok.hasMoreTokens() ? tok.nextToken() : "";

			houseFromLeftFieldIndex = layer.getFieldIndex(houseFromLeftField);
			houseToLeftFieldIndex = layer.getFieldIndex(houseToLeftField);
			houseFromRightFieldIndex = layer.getFieldIndex(houseFromRightField);
			houseToRightFieldIndex = layer.getFieldIndex(houseToRightField);

			// All four must resolve, otherwise prepare fails.
			if (houseFromLeftFieldIndex < 0
					|| houseToLeftFieldIndex < 0
					|| houseFromRightFieldIndex < 0
					|| houseToRightFieldIndex < 0) {
				throw new Exception("  Renderer: " + name + "  " + houseNumberFieldNames);
			}
		}

		isPrepared = true;
	}


	/**
	 * For example, drawOrder 0 gives 160 and drawOrder 2 gives 360.
	 */
	int getLevel() {
		return 100 * (layer.drawOrder + 1) + 60;
	}

	/*
   * Text along line, drawn letter by letter without Graphics2D transforms
  */
	static void textAlongLine(Graphics g, Shape shp, String text,
														Projection prj, Symbol sym, Dimension extent) {
		// Draws each letter separately, stepping along the polyline; needs at least two points and
		// non-empty text.
		if (text == null || shp == null || shp.xCoords == null) return;
		double[] xCoords = shp.xCoords;
		int ptCount = xCoords.length;
		if (ptCount < 2)
			return;
		int textLength = text.length();
		if (textLength <= 0)
			return;

		char[] ch = new char[textLength];
		int[] lx = new int[textLength];
		int[] ly = new int[textLength];
		int lindex = 0;

		int maxX = extent.width;
		int maxY = extent.height;

		// World to Screen
		double[] yCoords = shp.yCoords;
		int[] xs = new int[ptCount];
		int[] ys = new int[ptCount];

		// All points are transformed to screen coordinates first, so stepping happens in pixels.
		for (int i = 0; i < ptCount; i++) {
			int x = (int) ((xCoords[i] + prj.shift.x) * prj.zoom);
			int y = (int) ((-yCoords[i] + prj.shift.y) * prj.zoom);
			xs[i] = x;
			ys[i] = y;
		}
		
		FontMetrics fm = g.getFontMetrics();
		char[] chars = new char[textLength];
		int[] charWidths = new int[textLength];
		int charHeight = fm.getAscent() + fm.getLeading();
		int charSize;// приблизительный размер букв шрифта
		int maxCharWidth = 0;
		for (int i = 0; i < textLength; i++) {
			chars[i] = text.charAt(i);
			int cw = fm.charWidth(chars[i]);
			charWidths[i] = cw;
			if (maxCharWidth < cw)  maxCharWidth = cw;
		}
		// The letter pitch is the larger of the text height and the widest letter, so letters
		// never crowd each other.
		charSize = charHeight > maxCharWidth ? charHeight : maxCharWidth;
		if (charSize <= 0)
			return;

		int deltaLetter;
		int startLetter;
		// If the first segment runs leftward, letters are taken from the end, so the text still
		// reads left to right on screen.
		if (xs[0] > xs[1]) {  //  render backwards
			deltaLetter = -1;
			startLetter = textLength - 1;
		} else {  //  straight
			deltaLetter = 1;
			startLetter = 0;
		}
		int curLetter = startLetter;

		Color c1 = sym.outline ? sym.outlineColor : null;
		Color c2 = sym.fillColor;
		boolean output = false;
		// The fraction of a letter left over on one segment carries into the next, so spacing
		// stays even across vertices.
		float segCharCount = 0, segmentRemainder = 0;

		for (int i = 0; i < ptCount - 1; i++) {
			int x0 = xs[i];
			int y0 = ys[i];
			float dx = xs[i + 1] - x0;
			float dy = ys[i + 1] - y0;
			float dx1, dy1;
			// Step count is measured along the dominant axis, e.g. dx=50, dy=10 with charSize 10
			// gives 5 steps of (10, 2).
			float nx = Math.abs(dx) / charSize;
			float ny = Math.abs(dy) / charSize;

			segCharCount = segmentRemainder;
			if (nx > ny) {
				dx1 = dx / nx;  dy1 = dy / nx;
				segCharCount += nx;
			} else {
				dx1 = dx / ny;  dy1 = dy / ny;
				segCharCount += ny;
			}

			// move along the segment char by char
			int nSegCharCount = (int) segCharCount;  // fullpart of segment length
			float prevRemainder = segmentRemainder;
			// The whole part gives the letter slots on this segment; the fraction carries on.
			segmentRemainder = segCharCount - nSegCharCount;  // fraction part
			for (int j = 0; j < nSegCharCount; j++) {
				// Letters sit at slot centres (j+0.5), shifted back by the carried fraction.
				float x = x0 + dx1 * (j + 0.5f - prevRemainder);
				float y = y0 + dy1 * (j + 0.5f - prevRemainder);
				// Only points strictly inside the extent collect letters; leaving the frame
				// discards partial text so collection restarts from the first letter.
				if (x > 0 && x < maxX && y > 0 && y < maxY) {  // if point falls into the frame, it is output
					if (!output) {   // start collecting characters
						curLetter = startLetter;
						output = true;
						lindex = 0;
					}
					lx[lindex] = (int) (x - charWidths[curLetter] / 2);
					ly[lindex] = (int) (y + charHeight * 0.3);
					ch[lindex] = chars[curLetter];
					curLetter += deltaLetter;
					// The letter index wraps around, so collection can continue past the end of
					// the text.
					if (curLetter >= textLength)
						curLetter = 0;
					else if (curLetter < 0)
						curLetter = textLength - 1;

					// Output happens once a full copy of the text is collected, then the method
					// returns; a line too short or too clipped draws nothing.
					if (++lindex >= textLength || j == nSegCharCount) {  //  обработки множеств букв
						if (c1 != null) {
							g.setColor(c1);
							for (int k = 0; k < lindex; k++)
								g.drawChars(ch, k, 1, lx[k] + 1, ly[k] + 1);
						}  // contour
						g.setColor(c2);
						for (int k = 0; k < lindex; k++)
							g.drawChars(ch, k, 1, lx[k], ly[k]);   // individual layout
						return;
					}
				} else
					output = false;
			}  //  for j
		}  //  for i
	}  //  textAlongLine

	/**
	 * True when the two chosen points differ by less than UNION_EPS in both x and y.
	 */
	private boolean pointsNear(double[] xc1, double[] yc1, double[] xc2, double[] yc2,
														 int num1, int num2) {
		boolean b = (Math.abs(xc1[num1] - xc2[num2]) < UNION_EPS
				&& Math.abs(yc1[num1] - yc2[num2]) < UNION_EPS);
		return b;
	} // pointsNear

	/**
	 * Joins two lines end to start in either order, or returns null if neither pair of ends
	 * touches; the shared point appears twice in the result.
	 */
	private Shape tryUnitShapes(Shape s1, Shape s2) {
		Shape res = null;
		if (s1 == null || s2 == null)
			return res;

		double[] xc1 = s1.xCoords;
		double[] yc1 = s1.yCoords;
		double[] xc2 = s2.xCoords;
		double[] yc2 = s2.yCoords;
		int c1 = xc1.length;
		int c2 = xc2.length;
		int i;

		if (pointsNear(xc1, yc1, xc2, yc2, c1 - 1, 0)) {
			res = new Shape();
			res.xCoords = new double[c1 + c2];
			res.yCoords = new double[c1 + c2];

			for (i = 0; i < c1; i++) {
				res.xCoords[i] = xc1[i];
				res.yCoords[i] = yc1[i];
			}
			for (i = 0; i < c2; i++) {
				res.xCoords[c1 + i] = xc2[i];
				res.yCoords[c1 + i] = yc2[i];
			}
			return res;
		} else if (pointsNear(xc1, yc1, xc2, yc2, 0, c2 - 1)) {
			// Reverse case: s2 comes first and s1 follows it.
			res = new Shape();
			res.xCoords = new double[c1 + c2];
			res.yCoords = new double[c1 + c2];

			for (i = 0; i < c2; i++) {
				res.xCoords[i] = xc2[i];
				res.yCoords[i] = yc2[i];
			}
			for (i = 0; i < c1; i++) {
				res.xCoords[c2 + i] = xc1[i];
				res.yCoords[c2 + i] = yc1[i];
			}
			return res;
		}

		return res;
	} // tryUnitShapes:

	/**
	 * два  c одинаковой четностью
	 */
	private static boolean valuesOddOrEven(int v1, int v2) {
		// True when both values are odd or both are even, e.g. 3 and 7, but not 3 and 8.
		return (v1 % 2) == (v2 % 2);
	}


	/**
	 * Base distances in world units, from the line and from each end, before the caller's margins
	 * are added.
	 */
	static final double std_offset_from_line = 20;
	static final double std_offset_from_ends = 20;

	/**
	 * Куда ставить номера домов
	 *
	 * @param houseNumber номер дома
	 * @param add_offset_from_line подбор смещения
	 * @param add_offset_from_ends подбор смещения
	 * @return где ставить текст
	 */
	private static FloatPoint findHouseXY(Layer layer, Record rec, int houseNumber,
																				int fromleft, int toleft, int fromright, int toright,
																				double add_offset_from_line, double add_offset_from_ends) {
		// add offsets
		double offset_from_line = std_offset_from_line + add_offset_from_line;
		// Only one-segment records with a real line are placed; the chord from the first point to
		// the last stands in for the line.
		double offset_from_ends = std_offset_from_ends + add_offset_from_ends;

		boolean left = false;
		boolean right = false;
		int from = 0;
		int to = 0;
		int numHouses = 0;
		int curHouse = 0;

		// nothing, если не один отрезок
		if (rec.getShapeCount() != 1) return null;

		Shape shp = rec.getShape(0);

		// nothing, если точки, а не линия
		if (shp.xCoords.length <= 1) return null;

		FloatRectangle r = new FloatRectangle(shp.xCoords[0], shp.yCoords[0],
				shp.xCoords[shp.xCoords.length - 1],
				shp.yCoords[shp.xCoords.length - 1]);

		// nothing
		if (r == null) return null;

		// The angle comes from the chord slope; atan limits it to -90..90 degrees, so backward
		// lines are handled by flipping the offsets.
		double alpha = Math.atan((r.y2 - r.y) / (r.x2 - r.x));
		double sin_alpha = Math.sin(alpha);
		double cos_alpha = Math.cos(alpha);

		// backward oriented line?
		boolean backward = r.x > r.x2;
		if (backward) offset_from_ends *= -1;

		double offsetx = offset_from_ends * cos_alpha;
		double offsety = offset_from_ends * sin_alpha;

		// Both ends are pulled inward along the chord by offset_from_ends, so numbers keep clear
		// of intersections.
		r.setBounds(r.x + offsetx, r.y + offsety, r.x2 - offsetx, r.y2 - offsety);

		// search
		if (fromleft != 0
				&& valuesOddOrEven(fromleft, houseNumber)
				&& (houseNumber >= fromleft)
				&& (houseNumber <= toleft)) {
			// The left range is tried first; a number matches a side when its parity equals that
			// side's starting number and it lies within that side's range.
			from = fromleft;
			to = toleft;
			left = true;
		} else if (fromright != 0
				&& valuesOddOrEven(fromright, houseNumber)
				&& (houseNumber >= fromright)
				&& (houseNumber <= toright)) {
			from = fromright;
			to = toright;
			right = true;
		}

		// if is there
		if (left || right) {
			// number of houses
			numHouses = (to - from) / 2 + 1;
			// Houses step by 2, e.g. from 1 to 9 with house 5 gives numHouses 5 and curHouse 3,
			// placing it halfway along the trimmed chord.
			curHouse = (houseNumber - from) / 2 + 1;

			FloatPoint p;
			if (numHouses > 1)
				// if few houses
				p = new FloatPoint(
						r.x + (r.x2 - r.x) / (numHouses - 1)
								* (curHouse - 1),
						r.y + (r.y2 - r.y) / (numHouses - 1)
								* (curHouse - 1));
			else
				// if single
				p = r.getCentre();

			// backward oriented line?
			if (backward) offset_from_line *= -1;

			// some right\\left offset
			offsetx = offset_from_line * sin_alpha;
			// The perpendicular offset puts left-side numbers on one side of the chord and
			// right-side numbers on the other; it is flipped for backward lines.
			offsety = offset_from_line * cos_alpha;

			if (left) { // from the left
				p.x += offsetx;
				p.y -= offsety;
			}

			if (right) { // from the right
				p.x -= offsetx;
				p.y += offsety;
			}

			return p;
		}
		return null;
	}


	/**
	 * Объединяет шейп с ранее добавленными шейпами улицы с тем же названием
	 */
	private void prepareStreet(int index, Record rec, Shape shp, String sLabelText) {
		// Compares the new triplet with each earlier one; the loop stops once this shape has been
		// merged away.
		for (int j = 0; shp != null && j < index; j++) {
			Shape shp2 = (Shape) recsAndStreets.elementAt(j * 3 + 1);
			String sLabelText2 =
					(String) recsAndStreets.elementAt(j * 3 + 2);
			// Only segments with identical label text are joined.
			if (sLabelText.compareTo(sLabelText2) == 0) {
				shp2 = tryUnitShapes(shp, shp2);
				// The merged shape goes into the current slot and the earlier slot becomes null,
				// so it is not joined again; the recursion keeps extending the merged shape with
				// other earlier pieces.
				if (shp2 != null) {
					shp = null;// чтобы удалить этот шейп на следующих итерациях
					// заменяем текущий шейп на объединенный
					recsAndStreets.setElementAt(shp2, index * 3 + 1);
					// удаляем другой  на следующей итерации (через shp == null)
					recsAndStreets.setElementAt(shp, j * 3 + 1);
					prepareStreet(index, rec, shp2, sLabelText2);
				}
			}
		}  // j
	}

	/**
	 * Пройти по записям и подготовить список из 3 элементов: Record ,  Shape,  Text
	 */
	private void prepareRecsAndStreets(Vector recs) {
		// Rebuilds the triplets from scratch on every united pass.
		if (recsAndStreets == null) {
			recsAndStreets = new Vector();
		}
		recsAndStreets.clear();

		for (int i = 0; i < recs.size(); i++) {
			Record rec = (Record) recs.elementAt(i);
			Shape shp = rec.getShape(0);
			// Uses the raw label text, not getDrawStreetName, so first-only filtering plays no
			// part in joining.
			String sLabelText = layer.getFieldString(rec, labelFieldIndex);
			recsAndStreets.addElement(rec);
			recsAndStreets.addElement(shp);
			recsAndStreets.addElement(sLabelText);
			// Each record is joined as soon as it is added, so it only meets earlier entries.
			prepareStreet(i, rec, shp, sLabelText);
		}
	}

	/**
	 * Возвращает пустую строку, если улица с таким названием уже нарисована
	 */
	protected String getDrawStreetName(String value) {
		// Only active in first-only mode, where beforePaint creates the list.
		if (drawedStreets != null) {
			// не рисуем, если такая уже нарисовалась
			String s = value + (char) 0;
			int count = drawedStreets.size();

			for (int i = 0; i < count; i++) {
				// Both sides end with char 0, so startsWith acts as an exact match: "Main" does
				// not block "Main St".
				if (s.startsWith((String) drawedStreets.elementAt(i)))
					return "";
			}
			// новая, запомнили и вернули
			drawedStreets.addElement(s);
			// The first occurrence is recorded and passes through unchanged.
			return value;
		}
		return value;
	}

	/**
	 * Must run before each paint pass; switching mode drops the lists of any other mode.
	 */
	public void beforePaint(boolean selected, DisplayContext dc) {

		// подготовка списков перед отрисовкой
		if (streetDrawingMode == STREETS_DRAW_FIRST) {
			if (drawedStreets == null) {
				drawedStreets = new Vector();
			}
		} else
			drawedStreets = null;

		if (streetDrawingMode == STREETS_DRAW_UNITED) {
			if (recordsToPaint == null) {
				recordsToPaint = new Vector();
			}
			if (recsAndStreets == null) {
				recsAndStreets = new Vector();
			}
		} else {
			recordsToPaint = null;
			recsAndStreets = null;
		}
	}

	/**
	 * Must follow the pass; it resets the first-only names and runs the deferred united repaint.
	 */
	public void afterPaint(boolean selected, DisplayContext dc) {

		// очистка после отрисовки
		if (streetDrawingMode == STREETS_DRAW_FIRST) {
			drawedStreets.clear();
		}

		if (streetDrawingMode == STREETS_DRAW_UNITED) {
			// Set while repainting so paintRecord draws records instead of deferring them again.
			unitedPainting = true;
			try {
				// Triplets must exist before painting, since paintRecord looks up each record's
				// joined shape in them.
				prepareRecsAndStreets(recordsToPaint);
				int count = recordsToPaint.size();
				for (int i = 0; i < count; i++) {
					paintRecord(recordsToPaint.elementAt(i), selected, dc);
				}

			} finally {
				// Cleanup runs even if painting throws, so the next pass starts empty.
				unitedPainting = false;
				recordsToPaint.clear();
				recsAndStreets.clear();
			}
		}
	}
}  //  ~RendererLabel
